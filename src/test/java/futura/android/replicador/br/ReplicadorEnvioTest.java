/*
 * Drives the synchronous send directly. Envio hands a list of change ids to Execute and returns
 * the per-row log that Execute fills in. Each test then checks the server through remoto, the
 * local database through local, and the statuses through mensagens. The cases cover
 * master-before-detail sending with local id rewrite, server-side merges and refusals, routing of
 * product lists, rejection of a whole batch, connection failures, and self-correction of bad
 * change rows.
 */
package futura.android.replicador.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Handler;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import futura.android.br.R;
import futura.android.replicador.br.base.ReplicadorEnvio;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.replicador.br.controle.ReplicadorLogEnvio;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;

public class ReplicadorEnvioTest extends ReplicadorTesteBase {

    /** The caller's synchronous send. */
    static class Envio extends ReplicadorEnvio {
        Envio(Handler handler) {
            super(handler);
            setRestConfig(ReplicadorConfig.getConfigParametros(bd));
        }

        /**
         * The cancel flag is cleared so Execute processes the whole list. The returned LogEnvio is
         * the field that Execute filled.
         */
        ArrayList<ReplicadorLogEnvio> enviar(ArrayList<Integer> changes) {
            setCancelar(false);
            Execute(changes, null);
            return LogEnvio;
        }
    }

    @Test
    public void envioSincronoLevaCadastroPedidoEItensEAtualizaOsIdsLocais() throws Exception {
        int cadastro = inserir("cadastro", "razao_social", "Padaria Sol", "cnpj_cpf", "987.654.321-00");
        int pedido = inserir("pedido", "fk_empresa", 1, "fk_cadastro", cadastro);
        inserir("pedido_item", "fk_pedido", pedido, "fk_produto", 1, "quantidade", 2);
        inserir("pedido_item", "fk_pedido", pedido, "fk_produto", 2, "quantidade", 3);

        // The four changes (cadastro, pedido and two items) give four log entries with the master
        // first. log.get(0).ID holds the server id of the cadastro and is used to find the remote
        // pedido.
        ArrayList<ReplicadorLogEnvio> log = new Envio(handler).enviar(changes());

        assertEquals(4, log.size());
        assertEquals("cadastro", log.get(0).Tabela);
        assertEquals('I', log.get(1).Operacao);
        String idPedido = remoto("select id from pedido where fk_cadastro = ?", log.get(0).ID);
        assertEquals(String.valueOf(log.get(1).ID), idPedido);
        // nro_pedido, valor_total and valor_unitario were never set locally, so after the send the
        // local rows must carry the server id along with these values written back from the send.
        assertEquals("1001", local("select nro_pedido from pedido where _id = ?", idPedido));
        assertEquals(idPedido, local("select _id from pedido where fk_cadastro = ?", log.get(0).ID));
        assertEquals(77.3, Double.parseDouble(local("select valor_total from pedido where _id = ?", idPedido)), 0.001);
        assertEquals("25.9", local("select valor_unitario from pedido_item where fk_pedido = ? and fk_produto = 1", idPedido));
        // An empty change table and no items left with negative ids mean that every sent row was
        // re-keyed locally.
        assertEquals("0", local("select count(*) from change"));
        assertEquals("0", local("select count(*) from pedido_item where _id < 0"));
        assertTrue(mensagens(ReplicadorStatusTipos.SUCESSO).contains(texto(R.string.registros_replicados_sucesso)));
    }

    @Test
    public void casosEspeciaisCadastroExistenteBalancoECaixaFechado() throws Exception {
        // The server already has a cadastro with this cnpj_cpf. The local negative row must
        // therefore disappear and become id 1 with the server's razao_social, the server must keep
        // a single cadastro with the pedido pointing to it, and one AUTO_CORRECAO must be
        // reported.
        int cadastro = inserir("cadastro", "razao_social", "Bom Preco", "fantasia", "BP", "cnpj_cpf", "12345678000195");
        int pedido = inserir("pedido", "fk_empresa", 1, "fk_cadastro", cadastro);
        new Envio(handler).enviar(changes());
        assertNull(local("select _id from cadastro where _id = ?", cadastro));
        assertEquals("Mercado Bom Preco Ltda", local("select razao_social from cadastro where _id = 1"));
        assertEquals("1", remoto("select count(*) from cadastro"));
        assertEquals("1", remoto("select fk_cadastro from pedido"));
        assertEquals(1, mensagens(ReplicadorStatusTipos.AUTO_CORRECAO).size());

        // A tipo 1 list for empresa 2 must be refused with the erro_balanco_aberto message, and
        // nothing may reach the server's produto_lista.
        inserir("produto_lista", "fk_empresa", 2, "tipo", 1);
        new Envio(handler).enviar(changes());
        assertTrue(mensagens(ReplicadorStatusTipos.ERRO).toString().contains(texto(R.string.erro_balanco_aberto)));
        assertEquals("0", remoto("select count(*) from produto_lista"));

        // Clearing the change table and turning replication off before inserting the caixa keeps
        // that row out of the log, so only the caixa_item change is sent. That change must be
        // refused with erro_movimento_caixa_fechado.
        bd.delete("change", null, null);
        bd.setReplicacao(false);
        bd.execSQL("insert into caixa (_id, fk_empresa) values (2, 1)");
        inserir("caixa_item", "fk_caixa", 2, "valor", 10);
        new Envio(handler).enviar(changes());
        assertTrue(mensagens(ReplicadorStatusTipos.ERRO).toString().contains(texto(R.string.erro_movimento_caixa_fechado)));
        assertEquals("0", remoto("select count(*) from caixa_item"));
    }

    @Test
    public void caixaFechadoRecusaOLoteEFechaOCursorDasAlteracoes() throws Exception {
        bd.setReplicacao(false);
        bd.execSQL("insert into caixa (_id, fk_empresa) values (2, 1)");
        inserir("caixa_item", "fk_caixa", 2, "valor", 10);
        // The cursor factory is swapped in before the send so that every cursor opened during it
        // is recorded. The list must not be empty, and each cursor must be closed even though the
        // batch is refused.
        List<Cursor> cursores = cursores();

        new Envio(handler).enviar(changes());

        assertTrue(mensagens(ReplicadorStatusTipos.ERRO).toString().contains(texto(R.string.erro_movimento_caixa_fechado)));
        assertFalse(cursores.isEmpty());
        for (Cursor c : cursores) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void listasVaoParaOBalancoEParaACompra() throws Exception {
        int balanco = inserir("produto_lista", "fk_empresa", 1, "tipo", 1);
        inserir("produto_lista_item", "fk_produto_lista", balanco, "fk_produto", 2, "quantidade", 5);
        int compra = inserir("produto_lista", "fk_empresa", 1, "tipo", 9);
        inserir("produto_lista_item", "fk_produto_lista", compra, "fk_produto", 3, "quantidade", 7);

        new Envio(handler).enviar(changes());

        // The tipo 1 list item must land in the server's balanco_item, and the tipo 9 item in
        // compra_item under the compra linked to the list's server id. No changes may remain
        // afterwards.
        assertEquals("5", remoto("select cast(quantidade as int) from balanco_item where fk_balanco = 1 and fk_produto = 2"));
        assertEquals("7", remoto("select cast(i.quantidade as int) from compra_item i join compra c on c.id = i.fk_compra"
                + " where c.fk_produto_lista = 2 and i.fk_produto = 3"));
        assertEquals(0, changes().size());
    }

    @Test
    public void recusaDoServidorParaOLoteENaQuartaFalhaDaErro() throws Exception {
        int pedido = inserir("pedido", "fk_empresa", 1);
        inserir("pedido_item", "fk_pedido", pedido, "fk_produto", 999, "quantidade", 1);
        inserir("pedido_item", "fk_pedido", pedido, "fk_produto", 1, "quantidade", 1);
        ArrayList<Integer> ids = changes();

        // The item with fk_produto 999 makes the server reject the item batch. The pedido header
        // is still stored but neither item is, so both item changes stay in the change table (2).
        new Envio(handler).enviar(ids);

        assertEquals("1", remoto("select count(*) from pedido"));
        assertEquals("0", remoto("select count(*) from pedido_item"));
        assertEquals(2, changes().size());
        shadowIdle();
        boolean erroDoItem = false;
        for (android.os.Bundle b : status) {
            // The matching ERRO status must carry the change id of the rejected item as ChaveID,
            // and the server's erro_replicacao must name PEDIDO_ITEM.
            erroDoItem |= b.getInt("Status") == ReplicadorStatusTipos.ERRO.ordinal() && b.getInt("ChaveID") == ids.get(1);
        }
        assertTrue(erroDoItem);
        assertTrue(remoto("select mensagem from erro_replicacao").contains("PEDIDO_ITEM"));
    }

    @Test
    public void credenciaisErradasEServidorInalcancavelDesconectam() throws Exception {
        inserir("produto", "descricao", "Sal 1kg");
        // A wrong password must give the credentials error and exactly one DESCONECTADO.
        configurar("vendedor", "errada", servidor.getPorta());
        new Envio(handler).enviar(changes());
        assertTrue(mensagens(ReplicadorStatusTipos.ERRO).toString().contains(texto(R.string.usuario_senha_incorreto_parametros)));
        assertEquals(1, mensagens(ReplicadorStatusTipos.DESCONECTADO).size());

        int porta;
        // The port is bound and then released, so nothing listens on it. The second send must add
        // a second DESCONECTADO and leave the product change pending.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        configurar("vendedor", "senha123", porta);
        new Envio(handler).enviar(changes());
        assertEquals(2, mensagens(ReplicadorStatusTipos.DESCONECTADO).size());
        assertEquals(1, changes().size());
    }

    @Test
    public void correcaoDescartaAlteracoesInvalidasRepetidasEResiduais() throws Exception {
        inserir("produto", "descricao", "Sal 1kg");
        ArrayList<Integer> lista = changes();
        String sql = "insert into change (table_name, pk_field, pk_value, type_operation) values ('produto', '_id', %s, '%s')";
        // Three bad change rows are added: a non-numeric pk_value, a second insert for the same pk
        // as the real change, and an update for id 999, which has no local row. Only the real
        // change id is passed in, yet three AUTO_CORRECAO must appear, the change table must
        // empty, and the product must be sent once.
        bd.execSQL(String.format(sql, "'x1'", "U"));
        bd.execSQL(String.format(sql, "(select pk_value from change where _id = " + lista.get(0) + ")", "I"));
        bd.execSQL(String.format(sql, "999", "U"));

        new Envio(handler).enviar(lista);

        assertEquals(3, mensagens(ReplicadorStatusTipos.AUTO_CORRECAO).size());
        assertEquals(0, changes().size());
        assertEquals("1", remoto("select count(*) from produto where descricao = 'Sal 1kg'"));
    }

    /**
     * Calls mensagens only to idle the main looper, discarding its result, so that status holds
     * every posted message before the test scans it.
     */
    private void shadowIdle() {
        mensagens(ReplicadorStatusTipos.ERRO);
    }
}
