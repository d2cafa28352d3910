/*
 * Toolbar settings for each route group: whether to show a back button, whether to load the page
 * title, the menu resource, the bottom-menu item to highlight and an optional layout.
 * fromRouteGroup picks a constant by route group and fromBottomMenuId picks one by bottom-menu
 * item id. Both return DEFAULT for a null or zero input and when no constant matches.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.R;

public enum AppToolbar {
    /**
     * HOME is the only constant given a layout; the others use the five-argument constructor,
     * which stores 0, so getLayoutId returns 0 for them.
     */
    HOME(Route.Group.HOME, false, false, R.menu.menu_home, R.id.menu_destaques, R.layout.toolbar_layout_home),
    PRODUCT(Route.Group.PRODUCT, true, true, R.menu.menu_product, R.id.menu_destaques),
    ACCOUNT(Route.Group.ACCOUNT, true, true, R.menu.menu_account, R.id.menu_conta),
    CHECKOUT(Route.Group.CHECKOUT, true, true, R.menu.menu_checkout, R.id.menu_carrinho),
    /**
     * CATEGORY and DEFAULT have a null group, and fromRouteGroup returns early on null, so its
     * loop never matches them; CATEGORY is reached only through fromBottomMenuId.
     */
    CATEGORY(null, true, true, R.menu.menu_category, R.id.menu_categorias),
    DEFAULT(null, true, true, R.menu.menu_default, R.id.menu_destaques);

    private final Route.Group mRouteGroup;
    private final boolean mShowBackButton;
    private final boolean mLoadPageTitle;
    private final int mMenuId;
    private final int mBottomMenuId;
    private final int mLayoutId;

    AppToolbar(Route.Group group, boolean showBackButton, boolean loadPageTitle, int menuId, int bottomMenuId) {
        this(group, showBackButton, loadPageTitle, menuId, bottomMenuId, 0);
    }

    AppToolbar(Route.Group group, boolean showBackButton, boolean loadPageTitle, int menuId, int bottomMenuId, int layoutId) {
        mRouteGroup = group;
        mShowBackButton = showBackButton;
        mLoadPageTitle = loadPageTitle;
        mMenuId = menuId;
        mBottomMenuId = bottomMenuId;
        mLayoutId = layoutId;
    }

    public Route.Group getRouteGroup() {
        return mRouteGroup;
    }

    public boolean showBackButton() {
        return mShowBackButton;
    }

    public boolean loadPageTitle() {
        return mLoadPageTitle;
    }

    public int getMenuId() {
        return mMenuId;
    }
    
    public int getBottomMenuId() {
        return mBottomMenuId;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public static AppToolbar fromRouteGroup(Route.Group group) {
        if (group == null) {
            return DEFAULT;
        }
        AppToolbar[] tbs = AppToolbar.values();
        for (int i = 0; i < tbs.length; i++) {
            if (tbs[i].getRouteGroup() == group) {
                return tbs[i];
            }
        }

        return DEFAULT;
    }

    public static AppToolbar fromBottomMenuId(int bottomMenuId) {
        if (bottomMenuId == 0) {
            return DEFAULT;
        }
        AppToolbar[] tbs = AppToolbar.values();
        // Bottom-menu ids are shared, so declaration order decides: menu_destaques belongs to
        // HOME, PRODUCT and DEFAULT and always yields HOME.
        for (int i = 0; i < tbs.length; i++) {
            if (tbs[i].getBottomMenuId() == bottomMenuId) {
                return tbs[i];
            }
        }

        return DEFAULT;
    }
}
