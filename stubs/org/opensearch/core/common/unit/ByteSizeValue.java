// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.common.unit;

public record ByteSizeValue(long bytes) {

    public long getMb() {
        return bytes / (1024 * 1024);
    }
}
