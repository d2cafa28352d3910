/*
 * Robolectric tests that pass a push message through EcommerceFirebaseMessagingServiceImpl and
 * then tap the notification it posts. notificar creates the service, checks that exactly one
 * notification comes out with the title, auto-cancel and a MainActivity target, and returns the
 * intent the tap would start. abrir launches MainActivity with that intent and follows it to a
 * second MainActivity if the first one finishes. The tests check that each click action opens its
 * page, and that missing or bad data opens the app with no pending data.
 */
package br.com.renlavio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.LojaTeste;
import br.com.renlavio.R;
import br.com.renlavio.activity.MainActivity;
import br.com.renlavio.core.model.Route;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import futura.android.controle.PendingActivityController;

/** A push message through EcommerceFirebaseMessagingServiceImpl: its notification, and the tap that opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EcommerceFirebaseMessagingServiceImplTest {

    @Rule
    public final LojaTeste mLoja = new LojaTeste();

    /** Sends the message (key, value pairs) and returns the intent the posted notification starts. */
    private static Intent notificar(String... pDados) {
        NotificationManager nm = (NotificationManager) EcommerceApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared so that the count of one refers only to this message.
        nm.cancelAll();
        RemoteMessage.Builder mensagem = new RemoteMessage.Builder("loja@gcm.googleapis.com").addData("title", "Loja");
        // pDados holds key and value pairs in turn, so its length must be even.
        for (int i = 0; i < pDados.length; i += 2) mensagem.addData(pDados[i], pDados[i + 1]);
        // onMessageReceived is called directly on a created service, with the title "Loja" always
        // added.
        Robolectric.buildService(EcommerceFirebaseMessagingServiceImpl.class).create().get().onMessageReceived(mensagem.build());

        List<Notification> notificacoes = shadowOf(nm).getAllNotifications();
        assertEquals(1, notificacoes.size());
        Notification notificacao = notificacoes.get(0);
        assertEquals("Loja", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notificacao.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The shadow of the content PendingIntent gives the Intent it was built from, which is
        // what a tap would start.
        Intent toque = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        return toque;
    }

    /** Taps the notification: MainActivity hands over to the pending MainActivity, which loads the page. */
    private static String abrir(Intent pToque) throws InterruptedException {
        MainActivity primeira = Robolectric.buildActivity(MainActivity.class, pToque).setup().get();
        MainActivity a = primeira;
        // A MainActivity that finishes at once has handed over to another one, which is built from
        // the intent it started.
        if (primeira.isFinishing())
            a = Robolectric.buildActivity(MainActivity.class, shadowOf(primeira).getNextStartedActivity()).setup().get();
        WebView web = a.findViewById(R.id.ActivityMain_webView);
        LojaTeste.aguardar(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void acaoDeCliqueAbreSuaPaginaNaMainActivity() throws Exception {
        // Product 42 opens the encoded product route with product_id=42. The promotion case below
        // is written in lowercase and still maps to the special route with order_promotion_id.
        assertEquals(mLoja.getBase() + "?route=product%2Fproduct&product_id=42",
                abrir(notificar("click_action", "CLICK_ACTION_OPEN_PRODUTO", "produto_id", "42")));
        assertEquals(mLoja.getBase() + "?route=product%2Fspecial&order_promotion_id=7",
                abrir(notificar("click_action", "click_action_open_promocao", "promocao_id", "7")));
        String link = mLoja.getBase() + "?route=information/information&information_id=4";
        // An open-link action loads the given URL exactly as sent, and open-app loads the home
        // page.
        assertEquals(link, abrir(notificar("click_action", "CLICK_ACTION_OPEN_LINK", "android_link", link)));
        assertEquals(Route.COMMON_HOME.buildUrl(), abrir(notificar("click_action", "CLICK_ACTION_OPEN_APP")));
    }

    @Test
    public void semAcaoAcaoDesconhecidaOuIdInvalidoAbremOAppSemDadosPendentes() {
        // The three cases are: no action, an unknown action, and a product id that is not a
        // number.
        for (Intent toque : new Intent[]{notificar(), notificar("click_action", "ABRIR_OUTRA_COISA"),
                notificar("click_action", "CLICK_ACTION_OPEN_PRODUTO", "produto_id", "quarenta")}) {
            assertNull(PendingActivityController.popPendingActivityData(toque));
            // Each of them still sets FLAG_ACTIVITY_CLEAR_TOP.
            assertTrue((toque.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }
}
