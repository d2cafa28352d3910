/*
 * Runs replication as an Android service that owns a database handle, the current configuration
 * and two worker runnables, one receiving and one sending. onCreate gives each runnable its own
 * main-thread Handler. The handlers decode status Bundles into ReplicadorStatus entries, send
 * NOTIFICACAO messages to a timestamped notification log, and recheck the network on DESCONECTADO.
 * Each onStartCommand reopens the database and reloads the configuration, then either reports an
 * unconfigured error or passes the configuration to the runnables. Bound clients read the logs,
 * reload settings and stop the service through ReplicadorBinder.
 */
package futura.android.replicador.br.controle;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.br.R;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.replicador.br.runnable.ReplicadorEnvioRunnable;
import futura.android.replicador.br.runnable.ReplicadorReceberRunnable;
import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReplicadorService extends Service implements ReplicadorServiceInterface {

    /**
     * Cap for each in-memory log: when a list already holds more than 20 entries the next addition
     * clears it first, so a list grows to 21 entries and then restarts at 1.
     */
    protected final int LogCount = 20;
    protected final IBinder BinderReplicador = new ReplicadorService.ReplicadorBinder();

    protected Handler ReceberHandler;
    protected ReplicadorReceberRunnable ReceberRpl;
    protected Handler EnvioHandler;
    protected ReplicadorEnvioRunnable EnvioRpl;


    /**
     * Null until a load succeeds, and set back to null whenever getConfigParametros fails;
     * onStartCommand treats null as "not configured".
     */
    protected ReplicadorConfig Config = null;
    protected BaseDados bd = null;

    /**
     * Filled from the handler callbacks and returned as the same objects to bound clients, so
     * clients see later additions and clears.
     */
    protected ArrayList<ReplicadorStatus> ReceberStatus = new ArrayList<ReplicadorStatus>();
    protected ArrayList<ReplicadorStatus> EnvioStatus = new ArrayList<ReplicadorStatus>();
    protected ArrayList<String> Notificacoes = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();

        // onStartCommand repeats this setup and replaces the handle, so this instance is used only
        // until the first start command.
        bd = BaseDados.getNewInstance(this, MobileApp.getInstance().getBaseDadosConstante());
        bd.setReplicacao(false);

        // Built without an explicit Looper inside onCreate, so the callback runs on the service's
        // main thread and the lists are updated there.
        ReceberHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (ReceberStatus.size() > LogCount)
                    ReceberStatus.clear();
                ReplicadorStatus st = new ReplicadorStatus();
                st.ChaveID = msg.getData().getInt("ChaveID");
                // Status and Servidor arrive as enum ordinals. A missing Status reads as 0
                // (SUCESSO), a missing Servidor falls back to LOCAL, and an ordinal outside the
                // enum throws inside the handler.
                st.Status = ReplicadorStatus.ReplicadorStatusTipos.values()[msg.getData().getInt("Status")];
                st.Mensagem = msg.getData().getString("Mensagem");
                st.Servidor = ReplicadorConfig.ServidorTipo.values()[msg.getData().getInt("Servidor", ReplicadorConfig.ServidorTipo.LOCAL.ordinal())];
                st.ErroConexao = msg.getData().getBoolean("ErroConexao");
                // NOTIFICACAO messages never enter the status list; they go to Notificacoes with a
                // timestamp instead.
                if (st.Status == ReplicadorStatus.ReplicadorStatusTipos.NOTIFICACAO)
                    addNotificacao(st.Mensagem);
                else
                    ReceberStatus.add(st);

                // A disconnect report triggers a connectivity check, which may post the no-network
                // notification when the configuration enables it.
                if (st.Status == ReplicadorStatus.ReplicadorStatusTipos.DESCONECTADO)
                    isNetworkAvailable();
                return true;
            }
        });

        ReceberRpl = new ReplicadorReceberRunnable(ReceberHandler);


        // Decodes messages the same way as the receive handler but feeds EnvioStatus, so the two
        // logs are trimmed independently.
        EnvioHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (EnvioStatus.size() > LogCount)
                    EnvioStatus.clear();
                ReplicadorStatus st = new ReplicadorStatus();
                st.ChaveID = msg.getData().getInt("ChaveID");
                st.Status = ReplicadorStatus.ReplicadorStatusTipos.values()[msg.getData().getInt("Status")];
                st.Mensagem = msg.getData().getString("Mensagem");
                st.Servidor = ReplicadorConfig.ServidorTipo.values()[msg.getData().getInt("Servidor", ReplicadorConfig.ServidorTipo.LOCAL.ordinal())];
                st.ErroConexao = msg.getData().getBoolean("ErroConexao");
                if (st.Status == ReplicadorStatus.ReplicadorStatusTipos.NOTIFICACAO)
                    addNotificacao(st.Mensagem);
                else
                    EnvioStatus.add(st);

                if (st.Status == ReplicadorStatus.ReplicadorStatusTipos.DESCONECTADO)
                    isNetworkAvailable();
                return true;
            }
        });
        EnvioRpl = new ReplicadorEnvioRunnable(EnvioHandler);

        Log.d("REPLICACAO_SERVICE", "Create");
    }

    @Override
    public void onDestroy() {

        EnvioRpl.setCancelar(true);
        ReceberRpl.setCancelar(true);

        super.onDestroy();
        Log.d("REPLICACAO_SERVICE", "Destroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before this start's configuration load, so the notification decision uses Config
        // from the previous load.
        isNetworkAvailable();

        bd = BaseDados.getNewInstance(this, MobileApp.getInstance().getBaseDadosConstante());
        bd.setReplicacao(false);

        // Whenever sameConfig is false the load replaces Config, and a failed load sets it to
        // null.
        if (!sameConfig())
            getConfig();

        // With no configuration, an ERRO status is queued to the send handler, and to the receive
        // handler only for the PADRAO replicator type, so the error shows up in the logs clients
        // read.
        if (Config == null) {
            Bundle b = new Bundle();
            b.putString("Mensagem", getString(R.string.replicacao_nao_configurada));
            b.putInt("ChaveID", 0);
            b.putInt("Status", ReplicadorStatus.ReplicadorStatusTipos.ERRO.ordinal());

            Message m = new Message();
            m.what = ReplicadorStatus.ReplicadorStatusTipos.ERRO.ordinal();
            m.setData(b);

            if (MobileApp.getInstance().getReplicadorClasseTipo() == InterfacesGerais.ReplicadorClasseTipo.PADRAO) {
                ReceberHandler.sendMessage(m);
            }

            // A separate Bundle and Message are built because a Message belongs to its queue once
            // sent and cannot be sent a second time.
            Bundle c = new Bundle();
            c.putString("Mensagem", getString(R.string.replicacao_nao_configurada));
            c.putInt("ChaveID", 0);
            c.putInt("Status", ReplicadorStatus.ReplicadorStatusTipos.ERRO.ordinal());

            Message n = new Message();
            n.what = ReplicadorStatus.ReplicadorStatusTipos.ERRO.ordinal();
            n.setData(c);
            EnvioHandler.sendMessage(n);
            Log.d("REPLICACAO_SERVICE", "Não Configurada!");
        } else {
            // The receive runnable is used only for the PADRAO type. It gets the new configuration
            // on every start, but is started on a new thread only when it is not already running.
            if (MobileApp.getInstance().getReplicadorClasseTipo() == InterfacesGerais.ReplicadorClasseTipo.PADRAO) {
                ReceberRpl.setRestConfig(Config);
                if (!ReceberRpl.isExecutando()) {
                    Log.d("debugServico", "Iniciando nova thread");
                    ReceberRpl.StartOnNewThead();
                }
            }

            EnvioRpl.setRestConfig(Config);
            // After a load TipoEnvio is always SINCRONO, so a running send job is cancelled here;
            // this method never starts the send runnable.
            if (Config.TipoEnvio == ReplicadorConfig.ReplicadorTipo.SINCRONO && EnvioRpl.isExecutando())
                EnvioRpl.setCancelar(true);
        }

        Log.d("REPLICACAO_SERVICE", "Start");
        // With START_NOT_STICKY, a killed service is not recreated by the system until another
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BinderReplicador;
    }

    public ReplicadorConfig getConfig() {
        Config = ReplicadorConfig.getConfigParametros(bd);
        return Config;
    }

    /**
     * Compares references. Each successful load returns a new object, so this is true only when
     * Config is null and the fresh load is also null.
     */
    public boolean sameConfig() {
        return Config == ReplicadorConfig.getConfigParametros(bd);
    }

    /**
     * Reloads from the database and passes the new configuration to both runnables. After a failed
     * load Config is null and the runnables keep whatever configuration they had.
     */
    @Override
    public void AtualizarConfiguracoes() {
        getConfig();
        if (Config != null) {
            ReceberRpl.setRestConfig(Config);
            EnvioRpl.setRestConfig(Config);
        }
    }

    @Override
    public ArrayList<ReplicadorStatus> getReceberStatus() {
        return ReceberStatus;
    }

    @Override
    public ArrayList<ReplicadorStatus> getEnvioStatus() {
        return EnvioStatus;
    }

    @Override
    public ArrayList<String> getNotificacoes() {
        return Notificacoes;
    }

    @Override
    public void stop() {
        EnvioRpl.setCancelar(true);
        ReceberRpl.setCancelar(true);
        // stopSelf without a start id stops the service regardless of later start requests;
        // onDestroy then flags both runnables again.
        this.stopSelf();
        Log.d("REPLICADOR_SERVICE", "PARANDO ESSE DEMONIO");
    }

    /**
     * Synchronized because it is public and also called from both handlers. The log is trimmed
     * like the status lists, then an entry of date-time, " : " and the message is appended.
     */
    public synchronized void addNotificacao(String msg) {
        if (Notificacoes.size() > LogCount)
            Notificacoes.clear();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatador = Formatadores.getInstance().formatadorDataHora();
        Date data = new Date(System.currentTimeMillis());
        Notificacoes.add(formatador.format(data) + " : " + msg);
    }

    public void NotificacaoSemRede() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, FuncoesUteis.CANAL_NOTIFICACOES);
        mBuilder.setSmallIcon(R.drawable.ic_notificacao);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name));
        mBuilder.setContentText(getResources().getString(R.string.SemConexao));
        long[] vibrate = {100, 250, 100, 500};
        mBuilder.setVibrate(vibrate);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        PendingIntent pendingIntent = FuncoesUteis.getNotificacaoPendingIntent(this, 0, intent);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotifyMgr = FuncoesUteis.getNotificationManager(this);
        // The fixed id 1 makes each call replace the previous no-network notification instead of
        // adding another. Tapping it opens the Wi-Fi settings and dismisses it.
        mNotifyMgr.notify(1, mBuilder.build());
    }

    /**
     * Returns false when there is no active network or it is not connected, and in that case posts
     * the notification if the loaded configuration enables it. Any exception is logged and also
     * reported as false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            Boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

            if (!isConnected && Config.Notificacao)
                NotificacaoSemRede();
            return isConnected;
        } catch (Exception e) {
            Log.e("[ReplicadorService]", "[isNetworkAvailable]", e);
            return false;
        }
    }

    /**
     * Returned from onBind; getInterface exposes the running service to clients only through
     * ReplicadorServiceInterface.
     */
    public class ReplicadorBinder extends Binder {
        public ReplicadorServiceInterface getInterface() {
            return ReplicadorService.this;
        }
    }
}
