/*
 * Exercises EnumSelectorDialog with OrdemLista, whose two constants show as "Alfabética" and "Por
 * sequência". The single-choice test checks the initially checked row, that a tap reports the
 * constant, and that an optional dialog adds a leading row that reports null. The multi-choice
 * test checks that confirming with nothing checked shows a toast and keeps the dialog open, and
 * the last test that the negative button reports a cancel.
 */
package futura.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import futura.android.application.br.TestMobileApp;
import futura.android.geral.Tipos.OrdemLista;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class EnumSelectorDialogTest {

    private AppCompatActivity mActivity;
    private final List<Object> mEscolhas = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Records the chosen constant, "nenhum" when the listener gets null, and "cancelado" on
     * cancel, so the tests can compare one list.
     */
    private EnumSelectorDialog.OnSingleChoiceSelectionListener single() {
        return new EnumSelectorDialog.OnSingleChoiceSelectionListener() {
            public void onItemSelected(Enum pEnum) { mEscolhas.add(pEnum == null ? "nenhum" : pEnum); }
            public void onCancel() { mEscolhas.add("cancelado"); }
        };
    }

    /**
     * Idles the main looper so the dialog is shown, then checks that its rows read the given texts
     * in order and returns the list for tapping.
     */
    private ListView abertaComItens(String... textos) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView lista = dialog.getListView();
        assertEquals(textos.length, lista.getCount());
        for (int i = 0; i < textos.length; i++) assertEquals(textos[i], lista.getItemAtPosition(i).toString());
        return lista;
    }

    @Test
    public void singleChoiceWithAndWithoutTheOptionalRow() {
        new EnumSelectorDialog<>(mActivity, "Ordem", OrdemLista.class)
                .openSingleChoiceSelection(OrdemLista.POR_SEQUENCIA, single());
        ListView lista = abertaComItens("Alfabética", "Por sequência");
        // The value passed in, POR_SEQUENCIA, is checked at row 1.
        assertEquals(1, lista.getCheckedItemPosition());
        // A single tap is enough to report ALFABETICA; no button press follows.
        shadowOf(lista).performItemClick(0);

        // With the extra text and setOpcional(true) the dialog gets a first row, "Todas", which
        // shifts the constants down one row.
        EnumSelectorDialog<OrdemLista> opcional = new EnumSelectorDialog<>(mActivity, "Ordem", "Todas", OrdemLista.class);
        opcional.setOpcional(true);
        opcional.openSingleChoiceSelection(null, single());
        shadowOf(abertaComItens("Todas", "Alfabética", "Por sequência")).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(OrdemLista.ALFABETICA, "nenhum"), mEscolhas);
    }

    @Test
    public void multiChoiceNeedsAnOptionUnlessOptional() {
        EnumSelectorDialog<OrdemLista> dialogo = new EnumSelectorDialog<>(mActivity, "Ordens", OrdemLista.class);
        dialogo.openMultiChoiceSelection(Collections.singletonList(OrdemLista.ALFABETICA),
                new EnumSelectorDialog.OnMultiChoiceSelectionListener() {
                    // The list is copied so the recorded value is fixed at the moment of the call.
                    public void onItemsSelected(List<? extends Enum> list) { mEscolhas.add(new ArrayList<>(list)); }
                    public void onCancel() { mEscolhas.add("cancelado"); }
                });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lista = abertaComItens("Alfabética", "Por sequência");

        // Row 0 starts checked because ALFABETICA was passed in, so this tap unchecks it and
        // leaves nothing selected.
        shadowOf(lista).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Selecione uma opção.", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the toast, so the user can still pick an option.
        assertTrue(dialog.isShowing());

        // Row 1 alone is now checked, so confirming reports just POR_SEQUENCIA and closes the
        // dialog.
        shadowOf(lista).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of(List.of(OrdemLista.POR_SEQUENCIA)), mEscolhas);
    }

    @Test
    public void cancelIsReported() {
        new EnumSelectorDialog<>(mActivity, "Ordem", OrdemLista.class).openSingleChoiceSelection(null, single());
        abertaComItens("Alfabética", "Por sequência");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelado"), mEscolhas);
    }
}
