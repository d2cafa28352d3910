/*
 * Defines the concrete requests, each an APIMethod subclass that names its route, adds its
 * parameters in onSetParameters and, where needed, parses the reply into model objects in a result
 * hook. Static helpers build a request and pass it to ECommerceAPI.executeMethod. For the other
 * classes the caller sets fields, runs executeMethod itself and reads parsed values from the
 * method object in onSucesso. Parsed fields stay null until a successful execution fills them.
 */
package br.com.renlavio.core.api;

import br.com.renlavio.core.model.Category;
import br.com.renlavio.core.model.CostumerLogged;
import br.com.renlavio.core.model.CustomLinks;
import br.com.renlavio.core.model.MenuLateral;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECommerceAPIMethods {
    
    /**
     * Sends the chave_acesso parameter; executeMethod treats this class specially, setting the
     * logged-in flag on success and saving session cookies when none are stored.
     */
    public static class LoginAPIMethod extends ECommerceAPI.APIMethod {
        private static final String KEY_LOGIN_CHAVE_ACESSO = "chave_acesso";
        private String mChaveAcesso;

        public String getChaveAcesso() {
            return mChaveAcesso;
        }

        public void setChaveAcesso(String pChaveAcesso) {
            mChaveAcesso = pChaveAcesso;
        }

        /**
         * Sends whatever setChaveAcesso stored; login always sets it from its argument.
         */
        public void onSetParameters() {
            addParameter(KEY_LOGIN_CHAVE_ACESSO, getChaveAcesso());
        }
        
        //
        // ECommerceAPI.APIMethod
        // 

        @Override
        public String getRoute() {
            return "api/loginapi/login";
        }

        @Override
        public void onSetResultJSONObject(JSONObject jsonObject) throws Exception {

        }
    }

    /**
     * The object passed to onSucesso carries only the raw JSON, since this class's result hook is
     * empty.
     */
    public static void login(final String chaveAcesso, final ECommerceAPI.APIMethodListener listener){
        // executa o método do login
        LoginAPIMethod method = new LoginAPIMethod();
        method.setChaveAcesso(chaveAcesso);
        ECommerceAPI.getInstance().executeMethod(method, listener);
    }

    public  static class CategoryAPIMethod extends ECommerceAPI.APIMethod {
        private ArrayList<Category> mCategories;

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public void onSetResultJSONArray(JSONArray jsonArray) throws Exception {
            // Parses only the array form; if the server answers with an object this hook is not
            // called and getCategories stays null.
            mCategories = Category.fromJSONArray(jsonArray);
        }

        public ArrayList<Category> getCategories() {
            return mCategories;
        }

        @Override
        public String getRoute() {
            return "api/category/categoryall";
        }
    }

    public static void category(final ECommerceAPI.APIMethodListener listener){
        ECommerceAPI.getInstance().executeMethod( new CategoryAPIMethod(), listener );
    }


    public  static class MenuLateralAPIMethod extends ECommerceAPI.APIMethod {
        private ArrayList<MenuLateral> mMenuItens;

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public void onSetResultJSONObject(JSONObject jsonObject) throws Exception {
            // Runs only for object responses that passed the server error check; otherwise the
            // list stays null.
            mMenuItens = MenuLateral.fromJSONObject(jsonObject);
        }
        

        public ArrayList<MenuLateral> getMenuItens() {
            return mMenuItens;
        }

        @Override
        public String getRoute() {
            return "api/configuracoes/menulateral";
        }
    }

    /**
     * Keeps no parsed state; getCustomLink reads the stored response on each call, so it is usable
     * only after a successful execution.
     */
    public static class InfoLoginAPIMethod extends ECommerceAPI.APIMethod {


        /**
         * Expects an "informacoes" array whose elements each have "titulo" and "link" strings. A
         * missing key throws JSONException, a non-array value ClassCastException, and an absent
         * response NullPointerException. Example: two entries give two CustomLinks in the same
         * order.
         */
        public ArrayList<CustomLinks> getCustomLink() throws Exception {
            JSONArray jsonArray = (JSONArray) getJSONObject().get("informacoes");
            ArrayList<CustomLinks> custom = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++ ){


                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                String titulo = jsonObject.getString("titulo");
                String link = jsonObject.getString("link");

                custom.add(new CustomLinks(titulo, link));
            }

            return custom;
        }

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public String getRoute() {
            return "api/configuracoes/infologin";
        }
    }

    public static void infoLogin(final ECommerceAPI.APIMethodListener listener){

        ECommerceAPI.getInstance().executeMethod( new InfoLoginAPIMethod(), listener);
    }

    public  static class CustomerLoggedAPIMethod extends ECommerceAPI.APIMethod {

        public CustomerLoggedAPIMethod(){
        }

        private CostumerLogged mCostumer;

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public void onSetResultJSONObject(JSONObject jsonObject) throws Exception {
            mCostumer =  CostumerLogged.fromJSONObject(jsonObject);
        }


        public CostumerLogged getCostumer() {
            return mCostumer;
        }

        @Override
        public String getRoute() {
            return "api/customer/customerlogged";
        }
    }

    /**
     * Posts the email and senha from a LoginInfo and exposes the first entry of the "retorno"
     * array in the response.
     */
    public static class CustomerLogginAPIMethod extends ECommerceAPI.APIMethod {

        private LoginInfo mLoginInfo;

        private static final String KEY_EMAIL = "email";
        private static final String KEY_PASSWORD = "senha";

        /**
         * Private so that every instance is built with login data, which onSetParameters
         * dereferences.
         */
        @SuppressWarnings("unused")
        private CustomerLogginAPIMethod(){
        }

        /**
         * Order matters: getRetorno maps the server's returncode straight to an ordinal, so
         * reordering or inserting constants changes the meaning of every code.
         */
        public enum LoginReturns {
            USER_PASS_INCORRET, LOGIN_EFETUADO_1, PARAMETRO_INVALIDO, TOKEN_INVALIDO, USUARIO_SENHA_INCORRET_2, LOGIN_EFETUADO, NAO_EXISTE_CLIENTE_LOGADO
        }

        public CustomerLogginAPIMethod(LoginInfo loginInfo){

            mLoginInfo = loginInfo;
            setRequestMethod("POST");
        }

        @Override
        public void onSetParameters() {
            addParameter(KEY_PASSWORD, mLoginInfo.getSenha());
            addParameter(KEY_EMAIL, mLoginInfo.getEmail());
        }

        /**
         * Reads the message of the first retorno entry; an empty array throws from get(0).
         */
        public String getMensagem() throws Exception{

            JSONArray jsonArray = (JSONArray) this.getJSONObject().get("retorno");
            JSONObject jsonObject = (JSONObject) jsonArray.get(0);

            return jsonObject.get("mensagem").toString();
        }

        public LoginReturns getRetorno() throws Exception{

            JSONArray jsonArray = (JSONArray) this.getJSONObject().get("retorno");
            JSONObject jsonObject = (JSONObject) jsonArray.get(0);
            // Example: returncode 5 yields LOGIN_EFETUADO and 0 yields USER_PASS_INCORRET; a value
            // outside 0 to 6 throws ArrayIndexOutOfBoundsException and a non-numeric one
            // NumberFormatException.
            return LoginReturns.values()[Integer.valueOf(jsonObject.get("returncode").toString())];
        }

        @Override
        public String getRoute() {
            return "api/customer/logincustomer";
        }

        public static class LoginInfo{
            String mEmail;
            String mSenha;

            public LoginInfo(String email, String senha){
                this.mEmail = email;
                this.mSenha = senha;
            }

            public String getEmail(){
                return mEmail;
            }

            public String getSenha(){
                return mSenha;
            }

        }
    }

    /**
     * The hook parses the customer into the method object, which the listener reads through
     * getCostumer in onSucesso.
     */
    public static void costumerLogged(final ECommerceAPI.APIMethodListener listener){

        ECommerceAPI.getInstance().executeMethod( new CustomerLoggedAPIMethod(), listener );
    }

    public static class CustomerLoggoutAPIMethod extends ECommerceAPI.APIMethod{

        private CostumerLogged mCostumer;

        public void onSetResultJSONObject(JSONObject jsonObject) throws Exception {

        }

        @Override
        public String getRoute() {
            return "api/customer/logoutCustomer";
        }

    }

    /**
     * Only calls the logout route; stored cookies are left in place here, and removing them is
     * done by ECommerceCookieManager.clearCookies.
     */
    public static void customerLoggout(final ECommerceAPI.APIMethodListener listener){

        ECommerceAPI.getInstance().executeMethod( new CustomerLoggoutAPIMethod(), listener );
    }

    /**
     * Adds no parameters, so with the default POST getEncodedQuery gives null and no body is
     * written.
     */
    public static class AccountLoginAPIMethod extends ECommerceAPI.APIMethod{

        @Override
        public String getRoute() {
            return "account/login";
        }

    }

    /**
     * product_id is sent as a decimal string; if setProductId was never called, it sends 0.
     */
    public static class ProductAPIMethod extends ECommerceAPI.APIMethod{

        private static final String KEY_PRODUCT_ID = "product_id";
        private int mProductId;

        public int getProductId(){
            return mProductId;
        }

        public void setProductId( int pProductId){
            mProductId = pProductId;
        }

        public void onSetParameters() {
            addParameter(KEY_PRODUCT_ID, String.valueOf(getProductId()));
        }

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public String getRoute() {
            return "product/product";
        }
    }

    /**
     * Whatever setSearch stored is sent as the search parameter; under the default POST it travels
     * in the form body.
     */
    public static class ProductSearchAPIMethod extends ECommerceAPI.APIMethod{

        private static final String KEY_SEARCH = "search";
        private String mSearch;

        public String getSearch(){ return mSearch; }

        public void setSearch( String pSearch){ mSearch = pSearch; }

        public void onSetParameters() {
            addParameter(KEY_SEARCH, getSearch());
        }

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public String getRoute() {
            return "product/search";
        }
    }

    /**
     * Follows the same pattern as ProductAPIMethod, with an int order_promotion_id that defaults
     * to 0.
     */
    public static class ProductSpecialAPIMethod extends ECommerceAPI.APIMethod{

        private static final String KEY_ORDER_PROMOTION_ID = "order_promotion_id";
        private int mOrderPromotionId;

        public int getOrderPromotionId(){
            return mOrderPromotionId;
        }

        public void setOrderPromotionId( int pOrderPromotionId){
            mOrderPromotionId = pOrderPromotionId;
        }

        public void onSetParameters() {
            addParameter(KEY_ORDER_PROMOTION_ID, String.valueOf(getOrderPromotionId()));
        }

        //
        // ECommerceAPI.APIMethod
        //

        @Override
        public String getRoute() {
            return "product/special";
        }
    }
}
