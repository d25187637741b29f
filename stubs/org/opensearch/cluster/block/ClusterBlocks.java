// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster.block;

import java.util.Set;

/** The blocks of a cluster state that apply to the whole cluster. */
public record ClusterBlocks(Set<ClusterBlock> global) {

    /** Present until the cluster state has been recovered. */
    public static final ClusterBlock STATE_NOT_RECOVERED_BLOCK = new ClusterBlock(1, "state not recovered / initialized");

    public boolean hasGlobalBlock(ClusterBlock block) {
        return global.contains(block);
    }
}
