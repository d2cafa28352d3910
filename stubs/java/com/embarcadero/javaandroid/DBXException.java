// Stands in for the DataSnap REST client's DBXException (Embarcadero's Java Android client, which
// can't be had): a failed server call, with the server's or the transport's message.
package com.embarcadero.javaandroid;

public class DBXException extends Exception {

    public DBXException(String message) {
        super(message);
    }

    public DBXException(String message, Throwable cause) {
        super(message, cause);
    }
}
