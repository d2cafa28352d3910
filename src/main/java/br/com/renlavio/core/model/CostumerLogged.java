package br.com.renlavio.core.model;

import br.com.renlavio.core.ECommerceUtils;

import org.json.JSONObject;

/**
 * The customer logged in the store's session (api/customer/customerlogged).
 */
public class CostumerLogged {
    private static final String JSON_KEY_ID = "customer_id";
    private static final String JSON_KEY_NOME = "firstname";
    private static final String JSON_KEY_SOBRENOME = "lastname";
    private static final String JSON_KEY_EMAIL = "email";

    private int mId;
    private String mNome;
    private String mEmail;

    public int getId() {
        return mId;
    }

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
        if (jsonObj == null || !jsonObj.has(JSON_KEY_EMAIL)) {
            return null;
        }

        CostumerLogged costumer = new CostumerLogged();
        costumer.mId = ECommerceUtils.getJSONValueInt(jsonObj, JSON_KEY_ID, 0);
        costumer.mNome = (ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_NOME, "") + " "
                + ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_SOBRENOME, "")).trim();
        costumer.mEmail = ECommerceUtils.getJSONValueString(jsonObj, JSON_KEY_EMAIL, "");
        return costumer;
    }
}
