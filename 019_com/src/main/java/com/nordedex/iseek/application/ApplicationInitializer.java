/*
 * Prepares the JVM and the application's shared singletons before use. initialize points
 * java.util.prefs at a custom factory class and then runs initialiseSharedTestingAndGeneiousCode,
 * which is also public on its own. That method requires assertions outside a distribution, sets
 * the XML parser, URL protocol handler and locale defaults, and installs the implementations
 * behind the public API utility classes. Its last step installs PrivateApiUtilitiesImplementation,
 * an adapter that forwards private API calls to ISeekServices, ServiceManager and the license and
 * plugin managers.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.io.XmlSerializationHelper;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

/**
 * Contains code required to initialise the application
 *
 */
public class ApplicationInitializer {
    public static void initialize() {
        // This must be set before any java.util.prefs.Preferences call, because the JDK reads the
        // property when it first creates the preferences factory.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        initialiseSharedTestingAndGeneiousCode();        
    }
    public static class PrivateApiUtilitiesImplementation implements PrivateApiUtilities.Utilities {
        /**
         * The primary and the current local database service both resolve to
         * ISeekServices.getLocalDatabaseService().
         */
        public WritableDatabaseService getPrimaryLocalDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        public WritableDatabaseService getCurrentLocalDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        public List<WritableDatabaseService> getLocalDatabaseServices() {
            return ISeekServices.getLocalDatabaseServices();
        }

        public String getLicenseKeyHash() {
            return GeneiousLicenseImplementation.getLicenseKeyHash();
        }

        public boolean hasLicenseKey() {
            return GeneiousLicenseImplementation.hasLicenseKey();
        }

        public JComponent selectViewer(String viewerName) {
            return ISeekServices.selectViewer(viewerName);
        }

        public void addLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.addLocalDatabaseSevicesListener(listener);
        }

        public void removeLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.removeLocalDatabaseSevicesListener(listener);
        }

        public void setServiceStatusProvider(final String serviceUniqueId, final StatusProvider statusProvider) {
            // getDatabaseServicePanel asserts that it runs on the event dispatch thread, so the
            // lookup and update are wrapped in a Runnable handed to ThreadUtilities.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    getDatabaseServicePanel(serviceUniqueId).setStatusProvider(statusProvider);
                }
            });
        }

        /**
         * Throws IllegalArgumentException when the found service does not wrap a
         * WritableDatabaseService; the panel it returns is cast to DatabaseServicePanel.
         */
        private static DatabaseServicePanel getDatabaseServicePanel(String serviceId) {
            Utils.assertIsDispatchThread();
            Service serviceByID = ServiceManager.findService(serviceId);
            if(!(serviceByID.getInternalService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(serviceId+" is not a DatabaseService");
            }
            return (DatabaseServicePanel) serviceByID.getServicePanel(DocumentUtilitiesImplementation.getMenuHelper(), ServiceManager.getServiceView());
        }

        public void setShowFolderViews(final String serviceUniqueId, final boolean showFolderViews) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    getDatabaseServicePanel(serviceUniqueId).setShowFolderViews(showFolderViews);
                }
            });

        }

        /**
         * Polls ServiceManager in a tight loop, with no pause, until the service exists and
         * reports initialised or the deadline passes. The do-while always checks at least once, so
         * a timeout of 0 still gives one lookup; with 500, the checks repeat for about half a
         * second before returning false.
         */
        public boolean isServiceInitialized(String serviceUniqueId, int timeOutMillis) {
            long endTime = System.currentTimeMillis() + timeOutMillis;
            do {
                Service databaseService = ServiceManager.findService(serviceUniqueId);
                if(databaseService != null && databaseService.isInitialised()) {
                    return true;
                }
            } while(System.currentTimeMillis() < endTime);
            return false;
       }

        public void setSelectedService(String s) {
            ServiceManager.getServiceView().setSelectedService(ServiceManager.findService(s), null);
        }

        /**
         * Lists each installed plugin as its name, a space and its version; for example, a plugin
         * named Aligner at version 2 gives Aligner 2.
         */
        public List<String> getUninstallablePluginsWithVersionNumbers() {
            List<String> pluginsNames = new ArrayList<String>();
            for(InstalledPlugin plugin : PluginManager.getInstalledPlugins()) {
                pluginsNames.add(plugin.getName() + " " + plugin.getPlugin().getVersion());
            }
            return pluginsNames;
        }

        public boolean isSampleImportingDone() {
            return ImportSampleDocuments.isSampleImportingDone();
        }
    }

    /**
     * Initialises code used by Geneious and also used in the tests..
     */
    public static void initialiseSharedTestingAndGeneiousCode() {

        // Outside a distribution, assertions must be on. assert false throws AssertionError only
        // when -ea is set, and that is what flips the flag in the catch.
        if(!Program.isRunningFromADistribution()) {
            boolean isAssertionsEnabled = false;
            try {
                assert false;
            } catch (Throwable t) { //only reached when assertions are enabled
                isAssertionsEnabled = true;
            }
            if(!isAssertionsEnabled) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }


        // Fixes the SAX parser factory to the JDK's internal Xerces implementation and adds a
        // package to those that java.net.URL searches for protocol handlers.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("java.protocol.handler.pkgs", "com.nordedex.protocol.handler");        

        // Called before the JVM default locale is forced to UK; its return value is not used here.
        SystemUtilities.getDefaultLocale();
        Locale.setDefault(Locale.UK);
        GTextPane.initializeWorkAroundJavaBug6406218();

        XmlSerializationHelper.installClassSerializer();

        ImportedFileOriginalTextImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();

        // An existing note type storage is kept, so running this initialisation more than once
        // leaves the first storage in place.
        if(NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }

        ExtendedPrintableFactoryImplementation.initialise();

        PluginUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();


        ComponentUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();

        // Installed last, after the other implementations are registered.
        PrivateApiUtilities.setUtilities(new PrivateApiUtilitiesImplementation());
    }
}
