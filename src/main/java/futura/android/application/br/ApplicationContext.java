package futura.android.application.br;

import android.content.Context;

/**
 * The application context the library reads its resources with. The caller's Application inits it
 * in onCreate (MobileApp does it for its subclasses).
 */
public class ApplicationContext
{
	private static Context mContext = null;

	public static void init(Context pContext)
	{
		mContext = pContext.getApplicationContext();
	}

	public static Context get()
	{
		return mContext;
	}
}
