/*
 * Sends this device's serial-number record to a remote endpoint as a multipart POST, at most once
 * per 168-hour window per client ID. enviar decides whether a send is due and stores the client ID
 * in the static mClientId. execute probes the URL for a digest challenge, builds a JSON file
 * describing the terminal, uploads it with the client ID, parses the JSON reply and, on success,
 * records the send time under that stored ID. NroSerieControllerAsync runs execute on a background
 * thread and reports through OnEventListener. Because of the shared static field, enviar must run
 * before execute for the timestamp to be stored under the right key.
 */
package futura.android.controle;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.albroco.barebonesdigest.DigestAuthentication;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.util.br.Criptografia;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NroSerieController {

    /**
     * Callback for NroSerieControllerAsync; onPostExecute calls exactly one of these methods on
     * the main thread.
     */
    public interface OnEventListener {

        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Set only by enviar and read by setEnviou, so the send date is stored under the ID from the
     * last enviar call, not the ID passed to execute.
     */
    private static int mClientId;

    /**
     * The challenge probe and the POST both target this URL; its path and query also go into the
     * digest header.
     */
    private static final String METHOD_URL = "http://newxml.servidor.example/index.php?method=saveJSONGenerico";

    private static final String KEY_JSON_RETORNO = "retorno";
    private static final String KEY_JSON_REMOTES = "REMOTES";
    private static final String KEY_JSON_EMPRESA = "EMPRESA";
    private static final String KEY_JSON_NRO_SERIE = "NRO_SERIE";
    private static final String KEY_JSON_TIPO = "TIPO";
    private static final String KEY_JSON_DATA_HORA = "DATA_HORA";

    /**
     * Multipart field names: the client ID is sent as text and the generated JSON as a file.
     */
    private static final String KEY_POST_EMPRESA = "empresa_bl";
    private static final String KEY_POST_ARQUIVO = "arquivo_bl";

    private static final String USERNAME = "<USERNAME>";
    private static final String PASSWORD = "<PASSWORD>";

    private static final String CHARSET = "UTF-8";
    private static final String LINE_FEED = "\r\n";

    /**
     * getRemotes sends the ordinal of the app's value as TIPO, so reordering or inserting
     * constants changes what the server receives.
     */
    public enum CadastroControleAcessoTipo {
        TABLET, ACESSO_REMOTO, REP_MOBILE, PONTO_MOBILE, PDV, GERAL, TEF_FUTURA, FUTURA_CEO;
    }

    /**
     * The server's "retorno" integer is looked up by ordinal, so index 0 must stay SUCESSO and the
     * order must match the server's codes.
     */
    private enum RetornoTipo {
        SUCESSO, ERR_RETORNO_FILEEXISTS, ERR_RETORNO_POSTERROR, ERR_RETORNO_UNAUTHORIZED, ERR_RETORNO_GETERROR, ERR_RETORNO_COPIA, ARQUIVOEXISTE;
    }

    /**
     * Returns true only when more than 168 hours have passed since the stored send date, the
     * client ID is neither 0 nor 1, and the app is not a development build. It stores the ID for
     * setEnviou even when it returns false.
     */
    public static boolean enviar(int pClienteID) {

        NroSerieController.mClientId = pClienteID;

        Date dataEnvio = FuncoesUteis.getDateSharedPreferences("NRO_SERIE_CONTROLLER_ENVIO_DATA_" + NroSerieController.mClientId);

        return
                (FuncoesUteis.getDiferencaHora(FuncoesUteis.getCurrentDate(), dataEnvio) > 168) && //7 Dias
                (pClienteID != 0) && (pClienteID != 1) && !FuncoesUteis.isVersaoDesenvolvimento();
    }

    /**
     * Called only after a successful reply, so a failed attempt keeps the old date and the next
     * enviar check stays true.
     */
    private static void setEnviou() {
        FuncoesUteis.setDateSharedPreferences("NRO_SERIE_CONTROLLER_ENVIO_DATA_" + mClientId, FuncoesUteis.getCurrentDate());
    }

    /**
     * A non-200 reply becomes an empty object in getJSON, which leads to the "Retorno inválido."
     * exception; a code outside the enum's range throws ArrayIndexOutOfBoundsException from
     * values().
     */
    public static void execute(int pClienteID) throws Exception {
        JSONObject jsonRetorno = getJSON(doExecute(pClienteID));

        if (!jsonRetorno.has(KEY_JSON_RETORNO)) {
            throw new Exception("Retorno inválido.");
        }

        RetornoTipo retorno = RetornoTipo.values()[jsonRetorno.getInt(KEY_JSON_RETORNO)];

        if (retorno != RetornoTipo.SUCESSO) {
            throw new Exception("Retorno inválido. (" + retorno.ordinal() + ")");
        }

        setEnviou();
    }

    /**
     * Reads the whole body line by line, trims it and strips every character outside 7-bit ASCII
     * before parsing, so accented text in the reply is dropped. Any status other than 200 returns
     * an empty object instead of throwing.
     */
    private static JSONObject getJSON(HttpURLConnection pConnection) throws Exception {
        boolean isSucesso = pConnection.getResponseCode() == HttpURLConnection.HTTP_OK;

        if (!isSucesso) {
            return new JSONObject("{}");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(pConnection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null)
        {
            sb.append(line + "\n");
        }

        reader.close();

        String result = sb.toString();
        result = result.trim().replaceAll("[^\\x00-\\x7F]","");

        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            throw new Exception("JSON inválido. " + result);
        }
    }

    /**
     * The first connection serves only as a probe in createConnection, and its 60-second timeouts
     * apply only to that probe; the POST uses 5 seconds. The probe is disconnected once the POST
     * connection and its body are ready.
     */
    private static HttpURLConnection doExecute(int pClienteID) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(METHOD_URL).openConnection();

        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);

        HttpURLConnection postConnection = createConnection(connection, pClienteID);
        connection.disconnect();
        postConnection.connect();

        return postConnection;
    }

    private static HttpURLConnection createConnection(HttpURLConnection connection, int pClienteID) throws Exception {
        // getResponseCode sends the probe request. A 401 reply means the server wants digest
        // authentication, and its challenge headers are read from that response.
        boolean isAuthentication = connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
        DigestAuthentication auth = null;

        if (isAuthentication) {
            auth = DigestAuthentication.fromResponse(connection);
            // The password is sent as its MD5 hash from getPassword; canRespond returning false
            // means the challenge can't be answered, which raises the authentication error.
            auth.username(USERNAME).password(getPassword());

            if (!auth.canRespond()) {
                throw new Exception("Falha na autenticação com o servidor.");
            }
        }

        HttpURLConnection postConnection = (HttpURLConnection) new URL(METHOD_URL).openConnection();
        postConnection.setConnectTimeout(5000);
        postConnection.setReadTimeout(5000);

        // setDoOutput must be set before setParameters calls getOutputStream, and Authorization
        // and Content-Type must be set before that call as well.
        postConnection.setRequestMethod("POST");
        postConnection.setDoInput(true);
        postConnection.setDoOutput(true);

        if (isAuthentication) {
            // The digest answer is bound to the method "POST" and this URL's path and query. Changing
            // the request method requires changing this argument as well.
            postConnection.setRequestProperty("Authorization", auth.getAuthorizationForRequest("POST", postConnection.getURL().getFile()));
        }

        // List order is body order: the text field goes first, then the file.
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new TextParameter(KEY_POST_EMPRESA, String.valueOf(pClienteID)));
        params.add(new FileParameter(KEY_POST_ARQUIVO, createJSONFile(pClienteID)));

        setParameters(postConnection, params);

        return postConnection;
    }

    /**
     * Writes "nro_serie.json" to the app's external private "futura" directory when FuncoesUteis
     * reports it present, otherwise to internal storage. Any existing file is deleted first so the
     * upload never carries content from a previous run.
     */
    private static File createJSONFile(int pClienteID) throws Exception {
        Context context = ApplicationContext.get();
        FuncoesUteis.createExternalStoragePrivateFile(context);

        File file;

        if (FuncoesUteis.hasExternalStoragePrivateFile(context)) {
            file = new File(context.getExternalFilesDir("futura").getPath() + "/nro_serie.json");
        } else {
            file = new File(context.getFilesDir().getPath() + "/nro_serie.json");
        }

        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();

        // No charset is given, so the JSON text is written in the platform's default encoding.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file));

        try {
            JSONObject jsonObject = createJSON(pClienteID);
            writer.write(jsonObject.toString());
        } finally {
            writer.close();
        }

        return file;
    }

    /**
     * Produces {"SYS_CONTROLE_TERMINAL": [ {CI, TIPO, SERIAL, DATA_HORA_ATIVO, MAQUINA_NOME} ]}
     * with a single terminal entry.
     */
    private static JSONObject createJSON(int pClienteID) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("SYS_CONTROLE_TERMINAL", getRemotes(pClienteID));

        return jsonObject;
    }

    private static JSONArray getRemotes(int pClienteID) throws Exception {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        // IDs longer than four digits are left-padded to eight and rearranged: 12345 becomes
        // "00012345", then "234" + twelve zeros + "000". Shorter IDs are padded to four and
        // followed by twelve zeros, so 42 gives "0042000000000000".
        String vCi = Integer.toString(pClienteID);

        if (vCi.length() > 4) {
            while (vCi.length() < 8) {
                vCi = "0" + vCi;
            }

            vCi = vCi.substring(4, 7) + "000000000000" + vCi.substring(0, 3);
        } else {
            while (vCi.length() < 4) {
                vCi = "0" + vCi;
            }

            vCi = vCi + "000000000000";
        }

        jsonObject.put("CI", vCi);
        // Casts the application singleton, so the app class must implement IOnGetSystemType or
        // this line throws ClassCastException.
        jsonObject.put("TIPO", ((InterfacesGerais.IOnGetSystemType) MobileApp.getInstance()).getCadastroControleAcessoTipo().ordinal());
        jsonObject.put("SERIAL", getNroSerie());
        // The doubled backslashes put literal backslash separators between year, month and day,
        // followed by the time with milliseconds.
        jsonObject.put("DATA_HORA_ATIVO", new SimpleDateFormat("yyyy\\MM\\dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime()));
        jsonObject.put("MAQUINA_NOME", new InfoUtility(null).getDeviceName());

        jsonArray.put(jsonObject);

        return jsonArray;
    }

    private static String getNroSerie() {
        return new InfoUtility(ApplicationContext.get()).getDeviceSerieNumber();
    }

    private static String getPassword() throws Exception {
        return Criptografia.criptografarMD5(PASSWORD);
    }

    /**
     * The boundary comes from the current time in milliseconds, so it is unlikely to appear in the
     * content. PrintWriter auto-flush only fires on println, so the helpers flush explicitly.
     */
    private static void setParameters(HttpURLConnection connection, ArrayList<Parameter> vDataParam) throws Exception {
        PrintWriter writer;
        OutputStream vOutputStream;

        String boundary = "===" + System.currentTimeMillis() + "===";

        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        vOutputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(vOutputStream, CHARSET), true);

        for (int i = 0; i < vDataParam.size(); i++) {
            Parameter vParameter = vDataParam.get(i);
            if (vParameter instanceof TextParameter)
            {
                TextParameter vTextParameter = (TextParameter) vParameter;
                addFormField(writer, boundary, vParameter.getKey(), vTextParameter.getText());
            }

            if (vParameter instanceof FileParameter)
            {
                FileParameter vFileParameter = (FileParameter) vParameter;
                addFilePart(writer, boundary, vOutputStream, vParameter.getKey(), vFileParameter.getFile());
            }
        }

        // A blank line and the closing "--boundary--" end the body. Closing the writer also closes
        // the connection's output stream.
        writer.append(LINE_FEED).flush();
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public static void addFormField(PrintWriter writer, String boundary, String name, String value) {
        // Writes one part as a boundary line, headers, a blank line, the value and a CRLF. The
        // flush keeps this text ahead of any raw bytes written later to the same stream.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + CHARSET).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws Exception
     */
    public static void addFilePart(PrintWriter writer, String boundary, OutputStream outputStream, String fieldName, File uploadFile)
            throws Exception {
        String fileName = uploadFile.getName();

        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The writer must be flushed here because the file bytes below go straight to
        // outputStream; without the flush they would land before the buffered headers.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);

        byte[] buffer = new byte[4096];
        int bytesRead = -1;

        try {
            // Copies the file in 4096-byte chunks until read returns -1. The input stream is
            // closed even if a write fails.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        // The CRLF after the file content separates it from the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Base type for multipart parts. setParameters tells the two subclasses apart with instanceof,
     * so a new subclass is skipped unless it is handled there.
     */
    private abstract static class Parameter {
        private final String mKey;

        private Parameter(String pKey) {
            this.mKey = pKey;
        }

        public String getKey() {
            return mKey;
        }
    }

    private static class TextParameter extends Parameter {
        private final String mText;

        private TextParameter(String pKey, String pText) {
            super(pKey);
            this.mText = pText;
        }

        public String getText() {
            return mText;
        }
    }

    private static class FileParameter extends Parameter {
        private final File mFile;

        private FileParameter(String pKey, File pFile) {
            super(pKey);
            this.mFile = pFile;
        }

        public File getFile() {
            return mFile;
        }
    }


    /**
     * Runs execute off the main thread. doInBackground keeps any exception in mException, and
     * onPostExecute passes it to the listener.
     */
    public static class NroSerieControllerAsync extends AsyncTask<Void, Object, Boolean> {

        private int mClienteID;
        private OnEventListener mCallBack;
        private Exception mException;

        /**
         * The argument goes straight to Thread.sleep, so it is in milliseconds. Values of 30000 or
         * more are slept in 30000 ms steps with a log line each; an interruption is logged and
         * ends the wait.
         */
        protected static void TempoEspera(Integer segundos){
            try{

                if (segundos < 30000)
                {
                    Thread.sleep(segundos);
                }else{
                    int ms = 0;
                    while (ms < segundos){
                        Log.i("[Replicador Base]", "[TempoEspera]Aguardando");
                        Thread.sleep((segundos>30000)?30000:segundos);
                        ms +=30000;
                    }
                }

            }catch (Exception ex){
                Log.d("[Replicador Base]", "Erro no Tempo de Espera:" + FuncoesUteis.coalesce(ex.getMessage()));
            }
        }

        public NroSerieControllerAsync(int pClienteID, OnEventListener pCallBack){
            this.mClienteID = pClienteID;
            this.mCallBack = pCallBack;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try{
                NroSerieController.execute(mClienteID);
                return true;
            }catch (Exception e) {
                // A failed attempt waits 5000 ms before returning, so the error callback comes no
                // sooner than that.
                TempoEspera(5000);
                mException = e;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean sucess) {
            // Runs on the main thread, and mCallBack must not be null.
            if (sucess)
            {
                mCallBack.onSuccess();
            }
            else
            {
                mCallBack.onError(mException);
            }
        }
    }
}
