/*
 * Stands in for the store the app br.com.renlavio talks to (its JSON API and its web pages under
 * index.php?route=...), which can't be had here. An HTTP server on 127.0.0.1 serving from its own
 * small data file, stubs/data/loja.properties (categories, side menu, info links, customers,
 * products and the access key it accepts). Plain JDK only, so it also runs outside Robolectric:
 *   java -cp target/classes br.com.renlavio.stubs.LojaServidor [port | base_url]
 * (without an argument it listens on the port of base_url in src/main/res/values/strings.xml).
 */
package br.com.renlavio.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LojaServidor {

    public static final String ARQUIVO_DADOS = "stubs/data/loja.properties";
    public static final String COOKIE_SESSAO = "OCSESSID";

    // Indexes of ECommerceAPIMethods.CustomerLogginAPIMethod.LoginReturns
    static final int USER_PASS_INCORRET = 0, PARAMETRO_INVALIDO = 2, LOGIN_EFETUADO = 5, NAO_EXISTE_CLIENTE_LOGADO = 6;

    private static class Sessao {
        volatile boolean mApiAutorizada;
        volatile String[] mCliente; // nome|sobrenome|email|senha|itens no carrinho, ou null
    }

    private final ServerSocket mServidor;
    private final Thread mAceitar;
    private final ExecutorService mAtender = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "LojaServidor");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> mDados;
    private final Map<String, Sessao> mSessoes = new ConcurrentHashMap<>();
    private volatile String mUltimaRequisicao = "";

    private LojaServidor(int pPorta, Map<String, String> pDados) throws IOException {
        mDados = pDados;
        mServidor = new ServerSocket(pPorta, 50, InetAddress.getByName("127.0.0.1"));
        mAceitar = new Thread(() -> {
            while (!mServidor.isClosed()) {
                try {
                    Socket conexao = mServidor.accept();
                    mAtender.execute(() -> atender(conexao));
                } catch (IOException fechado) {
                    // parar()
                }
            }
        }, "LojaServidor-aceitar");
        mAceitar.setDaemon(true);
        mAceitar.start();
    }

    /** Starts on 127.0.0.1:pPorta (0 = a free port, read back with getPorta) with the default data file. */
    public static LojaServidor iniciar(int pPorta) throws IOException {
        return new LojaServidor(pPorta, lerDados(ARQUIVO_DADOS));
    }

    /** Starts on the port that pBaseUrl names (e.g. the app's base_url). */
    public static LojaServidor iniciar(String pBaseUrl) throws IOException {
        return iniciar(URI.create(pBaseUrl).getPort());
    }

    public int getPorta() {
        return mServidor.getLocalPort();
    }

    /** The request line (method, target, version) of the last request read. */
    public String getUltimaRequisicao() {
        return mUltimaRequisicao;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPorta() + "/index.php";
    }

    public void parar() {
        try {
            mServidor.close();
        } catch (IOException ignore) {
        }
        mAtender.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String alvo = args.length > 0 ? args[0] : lerBaseUrl("src/main/res/values/strings.xml");
        LojaServidor loja = alvo.matches("\\d+") ? iniciar(Integer.parseInt(alvo)) : iniciar(alvo);
        System.out.println("Loja em " + loja.getBaseUrl() + " (dados: " + ARQUIVO_DADOS + ")");
        try {
            loja.mAceitar.join();
        } catch (InterruptedException ignore) {
        }
    }

    private static String lerBaseUrl(String pArquivo) throws IOException {
        Matcher m = Pattern.compile("<string name=\"base_url\">([^<]+)</string>")
                .matcher(new String(Files.readAllBytes(Paths.get(pArquivo)), StandardCharsets.UTF_8));
        if (!m.find()) throw new IOException("base_url não encontrado em " + pArquivo);
        return m.group(1).trim();
    }

    /** key=value lines in file order; # starts a comment. */
    private static Map<String, String> lerDados(String pArquivo) throws IOException {
        Map<String, String> dados = new LinkedHashMap<>();
        for (String linha : Files.readAllLines(Paths.get(pArquivo), StandardCharsets.UTF_8)) {
            int igual = linha.indexOf('=');
            if (linha.trim().startsWith("#") || igual < 0) continue;
            dados.put(linha.substring(0, igual).trim(), linha.substring(igual + 1).trim());
        }
        return dados;
    }

    // region HTTP

    /** One request per connection (HTTP/1.1 with Connection: close). */
    private void atender(Socket pConexao) {
        try (Socket conexao = pConexao) {
            InputStream entrada = new BufferedInputStream(conexao.getInputStream());
            String[] linha = (mUltimaRequisicao = lerLinha(entrada)).split(" ");
            Map<String, String> cabecalhos = new LinkedHashMap<>();
            for (String cab; !(cab = lerLinha(entrada)).isEmpty(); ) {
                int doisPontos = cab.indexOf(':');
                if (doisPontos > 0)
                    cabecalhos.merge(cab.substring(0, doisPontos).trim().toLowerCase(), cab.substring(doisPontos + 1).trim(),
                            (a, b) -> a + "; " + b);
            }
            byte[] corpo = entrada.readNBytes(Integer.parseInt(cabecalhos.getOrDefault("content-length", "0")));

            // request target: origin form (/index.php?...) or absolute form (through a proxy)
            URI uri = URI.create(linha.length > 1 ? linha[1] : "/");
            Map<String, String> params = new LinkedHashMap<>();
            lerParametros(uri.getRawQuery(), params);
            lerParametros(new String(corpo, StandardCharsets.UTF_8), params);

            String cookies = "";
            String sessaoId = getCookie(cabecalhos.get("cookie"), COOKIE_SESSAO);
            if (sessaoId == null || sessaoId.isEmpty()) {
                sessaoId = UUID.randomUUID().toString().replace("-", "");
                cookies = "Set-Cookie: " + COOKIE_SESSAO + "=" + sessaoId + "; path=/\r\n";
            }
            Sessao sessao = mSessoes.computeIfAbsent(sessaoId, k -> new Sessao());

            String host = cabecalhos.getOrDefault("host", "127.0.0.1:" + getPorta());
            String base = "http://" + host + "/index.php";
            String rota = params.getOrDefault("route", "common/home");
            params.put("__base", base);

            OutputStream saida = conexao.getOutputStream();
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (!path.matches("/(index\\.php)?")) {
                responder(saida, 404, "text/html", cookies, pagina(base, "Página não encontrada", ""));
            } else if (rota.startsWith("api/")) {
                responder(saida, 200, "application/json", cookies, api(rota, params, sessao));
            } else {
                String html = pagina(rota, params, sessao, base);
                responder(saida, html == null ? 404 : 200, "text/html", cookies,
                        html == null ? pagina(base, "Página não encontrada", "") : html);
            }
        } catch (Exception e) {
            System.err.println("LojaServidor: " + e);
        }
    }

    private static void responder(OutputStream pSaida, int pStatus, String pTipo, String pCookies, String pCorpo) throws IOException {
        byte[] bytes = pCorpo.getBytes(StandardCharsets.UTF_8);
        String cabecalho = "HTTP/1.1 " + pStatus + (pStatus == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + pTipo + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + pCookies
                + "Connection: close\r\n\r\n";
        pSaida.write(cabecalho.getBytes(StandardCharsets.ISO_8859_1));
        pSaida.write(bytes);
        pSaida.flush();
    }

    private static String lerLinha(InputStream pEntrada) throws IOException {
        ByteArrayOutputStream linha = new ByteArrayOutputStream();
        for (int c; (c = pEntrada.read()) != -1 && c != '\n'; )
            if (c != '\r') linha.write(c);
        return linha.toString(StandardCharsets.ISO_8859_1);
    }

    private static void lerParametros(String pTexto, Map<String, String> pParams) {
        if (pTexto == null || pTexto.isEmpty()) return;
        for (String par : pTexto.split("&")) {
            int igual = par.indexOf('=');
            if (igual <= 0) continue;
            pParams.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
    }

    private static String getCookie(String pCookies, String pNome) {
        if (pCookies == null) return null;
        for (String cookie : pCookies.split(";"))
            if (cookie.trim().startsWith(pNome + "="))
                return cookie.trim().substring(pNome.length() + 1);
        return null;
    }

    // endregion

    // region API (JSON)

    private String api(String pRota, Map<String, String> pParams, Sessao pSessao) {
        if (pRota.equals("api/loginapi/login")) {
            if (!mDados.get("chave_acesso").equals(pParams.get("chave_acesso")))
                return erro(1, "Chave de acesso inválida");
            pSessao.mApiAutorizada = true;
            return "{\"sucesso\":" + json("Sessão da API iniciada") + "}";
        }

        if (!pSessao.mApiAutorizada)
            return erro(2, "Sessão da API não iniciada");

        switch (pRota) {
            case "api/category/categoryall":
                return categorias("categoria.", pParams.get("__base"));
            case "api/configuracoes/menulateral":
                return menuLateral(pParams.get("__base"), pSessao);
            case "api/configuracoes/infologin":
                return "{\"informacoes\":" + informacoes(pParams.get("__base")) + "}";
            case "api/customer/logincustomer":
                return loginCliente(pParams.get("email"), pParams.get("senha"), pSessao);
            case "api/customer/customerlogged":
                String[] c = pSessao.mCliente;
                if (c == null)
                    return retorno(NAO_EXISTE_CLIENTE_LOGADO, "Não existe cliente logado");
                return "{\"firstname\":" + json(c[0]) + ",\"lastname\":" + json(c[1]) + ",\"email\":" + json(c[2]) + "}";
            case "api/customer/logoutCustomer":
                pSessao.mCliente = null;
                return retorno(NAO_EXISTE_CLIENTE_LOGADO, "Logout efetuado");
            default:
                return erro(404, "Rota não encontrada: " + pRota);
        }
    }

    private String loginCliente(String pEmail, String pSenha, Sessao pSessao) {
        if (pEmail == null || pEmail.isEmpty() || pSenha == null || pSenha.isEmpty())
            return retorno(PARAMETRO_INVALIDO, "Parâmetros inválidos");
        for (String cliente : comPrefixo("cliente.").values()) {
            String[] c = cliente.split("\\|", -1);
            if (c[2].equalsIgnoreCase(pEmail) && c[3].equals(pSenha)) {
                pSessao.mCliente = c;
                return retorno(LOGIN_EFETUADO, "Login efetuado com sucesso");
            }
        }
        return retorno(USER_PASS_INCORRET, "Usuário ou senha incorretos");
    }

    /** Categories whose path (ids joined by _) is one level below pPrefixo. */
    private String categorias(String pPrefixo, String pBase) {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, String> e : mDados.entrySet()) {
            String chave = e.getKey();
            if (!chave.startsWith(pPrefixo) || chave.substring(pPrefixo.length()).matches(".*[_.].*")) continue;
            String caminho = chave.substring("categoria.".length());
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"name\":").append(json(e.getValue()))
                    .append(",\"href\":").append(json(pBase + "?route=product/category&path=" + caminho))
                    .append(",\"children\":").append(categorias(chave + "_", pBase)).append('}');
        }
        return sb.append(']').toString();
    }

    private String menuLateral(String pBase, Sessao pSessao) {
        StringBuilder sb = new StringBuilder("{");
        for (String grupo : new String[]{"cart", "links"}) {
            sb.append(json(grupo)).append(":[");
            int n = 0;
            for (String item : comPrefixo("menu." + grupo + ".").values()) {
                String[] campos = item.split("\\|", -1); // codigo|titulo|rota
                sb.append(n++ > 0 ? "," : "").append("{\"codigo\":").append(campos[0])
                        .append(",\"titulo\":").append(json(campos[1]))
                        .append(",\"link\":").append(json(pBase + "?route=" + campos[2]))
                        .append(",\"qtdProduto\":").append(qtdCarrinho(pSessao)).append('}');
            }
            sb.append("],");
        }
        return sb.append("\"informacoes\":").append(informacoes(pBase)).append('}').toString();
    }

    private String informacoes(String pBase) {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, String> e : comPrefixo("informacao.").entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"titulo\":").append(json(e.getValue().split("\\|")[0]))
                    .append(",\"link\":").append(json(pBase + "?route=information/information&information_id=" + e.getKey()))
                    .append('}');
        }
        return sb.append(']').toString();
    }

    private static int qtdCarrinho(Sessao pSessao) {
        String[] c = pSessao.mCliente;
        return c == null ? 0 : Integer.parseInt(c[4]);
    }

    private Map<String, String> comPrefixo(String pPrefixo) {
        Map<String, String> itens = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : mDados.entrySet())
            if (e.getKey().startsWith(pPrefixo))
                itens.put(e.getKey().substring(pPrefixo.length()), e.getValue());
        return itens;
    }

    private static String erro(int pCodigo, String pMensagem) {
        return "{\"erro\":[{\"errorcode\":" + pCodigo + ",\"mensagem\":" + json(pMensagem) + "}]}";
    }

    private static String retorno(int pCodigo, String pMensagem) {
        return "{\"retorno\":[{\"returncode\":" + pCodigo + ",\"mensagem\":" + json(pMensagem) + "}]}";
    }

    static String json(String pTexto) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : pTexto.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    // endregion

    // region Páginas (HTML)

    private String pagina(String pRota, Map<String, String> pParams, Sessao pSessao, String pBase) {
        String[] cliente = pSessao.mCliente;
        StringBuilder corpo = new StringBuilder();
        switch (pRota) {
            case "common/home":
                corpo.append("<h2>Categorias</h2>").append(listaCategorias(pBase, ""));
                corpo.append("<h2>Destaques</h2>").append(listaProdutos(pBase, null, false));
                corpo.append("<script>\nif (window.Android) Android.updateQtdProduto('{\"qtdProduto\":")
                        .append(qtdCarrinho(pSessao)).append("}');\n")
                        .append("console.log('Loja: página inicial carregada');\n</script>");
                return pagina(pBase, "Loja Renlavio", corpo.toString());
            case "product/product":
                String produto = mDados.get("produto." + pParams.get("product_id"));
                if (produto == null) return null;
                String[] p = produto.split("\\|", -1);
                return pagina(pBase, html(p[0]), "<p class=\"preco\">R$ " + (p.length > 2 && !p[2].isEmpty() ? p[2] : p[1])
                        + "</p><p><a href=\"" + pBase + "?route=checkout/cart\">Comprar</a></p>");
            case "product/search":
                String busca = pParams.getOrDefault("search", "");
                return pagina(pBase, "Busca: " + html(busca), listaProdutos(pBase, busca, false));
            case "product/special":
                return pagina(pBase, "Promoções", listaProdutos(pBase, null, true));
            case "product/category":
                String caminho = pParams.getOrDefault("path", "");
                String nome = mDados.get("categoria." + caminho);
                if (nome == null) return null;
                return pagina(pBase, html(nome), listaCategorias(pBase, caminho + "_"));
            case "information/information":
                String info = mDados.get("informacao." + pParams.get("information_id"));
                if (info == null) return null;
                return pagina(pBase, html(info.split("\\|")[0]), "<p>" + html(info.split("\\|", 2)[1]) + "</p>");
            case "account/account":
                if (cliente == null)
                    return pagina(pBase, "Minha conta", "<p><a href=\"" + pBase + "?route=account/login\">Entrar</a></p>");
                return pagina(pBase, "Minha conta", "<p>Olá, " + html(cliente[0] + " " + cliente[1]) + "</p>");
            case "checkout/cart":
                return pagina(pBase, "Carrinho", "<p>Itens no carrinho: " + qtdCarrinho(pSessao) + "</p>");
            default:
                if (!pRota.startsWith("account/") && !pRota.startsWith("checkout/")) return null;
                return pagina(pBase, html(pRota), "<p>" + (cliente == null ? "Visitante" : html(cliente[2])) + "</p>");
        }
    }

    /** Links to the categories one level below the path pPai ("" for the top level, "20_" below 20). */
    private String listaCategorias(String pBase, String pPai) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Map.Entry<String, String> e : comPrefixo("categoria." + pPai).entrySet())
            if (!e.getKey().contains("_"))
                sb.append("<li><a href=\"").append(pBase).append("?route=product/category&amp;path=").append(pPai)
                        .append(e.getKey()).append("\">").append(html(e.getValue())).append("</a></li>");
        return sb.append("</ul>").toString();
    }

    /** Products of the data file: all, those whose name holds pBusca, or those with a special price. */
    private String listaProdutos(String pBase, String pBusca, boolean pPromocao) {
        List<String> itens = new ArrayList<>();
        for (Map.Entry<String, String> e : comPrefixo("produto.").entrySet()) {
            String[] p = e.getValue().split("\\|", -1);
            boolean promocao = p.length > 2 && !p[2].isEmpty();
            if (pBusca != null && !p[0].toLowerCase().contains(pBusca.toLowerCase())) continue;
            if (pPromocao && !promocao) continue;
            itens.add("<li><a href=\"" + pBase + "?route=product/product&amp;product_id=" + e.getKey() + "\">"
                    + html(p[0]) + "</a> R$ " + (promocao ? p[2] : p[1]) + "</li>");
        }
        return itens.isEmpty() ? "<p>Nenhum produto encontrado.</p>" : "<ul>" + String.join("", itens) + "</ul>";
    }

    private static String pagina(String pBase, String pTitulo, String pCorpo) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + pTitulo + "</title></head><body>\n<h1>"
                + pTitulo + "</h1>\n" + pCorpo + "\n<p><a href=\"" + pBase + "?route=common/home\">Início</a></p>\n</body></html>\n";
    }

    private static String html(String pTexto) {
        return pTexto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // endregion
}
