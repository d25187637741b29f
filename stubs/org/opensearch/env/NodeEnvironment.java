// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.env;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The node's data directory. */
public class NodeEnvironment {

    private final Path dataPath;

    public NodeEnvironment(Path dataPath) {
        this.dataPath = dataPath;
    }

    public Path[] nodeDataPaths() {
        return new Path[] {dataPath};
    }

    /** The names of the folders under the data directory's "indices" folder; none while it is missing. */
    public Set<String> availableIndexFolders() throws IOException {
        final Path indices = dataPath.resolve("indices");
        if (!Files.isDirectory(indices)) {
            return Set.of();
        }
        try (Stream<Path> folders = Files.list(indices)) {
            return folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString()).collect(Collectors.toSet());
        }
    }
}
