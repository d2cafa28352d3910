/*
 * Collects WebView console messages into one in-memory text log, shared through a lazily created
 * singleton. addMessage appends a message only while the show_web_console boolean resource is
 * true. Each entry holds the current time, the message, its source and its line number.
 * getMessages returns the text collected so far. Appends and reads both lock on mSync.
 */
package br.com.renlavio.general;

import android.webkit.ConsoleMessage;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.R;

import futura.android.util.br.Formatadores;

import java.util.Date;

public class WebConsole {

    private static WebConsole sInstance;
    private final Object mSync = new Object();
    /**
     * Grows for the life of the process; nothing in this class clears it.
     */
    private StringBuilder mMessages = new StringBuilder();

    public static synchronized WebConsole getInstance() {
        if (sInstance == null) return sInstance = new WebConsole();
        return sInstance;
    }

    private WebConsole() {
    }

    public void addMessage(ConsoleMessage pMessage) {
        if (!isConsoleMessageEnabled()) return;

        synchronized (mSync) {
            mMessages.append(getConsoleMessage(pMessage));
        }
    }

    public String getMessages() {
        synchronized (mSync) {
            return mMessages.toString();
        }
    }

    public synchronized boolean isConsoleMessageEnabled() {
        return EcommerceApplication.getInstance().getResources().getBoolean(R.bool.show_web_console);
    }

    private String getConsoleMessage(ConsoleMessage pMessage) {
        return "[" + Formatadores.getInstance().formataHora(new Date()) + "] " + pMessage.message() + "\n"
                + "-> " + pMessage.sourceId() + " (" + pMessage.lineNumber() + ")\n\n";
    }
}
