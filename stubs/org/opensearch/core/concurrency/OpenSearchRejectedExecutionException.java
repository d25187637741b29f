// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.concurrency;

import java.util.concurrent.RejectedExecutionException;

public class OpenSearchRejectedExecutionException extends RejectedExecutionException {

    private final boolean isExecutorShutdown;

    public OpenSearchRejectedExecutionException(String message, boolean isExecutorShutdown) {
        super(message);
        this.isExecutorShutdown = isExecutorShutdown;
    }

    /** True when the work was rejected because the executor was shut down. */
    public boolean isExecutorShutdown() {
        return isExecutorShutdown;
    }
}
