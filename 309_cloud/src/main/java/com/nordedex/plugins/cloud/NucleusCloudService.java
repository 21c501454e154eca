/*
 * The top-level Cloud node in the service tree. initialize builds the client chain, in which the
 * connection is wrapped by validating, throttling and retrying layers. It then registers
 * listeners, restores any earlier session and records a status that getPanel uses to choose what
 * to display. When the client reports LOGGED_IN, startWorkspace runs asynchronously, creates a
 * CloudWorkspaceManager and adds its service as a child. When it reports LOGGING_OUT, the
 * workspace is dropped and every child is removed. License state that arrives before a workspace
 * exists is held and applied once the workspace starts. The user details refresher adds or removes
 * the administration child according to the user's permissions.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.bootstrap.CloudSessionController;
import com.nordedex.plugins.cloud.bootstrap.ProfileDocumentBuilder;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.CloudLicenseState;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.RetryingAndCircuitBreakerWrapper;
import com.nordedex.plugins.cloud.client.ThrottlingClient;
import com.nordedex.plugins.cloud.client.ValidatingClient;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.login.AutoLoginListener;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.ui.CloudServicePanel;
import com.nordedex.plugins.cloud.ui.LoginOptions;
import com.nordedex.plugins.cloud.ui.usermanagement.CloudAdministrationService;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import jebl.util.ProgressListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.virion.jam.util.SimpleListener;

public final class NucleusCloudService extends GeneiousServiceWithPanel {
    /**
     * Starts as INITIALISING, so a panel requested before initialize finishes shows a waiting
     * message. Only initialize changes it.
     */
    private enum SERVICE_STATUS {
        INITIALISING, INITIALISED, CRASHED
    }

    public static final Icons icons = IconUtilities.getIconsFromPrefix("cloud");

    public static final String ADMIN_TAB = "  1-Administration";
    public static final String WORKSPACE_TAB = "  2-Workspace";
    public static final String DEBUG_TAB = "  3-Debug";
    public static final String POLLING_TAB = "  4-Polling";

    /**
     * Read only when a workspace is constructed, so a change affects later logins, not the current
     * workspace.
     */
    public static boolean showDialogs = true;

    /**
     * Non-null only between a successful startWorkspace and the next LOGGING_OUT. Several methods
     * treat null as not logged in.
     */
    @Nullable private CloudWorkspaceManager workspace;

    /**
     * connection is the innermost object in the chain and client is the outermost wrapper. Calls
     * that need connection-only methods use connection, and the rest go through client.
     */
    private NucleusCloudConnection connection;
    private CloudService client;
    private ClientStateListener clientListener;
    private SimpleListener userDetailsListener;
    private ClientStateListener licenseListener;
    private SimpleListener licenseChangeListener;
    /**
     * Shared with the connection and every workspace; its cloudService session controller records
     * the setup spans and feeds the developer profile.
     */
    public final CloudBootstrap profiler = new CloudBootstrap();
    private SERVICE_STATUS status = SERVICE_STATUS.INITIALISING;

    NucleusCloudService() {
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        // Runs only when logged in with a workspace. Auth options are reloaded from preferences
        // before client.connect and written back after it.
        if (workspace != null && connection != null && connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
            NucleusClientBuilder.AuthOptions options = new NucleusClientBuilder.AuthOptions();
            options.restorePreferences();
            client.connect();
            options.savePreferences();
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);

        final NucleusClientConfig.LoggingType type;
        // The debug preference takes priority and gives full logging, tests get brief logging, and
        // otherwise null is passed.
        if (CloudPreferences.isNjrcDebugLoggingEnabled()) {
            type = NucleusClientConfig.LoggingType.FULL;
        } else if (TestGeneious.isRunningTest()) {
            type = NucleusClientConfig.LoggingType.BRIEF;
        } else {
            type = null;
        }

        // Set to default value if no default user agent is set.
        String userAgent = CloudPreferences.getUserAgentVersion();
        // An empty or whitespace-only preference falls back to the plugin version.
        if (userAgent.isBlank()) {
            userAgent = CloudPlugin.version;
        }

        try {
            URL cloudManifestUrlLocation = PrivateApiUtilities.getCloudManifestUrlLocation();
            final var hindrances = new ClientHindrances();
            // Each assignment wraps the previous client, so calls pass through retrying, then
            // throttling, then validating, and finally reach the connection. The same hindrances
            // object is shared with the client listener.
            client = connection = new NucleusCloudConnection(hindrances, type, userAgent, profiler, cloudManifestUrlLocation);
            client = new ValidatingClient(client);
            client = new ThrottlingClient(client);
            client = new RetryingAndCircuitBreakerWrapper(client);
            clientListener = createClientListener(hindrances);
            // The listener is registered on the outermost wrapper, so it receives state changes as
            // that wrapper reports them.
            client.addListener(clientListener);
            userDetailsListener = createUserDetailsRefresher();
            connection.addChangeListener(userDetailsListener);
            // Under tests neither the session restore nor the license auto-login listener is set
            // up.
            if (!TestGeneious.isRunningTest()) {
                try {
                    connection.restoreSession();
                } catch (UnsupportedClientException ex) {
                    // An unsupported client only shows a dialog; initialization still continues
                    // and ends as INITIALISED.
                    LoginOptions.showUnsupportedDialog();
                }
            }
            if (!TestGeneious.isRunningTest()) {
                // Storing the listener in a field keeps this service holding a reference to it
                // after registration.
                licenseChangeListener = new AutoLoginListener(connection);
                License.addWeakLicenseTypeChangeListener(licenseChangeListener);
            }
            status = SERVICE_STATUS.INITIALISED;
        } catch (MalformedManifestException ex) {
            // A malformed manifest marks the service CRASHED without logging. Other exceptions are
            // logged first, at info when headless and at severe otherwise.
            status = SERVICE_STATUS.CRASHED;
        } catch (Exception ex) {
            if (Geneious.isHeadless()) {
                Logs.info("Failed to initialize cloud workspace: %s", StringUtilities.formatStackTrace(ex));
            } else {
                Logs.severe("Fatal exception occurred during NucleusCloudService initialization: %s", StringUtilities.formatStackTrace(ex));
            }
            status = SERVICE_STATUS.CRASHED;
        }
    }

    private ClientStateListener createClientListener(ClientHindrances hindrances) {
        return new ClientStateListener() {

            /**
             * License state received before the workspace was created, applied once it starts.
             */
            CloudLicenseState licenseState = null;

            @Override
            public void onConnectionStateChanged(ConnectionLoginState newState) {
                if (newState == ConnectionLoginState.LOGGED_IN) {
                    // Workspace setup runs off the notifying thread. It receives whatever license
                    // state was held, which may be null.
                    CloudThreadUtilities.runAsync(() -> startWorkspace(licenseState, hindrances));
                } else if (newState == ConnectionLoginState.LOGGING_OUT) {
                    // Drops the workspace and the held license state, so the next login starts
                    // afresh. Every child service is removed from the tree even when no workspace
                    // existed.
                    if (workspace != null) {
                        workspace.start();
                        workspace = null;
                        licenseState = null;
                    }
                    for (GeneiousService child : getChildServices()) {
                        getGeneiousServiceListener().childServiceRemoved(child);
                    }
                }
            }

            @Override
            public void onLicenseChanged(CloudLicenseState licenseState) {
                // Held only while no workspace exists. After startWorkspace, the separate
                // licenseListener handles changes.
                if (workspace == null) {
                    this.licenseState = licenseState;
                }
            }
        };
    }

    private void onLicenseStateChanged(CloudLicenseState licenseState) {
        if (workspace == null) return;
        // Only INACTIVE counts as no access. Icons are refreshed, and the no-access dialog is
        // shown, only when setFullSyncRunning returns true.
        boolean noAccess = licenseState == CloudLicenseState.INACTIVE;
        if (workspace.setFullSyncRunning(noAccess)) {
            workspace.getService().notifyIconsChanged();
            if (noAccess) {
                // The dialog is shown asynchronously, so the listener that reported the change is
                // not held up by it.
                CloudThreadUtilities.runAsync(() ->
                    Dialogs.showMessageDialog(
                            "<html><strong>You do not have a valid license type for " + CloudPlugin.getProductName() + "</strong>" +
                            "<br/>" +
                            "<p>To continue using your data you can either export it or move it to your local folder. Please " +
                            "<a href=\"" + "https://support.vendor.example/hc/en-us/requests/new?ticket_form_id=360001541672" + "\"" + ">contact us" +
                            " </a>" +
                            "if you have questions about your license.</p></html>", "You no longer have access to " + CloudPlugin.getProductName(),
                            null, Dialogs.DialogIcon.INFORMATION)
                );
            }
        }
    }

    private void startWorkspace(CloudLicenseState licenseState, ClientHindrances hindrances) {
        var sessionController = profiler.cloudService;
        // This span wraps the whole workspace setup and is ended after the child service has
        // processed its children.
        final var span = sessionController.createSpan("setupTheOnlyWorkspaceForMvp", "init");
        sessionController.begin(span);
        final UUID rootFolderId;
        final UUID tempFolderId;
        try {
            // The root folder comes through the full wrapper chain, while the temp folder id is
            // read directly from the connection.
            rootFolderId = client.createFolder(ProgressListener.EMPTY);
            tempFolderId = connection.getTempFolderId();
        } catch (BackendServerDownException ex) {
            Dialogs.showMessageDialog(ex.getMessage());
            return;
        } catch (ClientException ex) {
            Logs.severe("Failed to initialize " + CloudPlugin.getProductName() + "\n" + StringUtilities.formatStackTrace(ex));
            Dialogs.showMessageDialog("Failed to initialize " + CloudPlugin.getProductName() + "\n" + ex.getMessage());
            return;
        }
        span.addAttribute("rootFolderId", rootFolderId.toString());
        // The local copy keeps referring to this workspace for the child service even if a logout
        // clears the field meanwhile.
        CloudWorkspaceManager createdWorkspace = workspace = new CloudWorkspaceManager(
                client, rootFolderId, profiler, tempFolderId, showDialogs
        );
        // The workspace is now non-null, so the refresher no longer returns early and can load the
        // user profile and the admin child.
        userDetailsListener.objectChanged();
        if (licenseState != null) {
            // Applies any license state the client listener held before the workspace existed.
            onLicenseStateChanged(licenseState);
        }
        // Handles license changes from now on and ignores null states.
        licenseListener = new ClientStateListener() {
            @Override
            public void onLicenseChanged(CloudLicenseState licenseState) {
                if (licenseState != null) onLicenseStateChanged(licenseState);
            }
        };
        client.addListener(licenseListener);
        var childService = createdWorkspace.getService();
        getGeneiousServiceListener().childServiceAdded(childService);
        // Waiting here makes the span cover the child service's processing as well as the setup.
        childService.waitForChildrenToProcess();
        sessionController.end(span);
    }

    @Override
    public String getUniqueID() {
        return "CloudDocuments";
    }

    @Override
    public String getName() {
        return "Cloud";
    }

    @Override
    public String getNameForSorting() {
        // The leading space and AAA prefix make the key sort ahead of ordinary names in a plain
        // string ordering.
        return " AAA" + getName();
    }

    @Override
    public String getServiceTreeLabel(boolean isNameForDisplay, boolean showAdditionalInformation) {
        return "Cloud";
    }

    @Override
    public String getDescription() {
        return "Store your documents in " + CloudPlugin.getProductName() + " instead of on your hard drive";
    }

    @Override
    public String getHelp() {
        return "A folder in " + CloudPlugin.getProductName() + " stores your documents securely on a server hosted by " + Geneious.getName() + "."
                + "<br><br>"
                + "For more information on " + CloudPlugin.getProductName() + ", please refer to the <a href=\"https://support.vendor.example/hc/en-us/articles/10894316694676-How-to-start-using-Cloud\">online help</a>.";
    }

    @Override
    public Icons getIcons() {
        return icons;
    }

    @Override
    public JPanel getPanel() {
        GPanel mainPanel = new GPanel(new MigLayout(new LC()));
        switch (status) {
            case INITIALISED:
                // The panel gets a supplier rather than the current workspace, so it reads the
                // workspace each time it needs it.
                final CloudServicePanel cloudServicePanel = new CloudServicePanel(connection, mainPanel, this::getLoadedWorkspace);
                GPanel panelForScroll = new GPanel(new GridBagLayout());
                panelForScroll.add(cloudServicePanel, new GridBagConstraints());
                mainPanel.add(new GScrollPane(panelForScroll), new CC().width("100%").height("100%"));
                break;
            case CRASHED:
                mainPanel.add(new JLabel("Geneious Cloud has experienced an unrecoverable error. Please try again by relaunching Prime, or contact support for assistance"), "wrap");
                try {
                    // A crashed service also shows the configured manifest location when it
                    // resolves. If the URL is malformed, the exception message is shown instead.
                    URL cloudManifestUrlLocation = PrivateApiUtilities.getCloudManifestUrlLocation();
                    if(cloudManifestUrlLocation != null) {
                        mainPanel.add(new JLabel("Cloud workspace is configured in : " + cloudManifestUrlLocation));
                    }
                } catch (MalformedURLException ex) {
                    mainPanel.add(new JLabel(ex.getMessage()));
                }
                break;
            default:
                mainPanel.add(new JLabel("Initialising, please wait..."));
        }
        return mainPanel;
    }

    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // client is null until initialize has built the chain, so no actions are offered before
        // then.
        if (client == null) {
            return Collections.emptyList();
        }
        List<GeneiousAction> actions = new ArrayList<>();
        // Captured when the list is built, so the label and the behavior stay fixed, Logout or
        // Login, until the actions are requested again.
        final boolean hasLoadedWorkspace = workspace != null;
        var action = new GeneiousAction(hasLoadedWorkspace ? "Logout" : "Login") {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (hasLoadedWorkspace) {
                    // Logout runs asynchronously and reads the workspace field when it runs.
                    CloudThreadUtilities.runAsync(() -> workspace.logout());
                } else {
                    LoginOptions.show(connection);
                }
            }
        };
        action.setInPopupMenu(true);
        actions.add(action);

        if (CloudPreferences.isDeveloperMode()) {
            var dumpTaskLogsAction = new GeneiousAction("Profile (Dev only)") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (getLoadedWorkspace().isEmpty()) {
                        Dialogs.showMessageDialog("You must be signed in to profile Geneious Cloud");
                        return;
                    }
                    CloudSessionController sessionController = profiler.cloudService;
                    // If the session has run for more than two minutes, the user must confirm
                    // first; answering no cancels the profile.
                    if (sessionController.getDuration().compareTo(Duration.ofMinutes(2)) > 0 && !Dialogs.showYesNoDialog(
                            "Generating this profile may take some time, do you wish to continue?",
                            "Large Profile",
                            null, Dialogs.DialogIcon.QUESTION
                    )) {
                        return;
                    }
                    // The profile document is built on a background thread and opened in done. A
                    // failure comes out of get and is rethrown as a RuntimeException.
                    new SwingWorker<AnnotatedPluginDocument, Void>() {

                        @Override
                        protected AnnotatedPluginDocument doInBackground() throws Exception {
                            return buildProfileDocument();
                        }

                        protected AnnotatedPluginDocument buildProfileDocument() {
                            return new ProfileDocumentBuilder()
                                    .build(sessionController);
                        }

                        @Override
                        protected void done() {
                            try {
                                DocumentUtilities.openDocumentsInNewWindow(List.of(get()));
                            } catch (InterruptedException | ExecutionException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }.execute();
                }
            };
            dumpTaskLogsAction.setInPopupMenu(true);
            actions.add(dumpTaskLogsAction);
        }
        return actions;
    }

    private SimpleListener createUserDetailsRefresher() {
        // Does nothing without a workspace. It re-fetches the user profile and stops after a
        // dialog if that fails. It then adds an administration child when the user has
        // LIST_ORG_USERS and none exists, or removes the existing one when the permission is
        // missing.
        Runnable listener = () -> {
            if (workspace == null) return;
            try {
                connection.getUserProfile();
            } catch (BackendServerDownException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to get user details</b><br><br>" + ex.getMessage() + "</html>", "Failed to get user details");
                return;
            } catch (ClientException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to get user details</b><br><br>Please contact support if this issue persists</html>", "Failed to get user details");
                return;
            }
            GeneiousService admin = null;
            // Only the first administration child found is tracked; this method adds one only when
            // none is present.
            for (GeneiousService child : getChildServices()) {
                if (child instanceof CloudAdministrationService) {
                    admin = child;
                    break;
                }
            }

            if (connection.hasPermission(ApiPermissions.LIST_ORG_USERS)) {
                if (admin == null) {
                    getGeneiousServiceListener().childServiceAdded(new CloudAdministrationService(client));
                }
            } else {
                if (admin != null) {
                    getGeneiousServiceListener().childServiceRemoved(admin);
                }
            }
        };
        // Callers such as connection change notifications and startWorkspace return at once, while
        // the network call runs asynchronously.
        return () -> {
            CloudThreadUtilities.runAsync(listener);
        };
    }

    NucleusCloudConnection getConnection() {
        return connection;
    }

    Optional<CloudWorkspaceManager> getLoadedWorkspace() {
        // Empty when not logged in, because the field is null outside a live workspace.
        return Optional.ofNullable(workspace);
    }
}
