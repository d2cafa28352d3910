/*
 * Checks the display text that toString returns for one constant of each of four ReplicadorConfig
 * enums. Runs under Robolectric with the replication test application.
 */
package futura.android.replicador.br.controle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import futura.android.replicador.br.ReplicadorTesteApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReplicadorTesteApp.class)
public class ReplicadorConfigTest {

    @Test
    public void enumsMostramSeusTextos() {
        assertEquals("Papel largo", ReplicadorConfig.ReplicadorTipoPapel.LARGO.toString());
        assertEquals("Laser / jato de tinta", ReplicadorConfig.ReplicadorTipoImpressao.LASER.toString());
        assertEquals("Remoto", ReplicadorConfig.ServidorTipo.REMOTO.toString());
        assertEquals("Somente local", ReplicadorConfig.ServidorPreferencial.SOMENTE_LOCAL.toString());
    }
}
