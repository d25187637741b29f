package io.obronor.license.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Client;
import org.opensearch.cluster.ClusterState;
import org.opensearch.cluster.ClusterStateChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.cluster.block.ClusterBlocks;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.ParseField;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.action.ActionListenerHelper;
import org.opensearch.core.tasks.TaskId;
import org.opensearch.persistent.AllocatedPersistentTask;
import org.opensearch.persistent.PersistentTaskParams;
import org.opensearch.persistent.PersistentTaskState;
import org.opensearch.persistent.PersistentTasksCustomMetadata;
import org.opensearch.persistent.PersistentTasksExecutor;
import org.opensearch.persistent.PersistentTasksService;
import org.opensearch.threadpool.ThreadPool;

/**
 * Registers and runs the license checker persistent task; the elected cluster-manager starts it
 * once the cluster state has recovered.
 */
public class ObronorLicenseExecutor extends PersistentTasksExecutor<PersistentTaskParams> implements ClusterStateListener {
    private static final String TASK_DESCRIPTION = "Obronor License Checker";
    private final ThreadPool threadPool;
    private final int pollIntervalSeconds;
    private String licenseCertificate;

    private final ClusterService clusterService;
    private final PersistentTasksService persistentTasksService;
    private final CloseableHttpAsyncClient httpClient;
    private final AtomicBoolean licenseCheckerStarted = new AtomicBoolean(false);

    public static final String LICENSE_CHECKER = "obronor-license-checker";
    public static final ParseField LICENSE_CHECKER_PARSE_FIELD = new ParseField(LICENSE_CHECKER);
    private static final Logger logger = LogManager.getLogger(ObronorLicenseExecutor.class);

    /**
     * Constructor for ObronorLicenseExecutor
     * @param taskName The name of the task
     * @param client The client for the persistent tasks service
     * @param httpClient The HTTP client for the asynchronous license checker
     * @param clusterService The cluster service for emitting cluster state changes
     * @param pollIntervalSeconds The interval in seconds between license checks
     * @param threadPool The thread pool for scheduling tasks
     */
    public ObronorLicenseExecutor(
            String taskName,
            Client client,
            CloseableHttpAsyncClient httpClient,
            ClusterService clusterService,
            int pollIntervalSeconds,
            ThreadPool threadPool
    ) {
        // Run the task on the management executor
        super(taskName, "management");
        this.threadPool = threadPool;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.clusterService = clusterService;
        this.persistentTasksService = new PersistentTasksService(clusterService, threadPool, client);
        this.httpClient = httpClient;
        // The HTTP client is started here and shared by every checker task this executor creates.
        this.httpClient.start();
    }

    /**
     * Initialize the license executor
     * @param licenseCertificateFile The path to the license certificate file
     */
    public void init(Path licenseCertificateFile) {

        // Read the license certificate file into a string inside a privileged block
        // and handle any IOExceptions that may occur
        try (BufferedReader br = AccessController.doPrivileged((PrivilegedAction<BufferedReader>) () -> {
            // Checked IOException cannot cross PrivilegedAction, so it is wrapped; the outer catch
            // only sees read errors.
            try {
                return Files.newBufferedReader(licenseCertificateFile, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);  // Wrap checked exception in RuntimeException
            }
        })) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Each line is trimmed and newline-terminated, then the whole is trimmed, so
                // leading/trailing whitespace and the final newline are dropped.
                sb.append(line.trim());
                sb.append("\n");
            }
            licenseCertificate = sb.toString().trim();
        } catch (IOException e) {
            throw new RuntimeException("Error reading license certificate file at " + licenseCertificateFile, e);
        }

        // Add a cluster state listener to the cluster service
        clusterService.addListener(this);
    }

    /**
     * Initialize the license executor with a license certificate
     *
     * @param licenseCertificate The license certificate
     */
    public void init(String licenseCertificate) {
        this.licenseCertificate = licenseCertificate;
        // Listener is registered only after the certificate is set, so a task created from the
        // listener sees it.
        clusterService.addListener(this);
    }

    /**
     * Create a new task to run the license checker on the given node
     * @param id The id of the task
     * @param type The type of the task
     * @param action The action of the task
     * @param parentTaskId The parent task id
     * @param taskInProgress The task in progress
     * @param headers The headers for the task
     * @return The new ObronorLicenseChecker task
     */
    @Override
    protected ObronorLicenseChecker createTask(long id,
                                               String type,
                                               String action,
                                               TaskId parentTaskId,
                                               PersistentTasksCustomMetadata.PersistentTask<PersistentTaskParams> taskInProgress,
                                               Map<String, String> headers) {

        // Each task gets the certificate and cluster UUID current at creation; later init calls do
        // not affect existing tasks.
        return new ObronorLicenseChecker(id,
                type,
                action,
                TASK_DESCRIPTION,
                parentTaskId,
                getExecutor(),
                () -> TimeValue.timeValueSeconds(pollIntervalSeconds),
                threadPool,
                httpClient,
                Collections.emptyMap(),
                licenseCertificate,
                clusterService.state().getMetadata().clusterUUID()
        );
    }

    /**
     * Check the license on the given task and parameters
     * @param task The task to check the license on
     * @param params The parameters for the task
     * @param state The state of the task
     */
    @Override
    protected void nodeOperation(AllocatedPersistentTask task, PersistentTaskParams params, PersistentTaskState state) {
        logger.info("Obronor License Executor checking license");
        ObronorLicenseChecker licenseChecker = (ObronorLicenseChecker) task;
        licenseChecker.setClusterService(clusterService);
        try {
            // An invalid license stops the cluster immediately, yet periodic checks are still
            // scheduled afterwards.
            if (!licenseChecker.checkLicense()) {
                // The license was not valid
                logger.error("Stopping the cluster due to invalid license");
                clusterService.stop();
            }

            // Schedule the periodic license checks
            licenseChecker.startLicenseChecker();
        } catch (Exception e) {
            // There was an error checking the license, so we should stop the cluster
            logger.error("Error checking license", e);
            // Any exception here, including a null certificate path through checkLicense, stops
            // the cluster.
            clusterService.stop();
        }
    }

    /**
     * Set whether the license checker is enabled or not
     * @param enabled Whether the license checker is enabled
     */
    private void setEnabled(boolean enabled) {
        // Only the elected cluster-manager sends start or remove requests, avoiding duplicate
        // requests from other nodes.
        if (clusterService.state().nodes().isLocalNodeElectedClusterManager() == false) {
            return;
        }
        if (enabled) {
            startTask();
        } else {
            stopTask();
        }
    }

    private void setClusterState(ClusterState state) {
    }

    /**
     * Sends a request to persistent task service to start the task
     */
    private void startTask() {
        // Task id and task name are both LICENSE_CHECKER, so a second start for the same id is
        // expected to fail and is only logged.
        persistentTasksService.sendStartRequest(
                LICENSE_CHECKER,
                LICENSE_CHECKER,
                new ObronorLicenseCheckerTaskParams(),
                new ActionListener<PersistentTasksCustomMetadata.PersistentTask<PersistentTaskParams>>() {
                    @Override
                    public void onResponse(PersistentTasksCustomMetadata.PersistentTask<PersistentTaskParams> task) {
                        logger.info("Obronor License Executor successfully started with task id: {}", task.getId());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        logger.error("Obronor License Executor failed to start", e);
                    }
                });

    }

    /**
     * Sends a request to persistent task service to stop the task
     */
    private void stopTask() {
        ActionListener<PersistentTasksCustomMetadata.PersistentTask<?>> listener =
                ActionListenerHelper.wrap(
                        response -> logger.info("Obronor License Executor stopped"),
                        e -> logger.error("Obronor License Executor failed to stop", e)
                );
        persistentTasksService.sendRemoveRequest(
                LICENSE_CHECKER,
                ActionListenerHelper.wrap(listener::onResponse, listener::onFailure)
        );

    }

    /**
     * Allows us to block the start of the license executor until the cluster has recovered
     *
     * @param event the change event to an applied cluster state
     */
    @Override
    public void clusterChanged(ClusterStateChangedEvent event) {
        // Check if there is a global block on the state not recovered, if so, return
        if (event.state().blocks().hasGlobalBlock(ClusterBlocks.STATE_NOT_RECOVERED_BLOCK)) {
            // Waits for recovery; the started flag is not set, so a later event can still start
            // the task.
            return;
        }

        DiscoveryNode node = event.state().nodes().getClusterManagerNode();
        if (node != null && node.equals(clusterService.state().nodes().getLocalNode())) {
            // local node is the cluster-manager, so enable the license executor

            // If the license checker has not started yet, start it
            if (licenseCheckerStarted.getAndSet(true) == false) {
                setEnabled(true);
            }
        }
    }
}
