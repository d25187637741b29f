// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.obronor.plugins;

public interface ClusterPlugin {
}
