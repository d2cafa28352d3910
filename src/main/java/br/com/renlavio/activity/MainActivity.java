/*
 * Shows the store's website in a WebView and surrounds it with native navigation: toolbar, side
 * drawer, bottom bar, search and a category list. onCreate wires the views, then either hands over
 * to a pending activity from a notification or starts the API login. After login it copies the API
 * cookies into the WebView, loads the drawer menu and categories, and checks the logged customer,
 * logging in again with stored credentials before the first page loads. Every page change goes
 * through loadUrl or openUrl, which hide the category list and set mAppToolbar for the URL's
 * route. mAppToolbar drives the menus, title and back handling, and mNiveisCategorias is a stack
 * of category levels that back pops before WebView history.
 */
package br.com.renlavio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.R;
import br.com.renlavio.core.ECommerceUtils;
import br.com.renlavio.core.api.ECommerceAPI;
import br.com.renlavio.core.api.ECommerceAPIMethods;
import br.com.renlavio.core.api.ECommerceCookieManager;
import br.com.renlavio.core.model.AppToolbar;
import br.com.renlavio.core.model.Category;
import br.com.renlavio.core.model.CategoryInterface;
import br.com.renlavio.core.model.CostumerLogged;
import br.com.renlavio.core.model.JavaScriptInterface;
import br.com.renlavio.core.model.MenuLateral;
import br.com.renlavio.core.model.Route;
import br.com.renlavio.core.model.SubCategory;
import br.com.renlavio.core.model.ThridCategory;
import br.com.renlavio.dialog.WebConsoleDialog;
import br.com.renlavio.general.ECommerceLoginShared;
import br.com.renlavio.general.WebConsole;
import br.com.renlavio.view.CustomSearchView;
import br.com.renlavio.view.ECommerceLoginView;

import futura.android.controle.PendingActivityController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /** Ações pendentes vindas das notificações (EcommerceFirebaseMessagingServiceImpl). */
    public enum PendingAction {
        /**
         * getStartUrl turns these names back into constants with valueOf; OPEN_APP has no case
         * there, so it opens the home page.
         */
        OPEN_PRODUTO, OPEN_PROMOCAO, OPEN_LINK, OPEN_APP
    }

    /**
     * Intent extra keys that getStartUrl reads from the launching intent.
     */
    private static final String PENDING_ACTION_EXTRA_NAME = "pending_action";
    private static final String PRODUTO_ID_EXTRA_NAME = "produto_id";
    private static final String PROMOCAO_ID_EXTRA_NAME = "promocao_id";
    private static final String LINK_EXTRA_NAME = "link";

    /**
     * Request code for ExternalWebViewActivity; onActivityResult loads the URL it returns in this
     * WebView.
     */
    private static final int EXTERNAL_WEB_VIEW_REQUEST = 1;

    /**
     * The current page mode; it starts as HOME and setAppToolbar replaces it on every page change.
     */
    private AppToolbar mAppToolbar = AppToolbar.HOME;
    /**
     * Null until the API returns the drawer menu; updateMenuLateral and updateQtdProduto both
     * accept the null case.
     */
    private ArrayList<MenuLateral> mMenuLateral;
    /**
     * Null until loadCategorias succeeds; until then showCategorias returns without doing
     * anything.
     */
    private ArrayList<Category> mCategorias;
    /**
     * Set by loadCostumerLogged and cleared by logout; loginCostumer skips the stored-credential
     * login while it is non-null.
     */
    private CostumerLogged mCostumerLogged;

    // Níveis de categorias abertos (o último é o exibido)
    private final ArrayList<List<? extends CategoryInterface>> mNiveisCategorias = new ArrayList<>();

    // region Sobreposições

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the setup calls below, because each of them looks up its views with
        // findViewById.
        setContentView(R.layout.activity_main);

        setToolbar();
        setWebView();
        setSwipeToRefreshLayout();
        setBottomNavigation();
        setMenuLateral();
        setCategorias();
        setSearchView();

        try {
            // A notificação traz a activity pendente: ela assume no lugar desta
            PendingActivityController.startPendingActivity(this, getIntent(), new PendingActivityController.Listener() {
                @Override
                public void onSetActivityClass(Class pClass) {
                    // The listener finishes this activity; isFinishing below then skips the API
                    // login for the activity being replaced.
                    finish();
                }
            });
        } catch (Exception e) {
            // A failure here only shows a toast, and startup goes on to the login.
            ECommerceUtils.showErroToast(this, e);
        }

        // Only an activity that stays open starts the API login and with it the first page load.
        if (!isFinishing())
            login();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated from the current mAppToolbar; setAppToolbar calls invalidateOptionsMenu, so
        // this runs again on each mode change.
        getMenuInflater().inflate(mAppToolbar.getMenuId(), menu);

        // The web console item is added by code rather than from the menu resource, and only when
        // console messages are enabled.
        if (WebConsole.getInstance().isConsoleMessageEnabled())
            menu.add(Menu.NONE, R.id.menu_web_console, Menu.NONE, R.string.menu_web_console);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home is a back arrow in modes with showBackButton and the menu icon in the others
            // (see setAppToolbar), so it either goes back or opens the drawer.
            if (mAppToolbar.showBackButton())
                onBackPressed();
            else
                getDrawerLayout().openDrawer(GravityCompat.START);
        } else if (id == R.id.menu_search) {
            getSearchView().openSearch();
        } else if (id == R.id.menu_logout) {
            logout();
        } else if (id == R.id.menu_web_console) {
            WebConsoleDialog.show(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the drawer, then the search, then one category
        // level, then WebView history, and only after that the activity.
        if (getDrawerLayout().isDrawerOpen(GravityCompat.START))
            getDrawerLayout().closeDrawer(GravityCompat.START);
        else if (getSearchView().isOpen())
            getSearchView().closeSearch();
        else if (!mNiveisCategorias.isEmpty())
            voltarCategoria();
        else if (getWebView().canGoBack())
            getWebView().goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result is ignored for both request codes.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == EXTERNAL_WEB_VIEW_REQUEST) {
            String url = ExternalWebViewActivity.getUrlFromResultIntent(data);
            // A null or empty URL from the external page leaves the current page where it is.
            if (url != null && !url.isEmpty())
                loadUrl(url);
        } else if (requestCode == ECommerceLoginView.ECOMMERCE_LOGIN_APP) {
            onLoginResult(data);
        }
    }

    // endregion

    // region Início: login da API, menu lateral, categorias, cliente logado

    private void login() {
        ECommerceAPIMethods.login(ECommerceAPI.getInstance().getChaveAcesso(), new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                // The cookies are copied in before any page loads, because the first loadUrl on
                // this path runs only at the end of loadCostumerLogged's chain.
                setWebViewCookies();
                loadMenuLateral();
                loadCategorias();
                // The drawer menu, categories, info and customer requests are all started here
                // without waiting for one another; only the customer request leads on to the page
                // load.
                EcommerceApplication.getInstance().getInfo();
                loadCostumerLogged();
            }

            @Override
            public void onErro(Exception e) {
                ECommerceUtils.showErroToast(MainActivity.this, e);
                // When the API login fails, the start page is still loaded, just without session
                // cookies.
                loadUrl(getStartUrl());
            }
        });
    }

    private void setWebViewCookies() {
        String cookies = ECommerceCookieManager.getCookies();
        if (cookies == null)
            return;

        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie string is split on ";" and each piece is trimmed: "a=1; b=2" sets "a=1" and
        // "b=2" for the API base URL; a null string sets nothing.
        for (String cookie : cookies.split(";"))
            cookieManager.setCookie(ECommerceAPI.getInstance().getBaseUrl(), cookie.trim());
    }

    private void loadMenuLateral() {
        ECommerceAPI.getInstance().executeMethod(new ECommerceAPIMethods.MenuLateralAPIMethod(), new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                // The list is kept so that clicks in the drawer and cart updates can find items by
                // id and type later.
                mMenuLateral = ((ECommerceAPIMethods.MenuLateralAPIMethod) pAPIMethod).getMenuItens();
                updateMenuLateral();
            }

            @Override
            public void onErro(Exception e) {
                ECommerceUtils.showErroToast(MainActivity.this, e);
            }
        });
    }

    private void loadCategorias() {
        ECommerceAPIMethods.category(new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                // Only stored here; the list is built the first time showCategorias runs.
                mCategorias = ((ECommerceAPIMethods.CategoryAPIMethod) pAPIMethod).getCategories();
            }

            @Override
            public void onErro(Exception e) {
                ECommerceUtils.showErroToast(MainActivity.this, e);
            }
        });
    }

    // Cliente logado na sessão da API; sem ele, com credenciais guardadas, o login do cliente é refeito antes da página abrir
    private void loadCostumerLogged() {
        ECommerceAPIMethods.costumerLogged(new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                mCostumerLogged = ((ECommerceAPIMethods.CustomerLoggedAPIMethod) pAPIMethod).getCostumer();
                loginCostumer();
            }

            @Override
            public void onErro(Exception e) {
                Log.e(TAG, "loadCostumerLogged", e);
                // A failed lookup is only logged and treated like no customer, so the start page
                // still loads through loginCostumer.
                loginCostumer();
            }
        });
    }

    private void loginCostumer() {
        // With a customer already in the session, or with needShowLoginView true, no login is
        // attempted and the start page loads directly.
        if (mCostumerLogged != null || ECommerceLoginShared.needShowLoginView()) {
            loadUrl(getStartUrl());
            return;
        }

        ECommerceAPIMethods.CustomerLogginAPIMethod login = new ECommerceAPIMethods.CustomerLogginAPIMethod(
                new ECommerceAPIMethods.CustomerLogginAPIMethod.LoginInfo(ECommerceLoginShared.getLogin(), ECommerceLoginShared.getSenha()));
        ECommerceAPI.getInstance().executeMethod(login, new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                try {
                    // Credenciais recusadas pela loja deixam de ser guardadas, como sem login
                    if (login.getRetorno() != ECommerceAPIMethods.CustomerLogginAPIMethod.LoginReturns.LOGIN_EFETUADO) {
                        ECommerceLoginShared.setLogin("");
                        ECommerceLoginShared.setSenha("");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "loginCostumer", e);
                }
                // The start page loads whatever the login result was, and also on error below.
                loadUrl(getStartUrl());
            }

            @Override
            public void onErro(Exception e) {
                Log.e(TAG, "loginCostumer", e);
                loadUrl(getStartUrl());
            }
        });
    }

    // Página inicial: a da ação pendente da notificação, ou a home
    private String getStartUrl() {
        String action = getIntent().getStringExtra(PENDING_ACTION_EXTRA_NAME);
        // An intent without the action extra opens the home page.
        if (action == null)
            return Route.COMMON_HOME.buildUrl();

        // The extra must be the name of a PendingAction constant, because valueOf parses it.
        switch (PendingAction.valueOf(action)) {
            case OPEN_PRODUTO:
                ECommerceAPIMethods.ProductAPIMethod produto = new ECommerceAPIMethods.ProductAPIMethod();
                // Without the extra, getIntExtra gives 0 as the product id.
                produto.setProductId(getIntent().getIntExtra(PRODUTO_ID_EXTRA_NAME, 0));
                return produto.getQueryUrl();

            case OPEN_PROMOCAO:
                ECommerceAPIMethods.ProductSpecialAPIMethod promocao = new ECommerceAPIMethods.ProductSpecialAPIMethod();
                promocao.setOrderPromotionId(getIntent().getIntExtra(PROMOCAO_ID_EXTRA_NAME, 0));
                return promocao.getQueryUrl();

            case OPEN_LINK:
                String link = getIntent().getStringExtra(LINK_EXTRA_NAME);
                // A missing or empty link falls through to the home URL below.
                if (link != null && !link.isEmpty())
                    return link;
        }

        return Route.COMMON_HOME.buildUrl();
    }

    private void logout() {
        ECommerceAPIMethods.customerLoggout(new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pAPIMethod) {
                // The stored credentials are cleared along with the customer, so the next start
                // does not log in again automatically.
                mCostumerLogged = null;
                ECommerceLoginShared.setLogin("");
                ECommerceLoginShared.setSenha("");
                loadUrl(Route.COMMON_HOME.buildUrl());
            }

            @Override
            public void onErro(Exception e) {
                // If logout fails, the customer, the credentials and the current page all stay as
                // they were.
                ECommerceUtils.showErroToast(MainActivity.this, e);
            }
        });
    }

    // endregion

    // region Métodos da View

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar has to come first, because the calls after it use
        // getSupportActionBar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setAppToolbar(AppToolbar.HOME);
    }

    // Menu, botão voltar, título, layout da home e item inferior selecionado do grupo da página
    private void setAppToolbar(AppToolbar pAppToolbar) {
        mAppToolbar = pAppToolbar;

        ActionBar actionBar = getSupportActionBar();
        // Passing 0 makes ActionBar fall back to the theme's up arrow; other modes get the menu
        // icon that opens the drawer.
        actionBar.setHomeAsUpIndicator(pAppToolbar.showBackButton() ? 0 : R.drawable.ic_menu);
        actionBar.setDisplayShowTitleEnabled(pAppToolbar.loadPageTitle());
        // A layout id of 0 means the mode has no custom view, so custom display is turned off.
        actionBar.setDisplayShowCustomEnabled(pAppToolbar.getLayoutId() != 0);
        if (pAppToolbar.getLayoutId() != 0)
            actionBar.setCustomView(pAppToolbar.getLayoutId());

        MenuItem item = getBottomNavigation().getMenu().findItem(pAppToolbar.getBottomMenuId());
        // When the mode's bottom id matches no item, findItem returns null and the current bottom
        // selection stays as it is.
        if (item != null)
            item.setChecked(true);

        // Rebuilds the options menu through onCreateOptionsMenu for the new mode.
        invalidateOptionsMenu();
    }

    private void setWebView() {
        WebView webView = getWebView();

        // Habilita o JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Habilita o armazenamento de sessão pelo Javascript
        webView.getSettings().setDomStorageEnabled(true);

        // Habilita o cache
        webView.getSettings().setAppCacheEnabled(true);

        // Habilita o carregamento de imagens
        webView.getSettings().setLoadsImagesAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // The page calls onUpdateQtdProduto through this object, under the name
        // JavaScriptInterface.INTERFACE_NAME, to report the cart count.
        webView.addJavascriptInterface(new JavaScriptInterface() {
            @Override
            public void onUpdateQtdProduto(int qtdProduto) {
                updateQtdProduto(qtdProduto);
            }

            @Override
            public void onErro(Exception e) {
                Log.e(TAG, "JavaScriptInterface", e);
            }
        }.getInterface(), JavaScriptInterface.INTERFACE_NAME);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Each console message from the page is recorded in WebConsole, and the default
                // handling still runs.
                WebConsole.getInstance().addMessage(consoleMessage);
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The refresh spinner shows for every load, including ones the page starts itself;
                // onPageFinished and onReceivedError hide it again.
                getSwipeRefreshLayout().setRefreshing(true);
                // Links followed inside the page skip loadUrl, so the mode is set from the URL
                // here as well.
                setAppToolbar(getAppToolbar(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true when the URL was sent to another activity, so the WebView does not
                // load it; false lets the WebView load it itself.
                return openElsewhere(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The title comes from the page only in modes with loadPageTitle; other modes keep
                // their own title or custom view.
                if (mAppToolbar.loadPageTitle())
                    getSupportActionBar().setTitle(view.getTitle());

                getSwipeRefreshLayout().setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                getSwipeRefreshLayout().setRefreshing(false);
            }
        });
    }

    private void setSwipeToRefreshLayout() {
        getSwipeRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current page, and onPageStarted shows the spinner again.
                getWebView().reload();
            }
        });
    }

    private void setBottomNavigation() {
        getBottomNavigation().setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The tapped bottom item decides the mode: CATEGORY opens the native list, and the
                // other modes load their group's main route.
                AppToolbar appToolbar = AppToolbar.fromBottomMenuId(item.getItemId());

                if (appToolbar == AppToolbar.CATEGORY) {
                    showCategorias();
                    return true;
                }

                if (appToolbar == AppToolbar.ACCOUNT && ECommerceLoginShared.needShowLoginView()) {
                    openLogin(appToolbar);
                    // Returning false leaves the Account item unselected while the login screen
                    // opens in its place.
                    return false;
                }

                loadUrl(appToolbar.getRouteGroup().getMainRoute().buildUrl());
                return true;
            }
        });
    }

    private void setMenuLateral() {
        getNavigationView().setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes on every tap, even when no menu item matches the id.
                getDrawerLayout().closeDrawer(GravityCompat.START);

                // Item ids are the MenuLateral ids that updateMenuLateral assigned, so the tapped
                // item is found again in mMenuLateral.
                MenuLateral menu = MenuLateral.getMenuById(mMenuLateral, item.getItemId());
                if (menu == null)
                    return false;

                if (menu.getMenuTipo() == MenuLateral.MenuTipo.CATEGORIAS)
                    showCategorias();
                else
                    openUrl(menu.getLink());
                return true;
            }
        });
    }

    // Itens do menu lateral na ordem recebida, um grupo de menu por GrupoTipo, com a quantidade do carrinho
    private void updateMenuLateral() {
        Menu menu = getNavigationView().getMenu();
        // The menu is cleared first so that a rebuild after a cart update does not duplicate
        // items.
        menu.clear();

        if (mMenuLateral == null)
            return;

        for (MenuLateral menuLateral : mMenuLateral) {
            // The group id is the GrupoTipo ordinal plus 1, which keeps clear of Menu.NONE (0);
            // the first GrupoTipo uses group 1, the second group 2.
            MenuItem item = menu.add(menuLateral.getGrupoTipo().ordinal() + 1, menuLateral.getId(), Menu.NONE, menuLateral.getTitulo());
            if (menuLateral.getMenuTipo() != null && menuLateral.getMenuTipo().getIconResId() != 0)
                item.setIcon(menuLateral.getMenuTipo().getIconResId());

            // Only the cart item gets a TextView action view that shows its quantity.
            if (menuLateral.getMenuTipo() == MenuLateral.MenuTipo.CARRINHO) {
                TextView qtd = new TextView(this);
                qtd.setText(String.valueOf(menuLateral.getQtdProduto()));
                item.setActionView(qtd);
            }
        }
    }

    // Quantidade do carrinho vinda da página (JavaScriptInterface)
    private void updateQtdProduto(int qtdProduto) {
        MenuLateral carrinho = MenuLateral.getMenuByTipo(mMenuLateral, MenuLateral.MenuTipo.CARRINHO);
        // Before the drawer menu has loaded, only the bottom bar title is updated.
        if (carrinho != null) {
            carrinho.setQtdProduto(qtdProduto);
            updateMenuLateral();
        }

        // A count above 0 is formatted into menu_carrinho_qtd (3 gives that string with 3); 0 or
        // less restores the plain title.
        getBottomNavigation().getMenu().findItem(R.id.menu_carrinho).setTitle(qtdProduto > 0
                ? getString(R.string.menu_carrinho_qtd, qtdProduto)
                : getString(R.string.menu_carrinho));
    }

    private void setSearchView() {
        getSearchView().setOnQueryTextListener(new CustomSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ECommerceAPIMethods.ProductSearchAPIMethod search = new ECommerceAPIMethods.ProductSearchAPIMethod();
                search.setSearch(query);
                // The search closes before the results page loads; the query goes into the URL
                // built by ProductSearchAPIMethod.
                getSearchView().closeSearch();
                loadUrl(search.getQueryUrl());
                return true;
            }
        });
    }

    // endregion

    // region Categorias

    private void setCategorias() {
        getCategoriasListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the top of the stack, because showNivelCategorias builds the
                // adapter from that same list in the same order.
                onCategoriaClick(mNiveisCategorias.get(mNiveisCategorias.size() - 1).get(position));
            }
        });
    }

    private void showCategorias() {
        if (mCategorias == null)
            return;

        // Opening from the bottom bar, the drawer or a login result always starts again at the top
        // level.
        mNiveisCategorias.clear();
        showNivelCategorias(mCategorias);
        setAppToolbar(AppToolbar.CATEGORY);
        // The title is set after setAppToolbar so that it replaces whatever that mode showed.
        getSupportActionBar().setTitle(R.string.menu_categorias);
    }

    private void showNivelCategorias(List<? extends CategoryInterface> pCategorias) {
        // The level is pushed before it is displayed; voltarCategoria relies on the top of the
        // stack being the list on screen.
        mNiveisCategorias.add(pCategorias);

        ArrayList<String> nomes = new ArrayList<>();
        for (CategoryInterface categoria : pCategorias)
            nomes.add(categoria.getName());

        getCategoriasListView().setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomes));
        getCategoriasListView().setVisibility(View.VISIBLE);
    }

    private void onCategoriaClick(CategoryInterface pCategoria) {
        // A Category with a non-null subcategory list opens a new level, and a SubCategory with
        // third categories does the same.
        if (pCategoria instanceof Category && ((Category) pCategoria).getSubCategories() != null) {
            showNivelCategorias(((Category) pCategoria).getSubCategories());
        } else if (pCategoria instanceof SubCategory && ((SubCategory) pCategoria).hasThridCategories()) {
            showNivelCategorias(((SubCategory) pCategoria).getThridCategories());
        } else {
            // Anything that is neither a Category nor a SubCategory is cast to ThridCategory to
            // read its href.
            String href = pCategoria instanceof Category ? ((Category) pCategoria).getHref()
                    : pCategoria instanceof SubCategory ? ((SubCategory) pCategoria).getHref()
                    : ((ThridCategory) pCategoria).getHref();
            // Leaves go through openUrl, and loadUrl in turn hides the list.
            openUrl(href);
        }
    }

    private void voltarCategoria() {
        // Pops the level on screen.
        mNiveisCategorias.remove(mNiveisCategorias.size() - 1);
        if (mNiveisCategorias.isEmpty()) {
            // With no levels left, the list hides and the mode and title return to those of the
            // page still in the WebView.
            hideCategorias();
            setAppToolbar(getAppToolbar(getWebView().getUrl()));
            if (mAppToolbar.loadPageTitle())
                getSupportActionBar().setTitle(getWebView().getTitle());
        } else
            showNivelCategorias(mNiveisCategorias.remove(mNiveisCategorias.size() - 1));
    }

    private void hideCategorias() {
        // Clearing the stack keeps onBackPressed from stepping through levels that are no longer
        // on screen.
        mNiveisCategorias.clear();
        getCategoriasListView().setVisibility(View.GONE);
    }

    // endregion

    // region Navegação

    private AppToolbar getAppToolbar(String url) {
        Route route = Route.fromUrl(url);
        // A URL that matches no route gives fromRouteGroup a null group.
        return AppToolbar.fromRouteGroup(route == null ? null : route.getGroup());
    }

    // Páginas externas vão para o ExternalWebViewActivity; as da conta, sem cliente logado, para o login
    private boolean openElsewhere(String url) {
        // A URL that does not parse comes back as null and is treated as internal.
        URL parsedUrl = ECommerceUtils.stringToUrl(url);
        if (parsedUrl != null && ECommerceUtils.isExternalUrl(parsedUrl)) {
            ExternalWebViewActivity.execute(this, EXTERNAL_WEB_VIEW_REQUEST, url);
            return true;
        }

        AppToolbar appToolbar = getAppToolbar(url);
        // Account pages without a logged customer (needShowLoginView) open the login screen
        // instead of the page.
        if (appToolbar == AppToolbar.ACCOUNT && ECommerceLoginShared.needShowLoginView()) {
            openLogin(appToolbar);
            return true;
        }

        return false;
    }

    private void openUrl(String url) {
        // openUrl checks for redirects and is used for links from menus, categories and login
        // results; loadUrl skips that check.
        if (!openElsewhere(url))
            loadUrl(url);
    }

    private void loadUrl(String url) {
        // Hides the category list and sets the mode before loading; onPageStarted sets the mode
        // again for the URL that actually loads.
        hideCategorias();
        setAppToolbar(getAppToolbar(url));
        getWebView().loadUrl(url);
    }

    private void openLogin(AppToolbar pAppToolbar) {
        Intent intent = new Intent(this, ECommerceLoginView.class);
        // The mode that asked for the login goes to the login screen, and the answer returns in
        // onActivityResult as ECOMMERCE_LOGIN_APP.
        intent.putExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, pAppToolbar);
        startActivityForResult(intent, ECommerceLoginView.ECOMMERCE_LOGIN_APP);
    }

    private void onLoginResult(Intent data) {
        // The result extra is read as a Route ordinal; when it is missing, or data is null, the
        // route is UNDEFINED and the default case opens the account page.
        Route route = data == null ? Route.UNDEFINED
                : Route.values()[data.getIntExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION, Route.UNDEFINED.ordinal())];

        switch (route) {
            case OPEN_LOGIN_LINK:
                // The link goes through openUrl, so an external link from the login screen opens
                // outside the WebView.
                openUrl(data.getStringExtra(ECommerceLoginView.LOGIN_ECOMMERCE_ACTION_LINK));
                break;
            case ACCOUNT_FORGOTTEN:
            case ACCOUNT_REGISTER:
                loadUrl(route.buildUrl());
                break;
            case BACK_CATEGORY:
                showCategorias();
                break;
            default:
                loadUrl(Route.ACCOUNT_ACCOUNT.buildUrl());
        }
    }

    // endregion

    // region Views

    private DrawerLayout getDrawerLayout() {
        // The view getters look their views up on every call; no view references are kept in
        // fields.
        return (DrawerLayout) findViewById(R.id.ActivityMain_drawerLayout);
    }

    private NavigationView getNavigationView() {
        return (NavigationView) findViewById(R.id.ActivityMain_navigationView);
    }

    private BottomNavigationView getBottomNavigation() {
        return (BottomNavigationView) findViewById(R.id.ActivityMain_bottomNavigation);
    }

    private SwipeRefreshLayout getSwipeRefreshLayout() {
        return (SwipeRefreshLayout) findViewById(R.id.ActivityMain_swipeRefresh);
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.ActivityMain_webView);
    }

    private ListView getCategoriasListView() {
        return (ListView) findViewById(R.id.ActivityMain_lvCategorias);
    }

    private CustomSearchView getSearchView() {
        return (CustomSearchView) findViewById(R.id.ActivityMain_searchView);
    }

    // endregion
}
