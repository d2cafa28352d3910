/*
 * Robolectric tests of DataConsultaView's date dialog under the caller's Futura theme. The dialog
 * takes the accent of the theme set on the activity, a positive click passes the chosen date to
 * the callback, and back cancels so that no date is passed. The theme lives in the static
 * TestMobileApp.sTema, which a test may change and tearDown restores.
 */
package futura.android.consulta.dinamica.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import futura.android.application.br.TestMobileApp;
import futura.android.br.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class DataConsultaViewTest {

    /**
     * Collects each date the dialog delivers through the callback.
     */
    private final List<Date> mDatas = new ArrayList<>();

    @After
    public void tearDown() {
        // sTema is static and outlives the test, so it goes back to FuturaBlue for the next one.
        TestMobileApp.sTema = R.style.FuturaBlue;
    }

    private DatePickerDialog abrir() {
        // the caller's activity under its Futura theme
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        activity.get().setTheme(TestMobileApp.sTema);
        // Opens on 15 January 2024, since DatePicker months count from 0, and takes back the
        // dialog it showed as the latest one.
        new DataConsultaView().Show(activity.setup().get(), 2024, 0, 15, mDatas::add);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickerUsesTheAppThemeAndDeliversThePickedDate() {
        TestMobileApp.sTema = R.style.FuturaTeal;
        DatePickerDialog dialog = abrir();
        TypedValue acento = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, acento, true);
        // The dialog's own context resolves colorAccent to FuturaTeal's accent, so the activity's
        // theme reached it.
        assertEquals(Color.parseColor("#009688"), acento.data);
        // both buttons show their text in the accent on the dialog's background
        assertEquals(acento.data, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(acento.data, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());

        // Month 1 is February; the 29th is valid because 2024 is a leap year.
        dialog.updateDate(2024, 1, 29);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        // The deprecated Date constructor counts years from 1900, so 124, 1, 29 is 29 February
        // 2024.
        assertEquals(List.of(new Date(124, 1, 29)), mDatas);
    }

    @Test
    public void backCancels() {
        DatePickerDialog dialog = abrir();
        assertTrue(dialog.isShowing());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Clicking positive after back still delivers nothing.
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(mDatas.isEmpty());
    }
}
