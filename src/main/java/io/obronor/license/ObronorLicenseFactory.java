/*
 * Turns a license certificate into a typed license object. parse splits the certificate with
 * ObronorLicense.parts, reads the header lines in a fixed order (id, type, licensee, expiration,
 * then an optional resource count) and picks the license class from the type string. Trial and
 * developer licenses are built without the resource count.
 */
package io.obronor.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObronorLicenseFactory {
    public static final String TRIAL_TYPE = "Trial License";
    public static final String DEVELOPER_TYPE = "Developer";
    public static final String LOCAL_TYPE = "Local";
    public static final String ENTERPRISE_TYPE = "Enterprise";
    public static final String PRODUCT_TYPE = "Product";

    private static final Logger logger = LogManager.getLogger(ObronorLicenseFactory.class);

    public static IObronorLicense parse(final String certificate) throws ParseException {
        IObronorLicense license;

        // First step - parse the certificate and get the header and body
        String[] parts = ObronorLicense.parts(certificate);

        // Second step - parse the header to get the type of license
        String header = parts[0];
        // Trimming each line strips stray spaces and the carriage return left by CRLF text, so
        // these never end up in the parsed values.
        String[] headerParts = Arrays.stream(header.split("\n")).map(String::trim).toArray(String[]::new);

        // Each value is the second piece after splitting on ": ". With fewer than four header
        // lines, this block fails with an index exception rather than a ParseException.
        UUID id = UUID.fromString(headerParts[0].split(": ")[1]);
        String type = headerParts[1].split(": ")[1];
        String licensee = headerParts[2].split(": ")[1];
        Date expiration = null;

        try {
            // Locale.ROOT keeps parsing independent of the node's locale. Any parse failure is
            // rethrown with a fixed message at offset 0, and the original cause is dropped.
            expiration = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(headerParts[3].split(": ")[1]);
        } catch (ParseException e) {
            throw  new ParseException("Invalid expiration date", 0);
        }

        // Stays 1 when the header has only four lines.
        int resources = 1;

        // Resources are optional
        if(headerParts.length > 4) {
            resources = Integer.parseInt(headerParts[4].split(": ")[1]);
        }

        // Third step - create the license matching the type
        switch (type) {
            case TRIAL_TYPE -> {
                logger.info("Loading trial license");
                license = new ObronorTrialLicense(id, licensee, expiration);
            }
            case DEVELOPER_TYPE -> {
                logger.info("Loading developer license");
                license = new ObronorDeveloperLicense(id, licensee, expiration);
            }
            case LOCAL_TYPE -> {
                logger.info("Loading local license");
                license = new ObronorLocalLicense(id, licensee, expiration, resources);
            }
            case ENTERPRISE_TYPE -> {
                logger.info("Loading enterprise license");
                license = new ObronorEnterpriseLicense(id, licensee, expiration, resources);
            }
            case PRODUCT_TYPE -> {
                logger.info("Loading product license");
                license = new ObronorProductLicense(id, licensee, expiration, resources);
            }
            // Type matching is exact and case-sensitive, so "trial license" is rejected.
            default -> throw new IllegalArgumentException("Invalid license type:" + type + " Please check that you have pasted your certificate correctly.");
        }

        return license;
    }

}
