/*
 * Checks the rules MensagemView keeps for message dialogs. While an activity already shows a
 * message, further messages for it are dropped: the first dialog, its text and its OK callback
 * stay, and the dropped callbacks never run. showErrorAndFinish shows the exception message and
 * finishes the activity only once OK is pressed. Each activity gets its own dialog, owned by that
 * activity, and an activity that is finishing gets none.
 */
package futura.android.mensage.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import futura.android.application.br.TestMobileApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class MensagemViewTest {

    @Test
    public void secondMessageOfSameActivityIsDroppedAndOkCallbackRunsOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicInteger oks = new AtomicInteger();

        MensagemView.show(activity, "Primeira", MensagemView.MensageTipo.ERRO, oks::incrementAndGet);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sent while "Primeira" is showing, so no new dialog is built and the latest dialog is
        // still the first.
        MensagemView.show(activity, "Segunda", MensagemView.MensageTipo.AVISO, oks::incrementAndGet);

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Primeira", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click run before the callback count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The OK callback of the dropped message does not run, so the count is 1, not 2.
        assertEquals(1, oks.get());
    }

    @Test
    public void droppedMessagesLeaveTheVisibleDialogsCallback() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicInteger primeira = new AtomicInteger();
        AtomicInteger segunda = new AtomicInteger();

        MensagemView.show(activity, "Primeira", MensagemView.MensageTipo.ERRO, primeira::incrementAndGet);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MensagemView.show(activity, "Segunda", MensagemView.MensageTipo.AVISO, segunda::incrementAndGet);
        // The overload without a callback is dropped in the same way.
        MensagemView.show(activity, "Terceira", MensagemView.MensageTipo.AVISO);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, primeira.get());
        assertEquals(0, segunda.get());
    }

    @Test
    public void showErrorAndFinishFinishesTheActivityOnOk() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        MensagemView.showErrorAndFinish(activity, new Exception("Falhou"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Falhou", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The activity is not finished merely by showing the error; only OK finishes it.
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherActivityGetsItsOwnDialogAndAFinishingOneNone() {
        AppCompatActivity primeira = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppCompatActivity segunda = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicInteger oks = new AtomicInteger();

        MensagemView.show(primeira, "Primeira", MensagemView.MensageTipo.AVISO);
        AlertDialog dialogPrimeira = (AlertDialog) ShadowDialog.getLatestDialog();
        MensagemView.show(segunda, "Segunda", MensagemView.MensageTipo.AVISO);
        AlertDialog dialogSegunda = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogPrimeira != dialogSegunda && dialogPrimeira.isShowing() && dialogSegunda.isShowing());
        // The dialog is owned by the activity it was shown for, not by the other one.
        assertSame(segunda, dialogSegunda.getOwnerActivity());

        segunda.finish();
        // After finish() no dialog is built, the latest is still the earlier one, and the callback
        // never runs.
        MensagemView.show(segunda, "Terceira", MensagemView.MensageTipo.ERRO, oks::incrementAndGet);
        assertSame(dialogSegunda, ShadowDialog.getLatestDialog());
        assertEquals(0, oks.get());
    }
}
