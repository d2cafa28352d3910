/*
 * Holds the settings for the dynamic query dialog in one of two forms: a table with filter,
 * grouping, ordering and column lists for a generated select, or a ready SQL string with its
 * arguments. Both forms carry the title, the displayed columns, the result column and its type,
 * and the row layout. It also stores the spinner position of the last search option used, under a
 * preference key derived from these settings.
 */
package futura.android.consulta.dinamica.br;

import futura.android.util.br.Criptografia;
import futura.android.util.br.FuncoesUteis;

public class ConsultaParametro {

    public String Titulo = "";
	public String Tabela = "";
	public String Filtro = "";
    public String GroupBy = "";
    public String Having = "";
	public String Orderby = "";
	public String[] CamposSQL = null;
	public String[] CamposExibicao = null;
	public String ResultCampoNome = "";
	public ResultadoTipo ResultCampoTipo = ResultadoTipo.TEXTO;
    public Integer ResorceLayout = null;
    public int[] ResorceFieldsLayout = null;
    public String mSQL = "";
    public String[] mParametros;


	/**
	 * Generated-select form; mSQL stays empty, which is how DinamicaConsultaView.Consulta picks
	 * this form.
	 */
	public ConsultaParametro(String Titulo, String Tabela, String Filtro, String GroupBy, String Having, String Orderby, String[] CamposSQL, String[] CamposExibicao, String ResultCampoNome, ResultadoTipo ResultCampoTipo, Integer ResorceLayout, int[] ResorceFieldsLayout) {
		this.Titulo = Titulo;
		this.Tabela = Tabela;
		this.Filtro = Filtro;
        this.GroupBy = GroupBy;
        this.Having = Having;
		this.Orderby = Orderby;
		this.CamposSQL = CamposSQL;
		this.CamposExibicao = CamposExibicao;
		this.ResultCampoNome = ResultCampoNome;
		this.ResultCampoTipo = ResultCampoTipo;
		this.ResorceLayout = ResorceLayout;
		this.ResorceFieldsLayout = ResorceFieldsLayout;
	}

    /**
     * Raw SQL form; Tabela, Filtro, GroupBy, Having and Orderby keep their empty defaults and
     * CamposSQL stays null.
     */
    public ConsultaParametro(String Titulo, String SQL, String[] Parametros, String[] CamposExibicao, String ResultCampoNome, ResultadoTipo ResultCampoTipo, Integer ResorceLayout, int[] ResorceFieldsLayout) {
        this.mSQL = SQL;
        this.mParametros = Parametros;
        this.Titulo = Titulo;
        this.CamposExibicao = CamposExibicao;
        this.ResultCampoNome = ResultCampoNome;
        this.ResultCampoTipo = ResultCampoTipo;
        this.ResorceLayout = ResorceLayout;
        this.ResorceFieldsLayout = ResorceFieldsLayout;
    }

    /**
     * Builds the preference key by joining the title, table, filter, grouping, ordering, result
     * column and type, and every displayed column name. Changing any of these gives a new key, so
     * the saved option starts fresh. mSQL and mParametros do not take part, and a null
     * CamposExibicao makes the loop throw.
     */
    private String getMD5() throws Exception{
        String CamposExibicaoMD5 = "";
        for (int i = 0; i < this.CamposExibicao.length; i++){
            CamposExibicaoMD5 = CamposExibicaoMD5 + this.CamposExibicao[i];
        }
        return Criptografia.criptografarMD5(this.Titulo + this.Tabela + FuncoesUteis.coalesce(this.Filtro) + this.GroupBy + this.Having + this.Orderby + this.ResultCampoNome + this.ResultCampoTipo + CamposExibicaoMD5);
    }

    /**
     * Reads the spinner position saved under this configuration's key; DinamicaConsultaView passes
     * it to setSelection when no initial value is given.
     */
    public int getLastFilter() throws Exception{
        return FuncoesUteis.getIntegerSharedPreferences(getMD5());
    }

    public void setLastFilter(int pLast) throws Exception{
        FuncoesUteis.setIntegerSharedPreferences(getMD5(), pLast);
    }

    public enum ResultadoTipo{
		TEXTO,
		INTEIRO
    }
}
