/*
 * Runs a searchable lookup dialog over the local database. The caller supplies query settings and
 * search options; the user picks an option, types a value and searches. Tapping a row sends the
 * chosen column value and the sender view's id to a callback. A single shared instance holds the
 * dialog, settings, cursor and callback in fields, so a second Show for the same activity while
 * its dialog is visible is ignored. Show builds the dialog and wires its listeners, Consulta
 * builds the filter, runs the query and binds the results, and the dismiss listener closes the
 * cursor.
 */
package futura.android.consulta.dinamica.br;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.BaseDadosUtil;
import futura.android.basedados.br.BaseDadosUtil.FiltroIntegerTipo;
import futura.android.basedados.br.BaseDadosUtil.FiltroStringTipo;
import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.ViewBinderZebrado;
import futura.android.util.br.customizacoes.CnpfCpfEditText;

@SuppressLint("DefaultLocale")
public class DinamicaConsultaView {

	/**
	 * Receives the selected row's result column, as a String for TEXTO or an Integer for INTEIRO,
	 * together with the id stored from the view passed to Show.
	 */
	public interface DinamicaConsultaResult {
		void OnResult(Object Value, Integer pId);
	}

	/**
	 * Created on the first getInstance call and reused afterwards; every field below belongs to
	 * whichever lookup was opened last.
	 */
	private static DinamicaConsultaView Instance;
	private Dialog Consulta = null;
	private ConsultaParametro ConsultaParametros = null;
	private Cursor ConsultaCursor = null;
	private DinamicaConsultaResult ConsultaResult = null;
	/**
	 * Set only when Show receives a non-null view; otherwise it keeps the id from the previous
	 * call.
	 */
	private Integer ConsultaSenderID = null;

	public static DinamicaConsultaView getInstance(){
		if (Instance == null){
			Instance = new DinamicaConsultaView();
		}
		return Instance;
	}

	public void Show(View pView, Activity pActivity, ConsultaParametro pParametros, ConsultaFiltro[] pFiltros, DinamicaConsultaResult pResult){
		Show(pView, pActivity, pParametros, pFiltros, pResult, null);
	}
	
	/**
	 * A non-null pValorInicial opens the dialog on the quick search option with that text filled
	 * in and searched immediately.
	 */
	public void Show(View pView, Activity pActivity, ConsultaParametro pParametros, ConsultaFiltro[] pFiltros, DinamicaConsultaResult pResult, String pValorInicial){
		if (isShowing(pActivity)){
			return;
		}

		// While true, the quick search and TEXTO branch of the selection listener keeps the typed
		// text even when an initial value was given. The first selection event sets it back to
		// false.
		mInicialization = true;
		
		// The dialog uses the app's current theme, and its owner activity is what isShowing
		// compares against.
		Consulta = new Dialog(pActivity, MobileApp.getInstance().getThemes());
        Consulta.setOwnerActivity(pActivity);

		// One slot more than the caller's options: index 0 holds the generated quick search, so
		// caller option i lands at i + 1.
		ConsultaFiltro[] Filtros = new ConsultaFiltro[pFiltros.length + 1];
		
		ConsultaParametros = pParametros;
		ConsultaResult = pResult;
		if (pView != null){
			ConsultaSenderID = pView.getId();
		}
		Consulta.setContentView(R.layout.dinamica_consulta);

		// Quick search merges every TEXTO, INTEIRO and CNPJ_CPF option into one condition through
		// BaseDadosUtil.SetFiltro. In it, ? stands for the typed text and $ for its number, and
		// Consulta substitutes both. Caller options of type CONSULTA_RAPIDA add nothing.
		ConsultaFiltro PesquisaRapida = new ConsultaFiltro(pActivity.getString(R.string.consulta), "", ConsultaFiltro.FiltroTipo.CONSULTA_RAPIDA);
		for (int i = 0; i < pFiltros.length; i++) {
			switch (pFiltros[i].Tipo) {
			case TEXTO:
				PesquisaRapida.FIltroNomeSQL = BaseDadosUtil.SetFiltro(pFiltros[i].FIltroNomeSQL + " like '%?%' ", PesquisaRapida.FIltroNomeSQL, true);
				break;
			case INTEIRO:
				// Integer columns are compared as text, so a typed 42 matches a stored 42 through
				// '42'.
				PesquisaRapida.FIltroNomeSQL = BaseDadosUtil.SetFiltro("cast ( " + pFiltros[i].FIltroNomeSQL + " as varchar) = '?' ", PesquisaRapida.FIltroNomeSQL, true);
				break;
			case CNPJ_CPF:
				PesquisaRapida.FIltroNomeSQL = BaseDadosUtil.SetFiltro("cast ( " + pFiltros[i].FIltroNomeSQL + " as varchar) = '?' ", PesquisaRapida.FIltroNomeSQL, true);
				// CNPJ/CPF columns also match by prefix once dots, slashes and hyphens are
				// stripped; a stored 1.234-5 becomes 12345, which a number 123 matches through
				// like '123%'.
				PesquisaRapida.FIltroNomeSQL = BaseDadosUtil.SetFiltro("(replace(replace(replace(" + pFiltros[i].FIltroNomeSQL + ",'.',''),'/',''),'-','') like '$%' ) ", PesquisaRapida.FIltroNomeSQL, true);
				break;
			default:
				break;
			}
		}
		
		Filtros[0] = PesquisaRapida;
		
		for (int i = 0; i < pFiltros.length; i++) {
			Filtros[i+1] = pFiltros[i];
		}
		
	    TextView pTitulo = (TextView) Consulta.findViewById(R.id.ConsultaDinamica_tvTitulo);
	    pTitulo.setText(ConsultaParametros.Titulo);
	    
		Spinner pTipo = (Spinner) Consulta.findViewById(R.id.ConsultaDinamica_spTipo);
		
		// ArrayAdapter labels each entry with toString, which returns FiltroNome.
		ArrayAdapter<ConsultaFiltro> adapter = new ArrayAdapter<>(pActivity, android.R.layout.simple_spinner_item, Filtros);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pTipo.setAdapter(adapter);
		// Capturar a seleção de um item do Spinner
	    pTipo.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> pAdapter, View pView, int pPosicao, long pId) {
	        	ConsultaFiltro Selecionado = (ConsultaFiltro) ((Spinner) Consulta.findViewById(R.id.ConsultaDinamica_spTipo)).getSelectedItem();
	        	EditText pPesquisa;
	        	CnpfCpfEditText pPesquisaCnpj;
	        	switch (Selecionado.Tipo) {
				case CONSULTA_RAPIDA:
				case TEXTO:
					pPesquisaCnpj = (CnpfCpfEditText) Consulta.findViewById(R.id.ConsultaDinamica_edCnpjCPF);
					pPesquisaCnpj.setVisibility(View.GONE);
					pPesquisa = (EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta);
					pPesquisa.setVisibility(View.VISIBLE);
                    // On later selections the text is cleared only when the dialog was opened with
                    // an initial value; otherwise typed text carries over between text options.
                    if (!mInicialization && pValorInicial != null){
                        pPesquisa.setText("");
                    }
					pPesquisa.setInputType(InputType.TYPE_CLASS_TEXT);
					pPesquisa.requestFocus();
					InputMethodManager imm = (InputMethodManager)Consulta.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(pPesquisa, 0);
					break;
				case INTEIRO:
					pPesquisaCnpj = (CnpfCpfEditText) Consulta.findViewById(R.id.ConsultaDinamica_edCnpjCPF);
					pPesquisaCnpj.setVisibility(View.GONE);
					pPesquisa = (EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta);
					pPesquisa.setVisibility(View.VISIBLE);
					// Number and CNPJ/CPF options always start with an empty field.
					pPesquisa.setText("");
					pPesquisa.setInputType(InputType.TYPE_CLASS_NUMBER);
					pPesquisa.requestFocus();
					imm = (InputMethodManager)Consulta.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(pPesquisa, 0);
					break;
				case CNPJ_CPF:
					pPesquisa = (EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta);
					pPesquisa.setVisibility(View.GONE);
					pPesquisaCnpj = (CnpfCpfEditText) Consulta.findViewById(R.id.ConsultaDinamica_edCnpjCPF);		
					pPesquisaCnpj.setVisibility(View.VISIBLE);
					pPesquisaCnpj.setText("");
					pPesquisaCnpj.requestFocus();
					imm = (InputMethodManager)Consulta.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(pPesquisaCnpj, 0);
					break;
				default:
					break;
				}

                if (mInicialization){
                    mInicialization = false;
                }
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> pAdapter) {
	        	
	        }
	    });

		try {
			// With an initial value, the quick search at index 0 is chosen so that value runs
			// against every option; otherwise the position saved for these settings is restored.
			// An exception from the preference read is only printed, and the spinner keeps its
			// first entry.
			pTipo.setSelection(pValorInicial == null ? ConsultaParametros.getLastFilter() : 0);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	    
		Button pBtnCancelar = (Button) Consulta.findViewById(R.id.ConsultaDinamica_btnCancelar);
		pBtnCancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Consulta.dismiss();
			}
		});
		
		Button pBtnConsultar = (Button) Consulta.findViewById(R.id.ConsultaDinamica_btnPesquisar);
		pBtnConsultar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Consulta();
			}
		});
		
		ListView pListResultado = (ListView) Consulta.findViewById(R.id.ConsultaDinamica_listResultado);
	    pListResultado.setOnItemClickListener(new OnItemClickListener() {
	    	@Override
	        public void onItemClick(AdapterView<?> pAdapter, View pView, int pPosicao, long pId) {
	    		// Before any search has run there is no cursor and nothing is returned, but the
	    		// dialog still closes below.
	    		if (ConsultaCursor != null){
	    			if (ConsultaResult != null) {
	    				// Posiciona o cursor na linha clicada antes de ler o valor
	    				ConsultaCursor.moveToPosition(pPosicao);
						switch (ConsultaParametros.ResultCampoTipo) {
							case TEXTO:
								// getColumnIndexOrThrow throws if ResultCampoNome is not a column
								// of the query, so CamposSQL or mSQL must select it.
								ConsultaResult.OnResult(ConsultaCursor.getString(ConsultaCursor.getColumnIndexOrThrow(ConsultaParametros.ResultCampoNome)), ConsultaSenderID);
								break;
							case INTEIRO:
								ConsultaResult.OnResult(ConsultaCursor.getInt(ConsultaCursor.getColumnIndexOrThrow(ConsultaParametros.ResultCampoNome)), ConsultaSenderID);
								break;
							default:
								break;
						}
	    			}
	    		}
				Consulta.dismiss();
	        }
	    });
	    
	    EditText pPesquisa = (EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta);
	    pPesquisa.setOnKeyListener(new OnKeyListener() {
	    	@Override
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		// Enter runs the search and consumes the key; other keys return false so typing
	    		// works normally. Only the text field has this listener, not the CNPJ/CPF field.
	    		if (keyCode == KeyEvent.KEYCODE_ENTER) {
	    			Consulta();

                    return true;
                }else{
                    return false;
                }
            }
        });
	    
		Consulta.setCanceledOnTouchOutside(false);
		// Cancelar, a escolha de um resultado e o voltar fecham o cursor da consulta, se este
		// ainda for o diálogo atual
		Consulta.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface pDialog) {
				if ((pDialog == Consulta) && (ConsultaCursor != null)) ConsultaCursor.close();
			}
		});
		// Black at alpha 150 of 255 gives a partly transparent backdrop behind the dialog content.
		ColorDrawable back = new ColorDrawable(Color.BLACK);
		back.setAlpha(150);

		Consulta.getWindow().setBackgroundDrawable(back);
		Consulta.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
		Consulta.show();
        // The initial value goes into the text field after show and is searched at once with the
        // option selected above.
        if (pValorInicial != null){
            EditText edt = (EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta);
            edt.setText(pValorInicial);
            Consulta();
        }
	}

	/**
	 * Read and cleared by the spinner listener created in Show.
	 */
	private boolean mInicialization;
	
	/**
	 * Combines the caller's base filter with a condition from the selected option and typed value,
	 * saves the option position, replaces the cursor and rebinds the list. Any exception is logged
	 * and shown as a toast.
	 */
	private void Consulta(){
		try {
			BaseDados pBD = BaseDados.getInstance();
			ConsultaFiltro Selecionado = (ConsultaFiltro) ((Spinner) Consulta.findViewById(R.id.ConsultaDinamica_spTipo)).getSelectedItem();
			String pFiltro;
			// A null base filter is replaced on the shared settings object itself, so the trim
			// below and later calls see an empty string.
			if (ConsultaParametros.Filtro == null){
				ConsultaParametros.Filtro = new String();
			}
			pFiltro = ConsultaParametros.Filtro.trim();
			
			// Saved before the query runs, so the option is remembered even when the search fails.
			ConsultaParametros.setLastFilter(((Spinner) Consulta.findViewById(R.id.ConsultaDinamica_spTipo)).getSelectedItemPosition());

			String pCampoPesquisa;
			String pCampoPesquisaValor;
			switch (Selecionado.Tipo) {
			case TEXTO:
				pCampoPesquisa = ((EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta)).getText().toString().toUpperCase().trim();
				// Empty input adds no condition, so the search lists every row the base filter
				// allows.
				if (pCampoPesquisa.length() > 0){
					pFiltro = BaseDadosUtil.SetFiltroString(Selecionado.FIltroNomeSQL, pFiltro, pCampoPesquisa, FiltroStringTipo.CONTENDO);
				}
				break;
			case INTEIRO:
				pCampoPesquisa = ((EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta)).getText().toString().toUpperCase().trim();
				pCampoPesquisaValor = FuncoesUteis.SomenteNumeros(pCampoPesquisa);
				if (pCampoPesquisaValor.length() > 0){
					// A number beyond int range makes Integer.valueOf throw, which ends in the
					// toast below.
					pFiltro = BaseDadosUtil.SetFiltroInteger( Selecionado.FIltroNomeSQL, pFiltro, Integer.valueOf(pCampoPesquisaValor), FiltroIntegerTipo.IGUAL);
				}
				break;
			case CNPJ_CPF:
				pCampoPesquisa = ((EditText) Consulta.findViewById(R.id.ConsultaDinamica_edCnpjCPF)).getText().toString().toUpperCase().trim();
				if (pCampoPesquisa.length() > 0){
					pFiltro = BaseDadosUtil.SetFiltroString( Selecionado.FIltroNomeSQL, pFiltro, pCampoPesquisa, FiltroStringTipo.IGUAL);
				}
				break;
			case CONSULTA_RAPIDA:
				pCampoPesquisa = ((EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta)).getText().toString().toUpperCase().trim();
				// The upper-cased text fills every ? in the merged condition. The $ placeholders
				// get FuncoesUteis.getNumber of the raw text; when that is empty, the CNPJ/CPF
				// prefix clauses keep a literal $.
				if (pCampoPesquisa.length() > 0){
					// Aspas simples duplicadas para o texto ficar dentro do literal SQL
					pFiltro = BaseDadosUtil.SetFiltro(Selecionado.FIltroNomeSQL.replace("?", pCampoPesquisa.replace("'", "''")), pFiltro);
					pCampoPesquisaValor = FuncoesUteis.getNumber(((EditText) Consulta.findViewById(R.id.ConsultaDinamica_edConsulta)).getText().toString().trim());
					if (pCampoPesquisaValor.length() > 0){
						pFiltro = BaseDadosUtil.SetFiltro(pFiltro.replace("$", pCampoPesquisaValor), "");
					}
				}
				break;
			default:
				break;
			}

			Log.d("ConsultaDinamica", "Filtro: " + pFiltro);
			
			
			// The previous cursor is closed before a new one is opened, so only one cursor is held
			// at a time.
			if (ConsultaCursor != null) ConsultaCursor.close();
			// A non-empty mSQL selects the raw SQL form; otherwise the query is built from the
			// table, columns, filter, grouping and ordering.
			if (!ConsultaParametros.mSQL.equals("")){
				// O filtro digitado se aplica sobre as linhas do SQL do chamador, com os parâmetros dele
				ConsultaCursor = pBD.select(pFiltro.equals("") ? ConsultaParametros.mSQL
						: "select * from (" + ConsultaParametros.mSQL + ") where " + pFiltro, ConsultaParametros.mParametros);
			}else {
				ConsultaCursor = pBD.select(
						ConsultaParametros.Tabela,
						ConsultaParametros.CamposSQL,
						pFiltro,
						null,
						ConsultaParametros.GroupBy,
						ConsultaParametros.Having,
						ConsultaParametros.Orderby
				);
			}
			
			// Each name in CamposExibicao is bound to the view id at the same index of
			// ResorceFieldsLayout, inside each row built from ResorceLayout. SimpleCursorAdapter
			// needs the cursor to have a column named _id.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				Consulta.getContext(),
				ConsultaParametros.ResorceLayout,
				ConsultaCursor,
				ConsultaParametros.CamposExibicao,
				ConsultaParametros.ResorceFieldsLayout);
			
			adapter.setViewBinder(new ViewBinderZebrado());
	
			ListView pListResultado = (ListView) Consulta.findViewById(R.id.ConsultaDinamica_listResultado);
			pListResultado.setAdapter(adapter);
			
            if (ConsultaCursor != null) {
                // The keyboard is hidden only when the search returned at least one row, leaving
                // it open for retyping after an empty result.
                if (ConsultaCursor.moveToFirst()) {
                    InputMethodManager imm = (InputMethodManager)Consulta.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(Consulta.findViewById(R.id.ConsultaDinamica_edConsulta).getWindowToken(), 0);
                    Consulta.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                }
            }
			
		} catch (Exception ex) {
			Log.e("CONSULTA DINAMICA",ex.getMessage(),ex);
			Toast.makeText(Consulta.getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks the shared instance's dialog; returns true only if it is visible and owned by the
	 * given activity.
	 */
	private boolean isShowing(Activity activity) {
		DinamicaConsultaView inst = getInstance();
		Dialog dialog = inst.Consulta;
		return (dialog != null) && (dialog.isShowing()) && (activity != null) && (activity == dialog.getOwnerActivity());
	}

	/**
	 * Dismissing fires the dismiss listener set in Show, which closes the cursor.
	 */
	public void fechar(Activity activity){
		if (isShowing(activity)){
			getInstance().Consulta.dismiss();
		}
	}
    
}
