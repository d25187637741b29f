// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.skylite.common.util.concurrent;

import java.util.concurrent.RejectedExecutionException;

public class SkyliteRejectedExecutionException extends RejectedExecutionException {

    private final boolean isExecutorShutdown;

    public SkyliteRejectedExecutionException(String message, boolean isExecutorShutdown) {
        super(message);
        this.isExecutorShutdown = isExecutorShutdown;
    }

    /** True when the work was rejected because the executor was shut down. */
    public boolean isExecutorShutdown() {
        return isExecutorShutdown;
    }
}
