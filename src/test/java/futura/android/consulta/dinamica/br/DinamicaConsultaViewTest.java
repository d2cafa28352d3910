/*
 * Robolectric tests of the DinamicaConsultaView search dialog over three cliente rows.
 * abrirConsulta opens it for a View whose id is 1234, with Nome, Código and CNPJ/CPF filters and a
 * callback that appends the chosen value and the sender's id to resultados. pesquisar picks a
 * filter kind in the spinner, types the text, presses search and reads nome from each listed row.
 * DinamicaConsultaView is one shared instance, so fechar closes it after each test, and it keeps
 * the last filter kind between openings.
 */
package futura.android.consulta.dinamica.br;

import static futura.android.basedados.br.BaseDadosTest.valores;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.TesteConstantes;
import futura.android.basedados.br.TesteMobileApp;
import futura.android.br.R;
import futura.android.consulta.dinamica.br.ConsultaFiltro.FiltroTipo;
import futura.android.consulta.dinamica.br.ConsultaParametro.ResultadoTipo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TesteMobileApp.class)
public class DinamicaConsultaViewTest {
    private BaseDados bd;
    private Activity activity;
    private View sender;
    /**
     * A flat list of value and sender id pairs, one pair per pick.
     */
    private final List<Object> resultados = new ArrayList<Object>();

    @Before
    public void abrir() {
        bd = BaseDados.getInstance(RuntimeEnvironment.getApplication(), new TesteConstantes());
        // The codes 42 and 420 and the punctuated documentos let the searches tell whole codes
        // from partial ones and bare digits from formatted text.
        bd.insert("cliente", valores("_id", 1, "nome", "ANA PAULA", "codigo", 42, "documento", "111.444.777-35"));
        bd.insert("cliente", valores("_id", 2, "nome", "BRUNO", "codigo", 7, "documento", "11.222.333/0001-81"));
        bd.insert("cliente", valores("_id", 3, "nome", "CARLA ANA", "codigo", 420, "documento", "529.982.247-25"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sender = new View(activity);
        // The id the callback must report back along with the value.
        sender.setId(1234);
    }

    @After
    public void fechar() {
        DinamicaConsultaView.getInstance().fechar(activity);
        bd.beforeDeleteDb(TesteConstantes.NOME);
    }

    private Dialog abrirConsulta(ResultadoTipo tipo, String campo) {
        // A table query on cliente that returns the column named by campo, typed by tipo, and
        // lists codigo and nome in the item layout's two text views.
        return abrirConsulta(new ConsultaParametro("Clientes", "cliente", null, null, null, "_id",
                new String[]{"_id", "nome", "codigo", "documento"}, new String[]{"codigo", "nome"}, campo, tipo,
                R.layout.dinamica_consulta_item,
                new int[]{R.id.ConsultaDinamicaItem_tvCodigo, R.id.ConsultaDinamicaItem_tvDescricao}));
    }

    private Dialog abrirConsulta(ConsultaParametro parametro) {
        ConsultaFiltro[] filtros = {new ConsultaFiltro("Nome", "nome", FiltroTipo.TEXTO),
                new ConsultaFiltro("Código", "codigo", FiltroTipo.INTEIRO),
                new ConsultaFiltro("CNPJ/CPF", "documento", FiltroTipo.CNPJ_CPF)};
        DinamicaConsultaView.getInstance().Show(sender, activity, parametro, filtros,
                (valor, id) -> { resultados.add(valor); resultados.add(id); });
        // Runs the main looper's pending work so the dialog is set up before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private List<String> pesquisar(Dialog dialog, int tipo, int campo, String texto) {
        ((Spinner) dialog.findViewById(R.id.ConsultaDinamica_spTipo)).setSelection(tipo);
        // Idles so the selection's listener has run before the text goes in, since the CNPJ/CPF
        // kind uses a different edit field.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(campo)).setText(texto);
        dialog.findViewById(R.id.ConsultaDinamica_btnPesquisar).performClick();
        ListView lista = dialog.findViewById(R.id.ConsultaDinamica_listResultado);
        List<String> nomes = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each adapter item is the cursor moved to that row.
            android.database.Cursor c = (android.database.Cursor) lista.getAdapter().getItem(i);
            nomes.add(c.getString(c.getColumnIndexOrThrow("nome")));
        }
        return nomes;
    }

    @Test
    public void eachFilterKindFindsItsRowsAndATapReturnsTheResultField() {
        Dialog dialog = abrirConsulta(ResultadoTipo.TEXTO, "nome");
        assertEquals(List.of("ANA PAULA", "CARLA ANA"), pesquisar(dialog, 0, R.id.ConsultaDinamica_edConsulta, "ana"));
        // 42 finds ANA PAULA but not CARLA ANA, whose code is 420, so codes match whole.
        assertEquals(List.of("ANA PAULA"), pesquisar(dialog, 0, R.id.ConsultaDinamica_edConsulta, "42"));
        // BRUNO is found even though his documento is stored with dots, a slash and a dash.
        assertEquals(List.of("BRUNO"), pesquisar(dialog, 0, R.id.ConsultaDinamica_edConsulta, "11222"));
        assertEquals(List.of("CARLA ANA"), pesquisar(dialog, 1, R.id.ConsultaDinamica_edConsulta, "carla"));
        assertEquals(List.of("BRUNO"), pesquisar(dialog, 2, R.id.ConsultaDinamica_edConsulta, "7"));
        // Typed as bare digits in its own field, the CPF finds the row stored as 111.444.777-35.
        assertEquals(List.of("ANA PAULA"), pesquisar(dialog, 3, R.id.ConsultaDinamica_edCnpjCPF, "11144477735"));

        ListView lista = dialog.findViewById(R.id.ConsultaDinamica_listResultado);
        // Picking the first row returns its nome, the result field, and the sender id 1234, then
        // closes the dialog.
        lista.performItemClick(null, 0, 1);
        assertEquals(List.of("ANA PAULA", 1234), resultados);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void overTheCallersSqlTheTypedFilterNarrowsItsRows() {
        // Here the rows come from the caller's SQL with its argument, codigo > 10, so BRUNO, with
        // code 7, never shows.
        Dialog dialog = abrirConsulta(new ConsultaParametro("Clientes", "select * from cliente where codigo > ? order by _id",
                new String[]{"10"}, new String[]{"codigo", "nome"}, "nome", ResultadoTipo.TEXTO,
                R.layout.dinamica_consulta_item,
                new int[]{R.id.ConsultaDinamicaItem_tvCodigo, R.id.ConsultaDinamicaItem_tvDescricao}));
        // An empty name filter keeps the SQL's rows in its _id order, and typed text narrows
        // within them.
        assertEquals(List.of("ANA PAULA", "CARLA ANA"), pesquisar(dialog, 1, R.id.ConsultaDinamica_edConsulta, ""));
        assertEquals(List.of("CARLA ANA"), pesquisar(dialog, 1, R.id.ConsultaDinamica_edConsulta, "carla"));
        assertEquals(List.of("ANA PAULA"), pesquisar(dialog, 0, R.id.ConsultaDinamica_edConsulta, "42"));
    }

    @Test
    public void integerResultAndTheLastFilterKindIsRemembered() {
        Dialog dialog = abrirConsulta(ResultadoTipo.INTEIRO, "codigo");
        assertEquals(List.of("BRUNO"), pesquisar(dialog, 2, R.id.ConsultaDinamica_edConsulta, "7"));
        ((ListView) dialog.findViewById(R.id.ConsultaDinamica_listResultado)).performItemClick(null, 0, 2);
        assertEquals(List.of(7, 1234), resultados);

        Dialog outra = abrirConsulta(ResultadoTipo.INTEIRO, "codigo");
        // A new opening starts on the Código kind chosen before.
        assertEquals(2, ((Spinner) outra.findViewById(R.id.ConsultaDinamica_spTipo)).getSelectedItemPosition());
    }
}
