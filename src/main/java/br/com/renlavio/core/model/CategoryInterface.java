/*
 * Name accessor shared by all three category levels.
 */
package br.com.renlavio.core.model;

public interface CategoryInterface {
    String getName();
}
