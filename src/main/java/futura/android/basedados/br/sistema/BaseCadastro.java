package futura.android.basedados.br.sistema;

/**
 * Base of the ORM classes that follow their state: BaseDados sets SAVING while it saves, LOADING
 * while it populates and BROWSING afterwards.
 */
public abstract class BaseCadastro {

    public enum BaseCadastroState {BROWSING, SAVING, LOADING}

    protected BaseCadastroState State = BaseCadastroState.BROWSING;

    public void setState(BaseCadastroState state) {
        State = state;
    }
}
