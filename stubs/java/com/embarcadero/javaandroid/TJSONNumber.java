// Stand-in for the DataSnap Android client's TJSONNumber (com.embarcadero.javaandroid), which no
// registry serves: a JSON number.
package com.embarcadero.javaandroid;

import org.json.JSONException;
import org.json.JSONObject;

public class TJSONNumber extends TJSONValue {
    private final Number valor;

    public TJSONNumber(Number valor) {
        this.valor = valor;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONNumber;
    }

    public Number getValue() {
        return valor;
    }

    @Override
    public String toJSONString() {
        try {
            return JSONObject.numberToString(valor);
        } catch (JSONException ex) {
            // NaN and infinities have no JSON form
            return "null";
        }
    }
}
