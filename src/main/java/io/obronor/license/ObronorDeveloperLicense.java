package io.obronor.license;

import java.util.Date;
import java.util.UUID;

/**
 * A developer license; it carries no resource count and so sets no node limit.
 */
public class ObronorDeveloperLicense extends ObronorLicense {

    /**
     * @param id         The unique identifier for the license.
     * @param licensee   Licensee of the license.
     * @param expiration The expiration date of the license.
     */
    public ObronorDeveloperLicense(UUID id, String licensee, Date expiration) {
        // The four-argument constructor leaves resources null, so hasNodeLimit is false and
        // getNodeLimit is 0.
        super(id, ObronorLicenseFactory.DEVELOPER_TYPE, licensee, expiration);
    }
}
