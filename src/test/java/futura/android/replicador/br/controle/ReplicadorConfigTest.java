package futura.android.replicador.br.controle;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.replicador.br.ReplicadorTesteApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReplicadorTesteApp.class)
public class ReplicadorConfigTest {

    @Test
    public void enumsMostramSeusTextos() {
        Context ctx = ApplicationContext.get();
        Enum<?>[] valores = {ReplicadorConfig.ReplicadorTipoPapel.LARGO, ReplicadorConfig.ReplicadorTipoPapel.ESTREITO,
                ReplicadorConfig.ReplicadorTipoImpressao.LASER, ReplicadorConfig.ReplicadorTipoImpressao.MINIIMPRESSORA,
                ReplicadorConfig.ReplicadorTipoImpressao.BLUETOOTH, ReplicadorConfig.ServidorTipo.REMOTO,
                ReplicadorConfig.ServidorTipo.LOCAL, ReplicadorConfig.ServidorPreferencial.REMOTO,
                ReplicadorConfig.ServidorPreferencial.LOCAL, ReplicadorConfig.ServidorPreferencial.SOMENTE_REMOTO,
                ReplicadorConfig.ServidorPreferencial.SOMENTE_LOCAL};
        int[] textos = {R.string.enum_replicador_tipo_papel_largo, R.string.enum_replicador_tipo_papel_estreito,
                R.string.enum_replicador_tipo_impressao_laser_jato_tinta,
                R.string.enum_replicador_tipo_impressao_mini_impressora_termica,
                R.string.enum_replicador_tipo_impressao_mini_impressora_bluetooth, R.string.enum_servidor_tipo_remoto,
                R.string.enum_servidor_tipo_local, R.string.enum_servidor_preferencial_remoto,
                R.string.enum_servidor_preferencial_local, R.string.enum_servidor_preferencial_somente_remoto,
                R.string.enum_servidor_preferencial_somente_local};
        for (int i = 0; i < valores.length; i++) {
            assertEquals(ctx.getString(textos[i]), valores[i].toString());
        }
    }
}
