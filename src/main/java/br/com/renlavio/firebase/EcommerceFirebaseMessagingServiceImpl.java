/*
 * Turns a notification's click action and data map into an Intent that opens MainActivity. The
 * base class calls onGetClickActionIntent, which matches the action string to a ClickAction
 * constant without regard to case. Each constant carries a MainActivity.PendingAction. For the
 * product, promotion and link actions, the data is copied into a Bundle tagged with that pending
 * action and wrapped by PendingActivityController. The open-app action returns the plain main
 * activity intent instead. beforeCreatePendingIntent adds FLAG_ACTIVITY_CLEAR_TOP to the intent
 * that is handed to it.
 */
package br.com.renlavio.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.com.renlavio.activity.MainActivity;

import futura.android.controle.PendingActivityController;
import futura.android.firebase.FirebaseMessagingServiceImpl;

import java.util.Locale;
import java.util.Map;

public class EcommerceFirebaseMessagingServiceImpl extends FirebaseMessagingServiceImpl {

    /**
     * Maps each click action name to a MainActivity pending action; the constant names must equal
     * the upper-cased incoming action string exactly.
     */
    private enum ClickAction {
        CLICK_ACTION_OPEN_PRODUTO(MainActivity.PendingAction.OPEN_PRODUTO),
        CLICK_ACTION_OPEN_PROMOCAO(MainActivity.PendingAction.OPEN_PROMOCAO),
        CLICK_ACTION_OPEN_LINK(MainActivity.PendingAction.OPEN_LINK),
        CLICK_ACTION_OPEN_APP(MainActivity.PendingAction.OPEN_APP);


        private final MainActivity.PendingAction mPendingAction;

        ClickAction(MainActivity.PendingAction mPendingAction) {
            this.mPendingAction = mPendingAction;
        }

        public MainActivity.PendingAction getPendingAction() {
            return mPendingAction;
        }
    }

    private static final String TAG = "FCM";

    @Override
    public Intent onGetClickActionIntent(String clickAction, Map<String, String> data) {
        ClickAction action;

        try {
            // Locale.ROOT makes "click_action_open_produto" become CLICK_ACTION_OPEN_PRODUTO on
            // any device locale; an unknown name throws IllegalArgumentException, which is logged
            // and gives a null intent.
            action = ClickAction.valueOf(clickAction.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "onGetClickActionIntent", ex);
            return null;
        }

        // Any failure while building a bundle, such as a missing or non-numeric id, is logged and
        // falls through to the final return null.
        try {
            switch (action) {
                case CLICK_ACTION_OPEN_PRODUTO:
                    return createPendingActivityDataIntent(action, getOpenProdutoData(data));

                case CLICK_ACTION_OPEN_PROMOCAO:
                    return createPendingActivityDataIntent(action, getOpenPromocaoData(data));

                case CLICK_ACTION_OPEN_LINK:
                    return createPendingActivityDataIntent(action, getOpenEcommerceLinkData(data));

                case CLICK_ACTION_OPEN_APP:
                    return getMainActivityIntent();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onGetClickActionIntent", ex);
        }

        return null;
    }

    private Intent createPendingActivityDataIntent(ClickAction action, Bundle bundle) {
        // The pending action is stored by its enum name under "pending_action", next to the extras
        // that are specific to that action.
        bundle.putString("pending_action", action.getPendingAction().toString());
        return PendingActivityController.createIntentWithPendingActivityData(this, getMainActivityClass(), MainActivity.class, bundle);
    }

    private Bundle getOpenProdutoData(Map<String, String> data) {
        Bundle bundle = new Bundle();
        // Integer.valueOf throws if produto_id is missing or not numeric, for example "12a"; the
        // caller's catch turns that into a null intent.
        bundle.putInt("produto_id", Integer.valueOf(data.get("produto_id")));
        return bundle;
    }

    private Bundle getOpenPromocaoData(Map<String, String> data) {
        Bundle bundle = new Bundle();
        bundle.putInt("promocao_id", Integer.valueOf(data.get("promocao_id")));
        return bundle;
    }

    private Bundle getOpenEcommerceLinkData(Map<String, String> data) {
        Bundle bundle = new Bundle();
        // The value is read from the android_link key but stored as link; a missing key stores
        // null.
        bundle.putString("link", data.get("android_link"));
        return bundle;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public void beforeCreatePendingIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
