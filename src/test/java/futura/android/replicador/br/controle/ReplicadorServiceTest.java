/*
 * Runs ReplicadorService through Robolectric's ServiceController. iniciar creates the service,
 * shortens the receive interval through reflection, starts it, and obtains its interface from the
 * binder. The tests check that the receive loop pulls server rows into the local database and
 * follows new settings until stopped, that both status logs report a missing configuration, and
 * that an unreachable server with no network posts a notification.
 */
package futura.android.replicador.br.controle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import datasnap.ServidorDataSnap;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.replicador.br.ReplicadorTesteBase;
import futura.android.replicador.br.base.ReplicadorReceber;

public class ReplicadorServiceTest extends ReplicadorTesteBase {

    private ReplicadorServiceInterface iniciar(ServiceController<ReplicadorService> controller) throws Exception {
        // create builds ReceberRpl, so the field can only be changed after it. It is set before
        // startCommand so the first pass already uses the 100 value.
        controller.create();
        // the wait between receive passes kept short for the test
        Field intervalo = ReplicadorReceber.class.getDeclaredField("IntervaloRecebimento");
        intervalo.setAccessible(true);
        intervalo.setInt(controller.get().ReceberRpl, 100);
        controller.startCommand(0, 1);
        return ((ReplicadorService.ReplicadorBinder) controller.get().onBind(new Intent())).getInterface();
    }

    @Test
    public void servicoRecebeOsRegistrosDoServidorEParaAsThreads() throws Exception {
        ServiceController<ReplicadorService> controller = Robolectric.buildService(ReplicadorService.class);
        ReplicadorServiceInterface servico = iniciar(controller);

        // Waits for the server's three products to arrive locally. The change table staying empty
        // shows that received rows are not queued to be sent back.
        aguardar(() -> "3".equals(local("select count(*) from produto")));
        assertEquals("Cafe 500g", local("select descricao from produto where _id = 3"));
        assertEquals("0", local("select count(*) from change"));
        aguardar(() -> servico.getReceberStatus().size() >= 3);
        assertEquals(ReplicadorStatus.ReplicadorStatusTipos.INICIANDO, servico.getReceberStatus().get(0).Status);
        // The first receive status must be INICIANDO, and the third must carry the
        // received-records message formatted with 7.
        assertEquals(texto(R.string.replicador_registros_recebidos, 7), servico.getReceberStatus().get(2).Mensagem);

        // new settings through the binder: the next pass reaches the other server
        ServidorDataSnap outro = new ServidorDataSnap(0);
        try {
            outro.getConexao().createStatement().executeUpdate("update produto set descricao = 'Cafe 1kg' where id = 3");
            configurar("vendedor", "senha123", outro.getPorta());
            servico.AtualizarConfiguracoes();
            aguardar(() -> "Cafe 1kg".equals(local("select descricao from produto where _id = 3")));
            assertEquals("Cafe 1kg", local("select descricao from produto where _id = 3"));
        } finally {
            // The second server is stopped in finally so its port is released even when the wait
            // or an assertion fails.
            outro.parar();
        }

        // After stop, the receive loop must end, and its last status must be FINALIZANDO.
        servico.stop();
        aguardar(() -> !controller.get().ReceberRpl.isExecutando());
        assertFalse(controller.get().ReceberRpl.isExecutando());
        assertEquals(ReplicadorStatus.ReplicadorStatusTipos.FINALIZANDO,
                servico.getReceberStatus().get(servico.getReceberStatus().size() - 1).Status);
    }

    @Test
    public void semConfiguracaoOsDoisLogsDizemReplicacaoNaoConfigurada() throws Exception {
        // With no parametros row, the first status in both the receive log and the send log must
        // be replicacao_nao_configurada. mensagens is called only to idle the main looper.
        bd.delete("parametros", null, null);
        ReplicadorServiceInterface servico = iniciar(Robolectric.buildService(ReplicadorService.class));
        mensagens(ReplicadorStatus.ReplicadorStatusTipos.ERRO);
        assertEquals(texto(R.string.replicacao_nao_configurada), servico.getReceberStatus().get(0).Mensagem);
        assertEquals(texto(R.string.replicacao_nao_configurada), servico.getEnvioStatus().get(0).Mensagem);
    }

    @Test
    public void semRedeEServidorInalcancavelAvisaNaNotificacao() throws Exception {
        int porta;
        // Nothing listens on the released port. With notificacao_sem_rede set to "S" and no active
        // network, notification id 1 must show the SemConexao text on a registered channel with an
        // immutable intent, and the second receive status must be DESCONECTADO.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        configurar("vendedor", "senha123", porta);
        ContentValues v = new ContentValues();
        v.put("notificacao_sem_rede", "S");
        bd.update("parametros", v, null, null);
        Context ctx = ApplicationContext.get();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        ServiceController<ReplicadorService> controller = Robolectric.buildService(ReplicadorService.class);
        ReplicadorServiceInterface servico = iniciar(controller);
        aguardar(() -> shadowOf(nm).getNotification(1) != null);
        servico.stop();
        aguardar(() -> !controller.get().ReceberRpl.isExecutando());

        assertEquals(texto(R.string.SemConexao),
                shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(nm).getNotification(1).getChannelId());
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(1).getChannelId()));
        assertTrue(shadowOf(nm).getNotification(1).contentIntent.isImmutable());
        assertEquals(ReplicadorStatus.ReplicadorStatusTipos.DESCONECTADO, servico.getReceberStatus().get(1).Status);
    }
}
