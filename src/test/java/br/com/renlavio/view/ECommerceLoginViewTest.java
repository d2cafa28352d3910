/*
 * Robolectric tests of the ECommerceLoginView screen, opened with an AppToolbar action. loginApi
 * first opens the API session with the access key, for the tests that send credentials or need the
 * custom links. The tests cover a correct login, a wrong password, empty or malformed fields, the
 * forgotten-password, register and custom links, and the back button. Each closing path is read
 * through resultado, which requires the screen to be finishing with RESULT_OK and returns its
 * result intent.
 */
package br.com.renlavio.view;

import static android.app.Activity.RESULT_OK;
import static br.com.renlavio.LojaTeste.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.LojaTeste;
import br.com.renlavio.R;
import br.com.renlavio.core.ECommerceUtils;
import br.com.renlavio.core.api.ECommerceAPI;
import br.com.renlavio.core.api.ECommerceAPIMethods;
import br.com.renlavio.core.model.AppToolbar;
import br.com.renlavio.core.model.Route;
import br.com.renlavio.general.ECommerceLoginShared;

import futura.android.mensage.br.MensagemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ECommerceLoginViewTest {

    @Rule
    public final LojaTeste mLoja = new LojaTeste();

    /**
     * The AppToolbar value goes in under LOGIN_ECOMMERCE_ACTION, and the back test shows it
     * decides the route returned on back.
     */
    private ECommerceLoginView abrir(AppToolbar pAppToolbar) {
        Intent intent = new Intent(EcommerceApplication.getInstance(), ECommerceLoginView.class)
                .putExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, pAppToolbar);
        return Robolectric.buildActivity(ECommerceLoginView.class, intent).setup().get();
    }

    private void entrar(ECommerceLoginView pView, String pEmail, String pSenha) {
        ((EditText) pView.findViewById(R.id.ECommerceLogin_edLogin)).setText(pEmail);
        ((EditText) pView.findViewById(R.id.ECommerceLogin_edSenha)).setText(pSenha);
        pView.findViewById(R.id.ECommerceLogin_btnLogin).performClick();
    }

    /**
     * A one-element array gives the anonymous listener something it can write to. Only success
     * ends the wait.
     */
    private void loginApi() throws Exception {
        boolean[] ok = {false};
        ECommerceAPIMethods.login(ECommerceAPI.getInstance().getChaveAcesso(), new ECommerceAPI.APIMethodListener() {
            public void onSucesso(ECommerceAPI.APIMethod m) { ok[0] = true; }
            public void onErro(Exception e) { }
        });
        aguardar(() -> ok[0]);
    }

    @Test
    public void loginCertoGuardaCredenciaisCifradasEFecha() throws Exception {
        loginApi();
        ECommerceLoginView view = abrir(AppToolbar.ACCOUNT);
        entrar(view, "maria@exemplo.com.br", "senha123");
        // A correct login finishes the screen asynchronously, so the test waits for isFinishing.
        aguardar(view::isFinishing);

        assertEquals(RESULT_OK, shadowOf(view).getResultCode());
        assertFalse(ECommerceLoginShared.needShowLoginView());
        assertEquals("maria@exemplo.com.br", ECommerceLoginShared.getLogin());
        assertEquals("senha123", ECommerceLoginShared.getSenha());
        // The raw preference under KEY_SENHA_ECOMMERCE differs from the plain password, while
        // getSenha still returns it, so the password is stored in a transformed form.
        assertNotEquals("senha123", ECommerceUtils.getStringSharedpreferences(ECommerceLoginShared.KEY_SENHA_ECOMMERCE).trim());
    }

    @Test
    public void senhaErradaMostraMensagemDaLojaEFica() throws Exception {
        loginApi();
        ECommerceLoginView view = abrir(AppToolbar.ACCOUNT);
        entrar(view, "maria@exemplo.com.br", "errada");
        // The store's refusal arrives as a toast with its message, and the screen stays open and
        // still asks for login.
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Usuário ou senha incorretos", ShadowToast.getTextOfLatestToast());
        assertFalse(view.isFinishing());
        assertTrue(ECommerceLoginShared.needShowLoginView());
    }

    @Test
    public void camposVaziosDaoAvisoEEmailMalFormadoDaToast() {
        ECommerceLoginView view = abrir(AppToolbar.ACCOUNT);
        // Empty fields are reported in an AVISO dialog, while a malformed email is reported in a
        // toast, so the two kinds are checked in different ways.
        entrar(view, "", "x");
        assertEquals("Preencha o Email!", aviso());

        entrar(view, "maria@exemplo.com.br", "");
        assertEquals("Preencha a senha!", aviso());

        entrar(view, "maria@", "x");
        assertEquals("Email inválido!", ShadowToast.getTextOfLatestToast());
        assertFalse(view.isFinishing());
    }

    @Test
    public void linksFechamComARotaEOLink() throws Exception {
        loginApi();
        // The link container is filled from mCustomLinks, so they are loaded before the screen
        // opens.
        EcommerceApplication.getInstance().getInfo();
        aguardar(() -> !EcommerceApplication.getInstance().mCustomLinks.isEmpty());

        ECommerceLoginView view = abrir(AppToolbar.ACCOUNT);
        view.findViewById(R.id.ECommerceLogin_txtEsqueciMinhaSenha).performClick();
        assertEquals(Route.ACCOUNT_FORGOTTEN.ordinal(), resultado(view).getIntExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, -1));

        view = abrir(AppToolbar.ACCOUNT);
        view.findViewById(R.id.ECommerceLogin_txtRegister).performClick();
        assertEquals(Route.ACCOUNT_REGISTER.ordinal(), resultado(view).getIntExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, -1));

        view = abrir(AppToolbar.ACCOUNT);
        // The first child of the container is the first custom link, "Sobre nós".
        TextView link = (TextView) ((LinearLayoutCompat) view.findViewById(R.id.EcommerceLogin_LinksContainer)).getChildAt(0);
        assertEquals("Sobre nós", link.getText().toString());
        link.performClick();
        assertEquals(Route.OPEN_LOGIN_LINK.ordinal(), resultado(view).getIntExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, -1));
        // A custom link returns OPEN_LOGIN_LINK together with its URL under
        // LOGIN_ECOMMERCE_ACTION_LINK.
        assertTrue(resultado(view).getStringExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION_LINK).endsWith("information_id=4"));
    }

    @Test
    public void voltarFechaComoCheckOperationDiz() {
        // Back from CATEGORY returns BACK_CATEGORY, and back from ACCOUNT returns UNDEFINED.
        ECommerceLoginView view = abrir(AppToolbar.CATEGORY);
        view.onBackPressed();
        assertEquals(Route.BACK_CATEGORY.ordinal(), resultado(view).getIntExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, -1));

        view = abrir(AppToolbar.ACCOUNT);
        view.onBackPressed();
        assertEquals(Route.UNDEFINED.ordinal(), resultado(view).getIntExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, -1));

        // opened without a toolbar: closes with no action
        view = Robolectric.buildActivity(ECommerceLoginView.class,
                new Intent(EcommerceApplication.getInstance(), ECommerceLoginView.class)).setup().get();
        view.onBackPressed();
        // With no action extra the screen still finishes with RESULT_OK, but with a null intent.
        assertNull(resultado(view));
    }

    /** The AVISO message shown (then closed). */
    private static String aviso() {
        // The dialog's title must be the AVISO type's text. It is dismissed after reading, so the
        // next getLatestDialog returns a new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(MensagemView.MensageTipo.AVISO.toString(),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String texto = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return texto;
    }

    private static Intent resultado(ECommerceLoginView pView) {
        assertTrue(pView.isFinishing());
        assertEquals(RESULT_OK, shadowOf(pView).getResultCode());
        return shadowOf(pView).getResultIntent();
    }
}
