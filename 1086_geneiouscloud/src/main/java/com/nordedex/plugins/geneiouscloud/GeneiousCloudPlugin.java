/*
 * Plugin entry point that builds the cloud login service and, for users who have logged in before,
 * a cloud database root service sharing it. The flag read in initialize decides what the plugin
 * offers: before any login only the login operation and login service are exposed; afterwards
 * upload, login and logout operations plus both services. A one-time listener records the first
 * successful login and notifies plugin-changed listeners. Operations reach the service through an
 * anonymous provider that reads the current field, and summary documents are shown by a viewer
 * built on the same service.
 */
package com.nordedex.plugins.geneiouscloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudDBRootService;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocumentViewer;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLoginDocumentOperation;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLogoutDocumentOperation;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.upload.UploadDocumentOperation;

import java.io.File;

public class GeneiousCloudPlugin extends GeneiousPlugin {

    public static final String LOG_FILE_PREFIX = "cloud-plugin";
    public static final String LOG_EXTENSION = ".log";

    /**
     * Set once per initialize call from the stored first-login flag; it is not changed by the
     * first-login listener.
     */
    private boolean hasLoggedInBefore;

    public interface CloudServiceProvider {
        GeneiousCloudService getCloudService();
    }

    private GeneiousCloudService cloudService;

    private GeneiousCloudDBRootService cloudDBService;

    /**
     * Reads the field at call time, so operations see whichever service the latest initialize
     * created.
     */
    private CloudServiceProvider provider = new CloudServiceProvider() {
        @Override
        public GeneiousCloudService getCloudService() {
            return cloudService;
        }
    };

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);

        hasLoggedInBefore = PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud();

        // No listener is needed once the user has logged in before, so the service gets null in
        // that case.
        GeneiousCloudServiceStateManager.LoginLogoutListener stateListener = hasLoggedInBefore ? null : new GeneiousCloudServiceStateManager.LoginLogoutListener() {
            @Override
            public void onStateChanged(GeneiousCloudServiceStateManager.LoginState oldState, final GeneiousCloudServiceStateManager.LoginState newState) {
                // On the first login the stored flag is set, the state is put back to LOGGED_OUT
                // and plugin-changed listeners are notified.
                if (GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(newState)) {
                    PrivateApiUtilities.setUserLoggedInAtLeastOnceToCloud(true);
                    GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
                    firePluginChangedListeners();
                }
            }

            @Override
            public boolean shouldClearOnLogout() {
                return true;
            }
        };

        cloudService = new GeneiousCloudService(pluginUserDirectory, stateListener);

        // When initialize runs again, an existing database service is given the new cloud service
        // instead of being rebuilt.
        if (hasLoggedInBefore) {
            if(cloudDBService == null) {
                cloudDBService = new GeneiousCloudDBRootService(cloudService);
            } else {
                cloudDBService.setNewCloudService(cloudService);
            }
        }

    }



    @Override
    public String getName() {
        return "Geneious Cloud Plugin";
    }

    @Override
    public String getDescription() {
        return "Connects users to Geneious Cloud services.";
    }

    @Override
    public String getHelp() {
        return "";
    }


    @Override
    public String getAuthors() {
        return "Nordedex Ltd.";
    }

    @Override
    public String getVersion() {
        // The version comes from the package manifest; a fixed fallback string is returned when
        // the class is not loaded from a jar that declares one.
        String implementationVersion = GeneiousCloudPlugin.class.getPackage().getImplementationVersion();
        return implementationVersion != null ? implementationVersion : "666.666.666";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1100";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The choice follows the flag from initialize, not the live login state.
        if (!hasLoggedInBefore) {
            // Don't allow the user to log out if they haven't logged in yet
            return new DocumentOperation[]{new GeneiousCloudLoginDocumentOperation(provider)};
        } else {
            return new DocumentOperation[]{new UploadDocumentOperation(provider), new GeneiousCloudLoginDocumentOperation(provider), new GeneiousCloudLogoutDocumentOperation(provider)};
        }

    }

    @Override
    public GeneiousService[] getServices() {

        // Before the first login only the login service is exposed; afterwards the database
        // service is appended.
        if (!hasLoggedInBefore) {
            return new GeneiousService[]{cloudService};
        } else {
            return new GeneiousService[]{cloudService, cloudDBService};
        }
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {
                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Matches a selection of one or more summary documents with no upper
                        // limit.
                        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(GeneiousCloudSummaryDocument.class, 1, Integer.MAX_VALUE)};
                    }

                    @Override
                    public String getHelp() {
                        return "This viewer shows the summary of a document hosted in the cloud";
                    }

                    @Override
                    public String getDescription() {
                        return "This viewer shows the summary of a document hosted in the cloud";
                    }

                    @Override
                    public String getName() {
                        return "Download";
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        // Each viewer gets the plugin's current cloud service rather than the
                        // provider.
                        return new GeneiousCloudSummaryDocumentViewer(annotatedDocuments, cloudService);
                    }
                }
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{GeneiousCloudSummaryDocument.CLOUD_SUMMARY_TYPE};
    }
}
