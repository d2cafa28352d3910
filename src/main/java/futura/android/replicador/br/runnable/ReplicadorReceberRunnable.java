/*
 * Runs the receive-replication loop on its own thread: run calls the inherited Execute over and
 * over until the inherited cancel flag is set, and reports start, failures and finish through
 * SetErro. Unlike the send runnable it makes no configuration check, and executando is true only
 * while run is inside its try block.
 */
package futura.android.replicador.br.runnable;

import android.os.Handler;
import android.util.Log;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.replicador.br.base.ReplicadorReceber;
import futura.android.replicador.br.controle.ReplicadorStatus;
import futura.android.util.br.FuncoesUteis;

public class  ReplicadorReceberRunnable extends ReplicadorReceber implements Runnable {
    public ReplicadorReceberRunnable(Handler handler) {
        super(handler);
    }

    private boolean executando = false;
    synchronized public boolean isExecutando()
    {
        return executando;
    }
    synchronized public void setExecutando(boolean value) {
        executando = value;
    }

    private Thread  threadAtual = null;
    /**
     * Starts a new normal-priority thread on this object at each call; threadAtual keeps only the
     * latest one.
     */
    public void StartOnNewThead() {

        threadAtual = new Thread(this);
        threadAtual.setPriority(Thread.NORM_PRIORITY);
        threadAtual.start();
    }
    @Override
    public void run() {
        Boolean cancelar = false;
        Integer codigo = 0;
        SetErro(codigo,R.string.inicializando_conectando_servidores, ReplicadorStatus.ReplicadorStatusTipos.INICIANDO);
        setExecutando(true);
        try {
            Log.d("RepicadorReceberRunable","Iniciando");
            // A thrown exception is reported as an ERRO status and the loop continues; only the
            // cancel flag stops it.
            while (!getCancelar()) {
                try
                {
                    Execute();
                }
                catch(Exception ex)
                {
                    String msg = ApplicationContext.get().getString(R.string.erro_no_processo)+": "+FuncoesUteis.coalesce(ex.getMessage());
                    SetErro(codigo,msg,ReplicadorStatus.ReplicadorStatusTipos.ERRO);
                    Log.d("[Replicador Receber Runable]", FuncoesUteis.coalesce(ex.getMessage()));
                }
            }
        } finally {
            setExecutando(false);
            // Clears the cancel flag, since cancelar stays false, so the runnable can be started
            // again.
            setCancelar(cancelar);
            SetErro(codigo,R.string.finalizando_desconectando_servidores, ReplicadorStatus.ReplicadorStatusTipos.FINALIZANDO);
            Log.d("[Replicador Receber Runable]","Finalizando");
        }
    }
}
