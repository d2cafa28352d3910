/*
 * Static helpers shared across the app for store-scoped preferences, lenient JSON reads, activity
 * transitions, error toasts, deciding whether a URL belongs to the store, and reading a bare file
 * name from a Content-Disposition header. The URL checks compare hosts against the API base URL
 * from ECommerceAPI. The preference helpers depend on EcommerceApplication having finished
 * onCreate. Most failures become defaults: null preferences, empty strings, default JSON values or
 * null URLs. getFileNameFromContentDisposition is the one helper that declares a checked
 * exception.
 */
package br.com.renlavio.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.R;
import br.com.renlavio.core.api.ECommerceAPI;

import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class ECommerceUtils {

    // region SharedPreferences

    public static void setStringSharedPreferences(String pChave, String pValor) {
        final SharedPreferences lSharedPreferences = getSharedPreferences();
        // Preferences are null when the application instance is not ready, and the write is then
        // dropped without notice; commit writes synchronously on the calling thread.
        if (lSharedPreferences != null)
            lSharedPreferences.edit().putString(pChave, pValor).commit();
    }

    public static String getStringSharedpreferences(String pChave) {
        final SharedPreferences lSharedPreferences = getSharedPreferences();
        // Returns an empty string both for a missing key and for unavailable preferences, so
        // callers cannot tell the two apart.
        return lSharedPreferences != null ? lSharedPreferences.getString(pChave, "") : "";
    }

    public static SharedPreferences getSharedPreferences() {
        SharedPreferences lSharedPreferencesRetorno = null;

        try {
            //formando o filename do shared também usando ecommerceid
            String lSharedPreferencesFileName = EcommerceApplication.getInstance().onGetEcommerceId() + "shared_preferences";
            lSharedPreferencesRetorno =
                    EcommerceApplication.getInstance().getAppContext()
                            .getSharedPreferences(lSharedPreferencesFileName,
                                    Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.e("[FuncoesUteis]", "getSharedPreferences", e);
        }

        return lSharedPreferencesRetorno;
    }

    // endregion

    // region JSON

    public static String getJSONValueString(JSONObject pJsonObject, String pChave, String pValorPadrao) {
        // Any failure, whether a missing key, a wrong type or a null object, returns the given
        // default.
        try {
            return pJsonObject.getString(pChave);
        } catch (Exception ex) {
        }
        return pValorPadrao;
    }

    /**
     * Same fallback rule as getJSONValueString.
     */
    public static int getJSONValueInt(JSONObject pJsonObject, String pChave, int pValorPadrao) {
        try {
            return pJsonObject.getInt(pChave);
        } catch (Exception ex) {
        }
        return pValorPadrao;
    }

    //endregion

    // region Outros Métodos Utilitários

    public static void setAnimacaoAbrirActivity(Activity pActivity) {
        pActivity.overridePendingTransition(R.anim.trans_activity_right_to_left, R.anim.trans_activity_idle);
    }

    public static void setAnimacaoFecharActivity(Activity pActivity) {
        pActivity.overridePendingTransition(R.anim.trans_activity_idle, R.anim.trans_activity_left_to_right);
    }

    public static void showErroToast(Context pContext, Exception pErro) {
        ECommerceUtils.showErroToast(pContext, pErro.getMessage());
    }

    public static void showErroToast(Context pContext, String pErro) {
        Toast.makeText(pContext, pErro, Toast.LENGTH_SHORT).show();
    }

    public static boolean isInternalUrl(URL url) {
        return !isExternalUrl(url);
    }

    /**
     * If the base URL cannot be parsed, every URL counts as internal. Otherwise a null URL counts
     * as external, and any other URL is external unless its host equals the base host, ignoring
     * case.
     */
    public static boolean isExternalUrl(URL url) {
        if (ECommerceUtils.stringToUrl(ECommerceAPI.getInstance().getBaseUrl()) == null) {
            // Se o host for nulo, não é possível verificar, assume que o url é interno
            return false;
        } else {
            // url que não se lê (como tel:) não é da loja
            return url == null || isExternalHost(url.getHost());
        }
    }

    public static boolean isInternalHost(String hostName) {
        return !isExternalHost(hostName);
    }

    public static boolean isExternalHost(String hostName) {
        URL internalUrl = stringToUrl(ECommerceAPI.getInstance().getBaseUrl());

        if (internalUrl == null) {
            // Se o host for nulo, não é possível verificar, assume que o url é interno
            return false;
        }

        String internalHostName = internalUrl.getHost();
        // The host match is exact apart from case, so a subdomain of the store host counts as
        // external.
        return !internalHostName.equalsIgnoreCase(hostName);
    }

    /**
     * Returns null instead of throwing for null, malformed or unsupported-protocol strings.
     */
    public static URL stringToUrl(String pUrlString) {
        try {
            return new URL(pUrlString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extrai o nome do arquivo do "Content-Disposition"
     *
     * @param contentDisposition Exemplo: attachment; filename=f.png
     * @return Nome do arquivo, Ex.: f.png
     * @throws Exception Se o conteúdo não tiver o nome do arquivo
     */
    public static String getFileNameFromContentDisposition(String contentDisposition) throws Exception {
        // Parsed with Apache's header parser, so quotes and extra parameters are handled:
        // attachment; filename="f.png"; size=10 gives f.png.
        Header header = new BasicHeader("Content-Disposition", contentDisposition);
        HeaderElement[] headerElements = header.getElements();
        if (headerElements.length > 0) {
            HeaderElement headerElement = headerElements[0];
            // Only the first element is read, and it must be attachment, so inline; filename=f.png
            // is rejected.
            if (headerElement.getName().equalsIgnoreCase("attachment")) {
                NameValuePair filename = headerElement.getParameterByName("filename");
                if (filename != null) {
                    // Path parts are stripped, so only the last path segment becomes the name.
                    String name = getBaseFileName(filename.getValue());
                    if (name != null)
                        return name;
                }
            }
        }
        throw new Exception("Content-Disposition inválido: " + contentDisposition);
    }

    private static String getBaseFileName(String pFileName) {
        if (pFileName == null)
            return null;
        // Both separators are checked, so ../docs/f.pdf and docs\f.pdf each give f.pdf; with no
        // separator the index is -1 and the whole string is kept.
        int lastSeparator = Math.max(pFileName.lastIndexOf('/'), pFileName.lastIndexOf('\\'));
        String name = pFileName.substring(lastSeparator + 1).trim();
        // Empty, . and .. are not usable file names, so null makes the caller throw.
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            return null;
        return name;
    }

    // endregion
}
