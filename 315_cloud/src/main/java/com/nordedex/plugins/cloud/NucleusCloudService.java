/*
 * The cloud node in the Geneious service tree. initialize builds the connection, wraps it in
 * delegate, adapter and retry/circuit-breaker layers, attaches read-only and login-state
 * listeners, and outside tests restores a saved session and watches license changes; the outcome
 * is kept in serviceStatus, which getPanel uses to pick what to show. startChildServices creates
 * the CloudWorkspace from the root folder and announces its root service plus, when permitted, an
 * administration service; stopChildServices drops the workspace and removes every child service.
 * The readOnly flag follows the client and is pushed into the workspace whenever one exists.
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
import com.nordedex.plugins.cloud.client.CloudClientAdapter;
import com.nordedex.plugins.cloud.client.CloudClientDelegate;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionStateListener;
import com.nordedex.plugins.cloud.client.RetryingAndCircuitBreakerWrapper;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.login.AutoLoginListener;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.migrationTool.CloudMigrationActions;
import com.nordedex.plugins.cloud.signposting.AnnotationDocumentBuilder;
import com.nordedex.plugins.cloud.signposting.EventRecorder;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;
import com.nordedex.plugins.cloud.signposting.TimedEvent;
import com.nordedex.plugins.cloud.ui.CloudServicePanel;
import com.nordedex.plugins.cloud.ui.LoginOptions;
import com.nordedex.plugins.cloud.ui.usermanagement.CloudAdministrationService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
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
     * Stays INITIALIZING until initialize finishes, then becomes INITIALIZED or CRASHED; nothing
     * here moves it back.
     */
    private enum SERVICE_STATUS {
        INITIALIZING,
        INITIALIZED,
        CRASHED
    }
    
    /**
     * Shared with CloudPlugin, which uses it for the Biologics menu entry.
     */
    public static final Icons cloudIcons = IconUtilities.getIconsFromPrefix("cloud");

    public static final String ADMINISTRATION_TAB_LABEL = "  1-Administration";
    public static final String WORKSPACE_TAB_LABEL = "  2-Workspace";
    public static final String DEBUG_TAB_LABEL = "  3-Debug";
    public static final String POLLING_TAB_LABEL = "  4-Polling";

    /**
     * Read only when a CloudWorkspace is constructed, so changing it affects only workspaces
     * created later.
     */
    public static boolean enableSync = true;
    
    /**
     * Null until setupWorkspace succeeds, and again after stopChildServices.
     */
    @Nullable
    private CloudWorkspace workspace;
    private NucleusCloudConnection connection;
    /**
     * Outermost wrapper around connection; operations specific to NucleusCloudConnection go to
     * connection directly.
     */
    private CloudWorkspaceClient cloudClient;
    private ConnectionStateListener clientListener;
    private ConnectionStateListener loginStateListener;
    private SimpleListener licenseListener;
    /**
     * Kept even while workspace is null, so setupWorkspace can reapply it once a workspace exists.
     */
    private boolean readOnly;
    public final SignpostingSetup signposting;
    private SERVICE_STATUS serviceStatus = SERVICE_STATUS.INITIALIZING;

    private CloudMigrationActions statusTracker = new CloudMigrationActions();

    NucleusCloudService() {
        signposting = new SignpostingSetup();
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        // Auto-reconnect is turned off only when a workspace exists and the connection is logged
        // in.
        if (workspace != null && connection != null && connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
            cloudClient.setAutoReconnect(false);
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);

        // Initialization
        // Get the manifest
        // Set up the connection
        // Set up the client
        // Decorate with adapters
        // Attach listeners

        NucleusClientConfig.LoggingType type = null;
        // Logging type stays null outside tests; under tests the client uses BRIEF logging.
        if (TestGeneious.isRunningTest()) {
            type = NucleusClientConfig.LoggingType.BRIEF;
        }

        try {
            URL cloudManifestUrlLocation = PrivateApiUtilities.getCloudManifestUrlLocation();
            ClientHindrances hindrances = new ClientHindrances();
            connection = new NucleusCloudConnection(hindrances, type, signposting, cloudManifestUrlLocation, this);
            // Layering order: connection is innermost, then the delegate and the adapter; the
            // retry/circuit-breaker wrapper is outermost, so calls through cloudClient pass
            // through it first.
            cloudClient = connection;

            cloudClient = new CloudClientDelegate(cloudClient);

            cloudClient = new CloudClientAdapter(cloudClient);

            cloudClient = new RetryingAndCircuitBreakerWrapper(cloudClient);

            clientListener = new ConnectionStateListener() {
                @Override
                public void onReadOnlyStateChanged(boolean value) {
                    // Comparing with the stored flag means only real changes reach
                    // onReadOnlyChanged.
                    if (readOnly != value) {
                        NucleusCloudService.this.onReadOnlyChanged(value);
                    }
                }
            };
            cloudClient.addConnectionListener(clientListener);
            // The status tracker gets the fully wrapped client, not the bare connection.
            attachClient(cloudClient);

            if (!TestGeneious.isRunningTest()) {
                try {
                    // Skipped under tests; an unsupported client is handed to LoginOptions and
                    // does not stop initialization.
                    connection.restoreSession();
                } catch (UnsupportedClientException e) {
                    LoginOptions.handleUnsupportedClient();
                }
            }


            if (!TestGeneious.isRunningTest()) {
                // Held in a field, so this service keeps the listener referenced for its own
                // lifetime.
                licenseListener = new AutoLoginListener(connection);
                License.addWeakLicenseTypeChangeListener(licenseListener);
            }
            
            // Set only if every step above completed without an exception.
            serviceStatus = SERVICE_STATUS.INITIALIZED;
        } catch (MalformedManifestException me) {
            // A malformed manifest marks the service crashed without logging; other failures are
            // logged at info level when headless, severe otherwise.
            serviceStatus = SERVICE_STATUS.CRASHED;
        } catch (Exception e) {
            if(Geneious.isHeadless()) {
                Logs.info("Failed to initialize cloud workspace: %s", StringUtilities.formatStackTrace(e));
            }
            else {
                Logs.severe("Fatal exception occurred during NucleusCloudService initialization: %s", StringUtilities.formatStackTrace(e));
            }
            serviceStatus = SERVICE_STATUS.CRASHED;
        }
    }

    /**
     * Gives the tracker the client, forwards later login changes to it, then pushes the current
     * state right away so it does not wait for the first change.
     */
    private void attachClient(final CloudWorkspaceClient client) {
        statusTracker.setClient(client);
        loginStateListener = new ConnectionStateListener() {
            @Override
            public void onLoginStateChanged(ConnectionLoginState state) {
                statusTracker.onLoginStateChanged(state);
            }
        };
        client.addConnectionListener(loginStateListener);
        statusTracker.onLoginStateChanged(client.getLoginState());
    }
    
    private void onReadOnlyChanged(boolean readOnly) {
        // Stored before the null check, so a change arriving with no workspace is remembered for
        // setupWorkspace.
        this.readOnly = readOnly;
        if (workspace == null) {
            return;
        }
        // A true result from setSyncing means the workspace state actually changed; only then are
        // icons refreshed or a dialog shown.
        boolean changed = workspace.setSyncing(readOnly);
        if (changed) {
            // Icons are refreshed only for users lacking VIEW_FOLDER_DETAILS.
            if (!connection.hasPermission(ApiPermissions.VIEW_FOLDER_DETAILS)) {
                workspace.getRootService().fireIconsChanged();
            }
            if (readOnly) {
                // Shown asynchronously, and only when entering read-only mode.
                CloudThreadUtilities.runAsync(() -> {
                    // The developer note is empty in distribution builds.
                    String devNote = PrivateApiUtilities.isRunningFromADistribution() ? "" : "<p><i>Dev Only: This occurs if your subscription is expired, or if your org is a 'Prime' org profile and has no linked subscription.</i></p>";
                    Dialogs.showMessageDialog("<html><strong>" + CloudPlugin.getProductName() + " is in Read-Only mode</strong><br/>" +
                            "<p>This might be due to having an invalid or expired license. To continue using your data you can renew your license, export your data, or move it to a local folder. Please <a href=\"https://help.example/requests/new\">contact us</a> if you have questions about your license.</p> " + devNote + "</html>", CloudPlugin.getProductName() + " Restricted", null,
                            Dialogs.DialogIcon.INFORMATION);
                });
            }
        }
    }

    /**
     * Creates the workspace and assigns it to [workspace]
     *
     */
    private void setupWorkspace() {
        // finishEvent is reached only on the successful path; the early returns leave the event
        // unfinished.
        EventRecorder recorder = signposting.recorder;
        TimedEvent event = recorder.createEvent("setupTheOnlyWorkspaceForMvp", "init");
        recorder.startEvent(event);

        UUID rootFolderId;
        try {
            // The root folder comes through the wrapped client; the temp folder comes from the
            // connection directly.
            rootFolderId = cloudClient.getRootFolderId(ProgressListener.EMPTY);
            UUID tempFolderId = connection.getTempFolderId();
            workspace = new CloudWorkspace(cloudClient, rootFolderId, signposting, tempFolderId, enableSync);
            // Reapplies a read-only state that arrived before the workspace existed, e.g. a true
            // flag stored while workspace was still null.
            if(readOnly) {
                onReadOnlyChanged(readOnly);
            }
        }
        catch(BackendServerDownException e) {
            // A server-down error only shows its message; other client errors are also logged with
            // a stack trace.
            Dialogs.showMessageDialog(e.getMessage());
            return;
        }
        catch (ClientException e) {
            Logs.severe("Failed to initialize "+CloudPlugin.getProductName()+"\n" +  StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog("Failed to initialize " + CloudPlugin.getProductName() + "\n" + e.getMessage());
            return;
        }

        event.putAttribute("rootFolderId", rootFolderId.toString());

        // The workspace is already assigned when this returns, but its root service is not
        // announced.
        if(getParentService() == null) {
            Logs.warning("This NucleusCloudService has no parent, which suggests the Geneious root service may have been shutdown and restarted, and this is an old service. Skipping creation of the workspace, as its unique ID may clash with a more up-to-date workspace service.");
            return;
        }
        CloudWorkspaceService service = workspace.getRootService();
        if(service != null) {
            getGeneiousServiceListener().childServiceAdded(service);
        }
        recorder.finishEvent(event);
    }

    public void startChildServices() {
        // Order matters: updateAdminService returns early while workspace is null.
        setupWorkspace();
        updateAdminService();
    }

    public void stopChildServices() {
        // The field is cleared, and each current child service is then reported removed to the
        // listener.
        if (workspace != null) {
            workspace.start();
            workspace = null;
        }
        for(GeneiousService service : getChildServices()) {
            getGeneiousServiceListener().childServiceRemoved(service);
        }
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
        // Gives " AAACloud"; the leading space and "AAA" make it sort ahead of names that start
        // with letters.
        return " " + "AAA" + getName();
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return "Cloud";
    }

    @Override
    public String getDescription() {
        return "Store your documents in " + CloudPlugin.getProductName() + " instead of on your hard drive";
    }

    @Override
    public String getHelp() {
        return "A folder in " + CloudPlugin.getProductName() + " stores your documents securely on a server hosted by " + Geneious.getName() + "." +
                "<br><br>For more information on " + CloudPlugin.getProductName() + ", please refer" +
                " to the <a href=\"https://help.example/articles/getting-started-with-cloud\">online help</a>.";
    }

    @Override
    public Icons getIcons() {
        return cloudIcons;
    }

    @SuppressWarnings("unused")
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public JPanel getPanel() {
        GPanel panel = new GPanel(new MigLayout(new LC()));
        // Anything other than INITIALIZED or CRASHED falls to the default and shows the waiting
        // message.
        switch (serviceStatus) {
            case INITIALIZED:
                // Receives a supplier rather than the workspace, so the panel reads whatever
                // workspace is current.
                CloudServicePanel servicePanel = new CloudServicePanel(connection, panel, this::getWorkspace);
                GPanel innerPanel = new GPanel(new GridBagLayout());
                // Default GridBag constraints center the service panel inside the scroll pane.
                innerPanel.add(servicePanel, new GridBagConstraints());
                panel.add(new GScrollPane(innerPanel), new CC().width("100%").height("100%"));
                break;
            case CRASHED:
                panel.add(new JLabel("Geneious Cloud has experienced an unrecoverable error. Please try again by relaunching Prime, or contact support for assistance"), "wrap");
                try {
                    // The manifest location is shown only if it resolves; a malformed URL shows
                    // its error message instead.
                    URL cloudManifestUrlLocation = PrivateApiUtilities.getCloudManifestUrlLocation();
                    if(cloudManifestUrlLocation != null) {
                        panel.add(new JLabel("Cloud workspace is configured in : " + cloudManifestUrlLocation));
                    }
                } catch (MalformedURLException e) {
                    panel.add(new JLabel(e.getMessage()));
                }
                break;
            default:
                panel.add(new JLabel("Initialising, please wait..."));
                break;
        }
        return panel;
    }

    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // Copies the superclass actions; nothing is added while cloudClient is null, either before
        // initialize or when it failed before assigning it.
        List<GeneiousAction> list = new ArrayList<>(super.getActionsEnabledWhenServiceSelected());
        if(cloudClient == null) {
            // Not ready for login yet!
            return list;
        }
        // Captured when the list is built, so the label and behaviour reflect the workspace state
        // at that moment.
        final boolean hasLoadedWorkspace = workspace != null;
        String label = hasLoadedWorkspace ? "Logout" : "Login";
        GeneiousAction action = new GeneiousAction(label){
            public void actionPerformed(ActionEvent e) {
                if (hasLoadedWorkspace) {
                    // Logout runs off the calling thread.
                    CloudThreadUtilities.runAsync(() -> {
                        workspace.logout();
                    });
                } else {
                    LoginOptions.showLogin(connection);
                }
            }
        };
        action.setInPopupMenu(true);
        list.add(action);

        // The profiling action is offered only when dev features are enabled.
        if(CloudFeatures.isDevFeaturesEnabled()) {
            GeneiousAction action2 = new GeneiousAction("Profile (Dev only)") {
                @Override
                public void actionPerformed(ActionEvent e) {

                    if(getWorkspace().isEmpty()) {
                        Dialogs.showMessageDialog("You must be signed in to profile Geneious Cloud");
                        return;
                    }

                    EventRecorder recorder = signposting.recorder;
                    // Asks for confirmation only when more than two minutes of events have been
                    // recorded.
                    if(recorder.getElapsed().compareTo(Duration.ofMinutes(2)) > 0) {
                        if(!Dialogs.showYesNoDialog("Generating this profile may take some time, do you wish to continue?", "Large Profile", null, Dialogs.DialogIcon.QUESTION)) {
                            return;
                        }
                    }
                    // Builds the profile document in the background; done runs on the Swing event
                    // thread and opens it, rethrowing any failure as a RuntimeException.
                    new SwingWorker() {

                        protected AnnotatedPluginDocument buildProfile() {
                            return new AnnotationDocumentBuilder().fromRecorder(recorder);
                        }

                        @Override
                        protected void done() {
                            try {
                                DocumentUtilities.openDocumentsInNewWindow(List.of((AnnotatedPluginDocument) get()));
                            } catch (InterruptedException | ExecutionException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        protected Object doInBackground() throws Exception {
                            return buildProfile();
                        }
                    }.execute();
                }
            };
            action2.setInPopupMenu(true);
            list.add(action2);
        }

        return list;
    }

    /**
     * Adds an administration service only if the user may list org users and none exists yet, and
     * removes an existing one when that permission is missing, so repeated calls never duplicate
     * it.
     */
    private void updateAdminService() {
        if(workspace == null) {
            return;
        }
        if(getParentService() == null) {
            Logs.warning("This NucleusCloudService has no parent, which suggests the Geneious root service may have been shutdown and restarted, and this is an old service. Skipping creation of the admin service, as its unique ID may clash with a more up-to-date admin service.");
            return;
        }
        GeneiousService oldAdminService = null;
        // Only the first CloudAdministrationService child found is considered.
        for(GeneiousService service : getChildServices()) {
            if (service instanceof CloudAdministrationService) {
                oldAdminService = service;
                break;
            }
        }
        if(connection.hasPermission(ApiPermissions.LIST_ORG_USERS)) {
            if(oldAdminService == null) {
                getGeneiousServiceListener().childServiceAdded(new CloudAdministrationService(cloudClient));
            }
        }
        else {
            if(oldAdminService != null) {
                getGeneiousServiceListener().childServiceRemoved(oldAdminService);
            }
        }
    }
    
    NucleusCloudConnection getConnection() {
        return connection;
    }

    /**
     * Empty when no workspace is set.
     */
    Optional<CloudWorkspace> getWorkspace() {
        return Optional.ofNullable(workspace);
    }

}
