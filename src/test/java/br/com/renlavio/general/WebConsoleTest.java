/*
 * Tests that WebConsole keeps each console message with a time stamp, its source and its line, and
 * that WebConsoleDialog shows the stored text.
 */
package br.com.renlavio.general;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.R;
import br.com.renlavio.dialog.WebConsoleDialog;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebConsoleTest {

    @Test
    public void mensagensGuardadasComHoraOrigemELinhaEMostradasNoDialogo() {
        WebConsole.getInstance().addMessage(new ConsoleMessage("Loja: página inicial carregada",
                "http://127.0.0.1:8280/index.php?route=common/home", 3, ConsoleMessage.MessageLevel.LOG));

        // Each entry is "[HH:MM:SS] message", then "-> source (line)", then a blank line.
        String esperado = "Loja: página inicial carregada\n-> http://127.0.0.1:8280/index.php?route=common/home (3)\n\n";
        String mensagens = WebConsole.getInstance().getMessages();
        // [hora de Formatadores.formataHora] mensagem / -> origem (linha)
        assertTrue(mensagens, mensagens.matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\] " + Pattern.quote(esperado)));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebConsoleDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texto = ((TextView) dialog.findViewById(R.id.DialogWebConsole_tvMessages)).getText().toString();
        // The dialog's text must end with the same entry, without its time stamp.
        assertTrue(texto, texto.endsWith(esperado));
    }
}
