// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.persistent;

public final class PersistentTasksCustomMetadata {

    private PersistentTasksCustomMetadata() {
    }

    public static class PersistentTask<P extends PersistentTaskParams> {

        private final String id;
        /** The task created for it on this node. */
        AllocatedPersistentTask allocated;

        public PersistentTask(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
