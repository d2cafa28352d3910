package futura.android.basedados.br.createdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What a caller's database is. The caller subclasses it with its name, version, tables, log
 * tables and master-detail map; the library adds its own schema: the change table the
 * replication sends from, the parametros table it is configured by, and on each log table the
 * triggers that write a change row when a row with log = 1 is inserted, updated or deleted.
 */
public abstract class BaseDadosConstantes {

    /** What insert, update and delete return on failure. */
    public static final int ERRO_COMANDO = -1;

    protected static final String[] CRIACAO_BIBLIOTECA = {
            "create table change (_id integer primary key autoincrement, table_name text not null, "
                    + "pk_field text not null, pk_value integer, type_operation text not null, "
                    + "pk_master_value integer, data_hora text default (datetime('now','localtime')))",
            "create table parametros (_id integer primary key, utiliza_autenticacao_local text default 'N', "
                    + "servidor_ip text, servidor_porta integer, servidor_iplocal text, servidor_portalocal integer, "
                    + "servidor_user text, servidor_password text, servidor_id_cliente integer, "
                    + "autenticacao_local_usuario text, autenticacao_local_senha text, "
                    + "servidor_preferencial integer default 0, receber_imagens text default 'N', "
                    + "notificacao_sem_rede text default 'N')"};

    public abstract String getBdNome();

    public abstract int getBdVersao();

    /** The caller's create scripts. */
    protected abstract String[] getTabelas();

    /** The caller's drop scripts. */
    protected abstract String[] getTabelasDelete();

    /** The caller's log tables: each has an integer _id and an integer log column. */
    protected abstract String[] getTabelasLog();

    /** Master table to its detail tables; a detail has a column fk_<master>. */
    public HashMap<String, ArrayList<String>> getMestreDetalhe() {
        return new HashMap<String, ArrayList<String>>();
    }

    /** Scripts by the version they bring the database to. */
    public HashMap<Integer, String[]> getScriptsUpdate() {
        return new HashMap<Integer, String[]>();
    }

    public int getErroComando() {
        return ERRO_COMANDO;
    }

    public boolean isTabelasLog(String tabela) {
        for (String log : getTabelasLog())
            if (log.equalsIgnoreCase(tabela.trim()))
                return true;
        return false;
    }

    /** The library's tables, then the caller's, then the triggers of the log tables. */
    public String[] getCriacaoTabelas() {
        ArrayList<String> scripts = new ArrayList<String>();
        for (String script : CRIACAO_BIBLIOTECA)
            scripts.add(script);
        for (String script : getTabelas())
            scripts.add(script);
        for (String tabela : getTabelasLog())
            for (String script : getTriggersLog(tabela))
                scripts.add(script);
        return scripts.toArray(new String[0]);
    }

    /** The caller's drop scripts, then the library's tables. */
    public String[] getDeleteTabelas() {
        ArrayList<String> scripts = new ArrayList<String>();
        for (String script : getTabelasDelete())
            scripts.add(script);
        scripts.add("drop table if exists change");
        scripts.add("drop table if exists parametros");
        return scripts.toArray(new String[0]);
    }

    /** The insert, update and delete triggers of one log table. */
    protected String[] getTriggersLog(String tabela) {
        String colunaMestre = null;
        for (Map.Entry<String, ArrayList<String>> entry : getMestreDetalhe().entrySet())
            for (String detalhe : entry.getValue())
                if (detalhe.equalsIgnoreCase(tabela))
                    colunaMestre = "fk_" + entry.getKey().trim();
        String[] scripts = new String[3];
        String[][] operacoes = {{"I", "insert", "new"}, {"U", "update", "new"}, {"D", "delete", "old"}};
        for (int i = 0; i < operacoes.length; i++) {
            String linha = operacoes[i][2];
            scripts[i] = "create trigger " + tabela + "_log_" + operacoes[i][1] + " after " + operacoes[i][1]
                    + " on " + tabela + " when " + linha + ".log = 1 begin"
                    + " insert into change (table_name, pk_field, pk_value, type_operation, pk_master_value)"
                    + " values ('" + tabela + "', '_id', " + linha + "._id, '" + operacoes[i][0] + "', "
                    + (colunaMestre == null ? "null" : linha + "." + colunaMestre) + "); end";
        }
        return scripts;
    }
}
