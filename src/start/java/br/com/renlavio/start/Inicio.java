/*
 * Runs the app once, outside any test suite, to show what it displays against the local store
 * replacement. main hands its screenshot path to the test through a system property, then runs the
 * class through JUnitCore so that the Robolectric runner and its screen qualifiers apply. iniciar
 * starts the stub server, builds MainActivity and uses esperar to pump the main looper until the
 * WebView has loaded a URL and the side menu has items. It then prints the screen's state, draws
 * the decor view into a PNG and switches to the categories tab. The finally block stops the server
 * on every path.
 */
package br.com.renlavio.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.R;
import br.com.renlavio.activity.MainActivity;
import br.com.renlavio.stubs.LojaServidor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: starts the store replacement on base_url's port, then runs the app under
 * Robolectric (the host: EcommerceApplication from the manifest, then MainActivity), waits for its
 * API calls, prints what the screen shows and saves a screenshot (args[0], a PNG file).
 * Run with: mvn -B -P start test-compile exec:exec (the store replacement listens on base_url's port, 8280)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Inicio {

    /**
     * Exits with 0 only when every test passed, otherwise with 1 after each failure's trace has
     * been printed on stderr.
     */
    public static void main(String[] args) {
        // a system property: the run below happens in Robolectric's own class loader
        System.setProperty("renlavio.screenshot", args.length > 0 ? args[0] : "screenshot.png");
        // JUnitCore honours @RunWith, so the test runs under Robolectric at 360x640 dp and xhdpi,
        // with native graphics.
        Result result = JUnitCore.runClasses(Inicio.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void iniciar() throws Exception {
        // Read from the running application's resources, so the stub listens on exactly the host
        // and port the app will call.
        String baseUrl = EcommerceApplication.getInstance().getString(R.string.base_url);
        LojaServidor loja = LojaServidor.iniciar(baseUrl);
        try {
            // setup() takes the activity through create, start and resume, so its views exist and
            // its first requests have begun.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = activity.findViewById(R.id.ActivityMain_webView);
            Menu menuLateral = ((NavigationView) activity.findViewById(R.id.ActivityMain_navigationView)).getMenu();
            // esperar gives up after 20 s without failing, so the lines below print whatever state
            // had been reached by then.
            esperar(() -> shadowOf(webView).getLastLoadedUrl() != null && menuLateral.size() > 0);

            System.out.println("Loja: " + loja.getBaseUrl());
            System.out.println("URL carregada: " + shadowOf(webView).getLastLoadedUrl());
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            View titulo = activity.getSupportActionBar().getCustomView();
            // A custom title view, when it is a TextView, takes precedence over the toolbar's own
            // title.
            System.out.println("Título: " + (titulo instanceof TextView ? ((TextView) titulo).getText() : toolbar.getTitle())
                    + " (menu da toolbar com " + toolbar.getMenu().size() + " item(ns))");
            BottomNavigationView inferior = activity.findViewById(R.id.ActivityMain_bottomNavigation);
            System.out.println("Item inferior: " + inferior.getMenu().findItem(inferior.getSelectedItemId()).getTitle());
            StringBuilder menu = new StringBuilder();
            for (int i = 0; i < menuLateral.size(); i++) menu.append(i > 0 ? ", " : "").append(menuLateral.getItem(i).getTitle());
            System.out.println("Menu lateral: " + menu);

            View decor = activity.getWindow().getDecorView();
            // Read back here because main set it from outside Robolectric's class loader.
            String screenshot = System.getProperty("renlavio.screenshot", "screenshot.png");
            // Sized to the laid-out decor view, e.g. 720 pixels wide for 360 dp at xhdpi's density
            // of 2.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");

            // As categorias aparecem pelo item inferior Categorias
            inferior.setSelectedItemId(R.id.menu_categorias);
            // Selecting the item above shows the categories list; each adapter item is printed
            // through its toString.
            ListView categorias = activity.findViewById(R.id.ActivityMain_lvCategorias);
            StringBuilder nomes = new StringBuilder();
            for (int i = 0; i < categorias.getAdapter().getCount(); i++) nomes.append(i > 0 ? ", " : "").append(categorias.getAdapter().getItem(i));
            System.out.println("Categorias: " + nomes);
        } finally {
            loja.parar();
        }
    }

    /**
     * Checks the condition, runs the tasks queued on the main looper and sleeps 20 ms so that
     * background threads can progress, for 20 s at most.
     */
    private static void esperar(java.util.function.BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs the callbacks queued just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
