/*
 * Checks how NroSerieController registers a terminal with the licence server and when it decides a
 * send is due, using Robolectric with an App that reports PONTO_MOBILE as its system type. The
 * execute tests start a LicencaServidor on a local port and point the JVM's http proxy properties
 * at it, so the controller's plain http requests reach that server, which keeps the form fields of
 * the last request it accepted. The enviar test needs no server: it only moves the stored
 * per-client send date around the seven-day limit. servidor() must be paired with tearDown, which
 * clears the proxy properties and stops the server before the next test.
 */
package futura.android.controle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.TestMobileApp;
import futura.android.interfaces.br.InterfacesGerais;
import futura.android.stubs.LicencaServidor;
import futura.android.util.br.Criptografia;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = NroSerieControllerTest.App.class)
public class NroSerieControllerTest {

    /** The caller app that registers serial numbers: it tells its system type. */
    public static class App extends TestMobileApp implements InterfacesGerais.IOnGetSystemType {
        @Override
        public Enum<?> getCadastroControleAcessoTipo() {
            return NroSerieController.CadastroControleAcessoTipo.PONTO_MOBILE;
        }
    }

    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000; the L suffix makes the product a long,
     * so multiples such as 200 * HORA are computed in long arithmetic.
     */
    private static final long HORA = 60 * 60 * 1000L;
    /**
     * Kept so tearDown can stop the server; it stays null in tests that never call servidor(),
     * which is why tearDown checks it.
     */
    private LicencaServidor mServidor;

    /** The licence-server stand-in, reached through the JVM's proxy setting for the code's host. */
    private LicencaServidor servidor(String pSenha) throws Exception {
        mServidor = new LicencaServidor("<USERNAME>", pSenha);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port returned by iniciar(0) becomes the proxy port, so every http request made
        // through the JVM's default proxy handling goes to this server whatever host the
        // controller names.
        System.setProperty("http.proxyPort", String.valueOf(mServidor.iniciar(0)));
        return mServidor;
    }

    @After
    public void tearDown() {
        // Cleared after each test so a later test does not send its requests to a proxy whose
        // server has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (mServidor != null) mServidor.parar();
    }

    /**
     * Returns the message of the exception execute throws and fails the test if none is thrown;
     * the return after fail only satisfies the compiler, since fail always throws.
     */
    private static String executeErro(int pClienteID) {
        try {
            NroSerieController.execute(pClienteID);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("execute should fail");
        return null;
    }

    @Test
    public void execute_sendsTheTerminalJsonAndReportsTheRefusalWithoutMarkingTheSend() throws Exception {
        LicencaServidor servidor = servidor(Criptografia.criptografarMD5("<PASSWORD>"));
        // The serial the controller sends comes from ANDROID_ID: "a1b2c3" here is expected back as
        // "A1B2C3" in SERIAL.
        Settings.Secure.putString(ApplicationContext.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // 200 hours ago is past the 168-hour limit, so enviar reports a send as due before execute
        // runs.
        Date antiga = new Date(FuncoesUteis.getCurrentDate().getTime() - 200 * HORA);
        FuncoesUteis.setDateSharedPreferences("NRO_SERIE_CONTROLLER_ENVIO_DATA_12345", antiga);
        assertTrue(NroSerieController.enviar(12345));

        // The server accepts the request and answers with a refusal, which execute turns into an
        // exception with this message.
        assertEquals("Retorno inválido. (3)", executeErro(12345));

        assertEquals("12345", servidor.getUltimoEnvio().get("empresa_bl"));
        JSONObject terminal = new JSONObject(servidor.getUltimoEnvio().get("arquivo_bl"))
                .getJSONArray("SYS_CONTROLE_TERMINAL").getJSONObject(0);
        assertEquals("234000000000000000", terminal.getString("CI"));
        assertEquals(NroSerieController.CadastroControleAcessoTipo.PONTO_MOBILE.ordinal(), terminal.getInt("TIPO"));
        assertEquals("A1B2C3", terminal.getString("SERIAL"));
        assertTrue(terminal.getString("DATA_HORA_ATIVO"),
                terminal.getString("DATA_HORA_ATIVO").matches("\\d{4}\\\\\\d{2}\\\\\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
        assertEquals(new InfoUtility(null).getDeviceName(), terminal.getString("MAQUINA_NOME"));
        // The stored date is still the old one, so a refused send leaves the next enviar call free
        // to try again.
        assertEquals(antiga, FuncoesUteis.getDateSharedPreferences("NRO_SERIE_CONTROLLER_ENVIO_DATA_12345"));

        // Up to 4 digits the id is padded to 4 and followed by twelve zeros.
        executeErro(42);
        // 42 has two digits, so it becomes "0042" followed by twelve zeros, 16 characters in all.
        assertEquals("0042000000000000", new JSONObject(servidor.getUltimoEnvio().get("arquivo_bl"))
                .getJSONArray("SYS_CONTROLE_TERMINAL").getJSONObject(0).getString("CI"));
    }

    @Test
    public void execute_digestAnswerNamesTheUrlWithItsQuery() throws Exception {
        LicencaServidor servidor = servidor(Criptografia.criptografarMD5("<PASSWORD>"));

        // the server checks the digest uri against the whole request target, query included
        assertEquals("Retorno inválido. (3)", executeErro(7));
        assertEquals("7", servidor.getUltimoEnvio().get("empresa_bl"));
    }

    @Test
    public void execute_wrongPasswordDigestIsRejected() throws Exception {
        LicencaServidor servidor = servidor(Criptografia.criptografarMD5("outra senha"));

        // With a different password the digest fails, the message has no suffix, and the server
        // records no form fields.
        assertEquals("Retorno inválido.", executeErro(12345));
        assertTrue(servidor.getUltimoEnvio().isEmpty());
    }

    @Test
    public void enviar_sevenDaysSinceTheLastSendNotForIds0And1NorInDevelopment() {
        // With no stored date a send is due for client 7, while ids 0 and 1 are never sent.
        assertTrue(NroSerieController.enviar(7));
        assertFalse(NroSerieController.enviar(0));
        assertFalse(NroSerieController.enviar(1));

        Date agora = FuncoesUteis.getCurrentDate();
        // Exactly 168 hours (seven days) is not yet enough; 169 hours passes the limit.
        FuncoesUteis.setDateSharedPreferences("NRO_SERIE_CONTROLLER_ENVIO_DATA_7", new Date(agora.getTime() - 168 * HORA));
        assertFalse(NroSerieController.enviar(7));
        FuncoesUteis.setDateSharedPreferences("NRO_SERIE_CONTROLLER_ENVIO_DATA_7", new Date(agora.getTime() - 169 * HORA));
        assertTrue(NroSerieController.enviar(7));

        // Marking the app as debuggable stops the send even though the stored date is old enough.
        ApplicationContext.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(NroSerieController.enviar(7));
    }
}
