// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.skylite.core.cluster.block;

public record ClusterBlock(int id, String description) {
}
