// Stands in for the DataSnap REST client's generated proxy DSProxyPonto (Embarcadero's Java Android
// client, which can't be had): the same calls, to the server's TfOtr_ServerMethodsPonto class.
package com.embarcadero.javaandroid;

public class DSProxyPonto {

    public static class TfOtr_ServerMethodsPonto extends DSProxy.TfOtr_ServerMethodsUnit {

        public TfOtr_ServerMethodsPonto(DSRESTConnection connection) {
            super(connection);
        }

        @Override
        protected String getClassName() {
            return "TfOtr_ServerMethodsPonto";
        }
    }
}
