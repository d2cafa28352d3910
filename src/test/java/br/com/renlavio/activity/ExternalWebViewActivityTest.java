/*
 * Checks ExternalWebViewActivity under Robolectric: each test opens it through its own execute
 * method, then drives its WebView client, toolbar, back press, download listener or permission
 * answer. The helpers share the setup: abrir builds the activity from the intent execute produced,
 * and resultado checks that it finished with RESULT_OK and decodes the URL it returned.
 * baixarBoleto starts a download and returns the permission request, so that each test answers it
 * differently.
 */
package br.com.renlavio.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import br.com.renlavio.R;
import br.com.renlavio.core.model.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewActivityTest {

    private static final String URL_EXTERNA = "https://tco.yapay.com.br/pagamento/boleto?id=123";
    /**
     * A page on the app's own store host; the test expects the activity to hand it back to the
     * app.
     */
    private static final String URL_INTERNA = "http://127.0.0.1:8280/index.php?route=checkout/success";

    private ExternalWebViewActivity abrir(String pUrl) {
        Activity chamador = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the intent instead of starting it, so the activity below receives
        // exactly the extras and request code 7 that execute set.
        ExternalWebViewActivity.execute(chamador, 7, pUrl);
        Intent intent = shadowOf(chamador).getNextStartedActivity();
        return Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity pActivity) {
        return pActivity.findViewById(R.id.ActivityExtWebView_webView);
    }

    private static String resultado(Activity pActivity) {
        assertTrue(pActivity.isFinishing());
        assertEquals(RESULT_OK, shadowOf(pActivity).getResultCode());
        // Decodes through the activity's own helper, so these tests never depend on the result
        // extra's key.
        return ExternalWebViewActivity.getUrlFromResultIntent(shadowOf(pActivity).getResultIntent());
    }

    @Test
    public void carregaAUrlEVoltaAoAppNumaUrlInterna() {
        ExternalWebViewActivity activity = abrir(URL_EXTERNA);
        assertEquals(URL_EXTERNA, shadowOf(webView(activity)).getLastLoadedUrl());

        // false means the WebView loads the page itself: another page of the payment site and a
        // tel: link both leave the activity open.
        assertFalse(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "https://www.yapay.com.br/outra"));
        assertFalse(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "tel:08001234567"));
        assertFalse(activity.isFinishing());

        // true means the activity takes over the internal URL and finishes with that URL as its
        // result.
        assertTrue(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), URL_INTERNA));
        assertEquals(URL_INTERNA, resultado(activity));
    }

    @Test
    public void fecharEVoltarDaoAUrlDaConta() {
        ExternalWebViewActivity activity = abrir(URL_EXTERNA);
        // the close button is the toolbar's navigation button
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation (close) button is the toolbar's ImageButton child, so every such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // Closing and pressing back both finish with the account page's URL.
        assertEquals(Route.ACCOUNT_ACCOUNT.buildUrl(), resultado(activity));

        activity = abrir(URL_EXTERNA);
        activity.onBackPressed();
        assertEquals(Route.ACCOUNT_ACCOUNT.buildUrl(), resultado(activity));
    }

    private static ShadowActivity.PermissionsRequest baixarBoleto(ExternalWebViewActivity pActivity) {
        // An empty content disposition means the server gives no file name, so the activity must
        // choose one itself.
        shadowOf(webView(pActivity)).getDownloadListener()
                .onDownloadStart(URL_EXTERNA, "Mozilla", "", "application/pdf", 1000);
        ShadowActivity.PermissionsRequest pedido = shadowOf(pActivity).getLastRequestedPermission();
        // Before downloading, the activity asks for write permission on external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
        return pedido;
    }

    @Test
    public void boletoDoYapaySemNomeBaixaComoBoletoComAPermissao() {
        ExternalWebViewActivity activity = abrir(URL_EXTERNA);
        ShadowActivity.PermissionsRequest pedido = baixarBoleto(activity);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = null;
        // The test cannot know the id the manager gave the request, so ids 0 to 9 are tried in
        // turn.
        for (long id = 0; request == null && id < 10; id++) request = shadowOf(manager).getRequest(id);
        assertEquals(URL_EXTERNA, shadowOf(request).getUri().toString());
        // e.g. boleto_1234567890123.pdf; with no name from the server, the file is named boleto_
        // followed by 13 or 14 digits.
        assertTrue(shadowOf(request).getDestination().getLastPathSegment().matches("boleto_\\d{13,14}\\.pdf"));
        // Once the download is queued, the activity returns the user to the account page.
        assertEquals(Route.ACCOUNT_ACCOUNT.buildUrl(), resultado(activity));
    }

    @Test
    public void permissaoRecusadaCancelaODownload() {
        ExternalWebViewActivity activity = abrir(URL_EXTERNA);
        ShadowActivity.PermissionsRequest pedido = baixarBoleto(activity);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The toast is posted to the main looper, so the looper must run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Operação cancelada pelo usuário.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // After a refusal the activity stays open, so the user can try again.
        assertFalse(activity.isFinishing());
    }
}
