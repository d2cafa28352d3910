/*
 * Defines the test database "replicador_teste.db", version 1. It creates nine tables, marks those
 * same nine as logged, deletes none, and maps each master table to its detail tables. BaseDados
 * builds the schema and the change triggers from these values, and the replication code uses the
 * master-detail map.
 */
package futura.android.replicador.br;

import futura.android.basedados.br.createdb.BaseDadosConstantes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The caller's part of replication: its tables (as the server's, plus the log flag) and master-detail map. */
public class ReplicadorTesteConstantes extends BaseDadosConstantes {

    /**
     * Every created table is listed here, caixa included. inserir relies on this for its rows to
     * produce a change entry.
     */
    static final String[] LOG = {"produto", "cadastro", "cadastro_endereco", "pedido", "pedido_item",
            "produto_lista", "produto_lista_item", "caixa", "caixa_item"};

    @Override
    public String getBdNome() {
        return "replicador_teste.db";
    }

    @Override
    public int getBdVersao() {
        return 1;
    }

    @Override
    protected String[] getTabelas() {
        // This suffix closes each table's column list with codigo_integracao and log. caixa is
        // written out without it, so it has log but no codigo_integracao.
        String log = ", codigo_integracao text, log integer default 0)";
        return new String[]{
                "create table produto (_id integer primary key, descricao text, preco real" + log,
                "create table cadastro (_id integer primary key, razao_social text, fantasia text, cnpj_cpf text,"
                        + " inscricao_rg text, e_mail text" + log,
                "create table cadastro_endereco (_id integer primary key, fk_cadastro integer references cadastro(_id),"
                        + " logradouro text" + log,
                "create table pedido (_id integer primary key, nro_pedido integer, fk_empresa integer,"
                        + " fk_cadastro integer references cadastro(_id), valor_total real" + log,
                "create table pedido_item (_id integer primary key, fk_pedido integer references pedido(_id),"
                        + " fk_produto integer, quantidade real, valor_unitario real, valor_total real" + log,
                "create table produto_lista (_id integer primary key, fk_empresa integer, tipo integer, descricao text" + log,
                "create table produto_lista_item (_id integer primary key,"
                        + " fk_produto_lista integer references produto_lista(_id), fk_produto integer, quantidade real" + log,
                "create table caixa (_id integer primary key, fk_empresa integer, fk_fechamento_usuario integer, log integer default 0)",
                "create table caixa_item (_id integer primary key, fk_caixa integer references caixa(_id), historico text,"
                        + " valor real" + log};
    }

    @Override
    protected String[] getTabelasDelete() {
        // No tables are listed for deletion.
        return new String[0];
    }

    @Override
    protected String[] getTabelasLog() {
        return LOG;
    }

    @Override
    public HashMap<String, ArrayList<String>> getMestreDetalhe() {
        // The map follows the foreign keys declared above: cadastro has two detail tables, and
        // each of pedido, produto_lista and caixa has one. The merge test relies on
        // pedido.fk_cadastro following the cadastro's new id.
        HashMap<String, ArrayList<String>> mapa = new HashMap<String, ArrayList<String>>();
        mapa.put("cadastro", new ArrayList<String>(Arrays.asList("cadastro_endereco", "pedido")));
        mapa.put("pedido", new ArrayList<String>(Arrays.asList("pedido_item")));
        mapa.put("produto_lista", new ArrayList<String>(Arrays.asList("produto_lista_item")));
        mapa.put("caixa", new ArrayList<String>(Arrays.asList("caixa_item")));
        return mapa;
    }
}
