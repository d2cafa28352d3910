/*
 * Wraps Android SQLite access behind one BaseDados object per thread and database name, registered
 * in static maps that the getInstance overloads read and fill. Each CRUD helper opens a nested
 * transaction through a depth counter, so only the outermost Start/Commit/Rollback pair actually
 * begins and ends the SQLite transaction. Tables the constants flag as log tables get a "log"
 * column stamped on every write, and deletes on them first update that column. A reflection mapper
 * reads ORMTable/ORMField annotations up the annotated superclass chain and caches getters and
 * setters per class name. It uses them to save objects, to fill them from a cursor, SQL or JSON,
 * and to render them as text. Failures are stored in one ultimoErro object, and constraint
 * failures are then sorted into duplicate primary key or missing foreign key by follow-up lookups.
 */
package futura.android.basedados.br;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.embarcadero.javaandroid.TJSONNull;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONPair;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.basedados.br.createdb.BaseDadosCriador;
import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * @category Classe de conexão com a base de dados.
 * @description Nessa classe estão contidas todas as chamadas SQL e de criação da base de dados
 */
@SuppressLint("SimpleDateFormat")
public class BaseDados {
    protected static final String CATEGORIA = "BASE DADOS";
    /**
     * Supplies the database name, version, create/delete/update scripts, the log-table test and
     * the error sentinel used by every write method.
     */
    protected BaseDadosConstantes dbConstante;
    /**
     * Name of the last base passed to getInstance(Context, constants) or getInstance(String). It
     * is static and so shared by all threads, and it decides which base the no-argument
     * getInstance and getNameBasebyThread(null) resolve to.
     */
    private static String mBase;
    /**
     * Keyed by "threadId-baseName", so each thread gets its own BaseDados, and with it its own
     * transaction counter and caches, for each base.
     */
    protected static HashMap<String, BaseDados> Instance = new HashMap<String, BaseDados>();
    /**
     * Keyed by base name alone. It is written only when a thread first creates an instance, and
     * getInstance() reads it to build instances for other threads.
     */
    protected  static HashMap<String, BaseDadosConstantes> InstanceVConstante = new HashMap<String, BaseDadosConstantes>();
    /**
     * A single mutable record per instance: each failing operation overwrites its fields, so it
     * only describes the most recent failure.
     */
    protected BaseDadosUltimoErro ultimoErro =  new BaseDadosUltimoErro();
    protected BaseDadosCriador dbCreator = null;
    /**
     * Stays null if the constructor caught an exception while opening; every helper below
     * dereferences it without a check.
     */
    protected SQLiteDatabase db = null;
    /**
     * Nesting depth of StartTransaction calls. The real SQLite transaction begins when it goes
     * from 0 to 1 and ends when it returns to 0. Start and Commit/Rollback calls must be paired
     * for this to hold.
     */
    protected int Transaction=0;
    /**
     * Class name → Java field name → setter lookup, built the first time ORMPopular(Cursor,
     * Object) sees a class and reused afterwards by this instance.
     */
    protected HashMap<String,HashMap<String,ORMCache>> ORMCachePopular = new HashMap<String,HashMap<String,ORMCache>>();
    /**
     * Class name → Java field name → getter lookup, shared by ORMSave and ORMClassToString, so
     * whichever runs first for a class builds it for both.
     */
    protected HashMap<String,HashMap<String,ORMCache>> ORMCacheSave = new HashMap<String,HashMap<String,ORMCache>>();

    /**
     * One mapped field: its Java name, its ORMField annotation and the accessor found for it. That
     * accessor is a getter in ORMCacheSave and a setter in ORMCachePopular.
     */
    public class ORMCache {
        public String FieldName ;
        public Method Method;
        public ORMField FieldORM ;
    }

    public class BaseDadosForeignKeyList
    {
        public String TableName;
        public String FieldKey;
        public String ForeignTable;
        public String ForeignKey;
    }

    /**
     * Tag stored in ultimoErro.Operacao. setUltimoErro treats INSERT specially when it classifies
     * a duplicate key.
     */
    public enum BaseDadosOperacaoTipo {INSERT, UPDATE,DELETE,SELECT,CREATE,EXECUTE}

    /**
     * GERAL is the default; the other two are set only by the constraint analysis in
     * setUltimoErro.
     */
    public enum BaseDadosErroTipo {GERAL, PRIMARYKEY_JAEXITE, FOREIGNKEY_NAOEXITE}

    /**
     * Holds the last failure. Tipo and ForeignKeyErro are reset on every setUltimoErro call before
     * the constraint checks decide them again.
     */
    public class BaseDadosUltimoErro
    {
        public String Menssage="";
        public BaseDadosOperacaoTipo Operacao = BaseDadosOperacaoTipo.INSERT;
        public BaseDadosErroTipo Tipo = BaseDadosErroTipo.GERAL;
        public BaseDadosForeignKeyList ForeignKeyErro= null;

    }

    /**
     * Builds the registry key from the current thread id and the base name. For example, thread 12
     * with "vendas.db" gives "12-vendas.db". A null name falls back to mBase, and if mBase is also
     * null the key ends in "-null".
     */
    public static String getNameBasebyThread(String NomeBase)
    {
        if (NomeBase == null)
            return (String.valueOf(Thread.currentThread().getId())+"-"+ mBase);
        else
            return (String.valueOf(Thread.currentThread().getId())+"-"+ NomeBase);

    }

    /**
     * Synchronized on the class, so registration and the mBase update are atomic with respect to
     * the other static getters.
     */
    public static synchronized BaseDados getInstance(Context contexto, BaseDadosConstantes constante) {
                // Only the calling thread's entry is checked, so a second thread with the same
                // constants gets a separate instance and a separate SQLite handle from
                // BaseDadosCriador.
                if (!Instance.containsKey(getNameBasebyThread(constante.getBdNome()))) {
                    BaseDados objInstance = new BaseDados(contexto, constante);
                    // Overwrites any constants stored earlier under the same name. Later
                    // getInstance() calls on other threads build with these.
                    InstanceVConstante.put(constante.getBdNome(),constante);
                    Instance.put(getNameBasebyThread(constante.getBdNome()),objInstance);
                    // Makes this base the default for the no-argument getInstance and for
                    // getNameBasebyThread(null).
                    mBase =constante.getBdNome();
                    return objInstance;
                }
                else
                {
                    // Set in this branch as well, so merely asking for a registered base switches
                    // the default base for every thread.
                    mBase =     constante.getBdNome();
                    // Each instance keeps the constants it was built with.
                    return Instance.get(getNameBasebyThread(constante.getBdNome()));
                }
    }

    /**
     * Returns the current thread's instance for the default base mBase. It throws only when no
     * instance exists in any thread at all.
     */
    public static synchronized BaseDados getInstance() throws Exception {
        if (Instance.isEmpty()) {
            throw new Exception("É necessario instanciar a Base de Dados Antes de Usar esta função!");
        }
        BaseDadosConstantes dbConstante = InstanceVConstante.get(mBase);
        // A null name makes the key use mBase for the current thread.
        BaseDados obj = Instance.get(getNameBasebyThread(null));
        // This thread has not opened the default base yet, so one is created from the application
        // context and the constants stored for mBase. That also registers it and sets mBase again.
        if  (obj == null)
          return getInstance(MobileApp.getInstance().getAppContext(),dbConstante);
        else
          return obj;

    }

    /**
     * Lookup only: unlike the Context overload it never creates an instance, and it throws when
     * this thread has none for that name.
     */
    public static synchronized BaseDados getInstance(String contexto) throws Exception {

        if (!Instance.containsKey(getNameBasebyThread(contexto))) {
            throw new Exception("É necessario instanciar a Base de Dados Antes de Usar esta função!");
        } else {
            // Switches the shared default base as a side effect, even though nothing is created.
            mBase = contexto;
            return Instance.get(getNameBasebyThread(contexto));
        }
    }

    /**
     * Not registered, so getInstance never returns this instance.
     */
    public static synchronized BaseDados getNewInstance(Context contexto, BaseDadosConstantes constante)
    {
        return new BaseDados(contexto, constante);
    }

    /**
     * The constants this instance was built with.
     */
    public BaseDadosConstantes getDbConstante()
    {
        return dbConstante;
    }

    /**
     * @category Construtor da classe conexão
     */

    private BaseDados(Context contexto, BaseDadosConstantes constante) {

        // Any failure is caught here: it is logged and recorded as a CREATE error, and the object
        // is still returned and registered by getInstance with db left as it was.
        try {
            dbConstante = constante;
            // Hands the name, version and the create, delete and upgrade scripts from the
            // constants to BaseDadosCriador.getInstance, which supplies the object this instance
            // opens its handle from.
            this.dbCreator = BaseDadosCriador.getInstance(contexto, dbConstante.getBdNome(), dbConstante.getBdVersao(), dbConstante.getCriacaoTabelas(), dbConstante.getDeleteTabelas(), dbConstante.getScriptsUpdate());
            this.db = dbCreator.getWritableDatabase();

        } catch (Exception ex) {
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.CREATE,null,null);
            Log.e(CATEGORIA, "Erro ao conectar/instalar base de dados : " + ex.getMessage());
        }
    }

    /**
     * @param nomeTabela
     * @return long - Retorna o ID do novo Registro inserido
     * @category Operação Insert - Insere informação na respectiva tabela
     */
    public long insert(String nomeTabela, ContentValues valores) {

        // Replaced either by the new row id or, on failure, by the constants' error code, which is
        // the value callers compare against.
        long id =-1;
        boolean encontrouErro = false;

        try {
            // Joins a transaction already opened on this instance; the finally below only commits
            // or rolls back for real when this is the outermost level.
            StartTransaction();
            // For log tables the "log" column is forced to 1 when replication is on and 0 when it
            // is off, replacing any "log" value the caller put in valores.
            if (dbConstante.isTabelasLog(nomeTabela)) {
                if (getReplicacao())
                    valores.put("log", LogEnabled);
                else
                    valores.put("log", LogDisabled);
            }
             // insertOrThrow raises SQLException on constraint violations instead of returning -1,
             // which routes them into the catch and the error classification.
             id = db.insertOrThrow(nomeTabela, null, valores);

             Log.d(CATEGORIA, "[INSERT]:"+dbConstante.getBdNome()+ valores.toString());

        } catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao inserir registro : "+dbConstante.getBdNome()+" "+ ex.getMessage()+ex.getStackTrace().toString());
            // Passing the table and values lets setUltimoErro run its lookups while the
            // transaction is still open, since the finally runs after this catch.
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.INSERT,nomeTabela,valores);
            encontrouErro = true;
            id=dbConstante.getErroComando();
        }
        finally {

            // Inside an enclosing transaction these calls only lower the depth. Whether the work
            // is kept is decided by the outermost Commit or Rollback, so an inner failure followed
            // by an outer commit still commits.
            if (encontrouErro)
                RollbackTransaction();
            else
                CommitTransaction();
        }
        return id;

    }

    /**
     * @param nomeTabela
     * @param valores
     * @param clausula
     * @param argumentos
     * @return Integer - Retorna a quantidade de registros atualizados
     * @category Operação Update - Atualiza a informação na respectiva tabela
     */
    public int update(String nomeTabela, ContentValues valores,
                      String clausula, String[] argumentos) {
        // Ends as the number of rows changed, where zero means no row matched and is not an error,
        // or as the error code on SQLException.
        int id = -1;
        boolean encontrouErro = false;

        try {
            StartTransaction();
            // Same log stamping as insert. A delete on a log table reaches this method with a
            // ContentValues holding only "log".
            if (dbConstante.isTabelasLog(nomeTabela)) {
                if (getReplicacao())
                    valores.put("log", LogEnabled);
                else
                    valores.put("log", LogDisabled);
            }
            // No SQL escaping happens here: clausula is passed through with its "?" placeholders
            // bound to argumentos.
            id = db.update(nomeTabela, valores, clausula, argumentos);
            Log.d(CATEGORIA, "[UPDATE]:"+dbConstante.getBdNome()+ valores.toString());
        } catch (SQLException ex) {
            encontrouErro = true;
            id = dbConstante.getErroComando();
            Log.e(CATEGORIA, "Erro ao atualizar registro : "+dbConstante.getBdNome()+" "+ ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.UPDATE,nomeTabela,valores);
        } finally {

            if (encontrouErro)
                RollbackTransaction();
            else
                CommitTransaction();
        }
        return id;
    }

    /**
     * @param nomeTabela
     * @param clausula
     * @param argumentos
     * @return Integer - Retorna a quantidade de registros deletados
     * @category Operação Delete - Deleta a informação na respectiva tabela
     * @category Em tabelas de log, atualiza o campo log antes de deletar
     */

    public int delete(String nomeTabela, String clausula, String[] argumentos) {
        // For log tables this ends as the delete count, not the update count. On failure it ends
        // as the error code.
        int id = -1;
        boolean encontrouErro = false;
        try {
            StartTransaction();

            // Log tables are first marked through update, so the log column is written under the
            // same transaction before the rows disappear.
            if (dbConstante.isTabelasLog(nomeTabela)) {
                ContentValues valores = new ContentValues();
                String cond = "";
                // The caller's clause is parenthesised so its OR terms do not bind with the added
                // log test. For example "a=? or b=?" becomes "(a=? or b=?) and (log<>1)" when
                // replication is on.
                if (!((clausula == null) || (clausula.trim().equalsIgnoreCase("")))) {
                    cond="("+clausula+") and ";
                }
                // Only rows whose log value differs from the target are updated, so rows already
                // carrying that value are skipped. The same argumentos fill the placeholders of
                // the wrapped clause.
                if (getReplicacao()) {
                    valores.put("log", LogEnabled);
                    // The update call nests one level deeper in the transaction counter, and its
                    // own failure is recorded by update before the check below.
                    id = update(nomeTabela, valores, cond+"(log<>" + String.valueOf(LogEnabled) + ")", argumentos);
                }
                else {
                    valores.put("log", LogDisabled);
                    id = update(nomeTabela, valores, cond+"(log<>" + String.valueOf(LogDisabled) + ")", argumentos);
                }
                // An update failure is turned into an SQLException so the catch below records it
                // and the finally rolls back instead of deleting.
                if (id == dbConstante.getErroComando()) {
                      throw new SQLException("Erro ao executar o update da replicacao :"+getUltimoErro());
                }
            }
            // Overwrites id with the number of rows deleted using the original clause, not the
            // wrapped one.
            id = db.delete(nomeTabela, clausula, argumentos);

            if ((clausula != null) && (argumentos != null))
                Log.d(CATEGORIA, "[DELETE]" + dbConstante.getBdNome() + nomeTabela + " : "+ clausula+"="+argumentos.toString());
            else
                Log.d(CATEGORIA, "[DELETE]" + dbConstante.getBdNome() + nomeTabela );

        } catch (SQLException ex) {
            encontrouErro = true;
            id = dbConstante.getErroComando();
            Log.e(CATEGORIA, "Erro ao deletar registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.DELETE,nomeTabela,null);
        }
        finally {
            if (encontrouErro)
                RollbackTransaction();
            else
                CommitTransaction();
        }
        return id;
    }

    /**
     * @param nomeTabela
     * @param colunas
     * @param selecao
     * @param argumentosSelecao
     * @param agrupamento
     * @param argumentoAgrupamento
     * @param ordem
     * @return Cursor
     * @category Script que retorna um cursar de uma ou mais tabelas de acordo com os paramentros.
     */

    public Cursor select(String nomeTabela, String[] colunas,
                         String selecao, String[] argumentosSelecao, String agrupamento, String argumentoAgrupamento,
                         String ordem) {
        // Unlike select(sql, args), an empty result still returns a non-null cursor. The return
        // value of moveToFirst is not checked, and null is returned only after an SQLException.
        Cursor mCursor = null;
        boolean encontrouErro = false;
        try {
            StartTransaction();
            // Column list, selection, grouping, having and order are passed straight to
            // SQLiteDatabase.query, with argumentoAgrupamento going into the HAVING slot.
            mCursor = db.query(nomeTabela, colunas, selecao, argumentosSelecao,
                    agrupamento, argumentoAgrupamento, ordem);
            // Positions the cursor on the first row before the transaction is committed. Callers
            // using do/while loops rely on this.
            mCursor.moveToFirst();

        } catch (SQLException ex) {
            encontrouErro = true;
            mCursor = null;
            Log.e(CATEGORIA, "Erro ao selecionar registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
        }
        finally {
            if (encontrouErro)
                RollbackTransaction();
            else
                CommitTransaction();
        }

        return mCursor;
    }

    /**
     * Same contract as select(sql, args): null for no rows, cursor on the first row otherwise. The
     * difference is that an SQLException is rethrown after the rollback instead of being recorded
     * in ultimoErro.
     */
    public Cursor selectOrThrow(String sql, String[] argumentos) throws Exception {
        StartTransaction();
        try {
            Cursor mCursor = null;
            mCursor = db.rawQuery(sql, argumentos);
            // An empty result is closed and turned into null, so a non-null return always has a
            // current row.
            if (!(mCursor.moveToFirst())) {
                mCursor.close();
                mCursor = null;
            }
            CommitTransaction();
            return mCursor;
        }
        catch (SQLException ex)
        {   RollbackTransaction();
            throw ex;
        }
    }

    /**
     * A null return means either no rows or an SQLException; only the second case updates
     * ultimoErro.
     */
    public Cursor select(String sql, String[] argumentos)
    {

        Cursor mCursor = null;
        boolean encontrouErro = false;
        try {
            StartTransaction();
            mCursor = null;
            mCursor = db.rawQuery(sql, argumentos);
            // Empty results are closed here, so callers never receive an open cursor without a
            // row.
            if (!(mCursor.moveToFirst())) {
                mCursor.close();
                mCursor = null;
            }
            // The finally still runs after this return and commits this level of the transaction.
            return mCursor;
        }
        catch (SQLException ex)
        {
            encontrouErro = true;
            mCursor = null;
            Log.e(CATEGORIA, "Erro ao selecionar registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;

        }
        finally {
            if (encontrouErro)
                RollbackTransaction();
            else
                CommitTransaction();
        }
    }

    /**
     * @category Verifica todos os nomes dos campos de uma tabela e devolve uma lista com os nomes
     * @param tabela
     * @return
     */

    public ArrayList<String> fieldNames(String tabela)
    {
        try {
            ArrayList<String> colum = new ArrayList<String>();
            Cursor vlrcursor = this.select("PRAGMA table_info ("+tabela+")" , null);
            if (vlrcursor != null  ) {
                   // do/while is correct here because select(sql, args) already left the cursor on
                   // the first row, and a null cursor means there are no rows.
                   do {
                       colum.add(vlrcursor.getString(vlrcursor.getColumnIndex("name")).toLowerCase());
                   } while (vlrcursor.moveToNext());
                   vlrcursor.close();
            }
            return colum;
        }
        catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao selecionar registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }

    }

    /**
     * @category Verifica os campos NOT NULL de uma tabela e devolve uma lista com os nomes
     * @param tabela
     * @return
     */

    public ArrayList<String> fieldNamesNotNull(String tabela)
    {
        try {
            ArrayList<String> colum = new ArrayList<String>();
            Cursor vlrcursor = this.select("PRAGMA table_info ("+tabela+")" , null);
            if (vlrcursor != null  ) {
                do {
                       if (vlrcursor.getInt(vlrcursor.getColumnIndex("notnull"))  == 1)
                           colum.add(vlrcursor.getString(vlrcursor.getColumnIndex("name")).toLowerCase());
                } while (vlrcursor.moveToNext());
                vlrcursor.close();
            }
            return colum;
        }
        catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao selecionar registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }

    }

    /**
     * Lists the table's declared foreign keys, one entry per referencing column, with every name
     * lower-cased. setUltimoErro uses it to find which reference is missing.
     */
    public  ArrayList<BaseDadosForeignKeyList> ForeignKey(String tabela){
        try {
            ArrayList<BaseDadosForeignKeyList> colum = new ArrayList<BaseDadosForeignKeyList>();
            Cursor vlrcursor = this.select("PRAGMA foreign_key_list("+tabela+")" , null);
            if (vlrcursor != null  ) {
                do {
                    BaseDadosForeignKeyList objForeignKey = new BaseDadosForeignKeyList();
                    // The table name is stored as given by the caller, only lower-cased.
                    objForeignKey.TableName = tabela.toLowerCase();
                    objForeignKey.FieldKey = vlrcursor.getString(vlrcursor.getColumnIndex("from")).toLowerCase();
                    objForeignKey.ForeignTable = vlrcursor.getString(vlrcursor.getColumnIndex("table")).toLowerCase();
                    objForeignKey.ForeignKey = vlrcursor.getString(vlrcursor.getColumnIndex("to")).toLowerCase();
                    colum.add(objForeignKey);
                } while (vlrcursor.moveToNext());
                vlrcursor.close();
            }
            return colum;
        }
        catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao selecionar registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * @param valor
     * @param tabela
     * @param coluna
     * @param retorno
     * @return String - Retorna o valor do registro que responde ao parâmetro informado.
     * @category Retorna o primeiro registro que corresponder com os parâmetros informados.
     */

    public String getLoockup(String valor, String tabela, String coluna, String retorno, String condicao) throws Exception {
        // Returns the retorno column of the first row where coluna equals valor, with condicao
        // ANDed in front, or null when no row matches.
        try {
            String where="";
            // With condicao "ativo='S'" and coluna "codigo" the filter becomes "ativo='S' and (
            // codigo= ? )". condicao is not parenthesised, so an OR inside it binds with the added
            // test.
            if (!((condicao==null) || (condicao.equalsIgnoreCase(""))))
            where = condicao+" and ("+"  " + coluna + "= ? )";
            else
            where = "("+"  " + coluna + "= ? )";

            // valor nulo deixa o parametro sem ligacao (NULL)
            Cursor vlrcursor = this.select(tabela, new String[]{retorno},
                    where, valor == null ? null : new String[]{valor}, null, null, null);
            String retornovalor = null;
            // select(table, ...) returns null only after an SQLException, which it has already
            // recorded, so that message is rethrown as a plain Exception.
            if (vlrcursor == null)
            {  throw new Exception(getUltimoErro().Menssage);    }

            // select already moved to the first row. This call repeats it only to detect an empty
            // result.
            if (vlrcursor.moveToFirst()) {
                // Reads column 0 as a string, because the projection holds only retorno.
                retornovalor = vlrcursor.getString(0);
            }
            vlrcursor.close();
            return retornovalor;
        } catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * @param valor
     * @param tabela
     * @param coluna
     * @param retorno
     * @return Array - Retorna a primeira linha de cada uma das colunas que correspondem ao parâmetros desejados.
     * @category Retorna a primeira linha de cada uma das colunas que correspondem ao parâmetros desejados.
     */
    public String[] getLoockup(String valor, String tabela, String coluna, String[] retorno, String condicao) throws Exception {
        // Multi-column form: the result array follows the order of retorno, and the method returns
        // null rather than an array of nulls when no row matches.
        try {
            String where="";
            if (condicao!=null && !condicao.equalsIgnoreCase(""))
                where = condicao+" and ("+"  " + coluna + "= ? )";
            else
                where = "("+"  " + coluna + "= ? )";

            // valor nulo deixa o parametro sem ligacao (NULL)
            Cursor vlrcursor = this.select(tabela, retorno,where, valor == null ? null : new String[]{valor}, null, null, null);
            if (vlrcursor == null)
            {  throw new Exception(getUltimoErro().Menssage);    }

            // The array is sized from retorno, so each index maps to the column requested at that
            // position in the projection.
            String[] arrayretorno = new String[retorno.length];
            if (vlrcursor.moveToFirst()) {
                for  (int index = 0;index < retorno.length;index++)
                     arrayretorno[index] = vlrcursor.getString(index);
            }
            else
            {
                arrayretorno = null;
            }

            vlrcursor.close();
            return arrayretorno;
        } catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * @param tabela
     * @return
     * @category Retorna o maior valor do campo _id em uma tabela específica.
     **/

    public Integer getMax(String tabela){
        // An aggregate always yields one row, so select(sql, args) returns a cursor even for an
        // empty table. 0 is returned only when that select failed.
        try {
            Integer retornovalor =  new Integer(0);
            Cursor vlrcursor = null;
                    // The table name is concatenated into the SQL, so it must be a plain
                    // identifier.
                    vlrcursor = this.select("Select max(_id) from "+tabela, null);

            if (vlrcursor != null) {
                    retornovalor =  vlrcursor.getInt(0);
                    vlrcursor.close();
            }
            return retornovalor;
        } catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * Reads the newest data_hora from the change table and parses it as "yyyy-MM-dd HH:mm:ss", a
     * different pattern from the ORM's date format. It returns the current time when the table is
     * empty and null on any exception, including a parse failure.
     */
    public Date getDataUltimaReplicacao(){
        try {
            Date retornovalor =  new Date();
            Cursor vlrcursor = null;
            String data_hora;
            SimpleDateFormat sdf;

            // "limit 1" after the descending order keeps only the latest entry.
            vlrcursor = this.select("Select data_hora from change order by data_hora desc limit 1;", null);

            if (vlrcursor != null) {
                data_hora =  vlrcursor.getString(0);
                vlrcursor.close();
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                retornovalor = sdf.parse(data_hora);
            }
            return retornovalor;
        } catch (Exception ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * Counts every row in the change table. The order by clause has no effect on a count, and any
     * exception gives 0.
     */
    public int getRegistrosPendentes(){
        try {
            Integer linhas = 0 ;
            Cursor vlrcursor = null;

            vlrcursor = this.select("Select count(*) from change order by data_hora desc ;", null);

            if (vlrcursor != null) {
                linhas =  vlrcursor.getInt(0);
                vlrcursor.close();
            }
            return linhas;
        } catch (Exception ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return 0;
        }
    }

    /**
     * Returns true when a row with that _id exists, false for a null id, no match or a failed
     * select.
     */
    public Boolean isExists(String tabela, Integer _ID){
        try {
            if (_ID == null)
               return false;

            Boolean retornovalor =  false;
            Cursor vlrcursor = null;
            // The id is an Integer, so concatenating it yields only digits and an optional minus
            // sign. Existence is decided by select(sql, args) returning null for an empty result.
            vlrcursor = this.select("Select _id from "+tabela+" where _id="+_ID, null);

            if (vlrcursor != null) {
                retornovalor =  true;
                vlrcursor.close();
            }
            return retornovalor;
        } catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * Mirror of getMax using min(_id). It returns 0 when the select failed.
     */
    public Integer getMin(String tabela){
        try {
            Integer retornovalor =  new Integer(0);
            Cursor vlrcursor = null;
            vlrcursor = this.select("Select min(_id) from "+tabela, null);

            if (vlrcursor != null) {
                retornovalor =  vlrcursor.getInt(0);
                vlrcursor.close();
            }
            return retornovalor;
        } catch (SQLException ex) {
            Log.e(CATEGORIA, "Erro ao fazer Loockup: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.SELECT,null,null);
            return null;
        }
    }

    /**
     * Draws random ints and negates positive ones, for example 12345 becomes -12345. It repeats
     * until the value is unused in tabela and differs from the error code. A draw of 0 is kept as
     * 0, and each attempt costs one query.
     */
    public Integer getRadomNegativeID(String tabela) {
        Integer  _id = 0;
        Random rand = new Random();
        do
        {   _id = rand.nextInt();
            if  (_id > 0)
                _id = _id*(-1);
        } while ((isExists(tabela, _id))  ||  (_id==getCodigoErro()));
        return _id;

    }

    /**
     * @param sql
     * @return Boolean - Se a operação foi bem sucedida.
     * @category Executa um SQL puro na base de dados.
     * @deprecated
     */
    @Deprecated
    public boolean execSQL(String sql) {
        // The finally commits whether or not execSQL threw, so a failure shows only in the false
        // return and in ultimoErro, and work already done in the enclosing transaction is kept.
        boolean retorno = true;
        try {
            StartTransaction();
            db.execSQL(sql);
        } catch (SQLException ex) {
            retorno = false;
            Log.e(CATEGORIA, "Erro ao executar SQL registro: " + ex.getMessage());
            setUltimoErro(ex.getMessage(),BaseDadosOperacaoTipo.EXECUTE,null,null);
        }
        finally {
            CommitTransaction();
        }
        return retorno;
    }

    /**
     * Throwing counterpart of execSQL: the level is rolled back and the original exception is
     * rethrown to the caller.
     */
    public void execRawSQL(String sql) throws Exception {

            StartTransaction();
        try {

            db.execSQL(sql);
            CommitTransaction();
        } catch (Exception ex) {
            RollbackTransaction();
            throw ex;
        }

    }

    /**
     * @category Controle de transações aninhadas
     */

    public void StartTransaction() {
        // Begins the SQLite transaction only at depth 0. Nested calls just count, so all work
        // until the matching outermost commit shares one transaction.
        if (Transaction == 0)
        {
            // A non-exclusive (IMMEDIATE) transaction takes the write lock at begin while still
            // allowing readers in WAL mode.
            db.beginTransactionNonExclusive();
        }
           Transaction++;
    }

    public boolean inTransaction() {
        // Also true when a transaction was opened directly on db without going through the
        // counter.
        return ((Transaction > 0) || db.inTransaction())  ;
    }

    public void CommitTransaction() {
       // Every call must match an earlier StartTransaction. An unmatched call drives the counter
       // below zero, and the next Start will not begin a transaction until the counter is back at
       // 0.
       Transaction--;

            if (Transaction == 0) {
                // Before the final commit, this may briefly yield the lock if another thread is
                // waiting, sleeping up to 10 ms after yielding.
                db.yieldIfContendedSafely(10);
                // The transaction is marked successful only at the outermost level, so the
                // endTransaction that follows commits everything done since the first Start.
                db.setTransactionSuccessful();
                db.endTransaction();
            }

    }

    public void RollbackTransaction() {
        // Ending without setTransactionSuccessful rolls back. Like Commit, this takes effect only
        // when the depth reaches 0.
        Transaction--;
        if (Transaction == 0) {
            db.endTransaction();
        }
    }

    /**
     * Deletes the row whose key equals the object's primary key, going through delete so log-table
     * stamping applies. It throws if the class is not annotated, no key getter is found, or the
     * delete returns the error code.
     */
    public void ORMDelete(Object classeORM) throws Exception{
        String tableName = new String("");
        Class classe = null;
        Boolean continueLoop = true;
        String Condicao = null;
        Field[] campos = null;
        String nomeMethodGet = "";
        Method methodGet = null;

        if (classeORM.getClass().isAnnotationPresent(ORMTable.class)==false)
            throw new Exception("Classe não instancia a interface ORMTable");
        classe = classeORM.getClass();
        tableName = classeORM.getClass().getAnnotation( ORMTable.class ).TableName();
        // The concrete class is always scanned. Superclasses are scanned only while they carry
        // ORMTable and the key field or its getter is still missing.
        while (continueLoop)
        {
         campos = classe.getDeclaredFields();
            for (Field campo : campos) {
                if ((campo.isAnnotationPresent(ORMField.class))
                        && ((campo.getAnnotation(ORMField.class)).PrimaryKey()) ) {
                    Method[] metods = classe.getMethods();
                    // The getter is matched case-insensitively among the public methods, so a
                    // field "id" finds getId.
                    nomeMethodGet = "get" + campo.getName();
                    for (Method meth : metods) {
                        if (meth.getName().equalsIgnoreCase(nomeMethodGet)) {
                            methodGet = meth;
                            break;
                        }
                    }
                    Condicao = campo.getAnnotation(ORMField.class).FieldName() + " = ?";
                    break;
                }
            }
        classe = classe.getSuperclass();
        continueLoop = (classe.isAnnotationPresent(ORMTable.class) == true && (methodGet == null || Condicao==null  ));
        }


        if ((Condicao != null) && (methodGet != null)) {
            // The getter's result is cast to Integer and bound as text. For example, FieldName
            // "_id" with value -5 deletes with "_id = ?" and {"-5"}.
            Integer result = this.delete(tableName, Condicao, new String[]{String.valueOf((Integer) methodGet.invoke(classeORM))});
            if (result == this.dbConstante.getErroComando()) {
                throw new Exception(ultimoErro.Menssage);
            }
        }
        else
        {
            throw new Exception("Chave Primaria não encontrada para gerar o delete !");

        }

    }

    /**
     * Builds ContentValues from the annotated getters and then inserts or updates by primary key.
     * The object is kept in the SAVING state meanwhile and put back to BROWSING on both success
     * and failure.
     */
    public void ORMSave(Object classeORM) throws Exception {
        ContentValues cont = new ContentValues();
        Class classe=null;
        String Condicao="";
        Integer valorPrimaryKeyInteger = new Integer(0);
        Boolean inserir = false ;
        String tableName = new String("");
        // Backslash is not a pattern letter, so it is written literally between the parts.
        // ORMPopular parses with the same patterns, so saved values read back.
        SimpleDateFormat sdfData = new SimpleDateFormat( "yyyy\\MM\\dd");
        SimpleDateFormat sdfDataHora = new SimpleDateFormat( "yyyy\\MM\\dd HH:mm:ss");
        SimpleDateFormat sdfHora = new SimpleDateFormat( "HH:mm:ss");

        if (classeORM instanceof  BaseCadastro)
            ((BaseCadastro)classeORM).setState(BaseCadastro.BaseCadastroState.SAVING);

        try {


            if (classeORM.getClass().isAnnotationPresent(ORMTable.class) == false)
                throw new Exception("Classe não instancia a interface ORMTable");
            tableName = classeORM.getClass().getAnnotation(ORMTable.class).TableName();

            // The cache is per instance, and therefore per thread, and keyed by the concrete class
            // name. Fields are resolved through reflection only on the first save or render of
            // each class.
            HashMap<String, ORMCache> camposCache = this.ORMCacheSave.get(classeORM.getClass().getName());

            if (camposCache == null) {
                camposCache = new HashMap<String, ORMCache>();
                classe = classeORM.getClass();
                do {
                    Field[] campos = classe.getDeclaredFields();
                    for (Field campo : campos) {

                        if (campo.isAnnotationPresent(ORMField.class)) {
                            ORMField foi = campo.getAnnotation(ORMField.class);
                            // Virtual fields have no column, so they are left out of the cached
                            // getters and never written.
                            if (foi.VirtualField()) {
                                continue;
                            }
                            // getMethods on the class being scanned includes its inherited public
                            // methods, so a getter declared in a subclass or a superclass can both
                            // match.
                            Method[] metods = classe.getMethods();
                            String nomeMethodGet = "";
                            Method methodGet = null;
                            // Integer foreign keys and enums are read through a
                            // "get<field>INTEGER" accessor. For example, field "cliente" looks for
                            // a method named getclienteINTEGER, ignoring case.
                            if ((foi.Tipo() == ORMField.BaseDadosFieldTipo.INTEGER && foi.ForeignKey()) || (foi.Tipo() == ORMField.BaseDadosFieldTipo.ENUM)) {
                                nomeMethodGet = "get" + campo.getName() + "INTEGER";
                            } else {
                                nomeMethodGet = "get" + campo.getName();
                            }
                            for (Method meth : metods) {
                                if (meth.getName().equalsIgnoreCase(nomeMethodGet)) {
                                    methodGet = meth;
                                    break;
                                }
                            }
                            if (methodGet != null) {
                                ORMCache methodOrmCache = new ORMCache();
                                methodOrmCache.FieldName = campo.getName();
                                methodOrmCache.FieldORM = foi;
                                methodOrmCache.Method = methodGet;
                                // Keyed by Java field name, so a same-named field in a superclass,
                                // scanned later, replaces the subclass entry.
                                camposCache.put(campo.getName(), methodOrmCache);
                            } else {
                                // A field without a matching getter is only logged and is then
                                // missing from every saved row of that class.
                                Log.w("ORM", "Não foi encontrado o Methodo: " + nomeMethodGet);
                            }

                        }
                    }
                    classe = classe.getSuperclass();
                } while (classe.isAnnotationPresent(ORMTable.class) == true);

                this.ORMCacheSave.put(classeORM.getClass().getName(), camposCache);
            }
            else
                Log.d("ORMSave","Utilizando Cache :"+classeORM.getClass().getName());


            // HashMap order is unspecified. If a class marks more than one field as PrimaryKey,
            // whichever comes last decides inserir and Condicao.
            for (ORMCache campoCache : camposCache.values()) {
                switch (campoCache.FieldORM.Tipo()) {
                    case INTEGER:
                        Integer valorInteger = new Integer(0);
                        valorInteger = (Integer) campoCache.Method.invoke(classeORM);
                        // The key decides between insert and update. A null key counts as 0, and 0
                        // means "new": it receives a random negative id and is inserted.
                        if (campoCache.FieldORM.PrimaryKey()) {
                            if (valorInteger == null)
                                valorInteger = new Integer(0);

                            // A non-zero key is inserted when no row has it yet and updated
                            // otherwise.
                            if (valorInteger != 0)
                                inserir = !isExists(tableName, valorInteger);  // Verifica se o mesmo já existe
                            else {
                                inserir = true;
                                valorInteger = this.getRadomNegativeID(tableName);
                                //Insere na classe o Id do tipo negativo
                                Method[] metods = classeORM.getClass().getMethods();
                                for (Method meth : metods) {
                                    if (meth.getName().equalsIgnoreCase("set" + campoCache.FieldName)) {
                                        meth.invoke(classeORM, valorInteger);
                                    }
                                }
                            }
                            valorPrimaryKeyInteger = valorInteger;
                            Condicao = campoCache.FieldORM.FieldName() + " = ?";

                        }
                        // The key is also put among the values, so an update rewrites it with the
                        // same number.
                        cont.put(campoCache.FieldORM.FieldName(), valorInteger);
                        break;
                    case STRING:
                        String valorString = "";
                        valorString = (String) campoCache.Method.invoke(classeORM);

                        // Integration-code fields that are null or empty get a new UUID from
                        // FuncoesUteis. It is only placed in the row; the object's own field is
                        // not set.
                        if ((campoCache.FieldORM.CodigoIntegracao())
                                && ((valorString == null) || (valorString.isEmpty()))) {
                            valorString = FuncoesUteis.GetUUID();
                            Log.d("CODIGO_INTEGRACAO",valorString);

                        } else if (valorString != null) {
                            // Case-insensitive fields are trimmed and upper-cased with the default
                            // locale before truncation. With Tamanho 5, " abcdefg" is stored as
                            // "ABCDE".
                            if (!campoCache.FieldORM.CaseSensitive())
                                valorString = valorString.trim().toUpperCase();
                            if (valorString.length() > campoCache.FieldORM.Tamanho())
                                valorString = valorString.substring(0, campoCache.FieldORM.Tamanho());

                            // Illegal-character removal runs after truncation, so the stored text
                            // can end up shorter than Tamanho.
                            if (campoCache.FieldORM.RemoveCaracteresIlegais())
                                valorString = FuncoesUteis.RemoverCaracteresIlegais(valorString);
                        }
                        cont.put(campoCache.FieldORM.FieldName(), valorString);
                        break;
                    case FLOAT:
                        Float valorFloat = new Float(0);
                        // The getter's Float is stored as returned, so null becomes SQL NULL.
                        valorFloat = (Float) campoCache.Method.invoke(classeORM);
                        cont.put(campoCache.FieldORM.FieldName(), valorFloat);
                        break;
                    case SIMNAO_BOLLEAN:
                        Boolean valorBoolean1 = false;
                        valorBoolean1 = (Boolean) campoCache.Method.invoke(classeORM);
                        // A null flag is treated as false. The column then holds "S" or "N", which
                        // ORMPopular reads back case-insensitively.
                        if (valorBoolean1 == null)
                            valorBoolean1 = false;
                        if (valorBoolean1)
                            cont.put(campoCache.FieldORM.FieldName(), "S");
                        else
                            cont.put(campoCache.FieldORM.FieldName(), "N");
                        break;
                    case SIMNAO_D_ENUMERADO:
                        Boolean valorBoolean2 = false;
                        valorBoolean2 = (Boolean) campoCache.Method.invoke(classeORM);
                        if (valorBoolean2 == null)
                            valorBoolean2 = false;
                        // Stored as the enum ordinal rather than text. ORMPopular indexes
                        // SimNaoEnumerado.values() with it to read it back.
                        if (valorBoolean2)
                            cont.put(campoCache.FieldORM.FieldName(), ORMField.SimNaoEnumerado.SIM.ordinal());
                        else
                            cont.put(campoCache.FieldORM.FieldName(), ORMField.SimNaoEnumerado.NAO.ordinal());
                        break;
                    case ENUM:
                        Integer valorInteger2 = new Integer(0);
                        valorInteger2 = (Integer) campoCache.Method.invoke(classeORM);
                        cont.put(campoCache.FieldORM.FieldName(), valorInteger2);
                        break;
                    case DATE:
                        Date valorData = new Date();
                        valorData = (Date) campoCache.Method.invoke(classeORM);
                        // A null date or the epoch Date(0) becomes SQL NULL. Date(0) is also what
                        // ORMPopular sets when reading NULL, so empty dates survive a load/save
                        // cycle.
                        if ((valorData == null) || (valorData.compareTo(new Date(0)) == 0))
                            cont.put(campoCache.FieldORM.FieldName(), (byte[]) null);
                        else
                            cont.put(campoCache.FieldORM.FieldName(), sdfData.format(valorData));

                        break;
                    case DATETIME:
                        valorData = new Date();
                        valorData = (Date) campoCache.Method.invoke(classeORM);
                        if ((valorData == null) || (valorData.compareTo(new Date(0)) == 0))
                            cont.put(campoCache.FieldORM.FieldName(), (byte[]) null);
                        else
                            cont.put(campoCache.FieldORM.FieldName(), sdfDataHora.format(valorData));

                        break;
                    case TIME:
                        Time valorTime = new Time(0);
                        valorTime = (Time) campoCache.Method.invoke(classeORM);
                        // Time(0) plays the same "empty" role as the epoch date, in both
                        // directions.
                        if ((valorTime == null) || (valorTime.compareTo(new Time(0)) == 0)) {
                            cont.put(campoCache.FieldORM.FieldName(), (byte[]) null);
                        } else {
                            cont.put(campoCache.FieldORM.FieldName(), sdfHora.format(valorTime));
                        }
                        break;
                    default:
                        // Reached for any annotation type not handled above; the outer catch
                        // resets the state and rethrows.
                        throw new Exception("Tipo não instaciado no popular !");

                }
            }

            Integer retornoOperacao;
            // insert returns a long row id. It is narrowed to int so it can be compared with the
            // error code.
            if (inserir)
                retornoOperacao = (int)this.insert(tableName, cont);
            else
                retornoOperacao = this.update(tableName, cont, Condicao, new String[]{String.valueOf(valorPrimaryKeyInteger)});

            // Both insert and update return the error code only when they caught an SQLException,
            // and ultimoErro then holds its message and classification.
            if (retornoOperacao == this.dbConstante.getErroComando()) {
                throw new Exception("Erro:"+ String.valueOf(retornoOperacao)+"-"+ultimoErro.Menssage);
            }
            else if (classeORM  instanceof  BaseCadastro)
                ((BaseCadastro)classeORM).setState(BaseCadastro.BaseCadastroState.BROWSING);

        } catch (Exception ex) {
            if (classeORM  instanceof  BaseCadastro)
                ((BaseCadastro)classeORM).setState(BaseCadastro.BaseCadastroState.BROWSING);

            Log.e(CATEGORIA, "ORM : Erro ao Salvar Classe :" + cont.toString(), ex);
            throw ex;
        }
    }

    /**
     * Renders the mapped fields as text, each value followed by ";", without writing to the
     * database. Like ORMSave, a zero or null key still receives a random negative id that is
     * written back into the object.
     */
    public String ORMClassToString(Object classeORM, String inwhere) throws Exception{
        ContentValues cont = new ContentValues();
        Class classe;
        String Condicao;
        Boolean inserir = false;
        String tableName;
        SimpleDateFormat sdfData = new SimpleDateFormat( "yyyy\\MM\\dd");
        SimpleDateFormat sdfDataHora = new SimpleDateFormat( "yyyy\\MM\\dd HH:mm:ss");
        SimpleDateFormat sdfHora = new SimpleDateFormat( "HH:mm:ss");

        if (classeORM instanceof  BaseCadastro)
            ((BaseCadastro)classeORM).setState(BaseCadastro.BaseCadastroState.SAVING);

        try {

            if (classeORM.getClass().isAnnotationPresent(ORMTable.class) == false)
                throw new Exception("Classe não instancia a interface ORMTable");
            tableName = classeORM.getClass().getAnnotation(ORMTable.class).TableName();

            // Shares ORMCacheSave with ORMSave, so the getter cache built by either method is
            // reused by the other.
            HashMap<String, ORMCache> camposCache = this.ORMCacheSave.get(classeORM.getClass().getName());
            if (camposCache != null)
                Log.d("ORMSave","Utilizando Cache :"+classeORM.getClass().getName());
            else {
                camposCache = new HashMap<String, ORMCache>();
                classe = classeORM.getClass();
                do {
                    Field[] campos = classe.getDeclaredFields();
                    for (Field campo : campos) {

                        if (campo.isAnnotationPresent(ORMField.class)) {
                            ORMField foi = campo.getAnnotation(ORMField.class);
                            if (foi.VirtualField()) {
                                continue;
                            }
                            Method[] metods = classe.getMethods();
                            String nomeMethodGet = "";
                            Method methodGet = null;
                            if ((foi.Tipo() == ORMField.BaseDadosFieldTipo.INTEGER && foi.ForeignKey()) || (foi.Tipo() == ORMField.BaseDadosFieldTipo.ENUM))
                                nomeMethodGet = "get" + campo.getName() + "INTEGER";
                            else
                                nomeMethodGet = "get" + campo.getName();

                            for (Method meth : metods) {
                                if (meth.getName().equalsIgnoreCase(nomeMethodGet)) {
                                    methodGet = meth;
                                    break;
                                }
                            }
                            if (methodGet != null) {
                                ORMCache methodOrmCache = new ORMCache();
                                methodOrmCache.FieldName = campo.getName();
                                methodOrmCache.FieldORM = foi;
                                methodOrmCache.Method = methodGet;
                                camposCache.put(campo.getName(), methodOrmCache);
                            } else
                                Log.w("ORM", "Não foi encontrado o Methodo: " + nomeMethodGet);
                        }
                    }
                    classe = classe.getSuperclass();
                } while (classe.isAnnotationPresent(ORMTable.class) == true);

                this.ORMCacheSave.put(classeORM.getClass().getName(), camposCache);

            }

            for (ORMCache campoCache : camposCache.values()) {
                switch (campoCache.FieldORM.Tipo()) {
                    case INTEGER:
                        Integer valorInteger = new Integer(0);
                        valorInteger = (Integer)campoCache.Method.invoke(classeORM);
                        if (campoCache.FieldORM.PrimaryKey()) {
                            if (valorInteger == null)
                                valorInteger = new Integer(0);

                            // The existence query runs even though nothing is inserted here;
                            // inserir only affects the flag, not the output.
                            if (valorInteger != 0)
                                inserir =  !(isExists(tableName, valorInteger));  // Verifica se o mesmo já existe
                            else {
                                inserir = true;
                                valorInteger = this.getRadomNegativeID(tableName);
                                //Insere na classe o Id do tipo negativo
                                Method[] metods = classeORM.getClass().getMethods();
                                for (Method meth : metods) {
                                    if (meth.getName().equalsIgnoreCase("set" + campoCache.FieldName))
                                        meth.invoke(classeORM, valorInteger);
                                }
                            }

                            Condicao = campoCache.FieldORM.FieldName() + " = ?";

                        }
                        // Concatenation turns each value into text with a trailing ";". For
                        // example 15 becomes "15;", and a null Integer becomes "null;".
                        cont.put(campoCache.FieldORM.FieldName(), valorInteger+";");
                        break;
                    case STRING:
                        String valorString = "";
                        valorString = (String)campoCache.Method.invoke(classeORM);

                        if ((campoCache.FieldORM.CodigoIntegracao())
                                && ((valorString == null) || (valorString.isEmpty()))) {
                            valorString = FuncoesUteis.GetUUID();
                            Log.d("CODIGO_INTEGRACAO", valorString);

                        } else if (valorString != null) {
                            if (!campoCache.FieldORM.CaseSensitive())
                                valorString = valorString.trim().toUpperCase(new Locale("pt", "BR"));
                            if (valorString.length() > campoCache.FieldORM.Tamanho())
                                valorString = valorString.substring(0, campoCache.FieldORM.Tamanho());
                            valorString = FuncoesUteis.RemoverCaracteresIlegais(valorString);
                        }
                        cont.put(campoCache.FieldORM.FieldName(), valorString+";");
                        break;
                    case FLOAT:
                        Float valorFloat = new Float(0);
                        valorFloat = (Float)campoCache.Method.invoke(classeORM);
                        cont.put(campoCache.FieldORM.FieldName(), valorFloat+";");
                        break;
                    case SIMNAO_BOLLEAN:
                        Boolean valorBoolean1 = false;
                        valorBoolean1 = (Boolean)campoCache.Method.invoke(classeORM);
                        if (valorBoolean1 == null)
                            valorBoolean1 = false;
                        if (valorBoolean1)
                            cont.put(campoCache.FieldORM.FieldName(), "S;");
                        else
                            cont.put(campoCache.FieldORM.FieldName(), "N;");
                        break;
                    case SIMNAO_D_ENUMERADO:
                        Boolean valorBoolean2 = false;
                        valorBoolean2 = (Boolean)campoCache.Method.invoke(classeORM);
                        if (valorBoolean2 == null)
                            valorBoolean2 = false;
                        if (valorBoolean2)
                            cont.put(campoCache.FieldORM.FieldName(), ORMField.SimNaoEnumerado.SIM.ordinal()+";");
                        else
                            cont.put(campoCache.FieldORM.FieldName(), ORMField.SimNaoEnumerado.NAO.ordinal()+";");
                        break;
                    case ENUM:
                        Integer valorInteger2 = new Integer(0);
                        valorInteger2 = (Integer)campoCache.Method.invoke(classeORM);
                        cont.put(campoCache.FieldORM.FieldName(), valorInteger2+";");
                        break;
                    case DATE:
                        Date valorData = new Date();
                        valorData = (Date)campoCache.Method.invoke(classeORM);
                        if ((valorData==null) || (valorData.compareTo(new Date(0))==0) )
                            cont.put( campoCache.FieldORM.FieldName(), (byte[])null+";");
                        else
                            cont.put( campoCache.FieldORM.FieldName(), sdfData.format(valorData)+";");
                        break;
                    case DATETIME:
                        valorData = new Date();
                        valorData = (Date)campoCache.Method.invoke(classeORM);
                        if ((valorData==null) || (valorData.compareTo(new Date(0))==0) )
                            cont.put( campoCache.FieldORM.FieldName(), (byte[])null+";");
                        else
                            cont.put( campoCache.FieldORM.FieldName(), sdfDataHora.format(valorData)+";");
                        break;
                    case TIME:
                        Time valorTime = new Time(0);
                        valorTime = (Time)campoCache.Method.invoke(classeORM);
                        if ((valorTime==null) || (valorTime.compareTo(new Time(0))==0) )
                            cont.put( campoCache.FieldORM.FieldName(), (byte[])null+";");
                        else
                            cont.put( campoCache.FieldORM.FieldName(), sdfHora.format(valorTime)+";");
                        break;
                    default:
                        throw new Exception("Tipo não instaciado no popular !");

                }
            }

            if (classeORM  instanceof  BaseCadastro)
                ((BaseCadastro)classeORM).setState(BaseCadastro.BaseCadastroState.BROWSING);

            // The result is ContentValues.toString over the column → "value;" pairs, in the map's
            // own order.
            return cont.toString();
        }
        catch (Exception ex) {
            if (classeORM  instanceof  BaseCadastro)
                ((BaseCadastro)classeORM).setState(BaseCadastro.BaseCadastroState.BROWSING);
            Log.e(CATEGORIA, "ORM : Erro ao Salvar Classe :" + cont.toString(), ex);
            throw ex;
        }
    }

    /**
     * Finds the first PrimaryKey field up the annotated chain and loads by "FieldName = id". For
     * example "_id = 7". A null id produces "= null", which matches no row, so the object is
     * filled with empty values.
     */
    public Boolean ORMPopular(Integer id, Object object) throws Exception{
        Class classe ;
        Field[] campos ;
        if (object.getClass().isAnnotationPresent(ORMTable.class) == false)
            throw new Exception("Classe não instancia a interface ORMTable");

        classe = object.getClass();
        do {
                campos = classe.getDeclaredFields();
             for (Field campo : campos) {

                if (campo.isAnnotationPresent(ORMField.class)
                        && ((campo.getAnnotation(ORMField.class)).PrimaryKey())) {
                    // The id is concatenated rather than bound, which is fine for an Integer but
                    // yields the literal text "null" for a null id.
                    return ORMPopular(campo.getAnnotation(ORMField.class).FieldName() + " = " + id, object);
                }
            }
            //saltando para a proxima classe
            classe = classe.getSuperclass();
        }while (classe.isAnnotationPresent(ORMTable.class) == true)  ;
        // Reached only when no annotated class in the chain marks a PrimaryKey field.
        throw new Exception("Primary Key não Encontrada!");

    }

    /**
     * Builds the load query from the class's SQLConsulta, or from "Select * from table" when that
     * is blank, and appends the caller's condition.
     */
    public boolean ORMPopular(String Condicao, Object object) throws Exception{
        String tableName = new String("");
        if (object.getClass().isAnnotationPresent(ORMTable.class)==false)
            throw new Exception("Classe não instancia a interface ORMTable");
        tableName = object.getClass().getAnnotation( ORMTable.class ).TableName();
        String Consulta = object.getClass().getAnnotation( ORMTable.class ).SQLConsulta();
        // With SQLConsulta "select * from v" and Condicao "_id = 7" the query becomes "select *
        // from v Where _id = 7". If the query already has a where, the condition is appended as "
        // and (_id = 7)".
        if (Consulta.trim().equalsIgnoreCase(""))
            Consulta =  new String("Select * from "+tableName+" Where "+Condicao);
        else
            if (!Consulta.toLowerCase().contains("where"))
               Consulta = Consulta + " Where "+Condicao;
            else
               Consulta = Consulta + " and ("+Condicao+")";

        return ORMPopular(Consulta, null, object);

    }

    public void ORMPopular(TJSONObject jsonObject, Object object) throws Exception {

        // Both arrays are sized from the pair count, and the two loops walk values() in the same
        // order, so each name lines up with its value by index.
        final String[] columnNames = new String[jsonObject.values().size()];
        final Object[] rowValues= new Object[jsonObject.values().size()];
        int index=0,index2 = 0;

        for (Iterator j = jsonObject.values().iterator(); j.hasNext();) {
            TJSONPair pair = (TJSONPair)j.next();
            columnNames[index] = pair.name.toLowerCase();
            // The JSON "id" key is renamed to "_id" so it matches the local primary-key column.
            // All names are lower-cased.
            if (columnNames[index].equals("id".toLowerCase())) {
                columnNames[index]="_id";
            }
            index++;
        }

        for (Iterator j = jsonObject.values().iterator(); j.hasNext();)
        {
            TJSONPair pair = (TJSONPair)j.next();
            if (pair.value instanceof TJSONNumber)
            {   try {
                    // Numbers keep their value: the cursor's getInt gives INTEGER fields the whole
                    // number and getFloat gives FLOAT fields the decimals. If reading it throws, the
                    // TJSONNumber object itself is kept.
                    rowValues[index2] = ((TJSONNumber) pair.value).getValue();
                }
                catch (Exception ex)
                {
                    rowValues[index2] = pair.value;
                }
            }
            else  if (pair.value instanceof TJSONNull)
            {
                try {
                    rowValues[index2] = null;
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                // Strings and other JSON values are stored as the JSON objects themselves; what
                // the mapper then reads from them is whatever the cursor's conversion of those
                // objects yields.
                rowValues[index2] = pair.value;
            }
            index2++;

        }
        // A one-row in-memory cursor lets the JSON object go through the same cursor-based mapping
        // as a database row.
        final MatrixCursor   cursor = new MatrixCursor(columnNames,1);
        cursor.addRow(rowValues);

        // ORMPopular(Cursor, Object) closes this cursor when it finishes without error.
        ORMPopular(cursor, object);

    }

    /**
     * Returns whether the query found a row. The object is populated either way, with empty values
     * when there is none, and the whole read runs inside one transaction level.
     */
    public boolean ORMPopular(String sql, String[] argumentos, Object object) throws Exception {

        boolean retorno = false;
        Cursor cursor = null;
        StartTransaction();
        try {
            cursor = select(sql, argumentos);

            // select(sql, args) already returns null for an empty result, so the moveToFirst here
            // only repositions the cursor on the first row.
            if ((cursor != null) && (cursor.moveToFirst()))
                retorno = true;
            else
                retorno = false;

            // Runs even for a null cursor so the object still receives defaults. This call also
            // closes a non-null cursor, before the close just below.
            ORMPopular(cursor, object);
            if (cursor!=null)
                cursor.close();

            CommitTransaction();
        }
        catch (Exception ex) {
            if (cursor != null)
                cursor.close();
            RollbackTransaction();
            throw ex;
        }

        return retorno;

    }

    /**
     * Copies the cursor's first row into the object's annotated setters. It sets the LOADING state
     * while working and always restores BROWSING in the finally. Only the first row is used.
     */
    public void ORMPopular(Cursor cursor, Object object) throws Exception
    {
        Class classe=null;
        SimpleDateFormat sdfData = new SimpleDateFormat( "yyyy\\MM\\dd");
        SimpleDateFormat sdfDataHora = new SimpleDateFormat( "yyyy\\MM\\dd HH:mm:ss");
        SimpleDateFormat sdfHora = new SimpleDateFormat( "HH:mm:ss");
        boolean VazioSetObrigatorio = false;

        // Sem registro: preenche a classe com valores vazios
        VazioSetObrigatorio =  ((cursor==null || !(cursor.moveToFirst())));

        if (object  instanceof  BaseCadastro)
            ((BaseCadastro)object).setState(BaseCadastro.BaseCadastroState.LOADING);
        try {

            if (object.getClass().isAnnotationPresent(ORMTable.class)==false)
                throw new Exception("Classe não instancia a interface ORMTable");

            HashMap<String,ORMCache> camposCache = this.ORMCachePopular.get(object.getClass().getName());

            if (camposCache == null) {
                camposCache = new HashMap<String, ORMCache>();

                classe = object.getClass();
                do {
                     Field[] campos = classe.getDeclaredFields();
                        for (Field campo : campos) {
                            // Unlike the save path, virtual fields are not skipped here, so each
                            // of them also needs a column of its FieldName in the cursor or the
                            // load throws.
                            if (campo.isAnnotationPresent(ORMField.class)) {
                                ORMField foi = campo.getAnnotation(ORMField.class);
                                Method[] metods = classe.getMethods();
                                String nomeMethodSet = "";
                                Method methodSet = null;
                                // Integer foreign keys and enums are written through
                                // "set<field>INTEGER", mirroring the getter naming used by
                                // ORMSave.
                                if ((foi.Tipo() == ORMField.BaseDadosFieldTipo.INTEGER && foi.ForeignKey()) || (foi.Tipo() == ORMField.BaseDadosFieldTipo.ENUM))
                                    nomeMethodSet = "set" + campo.getName() + "INTEGER";
                                else
                                    nomeMethodSet = "set" + campo.getName();

                                for (Method meth : metods) {
                                    if (meth.getName().equalsIgnoreCase(nomeMethodSet)) {
                                        methodSet = meth;
                                        break;
                                    }
                                }
                                // Método encontrado
                                if (methodSet != null) {
                                    ORMCache methodOrmCache = new ORMCache();
                                    methodOrmCache.FieldName = campo.getName();
                                    methodOrmCache.FieldORM = foi;
                                    methodOrmCache.Method = methodSet;
                                    camposCache.put(campo.getName(), methodOrmCache);
                                } else {
                                    Log.w("ORM", "Não foi encontrado o Methodo: " + nomeMethodSet);
                                }
                            }
                        }
                    //saltando para a proxima classe
                    classe = classe.getSuperclass();
                } while (classe.isAnnotationPresent(ORMTable.class) == true);

                this.ORMCachePopular.put(object.getClass().getName(), camposCache);
            }
            else
                Log.d("ORMPopular","Utilizando Chache :"+object.getClass().getName());


            // Stops at the first failing field, so setters invoked before it have already changed
            // the object.
            for (ORMCache campoCache  : camposCache.values()) {
                try {

                    switch (campoCache.FieldORM.Tipo()) {
                        case INTEGER:
                            Integer valorInt = new Integer(0);
                            if (!VazioSetObrigatorio)
                            valorInt = cursor.getInt(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName()));
                            campoCache.Method.invoke(object, valorInt);
                            break;
                        case FLOAT:
                            Float valorFloat = new Float(0);
                            if (!VazioSetObrigatorio)
                            valorFloat = cursor.getFloat(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName()));
                            campoCache.Method.invoke(object, valorFloat);
                            break;
                        case STRING:
                            String valorSTR = "";
                            if (!VazioSetObrigatorio)
                            valorSTR = cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName()));
                            else
                            valorSTR = "";
                            campoCache.Method.invoke(object, valorSTR);
                            break;
                        case SIMNAO_BOLLEAN:
                            Boolean valorBoolean = false;
                            if (!VazioSetObrigatorio)
                            valorBoolean = cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName())).equalsIgnoreCase("S")? true:false;
                            campoCache.Method.invoke(object, valorBoolean);
                            break;
                        case SIMNAO_D_ENUMERADO:
                            Boolean valorBoolean2 = false;
                            if (!VazioSetObrigatorio)
                            valorBoolean2 = (ORMField.SimNaoEnumerado.values()[cursor.getInt(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName()))].ordinal() == ORMField.SimNaoEnumerado.SIM.ordinal());
                            campoCache.Method.invoke(object,  valorBoolean2 );
                            break;
                        case ENUM:
                            Integer valorENUM = new Integer(0);
                            if (!VazioSetObrigatorio)
                            valorENUM =  cursor.getInt(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName()));

                            campoCache.Method.invoke(object,  valorENUM);
                            break;
                        case DATE:
                            Date valorDATE = new Date();
                            if (!VazioSetObrigatorio) {
                                // NULL maps to Date(0), the same marker ORMSave turns back into
                                // NULL. Text that does not match the backslash pattern makes parse
                                // throw.
                                if (cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName())) != null)
                                    valorDATE = sdfData.parse(cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName())));
                                else
                                    valorDATE = new Date(0);

                            }
                            else
                                valorDATE = new Date(0);

                            campoCache.Method.invoke(object,  valorDATE);
                            break;
                        case DATETIME:
                            Date valorDataHora = new Date();
                            if (!VazioSetObrigatorio) {
                                if (cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName())) != null) {
                                    valorDataHora = sdfDataHora.parse(cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName())));
                                } else
                                    valorDataHora = new Date(0);
                            } else
                                valorDataHora = new Date(0);

                                campoCache.Method.invoke(object, valorDataHora);
                            break;
                        case TIME:
                            Time valorHora = new Time(0);
                            if (!VazioSetObrigatorio) {
                                if (cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName())) != null) {
                                    // The time text is parsed onto the epoch day in the default
                                    // time zone, and its milliseconds become the Time value.
                                    valorHora = new Time(sdfHora.parse(cursor.getString(cursor.getColumnIndexOrThrow(campoCache.FieldORM.FieldName()))).getTime());
                                } else
                                    valorHora = new Time(0);
                            }
                            else
                                valorHora = new Time(0);

                                campoCache.Method.invoke(object, valorHora);
                            break;
                        default:
                            throw new Exception("Tipo não instaciado no popular !");

                    }
                }
                catch (Exception ex)
                {
                    // Prefixes the failing column's annotation name, for example
                    // "valor-<message>", so the caller can see which field broke.
                    throw new Exception(campoCache.FieldORM.FieldName()+"-"+FuncoesUteis.getExceptionMessage(ex));
                }
            }

            // Closes the caller's cursor on success, so it must not be used after this call. On
            // failure it is left for the caller to close.
            if (cursor != null)
                cursor.close();

        }
        catch (Exception ex) {
            Log.e(CATEGORIA, "Erro ao popular Classe", ex);
            throw ex;
        }
        finally {
            if (object  instanceof  BaseCadastro)
                ((BaseCadastro)object).setState(BaseCadastro.BaseCadastroState.BROWSING);
        }

    }

    /**
     * Walks the annotated chain for the first PrimaryKey field that has a "get" + name method and
     * returns its value cast to Integer. It returns null when none is found and, unlike ORMSave,
     * ignores the INTEGER suffix naming.
     */
    public Integer getOrmPrimaryKey(Object classe) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        Class classeBase = classe.getClass();
        do  {
        Field[] campos= classeBase.getDeclaredFields();
        for(Field campo : campos) {
            if (campo.isAnnotationPresent(ORMField.class)
                    && ((campo.getAnnotation(ORMField.class)).PrimaryKey())){
                    String nomeMethodGet = "";
                    Method methodGet = null;
                    nomeMethodGet = "get"+campo.getName();
                    for (Method meth : classeBase.getMethods()){
                        if (meth.getName().equalsIgnoreCase(nomeMethodGet)) {
                            methodGet = meth;
                            break;
                        }
                    }
                    if (methodGet != null)
                        return (Integer)methodGet.invoke(classe);
            }
        }
        classeBase = classeBase.getSuperclass();
        }while (classeBase.isAnnotationPresent(ORMTable.class)==true);
        return null;

    }

    /**
     * Writes valor through the first PrimaryKey field's plain "set" + name method. It returns
     * false when no such field and setter exist in the annotated chain.
     */
    public boolean setOrmPrimaryKey(Object classe, Integer valor) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        Class classeBase = classe.getClass();
        do  {
            Field[] campos= classeBase.getDeclaredFields();
            for(Field campo : campos) {
                if (campo.isAnnotationPresent(ORMField.class)
                        && ((campo.getAnnotation(ORMField.class)).PrimaryKey())){
                    String nomeMethodSet = "";
                    Method methodSet = null;
                    nomeMethodSet = "set"+campo.getName();
                    for (Method meth : classeBase.getMethods()){
                        if (meth.getName().equalsIgnoreCase(nomeMethodSet)) {
                            methodSet = meth;
                            break;
                        }
                    }
                    if (methodSet != null) {
                       methodSet.invoke(classe, valor);
                        return true;
                    }
                }
            }
            classeBase = classeBase.getSuperclass();
        }while (classeBase.isAnnotationPresent(ORMTable.class)==true);
        return false;
    }

    /**
     * Returns the live record, not a snapshot, so a later failure on this instance changes what a
     * holder of this reference sees.
     */
    public BaseDadosUltimoErro getUltimoErro() {
        return ultimoErro;
    }

    /**
     * The sentinel every write method returns on failure. It is also excluded from the random
     * negative ids.
     */
    public int getCodigoErro() {
        return dbConstante.getErroComando();
    }

    public Boolean getReplicacao() {
        return Replicacao;
    }
    /**
     * Applies to this thread's instance only. It changes the log value that following writes and
     * log-table deletes stamp.
     */
    public void setReplicacao(Boolean replicacao) {
        Replicacao = replicacao;
    }

    /**
     * Unregisters only the calling thread's instance for that name, where null means mBase. It
     * then ends any open transaction without success, which rolls it back, and closes the handle.
     * Instances registered by other threads stay in the map, and the Transaction counter is left
     * as it was.
     */
    public void beforeDeleteDb(String NomeBanco) {
        synchronized (BaseDados.class) {
            Instance.remove(getNameBasebyThread(NomeBanco));
        }
        if (db ==null)
            return;
        if (db.inTransaction())
              db.endTransaction();
        if (db.isOpen())
            db.close();


    }

    /**
     * Value stamped into the "log" column while replication is on.
     */
    protected final int LogEnabled=1;

    protected final int LogDisabled=0;
    /**
     * Per instance and true by default, so every log-table write is stamped with LogEnabled until
     * setReplicacao changes it.
     */
    protected Boolean Replicacao=true;
    /**
     * Records the failure and, for constraint errors on writes that passed a table and values,
     * tries to tell a duplicate primary key from a missing foreign key. It runs inside the
     * caller's catch, before the finally rollback, so its lookups see the uncommitted state.
     */
    protected void setUltimoErro(String Menssage,BaseDadosOperacaoTipo Operacao,String Tabela,ContentValues Valores)
    {

            ultimoErro.Menssage  = Menssage;
            ultimoErro.Operacao = Operacao;
            ultimoErro.Tipo = BaseDadosErroTipo.GERAL;

            /*Verifica o tipo de erro de constraint*/
            ultimoErro.ForeignKeyErro =null;
            // Classification happens only for messages containing these SQLite texts (checked in
            // lower case) and only when the caller supplied both table and values, that is, on
            // insert and update.
            if (((Menssage.toLowerCase().contains("primary key must be unique")) || (Menssage.toLowerCase().contains("constraint failed")))
                 &&  ((Tabela!=null) && (Valores != null)))
            {
                /* Verifica se a chave primaria ja existe */
                if (Valores.containsKey("_id")) {
                    String resultado = null;
                    try {
                        // The lookup goes through select. If that select fails it calls this
                        // method again, with no table, and overwrites Menssage with the lookup's
                        // own error.
                        resultado = getLoockup(Valores.getAsString("_id"),Tabela,"_id","_id",null);
                    } catch (Exception e) {
                        Log.e("[BaseDados]","[setUltimoErro]",e);
                    }
                    // A row with the same _id counts as a duplicate key only for INSERT. On UPDATE
                    // the type stays GERAL unless a foreign key check below matches.
                    if  ((Operacao == BaseDadosOperacaoTipo.INSERT) && (resultado != null)) {
                        ultimoErro.Tipo = BaseDadosErroTipo.PRIMARYKEY_JAEXITE;
                    }
                }

              if (ultimoErro.Tipo != BaseDadosErroTipo.PRIMARYKEY_JAEXITE)
              {
                // Checks each declared foreign key whose column has a non-null value. For example,
                // a value of 42 for cliente, referencing clientes.id, with no matching row, sets
                // FOREIGNKEY_NAOEXITE and stores that entry.
                for (BaseDadosForeignKeyList objForeignKeyTmp : ForeignKey(Tabela)) {
                    if ((Valores.containsKey(objForeignKeyTmp.FieldKey)) && (Valores.get(objForeignKeyTmp.FieldKey) != null)) {
                        String resultado = null;
                        try {
                            resultado = getLoockup(Valores.getAsString(objForeignKeyTmp.FieldKey), objForeignKeyTmp.ForeignTable,objForeignKeyTmp.ForeignKey,objForeignKeyTmp.ForeignKey,null);
                        } catch (Exception e) {
                            Log.e("[BaseDados]", "[setUltimoErro]", e);
                        }
                        // A failed lookup also leaves resultado null, so it too is reported as a
                        // missing foreign key. The first such key stops the scan.
                        if ((resultado == null)) {
                            ultimoErro.Tipo = BaseDadosErroTipo.FOREIGNKEY_NAOEXITE;
                            ultimoErro.ForeignKeyErro = objForeignKeyTmp;

                            break;
                        }
                    }
                }
              }
            }
    }


}
