/*
 * Acts as the top-level cloud service node. On initialize it builds a layered client around a raw
 * connection, logs in, and subscribes to license changes, recording the outcome in a status that
 * chooses what getPanel shows. initializeWorkspace fetches the root folder, creates the workspace
 * and registers its child service. It then adds or removes an administration child service
 * according to the user's permissions. License state updates flow from the client listener into
 * the workspace, and unloadWorkspace closes the workspace and detaches every child service. Login,
 * the temp-folder lookup, permission checks and the panel use the raw connection directly, while
 * other client calls go through the wrapped client.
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
import com.nordedex.plugins.cloud.profiling.CloudRegistry;
import com.nordedex.plugins.cloud.profiling.ProfileDocumentBuilder;
import com.nordedex.plugins.cloud.profiling.ProfileSpan;
import com.nordedex.plugins.cloud.profiling.ProfileTracker;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.CloudClientDecorator;
import com.nordedex.plugins.cloud.client.CloudClientWrapper;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.CloudLicenseState;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.LicenseStateListener;
import com.nordedex.plugins.cloud.client.RetryingAndCircuitBreakerWrapper;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.login.LoginLicenseListener;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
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

    public static final Icons cloudIcons = IconUtilities.getIconsFromPrefix("cloud");
    public static final String adminMenuLabel = "  1-Administration";
    public static final String workspaceMenuLabel = "  2-Workspace";
    public static final String debugMenuLabel = "  3-Debug";
    public static final String pollingMenuLabel = "  4-Polling";

    /**
     * Passed to each new CloudWorkspace; because it is static and mutable, one change affects
     * every later initializeWorkspace call.
     */
    public static boolean autoLoadWorkspace = true;

    @Nullable
    private CloudWorkspace workspace;
    /**
     * The innermost client; cloudClient wraps this same object, so calls made on this field skip
     * the wrapper layers.
     */
    private NucleusCloudConnection connection;
    private CloudClient cloudClient;
    private LicenseStateListener licenseStateListener;
    private SimpleListener licenseChangeListener;
    /**
     * Shared with the connection and with each workspace; its profileTracker records the
     * initialization span and feeds the profiling action.
     */
    public final CloudRegistry cloudStore;


    private enum SERVICE_STATUS {INITIALISING, INITIALISED, CRASHED}
    /**
     * Starts as INITIALISING, so getPanel shows a waiting message until initialize sets
     * INITIALISED or CRASHED.
     */
    private SERVICE_STATUS status = SERVICE_STATUS.INITIALISING;

    NucleusCloudService() {
        cloudStore = new CloudRegistry();
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        // Logs out only when a workspace is loaded and the connection reports LOGGED_IN; the
        // logout goes through the wrapped client.
        if (workspace != null
                && connection != null
                && connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
            cloudClient.logOut(false);
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        // Stays null when neither logging nor a test run applies, and that null is passed to the
        // connection as its logging type.
        NucleusClientConfig.LoggingType type = null;
        if (CloudRuntime.isLoggingEnabled()){
            type = NucleusClientConfig.LoggingType.FULL;
        }else if (TestGeneious.isRunningTest()) {
            type = NucleusClientConfig.LoggingType.BRIEF;
        }
        try {
            URL cloudManifestUrlLocation = PrivateApiUtilities.getCloudManifestUrlLocation();
            ClientHindrances hindrances = new ClientHindrances();
            // The wrapping order matters: a call on cloudClient passes through the retry and
            // circuit-breaker layer, then the decorator, then the wrapper, before it reaches the
            // connection.
            cloudClient = connection = new NucleusCloudConnection(hindrances, type, cloudStore, cloudManifestUrlLocation, this);
            cloudClient = new CloudClientWrapper(cloudClient);
            cloudClient = new CloudClientDecorator(cloudClient);
            cloudClient = new RetryingAndCircuitBreakerWrapper(cloudClient);
            licenseStateListener = new LicenseStateListener() {
                @Override
                public void onLicenseStateChanged(CloudLicenseState state) {
                    // Null states are dropped, so onLicenseStateChanged never receives one.
                    if (state != null) {
                        NucleusCloudService.this.onLicenseStateChanged(state);
                    }
                }
            };
            cloudClient.addLicenseStateListener(licenseStateListener);
            // Test runs skip both the automatic login and the license-type listener. An
            // unsupported client shows a notice instead of failing initialization.
            if (!TestGeneious.isRunningTest()) {
                try {
                    connection.logIn();
                } catch (UnsupportedClientException e) {
                    LoginOptions.showUnsupported();
                }
            }
            if (!TestGeneious.isRunningTest()) {
                licenseChangeListener = new LoginLicenseListener(connection);
                License.addWeakLicenseTypeChangeListener(licenseChangeListener);
            }
            status = SERVICE_STATUS.INITIALISED;
        } catch (MalformedManifestException e) {
            status = SERVICE_STATUS.CRASHED;
        } catch (Exception e) {
            if (Geneious.isHeadless())
                Logs.info("Failed to initialize cloud workspace: %s", StringUtilities.formatStackTrace(e));
            else
                Logs.severe("Fatal exception occurred during NucleusCloudService initialization: %s", StringUtilities.formatStackTrace(e));
            status = SERVICE_STATUS.CRASHED;
        }
    }

    private void onLicenseStateChanged(CloudLicenseState state) {
        // License changes that arrive before a workspace exists are ignored.
        if (workspace == null) {
            return;
        }
        boolean isInactive = state == CloudLicenseState.INACTIVE;
        // The refresh and the notice happen only when applyLicenseState returns true. The notice
        // appears only for INACTIVE and is handed to CloudThreadUtilities.runInBackground rather
        // than shown inline.
        if (workspace.applyLicenseState(isInactive)) {
            workspace.getService().refresh();
            if (isInactive) {
                CloudThreadUtilities.runInBackground(() ->
                        Dialogs.showMessageDialog("<html><strong>You do not have a valid license type for " + CloudPlugin.getProductName() + "</strong><br/><p>To continue using your data you can either export it or move it to your local folder. Please <a href=\"https://support.example/requests/new\">contact us </a>if you have questions about your license.</p></html>",
                                "You no longer have access to " + CloudPlugin.getProductName(), null, Dialogs.DialogIcon.INFORMATION));
            }
        }
    }

    public void initializeWorkspace() {
        ProfileTracker profileTracker = cloudStore.profileTracker;
        // The span is activated before the fetch and is finished only on the success path, after
        // the child service is registered.
        ProfileSpan span = profileTracker.startSpan("setupTheOnlyWorkspaceForMvp", "init");
        profileTracker.activate(span);
        UUID rootFolderId;
        try {
            // The root folder id comes through the wrapped client, while the temp folder id comes
            // from the raw connection.
            rootFolderId = cloudClient.fetchRootFolderId(ProgressListener.EMPTY);
            UUID tempFolderId = connection.getTempFolderId();
            workspace = new CloudWorkspace(cloudClient, rootFolderId, cloudStore, tempFolderId, autoLoadWorkspace);
        }
        catch (BackendServerDownException e){
            Dialogs.showMessageDialog(e.getMessage());
            return;
        }
        catch (ClientException e) {
            Logs.severe("Failed to initialize " + CloudPlugin.getProductName() + "\n" + StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog("Failed to initialize " + CloudPlugin.getProductName() + "\n" + e.getMessage());
            return;
        }
        span.addTag("rootFolderId", rootFolderId.toString());
        // Must run after the workspace is assigned, because updateAdministrationService returns at
        // once while the workspace is null.
        updateAdministrationService();
        CloudWorkspaceService service = workspace.getService();
        getGeneiousServiceListener().childServiceAdded(service);
        profileTracker.finishSpan(span);
    }

    public void restartWorkspace() {
        initializeWorkspace();
        updateAdministrationService();
    }

    public void unloadWorkspace() {
        if (workspace != null){
            workspace.close();
            // Every child service is detached, including any administration service, even when no
            // workspace was loaded.
            workspace = null;
        }
        for (GeneiousService service : getChildServices()) {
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
        // A leading space sorts before letters and digits in plain string order, so " AAACloud"
        // comes ahead of names that start with them.
        return " AAA" + getName();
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
        return "A folder in " + CloudPlugin.getProductName() + " stores your documents securely on a server hosted by " + Geneious.getName() + ".<br><br>For more information on " + CloudPlugin.getProductName() + ", please refer to the <a href=\"https://support.example/articles/how-to-start-using-cloud\">online help</a>.";
    }

    @Override
    public Icons getIcons() {
        return cloudIcons;
    }

    @Override
    public JPanel getPanel() {
        GPanel panel = new GPanel(new MigLayout(new LC()));
        switch (status){
            case INITIALISED:
                // The panel receives a method reference rather than the workspace itself, so it
                // reads the current workspace each time it asks.
                CloudServicePanel servicePanel = new CloudServicePanel(connection, panel, this::getWorkspace);

                // this forces the sub panel to be centeredVertically.
                // it has not effect if the contents are bigger
                GPanel contentPanel = new GPanel(new GridBagLayout());
                contentPanel.add(servicePanel, new GridBagConstraints());
                panel.add(new GScrollPane(contentPanel), new CC().width("100%").height("100%"));
                break;

            case CRASHED:
                panel.add(new JLabel("Geneious Cloud has experienced an unrecoverable error. Please try again by relaunching Prime, or contact support for assistance"), "wrap");
                try {
                    // Shows the configured manifest location when one exists; a malformed URL
                    // shows the exception message instead.
                    URL cloudManifestUrlLocation = PrivateApiUtilities.getCloudManifestUrlLocation();
                    if(cloudManifestUrlLocation != null){
                        panel.add(new JLabel("Cloud workspace is configured in : " + cloudManifestUrlLocation));
                    }
                } catch (MalformedURLException e) {
                    panel.add(new JLabel(e.getMessage()));
                }
                break;

            default:
                // This branch covers INITIALISING, the only other status.
                panel.add(new JLabel("Initialising, please wait..."));
        }
        return panel;
    }

    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // A null client means initialize never built one, so no actions are offered.
        if (cloudClient == null){
            return Collections.emptyList();
        }

        List<GeneiousAction> list = new ArrayList<>();
        boolean hasLoadedWorkspace = workspace != null;
        // The label and behaviour are fixed when the list is built. hasLoadedWorkspace is captured
        // at that point, so a later workspace change only shows up after a fresh call.
        String label = hasLoadedWorkspace ? "Logout" : "Login";
        GeneiousAction action = new GeneiousAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (hasLoadedWorkspace){
                    // The logout is handed to CloudThreadUtilities.runInBackground.
                    CloudThreadUtilities.runInBackground(() -> workspace.logout());
                }else {
                    LoginOptions.showLogin(connection);
                }
            }
        };
        action.setInPopupMenu(true);
        list.add(action);
        if (CloudRuntime.isProfilingEnabled()) {
            GeneiousAction profileAction = new GeneiousAction("Profile (Dev only)") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (getWorkspace().isEmpty()) {
                        Dialogs.showMessageDialog("You must be signed in to profile " + CloudPlugin.getProductName());
                        return;
                    }
                    ProfileTracker profileTracker = cloudStore.profileTracker;
                    // Once more than two minutes of tracked time have built up, the user must
                    // confirm; answering no cancels the profile.
                    if (profileTracker.getElapsed().compareTo(Duration.ofMinutes(2)) > 0 && !Dialogs.showYesNoDialog("Generating this profile may take some time, do you wish to continue?", "Large Profile", null, Dialogs.DialogIcon.QUESTION)) {
                        return;
                    }
                    // The document is built in doInBackground and opened in done, which
                    // SwingWorker runs on the event dispatch thread; a failed build surfaces there
                    // as a RuntimeException.
                    SwingWorker<?, ?> worker = new SwingWorker<AnnotatedPluginDocument, Object>() {
                        private AnnotatedPluginDocument buildDocument() {
                            return new ProfileDocumentBuilder().build(profileTracker);
                        }
                        @Override
                        protected AnnotatedPluginDocument doInBackground() throws Exception {
                            return buildDocument();
                        }

                        @Override
                        protected void done() {
                            try {
                                DocumentUtilities.openDocumentsInNewWindow(List.of(get()));
                            } catch (InterruptedException | ExecutionException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    };
                    worker.execute();
                }
            };
            profileAction.setInPopupMenu(true);
            list.add(profileAction);
        }
        return list;
    }

    public void updateAdministrationService() {
        if (workspace == null){
            return;
        }
        GeneiousService admin = null;
        // Only the first CloudAdministrationService child is considered.
        for (GeneiousService service : getChildServices()) {
            if (service instanceof CloudAdministrationService){
                admin = service;
                break;
            }
        }
        // With LIST_ORG_USERS, an admin child is added only if one is missing; without it, an
        // existing admin child is removed. Repeated calls therefore never add a second one.
        if (connection.hasPermission(ApiPermissions.LIST_ORG_USERS)){
            if (admin == null){
                getGeneiousServiceListener().childServiceAdded(new CloudAdministrationService(cloudClient));
            }
        }else if (admin != null){
            getGeneiousServiceListener().childServiceRemoved(admin);
        }
    }

    /**
     * Gives package code the raw connection, which skips the retry, decorator and wrapper layers.
     */
    NucleusCloudConnection getConnection() {
        return connection;
    }


    /**
     * Empty until a workspace is loaded, and empty again after unloadWorkspace.
     */
    Optional<CloudWorkspace> getWorkspace() {
        return Optional.ofNullable(workspace);
    }
}
