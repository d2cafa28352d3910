/*
 * A Robolectric test that uses the library the way a calling app would. ExemploApp points
 * MobileApp at ExemploConstantes, which describes a one-table database. The test then saves three
 * Produto objects through BaseDados.ORMSave and prints the pending-record count. Next it opens the
 * DinamicaConsultaView search dialog over the produto table, types a term, presses search, prints
 * the rows the list shows, and clicks the first row. The steps must run in order: the main looper
 * is idled after Show so that queued main-thread work has run before ShadowDialog is asked for the
 * latest dialog.
 */
package futura.android.exemplo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.br.R;
import futura.android.consulta.dinamica.br.ConsultaFiltro;
import futura.android.consulta.dinamica.br.ConsultaParametro;
import futura.android.consulta.dinamica.br.DinamicaConsultaView;
import futura.android.interfaces.br.InterfacesGerais;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library as a caller uses it: an app with its own database, products saved through the ORM,
 * and the search dialog opened over them. Run with: mvn -B test -Pexemplo
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExemploBaseDados.ExemploApp.class)
public class ExemploBaseDados {

    /** The caller's database: one log table, produto. */
    public static class ExemploConstantes extends BaseDadosConstantes {
        @Override public String getBdNome() { return "exemplo.db"; }
        @Override public int getBdVersao() { return 1; }
        @Override protected String[] getTabelas() {
            return new String[]{"create table produto (_id integer primary key, descricao text, preco real, log integer)"};
        }
        /**
         * Pairs with getTabelas: it drops the same single table that getTabelas creates.
         */
        @Override protected String[] getTabelasDelete() { return new String[]{"drop table if exists produto"}; }
        /**
         * Lists produto by name; the create statement above gives that table a log column.
         */
        @Override protected String[] getTabelasLog() { return new String[]{"produto"}; }
    }

    /** The caller's application. */
    public static class ExemploApp extends MobileApp {
        @Override public int getThemes() { return R.style.FuturaTeal; }
        @Override public boolean getUtilizaDataBase() { return true; }
        /**
         * Builds a new ExemploConstantes on every call, so the database description lives only in
         * that class and holds no state.
         */
        @Override public BaseDadosConstantes getBaseDadosConstante() { return new ExemploConstantes(); }
        @Override public InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo() { return InterfacesGerais.ReplicadorClasseTipo.PADRAO; }
        @Override public int getSistemaID() { return 1; }
    }

    /**
     * TableName has to name a table created in ExemploConstantes.getTabelas, here produto.
     */
    @ORMTable(TableName = "produto")
    public static class Produto {
        /**
         * id is the only PrimaryKey field, and the constructor leaves it null; the test reads it
         * through getId after ORMSave.
         */
        @ORMField(FieldName = "_id", Tipo = BaseDadosFieldTipo.INTEGER, PrimaryKey = true)
        private Integer id;
        /**
         * Tamanho 40 is set on the ORM field only; the create statement declares descricao as
         * plain text with no length.
         */
        @ORMField(FieldName = "descricao", Tipo = BaseDadosFieldTipo.STRING, Tamanho = 40)
        private String descricao;
        @ORMField(FieldName = "preco", Tipo = BaseDadosFieldTipo.FLOAT)
        private Float preco;

        /**
         * preco is the primitive float here and is boxed into the Float field.
         */
        public Produto(String descricao, float preco) { this.descricao = descricao; this.preco = preco; }
        public Integer getId() { return id; }
        public void setId(Integer id) { this.id = id; }
        public String getDescricao() { return descricao; }
        public Float getPreco() { return preco; }
    }

    @Test
    public void exemplo() throws Exception {
        // Both arguments come from the MobileApp instance, which the @Config annotation makes an
        // ExemploApp, so bd works on exemplo.db.
        BaseDados bd = BaseDados.getInstance(MobileApp.getInstance(), MobileApp.getInstance().getBaseDadosConstante());
        // Each row is {descricao, preco}; the float literals are boxed to Float inside Object[],
        // so the (Float) cast below succeeds and is then unboxed for the constructor.
        for (Object[] p : new Object[][]{{"Café torrado 500 g", 18.9f}, {"Açúcar cristal 1 kg", 4.5f}, {"Café solúvel 100 g", 12.0f}}) {
            Produto produto = new Produto((String) p[0], (Float) p[1]);
            bd.ORMSave(produto);
            // Prints whatever getId returns once ORMSave has run, next to the description.
            System.out.println("Salvo: " + produto.getId() + " " + produto.getDescricao());
        }
        System.out.println("Alterações a replicar: " + bd.getRegistrosPendentes());

        // A bare Activity is built and taken through its lifecycle so that the dialog has a host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The loop at the end reads each row cursor's column 1 as text and column 2 as a float, in
        // the order _id, descricao, preco given in the first column array.
        ConsultaParametro parametro = new ConsultaParametro("Produtos", "produto", "", null, null, "descricao",
                new String[]{"_id", "descricao", "preco"}, new String[]{"_id", "descricao"}, "descricao",
                ConsultaParametro.ResultadoTipo.TEXTO, R.layout.dinamica_consulta_item,
                new int[]{R.id.ConsultaDinamicaItem_tvCodigo, R.id.ConsultaDinamicaItem_tvDescricao});
        // A single text filter, labelled Descrição, on the descricao column.
        ConsultaFiltro[] filtros = {new ConsultaFiltro("Descrição", "descricao", ConsultaFiltro.FiltroTipo.TEXTO)};
        // The first argument is null; the lambda prints the value it receives.
        DinamicaConsultaView.getInstance().Show(null, activity, parametro, filtros,
                (valor, id) -> System.out.println("Escolhido: " + valor));
        // Runs everything queued on the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ConsultaDinamica_edConsulta)).setText("café");
        // The search term is typed into the EditText first, so the click searches with "café".
        dialog.findViewById(R.id.ConsultaDinamica_btnPesquisar).performClick();
        ListView lista = dialog.findViewById(R.id.ConsultaDinamica_listResultado);
        System.out.println("Pesquisa \"café\": " + lista.getAdapter().getCount() + " produto(s)");
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each adapter item is a Cursor row, and getString(1) and getFloat(2) read from it.
            Cursor linha = (Cursor) lista.getAdapter().getItem(i);
            System.out.println("  " + linha.getString(1) + "  R$ " + linha.getFloat(2));
        }
        // Clicks position 0 with id 0 and no item view; this needs at least one result row.
        lista.performItemClick(null, 0, 0);
    }
}
