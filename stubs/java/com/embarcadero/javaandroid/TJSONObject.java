// Stand-in for the DataSnap Android client's TJSONObject (com.embarcadero.javaandroid), which no
// registry serves: an ordered list of name/value pairs, written from what its callers use.
package com.embarcadero.javaandroid;

import java.util.ArrayList;
import java.util.List;

public class TJSONObject extends TJSONValue {
    private final List<TJSONPair> pares = new ArrayList<TJSONPair>();

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONObject;
    }

    /** Adds a pair at the end; a Java null value is kept as JSON null. */
    public TJSONObject addPairs(String name, TJSONValue value) {
        pares.add(new TJSONPair(name, value == null ? new TJSONNull() : value));
        return this;
    }

    public List<TJSONPair> values() {
        return pares;
    }

    public boolean has(String name) {
        return get(name) != null;
    }

    /** The first pair with this name, or null. */
    public TJSONPair get(String name) {
        for (TJSONPair par : pares)
            if (par.name.equals(name))
                return par;
        return null;
    }

    /** A number's int value; null when the name is missing or holds no number. */
    public Integer getInt(String name) {
        TJSONPair par = get(name);
        if (par == null || !(par.value instanceof TJSONNumber))
            return null;
        return ((TJSONNumber) par.value).getValue().intValue();
    }

    /** The text of a string, or the JSON text of another value; null when missing or JSON null. */
    public String getString(String name) {
        TJSONPair par = get(name);
        if (par == null || par.value instanceof TJSONNull)
            return null;
        if (par.value instanceof TJSONString)
            return ((TJSONString) par.value).getValue();
        return par.value.toJSONString();
    }

    /** True or false for a JSON boolean; null when the name is missing or holds no boolean. */
    public Boolean getBoolean(String name) {
        TJSONPair par = get(name);
        if (par == null || !(par.value instanceof TJSONTrue || par.value instanceof TJSONFalse))
            return null;
        return par.value instanceof TJSONTrue;
    }

    @Override
    public String toJSONString() {
        StringBuilder texto = new StringBuilder("{");
        for (int i = 0; i < pares.size(); i++)
            texto.append(i == 0 ? "" : ",").append(pares.get(i).toJSONString());
        return texto.append("}").toString();
    }
}
