// Does the host server's part, which is not rebuilt here: loads the licence plug-in and joins it to the stand-ins of stubs/.
package io.obronor.example;

import io.obronor.license.ObronorLicensePlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Client;
import org.opensearch.cluster.ClusterState;
import org.opensearch.cluster.block.ClusterBlock;
import org.opensearch.cluster.block.ClusterBlocks;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.metadata.Metadata;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsModule;
import org.opensearch.common.settings.spi.SettingsProvider;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.persistent.PersistentTasksExecutor;
import org.opensearch.persistent.PersistentTasksService;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

/**
 * Runs one node with the licence plug-in until its cluster is stopped:
 * {@code --data DIR [-Ekey=value ...]}, where DIR is the node's data directory (created when missing)
 * and each {@code -E} gives a node setting.
 */
public final class ExampleNode {

    private static final Logger logger = LogManager.getLogger(ExampleNode.class);
    /**
     * One node serves as both the local node and the elected cluster-manager in every state that
     * state builds.
     */
    private static final DiscoveryNode LOCAL_NODE = new DiscoveryNode("node-1");
    /**
     * The Metadata is built once, when the class loads, from a random UUID string. Every state in
     * one process therefore shares it, and each new process gets a different one.
     */
    private static final Metadata METADATA = new Metadata(UUID.randomUUID().toString());

    /**
     * The service starts in the not-recovered state and keeps its block until a recovered state is
     * applied.
     */
    public final ClusterService clusterService = new ClusterService(state(false));
    public final ThreadPool threadPool = new ThreadPool();
    /**
     * The client is public because tests read client.persistentTasks to see which tasks the
     * executor created.
     */
    public final Client client = new Client();

    /**
     * Loads the plug-in, hands it the services and registers the executors it returns.
     *
     * @throws IllegalArgumentException for a setting that neither the plug-in nor a SettingsProvider declares
     */
    public List<PersistentTasksExecutor<?>> start(Path dataDirectory, Map<String, String> settings) {
        final ObronorLicensePlugin plugin = new ObronorLicensePlugin();
        // The declared list starts with the plugin's own settings. Each SettingsProvider found by
        // ServiceLoader then adds its settings, and SettingsModule checks the given settings
        // against this combined list.
        final List<Setting<?>> declared = new ArrayList<>(plugin.getSettings());
        ServiceLoader.load(SettingsProvider.class).forEach(provider -> declared.addAll(provider.getSettings()));
        final SettingsModule settingsModule = new SettingsModule(new Settings(settings), declared);
        // One resolver is shared by createComponents and getPersistentTasksExecutor.
        final IndexNameExpressionResolver expressionResolver = new IndexNameExpressionResolver();

        plugin.createComponents(client, clusterService, threadPool, new ResourceWatcherService(), new ScriptService(), null,
                new Environment(), new NodeEnvironment(dataDirectory), null, expressionResolver, RepositoriesService::new);
        // With no licence setting the returned list is empty, as a test checks, so nothing gets
        // registered.
        final List<PersistentTasksExecutor<?>> executors =
                plugin.getPersistentTasksExecutor(clusterService, threadPool, client, settingsModule, expressionResolver);
        // The method reference evaluates new PersistentTasksService once, so every executor is
        // registered with that one service.
        executors.forEach(new PersistentTasksService(clusterService, threadPool, client)::registerExecutor);
        return executors;
    }

    /** The state of this one-node cluster, whose local node is the elected cluster-manager. */
    public static ClusterState state(boolean recovered) {
        // An unrecovered state carries the not-recovered block, and a recovered one carries no
        // blocks.
        final Set<ClusterBlock> blocks = recovered ? Set.of() : Set.of(ClusterBlocks.STATE_NOT_RECOVERED_BLOCK);
        return new ClusterState(new ClusterBlocks(blocks), new DiscoveryNodes(LOCAL_NODE, LOCAL_NODE, 1), METADATA);
    }

    public static void main(String[] args) throws InterruptedException {
        // Null means the arguments are unusable.
        Path dataDirectory = null;
        final Map<String, String> settings = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            final int equals = args[i].indexOf('=');
            // A --data given as the last argument has no value. It falls through to the usage
            // branch, because it does not start with -E either.
            if (args[i].equals("--data") && i + 1 < args.length) {
                dataDirectory = Path.of(args[++i]);
            } else if (args[i].startsWith("-E") && equals > 2) {
                settings.put(args[i].substring(2, equals), args[i].substring(equals + 1));
            } else {
                // Any other argument clears an earlier --data, so the usage message appears even
                // when a directory was given.
                dataDirectory = null;
                break;
            }
        }
        if (dataDirectory == null) {
            System.err.println("usage: ExampleNode --data DIR [-Ekey=value ...]");
            // System.exit does not return, so dataDirectory is non-null below this point.
            System.exit(2);
        }

        final ExampleNode node = new ExampleNode();
        try {
            // The directory is created before start. A failure here, or any RuntimeException from
            // start such as an undeclared setting, logs only the message and exits with status 1.
            Files.createDirectories(dataDirectory);
            node.start(dataDirectory, settings);
        } catch (IOException | RuntimeException e) {
            logger.error("The node could not start: {}", e.getMessage());
            System.exit(1);
        }
        logger.info("Node started with data directory {}", dataDirectory.toAbsolutePath());

        // The unrecovered state is applied first and then the recovered one. A test shows that the
        // licence check task is created only once a recovered state is applied.
        node.clusterService.applyState(state(false));
        node.clusterService.applyState(state(true));
        // The loop has no other exit. It polls every 200 ms until a check stops the cluster
        // service.
        while (!node.clusterService.isStopped()) {
            Thread.sleep(200);
        }
        logger.info("The cluster was stopped; the node exits.");
        System.exit(0);
    }
}
