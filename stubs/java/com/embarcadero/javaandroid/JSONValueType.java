// Stand-in for the DataSnap Android client's JSONValueType (com.embarcadero.javaandroid), which no
// registry serves: the kinds of TJSONValue.
package com.embarcadero.javaandroid;

public enum JSONValueType {
    JSONObject, JSONArray, JSONString, JSONNumber, JSONTrue, JSONFalse, JSONNull
}
