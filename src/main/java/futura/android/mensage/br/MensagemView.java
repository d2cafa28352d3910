/*
 * Shows modal error and warning messages through a single shared AlertDialog. The static show
 * overloads turn a resource id into text when needed and pass everything to Exibir on a lazily
 * created singleton. Exibir opens a dialog only when none is showing for that activity. The OK
 * callback lives in a shared field, runs once from either the button or the dismiss listener, and
 * is then cleared. An activity implementing OnMensagemListener is told when a message opens and
 * when it closes.
 */
package futura.android.mensage.br;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

public class MensagemView
{
	public interface OnMensagemListener
	{
		void OnMensagemViewShow(MensagemDados msgDados);
		void OnMensagemViewClose();
	}

	public enum MensageTipo
	{
		ERRO  (R.string.enum_mensage_tipo_erro), 
		AVISO (R.string.enum_mensage_tipo_aviso);

		private int  mValue;

		MensageTipo(int pValue)
		{
			this.mValue = pValue;
		}

		@NonNull
		@Override
		public String toString()
		{
			return ApplicationContext.get().getString(mValue);
		}
	}

	public interface OnMensageClickOK
	{
		void OnClickOK();
	}

	/**
	 * Created on the first show and held in a static field, so Mensagem and MensageClickOk are
	 * shared by every activity that shows a message.
	 */
	private static MensagemView      instance = null;
	private        Dialog            Mensagem = null;
	private        OnMensageClickOK  MensageClickOk = null;

	//funcoes estaticas
	public static void show(final Activity pActivity, final String pMensagem, final MensageTipo pTipo, final OnMensageClickOK pOnMensageClickOK)
	{
		if (instance == null)
			instance = new MensagemView();

		// Exibir stores the callback only when it shows a new dialog, so a skipped call leaves the
		// callback of the dialog already visible.
		instance.Exibir(pActivity, pMensagem, pTipo, pOnMensageClickOK);
	}

	public static void show(final Activity pActivity, final int pResId, final MensageTipo pTipo, final OnMensageClickOK pOnMensageClickOK)
	{
		String mensagem = pActivity.getText(pResId).toString(); //Traduz para o idioma do sistema operacional
		show( pActivity, mensagem, pTipo, pOnMensageClickOK);
	}

	public static void show(final Activity pActivity, final String pMensagem, final MensageTipo pTipo)
	{
		show(pActivity, pMensagem, pTipo, null);
	}
	
	public static void show(final Activity pActivity, final int pResId, final MensageTipo pTipo)
	{
		String mensagem = pActivity.getText(pResId).toString(); //Traduz para o idioma do sistema operacional
		show(pActivity, mensagem, pTipo, null);
	}

	/**
	 * The activity finishes once the message is dismissed, whether by OK or another way such as
	 * the back key, because the dismiss listener also runs the callback.
	 */
	public static void showErrorAndFinish(final Activity pActivity, final String pMensagem)
	{
		show(pActivity, pMensagem, MensageTipo.ERRO, () -> pActivity.finish());
	}

	public static void showErrorAndFinish(final Activity pActivity, final Exception pException)
	{
		showErrorAndFinish(pActivity, FuncoesUteis.getExceptionMessage(pException));
	}

	public static void showErrorAndFinish(final Activity pActivity, @StringRes int pStringResId)
	{
		showErrorAndFinish(pActivity, pActivity.getString(pStringResId));
	}

	private void Exibir(final Activity pActivity, String pTexto, MensageTipo pTipo, OnMensageClickOK pOnMensageClickOK)
	{
		if (pActivity == null || pActivity.isFinishing())
			return;

		// A new dialog is built when there is none, when it is no longer showing, or when it
		// belongs to another activity. A call made while this activity's dialog is visible is
		// ignored, including its text.
		if ((Mensagem == null || !Mensagem.isShowing()) || (pActivity != Mensagem.getOwnerActivity()))
		{
			MensageClickOk = pOnMensageClickOK;

			MensagemDados mensagemDados = new MensagemDados();
			mensagemDados.mTexto        = pTexto;
			mensagemDados.mTipo         = pTipo;
			mensagemDados.mOnClickOK    = MensageClickOk;

			// Runs before the dialog is built, so the listener sees the text, type and callback of
			// the message that is about to appear.
			if (pActivity instanceof OnMensagemListener)
				((OnMensagemListener)pActivity).OnMensagemViewShow(mensagemDados);

			AlertDialog.Builder MensageBuilder = new AlertDialog.Builder(pActivity);
			MensageBuilder.setTitle(pTipo.toString());
			MensageBuilder.setMessage(pTexto);
			MensageBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface pDialog, int which)
				{
					// Whichever of this handler and the dismiss listener reaches MensageClickOk
					// first runs it and clears it, so the callback fires once per dialog.
					if ((Mensagem != null) && (!pActivity.isFinishing()))
						Mensagem.dismiss();

					if (MensageClickOk != null)
					{
						MensageClickOk.OnClickOK();
						MensageClickOk = null;
					}
				}
				});

			// Checked again because the OnMensagemViewShow call above may have finished the
			// activity.
			if (pActivity.isFinishing())
				return;

			Mensagem = MensageBuilder.show();
			// Touches outside the dialog do not close it, but the back key can still cancel it,
			// and cancelling reaches the dismiss listener below.
			Mensagem.setCanceledOnTouchOutside(false);
			// The owner activity is what Exibir compares against the calling activity when
			// deciding whether to build a new dialog.
			Mensagem.setOwnerActivity(pActivity);
			Mensagem.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface pDialog)
				{
					// Cleared first so that the next show builds a new dialog; the callback is
					// skipped when the activity is already finishing.
					Mensagem = null;

					if (! pActivity.isFinishing())
						if (MensageClickOk != null)
						{
							MensageClickOk.OnClickOK();
							MensageClickOk = null;
						}

					if (pActivity instanceof OnMensagemListener)
						((OnMensagemListener)pActivity).OnMensagemViewClose();
				}
			});
		}
	}

	/**
	 * Snapshot handed to OnMensagemViewShow; mOnClickOK is the same callback object the dialog
	 * will run.
	 */
	public static class MensagemDados
	{
		public String           mTexto;
		public MensageTipo      mTipo;
		public OnMensageClickOK mOnClickOK;
	}
}
