/*
 * Supplies BaseDados with a base name, version 1, create and drop scripts, and the log and
 * master-detail settings. Tests subclass it anonymously to change the version, the scripts, the
 * name or the error code.
 */
package futura.android.basedados.br;

import futura.android.basedados.br.createdb.BaseDadosConstantes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** A caller's database: cliente (master, log) and contato (its detail, log). */
public class TesteConstantes extends BaseDadosConstantes {
    public static final String NOME = "teste.db";

    @Override
    public String getBdNome() {
        return NOME;
    }

    @Override
    public int getBdVersao() {
        return 1;
    }

    @Override
    protected String[] getTabelas() {
        // Each table carries a log column that defaults to 0 and reads 1 after logged writes.
        return new String[]{
                "create table cliente (_id integer primary key, nome text, documento text, codigo integer,"
                        + " codigo_integracao text, nascimento text, ativo text, limite real, log integer default 0)",
                "create table contato (_id integer primary key, fk_cliente integer references cliente(_id),"
                        + " descricao text, log integer default 0)"};
    }

    @Override
    protected String[] getTabelasDelete() {
        // contato is dropped before the cliente it references.
        return new String[]{"drop table if exists contato", "drop table if exists cliente"};
    }

    @Override
    protected String[] getTabelasLog() {
        return new String[]{"cliente", "contato"};
    }

    @Override
    public HashMap<String, ArrayList<String>> getMestreDetalhe() {
        // Maps cliente to contato, so contato's change rows carry their cliente key as master
        // value.
        HashMap<String, ArrayList<String>> mapa = new HashMap<String, ArrayList<String>>();
        mapa.put("cliente", new ArrayList<String>(Arrays.asList("contato")));
        return mapa;
    }
}
