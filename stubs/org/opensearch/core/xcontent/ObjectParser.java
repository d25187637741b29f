// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.xcontent;

import java.util.function.Supplier;

/** Parses an object that declares no fields: each parse gives a new value from the supplier. */
public class ObjectParser<Value, Context> {

    private final Supplier<Value> valueSupplier;

    public ObjectParser(String name, Supplier<Value> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    public Value apply(XContentParser parser, Context context) {
        return valueSupplier.get();
    }
}
