/*
 * Sends pending local changes, recorded as rows of the local "change" table, to the server and
 * applies the server's answers back to the local database. Execute loops until cancelled: it makes
 * sure a connection exists, runs Correcao, then calls ReplicarItemPorLote, which reads a batch of
 * change rows, posts them as one JSON array through RestMethods.Lote and reports each successful
 * result through EnvioInsertSucefull or EnvioDeleteOrUpdateSucefull. ReplicarItem is a
 * one-change-at-a-time path built on EnvioInsert, EnvioUpdate and EnvioDelete. Per-table hooks run
 * before and after each item: a duplicate customer check, an open cash check, order recalculation
 * and product list processing. ChangeIDError and ChangeIDErrorCount persist across calls to count
 * consecutive failures on the same change id.
 */
package futura.android.replicador.br.base;

import static futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos.AUTO_CORRECAO;
import static futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos.ERRO;
import static futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos.INFORMACAO;
import static futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos.NOTIFICACAO;
import static futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos.SUCESSO;
import static futura.android.util.br.FuncoesUteis.coalesce;
import static futura.android.util.br.FuncoesUteis.getExceptionMessage;
import static futura.android.util.br.FuncoesUteis.getNumber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.embarcadero.javaandroid.DBXException;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.BalancoAtivosReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.CalculaPedidoReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.DeleteReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.GetRegistrosReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.InsertReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.ListaToBalancoReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.LoteReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.UpdateReturns;
import com.embarcadero.javaandroid.DSProxy.TfOtr_ServerMethodsUnit.VerificaCadatroCNPFCPFReturns;
import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONNull;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONString;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.br.R;
import futura.android.replicador.br.controle.ReplicadorConfig.ReplicadorTipo;
import futura.android.replicador.br.controle.ReplicadorLogEnvio;
import futura.android.replicador.br.controle.ReplicadorStatus.ReplicadorStatusTipos;

import java.util.ArrayList;
import java.util.Map;

public class ReplicadorEnvio extends ReplicadorBaseCmd {

	/**
	 * Holds ReplicarItemPorLote's result; it is true only when the change query returned no cursor
	 * or a synchronous run was given no ids, and Execute resets it after reporting.
	 */
	protected boolean Finalizada = false;
	/**
	 * Recomputed at the start of each Execute from RestConfig.TipoEnvio; in synchronous mode the
	 * loop cancels itself after success or error instead of sleeping and polling again.
	 */
	protected boolean Sincrona = false;
	/**
	 * When true, EnvioVerificaCadastroExistente returns at once and no duplicate customer check is
	 * made.
	 */
	protected boolean mCnpjCpfEmBranco = false;

	/**
	 * Change id of the most recent failure, with ChangeIDErrorCount counting consecutive failures
	 * on it. Example for the batch path: failures on the same id give counts 1, 2, 3, then 4,
	 * which is above 3, so the exception is rethrown. ReplicarItem rethrows only above 5.
	 */
	protected int ChangeIDError = 0;
	protected int ChangeIDErrorCount = 0;

	/**
	 * Cleared at each Execute start; in synchronous mode it gets one entry per successful server
	 * result: table, change id, resulting key and operation letter.
	 */
	protected ArrayList<ReplicadorLogEnvio> LogEnvio = new ArrayList<ReplicadorLogEnvio>();

	public ReplicadorEnvio(Handler handler) {
		super(handler);
	}

	@Override
	protected void Execute() {
		// With no id list, a synchronous run makes ReplicarItemPorLote return true at once, so the
		// pass ends with the success message and sends nothing.
		Execute(null, null);
	}

	protected void Execute(ArrayList<Integer> ChangeIDList, ArrayList<Integer> PedidoIDList) {
		Context ctx = ApplicationContext.get();

		// Emptied so the log describes only this run.
		LogEnvio.clear();

		Sincrona = RestConfig.TipoEnvio == ReplicadorTipo.SINCRONO;

		while (!getCancelar()) {
			try {
				// Reconnects only when the current connection test fails. If connecting fails,
				// synchronous mode reports an error and cancels, while asynchronous mode waits
				// 60000 and tries again; continue skips sending for this round.
				if (!TestConexao()) {
					if (!Conectar()) {
						Desconectar();
						Log.d("[ReplicadoEnvio]", "[Conectar] - Não foi possivel se conectar");
						if (Sincrona) {
							SetErro(0, R.string.impossivel_conectar, ReplicadorStatusTipos.ERRO, true);
							setCancelar(true);
						} else {
							SetErro(0, R.string.impossivel_conectar_um_minuto, ReplicadorStatusTipos.INFORMACAO);
							TempoEspera(60000);
						}
						continue;
					}
				}

				// Runs on every round, after the connection check and before any batch is sent.
				Correcao();

				// False means a batch was sent or a failure is being retried, so the loop calls it
				// again; true means nothing is left to send.
				Finalizada = ReplicarItemPorLote(ChangeIDList);

				// Residual changes are checked and each listed order is recalculated only after a
				// synchronous pass has finished.
				if (Finalizada && Sincrona) {
					VerificandoChangeResiduais();

					if (PedidoIDList != null) {
						int ix = 0;
						while (ix < PedidoIDList.size()) {
							RecalcularPedido(PedidoIDList.get(ix));
							ix++;
						}
					}
				}

				// A cancellation requested during the pass is reported as such instead of success.
				// Otherwise synchronous mode stops after the success message, and asynchronous
				// mode passes 30000 to TempoEspera, matching the "30" in its message.
				if (Finalizada) {
					if (getCancelar()) {
						SetErro(0, R.string.replicacao_cancelado, ReplicadorStatusTipos.INFORMACAO);
					} else {

						Log.d("[ReplicadorEnvio]", "[Replicação Zerada]");

						Finalizada = false;

						if (Sincrona) {
							SetErro(0, R.string.registros_replicados_sucesso, ReplicadorStatusTipos.SUCESSO);

							setCancelar(true);
						} else {
							SetErro(0, ctx.getString(R.string.replicacao_zerada_dormindo_segundos, "30"),
									ReplicadorStatusTipos.SUCESSO);
							TempoEspera(30000);
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the round. The last SetErro argument is true only for
				// DBXException, which is what server-reported errors are wrapped in. Synchronous
				// mode cancels and disconnects; asynchronous mode pauses 1000 and loops.
				Log.e("[ReplicadorEnvio]", "Erro GERAL na Replicacao", e);

				SetErro(0, ctx.getString(R.string.erro_replicar_registros) + ": " + getExceptionMessage(e),
						ReplicadorStatusTipos.ERRO, (e instanceof DBXException));
				if (Sincrona) {
					setCancelar(true);

					Desconectar();
				} else {
					TempoEspera(1000);
				}
			}
		}

	}

	/**
	 * Builds one JSON item per change row, sends them in a single Lote call and applies the
	 * per-item results. Returns true only when there is nothing to send; otherwise it returns
	 * false, including after a failure it swallowed for a retry.
	 */
	protected Boolean ReplicarItemPorLote(ArrayList<Integer> ChangeIDList) throws Exception {
		ArrayList<Integer> changeForDelete = new ArrayList<Integer>();

		int changeID = 0;

		SetErro(0, R.string.buscando_informacoes_servidor, ReplicadorStatusTipos.INFORMACAO);

		// A synchronous run without ids has nothing to send.
		if ((ChangeIDList == null || ChangeIDList.size() == 0) && Sincrona) {
			return true;
		}

		Cursor cursorChange = null;
		String SqlFiltroID = null;

		// Gerando o Filtro
		if ((ChangeIDList != null) && (ChangeIDList.size() > 0) && (Sincrona)) {
			SqlFiltroID = ReceberGerarFiltroChange(ChangeIDList);
		}

		// Batch size is 50 change rows, or 1 when the system id equals 6601.
		int top = 50;
		if (MobileApp.getInstance().getSistemaID() == 6601)
			top = 1;

		// Ascending _id keeps the changes in the order in which they were recorded.
		String sql = "Select * from change " + 
				((SqlFiltroID != null) ? ("where " + SqlFiltroID) : "")
				+ " order by _id asc limit " + top;

		// A null cursor counts as no pending changes. The do-while reads the current row before
		// any moveToNext, so the cursor must already be positioned on its first row.
		cursorChange = bd.select(sql, null);
		if (cursorChange == null) {
			return true;
		}

		try {

			TJSONArray json = new TJSONArray();

			do {
				try {

					changeID = cursorChange.getInt(cursorChange.getColumnIndex("_id"));

					String tabela = cursorChange.getString(cursorChange.getColumnIndex("table_name"));

					// The local "_id" key name becomes "id" for the server; any other key name is
					// sent unchanged.
					String pkField = convertPkFieldEnvio(cursorChange.getString(cursorChange.getColumnIndex("pk_field")));
					String pkValue = cursorChange.getString(cursorChange.getColumnIndex("pk_value"));
					String operacao = cursorChange.getString(cursorChange.getColumnIndex("type_operation"));
					String masterValue = cursorChange.getString(cursorChange.getColumnIndex("pk_master_value"));

					// A master uuid is found only for negative master values; otherwise it is
					// null.
					String uuid = getMasterUUID(tabela, masterValue);

					// May throw, which aborts the whole batch through the outer catch before
					// anything is sent.
					CasosEspeciaisEnvioBefore(changeID, tabela, pkField, pkValue, operacao, masterValue, uuid);

					{
						TJSONObject item = new TJSONObject();
						item.addPairs("change", new TJSONNumber(changeID));
						item.addPairs("tabela", new TJSONString(tabela));
						item.addPairs("acao", new TJSONString(operacao));
						item.addPairs("chave_parametro", new TJSONString(pkField));
						item.addPairs("chave_valor", new TJSONString(pkValue));
						item.addPairs("master_value", new TJSONString(masterValue));
						item.addPairs("master_uuid", new TJSONString(uuid));

						// A negative key with an update or delete is not sent, for example pk -12
						// with U. Its change id is kept in changeForDelete and cleared only after
						// the batch succeeds. A non-numeric pk makes Integer.valueOf throw, which
						// aborts the batch.
						if ((Integer.valueOf(pkValue) < 0) && ((cursorChange.getString(cursorChange
								.getColumnIndex("type_operation")).equalsIgnoreCase("U"))
								|| (cursorChange.getString(cursorChange.getColumnIndex("type_operation"))
										.equalsIgnoreCase("D")))) {

							changeForDelete.add(changeID);
							continue;
						} else if (cursorChange.getString(cursorChange.getColumnIndex("type_operation"))
								.equalsIgnoreCase("D")) {
							// Delete: only the key is sent
						} else {

							{
								// Payload is read with the original client key name. A null result
								// leaves nothing to send, so the change is reported done right
								// away and left out of the batch.
								TJSONObject xResult = CursorToJSonObject(
										cursorChange.getString(cursorChange.getColumnIndex("table_name")),
										cursorChange.getString(cursorChange.getColumnIndex("pk_field")),
										cursorChange.getString(cursorChange.getColumnIndex("pk_value")));
								if (xResult == null) {
									EnvioDeleteOrUpdateSucefull(changeID);
									continue;
								} else {
									item.addPairs("campos", xResult);
								}
							}

						}

						json.add(item);

					}

				} catch (Exception e) {

					throw e;
				}

			} while (cursorChange.moveToNext());

			// From here until a result row sets it, any failure, such as a rejected Lote call, is
			// counted against change id 0.
			changeID = 0;

			// Closed before the network call so the error path does not close it again.
			cursorChange.close();

			if (json.size() > 0) {
				SetErro(0, R.string.enviando_informacoes, ReplicadorStatusTipos.INFORMACAO);

				// The whole batch goes in one call; a false returnValue becomes a DBXException
				// carrying the server's error text.
				LoteReturns LoteRet = RestMethods.Lote(json);

				if (!LoteRet.returnValue) {
					throw new DBXException(LoteRet.pErros);
				}

				SetErro(0, R.string.atualizando_informacoes, ReplicadorStatusTipos.INFORMACAO);

				// Results are applied in the server's order, and changeID follows each one so that
				// a failure is counted against that change.
				for (int ix = 0; ix < LoteRet.pResultado.size(); ix++) {
					TJSONObject jsonRet = (TJSONObject) LoteRet.pResultado.get(ix);
					changeID = jsonRet.getInt("change");

					// The first failed result throws. Results before it have already been applied
					// locally, and those after it are left for a later pass.
					if (jsonRet.getBoolean("resultado")) {

						String tabela = jsonRet.getString("tabela");
						// Maps the server's "id" key name back to the local "_id".
						String pkField = convertPkFieldRetorno(jsonRet.getString("chave_parametro"));
						String pkValue = jsonRet.getString("chave_valor");
						String operacao = jsonRet.getString("acao");
						String masterValue = jsonRet.getString("master_value");
						String masterUUID = jsonRet.getString("master_uuid");

						// For an insert, the server's insert_id replaces the local key through
						// EnvioInsertSucefull, and the after hook receives the new id.
						if (operacao.equalsIgnoreCase("I")) {

							int newID = jsonRet.getInt("insert_id");

							EnvioInsertSucefull(changeID, tabela, pkField, Integer.parseInt(pkValue), newID);
							if (Sincrona) {
								LogEnvio.add(new ReplicadorLogEnvio(tabela, changeID, newID, operacao.charAt(0)));
							}

							CasosEspeciaisEnvioAfter(changeID, tabela, pkField, String.valueOf(newID), operacao,
									masterValue, masterUUID, jsonRet);

						} else {
							// Updates and deletes keep their key, so the hook gets the same id
							// that was sent.
							int ID = Integer.parseInt(pkValue);

							EnvioDeleteOrUpdateSucefull(changeID);

							if (Sincrona) {
								LogEnvio.add(new ReplicadorLogEnvio(tabela, changeID, ID, operacao
										.charAt(0)));
							}

							CasosEspeciaisEnvioAfter(changeID, tabela, pkField, String.valueOf(ID), operacao,
									masterValue, masterUUID, jsonRet);

						}
					} else {
						throw new DBXException(jsonRet.getString("erro"));
					}
				}
			}

			// Negative-key changes are cleared only when the batch got this far. After an
			// exception they stay pending for the next pass.
			if (changeForDelete != null && changeForDelete.size() > 0) {
				for (Integer deleteChange : changeForDelete) {
					EnvioDeleteOrUpdateSucefull(deleteChange);
				}
			}

		} catch (Exception e) {
			// The cursor may still be open if the failure happened while rows were being read.
			if (!cursorChange.isClosed())
				cursorChange.close();
			Log.e("ReplicadorEnvio", "ReplicarItem", e);

			// A failure on a new change id sets the count to 1, waits and falls through to return
			// false, so Execute retries. The same id failing again increments the count, and above
			// 3 the error is reported against that change id and rethrown to Execute.
			if (ChangeIDError != changeID) {
				ChangeIDError = changeID;
				ChangeIDErrorCount = 1;
				TempoEspera(1000);
			} else {
				Log.d("[ReplicadoEnvio]", "[Contador de Erros]");

				ChangeIDErrorCount++;
				if (ChangeIDErrorCount > 3) {
					SetErro(changeID, ApplicationContext.get().getString(R.string.erro_replicar_registros) + ": "
							+ coalesce(e.getMessage()), ReplicadorStatusTipos.ERRO);
					throw e;
				}
			}
		}

		TempoEspera(1);
		return false;
	}

	/**
	 * Sends one row with RestMethods.Insert and returns the server's new id as text, or null when
	 * the row has no data to send; the change is then reported done.
	 */
	protected String EnvioInsert(Integer changeID, String tabela, String pkField, String pkValue) throws Exception {
		int oldID = Integer.valueOf(pkValue);

		TJSONObject xResult = CursorToJSonObject(tabela, pkField, pkValue);
		if (xResult == null) {
			EnvioDeleteOrUpdateSucefull(changeID);
			return null;
		}

		InsertReturns retorno = RestMethods.Insert(tabela, xResult);
		if (!retorno.returnValue) {
			throw new DBXException(retorno.pErros);
		}

		EnvioInsertSucefull(changeID, tabela, pkField, Integer.parseInt(pkValue), retorno.pID);
		return String.valueOf(retorno.pID);
	}

	/**
	 * The key name is converted only for the server call; on success it returns the unchanged
	 * local key.
	 */
	protected String EnvioUpdate(Integer changeID, String tabela, String pkFieldClient, String pkValue)
			throws Exception {

		int ID = Integer.parseInt(pkValue);

		TJSONObject xResult = CursorToJSonObject(tabela, pkFieldClient, pkValue);
		if (xResult == null) {
			EnvioDeleteOrUpdateSucefull(changeID);
			return null;
		}

		String pkFieldServer = convertPkFieldEnvio(pkFieldClient);

		UpdateReturns retorno = RestMethods.Update(tabela, pkFieldServer, pkValue, xResult);
		if (!retorno.returnValue) {
			throw new DBXException(retorno.pErros);
		}

		EnvioDeleteOrUpdateSucefull(changeID);
		return String.valueOf(ID);
	}

	/**
	 * Sends one change per call, each wrapped in a local transaction. Returns true when no change
	 * is pending, or when a synchronous run has no ids, and false otherwise.
	 */
	protected Boolean ReplicarItem(ArrayList<Integer> ChangeIDList) throws Exception {
		Context ctx = ApplicationContext.get();

		if ((ChangeIDList == null || ChangeIDList.size() == 0) && Sincrona) {
			return true;
		}

		Cursor cursorChange = null;
		String SqlFiltroID = null;

		try {
			if ((ChangeIDList != null) && (ChangeIDList.size() > 0) && (Sincrona)) {
				SqlFiltroID = ReceberGerarFiltroChange(ChangeIDList);
			}

			// limit 1 means the do-while normally handles a single change.
			String sql = "Select * from change " + ((SqlFiltroID != null) ? ("where " + SqlFiltroID) : "")
					+ " order by _id asc limit 1";

			cursorChange = bd.select(sql, null);
			if (cursorChange == null) {
				return true;
			}

		} catch (Exception e) {
			throw e;
		}

		do {
			int changeID = cursorChange.getInt(cursorChange.getColumnIndex("_id"));
			String tabela = cursorChange.getString(cursorChange.getColumnIndex("table_name"));
			String pkField = cursorChange.getString(cursorChange.getColumnIndex("pk_field"));
			String pkValue = cursorChange.getString(cursorChange.getColumnIndex("pk_value"));
			String operacao = cursorChange.getString(cursorChange.getColumnIndex("type_operation"));
			String masterValue = cursorChange.getString(cursorChange.getColumnIndex("pk_master_value"));

			try {
				CasosEspeciaisEnvioBefore(changeID, tabela, pkField, pkValue, operacao, masterValue, null);

				try {
					// Any failure in the send or its local bookkeeping rolls back this change's
					// transaction and is rethrown to the per-change catch.
					bd.StartTransaction();

					// pkValue is replaced by the key that EnvioInsert or EnvioUpdate returns, and
					// it becomes null when there was no local data to send.
					if (cursorChange.getString(cursorChange.getColumnIndex("type_operation"))
							.equalsIgnoreCase("I")) {
						pkValue = EnvioInsert(changeID, tabela, pkField, pkValue);
					}

					if (cursorChange.getString(cursorChange.getColumnIndex("type_operation"))
							.equalsIgnoreCase("U")) {
						pkValue = EnvioUpdate(changeID, tabela, pkField, pkValue);
					}

					if (cursorChange.getString(cursorChange.getColumnIndex("type_operation"))
							.equalsIgnoreCase("D")) {
						EnvioDelete(changeID, tabela, pkField, pkValue);
					}

					bd.CommitTransaction();
				} catch (Exception e) {
					bd.RollbackTransaction();
					throw e;
				}

				// The after hook and the success message are skipped when nothing was sent. A
				// delete keeps its non-null key, so it always reaches them.
				if (pkValue != null) {
					CasosEspeciaisEnvioAfter(changeID, tabela, pkField, pkValue, operacao, masterValue, null, null);
					SetErro(changeID,
							ctx.getString(R.string.enviando) + ": " + tabela + " ID:" + pkValue + "(" + operacao + ")",
							SUCESSO);
				}
			} catch (Exception e) {
				// The error is recorded against the failing change id, with the table, key and
				// operation in the message.
				SetErro(cursorChange.getInt(cursorChange.getColumnIndex("_id")),
						ctx.getString(R.string.erro_enviar) + ": " + tabela + " ID:" + pkValue + "(" + operacao
								+ ") - " + coalesce(e.getMessage()), ERRO);

				Log.e("[ReplicadorEnvio]", "Erro ao replicar!", e);

				// A failure on a new id sets the count to 1, waits and breaks out; the cursor is
				// then closed and false is returned. A repeated failure increments the count, and
				// above 5 it closes the cursor and rethrows.
				if (ChangeIDError != changeID) {
					ChangeIDError = changeID;
					ChangeIDErrorCount = 1;
					TempoEspera(1000);
					break;
				} else {
					Log.d("[ReplicadoEnvio]", "[Contador de Erros]");

					ChangeIDErrorCount++;
					if (ChangeIDErrorCount > 5) {
						cursorChange.close();
						throw e;
					}
				}
			}

			TempoEspera(1);
		} while (cursorChange.moveToNext());

		cursorChange.close();
		TempoEspera(1);
		return false;
	}

	/**
	 * Joins the ids into an SQL filter, for example [3, 7, 9] gives "( _id in (3, 7, 9) )". An
	 * empty list returns null, so no where clause is added.
	 */
	protected String ReceberGerarFiltroChange(ArrayList<Integer> ChangeIDList) {
		int ix = 0;
		String sFiltro = null;

		while (ix < ChangeIDList.size()) {
			if (sFiltro == null) {
				sFiltro = String.valueOf(ChangeIDList.get(ix));
			} else {
				sFiltro = sFiltro + ", " + ChangeIDList.get(ix);
			}
			ix++;
		}
		if (sFiltro != null) {
			sFiltro = "( _id in (" + sFiltro + ") )";
		}

		return sFiltro;
	}

	/**
	 * A negative key is marked done with no server call. A non-numeric key only logs the parse
	 * error, and the delete is still sent to the server.
	 */
	protected void EnvioDelete(Integer changeID, String tabela, String pkFieldClient, String pkValue) throws Exception {
		try {
			if (Integer.parseInt(pkValue) < 0) {
				EnvioDeleteOrUpdateSucefull(changeID);
				return;
			}
		} catch (Exception e) {
			Log.e("[ReplicadorEnvio]", "[EnvioDelete]", e);
		}

		String pkFieldServer = convertPkFieldEnvio(pkFieldClient);

		DeleteReturns retorno = RestMethods.Delete(tabela, pkFieldServer, pkValue);
		if (!retorno.returnValue) {
			throw new DBXException(retorno.pErros);
		}

		EnvioDeleteOrUpdateSucefull(changeID);
	}

	/**
	 * Runs after the server accepted a change. Order inserts first copy the server's order number,
	 * and then order inserts and updates trigger a recalculation. Item inserts and updates
	 * recalculate the parent order found through a lookup. Item deletes use masterValue, since the
	 * local item row may no longer exist. Product list item inserts and updates go to
	 * ListaToBaseDados.
	 */
	protected void CasosEspeciaisEnvioAfter(Integer changeID, String tabela, String pkField, String pkValue,
			String operacao, String masterValue, String masterUUID, TJSONObject jsonRet) {
		if (tabela.equalsIgnoreCase("pedido")
				&& (operacao.equalsIgnoreCase("I") || operacao.equalsIgnoreCase("U"))) {
			if (operacao.equalsIgnoreCase("I")) {
				SetNroPedido(Integer.valueOf(pkValue), jsonRet);
			}

			EnvioPedidoCalcula(Integer.parseInt(pkValue));
		}

		if (tabela.equalsIgnoreCase("pedido_item")
				&& (operacao.equalsIgnoreCase("I") || operacao.equalsIgnoreCase("U"))) {
			EnvioPedidoItemCalcula(Integer.parseInt(pkValue));
		}

		if (tabela.equalsIgnoreCase("pedido_item") && (operacao.equalsIgnoreCase("D"))) {
			if (masterValue != null)
				EnvioPedidoCalcula(Integer.parseInt(masterValue));
		}

		// produto_lista_item
		if (tabela.equalsIgnoreCase("produto_lista_item")
				&& (operacao.equalsIgnoreCase("I") || operacao.equalsIgnoreCase("U"))) {
			ListaToBaseDados(Integer.parseInt(pkValue));
		}

	}

	/**
	 * Copies insert_nro_pedido from the server result into the local order. When jsonRet is null,
	 * as it is from ReplicarItem, nothing changes.
	 */
	private void SetNroPedido(Integer mPedidoID, TJSONObject jsonRet) {
		if (jsonRet != null && jsonRet.getString("insert_nro_pedido") != null) {
			ContentValues values = new ContentValues();
			values.put("nro_pedido", jsonRet.getString("insert_nro_pedido"));

			bd.update("pedido", values, "_id = ?", new String[] { String.valueOf(mPedidoID) });
		}

	}

	/**
	 * Runs before a change is sent; an exception thrown here stops the change from being sent. The
	 * cash check applies only to cash item inserts whose master value is a positive number, and
	 * Integer.valueOf throws when that value is null or non-numeric.
	 */
	protected void CasosEspeciaisEnvioBefore(Integer changeID, String tabela, String pkField, String pkValue,
			String operacao, String masterValue, String masterUUID) throws Exception {
		if (tabela.equalsIgnoreCase("cadastro") && operacao.equalsIgnoreCase("I")) {
			EnvioVerificaCadastroExistente(pkValue);
		}

		if (tabela.equalsIgnoreCase("produto_lista") && operacao.equalsIgnoreCase("I")) {
			BalancoAtivo(Integer.valueOf(pkValue));
		}

		if (tabela.equalsIgnoreCase("caixa_item") && operacao.equalsIgnoreCase("I")
				&& Integer.valueOf(masterValue) > 0) {
			VerificaCaixaEmAberto(masterValue);
		}
	}

	/**
	 * Checks with the server whether a locally inserted customer's document number already exists
	 * there. A pID of -1 means no match. Otherwise the server customer and its addresses are made
	 * local, local orders are moved to the server id, and the local duplicate is deleted. All of
	 * this runs in one local transaction.
	 */
	protected void EnvioVerificaCadastroExistente(String pkIDCadastro) throws Exception {
		Boolean erro = false;

		if (mCnpjCpfEmBranco) {
			return;
		}

		try {
			bd.StartTransaction();

			String CnpjCpf = bd.getLoockup(pkIDCadastro, "cadastro", "_id", "cnpj_cpf", null);

			if (CnpjCpf == null) {
				return;
			}

			// The value from getNumber is sent wrapped in "-" on both sides.
			VerificaCadatroCNPFCPFReturns VerificaRet = RestMethods.VerificaCadatroCNPFCPF("-"
					+ getNumber(CnpjCpf) + "-");

			if (!VerificaRet.returnValue) {
				throw new DBXException(VerificaRet.pErros);
			}

			if (VerificaRet.pID == -1) {
				return;
			}

			String[] retorno = { "_id", "razao_social", "fantasia", "cnpj_cpf", "inscricao_rg", "e_mail" };

			Cursor cPessoa = bd.select("cadastro", retorno, "_id = ?", new String[] { String.valueOf(VerificaRet.pID) }, 
					null, null, null);
			// Only a server customer that is missing locally is fetched, together with each of its
			// addresses.
			boolean existeLocal = cPessoa.moveToFirst();
			cPessoa.close();
			if (!existeLocal) {
				ReceberInsertItem("cadastro",
						ReceberGetItem("cadastro", "_id", String.valueOf(VerificaRet.pID)), "_id",
						String.valueOf(VerificaRet.pID));

				// Address ids come from a raw server query; each address is then fetched and
				// inserted locally under the same id.
				GetRegistrosReturns listaEnderecos = RestMethods.GetRegistros("select id from cadastro_endereco where fk_cadastro ="
						+ String.valueOf(VerificaRet.pID));

				if (!listaEnderecos.returnValue) {
					throw new DBXException(listaEnderecos.pErros);
				}

				for (int ix = 0; ix < listaEnderecos.pResult.size(); ix++) {
					int id = listaEnderecos.pResult.getJSONObject(ix).getInt("ID");

					ReceberInsertItem("cadastro_endereco",
							ReceberGetItem("cadastro_endereco", "_id", String.valueOf(id)),
							"_id", String.valueOf(id));
				}
			}

			// The name is read before the local row is deleted so the message can still show it.
			String Nome = bd.getLoockup(pkIDCadastro, "cadastro", "_id", "fantasia", null);

			ContentValues values = new ContentValues();
			values.put("fk_cadastro", VerificaRet.pID);

			// Orders that point to the local customer id are switched to the server id. A result
			// equal to bd.getCodigoErro is treated as failure and raises the last database error.
			if (bd.update("pedido", values, "fk_cadastro=?", new String[] { pkIDCadastro }) == bd
					.getCodigoErro()) {
				throw new Exception(bd.getUltimoErro().Menssage);
			}

			if (bd.delete("cadastro", "_id = ?", new String[] { pkIDCadastro }) == bd.getCodigoErro()) {
				throw new Exception(bd.getUltimoErro().Menssage);
			}

			// Reported as AUTO_CORRECAO in synchronous mode and as NOTIFICACAO otherwise.
			SetErro(0, ApplicationContext.get().getString(R.string.cliente_cpf_existente_deletado, CnpjCpf, coalesce(Nome), String.valueOf(VerificaRet.pID)), 
					(Sincrona) ? AUTO_CORRECAO : NOTIFICACAO);
		} catch (Exception e) {
			erro = true;
			throw e;
		} finally {
			// Commits on success and on the early returns inside try, since erro is still false
			// there; rolls back only when an exception is rethrown.
			if (!erro) {
				bd.CommitTransaction();
			} else {
				bd.RollbackTransaction();
			}
		}
	}

	/**
	 * Passes only when the server's cash record has no FK_FECHAMENTO_USUARIO or it is JSON null. A
	 * closed cash record or one the server cannot find throws, which stops the send.
	 */
	protected void VerificaCaixaEmAberto(String caixaID) throws Exception {
		GetRegistrosReturns caixa = GetRegistros("caixa", "_id", caixaID);

		if (!caixa.returnValue) {
			throw new Exception(caixa.pErros);
		} else {
			if (caixa.pResult.size() != 0) {
				TJSONObject dados = (TJSONObject) caixa.pResult.get(0);

				if (dados.get("FK_FECHAMENTO_USUARIO") == null
						|| dados.get("FK_FECHAMENTO_USUARIO").value instanceof TJSONNull) {
					// Caixa em aberto
				} else {
					throw new Exception(ApplicationContext.get().getString(R.string.erro_movimento_caixa_fechado));
				}
			} else {
				throw new Exception(ApplicationContext.get().getString(R.string.caixa_nao_encontrado));
			}
		}
	}

	/**
	 * Resolves the parent order of an item and recalculates it. Errors are reported both as a
	 * notification and as an error and are never thrown, so sending goes on.
	 */
	protected void EnvioPedidoItemCalcula(Integer pedidoItemID) {
		Context ctx = ApplicationContext.get();

		try {
			if (pedidoItemID == null) {
				throw new Exception(ctx.getString(R.string.item_pedido_id_nulo));
			}

			String str_pk_pedido = bd.getLoockup(String.valueOf(pedidoItemID), "pedido_item", "_id", "fk_pedido", null);
			if (str_pk_pedido == null) {
				throw new Exception(ctx.getString(R.string.id_pedido_nao_encontrado));
			}

			int pk_pedido = Integer.parseInt(str_pk_pedido);

			EnvioPedidoCalcula(pk_pedido);
		} catch (Exception e) {
			String msg = ctx.getString(R.string.erro_calculo_impostos_pedido) + coalesce(e.getMessage());
			SetErro(0, msg, NOTIFICACAO);
			SetErro(0, msg, ERRO);
		}
	}

	/**
	 * Recalculates only when the order has no pending change of its own and none for items that
	 * still exist locally or are deletes. A null cursor is taken as no such rows. For example,
	 * order 15 with one item change still queued is skipped.
	 */
	protected void EnvioPedidoCalcula(Integer pkPedido) {
		boolean executarCalculoPedido = false;

		Cursor cursorChange = null;
		Cursor cursorChangeItem = null;

		Context ctx = ApplicationContext.get();

		try {
			bd.StartTransaction();

			if (pkPedido == null) {
				throw new Exception(ctx.getString(R.string.id_pedido_nulo));
			}

			cursorChange = bd
					.select("select _id from change where (table_name = ?) and (pk_value = ?)", new String[] {
							"pedido", String.valueOf(pkPedido) });

			cursorChangeItem = bd
					.select("select _id from change where (table_name = ?) and "
							+ "	 (pk_master_value = ? ) and  "
							+ " ( exists(select _id from pedido_item where (_id = pk_value) ) or (type_operation='D') )",
							new String[] { "pedido_item", String.valueOf(pkPedido) });

			executarCalculoPedido = ((cursorChange == null) && (cursorChangeItem == null));

			if (cursorChange != null) {
				cursorChange.close();
			}

			if (cursorChangeItem != null) {
				cursorChangeItem.close();
			}

			bd.CommitTransaction();
		} catch (Exception e) {
			bd.RollbackTransaction();
			String msg = ctx.getString(R.string.erro_calculo_impostos_pedido_id, String.valueOf(pkPedido))
					+ coalesce(e.getMessage());
			SetErro(0, msg, NOTIFICACAO);
			SetErro(0, msg, ERRO);
			executarCalculoPedido = false;
		}

		// Runs outside the transaction above, after it has been committed; a recalculation failure
		// is reported and not thrown.
		if (executarCalculoPedido) {
			try {
				RecalcularPedido(pkPedido);
			} catch (Exception e) {
				String msg = ctx.getString(R.string.erro_calculo_impostos_pedido_id, String.valueOf(pkPedido))
						+ coalesce(e.getMessage());
				SetErro(0, msg, NOTIFICACAO);
				SetErro(0, msg, ERRO);
			}
		}
	}

	/**
	 * Applies only to lists whose tipo is 1. The server must report exactly one for the list's
	 * company: 0 or fewer raises erro_balanco_aberto, and more than one raises
	 * erro_balancos_aberto.
	 */
	protected void BalancoAtivo(Integer ListaID) throws Exception {
		if (!isListaBalanco(ListaID)) {
			return;
		}

		Context ctx = ApplicationContext.get();

		SetErro(0, R.string.verificando_balanco, ReplicadorStatusTipos.INFORMACAO);

		int empresaID = Integer.valueOf(bd.getLoockup(String.valueOf(ListaID), "produto_lista", "_id", "fk_empresa", 
				null));

		BalancoAtivosReturns ret = RestMethods.BalancoAtivos(empresaID);
		if (!ret.returnValue) {
			throw new Exception(ret.pErros);
		} else {
			if (ret.pQuantidade <= 0) {
				throw new Exception(ctx.getString(R.string.erro_balanco_aberto));
			}

			if (ret.pQuantidade > 1) {
				throw new Exception(ctx.getString(R.string.erro_balancos_aberto));
			}
		}
	}

	/**
	 * A list with tipo 9 goes to ListaToCompraInteligente on every item change. Otherwise
	 * ListaToBalanco is called only when the list is tipo 1 and nothing for it or its items is
	 * pending. All errors are reported, never thrown.
	 */
	protected void ListaToBaseDados(Integer ListaImpressaoItemID) {
		try {
			Integer pkListaImpressao = getProdutoListaByItemID(ListaImpressaoItemID);
			if (isListaCompraInteligente(pkListaImpressao)) {
				RestMethods.ListaToCompraInteligente(pkListaImpressao, ListaImpressaoItemID);
			} else if (isUltimoProdutoListaItem(pkListaImpressao) && isListaBalanco(pkListaImpressao)) {
				ListaToBalancoReturns ret = RestMethods.ListaToBalanco(pkListaImpressao);
				if (!ret.returnValue) {
					// On failure it runs an empty update of the item with the replication flag
					// forced on, and the previous flag is restored in finally even if the update
					// throws.
					boolean replicacao = bd.getReplicacao();
					try {
						bd.setReplicacao(true);
						bd.update("produto_lista_item", new ContentValues(), "_id = ?", 
								new String[] { String.valueOf(ListaImpressaoItemID) });
					} finally {
						bd.setReplicacao(replicacao);
					}

					throw new Exception(ret.pErros);
				}
			}
		} catch (Exception ex) {
			String msg = ApplicationContext.get().getString(R.string.erro_envio_balanco)
					+ coalesce(ex.getMessage());

			SetErro(0, msg, NOTIFICACAO);
			SetErro(0, msg, ERRO);
		}
	}

	/**
	 * Throws on a null item id or when the item has no fk_produto_lista.
	 */
	private Integer getProdutoListaByItemID(Integer ListaImpressaoItemID) throws Exception {
		Context ctx = ApplicationContext.get();

		if (ListaImpressaoItemID == null) {
			throw new Exception(ctx.getString(R.string.id_lista_impressao_nulo));
		}

		String strListaImpressao = bd.getLoockup(String.valueOf(ListaImpressaoItemID), "produto_lista_item", "_id", 
				"fk_produto_lista", null);
		if (strListaImpressao == null) {
			throw new Exception(ctx.getString(R.string.id_lista_impressao_nao_encontrado));
		}

		return Integer.parseInt(strListaImpressao);
	}

	private boolean isListaBalanco(Integer ListaID) throws Exception {
		// Integer.valueOf throws when the lookup returns null or a non-number, and that exception
		// reaches the caller.
		return Integer.valueOf(bd.getLoockup(String.valueOf(ListaID), "produto_lista", "_id", "tipo", 
				null)) == 1;
	}

	private boolean isListaCompraInteligente(Integer ListaID) throws Exception {
		return Integer.valueOf(bd.getLoockup(String.valueOf(ListaID), "produto_lista", "_id", "tipo", 
				null)) == 9;
	}

	/**
	 * Same pending-change test as EnvioPedidoCalcula, for a product list and its items. Exceptions
	 * are rethrown after the transaction is rolled back.
	 */
	private boolean isUltimoProdutoListaItem(Integer pkListaImpressao) {
		Cursor cursorChange = null;
		Cursor cursorChangeItem = null;

		boolean executarAcao = false;

		try {
			this.bd.StartTransaction();

			cursorChange = this.bd.select(
					"select _id from change where (table_name = ?) and (pk_value = ?)",
					new String[] { "produto_lista", String.valueOf(pkListaImpressao) });

			cursorChangeItem = this.bd.select(
					"select _id from change where (table_name = ?) and "
							+ "	 (pk_master_value = ? ) and  "
							+ " ( exists(select _id from produto_lista_item where (_id = pk_value) ) or (type_operation='D') )",
					new String[] { "produto_lista_item", String.valueOf(pkListaImpressao) });

			executarAcao = ((cursorChange == null) && (cursorChangeItem == null));

			if (cursorChange != null) {
				cursorChange.close();
			}

			if (cursorChangeItem != null) {
				cursorChangeItem.close();
			}

			this.bd.CommitTransaction();
		} catch (Exception ex) {
			this.bd.RollbackTransaction();
			throw ex;
		}

		return executarAcao;
	}

	/**
	 * Asks the server to recalculate the order and then pulls the order and its items back in one
	 * local transaction: each item is updated or inserted, and local items missing from the server
	 * list are deleted. Errors are reported, not thrown.
	 */
	protected void RecalcularPedido(Integer pkPedido) {
		Context ctx = ApplicationContext.get();

		SetErro(0, ctx.getString(R.string.recalculo_atualizacao_pedido) + pkPedido, INFORMACAO);

		try {

			CalculaPedidoReturns ret = RestMethods.CalculaPedido(pkPedido);
			if (!ret.returnValue) {
				throw new Exception(ret.pErros);
			} else {

				try {
					bd.StartTransaction();

					ReceberUpdateItem("pedido",
							ReceberGetItem("pedido", "_id", String.valueOf(pkPedido)), "_id",
							String.valueOf(pkPedido));

					TJSONArray items = ReceberGetItens("pedido_item", "fk_pedido",
							String.valueOf(pkPedido));

					String itemIds = null;

					for (int ix = 0; ix < items.size(); ix++) {
						TJSONObject dados = items.getAsJsonObject(ix);

						int pkPedidoItem = dados.getInt("ID");
						if (bd.isExists("pedido_item", pkPedidoItem)) {
							ReceberUpdateItem("pedido_item", dados, "_id",
									String.valueOf(pkPedidoItem));
						} else {
							ReceberInsertItem("pedido_item", dados, "_id",
									String.valueOf(pkPedidoItem));
						}

						if (itemIds == null) {
							itemIds = String.valueOf(pkPedidoItem);
						} else {
							itemIds = itemIds + "," + pkPedidoItem;
						}
					}

					int retorno;
					// With server items 4 and 9 the delete keeps only those two. An empty server
					// list deletes every local item of the order.
					if (itemIds == null) {
						retorno = bd.delete("pedido_item", "fk_pedido = ?",
								new String[] { String.valueOf(pkPedido) });
					} else {
						retorno = bd.delete("pedido_item", "(fk_pedido = ?) and not( _id in (" + itemIds + "))",
								new String[] { String.valueOf(pkPedido) });
					}

					if (retorno == bd.getCodigoErro()) {
						throw new Exception(ctx.getString(R.string.erro_delete_item_recalculo_pedido) + ": " + bd.getUltimoErro().Menssage);
					}

					SetErro(0, ctx.getString(R.string.recalculo_atualizacao_sucesso) + ": " + pkPedido, SUCESSO);

					bd.CommitTransaction();
				} catch (Exception ex) {

					bd.RollbackTransaction();
					throw ex;
				}
			}
		} catch (Exception ex) {
			String msg = ctx.getString(R.string.erro_recalculo_atualizacao_pedido) + ": " + ex.getMessage();

			SetErro(0, msg, ERRO);
			SetErro(0, msg, NOTIFICACAO);
		}
	}

	/**
	 * Only "_id", in any letter case, is renamed, to "id".
	 */
	protected String convertPkFieldEnvio(String pkField) {
		if (pkField.equalsIgnoreCase("_id")) {
			return new String("id");
		} else {
			return pkField;
		}
	}

	/**
	 * Reverse of convertPkFieldEnvio: only "id", in any letter case, becomes "_id".
	 */
	protected String convertPkFieldRetorno(String pkField) {
		if (pkField.equalsIgnoreCase("id")) {
			return new String("_id");
		} else {
			return pkField;
		}
	}

	/**
	 * For a negative master value, searches the master-detail map for a master whose detail list
	 * contains this table, trimmed and compared without case, and returns that master row's
	 * codigo_integracao. The first match wins, and any exception, such as a non-numeric value,
	 * yields null.
	 */
	protected String getMasterUUID(String tabela, String masterValue) {

		try {
			if ((masterValue != null) && (Integer.parseInt(masterValue) < 0)) {
				for (Map.Entry<String, ArrayList<String>> entry : bd.getDbConstante().getMestreDetalhe()
						.entrySet()) {
					String key = entry.getKey();
					ArrayList<String> list = entry.getValue();

					for (String value : list) {
						if (value.equalsIgnoreCase(tabela.trim())) {
							return bd.getLoockup(masterValue, key.trim(), "_id", "codigo_integracao", null);
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

}
