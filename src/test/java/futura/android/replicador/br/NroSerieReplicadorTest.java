/*
 * Checks that a replicator's connection test also registers the serial number with the licence
 * server, here as REP_MOBILE. Base exposes ReplicadorBase's Conectar with the REST settings read
 * from the local parametros table. The test gives local and server data the same client id, 12,
 * points the http proxy at a local LicencaServidor, and expects the connection to succeed while
 * the server's refusal is reported only as an INFORMACAO status message.
 */
package futura.android.replicador.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import futura.android.br.R;
import futura.android.controle.NroSerieController;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.replicador.br.base.ReplicadorBase;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;
import futura.android.stubs.LicencaServidor;
import futura.android.util.br.Criptografia;

@Config(application = NroSerieReplicadorTest.App.class)
public class NroSerieReplicadorTest extends ReplicadorTesteBase {

    /** A replicating caller app that also registers its serial number. */
    public static class App extends ReplicadorTesteApp implements InterfacesGerais.IOnGetSystemType {
        @Override
        public Enum<?> getCadastroControleAcessoTipo() {
            return NroSerieController.CadastroControleAcessoTipo.REP_MOBILE;
        }
    }

    static class Base extends ReplicadorBase {
        Base(Handler handler) {
            super(handler);
            // The REST settings are loaded from the local database before Conectar, which uses
            // them.
            setRestConfig(ReplicadorConfig.getConfigParametros(bd));
        }

        boolean conectar() {
            return Conectar();
        }
    }

    private LicencaServidor licenca;

    @After
    public void pararLicenca() {
        // Clears the proxy and stops the licence server so later tests are not routed to it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        licenca.parar();
    }

    @Test
    public void conexaoTestadaEnviaONumeroDeSerieERelataARecusaComoInformacao() throws Exception {
        ContentValues v = new ContentValues();
        // Client 12 is written both to the local parametros table and to the server's usuario
        // table, so the id the licence server receives comes from this value.
        v.put("servidor_id_cliente", 12);
        bd.update("parametros", v, null, null);
        // The server's connection is locked while it is changed, so the update does not interleave
        // with other work on that connection.
        synchronized (servidor.getConexao()) {
            servidor.getConexao().createStatement().execute("update usuario set cliente_id = 12");
        }
        licenca = new LicencaServidor("<USERNAME>", Criptografia.criptografarMD5("<PASSWORD>"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(licenca.iniciar(0)));

        // The connection succeeds even though the licence server will refuse the serial number.
        assertTrue(new Base(handler).conectar());
        // The code waits 5 s after a failed send before it reports it.
        aguardar(() -> !mensagens(ReplicadorStatusTipos.INFORMACAO).isEmpty());

        assertEquals("12", licenca.getUltimoEnvio().get("empresa_bl"));
        // The refusal message is prefixed with the NroDeSerie string in brackets, which ties the
        // information message to the serial-number step.
        assertEquals("[" + texto(R.string.NroDeSerie) + "] Retorno inválido. (3)", mensagens(ReplicadorStatusTipos.INFORMACAO).get(0));
    }
}
