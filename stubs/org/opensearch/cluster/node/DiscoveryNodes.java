// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster.node;

public class DiscoveryNodes {

    private final DiscoveryNode localNode;
    private final DiscoveryNode clusterManagerNode;
    private final int size;

    /**
     * @param clusterManagerNode the elected cluster-manager node, or null while none is elected
     * @param size               the number of nodes in the cluster
     */
    public DiscoveryNodes(DiscoveryNode localNode, DiscoveryNode clusterManagerNode, int size) {
        this.localNode = localNode;
        this.clusterManagerNode = clusterManagerNode;
        this.size = size;
    }

    public DiscoveryNode getLocalNode() {
        return localNode;
    }

    public DiscoveryNode getClusterManagerNode() {
        return clusterManagerNode;
    }

    public int getSize() {
        return size;
    }

    public boolean isLocalNodeElectedClusterManager() {
        return localNode != null && localNode.equals(clusterManagerNode);
    }
}
