// Stand-in for the DataSnap Android client's TJSONNull (com.embarcadero.javaandroid), which no
// registry serves: the JSON literal null.
package com.embarcadero.javaandroid;

public class TJSONNull extends TJSONValue {
    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONNull;
    }

    @Override
    public String toJSONString() {
        return "null";
    }
}
