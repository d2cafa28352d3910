/*
 * Queues a file download to the public Downloads folder through Android's DownloadManager, after
 * first asking for storage write permission. startDownload passes its work to
 * SysPermissaoControle. When permission is granted, it builds and enqueues the request, naming the
 * file from the Content-Disposition value; when it is denied, it reports a cancel error. The host
 * activity forwards its permission results through onRequestPermissionsResult. Every failure goes
 * through onErro, which posts to the Listener on the Handler's thread.
 */
package br.com.renlavio.core;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import futura.android.sys.permissao.SysPermissaoControle;

public class WebDownload {

    public interface Listener {
        void onErro(final Exception pErro);
    }

    public interface StartDownloadListener {
        void onSuccess();
    }

    private final Activity mActivity;
    private final Listener mListener;
    private final Handler mHandler;
    private final SysPermissaoControle mPermissao;

    public WebDownload(final Activity pActivity, final Listener pListener) {
        mActivity = pActivity;
        mListener = pListener;
        mPermissao = new SysPermissaoControle();
        // The Handler is bound to the looper of the thread that builds this object, and errors are
        // delivered on that thread.
        mHandler = new Handler();
    }

    public void startDownload(
            final String pUrl,
            final String pContentDisposition,
            final WebDownload.StartDownloadListener pDownloadListener) {

        mPermissao.SolicitarPermissao(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new SysPermissaoControle.OnPermissaoFinish() {
                    @Override
                    public void OnSucesso() {
                        try {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pUrl));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // Throws when no valid file name can be read; the catch then sends the
                            // error to the Listener before anything is enqueued.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ECommerceUtils.getFileNameFromContentDisposition(pContentDisposition));
                            DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                            // onSuccess means only that the request was queued; the download
                            // itself may still be running or fail later.
                            if (pDownloadListener != null)
                                pDownloadListener.onSuccess();
                        } catch (Exception e) {
                            onErro(e);
                        }
                    }

                    @Override
                    public void OnErro() {
                        onErro(new Exception("Operação cancelada pelo usuário."));
                    }
                });
    }

    /**
     * Método a ser chamado pela Activity através do onRequestPermissionResult
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissao.SetResult(requestCode, permissions, grantResults);
    }

    /**
     * Posting defers the callback to the Handler's thread even when the failure happens on that
     * thread; a null listener drops the error.
     */
    private synchronized void onErro(final Exception pErro) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onErro(pErro);
                }
            });
        }
    }
}
