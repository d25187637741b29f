package io.obronor.license;

import io.obronor.license.task.ObronorLicenseCheckerTaskParams;
import io.obronor.license.task.ObronorLicenseExecutor;
import io.obronor.plugins.ClusterPlugin;
import io.obronor.plugins.PersistentTaskPlugin;
import io.obronor.plugins.Plugin;

import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultAuthenticationStrategy;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.reactor.ssl.TlsDetails;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Client;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsModule;
import org.opensearch.common.settings.spi.SettingsProvider;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.persistent.PersistentTaskParams;
import org.opensearch.persistent.PersistentTasksExecutor;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

public class ObronorLicensePlugin extends Plugin implements PersistentTaskPlugin, ClusterPlugin {

    public static final Setting<?> LICENSE_CERTIFICATE = Setting.simpleString("plugins.license.certificate", Setting.Property.NodeScope);
    public static final Setting<?> LICENSE_CERTIFICATE_FILEPATH = Setting.simpleString("plugins.license.certificate_filepath", Setting.Property.NodeScope);

    private static final Logger logger = LogManager.getLogger(ObronorLicensePlugin.class);

    ObronorLicenseExecutor licenseExecutor;
    ClusterService clusterService;
    /** Where this node keeps its data, used to record the evaluation period. Null when unknown. */
    Path dataDirectory;
    /** True when this node already holds index data. */
    boolean nodeHoldsData;

    /**
     * Returns the settings associated with the ObronorLicensePlugin.
     * <p>
     * This method returns a List containing the LICENSE_CERTIFICATE and LICENSE_CERTIFICATE_FILEPATH settings.
     *
     * @return The List of Setting objects associated with the ObronorLicensePlugin.
     */
    @Override
    public List<Setting<?>> getSettings() {
        return List.of(LICENSE_CERTIFICATE, LICENSE_CERTIFICATE_FILEPATH);
    }

    /**
     * Create and return a collection containing objects required for the ObronorLicensePlugin to operate.
     *
     * @param client            The Client object.
     * @param clusterService    The ClusterService object.
     * @param threadPool        The ThreadPool object.
     * @param resourceWatcherService The ResourceWatcherService object.
     * @param scriptService     The ScriptService object.
     * @param xContentRegistry  The NamedXContentRegistry object.
     * @param environment       The Environment object.
     * @param nodeEnvironment   The NodeEnvironment object.
     * @param namedWriteableRegistry    The NamedWriteableRegistry object.
     * @param expressionResolver    The IndexNameExpressionResolver object.
     * @param repositoriesServiceSupplier   The Supplier of RepositoriesService objects.
     * @return A Collection containing the ObronorLicenseExecutor object.
     */
    @Override
    public Collection<Object> createComponents(
            Client client,
            ClusterService clusterService,
            ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService,
            ScriptService scriptService,
            NamedXContentRegistry xContentRegistry,
            Environment environment,
            NodeEnvironment nodeEnvironment,
            NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver expressionResolver,
            Supplier<RepositoriesService> repositoriesServiceSupplier) {

        // Only the first data path holds the evaluation record; with no paths it stays null and
        // the evaluation period is refused.
        Path[] dataPaths = nodeEnvironment == null ? null : nodeEnvironment.nodeDataPaths();
        this.dataDirectory = dataPaths == null || dataPaths.length == 0 ? null : dataPaths[0];
        // Computed here because getPersistentTasksExecutor reads it later and receives no
        // NodeEnvironment.
        this.nodeHoldsData = nodeHoldsData(nodeEnvironment);

        // Built under doPrivileged because creating the client and its TLS context needs
        // permissions the plugin code may not hold directly.
        final CloseableHttpAsyncClient httpClient = AccessController.doPrivileged(
                (PrivilegedAction<CloseableHttpAsyncClient>) (this::createHttpClient)
        );

        // Interval for the license checker job.
        licenseExecutor = new ObronorLicenseExecutor("obronor-license-checker", client, httpClient, clusterService, 3600, threadPool);

        return Collections.singletonList(licenseExecutor);
    }

    public static final int DEFAULT_MAX_CONN_PER_ROUTE = 10;
    public static final int DEFAULT_MAX_CONN_TOTAL = 30;

    /**
     * Connections use the JVM default SSL context, at most 10 per route and 30 in all. Automatic
     * retries are off, so a failed check is not resent by the client.
     */
    CloseableHttpAsyncClient createHttpClient() {
        try {
            final TlsStrategy tlsStrategy = ClientTlsStrategyBuilder.create()
                    .setSslContext(SSLContext.getDefault())
                    .setTlsDetailsFactory((SSLEngine engine) -> new TlsDetails(engine.getSession(), engine.getApplicationProtocol()))
                    .build();

            final PoolingAsyncClientConnectionManager connectionManager =
                    PoolingAsyncClientConnectionManagerBuilder.create()
                            .setMaxConnPerRoute(DEFAULT_MAX_CONN_PER_ROUTE)
                            .setMaxConnTotal(DEFAULT_MAX_CONN_TOTAL)
                            .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.LAX)
                            .setTlsStrategy(tlsStrategy)
                            .build();

            final HttpAsyncClientBuilder finalBuilder = HttpAsyncClientBuilder.create()
                    .setDefaultRequestConfig(RequestConfig.DEFAULT)
                    .setConnectionManager(connectionManager)
                    .setTargetAuthenticationStrategy(DefaultAuthenticationStrategy.INSTANCE)
                    .disableAutomaticRetries();

            // build starts I/O threads, so it also runs privileged.
            return AccessController.doPrivileged((PrivilegedAction<CloseableHttpAsyncClient>) finalBuilder::build);
        } catch (NoSuchAlgorithmException e) {
            // Only reached if the JVM has no default TLS algorithm.
            throw new IllegalStateException("could not create the default ssl context", e);
        }
    }

    /**
     * Initializes the ObronorLicenseExecutor, which is used to manage and execute license checks
     * for the plugin.
     *
     * @param clusterService       Used for scheduling tasks and managing cluster state
     * @param threadPool           Used to manage threads for multithreading
     * @param client               Used to communicate with other plugins and the cluster
     * @param settingsModule       Used to access settings for the plugin
     * @param expressionResolver   Used to resolve index names for cluster metadata
     */
    @Override
    public List<PersistentTasksExecutor<?>> getPersistentTasksExecutor(
            ClusterService clusterService,
            ThreadPool threadPool,
            Client client,
            SettingsModule settingsModule,
            IndexNameExpressionResolver expressionResolver) {

        // Check settings for license certificate
        Settings settings = settingsModule.getSettings();

        // See if user has set license filepath or loaded the license directly
        String licenseCertificate = settings.get(LICENSE_CERTIFICATE.getKey(), "");
        // Both settings default to an empty string, so a missing setting and a blank one are
        // treated alike.
        String licenseCertificatePath = settings.get(LICENSE_CERTIFICATE_FILEPATH.getKey(), "");

        // No license or filepath supplied - start the 14-day evaluation period if this is a
        // genuinely new node; otherwise refuse to start without a license.
        if (licenseCertificatePath.isBlank() && licenseCertificate.isBlank()) {
            if (evaluateGracePeriod(clusterService)) {
                // No executor is registered while in the evaluation period, so no remote license
                // check runs.
                return List.of();
            }
            // Throwing here stops node startup rather than only logging.
            throw new RuntimeException("The 14-day evaluation period for this node has ended and no license " +
                    "is configured. Please confirm " + LICENSE_CERTIFICATE.getKey() + " or " +
                    LICENSE_CERTIFICATE_FILEPATH.getKey() + " in your configuration is properly set in obronor.yml.");
        }
        // Either way, the license takes precedence over the evaluation period
        else if(!licenseCertificate.isBlank()) {
            // Load license directly from settings
            licenseExecutor.init(licenseCertificate);
        } else {
            // Load license file from filepath and supply to executor
            try {
                Path path = Path.of(licenseCertificatePath);
                // Any failure reading or parsing the file, including a bad path string from
                // Path.of, is rewrapped with a hint about the file path setting.
                licenseExecutor.init(path);
            } catch (Exception e) {
                throw new RuntimeException("Error initializing Obronor License Checker. Please confirm "
                        + LICENSE_CERTIFICATE_FILEPATH.getKey() + " in your configuration is properly set in obronor.yml.", e);
            }

        }

        // Set only when a license is loaded; on the evaluation path this field stays null.
        this.clusterService = clusterService;

        return List.of(licenseExecutor);
    }

    /**
     * Records the 14-day evaluation period and registers the cluster-state listener that enforces
     * it. Returns true when the node may start without a license.
     *
     * <p>The period must be earned from a brand-new installation: a node that already holds data
     * but has lost its evaluation record is refused rather than granted a fresh grant, and a
     * modified record is refused as well.
     */
    private boolean evaluateGracePeriod(final ClusterService clusterService) {
        // Without a place to write the record, the period cannot be tracked, so it is never
        // granted.
        if (dataDirectory == null) {
            logger.error("No data path is available to record the evaluation period; a license is required.");
            return false;
        }

        final LicenseGracePeriod grace = new LicenseGracePeriod(
            dataDirectory, Clock.systemUTC(), nodeHoldsData);

        final LicenseGracePeriod.Status status;
        try {
            // An I/O failure denies the period instead of granting one that could not be recorded.
            status = grace.evaluate();
        } catch (final IOException e) {
            logger.error("Could not record the license evaluation period; a license is required.", e);
            return false;
        }

        // Every expired reason returns false; the switch only picks the log message.
        if (status.expired()) {
            switch (status.reason()) {
                case MARKER_MISSING_FROM_EXISTING_INSTALL ->
                    logger.error("This node already holds data but its evaluation record is missing, so it " +
                        "is not a new install. Configure " + LICENSE_CERTIFICATE.getKey() + " or " +
                        LICENSE_CERTIFICATE_FILEPATH.getKey() + ".");
                case MARKER_NOT_AUTHENTIC ->
                    logger.error("The evaluation record has been modified. Configure " +
                        LICENSE_CERTIFICATE.getKey() + " or " + LICENSE_CERTIFICATE_FILEPATH.getKey() + ".");
                case START_IN_THE_FUTURE ->
                    logger.error("The evaluation record starts in the future and cannot be honoured. Configure " +
                        LICENSE_CERTIFICATE.getKey() + " or " + LICENSE_CERTIFICATE_FILEPATH.getKey() + ".");
                default ->
                    logger.error("The {}-day evaluation period ended on {}. Configure " + LICENSE_CERTIFICATE.getKey() +
                        " or " + LICENSE_CERTIFICATE_FILEPATH.getKey() + " to continue.",
                        Integer.valueOf(14), status.expiresAt());
            }
            return false;
        }

        // The listener is registered only when the period is granted, and receives the recorded
        // start time.
        clusterService.addListener(new LicenseGraceDataCheck(clusterService, status.startedAt()));

        // Logged at warn on every start so the deadline stays visible.
        logger.warn("Running without a license. This node is in its {}-day evaluation period, which ends on {} " +
            "({} day(s) remaining). Configure " + LICENSE_CERTIFICATE_FILEPATH.getKey() +
            " before then to avoid interruption.",
            Integer.valueOf(14), status.expiresAt(), Long.valueOf(status.daysRemaining()));
        return true;
    }

    /**
     * A null environment counts as holding no data.
     */
    private static boolean nodeHoldsData(final NodeEnvironment nodeEnvironment) {
        if (nodeEnvironment == null) {
            return false;
        }
        try {
            // Any existing index folder marks the node as an existing install, so a missing record
            // is not treated as a fresh start.
            return !nodeEnvironment.availableIndexFolders().isEmpty();
        } catch (final IOException e) {
            // Cannot read the data path; err on the side of not extending the grace period.
            return true;
        }
    }

    /**
     * Returns a List of NamedWriteableRegistry.Entry objects that contain information about ObronorLicenseCheckerTaskParams objects.
     *
     * @return A List of NamedWriteableRegistry.Entry objects.
     */
    @Override
    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        // The name must match the one the task params write, or cluster state holding the task
        // cannot be read back.
        return List.of(
                new NamedWriteableRegistry.Entry(PersistentTaskParams.class, "obronor-license-checker", ObronorLicenseCheckerTaskParams::new)
        );
    }

    /**
     * Returns a List of NamedXContentRegistry.Entry objects that contain information about ObronorLicenseCheckerTaskParams objects.
     *
     * @return A List of NamedXContentRegistry.Entry objects.
     */
    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        return Collections.singletonList(
                new NamedXContentRegistry.Entry(PersistentTaskParams.class, ObronorLicenseExecutor.LICENSE_CHECKER_PARSE_FIELD, (p, c) -> {
                    return fromXContent(p);
                }));
    }

    public static ObronorLicenseCheckerTaskParams fromXContent(XContentParser parser) {
        return ObronorLicenseCheckerTaskParams.PARSER.apply(parser, null);
    }

    /**
     * A SettingsProvider implementation for retrieving settings.
     */
    public static final class SettingsProviderImpl implements SettingsProvider {
        /**
         * Returns a List of Setting objects containing LICENSE_CERTIFICATE and LICENSE_CERTIFICATE_FILEPATH.
         *
         * @return A List of Setting objects.
         */
        @Override
        public List<? extends Setting<?>> getSettings() {
            // Lists the same two settings as getSettings.
            return Arrays.asList(
                    ObronorLicensePlugin.LICENSE_CERTIFICATE,
                    ObronorLicensePlugin.LICENSE_CERTIFICATE_FILEPATH
            );
        }
    }
}
