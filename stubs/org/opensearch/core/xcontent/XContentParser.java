// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.xcontent;

/** A parser over one JSON object; the plug-in's params declare no fields, so nothing is read from it. */
public class XContentParser {
}
