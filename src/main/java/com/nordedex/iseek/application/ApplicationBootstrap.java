/*
 * Sets up process-wide state that the rest of the application depends on. This covers a
 * preferences factory system property, the assertion and version checks, the default locale, a
 * reflective image-cache timer on some Mac runtimes, and the installation of the API
 * implementation singletons. initialiseApplication is the entry point and runs
 * setUpImplementations after the property is set. The nested ISeekPluginCallbacks is registered
 * with ClipboardAccess, which gives callers access to local databases, license data, viewers,
 * services, plugin lists and the clipboard. Logging for the com.nordedex logger tree and the
 * usage-tracking identifier are configured last.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentAccessorImpl;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.CommonFields;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.logging.LogHandler;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTracker;
import com.nordedex.iseek.application.versioncheck.UpgradeVersion;
import com.nordedex.iseek.application.versioncheck.ReleaseCatalog;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.UtilitiesImplementation;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import jebl.gui.trees.treeviewer.painters.GeneiousHelpButtonGetter;

import org.virion.jam.panels.StatusProvider;

/**
 * Handles the initial setup of the iSeek Application (Implementations of various common and public API, logging, etc)
 */
public class ApplicationBootstrap {
    /**
     * Initialise iSeek. Must be called before any calls are made to other iSeek Common classes.
     */
    public static void initialiseApplication() {
        // Java's preferences API reads this property when it first builds its factory. It
        // therefore has to be set before setUpImplementations or anything else touches
        // Preferences; otherwise the platform default factory is used.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");

        setUpImplementations();
    }

    /**
     * Callback bundle handed to ClipboardAccess during setup. Most methods delegate straight to
     * application-level statics, so it holds no state of its own.
     */
    public static class ISeekPluginCallbacks implements ClipboardAccess.ApplicationCallbacks {
        public WritableDatabaseService getLocalDatabase() {
            return ISeekServices.getLocalDatabaseService();
        }

        /**
         * Resolves to the same service as getLocalDatabase; both call
         * ISeekServices.getLocalDatabaseService().
         */
        public WritableDatabaseService getPrimaryLocalDatabase() {
            return ISeekServices.getLocalDatabaseService();
        }

        public String getLicenseKeyHash() {
            return GeneiousLicenseImplementation.getLicenseKeyHash();
        }

        public boolean hasLicensee() {
            return GeneiousLicenseImplementation.hasLicensee();
        }

        public JComponent selectViewer(String id) {
            return ISeekServices.selectViewer(id);
        }

        public void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener writableDatabaseServicesListener) {
            ISeekServices.addWritableDatabaseServicesListener(writableDatabaseServicesListener);
        }

        public void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener writableDatabaseServicesListener) {
            ISeekServices.removeWritableDatabaseServicesListener(writableDatabaseServicesListener);
        }

        /**
         * The parameters are final so the anonymous Runnable can capture them. The work goes
         * through invokeNowOrLater because openDatabasePanel asserts the dispatch thread, so it
         * may finish after this method returns.
         */
        public void setDatabaseServiceStatusProvider(final String databaseServiceId, final StatusProvider statusProvider) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    DatabaseServicePanel panel = openDatabasePanel(databaseServiceId, false);
                    // An id with no registered service gives a null panel, and then the status
                    // provider is not applied anywhere.
                    if (panel != null) {
                        panel.setStatusProvider(statusProvider);
                    }
                }
            });
        }

        /**
         * Looks up the service by alias and asks its handle to build a panel. It returns null for
         * an unknown alias and throws IllegalArgumentException when the service exists but is not
         * a WritableDatabaseService, so callers must handle both outcomes.
         */
        private static DatabaseServicePanel openDatabasePanel(String alias, boolean downloadAllDocumentInformation) {
            Utils.assertIsDispatchThread();
            ServiceHandle h = ServiceRegistry.getServiceById(alias);
            if(h == null) {
                return null;
            }
            if (!(h.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(alias + " is not a DatabaseService");
            }

            // The created panel is cast to DatabaseServicePanel, so the handle of a writable
            // database service has to produce that panel type.
            return (DatabaseServicePanel) h.createPanel(downloadAllDocumentInformation, DocumentUtilitiesImplementation.getMenuHelper(), ServiceRegistry.getHost());
        }

        /**
         * Polls the registry until the service is both registered and initialized, or until the
         * deadline passes. The check sits in a do-while, so it always runs at least once: with
         * delayMillish of 0 or less the service is tested once and that answer is returned. With
         * 500, the loop keeps re-checking until 500 ms after the start.
         */
        public boolean waitForServiceToLoad(String serviceId, int delayMillish) {
            long deadline = System.currentTimeMillis() + delayMillish;
            do {
                // The handle is fetched again on every pass, so a service that registers while
                // this method is waiting is still picked up.
                ServiceHandle h = ServiceRegistry.getServiceById(serviceId);
                if((h != null) && h.isInitialized()) {
                    return true;
                }
            } while(System.currentTimeMillis() < deadline);

            return false;
        }

        public File getPluginDirectory() {
            return LoadPlugins.getUserPluginsFolder();
        }

        public File getSystemPluginDirectory() {
            return LoadPlugins.getAdminPluginsFolder();
        }

        public void selectService(String alias) {
            ServiceHandle serviceHandle = ServiceRegistry.getServiceById(alias);
            ServiceRegistry.getHost().setSelectedService(serviceHandle, null, false);
        }

        /**
         * Each entry is the plugin identifier and its version joined by one space; for example,
         * identifier "seqtools" with version "2.1" gives "seqtools 2.1". getPluginNamesAndVersions
         * builds entries of the same shape from display names.
         */
        public List<String> getPluginIdentifiers() {
            List<String> plugins = new ArrayList<String>();
            for (InstalledPlugin plugin : PluginManager.getAllPluginWrappers()) {
                plugins.add(plugin.getIdentifier() + " " + plugin.getPlugin().getVersion());
            }
            return plugins;
        }

        public boolean isSampleImportDone() {
            return SampleImporter.isSampleImportDone();
        }

        /**
         * Adds up the DOCUMENT_SIZE field of every document so the clipboard helper receives the
         * total size along with the selection. The list is copied, so later changes to the
         * caller's list do not alter what is on the clipboard.
         */
        public void copyDocumentsToClipboard(List<AnnotatedPluginDocument> annotatedDocs, SequenceDocument lastSelectedDocument, ClipboardReader.SelectedRegionFromDocument flavor) {
            long totalSize = 0;
            for (AnnotatedPluginDocument doc : annotatedDocs) {
                LongDisplayedAsBytes size = (LongDisplayedAsBytes)doc.getFieldValue(CommonFields.DOCUMENT_SIZE.getCode());
                totalSize += size.longValue();
            }
            DocumentListSelection selection;
            // The constructor form that takes lastSelectedDocument is used only when one is
            // supplied; both forms get the same copied list and flavor.
            if(lastSelectedDocument != null){
                selection = new DocumentListSelection(new ArrayList<AnnotatedPluginDocument>(annotatedDocs), "", null, flavor, lastSelectedDocument);
            }
            else{
                selection = new DocumentListSelection(new ArrayList<AnnotatedPluginDocument>(annotatedDocs), "", null, flavor);
            }
            selection.setSelectAfterTransfer(false);
            Utils.setClipboardContents(selection, totalSize, "document content");
        }

        /**
         * Returns null when the clipboard lookup returns null. Otherwise it returns a fresh
         * ArrayList copy, so callers can modify it without touching the selection held on the
         * clipboard.
         */
        public List<AnnotatedPluginDocument> getDocumentsFromClipboard() {
            DocumentListSelection docs = (DocumentListSelection)GuiUtilities.getClipboardContents(DocumentListSelection.annotatedDocumentListFlavor);
            if(docs == null) {
                return null;
            }

            return new ArrayList<AnnotatedPluginDocument>(docs.getDocuments());
        }

        public SequenceDocument getSelectedSequence() {
            return Utils.getSelectedSequence();
        }

        /**
         * Returns a download link only when all three of these hold: the catalog is loaded, it
         * offers an upgrade for the current build number, and that upgrade's version compares
         * equal to the running version once minor version numbers are ignored. Every other case
         * gives null.
         */
        public String getUpgradeDownloadUrl() {
            ReleaseCatalog catalog = ReleaseCatalog.getInstance();
            if(catalog == null) {
                return null;
            }

            UpgradeVersion nextVersionUp = catalog.getUpgrade("" + AppBuild.getBuildNumber());
            if(nextVersionUp == null) {
                return null;
            }

            if(VersionNumberUtilities.compareIgnoringMinorVersionNumbers(nextVersionUp.getVersion(), AppBuild.getVersionString()) == 0) {
                return nextVersionUp.getDownloadUrl();
            }

            return null;
        }

        public List<String> getPluginNamesAndVersions() {
            List<String> plugins = new ArrayList<String>();
            for (InstalledPlugin plugin : PluginManager.getAllPluginWrappers()) {
                plugins.add(plugin.getPlugin().getName() + " " + plugin.getPlugin().getVersion());
            }
            return plugins;
        }

        public void runOperation(String operationId) {
            OperationRegistry.runOperationById(operationId);
        }
    };

    /**
     * Runs setup in a fixed order: sanity checks first, then the locale and Mac workaround, then
     * each API implementation, then the clipboard callbacks and document accessor, and finally
     * logging and usage tracking. initialiseApplication calls it after setting the preferences
     * property.
     */
    public static void setUpImplementations() {
        if (Geneious.getVersion().isEmpty()) {
            throw new RuntimeException("Version shouldn't be empty");
        }

        boolean debug = false;
        // The assignment inside assert runs only when assertions are enabled, so debug is true
        // exactly when they are. Non-release builds therefore refuse to start without them.
        assert debug = true;
        if (!AppBuild.isReleaseBuild() && !debug)
            throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");

        // Force use of xerces SAX Parser
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // Query the system default locale before the default is changed to UK
        SystemUtilities.getDefaultLocale();
        // From here on, default-locale formatting and parsing in the JVM use the UK locale.
        Locale.setDefault(Locale.UK);

        applyMacImageCacheWorkaround();

        XMLSerializerImplementation.setImplementation();
        ImportedFileOriginalTextImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        UtilitiesImplementation.setImplementation();
        PrivateApiUtilitiesImplementation.setImplementation();
        // An implementation that is already installed is kept; one is set up here only when none
        // exists.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        ExtendedPrintableFactoryImplementation.initialise();
        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        SequenceUtilitiesImplementation.setImplementation();
        GuiUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();
        GeneiousHelpButtonGetter.a();

        // Installed after the implementation singletons, so those are already in place when any
        // callback is first invoked through ClipboardAccess.
        ClipboardAccess.setCallbacks(new ISeekPluginCallbacks());

        DocumentAccessorImpl.install();

        //We want to make sure that the logging goes via our log handler
        Logger commonLogger = Logger.getLogger("com.nordedex");
        // With INFO set on the package logger, FINE and lower records from child loggers that
        // inherit this level are discarded before they reach any handler.
        commonLogger.setLevel(Level.INFO);
        // The handler is added to the "com.nordedex" logger, so it receives INFO and above from
        // every logger under that package.
        commonLogger.addHandler(new LogHandler());
        
        // The identifier is fetched from Utils each time the tracker asks for it, not captured
        // once here.
        UsageTracker.setIdentifierProvider(new UsageTracker.IdentifierProvider() {
            public String getIdentifier() {
                return Utils.getUsageIdentifier();
            }
        });
    }

    /**
     * Acts only on Mac with Java 7 or 8. There it reflectively reaches an internal image observer
     * cache and starts a timer that calls the cache's processQueue method; on any other platform
     * or runtime nothing happens.
     */
    private static void applyMacImageCacheWorkaround() {
        // Periodically processes the queue of the image observer cache to work around a memory leak
        if (SystemUtilities.isMac() && SystemUtilities.isJava7OrLater() && !SystemUtilities.isJava9OrLater()) {
            final Object cache;
            final Method processQueue;
            try {
                // The field is static, so get(null) reads it without an instance. setAccessible
                // lets reflection pass the access checks on both the field and the method.
                Field instance = Class.forName("sun.awt.image.MultiResolutionToolkitImage$ObserverCache").getDeclaredField("INSTANCE");
                instance.setAccessible(true);
                cache = instance.get(null);
                processQueue = Class.forName("sun.misc.SoftCache").getDeclaredMethod("processQueue");
                processQueue.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
                ActivityLog.logError("Failed to initialize memory leak workaround: " + e.getMessage());
                return;
            }

            // 10000 is passed as the timer interval, and each tick calls processQueue on the
            // cache.
            NamedTimer t = new NamedTimer("MultiResolutionToolkitImageMemoryLeakFix", 10000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    long start = ActivityLog.startTimer();
                    try {
                        // The cache object serves as the lock while its queue is processed.
                        synchronized (cache) {
                            processQueue.invoke(cache);
                        }

                    } catch (Exception e1) {
                        // A failed invocation is caught and logged, so the listener returns
                        // normally after an error.
                        e1.printStackTrace();
                        ActivityLog.logError("Failed to apply memory leak workaround: " + e1.getMessage());
                    }

                    // Logs the tick only when it took longer than the 1000 threshold measured from
                    // start.
                    ActivityLog.logIfSlow(start, 1000, "MultiResolutionToolkitImageMemoryLeakFix");
                }
            });
            t.start();
        }
    }
}
