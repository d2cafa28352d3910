package futura.android.util.br.customizacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import futura.android.application.br.TestMobileApp;
import futura.android.br.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class, qualifiers = "xhdpi")
public class GetlookupTest {

    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.FuturaBlue);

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
        float densidade = mContext.getResources().getDisplayMetrics().density;

        assertEquals("Código", lookup.getTextInputLayout().getHint().toString());
        assertEquals("Nenhum cliente", lookup.getAutoFitTextViewText());
        assertEquals(18f * densidade, lookup.getEditText().getTextSize(), 0.01f);
        // with longClickEnabled the row holds input, result, long-click icon and lookup icon
        assertEquals(4, ((android.view.ViewGroup) lookup.getTextInputLayout().getParent()).getChildCount());
        assertEquals((int) (150 * densidade), lookup.getTextInputLayout().getLayoutParams().width);

        lookup.setEditTextText("123");
        lookup.setWidthAutoFitLayout();
        assertEquals((int) (80 * densidade), lookup.getTextInputLayout().getLayoutParams().width);
        assertEquals((int) (80 * densidade), lookup.getEditText().getLayoutParams().width);

        lookup.setEditTextText("");
        lookup.setWidthAutoFitLayout();
        assertEquals((int) (150 * densidade), lookup.getEditText().getLayoutParams().width);
    }

    @Test
    public void getlookupDateHasHintAndCalendarButOnlyTheInput() {
        GetlookupDate lookup = new GetlookupDate(mContext, atributos(false));

        assertEquals("Código", lookup.getTextInputLayout().getHint().toString());
        assertEquals(2, ((android.view.ViewGroup) lookup.getButton().getParent()).getChildCount());
        assertSame(lookup.getTextInputLayout().getParent(), lookup.getButton().getParent());
        assertEquals(false, lookup.getEditText().isFocusable());
    }
}
