package io.obronor.license;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.ClusterStateChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.cluster.service.ClusterService;

/**
 * Enforces the evaluation period while the node runs: the first cluster change after the period
 * has ended stops the cluster.
 */
public class LicenseGraceDataCheck implements ClusterStateListener {

    private static final Logger logger = LogManager.getLogger(LicenseGraceDataCheck.class);

    private final ClusterService clusterService;
    private final Instant expiresAt;
    /**
     * Makes the stop and its log happen at most once, even when cluster changes arrive again or
     * concurrently.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * @param clusterService The cluster service to stop when the period has ended.
     * @param startedAt      When the evaluation period started.
     */
    public LicenseGraceDataCheck(ClusterService clusterService, Instant startedAt) {
        this.clusterService = clusterService;
        this.expiresAt = startedAt.plus(LicenseGracePeriod.PERIOD);
    }

    @Override
    public void clusterChanged(ClusterStateChangedEvent event) {
        // The system clock is used here, not a Clock. The end is exclusive: at exactly expiresAt
        // the cluster is stopped, matching PERIOD_ENDED. The time is tested first, so the flag is
        // set only once the period has ended.
        if (Instant.now().isBefore(expiresAt) || stopped.getAndSet(true)) {
            return;
        }
        logger.error("The {}-day evaluation period ended on {}. Configure {} or {} to continue. Stopping the cluster.",
                Long.valueOf(LicenseGracePeriod.PERIOD.toDays()), expiresAt,
                ObronorLicensePlugin.LICENSE_CERTIFICATE.getKey(), ObronorLicensePlugin.LICENSE_CERTIFICATE_FILEPATH.getKey());
        clusterService.stop();
    }
}
