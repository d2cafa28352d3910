// Stand-in for the DataSnap Android client's TJSONPair (com.embarcadero.javaandroid), which no
// registry serves: one name and value of a TJSONObject.
package com.embarcadero.javaandroid;

import org.json.JSONObject;

public class TJSONPair {
    public String name;
    public TJSONValue value;

    public TJSONPair(String name, TJSONValue value) {
        this.name = name;
        this.value = value;
    }

    public String toJSONString() {
        return JSONObject.quote(name) + ":" + (value == null ? "null" : value.toJSONString());
    }
}
