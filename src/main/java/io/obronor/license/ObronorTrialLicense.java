package io.obronor.license;

import java.util.Date;
import java.util.UUID;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;

public class ObronorTrialLicense extends ObronorLicense {

    /**
     * Constructs a ObronorTrialLicense with a standardized type: "Trial License".
     *
     * @param id           The unique identifier for the license.
     * @param licensee     Licensee of the license.
     * @param expiration   The expiration date of the Obronor license.
     */
    public ObronorTrialLicense(UUID id, String licensee, Date expiration) {
        // Trial licenses carry no resource count and use the base constructor without one.
        super(id, ObronorLicenseFactory.TRIAL_TYPE, licensee, expiration);
    }

    /**
     * Verifies the validity of the Obronor Trial license online.
     *
     * @param httpClient  The HTTP client used to make the verification request.
     * @param clusterId   The cluster ID associated with the license.
     * @return True if the license is successfully verified online, false otherwise.
     */
    @Override
    public boolean verifyRemote(CloseableHttpAsyncClient httpClient, String clusterId) {
        // No node or quantity is sent; the server checks the license against the cluster only.
        return super.verifyRemoteRequest(httpClient, createResourceLicenseCheckJSON(clusterId, null, 0));
    }

    /**
     * Create JSON for providing to the license server for verification
     *
     * @param clusterId The license's assigned cluster
     * @param nodeId The node ID to be verified
     * @param quantity The resource quantity to be verified (eg: heap size)
     *
     * @return A JSON string
     */
    @Override
    public String createResourceLicenseCheckJSON(final String clusterId, final String nodeId, final int quantity) {
        // No quantity here
        return "{\"cluster_id\":\"" + clusterId + "\",\"license_id\":\"" + this.id() + "\"}";
    }

    /**
     * Checks if the current license is a trial license.
     *
     * @return True, as this is a trial license object.
     */
    @Override
    public boolean isTrial() {
        return true;
    }
}
