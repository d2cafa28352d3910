/*
 * Robolectric tests of BaseDados' ORM calls on Cliente: ORMSave inserting and then updating, and
 * ORMPopular from an id, from SQL with arguments, from a cursor and from a TJSONObject, followed
 * by ORMDelete. They also check how each ORMField rule shapes the stored text and which states the
 * entity passes through.
 */
package futura.android.basedados.br;

import static futura.android.basedados.br.sistema.BaseCadastro.BaseCadastroState.BROWSING;
import static futura.android.basedados.br.sistema.BaseCadastro.BaseCadastroState.LOADING;
import static futura.android.basedados.br.sistema.BaseCadastro.BaseCadastroState.SAVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.embarcadero.javaandroid.TJSONNull;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = TesteMobileApp.class)
public class ORMTest {
    private BaseDados bd;

    @Before
    public void abrir() {
        bd = BaseDados.getInstance(RuntimeEnvironment.getApplication(), new TesteConstantes());
    }

    @After
    public void fechar() {
        bd.beforeDeleteDb(TesteConstantes.NOME);
    }

    @Test
    public void saveInsertsThenUpdatesAndPopulatesFromIdSqlAndCursorThenDeletes() throws Exception {
        Cliente ana = new Cliente("ana", "Doc", 42);
        // GregorianCalendar months start at 0, so this is 3 February 2001.
        ana.setNascimento(new GregorianCalendar(2001, 1, 3).getTime());
        bd.ORMSave(ana);
        int id = ana.getId();
        // The first save of an object with no id inserts it under a negative id and moves it
        // through SAVING to BROWSING.
        assertTrue(id < 0);
        assertEquals(List.of(SAVING, BROWSING), ana.estados);

        ana.setNome("ana maria");
        bd.ORMSave(ana);
        // Saving again keeps that id and updates the row, so it is still the largest _id in the
        // table.
        assertEquals(Integer.valueOf(id), ana.getId());
        assertEquals(Integer.valueOf(id), bd.getMax("cliente"));

        Cliente porId = new Cliente();
        // Populating by id loads the stored, upper-cased name and the same date, passing through
        // LOADING to BROWSING.
        assertTrue(bd.ORMPopular(id, porId));
        assertEquals("ANA MARIA", porId.getNome());
        assertEquals(ana.getNascimento(), porId.getNascimento());
        assertEquals(List.of(LOADING, BROWSING), porId.estados);

        Cliente porSql = new Cliente();
        assertTrue(bd.ORMPopular("select * from cliente where codigo = ?", new String[]{"42"}, porSql));
        assertEquals(Integer.valueOf(id), porSql.getId());
        // A query with no row returns false and clears the object: text becomes "" and dates
        // become new Date(0).
        assertFalse(bd.ORMPopular("select * from cliente where codigo = ?", new String[]{"43"}, porSql));
        assertEquals("", porSql.getNome());
        assertEquals(new Date(0), porSql.getNascimento());

        Cliente porCursor = new Cliente();
        // The entity is filled from the cursor's current row, ana's, whose ativo was never set and
        // reads as false.
        bd.ORMPopular(bd.select("cliente", null, null, null, null, null, null), porCursor);
        assertEquals("Doc", porCursor.getDocumento());
        assertFalse(porCursor.getAtivo());

        bd.ORMDelete(ana);
        assertFalse(bd.isExists("cliente", id));
    }

    @Test
    public void stringRulesAndDatesAsStored() throws Exception {
        Cliente cliente = new Cliente("  joao da silva  ", " Doc.1 ", 1);
        cliente.setNascimento(new GregorianCalendar(1999, 11, 31).getTime());
        cliente.setAtivo(true);
        bd.ORMSave(cliente);

        Cursor linha = bd.select("select nome, documento, codigo_integracao, nascimento, ativo from cliente", null);
        // nome is trimmed, upper-cased and cut to its Tamanho of 10.
        assertEquals("JOAO DA SI", linha.getString(0));
        assertEquals(" Doc.1 ", linha.getString(1));
        // codigo_integracao was never set, yet after the save it holds a parseable UUID.
        assertNotNull(UUID.fromString(linha.getString(2)));
        // December is month 11 in the calendar but is stored as 12.
        assertEquals("1999\\12\\31", linha.getString(3));
        assertEquals("S", linha.getString(4));
        linha.close();
    }

    @Test
    public void populateFromJsonMapsIdToTheKeyAndKeepsNumbers() throws Exception {
        // Keys are upper-case column names, with ID standing for the primary key _id.
        TJSONObject json = new TJSONObject()
                .addPairs("ID", new TJSONNumber(77))
                .addPairs("NOME", new TJSONString("ZECA"))
                .addPairs("DOCUMENTO", new TJSONNull())
                .addPairs("CODIGO", new TJSONNumber(5))
                .addPairs("LIMITE", new TJSONNumber(4.39))
                .addPairs("CODIGO_INTEGRACAO", new TJSONString("abc"))
                .addPairs("NASCIMENTO", new TJSONString("2020\\05\\17"))
                .addPairs("ATIVO", new TJSONString("S"));
        Cliente cliente = new Cliente();
        bd.ORMPopular(json, cliente);
        assertEquals(Integer.valueOf(77), cliente.getId());
        assertEquals("ZECA", cliente.getNome());
        // A JSON null leaves documento null, unlike the empty text a failed SQL populate gives.
        assertEquals(null, cliente.getDocumento());
        assertEquals(Integer.valueOf(5), cliente.getCodigo());
        // 4.39 reaches the Float field intact, and the date text parses to 17 May 2020, which is
        // month 4 in the calendar.
        assertEquals(4.39f, cliente.getLimite(), 0f);
        assertEquals(new GregorianCalendar(2020, 4, 17).getTime(), cliente.getNascimento());
        assertTrue(cliente.getAtivo());
    }
}
