/*
 * Tests ResultHandlerActivity.start, which launches an intent for a result from a context that is
 * not an activity. start launches ResultHandlerActivity carrying the request, that activity
 * launches the inner intent, and the inner result reaches the listener as a code and the result
 * Intent before the activity finishes. The second test recreates the activity while it waits,
 * expecting no second launch and the result still delivered.
 */
package futura.android.util.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import futura.android.application.br.TestMobileApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class ResultHandlerActivityTest {

    @Test
    public void resultOfAnIntentStartedFromAPlainContextReachesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        Intent escolher = new Intent(Intent.ACTION_PICK);
        List<Object> resultados = new ArrayList<>();

        // The listener records the result code and the "escolha" extra, so the final list shows
        // both arrived.
        ResultHandlerActivity.start(app, escolher, (codigo, dados) -> { resultados.add(codigo); resultados.add(dados.getStringExtra("escolha")); });

        // Robolectric records the launch instead of performing it. Building the activity from that
        // recorded intent and calling setup is what makes it launch the inner ACTION_PICK intent.
        Intent iniciada = shadowOf(app).getNextStartedActivity();
        ResultHandlerActivity activity = Robolectric.buildActivity(ResultHandlerActivity.class, iniciada).setup().get();
        Intent pedida = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pedida.getAction());

        // The result is delivered for the recorded request. Idling runs anything posted to the
        // main looper before the checks.
        shadowOf(activity).receiveResult(pedida, Activity.RESULT_OK, new Intent().putExtra("escolha", "B"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(List.of(Activity.RESULT_OK, "B"), resultados);
    }

    @Test
    public void recreatedWhileWaitingItDoesNotStartTheIntentAgain() {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> resultados = new ArrayList<>();

        ResultHandlerActivity.start(app, new Intent(Intent.ACTION_PICK), (codigo, dados) -> resultados.add(codigo));

        Intent iniciada = shadowOf(app).getNextStartedActivity();
        // Starting an activity from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((iniciada.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<ResultHandlerActivity> controller = Robolectric.buildActivity(ResultHandlerActivity.class, iniciada).setup();
        Intent pedida = shadowOf(controller.get()).getNextStartedActivity();
        // a rotation while the picker is open
        controller.recreate();
        // The recreated instance must not launch the picker again, yet a result for the original
        // request must still reach the listener. The listener adds only the code, so the null data
        // is never read.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(controller.get()).receiveResult(pedida, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Activity.RESULT_CANCELED), resultados);
    }
}
