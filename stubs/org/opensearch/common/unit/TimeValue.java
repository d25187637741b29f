// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.common.unit;

/** A delay, held in whole seconds. */
public record TimeValue(long seconds) {

    public static TimeValue timeValueSeconds(long seconds) {
        return new TimeValue(seconds);
    }

    public String getStringRep() {
        return seconds + "s";
    }
}
