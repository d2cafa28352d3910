package futura.android.basedados.br;

/**
 * Builds the where clauses of searches as plain text: the values go inside the text, quoted with
 * each quote doubled, because callers pass the clause on with no arguments.
 */
public class BaseDadosUtil {

    public enum FiltroStringTipo {CONTENDO, IGUAL}

    public enum FiltroIntegerTipo {IGUAL}

    /**
     * Adds the condition to the filter with "and". Example: ("b = 2", "a = 1") gives
     * "(a = 1) and (b = 2)"; an empty filter gives "(b = 2)".
     */
    public static String SetFiltro(String condicao, String filtro) {
        return SetFiltro(condicao, filtro, false);
    }

    /** Same as SetFiltro(condicao, filtro), joining with "or" when ou is true. */
    public static String SetFiltro(String condicao, String filtro, boolean ou) {
        if ((filtro == null) || (filtro.trim().isEmpty()))
            return "(" + condicao.trim() + ")";
        return "(" + filtro.trim() + ")" + (ou ? " or " : " and ") + "(" + condicao.trim() + ")";
    }

    public static String SetFiltroString(String campo, String filtro, String valor, FiltroStringTipo tipo) {
        String texto = valor.replace("'", "''");
        switch (tipo) {
            case CONTENDO:
                return SetFiltro(campo + " like '%" + texto + "%'", filtro);
            default:
                return SetFiltro(campo + " = '" + texto + "'", filtro);
        }
    }

    public static String SetFiltroInteger(String campo, String filtro, Integer valor, FiltroIntegerTipo tipo) {
        return SetFiltro(campo + " = " + valor, filtro);
    }
}
