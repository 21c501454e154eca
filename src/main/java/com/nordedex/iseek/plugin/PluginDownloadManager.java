/*
 * Finds plugins offered in up to two remote XML lists, decides which of them to announce as new or
 * as updates, and downloads and installs the versions the user picks. getAnnouncablePluginVersions
 * fetches and parses the lists into a static cache that lasts one hour, under a lock.
 * getNewPluginAnnouncements and getPluginUpdates filter that result against the installed plugins,
 * and preference entries record which versions were already announced so they are not shown again.
 * downloadAndInstallPlugins sends browser-only plugins to a dialog, downloads the rest to
 * temporary files on a background thread, installs them and reports the outcome on the Swing event
 * thread. All state is static and shared by every caller: the list URLs come from the static
 * initializer or setPluginUrls, alongside the cache, the ignore set and the installed-plugin
 * override.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.plugin.DownloadablePluginInformation.PluginVersion;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

/**
 * Never instantiated by its own code; every member is static, so the cache, URLs and flags below
 * are global to the process.
 */
public class PluginDownloadManager {
    /**
     * Source of the main plugin list. When it is null, that source is skipped while fetching. It
     * is set at class load from getOfficialPluginUrl, or replaced by setPluginUrls.
     */
    private static URL officialPluginXmlUrl;
    /**
     * Optional second list whose entries are parsed with the custom flag set to true and appended
     * after the main list's entries. When it is null, nothing is fetched for it.
     */
    private static URL customPluginXmlUrl;

    /**
     * Override for the installed plugin set. While it is null, the two filtering methods ask
     * PluginManager instead, and getPluginUpdates returns nothing during tests.
     */
    private static List<InstalledPlugin> installedPlugins;
    //if this is set to true we will match plugins by name rather than by ID
    private static boolean matchByName = false;

    /**
     * Parsed, compatible plugins from the last successful fetch, in list order. Null forces a
     * fetch. It is replaced only inside the lock in getAnnouncablePluginVersions, and
     * setPluginUrls sets it back to null.
     */
    private static List<DownloadablePluginInformation> cachedPlugins;
    /**
     * Time in milliseconds of the last fetch. The start value of -1 makes the age check treat the
     * cache as stale.
     */
    private static long lastFetchTime = -1l;

    /**
     * One builder is shared by every fetch; fetchPluginXml is only reached from inside the
     * synchronized block of getAnnouncablePluginVersions.
     */
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    private static final String CHECK_FOR_PLUGIN_UPDATES_KEY = "checkForPluginUpdates";
    private static final String CHECK_FOR_BETA_PLUGINS_KEY = "checkForBetaPlugins";
    private static final String CHECK_FOR_NEW_PLUGINS_KEY = "checkForNewPlugins";
    /**
     * Set by markAllPluginsAnnounced. The next call to getAnnouncablePluginVersions refetches,
     * marks every version as announced and then clears the flag.
     */
    private static final String SET_ALL_PLUGINS_ANNOUNCED_KEY = "setAllPluginsAlreadyAnnounced";

    /**
     * Serializes fetching and cache use, so two callers never fetch the lists at the same time.
     */
    private static final Object lock = new Object();

    /**
     * IDs of plugins that downloadAndInstallPlugins is currently downloading. They are added
     * before the download thread starts and removed at its end; this class never reads
     * isIgnoredPlugin itself.
     */
    private static Set<String> ignoredPluginIds = new HashSet<String>();

    /**
     * Boolean setting; when it is true, the main list URL is empty and no main list is fetched.
     */
    private static final String DISABLE_OFFICIAL_UPDATE_CHECK_KEY = "DisableCheckForNordedexPluginUpdates";
    /**
     * String setting holding the second list's URL; an empty value means there is no second list.
     */
    private static final String CUSTOM_PLUGIN_XML_URL_KEY = "CustomPluginXmlUrl";

    /**
     * Adding an ID already present has no effect, because the set holds each ID once.
     */
    public static void ignorePlugin(String pluginId) {
        ignoredPluginIds.add(pluginId);
    }

    public static void unignorePlugin(String pluginId) {
        ignoredPluginIds.remove(pluginId);
    }

    public static boolean isIgnoredPlugin(String pluginId) {
        return ignoredPluginIds.contains(pluginId);
    }

    @Nonnull
    private static String getOfficialPluginUrl() {
        // Read only from the static initializer, so changing this setting later has no effect
        // until setPluginUrls is called.
        if(UserEditablePreferences.getBooleanSettingIfNotPresent(DISABLE_OFFICIAL_UPDATE_CHECK_KEY, false)) {
            // The empty string tells the static initializer to leave officialPluginXmlUrl null.
            return "";
        }
        return "https://downloads.example/assets/plugins/DownloadablePlugins.xml";
    }

    @Nonnull
    private static String getCustomPluginUrl() {
        // The empty default means there is no second list unless the user has set this preference.
        return UserEditablePreferences.getStringSettingIfNotPresent(CUSTOM_PLUGIN_XML_URL_KEY, "");
    }
    
    public static void setOfficialPluginUrl(URL url) {
        // Also clears the second URL, because null is passed for it.
        setPluginUrls(url, null);
    }

    public static void setPluginUrls(URL officialUrl, URL customUrl) {
        officialPluginXmlUrl = officialUrl;
        customPluginXmlUrl = customUrl;
        // Dropping the cache makes the next getAnnouncablePluginVersions call fetch from the new
        // URLs instead of reusing results for up to an hour.
        cachedPlugins = null;
    }

    /**
     * A way of manually spoofing what plugins are installed. This might be needed for certain unit tests.
     * If set to null, installed plugins will be taken from PluginManager
     *
     * @param list The list of installed plugins to use (instead of those reported by PluginManager)
     */
    public static void setInstalledPlugins(List<InstalledPlugin> list) {
        installedPlugins = list;
    }

    public static void setMatchByName(boolean match) {
        matchByName = match;
    }

    /**
     * Returns every cached plugin's primary version, plus the secondary one when asked, that the
     * policy does not treat as already announced. It fetches the lists first when needed, and both
     * filtering methods build on its result.
     */
    public static List<PluginVersion> getAnnouncablePluginVersions(boolean announceSecondary, boolean announceUninstalled, AlreadyAnnouncedPolicy alreadyAnnouncedPolicy) throws IOException {
        synchronized (lock) {
            // Fetching does network I/O, so this method must not be called on the Swing event
            // thread.
            Utils.assertIsNotDispatchThread();
            Preferences preferences = userPreferences();
            // Refetches when nothing is cached, when the last fetch is older than 60 * 60 * 1000 =
            // 3,600,000 ms (one hour), or when markAllPluginsAnnounced has asked for every version
            // to be marked. Example: after a fetch at 10:00, a call at 10:59 reuses the cache and
            // a call at 11:01 refetches.
            if (cachedPlugins == null || lastFetchTime < System.currentTimeMillis() - 60 * 60 * 1000 || preferences.getBoolean(SET_ALL_PLUGINS_ANNOUNCED_KEY, false)) {
                // Both fetches run before cachedPlugins is replaced, so an IOException from either
                // one leaves the previous cache and lastFetchTime unchanged.
                Element officialPluginXml = officialPluginXmlUrl == null ? null : fetchPluginXml(officialPluginXmlUrl);
                Element customPluginXml = customPluginXmlUrl == null ? null : fetchPluginXml(customPluginXmlUrl);
                cachedPlugins = new ArrayList<DownloadablePluginInformation>();

                // The timestamp is set only once both lists have been read without error.
                lastFetchTime = System.currentTimeMillis();


                if (officialPluginXml != null) {
                    for (Object xml : officialPluginXml.getChildren()) {
                        // The second argument marks entries from the main list as not custom.
                        DownloadablePluginInformation plugin = DownloadablePluginInformation.fromXml((Element) xml, false);

                        // Entries that fail to parse (null) or are reported incompatible are
                        // dropped here, so no caller ever sees them.
                        if (plugin == null || !plugin.isCompatible(true)) {
                            continue;
                        }
                        cachedPlugins.add(plugin);
                    }
                }

                if (customPluginXml != null) {
                    for (Object xml : customPluginXml.getChildren()) {
                        DownloadablePluginInformation plugin = DownloadablePluginInformation.fromXml((Element) xml, true);

                        if (plugin == null || !plugin.isCompatible(true)) {
                            continue;
                        }
                        cachedPlugins.add(plugin);
                    }
                }

                // Marks versions under all four flag combinations of getPluginVersion, so
                // whichever combination a later call uses, the version it returns is already
                // recorded. The flag is then cleared, so this runs once per request.
                if (preferences.getBoolean(SET_ALL_PLUGINS_ANNOUNCED_KEY, false)) {
                    for (DownloadablePluginInformation plugin : cachedPlugins) {
                        markAlreadyAnnounced(plugin, true, true);
                        markAlreadyAnnounced(plugin, true, false);
                        markAlreadyAnnounced(plugin, false, true);
                        markAlreadyAnnounced(plugin, false, false);
                    }
                    preferences.putBoolean(SET_ALL_PLUGINS_ANNOUNCED_KEY, false);
                }
            }

            // Rebuilt from the cache on every call, fetch or not, because the flags and policy can
            // differ from one call to the next.
            List<PluginVersion> allDownloadablePlugins = new ArrayList<PluginVersion>();

            for (DownloadablePluginInformation plugin : cachedPlugins) {
                // The primary version for these flags. It is null when the plugin has none, and is
                // then skipped.
                PluginVersion downloadablePlugin = plugin.getPluginVersion(false, announceUninstalled);
                if (downloadablePlugin != null && !isAlreadyAnnounced(downloadablePlugin, alreadyAnnouncedPolicy)) {
                    allDownloadablePlugins.add(downloadablePlugin);
                }

                // Adds the secondary version, such as a beta. The identity check avoids listing
                // the same object twice when the plugin returns it for both calls.
                if (announceSecondary) {
                    PluginVersion downloadablePlugin2 = plugin.getPluginVersion(true, announceUninstalled);
                    if (downloadablePlugin2 != downloadablePlugin && !isAlreadyAnnounced(downloadablePlugin2, alreadyAnnouncedPolicy)) {
                        allDownloadablePlugins.add(downloadablePlugin2);
                    }
                }
            }
            return allDownloadablePlugins;
        }
    }

    /**
     * Reads the whole response as text first, so the raw text is still available if parsing fails,
     * then returns the root element, whose children are the plugin entries.
     */
    private static Element fetchPluginXml(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();
        // Caching is turned off so each fetch sees the current list rather than a stored copy.
        urlConnection.setUseCaches(false);
        String xmlString = StringUtilities.getTextFromInputStream(urlConnection.getInputStream(), true);
        try {
            return xmlBuilder.build(new StringReader(xmlString)).getRootElement();
        } catch (JDOMException e) {
            // When the text is not well-formed XML, it is saved to failedPluginDownload.xml in the
            // data location so it can be sent to support. A failure to write is only printed, and
            // the parse problem is still reported.
            File localFile = DataLocation.getFile("failedPluginDownload.xml").getCanonicalFile();
            try {
                //noinspection ResultOfMethodCallIgnored
                localFile.createNewFile();
                FileUtilities.writeTextToFile(localFile, xmlString);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // The message uses HTML line breaks and ends with the saved file's absolute path.
            throw new IOException("Unexpected plugin list file. Make sure you are logged in to your institution network.<br>" +
                    "If problems persist, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the following file:<br>" +
                    localFile.getAbsolutePath());
        }
    }

    /**
     * Marks the single version chosen by these flags; a plugin with no such version is left
     * unmarked.
     */
    private static void markAlreadyAnnounced(DownloadablePluginInformation plugin, boolean announceSecondary, boolean announceUninstalled) {
        PluginVersion downloadablePlugin = plugin.getPluginVersion(announceSecondary, announceUninstalled);
        if (downloadablePlugin != null) {
            markAsAnnounced(downloadablePlugin);
        }
    }

    /**
     * Calls {@link #getAnnouncablePluginVersions} and returns the versions of plugins that are not installed
     *
     * @param announceSecondary If true will include secondary verions (such as beta for betaType=both) in addition to primary versions
     * @param announceType      Which type of new plugins to get announcements about. See {@link AnnouncementType}
     * @param includeAlreadyAnnounced If true, versions that were already announced are included as well
     * @return the plugins in this list should be passed to {@link #markAsAnnounced(DownloadablePluginInformation.PluginVersion)} after announcing them
     * @throws java.io.IOException If we couldn't figure out which were the new plugins
     */
    public static List<PluginVersion> getNewPluginAnnouncements(boolean announceSecondary, AnnouncementType announceType, boolean includeAlreadyAnnounced) throws IOException {
        // The none setting returns an empty list without fetching anything.
        if (announceType == AnnouncementType.CHECK_FOR_NONE) {
            return Collections.emptyList();
        }
        // announceUninstalled is false here. Unless includeAlreadyAnnounced is set, a plugin
        // announced at any earlier version is excluded.
        List<PluginVersion> availablePlugins = getAnnouncablePluginVersions(
                announceSecondary, false, includeAlreadyAnnounced ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER
        );

        Collection<InstalledPlugin> installed;
        // Without an override, both PluginManager lists are joined, so a plugin present in either
        // counts as installed; duplicates only cost extra comparisons.
        if (installedPlugins == null) {
            installed = new ArrayList<InstalledPlugin>();
            installed.addAll(PluginManager.getAllPluginWrappers());
            installed.addAll(PluginManager.getUsablePluginWrappers());
        } else {
            installed = installedPlugins;
        }

        List<PluginVersion> announceablePlugins = new ArrayList<PluginVersion>();

        for (PluginVersion pluginVersion : availablePlugins) {
            // In exciting-only mode, plugins not flagged exciting are skipped before the installed
            // check.
            if (announceType == AnnouncementType.CHECK_FOR_EXCITING_ONLY && !pluginVersion.getPluginInformation().isExciting()) {
                continue;
            }
            boolean pluginIsInstalled = false;
            for (InstalledPlugin plugin : installed) {
                // Because && binds tighter than ||, a match is an equal ID or, only when
                // matchByName is set, an equal plugin name.
                if (plugin.getPluginId().equals(pluginVersion.getPluginInformation().getPluginId()) ||
                        matchByName && plugin.getPlugin().getName().equals(pluginVersion.getPluginInformation().getName())) {
                    pluginIsInstalled = true;
                    break;
                }
            }

            // Only plugins that are neither installed nor hidden are announced.
            if (!pluginIsInstalled && !pluginVersion.isHidden()) {
                announceablePlugins.add(pluginVersion);
            }
        }

        return announceablePlugins;
    }

    /**
     * Calls {@link #getAnnouncablePluginVersions} and returns list of installed plugins
     * that have a new version available
     *
     * @param announceSecondary If true will include secondary verions (such as beta for betaType=both) in addition to primary versions
     * @param includeAlreadyAnnounced If true, versions that were already announced are included as well
     * @return the plugins in this list should be passed to {@link #markAsAnnounced} after announcing them
     */
    public static List<PluginVersion> getPluginUpdates(boolean announceSecondary, boolean includeAlreadyAnnounced) throws IOException {
        // During tests with no override, returns an empty list, so no network fetch happens.
        if (TestGeneious.isRunningTest() && installedPlugins == null) {
            return Collections.emptyList();
        }

        // announceUninstalled is true here. A version is excluded only if that exact version
        // number and beta flag were announced, so each newer release of a plugin is announced
        // again.
        List<PluginVersion> availablePlugins = getAnnouncablePluginVersions(
                announceSecondary, true, includeAlreadyAnnounced ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER
        );

        Collection<? extends InstalledPlugin> installed;
        if (installedPlugins == null) {
            // Only usable plugins are compared, unlike getNewPluginAnnouncements, which also
            // counts the list of all wrappers.
            installed = PluginManager.getUsablePluginWrappers();
        } else {
            installed = installedPlugins;
        }

        List<PluginVersion> updatablePlugins = new ArrayList<PluginVersion>();

        for (PluginVersion pluginVersion : availablePlugins) {
            // The plugin whose ID is GENEIOUS_CLOUD_PLUGIN_ID is held back until the user has
            // logged in to the cloud at least once.
            if (GENEIOUS_CLOUD_PLUGIN_ID.equals(pluginVersion.getPluginInformation().getPluginId())) {
                if (!PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud()) {
                    continue;  // Don't announce cloud plugin to new users
                }
            }

            boolean pluginIsInstalled = false;
            String installedVersion = null;
            for (InstalledPlugin plugin : installed) {
                if (plugin.getPluginId().equals(pluginVersion.getPluginInformation().getPluginId()) ||
                        matchByName && plugin.getPlugin().getName().equals(pluginVersion.getPluginInformation().getName())) {
                    pluginIsInstalled = true;
                    // The first matching installed plugin supplies the version that is compared.
                    installedVersion = plugin.getPlugin().getVersion();
                    break;
                }
            }

            // A positive compare result is taken to mean the offered version is newer. For
            // example, offered 2.1 against installed 2.0 is listed, while an equal version is not.
            if (pluginIsInstalled && VersionNumberUtilities.compare(pluginVersion.getVersion(), installedVersion) > 0) {
                updatablePlugins.add(pluginVersion);
            }
        }

        return updatablePlugins;
    }

    /**
     * Downloads one or more plugins and installs them asynchronously.  Once the plugins are installed, or if the
     * operation is cancelled, the completion listener will be notified.
     * Plugins that must be downloaded using a web browser are listed in a dialog instead.
     *
     * @param versionsToDownload The plugin versions to download
     * @param completionListener called when the operation completes.  May be <code>null</code>
     * @param parentComponent The parent component for any dialogs. May be <code>null</code>.
     * @param forceDirectDownload If true, plugins that would otherwise need a web browser are downloaded directly as well
     */
    public static void downloadAndInstallPlugins(final List<PluginVersion> versionsToDownload, final SimpleListener completionListener, final Component parentComponent, boolean forceDirectDownload) {
        // An empty list is rejected with IllegalArgumentException rather than treated as nothing
        // to do.
        if (versionsToDownload.size() == 0) {
            throw new IllegalArgumentException("versions to download cannot be empty");
        }

        final List<DownloadablePluginInformation> browserPlugins = new ArrayList<DownloadablePluginInformation>();
        final List<PluginVersion> pluginsToDownload = new ArrayList<PluginVersion>();
        // Versions whose plugin has a browser download URL go to the browser dialog unless
        // forceDirectDownload is set. The rest are downloaded here, and their IDs stay in the
        // ignore set until the download thread ends.
        for (PluginVersion plugin : versionsToDownload) {
            if (plugin.getPluginInformation().getBrowserDownloadUrl() != null && !forceDirectDownload) {
                browserPlugins.add(plugin.getPluginInformation());
            } else {
                ignorePlugin(plugin.getPluginInformation().getPluginId());
                pluginsToDownload.add(plugin);
            }
        }
        
        // Runs on the caller's thread; for a single plugin it waits on a dialog before any
        // download starts, and for an empty list it shows nothing.
        showBrowserDownloadDialog(browserPlugins, parentComponent);

        // When every version was browser-only, the listener is called at once on the caller's
        // thread, and no thread is started.
        if (pluginsToDownload.size() == 0) {
            if (completionListener != null) {
                completionListener.objectChanged();
            }
            return;
        }

        // Downloads and installs off the event thread; the results go back to the event thread
        // through invokeLater.
        new Thread("Download and install plugins") {
            public void run() {
                // Gives each download an equal share of 0.95 and the install step a final 0.05.
                // With two plugins the weights are 0.475, 0.475 and 0.05, which sum to 1.
                double[] progressWeights = new double[pluginsToDownload.size() + 1];
                Arrays.fill(progressWeights, 0.95/pluginsToDownload.size());
                progressWeights[progressWeights.length - 1] = 0.05;
                String frameTitle = "Download and Install Plugin" + (pluginsToDownload.size() > 1 ? "s" : "");
                ProgressFrame frame = new ProgressFrame(frameTitle, frameTitle);
                final CompositeProgressListener progressListener = new CompositeProgressListener(frame, progressWeights);

                final Map<PluginVersion, Exception> failedDownloads = new HashMap<PluginVersion, Exception>();
                final Map<PluginVersion, PluginInstaller.InstallResult> failedInstalls = new HashMap<PluginVersion, PluginInstaller.InstallResult>();
                final Map<PluginVersion, PluginInstaller.InstallResult> successfulInstalls = new HashMap<PluginVersion, PluginInstaller.InstallResult>();

                boolean restartRequired = false;
                // Only downloads that succeeded land in this map, so only they are installed.
                Map<PluginVersion, File> pluginFiles = new HashMap<PluginVersion, File>();
                for (PluginVersion plugin : pluginsToDownload) {
                    progressListener.beginSubtask("You may continue using " + Geneious.getName() + " while this is happening\n" +
                            "Downloading " + plugin.getPluginInformation().getName());
                    try {
                        pluginFiles.put(plugin, downloadToTempFile(plugin.getDownloadUrl(), progressListener));
                    } catch (IOException e) {
                        // A failed download is recorded and the loop moves on to the next plugin.
                        // If the user cancelled, the loop stops and the remaining plugins are not
                        // downloaded.
                        if(!progressListener.isCanceled()) {
                            failedDownloads.put(plugin, e);
                            continue;
                        }
                        break;
                    }
                }

                progressListener.beginNextSubtask("Installing plugin" + (pluginsToDownload.size() > 1 ? "s" : ""));
                // After a cancel nothing is installed, not even files that were already
                // downloaded.
                if(!progressListener.isCanceled()) {
                    for (Map.Entry<PluginVersion, File> pluginFile : pluginFiles.entrySet()) {
                        PluginInstaller.InstallResult installResult = PluginInstaller.installIntoDefaultDirectory(pluginFile.getValue());
                        if (installResult.success) {
                            successfulInstalls.put(pluginFile.getKey(), installResult);
                            // A single install that needs a restart makes the whole batch require
                            // one.
                            restartRequired = restartRequired || installResult.restartRequired;
                        } else {
                            failedInstalls.put(pluginFile.getKey(), installResult);
                        }
                    }
                }
                progressListener.setComplete();

                // Copied into a final local so the Runnable below can read it.
                final boolean finalRestartRequired = restartRequired;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // After a cancel the results are not shown, but the completion listener is
                        // still called, on the event thread.
                        if(!progressListener.isCanceled()) {
                            showInstallResults(
                                    failedDownloads,
                                    failedInstalls,
                                    successfulInstalls,
                                    finalRestartRequired,
                                    pluginsToDownload,
                                    parentComponent
                            );
                        }

                        if(completionListener != null) {
                            completionListener.objectChanged();
                        }
                    }
                });

                // Runs on the download thread as soon as the Runnable is queued, so the IDs may
                // leave the ignore set before the results dialog appears.
                for (PluginVersion plugin : pluginsToDownload) {
                    unignorePlugin(plugin.getPluginInformation().getPluginId());
                }
            }
        }.start();
    }

    /**
     * Shows nothing for an empty list. One plugin gets a dialog that can open the browser; several
     * plugins get one dialog with a link for each.
     */
    private static void showBrowserDownloadDialog(final List<DownloadablePluginInformation> browserPlugins, final Component parentComponent) {
        if(browserPlugins.size() == 1) {
            final DownloadablePluginInformation plugin = browserPlugins.get(0);
            final String downloadButton = "Open Browser";
            String result = (String) Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {downloadButton, "Cancel"}, "Proceed to Download", parentComponent, Dialogs.DialogIcon.INFORMATION), "<html><b>" + plugin.getName() + " must be downloaded using your web browser.</b><br><br>" +
                    "Once the plugin is downloaded, double-click or drag it in to " + Geneious.getName() + " to install.</html>");
            // The browser opens only if the user pressed the button named downloadButton; Cancel
            // or closing the dialog does nothing.
            if(downloadButton.equals(result)) {
                SystemUtilities.openUrl(plugin.getBrowserDownloadUrl(), parentComponent);
            }
        }
        else if(browserPlugins.size() > 1) {
            StringBuilder message = new StringBuilder("<html><b>Some plugins must be downloaded using your web browser.</b><br><br>");
            for (DownloadablePluginInformation plugin : browserPlugins) {
                // Each plugin becomes its name followed by a Download link to its browser URL, one
                // per line.
                message.append(plugin.getName()).append(" - <a href=\"").append(plugin.getBrowserDownloadUrl()).append("\">Download</a><br>");
            }
            message.append("<br>Once downloaded, double-click or drag plugins in to " + Geneious.getName() + " to install.</html>");
            Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Close"}, "Download Plugins", parentComponent, Dialogs.DialogIcon.INFORMATION), message.toString());
        }
    }

    /**
     * Builds one dialog listing each failed download, failed install and success. With more than
     * one plugin, a summary and a bordered Details group are added, and buttons sit beside each
     * line. With one plugin, the buttons move to the dialog's button row and each line gets an
     * empty label.
     */
    static void showInstallResults(final Map<PluginVersion, Exception> failedDownloads, final Map<PluginVersion, PluginInstaller.InstallResult> failedInstalls, final Map<PluginVersion, PluginInstaller.InstallResult> successfulInstalls, final boolean restartRequired, final List<PluginVersion> pluginsToDownload, final Component parentComponent) {
        // Creates Swing components, so it must run on the event thread; the download thread
        // reaches it through invokeLater.
        Utils.assertIsDispatchThread();

        final OptionsPanel optionsPanel = new OptionsPanel(true, true);
        final JPanel buttonPanel = new GPanel();

        // Failures count both maps. Example: three plugins, one failed download and two successful
        // installs give numFailures 1 and numSuccesses 2, so the mixed message is shown.
        int numFailures = failedDownloads.size() + failedInstalls.size();
        int numSuccesses = successfulInstalls.size();
        if (pluginsToDownload.size() > 1) {
            String summaryMessage = "<html>";
            if (numSuccesses == 0) {
                summaryMessage += "All plugins failed to install.";
            } else if (numFailures != 0) {
                summaryMessage += numFailures + " plugins failed to install, " + numSuccesses + " were successfully installed.";
            } else {
                summaryMessage += "All plugins installed successfully.";
            }
            // Added to the summary so the single-plugin restart notice further down is not needed
            // in the multi-plugin case.
            if (restartRequired) {
                summaryMessage += "<br>" + AppBuild.getAppName() + " must be restarted before you can start using the plugins.";
            }
            summaryMessage += "</html>";
            optionsPanel.addGap();
            optionsPanel.addSpanningComponent(new JLabel(summaryMessage));
            optionsPanel.addGap();
            // Opened only when more than one plugin was requested; it is closed by
            // endBorderedGroup under the same condition near the end.
            optionsPanel.beginBorderedGroup("Details", false);
        }

        for (final Map.Entry<PluginVersion, Exception> failure : failedDownloads.entrySet()) {
            String nameOfPlugin = failure.getKey().getPluginInformation().getName();
            final GButton buttonSeeDetails = new GButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    // The exception is turned into readable text only when the button is pressed.
                    Dialogs.showMessageDialog(ErrorUtilities.getExceptionDescription(failure.getValue()), "Details", optionsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            final JComponent buttonComponent;
            if(pluginsToDownload.size() > 1) {
                buttonComponent = buttonSeeDetails;
            }
            else {
                buttonComponent = new JLabel();
                buttonPanel.add(buttonSeeDetails);
            }
            optionsPanel.addComponentWithLabel("Failed to download " + nameOfPlugin, buttonComponent, false);
        }
        for (final Map.Entry<PluginVersion, PluginInstaller.InstallResult> failedInstall : failedInstalls.entrySet()) {
            String nameOfPlugin = failedInstall.getKey().getPluginInformation().getName();
            final GButton buttonSeeDetails = new GButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    // Shows the installer's error message and its details, separated by two line
                    // breaks.
                    Dialogs.showMessageDialog(failedInstall.getValue().errorMessage + "<br><br>" + failedInstall.getValue().errorDetails, "Details", optionsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            final JComponent buttonComponent;
            if(pluginsToDownload.size() > 1) {
                buttonComponent = buttonSeeDetails;
            }
            else {
                buttonComponent = new JLabel();
                buttonPanel.add(buttonSeeDetails);
            }
            optionsPanel.addComponentWithLabel("Failed to install " + nameOfPlugin, buttonComponent, false);
        }
        for (final Map.Entry<PluginVersion, PluginInstaller.InstallResult> successfulInstall : successfulInstalls.entrySet()) {
            String nameOfPlugin = successfulInstall.getKey().getPluginInformation().getName();
            final GButton buttonSeeDetails = new GButton(new AbstractAction("Plugin Notes") {
                public void actionPerformed(ActionEvent e) {
                    PluginInstaller.showPluginNotes(successfulInstall.getValue(), "", optionsPanel);
                }
            });
            final JComponent buttonComponent;
            // A notes button appears only when the install result has non-empty notes; otherwise
            // the line gets an empty label.
            if(successfulInstall.getValue().notes != null && successfulInstall.getValue().notes.length() > 0) {
                if(pluginsToDownload.size() > 1) {
                    buttonComponent = buttonSeeDetails;
                }
                else {
                    buttonComponent = new JLabel();
                    buttonPanel.add(buttonSeeDetails);
                }
            }
            else {
                buttonComponent = new JLabel();
            }
            optionsPanel.addComponentWithLabel("Successfully installed " + nameOfPlugin, buttonComponent, false);
        }

        // For one plugin, a restart notice is added only when it installed and needs a restart.
        // For several plugins, the summary already covers the restart and the Details group is
        // closed.
        if(pluginsToDownload.size() == 1) {
            if (numSuccesses == 1 && restartRequired) {
                String restartMessage = "<html>" + AppBuild.getAppName() + " must be restarted before you can start using the plugin.</html>";
                optionsPanel.addGap();
                optionsPanel.addSpanningComponent(new JLabel(restartMessage));
            }
        }
        else {
            optionsPanel.endBorderedGroup();
        }

        // The button row built above is shown together with the single OK button.
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Install Results", parentComponent, Dialogs.DialogIcon.NO_ICON), optionsPanel, buttonPanel);
    }

    /**
     * Downloads the URL into a new temporary file named after the URL's last path segment,
     * reporting progress, and returns that file. It must not run on the event thread.
     */
    private static File downloadToTempFile(URL source, ProgressListener progress) throws IOException {
        assert !EventQueue.isDispatchThread();

        URLConnection urlConnection = source.openConnection();
        // A read that stalls for 10000 ms (10 seconds) fails with an IOException, which the caller
        // records as a failed download.
        urlConnection.setReadTimeout(10000);
        int contentLength = urlConnection.getContentLength();

        // When the server sends no length, progress becomes indeterminate and 0 is passed on as
        // the expected size.
        if (contentLength == -1) {  // Unknown file size
            progress.setIndeterminateProgress();
            contentLength = 0;
        } else {
            progress.setMessage("Size: " + StringUtilities.bytesToString(contentLength));
        }
        InputStream inputFromWww = urlConnection.getInputStream();
        ProgressInputStream urlStream = new ProgressInputStream(progress, inputFromWww, contentLength);
        // For HTTP, any status other than 200 fails. The response body, read through the progress
        // stream, becomes the message when it is not empty; otherwise the status code is reported.
        if (urlConnection instanceof HttpURLConnection) {
            int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String error = StringUtilities.getTextFromInputStream(urlStream, true);
                if (!error.isEmpty()) {
                    throw new IOException(error);
                }
                throw new IOException("Unable to download from " + source.toString() + ".  Server returned HTTP response code: " + responseCode);
            }
        }

        // Keeps the downloaded name and extension for the temporary file. For example, a path
        // ending "/files/Tool.gplugin" gives base "Tool" and extension ".gplugin", "/files/tool"
        // gives base "tool" with no extension, a trailing slash gives an empty base, and a path
        // with no slash keeps "download".
        String baseName = "download";
        String extension = "";
        String path = source.getPath();
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            String fileName = path.substring(lastSlash + 1);
            baseName = fileName;
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot >= 0) {
                extension = fileName.substring(lastDot);
                baseName = fileName.substring(0, lastDot);
            }
        }
        File tempFile = FileUtilities.createTempFile(baseName, extension, false);

        OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(tempFile));
        // Copies one byte at a time; the buffered output stream groups the writes, and each read
        // through urlStream advances the progress.
        int c = urlStream.read();
        while(c != -1) {
            fileOut.write(c);
            c = urlStream.read();
        }
        fileOut.close();
        urlStream.close();
        return tempFile;
    }

    /**
     * Node for this class's package, holding the settings keys and the mark-all flag.
     */
    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(PluginDownloadManager.class);
    }

    /**
     * Child node whose boolean entries record announced versions, under keys built by
     * getAnnouncedKey.
     */
    private static Preferences alreadyAnnouncedPreferences() {
        return userPreferences().node("pluginsAlreadyAnnounced");
    }

    /**
     * @return true if we should check for new plugin versions
     */
    public static boolean shouldCheckForPluginUpdates() {
        // Defaults to true when the setting was never stored.
        return userPreferences().getBoolean(CHECK_FOR_PLUGIN_UPDATES_KEY, true);
    }

    public static void setCheckForPluginUpdates(boolean value) {
        userPreferences().putBoolean(CHECK_FOR_PLUGIN_UPDATES_KEY, value);
    }

    /**
     * @return true if we should include beta versions in update check
     */
    public static boolean shouldCheckForBetaPlugins() {
        // Defaults to false when the setting was never stored.
        return userPreferences().getBoolean(CHECK_FOR_BETA_PLUGINS_KEY, false);
    }

    public static void setCheckForBetaPlugins(boolean value) {
        userPreferences().putBoolean(CHECK_FOR_BETA_PLUGINS_KEY, value);
    }

    /**
     * @return whether beta (nightly) plugin versions are included; see {@link #shouldCheckForBetaPlugins()}
     */
    public static boolean includeNightlyBuilds() {
        // Reads the same stored setting as shouldCheckForBetaPlugins; there is no separate key for
        // nightly builds.
        return shouldCheckForBetaPlugins();
    }

    /**
     * @see #downloadAndInstallPlugins(List, SimpleListener, Component, boolean)
     */
    public static void downloadAndInstall(List<PluginVersion> versionsToDownload, SimpleListener completionListener, Component parentComponent, boolean forceDirectDownload) {
        downloadAndInstallPlugins(versionsToDownload, completionListener, parentComponent, forceDirectDownload);
    }

    public static AnnouncementType getAnnouncementType() {
        // Stored as the enum constant's name, not its display text, and defaults to exciting-only.
        // A stored value that matches no constant makes valueOf throw IllegalArgumentException.
        return AnnouncementType.valueOf(userPreferences().get(CHECK_FOR_NEW_PLUGINS_KEY, AnnouncementType.CHECK_FOR_EXCITING_ONLY.name()));
    }

    public static void setAnnouncementType(AnnouncementType value) {
        userPreferences().put(CHECK_FOR_NEW_PLUGINS_KEY, value.name());
    }

    /**
     * Call this to mark a certain version as having been already announced. This marks both the key
     * that includes the version number and the key that does not.
     *
     * @param downloadablePlugin The version to mark as already being announced.
     */
    public static void markAsAnnounced(PluginVersion downloadablePlugin) {
        // Writing both keys lets either policy see the version later: update checks read the
        // versioned key, and new-plugin checks also accept the unversioned one.
        markAnnounced(downloadablePlugin, true);
        markAnnounced(downloadablePlugin, false);
    }

    private static void markAnnounced(PluginVersion downloadablePlugin, boolean includeVersionNumber) {
        alreadyAnnouncedPreferences().putBoolean(getAnnouncedKey(downloadablePlugin, includeVersionNumber), true);
    }

    /**
     * The versioned key appends the version, plus B for a beta, to the plugin ID, so a beta and a
     * release with the same number are tracked apart. Example: ID p with beta version 1.2 gives
     * p1.2B, and the unversioned key is just p.
     */
    private static String getAnnouncedKey(PluginVersion downloadablePlugin, boolean includeVersionNumber) {
        String version = downloadablePlugin.getVersion();
        String beta = downloadablePlugin.isBeta() ? "B" : "";
        String pluginId = downloadablePlugin.getPluginInformation().getPluginId();
        return pluginId + (includeVersionNumber ? version + beta : "");
    }

    /**
     * Returns true if we believe that the given plugin version has already been submitted to
     * {@link #markAsAnnounced(DownloadablePluginInformation.PluginVersion)}.
     * @param downloadablePlugin the plugin version to check
     * @param policy Specifies how this method should work.  See {@link com.nordedex.iseek.plugin.PluginDownloadManager.AlreadyAnnouncedPolicy} for details.
     * @return see above!
     */
    public static boolean isAlreadyAnnounced(PluginVersion downloadablePlugin, AlreadyAnnouncedPolicy policy) {
        Preferences preferences = alreadyAnnouncedPreferences();
        String includeVersionNumberKey = getAnnouncedKey(downloadablePlugin, true);
        String dontIncludeVersionNumberKey = getAnnouncedKey(downloadablePlugin, false);
        // Regardless of version, the plugin counts as announced if either key is set. For the same
        // version, only the versioned key counts. The include policy never treats anything as
        // announced.
        switch (policy) {
            case EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER:
                return preferences.getBoolean(includeVersionNumberKey, false) || preferences.getBoolean(dontIncludeVersionNumberKey, false);
            case EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER:
                return preferences.getBoolean(includeVersionNumberKey, false);
            case INCLUDE_ALREADY_ANNOUNCED_VERSIONS:
                return false;
            default:
                // Reached only if a constant is added to AlreadyAnnouncedPolicy without a matching
                // case here.
                throw new IllegalArgumentException("Unrecognized AlreadyAnnouncedPolicy");
        }
    }

    /**
     * Enum used to represent whether we want to check just for exciting plugins, or any at all.
     * Used by {@link PluginDownloadManager#getNewPluginAnnouncements}
     */
    public enum AnnouncementType {
        /**
         * The first argument is the text returned by toString; the other two constants have no
         * description.
         */
        CHECK_FOR_EXCITING_ONLY("exciting", "note-worthy plugins as chosen by the plugin team"),
        CHECK_FOR_ANY("any", null),
        CHECK_FOR_NONE("none", null);

        private final String niceName;
        private final String description;

        AnnouncementType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        /**
         * Display text only; what is saved is name(), as read back in getAnnouncementType.
         */
        public String toString() {
            return niceName;
        }

        /**
         * @return The longer description that would go with the nice name in the preferences
         */
        public String getDescription() {
            return description;
        }
    }

    /**
     * Controls what isAlreadyAnnounced treats as already announced; the two filtering methods pick
     * a value from their includeAlreadyAnnounced flag.
     */
    public enum AlreadyAnnouncedPolicy {
        INCLUDE_ALREADY_ANNOUNCED_VERSIONS,
        EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER,
        EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER;
    }

    public static void markAllPluginsAnnounced() {
        // Only sets a flag. The marking happens inside the next getAnnouncablePluginVersions call,
        // which also forces a refetch.
        userPreferences().putBoolean(SET_ALL_PLUGINS_ANNOUNCED_KEY, true);
    }

    /**
     * Compared in getPluginUpdates to hold this plugin back until the user has used the cloud.
     */
    private static final String GENEIOUS_CLOUD_PLUGIN_ID = "com.nordedex.plugins.geneiouscloud.GeneiousCloudPlugin";

    static {
        // Runs once at class load. Empty strings leave the URLs null, so those lists are not
        // fetched. A malformed custom URL in preferences raises RuntimeException, which makes
        // initialization of this class fail.
        try {
            String url = getOfficialPluginUrl();
            officialPluginXmlUrl = url.isEmpty() ? null : new URL(url);

            String custom = getCustomPluginUrl();
            customPluginXmlUrl = custom.isEmpty() ? null : new URL(custom);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
    
    private static boolean initialized = false;
}
