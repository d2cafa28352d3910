/*
 * Exposes a JavaScript bridge object so that a subclass receives product counts sent from web
 * pages. The page calls updateQtdProduto with JSON, and the call is re-posted through mHandler so
 * onUpdateQtdProduto or onErro runs on the thread that built this instance.
 */
package br.com.renlavio.core.model;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public abstract class JavaScriptInterface {
    /**
     * Nome com que a interface sera exposta no JavaScript
     * Example: Android.updateQtdProduto(json);
     */
    public static final String INTERFACE_NAME = "Android";

    private static final String KEY_QTD_PRODUTO = "qtdProduto";

    public abstract void onUpdateQtdProduto(int qtdProduto);

    public abstract void onErro(Exception e);

    private final Object mInterface = new Object() {
        @JavascriptInterface
        public void updateQtdProduto(final String viewInfo) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        onUpdateQtdProduto(jsonToQtdProduto(viewInfo));
                    } catch (Exception e) {
                        onErro(e);
                    }
                }
            });
        }
    };

    public Object getInterface() {
        return mInterface;
    }

    /**
     * new Handler() binds to the creating thread's Looper, so instances must be constructed on a
     * Looper thread.
     */
    final Handler mHandler = new Handler();

    private static int jsonToQtdProduto(String json) throws Exception {
        JSONObject jsonObj = new JSONObject(json);

        return jsonObj.getInt(KEY_QTD_PRODUTO);
    }
}
