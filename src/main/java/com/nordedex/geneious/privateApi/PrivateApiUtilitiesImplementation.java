/*
 * Connects the private API facades to the application. One instance, created and installed once by
 * setImplementation, backs both facades. Each method passes the call on to the licensing, service
 * registry, plugin, import or preference code. Work that reads or changes window state goes
 * through ThreadUtilities or SwingUtilities. Plugin installation first fetches its version list on
 * a new thread. Cloud login state is a string in Java preferences, read and written through
 * SingleValueStorer under a fixed group and key.
 */
package com.nordedex.geneious.privateApi;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.properties.GeneiousProperties;
import com.nordedex.geneious.privateApi.preferences.JavaPreferencesStorer;
import com.nordedex.geneious.privateApi.preferences.SingleValueStorer;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.ImportOptions;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.iseek.license.registration.LicenseKeyRegistrationValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.prefs.BackingStoreException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Implementation of PrivateApiUtilities
 *
 */
public class PrivateApiUtilitiesImplementation implements PrivateApiUtilities.Implementation, com.nordedex.geneious.common.privateapi.PrivateApiUtilities.Utilities {

    /**
     * Private, so the only instance is the one setImplementation creates.
     */
    private PrivateApiUtilitiesImplementation() {
    }

    /**
     * Read and written only inside the synchronized setImplementation, so both facades always get
     * the same single instance.
     */
    private static boolean implementationInstalled = false;

    /**
     * The method is synchronized, so two first calls at the same time cannot both create and
     * install an instance; any later call does nothing.
     */
    public static synchronized void setImplementation() {
        if (!implementationInstalled) {
            PrivateApiUtilitiesImplementation implementation = new PrivateApiUtilitiesImplementation();
            // The same object is handed to both facades, so either interface reaches the same
            // methods.
            PrivateApiUtilities.setImplementation(implementation);
            com.nordedex.geneious.common.privateapi.PrivateApiUtilities.setUtilities(implementation);
            implementationInstalled = true;
        }
    }

    public String getLicenseKeyHash() {
        return GeneiousLicenseImplementation.getLicenseKeyHash();
    }

    public boolean hasLicenseKey() {
        return GeneiousLicenseImplementation.hasLicensee();
    }

    public WritableDatabaseService getPrimaryLocalDatabaseService() {
        return ISeekServices.getLocalDatabaseService();
    }

    /**
     * Returns the same service as getPrimaryLocalDatabaseService, since both read
     * ISeekServices.getLocalDatabaseService.
     */
    public WritableDatabaseService getCurrentLocalDatabaseService() {
        return ISeekServices.getLocalDatabaseService();
    }

    public javax.swing.JComponent selectViewer(String name) {
        return ISeekServices.selectViewer(name);
    }

    /** Gives the status provider to the service's panel when that service is the one shown. */
    public void setServiceStatusProvider(final String serviceUniqueId, final org.virion.jam.panels.StatusProvider statusProvider) {
        // Only two things are tested: the selected panel must be a DatabaseServicePanel, and
        // ServiceRegistry.getServiceById must find a node for the id. That lookup normalizes the
        // id and skips services that are shutting down. If either test fails, nothing changes.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                ServicePanel servicePanel = ServiceRegistry.getHost().getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel && ServiceRegistry.getServiceById(serviceUniqueId) != null) {
                    ((DatabaseServicePanel) servicePanel).setStatusProvider(statusProvider);
                }
            }
        });
    }

    public void setSelectedService(String serviceName) {
        com.nordedex.geneious.common.privateapi.ClipboardAccess.selectService(serviceName);
    }

    public List<String> getUninstallablePluginsWithVersionNumbers() {
        List<String> plugins = new ArrayList<String>();
        for (com.nordedex.iseek.plugin.InstalledPlugin plugin : com.nordedex.iseek.plugin.PluginManager.getAllPluginWrappers()) {
            // Each entry is the plugin's name, one space, then its version, so a plugin named Foo
            // at version 1.2 gives "Foo 1.2".
            plugins.add(plugin.getName() + " " + plugin.getPlugin().getVersion());
        }
        return plugins;
    }

    public boolean isSampleImportingDone() {
        return com.nordedex.iseek.application.SampleImporter.isSampleImportDone();
    }

    /** Folder views are a setting of the document table in this version; the main window keeps its own. */
    public void setShowFolderViews(String mainWindowName, boolean show) {
        throw new UnsupportedOperationException("folder views can't be switched from here in this version");
    }

    /** Waits up to timeOutMillis (the caller's second argument) for the service to be initialised. */
    public boolean isServiceInitialized(String serviceUniqueId, int timeOutMillis) {
        return com.nordedex.geneious.common.privateapi.ClipboardAccess.waitForServiceToLoad(serviceUniqueId, timeOutMillis);
    }

    public List<WritableDatabaseService> getLocalDatabaseServices() {
        List<WritableDatabaseService> localServices = new ArrayList<WritableDatabaseService>();
        // Keeps the registry's order and only services that report isLocal; the list is empty when
        // none do.
        for (WritableDatabaseService service : ISeekServices.getWritableDatabaseServices()) {
            if (service.isLocal()) {
                localServices.add(service);
            }
        }
        return localServices;
    }

    public void removeDisplayableFields(Class<? extends PluginDocument> type, List<String> fieldCodesToRemove) {
        DisplayableFieldsManager.removeDisplayableFields(type, fieldCodesToRemove);
    }

    public boolean shutdownGeneious() {
        // invokeNowOrWait blocks until tryShutdown returns, so the caller receives its boolean.
        // The cast and call need a main frame to exist, which is what canShutdownGeneious checks.
        return (Boolean)ThreadUtilities.invokeNowOrWait(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
            }
        });
    }

    public boolean canShutdownGeneious() {
        // Tests only that a main frame exists, not whether shutdown would be accepted.
        return GuiUtilities.getMainFrame() != null;
    }

    public void displayTalkbackDialog(Throwable throwable) {
        ErrorUtilities.handleException(throwable);
    }


    public Lock getCurrentlyViewedDocumentsReadBlockingLock() {
        // Besides the non-client case, null is also returned when the selected panel is not a
        // DatabaseServicePanel or its table has no document list, so callers must handle null.
        if (!Geneious.isClient()) {
            return null;
        }
        ServicePanel servicePanel = ServiceRegistry.getHost().getSelectedServicePanel();
        if(servicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel panel = (DatabaseServicePanel)servicePanel;
            DocumentList selectedDocuments = panel.getDocumentTablePanel().getDocuments();
            if (selectedDocuments != null) {
                return selectedDocuments.getReadBlockingLock();
            }
        }
        return null;
    }

    public void registerSaasCertificate(String licenseeName, String licenseCertificate) throws PrivateApiUtilities.LicenseException {
        // Checks run in a fixed order: a null or empty certificate, then a null or empty licensee
        // name, each giving IllegalArgumentException. Only after that is the format checked, and a
        // bad format gives a LicenseException.
        if (licenseCertificate == null) {
            throw new IllegalArgumentException("Certificate cannot be null");
        }
        if (licenseCertificate.length() == 0) {
            throw new IllegalArgumentException("Certificate cannot be empty");
        }
        if (licenseeName == null) {
            throw new IllegalArgumentException("licenseeName cannot be null");
        }
        if (licenseeName.length() == 0) {
            throw new IllegalArgumentException("licenseeName cannot be empty");
        }
        if (!LicenseKeyRegistrationValue.isFlexNetActivationId(licenseCertificate)) {
            throw new PrivateApiUtilities.LicenseException("Certificate is invalid");
        }
        try {
            LicenseActivator.applyLicense(licenseCertificate, licenseeName, true);
        } catch (InvalidLicenseException ex) {
            // An already registered license is recognised only by the message prefix. Every other
            // InvalidLicenseException is rethrown as a plain LicenseException with the same
            // message.
            if(ex.getMessage().startsWith(ManagedLicense.ALREADY_REGISTERED_MESSAGE)){
                throw new PrivateApiUtilities.LicenseException.AlreadyRegistered();
            }
            throw new PrivateApiUtilities.LicenseException(ex.getMessage());
        }
    }

    public void deleteSaasCertificate() throws BackingStoreException {
        // Does nothing unless a cloud license is active. The reload comes last, so license state
        // is rebuilt after the cloud license is cleared and the preferred method is set back.
        if (GeneiousLicenseImplementation.isCloudLicense()) {
            GeneiousLicenseImplementation.clearCloudLicense();
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
            GeneiousLicenseImplementation.reload(false);
        }
    }

    public SaasCertificateDetails getSaasCertificateDetails() {
        // Returns null when there is no cloud license, so callers must test for null.
        if (GeneiousLicenseImplementation.isCloudLicense()) {
            return new SaasCertificateDetails(GeneiousLicenseImplementation.getIssueDate(), GeneiousLicenseImplementation.getStartDate(), GeneiousLicenseImplementation.getExpiryDate());
        }
        return null;
    }

    public boolean setUserLoggedInAtLeastOnceToCloud(boolean hasLoggedInAtLeastOncetoCloud) {
        // The boolean is stored as the string "true" or "false". The result tells whether the
        // stored value changed.
        return setCloudPreference(loggedInBeforeKey, cloudPluginKey, hasLoggedInAtLeastOncetoCloud + "");
    }

    public boolean hasUserLoggedInAtLeastOnceToCloud() {
        // Boolean.valueOf gives false for null or any string other than "true" (case ignored), so
        // an unset preference reads as never logged in.
        return Boolean.valueOf(getCloudPreference(loggedInBeforeKey, cloudPluginKey));
    }

    public String getPropertyAsString(String key) {
        return GeneiousProperties.getInstance().getProperty(key);
    }

    public List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File f, ProgressListener progress) throws DocumentImportException {
        ImportOptions importOptions = new ImportOptions();
        // Both callbacks return null and keep nothing, so the imported documents are collected
        // only in outputDocuments.
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                return null;
            }
        };
        List<AnnotatedPluginDocument> outputDocuments = new ArrayList<AnnotatedPluginDocument>();
        LocalImportResult result = LocalDatabaseExporterImporter.importFileCore(f, null, importCallback, outputDocuments, importOptions, progress, true);

        // Success returns the collected list. A failure with a message becomes a
        // DocumentImportException carrying the message and cause. A failure without a message is
        // treated as a cancel.
        if(result.isSuccessful()) {
            return outputDocuments;
        }
        else {
            if(result.getErrorMessage() != null) {
                throw new DocumentImportException(result.getErrorMessage(), result.getException());
            }
            else {
                throw new DocumentImportException.Canceled();
            }
        }
    }

    public URN assignNewDocumentUrnAndGetOriginalUrn(Element documentXml, URN newUrn) {
        return AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(documentXml, newUrn);
    }

    private String getCloudPreference(String key, String preferenceGroup) {
        // Each call builds a new storer over the group's child node, so nothing is cached between
        // reads.
        return new SingleValueStorer(key, new JavaPreferencesStorer().getChild(preferenceGroup)).get();
    }

    private boolean setCloudPreference(String key, String preferenceGroup, String value) {
        // The new value is written even when it equals the old one. The return value compares only
        // the two strings.
        SingleValueStorer storer = new SingleValueStorer(key, new JavaPreferencesStorer().getChild(preferenceGroup));
        String oldValue = storer.get();
        storer.put(value);
        // For example: old null and new "true" gives true; old "false" and new "true" gives true;
        // old "true" and new "true" gives false.
        if (oldValue == null) {
            return value == null ? false : true;
        }
        return !oldValue.equals(value);
    }

    @Override
    public void installPlugin(final String pluginId, final org.virion.jam.util.SimpleListener completionListener, final java.awt.Window owner, final boolean forceDirectDownload) {
        // the plugin list is fetched off the event thread; the download itself shows its own progress
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Scans every announceable version, including ones already announced, and
                    // installs the first whose plugin id matches.
                    for (com.nordedex.iseek.plugin.DownloadablePluginInformation.PluginVersion version : com.nordedex.iseek.plugin.PluginDownloadManager.getAnnouncablePluginVersions(false, true,
                            com.nordedex.iseek.plugin.PluginDownloadManager.AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS)) {
                        if (version.getPluginInformation().getPluginId().equals(pluginId)) {
                            final com.nordedex.iseek.plugin.DownloadablePluginInformation.PluginVersion found = version;
                            // Only the version lookup runs on this thread; downloadAndInstall is
                            // queued on the Swing event thread.
                            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    com.nordedex.iseek.plugin.PluginDownloadManager.downloadAndInstall(java.util.Collections.singletonList(found), completionListener, owner, forceDirectDownload);
                                }
                            });
                            // Returning here stops the scan, so the not-available message below is
                            // shown only when no version matched.
                            return;
                        }
                    }
                    com.nordedex.geneious.publicapi.components.Dialogs.showMessageDialog("The plugin " + pluginId + " is not available for download.");
                } catch (java.io.IOException e) {
                    // A failure to fetch the list is reported in a message dialog instead of being
                    // thrown, so completionListener is never called in that case.
                    com.nordedex.geneious.publicapi.components.Dialogs.showMessageDialog("The list of plugins could not be fetched: " + e.getMessage());
                }
            }
        }, "Install plugin " + pluginId).start();
    }

    /**
     * Preference key and group used by both cloud login methods through getCloudPreference and
     * setCloudPreference.
     */
    private static final String loggedInBeforeKey = "HasLoggedInBefore";
    private static final String loggedInAsBiologicsKey = "HasLoggedInAsBiologicsUser";
    private static final String cloudPluginKey = "GeneiousCloudPlugin";

}
