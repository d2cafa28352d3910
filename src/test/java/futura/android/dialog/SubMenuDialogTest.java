/*
 * Checks SubMenuDialog in Brazilian Portuguese: only actions switched on with their setters are
 * visible, their captions join an article or contraction with the DialogDescricaoView's
 * expression, and a tap closes the dialog and reports the action. The show overload taking a long
 * id reports through setOnSubMenuClick, and the one taking an Object[] of values reports through
 * setOnSubMenuParamsClick.
 */
package futura.android.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import futura.android.application.br.TestMobileApp;
import futura.android.br.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class, qualifiers = "pt-rBR")
public class SubMenuDialogTest {

    private final List<Object> mCliques = new ArrayList<>();

    /**
     * A Long picks the show overload for an id and anything else is cast to Object[] for the
     * values overload; the looper is idled so the dialog is on screen before it is returned.
     */
    private Dialog mostrar(SubMenuDialog subMenu, AppCompatActivity activity, Object valor, SubMenuDialog.DialogDescricaoView view) {
        if (valor instanceof Long) subMenu.show(activity, (long) valor, view);
        else subMenu.show(activity, (Object[]) valor, view);
        shadowOf(Looper.getMainLooper()).idle();
        return subMenu.getDialog();
    }

    private static String texto(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void onlyEnabledActionsShowAndATapReportsTypeWithId() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SubMenuDialog subMenu = new SubMenuDialog();
        // Only edit and delete are switched on; every other button, and the divider beside
        // Visualizar, must end up GONE.
        subMenu.setEditar(true);
        subMenu.setExcluir(true);
        subMenu.setOnSubMenuClick((tipo, id) -> { mCliques.add(tipo); mCliques.add(id); });

        Dialog dialog = mostrar(subMenu, activity, 42L, SubMenuDialog.DialogDescricaoView.VENDA);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.SubMenu_btnEditar).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.SubMenu_btnExcluir).getVisibility());
        for (int id : new int[] {R.id.SubMenu_btnVisualizar, R.id.divider_visualizar, R.id.SubMenu_btnCancelar,
                R.id.SubMenu_btnImprimir, R.id.SubMenu_btnBaixar, R.id.SubMenu_btnCancelarBaixa})
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        // the contraction (true) or the article (false), then the expression
        assertEquals("Alterar os dados da venda", texto(dialog, R.id.SubMenu_tvEditarDesc));
        assertEquals("Excluir a venda", texto(dialog, R.id.SubMenu_tvExcluirDesc));

        dialog.findViewById(R.id.SubMenu_btnExcluir).performClick();

        // The tap also closes the dialog, not just reports the action.
        assertFalse(dialog.isShowing());
        // The listener gets the action type and the same id 42 passed to show.
        assertEquals(List.of(SubMenuDialog.SubMenuTipo.EXCLUIR, 42L), mCliques);
    }

    @Test
    public void valuesShownAreReportedWithTheTappedType() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SubMenuDialog subMenu = new SubMenuDialog();
        subMenu.setImprimir(true);
        Object[] valores = {7, "Pedido"};
        subMenu.setOnSubMenuParamsClick((tipo, v) -> { mCliques.add(tipo); mCliques.add(v); });

        Dialog dialog = mostrar(subMenu, activity, valores, SubMenuDialog.DialogDescricaoView.CLIENTE);
        assertEquals("Imprimir os dados do cliente", texto(dialog, R.id.SubMenu_tvImprimirDesc));
        dialog.findViewById(R.id.SubMenu_btnImprimir).performClick();

        assertEquals(SubMenuDialog.SubMenuTipo.IMPRIMIR, mCliques.get(0));
        // The array is compared element by element; the listener receives the values 7 and
        // "Pedido" that were shown.
        assertArrayEquals(valores, (Object[]) mCliques.get(1));
    }
}
