// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.common.io.stream;

/** The plug-in's params write and read nothing, so the stream holds nothing here. */
public class StreamOutput {
}
