package futura.android.replicador.br.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.util.Base64;

import com.embarcadero.javaandroid.DBXException;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.GetRegistrosReturns;
import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONNull;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONPair;
import com.embarcadero.javaandroid.TJSONString;

import futura.android.application.br.ApplicationContext;
import futura.android.basedados.br.BaseDados;
import futura.android.br.R;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The commands ReplicadorEnvio and ReplicadorReceber build on: the local row as the server's fields,
 * the local bookkeeping after the server accepted a change, server rows read through GetRegistros and
 * written locally with replication off, and the checks of the change table.
 */
public class ReplicadorBaseCmd extends ReplicadorBase {

    public ReplicadorBaseCmd(Handler handler) {
        super(handler);
    }

    /**
     * The local row as the server's fields: "_id" goes as "id" and the local "log" flag is left out.
     * Null when the row no longer exists.
     */
    protected TJSONObject CursorToJSonObject(String tabela, String pkField, String pkValue) {
        Cursor c = bd.select("select * from " + tabela + " where " + pkField + " = ?", new String[]{pkValue});
        if (c == null) {
            return null;
        }
        try {
            TJSONObject json = new TJSONObject();
            for (int ix = 0; ix < c.getColumnCount(); ix++) {
                String campo = c.getColumnName(ix);
                if (campo.equalsIgnoreCase("log")) {
                    continue;
                }
                if (campo.equalsIgnoreCase("_id")) {
                    campo = "id";
                }
                switch (c.getType(ix)) {
                    case Cursor.FIELD_TYPE_NULL:
                        json.addPairs(campo, new TJSONNull());
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        json.addPairs(campo, new TJSONNumber(c.getLong(ix)));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        json.addPairs(campo, new TJSONNumber(c.getDouble(ix)));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        json.addPairs(campo, new TJSONString(Base64.encodeToString(c.getBlob(ix), Base64.NO_WRAP)));
                        break;
                    default:
                        json.addPairs(campo, new TJSONString(c.getString(ix)));
                }
            }
            return json;
        } finally {
            c.close();
        }
    }

    /**
     * The server took the insert under newID: the local row, every row whose foreign key points at
     * the old (negative) id and the pending changes of those rows take the new id; the change row goes.
     * All in one transaction.
     */
    protected void EnvioInsertSucefull(Integer changeID, String tabela, String pkField, Integer oldID, Integer newID) throws Exception {
        boolean erro = false;
        bd.StartTransaction();
        try {
            // The children are repointed after the parent in the same transaction.
            bd.execRawSQL("PRAGMA defer_foreign_keys = ON");

            ContentValues values = new ContentValues();
            values.put(pkField, newID);
            Verificar(bd.update(tabela, values, pkField + " = ?", new String[]{String.valueOf(oldID)}));

            // A detail points at its master by the column fk_<master> (the master-detail map's rule)
            // or by a declared foreign key.
            for (String detalhe : getTabelas()) {
                ArrayList<String> colunas = new ArrayList<String>();
                if (bd.fieldNames(detalhe).contains("fk_" + tabela.toLowerCase())) {
                    colunas.add("fk_" + tabela.toLowerCase());
                }
                for (BaseDados.BaseDadosForeignKeyList fk : bd.ForeignKey(detalhe)) {
                    if (fk.ForeignTable.equalsIgnoreCase(tabela) && !colunas.contains(fk.FieldKey)) {
                        colunas.add(fk.FieldKey);
                    }
                }
                for (String coluna : colunas) {
                    ContentValues fkValues = new ContentValues();
                    fkValues.put(coluna, newID);
                    Verificar(bd.update(detalhe, fkValues, coluna + " = ?", new String[]{String.valueOf(oldID)}));
                }
                if (isDetalhe(tabela, detalhe)) {
                    ContentValues master = new ContentValues();
                    master.put("pk_master_value", newID);
                    Verificar(bd.update("change", master, "(table_name = ?) and (pk_master_value = ?)",
                            new String[]{detalhe, String.valueOf(oldID)}));
                }
            }

            ContentValues pendente = new ContentValues();
            pendente.put("pk_value", newID);
            Verificar(bd.update("change", pendente, "(table_name = ?) and (pk_value = ?) and (_id <> ?)",
                    new String[]{tabela, String.valueOf(oldID), String.valueOf(changeID)}));

            EnvioDeleteOrUpdateSucefull(changeID);
        } catch (Exception e) {
            erro = true;
            throw e;
        } finally {
            if (erro) {
                bd.RollbackTransaction();
            } else {
                bd.CommitTransaction();
            }
        }
    }

    /** The server took the change: its change row goes. */
    protected void EnvioDeleteOrUpdateSucefull(Integer changeID) throws Exception {
        Verificar(bd.delete("change", "_id = ?", new String[]{String.valueOf(changeID)}));
    }

    /** The server's rows of tabela whose campo (the local name; "_id" is the server's "id") is valor. */
    protected GetRegistrosReturns GetRegistros(String tabela, String campo, String valor) throws DBXException {
        String campoServidor = campo.equalsIgnoreCase("_id") ? "id" : campo;
        return RestMethods.GetRegistros("select * from " + tabela + " where " + campoServidor + " = ?", valor);
    }

    protected TJSONArray ReceberGetItens(String tabela, String campo, String valor) throws Exception {
        GetRegistrosReturns ret = GetRegistros(tabela, campo, valor);
        if (!ret.returnValue) {
            throw new DBXException(ret.pErros);
        }
        return ret.pResult;
    }

    /** The first server row of tabela whose campo is valor; null when the server has none. */
    protected TJSONObject ReceberGetItem(String tabela, String campo, String valor) throws Exception {
        TJSONArray itens = ReceberGetItens(tabela, campo, valor);
        return (itens.size() > 0) ? itens.getJSONObject(0) : null;
    }

    protected void ReceberInsertItem(String tabela, TJSONObject dados, String pkField, String pkValue) throws Exception {
        ContentValues values = JSonToContentValues(tabela, dados, pkField, pkValue);
        Boolean replicacao = bd.getReplicacao();
        try {
            bd.setReplicacao(false);
            Verificar(bd.insert(tabela, values));
        } finally {
            bd.setReplicacao(replicacao);
        }
    }

    protected void ReceberUpdateItem(String tabela, TJSONObject dados, String pkField, String pkValue) throws Exception {
        ContentValues values = JSonToContentValues(tabela, dados, pkField, pkValue);
        Boolean replicacao = bd.getReplicacao();
        try {
            bd.setReplicacao(false);
            Verificar(bd.update(tabela, values, pkField + " = ?", new String[]{pkValue}));
        } finally {
            bd.setReplicacao(replicacao);
        }
    }

    /**
     * Before each batch: change rows that can't be sent (no table, or a key that is not a number) and
     * repeats of a change (same table, key and operation) after the first are dropped.
     */
    protected void Correcao() throws Exception {
        int invalidas = Verificar(bd.delete("change", "(table_name is null) or (trim(table_name) = '') or (pk_value is null)"
                + " or (cast(cast(pk_value as integer) as text) <> trim(pk_value))", null));
        if (invalidas > 0) {
            SetErro(0, ApplicationContext.get().getString(R.string.replicador_correcao_change_invalidas, invalidas),
                    ReplicadorStatusTipos.AUTO_CORRECAO);
        }

        int repetidas = Verificar(bd.delete("change", "exists(select c._id from change c where (c.table_name = change.table_name)"
                + " and (c.pk_value = change.pk_value) and (c.type_operation = change.type_operation) and (c._id < change._id))", null));
        if (repetidas > 0) {
            SetErro(0, ApplicationContext.get().getString(R.string.replicador_correcao_change_repetidas, repetidas),
                    ReplicadorStatusTipos.AUTO_CORRECAO);
        }
    }

    /** After a complete send: inserts and updates left for rows that no longer exist locally are dropped. */
    protected void VerificandoChangeResiduais() throws Exception {
        Cursor c = bd.select("select distinct table_name, pk_field from change where type_operation in ('I', 'U')", null);
        if (c == null) {
            return;
        }
        int residuais = 0;
        try {
            do {
                String tabela = c.getString(0);
                String pkField = c.getString(1);
                residuais += Verificar(bd.delete("change", "(table_name = ?) and (pk_field = ?) and (type_operation in ('I', 'U'))"
                        + " and not exists(select 1 from " + tabela + " t where t." + pkField + " = change.pk_value)",
                        new String[]{tabela, pkField}));
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        if (residuais > 0) {
            SetErro(0, ApplicationContext.get().getString(R.string.replicador_change_residuais, residuais),
                    ReplicadorStatusTipos.AUTO_CORRECAO);
        }
    }

    /** True when the master-detail map lists detalhe under mestre (its change rows carry the master's key). */
    private boolean isDetalhe(String mestre, String detalhe) {
        for (Map.Entry<String, ArrayList<String>> entry : bd.getDbConstante().getMestreDetalhe().entrySet()) {
            if (entry.getKey().trim().equalsIgnoreCase(mestre)) {
                for (String item : entry.getValue()) {
                    if (item.trim().equalsIgnoreCase(detalhe)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The local tables, in the order they were made (masters before their details). */
    protected ArrayList<String> getTabelas() {
        ArrayList<String> tabelas = new ArrayList<String>();
        Cursor c = bd.select("select name from sqlite_master where (type = 'table') and (name not like 'sqlite_%')"
                + " and (name <> 'android_metadata') order by rowid", null);
        if (c != null) {
            do {
                tabelas.add(c.getString(0));
            } while (c.moveToNext());
            c.close();
        }
        return tabelas;
    }

    /** A server row as local values: names lower-cased, "id" as "_id", only the table's columns. */
    private ContentValues JSonToContentValues(String tabela, TJSONObject dados, String pkField, String pkValue) throws Exception {
        if (dados == null) {
            throw new Exception(ApplicationContext.get().getString(R.string.replicador_registro_nao_encontrado_servidor,
                    tabela, pkField, pkValue));
        }
        ArrayList<String> campos = bd.fieldNames(tabela);
        ContentValues values = new ContentValues();
        for (Iterator<TJSONPair> it = dados.values().iterator(); it.hasNext(); ) {
            TJSONPair pair = it.next();
            String campo = pair.name.toLowerCase();
            if (campo.equals("id")) {
                campo = "_id";
            }
            if (!campos.contains(campo)) {
                continue;
            }
            if ((pair.value == null) || (pair.value instanceof TJSONNull)) {
                values.putNull(campo);
            } else if (pair.value instanceof TJSONNumber) {
                Number numero = ((TJSONNumber) pair.value).getValue();
                if (numero.doubleValue() == Math.rint(numero.doubleValue())) {
                    values.put(campo, numero.longValue());
                } else {
                    values.put(campo, numero.doubleValue());
                }
            } else if (pair.value instanceof TJSONString) {
                values.put(campo, ((TJSONString) pair.value).getValue());
            } else {
                values.put(campo, pair.value.toString());
            }
        }
        values.put(pkField, pkValue);
        return values;
    }

    /** Turns the data layer's error code into an exception with its message. */
    private int Verificar(long retorno) throws Exception {
        if (retorno == bd.getCodigoErro()) {
            throw new Exception(bd.getUltimoErro().Menssage);
        }
        return (int) retorno;
    }
}
