/*
 * Starts the plugin through ExampleNode, once with certificate settings and once with none, and
 * drives cluster state changes through the node. Also checks that the plugin's named writeable and
 * XContent entries read the task params back. A test that needs a second start creates a second
 * ExampleNode.
 */
package io.obronor.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.example.ExampleNode;
import io.obronor.license.task.ObronorLicenseCheckerTaskParams;
import io.obronor.license.task.ObronorLicenseExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.persistent.PersistentTaskParams;

class ObronorLicensePluginTest {

    /**
     * The certificate has no BEGIN SIGNATURE line, so parts gives an empty signature and
     * verifySignature returns false for it.
     */
    private static final String CERTIFICATE = "ID: 3f1c2a9e-7b4d-4e8a-9c61-2d5f0b7a1e34\nType: Enterprise\n"
            + "Licensee: Example Ltd\nExpiration: 2099-12-31";

    @TempDir
    Path dataDirectory;

    private final ExampleNode node = new ExampleNode();

    @Test
    void certificateSettingsGiveTheExecutor() throws IOException {
        // The certificate is passed as a file path. The first executor returned must be the
        // licence executor.
        final Path file = Files.writeString(dataDirectory.resolve("license.txt"), CERTIFICATE);
        final String filepathKey = ObronorLicensePlugin.LICENSE_CERTIFICATE_FILEPATH.getKey();
        assertInstanceOf(ObronorLicenseExecutor.class, node.start(dataDirectory, Map.of(filepathKey, file.toString())).get(0));

        // A file path that does not exist makes start throw, and the message names the setting
        // key.
        final RuntimeException missing = assertThrows(RuntimeException.class,
                () -> new ExampleNode().start(dataDirectory, Map.of(filepathKey, dataDirectory.resolve("none").toString())));
        assertTrue(missing.getMessage().contains(filepathKey));
    }

    @Test
    void withoutLicenseOnlyANewNodeIsEvaluated() throws IOException {
        // With no licence setting there are no executors. The fresh directory holds no index data,
        // so the evaluation record gets written.
        assertTrue(node.start(dataDirectory, Map.of()).isEmpty());
        assertTrue(Files.exists(dataDirectory.resolve(LicenseGracePeriod.RECORD_FILE)));

        // The old directory has indices but no record, and start is expected to throw for it.
        Files.createDirectories(dataDirectory.resolve("old/indices/index-1"));
        assertThrows(RuntimeException.class, () -> new ExampleNode().start(dataDirectory.resolve("old"), Map.of()));
    }

    @Test
    void executorChecksOnceRecoveredAndStopsTheClusterForAnInvalidLicense() throws InterruptedException {
        node.start(dataDirectory, Map.of(ObronorLicensePlugin.LICENSE_CERTIFICATE.getKey(), CERTIFICATE));
        // While the not-recovered block is present, no task is created and the cluster keeps
        // running.
        node.clusterService.applyState(ExampleNode.state(false));
        assertTrue(node.client.persistentTasks.isEmpty());
        assertFalse(node.clusterService.isStopped());

        node.clusterService.applyState(ExampleNode.state(true));
        final Object task = node.client.persistentTasks.get(ObronorLicenseExecutor.LICENSE_CHECKER);
        // A second recovered state leaves the same single task in place, neither adding a task nor
        // replacing it.
        node.clusterService.applyState(ExampleNode.state(true));
        assertEquals(Map.of(ObronorLicenseExecutor.LICENSE_CHECKER, task), node.client.persistentTasks);
        // The stop happens after applyState returns, so the test polls at most 50 times with 100
        // ms waits, about 5 seconds.
        for (int i = 0; i < 50 && !node.clusterService.isStopped(); i++) {
            Thread.sleep(100);
        }
        assertTrue(node.clusterService.isStopped());
    }

    @Test
    void registeredEntriesReadTheTaskParamsBack() throws IOException {
        final ObronorLicensePlugin plugin = new ObronorLicensePlugin();
        final ObronorLicenseCheckerTaskParams params = new ObronorLicenseCheckerTaskParams(new StreamInput());

        // The first registered entry must read, from an empty input, a params object equal to one
        // built the same way.
        final NamedWriteableRegistry.Entry writeable = plugin.getNamedWriteables().get(0);
        assertEquals(PersistentTaskParams.class, writeable.categoryClass());
        assertEquals(params.getWriteableName(), writeable.name());
        assertEquals(params, writeable.reader().read(new StreamInput()));

        final NamedXContentRegistry.Entry xContent = plugin.getNamedXContent().get(0);
        assertEquals(params.getWriteableName(), xContent.name().name());
        assertEquals(params, xContent.parser().parse(new XContentParser(), null));
        // The params write no fields, so they serialise to an empty object.
        assertEquals("{}", params.toXContent(new XContentBuilder(), null).toString());
    }
}
