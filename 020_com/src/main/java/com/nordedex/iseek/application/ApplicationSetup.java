/*
 * Prepares the JVM and the shared API layer at startup. initialise points java.util.prefs at a
 * file-backed factory, then calls installPlatformImplementations. That method checks assertions on
 * non-release builds, sets system properties and the default locale, and registers each platform
 * implementation in a fixed sequence. Its last step hands a PrivateServices instance to
 * PrivateApi. That nested class answers later API calls by delegating to the current database
 * services, the license implementation, ServiceManager, AppDirectories and PluginManager.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.io.IoHelper;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.AppDirectories;
import com.nordedex.iseek.plugin.PluginInfo;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.EdtUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.virion.jam.panels.StatusProvider;

public class ApplicationSetup {
    public static void initialise() {
        // java.util.prefs reads this property when it first creates its factory, so it must be set
        // before any Preferences use; that is why it comes before the platform installs.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        installPlatformImplementations();
    }

    /**
     * Every method delegates to a static helper and the class keeps no fields, so one instance
     * registered with PrivateApi is enough.
     */
    public static class PrivateServices implements PrivateApi.ApplicationServices {
        public WritableDatabaseService getDatabaseService() {
            return ISeekServices.getCurrentDatabaseService();
        }
        /**
         * Returns the same current service as getDatabaseService; no separate default is tracked
         * here.
         */
        public WritableDatabaseService getDefaultDatabaseService() {
            return ISeekServices.getCurrentDatabaseService();
        }
        public List<WritableDatabaseService> getDatabaseServices() {
            return ISeekServices.getWritableServices();
        }
        public String getLicenseKeyHash() {
            return GeneiousLicenseImplementation.getLicenseKeyHash();
        }
        public boolean hasLicensee() {
            return GeneiousLicenseImplementation.hasLicensee();
        }
        public void showServicePanel(final String serviceIdentifier, final StatusProvider statusProvider) {
            // createServicePanel asserts that it runs on the event dispatch thread, so panel
            // creation is routed through invokeNowOrLater instead of running on the caller's
            // thread.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    final DatabaseServicePanel panel = createServicePanel(serviceIdentifier, false);
                    // An unknown identifier yields null, and then no status provider is attached
                    // and nothing else happens.
                    if (panel != null) {
                        panel.setStatusProvider(statusProvider);
                    }
                }
            });
        }

        private static DatabaseServicePanel createServicePanel(String serviceIdentifier, boolean search) {
            EdtUtilities.assertEventDispatchThread();
            final SelectableService service = ServiceManager.getService(serviceIdentifier);
            if (service == null) {
                return null;
            }
            // A registered service that is not a writable database service is treated as a caller
            // error and throws, unlike an unknown identifier, which yields null.
            if (!(service.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(serviceIdentifier + " is not a DatabaseService");
            }
            return (DatabaseServicePanel)service.createPanel(
                    search, DocumentUtilitiesImplementation.getMenuHelper(), ServiceManager.getInstance()
            );
        }

        /**
         * Polls ServiceManager until the service exists and reports itself initialized, or until
         * the deadline passes. The do-while always makes at least one check, so a timeout of 0
         * still returns true for a service that is already initialized.
         */
        public boolean waitForService(String serviceIdentifier, int timeoutMilliseconds) {
            long endTime = System.currentTimeMillis() + timeoutMilliseconds;
            do {
                SelectableService service = ServiceManager.getService(serviceIdentifier);
                if (service != null && service.isInitialized()) {
                    return true;
                }
            }
            while (System.currentTimeMillis() < endTime);
            return false;
        }
        public File getDataDirectory() {
            return AppDirectories.getDataDirectory();
        }
        public File getInstallDirectory() {
            return AppDirectories.getInstallDirectory();
        }

        public void selectService(String identifier) {
            ServiceManager.getInstance().setSelectedService(ServiceManager.getService(identifier), null, false);
        }

        public List<String> getInstalledPluginVersions() {
            List<String> names = new ArrayList<String>();
            for (PluginInfo info : PluginManager.getInstalledPlugins()) {
                // Each entry is the plugin class name and its version joined by one space; for
                // example, class MyPlugin at version 1.2 gives "MyPlugin 1.2".
                names.add(info.getClassName() + " " + info.getPlugin().getVersion());
            }
            return names;
        }
    }

    public static void installPlatformImplementations() {
        // Non-release builds refuse to start unless the JVM runs with assertions enabled; release
        // builds skip this check entirely.
        if(!ApplicationInfo.isReleaseBuild()) {
            boolean assertionsEnabled = false;
            // the assignment only runs when assertions are enabled
            //noinspection AssertWithSideEffects,ConstantConditions
            assert assertionsEnabled = true;
            //noinspection ConstantConditions
            if(!assertionsEnabled) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // java.net.URL looks for protocol handler classes under the package prefixes listed in
        // this property.
        System.setProperty("java.protocol.handler.pkgs", "com.nordedex.protocol.handler");

        // Runs while the default locale is still the one the JVM started with; the next line
        // replaces it with the UK locale for the whole process.
        SystemUtilities.getDefaultLocale();
        Locale.setDefault(Locale.UK);
        GTextPane.initializeWorkAroundJavaBug6406218();
        IoHelper.installClassSerializer();
        ImportedFileOriginalTextImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        // An existing note type storage is kept; a new one is installed only when none is set.
        if(NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        PrintRendererRegistration.registerPrintRenderer();
        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();
        // Registered last, after every implementation above is in place.
        PrivateApi.setApplicationServices(new PrivateServices());
    }
}
