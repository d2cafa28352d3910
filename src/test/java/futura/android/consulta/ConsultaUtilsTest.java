/*
 * Checks that getEnumFromJson maps a JSON number to the enum constant at that ordinal and gives
 * null otherwise.
 */
package futura.android.consulta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONString;

import org.junit.Test;

public class ConsultaUtilsTest {
    enum Situacao {ABERTO, FECHADO}

    @Test
    public void numberInsideTheRangeGivesTheConstantOtherwiseNull() {
        TJSONObject json = new TJSONObject()
                .addPairs("dentro", new TJSONNumber(1))
                .addPairs("fora", new TJSONNumber(2))
                .addPairs("texto", new TJSONString("1"));
        // 1 is FECHADO's ordinal; 2 has no constant, the text "1" is not a number and ausente is
        // missing, so each of those gives null.
        assertEquals(Situacao.FECHADO, ConsultaUtils.getEnumFromJson(json, "dentro", Situacao.class));
        assertNull(ConsultaUtils.getEnumFromJson(json, "fora", Situacao.class));
        assertNull(ConsultaUtils.getEnumFromJson(json, "texto", Situacao.class));
        assertNull(ConsultaUtils.getEnumFromJson(json, "ausente", Situacao.class));
    }
}
