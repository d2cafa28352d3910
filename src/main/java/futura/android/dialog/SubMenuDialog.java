/*
 * Shows a themed dialog offering per-record actions such as edit, delete, view, print or send, and
 * reports the tapped action to callback listeners. Callers switch options on through the Boolean
 * setters, register one or both listeners, and then call show. show builds the dialog from the
 * submenu layout, hides each disabled button and its divider, fills the description texts through
 * getTextByView, and makes this object the click listener for every button. The record is given
 * either as a long id or as an Object array, and onClick passes it back together with the chosen
 * SubMenuTipo.
 */
package futura.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import futura.android.application.br.MobileApp;
import futura.android.br.R;
import futura.android.geral.ClassificacaoGramatical;

/**
 * One onClick serves every button, and the instance keeps the state of the latest show call, so
 * each shown dialog needs its own instance or a fresh show.
 */
public class SubMenuDialog implements View.OnClickListener {

	/**
	 * Passed to OnSubMenuClick. It is assigned only when show receives a long; otherwise it keeps
	 * its earlier value, which starts at 0.
	 */
	private long valor = 0;
	/**
	 * Passed to OnSubMenuParamsClick. It is assigned only by the Object[] form of show and is null
	 * until then.
	 */
	private Object[] valores = null;

	/**
	 * A new Dialog is created on each show call, so this always refers to the latest one.
	 */
	private Dialog submenu = null;
	private LinearLayout btnCancelar = null;
	private LinearLayout btnEditar = null;
	private LinearLayout btnExcluir = null;
	private LinearLayout btnVisualizar = null;
	private LinearLayout btnReCalcular = null;
	private LinearLayout btnEnviarDataCenter = null;
	private LinearLayout btnEmail = null;
	private LinearLayout btnEstoque = null;
	private LinearLayout btnImprimir = null;
	private LinearLayout btnBaixar = null;
	private LinearLayout btnNovaVenda = null;
	private LinearLayout btnCancelarPedido = null;
	private LinearLayout btnCancelarBaixa = null;
	/**
	 * Divider rows that are hidden together with their buttons, so a disabled option leaves no
	 * stray separator.
	 */
	private LinearLayout lyVisualizar = null;
	private LinearLayout lyEditar = null;
	private LinearLayout lyExcluir = null;	
	private LinearLayout lyReCalcular = null;
	private LinearLayout lyEnviarDataCenter = null;
	private LinearLayout lyEstoque = null;
	private LinearLayout lyEmail = null;
	private LinearLayout lyImprimir = null;
	private LinearLayout lyBaixar = null;
	private LinearLayout lyNovaVenda = null;
	private LinearLayout lyCancelarPedido = null;
	private LinearLayout lyCancelarBaixa = null;
	private LinearLayout lyCancelar = null;

	/**
	 * Description labels under the buttons, filled from string patterns by getTextByView.
	 */
	private TextView tvEditar = null;
	private TextView tvExcluir = null;
	private TextView tvVisualizar = null;
	private TextView tvReCalcular = null;
	private TextView tvEnviarDataCenter = null;
	private TextView tvImprimir = null;
	private TextView tvEmail = null;
	private TextView tvEstoque = null;
	private TextView tvNovaVenda = null;

	private Activity activityPrincipal = null;

	/**
	 * Every flag starts false, so only the options enabled before show appear. A null passed to a
	 * setter makes show throw NullPointerException when the negation unboxes it.
	 */
	private Boolean Excluir = false;
	private Boolean Editar = false;
	private Boolean Visualizar = false;
	private Boolean Cancelar = false;
	private Boolean ReCalcular = false;
	private Boolean EnviarDataCenter = false;
	private Boolean EMail = false;
	private Boolean Estoque = false;
	private Boolean Imprimir = false;
	private Boolean Baixar = false;
	private Boolean NovaVenda = false;
	private Boolean CancelarPedido = false;
	private Boolean CancelarBaixa = false;

	/**
	 * Both listeners are optional. When both are set, each one is called for the same click.
	 */
	private OnSubMenuClick onSubMenuClick = null;
	private OnSubMenuParamsClick onSubMenuParamsClick = null;

	private DialogDescricaoView mDialogDescricaoView;

	/**
	 * Callback for dialogs opened with a long id; it receives the chosen action and that id.
	 */
	public interface OnSubMenuClick {
		public void SubMenuClick(SubMenuTipo pTipo, long pId);
	}

	/**
	 * Callback for dialogs opened with an Object array; it receives the chosen action and that
	 * array unchanged.
	 */
	public interface OnSubMenuParamsClick {
		public void SubMenuParamsClick(SubMenuTipo pTipo, Object[] pValores);
	}

	public enum SubMenuTipo {
		EDITAR, CANCELAR, EXCLUIR, VISUALIZAR, NOVO, RECALCULAR, ENVIAR_CLOUD, EMAIL, ESTOQUE, IMPRIMIR, BAIXAR, NOVA_VENDA, CANCELAR_PEDIDO, CANCELAR_BAIXA,
	}

	/**
	 * Each constant carries the Expressao that getTextByView inserts into the description texts,
	 * so one layout can describe clients, sales, items and so on.
	 */
	public enum DialogDescricaoView {
		CLIENTE(ClassificacaoGramatical.Expressao.CLIENTE),
		LISTA_IMPRESSAO(ClassificacaoGramatical.Expressao.LISTA_DE_IMPRESSAO),
		REPOSICAO(ClassificacaoGramatical.Expressao.REPOSICAO),
		BALANCO(ClassificacaoGramatical.Expressao.BALANCO),
		VENDA(ClassificacaoGramatical.Expressao.VENDA),
		CLIENTE_ENTREGA(ClassificacaoGramatical.Expressao.ENDERECO_DE_ENTREGA),
		PEDIDO_ITEM(ClassificacaoGramatical.Expressao.ITEM),
		FILA_CARRINHO(ClassificacaoGramatical.Expressao.FILA),
		LISTA_ESCOLAR(ClassificacaoGramatical.Expressao.LISTA_ESCOLAR),
		COMPRA_INTELIGENTE(ClassificacaoGramatical.Expressao.COMPRA_INTELIGENTE),
		LISTA_VENDA(ClassificacaoGramatical.Expressao.LISTA_VENDA),
		;


		private ClassificacaoGramatical.Expressao mExpressao;

		DialogDescricaoView(ClassificacaoGramatical.Expressao pExpressao) {
			mExpressao = pExpressao;
		}

		public ClassificacaoGramatical.Expressao getExpressao() {
			return mExpressao;
		}
	}

	/**
	 * Sets no state. Options and listeners come from the setters, and the record and activity come
	 * from show.
	 */
	public SubMenuDialog() {
		super();
	}

	/**
	 * Boxes pId and delegates with isLong true, so the general show unboxes it back into valor.
	 */
	public void show(Activity pActvityPrincipal, long pId, DialogDescricaoView pDialogDescricaoView) {
		show(pActvityPrincipal, pId, true, pDialogDescricaoView);
	}

	/**
	 * Delegates with isLong false, so the array is stored in valores and valor is left untouched.
	 */
	public void show(Activity pActvityPrincipal, Object[] pValores, DialogDescricaoView pDialogDescricaoView) {
		show(pActvityPrincipal, pValores, false, pDialogDescricaoView);
	}

	/**
	 * When isLong is true, pObj must be a Long, because the cast to long unboxes it and any other
	 * type throws ClassCastException. Otherwise pObj must be an Object[]. The option flags are
	 * read only here, so a setter called after show affects only the next show.
	 */
	public void show(Activity pActvityPrincipal, Object pObj, boolean isLong, DialogDescricaoView pDialogDescricaoView) {
		mDialogDescricaoView = pDialogDescricaoView;
		activityPrincipal = pActvityPrincipal;
		if (isLong)
			valor = (long) pObj;
		else
			valores = (Object[]) pObj;

		// The theme comes from the MobileApp singleton. setCancelable lets the back key reach the
		// key listener installed below.
		submenu = new Dialog(activityPrincipal, MobileApp.getInstance().getThemes());
		submenu.setContentView(R.layout.submenu);
		submenu.setCancelable(true);

		// Each lookup assumes the submenu layout defines the id. A missing id yields null and
		// fails later at setVisibility or setOnClickListener.
		btnCancelar = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnCancelar);
		btnEditar = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnEditar);
		btnExcluir = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnExcluir);
		btnVisualizar = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnVisualizar);
		btnReCalcular = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnAtualizarValores);
		btnEnviarDataCenter = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnEnviarCloud);
		btnEmail = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnEmail);
		btnEstoque = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnEstoque);
		btnImprimir = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnImprimir);
		btnBaixar = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnBaixar);
		btnNovaVenda = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnNovaVenda);
		btnCancelarPedido = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnCancelarPedido);
		btnCancelarBaixa = (LinearLayout) submenu.findViewById(R.id.SubMenu_btnCancelarBaixa);

		lyEditar = (LinearLayout) submenu.findViewById(R.id.divider_editar);
		lyExcluir = (LinearLayout) submenu.findViewById(R.id.divider_excluir);
		lyVisualizar = (LinearLayout) submenu.findViewById(R.id.divider_visualizar);
		lyReCalcular = (LinearLayout) submenu.findViewById(R.id.divider_atualizar);
		lyEnviarDataCenter = (LinearLayout) submenu.findViewById(R.id.divider_enviar);
		lyEmail = (LinearLayout) submenu.findViewById(R.id.divider_email);
		lyEstoque = (LinearLayout) submenu.findViewById(R.id.divider_estoque);
		lyImprimir = (LinearLayout) submenu.findViewById(R.id.divider_imprimir);
		lyBaixar = (LinearLayout) submenu.findViewById(R.id.divider_baixar);
		lyNovaVenda = (LinearLayout) submenu.findViewById(R.id.divider_novaVenda);
		lyCancelarPedido = (LinearLayout) submenu.findViewById(R.id.divider_cancelar_pedido);
		lyCancelarBaixa = (LinearLayout) submenu.findViewById(R.id.divider_cancelar_baixa);

		tvEditar = (TextView) submenu.findViewById(R.id.SubMenu_tvEditarDesc);
		tvExcluir = (TextView) submenu.findViewById(R.id.SubMenu_tvExcluirDesc);
		tvVisualizar = (TextView) submenu.findViewById(R.id.SubMenu_tvVisualizarDesc);
		tvReCalcular = (TextView) submenu.findViewById(R.id.SubMenu_tvAtualizarDesc);
		tvEnviarDataCenter = (TextView) submenu.findViewById(R.id.SubMenu_tvEnviarDesc);
		tvEmail = (TextView) submenu.findViewById(R.id.SubMenu_tvEmailDesc);
		tvEstoque = (TextView) submenu.findViewById(R.id.SubMenu_tvEstoqueDesc);
		tvImprimir = (TextView) submenu.findViewById(R.id.SubMenu_tvImprimirDesc);
		tvNovaVenda = (TextView) submenu.findViewById(R.id.SubMenu_tvNovaVendaDesc);

		// The cancel button has no divider, so only the button itself is hidden.
		if (!getCancelar()) {
			btnCancelar.setVisibility(View.GONE);
		}

		if (!getEditar()) {
			btnEditar.setVisibility(View.GONE);
			lyEditar.setVisibility(View.GONE);
		}

		if (!getVisualizar()) {
			btnVisualizar.setVisibility(View.GONE);
			lyVisualizar.setVisibility(View.GONE);
		}

		if (!getExcluir()) {
			btnExcluir.setVisibility(View.GONE);
			lyExcluir.setVisibility(View.GONE);
		}

		if (!getEnviarDataCenter()) {
			btnEnviarDataCenter.setVisibility(View.GONE);
			lyEnviarDataCenter.setVisibility(View.GONE);
		}

		if (!getReCalcular()) {
			btnReCalcular.setVisibility(View.GONE);
			lyReCalcular.setVisibility(View.GONE);
		}

		if (!getEMail()) {
			btnEmail.setVisibility(View.GONE);
			lyEmail.setVisibility(View.GONE);
		}

		if (!getEstoque()) {
			btnEstoque.setVisibility(View.GONE);
			lyEstoque.setVisibility(View.GONE);
		}

		if (!getImprimir()) {
			btnImprimir.setVisibility(View.GONE);
			lyImprimir.setVisibility(View.GONE);
		}

		if (!getBaixar()) {
			btnBaixar.setVisibility(View.GONE);
			lyBaixar.setVisibility(View.GONE);
		}

		if (!getNovaVenda()) {
			btnNovaVenda.setVisibility(View.GONE);
			lyNovaVenda.setVisibility(View.GONE);
		}

		if (!getCancelarPedido()) {
			btnCancelarPedido.setVisibility(View.GONE);
			lyCancelarPedido.setVisibility(View.GONE);
		}

		if (!getCancelarBaixa()) {
			btnCancelarBaixa.setVisibility(View.GONE);
			lyCancelarBaixa.setVisibility(View.GONE);
		}

		// The last argument goes to ClassificacaoGramatical.getPrefixoSingular as its second
		// parameter. For example, edit passes true while delete passes false, so the inserted
		// prefix can differ between labels for the same view.
		tvEditar.setText(getTextByView(mDialogDescricaoView, R.string.EditarPedidoDesc, true));
		tvEnviarDataCenter.setText(getTextByView(mDialogDescricaoView, R.string.EnviarCloudDesc, false));
		tvVisualizar.setText(getTextByView(mDialogDescricaoView, R.string.VisualizaDesc, true));
		tvExcluir.setText(getTextByView(mDialogDescricaoView, R.string.ExcluirPedidoDesc, false));
		tvReCalcular.setText(getTextByView(mDialogDescricaoView, R.string.AtualizarDesc, false));
		tvEmail.setText(getTextByView(mDialogDescricaoView, R.string.EmailDesc, true));
		tvEstoque.setText(getTextByView(mDialogDescricaoView, R.string.EstoqueDesc, false));
		tvImprimir.setText(getTextByView(mDialogDescricaoView, R.string.ImprimirDesc, true));
		tvNovaVenda.setText(getTextByView(mDialogDescricaoView, R.string.submenu_nova_venda_desc, true));

		// Hidden buttons get the listener too, but views set to GONE receive no clicks, so only
		// visible options reach onClick.
		btnCancelar.setOnClickListener(this);
		btnEditar.setOnClickListener(this);
		btnExcluir.setOnClickListener(this);
		btnVisualizar.setOnClickListener(this);
		btnReCalcular.setOnClickListener(this);
		btnEnviarDataCenter.setOnClickListener(this);
		btnEmail.setOnClickListener(this);
		btnEstoque.setOnClickListener(this);
		btnImprimir.setOnClickListener(this);
		btnBaixar.setOnClickListener(this);
		btnNovaVenda.setOnClickListener(this);
		btnCancelarPedido.setOnClickListener(this);
		btnCancelarBaixa.setOnClickListener(this);

		// A tap outside closes the dialog at once without the exit animation, because only the
		// back-key path below plays that animation.
		submenu.setCanceledOnTouchOutside(true);
		
		// On show, the card plays the slide_up_enter resource while the background fades from 0 to
		// 0.25 alpha over 100 ms, decelerating.
		submenu.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialog) {
				AlphaAnimation alphaAnimationBackground = new AlphaAnimation(0.0f, 0.25f);
				alphaAnimationBackground.setInterpolator(new DecelerateInterpolator());
				alphaAnimationBackground.setDuration(100);
				Animation in = AnimationUtils.loadAnimation(activityPrincipal, R.anim.slide_up_enter);

				AnimationSet set = new AnimationSet(true);
				set.addAnimation(alphaAnimationBackground);

				submenu.findViewById(R.id.SubMenu_CardView).startAnimation(in);
				submenu.findViewById(R.id.SubMenu_Background).startAnimation(set);
			}
		});
		
		submenu.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface pInterface, final int pKeyCode, final KeyEvent pKeyEvent) {
				// Deve capturar o backpress
				if (pKeyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					// The key-down is consumed too, and only the key-up starts the exit animations.
					if (pKeyEvent.getAction() != KeyEvent.ACTION_UP)
						return true;
					
					// The background fade-out waits 250 ms and then runs for 250 ms, from 0.25 to
					// 0 alpha, so it finishes 500 ms after the key-up.
					AlphaAnimation alphaAnimationBackground = new AlphaAnimation(0.25f, 0.0f);
					alphaAnimationBackground.setInterpolator(new AccelerateInterpolator());
					alphaAnimationBackground.setStartOffset(250);
					alphaAnimationBackground.setDuration(250);
					
					AnimationSet set = new AnimationSet(true);
					set.addAnimation(alphaAnimationBackground);

					// Dismissal waits for the end of the card's exit animation so the slide stays
					// visible. Returning true below stops the default back handling from closing
					// the dialog first.
					Animation out = AnimationUtils.loadAnimation(activityPrincipal, R.anim.slide_down_exit);
					out.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Each back key-up starts new animations, so repeated presses can call
							// dismiss more than once on the same dialog.
							submenu.dismiss();
						}
					});
					
					submenu.findViewById(R.id.SubMenu_CardView).startAnimation(out);
					submenu.findViewById(R.id.SubMenu_Background).startAnimation(set);
		
					return true;
				}
				// Keys other than back fall through to the dialog's default handling.
				return false;
			}
		});
		
		// A transparent window background keeps the theme's frame from showing, leaving only the
		// layout's card and background view visible.
		Window window = submenu.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		submenu.show();
	}

	@Override
	public void onClick(View v) {
		// A button tap dismisses right away, without the exit animation, and the listeners run
		// after dismissal has been requested.
		submenu.dismiss();
		// Stays null if the view id matches no known button, and the listeners then receive a null
		// type.
		SubMenuTipo subMenuTipo = null;
		if (v.getId() == R.id.SubMenu_btnCancelar)
			subMenuTipo = SubMenuTipo.CANCELAR;
		else if (v.getId() == R.id.SubMenu_btnEditar)
			subMenuTipo = SubMenuTipo.EDITAR;
		else if (v.getId() == R.id.SubMenu_btnExcluir)
			subMenuTipo = SubMenuTipo.EXCLUIR;
		else if (v.getId() == R.id.SubMenu_btnVisualizar)
			subMenuTipo = SubMenuTipo.VISUALIZAR;
		else if (v.getId() == R.id.SubMenu_btnAtualizarValores)
			subMenuTipo = SubMenuTipo.RECALCULAR;
		else if (v.getId() == R.id.SubMenu_btnEnviarCloud)
			subMenuTipo = SubMenuTipo.ENVIAR_CLOUD;
		else if (v.getId() == R.id.SubMenu_btnEmail)
			subMenuTipo = SubMenuTipo.EMAIL;
		else if (v.getId() == R.id.SubMenu_btnEstoque)
			subMenuTipo = SubMenuTipo.ESTOQUE;
		else if (v.getId() == R.id.SubMenu_btnImprimir)
			subMenuTipo = SubMenuTipo.IMPRIMIR;
		else if (v.getId() == R.id.SubMenu_btnBaixar)
			subMenuTipo = SubMenuTipo.BAIXAR;
		else if (v.getId() == R.id.SubMenu_btnNovaVenda)
			subMenuTipo = SubMenuTipo.NOVA_VENDA;
		else if (v.getId() == R.id.SubMenu_btnCancelarPedido)
			subMenuTipo = SubMenuTipo.CANCELAR_PEDIDO;
		else if (v.getId() == R.id.SubMenu_btnCancelarBaixa)
			subMenuTipo = SubMenuTipo.CANCELAR_BAIXA;

		// The id is sent even for dialogs opened with an array, in which case it is whatever valor
		// last held, 0 at first.
		if (onSubMenuClick != null)
			onSubMenuClick.SubMenuClick(subMenuTipo, valor);

		// The array is sent even for dialogs opened with a long id, in which case it may be null
		// or an array from an earlier show.
		if (onSubMenuParamsClick != null)
			onSubMenuParamsClick.SubMenuParamsClick(subMenuTipo, valores);
	}

	/**
	 * The flag getters below are read only by show, and the setters must be called before it to
	 * take effect.
	 */
	public Boolean getExcluir() {
		return Excluir;
	}

	public void setExcluir(Boolean excluir) {
		Excluir = excluir;
	}

	public Boolean getEditar() {
		return Editar;
	}

	public void setEditar(Boolean editar) {
		Editar = editar;
	}

	public Boolean getVisualizar() {
		return Visualizar;
	}

	public void setVisualizar(Boolean visualizar) {
		Visualizar = visualizar;
	}

	public Boolean getCancelar() {
		return Cancelar;
	}

	public void setCancelar(Boolean cancelar) {
		Cancelar = cancelar;
	}

	public OnSubMenuClick getOnSubMenuClick() {
		return onSubMenuClick;
	}

	public OnSubMenuParamsClick getOnSubMenuParamsClick() {
		return onSubMenuParamsClick;
	}

	public void setOnSubMenuClick(OnSubMenuClick pOnSubMenuClick) {
		onSubMenuClick = pOnSubMenuClick;
	}

	public void setOnSubMenuParamsClick(OnSubMenuParamsClick pOnSubMenuParamsClick) {
		onSubMenuParamsClick = pOnSubMenuParamsClick;
	}

	public Boolean getReCalcular() {
		return ReCalcular;
	}

	public void setReCalcular(Boolean reCalcular) {
		ReCalcular = reCalcular;
	}

	public Boolean getEnviarDataCenter() {
		return EnviarDataCenter;
	}

	public void setEnviarDataCenter(Boolean enviarDataCenter) {
		EnviarDataCenter = enviarDataCenter;
	}

	public Boolean getEMail() {
		return EMail;
	}

	public void setEMail(Boolean eMail) {
		EMail = eMail;
	}

	public Boolean getEstoque() {
		return Estoque;
	}

	public void setEstoque(Boolean estoque) {
		Estoque = estoque;
	}

	public Boolean getImprimir() {
		return Imprimir;
	}

	public void setImprimir(Boolean imprimir) {
		Imprimir = imprimir;
	}

	public Boolean getNovaVenda() {
		return NovaVenda;
	}

	public void setNovaVenda(Boolean novaVenda) {
		NovaVenda = novaVenda;
	}

	public Boolean getBaixar() {
		return Baixar;
	}

	public void setBaixar(Boolean baixar) {
		Baixar = baixar;
	}

	public Boolean getCancelarPedido() {
		return CancelarPedido;
	}

	public void setCancelarPedido(Boolean cancelarPedido) {
		CancelarPedido = cancelarPedido;
	}

	public Boolean getCancelarBaixa() {
		return CancelarBaixa;
	}

	public void setCancelarBaixa(Boolean cancelarBaixa) {
		CancelarBaixa = cancelarBaixa;
	}

	/**
	 * Returns null before the first show, and after that the dialog built by the latest show.
	 */
	public Dialog getDialog() {
		return submenu;
	}

	/**
	 * The string resource pId is used as a format pattern. Its first placeholder receives the
	 * prefix from getPrefixoSingular, and its second receives the Expressao's toString. A pattern
	 * with fewer placeholders ignores the extra arguments, while one needing more throws
	 * MissingFormatArgumentException. activityPrincipal is set only by show, so calling this
	 * earlier throws NullPointerException.
	 */
	public String getTextByView(DialogDescricaoView pDialogDescricaoView, int pId, boolean pAdicionalPlural) {
		return String.format(
				activityPrincipal.getResources().getString(pId),
				ClassificacaoGramatical.getPrefixoSingular(pDialogDescricaoView.getExpressao(), pAdicionalPlural),
				pDialogDescricaoView.getExpressao().toString()
		);
	}
}
