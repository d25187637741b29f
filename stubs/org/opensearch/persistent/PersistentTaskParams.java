// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.persistent;

import java.io.IOException;

import org.opensearch.Version;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;

public interface PersistentTaskParams extends ToXContent {

    String getWriteableName();

    Version<?> getMinimalSupportedVersion();

    void writeTo(StreamOutput out) throws IOException;
}
