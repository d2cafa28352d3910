/*
 * Carries a deferred Activity target inside an Intent and launches it later.
 * createIntentWithPendingActivityData puts a PendingActivityData, holding a class name and
 * optional extras, on an intent for another activity. That activity passes its intent to
 * startPendingActivity, which removes the data, resolves the class by name and starts it in a
 * fresh task.
 */
package futura.android.controle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import futura.android.parcelable.PendingActivityData;

public class PendingActivityController {

    private static final String PENDING_ACTIVITY_DATA_EXTRA_NAME = "PENDING_ACTIVITY_DATA_EXTRA_NAME";

    /**
     * Removes the extra after reading it, so a second call with the same intent, for example after
     * the activity is recreated, returns null and nothing is relaunched.
     */
    public static PendingActivityData popPendingActivityData(Intent pIntent) {
        PendingActivityData pendingActivityData = pIntent.getParcelableExtra(PENDING_ACTIVITY_DATA_EXTRA_NAME);
        if (pendingActivityData == null) {
            return null;
        }
        pIntent.removeExtra(PENDING_ACTIVITY_DATA_EXTRA_NAME);
        return pendingActivityData;
    }

    public static void startPendingActivity(Activity pActivity, Intent pIntent, Listener pListener) throws Exception {
        try {
            PendingActivityData pendingActivityData = popPendingActivityData(pIntent);
            if (pendingActivityData == null) {
                return;
            }
            if (pendingActivityData.getActivity() == null) {
                throw new Exception("Classe não informada.");
            }

            // The name must resolve to an Activity subclass; any other class is rejected before
            // the listener or startActivity sees it.
            Class<?> activityClass = null;
            try {
                activityClass = Class.forName(pendingActivityData.getActivity());
                if (!Activity.class.isAssignableFrom(activityClass)) {
                    throw new Exception("Classe inválida: " + pendingActivityData.getActivity());
                }
            } catch (ClassNotFoundException e) {
                throw new Exception("Classe não encontrada: " + pendingActivityData.getActivity());
            }

            // The listener may be null. If onSetActivityClass throws, the activity is not started.
            if (pListener != null) {
                pListener.onSetActivityClass(activityClass);
            }

            Intent activityIntent = new Intent(pActivity, activityClass);
            activityIntent.putExtras(pendingActivityData.getData());
            // NEW_TASK with CLEAR_TASK removes the existing task's activities, so the target
            // becomes the root of a new task.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pActivity.startActivity(activityIntent);

        } catch (Exception e) {
            // Every failure, including those thrown above, is rewrapped with a user-facing prefix;
            // only the inner message is kept, not the original exception.
            throw new Exception("Não foi possível abrir os dados da notificação.\n" + e.getMessage());
        }
    }

    /**
     * The intent targets pClassToStart. pClassPendingActivity is stored only by name and opened
     * later by startPendingActivity, and a null bundle leaves the data unset.
     */
    public static Intent createIntentWithPendingActivityData(Context pContext, Class<? extends Activity> pClassToStart, Class<? extends Activity> pClassPendingActivity, Bundle pBundle) {
        Intent intent = new Intent(pContext, pClassToStart);

        PendingActivityData pendingActivityData = new PendingActivityData();
        pendingActivityData.setActivity(pClassPendingActivity.getName());

        if (pBundle != null) {
            pendingActivityData.setData(pBundle);
        }

        intent.putExtra(PENDING_ACTIVITY_DATA_EXTRA_NAME, pendingActivityData);

        return intent;
    }

    public interface Listener {

        void onSetActivityClass(Class pClass) throws Exception;
    }
}
