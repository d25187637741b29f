// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.common.settings;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class SettingsModule {

    private final Settings settings;

    /**
     * @throws IllegalArgumentException for a key that none of the registered settings declares
     */
    public SettingsModule(Settings settings, Collection<? extends Setting<?>> registeredSettings) {
        final Set<String> known = registeredSettings.stream().map(Setting::getKey).collect(Collectors.toSet());
        for (String key : settings.values.keySet()) {
            if (!known.contains(key)) {
                throw new IllegalArgumentException("unknown setting [" + key + "]");
            }
        }
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }
}
