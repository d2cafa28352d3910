/*
 * Tests of ECommerceAPI and its methods against the store stub. The session is opened with the
 * access key, which sets the session cookie, and the category, side menu, custom link and customer
 * methods are then run on it. Other tests check how GET carries parameters, that reading cookies
 * releases files, that trustSSLCertificate still checks the host, and what error a wrong key
 * gives. executar turns the listener callbacks into a return value, and most tests run their
 * methods through it one after another.
 */
package br.com.renlavio.core.api;

import static br.com.renlavio.LojaTeste.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.LojaTeste;
import br.com.renlavio.core.model.Category;
import br.com.renlavio.core.model.CostumerLogged;
import br.com.renlavio.core.model.MenuLateral;
import br.com.renlavio.stubs.LojaServidor;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECommerceAPITest {

    /**
     * getLoja exposes the stub server, whose getUltimaRequisicao lets tests inspect the last
     * request.
     */
    @Rule
    public final LojaTeste mLoja = new LojaTeste();

    /** Runs one API method and gives what reached the listener: the method, or the exception. */
    private Object executar(ECommerceAPI.APIMethod pMetodo) throws Exception {
        // The result holds whatever reached the listener first: the same APIMethod object on
        // success, or the Exception on error. Callers cast it, and because the method object is
        // the one passed in, they can also read its fields afterwards.
        AtomicReference<Object> resultado = new AtomicReference<>();
        ECommerceAPI.getInstance().executeMethod(pMetodo, new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                resultado.set(pAPIMethod);
            }

            @Override
            public void onErro(Exception e) {
                resultado.set(e);
            }
        });
        // The test waits until either callback has set the holder.
        aguardar(() -> resultado.get() != null);
        return resultado.get();
    }

    private Object login(String pChave) throws Exception {
        ECommerceAPIMethods.LoginAPIMethod login = new ECommerceAPIMethods.LoginAPIMethod();
        login.setChaveAcesso(pChave);
        return executar(login);
    }

    @Test
    public void sessaoComChaveAcessoDaCategoriasMenuLinksECliente() throws Exception {
        // The key is the API's own, so this login must succeed and mark the API as logged in.
        assertTrue(login(ECommerceAPI.getInstance().getChaveAcesso()) instanceof ECommerceAPIMethods.LoginAPIMethod);
        assertTrue(ECommerceAPI.getInstance().isLoggedIn());
        String cookie = ECommerceCookieManager.getCookies();
        assertTrue(cookie, cookie.startsWith(LojaServidor.COOKIE_SESSAO + "="));

        // the cookie sent after: the store knows the session (a new one would refuse the API)
        ECommerceAPIMethods.CategoryAPIMethod categorias =
                (ECommerceAPIMethods.CategoryAPIMethod) executar(new ECommerceAPIMethods.CategoryAPIMethod());
        // The category tree has three levels: Roupas holds Camisetas and Calças, and Camisetas
        // holds two third-level entries. Calças has none.
        Category roupas = categorias.getCategories().get(0);
        assertEquals("Roupas", roupas.getName());
        assertEquals("Camisetas", roupas.getSubCategories().get(0).getName());
        assertEquals("Manga longa", roupas.getSubCategories().get(0).getThridCategories().get(1).getName());
        assertFalse(roupas.getSubCategories().get(1).hasThridCategories());

        ECommerceAPIMethods.MenuLateralAPIMethod menu =
                (ECommerceAPIMethods.MenuLateralAPIMethod) executar(new ECommerceAPIMethods.MenuLateralAPIMethod());
        assertEquals(MenuLateral.MenuTipo.CARRINHO, menu.getMenuItens().get(0).getMenuTipo());
        assertEquals(MenuLateral.MenuTipo.DESTAQUES, menu.getMenuItens().get(1).getMenuTipo());
        // The last side menu item belongs to the INFORMACOES group.
        MenuLateral info = menu.getMenuItens().get(menu.getMenuItens().size() - 1);
        assertEquals(MenuLateral.GrupoTipo.INFORMACOES, info.getGrupoTipo());
        assertEquals("Trocas e devoluções", info.getTitulo());

        // getInfo fills mCustomLinks asynchronously, so the test waits until the list is not
        // empty.
        EcommerceApplication.getInstance().getInfo();
        aguardar(() -> !EcommerceApplication.getInstance().mCustomLinks.isEmpty());
        assertEquals("Sobre nós", EcommerceApplication.getInstance().mCustomLinks.get(0).getTitulo());
        assertTrue(EcommerceApplication.getInstance().mCustomLinks.get(0).getLink().endsWith("information_id=4"));

        // One method object is run three times, and each run replaces its customer. It is null
        // before the customer login, filled after it, and null again after logout.
        ECommerceAPIMethods.CustomerLoggedAPIMethod logado = new ECommerceAPIMethods.CustomerLoggedAPIMethod();
        executar(logado);
        assertNull(logado.getCostumer());
        executar(new ECommerceAPIMethods.CustomerLogginAPIMethod(
                new ECommerceAPIMethods.CustomerLogginAPIMethod.LoginInfo("maria@exemplo.com.br", "senha123")));
        // the password goes in the body, not in the URL
        assertFalse(mLoja.getLoja().getUltimaRequisicao(), mLoja.getLoja().getUltimaRequisicao().contains("senha123"));
        executar(logado);
        CostumerLogged cliente = logado.getCostumer();
        assertEquals("Maria Silva", cliente.getNome());
        assertEquals("maria@exemplo.com.br", cliente.getEmail());

        executar(new ECommerceAPIMethods.CustomerLoggoutAPIMethod());
        executar(logado);
        assertNull(logado.getCostumer());
    }

    @Test
    public void metodoGetLevaOsParametrosSoNaUrl() throws Exception {
        ECommerceAPIMethods.LoginAPIMethod login = new ECommerceAPIMethods.LoginAPIMethod();
        login.setChaveAcesso(ECommerceAPI.getInstance().getChaveAcesso());
        // With GET the parameters are appended to the URL after the route as "&name=value".
        login.setRequestMethod("GET");
        assertTrue(executar(login) instanceof ECommerceAPIMethods.LoginAPIMethod);
        String requisicao = mLoja.getLoja().getUltimaRequisicao();
        assertTrue(requisicao, requisicao.startsWith("GET ") && requisicao.contains("&chave_acesso="));

        // no parameters: the URL ends at the route
        ECommerceAPIMethods.CustomerLoggedAPIMethod logado = new ECommerceAPIMethods.CustomerLoggedAPIMethod();
        logado.setRequestMethod("GET");
        executar(logado);
        requisicao = mLoja.getLoja().getUltimaRequisicao();
        // A GET with no parameters puts nothing after the route, so the request line reads
        // "customerlogged HTTP/".
        assertTrue(requisicao, requisicao.startsWith("GET ") && requisicao.contains("customerlogged HTTP/"));
    }

    @Test
    public void lerOsCookiesFechaOArquivo() throws Exception {
        login(ECommerceAPI.getInstance().getChaveAcesso());
        // The entries under /proc/self/fd are this process's open file descriptors. Fifty cookie
        // reads must raise the count by fewer than 10, so each read releases its file.
        int abertos = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            assertTrue(ECommerceCookieManager.getCookies().startsWith(LojaServidor.COOKIE_SESSAO + "="));
        assertTrue(new File("/proc/self/fd").list().length < abertos + 10);
    }

    @Test
    public void confiarNoSslAindaConfereOHostDoCertificado() throws Exception {
        // trustSSLCertificate changes HttpsURLConnection's process-wide defaults, so both are
        // saved here and restored in finally for the other tests.
        HostnameVerifier verificador = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory fabrica = HttpsURLConnection.getDefaultSSLSocketFactory();
        Method confiar = ECommerceAPI.class.getDeclaredMethod("trustSSLCertificate");
        confiar.setAccessible(true);
        // a session whose certificate names another host (a CA of the platform's store)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // The first issuer in the platform's default trust store serves as a certificate that does
        // not name 127.0.0.1.
        Certificate[] outroHost = {((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0]};
        // The proxy session answers getPeerCertificates with that certificate and returns null for
        // every other method.
        SSLSession sessao = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, metodo, args) -> metodo.getName().equals("getPeerCertificates") ? outroHost : null);
        try {
            confiar.invoke(ECommerceAPI.getInstance());
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", sessao));
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(verificador);
            HttpsURLConnection.setDefaultSSLSocketFactory(fabrica);
        }
    }

    @Test
    public void chaveErradaDaOErroDaLoja() throws Exception {
        Object resultado = login("chave-errada");
        // The store's rejection reaches onErro, and its message carries the store's text and code,
        // (1).
        assertEquals("Erro: Chave de acesso inválida (1)", ((Exception) resultado).getMessage());
    }
}
