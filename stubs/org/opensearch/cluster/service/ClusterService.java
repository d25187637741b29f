// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.cluster.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.opensearch.cluster.ClusterState;
import org.opensearch.cluster.ClusterStateChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.monitor.jvm.JvmInfo;

/** Holds the node's current cluster state and tells its listeners when the host applies a new one. */
public class ClusterService {

    private final List<ClusterStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ClusterState state;
    private volatile boolean stopped;

    public ClusterService(ClusterState state) {
        this.state = state;
    }

    public ClusterState state() {
        return state;
    }

    public void addListener(ClusterStateListener listener) {
        listeners.add(listener);
    }

    /** Called by the host: makes the state current, then tells every listener. */
    public void applyState(ClusterState newState) {
        state = newState;
        final ClusterStateChangedEvent event = new ClusterStateChangedEvent(newState);
        listeners.forEach(listener -> listener.clusterChanged(event));
    }

    /** Records that the node was stopped; the host reads it with isStopped. */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public JvmInfo getJvmInfo() {
        return new JvmInfo(Runtime.getRuntime().maxMemory());
    }
}
