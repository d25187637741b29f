package io.obronor.license;

import java.util.Date;
import java.util.UUID;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;

/**
 * A license checked only locally; it never contacts the license server.
 */
public class ObronorLocalLicense extends ObronorLicense {

    /**
     * Creates a new instance of ObronorLocalLicense.
     *
     * @param id       The unique identifier for the Obronor license.
     * @param licensee The licensee of the Obronor license.
     * @param expiration       The expiration date of the Obronor license.
     * @param resources The number of resources allowed by the Obronor license.
     */
    public ObronorLocalLicense(UUID id, String licensee, Date expiration, int resources) {
        super(id, ObronorLicenseFactory.LOCAL_TYPE, licensee, expiration, resources);
    }

    /**
     * Verifies the Obronor license remotely.
     *
     * @param httpClient The HTTP client used for making the verification request.
     * @param clusterId  The ID of the cluster where the license is being verified.
     * @return Returns true, as local licenses do not need to be verified remotely.
     */
    @Override
    public boolean verifyRemote(CloseableHttpAsyncClient httpClient, String clusterId) {

        // Nothing to do here
        return true;
    }

    // Local licenses are not verified remotely, so there is nothing to send.
    @Override
    public String createResourceLicenseCheckJSON(final String clusterId, final String nodeId, final int quantity) {
        // The empty body is never sent, because verifyRemote does not make a request.
        return "";
    }
}
