// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.env;

/** The plug-in only passes it on; it holds nothing here. */
public class Environment {
}
