/*
 * Application for the replication tests. It turns database use on and supplies
 * ReplicadorTesteConstantes, so BaseDados opens the test schema with its logged tables.
 */
package futura.android.replicador.br;

import futura.android.application.br.TestMobileApp;
import futura.android.basedados.br.createdb.BaseDadosConstantes;

/** The caller's application in the replication tests. */
public class ReplicadorTesteApp extends TestMobileApp {

    @Override
    public boolean getUtilizaDataBase() {
        return true;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return new ReplicadorTesteConstantes();
    }
}
