// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.skylite.core.settings.spi;

import io.skylite.core.settings.Setting;

import java.util.List;

/** Found with ServiceLoader; declares settings that the host accepts. */
public interface SettingsProvider {

    List<? extends Setting<?>> getSettings();
}
