/*
 * Checks that enum labels come from string resources and that ClassificacaoGramatical picks the
 * article or contraction matching the gender an expression has in the current language.
 * RuntimeEnvironment.setQualifiers switches the resource locale inside a test, so the same
 * expression gives "o" in Portuguese and "a" in Spanish; the boolean asks for the contraction
 * ("da", "do") instead of the bare article.
 */
package futura.android.geral;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import futura.android.application.br.TestMobileApp;
import futura.android.geral.ClassificacaoGramatical.Expressao;
import futura.android.mensage.br.MensagemView;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class LabelsTest {

    @Test
    public void enumsGiveTheirStrings() {
        assertEquals("Lista escolar", Tipos.TipoLista.LISTA_ESCOLAR.toString());
        assertEquals("Aviso", MensagemView.MensageTipo.AVISO.toString());
        assertEquals("endereço de entrega", Expressao.ENDERECO_DE_ENTREGA.toString());
    }

    @Test
    public void articleFollowsTheGenderOfTheLanguage() {
        RuntimeEnvironment.setQualifiers("pt-rBR");
        assertEquals("o", ClassificacaoGramatical.getPrefixoSingular(Expressao.ENDERECO_DE_ENTREGA, false));
        assertEquals("da", ClassificacaoGramatical.getPrefixoSingular(Expressao.VENDA, true));

        RuntimeEnvironment.setQualifiers("es-rES");
        assertEquals("a", ClassificacaoGramatical.getPrefixoSingular(Expressao.ENDERECO_DE_ENTREGA, false));
        assertEquals("do", ClassificacaoGramatical.getPrefixoSingular(Expressao.CLIENTE, true));

        // any other language is masculine
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("o", ClassificacaoGramatical.getPrefixoSingular(Expressao.VENDA, false));
    }
}
