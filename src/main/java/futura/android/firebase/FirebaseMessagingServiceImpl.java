/*
 * Turns each incoming Firebase message into a local notification. The click action, title and body
 * come from the notification payload when there is one, otherwise from the data keys. The subclass
 * maps the click action to an intent, falling back to its main activity, and may change that
 * intent before it is wrapped for the notification tap.
 */
package futura.android.firebase;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import java.util.Map;

/**
 * Serviço base das mensagens do Firebase: cada mensagem recebida vira uma notificação cujo toque
 * abre a intent da ação de clique (ou a activity principal).
 */
public abstract class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    private static final String KEY_CLICK_ACTION = "click_action";
    private static final String KEY_TITLE = "title";
    private static final String KEY_BODY = "body";

    public abstract Intent onGetClickActionIntent(String clickAction, Map<String, String> data);

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract void beforeCreatePendingIntent(Intent intent);

    public Intent getMainActivityIntent() {
        return new Intent(this, getMainActivityClass());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // With a notification payload that has no click action, the data key click_action is still
        // used.
        String clickAction = notification != null && notification.getClickAction() != null
                ? notification.getClickAction() : data.get(KEY_CLICK_ACTION);
        // Unlike the click action, title and body do not fall back to the data keys when a
        // notification payload exists, even if its fields are null.
        String title = notification != null ? notification.getTitle() : data.get(KEY_TITLE);
        String body = notification != null ? notification.getBody() : data.get(KEY_BODY);

        // Returning null from the subclass, or having no click action, opens the main activity.
        Intent intent = clickAction == null ? null : onGetClickActionIntent(clickAction, data);
        if (intent == null)
            intent = getMainActivityIntent();

        // Runs for the fallback main-activity intent too.
        beforeCreatePendingIntent(intent);
        showNotification(title, body, intent);
    }

    private void showNotification(String title, String body, Intent intent) {
        NotificationManager manager = FuncoesUteis.getNotificationManager(this);

        // Milliseconds cut to an int. Messages arriving in different milliseconds get separate
        // notifications instead of replacing each other, and the same id goes to the
        // pending-intent helper.
        int id = (int) System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FuncoesUteis.CANAL_NOTIFICACOES)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(FuncoesUteis.getNotificacaoPendingIntent(this, id, intent));

        manager.notify(id, builder.build());
    }
}
