// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.skylite.core.cluster.state;

import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNodes;

public record ClusterState(ClusterBlocks blocks, DiscoveryNodes nodes, Metadata metadata) {

    public DiscoveryNodes getNodes() {
        return nodes;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
