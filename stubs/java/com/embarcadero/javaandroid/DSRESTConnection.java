// Stands in for the DataSnap REST client's DSRESTConnection (Embarcadero's Java Android client, which
// can't be had). Calls a server method by POST http://host:port/datasnap/rest/{class}/{method} with the
// parameters as a JSON array and Basic authentication, and keeps the server's session (Pragma header).
// A refused login fails with "Forbidden", a timeout with the transport's "timed out" message.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DSRESTConnection {

    private String mHost = "";
    private int mPort = 0;
    private String mUserName = "";
    private String mPassword = "";
    private int mConnectionTimeout = 0;
    private int mCommunicationTimeout = 0;
    private String mSessionID = null;

    public String getHost() { return mHost; }
    public void setHost(String host) { mHost = host; }
    public int getPort() { return mPort; }
    public void setPort(int port) { mPort = port; }
    public String getUserName() { return mUserName; }
    public void setUserName(String userName) { mUserName = userName; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public void setConnectionTimeout(int timeout) { mConnectionTimeout = timeout; }
    public void setCommunicationTimeout(int timeout) { mCommunicationTimeout = timeout; }

    /** Forgets the server session; the next call opens a new one. */
    public void CloseSession() {
        mSessionID = null;
    }

    /** Calls classe.metodo with the parameters and returns the server's result array. */
    public synchronized JSONArray execute(String classe, String metodo, JSONArray parametros) throws DBXException {
        HttpURLConnection con = null;
        try {
            // Every call here is a plain http POST under /datasnap/rest/, whereas the DataSnap
            // client takes its protocol and context from settings and uses the request type each
            // proxy method sets.
            URL url = new URL("http", mHost, mPort, "/datasnap/rest/" + classe + "/" + metodo);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(mConnectionTimeout);
            con.setReadTimeout(mCommunicationTimeout);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            String credenciais = (mUserName == null ? "" : mUserName) + ":" + (mPassword == null ? "" : mPassword);
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credenciais.getBytes(StandardCharsets.UTF_8)));
            if (mSessionID != null) {
                con.setRequestProperty("Pragma", mSessionID);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(parametros.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new DBXException("Forbidden");
            }
            String sessao = con.getHeaderField("Pragma");
            if (sessao != null) {
                mSessionID = sessao;
            }
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            String corpo = in == null ? "" : ler(in);
            if (status >= 400) {
                String erro = corpo.startsWith("{") ? new JSONObject(corpo).optString("error", corpo) : corpo;
                throw new DBXException(erro.isEmpty() ? con.getResponseMessage() : erro);
            }
            return new JSONObject(corpo).getJSONArray("result");
        } catch (DBXException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new DBXException(e.getMessage() == null ? "timed out" : e.getMessage(), e);
        } catch (Exception e) {
            throw new DBXException(String.valueOf(e.getMessage()), e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static String ler(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
