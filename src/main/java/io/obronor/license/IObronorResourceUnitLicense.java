package io.obronor.license;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;

/**
 * A license whose resources are counted in units reported by each node, rather than in nodes.
 */
public interface IObronorResourceUnitLicense extends IObronorLicense {

    /**
     * Verifies the license with the license server, reporting the resources in use.
     *
     * @param httpClient The HTTP client used for the request.
     * @param clusterId  The ID of the cluster using the license.
     * @param nodeId     The ID of the node sending the check.
     * @param maxHeap    The maximum heap of the cluster, in MB.
     * @return True if the license server accepts the license.
     */
    boolean verifyRemote(CloseableHttpAsyncClient httpClient, String clusterId, String nodeId, int maxHeap);
}
