/*
 * Prepares the process at startup by fixing JVM-wide system properties and the default locale,
 * then installing each public API implementation through its static setter. Last, it gives
 * PrivateApiBridge a host object that answers private-API requests by delegating to ISeekServices,
 * ServiceRegistry, the plugin loader and registry, and the license implementation. initialise is
 * the entry point: it sets the preferences factory and then calls configureImplementations, which
 * does the rest in a fixed order. The nested host keeps no state of its own, so every answer is
 * read from those static registries at call time.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.io.IoHelper;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.privateapi.PrivateApiBridge;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginLoader;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.utilities.SettingsFlusher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

/**
 * Responsible for setting up the application and ensuring that when it starts up all the required
 * {@link com.nordedex.geneious.publicapi.implementations Geneious implementations} are present.
 *
 *
 */
public class ApplicationSetup {
    /**
     * Sets the preferences factory and the Geneious public API implementations.
     */
    public static void initialise() {
        // The JDK reads this property when it first creates its preferences factory, so it has to
        // be set before any Preferences node is requested; that is why it comes ahead of
        // configureImplementations.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");

        configureImplementations();
    }

    /**
     * Host handed to PrivateApiBridge at the end of configureImplementations. Each method forwards
     * to a static registry, so results reflect whatever services, plugins and license are current
     * when the call is made.
     */
    public static class DatabaseServiceHost implements PrivateApiBridge.Host {
        /**
         * Both this method and getWritableDatabaseService return the same primary service.
         */
        public WritableDatabaseService getDatabaseService() {
            return ISeekServices.getPrimaryDatabaseService();
        }

        public WritableDatabaseService getWritableDatabaseService() {
            return ISeekServices.getPrimaryDatabaseService();
        }

        public List<WritableDatabaseService> getWritableDatabaseServices() {
            return ISeekServices.getWritableDatabaseServices();
        }

        public String getLicenseKeyHash() {
            return GeneiousLicenseImplementation.getLicenseKeyHash();
        }

        public boolean hasLicensee() {
            return GeneiousLicenseImplementation.hasLicensee();
        }

        public JComponent getDatabaseServicePanel(String serviceId) {
            return ISeekServices.getDatabaseServicePanel(serviceId);
        }

        public void addServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.addWritableDatabaseServicesListener(listener);

        }

        public void removeServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.removeWritableDatabaseServicesListener(listener);
        }

        /**
         * The panel lookup and update are handed to ThreadUtilities.invokeNowOrLater, so they may
         * run after this method returns. If no service matches the URN, the provider is dropped
         * without an error.
         */
        public void setStatusProvider(final String databaseServiceUrn, final StatusProvider statusProvider) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    DatabaseServicePanel panel = openDatabasePanel(databaseServiceUrn, false);
                    if (panel != null) {
                        panel.setStatusProvider(statusProvider);
                    }
                }
            });
        }

        /**
         * Flushes pending settings first, then resolves the id through ServiceRegistry. Returns
         * null for an unknown id, and throws IllegalArgumentException when the service exists but
         * is not a WritableDatabaseService. Otherwise it casts the wrapper's panel to
         * DatabaseServicePanel, passing activate through to getPanel.
         */
        private static DatabaseServicePanel openDatabasePanel(String serviceId, boolean activate) {
            SettingsFlusher.flush();
            ServiceWrapper serviceWrapper = ServiceRegistry.findService(serviceId);
            if (serviceWrapper == null) {
                return null;
            }
            if (!(serviceWrapper.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(serviceId + " is not a DatabaseService");
            }

            return (DatabaseServicePanel) serviceWrapper.getPanel(activate, DocumentUtilitiesImplementation.getMenuHelper(), ServiceRegistry.getServiceSelector());
        }

        /**
         * Polls the registry in a tight loop until the service is both found and initialised, or
         * until the deadline passes. The body runs once before the deadline is checked, so a zero
         * or negative wait still performs one check. With 2000 ms, for example, it keeps retrying
         * for about two seconds before returning false.
         */
        public boolean waitForService(String serviceId, int millisToWait) {
            long latestCheckTime = System.currentTimeMillis() + millisToWait;
            do {
                ServiceWrapper serviceWrapper = ServiceRegistry.findService(serviceId);
                if (serviceWrapper != null && serviceWrapper.isInitialised()) {
                    return true;
                }
            } while (System.currentTimeMillis() < latestCheckTime);

            return false;
        }

        public File getPluginDataDirectory() {
            return PluginLoader.getDataDirectory();
        }

        public File getPluginCacheDirectory() {
            return PluginLoader.getCacheDirectory();
        }

        public void selectService(String urn) {
            // If the URN is not registered, the null from findService is passed straight to the
            // selector.
            ServiceRegistry.getServiceSelector().setSelectedService(ServiceRegistry.findService(urn), null, false);
        }

        /**
         * Each entry is the plugin name and its version separated by one space; a plugin named Foo
         * at version 2.1 gives "Foo 2.1".
         */
        public List<String> getPluginVersions() {
            List<String> versions = new ArrayList<String>();
            for (InstalledPlugin plugin : PluginRegistry.getInstalledPlugins()) {
                versions.add(plugin.getName() + " " + plugin.getPlugin().getVersion());
            }
            return versions;
        }

        public boolean isRegistered() {
            return SamplesImporter.isSamplesImported();
        }
    }

    /**
     * Runs the JVM-wide setup in this order: assertion check, system properties, locale, the
     * implementation setters, and finally the private API host.
     */
    public static void configureImplementations() {

        // Outside release builds, startup refuses to continue unless the JVM runs with assertions
        // enabled.
        if(!BuildInfo.isReleaseBuild())
        {
            boolean assertsEnabled=false;
            try {
                // With -ea this throws AssertionError, which is caught below as a Throwable;
                // without -ea the statement does nothing and the flag stays false.
                assert false;
            } catch (Throwable t) {
                // assertions are enabled
                assertsEnabled = true;
            }
            if(!assertsEnabled)
            {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }

        //set xml processing system properties required by Geneious
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // Use nordedex protocol handlers.
        System.setProperty("java.protocol.handler.pkgs", "com.nordedex.protocol.handler");

        // Called while the JVM's own default locale is still in place, before the next line
        // replaces it.
        SystemUtilities.getDefaultLocale();

        // From here on, default-locale formatting of dates and numbers in this process follows UK
        // conventions.
        Locale.setDefault(Locale.UK);

        GTextPane.initializeWorkAroundJavaBug6406218();
        IoHelper.installClassSerializer();
        ImportedFileOriginalTextImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        // An existing note type storage is kept; a new one is installed only when none is set yet.
        if(NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        
        ExtendedPrintableFactoryImplementation.initialise();

        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        SequenceUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();
        // Set last, after every implementation above is in place.
        PrivateApiBridge.setHost(new DatabaseServiceHost());

    }

}
