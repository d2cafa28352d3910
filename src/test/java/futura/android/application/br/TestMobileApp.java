package futura.android.application.br;

import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.br.R;
import futura.android.interfaces.br.InterfacesGerais;

/** The library caller's part in the tests: a MobileApp with a Futura theme and no database. */
public class TestMobileApp extends MobileApp {

    public static int sTema = R.style.FuturaBlue;

    @Override
    public int getThemes() {
        return sTema;
    }

    @Override
    public boolean getUtilizaDataBase() {
        return false;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return null;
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
