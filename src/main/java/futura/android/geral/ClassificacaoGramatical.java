/*
 * Maps a set of application nouns to their grammatical gender in Portuguese and Spanish, and uses
 * that gender to pick a localized singular definite article or contraction for the current device
 * language. Each Expressao constant pairs a display string resource with a SubstantivoData that
 * holds one gender per language. getPrefixoSingular reads the current language, selects the
 * matching gender and returns one of four string resources. Idioma supplies the language codes it
 * compares against, and any other language falls back to the masculine forms.
 */
package futura.android.geral;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import java.util.Locale;

public class ClassificacaoGramatical
{
    // Substantivos e expressões

    public enum Substantivo
    {
        MASCULINO,
        FEMININO
    }

    public enum Expressao
    {
        CLIENTE                   (R.string.Cliente,                new ClassificacaoGramatical.SubstantivoData(Substantivo.MASCULINO, Substantivo.MASCULINO)),
        LISTA_DE_IMPRESSAO        (R.string.Lista_Impressao,        new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        REPOSICAO                 (R.string.Reposicao,              new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        BALANCO                   (R.string.Balanco,                new ClassificacaoGramatical.SubstantivoData(Substantivo.MASCULINO, Substantivo.MASCULINO)),
        VENDA                     (R.string.Venda,                  new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        /**
         * This is the only entry whose genders differ by language: Portuguese is masculine and
         * Spanish feminine. So getPrefixoSingular returns a masculine prefix under pt and a
         * feminine one under es.
         */
        ENDERECO_DE_ENTREGA       (R.string.endereco_entrega,       new ClassificacaoGramatical.SubstantivoData(Substantivo.MASCULINO, Substantivo.FEMININO)),
        ITEM                      (R.string.item,                   new ClassificacaoGramatical.SubstantivoData(Substantivo.MASCULINO, Substantivo.MASCULINO)),
        FILA                      (R.string.fila,                   new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        LISTA_ESCOLAR             (R.string.lista_escolar,          new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        COMPRA_INTELIGENTE        (R.string.CompraInteligente,      new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        SEPARACAO                 (R.string.Separacao,              new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        CONFERENCIA               (R.string.Conferencia,            new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO)),
        LISTA_VENDA               (R.string.lista_venda,            new ClassificacaoGramatical.SubstantivoData(Substantivo.FEMININO,  Substantivo.FEMININO));

        /**
         * String resource id, resolved only when toString runs, so the text follows whatever
         * resources are in effect at that moment rather than at enum initialization.
         */
        private final int                             mResId;
        private final SubstantivoData                 mSubstantivoData;

        Expressao(@StringRes int pResId, SubstantivoData pSubstantivoData)
        {
            mResId           = pResId;
            mSubstantivoData = pSubstantivoData;
        }

        @NonNull
        @Override
        public String toString()
        {
            return ApplicationContext.get().getString(mResId);
        }

        public SubstantivoData getSubstantivoData()
        {
            return mSubstantivoData;
        }
    }

    /**
     * Immutable gender pair. The private constructor means instances can only be created by code
     * inside ClassificacaoGramatical, which here means the Expressao constants.
     */
    public static class SubstantivoData
    {
        private final Substantivo   mPt;
        private final Substantivo   mEs;

        private SubstantivoData(Substantivo pPt, Substantivo pEs)
        {
            mPt = pPt;
            mEs = pEs;
        }

        public Substantivo getPt()
        {
            return mPt;
        }

        public Substantivo getEs()
        {
            return mEs;
        }
    }

    // Idiomas

    public enum Idioma
    {
        PT ("pt"),
        EN ("en"),
        ES ("es");

        private final String mLanguage;

        Idioma(String language)
        {
            // Passing the code through Locale stores it in the same normalized form that
            // Locale.getLanguage returns for the current locale, which is what getPrefixoSingular
            // compares with equals.
            mLanguage = new Locale(language).getLanguage();
        }

        public String getLanguage()
        {
            return mLanguage;
        }
    }

    /**
     * Returns the singular prefix for expressao in the current language; contracao selects the
     * contraction resources instead of the definite article. Example: VENDA under an es locale
     * takes getEs, which is FEMININO, so with contracao true it returns
     * contracao_feminino_singular_de and with false artigo_definido_feminino_singular.
     */
    public static String getPrefixoSingular(@NonNull Expressao expressao, boolean contracao)
    {
        Context        ctx    = ApplicationContext.get();
        String         idioma = FuncoesUteis.getLocale().getLanguage();
        Substantivo    sust   = null;

        // Languages other than pt and es, including en, have no gender data in SubstantivoData and
        // always get the masculine resources.
        if (idioma.equals(Idioma.PT.getLanguage()))
            sust = expressao.getSubstantivoData().getPt();
        else if (idioma.equals(Idioma.ES.getLanguage()))
            sust = expressao.getSubstantivoData().getEs();
        else
            sust = Substantivo.MASCULINO;

        if (contracao)
            return (sust == Substantivo.MASCULINO)
                      ? ctx.getString(R.string.contracao_masculino_singular_de)
                      : ctx.getString(R.string.contracao_feminino_singular_de);
        else
            return (sust == Substantivo.MASCULINO)
                      ? ctx.getString(R.string.artigo_definido_masculino_singular)
                      : ctx.getString(R.string.artigo_definido_feminino_singular);
    }
}
