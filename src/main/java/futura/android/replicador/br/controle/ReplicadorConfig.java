/*
 * Holds the replication connection settings read from the parametros table, plus enums whose
 * display text comes from string resources. getConfigParametros copies one cursor into a new
 * ReplicadorConfig. It expands a recognised data center host into a shuffled mirror list and
 * returns the object, or returns null when the database is off or any read fails. Some enum
 * ordinals are stored in the database or passed as plain ints, so the order of their constants is
 * part of that data.
 */
package futura.android.replicador.br.controle;

import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fields are public and mutable with non-null defaults, so an instance built with new has empty
 * hosts, zero ports and the REMOTO preference until getConfigParametros fills it.
 */
@SuppressWarnings("ALL")
public class ReplicadorConfig {
    public boolean AutenticacaoLocal = false;
    public String IPLocal = "";
    public String IPDataCenter = "";
    public int PortaLocal = 0;
    public int PortaDataCenter = 0;
    public String Usuario = "";
    public String Senha = "";
    public String UsuarioLocal = "";
    public String SenhaLocal = "";
    public int ClienteID = 0;
    public Boolean ReceberImagens = false;
    public Boolean Notificacao = false;
    public ReplicadorConfig.ServidorPreferencial Preferencial = ReplicadorConfig.ServidorPreferencial.REMOTO;
    public ReplicadorTipo TipoEnvio = ReplicadorTipo.SINCRONO;
    /**
     * Filled only by getConfigParametros and only for a recognised data center host; for any other
     * host it stays empty, so it cannot be assumed to contain IPDataCenter.
     */
    public ArrayList<String> IPDataCenterList = new ArrayList<String>();



    public enum ReplicadorTipoPapel {
        LARGO(R.string.enum_replicador_tipo_papel_largo),
        ESTREITO(R.string.enum_replicador_tipo_papel_estreito);

        private final int mDescricao;

        ReplicadorTipoPapel(int desc) {
            this.mDescricao = desc;
        }

        @NonNull
        @Override
        public String toString() {
            // The resource is resolved at each call through the application context, so the text
            // follows the current locale and the context must already be set.
            return ApplicationContext.get().getString(mDescricao);
        }
    }

    public enum ReplicadorTipoImpressao {
        LASER(R.string.enum_replicador_tipo_impressao_laser_jato_tinta),
        MINIIMPRESSORA(R.string.enum_replicador_tipo_impressao_mini_impressora_termica),
        BLUETOOTH(R.string.enum_replicador_tipo_impressao_mini_impressora_bluetooth);

        private final int mDescricao;

        ReplicadorTipoImpressao(@StringRes int desc) {
            this.mDescricao = desc;
        }

        @NonNull
        @Override
        public String toString() {
            return ApplicationContext.get().getString(mDescricao);
        }
    }

    public enum ServidorTipo {
        REMOTO(R.string.enum_servidor_tipo_remoto),
        LOCAL(R.string.enum_servidor_tipo_local);

        private int mValue;

        ServidorTipo(int Value) {
            mValue = Value;
        }

        @NonNull
        @Override
        public String toString() {
            return ApplicationContext.get().getString(mValue);
        }
    }

    /**
     * Loaded by ordinal from the servidor_preferencial column, so a stored 2 maps to
     * SOMENTE_REMOTO; reordering or inserting constants changes the meaning of saved rows.
     */
    public enum ServidorPreferencial {
        REMOTO(R.string.enum_servidor_preferencial_remoto),
        LOCAL(R.string.enum_servidor_preferencial_local),
        SOMENTE_REMOTO(R.string.enum_servidor_preferencial_somente_remoto),
        SOMENTE_LOCAL(R.string.enum_servidor_preferencial_somente_local);

        private int mValue;

        ServidorPreferencial(int value) {
            mValue = value;
        }

        @NonNull
        @Override
        public String toString() {
            return ApplicationContext.get().getString(mValue);
        }
    }

    /**
     * getConfigParametros always sets SINCRONO, so a loaded configuration never carries ASINCRONO.
     */
    public enum ReplicadorTipo {
        SINCRONO,
        @Deprecated
        ASINCRONO
    }



    /**
     * Synchronized on the class, so concurrent callers load one at a time. Each successful call
     * builds a new object rather than returning a cached one.
     */
    public static synchronized ReplicadorConfig getConfigParametros(BaseDados bd) {
        Cursor c = null;
        try {

            // Without a database no cursor is opened and the method ends with null, the same
            // result a failed read gives.
            if (MobileApp.getInstance().getUtilizaDataBase()) {
                c = bd.select("select * from parametros", null);
            } else {
                c = null;
            }

            if (c != null) {
                ReplicadorConfig cfg = new ReplicadorConfig();
                // Only an exact upper-case "S" enables local authentication. A null column throws
                // here, and the catch turns that into a null result.
                cfg.AutenticacaoLocal = c.getString(c.getColumnIndexOrThrow("utiliza_autenticacao_local")).equals("S");
                cfg.IPDataCenter = c.getString(c.getColumnIndexOrThrow("servidor_ip"));
                cfg.PortaDataCenter = c.getInt(c.getColumnIndexOrThrow("servidor_porta"));
                cfg.IPLocal = c.getString(c.getColumnIndexOrThrow("servidor_iplocal"));
                cfg.PortaLocal = c.getInt(c.getColumnIndexOrThrow("servidor_portalocal"));
                cfg.Usuario = c.getString(c.getColumnIndexOrThrow("servidor_user"));
                cfg.Senha = c.getString(c.getColumnIndexOrThrow("servidor_password"));
                cfg.ClienteID = c.getInt(c.getColumnIndexOrThrow("servidor_id_cliente"));
                cfg.UsuarioLocal = c.getString(c.getColumnIndexOrThrow("autenticacao_local_usuario"));
                cfg.SenhaLocal = c.getString(c.getColumnIndexOrThrow("autenticacao_local_senha"));
                // A stored value outside 0 to 3 throws ArrayIndexOutOfBoundsException, which the
                // catch also turns into null.
                cfg.Preferencial = ServidorPreferencial.values()[c.getInt(c.getColumnIndexOrThrow("servidor_preferencial"))];
                // Unlike AutenticacaoLocal, these two flags accept "s" as well as "S".
                cfg.ReceberImagens = FuncoesUteis.coalesce(c.getString(c.getColumnIndexOrThrow("receber_imagens"))).equalsIgnoreCase("S");
                cfg.Notificacao = FuncoesUteis.coalesce(c.getString(c.getColumnIndexOrThrow("notificacao_sem_rede"))).equalsIgnoreCase("S");
                cfg.TipoEnvio = ReplicadorTipo.SINCRONO;

                // The cursor is closed once every column has been copied, so the mirror expansion
                // below works only on the new object.
                c.close();

                cfg.IPDataCenterList.clear();

                // Known data center hosts expand into their mirror list
                if (cfg.IPDataCenter.trim().equalsIgnoreCase("sync.vendor.example")) {
                    cfg.IPDataCenterList.add("sync.vendor.example");
                    cfg.IPDataCenterList.add("sync2.vendor.example");
                    cfg.IPDataCenterList.add("sync3.vendor.example");
                }

                if (cfg.IPDataCenter.trim().equalsIgnoreCase("clock.vendor.example")) {
                    cfg.IPDataCenterList.add("clock.vendor.example");
                    cfg.IPDataCenterList.add("clock2.vendor.example");
                    cfg.IPDataCenterList.add("clock3.vendor.example");
                }

                // Randomises the mirror order on each load, so successive loads can begin with
                // different hosts; for a host that matched nothing the list is empty and the
                // shuffle does nothing.
                Collections.shuffle(cfg.IPDataCenterList);

                return cfg;
            }

            return null;
        } catch (Exception ex) {
            // The cursor can still be open when a column read failed, so it is closed here;
            // callers only ever see null for a failure.
            if ((c != null) && !c.isClosed())
                c.close();
            Log.e("[ReplicadorConfig]", "getConfigParametros", ex);
            return null;
        }
    }
}
