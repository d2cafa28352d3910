// Stand-in for the DataSnap Android client's TJSONValue (com.embarcadero.javaandroid), which no
// registry serves: the base of the JSON value types, written from what its callers use.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

public abstract class TJSONValue {

    public abstract JSONValueType getJsonValueType();

    /** The value as JSON text. */
    public abstract String toJSONString();

    @Override
    public String toString() {
        return toJSONString();
    }

    /** Reads JSON text (as a DataSnap server answers) into the TJSON value types. */
    public static TJSONValue parse(String texto) throws JSONException {
        return fromObject(new JSONTokener(texto).nextValue());
    }

    private static TJSONValue fromObject(Object valor) throws JSONException {
        if (valor instanceof JSONObject) {
            JSONObject objeto = (JSONObject) valor;
            TJSONObject retorno = new TJSONObject();
            for (Iterator<String> chaves = objeto.keys(); chaves.hasNext(); ) {
                String chave = chaves.next();
                retorno.addPairs(chave, fromObject(objeto.get(chave)));
            }
            return retorno;
        }
        if (valor instanceof JSONArray) {
            JSONArray lista = (JSONArray) valor;
            TJSONArray retorno = new TJSONArray();
            for (int i = 0; i < lista.length(); i++)
                retorno.add(fromObject(lista.get(i)));
            return retorno;
        }
        if (valor instanceof Boolean)
            return ((Boolean) valor) ? new TJSONTrue() : new TJSONFalse();
        if (valor instanceof Number)
            return new TJSONNumber((Number) valor);
        if (valor instanceof String)
            return new TJSONString((String) valor);
        return new TJSONNull();
    }
}
