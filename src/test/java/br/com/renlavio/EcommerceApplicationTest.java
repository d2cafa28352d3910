package br.com.renlavio;

import static br.com.renlavio.LojaTeste.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import futura.android.application.br.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcommerceApplicationTest {

    @Test
    public void iniciaComPushInscritoNoTopicoDaLoja() throws Exception {
        EcommerceApplication app = (EcommerceApplication) RuntimeEnvironment.getApplication();
        // Firebase keeps its apps in a static map across tests: start this app's own, as at a fresh start
        FirebaseApp.clearInstancesForTest();
        app.onCreate();

        assertSame(app, EcommerceApplication.getInstance());
        assertEquals("Renlavio", ApplicationContext.get().getString(R.string.app_name));
        assertTrue(app.getResources().getBoolean(R.bool.fcm_enabled));
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());

        // subscribeToTopic queues "S!<topic>" in the Firebase topic store (the server side never answers here)
        String topico = "S!" + app.onGetEcommerceId();
        aguardar(() -> app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "").contains(topico));
    }
}
