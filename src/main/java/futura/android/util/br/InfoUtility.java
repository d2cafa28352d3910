package futura.android.util.br;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device information. getDeviceName needs no context.
 */
public class InfoUtility
{
	private final Context mContext;

	public InfoUtility(Context pContext)
	{
		mContext = pContext;
	}

	/** Manufacturer and model, e.g. "Samsung SM-T295". */
	public String getDeviceName()
	{
		String fabricante = FuncoesUteis.coalesce(Build.MANUFACTURER);
		String modelo = FuncoesUteis.coalesce(Build.MODEL);
		if (modelo.toLowerCase().startsWith(fabricante.toLowerCase()))
			return capitalizar(modelo);
		return capitalizar(fabricante) + " " + modelo;
	}

	/** The hardware serial when the system gives it, otherwise the device id in upper case. */
	@SuppressLint("HardwareIds")
	public String getDeviceSerieNumber()
	{
		String serial = Build.SERIAL;
		if (serial == null || serial.isEmpty() || Build.UNKNOWN.equalsIgnoreCase(serial))
			serial = getDeviceID().toUpperCase();
		return serial;
	}

	/** Settings.Secure.ANDROID_ID. */
	@SuppressLint("HardwareIds")
	public String getDeviceID()
	{
		return FuncoesUteis.coalesce(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private static String capitalizar(String pTexto)
	{
		if (pTexto.isEmpty())
			return pTexto;
		return Character.toUpperCase(pTexto.charAt(0)) + pTexto.substring(1);
	}
}
