// Stands in for com.albroco.barebonesdigest.DigestAuthentication (outside library that no registry here
// serves), with the members NroSerieController calls: it reads the WWW-Authenticate digest challenge of a
// response and computes the RFC 2617 answer (MD5; qop "auth" with nc and cnonce, or no qop).
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigestAuthentication {

    private static final Pattern PARAMETRO = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]+))");

    private final Map<String, String> mDesafio; // null when the response carries no digest challenge
    private String mUsername;
    private String mPassword;
    private int mNc;

    private DigestAuthentication(Map<String, String> pDesafio) {
        this.mDesafio = pDesafio;
    }

    public static DigestAuthentication fromResponse(HttpURLConnection connection) {
        for (int i = 1; connection.getHeaderField(i) != null; i++) {
            String valor = connection.getHeaderField(i).trim();
            if ("WWW-Authenticate".equalsIgnoreCase(connection.getHeaderFieldKey(i)) && valor.regionMatches(true, 0, "Digest ", 0, 7)) {
                Map<String, String> desafio = new HashMap<>();
                Matcher m = PARAMETRO.matcher(valor.substring(7));
                while (m.find()) {
                    desafio.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
                }
                return new DigestAuthentication(desafio);
            }
        }
        return new DigestAuthentication(null);
    }

    public DigestAuthentication username(String username) {
        this.mUsername = username;
        return this;
    }

    public DigestAuthentication password(String password) {
        this.mPassword = password;
        return this;
    }

    /**
     * Only plain MD5 and qop auth are answered in this stub, so canRespond is false for MD5-sess,
     * SHA-256 or auth-int-only challenges, which the library itself can answer.
     */
    public boolean canRespond() {
        if (mDesafio == null || mUsername == null || mPassword == null || mDesafio.get("nonce") == null) {
            return false;
        }
        String algoritmo = mDesafio.get("algorithm");
        String qop = mDesafio.get("qop");
        return (algoritmo == null || algoritmo.equalsIgnoreCase("MD5"))
                && (qop == null || qop.toLowerCase().matches("(.*[\\s,])?auth([\\s,].*)?"));
    }

    public synchronized String getAuthorizationForRequest(String method, String path) {
        if (!canRespond()) {
            throw new IllegalStateException("No digest challenge this can answer");
        }
        String realm = mDesafio.containsKey("realm") ? mDesafio.get("realm") : "";
        String nonce = mDesafio.get("nonce");
        String ha1 = md5(mUsername + ":" + realm + ":" + mPassword);
        String ha2 = md5(method + ":" + path);

        StringBuilder sb = new StringBuilder("Digest username=").append(quote(mUsername))
                .append(", realm=").append(quote(realm))
                .append(", nonce=").append(quote(nonce))
                .append(", uri=").append(quote(path))
                .append(", algorithm=MD5");
        String response;
        if (mDesafio.get("qop") == null) {
            response = md5(ha1 + ":" + nonce + ":" + ha2);
        } else {
            String nc = String.format("%08x", ++mNc);
            byte[] aleatorio = new byte[8];
            new SecureRandom().nextBytes(aleatorio);
            String cnonce = hex(aleatorio);
            response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=").append(quote(cnonce));
        }
        sb.append(", response=").append(quote(response));
        if (mDesafio.get("opaque") != null) {
            sb.append(", opaque=").append(quote(mDesafio.get("opaque")));
        }
        return sb.toString();
    }

    private static String quote(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String texto) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
