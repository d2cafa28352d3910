package br.com.renlavio;

import br.com.renlavio.stubs.LojaServidor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the store replacement on a free port of 127.0.0.1 and routes the requests the
 * app makes to base_url's host and port (the shipped setting) to it, so the app reads base_url as it is.
 */
public final class LojaTeste {

    private static final ProxySelector ORIGINAL = ProxySelector.getDefault();

    public static LojaServidor iniciar(String pBaseUrl) throws IOException {
        final LojaServidor loja = LojaServidor.iniciar(0);
        final URI base = URI.create(pBaseUrl);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (base.getHost().equals(uri.getHost()) && base.getPort() == uri.getPort())
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", loja.getPorta())));
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return loja;
    }

    /** Runs the main looper until pCondicao holds (AsyncTask work runs on real threads), 5 s at most. */
    public static void aguardar(BooleanSupplier pCondicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 5000;
        while (!pCondicao.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("tempo esgotado", pCondicao.getAsBoolean());
    }

    public static void parar(LojaServidor pLoja) {
        ProxySelector.setDefault(ORIGINAL);
        if (pLoja != null) pLoja.parar();
    }
}
