package io.obronor.license;

import java.util.Date;
import java.util.UUID;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;

/**
 * A license whose resource units are counted as maximum heap per node.
 */
public class ObronorProductLicense extends ObronorLicense implements IObronorResourceUnitLicense {

    /**
     * Creates a new ObronorProductLicense instance with the specified parameters.
     *
     * @param id           The ID of the license.
     * @param licensee     The licensee name associated with the license.
     * @param expiration   The expiration date of the license.
     * @param resources    The number of resources or units the license is valid for.
     */
    public ObronorProductLicense(UUID id, String licensee, Date expiration, int resources) {
        super(id, ObronorLicenseFactory.PRODUCT_TYPE, licensee, expiration, resources);
    }

    /**
     * Verifies the remote status of the ObronorProductLicense.
     *
     * @param httpClient   The HTTP client to use for the request.
     * @param clusterId    The cluster ID associated with the license.
     * @param nodeId       The node ID associated with the license.
     * @param maxHeap      The maximum heap size allowed by the license.
     * @return True if the remote verification is successful, false otherwise.
     */
    @Override
    public boolean verifyRemote(CloseableHttpAsyncClient httpClient, String clusterId, String nodeId, int maxHeap) {
        // The request body reports the node's maximum heap under the MAX_HEAP metric, so the
        // server checks heap size rather than a generic count.
        return super.verifyRemoteRequest(httpClient, createResourceLicenseCheckJSON(clusterId, nodeId, ObronorLicense.LICENSE_METRIC.MAX_HEAP, maxHeap));
    }

    @Override
    public String createResourceLicenseCheckJSON(final String clusterId, final String nodeId, final int maxHeap) {
        // Both paths build the same body, so verifyRemote and external callers send identical
        // JSON.
        return createResourceLicenseCheckJSON(clusterId, nodeId, ObronorLicense.LICENSE_METRIC.MAX_HEAP, maxHeap);
    }
}
