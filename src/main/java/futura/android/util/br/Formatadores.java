/*
 * Formats dates for display through one lazily created shared instance; every call builds a new
 * SimpleDateFormat in the device's default locale.
 */
package futura.android.util.br;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatadores
{
	private static Formatadores instance = null;

	/**
	 * Synchronized so that two threads making the first call cannot each create an instance.
	 */
	public static synchronized Formatadores getInstance()
	{
		if (instance == null)
			instance = new Formatadores();
		return instance;
	}

	/** HH:mm:ss */
	public String formataHora(Date pData)
	{
		return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(pData);
	}

	/** A new dd/MM/yyyy HH:mm:ss formatter (SimpleDateFormat is not thread-safe). */
	public SimpleDateFormat formatadorDataHora()
	{
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
	}
}
