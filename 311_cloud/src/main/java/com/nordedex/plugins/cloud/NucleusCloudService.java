/*
 * Provides the Cloud entry in the service tree. initialize builds a connection to the
 * admin-configured endpoint and wraps it in logging, progress and retry/circuit-breaker clients.
 * It then registers listeners and, outside tests, tries an automatic login. On LOGGED_IN,
 * setupWorkspace logs in for the root folder, creates the CloudWorkspace and adds its child
 * services. On LOGGING_OUT, the workspace is disposed and every child service is removed. A
 * license state that arrives before the workspace exists is held and applied once setup finishes,
 * and status decides what getPanel shows.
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
import com.nordedex.plugins.cloud.telemetry.CloudContext;
import com.nordedex.plugins.cloud.telemetry.ProfileDocumentBuilder;
import com.nordedex.plugins.cloud.telemetry.ProfileRecorder;
import com.nordedex.plugins.cloud.telemetry.ProfileSession;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.CloudLicenseState;
import com.nordedex.plugins.cloud.client.ConnectionLoginListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.LoggingCloudClient;
import com.nordedex.plugins.cloud.client.ProgressReportingCloudClient;
import com.nordedex.plugins.cloud.client.RetryingAndCircuitBreakerWrapper;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.login.IsulAutoLogin;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.primitives.CloudUserDetails;
import com.nordedex.plugins.cloud.ui.CloudServicePanel;
import com.nordedex.plugins.cloud.ui.LoginOptions;
import com.nordedex.plugins.cloud.ui.usermanagement.CloudAdministrationService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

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

/**
 * Cloud service for Nucleus backend.
 */
public final class NucleusCloudService extends GeneiousServiceWithPanel
{
    /**
     * Returned by getUniqueID.
     */
    public static final String UNIQUE_ID = "CloudDocuments";

    /**
     * Starts as INITIALISING, is set by initialize, and is read only by getPanel to choose the
     * panel content.
     */
    private enum SERVICE_STATUS {
        INITIALISING,
        INITIALISED,
        CRASHED
    };
    public static final Icons ICONS = IconUtilities.getIconsFromPrefix("cloud");

    /**
     * Spaces and digits sort ahead of letters, so these names come out as 1 to 4 in string order.
     */
    public static final String MENU_ADMINISTRATION = "  1-Administration";
    public static final String MENU_WORKSPACE = "  2-Workspace";
    public static final String MENU_DEBUG = "  3-Debug";
    public static final String MENU_POLLING = "  4-Polling";

    /**
     * Passed to each CloudWorkspace as it is built in setupWorkspace, so a change only affects
     * workspaces created later.
     */
    public static boolean enableWorkspaceSync = true;

    @Nullable
    private CloudWorkspace workspace;
    private NucleusCloudConnection connection;
    /**
     * cloudClient is the outermost wrapper used for login, listeners and the workspace. connection
     * is the inner connection, used directly for the user id, auto login, user details and debug
     * services.
     */
    private CloudApi cloudClient;
    private ConnectionLoginListener stateListener;
    private SimpleListener workspaceListener;
    private ConnectionLoginListener licenseListener;
    private SimpleListener loginStateListener;

    /**
     * Shared with the connection and every workspace; setupWorkspace and the developer profile
     * action read its recorder.
     */
    public final CloudContext profiler;

    private SERVICE_STATUS status = SERVICE_STATUS.INITIALISING;


    NucleusCloudService() {
        this.profiler = new CloudContext();
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        // Only runs when a workspace exists and the connection reports LOGGED_IN. It restores the
        // saved auth options, reconnects through the wrapped client, then saves the options back.
        if(workspace != null && connection != null && connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
            NucleusClientBuilder.AuthOptions authOptions = new NucleusClientBuilder.AuthOptions();
            authOptions.restorePreferences();
            cloudClient.reconnect();
            authOptions.savePreferences();
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        // Logging is FULL when the debug-logging preference is on, BRIEF in tests, and otherwise
        // null.
        NucleusClientConfig.LoggingType loggerLevel = null;
        if (CloudPreferences.isNjrcDebugLogging()) {
            loggerLevel = NucleusClientConfig.LoggingType.FULL;
        } else if (TestGeneious.isRunningTest()) {
            loggerLevel = NucleusClientConfig.LoggingType.BRIEF;
        }

        String userAgentVersion = CloudPreferences.getUserAgentVersion();
        // A blank configured user-agent version falls back to the plugin version.
        if (userAgentVersion.isBlank()) {
            userAgentVersion = CloudPlugin.version;
        }

        try {
            // A malformed configured URL throws here; the generic catch below logs it and marks
            // the service CRASHED.
            URL targetEndpoint = PrivateApiUtilities.getAdminConfiguredCloudDb();
            ClientHindrances hindrances = new ClientHindrances();
            this.connection = new NucleusCloudConnection(hindrances, loggerLevel, userAgentVersion, profiler, targetEndpoint);
            // Each wrapper is built around the previous client, leaving
            // RetryingAndCircuitBreakerWrapper as the outermost client that the rest of this class
            // calls.
            cloudClient = connection;
            cloudClient = new LoggingCloudClient(cloudClient);
            cloudClient = new ProgressReportingCloudClient(cloudClient);
            cloudClient = new RetryingAndCircuitBreakerWrapper(cloudClient);

            stateListener = createConnectionListener(hindrances);
            // The login/license listener is added to the outer client, while the admin-visibility
            // listener follows user-detail changes on the inner connection.
            cloudClient.addListener(stateListener);
            workspaceListener = createAdminVisibilityListener();
            connection.addUserDetailsListener(workspaceListener);

            // Auto login is skipped in tests. An unsupported client shows a notice but does not
            // stop initialisation from reaching INITIALISED.
            if (!TestGeneious.isRunningTest()) {
                try {
                    connection.tryAutoLogin();
                } catch (UnsupportedClientException e) {
                    LoginOptions.showUnsupportedClientNotice();
                }
            }
            if (!TestGeneious.isRunningTest()) {
                loginStateListener = new IsulAutoLogin(connection);
                License.addWeakLicenseTypeChangeListener(loginStateListener);
            }
            // Reached only if nothing above threw. A MalformedManifestException marks the service
            // crashed without a log entry, while any other exception is logged first.
            status = SERVICE_STATUS.INITIALISED;
        }
        catch (MalformedManifestException ex) {
            status = SERVICE_STATUS.CRASHED;
        }
        catch (Exception ex) {
            Logs.severe("Fatal exception occurred during NucleusCloudService initialisation: %s", StringUtilities.formatStackTrace(ex));
            status = SERVICE_STATUS.CRASHED;
        }
    }

    private ConnectionLoginListener createConnectionListener(ClientHindrances hindrances) {
        return new ConnectionLoginListener() {
            // Belongs to this one listener instance. It holds the latest license state seen while
            // no workspace exists, is read when setupWorkspace runs, and is cleared on logout.
            CloudLicenseState licenseState = null;
            @Override
            public void loginStateChanged(ConnectionLoginState state) {
                if(state == ConnectionLoginState.LOGGED_IN) {
                    // The lambda reads licenseState when it runs on CloudExecutors, not when the
                    // callback fires.
                    CloudExecutors.execute(() -> {
                        setupWorkspace(licenseState, hindrances);
                    });
                }
                else if (state == ConnectionLoginState.LOGGING_OUT)
                {
                    // licenseState is only cleared when a workspace existed; the child services
                    // are removed either way.
                    if (workspace != null) {
                        workspace.dispose();
                        workspace = null;
                        licenseState = null;
                    }
                    // Every child service is reported removed, including the workspace, debug and
                    // admin services added earlier.
                    for (GeneiousService service : getChildServices())
                    {
                        getGeneiousServiceListener().childServiceRemoved(service);
                    }
                }
            }

            @Override
            public void licenseStateChanged(CloudLicenseState newState) {
                // Once a workspace exists, updates are ignored here and handled instead by the
                // licenseListener that setupWorkspace registers.
                if(workspace == null) {
                    //store the state until workspace has been set up
                    licenseState = newState;
                }
            }
        };
    }

    private void onLicenseStateChanged(CloudLicenseState state) {
        if(workspace == null) {
            return;
        }
        // Only INACTIVE asks for the warning; any other state passes false. The refresh and the
        // dialog happen only when setLicenseInactive returns true.
        boolean showWarningMessage = state == CloudLicenseState.INACTIVE;
        if(workspace.setLicenseInactive(showWarningMessage)) {
            workspace.getWorkspaceService().refresh();
            if(showWarningMessage) {
                CloudExecutors.execute(() -> Dialogs.showMessageDialog(
                        "<html><strong>You do not have a valid license type for " + CloudPlugin.getProductName() + "</strong><br/>" +
                                "<p>To continue using your data you can either export it or move it to your local folder. " +
                                "Please <a href=\"https://help.vendor.example/hc/en-us/requests/new?ticket_form_id=360001541672\">contact us </a>" +
                                "if you have questions about your license.</p></html>",
                        "You no longer have access to " + CloudPlugin.getProductName(),
                        null, Dialogs.DialogIcon.INFORMATION));
            }
        }
    }

    /**
     * Logs in to get the root folder, creates and publishes the workspace, applies any license
     * state held from earlier, registers a license listener, then adds and starts loading the
     * workspace service. On a login failure it returns after a dialog, with workspace still null,
     * no child service added and the profile session left unfinished.
     */
    private void setupWorkspace(CloudLicenseState info, ClientHindrances hindrances) {
        ProfileRecorder rec = this.profiler.recorder;
        ProfileSession setupWorkspaceDetail = rec.createSession("setupTheOnlyWorkspaceForMvp", "init");
        rec.start(setupWorkspaceDetail);
        UUID rootFolderId = null;
        UUID userUuid;
        try {
            // login returns the root folder id, and the user id is read only after it succeeds.
            rootFolderId = cloudClient.login(ProgressListener.EMPTY);
            userUuid = connection.getUserId();
        } catch (BackendServerDownException ex) {
            Dialogs.showMessageDialog(ex.getMessage());
            return;
        }
        catch (ClientException ex)
        {
            Logs.severe("Failed to initialize " + CloudPlugin.getProductName() + "\n" + StringUtilities.formatStackTrace(ex));
            Dialogs.showMessageDialog("Failed to initialize " + CloudPlugin.getProductName() + "\n" + ex.getMessage());
            return;
        }

        setupWorkspaceDetail.addDetail("rootFolderId", rootFolderId.toString());

        // The field makes the workspace visible to listeners and actions. The rest of the method
        // uses the local newWorkspace, so it keeps working on this instance even if logout clears
        // the field.
        CloudWorkspace newWorkspace = workspace = new CloudWorkspace(cloudClient, rootFolderId, profiler, userUuid, enableWorkspaceSync);
        // Runs the admin check now that workspace is set; before this point the check returns
        // early.
        workspaceListener.objectChanged();
        // Debug services from the connection and the workspace are only added in developer mode.
        if (CloudPreferences.isDeveloperMode()) {
            connection.createDebugServices(newWorkspace).forEach(getGeneiousServiceListener()::childServiceAdded);
            getGeneiousServiceListener().childServiceAdded(newWorkspace.getDebugService());
        }

        // info is the state captured from the connection listener before setup, applied here so an
        // early license change is not lost.
        if(info != null) {
            //check for license state change that may have happened before workspace was set up
            onLicenseStateChanged(info);
        }
        // A new listener is added on each setup, and it forwards only non-null states.
        this.licenseListener = new ConnectionLoginListener() {
            @Override
            public void licenseStateChanged(CloudLicenseState newState) {
                if(newState != null) {
                    onLicenseStateChanged(newState);
                }
            }
        };
        cloudClient.addListener(licenseListener);

        CloudWorkspaceService service = newWorkspace.getWorkspaceService();
        getGeneiousServiceListener().childServiceAdded(service);

        // Loading starts only after the service has been reported to the service listener.
        service.startLoading();

        rec.finish(setupWorkspaceDetail);
    }

    @Override
    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() { return "Cloud"; }

    @Override
    public String getNameForSorting() {
        // The leading space and AAA put this name ahead of ordinary names in string order.
        return " AAA" + getName();
    }

    public String getServiceTreeLabel(boolean isSelected, boolean showAdditionalInformation) {
        return "Cloud";
    }

    @Override
    public String getDescription() {
        return "Store your documents in " + CloudPlugin.getProductName() + " instead of on your hard drive";
    }

    @Override
    public String getHelp() {
        return "A folder in " + CloudPlugin.getProductName() + " stores your documents securely on a server hosted by " + Geneious.getName() + ".<br><br>" +

                "For more information on " + CloudPlugin.getProductName() + ", please refer to the " +
                "<a href=\"https://help.vendor.example/hc/en-us/articles/10894316694676-How-to-start-using-Geneious-Cloud\">online help</a>.";
    }

    @Override
    public Icons getIcons() {
        return ICONS;
    }

    /**
     * Returns the panel used for user interaction in the 'Services' tab.
     *
     * @return the panel used for user interaction.
     */
    public JPanel getPanel() {
        // A new panel is built on each call, so it reflects the status at that moment.
        GPanel parentPanel = new GPanel(new MigLayout(new LC()));

        switch(status) {
            case INITIALISED:
                // Passing getLoadedWorkspace lets the panel read the current workspace each time,
                // rather than the one present when the panel was built.
                CloudServicePanel servicePanel = new CloudServicePanel(connection, parentPanel, this::getLoadedWorkspace);
                parentPanel.add(new GScrollPane(servicePanel), new CC().width("100%").height("100%"));
                break;
            case CRASHED:
                parentPanel.add(new JLabel("Geneious Cloud has experienced an unrecoverable error. Please try again by relaunching Prime, or contact support for assistance"), "wrap");
                try {
                    // Re-reads the configured endpoint to show where the cloud is set up; a
                    // malformed URL shows its error message instead.
                    URL microCloudUrl = PrivateApiUtilities.getAdminConfiguredCloudDb();
                    if(microCloudUrl != null){
                        parentPanel.add(new JLabel("Cloud workspace is configured in : " + microCloudUrl));
                    }
                } catch (MalformedURLException e) {
                    parentPanel.add(new JLabel(e.getMessage()));
                }
                break;
            case INITIALISING:
            default:
                parentPanel.add(new JLabel("Initialising, please wait..."));
        }
        return parentPanel;
    }

    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // With no client, for example when initialize failed before building it, no actions are
        // offered.
        if(cloudClient == null) {
            return Collections.emptyList();
        }

        List<GeneiousAction> actions = new ArrayList<>();

        // Captured when the actions are built, so the action's label and what it does stay fixed
        // for this action instance.
        final boolean hasLoadedWorkspace = workspace != null;
        String actionName = hasLoadedWorkspace ? "Logout" : "Login";
        GeneiousAction loginLogoutAction = new GeneiousAction(actionName){
            @Override
            public void actionPerformed(ActionEvent e) {
                if(hasLoadedWorkspace) {
                    CloudExecutors.execute(() -> workspace.logout());
                }
                else {
                    LoginOptions.showLogin(connection);
                }
            }
        };
        loginLogoutAction.setInPopupMenu(true);
        actions.add(loginLogoutAction);
        if (CloudPreferences.isDeveloperMode()) {
            GeneiousAction exportProfileAction = new GeneiousAction("Profile (Dev only)") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(getLoadedWorkspace().isEmpty()) {
                        Dialogs.showMessageDialog("You must be signed in to profile Geneious Cloud");
                        return;
                    }
                    ProfileRecorder recorder = profiler.recorder;
                    // A recording longer than two minutes asks first, and answering no cancels the
                    // export.
                    if (recorder.getTotalDuration().compareTo(Duration.ofMinutes(2)) > 0) {
                        boolean cancelling = !Dialogs.showYesNoDialog("Generating this profile may take some time, do you wish to continue?", "Large Profile", null, Dialogs.DialogIcon.QUESTION);
                        if (cancelling) {
                            return;
                        }
                    }
                    // The profile document is built in doInBackground, off the event thread. done
                    // opens it in a new window and rethrows any failure as a RuntimeException.
                    new SwingWorker() {
                        protected AnnotatedPluginDocument buildProfile() {
                            return new ProfileDocumentBuilder().build(recorder);
                        }
                        @Override
                        protected void done() {
                            try {
                                DocumentUtilities.openDocumentsInNewWindow(List.of((AnnotatedPluginDocument) get()));
                            } catch (InterruptedException | ExecutionException ex) {
                                throw new RuntimeException(ex);
                            }
                        }

                        @java.lang.Override
                        protected Object doInBackground() throws Exception {
                            return buildProfile();
                        }
                    }.execute();
                }
            };
            exportProfileAction.setInPopupMenu(true);
            actions.add(exportProfileAction);
        }
        return actions;
    }

    /**
     * Returns a listener that schedules the check on CloudExecutors. The check fetches user
     * details, adds a CloudAdministrationService for an admin who has none, and removes it for a
     * non-admin. A failed fetch shows a dialog and leaves the child services unchanged.
     */
    private SimpleListener createAdminVisibilityListener() {
        Runnable adminVisibility = () -> {
            if(workspace == null) {
                return;
            }
            CloudUserDetails cloudUserDetails = null;
            try {
                cloudUserDetails = connection.getUserDetails();
            } catch (BackendServerDownException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to get user details</b><br><br>" + ex.getMessage() + "</html>", "Failed to get user details");
                return;
            } catch (ClientException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to get user details</b><br><br>Please contact support if this issue persists</html>", "Failed to get user details");
                return;
            }

            GeneiousService adminService = null;
            // Looks for an existing admin service first, so repeated notifications never add a
            // second one.
            for (GeneiousService service : getChildServices()) {
                if(service instanceof CloudAdministrationService) {
                    adminService = service;
                    break;
                }
            }
            if (cloudUserDetails.isAdmin) {
                if(adminService == null) {
                    getGeneiousServiceListener().childServiceAdded(new CloudAdministrationService(workspace));
                }
            } else {
                if(adminService != null) {
                    getGeneiousServiceListener().childServiceRemoved(adminService);
                }
            }
        };
        return () -> CloudExecutors.execute(adminVisibility);
    }

    NucleusCloudConnection getConnection() {
        return connection;
    }

    Optional<CloudWorkspace> getLoadedWorkspace() {
        return Optional.ofNullable(this.workspace);
    }
}
