// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.xcontent;

/** Writes JSON; toString gives what has been written. */
public class XContentBuilder {

    private final StringBuilder json = new StringBuilder();

    public XContentBuilder startObject() {
        json.append('{');
        return this;
    }

    public XContentBuilder endObject() {
        json.append('}');
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
