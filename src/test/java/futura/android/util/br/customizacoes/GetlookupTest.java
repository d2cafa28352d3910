/*
 * Exercises the Getlookup and GetlookupDate fields inside an AppCompatActivity at xhdpi density
 * under Robolectric. Each field is built either from the attribute set made by atributos or from
 * the context alone. When layout or touch matters, the field is attached through mostrar first.
 * The checks cover how attributes map to hint, result text and pixel text size, how many views the
 * input row holds, the switch between the filled and empty widths, and that a tap on the
 * non-focusable date text reaches the field's click listener.
 */
package futura.android.util.br.customizacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import futura.android.application.br.TestMobileApp;
import futura.android.br.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class, qualifiers = "xhdpi")
public class GetlookupTest {

    /**
     * Built in a field initializer, so JUnit's new instance per test method gives every test its
     * own activity.
     */
    private final AppCompatActivity mContext = atividade();

    /** The caller's activity under a Futura theme, where the field is shown. */
    private static AppCompatActivity atividade() {
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup(), which runs onCreate and the rest of the lifecycle, so
        // the activity is created with it.
        activity.get().setTheme(R.style.FuturaBlue);
        return activity.setup().get();
    }

    /**
     * Makes the view the activity's content and drains the main looper so pending layout work has
     * run; measured widths, box mode and touch coordinates below depend on this.
     */
    private void mostrar(View pCampo) {
        mContext.setContentView(pCampo);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only longClickEnabled varies between tests. The widths 80 and 150 are checked as dp scaled
     * by density, and the text size 18 is checked as 18 × density pixels.
     */
    private static AttributeSet atributos(boolean pLongClick) {
        return Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(R.attr.longClickEnabled, String.valueOf(pLongClick))
                .addAttribute(R.attr.widthTextInputLayoutPreenchido, "80")
                .addAttribute(R.attr.widthTextInputLayoutNaoPreenchido, "150")
                .addAttribute(R.attr.textViewText, "Nenhum cliente")
                .addAttribute(R.attr.editTextHint, "Código")
                .addAttribute(R.attr.textSizeEditText, "18")
                .build();
    }

    @Test
    public void getlookupTakesItsAttributesAndWidthFollowsTheText() {
        Getlookup lookup = new Getlookup(mContext, atributos(true));
        // At xhdpi the density is 2, so the expected values are 36 px text, 300 px empty width and
        // 160 px filled width.
        float densidade = mContext.getResources().getDisplayMetrics().density;

        assertEquals("Código", lookup.getTextInputLayout().getHint().toString());
        assertEquals("Nenhum cliente", lookup.getAutoFitTextViewText());
        assertEquals(18f * densidade, lookup.getEditText().getTextSize(), 0.01f);
        // with longClickEnabled the row holds input, result, long-click icon and lookup icon
        assertEquals(4, ((android.view.ViewGroup) lookup.getTextInputLayout().getParent()).getChildCount());
        // With no text yet, the input row uses the 150 dp "not filled" width (300 px here).
        assertEquals((int) (150 * densidade), lookup.getTextInputLayout().getLayoutParams().width);

        lookup.setEditTextText("123");
        // After text is set, recomputing the width picks the 80 dp "filled" value (160 px).
        lookup.setWidthAutoFitLayout();
        assertEquals((int) (80 * densidade), lookup.getTextInputLayout().getLayoutParams().width);
        // under the Futura theme the field has no box: its label sits above the value and its line is the only one
        mostrar(lookup);
        assertEquals(TextInputLayout.BOX_BACKGROUND_NONE, lookup.getTextInputLayout().getBoxBackgroundMode());
        // After layout, the EditText carries the same 160 px width as its row.
        assertEquals((int) (80 * densidade), lookup.getEditText().getLayoutParams().width);

        // Clearing the text and recomputing brings the width back to 150 dp (300 px), read this
        // time from the EditText.
        lookup.setEditTextText("");
        lookup.setWidthAutoFitLayout();
        assertEquals((int) (150 * densidade), lookup.getEditText().getLayoutParams().width);
    }

    @Test
    public void bothFieldsCanBeCreatedInCodeWithOnlyTheContext() {
        // Without an attribute set, the result text is empty and the input row falls back to 200
        // dp.
        Getlookup lookup = new Getlookup(mContext);
        GetlookupDate data = new GetlookupDate(mContext);

        assertEquals("", lookup.getAutoFitTextViewText());
        assertEquals((int) (200 * mContext.getResources().getDisplayMetrics().density), lookup.getTextInputLayout().getLayoutParams().width);
        // The date field's row holds two views even when it is built from the context alone.
        assertEquals(2, ((android.view.ViewGroup) data.getButton().getParent()).getChildCount());
    }

    @Test
    public void getlookupDateKeepsTheResultTextGivenToIt() {
        GetlookupDate lookup = new GetlookupDate(mContext, atributos(false));

        lookup.setAutoFitTextViewText("Vencimento");
        assertEquals("Vencimento", lookup.getAutoFitTextViewText());
    }

    @Test
    public void getlookupDateHasHintAndCalendarButOnlyTheInput() {
        // atributos(false) turns the long-click option off for this field.
        GetlookupDate lookup = new GetlookupDate(mContext, atributos(false));

        assertEquals("Código", lookup.getTextInputLayout().getHint().toString());
        // The date row holds only the input and the calendar button, and both share one parent.
        assertEquals(2, ((android.view.ViewGroup) lookup.getButton().getParent()).getChildCount());
        assertSame(lookup.getTextInputLayout().getParent(), lookup.getButton().getParent());
        // The date text cannot take focus, yet a tap on it must still reach the field's listener,
        // as checked below.
        assertEquals(false, lookup.getEditText().isFocusable());

        // a tap on the date text reaches the field
        AtomicInteger toques = new AtomicInteger();
        lookup.setOnClickListener(v -> toques.incrementAndGet());
        mostrar(lookup);
        EditText texto = lookup.getEditText();
        int[] local = new int[2];
        // Window coordinates are used because the events are sent through the decor view and must
        // pass down the real dispatch path to the centre of the text.
        texto.getLocationInWindow(local);
        long agora = SystemClock.uptimeMillis();
        for (int acao : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            mContext.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(agora, agora, acao,
                    local[0] + texto.getWidth() / 2f, local[1] + texto.getHeight() / 2f, 0));
        // View posts its click after ACTION_UP, so the looper must be drained before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // One down/up pair must produce exactly one click.
        assertEquals(1, toques.get());
    }
}
