// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.persistent;

import io.skylite.Version;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContent;

import java.io.IOException;

public interface PersistentTaskParams extends ToXContent {

    String getWriteableName();

    Version<?> getMinimalSupportedVersion();

    void writeTo(StreamOutput out) throws IOException;
}
