/*
 * Declares a one-method listener whose onComplete takes no arguments and returns nothing.
 */
package br.com.qualerio.progress.util;

public interface Callback {
    public void onComplete();
}
