/*
 * Plugin entry point that builds the cloud service in initialize and offers the host its
 * operations, services, a summary viewer and a document type. What it offers depends on a flag
 * read once in initialize. If the user has never logged in to the cloud, only the login operation
 * and the cloud service are offered. Otherwise, upload, logout and the cloud database root service
 * are added. Operations get the service through a provider lambda that reads the current field,
 * while the viewer receives the field value at creation.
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

import java.io.File;

/**
 * Main entry point for Geneious Cloud
 *
 */
public class GeneiousCloudPlugin extends GeneiousPlugin {
    public static final String LOG_FILE_PREFIX = "cloud-plugin";
    public static final String LOG_EXTENSION = ".log";
    /**
     * Set only in initialize. It decides which operations and services the get methods return.
     */
    private boolean hasLoggedInBefore;

    /**
     * This lets operations ask for the service when they need it instead of holding one fixed at
     * construction.
     */
    public interface CloudServiceProvider {
        GeneiousCloudService getCloudService();
    }

    private GeneiousCloudService cloudService;
    private GeneiousCloudDBRootService cloudDBService;
    /**
     * The lambda reads the field at call time, so it yields null before initialize and the latest
     * service after each initialize.
     */
    private CloudServiceProvider provider = () -> cloudService;

    public void initialize(File pluginDir, File pluginDataDir) {
        super.initialize(pluginDir, pluginDataDir);
        hasLoggedInBefore = PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud();

        // A listener is only supplied for users who have never logged in. On login it fires the
        // plugin-changed listeners. Returning users get null and no such notification. The
        // listener also returns true from shouldClearOnLogout and does nothing on logout.
        cloudService = new GeneiousCloudService(pluginDir, hasLoggedInBefore ? null : new GeneiousCloudService.LoginLogoutListener() {
            @Override
            public void onLogin() {
                firePluginChangedListeners();
            }

            @Override
            public void onLogout() {
            }

            @Override
            public boolean shouldClearOnLogout() {
                return true;
            }
        });

        // The first initialize creates the root service. Later calls keep the same root service
        // and point it at the new cloud service, so existing references to the root service stay
        // in use.
        if (cloudDBService == null) {
            cloudDBService = new GeneiousCloudDBRootService(cloudService);
        } else {
            cloudDBService.setNewCloudService(cloudService);
        }
    }

    /**
     * Gets the name of the plugin. This should be a short human-readable name for your plugin.
     *
     * @return The name of your plugin.
     */
    @Override
    public String getName() {
        return "Geneious Cloud Plugin";
    }

    /**
     * @return the description of your plugin.
     */
    @Override
    public String getDescription() {
        return "Connects users to Geneious Cloud services.";
    }

    /**
     * @return the help for this plugin.
     */
    @Override
    public String getHelp() {
        return "";
    }

    /**
     * @return The name of the company or person who wrote the plugin.
     */
    @Override
    public String getAuthors() {
        return "Example Software Ltd.";
    }

    /**
     * @return The version of your plugin.
     */
    @Override
    public String getVersion() {
        // The implementation version comes from the package metadata, which is null when the class
        // is not loaded from a package that declares it. In that case a fixed fallback string is
        // returned.
        String implementationVersion = GeneiousCloudPlugin.class.getPackage().getImplementationVersion();
        return implementationVersion != null ? implementationVersion : "666.666.666";
    }


    /**
     * @return The lowest version of the plugin API this plugin is compatible with.
     */
    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string, while the maximum below is a single integer.
        return "4.1020";
    }


    /**
     * @return The highest version of the API this plugin is compatible with.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A fresh set of operation objects is built on every call. The login operation is offered
        // in both branches.
        if (!hasLoggedInBefore) {
            return new DocumentOperation[]{new GeneiousCloudLoginDocumentOperation(provider)};
        }
        return new DocumentOperation[]{
                new UploadDocumentOperation(provider),
                new GeneiousCloudLoginDocumentOperation(provider),
                new GeneiousCloudLogoutDocumentOperation(provider)
        };
    }

    @Override
    public GeneiousService[] getServices() {
        // The database root service is withheld until the user has logged in at least once, even
        // though it is created on every initialize.
        if (!hasLoggedInBefore) {
            return new GeneiousService[]{cloudService};
        }
        return new GeneiousService[]{cloudService, cloudDBService};
    }


    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new DocumentViewerFactory() {
                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // The viewer applies to a selection of one or more cloud summary
                        // documents, with no practical upper limit.
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(GeneiousCloudSummaryDocument.class, 1, Integer.MAX_VALUE),
                        };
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
                        // This passes the cloudService field value as it is when the viewer is
                        // created, not the provider.
                        return new GeneiousCloudSummaryDocumentViewer(annotatedDocuments, cloudService);
                    }
                }
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // The summary document type is registered whether or not the user has logged in before.
        return new DocumentType[]{GeneiousCloudSummaryDocument.CLOUD_SUMMARY_TYPE};
    }
}
