// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.common.settings;

public class Setting<T> {

    public enum Property {
        NodeScope
    }

    private final String key;

    private Setting(String key) {
        this.key = key;
    }

    /**
     * Properties are ignored in this stub; OpenSearch keeps them on the setting.
     */
    public static Setting<String> simpleString(String key, Property... properties) {
        return new Setting<>(key);
    }

    public String getKey() {
        return key;
    }
}
