package com.nordedex.iseek.plugin;

/**
 * A plugin offered for download. No plugins are offered in this installation; see {@link PluginAnnouncements}.
 */
public class AvailablePlugin {
}
