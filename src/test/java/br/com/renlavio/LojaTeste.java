package br.com.renlavio;

import br.com.renlavio.stubs.LojaServidor;

import org.junit.rules.ExternalResource;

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
 * Test rule: starts the store replacement on a free port of 127.0.0.1 before each test and routes the
 * requests the app makes to base_url's host and port (the shipped setting) to it, so the app reads
 * base_url as it is; stops it after the test.
 */
public final class LojaTeste extends ExternalResource {

    private static final ProxySelector ORIGINAL = ProxySelector.getDefault();

    private LojaServidor mLoja;
    private String mBase;

    public LojaServidor getLoja() {
        return mLoja;
    }

    /** base_url, as the app reads it. */
    public String getBase() {
        return mBase;
    }

    @Override
    protected void before() throws IOException {
        mBase = EcommerceApplication.getInstance().getString(R.string.base_url);
        final LojaServidor loja = mLoja = LojaServidor.iniciar(0);
        final URI base = URI.create(mBase);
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

    @Override
    protected void after() {
        ProxySelector.setDefault(ORIGINAL);
        if (mLoja != null) mLoja.parar();
    }
}
