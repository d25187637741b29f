// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster.node;

public record DiscoveryNode(String id) {

    public String getId() {
        return id;
    }
}
