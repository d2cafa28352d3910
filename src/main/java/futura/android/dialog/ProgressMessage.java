/*
 * Shows an indeterminate, non-cancelable progress dialog as soon as it is constructed. The dialog
 * stays up until fechar dismisses it, because the user cannot close it.
 */
package futura.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Classe para exibição de uma mensagem enquanto os itens estão sendo carregados
 */
public class ProgressMessage
{
	private Activity ActivityPai = null;
	private ProgressDialog Dialog = null;

	public ProgressMessage( Activity ActivityPai, String Title, String Message )
	{
		this.ActivityPai = ActivityPai;
		this.Dialog = new ProgressDialog( this.ActivityPai );
		
		this.Dialog.setTitle( Title );
		this.Dialog.setIndeterminate( true );
		this.Dialog.setCancelable( false );
		this.Dialog.setMessage( Message );
		this.Dialog.show();
	}
	
	public void fechar()
	{
		this.Dialog.dismiss();
	}
}
