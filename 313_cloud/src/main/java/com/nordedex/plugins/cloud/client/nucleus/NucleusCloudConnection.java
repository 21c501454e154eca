/*
 * Implements the cloud client over a REST client, covering login, session lifecycle, workspace
 * folders and documents, sharing, users, API keys and saved workflows. A login path (restoring a
 * saved session, a login flow, or a list of servers) moves the login state from LOGGED_OUT through
 * LOGGING_IN and then calls initializeSession. That call fills the session fields which the later
 * operations rely on, and logout clears them again so that requireClient then throws
 * RequestCancelledException. Nearly every server call passes through execute or tryExecute, which
 * turn transport, HTTP and document errors into ClientException subclasses, and a 401 there forces
 * a logout. Document contents are served by CachedDocumentData from a soft in-memory copy, a disk
 * cache group keyed by a hash of part IDs, or a fresh download.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.nucleus.DocumentUnavailableException;
import com.nordedex.geneious.nucleus.NoStorageCanReadException;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.RetryAlgorithm;
import com.nordedex.geneious.nucleus.RetryOptions;
import com.nordedex.geneious.nucleus.publicapi.AnnotatedPluginDocumentParts;
import com.nordedex.geneious.nucleus.publicapi.DataProvider;
import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.nucleus.publicapi.ExporterFactory;
import com.nordedex.geneious.nucleus.publicapi.ImportStatus;
import com.nordedex.geneious.nucleus.publicapi.MetadataProcessingException;
import com.nordedex.geneious.nucleus.publicapi.NucleusWritableDatabaseServiceConnector;
import com.nordedex.geneious.nucleus.publicapi.PluginDocumentDataInMemory;
import com.nordedex.geneious.nucleus.publicapi.PluginDocumentDataOnDisk;
import com.nordedex.geneious.nucleus.publicapi.UpdateConfiguration;
import com.nordedex.geneious.nucleus.publicapi.UpdateMetadataConfiguration;
import com.nordedex.geneious.nucleus.publicapi.UpdatedAnnotatedPluginDocumentParts;
import com.nordedex.geneious.nucleus.publicapi.UploadConfiguration;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.privateApi.BulkDocumentOperationProgressListenerUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.client.internal.JSON;
import com.nordedex.nucleus.rest.model.AccessControlList;
import com.nordedex.nucleus.rest.model.ApiKey;
import com.nordedex.nucleus.rest.model.ApiKeyDetails;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.nucleus.rest.model.BulkDeleteDocumentRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentGetError;
import com.nordedex.nucleus.rest.model.BulkDocumentGetRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentGetResponse;
import com.nordedex.nucleus.rest.model.BulkDocumentUpdateRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentUpdateResponse;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.DocumentAndExpectedRevision;
import com.nordedex.nucleus.rest.model.DocumentBulkDeleteStatus;
import com.nordedex.nucleus.rest.model.DocumentBulkDeleteStatusResponse;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentRevisionAndID;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.NewApiKey;
import com.nordedex.nucleus.rest.model.NewUser;
import com.nordedex.nucleus.rest.model.NewUserSetting;
import com.nordedex.nucleus.rest.model.OrganizationDetails;
import com.nordedex.nucleus.rest.model.OrganizationProfileInfo;
import com.nordedex.nucleus.rest.model.OrganizationStorageQuotaDetails;
import com.nordedex.nucleus.rest.model.OrganizationUserInfo;
import com.nordedex.nucleus.rest.model.Principal;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsRequest;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.nucleus.rest.model.RevisionAndAdditionalXml;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserDetailsListResponse;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserSettingResponse;
import com.nordedex.nucleus.rest.model.UserUpdates;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ClientResult;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.CloudDiskCache;
import com.nordedex.plugins.cloud.client.CloudUrns;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ConnectionStates;
import com.nordedex.plugins.cloud.client.LicenseStateListener;
import com.nordedex.plugins.cloud.client.PluginDocumentSource;
import com.nordedex.plugins.cloud.client.ResultIterator;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.FolderAlreadyExistsException;
import com.nordedex.plugins.cloud.client.exceptions.OrganizationUsersLimitExceededException;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.client.exceptions.RequestTimeoutException;
import com.nordedex.plugins.cloud.client.exceptions.SameLocationException;
import com.nordedex.plugins.cloud.client.exceptions.UnauthorizedException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebsocketConnection;
import com.nordedex.plugins.cloud.database.CloudDatabase;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.CloudServer;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.LoginFlow;
import com.nordedex.plugins.cloud.login.LoginFlowOptions;
import com.nordedex.plugins.cloud.login.LoginManifest;
import com.nordedex.plugins.cloud.login.LoginManifestLoader;
import com.nordedex.plugins.cloud.login.LoginRequest;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.login.ServerStatusChecker;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.LoginResult;
import com.nordedex.plugins.cloud.primitives.LoginResults;
import com.nordedex.plugins.cloud.primitives.OrganizationInfo;
import com.nordedex.plugins.cloud.primitives.OrganizationUserLimits;
import com.nordedex.plugins.cloud.primitives.SharingInfo;
import com.nordedex.plugins.cloud.primitives.SharingPermissions;
import com.nordedex.plugins.cloud.primitives.SharingPrincipal;
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.UserAccountInfo;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.primitives.Workflow;
import com.nordedex.plugins.cloud.signpost.CloudRegistry;
import com.nordedex.plugins.cloud.workspace.model.DatabaseFolder;
import com.nordedex.plugins.cloud.workspace.model.FolderCreationResult;
import com.nordedex.plugins.cloud.workspace.model.FolderTree;
import com.nordedex.plugins.cloud.workspace.model.MovedDocument;
import com.nordedex.plugins.cloud.workspace.model.PermanentDeletionResult;
import com.nordedex.plugins.cloud.workspace.model.SoftDeletionResult;
import com.nordedex.plugins.cloud.workspace.model.UpdatedDocument;
import com.nordedex.plugins.cloud.workspace.model.WorkspaceDocument;
import com.nordedex.plugins.cloud.workspace.model.WorkspaceFolder;
import com.nordedex.plugins.cloud.workspace.operations.FolderCreation;
import com.nordedex.plugins.cloud.workspace.search.SearchFilter;
import com.nordedex.plugins.cloud.workspace.search.SearchQueryConverter;
import com.nordedex.plugins.cloud.workspace.search.WorkspaceEvents;
import com.nordedex.plugins.jsonimportexport.JsonSequenceViewerExporter;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;
import javax.websocket.DeploymentException;
import javax.ws.rs.ProcessingException;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.glassfish.hk2.api.MultiException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * One instance holds at most one session at a time. The fields set in initializeSession stay null
 * until a login succeeds and are nulled again by clearSessionFields, so any method that reaches
 * the server must cope with a missing client.
 */
public final class NucleusCloudConnection implements CloudClient {

    public static final String NUCLEUS_ADMIN_ROLE = "nucleusAdmin";

    public static final String ORG_ADMIN_ROLE = "orgAdmin";

    public static final String REGULAR_USER_ROLE = "regularUser";

    /**
     * Item type passed in the excluded-types position of folder listings and searches, so those
     * calls return document items and leave folders out.
     */
    static final String FOLDER_TYPE = "folder";

    /**
     * One mapper is shared by the whole class: error-body parsing, the streamed item parser and
     * the saved-session restore all use it. The static block below turns off failure on unknown
     * JSON properties, so a response that carries fields this model lacks still deserialises.
     */
    public static final ObjectMapper objectMapper = new JSON().getMapper();
    static {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    /**
     * These names build a fixed tree under the user's temporary folder: a root folder holding one
     * per-user folder and one shared folder, each of which holds one folder per database.
     * createWorkspaceFolders looks these up by exact name and creates any that are missing.
     */
    private static final String ROOT_FOLDER_NAME = "GeneiousCloudPlugin";
    private static final String PER_USER_FOLDER_NAME = "PerUser";
    private static final String SHARED_FOLDER_NAME = "Shared";

    /**
     * The name of the setting used to save and retrieve user workflows
     */
    private static final String WORKFLOW_SETTING_NAME = "geneious_prime_workflow_v2";

    /**
     * Fired on the Swing event thread after a session is initialised, and again whenever the
     * authentication manager reports user details while a session exists. Weak listener management
     * means listeners are not kept alive by this connection.
     */
    private final WeakSimpleListenerManager loginListeners = new WeakSimpleListenerManager();

    /**
     * Null while logged out. Holds the user ID, the organization ID and the HTML summary text
     * shown in account info, and is read by most organization and user calls.
     */
    SessionInfo session;

    private NucleusClient client;
    private String serverName;
    private String organizationName;
    /**
     * Set to an empty string rather than null during initializeSession, because
     * getOrganizationDisplayName calls isEmpty on it.
     */
    private String stylingName;
    private WebsocketConnection websocketConnection;
    private NucleusWorkspaceConnector workspaceConnector;
    private ServerStatusChecker serverStatusChecker;

    /**
     * Holds the login state and the retry state. Every login and logout step goes through its
     * compare-and-set, so only one transition can be in progress at a time.
     */
    private final ConnectionStates connectionState;

    private NucleusWritableDatabaseServiceConnector databaseConnector;
    private NucleusMetadataSchemaManager metadataManager;

    private final WorkspaceEvents workspaceEvents = new NucleusWorkspaceEvents();

    private final SearchQueryConverter<ItemSearchQuery> itemSearchFilter = new NucleusSearchQueryConverter();

    /**
     * Shared with every CachedDocumentData created by this connection. Cache groups are keyed by
     * document ID plus a hash of its part IDs, and caching is switched on in the constructor.
     */
    final CloudDiskCache diskCache = new CloudDiskCache();
    /**
     * Filled lazily by getCurrentUserInfo or by the restore path in logIn, and nulled on logout.
     * hasPermission reads this cached copy and never refetches it.
     */
    private CurrentUserInfo currentUserInfo = null;
    private OrganizationFeatureFlags permissionsManager = null;
    private final ClientHindrances hindrances;

    /**
     * Volatile because getWorkspaceFolders reads it outside the lock for double-checked
     * initialisation. Null means the plugin folders must be looked up or created again.
     */
    @Nullable private volatile WorkspaceFolderIds cachedFolderIds = null;

    private final AuthenticationManager authenticationManager;

    private final LoginManifest loginManifest;
    /**
     * When present, its workspace is restarted at the end of each session initialisation and
     * unloaded at the end of each logout.
     */
    @Nullable private final NucleusCloudService rootService;

    /**
     * The manifest is loaded from the given URL, or the default one is used when the URL is null.
     * A malformed manifest aborts construction before the authentication manager is created.
     */
    public NucleusCloudConnection(ClientHindrances hindrances,
                                  NucleusClientConfig.LoggingType loggingType,
                                  CloudRegistry signpostSession,
                                  URL loginManifestUrl,
                                  @Nullable NucleusCloudService rootService) throws MalformedManifestException {
        this.hindrances = hindrances;
        this.connectionState = new ConnectionStates();
        // The listener ignores the details it is given and only re-fires the login listeners.
        // Updates that arrive while no session exists are dropped.
        UserDetailsListener sessionListener = userDetails -> {
            if (session != null) {
                SwingUtilities.invokeLater(loginListeners::fire);
            }
        };
        this.loginManifest = loginManifestUrl == null ? LoginManifestLoader.loadDefault() : LoginManifestLoader.load(loginManifestUrl);
        authenticationManager = new AuthenticationManager(this, hindrances, loggingType, signpostSession, sessionListener);
        diskCache.setEnabled(true);
        this.rootService = rootService;
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public LoginManifest getLoginManifest() {
        return loginManifest;
    }

    /**
     * Attempts to restore a previously saved cloud session.
     * @throws UnsupportedClientException when the client is no longer supported with the currently running session
     */
    public synchronized void logIn() throws UnsupportedClientException {
        // Starts as LOGGED_OUT and becomes LOGGED_IN only after initializeSession returns. The
        // finally block publishes whichever value is left, so an early return or a failure ends
        // logged out and also clears the saved session.
        ConnectionLoginState state = ConnectionLoginState.LOGGED_OUT;
        // The compare-and-set returns the state it found. Anything other than LOGGED_OUT means a
        // login or logout is already running, or a session already exists, so the call does
        // nothing and leaves the state untouched.
        if (compareAndSetLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN) != ConnectionLoginState.LOGGED_OUT) {
            return;
        }
        try {
            // Reads any saved connection details from preferences. An empty result still runs the
            // finally block, which marks the state LOGGED_OUT and clears the saved session.
            Optional<NucleusClientBuilder> connectionInfoOptional = NucleusClientBuilder.fromPreferences(objectMapper, getLoginManifest());
            if (connectionInfoOptional.isEmpty()) {
                // Nothing to restore
                return;
            }

            // Rebuilds the authenticated client from the saved details and opens it. The result
            // also carries the websocket connection, the server names and the status checker that
            // initializeSession stores.
            ConnectionDetails connectionDetails = authenticationManager.restoreSession(connectionInfoOptional.get()).connect();
            NucleusClient nucleusClient = connectionDetails.client;
            // Assigned before the probe below so that getServerDownException can ask the status
            // checker whether the probe's error code means the backend is down.
            this.serverStatusChecker = connectionDetails.serverStatusChecker;
            try {
                // This probe checks that the server answers before user details are requested. An
                // ApiException that is neither a confirmed outage nor an unsupported-version error
                // is not rethrown, and the restore carries on to fetch the current user.
                nucleusClient.metaApi().getApplicationInformation();
            } catch (ApiException e) {
                // Only non-null when the status code is one of the server-down codes and the
                // status page confirms the outage. In that case the user sees a dialog and the
                // exception leaves the method after the finally block has reset the state.
                BackendServerDownException backendDownException = getServerDownException(e.getCode());
                if (backendDownException != null) {
                    Dialogs.showMessageDialog(backendDownException.getMessage(), "" + CloudPlugin.getProductName() + " is currently unavailable");
                    throw backendDownException;
                } else if (Objects.equals(parseApiError(e).getItemB(), "UnsupportedApiClientVersion")) {
                    // The client is too old to even connect, so tell the UI
                    throw new UnsupportedClientException(parseApiError(e).getItemA(), e);
                }
            } catch (ProcessingException e) {
                // A transport-level failure during the probe counts as a failed restore: it is
                // logged, the method returns, and the finally block marks the connection logged
                // out and clears the saved session.
                Logs.warning("Cloud: Could not log in automatically: " + StringUtilities.formatStackTrace(e));
                return;
            }

            // Fetched through execute so that HTTP and transport errors become ClientExceptions,
            // which the catch below logs. The result is cached in currentUserInfo, so later
            // getCurrentUserInfo calls do not request it again.
            currentUserInfo = execute(() -> connectionDetails.client.authApi().currentUser().getData());
            UserDetails user = currentUserInfo.getUser();
            // The HTML string becomes session.summary, which getCurrentUser returns as the account
            // summary.
            initializeSession(connectionDetails, user, String.format("<b>User ID:</b> %s<br><b>Org ID:</b> %s<br>", user.getId(), user.getOrganizationID()));
            state = ConnectionLoginState.LOGGED_IN;
        } catch (ClientException e) {
            Logs.warning("An error occurred while restoring session from preferences: " + StringUtilities.formatStackTrace(e));
        } finally {
            // The expected state is null here and the assert requires the returned state to be
            // LOGGING_IN, so this call sets the final state whatever the connection holds at this
            // point.
            ConnectionLoginState prev = compareAndSetLoginState(null, state);
            if (state == ConnectionLoginState.LOGGED_OUT) {
                NucleusClientBuilder.clearSavedSession();
            }
            assert prev == ConnectionLoginState.LOGGING_IN;
        }

    }

    public UUID getTempFolderId() throws ClientException {
        return execute(() -> getCurrentUserInfo().getTempFolderID());
    }
    @Override
    public boolean isWebsocketConnected() {
        return websocketConnection.isConnected();
    }

    /**
     * @return The nice name associated with the currently connected Nucleus server.
     */
    @Override
    public String getServerName() {
        return serverName;
    }

    /**
     * @return the styling name of the signed in user's account, or the organization name if the geneiousStyling
     * feature is enabled or no styling name is set
     */
    @Override
    public String getOrganizationDisplayName() {
        if (isFeatureEnabled("geneiousStyling") || stylingName.isEmpty()) {
            return organizationName;
        }

        return stylingName;
    }


    public void setConnectionLogging(boolean connectionLogging) {
        this.connectionState.setConnectionLogging(connectionLogging);
    }

    @Override
    public ConnectionLoginState getLoginState() {
        return connectionState.getLoginState();
    }

    
    public static class LoginException extends Exception {
        
        public LoginException(String message) {
            super(message);
        }
        
    }

    public static class LoginRequestDetails {
        public final LoginEndpoint endpoint;
        public final CloudServer server;
        public final ServerStatusChecker serverHelper;

        public LoginRequestDetails(LoginEndpoint endpoint, CloudServer server) {
            this.endpoint = endpoint;
            this.server = server;
            this.serverHelper = new ServerStatusChecker(server.getStatusUrl());
        }

        @Override
        public String toString() {
            return "LoginRequestDetails{" +
                    "endpoint=" + endpoint +
                    ", server=" + server +
                    '}';
        }
    }

    public synchronized LoginResult logInWithFlow(LoginRequest loginRequest,
                                                  boolean requestOfflineAccess,
                                                  LoginFlow flow,
                                                  LoginFlowOptions flowOptions) throws ClientException {
        // Checked only when assertions are enabled. The maintenance rewrite further down depends
        // on the number of servers in the flow.
        assert !flow.servers.isEmpty() : "Flow provided must contain at least one server";
        // A busy or already logged-in connection gets a failure result with an empty message
        // rather than an exception.
        if (compareAndSetLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN) != ConnectionLoginState.LOGGED_OUT) {
            return LoginResult.failure("");
        }
        boolean loggedIn = false;
        try {
            // The whole login flow runs inside execute, so API and transport errors thrown by the
            // authentication manager become ClientExceptions and propagate to the caller after the
            // finally block.
            LoginResult loginResult = execute(() -> authenticationManager.logInWithFlow(loginRequest, requestOfflineAccess, flow, flowOptions));
            if (loginResult.success) {
                loggedIn = true;
                initializeSession(loginResult.connectionDetails, loginResult.user,
                        String.format(
                            "<b>Connected to:</b> %s (%s)<br><b>User ID:</b> %s<br><b>Org ID:</b> %s<br><b>Account type:</b> %s",
                            loginResult.server.name,
                            loginResult.server.getAddress(),
                            loginResult.user.getId(),
                            loginResult.user.getOrganizationID(),
                            loginResult.accountType
                        )
                );
                return loginResult;
            }
            // With a single server the failure message is returned unchanged, even when it reports
            // maintenance.
            if (flow.servers.size() <= 1) {
                return loginResult;
            }
            String message = loginResult.message;
            // Only a message that starts with the planned-maintenance prefix is rewritten. With
            // several servers in the flow, that message then says that some accounts are under
            // maintenance and that logins to them will fail.
            if (message == null || !message.startsWith("Geneious Cloud is down for planned maintenance")) {
                return loginResult;
            }
            // Only some of the servers are under maintenance
            return LoginResult.failure(
                    message.replace(
                            "Geneious Cloud is down for planned maintenance",
                            "Some accounts are currently undergoing scheduled maintenance"
                    ) + " Login attempts to those accounts will fail."
            );
        } finally {
            // Publishes LOGGED_IN when the success branch was taken and LOGGED_OUT otherwise,
            // including when a ClientException propagates. The assert checks that nothing else
            // changed the state during the login.
            ConnectionLoginState prev = compareAndSetLoginState(null, loggedIn ? ConnectionLoginState.LOGGED_IN : ConnectionLoginState.LOGGED_OUT);
            assert prev == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Unlike logInWithFlow, the authentication manager call is not wrapped in execute, so any
     * exception it throws reaches the caller as is. The finally block still resets the login
     * state.
     */
    public synchronized LoginResults logInToServers(LoginRequest loginRequest,
                                                    boolean requestOfflineAccess,
                                                    List<LoginRequestDetails> servers)
            throws ClientException {
        assert !servers.isEmpty() : "You must provide at least one server";
        if (compareAndSetLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN) != ConnectionLoginState.LOGGED_OUT) {
            // A busy or already logged-in connection gets an empty result array instead of a
            // failure.
            return new LoginResults(new LoginResult[0]);
        }
        boolean loggedIn = false;
        try {
            LoginResults result = authenticationManager.logInToServers(loginRequest, requestOfflineAccess, servers);
            if (result.isSuccess()) {
                loggedIn = true;
                // Only the successful entry is used to build the session. The full result,
                // including failures from the other servers, goes back to the caller.
                LoginResult success = result.getSuccessfulResult();
                initializeSession(success.connectionDetails, success.user,
                        String.format(
                                "<b>Connected to:</b> %s (%s)<br><b>User ID:</b> %s<br><b>Org ID:</b> %s<br><b>Account type:</b> %s",
                                success.server.name,
                                success.server.getAddress(),
                                success.user.getId(),
                                success.user.getOrganizationID(),
                                success.accountType
                        )
                );
            }
            return result;
        } finally {
            ConnectionLoginState prev = compareAndSetLoginState(null, loggedIn ? ConnectionLoginState.LOGGED_IN : ConnectionLoginState.LOGGED_OUT);
            assert prev == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Steps run in dependency order. The client and the workspace connector are stored first so
     * that fetching user details can use requireClient. Feature flags and the session follow, then
     * the database connector and the websocket. Callers must hold the LOGGING_IN state while this
     * runs.
     */
    private void initializeSession(ConnectionDetails connectionDetails,
                                   @Nullable UserDetails userDetails,
                                   String details) throws ClientException {
        client = connectionDetails.client;
        serverName = connectionDetails.serverName;
        // Null names become empty strings, so getOrganizationDisplayName can test stylingName with
        // isEmpty and fall back to the organization name.
        organizationName = connectionDetails.organizationName != null ? connectionDetails.organizationName : "";
        stylingName = connectionDetails.stylingName != null ? connectionDetails.stylingName : "";
        this.websocketConnection = connectionDetails.websocketConnection;
        workspaceConnector = new NucleusWorkspaceConnector(client, this);
        this.serverStatusChecker = connectionDetails.serverStatusChecker;
        metadataManager = NucleusMetadataSchemaManager.createWithDefaultCache(client.dataManagementApi(), client.authApi());
        // Login paths that do not supply user details cause one currentUser request here.
        // getCurrentUserInfo caches the response in currentUserInfo.
        if (userDetails == null) {
            userDetails = execute(() -> getCurrentUserInfo().getUser());
        }

        // Loads the organization's feature and setting flags. isFeatureEnabled and
        // isSettingEnabled read this object for the rest of the session.
        this.permissionsManager = OrganizationFeatureFlags.load(userDetails.getOrganizationID(), this, client);
        this.session = new SessionInfo(userDetails.getId(), userDetails.getOrganizationID(), details);

        // The listeners are queued on the Swing event thread rather than called here, so they run
        // on that thread and the login thread does not wait for them.
        SwingUtilities.invokeLater(loginListeners::fire);

        // Gives the database connector its exporters: the assembly report exporter is looked up by
        // its plugin class name, and the JSON sequence viewer exporter is created directly.
        ExporterFactory exporterFactory = new ExporterFactory() {
            @Override
            public DocumentFileExporter getAssemblyReportDocumentHtmlExporter() {
                return PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter");
            }

            @Override
            public DocumentFileExporter getJsonSequenceViewerExporter() {
                return new JsonSequenceViewerExporter();
            }
        };
        // Documents are uploaded, downloaded and updated through this connector. It shares the
        // ResultIterator executor and the metadata manager created above.
        databaseConnector = new NucleusWritableDatabaseServiceConnector(client, ResultIterator.EXECUTOR, exporterFactory, metadataManager);
        try {
            // The websocket is connected last. A failure here does not abort the login: it is
            // logged, and a dialog the user can suppress explains that other users' changes may
            // appear more slowly.
            connectionDetails.websocketConnection.connect();
        } catch (URISyntaxException | DeploymentException | IOException | NoSuchAlgorithmException e) {
            Logs.warning(StringUtilities.formatStackTrace(e));
            e.printStackTrace();
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(
                            Dialogs.OK_CANCEL, "Direct Cloud Connection Unavailable", null, Dialogs.DialogIcon.QUESTION
                    ),
                    "<html><b>Problems establishing a direct connection to cloud workspace. Other users' changes may take slightly longer to appear.</b><br><br>" +
                    "Technical Details: Websocket connection could not be established. This will only affect how frequently you see other users' changes in the workspace. " +
                    "Please contact your IT department if this affects you adversely.<html>", "websocketConnectionUnavailable", "Don't show again");
        }
        // Restarting the root service's workspace after all session fields are set lets it work
        // against the new session.
        if (rootService != null) {
            this.rootService.restartWorkspace();
        }
    }

    @Override
    public WorkspaceEvents getWorkspaceEvents() {
        return workspaceEvents;
    }

    @Override
    public void uploadDocumentElements(
            ProgressListener progress,
            UUID documentId,
            Map<String, ElementProvider> namedElements,
            boolean severEdits)
            throws ClientException {
        // This and the three element methods below hand the work to DocumentElementOperations.
        // requireClient makes each of them fail with RequestCancelledException when no session
        // exists.
        DocumentElementOperations.upload(this, requireClient(), progress, documentId, namedElements, severEdits);
    }

    @Override
    public void deleteDocumentElements(
            ProgressListener progress,
            final UUID documentId,
            List<String> elementNames,
            boolean severEdits)
            throws ClientException {
        DocumentElementOperations.delete(this, requireClient(), progress, documentId, elementNames, severEdits);
    }

    @Override
    public void clearDocumentElements(ProgressListener progress, Map<UUID, Long> revisionCounts)
            throws ClientException
    {
        DocumentElementOperations.clear(this, requireClient(), progress, revisionCounts);
    }

    @Override
    public Map<UUID, Map<String, ElementProvider>> downloadDocumentElements(
            ProgressListener progress,
            final Map<UUID, Long> revisionCounts,
            @Nullable List<String> elementNames,
            boolean severEdits)
            throws ClientException {
        return DocumentElementOperations.download(this, requireClient(), progress, revisionCounts, elementNames, severEdits);
    }
    
    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progressListener) throws ClientException {
        // The metadata manager only exists during a session, so this check turns a logged-out call
        // into a ClientException instead of a null dereference.
        if (metadataManager == null) {
            throw new ClientException("Cannot fetch NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        return execute(() -> {
            try {
                // Schema groups for the whole organization are fetched and converted into note
                // types keyed by name. A coercion failure is wrapped in a ClientException that
                // keeps the original message.
                return NucleusMetadataSchemaManager.convertToNoteTypes(metadataManager.getOrganizationSchemaGroups());
            } catch (MetadataProcessingException e) {
                throw new ClientException("Retrieval/coercion of metadata schema from Nucleus failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public Map<DocumentNoteType, String> createNoteTypes(ProgressListener progressListener, List<DocumentNoteType> docNoteTypes) throws ClientException {
        if (metadataManager == null) {
            throw new ClientException("Cannot save NoteTypes because metadata management is not initialized (is used logged in?)", false);
        }
        // The list is copied into a HashSet, so a note type listed twice is sent once. The
        // returned map pairs each note type with the name the server used.
        return execute(() -> metadataManager.createOrUpdateSchemaGroups(new HashSet<>(docNoteTypes), null));
    }

    @Override
    public void updateNoteTypes(ProgressListener progressListener, Map<DocumentNoteType, String> docNoteTypesToNames) throws ClientException {
        if (metadataManager == null) {
            throw new ClientException("Cannot update NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        // The lambda returns null only because execute needs a value; the update's result is not
        // used.
        execute(() -> {
            metadataManager.updateSchemaGroups(docNoteTypesToNames);
            return null;
        });
    }

    /**
     * Called from tryExecute on any 401. logOut acts only from LOGGED_IN, so a 401 during login,
     * or during logout's own server call, does not start a second logout.
     */
    private void forceLogoutOn401() {
        Logs.info("Forced logout due to 401");
        this.logOut(true);
    }

    /**
     * Only a LOGGED_IN connection can log out; any other state returns at once. With onServer true
     * the saved session is dropped and the server is told to log out, otherwise only the local
     * session is torn down.
     */
    @Override
    public synchronized void logOut(boolean onServer) {
        ConnectionLoginState state = ConnectionLoginState.LOGGED_OUT;
        if (compareAndSetLoginState(ConnectionLoginState.LOGGED_IN, ConnectionLoginState.LOGGING_OUT) != ConnectionLoginState.LOGGED_IN) {
            return;
        }

        try {
            if (onServer) {
                // Clear the saved session
                NucleusClientBuilder.clearSavedSession();
                logoutFromServer(true);
            } else {
                // Keep the saved session across the logout
                NucleusClientBuilder.AuthOptions authOptions = new NucleusClientBuilder.AuthOptions();
                authOptions.restorePreferences();
                logoutFromServer(false);
                authOptions.savePreferences();
            }
        } finally {
            // Every path, including an exception from the teardown, ends in LOGGED_OUT.
            ConnectionLoginState prev = compareAndSetLoginState(null, state);
            assert prev == ConnectionLoginState.LOGGING_OUT;
        }
    }

    /**
     * Only the server-side logout request is guarded. The finally block always closes the
     * websocket and the client before nulling the fields, and then unloads the root service's
     * workspace.
     */
    private void logoutFromServer(boolean refreshTokenOnServer) {
        try {
            if (refreshTokenOnServer) {
                // Runs through execute, so a failure arrives as a ClientException, is logged, and
                // does not stop the local teardown.
                execute(() -> {
                    requireClient().logout();
                    return null;
                });
            }
        } catch (ClientException e) {
            Logs.warning("Cloud: Failed to logout from server");
            e.printStackTrace();
        } finally {
            if (websocketConnection != null){
                websocketConnection.close();
            }
            if (client != null) {
                client.close();
            }
            clearSessionFields();
            if (rootService != null) {
                rootService.unloadWorkspace();
            }
        }
    }

    /**
     * After this, requireClient throws RequestCancelledException, and the metadata and note-type
     * methods report that metadata management is not initialised.
     */
    private void clearSessionFields() {
        client = null;
        websocketConnection = null;
        workspaceConnector = null;
        databaseConnector = null;
        metadataManager = null;
        serverStatusChecker = null;
        session = null;
        currentUserInfo = null;
        serverName = null;
        organizationName = null;
        stylingName = null;
    }

    public void addLoginListener(SimpleListener authenticationListener) {
        loginListeners.add(authenticationListener);
    }

    /**
     * Uses the cached user info where present. The summary comes from the session built in
     * initializeSession, so this needs a live session.
     */
    public UserAccountInfo getCurrentUser() throws ClientException {
        CurrentUserInfo currentUserInfo = execute(this::getCurrentUserInfo);
        UserDetails userDetails = currentUserInfo.getUser();
        return new UserAccountInfo(
                currentUserInfo.getOrganizationName(),
                userDetails.getEmail(),
                NucleusConversions.fullName(userDetails.getGivenName(), userDetails.getFamilyName()),
                session.summary
        );
    }

    /**
     * The quota reported for the session's organization is passed on as a boxed Long, so a missing
     * quota stays null in the result.
     */
    public StorageQuota getStorageQuota() throws ClientException {
        OrganizationStorageQuotaDetails storageQuotaDetails = execute(
                () -> requireClient().dataManagementApi()
                        .getStorageMetrics(session.organizationId)
                        .getData()
        );
        long consumedBytes = storageQuotaDetails.getConsumedStorageBytes();
        Long maxStorageBytes = storageQuotaDetails.getEffectiveStorageQuotaBytes();
        return new StorageQuota(consumedBytes, maxStorageBytes);
    }

    @Override
    public List<ApiKey> listApiKeys() throws ClientException {
        // Passes null as the only argument of the list request and returns the keys as the server
        // sends them.
        return execute(() -> this.requireClient().authApi().listApiKeys(null).getData());
    }


    @Override
    public ApiKeyDetails createApiKey(String name) throws ClientException {
        NewApiKey apiKeyRequest = new NewApiKey();
        apiKeyRequest.setName(name);
        return execute(() -> this.requireClient().authApi().createApiKey(apiKeyRequest).getData());
    }

    @Override
    public void deleteApiKey(UUID apiKeyId) throws RequestCancelledException {
        this.requireClient().authApi().deleteApiKey(apiKeyId);
    }

    /**
     * This and the other folder methods below hand the work to the workspace connector built in
     * initializeSession.
     */
    @Override
    public ResultIterator<FolderCreationResult> createFolders(ProgressListener progress, List<List<FolderCreation.Request>> create) throws ClientException {
        return workspaceConnector.createFolders(progress, create);
    }

    @Override
    public void deleteFolder(ProgressListener progress, UUID folderUuid, boolean permanent) throws ClientException {
        workspaceConnector.deleteFolder(progress, folderUuid, permanent);
    }

    @Override
    public WorkspaceFolder moveFolder(ProgressListener progress, UUID folderUuid, UUID newParentUuid) throws ClientException {
        return workspaceConnector.moveFolder(progress, folderUuid, newParentUuid);
    }

    @Override
    public WorkspaceFolder renameFolder(ProgressListener progress, UUID folderUuid, String newName) throws ClientException {
        return workspaceConnector.renameFolder(progress, folderUuid, newName);
    }

    @Override
    public WorkspaceFolder setFolderColor(ProgressListener progress, UUID folderUuid, Color newColour) throws ClientException {
        return workspaceConnector.setFolderColor(progress, folderUuid, newColour);
    }

    @Override
    public void initializeWorkspace() throws ClientException {
        // Used as a server check only; the result is dropped. When the client is already gone it
        // returns without a request and without an error.
        execute(() -> {
            if (client == null) {
                // The server has been logged out
                return null;
            }
            return client.metaApi().getApplicationInformation();
        });
    }

    /**
     * @return the ID of the shared workspace folder of the current user
     * @throws ClientException if a problem occurs
     */
    @Override
    public UUID getSharedWorkspaceFolderId(ProgressListener progress) throws ClientException {
        return execute(() -> getCurrentUserInfo().getSharedWorkspaceFolderID());
    }

    @Override
    public FolderTree getFolderTree(ProgressListener progress, UUID folderUuid, int depth) throws ClientException {
        // getFolderTree on the connector returns a generic result, and getOrThrow either throws
        // its ClientException or gives the tree, which is cast here.
        return (FolderTree) workspaceConnector.getFolderTree(progress, folderUuid, depth).getOrThrow();
    }

    @Override
    public List<WorkspaceDocument> searchDocuments(ProgressListener progress, SearchFilter filter, UUID folderUuid, DeletionStatusType deletionStatus) throws ClientException {
        // The progress is split with weights 11 and 1. Because the iterator below is lazy, the
        // downloads themselves run while it is consumed.
        CompositeProgressListener downloadProgress = new CompositeProgressListener(progress, new double[]{11.0, 1.0});
        downloadProgress.beginSubtask("Loading documents");
        // A filter that includes subfolders passes depth 0, otherwise depth 1. Documents whose
        // import is incomplete, or which are missing or corrupt, come back as empty optionals and
        // are filtered out here.
        ResultIterator<WorkspaceDocument> found = searchFolderChildren(itemSearchFilter.convert(filter), folderUuid, filter.includesSubfolders() ? 0 : 1, deletionStatus)
                .mapResults(item -> loadFromItem(ProgressListener.forCancelable(downloadProgress), item))
                .filter(Optional::isPresent)
                .map(Optional::get);
        downloadProgress.beginSubtask();
        // Documents that fail to load are left out of the results
        List<WorkspaceDocument> documents = new ArrayList<>();
        // Each hasNext call reads the next streamed item and loads its document, checking the
        // outer progress for cancellation.
        while (found.hasNext(progress)) {
            ClientResult<WorkspaceDocument> result = found.next();
            if (result.isSuccess()) {
                documents.add(result.getValue());
            }
        }
        return documents;
    }

    /**
     * The search request is sent at once inside streamItems; only the parsing of items is deferred
     * until the iterator is read. Folder items are excluded and every deletion status is kept as
     * the caller passes it.
     */
    private ResultIterator<Item> searchFolderChildren(ItemSearchQuery filter, UUID folderUuid, int depth, DeletionStatusType deletionStatusType) throws ClientException {
        if (client == null) {
            throw new RequestCancelledException();
        }
        return streamItems(() -> requireClient().dataManagementApi().searchFolderChildrenStreamed(
                folderUuid,
                depth,
                Collections.emptyList(),
                Collections.singletonList(FOLDER_TYPE),
                "",
                true,
                false,
                false,
                deletionStatusType,
                filter
        ));
    }

    @Override
    public ResultIterator<WorkspaceDocument> listDocuments(ProgressListener progress, UUID folderUuid) throws ClientException {
        if (client == null) {
            throw new RequestCancelledException();
        }
        // The size of the listing is not known in advance, so progress is indeterminate. Depth 1
        // lists only the direct children of the folder.
        progress.setIndeterminateProgress();
        progress.setMessage("Downloading documents");
        return listFolderChildren(folderUuid, Collections.emptyList(), Collections.singletonList(FOLDER_TYPE), 1)
                .mapResults(item -> loadFromItem(ProgressListener.forCancelable(progress), item))
                .filter(Optional::isPresent)
                .map(Optional::get);

    }

    @Override
    public ResultIterator<WorkspaceDocument> getDocumentsByUrn(ProgressListener progress, URN[] workspaceUrns) {
        // URNs that do not hold a cloud document ID yield no ID and are dropped. Collecting into a
        // set also removes duplicate IDs.
        return fetchDocuments(progress, Arrays.stream(workspaceUrns)
                                 .flatMap(urn -> CloudUrns.toDocumentId(urn).stream())
                                 .collect(Collectors.toSet()));
    }

    @Override
    public ResultIterator<WorkspaceDocument> getDocumentsById(ProgressListener progress, Set<UUID> workspaceUuids) {
        return fetchDocuments(progress, workspaceUuids);
    }

    /**
     * Each hasNext call sends one bulk get for the next 100 IDs with XML included, and next hands
     * back that response. flatMap then expands each response into one result per returned document
     * and one not-found result per error. For example, 250 IDs lead to three requests of 100, 100
     * and 50.
     */
    private ResultIterator<WorkspaceDocument> fetchDocuments(
            ProgressListener progress,
            Set<UUID> docIds
    ) {
        List<DocumentRevisionAndID> documentRevisions = docIds.stream()
                                                              .map(id -> new DocumentRevisionAndID().documentID(id))
                                                              .collect(Collectors.toUnmodifiableList());

        return new ResultIterator<BulkDocumentGetResponse>() {
            // Documents are requested in batches of 100
            int offset = 0;
            private BulkDocumentGetResponse pendingResponse;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                if (offset >= documentRevisions.size()) {
                    return false;
                }
                // The offset advances before the request is sent, so if the request throws, that
                // batch is not requested again by a later hasNext.
                List<DocumentRevisionAndID> batch = documentRevisions.stream().skip(offset).limit(100).collect(Collectors.toUnmodifiableList());
                offset += batch.size();

                BulkDocumentGetRequest documentGetRequest = new BulkDocumentGetRequest().documents(batch).includeXml(true);

                // Each batch goes through execute, so a failed request surfaces from hasNext as a
                // ClientException and is not turned into per-document results.
                pendingResponse = NucleusCloudConnection.this.execute(() -> requireClient().dataManagementApi().getDocumentBulk(documentGetRequest).getData());
                return true;
            }

            @Override
            public ClientResult<BulkDocumentGetResponse> next() {
                ClientResult<BulkDocumentGetResponse> response = new ClientResult<>(pendingResponse);
                pendingResponse = null;
                return response;
            }
        }.flatMap(content -> {
            List<ClientResult<WorkspaceDocument>> results = new ArrayList<>();
            for (DocumentDetails documentDetails : content.getDocuments()) {
                // A document that loads as empty, for example because its import is not complete,
                // is turned into a DocumentNotFoundException carrying its ID, so every returned
                // document yields exactly one result.
                results.add(loadFromDetails(ProgressListener.forCancelable(progress), documentDetails)
                        .tryMap(r -> r.orElseThrow(() -> new DocumentNotFoundException(documentDetails.getDocumentID().toString())))
                );
            }
            for (BulkDocumentGetError error : content.getErrors()) {
                // Documents that could not be fetched are reported as not found
                switch(error.getCode()) {
                    case 403:
                    case 409:
                        break;
                    default:
                        assert false : "Unexpected and unhandled Nucleus error response code";
                        break;
                }
                results.add(new ClientResult<>(new DocumentNotFoundException(error.getError())));
            }

            return ResultIterator.fromResults(results);
        });
    }

    @Override
    public WorkspaceDocument uploadDocument(ProgressListener progress, UUID folderId, UUID documentId, AnnotatedPluginDocument doc, boolean systemDoc) throws ClientException {
        // The caller's document ID becomes the desired UUID, and the same retry options as the
        // update paths are used.
        UploadConfiguration config = new UploadConfiguration();
        config.setDesiredUuid(documentId);
        config.setProgressListener(progress);
        config.setSystemDocument(systemDoc);
        config.setRetryOptions(getRetryOptions());

        // An IOException is reported with the document name. An ApiException gets an HTML message
        // built from the document name and the message parsed from the error body, and execute
        // then maps any other failure.
        AnnotatedPluginDocumentParts documentParts = execute(
                () -> {
                    try {
                        return databaseConnector.uploadDocument(folderId, doc, config);
                    } catch (IOException e) {
                        throw new ClientException("There was a problem uploading the document \"" + doc.getName() + "\"", e);
                    } catch (ApiException e) {
                        String error = parseApiError(e).getItemA();
                        String errorMessage = String.format("<html>There was a problem uploading the document with name \"%s\"<br/><br/> " +
                                "<strong>%s</strong></html>", doc.getName(), error);
                        throw new ClientException(errorMessage, e);
                    }
                }
        );
        
        // The returned document carries a data source built from the uploaded parts, so its
        // contents can be read back without another download.
        return new WorkspaceDocument(
                NucleusConversions.toDocumentDescriptor(documentParts.getDocumentInfo()),
                documentParts.getSummaryElement(),
                new CachedDocumentData(this, documentParts),
                documentUpdater(execute(documentParts::getDocumentInfo))
        );
    }

    private ClientResult<Optional<WorkspaceDocument>> loadFromItem(ProgressListener progress, Item item) {
        return loadWorkspaceDocument(progress, DocumentInfo.fromNonFolderItem(item));
    }

    private ClientResult<Optional<WorkspaceDocument>> loadFromDetails(ProgressListener progress, DocumentDetails documentDetails) {
        return loadWorkspaceDocument(progress, DocumentInfo.fromDocumentDetails(documentDetails));
    }

    /**
     * Incomplete imports are skipped without a request. Locally held parts are used before any
     * download. Missing or corrupt remote documents become an empty result so callers can filter
     * them out, while other failures become a failed result.
     */
    private ClientResult<Optional<WorkspaceDocument>> loadWorkspaceDocument(Cancelable cancelable, DocumentInfo documentInfo) {
        // Skip downloading data for docs still uploading or incomplete.
        if (!Objects.equals(documentInfo.getMetadata().get("importStatus"), ImportStatus.Complete.getMetadataValue())) {
            return new ClientResult<>(Optional.empty());
        }

        final DownloadConfiguration configuration = new DownloadConfiguration();

        // Use the locally available parts if there are any, otherwise download them from the server
        ClientResult<Optional<AnnotatedPluginDocumentParts>> docOnDisk = tryExecute(() -> databaseConnector.getAnnotatedPluginDocumentParts(documentInfo));
        if (docOnDisk.isFailure()) {
            return docOnDisk.asFailure();
        }
        AnnotatedPluginDocumentParts documentParts;
        Optional<AnnotatedPluginDocumentParts> optionalPluginDocument = docOnDisk.getValue();

        if (optionalPluginDocument.isPresent()) {
            documentParts = optionalPluginDocument.get();
        } else {
            configuration.setProgressListener(ProgressListener.forCancelable(cancelable));
            // Progress follows the caller's cancelable, and the fallback to other blobs is turned
            // off, so a document without its own data fails here.
            configuration.setTryOtherBlobsIfNoGeneiousData(false);
            try {
                documentParts = execute(() -> databaseConnector.downloadDocument(documentInfo.getDocumentID(), configuration));
            } catch (DocumentNotFoundException | RemoteObjectCorrupted e) {
                return new ClientResult<>(Optional.empty());
            } catch (ClientException e) {
                return new ClientResult<>(e);
            }
        }

        WorkspaceDocument workspaceDocument = new WorkspaceDocument(NucleusConversions.toDocumentDescriptor(documentInfo),
                documentParts.getSummaryElement(),
                new CachedDocumentData(this, documentParts),
                documentUpdater(documentParts.getDocumentInfo()));
        return new ClientResult<>(Optional.of(workspaceDocument));
    }

    @Override
    public ClientResult<PermanentDeletionResult> deleteDocumentsPermanently(ProgressListener progress, List<AnnotatedPluginDocument> docs) throws ClientException {
        // Fails before any request if any document's URN does not hold a cloud document ID.
        List<UUID> docIds = toDocumentIds(docs);

        final BulkDeleteDocumentRequest deleteDocumentsRequest = new BulkDeleteDocumentRequest();
        deleteDocumentsRequest.setDocumentIDs(docIds);
        deleteDocumentsRequest.setPermanent(true);
        return tryExecute(() -> {
            DocumentBulkDeleteStatus documentBulkDeleteStatus = requireClient().dataManagementApi().deleteDocuments(deleteDocumentsRequest).getData();
            // Every requested ID that the server does not list as orphaned counts as deleted. For
            // example, a request for A, B and C with B orphaned reports A and C as deleted.
            Set<UUID> orphanedDocuments = Set.copyOf(documentBulkDeleteStatus.getOrphanedDocuments());
            List<UUID> deletedDocuments = new ArrayList<>();
            for (UUID id : docIds) {
                if (!orphanedDocuments.contains(id)) {
                    deletedDocuments.add(id);
                }
            }
            List<UUID> referencedDocumentsDeleted = documentBulkDeleteStatus.getReferencedDocumentsDeleted();

            return new PermanentDeletionResult(deletedDocuments, orphanedDocuments, referencedDocumentsDeleted);
        });
    }

    @Override
    public ClientResult<SoftDeletionResult> deleteDocumentsFromList(ProgressListener progress, List<AnnotatedPluginDocument> docs)
            throws ClientException
    {
        // Soft deletion uses the same request type with permanent set to false; the result lists
        // when each soft-deleted document expires.
        List<UUID> docIds = toDocumentIds(docs);

        final BulkDeleteDocumentRequest deleteDocumentsRequest = new BulkDeleteDocumentRequest();
        deleteDocumentsRequest.setDocumentIDs(docIds);
        deleteDocumentsRequest.setPermanent(false);

        return tryExecute(() -> {
                DocumentBulkDeleteStatusResponse documentBulkDeleteStatus = requireClient().dataManagementApi().deleteDocuments(deleteDocumentsRequest);
                return new SoftDeletionResult(documentBulkDeleteStatus.getData().getSoftDeletedDocumentExpiries());
        });

    }
    @Override
    public List<UpdatedDocument> updateDocumentsMetadata(
            ProgressListener progress,
            List<AnnotatedPluginDocument> documentsToUpdate,
            @Nullable List<DocumentInfo> documentOverrides,
            List<Long> versions
    ) throws ClientException {
        // The three input lists are parallel and indexed together, so overrides and versions must
        // be at least as long as the documents list. Linked maps keep the input order, and a
        // document listed twice keeps its last override and version.
        Map<AnnotatedPluginDocument, DocumentInfo> documentOverridesMap = new LinkedHashMap<>();
        Map<AnnotatedPluginDocument, Long> documentVersions = new LinkedHashMap<>();
        for (int i = 0; i < documentsToUpdate.size(); i++) {
            AnnotatedPluginDocument document = documentsToUpdate.get(i);
            if (documentOverrides != null) {
                documentOverridesMap.put(document, documentOverrides.get(i));
            }
            documentVersions.put(document, versions.get(i));
        }
        UpdateMetadataConfiguration configuration = new UpdateConfiguration();
        configuration.setProgressListener(progress);
        configuration.setRetryOptions(getRetryOptions());

        return execute(() -> {
            List<AnnotatedPluginDocumentParts> updatedParts;
            try {
                updatedParts = databaseConnector.updateMetadataForDocuments(documentsToUpdate, documentOverridesMap,
                                                                            documentVersions,
                                                                            configuration);
            } catch (IOException | DocumentOperationException e) {
                throw new ClientException("Failed to update document", e);
            }
            // Results carry no data source because only metadata changed. Each one keeps a updater
            // holding its new document info and the list of referenced documents deleted.
            return updatedParts.stream()
                           .map(parts -> {
                               DocumentInfo documentInfo = parts.getDocumentInfo();
                               return new UpdatedDocument(
                                       new WorkspaceDocument(
                                               NucleusConversions.toDocumentDescriptor(documentInfo),
                                               parts.getSummaryElement(),
                                               null,
                                               documentUpdater(documentInfo)
                                       ),
                                       parts.getReferencedDocumentsDeleted()
                               );
                           })
                           .collect(Collectors.toList());
        });
    }

    @Override
    public ResultIterator<UpdatedDocument> updateDocuments(
            ProgressListener progress,
            List<AnnotatedPluginDocument> documentsToUpdate,
            @Nullable List<DocumentInfo> info,
            boolean metadataOnly,
            List<Long> revisions)
            throws ClientException
    {

        // The counter counts documents the way the user sees them, which the progress message
        // below uses rather than the raw list size.
        BulkDocumentOperationProgressListenerUtilities.Counter counter = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentCount(documentsToUpdate);

        // Carries one document's inputs through the lazy iterator and holds the result, so the
        // peek step can still report progress against the original document.
        class PendingUpdate {
            private final AnnotatedPluginDocument document;
            @Nullable
            private final DocumentInfo info;
            @Nullable
            private final Long revision;
            private UpdatedDocument result;

            public PendingUpdate(AnnotatedPluginDocument document, DocumentInfo info, Long revision) {
                this.document = document;
                this.revision = revision;
                this.info = info;
            }
        }

        // Documents are updated one at a time
        List<PendingUpdate> docs = new ArrayList<>();
        // revisions must be at least as long as documentsToUpdate, and so must info when it is not
        // null; each index forms one pending update.
        for (int i = 0; i < documentsToUpdate.size(); i++) {
            AnnotatedPluginDocument document = documentsToUpdate.get(i);
            Long revision = revisions.get(i);
            DocumentInfo desiredDocInfo = info == null ? null : info.get(i);
            docs.add(new PendingUpdate(document, desiredDocInfo, revision));
        }

        // Nothing is sent until the iterator is read; each step updates one document through the
        // database connector.
        return ResultIterator.fromIterable(docs)
                .tryMapResults(update -> {
                    AnnotatedPluginDocument document = update.document;
                    Long revision = update.revision;
                    DocumentInfo desiredDocInfo = update.info;

                    UpdateConfiguration configuration = new UpdateConfiguration();
                    // Per-document progress is silenced; the caller's progress only receives the
                    // count message set in the peek step.
                    configuration.setProgressListener(ProgressListener.EMPTY);
                    configuration.setUpdateMetadataOnly(metadataOnly);
                    configuration.setRetryOptions(getRetryOptions());
                    UpdatedAnnotatedPluginDocumentParts updatedDocumentParts = execute(() -> {
                        try {
                            return databaseConnector.updateDocument(document, revision, configuration, desiredDocInfo);
                        } catch (IOException | DocumentOperationException e) {
                            throw new ClientException("Failed to update document", e);
                        }
                    });

                    DocumentInfo documentInfo = updatedDocumentParts.getDocumentInfo();
                    // A data source is built only when the update returned a data provider;
                    // otherwise the workspace document has none.
                    CachedDocumentData dataProvider = updatedDocumentParts.getDataProvider().isPresent()
                            ? new CachedDocumentData(this, updatedDocumentParts.getDocumentInfo(), updatedDocumentParts.getDataProvider().get())
                            : null;
                    update.result = new UpdatedDocument(
                            new WorkspaceDocument(
                                    NucleusConversions.toDocumentDescriptor(documentInfo),
                                    updatedDocumentParts.getSummaryElement(),
                                    dataProvider,
                                    documentUpdater(documentInfo)
                            ),
                            updatedDocumentParts.getReferencedDocumentsDeleted()
                    );
                    return new ClientResult<>(update);
                })
                .peek(update -> {
                    counter.completeOneDocumentOperation(update.document);
                    progress.setMessage("Updated " + counter.getFormattedCompletionString(false));
                })
                .map(update -> update.result);
    }

    /**
     * Creates a new options object on each call; upload and both update paths use it.
     */
    private RetryOptions getRetryOptions() {
        return new RetryOptions(RetryAlgorithm.Constant, 2, 0);
    }

    @Override
    public List<MovedDocument> moveDocuments(ProgressListener progress, List<URN> folders, UUID targetFolder) throws ClientException {
        BulkDocumentUpdateRequest moveRequest = new BulkDocumentUpdateRequest();
        Map<String, DocumentAndExpectedRevision> documentMap = new LinkedHashMap<>();
        // The list holds document URNs despite its name. Each is reduced to its document ID, and
        // any non-cloud URN throws IllegalArgumentException before a request is sent.
        for (URN uri : folders) {
            DocumentUpdates updates = new DocumentUpdates()
                    .newParentID(targetFolder);
            Optional<UUID> maybeId = NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(uri);
            if (maybeId.isPresent()) {
                // A null expected revision is sent, and duplicate IDs collapse into one entry
                // because the map is keyed by ID.
                documentMap.put(maybeId.get().toString(), new DocumentAndExpectedRevision().expectedRevision(null).updates(updates));
            } else {
                throw new IllegalArgumentException("Should be cloud document");
            }
        }
        moveRequest.setDocumentUpdates(documentMap);
        return execute(() -> {
            BulkDocumentUpdateResponse moveResponse;
            try {
                moveResponse = requireClient().dataManagementApi().updateDocuments(moveRequest).getData();
            } catch (ApiException e) {
                throw new ClientException("Failed to move documents", e);
            }
            // One MovedDocument is built per updated document in the response, each marked
            // successful and carrying an updater built from its new document info.
            return moveResponse.getDocumentUpdates().stream()
                    .map(doc -> {
                        DocumentInfo newInfo = DocumentInfo.fromDocumentDetails(doc.getUpdatedDocument());
                        return new MovedDocument(true, NucleusConversions.toDocumentDescriptor(newInfo), documentUpdater(newInfo));
                    })
                    .collect(Collectors.toList());
        });

    }

    @Override
    public WorkspaceFolder setFolderOwner(ProgressListener progress, UUID folderUuid, @Nullable UUID user) throws ClientException {
        return workspaceConnector.setFolderOwner(progress, folderUuid, user);
    }

    @Override
    public void clearCachedFolderIds() {
        // The next call to getWorkspaceFolders will look up the plugin folders again, creating any
        // that are missing.
        cachedFolderIds = null;
    }

    @Override
    public void addStateListener(LicenseStateListener listener) {
        connectionState.addListener(listener);
    }

    @Override
    public void removeStateListener(LicenseStateListener listener) {
        connectionState.removeListener(listener);
    }

    @Override
    public ConnectionLoginState compareAndSetLoginState(@Nullable ConnectionLoginState expectedCurrent, ConnectionLoginState desiredNewState) {
        // Returns the state found before the attempt. The login and logout methods compare it with
        // their expected state to decide whether they own the transition.
        return connectionState.compareAndSetLoginState(expectedCurrent, desiredNewState);
    }

    @Override
    public ConnectionRetryState compareAndSetRetryState(@Nullable ConnectionRetryState expectedCurrent, ConnectionRetryState desiredNewState) {
        return connectionState.compareAndSetRetryState(expectedCurrent, desiredNewState);
    }

    ResultIterator<Item> listFolderChildren(UUID folderUuid, List<String> fileTypes, List<String> excludedTypes, int depth) throws ClientException {
        // Every deletion status is requested, so the listing is not limited to active items.
        DeletionStatusType deletionStatusType = DeletionStatusType.ALL_ITEMS;
        return streamItems(() -> requireClient().dataManagementApi().listFolderChildrenStreamed(folderUuid,
                depth,
                fileTypes,
                excludedTypes,
                "",
                true,
                false,
                false,
                deletionStatusType
        ));
    }

    /**
     * Parses the items of a streamed JSON response one by one as the returned iterator is consumed.
     */
    private ResultIterator<Item> streamItems(CloudClient.ClientCall<InputStream> query) throws ClientException {
        InputStream jsonStream = execute(query);
        JsonFactory factory = new JsonFactory();
        JsonParser parser;
        try {
            parser = factory.createParser(jsonStream);
        } catch (IOException e) {
            throw new ClientException(e, "Failed to create parser");
        }
        parser.setCodec(objectMapper);

        return ResultIterator.fromCallback(callback -> {
            // The scan skips array brackets and other tokens until an object starts; readValueAs
            // then reads the whole object, nested fields included. For example, a stream holding
            // an array of two objects yields two items, and at the end of input the parser closes,
            // which ends the loops.
            while (!parser.isClosed()) {
                try {
                    while (JsonToken.START_OBJECT != parser.nextToken()) {
                        if (parser.isClosed()) {
                            return;
                        }
                    }
                    callback.accept(new ClientResult<>(parser.readValueAs(Item.class)));
                } catch (IOException e) {
                    GeneralUtilities.attemptClose(parser);
                    callback.accept(new ClientResult<>(new ClientException(e, "Failed to read document or folder")));
                    return;
                }
            }
        });
    }


    @Override
    public <V> ClientResult<V> tryExecute(CloudClient.ClientCall<V> method) {
        try {
            return new ClientResult<>(method.run());
        } catch ( ClientException e) {
            return new ClientResult<>(e);
        }
        catch (ProcessingException e) {
            // The transport failure is classified by its cause. SocketTimeoutException is not a
            // SocketException subclass, so it reaches its own branch and becomes a
            // RequestTimeoutException.
            Throwable cause = e.getCause();
            if (cause instanceof SocketException) {
                return new ClientResult<>(new ClientException("Operation timed out", cause));
            } else if (cause instanceof SocketTimeoutException) {
                return new ClientResult<>(new RequestTimeoutException(cause));
            } else if (cause instanceof UnknownHostException) {
                return new ClientResult<>(new ClientException("Unknown host", cause));
            } else if (cause instanceof SSLException) {
                return new ClientResult<>(new ClientException("SSL issue communicating with the server", cause));
            } else {
                return new ClientResult<>(new ClientException("Unexpected exception", cause));
            }
        }catch (ApiException e) {
            // A confirmed outage from the status page takes priority over the status-code mapping
            // below.
            BackendServerDownException backendDownException = getServerDownException(e.getCode());
            if (backendDownException != null) {
                return new ClientResult<>(backendDownException);
            }
            switch (e.getCode()) {
                case 400:
                    // For a 400, the error code in the body decides the exception type. For
                    // example, a body whose error code is SameNameAsSibling becomes a
                    // FolderAlreadyExistsException carrying the body's message.
                    Pair<String,String> errorTuple = parseApiError(e);
                    String message = errorTuple.getItemA();
                    String apiError = errorTuple.getItemB();
                    if (Objects.equals(apiError, "UnsupportedApiClientVersion")) {
                        // The client is too old to communicate with the backend, so tell the client
                        return new ClientResult<>(new UnsupportedClientException(message, e));
                    } else if (Objects.equals(apiError, "SameNameAsSibling")) {
                        return new ClientResult<>(new FolderAlreadyExistsException(message, e));
                    } else if (Objects.equals(apiError, "SameLocation")) {
                        return new ClientResult<>(new SameLocationException(message, e));
                    } else if (Objects.equals(apiError, "OrganizationUsersLimitExceeded")) {
                        return new ClientResult<>(new OrganizationUsersLimitExceededException(message, e));
                    }
                    // An unrecognised 400 falls through to the generic exception after the switch,
                    // using the parsed message.
                    break;
                case 401:
                    // Unauthorized
                    forceLogoutOn401();
                    // The logout runs before the result is returned, so the session is already
                    // torn down when the caller sees the expired-session exception.
                    return new ClientResult<>(UnauthorizedException.sessionExpired(e));
                case 403:
                    // Action forbidden for user
                    return new ClientResult<>(new RequestForbiddenException(parseApiError(e).getItemA(), e));
                case 502:
                    // Bad gateway
                    return new ClientResult<>(new ClientException("Bad gateway", true));
                case 503:
                    // Service unavailable
                    return new ClientResult<>(new ClientException("Server unavailable", true));
                case 504:
                    // Server timeout
                    return new ClientResult<>(new ClientException("Server gateway timed out", true));
            }

            // The message is null when the body is empty, is not JSON, or has no text message.
            return new ClientResult<>(new ClientException(e, parseApiError(e).getItemA()));
        } catch (DocumentUnavailableException e) {
            return new ClientResult<>(new DocumentNotFoundException(e));
        } catch (MultiException e) {
            // A shut down service locator means the request was cancelled
            if (!e.getErrors().isEmpty() && e.getErrors().get(0) instanceof IllegalStateException) {
                Throwable cause = e.getErrors().get(0);
                if (cause.getMessage().contains("ServiceLocatorImpl") && cause.getMessage().contains("has been shut down")) {
                    RequestCancelledException requestCancelledException = new RequestCancelledException();
                    requestCancelledException.addSuppressed(e);
                    return new ClientResult<>(requestCancelledException);
                }
            }
            return new ClientResult<>(new ClientException("An unknown error occurred", e));
        } catch (DocumentOperationException e) {
            Throwable cause = e.getCause();
            // A cancel, whether thrown directly or as the cause, becomes
            // RequestCancelledException; a missing part or unreadable storage becomes
            // RemoteObjectCorrupted.
            if (e instanceof DocumentOperationException.Canceled || cause instanceof DocumentOperationException.Canceled) {
                return new ClientResult<>(new RequestCancelledException(e));
            } else if (cause instanceof DocumentPartMissingException) {
                // Geneious is unable to read a document stored on Cloud.
                return new ClientResult<>(new RemoteObjectCorrupted(cause));
            } else if (cause instanceof NoStorageCanReadException) {
                // Geneious is unable to read a document stored on Cloud.
                return new ClientResult<>(new RemoteObjectCorrupted(cause));
            } else {
                return new ClientResult<>(new ClientException("There was a problem with the document", e));
            }
        } catch (JDOMException e) {
            return new ClientResult<>(new RemoteObjectCorrupted(e));
        } catch (IllegalStateException e) {
            // Some IllegalStateExceptions are thrown when the client connection is shut down
            Stream<String> messages = Stream.of(
                    "Client instance has been closed.",
                    "Request scope has been already shut down.",
                    "has been shut down"
            );

            String message = e.getMessage();
            // With no client the failure is always treated as a cancellation; otherwise the
            // message must contain one of the known shut-down texts. Any other
            // IllegalStateException is reported as a general problem.
            if (client == null || (message != null && messages.anyMatch(m -> message.contains(m)))) {
                RequestCancelledException cancelledException = new RequestCancelledException();
                cancelledException.addSuppressed(e);
                return new ClientResult<>(cancelledException);
            } else {
                return new ClientResult<>(new ClientException("There was a problem with " +  CloudPlugin.getProductName(), e));
            }
        } catch (Exception e) {
            return new ClientResult<>(new ClientException("There was a problem communicating with the server", e));
        }
    }

    /**
     * Returns null unless a status checker exists and the code is one of the server-down codes.
     * Even then it asks the status endpoint and returns an exception only when that confirms the
     * outage.
     */
    private BackendServerDownException getServerDownException(int statusCode) {
        if ((serverStatusChecker != null) && ServerStatusChecker.isServerDownStatus(statusCode)) {
            ServerStatusChecker.Status backendServerStatus = serverStatusChecker.checkStatus();
            if (backendServerStatus.isDown()) {
                return new BackendServerDownException(backendServerStatus.getMessage());
            }
        }
        return null;
    }

    @Override
    public <V> V execute(CloudClient.ClientCall<V> method) throws ClientException {
        // getOrThrow returns the value, or throws the ClientException that tryExecute mapped.
        return tryExecute(method).getOrThrow();
    }

    @Override
    public OrganizationInfo getOrganizationInfo(ProgressListener progress) throws ClientException {
        OrganizationDetails orgDetails =
                execute(() -> requireClient().organizationManagementApi()
        .getOrganization(session.organizationId)
        .getData());

        // The plan is treated as shared unless the organization's category is the personal
        // workspace category.
        boolean isPlanShared = orgDetails.getOrganizationProfile().getCategory()
                != OrganizationProfileInfo.CategoryEnum.PRIME_PERSONAL_WORKSPACE;
        return new OrganizationInfo(
                orgDetails.getName(),
                isPlanShared,
                orgDetails.getApiKeysEnabled()
        );
    }

    @Override
    public boolean isFeatureEnabled(String featureName) {
        // Reads the flags loaded in initializeSession.
        return permissionsManager.isFeatureEnabled(featureName);
    }

    @Override
    public boolean isSettingEnabled(String settingName) {
        return permissionsManager.isSettingEnabled(settingName);
    }

    @Override
    public OrganizationUserLimits getOrganizationUserLimits(ProgressListener progress) throws ClientException {
        OrganizationUserInfo userInfo = execute(
                () -> requireClient()
                    .organizationManagementApi()
                    .getOrganizationUsersInfo(session.organizationId)
                    .getData()
        );
        return new OrganizationUserLimits(userInfo.getUserLimit(), userInfo.getActiveUsers());
    }

    @Override
    public SharingInfo getFolderSharing(ProgressListener progress, UUID folderId) throws ClientException {
        // Three requests gather the folder's access list and the organization's users and groups.
        // Each entry is then matched to a principal: unlisted users are skipped, unknown groups
        // get a placeholder marked false, and an organization entry maps to the organization
        // principal.
        AccessControlList folderAcl = execute(
                () -> requireClient().dataManagementApi()
                                       .listAccessControls(folderId)
        ).getData();
        List<UserPrincipal> userPrincipals = execute(() -> requireClient().dataManagementApi()
                                                                .listUserPrincipals(session.organizationId)).getData();
        List<GroupPrincipal> groupPrincipals = execute(() -> requireClient().dataManagementApi()
                                                                 .listGroupPrincipals(session.organizationId)).getData();

        Principal organizationPrincipal = new Principal();
        organizationPrincipal.setPrincipalID(session.organizationId);
        organizationPrincipal.setPrincipalType(Principal.PrincipalTypeEnum.ORGANIZATION);
        CurrentUserInfo userInfo = getCurrentUserInfo();
        SharingPrincipal orgPrincipal = new SharingPrincipal(
                organizationPrincipal,
                userInfo.getOrganizationName(),
                "",
                true
        );

        List<SharingPrincipal> groupPrincipalObjects = new ArrayList<>();
        for (GroupPrincipal groupPrincipal : groupPrincipals) {
            Principal principal = new Principal();
            principal.setPrincipalID(groupPrincipal.getPrincipalId());
            principal.setPrincipalType(Principal.PrincipalTypeEnum.GROUP);
            groupPrincipalObjects.add(new SharingPrincipal(
                    principal,
                    groupPrincipal.getPrincipalData().getGroupName(),
                    groupPrincipal.getPrincipalData().getDescription(),
                    true
            ));
        }

        List<SharingPrincipal> userPrincipalObjects = new ArrayList<>();
        for (UserPrincipal userPrincipal : userPrincipals) {
            String fullName = NucleusConversions.fullName(userPrincipal.getPrincipalData().getGivenName(), userPrincipal.getPrincipalData().getFamilyName());
            Principal principal = new Principal();
            principal.setPrincipalID(userPrincipal.getPrincipalId());
            principal.setPrincipalType(Principal.PrincipalTypeEnum.USER);
            userPrincipalObjects.add(new SharingPrincipal(
                    principal,
                    fullName,
                    userPrincipal.getPrincipalData().getEmail(),
                    true
            ));
        }

        // Linked to keep the order of the access control entries
        Map<SharingPrincipal, SharingPermissions> folderPrincipals = new LinkedHashMap<>();
        List<PrincipalPermissions> entries = folderAcl.getEntries();
        // A folder with no entries returns empty group and user lists as well, not just an empty
        // permission map.
        if (entries == null) {
            return new SharingInfo(
                    orgPrincipal,
                    List.of(),
                    List.of(),
                    Map.of()
            );
        }
        for (PrincipalPermissions entry : entries) {
            if (entry == null) {
                continue;
            }
            UUID principalId = entry.getPrincipalID();
            Principal.PrincipalTypeEnum principalType = NucleusConversions.PRINCIPAL_TYPES.get(entry.getPrincipalType());
            if (principalType == null) {
                // A principal type missing from the conversion table aborts the whole call instead
                // of skipping the entry.
                throw new IllegalArgumentException("Unknown principal type: " + entry.getPrincipalType());
            }
            Principal principal = new Principal();
            principal.setPrincipalID(principalId);
            principal.setPrincipalType(principalType);

            SharingPrincipal folderPrincipal;
            switch (principalType) {
                case USER:
                    Optional<SharingPrincipal> usr = userPrincipalObjects.stream().filter(p -> p.getId().equals(principalId)).findAny();
                    if (usr.isPresent()) {
                        folderPrincipal = usr.get();
                    } else {
                        // Entries of users that are not listed are skipped
                        continue;
                    }
                    break;
                case GROUP:
                    Optional<SharingPrincipal> grp = groupPrincipalObjects.stream().filter(p -> p.getId().equals(principalId)).findAny();
                    if (grp.isPresent()) {
                        folderPrincipal = grp.get();
                    } else {
                        folderPrincipal = new SharingPrincipal(
                                principal,
                                "Unknown group",
                                "This group has been deactivated",
                                false
                        );
                    }
                    break;
                case ORGANIZATION:
                    folderPrincipal = orgPrincipal;
                    break;
                default:
                    assert false : "Unknown principal type: " + principalType;
                    continue;
            }
            SharingPermissions folderLevelPermissions = NucleusConversions.toSharingPermissions(entry);
            folderPrincipals.put(folderPrincipal, folderLevelPermissions);
        }

        return new SharingInfo(
                orgPrincipal,
                groupPrincipalObjects,
                userPrincipalObjects,
                folderPrincipals
        );
    }

    /**
     * @param permissions the permissions that the logged-in user needs
     * @return whether they have those permissions.  This will return true if the user is logged in AND had the requisite
     * permission when their user info was fetched, so this should only be used as a coarse check, not a security measure.
     */
    public boolean hasPermission(ApiPermissions permissions) {
        if (currentUserInfo == null) {
            return false;
        }
        // The enum's string form must equal one of the permission names stored in the cached user
        // info.
        return currentUserInfo.getPermissions().contains(permissions.toString());
    }

    @Override
    public SharingInfo getUserSettingSharing(ProgressListener progressListener, UUID documentId) throws ClientException {
        // A null ID skips the access-list request, so the result lists the organization's users
        // and groups with an empty permission map.
        AccessControlList folderAcl = null;
        if (documentId != null) {
            folderAcl = execute(
                () -> requireClient().userSettingsApi()
                                           .listUserSettingsAccessControls(documentId)
            ).getData();
        }
        List<UserPrincipal> userPrincipals = execute(() -> requireClient().dataManagementApi()
                                                                .listUserPrincipals(session.organizationId)).getData();
        List<GroupPrincipal> groupPrincipals = execute(() -> requireClient().dataManagementApi()
                                                                 .listGroupPrincipals(session.organizationId)).getData();

        Principal organizationPrincipal = new Principal();
        organizationPrincipal.setPrincipalID(session.organizationId);
        organizationPrincipal.setPrincipalType(Principal.PrincipalTypeEnum.ORGANIZATION);
        CurrentUserInfo userInfo = getCurrentUserInfo();
        SharingPrincipal orgPrincipal = new SharingPrincipal(
                organizationPrincipal,
                userInfo.getOrganizationName(),
                "",
                true
        );

        List<SharingPrincipal> groupPrincipalObjects = new ArrayList<>();
        for (GroupPrincipal groupPrincipal : groupPrincipals) {
            Principal principal = new Principal();
            principal.setPrincipalID(groupPrincipal.getPrincipalId());
            principal.setPrincipalType(Principal.PrincipalTypeEnum.GROUP);
            groupPrincipalObjects.add(new SharingPrincipal(
                    principal,
                    groupPrincipal.getPrincipalData().getGroupName(),
                    groupPrincipal.getPrincipalData().getDescription(),
                    true
            ));
        }

        List<SharingPrincipal> userPrincipalObjects = new ArrayList<>();
        for (UserPrincipal userPrincipal : userPrincipals) {
            // The current user is left out of the selectable users, so an access entry for the
            // current user is skipped in the loop below.
            if (userPrincipal.getPrincipalId().equals(session.userId)) continue;
            String fullName = NucleusConversions.fullName(userPrincipal.getPrincipalData().getGivenName(), userPrincipal.getPrincipalData().getFamilyName());
            Principal principal = new Principal();
            principal.setPrincipalID(userPrincipal.getPrincipalId());
            principal.setPrincipalType(Principal.PrincipalTypeEnum.USER);
            userPrincipalObjects.add(new SharingPrincipal(
                    principal,
                    fullName,
                    userPrincipal.getPrincipalData().getEmail(),
                    true
            ));
        }

        // Linked to keep the order of the access control entries
        Map<SharingPrincipal, SharingPermissions> folderPrincipals = new LinkedHashMap<>();
        List<PrincipalPermissions> entries = null;
        if (folderAcl != null) {
            entries = folderAcl.getEntries();
        }
        if (entries == null) {
            return new SharingInfo(
                    orgPrincipal,
                    groupPrincipalObjects,
                    userPrincipalObjects,
                    Map.of()
            );
        }
        for (PrincipalPermissions entry : entries) {
            if (entry == null) {
                continue;
            }
            UUID principalId = entry.getPrincipalID();
            Principal.PrincipalTypeEnum principalType = NucleusConversions.PRINCIPAL_TYPES.get(entry.getPrincipalType());
            if (principalType == null) {
                throw new IllegalArgumentException("Unknown principal type: " + entry.getPrincipalType());
            }
            Principal principal = new Principal();
            principal.setPrincipalID(principalId);
            principal.setPrincipalType(principalType);

            SharingPrincipal folderPrincipal;
            switch (principalType) {
                case USER:
                    Optional<SharingPrincipal> usr = userPrincipalObjects.stream().filter(p -> p.getId().equals(principalId)).findAny();
                    if (usr.isPresent()) {
                        folderPrincipal = usr.get();
                    } else {
                        // Entries of users that are not listed are skipped
                        continue;
                    }
                    break;
                case GROUP:
                    Optional<SharingPrincipal> grp = groupPrincipalObjects.stream().filter(p -> p.getId().equals(principalId)).findAny();
                    if (grp.isPresent()) {
                        folderPrincipal = grp.get();
                    } else {
                        folderPrincipal = new SharingPrincipal(
                                principal,
                                "Unknown group",
                                "This group has been deactivated",
                                false
                        );
                    }
                    break;
                case ORGANIZATION:
                    folderPrincipal = orgPrincipal;
                    break;
                default:
                    assert false : "Unknown principal type: " + principalType;
                    continue;
            }
            SharingPermissions folderLevelPermissions = NucleusConversions.toSharingPermissions(entry);
            folderPrincipals.put(folderPrincipal, folderLevelPermissions);
        }

        return new SharingInfo(
                orgPrincipal,
                groupPrincipalObjects,
                userPrincipalObjects,
                folderPrincipals
        );
    }

    @Override
    public WorkspaceFolder setFolderPermissions(ProgressListener listener, UUID folderUuid, Map<SharingPrincipal, SharingPermissions> principalChanges)
            throws ClientException {
        return workspaceConnector.setFolderPermissions(folderUuid, principalChanges);
    }

    @Override
    public void setUserSettingPermissions(ProgressListener listener, UUID documentId, Map<SharingPrincipal, SharingPermissions> principalChanges)
            throws ClientException {
        AccessControlList acl = new AccessControlList();
        // Each principal's flags become a permission list in the order FULL, WRITE, READ; for
        // example, write plus read gives WRITE then READ. Principals with no flags are left out of
        // the access list sent to the server.
        for (Map.Entry<SharingPrincipal, SharingPermissions> entry : principalChanges.entrySet()) {
            SharingPrincipal principal = entry.getKey();
            SharingPermissions permissions = entry.getValue();
            List<PrincipalPermissions.PermissionsEnum> permissionsList = new ArrayList<>();
            if (permissions.hasFullControl()) {
                permissionsList.add(PrincipalPermissions.PermissionsEnum.FULL);
            }
            if (permissions.canWrite()) {
                permissionsList.add(PrincipalPermissions.PermissionsEnum.WRITE);
            }
            if (permissions.canRead()) {
                permissionsList.add(PrincipalPermissions.PermissionsEnum.READ);
            }
            if (!permissionsList.isEmpty()) {
                // The principal type is mapped back through the inverse of the same table used
                // when reading access lists.
                acl.addEntriesItem(new PrincipalPermissions().permissions(permissionsList).principalID(principal.getId()).principalType(NucleusConversions.PRINCIPAL_TYPES.inverse().get(principal.getType())));
            }
        }

        execute(() -> {
            requireClient().userSettingsApi().replaceUserSettingsAccessControls(documentId, acl);
            return null;
        });
    }

    /**
     * Deletes one user setting and gives the whole organization read access to another.
     * @throws ClientException thrown if there is a client communication error
     */
    @Override
    public void shareWithOrganization(ProgressListener progress, UUID workspaceId, UUID settingId) throws ClientException {
        // The workflow setting is deleted first; if that fails the exception propagates and the
        // permissions of the other setting are left unchanged.
        CurrentUserInfo userInfo = getCurrentUserInfo();
        Principal principal = new Principal();
        principal.setPrincipalID(userInfo.getUser().getOrganizationID());
        principal.setPrincipalType(Principal.PrincipalTypeEnum.ORGANIZATION);
        SharingPrincipal orgPrincipal = new SharingPrincipal(
                principal,
                userInfo.getOrganizationName(),
                "",
                true
        );
        SharingPermissions orgPermissions = new SharingPermissions(true, false,
                false, false);
        deleteWorkflow(ProgressListener.EMPTY, workspaceId);
        setUserSettingPermissions(ProgressListener.EMPTY, settingId, Map.of(orgPrincipal, orgPermissions));
    }

    @Override
    public UserList listUsers(ProgressListener progressListener) throws ClientException {
        // The user list is requested for the session's organization with a true flag. The current
        // user's ID is passed to each conversion.
        UserDetailsListResponse allUsers = execute(() -> requireClient().userManagementApi().listUsers(session.organizationId, true));
        List<UserList.Member> users = new ArrayList<>();
        for (UserDetails nucleusUser : allUsers.getData()) {
            users.add(NucleusConversions.toUserListMember(nucleusUser, session.userId));
        }
        return new UserList(users);
    }

    @Override
    public UserList.Member createUser(ProgressListener progress, String email, String givenName, String familyName, String role)
            throws ClientException
    {
        // The new user joins the session's organization with a single role and is activated by
        // email.
        NewUser newUser = new NewUser();
        newUser.activation(NewUser.ActivationEnum.ACTIVATE_WITH_EMAIL);
        newUser.email(email);
        newUser.givenName(givenName);
        newUser.familyName(familyName);
        newUser.organizationID(session.organizationId);
        newUser.roles(List.of(role));

        UserDetails user = execute(() -> requireClient().userManagementApi().createUser(newUser).getData());
        return NucleusConversions.toUserListMember(user, session.userId);
    }

    @Override
    public UserList.Member updateUser(ProgressListener progress, UUID userId, String newGivenName, String newFamilyName, String role)
            throws ClientException
    {
        UserUpdates userUpdates = new UserUpdates();
        userUpdates.givenName(newGivenName);
        userUpdates.familyName(newFamilyName);
        userUpdates.roles(List.of(role));
        UserDetails updatedUser = execute(() -> requireClient().userManagementApi().updateUser(userId, userUpdates).getData());
        return NucleusConversions.toUserListMember(updatedUser, session.userId);
    }

    @Override
    public UserList.Member deactivateUser(ProgressListener progress, UUID userId, DeactivateUserBehaviour deactivateUserBehaviour)
            throws ClientException
    {
        String permissionsAction;
        UUID newOwner;
        // Unhandled options trip the assertion and then fall through to the transfer-all case, so
        // without assertions they act like CLAIM_ALL_OWNERSHIP. Both ownership options name the
        // current user as the new owner.
        switch (deactivateUserBehaviour) {
            case CLAIM_NONE:
                permissionsAction = "none";
                newOwner = null;
                break;
            case CLAIM_SHARED_OWNERSHIP:
                permissionsAction = "transferShared";
                newOwner = session.userId;
                break;
            default:
                assert false : "Unhandled option: " + deactivateUserBehaviour;
            case CLAIM_ALL_OWNERSHIP:
                permissionsAction = "transferAll";
                newOwner = session.userId;
                break;
        }
        final String finalPermissionsAction = permissionsAction;
        final UUID finalNewOwner = newOwner;
        // The user is deleted and then fetched again inside one execute call, so the returned
        // member reflects the deactivated account.
        UserDetails deactivatedUser = execute(() -> {
            requireClient().userManagementApi().deleteUser(userId, true, finalPermissionsAction, finalNewOwner);
            return requireClient().userManagementApi().getUser(userId).getData();
        });
        return NucleusConversions.toUserListMember(deactivatedUser, session.userId);
    }

    /**
     * Server-down codes are checked first against the status page. Otherwise the body is parsed: a
     * 400 with InvalidJsonBody means bad credentials, a 401 gives the server message, and a 403
     * reports disabled login. Every other case rethrows the original exception.
     */
    public static LoginException toLoginException(ApiException e, ServerStatusChecker helper) {
        final int statusCode = e.getCode();

        // Handle service maintenance errors first
        if (ServerStatusChecker.isServerDownStatus(statusCode)) {
            ServerStatusChecker.Status maintenanceStatus = helper.checkStatus();
            if (maintenanceStatus.isDown()) {
                return new LoginException(maintenanceStatus.getMessage());
            }
            return new LoginException("Unexpected error connecting to cloud service");
        }

        // Parse error message and code from response body
        Pair<String,String> errorTuple = parseApiError(e);
        String errorMessage = errorTuple.getItemA();
        String errorCode = errorTuple.getItemB();

        // Set default error message if parsing failed
        if (errorMessage == null || errorMessage.isBlank()) {
            // A missing message is expected only for codes above 500; the fallback text is used
            // either way.
            assert statusCode > 500: "Got a null or blank message during log in exception";
            errorMessage = "An unknown error occurred while signing in";
        }

        if (e.getCode() == 400) {
            assert errorCode != null && !errorCode.isBlank();
            if (errorCode.equals("InvalidJsonBody")) {
                return new LoginException("Invalid username or password");
            }
        }
        else if (e.getCode() == 401) {
            Logs.warning("Login attempt failed: %s", e.getError().toString());
            return new LoginException(errorMessage);
        }
        else if (e.getCode() == 403) {
            return new LoginException("Login is disabled: " + errorTuple.getItemA());
        }

        throw e;
    }

    @Override
    public ResultIterator<Workflow> listWorkflows(ProgressListener listener) throws ClientException {
        // Logged out gives RequestCancelledException before any request. All workflow settings of
        // the current user are fetched in one page from offset 0 with no upper limit, and settings
        // without data are skipped.
        if (client == null) {
            throw new RequestCancelledException();
        }
        return ResultIterator.fromIterable(execute(() -> requireClient().userSettingsApi().listUserSettings(
                session.userId,
                WORKFLOW_SETTING_NAME,
                null,
                true,
                0,
                Integer.MAX_VALUE,
                false
                ).getData()))
                .filter(userSetting -> userSetting.getData() != null)
                .mapResults(userSetting -> {
                    try {
                        // Each setting's data is parsed as XML; a parse failure becomes a failed
                        // result for that workflow only, and the other workflows are still
                        // returned.
                        Element workflow = new FastSaxBuilder().build(new StringReader(userSetting.getData().toString())).getRootElement();
                        return new ClientResult<>(new Workflow(
                                userSetting.getUserID(),
                                userSetting.getId(),
                                userSetting.getName(),
                                workflow,
                                NucleusConversions.toWorkflowPermissions(userSetting.getPermissions())
                        ));
                    } catch (JDOMException | IOException e) {
                        return new ClientResult<>(new ClientException("Failed to parse workflow " + userSetting.getId(), e));
                    }
                });

    }

    @Override
    public ResultIterator<Workflow> saveWorkflows(ProgressListener listener, Collection<Workflow> save) throws ClientException {
        // Lazy: each workflow is saved when the iterator reaches it. A null owner means the
        // current user. The saved XML is written in raw format, and the result keeps the local
        // element while taking IDs and permissions from the server response.
        return ResultIterator.fromIterable(save)
                .mapResults(workflow -> {
                    NewUserSetting body = new NewUserSetting();
                    body.setOrganizationID(session.organizationId);
                    body.setData(new XMLOutputter(Format.getRawFormat()).outputString(workflow.element));
                    return tryExecute(
                            () -> requireClient().userSettingsApi().createOrUpdateUserSetting(
                                    workflow.ownerId == null ? session.userId : workflow.ownerId,
                                    WORKFLOW_SETTING_NAME,
                                    workflow.name,
                                    body
                           )
                    ).map(UserSettingResponse::getData)
                            .map(uset -> new Workflow(
                                    uset.getUserID(),
                                    uset.getId(),
                                    uset.getName(),
                                    workflow.element,
                                    NucleusConversions.toWorkflowPermissions(uset.getPermissions())
                            ));
                });
    }

    @Override
    public void deleteWorkflow(ProgressListener listener, UUID id) throws ClientException {
        execute(() -> {
            requireClient().userSettingsApi().deleteUserSetting(id);
            return null;
        });
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreDeletedDocuments(ProgressListener progress, List<UUID> docIds) throws ClientException {
        // Restores documents through the data management API directly, while restoreDeletedItems
        // below goes through the workspace connector.
        RestoreDeletedItemsRequest moveRequest = new RestoreDeletedItemsRequest();
        moveRequest.setDocumentIDs(docIds);
        return execute(() -> requireClient().dataManagementApi().restoreDeletedItems(moveRequest));
    }

    private List<UUID> toDocumentIds(List<AnnotatedPluginDocument> documents) throws ClientException {
        List<UUID> docIds = new ArrayList<>();
        // Order is preserved, and the first URN without a cloud document ID aborts the whole
        // conversion.
        for (AnnotatedPluginDocument doc : documents) {
            UUID id = CloudUrns.toDocumentId(doc.getURN())
                    .orElseThrow(() -> new ClientException("Failed to get document id from URN: " + doc.getURN(), false));
            docIds.add(id);
        }
        return docIds;
    }

    @Nullable
    private static JsonNode readErrorBody(ApiException e) {
        // Returns null for an empty body or a body that is not JSON; otherwise it returns the
        // top-level error field, which may itself be null.
        final String responseBody = e.getResponseBody();
        if (responseBody == null || responseBody.isBlank()) { return null; }

        final JsonNode jsonBody;
        try {
            jsonBody = objectMapper.reader().readTree(responseBody);
        } catch (IOException ex) {
            return null;
        }

        return jsonBody.get("error");
    }

    public static Pair<String, String> parseApiError(ApiException e) {
        // For example, an error object holding the text message Bad and the text code SameLocation
        // gives the pair (Bad, SameLocation). A non-text code or message comes back as null.
        JsonNode jsonErrorObject = readErrorBody(e);
        if (jsonErrorObject == null) { return new Pair<>(null,null); }

        String message = null;
        JsonNode messageNode = jsonErrorObject.get("message");
        if ((messageNode != null) && (messageNode.isTextual())) {
            message = messageNode.asText();
        }

        String errorCode = null;
        JsonNode codeNode = jsonErrorObject.get("code");
        if ((codeNode != null) && (codeNode.isTextual())) {
            errorCode = codeNode.asText();
        }

        return new Pair<>(message, errorCode);
    }

    /**
     * Creates a function that passes along the Cloud DocumentInfo to the database updater in order
     * to update the document in the database.
     *
     * @param toAdd the DocumentInfo to apply
     * @return the function that performs the update
     */
    private WorkspaceDocument.Updater documentUpdater(DocumentInfo toAdd) {
        return document -> {
            // The connector is read when the updater runs, not when it is created, so an updater
            // used after logout does nothing.
            NucleusWritableDatabaseServiceConnector connector = this.databaseConnector;
            if (connector != null) {
                connector.applyUpdatesToDocument(document, toAdd);
            }
        };
    }

    public ClientHindrances getHindrances() {
        return hindrances;
    }

    @Override
    public DatabaseFolder createDatabaseFolder(ProgressListener progress, CloudDatabase databaseDocument)
            throws ClientException {
        Preconditions.checkNotNull(progress);
        Preconditions.checkNotNull(databaseDocument);
        // The plugin folders are looked up or created once per cache lifetime. The database's
        // per-user flag then picks the per-user or the shared folder as the parent.
        WorkspaceFolderIds folders = getWorkspaceFolders(progress);

        final UUID topLevelParentFolder = databaseDocument.isPerUser() ? folders.perUserFolderId : folders.sharedFolderId;
        final String databaseName = databaseDocument.getIdentifier().getName();

        WorkspaceFolder workspaceFolder = createWorkspaceFolder(progress, databaseName, topLevelParentFolder);
        return new DatabaseFolder(databaseDocument, workspaceFolder);
    }

    private WorkspaceFolderIds getWorkspaceFolders(ProgressListener progress) throws ClientException {
        // Double-checked locking: the volatile read skips the lock once the IDs are known, and the
        // second check inside the lock stops two callers from both creating the folders.
        if (cachedFolderIds == null) {
            synchronized (this) {
                if (cachedFolderIds == null) {
                    progress.setIndeterminateProgress();
                    cachedFolderIds = createWorkspaceFolders(progress);
                }
            }
        }
        return Objects.requireNonNull(cachedFolderIds);
    }

    /**
     * Finds the plugin's folders under the user's temporary folder, creating the ones that are missing.
     */
    private WorkspaceFolderIds createWorkspaceFolders(ProgressListener progress) throws ClientException {
        // Five equal subtasks: get the temporary folder, find the root, find or create the root's
        // children, then ensure the per-user folder and the shared folder.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progress, 5);
        overallProgress.beginSubtask();
        UUID temporaryFolder = execute(() -> requireClient().dataManagementApi()
                                                .createOrGetTemporaryFolder()
                                                .getData()
                                                .getFolderID()
        );

        UUID rootFolderId = null;
        UUID perUserFolderId = null;
        UUID sharedFolderId = null;

        overallProgress.beginSubtask();
        for (WorkspaceFolder child : getFolderTree(overallProgress, temporaryFolder, 1).children.get(temporaryFolder)) {
            // Matching is by exact name; if several children share the name, the last one listed
            // wins.
            if (ROOT_FOLDER_NAME.equals(child.name)) {
                rootFolderId = child.id;
            }
        }
        overallProgress.beginSubtask();
        if (rootFolderId == null) {
            // A newly created root has no children, so both subfolders are created in the steps
            // below.
            rootFolderId = createWorkspaceFolder(overallProgress, ROOT_FOLDER_NAME, temporaryFolder).id;
        } else {
            Collection<WorkspaceFolder> rootFolderChildren = getFolderTree(overallProgress, rootFolderId, 1).children.get(rootFolderId);
            for (WorkspaceFolder child : rootFolderChildren) {
                String childName = child.name;
                if (PER_USER_FOLDER_NAME.equals(childName)) {
                    perUserFolderId = child.id;
                } else if (SHARED_FOLDER_NAME.equals(childName)) {
                    sharedFolderId = child.id;
                }
            }
        }
        assert rootFolderId != null;

        overallProgress.beginSubtask();
        if (perUserFolderId == null) {
            perUserFolderId = createWorkspaceFolder(overallProgress, PER_USER_FOLDER_NAME, rootFolderId).id;
        }
        assert perUserFolderId != null;

        overallProgress.beginSubtask();
        if (sharedFolderId == null) {
            sharedFolderId = createWorkspaceFolder(overallProgress, SHARED_FOLDER_NAME, rootFolderId).id;
        }
        assert sharedFolderId != null;

        return new WorkspaceFolderIds(rootFolderId, perUserFolderId, sharedFolderId);
    }

    private WorkspaceFolder createWorkspaceFolder(ProgressListener progress, String name, UUID parentId) throws ClientException {
        // Sends one request holding one folder. The first result is taken, and getOrThrow rethrows
        // its failure, for example a FolderAlreadyExistsException when the name is already in use.
        ResultIterator<FolderCreationResult> creationResults = createFolders(
                progress,
                List.of(List.of(new FolderCreation.Request(name, parentId, false)))
        );
        boolean hasCreated = creationResults.hasNext(progress);
        assert hasCreated;

        FolderCreationResult results = creationResults.next().getOrThrow();
        return results.folder;
    }

    @Override
    public Collection<DatabaseFolder> listDatabaseFolders(ProgressListener progress) throws ClientException {
        WorkspaceFolderIds folders = getWorkspaceFolders(progress);

        // Per-user databases are listed before shared ones, each child folder becoming one
        // DatabaseFolder.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progress, 2);
        List<DatabaseFolder> documents = new ArrayList<>();
        overallProgress.beginSubtask();
        addFolderDocuments(overallProgress, folders.perUserFolderId, true, documents);
        overallProgress.beginSubtask();
        addFolderDocuments(overallProgress, folders.sharedFolderId, false, documents);

        return documents;
    }

    private void addFolderDocuments(
            ProgressListener progress,
            UUID folderId,
            boolean isPerUser,
            Collection<DatabaseFolder> addTo
    ) throws ClientException {
        CompositeProgressListener overallProgress = new CompositeProgressListener(progress, 2);

        overallProgress.beginSubtask();
        Collection<WorkspaceFolder> documents = getFolderTree(overallProgress, folderId, 1).children.get(folderId);
        assert documents != null;

        overallProgress.beginSubtask();
        // Progress is split evenly across the child folders; each becomes a database named after
        // the folder, carrying the given per-user flag.
        CompositeProgressListener multiUserDocumentProgress = new CompositeProgressListener(overallProgress, documents.size());
        for (WorkspaceFolder document : documents) {
            multiUserDocumentProgress.beginSubtask();
            CloudDatabase db = new CloudDatabase(document.name, isPerUser);
            addTo.add(new DatabaseFolder(db, document));
        }
        multiUserDocumentProgress.setComplete();
    }

    @Override
    public synchronized CurrentUserInfo getCurrentUserInfo() throws RequestCancelledException {
        // Synchronized lazy fetch. When logged out with nothing cached it returns null. The
        // request is not wrapped in execute, so callers such as getTempFolderId wrap this call to
        // get mapped errors.
        if (currentUserInfo == null && client != null) {
            currentUserInfo = requireClient().authApi().currentUser().getData();
        }
        return currentUserInfo;
    }

    /**
     * All three IDs are required to be non-null, so a cached instance always names a complete
     * folder tree.
     */
    private static final class WorkspaceFolderIds {
        public final UUID folderId;
        public final UUID perUserFolderId;
        public final UUID sharedFolderId;

        public WorkspaceFolderIds(UUID folderId, UUID perUserFolderId, UUID sharedFolderId) {
            Preconditions.checkNotNull(folderId);
            Preconditions.checkNotNull(perUserFolderId);
            Preconditions.checkNotNull(sharedFolderId);
            this.folderId = folderId;
            this.perUserFolderId = perUserFolderId;
            this.sharedFolderId = sharedFolderId;
        }
    }

    /**
     * Serves a document's plugin data from the first source that has it: a soft in-memory copy, a
     * valid file in the connection's disk cache, or a download into a temporary directory.
     */
    private static class CachedDocumentData implements PluginDocumentSource {
        private final NucleusCloudConnection connection;
        private final DocumentInfo documentInfo;
        private final DataProvider dataProvider;
        /**
         * Computed once on first use of the cache key and then reused.
         */
        private String sha;

        /**
         * The soft reference can be cleared under memory pressure, after which loadIntoMemory
         * reads the data from disk again.
         */
        private GeneiousSoftReference<PluginDocumentDataInMemory> inMemoryData = new GeneiousSoftReference<>(null);
        private PluginDocumentDataOnDisk dataOnDisk;
        private PluginDocumentDataOnDisk downloadedData;

        private CachedDocumentData(NucleusCloudConnection connection, AnnotatedPluginDocumentParts parts) {
            this(connection, parts.getDocumentInfo(), parts.getDataProvider());
        }

        private CachedDocumentData(NucleusCloudConnection connection, DocumentInfo documentInfo, DataProvider dataProvider) {
            this.connection = connection;
            this.documentInfo = documentInfo;
            this.dataProvider = dataProvider;
        }

        /**
         * The part IDs in use are sorted and joined with colons, hashed with SHA-256, and the
         * first 16 hex characters are kept. For example, parts b and a both give the string a:b,
         * so a document whose parts change gets a new cache group.
         */
        private List<String> getCacheKey() {
            // Compute a SHA based on sorted part IDs
            if (sha == null) {
                String partIdsConcat = dataProvider.getDocumentPartsInUse(documentInfo).stream()
                        .map(p -> p.getId().toString())
                        .sorted()
                        .collect(Collectors.joining(":"));
                sha = Hashing.sha256().hashBytes(partIdsConcat.getBytes()).toString().substring(0, 16);
            }
            return List.of(
                    documentInfo.getDocumentID().toString(),
                    "plugin_document",
                    sha
            );
        }

        @Override
        public void prefetch(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {

            // Note that dataOnDisk/downloadedData access are not synchronized.
            if (!isDataMissing()) {  // Nothing to do if the data is already available
                return;
            }

            // A cache group without its data file is removed, so the next write can create a fresh
            // one.
            List<String> cacheKey = getCacheKey();
            CloudDiskCache.CacheGroup cacheGroup = connection.diskCache.getCacheGroup(cacheKey, progress);
            if (cacheGroup != null) {
                Optional<File> cachedData = cacheGroup.getFile("data");
                if (cachedData.isPresent()) {
                    dataOnDisk = new PluginDocumentDataOnDisk(cachedData.get());
                } else {
                    dataOnDisk = null;
                    connection.diskCache.removeCacheGroup(ProgressListener.forCancelable(progress), cacheGroup);
                }
            }

            if (!isDataMissing()) {  // The data was found in the disk cache
                return;
            }

            // The load gets weight 0.01 and the write or download gets weight 0.001.
            List<ProgressListener> progressListeners =
                    ProgressListener.createSplitProgress(progress, new double[]{0.01, 0.001});

            PluginDocumentDataInMemory dataInMemory = loadIntoMemory(progressListeners.get(0));

            // When a cache group can be opened, the in-memory data is written into it and
            // committed, so later prefetches find it on disk. Otherwise the data is downloaded
            // into a temporary directory instead.
            Optional<CloudDiskCache.OpenCacheGroup> cacheGroupOptional = connection.diskCache.openCacheGroup(cacheKey);
            if (cacheGroupOptional.isPresent()) {
                File cachedData = cacheGroupOptional.get().getPath("data");
                dataOnDisk = dataInMemory.writeToDirectory(progressListeners.get(1), cachedData);
                connection.diskCache.commitCacheGroup(cacheGroupOptional.get(), progress);
            } else {
                download(progressListeners.get(1));
            }
        }

        /**
         * @return <code>true</code> if there is no valid data on disk or downloaded.
         */
        private boolean isDataMissing() {
            // For example, a cached disk copy that is no longer valid, with no download yet,
            // counts as missing.
            return (dataOnDisk == null || !dataOnDisk.isValid()) && (downloadedData == null || !downloadedData.isValid());
        }

        private void download(ProgressListener progress)
                throws IOException, JDOMException, DocumentPartMissingException
        {
            // Each call downloads into a new temporary directory and replaces any earlier
            // downloaded copy.
            File tempDir = FileUtilities.createTempDir(true);
            downloadedData = dataProvider.copyPluginDocumentData(progress, tempDir);
        }

        @Override
        public Element getElement(ProgressListener progress) throws IOException {
            try {
                // Every failure, including a missing part or bad XML, is reported to the caller as
                // an IOException.
                return loadIntoMemory(progress).getPluginDocumentElement();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private PluginDocumentDataInMemory loadIntoMemory(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {
            PluginDocumentDataInMemory dataInMemory = this.inMemoryData.get();
            // A download is needed only when there is no in-memory copy and no valid disk or
            // downloaded copy. Steps that are not needed get zero progress weight.
            boolean downloadNeeded = dataInMemory == null && isDataMissing();
            boolean loadNeeded = dataInMemory == null;

            CompositeProgressListener overallProgress = new CompositeProgressListener(progress, new double[] {downloadNeeded ? 0.01 : 0, loadNeeded ? 0.001 : 0});
            overallProgress.beginSubtask();

            if (downloadNeeded) {
                try {
                    download(overallProgress);
                    assert (downloadedData != null) : "downloadIfNecessary should set dataFromDownload";
                } catch (ApiException | IllegalStateException e){
                    throw new IOException(e);
                }
            }

            overallProgress.beginSubtask();
            if (loadNeeded) {
                PluginDocumentDataOnDisk source;
                // A valid disk-cache copy is preferred over the downloaded copy.
                if (dataOnDisk != null && dataOnDisk.isValid()) {
                    source = dataOnDisk;
                } else {
                    source = downloadedData;
                }
                dataInMemory = source.loadIntoMemory(overallProgress);
                // Only a soft reference is kept, so memory can reclaim the loaded data; the next
                // call reloads it from disk.
                inMemoryData = new GeneiousSoftReference<>(dataInMemory);
            }
            overallProgress.setComplete();

            return dataInMemory;
        }
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreDeletedItems(ProgressListener progress, List<UUID> docIds) throws ClientException {
        // Runs the workspace connector's restore through execute so that its errors are mapped
        // like every other call.
        return execute(() -> workspaceConnector.restoreDeletedItems(docIds));
    }

    @Override
    public WebsocketConnection getWebsocketConnection() {
        return this.websocketConnection;
    }

    @Override
    public NucleusWorkspaceConnector getWorkspaceConnector() {
        return this.workspaceConnector;
    }

    @Override
    @Nullable
    public UUID getUserId() {
        return session.userId;
    }

    @Override
    public CloudDiskCache getDiskCache() {
        return this.diskCache;
    }

    /**
     * The one check most calls use to turn a missing session into a RequestCancelledException
     * instead of a null dereference.
     */
    private NucleusClient requireClient() throws RequestCancelledException {
        if (this.client == null) {
            throw new RequestCancelledException();
        }
        return this.client;
    }

    @Override
    public void updateAdditionalXml(Map<UUID, RevisionAndAdditionalXml> revisions) throws ClientException {
        // Passes the client field directly, without the requireClient check.
        DocumentElementOperations.updateAdditionalXml(this, this.client, revisions);
    }

    /**
     * Immutable per-session identity. Its summary holds the HTML text shown as the account
     * summary.
     */
    static class SessionInfo {
        final UUID userId;
        final UUID organizationId;
        final String summary;

        SessionInfo(UUID userId, UUID organizationId, String summary) {
            this.userId = userId;
            this.organizationId = organizationId;
            this.summary = summary;
        }
    }
}
