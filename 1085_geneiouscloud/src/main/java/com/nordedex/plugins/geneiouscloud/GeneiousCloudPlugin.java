/*
 * Registers the cloud connector with the host and picks one of two setups based on the
 * configuration's pipeline mode. In GUI mode, initialize reads two persisted login flags and
 * builds a GeneiousCloudService; getServices, getDocumentOperations and the viewer factory later
 * read those fields. In pipeline mode no GeneiousCloudService is built, and getServices instead
 * builds a NucleusClient from configured credentials, wraps it in an AuthenticatedApiManager, and
 * hands it to CloudApiUtilities. initialize must run before the getter methods, because they
 * depend on the state it sets.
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
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.util.AuthenticatedApiManager;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocumentViewer;
import com.nordedex.plugins.geneiouscloud.clouddb.GuiCloudRootService;
import com.nordedex.plugins.geneiouscloud.clouddb.HeadlessCloudRootService;
import com.nordedex.plugins.geneiouscloud.config.Configuration;
import com.nordedex.plugins.geneiouscloud.config.ConfigurationKeys;
import com.nordedex.plugins.geneiouscloud.config.DefaultConfiguration;
import com.nordedex.plugins.geneiouscloud.config.SystemPropertyBasedConfiguration;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLoginDocumentOperation;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLogoutDocumentOperation;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudServiceStateManager;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.io.File;
import java.net.URISyntaxException;

public class GeneiousCloudPlugin extends GeneiousPlugin {

    public static final String LOG_FILE_PREFIX = "cloud-connector";
    public static final String LOG_EXTENSION = ".log";

    /**
     * Set once in initialize from the persisted setting; the first-login listener updates only
     * that setting, so this field stays the same until initialize runs again.
     */
    private boolean hasLoggedInBefore;
    /**
     * Read by getServices to decide whether GuiCloudRootService is offered.
     */
    private boolean hasLoggedInAsBiologicsUser;

    private GeneiousCloudService cloudService;
    /**
     * The lambda reads the cloudService field each time it is called, not when it is created, so
     * it returns whatever initialize last assigned (null in pipeline mode). CloudDocumentOperation
     * caches the first value it gets.
     */
    private CloudServiceProvider provider = () -> cloudService;
    private Configuration configuration = new SystemPropertyBasedConfiguration();

    @Override
    public void initialize(File pluginUserDir, File systemUserDir) {
        super.initialize(pluginUserDir, systemUserDir);

        // Pipeline mode skips all GUI login setup, so cloudService stays null and the flags stay
        // false.
        if (!configuration.isPipelineMode()) {

            DefaultConfiguration loginDetails = new DefaultConfiguration();

            hasLoggedInBefore = PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud();
            hasLoggedInAsBiologicsUser = GeneiousCloudService.hasUserLoggedInAsBiologicsUser();

            // Only has an effect if initialize runs again after a service already exists; the old
            // service is logged out before being replaced.
            if (cloudService != null && cloudService.isLoggedIn()) {
                cloudService.logout();
            }
            // We only need to attach a login listener that listens for the first login and sets a flag to show the logout operation
            GeneiousCloudServiceStateManager.LoginLogoutListener loginListener = hasLoggedInBefore ?
                    null :
                    new GeneiousCloudServiceStateManager.LoginLogoutListener() {
                        @Override
                        public void onStateChanged(GeneiousCloudServiceStateManager.LoginState oldState, GeneiousCloudServiceStateManager.LoginState newState) {
                            // On the first transition to LOGGED_IN, the persisted flag is set and
                            // the state is then forced back to LOGGED_OUT.
                            if (GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(newState)) {
                                PrivateApiUtilities.setUserLoggedInAtLeastOnceToCloud(true);
                                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
                            }
                        }

                        @Override
                        public boolean shouldClearOnLogout() {
                            return true;
                        }
                    };

            // The listener is null when the user has logged in before, so only first-time users
            // get the extra login handling.
            cloudService = new GeneiousCloudService(
                    pluginUserDir,
                    loginDetails,
                    loginListener,
                    this
            );
        }
    }

    private GeneiousService[] getPipelineModeServices() {
        String cloudPluginUsernameKey = ConfigurationKeys.CLOUD_PLUGIN_USERNAME_KEY;
        String cloudPluginPasswordKey = ConfigurationKeys.CLOUD_PLUGIN_PASSWORD_KEY;
        String cloudPluginAssumedUserIdKey = ConfigurationKeys.CLOUD_PLUGIN_ASSUMED_USER_ID_KEY;

        // Each value is read from the system-property based configuration.
        String nucleusServiceUsername = configuration.getProperty(cloudPluginUsernameKey).asString();
        String nucleusServicePassword = configuration.getProperty(cloudPluginPasswordKey).asString();
        String nucleusAssumedUserId = configuration.getProperty(cloudPluginAssumedUserIdKey).asString();
        String nucleusBaseUrl = configuration.getProperty(ConfigurationKeys.CLOUD_PLUGIN_BASE_URL_KEY).asString();

        // The base URL is not checked here; a missing or malformed URL surfaces as the
        // URISyntaxException below, or whatever NucleusClient does with it.
        if (nucleusServiceUsername == null || nucleusServicePassword == null || nucleusAssumedUserId == null) {
            throw new IllegalStateException("Please supply the following keys:\n" +
                    "nucleus service account: " + cloudPluginUsernameKey + "\n" +
                    "nucleus password: " + cloudPluginPasswordKey + "\n" +
                    "user running the pipeline: " + cloudPluginAssumedUserIdKey);
        }

        // Both the connect and read timeouts are set to 60000, and full request logging is
        // enabled.
        NucleusClientConfig clientConfig = new NucleusClientConfig(nucleusBaseUrl)
                .connectTimeout(60000)
                .readTimeout(60000)
                .logging(NucleusClientConfig.LoggingType.FULL);
        NucleusClient client;
        try {
            client = new NucleusClient(clientConfig);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Unable to instantiate the NucleusClient, most likely a bad URI", e);
        }

        // The Runnable defers the login; the AuthenticatedApiManager holds it alongside the
        // client.
        Runnable loginCall = () -> login(client, nucleusServiceUsername, nucleusServicePassword, nucleusAssumedUserId);

        AuthenticatedApiManager authenticatedApiManager = new AuthenticatedApiManager(loginCall, client);

        // Makes the manager and configuration available to headless code through
        // CloudApiUtilities; it must run before HeadlessCloudRootService does any work.
        CloudApiUtilities.initialize(authenticatedApiManager, configuration);

        return new GeneiousService[] {
                new HeadlessCloudRootService()
        };
    }

    private void login(NucleusClient client, String username, String password, String nucleusAssumedUser) {
        try {
            client.login(username, password, nucleusAssumedUser);
        } catch (ApiException e) {
            // A Runnable cannot throw checked exceptions, so the ApiException is wrapped in an
            // unchecked RuntimeException that carries the original cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return "Cloud Connector";
    }

    @Override
    public String getDescription() {
        return "Connects Geneious Prime users to their Geneious Account.";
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
        // Reads Implementation-Version from the JAR manifest; it is null when the classes are
        // loaded without such a manifest, and then the fixed fallback string is returned.
        String version = GeneiousCloudPlugin.class.getPackage().getImplementationVersion();
        return version != null ? version : "666.666.666";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // the logout operation is only offered once the user has logged in before
        if (!hasLoggedInBefore) {
            return new DocumentOperation[] {
                    new GeneiousCloudLoginDocumentOperation(provider)
            };
        } else {
            return new DocumentOperation[] {
                    new GeneiousCloudLoginDocumentOperation(provider),
                    new GeneiousCloudLogoutDocumentOperation(provider)
            };
        }
    }

    @Override
    public GeneiousService[] getServices() {
        // Three outcomes: pipeline mode gives the headless root service only; GUI mode without a
        // Biologics login gives just cloudService; GUI mode with a Biologics login gives
        // cloudService plus a GuiCloudRootService.
        boolean isPipelineMode = configuration.isPipelineMode();

        if (isPipelineMode) {
            return getPipelineModeServices();
        } else {

            if (!hasLoggedInAsBiologicsUser) {
                return new GeneiousService[] {
                        cloudService
                };
            }
        }
        // Reached only in GUI mode when hasLoggedInAsBiologicsUser is true.
        GuiCloudRootService cloudRootService = new GuiCloudRootService(cloudService);
        return new GeneiousService[] {
                cloudService,
                cloudRootService
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(GeneiousCloudSummaryDocument.class, 1, Integer.MAX_VALUE)
                        };
                    }

                    @Override
                    public String getHelp() {
                        return "This viewer shows the summary of a document hosted on Geneious Biologics";
                    }

                    @Override
                    public String getDescription() {
                        return "This viewer shows the summary of a document hosted on Geneious Biologics";
                    }

                    @Override
                    public String getName() {
                        return "Download";
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
                        // Passes the cloudService field as it is when the viewer is created, which
                        // is null in pipeline mode.
                        return new GeneiousCloudSummaryDocumentViewer(annotatedPluginDocuments, cloudService);
                    }
                }
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                GeneiousCloudSummaryDocument.CLOUD_SUMMARY_TYPE
        };
    }

    @Override
    public void reinitializePlugin() {
        // Only notifies plugin-changed listeners; it does not call initialize or reset any fields
        // here.
        firePluginChangedListeners();
    }

    /**
     * Defers access to the service so that operations can be built before initialize has assigned
     * it.
     */
    public interface CloudServiceProvider {
        GeneiousCloudService getCloudService();
    }
}
