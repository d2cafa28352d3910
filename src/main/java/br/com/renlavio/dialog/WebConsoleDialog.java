/*
 * Shows a dialog holding the text collected by the WebConsole singleton. The layout is inflated
 * without a parent, and its message TextView is filled once from getMessages() before the dialog
 * is shown. The dialog therefore shows a snapshot of the log and does not update while it is open.
 */
package br.com.renlavio.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.renlavio.R;
import br.com.renlavio.general.WebConsole;

public class WebConsoleDialog {

    public static void show(Context context){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dialogView = (ViewGroup) layoutInflaterAndroid.inflate(R.layout.dialog_web_console, null);

        TextView tvMessages = dialogView.findViewById(R.id.DialogWebConsole_tvMessages);
        tvMessages.setText(WebConsole.getInstance().getMessages());

        dialogBuilder.setView(dialogView);
        dialogBuilder.show();
    }
}
