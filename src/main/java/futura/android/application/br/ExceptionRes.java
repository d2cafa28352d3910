package futura.android.application.br;

import androidx.annotation.StringRes;

/**
 * Exception whose message is the text of a string resource, resolved through ApplicationContext.
 */
public class ExceptionRes extends Exception
{
	public ExceptionRes(@StringRes int pResId)
	{
		super(ApplicationContext.get().getString(pResId));
	}
}
