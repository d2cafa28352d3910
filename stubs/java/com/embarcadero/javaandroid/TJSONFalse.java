// Stand-in for the DataSnap Android client's TJSONFalse (com.embarcadero.javaandroid), which no
// registry serves: the JSON literal false.
package com.embarcadero.javaandroid;

public class TJSONFalse extends TJSONValue {
    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONFalse;
    }

    @Override
    public String toJSONString() {
        return "false";
    }
}
