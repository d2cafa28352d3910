/*
 * Holds one shared string constant, the key "route" for route parameters.
 */
package br.com.renlavio.core;

public final class TipoComum{

    public static final String ROUTE_PARAM_KEY = "route";
}
