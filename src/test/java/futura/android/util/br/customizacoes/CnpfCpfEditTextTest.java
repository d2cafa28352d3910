/*
 * Checks under Robolectric that CnpfCpfEditText formats its digits as typed. A partial value stays
 * unchanged, eleven digits take the CPF mask, and more digits switch to the CNPJ mask.
 */
package futura.android.util.br.customizacoes;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import futura.android.application.br.TestMobileApp;
import futura.android.br.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class CnpfCpfEditTextTest {

    @Test
    public void digitsTakeTheMaskOfACpfOrACnpj() {
        CnpfCpfEditText campo = new CnpfCpfEditText(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.FuturaBlue), null);

        campo.setText("123.456");
        assertEquals("123.456", campo.getText().toString());
        campo.setText("12345678909");
        assertEquals("123.456.789-09", campo.getText().toString());
        // Appending "12" to the formatted CPF gives 13 digits, which the field regroups under the
        // CNPJ mask.
        campo.getText().append("12");
        assertEquals("12.345.678/9091-2", campo.getText().toString());
        // Once the 14 CNPJ digits are in place, the trailing "x99" does not appear in the text.
        campo.setText("11.222.333/0001-81x99");
        assertEquals("11.222.333/0001-81", campo.getText().toString());
    }
}
