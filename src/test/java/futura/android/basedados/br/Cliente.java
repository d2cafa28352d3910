/*
 * ORM entity mapped by its annotations onto the cliente table of TesteConstantes, used by ORMTest.
 * Its setState override keeps every state the ORM sets, in order, in estados, so tests can assert
 * sequences such as SAVING then BROWSING.
 */
package futura.android.basedados.br;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A caller's ORM class over TesteConstantes' cliente table; it records its states. */
@ORMTable(TableName = "cliente")
public class Cliente extends BaseCadastro {
    /**
     * This constructor leaves id null, and ORMTest's first save of such an object assigns a
     * negative id.
     */
    @ORMField(FieldName = "_id", Tipo = BaseDadosFieldTipo.INTEGER, PrimaryKey = true)
    private Integer id;
    /**
     * ORMTest shows nome saved trimmed, upper-cased and cut to 10 characters: "  joao da silva  "
     * becomes "JOAO DA SI".
     */
    @ORMField(FieldName = "nome", Tipo = BaseDadosFieldTipo.STRING, Tamanho = 10)
    private String nome;
    /**
     * Case-sensitive text is saved exactly as given, spaces included, e.g. " Doc.1 ".
     */
    @ORMField(FieldName = "documento", Tipo = BaseDadosFieldTipo.STRING, CaseSensitive = true)
    private String documento;
    @ORMField(FieldName = "codigo", Tipo = BaseDadosFieldTipo.INTEGER)
    private Integer codigo;
    /**
     * Filled on save with a UUID string.
     */
    @ORMField(FieldName = "codigo_integracao", Tipo = BaseDadosFieldTipo.STRING, CodigoIntegracao = true)
    private String codigoIntegracao;
    /**
     * Stored as text, year first with backslashes: 31 December 1999 becomes 1999\12\31.
     */
    @ORMField(FieldName = "nascimento", Tipo = BaseDadosFieldTipo.DATE)
    private Date nascimento;
    /**
     * Saved as S or N; it reads back false for a row whose ativo was never set.
     */
    @ORMField(FieldName = "ativo", Tipo = BaseDadosFieldTipo.SIMNAO_BOLLEAN)
    private Boolean ativo;
    @ORMField(FieldName = "limite", Tipo = BaseDadosFieldTipo.FLOAT)
    private Float limite;

    public final List<BaseCadastroState> estados = new ArrayList<BaseCadastroState>();

    public Cliente() {
    }

    public Cliente(String nome, String documento, Integer codigo) {
        this.nome = nome;
        this.documento = documento;
        this.codigo = codigo;
    }

    @Override
    public void setState(BaseCadastroState state) {
        // Calls super first so the base class holds the state before it is recorded.
        super.setState(state);
        estados.add(state);
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }
    public String getDocumento() { return documento; }
    public void setDocumento(String documento) { this.documento = documento; }
    public Integer getCodigo() { return codigo; }
    public void setCodigo(Integer codigo) { this.codigo = codigo; }
    public String getCodigoIntegracao() { return codigoIntegracao; }
    public void setCodigoIntegracao(String codigoIntegracao) { this.codigoIntegracao = codigoIntegracao; }
    public Date getNascimento() { return nascimento; }
    public void setNascimento(Date nascimento) { this.nascimento = nascimento; }
    public Boolean getAtivo() { return ativo; }
    public void setAtivo(Boolean ativo) { this.ativo = ativo; }
    public Float getLimite() { return limite; }
    public void setLimite(Float limite) { this.limite = limite; }
}
