/*
 * Lets any Context, not only an activity, get an activity result through a callback. start
 * registers a one-off receiver on a unique action and launches this activity. The activity starts
 * the wrapped intent for a result, broadcasts the result code and data on that action, then
 * finishes. The receiver unregisters itself and hands both values to the Listener.
 */
package futura.android.util.br;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class ResultHandlerActivity extends AppCompatActivity {

    private static final String INTENT_EXTRA = "intent";

    private static final String ACTION_EXTRA = "intent_filter";

    private static final String RESULT_CODE_EXTRA = "result_code";

    private static final int REQUEST_CODE = 1;

    public static void start(final Context pContext, Intent pIntent, final Listener pListener) {

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context pContextRecebido, Intent pIntentRecebido) {

                // Unregistering first makes the receiver fire at most once, since its action
                // string is never reused.
                pContext.getApplicationContext().unregisterReceiver(this);

                if (pIntentRecebido != null) {
                    // A broadcast that lacks the code yields 0, which is Activity.RESULT_CANCELED.
                    pListener.onResult(pIntentRecebido.getIntExtra(RESULT_CODE_EXTRA, 0),
                            (Intent) pIntentRecebido.getParcelableExtra(INTENT_EXTRA));
                }
            }
        };

        // A random UUID per call keeps concurrent callers from receiving each other's results.
        String filtro = String.format("ResultHandlerActivity.%s", UUID.randomUUID().toString());
        Intent activityIntent = new Intent(pContext, ResultHandlerActivity.class);

        // Registered before the activity starts, so the result broadcast cannot arrive before a
        // receiver exists. The application context outlives a caller that is destroyed meanwhile.
        pContext.getApplicationContext().registerReceiver(receiver, new IntentFilter(filtro));

        activityIntent.putExtra(INTENT_EXTRA, pIntent);
        activityIntent.putExtra(ACTION_EXTRA, filtro);
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(pContext instanceof Activity)) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        pContext.startActivity(activityIntent);
    }

    @Override
    protected void onCreate(@Nullable Bundle pSavedInstanceState) {

        super.onCreate(pSavedInstanceState);

        // A recreated activity is still waiting for the result of the intent started before.
        if (pSavedInstanceState == null) {
            startActivityForResult((Intent) getIntent().getParcelableExtra(INTENT_EXTRA), REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, @Nullable Intent pData) {

        super.onActivityResult(pRequestCode, pResultCode, pData);

        if (pRequestCode == REQUEST_CODE) {

            // The broadcast action is the unique filter string chosen in start, so only that
            // call's receiver gets it.
            Intent resultIntent = new Intent(getIntent().getStringExtra(ACTION_EXTRA));

            resultIntent.putExtra(RESULT_CODE_EXTRA, pResultCode);
            resultIntent.putExtra(INTENT_EXTRA, pData);

            sendBroadcast(resultIntent);

            finish();
        }
    }

    public interface Listener {

        void onResult(int pResultCode, Intent pIntent);
    }
}
