package io.obronor.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of every license: the fields read from the certificate header, the signature check and the
 * request to the license server.
 */
public abstract class ObronorLicense implements IObronorLicense {

    /**
     * The resource metrics a license check can report to the license server.
     */
    public enum LICENSE_METRIC {
        MAX_HEAP
    }

    public static final String BEGIN_SIGNATURE = "-----BEGIN SIGNATURE-----";
    public static final String END_SIGNATURE = "-----END SIGNATURE-----";

    /** Classpath resource holding the maker's public key (X.509, PEM); it is not shipped here. */
    static final String PUBLIC_KEY_RESOURCE = "/io/obronor/license/license-public-key.pem";

    /** The JVM system property that overrides the license server's URL. */
    public static final String LICENSE_SERVER_PROPERTY = "obronor.license.server";
    public static final String DEFAULT_LICENSE_SERVER = "https://license.obronor.io/api/v1/license/check";
    private static final int LICENSE_SERVER_TIMEOUT_SECONDS = 30;

    private static final Logger logger = LogManager.getLogger(ObronorLicense.class);

    private final UUID id;
    private final String type;
    private final String licensee;
    private final Date expiration;
    /** Null when the certificate carries no resource count. */
    private final Integer resources;

    /**
     * Creates a license without a resource count.
     */
    protected ObronorLicense(UUID id, String type, String licensee, Date expiration) {
        // null cannot bind to int, so this call reaches the private Integer constructor.
        this(id, type, licensee, expiration, null);
    }

    /**
     * Creates a license with a resource count.
     */
    protected ObronorLicense(UUID id, String type, String licensee, Date expiration, int resources) {
        // Boxed so that the private constructor can tell a count from no count.
        this(id, type, licensee, expiration, Integer.valueOf(resources));
    }

    private ObronorLicense(UUID id, String type, String licensee, Date expiration, Integer resources) {
        this.id = id;
        this.type = type;
        this.licensee = licensee;
        this.expiration = expiration;
        this.resources = resources;
    }

    /**
     * Splits a certificate into its header and its signature. The signature, which may wrap over
     * lines, stands between the BEGIN and END SIGNATURE lines; without a BEGIN line the whole text is
     * the header and the signature is empty.
     *
     * @param certificate The certificate text.
     * @return {header, signature}, the signature without white space.
     */
    public static String[] parts(final String certificate) {
        // END is searched only after BEGIN, and text after END is dropped. Example: "H\n-----BEGIN
        // SIGNATURE-----\nab\ncd\n-----END SIGNATURE-----" gives {"H", "abcd"}.
        final int begin = certificate.indexOf(BEGIN_SIGNATURE);
        if (begin < 0) {
            return new String[] {certificate.trim(), ""};
        }
        int end = certificate.indexOf(END_SIGNATURE, begin);
        // Without an END line, the signature runs to the end of the text.
        if (end < 0) {
            end = certificate.length();
        }
        final String signature = certificate.substring(begin + BEGIN_SIGNATURE.length(), end).replaceAll("\\s", "");
        return new String[] {certificate.substring(0, begin).trim(), signature};
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    /**
     * Checks the SHA256withRSA signature over the header, its lines trimmed and joined with "\n".
     * Fails when the public key resource is missing or the signature is empty, malformed or does
     * not match.
     */
    @Override
    public boolean verifySignature(final String certificate) {
        final String[] parts = parts(certificate);
        // An empty signature is refused before the key is loaded.
        if (parts[1].isEmpty()) {
            logger.error("License certificate {} is not signed", id);
            return false;
        }
        // The key is read from the classpath on every call.
        try (InputStream pem = ObronorLicense.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (pem == null) {
                logger.error("The public key {} is missing, so license certificate {} cannot be verified", PUBLIC_KEY_RESOURCE, id);
                return false;
            }
            // Stripping the PEM armour and all white space leaves the Base64 of the DER key.
            final String key = new String(pem.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
            final PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            // Each header line is trimmed, which also drops a trailing '\r'. So CRLF line ends and
            // indentation do not change the bytes that are verified.
            final String header = Arrays.stream(parts[0].split("\n")).map(String::trim).collect(Collectors.joining("\n"));
            verifier.update(header.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.getDecoder().decode(parts[1]))) {
                return true;
            }
            logger.error("The signature of license certificate {} does not match", id);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            logger.error("The signature of license certificate {} could not be checked", id, e);
        }
        return false;
    }

    @Override
    public boolean isExpired() {
        // Compared with the system time on each call, so a license becomes expired while the node
        // runs.
        return expiration.before(new Date());
    }

    /**
     * A license made with a resource count limits the cluster to that many nodes, unless it counts
     * resource units instead.
     */
    @Override
    public boolean hasNodeLimit() {
        return resources != null && !(this instanceof IObronorResourceUnitLicense);
    }

    @Override
    public int getNodeLimit() {
        // A resource-unit license also returns its count here, although hasNodeLimit is false for
        // it.
        return resources == null ? 0 : resources;
    }

    @Override
    public boolean verifyRemote(CloseableHttpAsyncClient httpClient, String clusterId) {
        // The base body ignores the node and the quantity, so null and 0 are passed.
        return verifyRemoteRequest(httpClient, createResourceLicenseCheckJSON(clusterId, null, 0));
    }

    @Override
    public String createResourceLicenseCheckJSON(final String clusterId, final String nodeId, final int quantity) {
        // The cluster-only body; the node and quantity are sent by resource-unit licenses.
        return "{\"cluster_id\":\"" + clusterId + "\",\"license_id\":\"" + this.id() + "\"}";
    }

    /**
     * Create JSON reporting a node's resource use to the license server
     *
     * @param clusterId The license's assigned cluster
     * @param nodeId The node ID to be verified
     * @param metric The resource the quantity measures
     * @param quantity The resource quantity to be verified
     *
     * @return A JSON string
     */
    protected String createResourceLicenseCheckJSON(final String clusterId, final String nodeId, final LICENSE_METRIC metric, final int quantity) {
        // Example:
        // {"cluster_id":"c","license_id":"<id>","node_id":"n","metric":"MAX_HEAP","quantity":512}.
        return "{\"cluster_id\":\"" + clusterId + "\",\"license_id\":\"" + this.id() + "\",\"node_id\":\"" + nodeId
                + "\",\"metric\":\"" + metric.name() + "\",\"quantity\":" + quantity + "}";
    }

    /**
     * POSTs the JSON to the license server, at the URL the system property obronor.license.server
     * names or else the default, and waits at most 30 seconds for the answer.
     *
     * @return True only if the server answers HTTP 200.
     */
    protected boolean verifyRemoteRequest(final CloseableHttpAsyncClient httpClient, final String json) {
        // The property is read on every request, so a change applies from the next check.
        final String server = System.getProperty(LICENSE_SERVER_PROPERTY, DEFAULT_LICENSE_SERVER);
        Future<SimpleHttpResponse> response = null;
        try {
            final SimpleHttpRequest request = SimpleRequestBuilder.post(server).setBody(json, ContentType.APPLICATION_JSON).build();
            response = httpClient.execute(request, null);
            // A timeout, a failed exchange or an interrupt lands in the catch below.
            final int status = response.get(LICENSE_SERVER_TIMEOUT_SECONDS, TimeUnit.SECONDS).getCode();
            // Only 200 passes; any other 2xx is refused.
            if (status == HttpStatus.SC_OK) {
                return true;
            }
            logger.error("The license server {} refused license {} with HTTP status {}", server, id, status);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so that the caller's thread still sees the
                // interrupt.
                Thread.currentThread().interrupt();
            }
            if (response != null) {
                // Cancels a request that timed out or failed, so it does not keep running.
                response.cancel(true);
            }
            logger.error("License {} could not be verified with the license server {}", id, server, e);
        }
        return false;
    }
}
