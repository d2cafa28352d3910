/*
 * Robolectric tests of the BaseDadosUtil filter builders against three cliente rows, reading back
 * the matching _id values in order. Two rows share the name D'AVILA and codigo 2 but differ in
 * ativo, and BRUNO has codigo 7.
 */
package futura.android.basedados.br;

import static futura.android.basedados.br.BaseDadosTest.valores;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import futura.android.basedados.br.BaseDadosUtil.FiltroIntegerTipo;
import futura.android.basedados.br.BaseDadosUtil.FiltroStringTipo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TesteMobileApp.class)
public class BaseDadosUtilTest {
    private BaseDados bd;

    @Before
    public void abrir() {
        bd = BaseDados.getInstance(RuntimeEnvironment.getApplication(), new TesteConstantes());
        bd.insert("cliente", valores("_id", 1, "nome", "D'AVILA", "codigo", 2, "ativo", "S"));
        bd.insert("cliente", valores("_id", 2, "nome", "D'AVILA", "codigo", 2, "ativo", "N"));
        bd.insert("cliente", valores("_id", 3, "nome", "BRUNO", "codigo", 7, "ativo", "S"));
    }

    @After
    public void fechar() {
        bd.beforeDeleteDb(TesteConstantes.NOME);
    }

    /**
     * A table select returns a cursor on its first row whether or not it has rows, so the loop
     * tests isAfterLast before each read.
     */
    private List<Integer> ids(String filtro) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = bd.select("cliente", new String[]{"_id"}, filtro, null, null, null, "_id");
        while (!c.isAfterLast()) {
            ids.add(c.getInt(0));
            c.moveToNext();
        }
        c.close();
        return ids;
    }

    @Test
    public void filtersQuoteValuesAndKeepOrGroupsTogether() {
        // The value, with a quote and in lower case, still finds D'AVILA, and the "ativo = 'S'"
        // base filter drops row 2.
        assertEquals(List.of(1), ids(BaseDadosUtil.SetFiltroString("nome", "ativo = 'S'", "d'avi", FiltroStringTipo.CONTENDO)));
        // With an empty base filter only the name condition remains, so both D'AVILA rows match.
        assertEquals(List.of(1, 2), ids(BaseDadosUtil.SetFiltroString("nome", "", "D'AVILA", FiltroStringTipo.IGUAL)));
        assertEquals(List.of(3), ids(BaseDadosUtil.SetFiltroInteger("codigo", null, 7, FiltroIntegerTipo.IGUAL)));

        // the quick search: kinds joined with "or", then added to the caller's filter with "and"
        String rapida = BaseDadosUtil.SetFiltro("nome like '%?%' ", "", true);
        // Passing true joins the two kinds with or into one group, each keeping a ? for the typed
        // text.
        rapida = BaseDadosUtil.SetFiltro("cast ( codigo as varchar) = '?' ", rapida, true);
        // With 2 the codigo kind matches rows 1 and 2, and the ativo condition removes row 2, so
        // the and applies to the whole or group.
        assertEquals(List.of(1), ids(BaseDadosUtil.SetFiltro(rapida.replace("?", "2"), "ativo = 'S'")));
        // RUN only hits the name kind, through BRUNO.
        assertEquals(List.of(3), ids(BaseDadosUtil.SetFiltro(rapida.replace("?", "RUN"), "ativo = 'S'")));
    }
}
