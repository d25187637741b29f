// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.xcontent;

import org.opensearch.core.ParseField;

public class NamedXContentRegistry {

    /** Parses a value of the category class found under the name. */
    public record Entry(Class<?> categoryClass, ParseField name, ContextParser<Object, ?> parser) {
    }
}
