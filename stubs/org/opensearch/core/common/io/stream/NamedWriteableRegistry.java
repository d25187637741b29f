// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.common.io.stream;

import java.io.IOException;

public class NamedWriteableRegistry {

    /** Reads a value of the category class written under the name. */
    public record Entry(Class<?> categoryClass, String name, Reader<?> reader) {
    }

    @FunctionalInterface
    public interface Reader<V> {
        V read(StreamInput in) throws IOException;
    }
}
