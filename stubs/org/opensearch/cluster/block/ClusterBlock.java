// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster.block;

public record ClusterBlock(int id, String description) {
}
