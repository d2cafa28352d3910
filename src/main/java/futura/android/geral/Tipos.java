/*
 * Holds the enumerations used for settings and options across the application. Most of them carry
 * a string resource id and override toString to resolve it through the application context on each
 * call. As a result, toString gives localized display text while name and ordinal stay fixed
 * identifiers. The others, such as TipoServico, ChangeLogTipo, ConfiguracaoTipo, ControleEntrega
 * and ControleEntregaStatus, are plain value sets with no display text.
 */
package futura.android.geral;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;

public class Tipos
{
    public enum TipoServico
    {
        TABLET,
        AREA_DO_CLIENTE,
        ECOMMERCE_ST,
        FUTURA_CEO;
    }

    public enum ChangeLogTipo
    {
        NAO_LOGAR, LOGAR
    }

    public enum ConfiguracaoTipo
    {
        PADRAO, TOKEN
    }

    public enum PedidoBaixaTipo
    {
        FUTURA_SERVER (R.string.enum_pedido_baixa_tipo_futura_server),
        PDV (R.string.enum_pedido_baixa_tipo_pdv),
        PDV_CONTROLE_CAIXA (R.string.enum_pedido_baixa_tipo_pdv_controle_caixa);
        /**
         * Resource id set only by the constructor; the field is not final, but nothing shown here
         * changes it after construction.
         */
        private int  mValue;

        PedidoBaixaTipo(@StringRes int pValue)
        {
            this.mValue = pValue;
        }

        @NonNull
        @Override
        public String toString()
        {
            // Resolved on every call rather than cached, so a change in the app's language appears
            // the next time the value is printed. Code that needs a stable key should use name()
            // rather than this text.
            return ApplicationContext.get().getString(mValue);
        }
    }

    /**
     * Declaring NAO before SIM gives NAO ordinal 0 and SIM ordinal 1. LancaItensKit uses the same
     * order and the same two resources.
     */
    public enum PedidoBaixaAutomaticaTipo
    {
        NAO(R.string.nao),
        SIM(R.string.sim);
        private int  mValue;

        PedidoBaixaAutomaticaTipo(@StringRes int pValue)
        {
            this.mValue = pValue;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mValue);
        }
    }

    public enum TipoLeitorCodigoBarras
    {
        GOOGLE (R.string.enum_tipo_leitor_codigo_barras_google),
        BARCODE (R.string.enum_tipo_leitor_codigo_barras_barcode);

        private int mName;

        TipoLeitorCodigoBarras(@StringRes int pName)
        {
            this.mName = pName;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mName);
        }
    }

    /**
     * Both constants share names with ClassificacaoGramatical.Expressao entries, but their text
     * comes from different resources (enum_tipo_lista_* rather than lista_escolar and
     * lista_venda).
     */
    public enum TipoLista
    {
        LISTA_ESCOLAR (R.string.enum_tipo_lista_escolar),
        LISTA_VENDA(R.string.enum_tipo_lista_venda);

        private int  mDescricao;

        TipoLista(@StringRes int pDescricao)
        {
            this.mDescricao = pDescricao;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mDescricao);
        }

    }

    public enum OrdemLista
    {
        ALFABETICA (R.string.enum_ordem_lista_alfabetica),
        POR_SEQUENCIA (R.string.enum_ordem_lista_sequencia);

        private int  mDescricao;

        OrdemLista(@StringRes int pDescricao)
        {
            this.mDescricao = pDescricao;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mDescricao);
        }
    }

    /**
     * The four constants differ only in their resource text and declaration order; toString shows
     * that text.
     */
    public enum TipoLimiteDescontoFlex
    {

        LDESC_NENHUM      (R.string.enum_tipo_ldesc_nenhum),
        LDESC_VENDEDOR    (R.string.enum_tipo_ldesc_vendedor),
        LDESC_PRODUTO     (R.string.enum_tipo_ldesc_produto),
        LDESC_PELOMENOR   (R.string.enum_tipo_ldesc_pelomenor);

        private int mLimite;

        TipoLimiteDescontoFlex(@StringRes int pLimite)
        {
            this.mLimite = pLimite;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mLimite);
        }

    }

    public enum TipoDescontoFlex
    {
        DESCFLEX_VENDEDOORINTERNO       (R.string.enum_tipo_flexdesc_vendinterno),
        DESCFLEX_VENDEDOOREXTERNO       (R.string.enum_tipo_flexldesc_vendexterno),
        DESCFLEX_VENDEDOORINTERNOEXTERNO(R.string.enum_tipo_flexldesc_vendinternoexterno),
        DESCFLEX_VENDEDOOREXTERNOINTERNO(R.string.enum_tipo_flexldesc_vendexternointerno),
        DESCFLEX_AMBOS                  (R.string.enum_tipo_flexldesc_ambos);

        private int mTDesconto;

        TipoDescontoFlex(@StringRes int pTipoDesconto)
        {
            this.mTDesconto = pTipoDesconto;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mTDesconto);
        }
    }


    public enum ControlaProcessoVenda
    {
        /**
         * Same NAO/SIM layout and ordinals as PedidoBaixaAutomaticaTipo.
         */
        NAO (R.string.nao),
        SIM (R.string.sim);

        private int mDescricao;

        ControlaProcessoVenda(@StringRes int pDescricao)
        {
            this.mDescricao = pDescricao;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mDescricao);
        }
    }

    /**
     * Has the same NAO/SIM shape as PedidoBaixaAutomaticaTipo and ControlaProcessoVenda, yet it is
     * a separate type, so a value of one cannot be passed where another is expected.
     */
    public enum LancaItensKit
    {
        NAO (R.string.nao),
        SIM (R.string.sim);

        private int mTDescricao;

        LancaItensKit(@StringRes int pTipoDescricao)
        {
            this.mTDescricao = pTipoDescricao;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mTDescricao);
        }
    }


    /**
     * These delivery modes have no resource text, so toString returns the constant name and any
     * user-facing label must come from other code.
     */
    public enum ControleEntrega
    {
        TRANSPORTADORA, RETIRA_LOCAL, RETIRA_DEPOSITO, VEICULO_PROPRIO, CORREIOS, OUTROS
    }

    /**
     * Two delivery states with no resource text; ENVIADO precedes ENTREGUE in ordinal order.
     */
    public enum ControleEntregaStatus
    {
        ENVIADO, ENTREGUE
    }
}
