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
		Context appContext = pContext.getApplicationContext();
		mContext = (appContext != null) ? appContext : pContext;
	}

	public static Context get()
	{
		return mContext;
	}
}
