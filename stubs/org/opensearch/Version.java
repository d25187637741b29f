// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch;

public final class Version<T> {

    public static final Version<?> V_EMPTY = new Version<>();

    private Version() {
    }
}
