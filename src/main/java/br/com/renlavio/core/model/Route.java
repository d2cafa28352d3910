/*
 * Lists the store routes the app recognises, each with a lowercase route string, an optional Group
 * and a flag marking the group's main route. fromUrl maps a URL's "route" query parameter to a
 * constant, and the getBaseRoute methods reduce a route to its first path segment. buildUrl
 * rebuilds a URL from ECommerceAPI's base URL.
 */
package br.com.renlavio.core.model;

import android.net.Uri;

import br.com.renlavio.core.api.ECommerceAPI;

public enum Route {
    COMMON_HOME(Group.HOME,"common/home", true),
    PRODUCT_PRODUCT(Group.PRODUCT,"product/product", true),
    ACCOUNT_ACCOUNT(Group.ACCOUNT,"account/account", true),
    ACCOUNT_REGISTER(Group.ACCOUNT,"account/register"),
    ACCOUNT_FORGOTTEN(Group.ACCOUNT,"account/forgotten"),
    ACCOUNT_TERMS(Group.ACCOUNT,"account/terms"),
    ACCOUNT_CONTACT(Group.ACCOUNT,"account/contacts"),
    ACCOUNT_EDIT(Group.ACCOUNT,"account/edit"),
    ACCOUNT_PASSWORD(Group.ACCOUNT,"account/password"),
    ACCOUNT_ADDRESS(Group.ACCOUNT,"account/address"),
    ACCOUNT_ADDRESS_INSERT(Group.ACCOUNT,"account/address/insert"),
    ACCOUNT_ORDER(Group.ACCOUNT,"account/order"),
    ACCOUNT_ORDER_INFO(Group.ACCOUNT,"account/order/info"),
    ACCOUNT_WISHLIST(Group.ACCOUNT,"account/wishlist"),
    CHECKOUT_CART(Group.CHECKOUT,"checkout/cart", true),
    CHECKOUT_CHECKOUT(Group.CHECKOUT,"checkout/checkout", true),
    CHECKOUT_SUCCESS(Group.CHECKOUT,"checkout/success", true),

    // Voltar para categoria.
    BACK_CATEGORY(null, ""),

    // Menu direto para o link customizado.
    OPEN_LOGIN_LINK(null, ""),

    /**
     * UNDEFINED and the two entries above have an empty route, which fromUrl rejects before
     * matching; fromUrl returns UNDEFINED only for a route it does not list.
     */
    UNDEFINED();

    private final Group mGroup;
    private final String mRoute;
    private final boolean mMain;

    /**
     * The no-argument form marks the route as main, but with a null group getMainRoute never
     * selects it.
     */
    Route() {
        this(null, "", true);
    }

    Route(Group group, String route) {
        this(group, route, false);
    }

    Route(Group group, String route, boolean main) {
        mGroup = group;
        // Stored in lowercase; fromUrl compares ignoring case anyway, and buildUrl sends this
        // lowercase form.
        mRoute = route.toLowerCase();
        mMain = main;
    }

    @Override
    public String toString() {
        return mRoute;
    }

    public Group getGroup() {
        return mGroup;
    }

    public String getBaseRoute() {
        return getBaseRouteFromRouteStr(this.toString());
    }

    public boolean isMain() {
        return mMain;
    }

    public static enum Group  {
        HOME,
        PRODUCT,
        ACCOUNT,
        CHECKOUT;

        /**
         * Returns the first main route of this group in declaration order, e.g. CHECKOUT gives
         * CHECKOUT_CART although CHECKOUT_CHECKOUT and CHECKOUT_SUCCESS are also main; throws if
         * the group has none.
         */
        public Route getMainRoute() {
            Route[] routes = Route.values();
            for (int i = 0; i < routes.length; i++) {
                if (routes[i].getGroup() == this && routes[i].isMain()) {
                    return routes[i];
                }
            }

            throw new RuntimeException("Grupo sem rota principal definida.");
        }
    }

    /**
     * Tenta formar a rota a partir da URL.
     */
    public static Route fromUrl(String url) {
        // Any exception while parsing returns null, so null means no usable route, while UNDEFINED
        // means a route the app does not list.
        try {
            if (url == null || url.trim().equals("")) {
                return null;
            }

            // Parse da string da rota na URL.
            String route = getRouteStrFromUrl(url);

            if (route == null || route.trim().equals("")) {
                return null;
            }

            Route[] routes = Route.values();
            for (int i = 0; i < routes.length; i++) {
                if (routes[i].toString().equalsIgnoreCase(route)) {
                    return routes[i];
                }
            }

            // Rota encontrada mas não implementada no APP.
            return UNDEFINED;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getRouteStrFromUrl(String url) {
        Uri uri = Uri.parse(url);

        return uri.getQueryParameter("route");
    }

    public static String getBaseRouteFromUrl(String url) {
        if (url == null || url.trim().equals("")) {
            return "";
        }

        // Parse da string da rota na URL.
        return getBaseRouteFromRouteStr(getRouteStrFromUrl(url));
    }

    private static String getBaseRouteFromRouteStr(String route) {
        if (route == null) {
            return "";
        }

        // Keeps the text before the first slash, e.g. "account/order/info" gives "account".
        int separatorIndex = route.indexOf('/');
        if (separatorIndex < 0) {
            // Rota sem separador: ela própria é a base.
            return route;
        }

        return route.substring(0, separatorIndex);
    }

    public String buildUrl() {
        // Appends a route query parameter to the API base URL, e.g. checkout/cart for
        // CHECKOUT_CART, which fromUrl maps back to the same constant.
        Uri.Builder builder = Uri.parse(ECommerceAPI.getInstance().getBaseUrl()).buildUpon();
        builder.appendQueryParameter("route", mRoute);

        return builder.build().toString();
    }
}
