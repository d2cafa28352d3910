/*
 * Switches the database on for the Robolectric application and hands it a new TesteConstantes on
 * each call, keeping TestMobileApp's theme and its other answers.
 */
package futura.android.basedados.br;

import futura.android.application.br.TestMobileApp;
import futura.android.basedados.br.createdb.BaseDadosConstantes;

/** A library caller's application with the TesteConstantes database. */
public class TesteMobileApp extends TestMobileApp {
    @Override
    public boolean getUtilizaDataBase() {
        return true;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return new TesteConstantes();
    }
}
