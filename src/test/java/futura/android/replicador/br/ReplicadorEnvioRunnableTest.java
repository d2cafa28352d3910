/*
 * Exercises the replication send loop running on its own thread. EnvioRunnable reads the server
 * parameters from the local database, overrides only the send type and caps each wait. Each test
 * seeds local rows whose log trigger writes change entries, starts the loop, polls with aguardar
 * until the expected effect shows up, then cancels and checks the status messages the handler
 * recorded. The synchronous case calls run directly and expects a refusal instead of a loop.
 */
package futura.android.replicador.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import org.junit.Test;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;
import futura.android.replicador.br.runnable.ReplicadorEnvioRunnable;

public class ReplicadorEnvioRunnableTest extends ReplicadorTesteBase {

    /** The caller's runnable, with the loop's waits kept short for the test. */
    static class EnvioRunnable extends ReplicadorEnvioRunnable {
        /**
         * Both the loop path and the refusal path use the same parametros row that the base class
         * wrote, so the send type passed in is the only thing that changes between tests.
         */
        EnvioRunnable(Handler handler, ReplicadorConfig.ReplicadorTipo tipo) {
            super(handler);
            ReplicadorConfig config = ReplicadorConfig.getConfigParametros(bd);
            config.TipoEnvio = tipo;
            setRestConfig(config);
        }

        @Override
        protected void TempoEspera(Integer intervaloTempo) {
            // Caps every wait at 20, in the runnable's own unit, so aguardar sees several passes
            // within its 200 polls of 50 ms. A requested interval that is already smaller is kept
            // as is.
            super.TempoEspera(Math.min(intervaloTempo, 20));
        }
    }

    @Test
    public void loopAssincronoEnviaAsAlteracoesAteSerCancelado() throws Exception {
        int produto = inserir("produto", "descricao", "Sal 1kg", "preco", 3.5);
        inserir("cadastro", "razao_social", "Bom Preco", "cnpj_cpf", "12345678000195");
        EnvioRunnable envio = new EnvioRunnable(handler, ReplicadorConfig.ReplicadorTipo.ASINCRONO);

        // The empty change log means every pending change was sent. The product was inserted with
        // a negative id, so it must now exist on the server as id 4, be re-keyed locally to 4, and
        // leave no row under the old negative id.
        envio.StartOnNewThead();
        aguardar(() -> changes().isEmpty());
        assertEquals("Sal 1kg", remoto("select descricao from produto where id = 4"));
        assertEquals("4", local("select _id from produto where descricao = 'Sal 1kg'"));
        assertTrue(local("select count(*) from produto where _id = ?", produto).equals("0"));
        // fora do modo síncrono, a fusão com o cadastro do servidor é avisada como notificação
        assertEquals(1, mensagens(ReplicadorStatusTipos.NOTIFICACAO).size());

        // The loop must stop after the flag is set and report FINALIZANDO exactly once.
        envio.setCancelar(true);
        aguardar(() -> !envio.isExecutando());
        assertFalse(envio.isExecutando());
        assertEquals(1, mensagens(ReplicadorStatusTipos.FINALIZANDO).size());
    }

    @Test
    public void aNotificacaoDaFusaoChegaNumCanalComIntentImutavel() throws Exception {
        inserir("cadastro", "razao_social", "Bom Preco", "cnpj_cpf", "12345678000195");
        NotificationManager nm = (NotificationManager) ApplicationContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        EnvioRunnable envio = new EnvioRunnable(handler, ReplicadorConfig.ReplicadorTipo.ASINCRONO);

        envio.StartOnNewThead();
        // Notification id 1 is polled until it is posted. The loop is then stopped so its thread
        // has ended before the notification is inspected.
        aguardar(() -> shadowOf(nm).getNotification(1) != null);
        envio.setCancelar(true);
        aguardar(() -> !envio.isExecutando());

        Notification notificacao = shadowOf(nm).getNotification(1);
        assertEquals(mensagens(ReplicadorStatusTipos.NOTIFICACAO).get(0),
                notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notificacao.getChannelId());
        assertNotNull(nm.getNotificationChannel(notificacao.getChannelId()));
        // The notification text must equal the NOTIFICACAO status message, the notification must
        // sit on a registered channel, and its content PendingIntent must be immutable.
        assertTrue(notificacao.contentIntent.isImmutable());
    }

    @Test
    public void emModoSincronoOLoopRecusa() {
        EnvioRunnable envio = new EnvioRunnable(handler, ReplicadorConfig.ReplicadorTipo.SINCRONO);
        // run is called on the test thread, so the loop has already returned and its messages are
        // queued by the time mensagens idles the main looper.
        envio.run();
        assertTrue(mensagens(ReplicadorStatusTipos.ERRO).contains(texto(R.string.replicacao_configurada_sincrona)));
        assertEquals(1, mensagens(ReplicadorStatusTipos.FINALIZANDO).size());
    }
}
