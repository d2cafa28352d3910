// Stands in for the vendor's terminal-control licence server that NroSerieController posts the serial
// number to (http://newxml.servidor.example/index.php?method=saveJSONGenerico), which can't be had here.
// It listens on 127.0.0.1 on a free port; callers reach it through the JVM's http.proxyHost and
// http.proxyPort settings, so the code's URL stays. Every request without a right digest answer
// (RFC 2617, MD5, qop auth, its uri the request's path and query) gets 401 and a fresh challenge; an
// answered request has its multipart body read (empresa_bl and arquivo_bl with the SYS_CONTROLE_TERMINAL
// JSON) and is then always refused:
// "retorno" 3 (ERR_RETORNO_UNAUTHORIZED), or 2 (ERR_RETORNO_POSTERROR) when the body lacks those parts.
// Run: java -cp target/classes:<android-all jar> futura.android.stubs.LicencaServidor USER PASSWORD [PORT]
package futura.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicencaServidor {

    private static final String REALM = "controle-terminal";
    private static final Pattern PARAMETRO = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]+))");

    private final String mUsuario;
    private final String mSenha;
    private final Set<String> mNonces = Collections.synchronizedSet(new HashSet<String>());
    private volatile Map<String, String> mUltimoEnvio = Collections.emptyMap();
    private HttpServer mServer;

    public LicencaServidor(String pUsuario, String pSenha) {
        this.mUsuario = pUsuario;
        this.mSenha = pSenha;
    }

    public static void main(String[] args) throws Exception {
        LicencaServidor servidor = new LicencaServidor(args[0], args[1]);
        System.out.println("porta " + servidor.iniciar(args.length > 2 ? Integer.parseInt(args[2]) : 0));
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the port. */
    public int iniciar(int pPorta) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPorta), 0);
        mServer.createContext("/", this::atender);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void parar() {
        mServer.stop(0);
    }

    /** The form fields of the last body read (empresa_bl, arquivo_bl), empty before any. */
    public Map<String, String> getUltimoEnvio() {
        return mUltimoEnvio;
    }

    private void atender(HttpExchange exchange) throws java.io.IOException {
        byte[] corpo = ler(exchange.getRequestBody());
        String retorno;
        if (!autenticado(exchange)) {
            String nonce = hex(aleatorio());
            mNonces.add(nonce);
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\", opaque=\"" + hex(aleatorio()) + "\"");
            responder(exchange, 401, "Unauthorized");
            return;
        }
        Map<String, String> campos = lerMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), corpo);
        mUltimoEnvio = campos;
        try {
            new JSONObject(campos.get("arquivo_bl")).getJSONArray("SYS_CONTROLE_TERMINAL").getJSONObject(0);
            Integer.parseInt(campos.get("empresa_bl"));
            retorno = "{\"retorno\":3}";
        } catch (Exception e) {
            retorno = "{\"retorno\":2}";
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        responder(exchange, 200, retorno);
    }

    private boolean autenticado(HttpExchange exchange) {
        String autorizacao = exchange.getRequestHeaders().getFirst("Authorization");
        if (autorizacao == null || !autorizacao.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAMETRO.matcher(autorizacao.substring(7));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        if (!mUsuario.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !mNonces.contains(p.get("nonce"))
                || !"auth".equals(p.get("qop")) || p.get("nc") == null || p.get("cnonce") == null
                || !alvo(exchange).equals(p.get("uri"))) {
            return false;
        }
        String ha1 = md5(mUsuario + ":" + REALM + ":" + mSenha);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    /** The request target that the digest uri must name: the path and, when there is one, the query. */
    private static String alvo(HttpExchange exchange) {
        java.net.URI uri = exchange.getRequestURI();
        return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private static Map<String, String> lerMultipart(String pContentType, byte[] pCorpo) {
        Map<String, String> campos = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(pContentType == null ? "" : pContentType);
        if (!b.find()) {
            return campos;
        }
        String corpo = new String(pCorpo, StandardCharsets.ISO_8859_1);
        for (String parte : corpo.split(Pattern.quote("--" + b.group(1)))) {
            int fimCabecalho = parte.indexOf("\r\n\r\n");
            Matcher nome = Pattern.compile("name=\"([^\"]*)\"").matcher(parte);
            if (fimCabecalho < 0 || !nome.find() || nome.start() > fimCabecalho) {
                continue;
            }
            String conteudo = parte.substring(fimCabecalho + 4);
            if (conteudo.endsWith("\r\n")) {
                conteudo = conteudo.substring(0, conteudo.length() - 2);
            }
            campos.put(nome.group(1), new String(conteudo.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return campos;
    }

    private static void responder(HttpExchange exchange, int pStatus, String pTexto) throws java.io.IOException {
        byte[] bytes = pTexto.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(pStatus, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] ler(InputStream pEntrada) throws java.io.IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = pEntrada.read(buffer)) != -1; ) {
            saida.write(buffer, 0, n);
        }
        return saida.toByteArray();
    }

    private static byte[] aleatorio() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String md5(String pTexto) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(pTexto.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] pBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : pBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
