// Stands in for the DataSnap REST client's generated proxy DSProxy (Embarcadero's Java Android client,
// which can't be had): TfOtr_ServerMethodsUnit calls the replication server's methods through a
// DSRESTConnection; each *Returns class holds a method's output parameters.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DSProxy {

    public static class TfOtr_ServerMethodsUnit {
        private final DSRESTConnection mConnection;

        public TfOtr_ServerMethodsUnit(DSRESTConnection connection) {
            mConnection = connection;
        }

        public DSRESTConnection getConnection() {
            return mConnection;
        }

        /** The server's method class these calls go to. */
        protected String getClassName() {
            return "TfOtr_ServerMethodsUnit";
        }

        /**
         * Every method here goes through this one untyped call, whereas the generated DataSnap
         * proxy builds a DSRESTCommand per method with declared parameter types and a request
         * type.
         */
        protected JSONArray call(String metodo, Object... parametros) throws DBXException {
            JSONArray params = new JSONArray();
            for (Object p : parametros) {
                params.put(p instanceof TJSONValue ? toJson((TJSONValue) p) : (p == null ? JSONObject.NULL : p));
            }
            return mConnection.execute(getClassName(), metodo, params);
        }

        public String EchoString(String value) throws DBXException {
            return call("EchoString", value).optString(0, null);
        }

        public void SetImagemLocal(Boolean value) throws DBXException {
            call("SetImagemLocal", value);
        }

        public void SetErro(String value) throws DBXException {
            call("SetErro", value);
        }

        public void CloseSession() throws DBXException {
            call("CloseSession");
        }

        public LoteReturns Lote(TJSONArray pLote) throws DBXException {
            JSONArray r = call("Lote", pLote);
            LoteReturns ret = new LoteReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            ret.pResultado = (TJSONArray) fromJson(r.opt(2) == null ? new JSONArray() : r.opt(2));
            return ret;
        }

        public InsertReturns Insert(String pTabela, TJSONObject pCampos) throws DBXException {
            JSONArray r = call("Insert", pTabela, pCampos);
            InsertReturns ret = new InsertReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            ret.pID = r.optInt(2);
            return ret;
        }

        public UpdateReturns Update(String pTabela, String pCampo, String pValor, TJSONObject pCampos) throws DBXException {
            JSONArray r = call("Update", pTabela, pCampo, pValor, pCampos);
            UpdateReturns ret = new UpdateReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            return ret;
        }

        public DeleteReturns Delete(String pTabela, String pCampo, String pValor) throws DBXException {
            JSONArray r = call("Delete", pTabela, pCampo, pValor);
            DeleteReturns ret = new DeleteReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            return ret;
        }

        /** Runs a select on the server; the ? marks of pSQL take pParametros. */
        public GetRegistrosReturns GetRegistros(String pSQL, String... pParametros) throws DBXException {
            JSONArray r = call("GetRegistros", pSQL, new JSONArray(java.util.Arrays.asList(pParametros)));
            GetRegistrosReturns ret = new GetRegistrosReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            ret.pResult = (TJSONArray) fromJson(r.opt(2) == null ? new JSONArray() : r.opt(2));
            return ret;
        }

        public VerificaCadatroCNPFCPFReturns VerificaCadatroCNPFCPF(String pCNPJCPF) throws DBXException {
            JSONArray r = call("VerificaCadatroCNPFCPF", pCNPJCPF);
            VerificaCadatroCNPFCPFReturns ret = new VerificaCadatroCNPFCPFReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            ret.pID = r.optInt(2, -1);
            return ret;
        }

        public BalancoAtivosReturns BalancoAtivos(int pEmpresaID) throws DBXException {
            JSONArray r = call("BalancoAtivos", pEmpresaID);
            BalancoAtivosReturns ret = new BalancoAtivosReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            ret.pQuantidade = r.optInt(2);
            return ret;
        }

        public CalculaPedidoReturns CalculaPedido(int pPedidoID) throws DBXException {
            JSONArray r = call("CalculaPedido", pPedidoID);
            CalculaPedidoReturns ret = new CalculaPedidoReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            return ret;
        }

        public ListaToBalancoReturns ListaToBalanco(int pListaID) throws DBXException {
            JSONArray r = call("ListaToBalanco", pListaID);
            ListaToBalancoReturns ret = new ListaToBalancoReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            return ret;
        }

        public ListaToCompraInteligenteReturns ListaToCompraInteligente(int pListaID, int pListaItemID) throws DBXException {
            JSONArray r = call("ListaToCompraInteligente", pListaID, pListaItemID);
            ListaToCompraInteligenteReturns ret = new ListaToCompraInteligenteReturns();
            ret.returnValue = r.optBoolean(0);
            ret.pErros = r.optString(1);
            return ret;
        }

        public static class LoteReturns {
            public boolean returnValue;
            public String pErros;
            public TJSONArray pResultado;
        }

        public static class InsertReturns {
            public boolean returnValue;
            public String pErros;
            public int pID;
        }

        public static class UpdateReturns {
            public boolean returnValue;
            public String pErros;
        }

        public static class DeleteReturns {
            public boolean returnValue;
            public String pErros;
        }

        public static class GetRegistrosReturns {
            public boolean returnValue;
            public String pErros;
            public TJSONArray pResult;
        }

        public static class VerificaCadatroCNPFCPFReturns {
            public boolean returnValue;
            public String pErros;
            public int pID;
        }

        public static class BalancoAtivosReturns {
            public boolean returnValue;
            public String pErros;
            public int pQuantidade;
        }

        public static class CalculaPedidoReturns {
            public boolean returnValue;
            public String pErros;
        }

        public static class ListaToBalancoReturns {
            public boolean returnValue;
            public String pErros;
        }

        public static class ListaToCompraInteligenteReturns {
            public boolean returnValue;
            public String pErros;
        }
    }

    /** A TJSON value as its org.json form (the wire form). */
    static Object toJson(TJSONValue v) throws DBXException {
        try {
            return new JSONTokener(v.toJSONString()).nextValue();
        } catch (JSONException e) {
            throw new DBXException(e.getMessage(), e);
        }
    }

    /** An org.json value (the wire form) as a TJSON value. */
    static TJSONValue fromJson(Object o) throws DBXException {
        try {
            return TJSONValue.parse(String.valueOf(o));
        } catch (JSONException e) {
            throw new DBXException(e.getMessage(), e);
        }
    }
}
