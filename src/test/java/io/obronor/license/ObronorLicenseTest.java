/*
 * Tests license parsing and checking through ObronorLicenseFactory, using certificate text built
 * here around one fixed ID. They expect each type name to give its own license class, unsigned and
 * zero-filled signatures to fail verification, expiry to follow the Expiration date, and only some
 * types to report a node limit. The last test points remote checks at a local LicenseServer stub
 * that records each request body and refuses it with 403. It then checks which licenses contact
 * the server and the exact JSON each sends.
 */
package io.obronor.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.licenseserver.LicenseServer;

import java.text.ParseException;
import java.util.Base64;
import java.util.List;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.junit.jupiter.api.Test;

class ObronorLicenseTest {

    /**
     * Shared by every certificate, so tests can compare it with id() and with the license_id in
     * the bodies the server records.
     */
    private static final String ID = "3f1c2a9e-7b4d-4e8a-9c61-2d5f0b7a1e34";

    /**
     * Joins "Key: value" lines with \n and no trailing newline, adding Resources only when it is
     * non-null; for example ("Local", "2099-12-31", "2") ends in "Expiration:
     * 2099-12-31\nResources: 2".
     */
    private static String certificate(String type, String expiration, String resources) {
        return "ID: " + ID + "\nType: " + type + "\nLicensee: Example Ltd\nExpiration: " + expiration
                + (resources == null ? "" : "\nResources: " + resources);
    }

    /**
     * The 2099 expiration keeps these licenses unexpired, as the expiry test asserts.
     */
    private static IObronorLicense parse(String type, String resources) throws ParseException {
        return ObronorLicenseFactory.parse(certificate(type, "2099-12-31", resources));
    }

    @Test
    void factoryCreatesTheLicenseOfEachType() throws ParseException {
        assertInstanceOf(ObronorTrialLicense.class, parse(ObronorLicenseFactory.TRIAL_TYPE, null));
        assertInstanceOf(ObronorDeveloperLicense.class, parse(ObronorLicenseFactory.DEVELOPER_TYPE, null));
        assertInstanceOf(ObronorLocalLicense.class, parse(ObronorLicenseFactory.LOCAL_TYPE, "2"));
        assertInstanceOf(ObronorProductLicense.class, parse(ObronorLicenseFactory.PRODUCT_TYPE, "8"));
        final IObronorLicense enterprise = parse(ObronorLicenseFactory.ENTERPRISE_TYPE, null);
        assertInstanceOf(ObronorEnterpriseLicense.class, enterprise);
        assertEquals(ID, enterprise.id().toString());
        // The test expects a node limit of 1 even though this enterprise certificate has no
        // Resources line.
        assertEquals(1, enterprise.getNodeLimit());

        // An unknown type name gives IllegalArgumentException, while a date not in year-month-day
        // form gives ParseException.
        assertThrows(IllegalArgumentException.class, () -> parse("trial license", null));
        assertThrows(ParseException.class, () -> ObronorLicenseFactory.parse(certificate("Local", "31/12/2099", null)));
    }

    @Test
    void unsignedAndForgedCertificatesAreRefused() throws ParseException {
        final String unsigned = certificate(ObronorLicenseFactory.ENTERPRISE_TYPE, "2099-12-31", "3");
        // Appends a signature block of 256 zero bytes; the MIME encoder wraps them over several
        // lines between the markers.
        final String forged = unsigned + "\n" + ObronorLicense.BEGIN_SIGNATURE + "\n"
                + Base64.getMimeEncoder().encodeToString(new byte[256]) + "\n" + ObronorLicense.END_SIGNATURE + "\n";
        // Parsing a forged certificate does not throw, so refusal is left to verifySignature.
        final IObronorLicense license = ObronorLicenseFactory.parse(forged);

        // The text part excludes the newline before the block, and the signature part has the MIME
        // line breaks removed, so it equals the single-line encoding; with no block the signature
        // part is empty.
        assertEquals(unsigned, ObronorLicense.parts(forged)[0]);
        assertEquals(Base64.getEncoder().encodeToString(new byte[256]), ObronorLicense.parts(forged)[1]);
        assertEquals("", ObronorLicense.parts(unsigned)[1]);
        assertFalse(license.verifySignature(unsigned));
        assertFalse(license.verifySignature(forged));
    }

    @Test
    void expiryAndNodeLimitFollowTheCertificate() throws ParseException {
        // A past date makes the license expired.
        assertTrue(ObronorLicenseFactory.parse(certificate("Developer", "2000-01-01", null)).isExpired());
        assertFalse(parse(ObronorLicenseFactory.DEVELOPER_TYPE, null).isExpired());

        final IObronorLicense local = parse(ObronorLicenseFactory.LOCAL_TYPE, "3");
        assertTrue(local.hasNodeLimit());
        assertEquals(3, local.getNodeLimit());
        // Only Local and Enterprise report a node limit; Trial, Developer and Product do not, even
        // with a Resources line.
        assertTrue(parse(ObronorLicenseFactory.ENTERPRISE_TYPE, "5").hasNodeLimit());
        assertFalse(parse(ObronorLicenseFactory.TRIAL_TYPE, "5").hasNodeLimit());
        assertFalse(parse(ObronorLicenseFactory.DEVELOPER_TYPE, "5").hasNodeLimit());
        assertFalse(parse(ObronorLicenseFactory.PRODUCT_TYPE, "5").hasNodeLimit());
    }

    @Test
    void remoteChecksAreSentToTheLicenseServerWhichRefusesThem() throws Exception {
        // Port 0 takes a free port. The property is cleared in finally so later tests don't reach
        // a stopped server.
        final LicenseServer server = new LicenseServer(0);
        System.setProperty(ObronorLicense.LICENSE_SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + "/check");
        try (CloseableHttpAsyncClient httpClient = new ObronorLicensePlugin().createHttpClient()) {
            httpClient.start();

            // A Local license returns true without contacting the server, which is why no body has
            // been recorded yet.
            assertTrue(parse(ObronorLicenseFactory.LOCAL_TYPE, "3").verifyRemote(httpClient, "cluster-1"));
            assertEquals(List.of(), server.checks);

            assertFalse(parse(ObronorLicenseFactory.TRIAL_TYPE, null).verifyRemote(httpClient, "cluster-1"));
            final IObronorResourceUnitLicense product = (IObronorResourceUnitLicense) parse(ObronorLicenseFactory.PRODUCT_TYPE, "8");
            assertFalse(product.verifyRemote(httpClient, "cluster-1", "node-1", 4096));
            // Bodies arrive in call order: the plain check sends cluster and license IDs, and the
            // resource-unit check adds node, metric and quantity; the server refuses both, so both
            // calls return false.
            assertEquals(List.of(
                    "{\"cluster_id\":\"cluster-1\",\"license_id\":\"" + ID + "\"}",
                    "{\"cluster_id\":\"cluster-1\",\"license_id\":\"" + ID + "\",\"node_id\":\"node-1\",\"metric\":\"MAX_HEAP\",\"quantity\":4096}"),
                    server.checks);
        } finally {
            System.clearProperty(ObronorLicense.LICENSE_SERVER_PROPERTY);
            server.stop();
        }
    }
}
