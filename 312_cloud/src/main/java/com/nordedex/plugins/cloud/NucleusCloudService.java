/*
 * Runs the top-level "Cloud" service in the Geneious service tree. initialize builds the server
 * connection from the cloud manifest URL, wraps it in three session layers, registers the
 * read-only, login-state and license listeners, and marks the service INITIALIZED or CRASHED,
 * which getPanel uses to pick what to show. startServices then creates the workspace from the root
 * folder and adds the admin child service, while stopServices disposes the workspace and removes
 * every child service. Read-only changes reported by the connection are stored even when no
 * workspace exists and reapplied once one is created. The popup actions offer login or logout,
 * plus a profiling action in developer mode.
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
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.CloudSession;
import com.nordedex.plugins.cloud.client.CloudSessionDecorator;
import com.nordedex.plugins.cloud.client.CloudSessionWrapper;
import com.nordedex.plugins.cloud.client.ConnectionListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.RetryingAndCircuitBreakerWrapper;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.login.LicenseChangeListener;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.migrationTool.MigrationActionProvider;
import com.nordedex.plugins.cloud.profiling.CloudProfiler;
import com.nordedex.plugins.cloud.session.PreferenceStore;
import com.nordedex.plugins.cloud.profiling.PreferenceStoreProfiler;
import com.nordedex.plugins.cloud.profiling.ProfileEvent;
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

public final class NucleusCloudService
  extends GeneiousServiceWithPanel
{
  /**
   * The service starts in INITIALIZING; initialize moves it to INITIALIZED or CRASHED, and
   * getPanel renders each state differently.
   */
  private static enum SERVICE_STATUS
  {
    INITIALIZING,
    INITIALIZED,
    CRASHED;
  }
  
  public static final Icons icons = IconUtilities.getIconsFromPrefix("cloud");
  public static final String adminTabTitle = "  1-Administration";
  public static final String workspaceTabTitle = "  2-Workspace";
  public static final String debugTabTitle = "  3-Debug";
  public static final String pollingTabTitle = "  4-Polling";
  /**
   * Passed into every CloudWorkspace this class creates.
   */
  public static boolean workspaceFlag = true;
  @Nullable
  private CloudWorkspace workspace;
  private NucleusCloudConnection connection;
  /**
   * The outermost session wrapper; connection keeps the unwrapped object, used for login state,
   * permissions, the user id and the login and panel UI.
   */
  private CloudSession client;
  private ConnectionListener readOnlyListener;
  private ConnectionListener loginStateListener;
  private SimpleListener licenseListener;
  private SERVICE_STATUS serviceStatus = SERVICE_STATUS.INITIALIZING;
  
  /**
   * Remembered even when there is no workspace, so createWorkspace can apply it later.
   */
  private boolean readOnly;
  private MigrationActionProvider statusHandler = new MigrationActionProvider();
  public final CloudProfiler profiler;
  
  NucleusCloudService()
  {
    profiler = new CloudProfiler();
  }
  
  @Override
  protected void _shutdown()
  {
    super._shutdown();
    // Logs out only when a workspace was loaded and the connection reports LOGGED_IN; the call
    // goes through the wrapped client.
    if ((workspace != null) && (connection != null) && (connection.getLoginState() == ConnectionLoginState.LOGGED_IN)) {
      client.logout(false);
    }
  }
  
  @Override
  protected void initialize(GeneiousServiceListener serviceListener)
  {
    super.initialize(serviceListener);
    
    // Null (no explicit logging type) outside tests; tests get BRIEF logging.
    NucleusClientConfig.LoggingType loggingType = null;
    if (TestGeneious.isRunningTest()) {
      loggingType = NucleusClientConfig.LoggingType.BRIEF;
    }
    try
    {
      URL manifest = PrivateApiUtilities.getCloudManifestUrlLocation();
      
      ClientHindrances hindrances = new ClientHindrances();
      connection = new NucleusCloudConnection(hindrances, loggingType, profiler, manifest, this);
      
      client = connection;
      
      // Each layer wraps the previous one, so calls made through client pass through the retrying
      // wrapper first and reach the raw connection last.
      client = new CloudSessionDecorator(client);
      client = new CloudSessionWrapper(client);
      client = new RetryingAndCircuitBreakerWrapper(client);
      
      readOnlyListener = new ConnectionListener()
      {
        @Override
        public void applyReadOnlyMode(boolean readOnly)
        {
          // Skips the update when the reported mode matches the stored flag, so repeated
          // notifications do nothing.
          if (NucleusCloudService.this.readOnly != readOnly) {
            NucleusCloudService.this.applyReadOnlyMode(readOnly);
          }
        }
      };
      client.addConnectionListener(readOnlyListener);
      attachClient(client);
      if (!TestGeneious.isRunningTest()) {
        try
        {
          // Skipped in tests; an unsupported client only shows a message, and initialization still
          // completes as INITIALIZED.
          connection.checkClientSupported();
        }
        catch (UnsupportedClientException e1)
        {
          LoginOptions.showUnsupportedClientMessage();
        }
      }
      if (!TestGeneious.isRunningTest())
      {
        // Kept in a field so the listener stays referenced for the lifetime of the service; it is
        // not registered in tests.
        licenseListener = new LicenseChangeListener(connection);
        License.addWeakLicenseTypeChangeListener(licenseListener);
      }
      serviceStatus = SERVICE_STATUS.INITIALIZED;
    }
    catch (MalformedManifestException e)
    {
      // A malformed manifest marks the service CRASHED without logging; getPanel then shows the
      // error text and tries to show the manifest location.
      serviceStatus = SERVICE_STATUS.CRASHED;
    }
    catch (Exception e)
    {
      // In headless runs the failure is logged only at info level, elsewhere as severe; both paths
      // end in CRASHED.
      if (Geneious.isHeadless()) {
        Logs.info("Failed to initialize cloud workspace: %s", new Object[] { StringUtilities.formatStackTrace(e) });
      } else {
        Logs.severe("Fatal exception occurred during NucleusCloudService initialization: %s", new Object[] { StringUtilities.formatStackTrace(e) });
      }
      serviceStatus = SERVICE_STATUS.CRASHED;
    }
  }
  
  private void attachClient(CloudSession cloudSession)
  {
    // Registers the migration actions on the session, then forwards every later login-state change
    // to the same handler.
    statusHandler.addMigrationActions(cloudSession);
    
    loginStateListener = new ConnectionListener()
    {
      @Override
      public void onLoginStateChanged(ConnectionLoginState newState)
      {
        statusHandler.onLoginStateChanged(newState);
      }
    };
    cloudSession.addConnectionListener(loginStateListener);
    // Pushes the current state right away so the handler is correct before any change event
    // arrives.
    statusHandler.onLoginStateChanged(cloudSession.getLoginState());
  }
  
  private void applyReadOnlyMode(boolean getReadOnly)
  {
    // Stored before the null check so a mode reported before the workspace exists is not lost.
    readOnly = getReadOnly;
    if (workspace == null) {
      return;
    }
    // The follow-up steps run only when setReadOnly returns true.
    if (workspace.setReadOnly(getReadOnly))
    {
      // Users lacking VIEW_FOLDER_DETAILS have folder details hidden in the workspace service.
      if (!connection.hasPermission(ApiPermissions.VIEW_FOLDER_DETAILS)) {
        workspace.getWorkspaceService().hideFolderDetails();
      }
      if (getReadOnly) {
        // The notice goes through CloudThreadUtilities.execute; the extra developer note is added
        // only when not running from a distribution.
        CloudThreadUtilities.execute(() -> {
          String message = PrivateApiUtilities.isRunningFromADistribution() ? "" : "<p><i>Dev Only: This occurs if your subscription is expired, or if your org is a 'Prime' org profile and has no linked subscription.</i></p>";
          Dialogs.showMessageDialog(

                  "<html><strong>" + CloudPlugin.getProductName() + " is in Read-Only mode</strong><br/><p>This might be due to having an invalid or expired license. To continue using your " + "data you can renew your license, export your data, or move it to a local folder. Please <a href=\"https://support.example/requests/new\">contact us</a>" + " if you have questions about your license.</p> " + message + "</html>", CloudPlugin
                          .getProductName() + " Restricted", null, Dialogs.DialogIcon.INFORMATION);

        });
      }
    }
  }
  
  private void createWorkspace()
  {
    PreferenceStore preferences = profiler.store;
    // Setup is timed as a profiling event, which is ended only when the method reaches its last
    // line; the early returns leave it unended.
    ProfileEvent setupMessage = preferences.createEvent("setupTheOnlyWorkspaceForMvp", "init");
    preferences.start(setupMessage);
    UUID rootFolderId;
    try
    {
      rootFolderId = client.getRootFolderId(ProgressListener.EMPTY);
      UUID userId = connection.getUserId();
      workspace = new CloudWorkspace(client, rootFolderId, profiler, userId, workspaceFlag);
      // Reapplies a read-only mode that was reported before this workspace existed.
      if (readOnly) {
        applyReadOnlyMode(readOnly);
      }
    }
    catch (BackendServerDownException e)
    {
      Dialogs.showMessageDialog(e.getMessage());
      return;
    }
    catch (ClientException e)
    {
      Logs.severe("Failed to initialize " + CloudPlugin.getProductName() + "\n" + StringUtilities.formatStackTrace(e));
      Dialogs.showMessageDialog("Failed to initialize " + CloudPlugin.getProductName() + "\n" + e.getMessage());
      return;
    }
    setupMessage.addDetail("rootFolderId", rootFolderId.toString());
    // Without a parent the workspace object is still kept, but its service is not added to the
    // tree.
    if (getParentService() == null)
    {
      Logs.warning("This NucleusCloudService has no parent, which suggests the Geneious root service may have been shutdown and restarted, and this is an old service. Skipping creation of the workspace, as its unique ID may clash with a more up-to-date workspace service.");
      return;
    }
    CloudWorkspaceService cloudRoot = workspace.getWorkspaceService();
    if (cloudRoot != null) {
      getGeneiousServiceListener().childServiceAdded(cloudRoot);
    }
    preferences.end(setupMessage);
  }
  
  public void startServices()
  {
    // Order matters: createAdminService returns early when workspace is null, so the workspace
    // must be created first.
    createWorkspace();
    createAdminService();
  }
  
  public void stopServices()
  {
    if (workspace != null)
    {
      workspace.dispose();
      workspace = null;
    }
    // Removes every child service, the workspace service and the admin service alike.
    for (GeneiousService child : getChildServices()) {
      getGeneiousServiceListener().childServiceRemoved(child);
    }
  }
  
  @Override
  public String getUniqueID()
  {
    return "CloudDocuments";
  }
  
  public String getName()
  {
    return "Cloud";
  }
  
  public String getNameForSorting()
  {
    // The leading space and uppercase prefix give " AAACloud", which sorts ahead of ordinary names
    // in a plain string comparison.
    return " AAA" + getName();
  }
  
  public String getServiceTreeLabel(boolean includeChildrenCount, boolean includeDocumentsCount)
  {
    return "Cloud";
  }
  
  public String getDescription()
  {
    return "Store your documents in " + CloudPlugin.getProductName() + " instead of on your hard drive";
  }
  
  public String getHelp()
  {
    return "A folder in " + CloudPlugin.getProductName() + " stores your documents securely on a server hosted by " + Geneious.getName() + "." + "<br><br>" + "For more information on " + CloudPlugin.getProductName() + ", please refer to the <a href=\"https://support.example/articles/getting-started-with-cloud\">online help</a>.";
  }
  
  public Icons getIcons()
  {
    return icons;
  }
  
  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  public JPanel getPanel()
  {
    GPanel mainPanel = new GPanel(new MigLayout(new LC()));
    switch (serviceStatus)
    {
    case INITIALIZED: 
      // The panel receives a method reference rather than the workspace itself, so it always sees
      // the current workspace, including an empty one.
      CloudServicePanel mainContent = new CloudServicePanel(connection, mainPanel, this::getWorkspaceOptional);
      GPanel pad = new GPanel(new GridBagLayout());
      pad.add(mainContent, new GridBagConstraints());
      mainPanel.add(new GScrollPane(pad), new CC().width("100%").height("100%"));
      break;
    case CRASHED: 
      mainPanel.add(new JLabel("Geneious Cloud has experienced an unrecoverable error. Please try again by relaunching Prime, or contact support for assistance"), "wrap");
      try
      {
        // The manifest location is read again here only for display; a malformed URL shows the
        // exception message instead.
        URL manifest = PrivateApiUtilities.getCloudManifestUrlLocation();
        if (manifest != null) {
          mainPanel.add(new JLabel("Cloud workspace is configured in : " + manifest));
        }
      }
      catch (MalformedURLException e)
      {
        mainPanel.add(new JLabel(e.getMessage()));
      }
      break;
    // Covers INITIALIZING, i.e. before initialize has finished.
    default: 
      mainPanel.add(new JLabel("Initialising, please wait..."));
      break;
    }
    return mainPanel;
  }
  
  @Override
  public java.util.List<GeneiousAction> getActionsEnabledWhenServiceSelected()
  {
    java.util.List<GeneiousAction> actions = new ArrayList(super.getActionsEnabledWhenServiceSelected());
    // Client is null until initialize gets that far, so only the inherited actions are returned.
    if (client == null) {
      return actions;
    }
    // Captured when the actions are built, so the label and what a click does stay fixed for this
    // action object even if the workspace changes later.
    final boolean hasLoadedWorkspace = workspace != null;
    String logoutLabel = hasLoadedWorkspace ? "Logout" : "Login";
    GeneiousAction logout = new GeneiousAction(logoutLabel)
    {
      public void actionPerformed(ActionEvent e)
      {
        if (hasLoadedWorkspace) {
          // Logout runs through CloudThreadUtilities.execute rather than inside the click handler.
          CloudThreadUtilities.execute(() -> workspace.logout());
        } else {
          LoginOptions.showLogin(connection);
        }
      }
    };
    logout.setInPopupMenu(true);
    actions.add(logout);
    if (CloudPreferences.isDeveloperMode())
    {
      GeneiousAction generateProfile = new GeneiousAction("Profile (Dev only)")
      {
        public void actionPerformed(ActionEvent e)
        {
          if (getWorkspaceOptional().isEmpty())
          {
            Dialogs.showMessageDialog("You must be signed in to profile Geneious Cloud");
            return;
          }
          PreferenceStore store = profiler.store;
          // Asks for confirmation only when more than two minutes of profiling have been recorded;
          // answering no cancels.
          if ((store.getRecordedDuration().compareTo(Duration.ofMinutes(2L)) > 0) && 
            (!Dialogs.showYesNoDialog("Generating this profile may take some time, do you wish to continue?", "Large Profile", null, Dialogs.DialogIcon.QUESTION))) {
            return;
          }
          // The profile document is built in doInBackground and opened in done; any failure from
          // get is rethrown as a RuntimeException.
          new SwingWorker()
          {
            protected AnnotatedPluginDocument buildProfile()
            {
              PreferenceStoreProfiler profile = new PreferenceStoreProfiler();
              AnnotatedPluginDocument document = profile.createProfileDocument(store);
              return document;
            }
            
            @Override
            protected void done()
            {
              try
              {
                DocumentUtilities.openDocumentsInNewWindow(java.util.List.of((AnnotatedPluginDocument)get()));
              }
              catch (InterruptedException|ExecutionException e)
              {
                throw new RuntimeException(e);
              }
            }
            
            @Override
            protected Object doInBackground()
              throws Exception
            {
              return buildProfile();
            }
          }.execute();
        }
      };
      generateProfile.setInPopupMenu(true);
      actions.add(generateProfile);
    }
    return actions;
  }
  
  private void createAdminService()
  {
    if (workspace == null) {
      return;
    }
    if (getParentService() == null)
    {
      Logs.warning("This NucleusCloudService has no parent, which suggests the Geneious root service may have been shutdown and restarted, and this is an old service. Skipping creation of the admin service, as its unique ID may clash with a more up-to-date admin service.");
      return;
    }
    GeneiousService admin = null;
    // Looks for an existing admin child so it is never added twice.
    for (GeneiousService service : getChildServices()) {
      if ((service instanceof CloudAdministrationService))
      {
        admin = service;
        break;
      }
    }
    // With LIST_ORG_USERS the admin service is added if missing; without it any existing one is
    // removed, so repeated calls follow permission changes.
    if (connection.hasPermission(ApiPermissions.LIST_ORG_USERS))
    {
      if (admin == null) {
        getGeneiousServiceListener().childServiceAdded(new CloudAdministrationService(client));
      }
    }
    else if (admin != null) {
      getGeneiousServiceListener().childServiceRemoved(admin);
    }
  }
  
  NucleusCloudConnection getConnection()
  {
    return connection;
  }
  
  /**
   * Wraps the nullable workspace so callers must handle the logged-out case.
   */
  Optional<CloudWorkspace> getWorkspaceOptional()
  {
    return Optional.ofNullable(workspace);
  }
}
