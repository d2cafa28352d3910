/*
 * Stores an enum in a Bundle as its ordinal and reads it back by indexing the enum's constants, so
 * the stored int depends on declaration order; a null value stores nothing and reads back as null.
 */
package futura.android.util.br;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BundleUtils {

    public static <T extends Enum> void putEnum(@NonNull Bundle pBundle, @NonNull String pKey, T pValue) {

        if (pValue == null) return;

        pBundle.putInt(pKey, pValue.ordinal());
    }

    @Nullable
    public static <T extends Enum> T readEnum(@Nullable Bundle pArguments, @NonNull String pKey, Class<T> pEnum) {

        return (pArguments == null || !pArguments.containsKey(pKey)) ? null : pEnum.getEnumConstants()[pArguments.getInt(pKey)];
    }
}
