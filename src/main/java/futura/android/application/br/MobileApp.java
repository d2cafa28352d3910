package futura.android.application.br;

import android.app.Application;
import android.content.Context;

import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.interfaces.br.InterfacesGerais;

/**
 * Base Application of the library's caller apps. The subclass supplies the settings only it knows:
 * its theme, whether it has a database and which one, its replicator class and its system id.
 */
public abstract class MobileApp extends Application
{
	private static MobileApp instance = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		ApplicationContext.init(this);
	}

	public static MobileApp getInstance()
	{
		return instance;
	}

	public Context getAppContext()
	{
		return getApplicationContext();
	}

	/** Style id of the app's theme (one of the Futura themes), used by the library's dialogs. */
	public abstract int getThemes();

	public abstract boolean getUtilizaDataBase();

	public abstract BaseDadosConstantes getBaseDadosConstante();

	public abstract InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo();

	public abstract int getSistemaID();
}
