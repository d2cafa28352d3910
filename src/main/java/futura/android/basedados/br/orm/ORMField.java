package futura.android.basedados.br.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field of an ORMTable class to the column FieldName, read and written through its
 * get/set methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ORMField {

    enum BaseDadosFieldTipo {INTEGER, STRING, FLOAT, SIMNAO_BOLLEAN, SIMNAO_D_ENUMERADO, ENUM, DATE, DATETIME, TIME}

    /** Stored by ordinal in SIMNAO_D_ENUMERADO columns: NAO is 0, SIM is 1. */
    enum SimNaoEnumerado {NAO, SIM}

    String FieldName();

    BaseDadosFieldTipo Tipo();

    boolean PrimaryKey() default false;

    /** An INTEGER foreign key is read and written through get/set<Field>INTEGER. */
    boolean ForeignKey() default false;

    /** Filled by ORMPopular but never saved. */
    boolean VirtualField() default false;

    /** STRING only: false trims and upper-cases the text on save. */
    boolean CaseSensitive() default false;

    /** STRING only: longer text is cut to this length on save. */
    int Tamanho() default Integer.MAX_VALUE;

    boolean RemoveCaracteresIlegais() default false;

    /** STRING only: an empty value is saved as a new UUID. */
    boolean CodigoIntegracao() default false;
}
