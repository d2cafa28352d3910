// Stands in for the DataSnap replication server (TfOtr_ServerMethodsUnit and TfOtr_ServerMethodsPonto),
// which can't be had. An HTTP server on 127.0.0.1 answering POST /datasnap/rest/{class}/{method} with a
// JSON array of parameters in the body and {"result":[...]} (or {"error":"..."}) back, from its own H2
// database made from datasnap/servidor.sql. Users are checked with Basic authentication: serial@user and
// clientID@password (remote form) or user and password (local form); a refusal answers 403 Forbidden.
package datasnap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServidorDataSnap {

    private static int contador = 0;

    private final HttpServer mHttp;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Connection mConexao;
    private final Map<String, String> mSessoes = new ConcurrentHashMap<>();

    public ServidorDataSnap(int porta) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        synchronized (ServidorDataSnap.class) {
            contador++;
            ds.setURL("jdbc:h2:mem:datasnap" + contador + ";DB_CLOSE_DELAY=-1");
        }
        mConexao = ds.getConnection();
        try (InputStream in = ServidorDataSnap.class.getResourceAsStream("/datasnap/servidor.sql");
             Statement st = mConexao.createStatement()) {
            String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            for (String comando : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!comando.trim().isEmpty()) st.execute(comando);
            }
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        mHttp.createContext("/datasnap/rest/", this::atender);
        mHttp.setExecutor(mExecutor);
        mHttp.start();
    }

    public int getPorta() {
        return mHttp.getAddress().getPort();
    }

    /** The server's own database, for looking at what replication did. */
    public Connection getConexao() {
        return mConexao;
    }

    public void parar() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
        try {
            mConexao.createStatement().execute("shutdown");
        } catch (SQLException ignored) {
        }
    }

    private void atender(HttpExchange ex) {
        int codigo = 200;
        String resposta;
        try {
            String[] partes = ex.getRequestURI().getPath().split("/");
            String metodo = partes[partes.length - 1];
            String classe = partes[partes.length - 2];
            String usuario = autenticar(ex.getRequestHeaders().getFirst("Authorization"));
            if (usuario == null) {
                codigo = 403;
                resposta = "Forbidden";
            } else {
                String sessao = ex.getRequestHeaders().getFirst("Pragma");
                // Sessions here last until CloseSession and never expire, unlike a DataSnap HTTP
                // service, which drops an idle session after its SessionTimeout.
                if (sessao == null || !mSessoes.containsKey(sessao)) {
                    sessao = "dssession=" + java.util.UUID.randomUUID();
                    mSessoes.put(sessao, usuario);
                }
                ex.getResponseHeaders().add("Pragma", sessao);
                byte[] corpo = lerTudo(ex.getRequestBody());
                JSONArray params = corpo.length == 0 ? new JSONArray() : new JSONArray(new String(corpo, StandardCharsets.UTF_8));
                try {
                    JSONArray result;
                    synchronized (mConexao) {
                        result = executar(classe, metodo, params, usuario, sessao);
                    }
                    resposta = new JSONObject().put("result", result).toString();
                } catch (Exception e) {
                    codigo = 500;
                    resposta = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
                }
            }
            byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(codigo, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            ex.close();
        }
    }

    private static byte[] lerTudo(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Returns the user's login, or null when the credentials are missing or wrong. */
    private String autenticar(String cabecalho) throws SQLException {
        if (cabecalho == null || !cabecalho.startsWith("Basic ")) return null;
        String par = new String(Base64.getDecoder().decode(cabecalho.substring(6).trim()), StandardCharsets.UTF_8);
        int dp = par.indexOf(':');
        if (dp < 0) return null;
        String usuario = par.substring(0, dp), senha = par.substring(dp + 1);
        String sql = "select count(*) from usuario where login = ? and senha = ?";
        List<Object> args = new ArrayList<>();
        int arroba = usuario.lastIndexOf('@');
        if (arroba >= 0) {
            int arrobaSenha = senha.indexOf('@');
            if (arrobaSenha < 0) return null;
            args.add(usuario.substring(arroba + 1));
            args.add(senha.substring(arrobaSenha + 1));
            args.add(senha.substring(0, arrobaSenha));
            sql += " and cast(cliente_id as varchar) = ?";
        } else {
            args.add(usuario);
            args.add(senha);
        }
        synchronized (mConexao) {
            return consultarNumero(sql, args.toArray()) > 0 ? usuario : null;
        }
    }

    private JSONArray executar(String classe, String metodo, JSONArray p, String usuario, String sessao) throws Exception {
        JSONArray r = new JSONArray();
        switch (metodo) {
            case "EchoString":
                return r.put(p.get(0));
            case "SetImagemLocal":
                if (classe.equals("TfOtr_ServerMethodsPonto")) throw new Exception("Método não encontrado: " + metodo);
                atualizar("update usuario set receber_imagens = ? where login = ?", p.optBoolean(0) ? "S" : "N",
                        usuario.substring(usuario.lastIndexOf('@') + 1));
                return r;
            case "SetErro":
                atualizar("insert into erro_replicacao (usuario, mensagem) values (?, ?)", usuario, p.optString(0));
                return r;
            case "CloseSession":
                mSessoes.remove(sessao);
                return r;
            default:
        }
        try {
            switch (metodo) {
                case "Lote":
                    return r.put(true).put("").put(lote(p.getJSONArray(0)));
                case "Insert":
                    return r.put(true).put("").put(inserir(p.getString(0), p.getJSONObject(1), null, null));
                case "Update":
                    alterar(p.getString(0), p.getString(1), p.getString(2), p.getJSONObject(3), null, null);
                    return r.put(true).put("");
                case "Delete":
                    excluir(p.getString(0), p.getString(1), p.getString(2));
                    return r.put(true).put("");
                case "GetRegistros":
                    JSONArray args = p.optJSONArray(1);
                    Object[] valores = new Object[args == null ? 0 : args.length()];
                    for (int i = 0; i < valores.length; i++) valores[i] = args.get(i);
                    return r.put(true).put("").put(consultar(p.getString(0), valores));
                case "VerificaCadatroCNPFCPF":
                    JSONArray cad = consultar("select id from cadastro where regexp_replace(cnpj_cpf, '[^0-9]', '') = ?",
                            p.getString(0).replaceAll("[^0-9]", ""));
                    return r.put(true).put("").put(cad.length() == 0 ? -1 : cad.getJSONObject(0).getInt("ID"));
                case "BalancoAtivos":
                    return r.put(true).put("").put(consultarNumero(
                            "select count(*) from balanco where fk_empresa = ? and status = 'A'", p.getInt(0)));
                case "CalculaPedido":
                    calcularPedido(p.getInt(0));
                    return r.put(true).put("");
                case "ListaToBalanco":
                    listaToBalanco(p.getInt(0));
                    return r.put(true).put("");
                case "ListaToCompraInteligente":
                    listaToCompra(p.getInt(0), p.getInt(1));
                    return r.put(true).put("");
                default:
                    throw new IllegalArgumentException("Método não encontrado: " + metodo);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Failures of the work are answered as returnValue false with the message in pErros.
            return new JSONArray().put(false).put(String.valueOf(e.getMessage()));
        }
    }

    /** Applies each item in order; the first refused one ends the batch. */
    private JSONArray lote(JSONArray itens) throws JSONException {
        JSONArray resultado = new JSONArray();
        for (int i = 0; i < itens.length(); i++) {
            JSONObject item = itens.getJSONObject(i);
            JSONObject ret = new JSONObject();
            for (String k : new String[]{"change", "tabela", "chave_parametro", "chave_valor", "acao", "master_value", "master_uuid"}) {
                ret.put(k, item.opt(k) == null ? JSONObject.NULL : item.get(k));
            }
            String tabela = item.getString("tabela");
            String masterValue = item.isNull("master_value") ? null : item.getString("master_value");
            String masterUuid = item.isNull("master_uuid") ? null : item.getString("master_uuid");
            try {
                switch (item.getString("acao").toUpperCase(Locale.ROOT)) {
                    case "I":
                        int id = inserir(tabela, item.getJSONObject("campos"), masterValue, masterUuid);
                        ret.put("insert_id", id);
                        if (tabela.equalsIgnoreCase("pedido")) {
                            ret.put("insert_nro_pedido", String.valueOf(consultarNumero("select nro_pedido from pedido where id = ?", id)));
                        }
                        break;
                    case "U":
                        alterar(tabela, item.getString("chave_parametro"), item.getString("chave_valor"),
                                item.getJSONObject("campos"), masterValue, masterUuid);
                        break;
                    case "D":
                        excluir(tabela, item.getString("chave_parametro"), item.getString("chave_valor"));
                        break;
                    default:
                        throw new Exception("Ação desconhecida: " + item.getString("acao"));
                }
                ret.put("resultado", true);
                resultado.put(ret);
            } catch (Exception e) {
                resultado.put(ret.put("resultado", false).put("erro", tabela + ": " + e.getMessage()));
                break;
            }
        }
        return resultado;
    }

    private int inserir(String tabela, JSONObject campos, String masterValue, String masterUuid) throws Exception {
        List<String> colunas = new ArrayList<>();
        List<Object> valores = new ArrayList<>();
        montarCampos(tabela, campos, masterValue, masterUuid, colunas, valores);
        if (tabela.equalsIgnoreCase("pedido")) {
            int ix = colunas.indexOf("NRO_PEDIDO");
            if (ix >= 0) {
                colunas.remove(ix);
                valores.remove(ix);
            }
            colunas.add("NRO_PEDIDO");
            valores.add(consultarNumero("select next value for nro_pedido_seq"));
        }
        String sql = "insert into " + nomeTabela(tabela) + " (" + String.join(", ", colunas) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(colunas.size(), "?")) + ")";
        try (PreparedStatement ps = mConexao.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ligar(ps, valores.toArray());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private void alterar(String tabela, String campo, String valor, JSONObject campos, String masterValue, String masterUuid) throws Exception {
        List<String> colunas = new ArrayList<>();
        List<Object> valores = new ArrayList<>();
        montarCampos(tabela, campos, masterValue, masterUuid, colunas, valores);
        valores.add(valor);
        String sql = "update " + nomeTabela(tabela) + " set " + String.join(" = ?, ", colunas) + " = ? where "
                + nomeColuna(tabela, campo) + " = ?";
        if (atualizar(sql, valores.toArray()) == 0) throw new Exception("Registro não encontrado: " + campo + " = " + valor);
    }

    private void excluir(String tabela, String campo, String valor) throws Exception {
        atualizar("delete from " + nomeTabela(tabela) + " where " + nomeColuna(tabela, campo) + " = ?", valor);
    }

    /**
     * The sent fields that are columns of the table, without the key (the server gives it). A negative
     * foreign key is a master sent in the same batch: it takes the id of the master row whose
     * codigo_integracao is the master_uuid.
     */
    private void montarCampos(String tabela, JSONObject campos, String masterValue, String masterUuid,
                              List<String> colunas, List<Object> valores) throws Exception {
        Map<String, String> chavesEstrangeiras = new java.util.HashMap<>();
        DatabaseMetaData md = mConexao.getMetaData();
        try (ResultSet rs = md.getImportedKeys(null, null, nomeTabela(tabela))) {
            while (rs.next()) chavesEstrangeiras.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
        }
        for (java.util.Iterator<String> it = campos.keys(); it.hasNext(); ) {
            String nome = it.next();
            String coluna = nomeColuna(tabela, nome);
            if (coluna.equals("ID")) continue;
            Object valor = campos.get(nome);
            String mestre = chavesEstrangeiras.get(coluna);
            if (mestre != null && valor instanceof Number && ((Number) valor).intValue() < 0) {
                if (masterUuid == null || !String.valueOf(((Number) valor).intValue()).equals(masterValue)) {
                    throw new Exception("Chave estrangeira " + nome + " sem registro mestre: " + valor);
                }
                JSONArray m = consultar("select id from " + mestre + " where codigo_integracao = ?", masterUuid);
                if (m.length() == 0) throw new Exception("Registro mestre não encontrado: " + masterUuid);
                valor = m.getJSONObject(0).getInt("ID");
            }
            colunas.add(coluna);
            valores.add(valor);
        }
    }

    private void calcularPedido(int pedido) throws Exception {
        atualizar("update pedido_item i set valor_unitario = coalesce(valor_unitario, "
                + "(select preco from produto p where p.id = i.fk_produto)), "
                + "valor_total = quantidade * coalesce(valor_unitario, (select preco from produto p where p.id = i.fk_produto)) "
                + "where fk_pedido = ?", pedido);
        if (atualizar("update pedido set valor_total = (select coalesce(sum(valor_total), 0) from pedido_item "
                + "where fk_pedido = ?) where id = ?", pedido, pedido) == 0) {
            throw new Exception("Pedido não encontrado: " + pedido);
        }
    }

    private void listaToBalanco(int lista) throws Exception {
        JSONArray b = consultar("select b.id from balanco b join produto_lista l on l.fk_empresa = b.fk_empresa "
                + "where l.id = ? and b.status = 'A'", lista);
        if (b.length() != 1) throw new Exception("Balanço em aberto não encontrado para a lista " + lista);
        atualizar("insert into balanco_item (fk_balanco, fk_produto, quantidade) select ?, fk_produto, quantidade "
                + "from produto_lista_item where fk_produto_lista = ?", b.getJSONObject(0).getInt("ID"), lista);
    }

    private void listaToCompra(int lista, int item) throws Exception {
        JSONArray c = consultar("select id from compra where fk_produto_lista = ? and status = 'A'", lista);
        if (c.length() == 0) {
            atualizar("insert into compra (fk_empresa, fk_produto_lista, status) "
                    + "select fk_empresa, id, 'A' from produto_lista where id = ?", lista);
            c = consultar("select id from compra where fk_produto_lista = ? and status = 'A'", lista);
            if (c.length() == 0) throw new Exception("Lista não encontrada: " + lista);
        }
        if (atualizar("insert into compra_item (fk_compra, fk_produto, quantidade) select ?, fk_produto, quantidade "
                + "from produto_lista_item where id = ?", c.getJSONObject(0).getInt("ID"), item) == 0) {
            throw new Exception("Item da lista não encontrado: " + item);
        }
    }

    private String nomeTabela(String tabela) throws Exception {
        try (ResultSet rs = mConexao.getMetaData().getTables(null, "PUBLIC", tabela.toUpperCase(Locale.ROOT), null)) {
            if (!rs.next()) throw new Exception("Tabela não encontrada: " + tabela);
            return rs.getString("TABLE_NAME");
        }
    }

    private String nomeColuna(String tabela, String coluna) throws Exception {
        String nome = coluna.equalsIgnoreCase("_id") ? "ID" : coluna.toUpperCase(Locale.ROOT);
        try (ResultSet rs = mConexao.getMetaData().getColumns(null, "PUBLIC", nomeTabela(tabela), nome)) {
            if (!rs.next()) throw new Exception("Campo não encontrado: " + tabela + "." + coluna);
            return rs.getString("COLUMN_NAME");
        }
    }

    private JSONArray consultar(String sql, Object... valores) throws SQLException, JSONException {
        JSONArray linhas = new JSONArray();
        try (PreparedStatement ps = mConexao.prepareStatement(sql)) {
            ligar(ps, valores);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    JSONObject linha = new JSONObject();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        Object v = rs.getObject(c);
                        if (v instanceof BigDecimal) {
                            v = ((BigDecimal) v).stripTrailingZeros().scale() <= 0
                                    ? (Object) ((BigDecimal) v).longValue() : (Object) ((BigDecimal) v).doubleValue();
                        } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) {
                            v = v.toString();
                        }
                        linha.put(md.getColumnLabel(c), v == null ? JSONObject.NULL : v);
                    }
                    linhas.put(linha);
                }
            }
        }
        return linhas;
    }

    private long consultarNumero(String sql, Object... valores) throws SQLException {
        try (PreparedStatement ps = mConexao.prepareStatement(sql)) {
            ligar(ps, valores);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    private int atualizar(String sql, Object... valores) throws SQLException {
        try (PreparedStatement ps = mConexao.prepareStatement(sql)) {
            ligar(ps, valores);
            return ps.executeUpdate();
        }
    }

    private static void ligar(PreparedStatement ps, Object[] valores) throws SQLException {
        for (int i = 0; i < valores.length; i++) {
            Object v = valores[i];
            if (v == null || v == JSONObject.NULL) ps.setObject(i + 1, null);
            else ps.setObject(i + 1, v);
        }
    }
}
