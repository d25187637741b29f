// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.common.settings.spi;

import java.util.List;

import org.opensearch.common.settings.Setting;

/** Found with ServiceLoader; declares settings that the host accepts. */
public interface SettingsProvider {

    List<? extends Setting<?>> getSettings();
}
