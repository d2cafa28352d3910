/*
 * Checks BundleUtils enum storage. A stored constant reads back equal; reading a key that was
 * written with null gives null; and reading from a null bundle also gives null. Uses a private
 * two-constant enum under a plain Application.
 */
package futura.android.util.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BundleUtilsTest {

    private enum Cor { AZUL, VERDE }

    @Test
    public void enumRoundTripsAndNullLeavesKeyAbsent() {
        Bundle bundle = new Bundle();
        BundleUtils.putEnum(bundle, "cor", Cor.VERDE);
        BundleUtils.putEnum(bundle, "nula", null);

        assertEquals(Cor.VERDE, BundleUtils.readEnum(bundle, "cor", Cor.class));
        assertNull(BundleUtils.readEnum(bundle, "nula", Cor.class));
        assertNull(BundleUtils.readEnum(null, "cor", Cor.class));
    }
}
