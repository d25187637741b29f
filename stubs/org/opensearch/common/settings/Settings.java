// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.common.settings;

import java.util.Map;

/** The node's settings, as key/value pairs. */
public class Settings {

    final Map<String, String> values;

    public Settings(Map<String, String> values) {
        this.values = Map.copyOf(values);
    }

    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }
}
