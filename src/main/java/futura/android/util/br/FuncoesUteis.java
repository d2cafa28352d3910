package futura.android.util.br;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import futura.android.application.br.ApplicationContext;
import futura.android.br.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Utilities shared by the library and its caller apps.
 */
public class FuncoesUteis
{
	/** The library's notification channel, shared by its push messages and replication. */
	public static final String CANAL_NOTIFICACOES = "futura_notificacoes";

	public enum DisplayOrientacao
	{
		VERTICAL,
		HORIZONTAL
	}

	/** The text, or "" when it is null. */
	public static String coalesce(String pValor)
	{
		return (pValor == null) ? "" : pValor;
	}

	public static float convertDpToPixel(float pDp, Context pContext)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp, pContext.getResources().getDisplayMetrics());
	}

	public static Drawable getDrawable(Context pContext, @DrawableRes int pResId)
	{
		return ContextCompat.getDrawable(pContext, pResId);
	}

	/** The drawable a theme attribute (e.g. selectableItemBackground) points to, or null. */
	public static Drawable getDrawableFromAttr(Context pContext, @AttrRes int pAttr)
	{
		TypedArray a = pContext.obtainStyledAttributes(new int[] { pAttr });
		Drawable drawable = a.getDrawable(0);
		a.recycle();
		return drawable;
	}

	/** The colour a theme attribute (e.g. colorPrimary) holds, 0 when the theme has none. */
	public static int getColor(Context pContext, @AttrRes int pAttr)
	{
		TypedValue valor = new TypedValue();
		pContext.getTheme().resolveAttribute(pAttr, valor, true);
		return valor.data;
	}

	/** The exception's message, or its class name when it has none. */
	public static String getExceptionMessage(Exception pException)
	{
		if (pException == null)
			return "";
		String mensagem = pException.getMessage();
		if (mensagem == null || mensagem.trim().isEmpty())
			return pException.getClass().getSimpleName();
		return mensagem;
	}

	/** Only the digits of the text ("" for null). */
	public static String SomenteNumeros(String pValor)
	{
		return coalesce(pValor).replaceAll("[^0-9]", "");
	}

	/** The number a masked text holds (a CNPJ/CPF or code without its mask), as digits. */
	public static String getNumber(String pValor)
	{
		return SomenteNumeros(pValor);
	}

	public static String GetUUID()
	{
		return UUID.randomUUID().toString();
	}

	/** Removes the quotes, backslashes and control characters that break SQL and JSON texts. */
	public static String RemoverCaracteresIlegais(String pValor)
	{
		if (pValor == null)
			return null;
		return pValor.replaceAll("['\"\\\\\\p{Cntrl}]", "");
	}

	/** Enables or disables the view and every view inside it. */
	public static void SetEnableAllItens(View pView, Boolean pEnabled)
	{
		pView.setEnabled(pEnabled);
		if (pView instanceof ViewGroup)
		{
			ViewGroup grupo = (ViewGroup) pView;
			for (int i = 0; i < grupo.getChildCount(); i++)
				SetEnableAllItens(grupo.getChildAt(i), pEnabled);
		}
	}

	private static SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(ApplicationContext.get());
	}

	/** The stored int, 0 when none was stored. */
	public static int getIntegerSharedPreferences(String pChave)
	{
		return getSharedPreferences().getInt(pChave, 0);
	}

	public static void setIntegerSharedPreferences(String pChave, int pValor)
	{
		getSharedPreferences().edit().putInt(pChave, pValor).apply();
	}

	/** The stored date, the epoch (1970) when none was stored. */
	public static Date getDateSharedPreferences(String pChave)
	{
		return new Date(getSharedPreferences().getLong(pChave, 0));
	}

	public static void setDateSharedPreferences(String pChave, Date pData)
	{
		getSharedPreferences().edit().putLong(pChave, pData.getTime()).apply();
	}

	public static Date getCurrentDate()
	{
		return new Date();
	}

	/** Whole hours from pDataInicial to pDataFinal. */
	public static long getDiferencaHora(Date pDataFinal, Date pDataInicial)
	{
		return (pDataFinal.getTime() - pDataInicial.getTime()) / (60 * 60 * 1000);
	}

	/** True in a debuggable (development) build of the application. */
	public static boolean isVersaoDesenvolvimento()
	{
		return isDebugBuild(ApplicationContext.get());
	}

	public static boolean isDebugBuild(Context pContext)
	{
		return (pContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static int getAndroidVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/** The locale of the application's resources. */
	public static Locale getLocale()
	{
		Configuration config = ApplicationContext.get().getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return config.getLocales().get(0);
		return config.locale;
	}

	public static boolean isPortraitMode(Activity pActivity)
	{
		return pActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Locks the activity in the given orientation. */
	public static void setDisplayOrientacao(Activity pActivity, DisplayOrientacao pOrientacao)
	{
		pActivity.setRequestedOrientation(pOrientacao == DisplayOrientacao.VERTICAL
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/** Creates the app's private folder "futura" on external storage, when there is one. */
	public static void createExternalStoragePrivateFile(Context pContext)
	{
		File pasta = pContext.getExternalFilesDir("futura");
		if (pasta != null && !pasta.exists())
			pasta.mkdirs();
	}

	public static boolean hasExternalStoragePrivateFile(Context pContext)
	{
		File pasta = pContext.getExternalFilesDir("futura");
		return pasta != null && pasta.exists();
	}

	/** The notification manager, with the library's channel created on Android 8 and later. */
	public static NotificationManager getNotificationManager(Context pContext)
	{
		NotificationManager manager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CANAL_NOTIFICACOES,
					pContext.getString(R.string.notificacao_canal_nome), NotificationManager.IMPORTANCE_DEFAULT));
		return manager;
	}

	/** A notification's tap: opens the intent's activity, immutable on Android 6 and later. */
	public static PendingIntent getNotificacaoPendingIntent(Context pContext, int pRequestCode, Intent pIntent)
	{
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getActivity(pContext, pRequestCode, pIntent, flags);
	}
}
