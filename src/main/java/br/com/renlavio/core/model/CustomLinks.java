/*
 * Holds a custom link's title and target, fixed by the constructor since there are no setters.
 */
package br.com.renlavio.core.model;

public class CustomLinks {
    /** Título do link customizado */
    private String mTitulo;

    /** Link do item customizado. */
    private String mLink;

    public String getTitulo() {
        return this.mTitulo;
    }

    public String getLink() {
        return this.mLink;
    }

    public CustomLinks(String titulo, String link) {
        this.mTitulo = titulo;
        this.mLink = link;
    }
}
