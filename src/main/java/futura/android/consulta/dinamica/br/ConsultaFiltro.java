/*
 * Describes one search option for the dynamic query dialog: the label the spinner shows through
 * toString, the SQL expression to filter on, and how typed input is matched against it.
 */
package futura.android.consulta.dinamica.br;

public class ConsultaFiltro {

	public String FiltroNome = "";
	public String FIltroNomeSQL = "";
	public  FiltroTipo Tipo = FiltroTipo.TEXTO;

	public enum FiltroTipo{
		TEXTO,
		INTEIRO,
		CNPJ_CPF,
		CONSULTA_RAPIDA
    }

	public  ConsultaFiltro(String FiltroNome, String FIltroNomeSQL,FiltroTipo Tipo){
		this.FiltroNome = FiltroNome;
		this.FIltroNomeSQL = FIltroNomeSQL;
		this.Tipo = Tipo;
	}
	
	@Override
	public String toString() {
		return FiltroNome;
	}
}
