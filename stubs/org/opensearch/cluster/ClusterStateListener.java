// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster;

public interface ClusterStateListener {

    void clusterChanged(ClusterStateChangedEvent event);
}
