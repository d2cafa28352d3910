/*
 * Runs a caller-supplied job on an AsyncTask while an indeterminate, non-cancelable progress
 * dialog is shown, and reports the outcome through a listener. The listener's onPreExecute runs
 * first on the UI thread and doInBackground runs on a worker thread. Then onPostExecute runs,
 * followed by onSucesso, or by onErro when a step fails. Exceptions from the background work are
 * returned rather than thrown, then rethrown once the dialog is gone.
 */
package futura.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import futura.android.br.R;

import static futura.android.util.br.FuncoesUteis.DisplayOrientacao.HORIZONTAL;
import static futura.android.util.br.FuncoesUteis.DisplayOrientacao.VERTICAL;
import static futura.android.util.br.FuncoesUteis.isPortraitMode;
import static futura.android.util.br.FuncoesUteis.setDisplayOrientacao;

public class CustomAsyncTask
{
    /**
     * The private constructor means the class is used only through its static execute methods.
     */
    private CustomAsyncTask(){}

    public static void execute(@NonNull final Activity activity, @StringRes int pMensagemResId, @NonNull final CustomAsyncTaskListener pListener)
    {
        // Resolves the string resource to text and delegates, so both overloads share one setup
        // path.
        execute(activity, activity.getString(pMensagemResId),pListener);
    }

    public static void execute(@NonNull final Activity pActivity, @NonNull final String pMensagem, @NonNull final CustomAsyncTaskListener pListener)
    {
        final ProgressDialog progressDialog = new ProgressDialog(pActivity);
        try
        {
            // Applies the activity's current orientation before the dialog appears; the same call
            // is repeated when the task ends and on the failure path.
            setDisplayOrientacao( pActivity, isPortraitMode( pActivity) ? VERTICAL : HORIZONTAL);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(pMensagem);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            /**
             * Dispara a thread e lança as etapas para o usuário
             */
            new AsyncTask<Void, Object, Exception>()
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    try
                    {
                        pListener.onPreExecute();
                    }
                    catch( Exception e1 )
                    {
                        // A failure here is reported to onErro but does not stop the task, so
                        // doInBackground still runs afterwards.
                        pListener.onErro( e1 );
                    }
                }

                @Override
                protected Exception doInBackground(Void... voids)
                {
                    try
                    {
                        pListener.doInBackground();
                        return null;
                    }
                    catch( Exception e1 )
                    {
                        // Returning the exception hands it to onPostExecute on the UI thread; an
                        // uncaught throw here would never reach the listener.
                        return e1;
                    }
                }

                @Override
                protected void onPostExecute(Exception exception)
                {
                    super.onPostExecute(exception);
                    try
                    {
                        setDisplayOrientacao( pActivity, isPortraitMode( pActivity) ? VERTICAL : HORIZONTAL);
                        if( progressDialog != null )
                            progressDialog.dismiss();
                        // onPostExecute runs even when the background work failed, and the
                        // captured exception is rethrown only afterwards so it lands in onErro. If
                        // onPostExecute itself throws, onSucesso is skipped.
                        pListener.onPostExecute();
                        if (exception != null) throw exception;
                        pListener.onSucesso();
                    }
                    catch( Exception e1 )
                    {
                        pListener.onErro(e1);
                    }
                }
            }.execute();
        }
        catch( Exception e1 )
        {
            // Reached only when setup or starting the task throws synchronously; the dialog may
            // already be showing, so it is dismissed before the error is reported.
            setDisplayOrientacao( pActivity, isPortraitMode( pActivity) ? VERTICAL : HORIZONTAL);
            progressDialog.dismiss();
            pListener.onErro(e1);
        }
    }

    public interface CustomAsyncTaskListener
    {
        void onPreExecute();
        void doInBackground() throws Exception;
        void onPostExecute() throws Exception;
        void onErro( Exception pE );
        void onSucesso();
    }
}
