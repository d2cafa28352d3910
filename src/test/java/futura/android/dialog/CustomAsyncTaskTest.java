/*
 * Drives CustomAsyncTask through its success and error paths and records each listener callback in
 * order, checking on which thread doInBackground runs. While the task runs a non-cancelable
 * ProgressDialog must be showing, and it must be dismissed once the task ends. A last test checks
 * that ProgressMessage shows the same kind of dialog until fechar is called.
 */
package futura.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import futura.android.application.br.TestMobileApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMobileApp.class)
public class CustomAsyncTaskTest {

    private AppCompatActivity mActivity;
    private final List<String> mPassos = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * doInBackground runs off the main thread while the final callbacks reach the main looper, so
     * the loop idles that looper every 10 ms, up to 200 times (about 2 s), until the four expected
     * steps are recorded.
     */
    private void executar(Exception pErro) throws InterruptedException {
        CustomAsyncTask.execute(mActivity, "Carregando", new CustomAsyncTask.CustomAsyncTaskListener() {
            public void onPreExecute() { mPassos.add("pre"); }
            public void doInBackground() throws Exception {
                // Records which thread runs the work, so the assertions prove it is not the main
                // looper.
                mPassos.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "background");
                if (pErro != null) throw pErro;
            }
            public void onPostExecute() { mPassos.add("post"); }
            public void onErro(Exception pE) { mPassos.add("erro:" + pE.getMessage()); }
            public void onSucesso() { mPassos.add("sucesso"); }
        });
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        for (int i = 0; i < 200 && mPassos.size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void successPath() throws Exception {
        executar(null);
        assertEquals(List.of("pre", "background", "post", "sucesso"), mPassos);
    }

    @Test
    public void errorPath() throws Exception {
        executar(new Exception("sem rede"));
        // A thrown exception replaces the success callback with onErro carrying its message;
        // onPostExecute still runs first.
        assertEquals(List.of("pre", "background", "post", "erro:sem rede"), mPassos);
    }

    @Test
    public void progressMessageShowsUntilClosed() {
        ProgressMessage mensagem = new ProgressMessage(mActivity, "Aguarde", "Lendo");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        mensagem.fechar();
        assertFalse(dialog.isShowing());
    }
}
