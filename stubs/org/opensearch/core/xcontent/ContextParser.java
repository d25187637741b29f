// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.xcontent;

import java.io.IOException;

@FunctionalInterface
public interface ContextParser<Context, T> {

    T parse(XContentParser parser, Context context) throws IOException;
}
