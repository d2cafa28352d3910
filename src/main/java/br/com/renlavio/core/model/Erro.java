/*
 * Converts the "erro" array of a JSON response into Erro code/message pairs. A null result means
 * no "erro" key was present. An empty array still yields one placeholder error with code -1, so
 * any non-null list holds at least one error.
 */
package br.com.renlavio.core.model;

import br.com.renlavio.core.ECommerceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Erro {
    private static final String JSON_KEY_ERRO = "erro";
    private static final String JSON_KEY_CODIGO = "errorcode";
    private static final String JSON_KEY_MENSAGEM = "mensagem";

    private int mCodigo;
    private String mMensagem;

    public Erro(int codigo, String mensagem) {
        mCodigo = codigo;
        mMensagem = mensagem;
    }

    public int getCodigo() {
        return mCodigo;
    }

    public void setCodigo(int codigo) {
        mCodigo = codigo;
    }

    public String getMensagem() {
        return mMensagem;
    }

    public void setMensagem(String mensagem) {
        mMensagem = mensagem;
    }

    public static ArrayList<Erro> fromJSON(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) {
            return null;
        }

        if (!jsonObj.has(JSON_KEY_ERRO)) {
            return null;
        }

        ArrayList<Erro> erros = new ArrayList<Erro>();

        // getJSONArray throws JSONException if "erro" is present but not an array, and
        // getJSONObject throws for any element that is not an object.
        JSONArray erroArr = jsonObj.getJSONArray(JSON_KEY_ERRO);
        if (erroArr.length() == 0) {
            /*
             * Array de erros vazio: apenas indicar que erro foi disparado.
             */
            erros.add(new Erro(-1, "Não identificado."));
            return erros;
        }

        for (int i = 0; i < erroArr.length(); i++) {
            JSONObject erroObj = erroArr.getJSONObject(i);

            // Missing fields fall back to code -1 and the same placeholder message as the
            // empty-array case.
            erros.add(new Erro(
                    ECommerceUtils.getJSONValueInt(erroObj, JSON_KEY_CODIGO, -1),
                    ECommerceUtils.getJSONValueString(erroObj, JSON_KEY_MENSAGEM, "Não identificado.")));
        }

        return erros;
    }
}
