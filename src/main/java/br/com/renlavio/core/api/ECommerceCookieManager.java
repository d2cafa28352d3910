/*
 * Persists the session cookie as one string in a file under the app's private files directory.
 * ECommerceAPI reads it before each request and writes it after a login, and clearCookies removes
 * it. Errors are logged, not thrown; a failed read counts as no cookie.
 */
package br.com.renlavio.core.api;

import android.content.Context;
import android.util.Log;

import br.com.renlavio.EcommerceApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;

public class ECommerceCookieManager {

    private static final String COOKIES_FILE = "cookies_ecommerce.tmp";
    /**
     * All file access goes through this lock so a read never sees a file half written by another
     * thread.
     */
    private static final Object sFileSync =  new Object();

    /**
     * Lines are joined with no separator; a missing, blank or unreadable file yields null, so no
     * Cookie header is sent.
     */
    public static String getCookies(){
        synchronized (sFileSync) {
            try {
                if (!getCookiesFile().exists())
                    return null;

                String cookie = "";
                FileInputStream fis = new FileInputStream(getCookiesFile().getAbsolutePath());
                BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line = r.readLine();

                while (line != null) {
                    cookie += line;
                    line = r.readLine();
                }
                r.close();

                if( cookie.trim().equals("") )
                    return null;


                return cookie;
            } catch (Exception e) {
                Log.e("CookieManager", "getCookies", e);
            }

            return null;
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header and joins them with "; ". Example:
     * "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2"; with no such headers the existing file
     * is untouched.
     */
    public static void setCookies(HttpURLConnection con){
        List<String> cookies = con.getHeaderFields().get("Set-Cookie");

        if( cookies == null || cookies.size() == 0)
            return;

        synchronized (sFileSync) {
            try {
                // Opening the stream truncates the file, replacing any earlier cookies.
                FileOutputStream fos = new FileOutputStream(getCookiesFile().getAbsolutePath());

                if (cookies != null) {
                    for (int i = 0; i < cookies.size(); i++) {
                        String cookie = cookies.get(i);

                        if (i > 0)
                            fos.write("; ".getBytes());

                        fos.write(cookie.split(";")[0].getBytes());
                    }
                }

                fos.close();
            } catch (Exception e) {
                Log.e("CookieManager", "setCookies", e);
            }
        }
    }

    /**
     * Deleting the file lets the next login store fresh cookies in doExecuteMethod.
     */
    public static void clearCookies(){
        synchronized (sFileSync) {
            try {
                File cookie = getCookiesFile();
                if( cookie.exists() )
                    cookie.delete();
            } catch (Exception e) {
                Log.e("CookieManager", "clearCookies", e);
            }
        }
    }

    private static Context getContext(){
        return EcommerceApplication.getInstance().getAppContext();
    }

    private static File getCookiesFile(){
        return new File( getContext().getFilesDir(), COOKIES_FILE );
    }
}
