/*
 * Checks that PendingActivityController packs a target activity and its extras into an intent and
 * later starts that activity from it. The first test sends the intent through a Parcel before
 * reading it back, checks the started intent's class, extras and flags, the class passed to the
 * listener, and that the data is consumed after one use. The second test feeds it a class name
 * that does not exist and one that is not an activity, and expects an exception naming the class
 * and no activity started.
 */
package futura.android.controle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import futura.android.application.br.TestMobileApp;
import futura.android.parcelable.PendingActivityData;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class PendingActivityControllerTest {

    /**
     * Empty activities: Principal is the one the intent is built for and from which starts are
     * recorded, Produto is the pending target.
     */
    public static class Principal extends Activity { }

    public static class Produto extends Activity { }

    @Test
    public void intentWithPendingDataStartsThatActivityWithTheData() throws Exception {
        Activity activity = Robolectric.buildActivity(Principal.class).setup().get();
        Bundle dados = new Bundle();
        dados.putInt("produto_id", 7);
        Intent intent = PendingActivityController.createIntentWithPendingActivityData(activity, Principal.class, Produto.class, dados);
        // through a parcel, as the intent travels in a PendingIntent
        intent = reparcel(intent);
        List<Class> classes = new ArrayList<>();

        // The listener receives the class of the activity being started; here it is collected in a
        // list.
        PendingActivityController.startPendingActivity(activity, intent, classes::add);

        Intent iniciada = shadowOf(activity).getNextStartedActivity();
        assertEquals(Produto.class.getName(), iniciada.getComponent().getClassName());
        assertEquals(7, iniciada.getIntExtra("produto_id", 0));
        // Both flags are needed together, so the pending activity replaces whatever task was
        // running.
        assertTrue((iniciada.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // clearing the task takes effect only with a new task
        assertTrue((iniciada.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(List.of(Produto.class), classes);
        // the data was taken: the same intent starts nothing again
        PendingActivityController.startPendingActivity(activity, intent, classes::add);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownOrNonActivityClassGivesTheError() {
        Activity activity = Robolectric.buildActivity(Principal.class).setup().get();
        // One name that cannot be loaded and one real class that is not an Activity; each must be
        // rejected with the same message prefix.
        for (String classe : new String[] {"br.nao.Existe", String.class.getName()}) {
            PendingActivityData dados = new PendingActivityData();
            dados.setActivity(classe);
            Intent intent = new Intent().putExtra("PENDING_ACTIVITY_DATA_EXTRA_NAME", dados);
            try {
                PendingActivityController.startPendingActivity(activity, intent, null);
                fail(classe);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Não foi possível abrir os dados da notificação.\nClasse "));
                assertTrue(e.getMessage(), e.getMessage().endsWith(classe));
            }
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Writes the intent to a Parcel and reads a copy back, as happens when it travels through a
     * PendingIntent, so the test only passes if PendingActivityData survives parcelling.
     */
    private static Intent reparcel(Intent pIntent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        pIntent.writeToParcel(parcel, 0);
        // Reading starts at the current position, which after writing is the end; rewinding to 0
        // lets createFromParcel read what was written.
        parcel.setDataPosition(0);
        Intent copia = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader the copy's extras could not rebuild PendingActivityData when
        // they are read.
        copia.setExtrasClassLoader(PendingActivityData.class.getClassLoader());
        return copia;
    }
}
