/*
 * Application subclass that sets up process-wide state on start and hands it to the rest of the
 * app. onCreate fills the key-object map, the custom link list, the static instance and the cached
 * context before activities are created, and getInstance returns null before that point. Firebase
 * Analytics collection is switched off for debug builds. Messaging starts only when the
 * fcm_enabled resource is true. getInfo replaces the custom link list from an asynchronous
 * login-info API call, and onGetEcommerceId supplies the store id that ECommerceUtils uses to name
 * its preferences file.
 */
package br.com.renlavio;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import br.com.renlavio.core.api.ECommerceAPI;
import br.com.renlavio.core.api.ECommerceAPIMethods;
import br.com.renlavio.core.model.CustomLinks;

import com.google.firebase.analytics.FirebaseAnalytics;

import futura.android.application.br.ApplicationContext;
import futura.android.firebase.FirebaseCloudMessagingController;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.HashMap;

public class EcommerceApplication extends MultiDexApplication implements FirebaseCloudMessagingController.FirebaseCloudMessagingEcommerceApp {

    private static EcommerceApplication sInstance;
    private Context mContext;

    public ArrayList<CustomLinks> mCustomLinks;

    // Objetos guardados e recuperados por putObject/popObject
    public HashMap<String, Object> mSaveInstances;


    @Override
    public void onCreate() {
        super.onCreate();

        mSaveInstances = new HashMap<>();

        ApplicationContext.init(this);

        mCustomLinks = new ArrayList<>();

        // Set only after the fields above are initialized; until this line runs, getInstance
        // returns null.
        sInstance = this;

        mContext = getApplicationContext();

        // Habilita ou desabilita as informações do Firebase de debug dependendo se é Debug Build ou não
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(!FuncoesUteis.isDebugBuild(this));

        if (isFirebaseCloudMessagingEnabled()) {
            FirebaseCloudMessagingController.init(this);
        }
    }


    public void putObject(String key, Object obj) {
        mSaveInstances.put(key, obj);
    }

    /**
     * Removing the entry while returning it means each stored object can be taken only once; a
     * second call with the same key, or an unknown key, returns null.
     */
    public Object popObject(String key) {
        return mSaveInstances.remove(key);
    }

    public void getInfo(){
        ECommerceAPIMethods.infoLogin(new ECommerceAPI.APIMethodListener() {
            @Override
            public void onSucesso(ECommerceAPI.APIMethod pMetodo) {
                ECommerceAPIMethods.InfoLoginAPIMethod infoLoginAPIMetod = (ECommerceAPIMethods.InfoLoginAPIMethod) pMetodo;
                try{
                    // On success the whole list is replaced, not merged; if reading the links
                    // throws, the previous list stays and the error is only logged.
                    mCustomLinks = infoLoginAPIMetod.getCustomLink();
                }
                catch(Exception e){
                    Log.d("LOGIN", "getInfo", e);
                }
            }

            @Override
            public void onErro(Exception pErro) {
                Log.d("LOGIN", "getInfo", pErro);
            }
        });
    }

    public static EcommerceApplication getInstance() {
        return sInstance;
    }

    public Context getAppContext() {
        return mContext;
    }


    private boolean isFirebaseCloudMessagingEnabled() {
        return getResources().getBoolean(R.bool.fcm_enabled);
    }

    @Override
    public int onGetEcommerceId() {
        // Store id from resources; it also prefixes the SharedPreferences file name built in
        // ECommerceUtils.
        return getResources().getInteger(R.integer.ecommerce_id);
    }
}
