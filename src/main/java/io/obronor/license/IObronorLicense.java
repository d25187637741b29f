package io.obronor.license;

import java.util.UUID;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;

/**
 * A license loaded from a certificate, with the checks the license checker runs against it.
 */
public interface IObronorLicense {

    /**
     * @return The unique identifier of the license.
     */
    UUID id();

    /**
     * @return True if this is a trial license.
     */
    boolean isTrial();

    /**
     * Verifies the certificate's signature with the maker's public key.
     *
     * @param certificate The certificate this license was parsed from.
     * @return True if the signature matches the certificate's header.
     */
    boolean verifySignature(String certificate);

    /**
     * @return True if the expiration date has passed.
     */
    boolean isExpired();

    /**
     * @return True if the license limits the number of nodes in the cluster.
     */
    boolean hasNodeLimit();

    /**
     * @return The number of nodes the license allows.
     */
    int getNodeLimit();

    /**
     * Verifies the license with the license server.
     *
     * @param httpClient The HTTP client used for the request.
     * @param clusterId  The ID of the cluster using the license.
     * @return True if the license server accepts the license.
     */
    boolean verifyRemote(CloseableHttpAsyncClient httpClient, String clusterId);

    /**
     * Create JSON for providing to the license server for verification
     *
     * @param clusterId The license's assigned cluster
     * @param nodeId The node ID to be verified
     * @param quantity The resource quantity to be verified (eg: heap size)
     *
     * @return A JSON string
     */
    String createResourceLicenseCheckJSON(String clusterId, String nodeId, int quantity);
}
