/*
 * Connects to a replication REST server and reports replication status for subclasses that
 * override Execute. Conectar resets the remote-attempt counter and picks local or remote endpoints
 * in the order set by the configuration's preference. SetConexao builds the connection and the
 * matching proxy, probes it with TestConexao, may start a background serial-number upload, and on
 * remote failure moves through the data-center host list. Every status message flows through
 * SetErro, which may forward errors to the server, posts a Message to the handler and, for
 * notifications, raises a system notification. Desconectar drops both connection objects, and
 * finalize calls it.
 */
package futura.android.replicador.br.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.embarcadero.javaandroid.DSProxy;
import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.DSRESTConnection;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.br.R;
import futura.android.controle.NroSerieController;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorStatus;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

import java.util.Date;

public class ReplicadorBase {

    /**
     * Given to setCommunicationTimeout for both endpoints; the two values below are connection
     * timeouts, shorter for the local server than for the internet one.
     */
    private final int cTimeOutCommunication = 40000;
    private final int cTimeOutConnectionLocal = 7500;
    private final int cTimeOutConnectionInternet = 15000;

    protected BaseDados bd;

    //Utilizados na conexão
    protected DSRESTConnection RestServer = null;
    protected DSProxy.TfOtr_ServerMethodsUnit RestMethods = null;
    /**
     * Index of the next host to try in IPDataCenterList. Conectar sets it to 0, and
     * SetConexao(false) unboxes it on failure, so Conectar must run before any remote attempt.
     */
    protected Integer ConexaoTentativaRemoto;
    protected ReplicadorConfig RestConfig = null;
    protected Boolean Cancelar;
    protected Date NotificationDateTime;
    /**
     * Blocks a second serial-number upload while one is running: it is set before the async task
     * starts and cleared in both of its callbacks.
     */
    boolean sending;

    protected String SerialNumber;

    //Manipula as mensagens
    protected Handler HandlerMenssage;

    /**
     * The handler may be null, because SetErro checks it before sending. Each instance gets its
     * own database object with replication switched off, plus the device ID used in the remote
     * user name.
     */
    public ReplicadorBase(Handler handler) {
        this.Cancelar = false;
        this.NotificationDateTime = new Date(0);
        this.sending = false;

        this.bd = BaseDados.getNewInstance(ApplicationContext.get(),MobileApp.getInstance().getBaseDadosConstante());
        this.bd.setReplicacao(false);
        this.SerialNumber = new InfoUtility(ApplicationContext.get()).getDeviceID();
        this.HandlerMenssage = handler;
    }

    /**
     * This getter and the three below return 0 or null when no connection exists, for example
     * right after Desconectar or a failed TestConexao.
     */
    public int getServerPorta(){
        return (RestServer != null ? RestServer.getPort() : 0);
    }

    public String getServerIP(){

        return (RestServer != null ? RestServer.getHost() : null);
    }

    public String getServerUsuario(){

        return (RestServer != null ? RestServer.getUserName() : null);
    }

    public String getServerSenha(){

        return (RestServer != null ? RestServer.getPassword() : null);
    }

    /**
     * Returns true only if the new connection answered the echo probe. Remote calls may recurse to
     * try further data-center hosts.
     */
    private boolean SetConexao(Boolean Local) {

        RestServer = new DSRESTConnection();

        if (Local) {
            RestServer.setHost(FuncoesUteis.coalesce(this.getRestConfig().IPLocal));
            RestServer.setPort(this.getRestConfig().PortaLocal);

            // Credentials are set on a local connection only when local authentication is enabled,
            // so otherwise it connects without a user name.
            if(this.RestConfig.AutenticacaoLocal){
                RestServer.setUserName(this.RestConfig.UsuarioLocal);
                RestServer.setPassword(this.RestConfig.SenhaLocal);
            }

        } else {
            // With a host list, for example three entries and the counter at 0, this uses entry 0
            // and advances to 1. Without a list, the single IPDataCenter value is used and no
            // retry follows.
            if(this.getRestConfig().IPDataCenterList.size() > 0){
                RestServer.setHost(this.getRestConfig().IPDataCenterList.get(ConexaoTentativaRemoto));
                ConexaoTentativaRemoto++;
            } else{
                RestServer.setHost(FuncoesUteis.coalesce(this.getRestConfig().IPDataCenter));
            }

            RestServer.setPort(this.getRestConfig().PortaDataCenter);
            // The remote login combines the device ID with the configured user, and the client ID
            // with the password, each joined by "@".
            RestServer.setUserName(this.SerialNumber+"@"+this.getRestConfig().Usuario);
            RestServer.setPassword(this.getRestConfig().ClienteID+"@"+this.getRestConfig().Senha);
        }

        RestServer.setCommunicationTimeout(cTimeOutCommunication);

        if (Local) {
            RestServer.setConnectionTimeout(cTimeOutConnectionLocal);
        } else {
            RestServer.setConnectionTimeout(cTimeOutConnectionInternet);
        }

        // The proxy type follows the app's replicator class type, and any value other than
        // REPLICADOR_PONTO gets the standard proxy.
        switch (MobileApp.getInstance().getReplicadorClasseTipo()){
            case PADRAO:
                RestMethods = new DSProxy.TfOtr_ServerMethodsUnit(RestServer);
                break;
            case REPLICADOR_PONTO:
                RestMethods = new DSProxyPonto.TfOtr_ServerMethodsPonto(RestServer);
                break;
            default:
                RestMethods = new DSProxy.TfOtr_ServerMethodsUnit(RestServer);

        }

        TempoEspera(100);

        boolean connected = TestConexao();

        // The upload runs only when the probe succeeded, no upload is in flight, and the
        // controller says one is due for this client.
        if (connected && !sending){
            if (NroSerieController.enviar(getRestConfig().ClienteID)){
                final Context context = ApplicationContext.get();
                sending = true;
                // The task runs on the shared thread pool. Both outcomes go through SetErro as
                // INFORMACAO, so they reach the handler but are never sent to the server as
                // errors.
                new NroSerieController.NroSerieControllerAsync(getRestConfig().ClienteID, new NroSerieController.OnEventListener() {
                    @Override
                    public void onSuccess() {
                        sending = false;
                        String serial = new InfoUtility(context).getDeviceSerieNumber();
                        SetErro(0, "["+context.getString(R.string.NroDeSerie)+"] "+ context.getString(R.string.enviado_com_sucesso)+" ("+serial+")", ReplicadorStatus.ReplicadorStatusTipos.INFORMACAO);
                    }

                    @Override
                    public void onError(Exception e) {
                        sending = false;
                        SetErro(0, "["+context.getString(R.string.NroDeSerie)+"] "+e.getMessage(), ReplicadorStatus.ReplicadorStatusTipos.INFORMACAO);
                        Log.e(this.getClass().getSimpleName(), "[Nro de Serie] " + e.getMessage());
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        } else {
            Log.d("NRO_SERIE_ENVIO", "SetConexao: Sending:  "+sending+" / Connected : "+ connected);
        }

        //Sem conexao remota, tenta o proximo IP do data center enquanto houver.
        if ((!Local) && (!connected) && (ConexaoTentativaRemoto < this.getRestConfig().IPDataCenterList.size())) {
            return SetConexao(false);
        }

        //Se alguem ja conectou entao nao tem problema
        return connected;
    }

    /**
     * Returns false at once when no proxy or connection exists. Otherwise it sends one echo, waits
     * 1000, and retries once. After a second failure it disconnects and reports the server as not
     * found.
     */
    protected boolean TestConexao() {

        boolean Result = false;
        Integer ChaveID = 0;

        if ((RestMethods == null) || (RestServer == null)) {
            return Result;
        }

        try {
            RestMethods.EchoString("Teste");
            Result = true;
        } catch (Exception ex) {

            TempoEspera(1000);

            try {
                RestMethods.EchoString("Teste");
                Result = true;
                return Result;
            } catch (Exception e) {
                final Context context = ApplicationContext.get();
                // The host is read before Desconectar sets RestServer to null, so the message can
                // still name the failed server.
                String servidor = FuncoesUteis.coalesce(RestServer.getHost());

                Desconectar();

                // A "forbidden" reply sends two messages: an ERRO about bad credentials, then a
                // DESCONECTADO without details. The ERRO is not forwarded to the server, because
                // RestMethods is already null.
                if (FuncoesUteis.coalesce(e.getMessage()).toLowerCase().contains("forbidden")) {
                    SetErro(ChaveID, "["+context.getString(R.string.autenticacao)+"] "+context.getString(R.string.usuario_senha_incorreto_parametros), ReplicadorStatus.ReplicadorStatusTipos.ERRO);
                }

                if (FuncoesUteis.coalesce(e.getMessage()).toLowerCase().contains("timed out")
                    || FuncoesUteis.coalesce(e.getMessage()).toLowerCase().contains("forbidden")) {
                    SetErro(ChaveID, "["+context.getString(R.string.servidor_nao_encontrado)+"] "+servidor, ReplicadorStatus.ReplicadorStatusTipos.DESCONECTADO);
                } else {
                    SetErro(ChaveID, "["+context.getString(R.string.servidor_nao_encontrado)+"] "+servidor + " : " + FuncoesUteis.coalesce(e.getMessage()), ReplicadorStatus.ReplicadorStatusTipos.DESCONECTADO);
                }

                Log.e("[Replicador Base]", "[TestConexao] "+servidor + ":" + FuncoesUteis.coalesce(e.getMessage()), ex);
            }
        }

        return Result;
    }

    /**
     * With the LOCAL preference, for example, the local server is tried first and the remote hosts
     * only if it fails. The SOMENTE variants try just one side, and an unknown value yields false.
     */
    protected Boolean Conectar() {

        Boolean Result = false;

        if (this.getRestConfig() == null) {
            Log.d("[Replicador Base]", "O servidor não foi configurado!");
            SetErro(0, ApplicationContext.get().getString(R.string.servidor_nao_configurado), ReplicadorStatus.ReplicadorStatusTipos.ERRO);
            return Result;
        }

        ConexaoTentativaRemoto = 0;

        switch (RestConfig.Preferencial) {
            case LOCAL:
                Result = SetConexao(true);

                if (!Result) {
                    Result = SetConexao(false);
                }
                break;

            case REMOTO:
                Result = SetConexao(false);

                if (!Result) {
                        Result = SetConexao(true);
                }
                break;

            case SOMENTE_LOCAL:
                Result = SetConexao(true);
                break;

            case SOMENTE_REMOTO:
                Result = SetConexao(false);
                break;
            default:
                Result = false;
        }

        // Image reception is set only for the standard proxy. A failure here is printed and
        // ignored, so the connection result stays as it was.
        try {
            if (Result.equals(true) && MobileApp.getInstance().getReplicadorClasseTipo() == InterfacesGerais.ReplicadorClasseTipo.PADRAO) {
                RestMethods.SetImagemLocal(RestConfig.ReceberImagens);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Result.equals(true)) {
            return true;
        } else {
            return false;
        }
    }

    protected void SetErro(Integer chaveID, @StringRes int resId, ReplicadorStatus.ReplicadorStatusTipos status) {
        this.SetErro(chaveID, resId, status, false);
    }

    protected void SetErro(Integer chaveID, @StringRes int resId, ReplicadorStatus.ReplicadorStatusTipos status, boolean ErroConexao) {
        final Context context = ApplicationContext.get();
        this.SetErro(chaveID, context.getString(resId), status, ErroConexao);
    }

    protected void SetErro(Integer chaveID, String Erro, ReplicadorStatus.ReplicadorStatusTipos status) {
        this.SetErro(chaveID, Erro, status, false);
    }

    /**
     * Every status, error and information message goes through this method. The overloads above
     * only supply defaults or resolve a string resource.
     */
    protected void SetErro(Integer chaveID, String Erro, ReplicadorStatus.ReplicadorStatusTipos status, boolean ErroConexao) {

        // An ERRO is forwarded to the server only after a fresh probe succeeds. If the probe
        // fails, it disconnects, so a nested SetErro cannot loop back here.
        if ((status == ReplicadorStatus.ReplicadorStatusTipos.ERRO) && (this.RestMethods != null)) {

            try {
                if (TestConexao()) {
                    this.RestMethods.SetErro(FuncoesUteis.coalesce(Erro));
                }
            } catch (Exception ex) {
                Log.e("[Replicador Base]", "[SetErro]: " + FuncoesUteis.coalesce(ex.getMessage()), ex);
            }
        }

        // Receivers read the keys Mensagem, ChaveID, Status, ErroConexao and Servidor. Status and
        // Servidor are enum ordinals.
        Bundle data = new Bundle();
        data.putString("Mensagem", FuncoesUteis.coalesce(Erro));
        data.putInt("ChaveID", chaveID);
        data.putInt("Status", status.ordinal());
        data.putBoolean("ErroConexao", ErroConexao);

        // The server is marked REMOTO when the message contains the data-center address, or when
        // the current host equals it after trimming and ignoring case. For example, a data-center
        // value of "Host.X" and a connected host of " host.x " give REMOTO, and anything else
        // gives LOCAL.
        if ((this.RestConfig == null) || (this.RestConfig.IPDataCenter == null)
                || !FuncoesUteis.coalesce(Erro).toLowerCase().contains(this.RestConfig.IPDataCenter.trim().toLowerCase())) {

            if ((this.RestMethods != null) && (this.RestMethods.getConnection() != null) && (this.RestMethods.getConnection().getHost() != null)
                    && (this.RestConfig != null) && (this.RestConfig.IPDataCenter != null)
                    && (this.RestMethods.getConnection().getHost().trim()).equalsIgnoreCase(this.RestConfig.IPDataCenter.trim())) {
                data.putInt("Servidor", ReplicadorConfig.ServidorTipo.REMOTO.ordinal());
            } else {
                data.putInt("Servidor", ReplicadorConfig.ServidorTipo.LOCAL.ordinal());
            }

        } else {
            data.putInt("Servidor", ReplicadorConfig.ServidorTipo.REMOTO.ordinal());
        }

        // The message's what field carries the same status ordinal, so handlers can switch on it
        // without reading the bundle.
        Message msg = new Message();
        msg.what = status.ordinal();
        msg.setData(data);

        if (this.HandlerMenssage != null) {
            this.HandlerMenssage.sendMessage(msg);
        }

        if (status == ReplicadorStatus.ReplicadorStatusTipos.NOTIFICACAO){
            SetNotificacao(Erro);
        }

        // A short pause after each message.
        TempoEspera(5);
    }


    /**
     * The finally block clears both fields even when closing a session throws, so the getters
     * return 0 or null afterwards.
     */
    protected void Desconectar() {
        try {
            if (RestMethods != null) {
                RestMethods.CloseSession();
            }

            if (RestServer != null) {
                RestServer.CloseSession();

            }

        } catch (Exception e) {
            Log.e("[Replicador Base]","Erro ao Fechar Conexao" , e);

        } finally {
            RestMethods = null;
            RestServer = null;

        }
    }

    /**
     * A hook that subclasses override. The base version does nothing.
     */
    protected void Execute(){};

    /**
     * These accessors are synchronized so another thread can request cancellation or swap the
     * configuration while replication runs.
     */
    public synchronized Boolean getCancelar() {
        return this.Cancelar;
    }

    public synchronized void setCancelar(Boolean Value) {
        this.Cancelar = Value;
    }

    public synchronized ReplicadorConfig getRestConfig() {
        return this.RestConfig;
    }

    public synchronized void setRestConfig(ReplicadorConfig Value) {
        this.RestConfig = Value;
    }

    /**
     * Waits below 30000 are a single sleep. Longer ones sleep in 30000 steps and round up, so
     * 45000 runs the loop for i = 0 and 30000 and waits 60000 in total. Interruptions and other
     * exceptions are only logged.
     */
    protected void TempoEspera(Integer intervaloTempo) {
        try {
            if (intervaloTempo < 30000) {
                Thread.sleep(intervaloTempo);
            } else {
                for (int i = 0; i < intervaloTempo; i = i + 30000) {
                    Log.i("[Replicador Base]", "[TempoEspera]Aguardando");
                    Thread.sleep(30000);
                }
            }
        } catch (Exception ex) {
            Log.d("[Replicador Base]", "Erro no Tempo de Espera:" + FuncoesUteis.coalesce(ex.getMessage()));
        }
    }

    /**
     * Notification id 1 is fixed, so each new notification replaces the previous one. Tapping it
     * opens the app's launch activity and dismisses it.
     */
    protected void SetNotificacao(String Mensagem){

        final Context context = ApplicationContext.get();

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, FuncoesUteis.CANAL_NOTIFICACOES);

        notification.setSmallIcon(R.drawable.ic_notificacao);
        notification.setContentTitle(context.getResources().getString(R.string.app_name));
        notification.setContentText(Mensagem);

        // Android reads this pattern as alternating off and on durations in milliseconds.
        notification.setVibrate(new long[] { 100, 250, 100, 500 });
        notification.setAutoCancel(true);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notification.setContentIntent(FuncoesUteis.getNotificacaoPendingIntent(context, 0, intent));

        NotificationManager notificationManager = FuncoesUteis.getNotificationManager(context);
        notificationManager.notify(1, notification.build());
    }

    /**
     * Runs Desconectar when the object is collected, as a fallback for callers that never
     * disconnected.
     */
    @Override
    protected void finalize() throws Throwable {
        Desconectar();
        super.finalize();
    }
}
