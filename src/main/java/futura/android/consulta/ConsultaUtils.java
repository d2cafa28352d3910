/*
 * Maps a numeric JSON field to an enum constant by its ordinal. It returns null when the field is
 * absent, null, not a number, or outside the constant range.
 */
package futura.android.consulta;

import com.embarcadero.javaandroid.JSONValueType;
import com.embarcadero.javaandroid.TJSONObject;

public class ConsultaUtils {
    public static <T extends Enum<T>> T getEnumFromJson(TJSONObject json, String name, Class<T> enumClass) {
        if (json.has(name)){
            if (json.get(name) != null) {
                if (json.get(name).value.getJsonValueType() == JSONValueType.JSONNumber) {
                    T[] values = enumClass.getEnumConstants();
                    int returned = json.getInt(name);
                    // Example: with three constants, a value of 2 gives the third constant, while
                    // 3 or -1 gives null.
                    return (returned >= 0 && returned < values.length) ? values[returned] : null;
                }
            }
        }
        return null;
    }
}
