// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster;

/** Tells the listeners of the state that has just been applied. */
public record ClusterStateChangedEvent(ClusterState state) {
}
