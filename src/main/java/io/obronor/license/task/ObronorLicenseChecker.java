package io.obronor.license.task;

import io.obronor.license.IObronorLicense;
import io.obronor.license.IObronorResourceUnitLicense;
import io.obronor.license.ObronorLicenseFactory;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.concurrency.OpenSearchRejectedExecutionException;
import org.opensearch.core.tasks.TaskId;
import org.opensearch.monitor.jvm.JvmInfo;
import org.opensearch.persistent.AllocatedPersistentTask;
import org.opensearch.threadpool.Scheduler;
import org.opensearch.threadpool.ThreadPool;

/**
 * Persistent task that validates the license once per run and reschedules itself, retrying a
 * failed check up to MAX_LICENSE_CHECK_RETRIES times before stopping the cluster service.
 */
public class ObronorLicenseChecker extends AllocatedPersistentTask {

    // Logger for the ObronorLicenseChecker class
    private static final Logger logger = LogManager.getLogger(ObronorLicenseChecker.class);

    // Constants for retry logic
    private static final int MAX_LICENSE_CHECK_RETRIES = 5;
    /**
     * With 5 attempts spaced by this delay, a persistently failing license stops the cluster about
     * 20 seconds after the first failed scheduled check.
     */
    private static final TimeValue RETRY_DELAY = TimeValue.timeValueSeconds(5); // 5 seconds between retries

    // Fields
    private final Supplier<TimeValue> pollInterval; // Supplier for the interval between license checks
    private final ThreadPool threadPool; // ThreadPool used for scheduling tasks
    private final String executorName; // Name of the executor
    /**
     * Volatile because it is written from scheduler threads and read by onCancelled on another
     * thread; it holds only the most recently scheduled run.
     */
    private volatile Scheduler.ScheduledCancellable scheduled; // Scheduled task for future execution
    private final String licenseCertificate; // License certificate for validation
    private final CloseableHttpAsyncClient httpClient; // HTTP client for making asynchronous requests
    /**
     * Taken from the cluster metadata at task creation and sent with every remote verification.
     */
    private String clusterId; // Cluster ID

    // Cluster service
    private ClusterService clusterService = null;

    // License object
    private IObronorLicense license;

    // Constructor for ObronorLicenseChecker
    ObronorLicenseChecker(
            long id,
            String type,
            String action,
            String description,
            TaskId parentTaskId,
            String executorName,
            Supplier<TimeValue> pollInterval,
            ThreadPool threadPool,
            CloseableHttpAsyncClient httpClient,
            Map<String, String> headers,
            String licenseCertificate,
            String clusterId
    ) {
        // Headers go to the parent task; the executor always passes an empty map.
        super(id, type, action, description, parentTaskId, headers);
        this.pollInterval = pollInterval;
        this.threadPool = threadPool;
        this.licenseCertificate = licenseCertificate;
        this.executorName = executorName;
        this.httpClient = httpClient;
        this.clusterId = clusterId;
    }

    /**
     * Checks the license for validity.
     *
     * @return true if the license is valid, false otherwise
     */
    boolean checkLicense() {
        // Log the action of checking the license
        logger.info("Checking license");

        // Check if the license certificate is null
        if (licenseCertificate == null) {
            // A missing certificate counts as a failed check, so the retry path eventually stops
            // the cluster.
            logger.error("License certificate is null");
            return false;
        }

        // Try to parse and verify the license
        try {
            // Parse the license certificate
            license = ObronorLicenseFactory.parse(licenseCertificate);

            // Verify the signature of the license
            if (!license.verifySignature(licenseCertificate)) {
                logger.error("License certificate is not verified");
                return false;
            }
        } catch (Exception e) {
            // Any parse or signature exception is treated as an invalid license rather than
            // propagated, so callers only see true or false.
            logger.error("License certificate is not valid", e);
            return false;
        }

        // Check if the license is expired
        if (license.isExpired()) {
            String msg = "License is expired. Please contact Obronor support to renew your license. License ID:" + license.id();
            logger.error(msg);
            return false;
        }

        // Check if the license has a node limit
        if (license.hasNodeLimit()) {

            // Check if the node limit is valid
            if (license.getNodeLimit() < 1) {
                // A node limit below 1 could never be satisfied, so it is rejected before
                // comparing against the cluster size.
                String msg = "License has an invalid node limit. Please contact Obronor support to renew your license. License ID:" + license.id();
                logger.error(msg);
                return false;
            }

            // Get the number of nodes in the cluster
            int nodeCount = clusterService.state().nodes().getSize();

            // Check if the cluster has exceeded the node limit
            if (nodeCount > license.getNodeLimit()) {
                // Equal to the limit is allowed; only a count strictly above it fails, e.g. limit
                // 3 with 4 nodes fails, 3 nodes passes.
                logger.error("Cluster has exceeded the node limit of " + license.getNodeLimit() + " with "
                        + nodeCount + " nodes. Please contact Obronor support to renew your license. License ID:" + license.id());
                return false;
            }
        }

        // Verify the license remotely
        if (license instanceof IObronorResourceUnitLicense) {

            // Cast the license to a IObronorResourceUnitLicense
            IObronorResourceUnitLicense resourceUnitLicense = (IObronorResourceUnitLicense) license;

            // Get the JVM info
            JvmInfo jvmInfo = clusterService.getJvmInfo();

            // Calculate the maximum heap size multiplied by the node count
            int maxHeap = (int) jvmInfo.getMem().getHeapMax().getMb() * clusterService.state().getNodes().getSize(); // In MB

            // Verify the license remotely
            if (!resourceUnitLicense.verifyRemote(httpClient, clusterId, clusterService.state().nodes().getLocalNode().getId(), maxHeap)){
                // The reported heap is the local node's max heap times the node count, assuming
                // every node has the same heap; e.g. 4096 MB and 3 nodes sends 12288.
                logger.error("Obronor License Checker - license is not valid");
                return false;
            }
        } else {
            // Verify the license remotely
            if (!license.verifyRemote(httpClient, clusterId)) {
                // Non resource-unit licenses are verified with only the cluster id, without node
                // id or heap.
                logger.info("Obronor License Checker - license is not valid");
                return false;
            }
        }

        // Log that the license is valid
        logger.info("Obronor License Checker - license is valid");
        return true;
    }

    /**
     * Sets the cluster service to be used by this license checker.
     * @param clusterService The cluster service to be used.
     */
    public void setClusterService(ClusterService clusterService) {
        // Must be set before checkLicense runs; checkLicense dereferences it for node counts and
        // JVM info.
        this.clusterService = clusterService;
    }

    /**
     * Runs the license checker task and periodically checks the validity of the Obronor license.
     */
    private void runLicenseChecker() {
        // Exit if the task is cancelled or completed
        if (isCancelled() || isCompleted()) {
            // Guards a run that fired after cancellation raced with scheduling.
            return;
        }

        // Start the retry mechanism for license check
        runLicenseCheckerWithRetries(1);
    }

    /**
     * Runs the license checker task with retry mechanism.
     * @param attemptNumber Current attempt number (starting from 1)
     */
    private void runLicenseCheckerWithRetries(int attemptNumber) {
        // Checked again on every retry because retries are scheduled asynchronously and the task
        // may have been cancelled meanwhile.
        if (isCancelled() || isCompleted()) {
            return;
        }

        logger.info("License check attempt {} of {}", attemptNumber, MAX_LICENSE_CHECK_RETRIES);

        final boolean isLicenseValid = checkLicense();
        
        if (isLicenseValid) {
            // License is valid, reschedule according to normal poll interval
            logger.info("License validation successful on attempt {}", attemptNumber);
            // A success restarts the cycle; the next scheduled run begins again at attempt 1.
            scheduleNextCheck(pollInterval.get());
        } else {
            // License check failed
            if (attemptNumber < MAX_LICENSE_CHECK_RETRIES) {
                // Schedule another retry
                logger.warn("License validation failed on attempt {} of {}. Retrying in {} seconds...", 
                    attemptNumber, MAX_LICENSE_CHECK_RETRIES, RETRY_DELAY.seconds());
                    
                // Schedule retry with a slight delay
                if (!threadPool.scheduler().isShutdown()) {
                    // Skipped silently when the scheduler is shut down, so no further retry
                    // happens and the cluster is not stopped.
                    try {
                        final int nextAttempt = attemptNumber + 1;
                        scheduled = threadPool.schedule(
                            () -> runLicenseCheckerWithRetries(nextAttempt),
                            RETRY_DELAY,
                            executorName
                        );
                    } catch (OpenSearchRejectedExecutionException e) {
                        ignoreIfShuttingDown(e);
                    }
                }
            } else {
                // All retries failed, stop the cluster
                logger.error("License validation failed after {} attempts. Stopping the cluster.", MAX_LICENSE_CHECK_RETRIES);
                // Reached only after the last allowed attempt fails; no further check is
                // scheduled.
                stop();
            }
        }
    }

    /**
     * Starts the license checker task.
     */
    void startLicenseChecker() {
        // The first periodic check runs one poll interval later, not immediately.
        scheduleNextCheck(pollInterval.get());
    }

    /**
     * Stops the cluster because of an invalid license.
     */
    void stop() {
        // Only the cluster service is stopped; the task itself is not marked completed here.
        logger.error("Stopping the cluster due to invalid license");
        if (clusterService != null) {
            clusterService.stop();
        }
    }

    /**
     * Schedules the next license check task.
     * @param delay Delay for the execution of the next task
     */
    private void scheduleNextCheck(final TimeValue delay) {
        if (!threadPool.scheduler().isShutdown()) {
            logger.info("Rescheduling license check in [{}]", delay.getStringRep());
            try {
                scheduled = threadPool.schedule(this::runLicenseChecker, delay, executorName);
            } catch (OpenSearchRejectedExecutionException e) {
                ignoreIfShuttingDown(e);
            }
        }
    }

    /**
     * Ignores the exception if the thread pool is shutting down.
     * @param e The exception to be handled
     */
    private void ignoreIfShuttingDown(OpenSearchRejectedExecutionException e) {
        // Rejection during shutdown is expected and only logged; any other rejection is rethrown
        // to the caller.
        if (e.isExecutorShutdown()) {
            logger.debug("License check not rescheduled; the thread pool is shutting down", e);
        } else {
            throw e;
        }
    }

    /**
     * Handles the cancellation of the license checker task.
     */
    @Override
    protected void onCancelled() {
        // Cancels only the latest scheduled run; a run already executing still finishes its
        // current attempt.
        if (scheduled != null) {
            scheduled.cancel();
        }
        markAsCompleted();
    }
}
