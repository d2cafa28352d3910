/*
 * Shared fixture for the replication tests. Before each test it starts a ServidorDataSnap on a
 * free port, opens the local BaseDados from the app's constants, writes a parametros row pointing
 * at that server, and builds a main-looper Handler that keeps each message's Bundle in status. The
 * helpers insert logged local rows, list change ids, read one value from either database, capture
 * cursors, and filter the recorded statuses. Messages only reach status when the main looper is
 * idled, which mensagens and aguardar both do.
 */
package futura.android.replicador.br;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import datasnap.ServidorDataSnap;
import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;

/** The caller's side of the replication tests: the server replacement on a free port, parametros pointing at it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReplicadorTesteApp.class)
public abstract class ReplicadorTesteBase {

    protected ServidorDataSnap servidor;
    protected BaseDados bd;
    protected final List<Bundle> status = new ArrayList<Bundle>();
    protected Handler handler;

    @Before
    public void iniciarServidor() throws Exception {
        // Port 0 lets the server take any free port, which is read back through getPorta.
        servidor = new ServidorDataSnap(0);
        bd = BaseDados.getNewInstance(ApplicationContext.get(), MobileApp.getInstance().getBaseDadosConstante());
        configurar("vendedor", "senha123", servidor.getPorta());
        // The callback keeps each message's data in arrival order. The `|| true` makes it report
        // every message as handled.
        handler = new Handler(Looper.getMainLooper(), msg -> status.add(msg.getData()) || true);
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    protected void configurar(String usuario, String senha, int porta) {
        // Deleting first leaves exactly one parametros row. Tests call this again to switch
        // server, port or password.
        bd.delete("parametros", null, null);
        ContentValues v = new ContentValues();
        v.put("servidor_ip", "127.0.0.1");
        v.put("servidor_porta", porta);
        v.put("servidor_iplocal", "127.0.0.1");
        v.put("servidor_portalocal", porta);
        v.put("servidor_user", usuario);
        v.put("servidor_password", senha);
        v.put("servidor_id_cliente", 1);
        v.put("autenticacao_local_usuario", "");
        v.put("autenticacao_local_senha", "");
        v.put("servidor_preferencial", 2); // SOMENTE_REMOTO
        bd.insert("parametros", v);
    }

    /** A new local row as the caller makes it (negative id, replication on): the log trigger writes its change. */
    protected int inserir(String tabela, Object... camposValores) {
        // Arguments come as name/value pairs, and every value is stored as its String.valueOf
        // form. An odd number of arguments throws when the missing value is read.
        int id = bd.getRadomNegativeID(tabela);
        ContentValues v = new ContentValues();
        v.put("_id", id);
        for (int i = 0; i < camposValores.length; i += 2) {
            v.put((String) camposValores[i], String.valueOf(camposValores[i + 1]));
        }
        // Only tables that have codigo_integracao get a random UUID. caixa has no such column.
        if (bd.fieldNames(tabela).contains("codigo_integracao")) {
            v.put("codigo_integracao", UUID.randomUUID().toString());
        }
        // Replication is switched on right before the insert so the log trigger writes the change
        // row. This also undoes an earlier setReplicacao(false) made by a test.
        bd.setReplicacao(true);
        bd.insert(tabela, v);
        return id;
    }

    protected ArrayList<Integer> changes() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The rows are ordered by _id, so the list follows insertion order. The loop reads before
        // it moves, so it relies on select returning a cursor already on its first row, or null
        // when there are no rows.
        Cursor c = bd.select("select _id from change order by _id", null);
        while (c != null && !c.isAfterLast()) {
            ids.add(c.getInt(0));
            c.moveToNext();
        }
        if (c != null) c.close();
        return ids;
    }

    protected String local(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        // Returns the first column of the first row, or null when select gives no cursor. The
        // assertNull checks rely on that null for a missing row.
        Cursor c = bd.select(sql, a);
        if (c == null) return null;
        String valor = c.getString(0);
        c.close();
        return valor;
    }

    protected String remoto(String sql, Object... args) throws Exception {
        // Synchronizes on the server's single connection so this query does not interleave with
        // other code holding the same lock.
        synchronized (servidor.getConexao()) {
            try (PreparedStatement ps = servidor.getConexao().prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Every cursor that the database opens from now on, so a test can see that each was closed. */
    protected List<Cursor> cursores() throws Exception {
        final List<Cursor> cursores = new ArrayList<Cursor>();
        // Replaces the private cursor factory of the SQLiteDatabase inside bd through reflection.
        // From then on, each cursor it builds is a plain SQLiteCursor that is also added to the
        // returned list.
        Field campoDb = BaseDados.class.getDeclaredField("db");
        campoDb.setAccessible(true);
        Field fabrica = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
        fabrica.setAccessible(true);
        fabrica.set(campoDb.get(bd), (SQLiteDatabase.CursorFactory) (db, driver, tabela, query) -> {
            Cursor c = new SQLiteCursor(driver, tabela, query);
            cursores.add(c);
            return c;
        });
        return cursores;
    }

    /** The messages of one status that reached the handler. */
    protected List<String> mensagens(ReplicadorStatusTipos tipo) {
        // Idling first delivers the queued handler messages into status. Messages are matched by
        // comparing the Status int with the enum's ordinal, and their Mensagem strings are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> r = new ArrayList<String>();
        for (Bundle b : status) {
            if (b.getInt("Status") == tipo.ordinal()) r.add(b.getString("Mensagem"));
        }
        return r;
    }

    protected String texto(int resId, Object... args) {
        return ApplicationContext.get().getString(resId, args);
    }

    protected static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time. A
        // timeout does not fail the test; the caller's assertions decide. The final idle delivers
        // anything posted after the last check.
        for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
