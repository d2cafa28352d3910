package futura.android.interfaces.br;

/**
 * Interfaces and types shared by the library and its caller apps.
 */
public class InterfacesGerais
{
	/**
	 * Implemented by the MobileApp subclass that registers serial numbers; it returns its
	 * NroSerieController.CadastroControleAcessoTipo (only its ordinal is read).
	 */
	public interface IOnGetSystemType
	{
		Enum<?> getCadastroControleAcessoTipo();
	}

	public enum ReplicadorClasseTipo
	{
		PADRAO,
		REPLICADOR_PONTO
	}
}
