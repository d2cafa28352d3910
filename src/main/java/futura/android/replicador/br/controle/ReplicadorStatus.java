/*
 * Records one replication event: key, message, creation time, status, server and connection-error
 * flag. Also turns a list of such events into string maps for display.
 */
package futura.android.replicador.br.controle;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class ReplicadorStatus {
    public Integer ChaveID = 0;
    public String Mensagem = "";
    /**
     * Set when the object is built, which for handler-built entries is the moment the message is
     * handled.
     */
    public Date DataHora = new Date(System.currentTimeMillis());
    public ReplicadorStatus.ReplicadorStatusTipos Status = ReplicadorStatus.ReplicadorStatusTipos.SUCESSO;
    public ReplicadorConfig.ServidorTipo Servidor = ReplicadorConfig.ServidorTipo.LOCAL;
    public boolean ErroConexao = false;

    /**
     * Handlers receive these as ordinals in Bundles, so the order of the constants must match on
     * both sides.
     */
    public enum ReplicadorStatusTipos {
        SUCESSO,
        ERRO,
        AUTO_CORRECAO,
        DESCONECTADO,
        CONECTADO,
        INFORMACAO,
        NOTIFICACAO,
        INICIANDO,
        FINALIZANDO,
        PEDIDO_NRO_FICHA_FECHADO
    }

    /**
     * Walks the list from the end, so the newest entry comes first. Status gives the plain enum
     * name, while Servidor gives its localised resource text.
     */
    public static ArrayList<HashMap<String, String>> getLista(ArrayList<ReplicadorStatus> status) {
        // Backslash is not a pattern letter, so it appears literally between year, month and day.
        SimpleDateFormat formatador = new SimpleDateFormat("yyyy\\MM\\dd HH:mm:ss");
        ArrayList<HashMap<String, String>> r = new ArrayList<HashMap<String, String>>();
        for (int x = status.size() - 1; x >= 0; x--) {
            ReplicadorStatus s = status.get(x);
            HashMap<String, String> ht = new HashMap<String, String>();
            ht.put("ChaveID", String.valueOf(s.ChaveID));
            ht.put("DataHora", formatador.format(s.DataHora));
            ht.put("Status", s.Status.toString());
            ht.put("Mensagem", s.Mensagem);
            ht.put("Servidor", s.Servidor.toString());
            r.add(ht);
        }

        return r;
    }
}
