/*
 * Operations that bound clients call on the running replication service through its binder.
 */
package futura.android.replicador.br.controle;

import java.util.ArrayList;

public interface ReplicadorServiceInterface {
    void AtualizarConfiguracoes();
    ArrayList<ReplicadorStatus> getReceberStatus();
    ArrayList<ReplicadorStatus> getEnvioStatus();
    ArrayList<String> getNotificacoes();
    void stop();
}
