package futura.android.basedados.br;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.br.R;
import futura.android.interfaces.br.InterfacesGerais;

/** A library caller's application with the TesteConstantes database. */
public class TesteMobileApp extends MobileApp {
    @Override
    public int getThemes() {
        return R.style.FuturaBlue;
    }

    @Override
    public boolean getUtilizaDataBase() {
        return true;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return new TesteConstantes();
    }

    @Override
    public InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo() {
        return InterfacesGerais.ReplicadorClasseTipo.PADRAO;
    }

    @Override
    public int getSistemaID() {
        return 0;
    }
}
