// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.xcontent;

import java.io.IOException;

public interface ToXContent {

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;

    interface Params {
    }
}
