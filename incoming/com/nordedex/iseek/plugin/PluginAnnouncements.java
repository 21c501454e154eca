package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.Component;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

/**
 * The settings for announcing new plugins and plugin updates, which are kept by {@link PluginDownloadManager}
 * (so {@link AnnouncementType} is its type). This program does not contact the plugin repository, so there
 * are never any plugins to announce or download.
 */
public final class PluginAnnouncements extends PluginDownloadManager {
    private PluginAnnouncements() {
    }

    public static boolean isIncludeBeta() {
        return shouldCheckForBetaPlugins();
    }

    public static boolean isCheckForBetas() {
        return shouldCheckForBetaPlugins();
    }

    public static void setCheckForBetas(boolean checkForBetas) {
        setCheckForBetaPlugins(checkForBetas);
    }

    public static boolean isCheckForUpdates() {
        return shouldCheckForPluginUpdates();
    }

    public static void setCheckForUpdates(boolean checkForUpdates) {
        setCheckForPluginUpdates(checkForUpdates);
    }

    /**
     * @return whether plugin updates are looked for when the program starts
     */
    public static boolean isAutoCheckForUpdates() {
        return shouldCheckForPluginUpdates();
    }

    public static void setAutoCheckForUpdates(boolean autoCheck) {
        setCheckForPluginUpdates(autoCheck);
    }

    /**
     * @return the new plugins to announce: none, as the plugin repository is not contacted
     */
    public static <T> List<T> getAnnouncedPlugins(boolean includeBeta, AnnouncementType type, boolean includeAlreadyAnnounced) throws IOException {
        return Collections.emptyList();
    }

    /**
     * @return the updates of installed plugins: none, as the plugin repository is not contacted
     */
    public static <T> List<T> getAvailableUpdates(boolean includeBeta, boolean includeAlreadyAnnounced) throws IOException {
        return Collections.emptyList();
    }

    /**
     * Records that the plugin was announced to the user, so it is not announced again.
     */
    public static void markAnnounced(Object plugin) {
        Preferences.userNodeForPackage(PluginAnnouncements.class).node("pluginsAnnounced").putBoolean(String.valueOf(plugin), true);
    }

    /**
     * Tells the user that plugins cannot be downloaded here, as the plugin repository is not contacted.
     *
     * @param whenDone run afterwards; may be null
     * @param parent   the component to show the message over; may be null
     */
    public static void downloadAndInstall(List<?> plugins, SimpleListener whenDone, Component parent) {
        Dialogs.showMessageDialog("Plugins cannot be downloaded in this installation. To install a plugin, "
                + "install its plugin file from the Plugins preferences instead.", "Download Plugins", parent, Dialogs.DialogIcon.INFORMATION);
        if (whenDone != null) {
            whenDone.objectChanged();
        }
    }
}
