// Stand-in for the DataSnap Android client's TJSONString (com.embarcadero.javaandroid), which no
// registry serves: a JSON string.
package com.embarcadero.javaandroid;

import org.json.JSONObject;

public class TJSONString extends TJSONValue {
    private final String valor;

    /** A Java null is written as JSON null. */
    public TJSONString(String valor) {
        this.valor = valor;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return valor == null ? JSONValueType.JSONNull : JSONValueType.JSONString;
    }

    public String getValue() {
        return valor;
    }

    @Override
    public String toJSONString() {
        return valor == null ? "null" : JSONObject.quote(valor);
    }

    /** The plain text: BaseDados puts these objects in a MatrixCursor, whose getString reads toString. */
    @Override
    public String toString() {
        return valor;
    }
}
