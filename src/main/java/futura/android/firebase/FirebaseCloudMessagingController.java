package futura.android.firebase;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Starts the push notifications of an app: Firebase from the app's resources (google_app_id,
 * gcm_defaultSenderId, google_api_key, project_id) and the subscription to the topic of its store.
 */
public class FirebaseCloudMessagingController {

    private static final String TAG = "FCM";

    public interface FirebaseCloudMessagingEcommerceApp {
        int onGetEcommerceId();
    }

    public static <T extends Application & FirebaseCloudMessagingEcommerceApp> void init(T pApplication) {
        // Sem o FirebaseInitProvider (não iniciado) o FirebaseApp é criado aqui
        if (FirebaseApp.getApps(pApplication).isEmpty())
            FirebaseApp.initializeApp(pApplication);

        // O tópico de push de uma loja é o seu id
        String topico = String.valueOf(pApplication.onGetEcommerceId());
        FirebaseMessaging.getInstance().subscribeToTopic(topico);
        Log.i(TAG, "Inscrito no tópico " + topico);
    }
}
