package futura.android.replicador.br;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.interfaces.br.InterfacesGerais;

/** The caller's application in the replication tests. */
public class ReplicadorTesteApp extends MobileApp {

    @Override
    public int getThemes() {
        return android.R.style.Theme_Material_Light;
    }

    @Override
    public boolean getUtilizaDataBase() {
        return true;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return new ReplicadorTesteConstantes();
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
