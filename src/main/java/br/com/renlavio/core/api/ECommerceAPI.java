/*
 * Sends requests to a single configured server and turns the JSON replies into results on
 * APIMethod objects. A caller hands an APIMethod and a listener to executeMethod on the lazily
 * created singleton. In the background, doExecuteMethod builds the URL from the base URL, the
 * method's route and its parameters, attaches the stored session cookie and opens the connection.
 * getJSON then parses the reply, and validarErro rejects server error payloads before the method
 * object receives the result. The outcome reaches the listener on the main thread.
 */
package br.com.renlavio.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.R;
import br.com.renlavio.core.ECommerceUtils;
import br.com.renlavio.core.model.Erro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECommerceAPI {

    /**
     * Read once from the chave_acesso string resource; this class only exposes it through
     * getChaveAcesso and never adds it to a request itself.
     */
    private final String mChaveAcesso;
    private final String mBaseUrl;
    /**
     * Starts false and is set true only inside executeMethod after a LoginAPIMethod finishes with
     * no error; nothing here resets it.
     */
    private boolean mLoggedIn;

    /**
     * Subclasses supply the route and, through onSetParameters, the request parameters;
     * executeMethod fills the JSON result and then calls the matching onSetResult hook.
     */
    public static abstract class APIMethod {
        /**
         * Rebuilt from scratch on every URL or query build, so values added outside
         * onSetParameters are discarded at that point.
         */
        private final ApiParameters mParameters= new ApiParameters();
        private JSONObject mJSONObject;
        private JSONArray mJSONArray;
        private String mRequestMethod;

        /**
         * Defaults to POST when no method was set, so only an explicit "GET" in any letter case
         * moves the parameters into the URL.
         */
        private String getRequestMethod(){
            return mRequestMethod == null ? "POST" : mRequestMethod;
        }
        public void setRequestMethod(String mRequestMethod) {
            this.mRequestMethod = mRequestMethod;
        }

        protected APIMethod(){
        }

        public void addParameter(String name, String value){
            mParameters.put(name, value);
        }

        /**
         * Returns a copy, so changing it leaves the request untouched; before the first URL or
         * query build it is empty.
         */
        public ApiParameters getParameters() {
            return new ApiParameters(mParameters);
        }

        public JSONObject getJSONObject(){
            return mJSONObject;
        }
        /**
         * Stores the object first, then runs the hook; an exception from the hook propagates to
         * executeMethod and reaches the listener as a failure.
         */
        public void setJSONObject(JSONObject pJSONObject) throws Exception {
            mJSONObject = pJSONObject;
            onSetResultJSONObject(pJSONObject);
        }

        public JSONArray getJSONArray(){
            return mJSONArray;
        }
        public void setJSONArray(JSONArray pJSONArray) throws Exception {
            mJSONArray = pJSONArray;
            onSetResultJSONArray(pJSONArray);
        }

        private void appendParametersToUriBuilder(Uri.Builder builder){

            // Clearing before calling the hook keeps repeated builds from accumulating stale keys.
            mParameters.clear();
            onSetParameters();

            if( mParameters != null ) {
                Object[] parameters = mParameters.keySet().toArray();
                for (int i = 0; i < parameters.length; i++) {
                    builder.appendQueryParameter(parameters[i].toString(), mParameters.get(parameters[i].toString()));
                }
            }
        }

        /**
         * Builds a query on an empty Uri, giving only the encoded pairs such as search=abc, or
         * null when onSetParameters adds nothing.
         */
        private String getEncodedQuery(){
            Uri.Builder builder = new Uri.Builder();
            appendParametersToUriBuilder(builder);
            return builder.build().getEncodedQuery();
        }

        public String getURL(){
            Uri.Builder builder = Uri.parse(ECommerceAPI.getInstance().getBaseUrl()).buildUpon();
            builder.appendQueryParameter("route", getRoute());
            return builder.build().toString();
        }

        /**
         * Same as getURL plus every parameter, e.g. ...?route=...&search=abc; doExecuteMethod
         * builds GET URLs itself instead of calling this.
         */
        public String getQueryUrl(){
            Uri.Builder builder = Uri.parse(getURL()).buildUpon();
            appendParametersToUriBuilder(builder);
            return builder.build().toString();
        }

        public abstract String getRoute();
        public void onSetParameters(){
        }
        public void onSetResultJSONObject( JSONObject jsonObject ) throws Exception{
        }
        public void onSetResultJSONArray( JSONArray jsonArray ) throws Exception{
        }
    }

    /**
     * Plain string map; the copy constructor takes a shallow copy of the entries.
     */
    public static class ApiParameters extends HashMap<String, String> {
        public ApiParameters(){
            super();
        }

        public ApiParameters(ApiParameters parameters){
            super(new HashMap(parameters));
        }
    }

    private static ECommerceAPI mInstance = null;

    /**
     * Creates the single instance on first use without locking; that first call needs
     * EcommerceApplication to already hold its application context.
     */
    public static ECommerceAPI getInstance(){
        if( mInstance == null )
            mInstance = new ECommerceAPI();

        return mInstance;
    }

    private ECommerceAPI(){
        Context appContext = EcommerceApplication.getInstance().getAppContext();
        mChaveAcesso = appContext.getString(R.string.chave_acesso);
        mBaseUrl = appContext.getString(R.string.base_url);
        mLoggedIn = false;

        // When the trust_all_ssl resource is true, the process-wide HTTPS defaults are replaced
        // once, at construction.
        boolean trustAllSSL = appContext.getResources().getBoolean(R.bool.trust_all_ssl);

        if( trustAllSSL )
            trustSSLCertificate();
    }

    public String getChaveAcesso(){
        return mChaveAcesso;
    }

    public String getBaseUrl(){
        return mBaseUrl;
    }
    
    public boolean isLoggedIn(){
        return mLoggedIn;
    }
    
    /**
     * Reads the whole body, adding a newline after each line, then tries a JSONObject before a
     * JSONArray; an empty or non-JSON body ends in an exception carrying the raw text, and an
     * error status usually throws already from getInputStream.
     */
    private Object getJSON( HttpURLConnection conn ) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;

        // Read Server Response
        while((line = reader.readLine()) != null)
        {
            // Append server response in string
            sb.append(line).append("\n");
        }

        reader.close();
        String text = sb.toString();

        try {
            return new JSONObject(text);
        } catch( JSONException ignore ){
        }

        try {
            return new JSONArray(text);
        } catch( JSONException ignore ){
        }

        throw new Exception("JSON inválido. " + text );
    }

    /**
     * Network work and parsing run on the AsyncTask background thread; any exception there,
     * including server errors from validarErro and failures in subclass hooks, becomes the task
     * result and is delivered to the listener on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public void executeMethod(final APIMethod pAPIMethod, final APIMethodListener pListener ){

        new AsyncTask<Void, Object, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                HttpURLConnection conn = null;

                try {

                    // conexão
                    conn = doExecuteMethod(pAPIMethod);

                    // resposta
                    Object json = getJSON(conn);

                    // Errors are checked before the result is stored, so on a server error the
                    // method object keeps its previous JSON and its hook does not run.
                    if( json instanceof JSONObject ){
                        JSONObject jsonObject = ((JSONObject)json);
                        validarErro( jsonObject );
                        pAPIMethod.setJSONObject(jsonObject);
                    }

                    if( json instanceof JSONArray ){
                        pAPIMethod.setJSONArray((JSONArray)json);
                    }

                    // Reached only when nothing above threw, so a failed login leaves the flag
                    // unchanged.
                    if( pAPIMethod instanceof ECommerceAPIMethods.LoginAPIMethod )
                        mLoggedIn = true;

                    return null;
                }
                catch( Exception e ){
                    return e;
                }
                finally {
                    // Released on success and failure alike, after getJSON has fully read the
                    // body.
                    if( conn != null )
                        conn.disconnect();
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);

                // evento de OK interface do usuário
                if( pListener == null )
                    return;

                // executa o método
                if( e == null )
                    pListener.onSucesso(pAPIMethod);
                // erro ao recuperar os dados
                else
                    pListener.onErro(e);
            }
        }.execute();
    }
    
    /**
     * A null from Erro.fromJSON means no errors; any list, even an empty one, raises an exception.
     * Example: two entries give "Erro: msgA (10) / msgB (20)".
     */
    private void validarErro( JSONObject pJSONObject ) throws Exception {
        
        ArrayList<Erro> erros = Erro.fromJSON(pJSONObject);

        if( erros == null )
            return;

        String mensagem = "Erro: ";
        for( int i = 0; i < erros.size(); i++ ){
            if( i >0 ) mensagem += " / ";
            mensagem += erros.get(i).getMensagem() + " ("+erros.get(i).getCodigo()+")";
        }
        throw new Exception(mensagem);
    }

    /**
     * Installs a default SSL socket factory built from the platform trust store, plus a default
     * hostname verifier that accepts a host only when ECommerceUtils.isInternalHost approves it
     * and the previous default verifier also accepts it; setup failures are only logged.
     */
    private void trustSSLCertificate() {

        try {
            // Use the platform trust managers to validate certificate chains
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            // Install the trust managers
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Captured before the replacement so the new verifier delegates to the earlier default
            // rather than to itself.
            final HostnameVerifier verificadorPadrao = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return ECommerceUtils.isInternalHost(hostname) && verificadorPadrao.verify(hostname, session);
                }
            });

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),  "trustAllSSLCertificates", e);
        }
    }

    /**
     * Returns a connected HttpURLConnection whose response is still unread; the caller reads it
     * with getJSON and disconnects it.
     */
    private HttpURLConnection doExecuteMethod(APIMethod pAPIMethod) throws Exception {

        // conexão com a url montada
        String encodedQuery = pAPIMethod.getEncodedQuery();
        boolean metodoGet = pAPIMethod.getRequestMethod().toLowerCase().equals("get");
        // getURL already contains ?route=..., so GET parameters are joined with &, e.g.
        // ...?route=...&product_id=7.
        String url = metodoGet && encodedQuery != null ? pAPIMethod.getURL() + "&" + encodedQuery : pAPIMethod.getURL();
        URL urlAPI = new URL( url );

        HttpURLConnection con = (HttpURLConnection) urlAPI.openConnection();
        if( pAPIMethod.getRequestMethod() != null )
            con.setRequestMethod(pAPIMethod.getRequestMethod());

        con.setDoInput(true);
        // Output is enabled only for non-GET requests, which need it to write the form body.
        con.setDoOutput(!metodoGet);

        // The stored cookie string is sent with every request, which is how calls after login
        // share the server session.
        String cookie = ECommerceCookieManager.getCookies();
        if( cookie != null )
            con.setRequestProperty("Cookie", cookie);

        // grava os parâmetros (no GET já vão na url)
        if( encodedQuery != null && !metodoGet ) {
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodedQuery);
            writer.flush();
            writer.close();
            os.close();
        }

        // executa a conexão
        con.connect();

        // Only a login made while no cookie is stored saves the response's Set-Cookie values; once
        // stored they are kept until ECommerceCookieManager.clearCookies removes the file.
        if( pAPIMethod instanceof ECommerceAPIMethods.LoginAPIMethod && cookie == null )
            ECommerceCookieManager.setCookies(con);

        return con;
    }

    /**
     * Both callbacks run on the main thread; onSucesso receives the same method object, now
     * holding the parsed result.
     */
    public interface APIMethodListener {
        void onSucesso(APIMethod pAPIMethod);
        void onErro(Exception e);
    }
}
