// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster;

import org.opensearch.cluster.block.ClusterBlocks;
import org.opensearch.cluster.metadata.Metadata;
import org.opensearch.cluster.node.DiscoveryNodes;

public record ClusterState(ClusterBlocks blocks, DiscoveryNodes nodes, Metadata metadata) {

    public DiscoveryNodes getNodes() {
        return nodes;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
