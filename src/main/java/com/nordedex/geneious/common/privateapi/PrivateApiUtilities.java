/*
 * Static entry point that forwards host-application requests (local databases, licence key, viewer
 * selection, service status, folder views, plugin lists) to a Utilities implementation installed
 * once through setUtilities. It also holds process-wide state: a clean-install flag that must be
 * set exactly once before it is read outside tests, a freely settable running-from-script flag,
 * and a search-hint setting stored with java.util.prefs. A few helpers work without Utilities:
 * stripping summary suffixes from URNs and classifying documents by looking up plugin operations
 * or classes.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

public class PrivateApiUtilities {
    private PrivateApiUtilities() {
    }

    /**
     * @return true until {@link #setShowSearchHint} turned it off: whether to show the user, once,
     * how a search could be typed as text
     */
    public static boolean shouldShowSearchHint() {
        // Uses the user preferences node for this class's package under the key "showSearchHint",
        // the same node and key that setShowSearchHint writes, so a written value persists across
        // runs.
        return java.util.prefs.Preferences.userNodeForPackage(PrivateApiUtilities.class).getBoolean("showSearchHint", true);
    }

    public static void setShowSearchHint(boolean show) {
        java.util.prefs.Preferences.userNodeForPackage(PrivateApiUtilities.class).putBoolean("showSearchHint", show);
    }

    /**
     * These forwarders call getUtilities(), which returns whatever setUtilities installed, so they
     * depend on setUtilities having run first.
     */
    public static WritableDatabaseService getCurrentLocalDatabaseService() {
        return getUtilities().getCurrentLocalDatabaseService();
    }
    public static WritableDatabaseService getPrimaryLocalDatabaseService() {
        return getUtilities().getPrimaryLocalDatabaseService();
    }

    /**
     * @return the database that documents go to when no other is chosen: the current local database.
     */
    public static WritableDatabaseService getDefaultDatabase() {
        return getCurrentLocalDatabaseService();
    }

    public static final String SEARCH_RESULTS_SERVICE_UNIQUE_ID = "SearchResults";

    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        return getUtilities().getLocalDatabaseServices();
    }

    /**
     * Records that setCleanInstall has run; getAndSet on the AtomicBoolean makes any second call
     * fail, even when two threads race.
     */
    private static AtomicBoolean cleanInstallCalled = new AtomicBoolean(false);
    private static boolean cleanInstall = false;
    public static boolean testingDelayedShowingFolderViews = false;

    /**
     * Outside tests, a call made before setCleanInstall throws IllegalStateException instead of
     * returning the field's initial false.
     */
    public static boolean isCleanInstall() {
        if(TestGeneious.isRunningTest()) {
            return true; // Tests are always treated as a clean install
        }
        if(!cleanInstallCalled.get()) {
            throw new IllegalStateException("Can't call isCleanInstall this early");
        }
        return cleanInstall;
    }

    /**
     * getAndSet returns the old value while setting the guard, so the first call stores the flag
     * and every later call throws.
     */
    public static void setCleanInstall(boolean cleanInstall) {
        if(cleanInstallCalled.getAndSet(true)) {
            throw new IllegalStateException("setCleanInstall can only be called once");
        }
        PrivateApiUtilities.cleanInstall = cleanInstall;
    }

    public static String getLicenseKeyHash() {
        return getUtilities().getLicenseKeyHash();
    }

    public static JComponent selectViewer(String name) {
        return getUtilities().selectViewer(name);
    }

    public static boolean hasLicenseKey() {
        return getUtilities().hasLicenseKey();
    }

    public static void setServiceStatusProvider(final String serviceUniqueId, StatusProvider statusProvider) {
        getUtilities().setServiceStatusProvider(serviceUniqueId, statusProvider);
    }

    public static void setSelectedService(String serviceName) {
        getUtilities().setSelectedService(serviceName);
    }

    public static void setShowFolderViews(String mainWindowName, boolean show) {
        getUtilities().setShowFolderViews(mainWindowName, show);
    }

    public static List<String> getUninstallablePluginsWithVersionNumbers() {
        return getUtilities().getUninstallablePluginsWithVersionNumbers();
    }

    public static boolean isServiceInitialized(String serviceUniqueId, int serviceType) {
        return getUtilities().isServiceInitialized(serviceUniqueId, serviceType);
    }

    /**
     * Static field set by setUtilities while holding utilitiesLock.
     */
    private static Utilities utilities = null;
    private static Utilities getUtilities() {
        return utilities;
    }

    public static boolean isRunningFromScript() {
        return runningFromScript;
    }

    /**
     * Unlike cleanInstall, this flag has no once-only guard and may be changed any number of
     * times.
     */
    private static boolean runningFromScript = false;
    public static void setRunningFromScript(boolean runningFromScript) {
        PrivateApiUtilities.runningFromScript = runningFromScript;
    }

    private static final Object utilitiesLock = new Object();

    /**
     * The lock makes the check and the assignment one step, so of two concurrent callers one
     * installs and the other throws. Passing null leaves the field null, so a later call may still
     * install.
     */
    public static void setUtilities(Utilities utilities) {
        synchronized (utilitiesLock) {
            if(PrivateApiUtilities.utilities != null) {
                throw new IllegalStateException("utilities can be set only once.");
            }
            PrivateApiUtilities.utilities = utilities;
        }
    }
    
    public static final String SUMMARY_URN_SUFFIX = ".summary";
    
    /**
     * Strips every trailing ".summary", not just one; for example, "abc.summary.summary" becomes
     * "abc", and a string without the suffix comes back unchanged.
     */
    public static String removeSummarySuffixes(String urn) {
        final String summaryUrnSuffix = SUMMARY_URN_SUFFIX;
        while(urn.endsWith(summaryUrnSuffix)) {
            urn = urn.substring(0, urn.length()-summaryUrnSuffix.length());
        }
        return urn;
    }

    public static boolean isSampleImportingDone() {
        return utilities.isSampleImportingDone();
    }

    /**
     * Looked up again on every call; BinningOptions uses the result for the default of its
     * history-tracking option.
     */
    public static boolean isMooreaProject() {
        // detected by the presence of the setReadDirection document operation
        return PluginUtilities.getDocumentOperation("setReadDirection") != null;
    }

    /**
     * True for DefaultSequenceDocument or any subclass of it, or for any subclass of the GenBank
     * document class when that plugin class can be loaded.
     */
    public static boolean isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(SequenceDocument doc) {
        return doc instanceof DefaultSequenceDocument || isGenbankDocument(doc);
    }

    /**
     * The class is looked up by name through PluginUtilities on every call, and if it is not found
     * no document counts as GenBank. isAssignableFrom accepts that class itself and any subclass.
     */
    private static boolean isGenbankDocument(SequenceDocument doc) {
        Class<?> genbankDoc;
        try {
            genbankDoc = PluginUtilities.getClass("com.nordedex.plugins.ncbi.AbstractGenbankDocument");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return genbankDoc.isAssignableFrom(doc.getClass());
    }

    /**
     * Host-side contract installed by setUtilities; every method here has a static forwarder of
     * the same name in PrivateApiUtilities.
     */
    public interface Utilities {
        public String getLicenseKeyHash();

        boolean hasLicenseKey();

        WritableDatabaseService getPrimaryLocalDatabaseService();

        WritableDatabaseService getCurrentLocalDatabaseService();

        List<WritableDatabaseService> getLocalDatabaseServices();

        JComponent selectViewer(String name);

        void setServiceStatusProvider(final String serviceUniqueId, StatusProvider statusProvider);

        void setSelectedService(String serviceName);

        List<String> getUninstallablePluginsWithVersionNumbers();

        boolean isSampleImportingDone();

        void setShowFolderViews(String mainWindowName, boolean show);

        boolean isServiceInitialized(String serviceUniqueId, final int serviceType);
    }
}
