/*
 * Finds plugins to offer the user and installs the ones chosen. The finding side fetches a remote
 * XML list of downloadable plugins, caches it for up to an hour under fetchLock, and filters it
 * against announcement records kept in user preferences. getPluginsToAnnounce then keeps plugins
 * that are not installed, and getPluginUpdates keeps those that are installed at an older version.
 * The installing side starts with downloadAndInstall, which marks the plugins as in progress and
 * starts a PluginDownloadThread. That thread calls back into downloadToTempFile for each file and
 * showInstallResults for the final dialog. Static preference accessors hold the user's checking
 * choices, and a flag set by markAllAsAnnounced is consumed by the next fetch.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.plugin.PluginDescriptor.PluginVersion;
import com.nordedex.iseek.plugin.PluginInstaller.InstallResult;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.VersionComparator;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class PluginManager2 {

    /**
     * Assigned once in the static initializer.
     */
    private static URL pluginListUrl;

    /**
     * While null, both lookups read live plugin lists from PluginManager instead; this class never
     * assigns it.
     */
    private static List<PluginInfo> installedPlugins;
    /**
     * When true, a downloadable plugin also counts as installed if its name equals an installed
     * plugin's name, not just its class name.
     */
    private static boolean matchByName = false;

    /**
     * Cached parsed plugin list, null until the first successful fetch. It is replaced only after
     * a response parses, so a failed fetch leaves the previous cache in place.
     */
    private static List<PluginDescriptor> downloadablePlugins;
    private static long lastFetchTime = -1;
    private final static FastSaxBuilder xmlBuilder = new FastSaxBuilder();
    private static final Preferences prefs = Preferences.userNodeForPackage(PluginManager2.class);
    /**
     * Child preference node holding one boolean key per announced plugin, in the formats built by
     * announcementKey.
     */
    private static Preferences announcedPrefs = prefs.node("pluginsAlreadyAnnounced");
    /**
     * Serializes fetching and reading of the shared cache, so concurrent callers do not download
     * the list twice.
     */
    private static final Object fetchLock = new Object();
    /**
     * Class names of plugins that are queued or downloading. downloadAndInstall adds them and
     * PluginDownloadThread removes them.
     */
    private static Set<String> inProgressPlugins = new HashSet<String>();

    static {
        try {
            pluginListUrl = new URL("https://www.plugins.example/assets/plugins/DownloadablePlugins.xml");
        } catch(MalformedURLException ex) {
            // Rethrowing as unchecked makes class initialization fail outright instead of leaving
            // pluginListUrl null.
            throw new RuntimeException(ex);
        }
    }

    private static boolean initialized = false;

    public static void markDownloading(String pluginClassName) {
        inProgressPlugins.add(pluginClassName);
    }

    public static void unmarkDownloading(String pluginClassName) {
        inProgressPlugins.remove(pluginClassName);
    }

    public static boolean isDownloading(String pluginClassName) {
        return inProgressPlugins.contains(pluginClassName);
    }

    /**
     * How widely new plugins are announced. The constant's name() is what gets stored in
     * preferences, so renaming a constant makes getAnnouncementType throw IllegalArgumentException
     * for values already stored.
     */
    public enum AnnouncementType {
        CHECK_FOR_EXCITING_ONLY("exciting", "note-worthy plugins as chosen by the Sample Labs team"),
        /**
         * The null description here and on CHECK_FOR_NONE is returned as-is by getDescription.
         */
        CHECK_FOR_ANY("any", null),
        CHECK_FOR_NONE("none", null);

        private final String niceName;
        private final String description;

        AnnouncementType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        @Override
        public String toString() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Policy for what to do with already announced plugins.
     * <p/>
     * The reasoning behind these policies is:
     * <ul>
     * <li>{@link #INCLUDE_ALREADY_ANNOUNCED_VERSIONS}
     * <li>{@link #EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER}: For picking new plugins to announce
     * <li>{@link #EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER}: For picking plugins to announce as updates
     * </ul>
     */
    public enum AlreadyAnnouncedPolicy {
        INCLUDE_ALREADY_ANNOUNCED_VERSIONS,
        EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER,
        EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER
    }

    /**
     * Returns the latest non-beta version of each compatible downloadable plugin, plus its latest
     * beta version if asked, dropping any the policy counts as already announced. It may block on
     * network I/O while holding fetchLock.
     */
    public static List<PluginVersion> getUnannouncedVersions(boolean checkForBetaPlugins, AlreadyAnnouncedPolicy alreadyAnnouncedPolicy) throws IOException {
        synchronized (fetchLock) {
            // Must be called off the event thread because it may download the list.
            EdtUtilities.assertNotOnEventThread();
            // The markAllAsAnnounced flag also forces a refetch, so the marking below always runs
            // against a fresh list.
            if (downloadablePlugins == null ||
                    lastFetchTime < System.currentTimeMillis() - (3600 * 1000) ||
                    prefs.getBoolean("setAllPluginsAlreadyAnnounced", false)) { // refetch when the cached list is more than one hour old
                String result = StringUtilities.getTextFromInputStream(pluginListUrl.openStream(), true);
                Element root;
                try {
                    root = xmlBuilder.build(new StringReader(result)).getRootElement();
                } catch(JDOMException e) {
                    // The raw response is saved to the user data directory so the error message
                    // can point to a file.
                    File errorFile = DataDirectory.getFileInUserDataDirectory("failedPluginDownload.xml").getCanonicalFile();
                    try {
                        errorFile.createNewFile();
                        FileUtilities.writeTextToFile(errorFile, result);
                    } catch(IOException e1) {
                        e1.printStackTrace();
                    }
                    // This IOException replaces the parse error, and downloadablePlugins is left
                    // unchanged.
                    throw new IOException("Unexpected plugin list file. Make sure you are logged in to your institution network." +
                            "<br>If problems persist, send the following file to " + ApplicationInfo.getSupportContact() + ":<br>" + errorFile.getAbsolutePath());
                }
                downloadablePlugins = new ArrayList<PluginDescriptor>();
                lastFetchTime = System.currentTimeMillis();
                for(Object o : root.getChildren()) {
                    Element current = (Element)o;
                    // Entries that fail to parse (null) or have no compatible version are dropped
                    // silently.
                    PluginDescriptor descriptor = PluginDescriptor.parse(current);
                    if(descriptor != null && descriptor.hasCompatibleVersion(true)) {
                        downloadablePlugins.add(descriptor);
                    }
                }
                // Records both the latest version including betas and the latest non-beta version,
                // so neither is offered until something newer appears. The flag is then cleared,
                // making this a one-time action.
                if(prefs.getBoolean("setAllPluginsAlreadyAnnounced", false)) {
                    for(PluginDescriptor downloadablePlugin : downloadablePlugins) {
                        markAsAnnounced(downloadablePlugin.getLatestVersion(true));
                        PluginVersion latestUntaggedVersion = downloadablePlugin.getLatestVersion(false);
                        if(latestUntaggedVersion != null) {
                            markAsAnnounced(latestUntaggedVersion);
                        }
                    }
                    prefs.putBoolean("setAllPluginsAlreadyAnnounced", false);
                }
            }

            List<PluginVersion> unannouncedPlugins = new ArrayList<PluginVersion>();

            for(PluginDescriptor plugin : downloadablePlugins) {
                PluginVersion nonBetaPlugin = plugin.getLatestVersion(false);
                if(nonBetaPlugin != null && !isAlreadyAnnounced(nonBetaPlugin, alreadyAnnouncedPolicy)) {
                    unannouncedPlugins.add(nonBetaPlugin);
                }
                if(checkForBetaPlugins) {
                    PluginVersion betaRelease = plugin.getLatestVersion(true);
                    // This is a reference comparison. When the latest release overall is the same
                    // object as the latest non-beta one, it is not added a second time.
                    if(betaRelease != nonBetaPlugin && !isAlreadyAnnounced(betaRelease, alreadyAnnouncedPolicy)) {
                        unannouncedPlugins.add(betaRelease);
                    }
                }
            }
            return unannouncedPlugins;
        }
    }

    /**
     * Returns unannounced versions of plugins that are neither installed nor visible.
     * CHECK_FOR_EXCITING_ONLY further limits the result to plugins flagged note-worthy.
     */
    public static List<PluginVersion> getPluginsToAnnounce(boolean checkForBetaPlugins, AnnouncementType type, boolean includeAlreadyAnnounced) throws IOException {
        if(type == AnnouncementType.CHECK_FOR_NONE) {
            // Returns without touching the network.
            return Collections.emptyList();
        }

        // For new plugins, any earlier announcement of the class, at any version, suppresses it
        // unless includeAlreadyAnnounced is set.
        List<PluginVersion> unannouncedPlugins = getUnannouncedVersions(checkForBetaPlugins,
                includeAlreadyAnnounced ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER);

        Collection<PluginInfo> currentPlugins;
        if(installedPlugins == null) {
            // Installed and visible lists are combined so that a plugin present in either one is
            // not offered as new.
            currentPlugins = new ArrayList<PluginInfo>();
            currentPlugins.addAll(PluginManager.getInstalledPlugins());
            currentPlugins.addAll(PluginManager.getVisiblePlugins());
        } else {
            currentPlugins = installedPlugins;
        }

        List<PluginVersion> toAnnounce = new ArrayList<PluginVersion>();
        for(PluginVersion unannouncedPlugin : unannouncedPlugins) {
            if(type == AnnouncementType.CHECK_FOR_EXCITING_ONLY && !unannouncedPlugin.getPlugin().isNoteWorthy()) {
                continue;
            }
            boolean pluginInstalled = false;
            for(PluginInfo pluginInfo : currentPlugins) {
                // Class name is the primary identity; the name comparison applies only when
                // matchByName is set.
                if(pluginInfo.getClassName().equals(unannouncedPlugin.getPlugin().getClassName())
                        || (matchByName && pluginInfo.getPlugin().getName().equals(unannouncedPlugin.getPlugin().getName()))) {
                    pluginInstalled = true;
                    break;
                }
            }
            if(!pluginInstalled) {
                toAnnounce.add(unannouncedPlugin);
            }
        }

        return toAnnounce;
    }

    /**
     * Returns unannounced versions whose plugin is visible and whose offered version compares
     * greater than the installed one under VersionComparator.
     */
    public static List<PluginVersion> getPluginUpdates(boolean checkForBetaPlugins, boolean includeAlreadyAnnounced) throws IOException {
        // For updates, only this exact version string (with its beta marker) counts as announced,
        // so a newer release of an announced plugin is offered again.
        List<PluginVersion> unannouncedPlugins = getUnannouncedVersions(checkForBetaPlugins,
                includeAlreadyAnnounced ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS
                        : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER);

        Collection<PluginInfo> currentPlugins;
        if(installedPlugins == null) {
            currentPlugins = PluginManager.getVisiblePlugins();
        } else {
            currentPlugins = installedPlugins;
        }

        List<PluginVersion> updatableVersions = new ArrayList<PluginVersion>();
        for(PluginVersion version : unannouncedPlugins) {
            boolean pluginInstalled = false;
            String currentVersion = null;
            for(PluginInfo currentPlugin : currentPlugins) {
                if(currentPlugin.getClassName().equals(version.getPlugin().getClassName())
                        || (matchByName && currentPlugin.getPlugin().getName().equals(version.getPlugin().getName()))) {
                    pluginInstalled = true;
                    currentVersion = currentPlugin.getPlugin().getVersion();
                    break;
                }
            }
            // Requiring pluginInstalled keeps currentVersion from being null in the comparison.
            // Equal or older offered versions are skipped.
            if(pluginInstalled && VersionComparator.compare(version.getPluginVersion(), currentVersion) > 0) {
                updatableVersions.add(version);
            }
        }
        return updatableVersions;
    }

    /**
     * Attempts to download and install the given versions. The download will be asynchronous and return immediately.
     *
     * @param versionsToInstall the plugin versions to download and install
     * @param completionListener If not null, will be notified of completion on the EDT
     * @param parent the parent of the results dialog
     */
    public static void downloadAndInstall(final List<PluginVersion> versionsToInstall, final SimpleListener completionListener, Component parent) {
        // An empty list is rejected because the thread sizes its progress weights as 0.95 divided
        // by the list size.
        if(versionsToInstall.size() == 0) {
            throw new IllegalArgumentException("versions to download cannot be empty");
        }
        // Plugins are marked before the thread starts, so isDownloading is already true when this
        // method returns.
        for (PluginVersion plugin : versionsToInstall) {
            markDownloading(plugin.getPlugin().getClassName());
        }
        final PluginDownloadThread downloadThread = new PluginDownloadThread("Download and install plugins",
                versionsToInstall,
                parent,
                completionListener);
        downloadThread.start();
    }

    /**
     * Builds and shows the results dialog, and must run on the event thread. For more than one
     * plugin it shows a summary line and puts one row per plugin, each with its action button,
     * inside a bordered Details group. For a single plugin the button goes into the dialog's
     * button row and the plugin's row gets an empty label.
     */
    static void showInstallResults(Map<PluginVersion, Exception> failedDownloads,
                                           Map<PluginVersion, InstallResult> failedInstalls,
                                           Map<PluginVersion, InstallResult> successfulInstalls,
                                           boolean restartRequired,
                                           List<PluginVersion> plugins,
                                           Component parent) {
        EdtUtilities.assertOnEventThread();
        final OptionsPanel resultsPanel = new OptionsPanel(true, true);
        JPanel buttons = new GPanel();
        final List<PluginVersion> plugins1 = plugins;

        // Download and install failures are counted together. For example, three plugins with one
        // failed download and two installs give "1 plugins failed to install, 2 were successfully
        // installed."
        int nFailures = failedDownloads.size() + failedInstalls.size();
        int nSuccesses = successfulInstalls.size();

        if(plugins.size() > 1) {
            String actionTaken = "<html>";
            // This branch is also taken when every download was recorded as failed.
            if(nSuccesses == 0) {
                actionTaken += "All plugins failed to install.";
            } else if(nFailures != 0) {
                actionTaken += nFailures + " plugins failed to install, " + nSuccesses + " were successfully installed.";
            } else {
                actionTaken += "All plugins installed successfully.";
            }
            if (restartRequired) {
                actionTaken += "<br>" + ApplicationInfo.getApplicationName() + " must be restarted before you can start using the plugins.";
            }
            actionTaken += "</html>";

            resultsPanel.addGap();
            resultsPanel.addSpanningComponent(new JLabel(actionTaken));
            resultsPanel.addGap();
            resultsPanel.beginBorderedGroup("Details", false);
        }

        for (Map.Entry<PluginVersion, Exception> failedDownload : failedDownloads.entrySet()) {
            final String pluginName = failedDownload.getKey().getPlugin().getName();
            final Exception exception = failedDownload.getValue();
            GButton button = new GButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog(ErrorReporter.getDetailedMessage(exception),
                            "Details",
                            resultsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            // Each iteration creates a fresh button, so with one plugin exactly one button can
            // reach the button row.
            JComponent button1 = plugins1.size() > 1 ? button : new JLabel();
            if(plugins1.size() <= 1) {
                buttons.add(button);
            }
            resultsPanel.addComponentWithLabel("Failed to download " + pluginName, button1, false);
        }

        for (final Map.Entry<PluginVersion, InstallResult> failedInstall : failedInstalls.entrySet()) {
            final String pluginName = failedInstall.getKey().getPlugin().getName();
            GButton button = new GButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    // The install result's message and details are joined with an HTML break.
                    Dialogs.showMessageDialog(failedInstall.getValue().message + "<br><br>" + failedInstall.getValue().details,
                            "Details",
                            resultsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            JComponent button1 = plugins1.size() > 1 ? button : new JLabel();
            if(plugins1.size() <= 1) {
                buttons.add(button);
            }
            resultsPanel.addComponentWithLabel("Failed to install " + pluginName, button1, false);
        }

        for (final Map.Entry<PluginVersion, InstallResult> successfulInstall : successfulInstalls.entrySet()) {
            final String pluginName = successfulInstall.getKey().getPlugin().getName();
            GButton button = new GButton(new AbstractAction("Plugin Notes") {
                public void actionPerformed(ActionEvent e) {
                    PluginInstaller.showPluginNotes(successfulInstall.getValue(), "", resultsPanel);
                }
            });
            JComponent button1;
            // A plugin whose notes are null or empty gets no Plugin Notes button in either layout.
            if(successfulInstall.getValue().notes != null && successfulInstall.getValue().notes.length() > 0) {
                button1 = plugins1.size() > 1 ? button : new JLabel();
                if(plugins1.size() <= 1) {
                buttons.add(button);
            }
            }else {
                button1 = new JLabel();
            }
            resultsPanel.addComponentWithLabel("Successfully installed " + pluginName, button1, false);
        }

        // The closing endBorderedGroup pairs with the beginBorderedGroup call made when there is
        // more than one plugin.
        if(plugins1.size() == 1) {
            // The restart notice for one plugin appears only if that plugin installed. In the
            // multi-plugin case it is part of the summary instead.
            if(nSuccesses == 1 && restartRequired) { // Simple "1 plugin successful install ok restart required" message for a single plugin.
                String message = "<html>" + ApplicationInfo.getApplicationName() + " must be restarted before you can start using the plugin.</html>";
                resultsPanel.addGap();
                resultsPanel.addSpanningComponent(new JLabel(message));
            }
        } else {
            resultsPanel.endBorderedGroup();
        }

        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Install Results", parent, Dialogs.DialogIcon.NO_ICON), resultsPanel, buttons);
    }

    /**
     * Copies the URL's content into a new temporary file, reporting progress through the listener,
     * and returns the file. The caller is responsible for deleting it.
     */
    static File downloadToTempFile(URL url, ProgressListener progress) throws IOException {
        // Checked only when assertions are enabled; the download blocks, so it belongs on a
        // background thread.
        assert !EventQueue.isDispatchThread();
        URLConnection connection = url.openConnection();
        // Read timeout of 10 seconds per blocking read.
        connection.setReadTimeout(10000);
        int length = connection.getContentLength();
        // -1 means the server sent no length, so progress becomes indeterminate and the stream is
        // given 0 as the total.
        if (length == -1) {
            progress.setIndeterminateProgress();
            length = 0;
        } else {
            progress.setMessage("Size: " + StringUtilities.bytesToString(length));
        }
        InputStream input = connection.getInputStream();
        input = new ProgressInputStream(progress, input, length);
        String fileName = "download";
        String fileExt = "";
        String urlPath = url.getPath();
        // The temp file name is taken from the last path segment. For example, a path ending
        // "/Foo.gplugin" gives prefix "Foo" and suffix ".gplugin", while a segment with no dot
        // gets no suffix.
        int i = urlPath.lastIndexOf('/');
        if (i >= 0) {
            fileName = urlPath.substring(i + 1);
            int di = fileName.lastIndexOf('.');
            if (di >= 0) {
                fileExt = fileName.substring(di);
                fileName = fileName.substring(0, di);
            }
        }
        File file = File.createTempFile(fileName, fileExt);
        FileOutputStream output = new FileOutputStream(file);
        // Copies one byte at a time until end of stream; each read also advances the progress
        // stream.
        for (int n = input.read(); n != -1; n = input.read()) {
            output.write(n);
        }
        output.close();
        input.close();
        return file;
    }

    public static AnnouncementType getAnnouncementType() {
        // Defaults to CHECK_FOR_EXCITING_ONLY when nothing is stored; the value is read back by
        // constant name.
        return AnnouncementType.valueOf(prefs.get("checkForNewPlugins", AnnouncementType.CHECK_FOR_EXCITING_ONLY.name()));
    }

    public static void setAnnouncementType(AnnouncementType type) {
        prefs.put("checkForNewPlugins", type.name());
    }

    public static boolean isCheckForPluginUpdates() {
        // Defaults to true.
        return prefs.getBoolean("checkForPluginUpdates", true);
    }

    public static void setCheckForPluginUpdates(boolean checkForPluginUpdates) {
        prefs.putBoolean("checkForPluginUpdates", checkForPluginUpdates);
    }

    public static boolean isCheckForBetaPlugins() {
        // Defaults to false.
        return prefs.getBoolean("checkForBetaPlugins", false);
    }

    public static void setCheckForBetaPlugins(boolean checkForBetaPlugins) {
        prefs.putBoolean("checkForBetaPlugins", checkForBetaPlugins);
    }

    public static void markAsAnnounced(PluginVersion waitingPlugin) {
        // Stores both a versioned key and a class-name-only key
        announcedPrefs.putBoolean(announcementKey(waitingPlugin, true), true);
        // The versioned key alone decides
        // EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER, while either key
        // suppresses the plugin under the regardless-of-version policy.
        announcedPrefs.putBoolean(announcementKey(waitingPlugin, false), true);
    }

    /**
     * Builds the class name, followed by the version and a "B" for betas when includeVersion is
     * set. Class "a.Foo" at beta version "2.1" gives "a.Foo2.1B" versioned and "a.Foo"
     * unversioned.
     */
    private static String announcementKey(PluginVersion version, boolean includeVersion) {
        String versionNumber = version.getPluginVersion();
        String beta = version.isBeta() ? "B" : "";

        return version.getPlugin().getClassName() + (includeVersion ? (versionNumber + beta) : "");
    }

    public static boolean isAlreadyAnnounced(PluginVersion waitingPlugin, AlreadyAnnouncedPolicy alreadyAnnouncedPolicy) {
        // This local copy shadows the field and reads the same node.
        Preferences announcedPrefs = PluginManager2.announcedPrefs;

        String versionKey = announcementKey(waitingPlugin, true);
        String unversionedKey = announcementKey(waitingPlugin, false);

        switch (alreadyAnnouncedPolicy) {
            case INCLUDE_ALREADY_ANNOUNCED_VERSIONS:
                // Nothing is ever treated as announced, so every version is returned.
                return false;
            case EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER:
                return announcedPrefs.getBoolean(versionKey, false) ||
                        announcedPrefs.getBoolean(unversionedKey, false);
            case EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER:
                return announcedPrefs.getBoolean(versionKey, false);
            default:
                // Not reachable with the three current constants; a new constant must get its own
                // case.
                throw new IllegalArgumentException("Unrecognized AlreadyAnnouncedPolicy");
        }
    }

    /**
     * Only sets a flag. The marking happens on the next getUnannouncedVersions call, which
     * refetches the list, marks each plugin's latest versions and clears the flag.
     */
    public static void markAllAsAnnounced() {
        prefs.putBoolean("setAllPluginsAlreadyAnnounced", true);
    }
}
