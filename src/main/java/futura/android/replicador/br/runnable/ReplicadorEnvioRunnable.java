/*
 * Runs a send-replication loop on its own thread: run calls the inherited Execute over and over
 * until the inherited cancel flag is set, and reports start, each failure and the finish through
 * SetErro. When the configured send type is SINCRONO, the first pass reports an error and cancels
 * instead of executing. The executando flag is true only while run is inside its try block, and
 * the class also holds two integer lists that callers set and read.
 */
package futura.android.replicador.br.runnable;

import android.os.Handler;
import android.util.Log;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.replicador.br.base.ReplicadorEnvio;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorStatus;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;

public class  ReplicadorEnvioRunnable extends ReplicadorEnvio implements Runnable {
    public ReplicadorEnvioRunnable(Handler handler) {
        super(handler);
    }

    /**
     * Guarded by the instance lock through its accessors, so a thread polling isExecutando sees
     * the value the worker thread wrote.
     */
    private boolean executando = false;
    synchronized public boolean isExecutando()
    {
        return executando;
    }
    synchronized public void setExecutando(boolean value)
    {
        executando = value;
    }

    private Thread  threadAtual = null;
    /**
     * Each call creates and starts a new thread on this same object, so a second call while one is
     * running gives two loops sharing one cancel flag and the same lists.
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
            Log.d("[RepicadorEnvioRunable]","Iniciando");
            // Exceptions are caught inside the loop, so a failing Execute is reported and tried
            // again on the next pass; only the cancel flag ends the loop.
            while (!getCancelar()) {
                try
                {
                    if(RestConfig.TipoEnvio != ReplicadorConfig.ReplicadorTipo.SINCRONO) {
                        Execute();
                    }
                    else {
                        SetErro(codigo, R.string.replicacao_configurada_sincrona, ReplicadorStatus.ReplicadorStatusTipos.ERRO);
                        setCancelar(true);
                    }
                }
                catch(Exception ex)
                {
                    String msg = ApplicationContext.get().getString(R.string.erro_no_processo)+": "+FuncoesUteis.coalesce(ex.getMessage());
                    SetErro(codigo,msg,ReplicadorStatus.ReplicadorStatusTipos.ERRO);
                    Log.d("[RepicadorEnvioRunable]", FuncoesUteis.coalesce(ex.getMessage()));
                }
            }
        } finally {
            setExecutando(false);
            // cancelar never changes from false, so this clears the cancel flag and a later
            // StartOnNewThead loops again instead of exiting at once.
            setCancelar(cancelar);
            SetErro(codigo,R.string.finalizando_desconectando_servidores, ReplicadorStatus.ReplicadorStatusTipos.FINALIZANDO);
            Log.d("[RepicadorEnvioRunable]","Finalizando");
        }
    }
    private ArrayList<Integer> RegistrosEnvio = null;
    public ArrayList<Integer> getPedidosRecalculo() {
        return PedidosRecalculo;
    }
    public void setPedidosRecalculo(ArrayList<Integer> pedidosRecalculo) {
        PedidosRecalculo = pedidosRecalculo;
    }
    private ArrayList<Integer> PedidosRecalculo = null;
    public ArrayList<Integer> getRegistrosEnvio() {
        return RegistrosEnvio;
    }
    public void setRegistrosEnvio(ArrayList<Integer> registrosEnvio) {
        this.RegistrosEnvio = registrosEnvio;
    }
}
