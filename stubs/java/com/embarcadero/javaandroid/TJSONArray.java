// Stand-in for the DataSnap Android client's TJSONArray (com.embarcadero.javaandroid), which no
// registry serves: an ordered list of values, written from what its callers use.
package com.embarcadero.javaandroid;

import java.util.ArrayList;
import java.util.List;

public class TJSONArray extends TJSONValue {
    private final List<TJSONValue> itens = new ArrayList<TJSONValue>();

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONArray;
    }

    public TJSONArray add(TJSONValue value) {
        itens.add(value == null ? new TJSONNull() : value);
        return this;
    }

    public int size() {
        return itens.size();
    }

    public TJSONValue get(int index) {
        return itens.get(index);
    }

    public TJSONObject getJSONObject(int index) {
        return (TJSONObject) itens.get(index);
    }

    public TJSONObject getAsJsonObject(int index) {
        return getJSONObject(index);
    }

    @Override
    public String toJSONString() {
        StringBuilder texto = new StringBuilder("[");
        for (int i = 0; i < itens.size(); i++)
            texto.append(i == 0 ? "" : ",").append(itens.get(i).toJSONString());
        return texto.append("]").toString();
    }
}
