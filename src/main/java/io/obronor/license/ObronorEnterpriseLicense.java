package io.obronor.license;

import java.util.Date;
import java.util.UUID;

/**
 * An enterprise license; its resource count is the number of nodes the cluster may have.
 */
public class ObronorEnterpriseLicense extends ObronorLicense {

    /**
     * @param id         The unique identifier for the license.
     * @param licensee   Licensee of the license.
     * @param expiration The expiration date of the license.
     * @param resources  The number of nodes allowed by the license.
     */
    public ObronorEnterpriseLicense(UUID id, String licensee, Date expiration, int resources) {
        // With a count given, and this class not being a resource-unit license, hasNodeLimit is
        // true and getNodeLimit returns the count.
        super(id, ObronorLicenseFactory.ENTERPRISE_TYPE, licensee, expiration, resources);
    }
}
