package futura.android.replicador.br.base;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.embarcadero.javaandroid.DBXException;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.GetRegistrosReturns;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;
import futura.android.util.br.FuncoesUteis;

/**
 * Brings the server's rows of the replicated tables (the caller's log tables) into the local database
 * with replication off. Each Execute is one pass and the wait after it; the runnable repeats it until
 * cancelled.
 */
public class ReplicadorReceber extends ReplicadorBaseCmd {

    /** Wait after a pass, in milliseconds; a cancel ends it early. */
    protected int IntervaloRecebimento = 30000;

    /** The settings of the open connection; new ones (setRestConfig) make the next pass connect with them. */
    private ReplicadorConfig ConfigConexao;

    public ReplicadorReceber(Handler handler) {
        super(handler);
    }

    @Override
    protected void Execute() {
        Context ctx = ApplicationContext.get();

        if (ConfigConexao != getRestConfig()) {
            Desconectar();
            ConfigConexao = getRestConfig();
        }
        if (!TestConexao() && !Conectar()) {
            Desconectar();
            Log.d("[ReplicadorReceber]", "[Conectar] - Não foi possivel se conectar");
            SetErro(0, R.string.impossivel_conectar_um_minuto, ReplicadorStatusTipos.INFORMACAO);
            Aguardar(60000);
            return;
        }

        SetErro(0, R.string.buscando_informacoes_servidor, ReplicadorStatusTipos.INFORMACAO);

        int recebidos = 0;
        for (String tabela : getTabelas()) {
            if (getCancelar()) {
                SetErro(0, R.string.replicacao_cancelado, ReplicadorStatusTipos.INFORMACAO);
                return;
            }
            if (!bd.getDbConstante().isTabelasLog(tabela)) {
                continue;
            }
            try {
                recebidos += ReceberTabela(tabela);
            } catch (Exception e) {
                Log.e("[ReplicadorReceber]", "ReceberTabela " + tabela, e);
                SetErro(0, ctx.getString(R.string.replicador_erro_receber, tabela) + ": " + FuncoesUteis.coalesce(e.getMessage()),
                        ReplicadorStatusTipos.ERRO, (e instanceof DBXException));
            }
        }

        SetErro(0, ctx.getString(R.string.replicador_registros_recebidos, recebidos), ReplicadorStatusTipos.SUCESSO);
        Aguardar(IntervaloRecebimento);
    }

    /**
     * Writes each server row of tabela locally, except rows with a change still waiting to be sent,
     * which the send loop owns. Returns the number of rows written.
     */
    protected int ReceberTabela(String tabela) throws Exception {
        GetRegistrosReturns ret = RestMethods.GetRegistros("select * from " + tabela);
        if (!ret.returnValue) {
            throw new DBXException(ret.pErros);
        }

        int recebidos = 0;
        for (int ix = 0; ix < ret.pResult.size() && !getCancelar(); ix++) {
            TJSONObject dados = ret.pResult.getJSONObject(ix);
            int id = dados.getInt("ID");

            Cursor pendente = bd.select("select _id from change where (table_name = ?) and (pk_value = ?)",
                    new String[]{tabela, String.valueOf(id)});
            if (pendente != null) {
                pendente.close();
                continue;
            }

            if (bd.isExists(tabela, id)) {
                ReceberUpdateItem(tabela, dados, "_id", String.valueOf(id));
            } else {
                ReceberInsertItem(tabela, dados, "_id", String.valueOf(id));
            }
            recebidos++;
        }
        return recebidos;
    }

    /** Waits in short steps so that a cancel ends the wait. */
    private void Aguardar(int intervaloTempo) {
        for (int espera = 0; (espera < intervaloTempo) && !getCancelar(); espera += 100) {
            TempoEspera(100);
        }
    }
}
