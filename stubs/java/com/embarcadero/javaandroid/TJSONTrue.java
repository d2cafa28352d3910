// Stand-in for the DataSnap Android client's TJSONTrue (com.embarcadero.javaandroid), which no
// registry serves: the JSON literal true.
package com.embarcadero.javaandroid;

public class TJSONTrue extends TJSONValue {
    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONTrue;
    }

    @Override
    public String toJSONString() {
        return "true";
    }
}
