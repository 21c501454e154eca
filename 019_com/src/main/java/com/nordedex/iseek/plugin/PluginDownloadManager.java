/*
 * Fetches a remote XML list of downloadable plugins, caches it for an hour, and filters it into
 * new plugins to announce (not installed) or updates (installed with a lower version). Per-user
 * preferences remember which plugin versions were already announced. fetchAnnouncablePlugins is
 * the shared source for both filters; it is serialized by a lock and must run off the event
 * dispatch thread. downloadAndInstall works on a background thread: it downloads each version
 * through downloadToTempFile, installs the files, then shows showInstallResults on the dispatch
 * thread. A static set of pending ids marks plugins from the moment they are queued until that
 * thread finishes, and further preference accessors hold the announcement mode and the update and
 * beta checks.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.saxbuilder.FastSaxBuilder;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import javax.swing.AbstractAction;
import javax.swing.JButton;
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
 * User preferences and methods for checking what plugins are available for download.
 *
 */
public class PluginDownloadManager {

    /**
     * Set once in the static initializer below and used by every fetch of the plugin list.
     */
    private static URL pluginListUrl;
    /**
     * When non-null, replaces the lists from PluginManager as the installed plugins that
     * getPluginsToAnnounce and getPluginUpdates compare against.
     */
    private static List<InstalledPlugin> installedPlugins;
    /**
     * When true, an installed plugin also matches a downloadable one with the same name even if
     * their ids differ.
     */
    private static boolean matchByName = false;

    static {
        try {
            pluginListUrl = new URL("https://plugins.example/assets/plugins/DownloadablePlugins.xml");
        } catch (MalformedURLException e) {
            // Rethrown unchecked so that class initialization fails instead of leaving the URL
            // null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Ids of plugins queued by downloadAndInstall; a set, so adding the same id twice keeps one
     * entry and a single remove clears it.
     */
    private static Set<String> pendingPluginNames = new HashSet<String>();
    public static void addPending(String id) {
        pendingPluginNames.add(id);
    }
    public static void removePending(String id) {
        pendingPluginNames.remove(id);
    }
    public static boolean isPending(String id) {
        return pendingPluginNames.contains(id);
    }

    /**
     * Cached valid descriptors from the last fetch, rebuilt together with lastFetchTime under
     * fetchLock; -1 means no fetch has happened yet.
     */
    private static List<PluginDescriptor> pluginDescriptors;
    private static long lastFetchTime = -1;

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000); older caches are fetched again.
     */
    private static final int CACHE_TIME = 3600000;
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    private static final Preferences prefs = Preferences.userNodeForPackage(PluginDownloadManager.class);
    /**
     * Child node whose boolean keys come from announcementKey, one key with the version and one
     * without.
     */
    private static Preferences announcedPrefs = prefs.node("pluginsAlreadyAnnounced");

    /**
     * How new plugins are announced; toString gives the short niceName, and getDescription may
     * return null.
     */
    public enum AnnouncementType {
        CHECK_FOR_EXCITING_ONLY("exciting", "note-worthy plugins as chosen by the Quillmoor team"),
        CHECK_FOR_ANY("any", null),
        CHECK_FOR_NONE("none", null);

        private AnnouncementType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        private final String niceName;
        private final String description;

        @Override
        public String toString() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * INCLUDE ignores past announcements; the plugin-wide option excludes a plugin once any
     * version of it was announced; the same-version option excludes only the exact version and
     * beta flag that were announced.
     */
    public enum AlreadyAnnouncedPolicy {
        INCLUDE_ALREADY_ANNOUNCED_VERSIONS,
        EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER,
        EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER
    }

    /**
     * Guards the descriptor cache, its timestamp and the one-time mark-all step so that concurrent
     * callers do not fetch or rebuild at the same time.
     */
    private static final Object fetchLock = new Object();

    /**
     * Fetches plugin descriptors for the most recent plugins available for download.
     *
     * @param includeBeta true if beta releases should be fetched.
     * @param policy A policy dictating whether the result should include versions that have been announced before
     *               and if so, what qualifies as previous announcement.
     * @return a list of plugin versions suitable for displaying in the UI
     * @throws java.io.IOException if there is an error fetching plugin information.
     */
    public static List<PluginDescriptor.DownloadablePlugin> fetchAnnouncablePlugins(boolean includeBeta, AlreadyAnnouncedPolicy policy) throws IOException {
        synchronized (fetchLock) {
            Utils.assertIsNotDispatchThread();
            // Fetches again when nothing is cached, when the cache has expired, or when
            // markAllPluginsAnnounced has set its flag; e.g. a fetch at t=0 and a call at
            // t=3,600,001 ms gives 0 < 1, so the list is fetched again.
            if (pluginDescriptors == null || lastFetchTime < System.currentTimeMillis() - CACHE_TIME || prefs.getBoolean("setAllPluginsAlreadyAnnounced", false)) {
                Element root;
                try {
                    // The URL stream is parsed directly; network failures surface as IOException,
                    // and JDOM parse errors are converted below keeping only their message.
                    root = xmlBuilder.build(pluginListUrl.openStream()).getRootElement();
                } catch (JDOMException e) {
                    throw new IOException(e.getMessage());
                }
                pluginDescriptors = new ArrayList<PluginDescriptor>();
                lastFetchTime = System.currentTimeMillis();
                //noinspection unchecked
                for (Element child : (List<Element>) root.getChildren()) {
                    PluginDescriptor descriptor = PluginDescriptor.fromXml(child);
                    // Children that cannot be parsed or fail validation are dropped silently, so
                    // the cache holds only usable descriptors.
                    if (descriptor != null && descriptor.isValid(true)) {
                        pluginDescriptors.add(descriptor);
                    }
                }
                // Marks both the beta and the stable version of every descriptor as announced,
                // then clears the flag so this happens once for each markAllPluginsAnnounced call.
                if (prefs.getBoolean("setAllPluginsAlreadyAnnounced", false)) {
                    for (PluginDescriptor descriptor : pluginDescriptors) {
                        markAsAnnounced(descriptor.getPlugin(true));
                        PluginDescriptor.DownloadablePlugin stablePlugin = descriptor.getPlugin(false);
                        if (stablePlugin != null) {
                            markAsAnnounced(stablePlugin);
                        }
                    }
                    prefs.putBoolean("setAllPluginsAlreadyAnnounced", false);
                }
            }

            // For each descriptor, adds at most a stable version and, if requested, a beta
            // version, each filtered by the announcement policy.
            List<PluginDescriptor.DownloadablePlugin> versions = new ArrayList<PluginDescriptor.DownloadablePlugin>();
            for (PluginDescriptor descriptor : pluginDescriptors) {
                PluginDescriptor.DownloadablePlugin stable = descriptor.getPlugin(false);
                if (stable != null && !isAlreadyAnnounced(stable, policy)) {
                    versions.add(stable);
                }
                if (includeBeta) {
                    PluginDescriptor.DownloadablePlugin beta = descriptor.getPlugin(true);
                    // Reference comparison: when the beta lookup returns the same object as the
                    // stable one, that version is not added a second time.
                    if (beta != stable && !isAlreadyAnnounced(beta, policy)) {
                        versions.add(beta);
                    }
                }
            }
            return versions;
        }
    }

    /**
     * Fetches plugin descriptors for the most recent plugins available for download.
     *
     *
     * @param includeBeta whether to include beta releases in the result
     * @param mode the mode affecting which plugins will get returned.
     * @param includeAlreadyAnnounced whether to include versions of plugins that has already been announced/shown to the
     * user on this machine.  If true any previous announcement will be ignored, even if it is for an older version of
     * the plugin.  If false if a particular version has been announced before it will not be included, even if a
     * newer version exists, that has not yet been announced.
     * @return a list of plugin versions suitable for displaying in the UI
     * @throws java.io.IOException if there is an error fetching plugin information.
     */
    public static List<PluginDescriptor.DownloadablePlugin> getPluginsToAnnounce(boolean includeBeta, AnnouncementType mode, boolean includeAlreadyAnnounced) throws IOException {
        // Returns an immutable empty list without touching the network.
        if (mode == AnnouncementType.CHECK_FOR_NONE) return Collections.emptyList();

        // Including already announced versions ignores past announcements; otherwise any earlier
        // announcement of the plugin, in any version, excludes it.
        List<PluginDescriptor.DownloadablePlugin> versions = fetchAnnouncablePlugins(includeBeta, includeAlreadyAnnounced ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER);
        Collection<InstalledPlugin> installedPlugins;
        // Combines installed and user-visible plugins; overlapping entries do no harm because the
        // list is only searched for a match.
        if(PluginDownloadManager.installedPlugins == null) {
            installedPlugins = new ArrayList<InstalledPlugin>();
            installedPlugins.addAll(PluginManager.getInstalledPlugins());
            installedPlugins.addAll(PluginManager.getUserVisiblePlugins());
        }
        else {
            installedPlugins = PluginDownloadManager.installedPlugins;
        }
        List<PluginDescriptor.DownloadablePlugin> newVersions = new ArrayList<PluginDescriptor.DownloadablePlugin>();
        for (PluginDescriptor.DownloadablePlugin newVersion : versions) {
            // In exciting-only mode, descriptors not flagged exciting are skipped before the
            // installed check.
            if (mode == AnnouncementType.CHECK_FOR_EXCITING_ONLY && !newVersion.getDescriptor().isExciting()) {
                continue;
            }
            boolean alreadyInstalled = false;
            for (InstalledPlugin installedPlugin : installedPlugins) {
                // A downloadable version is dropped once any installed plugin has the same id, or
                // the same name when matchByName is set.
                if (installedPlugin.getId().equals(newVersion.getDescriptor().getId()) || (matchByName && installedPlugin.getPlugin().getName().equals(newVersion.getDescriptor().getName()))) {
                    alreadyInstalled = true;
                    break;
                }
            }
            if (!alreadyInstalled) {
                newVersions.add(newVersion);
            }
        }
        return newVersions;
    }

    /**
     * Finds available updates to existing plugins.
     *
     * @param checkSilently true to include versions that have already been announced
     * @return a list of plugin versions that can update existing versions on this machine.
     * @throws IOException if there is an error fetching plugin information.
     */
    public static List<PluginDescriptor.DownloadablePlugin> getPluginUpdates(boolean includeBetaVersions, boolean checkSilently) throws IOException {
        // Silent checks report every newer version; otherwise only the exact version and beta flag
        // already announced are hidden, so a newer release of an announced plugin is still
        // reported.
        List<PluginDescriptor.DownloadablePlugin> versions = fetchAnnouncablePlugins(includeBetaVersions, checkSilently ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER);
        // Unlike getPluginsToAnnounce, only user-visible plugins are compared when no override
        // list is set.
        Collection<InstalledPlugin> installedPlugins = (PluginDownloadManager.installedPlugins == null ? PluginManager.getUserVisiblePlugins() : PluginDownloadManager.installedPlugins);
        List<PluginDescriptor.DownloadablePlugin> updateVersions = new ArrayList<PluginDescriptor.DownloadablePlugin>();
        for (PluginDescriptor.DownloadablePlugin newVersion : versions) {
            boolean installed = false;
            String installedVersionNumber = null;

            for (InstalledPlugin installedPlugin : installedPlugins) {
                // The first matching installed plugin supplies the version compared below.
                if (installedPlugin.getId().equals(newVersion.getDescriptor().getId()) || (matchByName && installedPlugin.getPlugin().getName().equals(newVersion.getDescriptor().getName()))) {
                    installed = true;
                    installedVersionNumber = installedPlugin.getPlugin().getVersion();
                    break;
                }
            }
            // Only strictly newer versions count; e.g. 2.1 over an installed 2.0 gives a positive
            // comparison and is added, while 2.0 over 2.0 or 1.9 over 2.0 is not.
            if (installed && (VersionNumberUtilities.compare(newVersion.getVersion(), installedVersionNumber) > 0)) {
                updateVersions.add(newVersion);
            }
        }
        return updateVersions;
    }

    /**
     * Downloads and installs the supplied plugins. The supplied listener is fired when installation has completed.
     * This method does not block until plugin installation is complete.
     *
     * @param versions the versions to download and install
     * @param onComplete a callback to be informed of completion
     * @param uiComponent the component to be parented to any dialogs displaying results to the user
     */
    public static void downloadAndInstall(final List<PluginDescriptor.DownloadablePlugin> versions, final SimpleListener onComplete, final Component uiComponent) {
        // Rejected before any id is marked pending.
        if(versions.size() == 0) {
            throw new IllegalArgumentException("versions to download cannot be empty");
        }
        for(PluginDescriptor.DownloadablePlugin version : versions) {
            // Ids are marked pending before the thread starts, so isPending reports true as soon
            // as this method returns.
            addPending(version.getDescriptor().getId());
        }
        new Thread("Download and install plugins") {
            @Override
            public void run() {
                // Each download gets 0.95 / n of the progress bar and the single install step gets
                // 0.05; e.g. n = 2 gives [0.475, 0.475, 0.05].
                double[] subtaskProportions = new double[versions.size() + 1];
                Arrays.fill(subtaskProportions, 0.95 / versions.size());
                subtaskProportions[subtaskProportions.length - 1] = 0.05;
                String progressTitle = "Download and Install Plugin" + (versions.size() > 1 ? "s" : "");
                ProgressFrame progress = new ProgressFrame(progressTitle, progressTitle, 0, true);
                final CompositeProgressListener progressListener = new CompositeProgressListener(progress, subtaskProportions);

                final Map<PluginDescriptor.DownloadablePlugin, Exception> downloadFailures = new HashMap<PluginDescriptor.DownloadablePlugin, Exception>();
                final Map<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult> installFailures = new HashMap<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult>();
                final Map<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult> succeeded = new HashMap<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult>();
                boolean pendingRestart = false;
                // Only downloads that succeeded get an entry here, so failed plugins are never
                // passed to the installer.
                Map<PluginDescriptor.DownloadablePlugin, File> files = new HashMap<PluginDescriptor.DownloadablePlugin, File>();
                for (PluginDescriptor.DownloadablePlugin plugin : versions) {
                    String message = "You may continue using " + Geneious.getName() + " while this is happening\nDownloading " + plugin.getDescriptor().getName();
                    progressListener.beginSubtask(message);
                    try {
                        File file = downloadToTempFile(plugin.getUrl(), progressListener);
                        // The temporary file is removed when the JVM exits, not after
                        // installation.
                        file.deleteOnExit();
                        files.put(plugin, file);
                    } catch (IOException e) {
                        // A failure that is not a cancellation is recorded and the loop moves on;
                        // after a cancellation no further plugin is downloaded.
                        if (!progressListener.isCanceled()) {
                            downloadFailures.put(plugin, e);
                            continue;
                        }
                        break;
                    }
                }
                progressListener.beginNextSubtask("Installing plugin" + (versions.size() > 1 ? "s" : ""));
                // A cancellation skips installation entirely, even for files already downloaded.
                if (!progressListener.isCanceled()) {
                    for (Map.Entry<PluginDescriptor.DownloadablePlugin, File> entry : files.entrySet()) {
                        PluginInstaller.InstallResult result = PluginInstaller.installPlugin(entry.getValue());
                        if (result.succeeded) {
                            succeeded.put(entry.getKey(), result);
                            // One successful install that needs a restart is enough to ask for a
                            // restart in the results.
                            pendingRestart = pendingRestart || result.requiresRestart;
                        } else {
                            installFailures.put(entry.getKey(), result);
                        }
                    }
                }
                progressListener.setComplete();
                final boolean needsRestartFinal = pendingRestart;
                // The results dialog must be built on the dispatch thread, which
                // showInstallResults asserts; after a cancellation the dialog is skipped but
                // onComplete is still called.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (!progressListener.isCanceled()) {
                            showInstallResults(downloadFailures, installFailures, succeeded, needsRestartFinal, versions, uiComponent);
                        }

                        if (onComplete != null) {
                            onComplete.objectChanged();
                        }
                    }
                });
                // Pending ids are cleared on this worker thread, independently of when the
                // scheduled dialog and callback run.
                for (PluginDescriptor.DownloadablePlugin version : versions) {
                    removePending(version.getDescriptor().getId());
                }
            }
        }.start();

    }

    /**
     * Builds the results dialog. With several versions it adds a summary and a bordered Details
     * group holding the buttons; with one version each row gets an empty label and its button goes
     * into the panel beside OK.
     */
    static void showInstallResults(
            final Map<PluginDescriptor.DownloadablePlugin, Exception> failedDownloads,
            final Map<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult> failedInstalls,
            final Map<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult> succeeded,
            boolean pendingRestart,
            List<PluginDescriptor.DownloadablePlugin> versions,
            Component uiComponent)
    {
        Utils.assertIsDispatchThread();

        final OptionsPanel options = new OptionsPanel(true, true);
        JPanel detailButtonsPanel = new GPanel();

        // Download and install failures are counted together; e.g. with 3 versions, 1 download
        // failure, 1 install failure and 1 success, the summary reads "2 plugins failed to
        // install, 1 were successfully installed."
        int totalFailures = failedDownloads.size() + failedInstalls.size();
        int totalSuccess = succeeded.size();
        if(versions.size() > 1) {
            String message = "<html>";
            if (totalSuccess == 0) {
                message += "All plugins failed to install.";
            }
            else if (totalFailures == 0) {
                message += "All plugins installed successfully.";
            } else {
                message += totalFailures + " plugins failed to install, " + totalSuccess + " were successfully installed.";
            }
            if (pendingRestart) {
                message += "<br>" + Program.name() + " must be restarted before you can start using the plugins.";
            }
            message += "</html>";
            options.addGap();
            options.addSpanningComponent(new JLabel(message));
            options.addGap();
            options.beginBorderedGroup("Details", false);
        }
        for (final Map.Entry<PluginDescriptor.DownloadablePlugin, Exception> failedDownload : failedDownloads.entrySet()) {
            String name = failedDownload.getKey().getDescriptor().getName();
            JButton detailsButton = new GButton(new AbstractAction("Details") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The detail dialog is parented to the results panel so that it opens over the
                    // results dialog.
                    Dialogs.showMessageDialog(ErrorUtilities.getExceptionDescription(failedDownload.getValue()), "Details", options, Dialogs.DialogIcon.INFORMATION);
                }
            });
            JComponent detailsButtonAndSpacer;
            if(versions.size() > 1) {
                detailsButtonAndSpacer = detailsButton;
            }
            else {
                JLabel spacer = new JLabel();
                detailsButtonAndSpacer = spacer;
                detailButtonsPanel.add(detailsButton);
            }
            options.addComponentWithLabel("Failed to download " + name, detailsButtonAndSpacer, false);
        }
        for (final Map.Entry<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult> failedInstall : failedInstalls.entrySet()) {
            String name = failedInstall.getKey().getDescriptor().getName();
            JButton detailsButton = new GButton(new AbstractAction("Details") {
                @Override
                public void actionPerformed(ActionEvent event) {
                        // Shows the installer's message and details separated by HTML line breaks.
                        Dialogs.showMessageDialog(failedInstall.getValue().message + "<br><br>" + failedInstall.getValue().details, "Details", options, Dialogs.DialogIcon.INFORMATION);
                    }
            });
            JComponent detailsButtonAndSpacer;
            if(versions.size() > 1) {
                detailsButtonAndSpacer = detailsButton;
            }
            else {
                JLabel spacer = new JLabel();
                detailsButtonAndSpacer = spacer;
                detailButtonsPanel.add(detailsButton);
            }
            options.addComponentWithLabel("Failed to install " + name, detailsButtonAndSpacer, false);
        }
        for(final Map.Entry<PluginDescriptor.DownloadablePlugin, PluginInstaller.InstallResult> successfulInstall : succeeded.entrySet()) {
            String name = successfulInstall.getKey().getDescriptor().getName();
            JButton readmeButton = new GButton(new AbstractAction("Plugin Notes") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    PluginInstaller.showPluginNotes(successfulInstall.getValue(), "", options);
                }
            });
            JComponent readmeButtonAndSpacer;
            // A notes button is offered only when the install result carries a non-empty readme;
            // otherwise the row gets an empty label.
            if(successfulInstall.getValue().readme != null && successfulInstall.getValue().readme.length() > 0) {
                if(versions.size() > 1) {
                    readmeButtonAndSpacer = readmeButton;
                }
                else {
                    JLabel spacer = new JLabel();
                    readmeButtonAndSpacer = spacer;
                    detailButtonsPanel.add(readmeButton);
                }
            }
            else {
                readmeButtonAndSpacer = new JLabel();
            }
            options.addComponentWithLabel("Successfully installed " + name, readmeButtonAndSpacer, false);
        }
        // With one version the restart notice appears only if that install succeeded; with
        // several, the summary already mentions it and the Details group is closed instead.
        if(versions.size() == 1) {
            if(totalSuccess == 1 && pendingRestart) {
                String message = "<html>" + Program.name() + " must be restarted before you can start using the plugin.</html>";
                options.addGap();
                options.addSpanningComponent(new JLabel(message));
            }
        }
        else {
            options.endBorderedGroup();
        }
        // The single-version buttons are passed as an extra component shown with the dialog.
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Install Results", uiComponent, Dialogs.DialogIcon.NO_ICON), options, detailButtonsPanel);
    }

    static File downloadToTempFile(URL url, ProgressListener progress) throws IOException {
        // Must not run on the dispatch thread, although the assert only fires when assertions are
        // enabled.
        assert !EventQueue.isDispatchThread();
        URLConnection urlConnection = url.openConnection();
        // A read stalled for 10 seconds fails with an IOException, which downloadAndInstall
        // records as a download failure.
        urlConnection.setReadTimeout(10*1000);
        int contentLength = urlConnection.getContentLength();
        // An unknown length (-1) switches the progress bar to indeterminate and passes 0 as the
        // expected size.
        if (contentLength == -1) {
            contentLength = 0;
            progress.setIndeterminateProgress();
        } else {
            progress.setMessage("Size: " + StringUtilities.bytesToString(contentLength));
        }
        InputStream in = new ProgressInputStream(new RangeProgressListener.ProgressListenerAdapter(progress), urlConnection.getInputStream(), contentLength, false);
        String extension = "";
        String prefix = "download";
        // The temporary file name comes from the last path segment; e.g. ".../Foo.gplugin" gives
        // prefix "Foo" and extension ".gplugin". A segment with no dot keeps the whole segment as
        // prefix and no extension, and a prefix shorter than three characters makes createTempFile
        // throw IllegalArgumentException.
        String path = url.getPath();
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex >= 0) {
            prefix = path.substring(slashIndex+1);
            int extIndex = prefix.lastIndexOf('.');
            if (extIndex >= 0) {
                extension = prefix.substring(extIndex);
                prefix = prefix.substring(0, extIndex);
            }
        }
        File result = File.createTempFile(prefix, extension);
        FileOutputStream fos = new FileOutputStream(result);
        // Copies byte by byte through the progress stream, which reports how much of the content
        // has been read.
        int b = in.read();
        while (b != -1) {
            fos.write(b);
            b = in.read();
        }
        fos.close();
        in.close();
        return result;
    }

    public static AnnouncementType getCheckForNewPlugins() {
        // Defaults to exciting-only; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return AnnouncementType.valueOf(prefs.get("checkForNewPlugins", AnnouncementType.CHECK_FOR_EXCITING_ONLY.name()));
    }

    public static void setCheckForNewPlugins(AnnouncementType newValue) {
        prefs.put("checkForNewPlugins", newValue.name());
    }

    public static boolean isCheckForPluginUpdates() {
        // Update checks default to on.
        return prefs.getBoolean("checkForPluginUpdates", true);
    }

    public static void setCheckForPluginUpdates(boolean newValue) {
        prefs.putBoolean("checkForPluginUpdates", newValue);
    }

    public static boolean isCheckForBetaPlugins() {
        // Beta checks default to off.
        return prefs.getBoolean("checkForBetaPlugins", false);
    }

    public static void setCheckForBetaPlugins(boolean newValue) {
        prefs.putBoolean("checkForBetaPlugins", newValue);
    }

    /**
     * Marks the supplied downloadable plugin as having been announced to the user.
     *
     * @param downloadablePlugin the plugin to mark as announced.
     */
    public static void markAsAnnounced(PluginDescriptor.DownloadablePlugin downloadablePlugin) {
        // Stores both the versioned and the plugin-wide key, so either policy later sees this
        // plugin as announced.
        announcedPrefs.putBoolean(announcementKey(downloadablePlugin, true), true);
        announcedPrefs.putBoolean(announcementKey(downloadablePlugin, false), true);
    }

    /**
     * Key is the id followed by the version plus "B" for betas, or the bare id; e.g. id "align",
     * version "2.0" beta gives "align2.0B" and "align".
     */
    private static String announcementKey(PluginDescriptor.DownloadablePlugin downloadablePlugin, boolean includeVersionNumber) {
        String version = downloadablePlugin.getVersion();
        String type = downloadablePlugin.isBeta() ? "B" : "";
        return downloadablePlugin.getDescriptor().getId() + (includeVersionNumber ? version + type : "");
    }

    /**
     * Find out if the supplied version has been announced to the user.
     *
     * @param downloadablePlugin the plugin to check
     * @param policy the policy for considering if the plugin has been announced
     * @return true if the plugin has already been announced to the user.
     */
    public static boolean isAlreadyAnnounced(PluginDescriptor.DownloadablePlugin downloadablePlugin, AlreadyAnnouncedPolicy policy) {
        // The local name hides the class field, so every lookup here reads the announced-plugins
        // node.
        Preferences prefs = announcedPrefs;
        String includeVersionNumber = announcementKey(downloadablePlugin, true);
        String excludeVersionNumber = announcementKey(downloadablePlugin, false);

        switch(policy) {
            case INCLUDE_ALREADY_ANNOUNCED_VERSIONS:
                return false;
            case EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER:
                // The plugin-wide key is set whenever any version is marked, so an announcement of
                // any earlier version is enough to exclude the plugin.
                return prefs.getBoolean(includeVersionNumber, false) || prefs.getBoolean(excludeVersionNumber, false);
            case EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER:
                return prefs.getBoolean(includeVersionNumber, false);
        }

        // Reached only for a constant not handled above; a null policy fails at the switch with
        // NullPointerException instead.
        throw new IllegalArgumentException("Unrecognized AlreadyAnnouncedPolicy");
    }

    /**
     * Takes effect lazily: the next fetchAnnouncablePlugins call fetches the list again because of
     * this flag, marks everything as announced and then clears the flag.
     */
    public static void markAllPluginsAnnounced() {
        prefs.putBoolean("setAllPluginsAlreadyAnnounced", true);
    }

}
