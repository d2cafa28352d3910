package futura.android.basedados.br.createdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * The open helper of one database: creates it with the create scripts, upgrades it with the
 * scripts of each version passed, and on a downgrade drops and creates it again. One helper per
 * database name and application, shared by the threads.
 */
public class BaseDadosCriador extends SQLiteOpenHelper {
    private static final String CATEGORIA = "BASE DADOS";
    private static final HashMap<String, BaseDadosCriador> Instance = new HashMap<String, BaseDadosCriador>();

    private final Context mContexto;
    private final String[] mCriacao;
    private final String[] mDelete;
    private final HashMap<Integer, String[]> mUpdate;

    private BaseDadosCriador(Context contexto, String nome, int versao, String[] criacao, String[] delete,
                             HashMap<Integer, String[]> update) {
        super(contexto, nome, null, versao);
        mContexto = contexto;
        mCriacao = criacao;
        mDelete = delete;
        mUpdate = update;
    }

    public static synchronized BaseDadosCriador getInstance(Context contexto, String nome, int versao, String[] criacao,
                                                            String[] delete, HashMap<Integer, String[]> update) {
        Context app = contexto.getApplicationContext() != null ? contexto.getApplicationContext() : contexto;
        BaseDadosCriador criador = Instance.get(nome);
        if ((criador == null) || (criador.mContexto != app)) {
            criador = new BaseDadosCriador(app, nome, versao, criacao, delete, update);
            Instance.put(nome, criador);
        }
        return criador;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executar(db, mCriacao);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoAntiga, int versaoNova) {
        for (int versao = versaoAntiga + 1; versao <= versaoNova; versao++) {
            if (mUpdate.containsKey(versao))
                executar(db, mUpdate.get(versao));
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int versaoAntiga, int versaoNova) {
        executar(db, mDelete);
        onCreate(db);
    }

    private void executar(SQLiteDatabase db, String[] scripts) {
        for (String script : scripts) {
            Log.d(CATEGORIA, "[SCRIPT]:" + script);
            db.execSQL(script);
        }
    }
}
