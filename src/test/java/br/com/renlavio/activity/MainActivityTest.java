/*
 * Robolectric tests that start MainActivity from an Intent and drive it the way the store and the
 * user would. They use page-finished callbacks, the bottom bar, the side menu, the category list,
 * search, login results, the JavaScript bridge, external URLs, the web console and stored
 * credentials. The helpers read state straight from the views: the URL last given to the WebView's
 * shadow, the NavigationView menu, the category ListView and the bottom bar's selected item. Some
 * tests also touch process-wide state: EcommerceApplication's custom links, both cookie managers
 * and the ECommerceLoginShared credentials.
 */
package br.com.renlavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static br.com.renlavio.LojaTeste.aguardar;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.LojaTeste;
import br.com.renlavio.R;
import br.com.renlavio.core.api.ECommerceAPI;
import br.com.renlavio.core.api.ECommerceAPIMethods;
import br.com.renlavio.core.api.ECommerceCookieManager;
import br.com.renlavio.core.model.AppToolbar;
import br.com.renlavio.core.model.CostumerLogged;
import br.com.renlavio.core.model.Route;
import br.com.renlavio.general.ECommerceLoginShared;
import br.com.renlavio.stubs.LojaServidor;
import br.com.renlavio.view.CustomSearchView;
import br.com.renlavio.view.ECommerceLoginView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import futura.android.parcelable.PendingActivityData;

/** MainActivity as the host starts it (EcommerceApplication from the manifest) against the store replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The rule gives each test the store's base URL through getBase, and rota and several expected
     * URLs are built from it.
     */
    @Rule
    public final LojaTeste mLoja = new LojaTeste();

    // region apoio

    static MainActivity iniciar(Intent pIntent) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views exist. The
        // wait then needs both a loaded URL and a non-empty side menu, so tests can read either
        // one right after iniciar returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, pIntent).setup().get();
        aguardar(() -> url(activity) != null && menuLateral(activity).size() > 0);
        return activity;
    }

    static String url(Activity a) {
        // This is the URL last passed to the WebView, as recorded by Robolectric's shadow. It is
        // null before any load, and iniciar waits for that to change.
        return shadowOf((WebView) a.findViewById(R.id.ActivityMain_webView)).getLastLoadedUrl();
    }

    static Menu menuLateral(Activity a) {
        return ((NavigationView) a.findViewById(R.id.ActivityMain_navigationView)).getMenu();
    }

    private static List<String> categorias(Activity a) {
        ListView lista = a.findViewById(R.id.ActivityMain_lvCategorias);
        List<String> nomes = new ArrayList<>();
        // Only a visible list yields names, so an empty result is how the tests see that the
        // category list has closed.
        if (lista.getVisibility() == View.VISIBLE)
            for (int i = 0; i < lista.getAdapter().getCount(); i++) nomes.add(lista.getAdapter().getItem(i).toString());
        return nomes;
    }

    private static void tocarCategoria(Activity a, String pNome) {
        ListView lista = a.findViewById(R.id.ActivityMain_lvCategorias);
        // The click position is the name's index among the names shown now, so pNome must be in
        // the list at the moment of the call.
        lista.performItemClick(null, categorias(a).indexOf(pNome), 0);
    }

    private static void pagina(MainActivity a, String pUrl) {
        WebView web = a.findViewById(R.id.ActivityMain_webView);
        // Robolectric's WebView loads no pages, so a page load is simulated by calling the
        // activity's WebViewClient start and finish callbacks with the URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, pUrl, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, pUrl);
        // Idling the main looper runs whatever the callbacks posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int itemInferior(Activity a) {
        return ((BottomNavigationView) a.findViewById(R.id.ActivityMain_bottomNavigation)).getSelectedItemId();
    }

    private String rota(String pRota) {
        // The route's slashes are encoded the way the store's page URLs carry them, for example
        // "checkout/cart" gives base + "?route=checkout%2Fcart".
        return mLoja.getBase() + "?route=" + pRota.replace("/", "%2F");
    }

    // endregion

    @Test
    public void inicioCarregaAHomeComMenuLateralLinksDeLoginECookies() throws Exception {
        MainActivity a = iniciar(new Intent());

        assertEquals(Route.COMMON_HOME.buildUrl(), url(a));
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < menuLateral(a).size(); i++) titulos.add(menuLateral(a).getItem(i).getTitle().toString());
        assertEquals(List.of("Carrinho", "Destaques", "Categorias", "Meus pedidos", "Lista de desejos", "Últimos produtos",
                "Sobre nós", "Trocas e devoluções"), titulos);
        // The custom links arrive apart from the side menu, so the test waits for both of them.
        // They are the two entries after the six fixed ones, "Sobre nós" and "Trocas e
        // devoluções", and they have no icon, unlike item 0.
        aguardar(() -> EcommerceApplication.getInstance().mCustomLinks.size() == 2);
        assertTrue(menuLateral(a).getItem(0).getIcon() != null);
        assertNull(menuLateral(a).getItem(6).getIcon());
        assertTrue(ECommerceCookieManager.getCookies().startsWith(LojaServidor.COOKIE_SESSAO + "="));
        // The session cookie in ECommerceCookieManager must equal what the WebView's CookieManager
        // holds for the store base, so the pages and the API use the same session.
        assertEquals(ECommerceCookieManager.getCookies(), CookieManager.getInstance().getCookie(mLoja.getBase()));
    }

    @Test
    public void rotaDaPaginaDefineMenuVoltarLayoutEItemInferior() throws Exception {
        MainActivity a = iniciar(new Intent());
        Toolbar toolbar = a.findViewById(R.id.toolbar);

        // On the cart route the bottom bar selects the cart item and the title comes from the
        // WebView. There is no search item and no custom view, and the navigation icon is not the
        // side menu's bitmap.
        pagina(a, rota("checkout/cart"));
        assertEquals(R.id.menu_carrinho, itemInferior(a));
        assertEquals(((WebView) a.findViewById(R.id.ActivityMain_webView)).getTitle(), a.getSupportActionBar().getTitle());
        assertNull(toolbar.getMenu().findItem(R.id.menu_search));
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        assertFalse(toolbar.getNavigationIcon() instanceof android.graphics.drawable.BitmapDrawable);

        // Back on the home route these turn around: Destaques is selected, and search and the
        // custom view come back.
        pagina(a, rota("common/home"));
        assertEquals(R.id.menu_destaques, itemInferior(a));
        assertTrue(toolbar.getMenu().findItem(R.id.menu_search) != null);
        assertTrue(a.getSupportActionBar().getCustomView() != null);
        // HOME has no back button: its navigation icon is the side menu's
        assertTrue(toolbar.getNavigationIcon() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void itemInferiorAbreAPaginaDoGrupoOuOLoginDaConta() throws Exception {
        MainActivity a = iniciar(new Intent());
        BottomNavigationView inferior = a.findViewById(R.id.ActivityMain_bottomNavigation);

        // Choosing the cart in the bottom bar loads the cart route in the WebView.
        inferior.setSelectedItemId(R.id.menu_carrinho);
        assertEquals(Route.CHECKOUT_CART.buildUrl(), url(a));

        // Conta starts the login screen for a result, with request code ECOMMERCE_LOGIN_APP and
        // ACCOUNT as its action. The WebView keeps the cart URL.
        inferior.setSelectedItemId(R.id.menu_conta);
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ECommerceLoginView.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(ECommerceLoginView.ECOMMERCE_LOGIN_APP, login.requestCode);
        assertEquals(AppToolbar.ACCOUNT, login.intent.getSerializableExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION));
        assertEquals(Route.CHECKOUT_CART.buildUrl(), url(a));
    }

    @Test
    public void toqueNoMenuLateralAbreOLinkOuAsCategorias() throws Exception {
        MainActivity a = iniciar(new Intent());
        NavigationView nav = a.findViewById(R.id.ActivityMain_navigationView);

        // Item 1 loads the special route with the slash left unencoded, unlike the URLs made by
        // rota.
        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(1).getItemId(), 0); // Destaques
        assertEquals(mLoja.getBase() + "?route=product/special", url(a));

        // Item 2 does not load a page: it opens the category list at its top level.
        nav.getMenu().performIdentifierAction(nav.getMenu().getItem(2).getItemId(), 0); // Categorias
        assertEquals(List.of("Roupas", "Calçados", "Acessórios"), categorias(a));
    }

    @Test
    public void categoriasAbremSeusNiveisVoltamEAbremAFolha() throws Exception {
        MainActivity a = iniciar(new Intent());
        BottomNavigationView inferior = a.findViewById(R.id.ActivityMain_bottomNavigation);
        WebView web = a.findViewById(R.id.ActivityMain_webView);
        // A page is loaded first so that closing the category list later has a page and a bottom
        // item to return to.
        inferior.setSelectedItemId(R.id.menu_carrinho);
        pagina(a, Route.CHECKOUT_CART.buildUrl());
        inferior.setSelectedItemId(R.id.menu_categorias);
        // The categories are filled in after the bottom item is chosen, so the test waits for
        // them.
        aguardar(() -> !categorias(a).isEmpty());

        tocarCategoria(a, "Roupas");
        assertEquals(List.of("Camisetas", "Calças"), categorias(a));
        tocarCategoria(a, "Camisetas");
        assertEquals(List.of("Manga curta", "Manga longa"), categorias(a));
        // Back goes up one level, from Camisetas's children to Roupas's children.
        a.onBackPressed();
        assertEquals(List.of("Camisetas", "Calças"), categorias(a));

        // back up until the list closes shows the page under it with its own title again
        a.onBackPressed();
        // The first of these two backs returns to the top level and the second closes the list.
        // The cart item is selected again and the title is the WebView's.
        a.onBackPressed();
        assertTrue(categorias(a).isEmpty());
        assertEquals(R.id.menu_carrinho, itemInferior(a));
        assertEquals(web.getTitle(), a.getSupportActionBar().getTitle());

        inferior.setSelectedItemId(R.id.menu_categorias);
        tocarCategoria(a, "Roupas");
        tocarCategoria(a, "Calças");
        // Calças has no third level, so touching it closes the list and loads that category's
        // page, with path 20_27.
        assertTrue(categorias(a).isEmpty());
        assertEquals(mLoja.getBase() + "?route=product/category&path=20_27", url(a));

        // then back walks the WebView history, and at its start leaves
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        // While the WebView can go back, back calls goBack exactly once per press and does not
        // finish.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pesquisaAbreABuscaDeProdutos() throws Exception {
        MainActivity a = iniciar(new Intent());
        CustomSearchView busca = a.findViewById(R.id.ActivityMain_searchView);

        // The search menu item opens the CustomSearchView, and the IME search action submits the
        // text.
        shadowOf(a).clickMenuItem(R.id.menu_search);
        assertTrue(busca.isOpen());
        EditText texto = busca.findViewById(br.com.mauker.materialsearchview.R.id.et_search);
        texto.setText("tênis");
        texto.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // The search text is UTF-8 percent-encoded, so "tênis" becomes "t%C3%AAnis", and the
        // search view closes after submitting.
        assertEquals(rota("product/search") + "&search=t%C3%AAnis", url(a));
        assertFalse(busca.isOpen());
    }

    private static void resultadoDoLogin(MainActivity a, Route pRota, String pLink) {
        // This builds the intent the login screen returns: the route's ordinal under
        // LOGIN_ECOMMERCE_ACTION plus an optional link. A null route gives a null intent, to test
        // a result with no data.
        Intent resultado = pRota == null ? null : new Intent().putExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, pRota.ordinal())
                .putExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION_LINK, pLink);
        // onActivityResult is called directly with the login request code and RESULT_OK, without
        // going through the login screen.
        a.onActivityResult(ECommerceLoginView.ECOMMERCE_LOGIN_APP, Activity.RESULT_OK, resultado);
    }

    @Test
    public void resultadosDoLoginAbremSeuDestino() throws Exception {
        MainActivity a = iniciar(new Intent());
        String link = mLoja.getBase() + "?route=information/information&information_id=6";

        resultadoDoLogin(a, Route.OPEN_LOGIN_LINK, link);
        assertEquals(link, url(a));
        resultadoDoLogin(a, Route.ACCOUNT_FORGOTTEN, null);
        assertEquals(Route.ACCOUNT_FORGOTTEN.buildUrl(), url(a));
        resultadoDoLogin(a, Route.ACCOUNT_REGISTER, null);
        assertEquals(Route.ACCOUNT_REGISTER.buildUrl(), url(a));
        // BACK_CATEGORY reopens the category list at its top level instead of loading a URL.
        resultadoDoLogin(a, Route.BACK_CATEGORY, null);
        assertEquals(List.of("Roupas", "Calçados", "Acessórios"), categorias(a));
        resultadoDoLogin(a, Route.UNDEFINED, null);
        // UNDEFINED loads the account page and closes any open category list.
        assertEquals(Route.ACCOUNT_ACCOUNT.buildUrl(), url(a));
        assertTrue(categorias(a).isEmpty());
        resultadoDoLogin(a, Route.ACCOUNT_FORGOTTEN, null);
        resultadoDoLogin(a, null, null);
        assertEquals(Route.ACCOUNT_ACCOUNT.buildUrl(), url(a));
    }

    @Test
    public void dadosPendentesInvalidosMostramOErroEAbremAHome() throws Exception {
        // The pending data names a class that does not exist and goes in under the
        // "PENDING_ACTIVITY_DATA_EXTRA_NAME" extra. The activity shows the class-not-found toast
        // and still loads the home page.
        PendingActivityData dados = new PendingActivityData();
        dados.setActivity("br.com.renlavio.activity.NaoExiste");
        dados.setData(new Bundle());
        MainActivity a = iniciar(new Intent().putExtra("PENDING_ACTIVITY_DATA_EXTRA_NAME", dados));

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Classe não encontrada: br.com.renlavio.activity.NaoExiste"));
        assertEquals(Route.COMMON_HOME.buildUrl(), url(a));
    }

    @Test
    public void ponteJavaScriptAtualizaOCarrinho() throws Exception {
        MainActivity a = iniciar(new Intent());
        // The WebView registers a bridge under the name "Android", and the shadow returns that
        // object.
        Object ponte = shadowOf((WebView) a.findViewById(R.id.ActivityMain_webView)).getJavascriptInterface("Android");
        Method metodo = ponte.getClass().getMethod("updateQtdProduto", String.class);
        // setAccessible lets the reflective invoke reach the method whatever the access of the
        // bridge object's class.
        metodo.setAccessible(true);
        // The page sends JSON with qtdProduto 3. Idling afterwards runs anything the bridge posted
        // to the main thread.
        metodo.invoke(ponte, "{\"qtdProduto\":3}");
        shadowOf(Looper.getMainLooper()).idle();

        // The count is shown in two places: as text in the side menu cart item's action view, and
        // in the bottom title as "Carrinho (3)".
        assertEquals("3", ((TextView) menuLateral(a).getItem(0).getActionView()).getText().toString());
        BottomNavigationView inferior = a.findViewById(R.id.ActivityMain_bottomNavigation);
        assertEquals("Carrinho (3)", inferior.getMenu().findItem(R.id.menu_carrinho).getTitle().toString());
    }

    @Test
    public void urlExternaAbreExternalWebViewEOResultadoVolta() throws Exception {
        MainActivity a = iniciar(new Intent());
        WebView web = a.findViewById(R.id.ActivityMain_webView);

        // A URL outside the store is intercepted (true) and opens ExternalWebViewActivity for a
        // result, instead of loading in the main WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://exemplo.org/boleto"));
        Intent externa = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ExternalWebViewActivity.class.getName(), externa.getComponent().getClassName());

        ExternalWebViewActivity ext = Robolectric.buildActivity(ExternalWebViewActivity.class, externa).setup().get();
        WebView extWeb = ext.findViewById(R.id.ActivityExtWebView_webView);
        String volta = rota("product/product") + "&product_id=41";
        // Inside the external screen a store product URL is intercepted, and that screen sets its
        // result. The result is handed to MainActivity with request code 1.
        assertTrue(shadowOf(extWeb).getWebViewClient().shouldOverrideUrlLoading(extWeb, volta));
        a.onActivityResult(1, shadowOf(ext).getResultCode(), shadowOf(ext).getResultIntent());

        assertEquals(volta, url(a));

        // an account page with no customer logged in opens the login screen instead
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, rota("account/order")));
        assertEquals(ECommerceLoginView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consoleDaPaginaAbreNoItemDoMenu() throws Exception {
        MainActivity a = iniciar(new Intent());
        WebView web = a.findViewById(R.id.ActivityMain_webView);
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Loja: teste", mLoja.getBase(), 7, ConsoleMessage.MessageLevel.LOG));

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_web_console, 0);
        TextView texto = ShadowDialog.getLatestDialog().findViewById(R.id.DialogWebConsole_tvMessages);
        // The toolbar's web console item opens a dialog whose text holds the message, then "->
        // source (line)".
        assertTrue(texto.getText().toString().contains("Loja: teste\n-> " + mLoja.getBase() + " (7)"));
    }

    @Test
    public void credenciaisGuardadasRefazemOLoginEOLogoutEncerra() throws Exception {
        // Credentials stored before the activity starts make it log the customer in again;
        // clienteLogado then asks the store who is logged in.
        ECommerceLoginShared.setLogin("maria@exemplo.com.br");
        ECommerceLoginShared.setSenha("senha123");
        MainActivity a = iniciar(new Intent());
        assertEquals("Maria Silva", clienteLogado());

        // The account page is loaded before the logout menu item is clicked.
        pagina(a, rota("account/account"));
        shadowOf(a).clickMenuItem(R.id.menu_logout);
        // Logout clears the stored login, so the test waits until needShowLoginView is true. The
        // home page is loaded and the store reports no customer.
        aguardar(() -> ECommerceLoginShared.needShowLoginView());
        assertEquals(Route.COMMON_HOME.buildUrl(), url(a));
        assertNull(clienteLogado());

        // a stored password that the store refuses is dropped, so Conta opens the login screen
        ECommerceLoginShared.setLogin("maria@exemplo.com.br");
        ECommerceLoginShared.setSenha("trocada");
        MainActivity b = iniciar(new Intent());
        assertTrue(ECommerceLoginShared.needShowLoginView());
        ((BottomNavigationView) b.findViewById(R.id.ActivityMain_bottomNavigation)).setSelectedItemId(R.id.menu_conta);
        assertEquals(ECommerceLoginView.class.getName(), shadowOf(b).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static String clienteLogado() throws InterruptedException {
        // These holders let the anonymous listener hand back its answer. nome stays null on error
        // or when the store reports no customer.
        AtomicReference<String> nome = new AtomicReference<>();
        AtomicReference<Boolean> fim = new AtomicReference<>(false);
        ECommerceAPIMethods.costumerLogged(new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod m) {
                CostumerLogged cliente = ((ECommerceAPIMethods.CustomerLoggedAPIMethod) m).getCostumer();
                nome.set(cliente == null ? null : cliente.getNome());
                fim.set(true);
            }

            @Override
            public void onErro(Exception e) {
                fim.set(true);
            }
        });
        // The test waits for either callback, so an error also ends the wait.
        aguardar(fim::get);
        return nome.get();
    }
}
