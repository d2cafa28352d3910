/*
 * Builds the side menu from a JSON object with optional "cart", "links" and "informacoes" arrays.
 * fromJSONObject reads the groups in GrupoTipo order through addItemFromJSON, which turns each
 * entry into a MenuLateral with a sequential id, a group and an order taken from its MenuTipo
 * code. It then sorts the list by group and order. getMenuById and getMenuByTipo look items up in
 * that sorted list.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.R;
import br.com.renlavio.core.ECommerceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuLateral {
    /**
     * Chaves JSON
     */
    private static final String JSON_KEY_CODIGO = "codigo";
    private static final String JSON_KEY_LINK = "link";
    private static final String JSON_KEY_TITULO = "titulo";
    private static final String JSON_KEY_QTD_PRODUTO = "qtdProduto";

    /**
     * Tipo do grupo.
     */
    private GrupoTipo mGrupoTipo;

    /**
     * Tipo do menu.
     */
    private MenuTipo mMenuTipo;

    /**
     * Link do item.
     */
    private String mLink;

    /**
     * Título do item.
     */
    private String mTitulo;

    /**
     * Id para controle
     */
    private int mId;

    /**
     * Ordem do item dentro do grupo.
     */
    private int mOrdem;

    /**
     * Quantidade de produtos no item (Carrinho).
     */
    private int mQtdProduto;

    /**
     * Grupo dos itens do menu lateral.
     */
    public static enum GrupoTipo {
        /**
         * Declaration order matters twice: fromJSONObject reads the groups in this order, and the
         * sort uses the ordinal, so CART items come first, then LINKS, then INFORMACOES.
         */
        CART("cart"),
        LINKS("links"),
        INFORMACOES("informacoes");

        /**
         * Names the JSON array holding this group's items.
         */
        private final String mKey;

        GrupoTipo(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Opções do menu. A posição de cada item corresponde ao código recebido no JSON.
     */
    public static enum MenuTipo {
        /**
         * addItemFromJSON indexes values() with the JSON "codigo", so a constant's position is its
         * code: 0 is DESTAQUES, 4 is CARRINHO and 5 is CATEGORIAS. Moving a constant changes which
         * code selects it. The ordem value is the item's place inside its group.
         */
        DESTAQUES(GrupoTipo.LINKS, 1, R.drawable.ic_star),
        MEUS_PEDIDOS(GrupoTipo.LINKS, 3, R.drawable.ic_turned_in_not),
        LISTA_DESEJOS(GrupoTipo.LINKS, 4, R.drawable.ic_favorite_border),
        ULTIMOS_PRODUTOS(GrupoTipo.LINKS, 5, R.drawable.ic_history),
        /**
         * CARRINHO lands in CART whatever array it arrives in, because addItemFromJSON replaces
         * the group with the MenuTipo's group.
         */
        CARRINHO(GrupoTipo.CART, 1, R.drawable.ic_cart),
        CATEGORIAS(GrupoTipo.LINKS, 2, R.drawable.ic_list);

        private final GrupoTipo mGrupoTipo;
        private final int mOrdem;
        private final int mIconResId;

        MenuTipo(GrupoTipo grupoTipo, int ordem) {
            this(grupoTipo, ordem, 0);
        }

        MenuTipo(GrupoTipo grupoTipo, int ordem, int iconResId) {
            mGrupoTipo = grupoTipo;
            mOrdem = ordem;
            mIconResId = iconResId;
        }

        public GrupoTipo getGrupoTipo() {
            return mGrupoTipo;
        }

        public int getOrdem() {
            return mOrdem;
        }

        public int getIconResId() {
            return mIconResId;
        }
    }

    public GrupoTipo getGrupoTipo() {
        return mGrupoTipo;
    }

    public void setGrupoTipo(GrupoTipo grupoTipo) {
        mGrupoTipo = grupoTipo;
    }

    public MenuTipo getMenuTipo() {
        return mMenuTipo;
    }

    public void setMenuTipo(MenuTipo menuTipo) {
        mMenuTipo = menuTipo;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getTitulo() {
        return mTitulo;
    }

    public void setTitulo(String titulo) {
        mTitulo = titulo;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getOrdem() {
        return mOrdem;
    }

    public void setOrdem(int ordem) {
        mOrdem = ordem;
    }

    public int getQtdProduto() {
        return mQtdProduto;
    }

    public void setQtdProduto(int qtdProduto) {
        mQtdProduto = qtdProduto;
    }

    /**
     * Linear search that returns the first item with that id, or null if the list is null or has
     * no such id; ids are those given by addItemFromJSON, starting at 1.
     */
    public static MenuLateral getMenuById(ArrayList<MenuLateral> menuLateral, int id) {
        if (menuLateral == null) {
            return null;
        }

        for (int i = 0; i < menuLateral.size(); i++) {
            if (menuLateral.get(i).getId() == id) {
                return menuLateral.get(i);
            }
        }

        return null;
    }

    /**
     * Works like getMenuById but matches the MenuTipo; a null menuTipo matches the first item
     * without a recognised code.
     */
    public static MenuLateral getMenuByTipo(ArrayList<MenuLateral> menuLateral, MenuTipo menuTipo) {
        if (menuLateral == null) {
            return null;
        }

        for (int i = 0; i < menuLateral.size(); i++) {
            if (menuLateral.get(i).getMenuTipo() == menuTipo) {
                return menuLateral.get(i);
            }
        }

        return null;
    }

    public static ArrayList<MenuLateral> fromJSONObject(JSONObject jsonMenuLateral) throws Exception {
        if (jsonMenuLateral == null) {
            return null;
        }

        ArrayList<MenuLateral> menuLateral = new ArrayList<MenuLateral>();

        // Groups are read in GrupoTipo declaration order, so ids number CART entries first, then
        // LINKS, then INFORMACOES, before sorting reorders anything.
        for (int i = 0; i < GrupoTipo.values().length; i++) {
            addItemFromJSON(menuLateral, jsonMenuLateral, GrupoTipo.values()[i]);
        }

        // Sorting waits until all groups are read because items can change group during parsing. A
        // null input returns null, while an object without any group key gives an empty list.
        ordenarMenuLateral(menuLateral);

        return menuLateral;
    }

    private static void addItemFromJSON(ArrayList<MenuLateral> menuLateral, JSONObject jsonMenuLateral, GrupoTipo grupoTipo) throws JSONException {
        if (!jsonMenuLateral.has(grupoTipo.getKey())) {
            /*
             * Grupo não existe.
             */
            return;
        }

        JSONArray jsonArray = jsonMenuLateral.getJSONArray(grupoTipo.getKey());
        JSONObject jsonObject = null;

        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);

            MenuLateral menuObject = new MenuLateral();
            // The id is the list size plus one, so ids run 1, 2, 3 across all groups in read order
            // and stay with each item after sorting.
            menuObject.setId(menuLateral.size() + 1);

            /*
             * Deixar o grupo definido antes de setar o tipo do menu, o tipo pode redefinir o grupo dependendo
             * do tipo de menu.
             */
            menuObject.setGrupoTipo(grupoTipo);

            int menuTipo = ECommerceUtils.getJSONValueInt(
                    jsonObject,
                    JSON_KEY_CODIGO,
                    -1);

            // Codes from 0 to values().length - 1 select a MenuTipo by position; -1 (missing) or a
            // code at or above the length leaves the type null.
            if (menuTipo != -1 && menuTipo < MenuTipo.values().length) {
                menuObject.setMenuTipo(MenuTipo.values()[menuTipo]);
            }

            // Typed items take their group and order from their MenuTipo, e.g. code 4 in "links"
            // becomes CART with order 1. Untyped items go to INFORMACOES, ordered by their index i
            // within their own array.
            if (menuObject.getMenuTipo() != null) {
                menuObject.setGrupoTipo(menuObject.getMenuTipo().getGrupoTipo());
                menuObject.setOrdem(menuObject.getMenuTipo().getOrdem());
            } else {
                menuObject.setGrupoTipo(GrupoTipo.INFORMACOES);
                menuObject.setOrdem(i);
            }

            menuObject.setLink(ECommerceUtils.getJSONValueString(
                    jsonObject,
                    JSON_KEY_LINK,
                    ""));

            menuObject.setTitulo(ECommerceUtils.getJSONValueString(
                    jsonObject,
                    JSON_KEY_TITULO,
                    ""));

            menuObject.setQtdProduto(ECommerceUtils.getJSONValueInt(
                    jsonObject,
                    JSON_KEY_QTD_PRODUTO,
                    0));

            /*
             * Se grupo de informações converter entidades HTML em texto.
             */
            if (menuObject.getGrupoTipo() == GrupoTipo.INFORMACOES) {
                // This runs after the group is final, so only INFORMACOES titles are unescaped.
                // For example, "Pol&iacute;tica" becomes "Política".
                menuObject.setTitulo(StringEscapeUtils.unescapeHtml4(menuObject.getTitulo()));
            }

            menuLateral.add(menuObject);
        }
    }

    private static void ordenarMenuLateral(ArrayList<MenuLateral> menuLateral) {
        // Orders by group ordinal, then by ordem, both small non-negative ints, so the
        // subtractions cannot overflow; Collections.sort is stable, so ties keep their read order.
        Collections.sort(menuLateral, new Comparator<MenuLateral>() {
            public int compare(MenuLateral menuLateral1, MenuLateral menuLateral2) {
                int grupoOrdemAtual = menuLateral1.getGrupoTipo().ordinal();
                int grupoOrdemProximo = menuLateral2.getGrupoTipo().ordinal();
                int itemOrdemAtual = menuLateral1.getOrdem();
                int itemOrdemProximo = menuLateral2.getOrdem();

                if (grupoOrdemAtual != grupoOrdemProximo) {
                    return (grupoOrdemAtual - grupoOrdemProximo);
                }

                return (itemOrdemAtual - itemOrdemProximo);
            }
        });
    }
}
