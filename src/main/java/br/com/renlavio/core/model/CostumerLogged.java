/*
 * Holds the logged customer's full name and e-mail, built from the store API's JSON, or null when
 * the JSON has no email key.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.core.ECommerceUtils;

import org.json.JSONObject;

/**
 * The customer logged in the store's session (api/customer/customerlogged).
 */
public class CostumerLogged {
    private static final String JSON_KEY_NOME = "firstname";
    private static final String JSON_KEY_SOBRENOME = "lastname";
    private static final String JSON_KEY_EMAIL = "email";

    private String mNome;
    private String mEmail;

    public String getNome() {
        return mNome;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * Null when the answer holds no customer (its "retorno" says NAO_EXISTE_CLIENTE_LOGADO).
     */
    public static CostumerLogged fromJSONObject(JSONObject jsonObj) {
        // The email key alone decides whether a customer exists; a null JSON object also gives
        // null.
        if (jsonObj == null || !jsonObj.has(JSON_KEY_EMAIL)) {
            return null;
        }

        CostumerLogged costumer = new CostumerLogged();
        // The first and last names are joined with a space and trimmed: firstname "Nome" with no
        // lastname gives "Nome ", which is trimmed to "Nome".
        costumer.mNome = (ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_NOME, "") + " "
                + ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_SOBRENOME, "")).trim();
        // The empty string is passed as the fallback value.
        costumer.mEmail = ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_EMAIL, "");
        return costumer;
    }
}
