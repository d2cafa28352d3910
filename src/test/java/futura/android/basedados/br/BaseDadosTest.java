/*
 * Robolectric tests that drive BaseDados over the cliente and contato tables of TesteConstantes.
 * They cover the change rows written for log tables and the effect of turning replication off, the
 * upgrade scripts run per version, the select and lookup helpers, nested transactions, constants
 * held per instance, and how constraint errors are classified. Each test takes its instance from
 * getInstance before it runs and calls beforeDeleteDb with the base name after it. The helpers
 * valores and changes are shared, and other test classes import valores as well.
 */
package futura.android.basedados.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TesteMobileApp.class)
public class BaseDadosTest {
    private BaseDados bd;

    @Before
    public void abrir() {
        bd = BaseDados.getInstance(RuntimeEnvironment.getApplication(), new TesteConstantes());
    }

    @After
    public void fechar() {
        bd.beforeDeleteDb(TesteConstantes.NOME);
    }

    /**
     * Reads the arguments as key, value pairs, so it needs an even count; each value goes in as
     * its String.valueOf text and null stays null, e.g. valores("_id", 1, "nome", "ANA") gives _id
     * "1" and nome "ANA".
     */
    public static ContentValues valores(Object... pares) {
        ContentValues valores = new ContentValues();
        for (int i = 0; i < pares.length; i += 2)
            valores.put((String) pares[i], pares[i + 1] == null ? null : String.valueOf(pares[i + 1]));
        return valores;
    }

    /**
     * Lists the change table in _id order as "table pk operation master" lines, e.g. "contato 5 I
     * 1" for a contato row whose cliente is 1.
     */
    private List<String> changes() {
        List<String> linhas = new ArrayList<String>();
        Cursor c = bd.select("select table_name, pk_value, type_operation, pk_master_value from change order by _id", null);
        // A raw select gives null when there are no rows and otherwise a cursor already on its
        // first row, so an empty table yields an empty list and the loop reads a row before
        // moving.
        if (c != null) {
            do linhas.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
            while (c.moveToNext());
            c.close();
        }
        return linhas;
    }

    @Test
    public void logTablesLeaveChangeRowsUnlessReplicationIsOff() throws Exception {
        // insert returns the new row's _id, here 1 and then 5.
        assertEquals(1, bd.insert("cliente", valores("_id", 1, "nome", "ANA")));
        assertEquals(5, bd.insert("contato", valores("_id", 5, "fk_cliente", 1, "descricao", "fone")));
        assertEquals(1, bd.update("cliente", valores("nome", "ANA MARIA"), "_id = ?", new String[]{"1"}));
        assertEquals(1, bd.delete("contato", "_id = ?", new String[]{"5"}));
        // After these writes the cliente row's log column reads 1.
        assertEquals("1", bd.getLoockup("1", "cliente", "_id", "log", null));
        // Each insert, update and delete leaves one change row marked I, U or D; contato rows
        // carry their cliente's key as master value, cliente rows carry none.
        assertEquals(List.of("cliente 1 I null", "contato 5 I 1", "cliente 1 U null", "contato 5 D 1"), changes());
        assertEquals(4, bd.getRegistrosPendentes());

        // With the old rows cleared and replication off, writes to the same tables leave no change
        // row, and log keeps its default 0 even after an update.
        bd.execRawSQL("delete from change");
        bd.setReplicacao(false);
        bd.insert("cliente", valores("_id", 2, "nome", "BIA"));
        bd.update("cliente", valores("nome", "BEATRIZ"), "_id = ?", new String[]{"2"});
        assertEquals("0", bd.getLoockup("2", "cliente", "_id", "log", null));
        bd.delete("cliente", "_id = ?", new String[]{"2"});
        assertEquals(List.of(), changes());
    }

    @Test
    public void aNewVersionRunsTheScriptsOfEachVersionPassed() throws Exception {
        bd.insert("cliente", valores("_id", 1, "nome", "ANA"));
        bd.beforeDeleteDb(TesteConstantes.NOME);
        // The row survives beforeDeleteDb, so reopening at version 3 runs the version 2 script and
        // then the version 3 one over it: the column is added, then filled from nome, giving
        // "ana@x".
        bd = BaseDados.getInstance(RuntimeEnvironment.getApplication(), new TesteConstantes() {
            @Override
            public int getBdVersao() {
                return 3;
            }

            @Override
            public HashMap<Integer, String[]> getScriptsUpdate() {
                HashMap<Integer, String[]> scripts = new HashMap<Integer, String[]>();
                scripts.put(2, new String[]{"alter table cliente add column email text"});
                scripts.put(3, new String[]{"update cliente set email = lower(nome) || '@x'"});
                return scripts;
            }
        });
        assertEquals("ana@x", bd.getLoockup("1", "cliente", "_id", "email", null));
    }

    @Test
    public void selectsAndLookups() throws Exception {
        // The table form of select returns an empty cursor when nothing matches, while the raw
        // form returns null, and getMax on an empty table gives 0.
        Cursor vazio = bd.select("cliente", null, "_id = ?", new String[]{"9"}, null, null, null);
        assertEquals(0, vazio.getCount());
        vazio.close();
        assertNull(bd.select("select * from cliente", null));
        assertEquals(Integer.valueOf(0), bd.getMax("cliente"));

        bd.insert("cliente", valores("_id", -4, "nome", "ANA", "codigo", 7));
        bd.insert("cliente", valores("_id", 3, "nome", "BIA", "codigo", 8));
        assertEquals("BIA", bd.getLoockup("8", "cliente", "codigo", "nome", null));
        // The extra where text is added to the key match, so the codigo 8 row, BIA, fails nome =
        // 'ANA' and the lookup gives null.
        assertNull(bd.getLoockup("8", "cliente", "codigo", "nome", "nome = 'ANA'"));
        // The array form returns the fields as text in the order asked, and null when no row
        // matches.
        String[] campos = bd.getLoockup("7", "cliente", "codigo", new String[]{"_id", "nome"}, null);
        assertEquals(List.of("-4", "ANA"), List.of(campos));
        assertNull(bd.getLoockup("9", "cliente", "codigo", new String[]{"nome"}, null));
        // getMax and getMin read _id, so the negative key -4 is the minimum.
        assertEquals(Integer.valueOf(3), bd.getMax("cliente"));
        assertEquals(Integer.valueOf(-4), bd.getMin("cliente"));
        assertTrue(bd.isExists("cliente", -4));
        assertFalse(bd.isExists("cliente", 4));
        assertTrue(bd.getRadomNegativeID("cliente") < 0);
    }

    @Test
    public void innerRollbackUnderOuterCommitKeepsTheWorkOuterRollbackDropsIt() throws Exception {
        // The inner Start and Rollback pair does not undo row 2 once the outer level commits, and
        // after the outer commit no transaction is open.
        bd.StartTransaction();
        bd.insert("cliente", valores("_id", 1, "nome", "ANA"));
        bd.StartTransaction();
        bd.insert("cliente", valores("_id", 2, "nome", "BIA"));
        bd.RollbackTransaction();
        bd.CommitTransaction();
        assertFalse(bd.inTransaction());
        assertTrue(bd.isExists("cliente", 1) && bd.isExists("cliente", 2));

        // Here the outer rollback discards both row 3 and the inner, committed update of every
        // nome to X, so row 1 still reads ANA.
        bd.StartTransaction();
        bd.insert("cliente", valores("_id", 3, "nome", "CAIO"));
        bd.StartTransaction();
        bd.update("cliente", valores("nome", "X"), null, null);
        bd.CommitTransaction();
        bd.RollbackTransaction();
        assertFalse(bd.isExists("cliente", 3));
        assertEquals("ANA", bd.getLoockup("1", "cliente", "_id", "nome", null));
    }

    @Test
    public void anInstanceKeepsItsBaseConstantsAfterAnotherBaseIsSelected() throws Exception {
        // A second instance with its own name, no log tables and error code -9 is opened while bd
        // is live; bd still logs cliente, returns its own -1 on a duplicate key and still reports
        // teste.db.
        BaseDados outra = BaseDados.getInstance(RuntimeEnvironment.getApplication(), new TesteConstantes() {
            @Override
            public String getBdNome() {
                return "outra.db";
            }

            @Override
            protected String[] getTabelasLog() {
                return new String[0];
            }

            @Override
            public int getErroComando() {
                return -9;
            }
        });
        try {
            assertEquals(1, bd.insert("cliente", valores("_id", 1, "nome", "ANA")));
            assertEquals("1", bd.getLoockup("1", "cliente", "_id", "log", null));
            assertEquals(List.of("cliente 1 I null"), changes());
            assertEquals(-1, bd.getCodigoErro());
            assertEquals(-1, bd.insert("cliente", valores("_id", 1, "nome", "OUTRA")));
            assertEquals(TesteConstantes.NOME, bd.getDbConstante().getBdNome());
            assertEquals(-9, outra.getCodigoErro());
        } finally {
            // In finally so outra.db gets its beforeDeleteDb call even when an assertion fails.
            outra.beforeDeleteDb("outra.db");
        }
    }

    @Test
    public void constraintErrorsAreClassified() throws Exception {
        bd.insert("cliente", valores("_id", 1, "nome", "ANA"));
        // A failed insert returns getCodigoErro and records the error in getUltimoErro: here a
        // repeated _id, classed as a primary key clash during INSERT.
        assertEquals(bd.getCodigoErro(), bd.insert("cliente", valores("_id", 1, "nome", "OUTRA")));
        assertEquals(BaseDados.BaseDadosErroTipo.PRIMARYKEY_JAEXITE, bd.getUltimoErro().Tipo);
        assertEquals(BaseDados.BaseDadosOperacaoTipo.INSERT, bd.getUltimoErro().Operacao);

        // fk_cliente 99 names no cliente, so the error is classed as a missing foreign key naming
        // cliente and fk_cliente; afterwards no transaction is left open and contato stays empty.
        assertEquals(bd.getCodigoErro(), bd.insert("contato", valores("_id", 2, "fk_cliente", 99)));
        assertEquals(BaseDados.BaseDadosErroTipo.FOREIGNKEY_NAOEXITE, bd.getUltimoErro().Tipo);
        assertEquals("cliente", bd.getUltimoErro().ForeignKeyErro.ForeignTable);
        assertEquals("fk_cliente", bd.getUltimoErro().ForeignKeyErro.FieldKey);
        assertFalse(bd.inTransaction());
        assertNull(bd.select("select * from contato", null));
    }
}
