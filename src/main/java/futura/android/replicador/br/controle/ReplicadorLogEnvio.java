package futura.android.replicador.br.controle;

/**
 * One change sent by a synchronous ReplicadorEnvio run: its table, change row id, the record's id
 * (the server's id after an insert) and operation (I, U or D).
 */
public class ReplicadorLogEnvio {
    public String Tabela;
    public Integer ChangeID;
    public Integer ID;
    public char Operacao;

    public ReplicadorLogEnvio(String tabela, Integer changeID, Integer id, char operacao) {
        this.Tabela = tabela;
        this.ChangeID = changeID;
        this.ID = id;
        this.Operacao = operacao;
    }
}
