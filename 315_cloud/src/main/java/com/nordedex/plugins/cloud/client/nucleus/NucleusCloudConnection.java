/*
 * Connects the workspace client interface to the server's REST client, covering login, document
 * transfer, folders, permissions, users, groups and stored settings. Each login entry point moves
 * the shared state holder from LOGGED_OUT to LOGGING_IN and then to LOGGED_IN or back to
 * LOGGED_OUT. On success initializeSession fills the per-session fields: client, activity stream,
 * folder service, database connector, schema manager, permission checker and session ids. Logout
 * clears those fields. Most remote calls go through execute or executeAsync, which turn library
 * and HTTP failures into ClientException subclasses wrapped in CloudResult, while requireClient
 * rejects calls made after logout with RequestCancelledException. Document bodies are served by
 * PluginDocumentSource, which holds a soft in-memory copy, an on-disk cache entry or a temporary
 * download.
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
import com.nordedex.geneious.nucleus.publicapi.DocumentUpdateItem;
import com.nordedex.geneious.nucleus.publicapi.DocumentUploadItem;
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
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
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
import com.nordedex.nucleus.rest.model.AccountActivation;
import com.nordedex.nucleus.rest.model.AclPermission;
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
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.nordedex.nucleus.rest.model.DocumentRevisionAndID;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.FolderTransferStrategy;
import com.nordedex.nucleus.rest.model.GroupDetails;
import com.nordedex.nucleus.rest.model.GroupMember;
import com.nordedex.nucleus.rest.model.GroupPrincipalInfo;
import com.nordedex.nucleus.rest.model.GroupSummary;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.NewApiKey;
import com.nordedex.nucleus.rest.model.NewGroup;
import com.nordedex.nucleus.rest.model.NewUser;
import com.nordedex.nucleus.rest.model.NewUserSetting;
import com.nordedex.nucleus.rest.model.OrganizationDetails;
import com.nordedex.nucleus.rest.model.OrganizationProfileCategory;
import com.nordedex.nucleus.rest.model.OrganizationStorageQuotaDetails;
import com.nordedex.nucleus.rest.model.OrganizationUserInfo;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsRequest;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.nucleus.rest.model.RevisionAndAdditionalXml;
import com.nordedex.nucleus.rest.model.UpdateGroup;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserPrincipalInfo;
import com.nordedex.nucleus.rest.model.UserSearchFilters;
import com.nordedex.nucleus.rest.model.UserSearchResult;
import com.nordedex.nucleus.rest.model.UserSetting;
import com.nordedex.nucleus.rest.model.UserSettingResponse;
import com.nordedex.nucleus.rest.model.UserUpdates;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.CloudDiskCache;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ConnectionStateHolder;
import com.nordedex.plugins.cloud.client.ConnectionStateListener;
import com.nordedex.plugins.cloud.client.Ids;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.RemoteObjectData;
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
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityStreamClient;
import com.nordedex.plugins.cloud.database.PerUserName;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.CandidateChooser;
import com.nordedex.plugins.cloud.login.CloudManifest;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.LoginRequest;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.login.ManifestLoader;
import com.nordedex.plugins.cloud.login.ServerAccount;
import com.nordedex.plugins.cloud.login.ServerInfo;
import com.nordedex.plugins.cloud.login.ServerStatusChecker;
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.LoginResult;
import com.nordedex.plugins.cloud.primitives.LoginResults;
import com.nordedex.plugins.cloud.primitives.QuotaInfo;
import com.nordedex.plugins.cloud.primitives.SearchResult;
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.SystemInfo;
import com.nordedex.plugins.cloud.primitives.UserDisplayName;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.dto.FolderChildIds;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderEntry;
import com.nordedex.plugins.cloud.workspace.dto.FolderIdChanges;
import com.nordedex.plugins.cloud.workspace.dto.FolderRename;
import com.nordedex.plugins.cloud.workspace.dto.FolderTreeSnapshot;
import com.nordedex.plugins.cloud.workspace.dto.ModificationTimes;
import com.nordedex.plugins.cloud.workspace.dto.UpdateRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderTreeRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequestVisitor;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;
import com.nordedex.plugins.jsonimportexport.GeneiousJsonExporter;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;

import jakarta.ws.rs.ProcessingException;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;
import javax.websocket.DeploymentException;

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
 * Talks to the Nucleus REST API.
 */
public final class NucleusCloudConnection implements CloudWorkspaceClient {
    public static final String NUCLEUS_ADMIN_ROLE = "nucleusAdmin";
    public static final String ORG_ADMIN_ROLE = "orgAdmin";
    public static final String REGULAR_USER_ROLE = "regularUser";
    /**
     * Shared by error-body parsing, item streaming and setting conversion. The static block below
     * runs once at class load, before any use, and makes it skip response properties the models do
     * not declare.
     */
    public static final ObjectMapper OBJECT_MAPPER = new JSON().getMapper();
    /**
     * Preference key holding the last name given to DocumentHistory, so updateDocumentHistoryName
     * only calls setUserName when the login's name differs from the stored one.
     */
    private static final String DOCUMENT_HISTORY_NAME_SET_KEY = "documentHistoryNameSet";

    /**
     * Folder names that fetchFolderIds looks for, and creates when absent: the plugin folder sits
     * under the user's temporary folder, and the per-user and shared folders sit inside it.
     */
    private static final String CLOUD_PLUGIN_FOLDER_NAME = "GeneiousCloudPlugin";
    private static final String PER_USER_FOLDER_NAME = "PerUser";
    private static final String SHARED_FOLDER_NAME = "Shared";
    /**
     * Fired on the Swing thread when initializeSession completes and when user details change
     * while a session exists; listeners are held weakly by this manager.
     */
    private final WeakSimpleListenerManager listeners = new WeakSimpleListenerManager();
    /**
     * Refresh-token store from the built client; logoutFromServer locks on it while sending its
     * token, and clearSessionState drops it.
     */
    private RefreshTokenStore sessionHandle = null;
    /**
     * User-setting names: workflows are listed and saved under the first, and the favourite folder
     * id set is read and written under the second.
     */
    private static final String WORKFLOW_SETTING_NAME = "geneious_prime_workflow_v2";
    private static final String FAVORITE_FOLDERS_SETTING = "favorite_folders";

    static {
        // Ignore response properties that the models don't declare
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Null while logged out and assigned near the end of initializeSession; every method that
     * reads session.userId or session.organizationId needs a completed login.
     */
    SessionDetails session;
    private NucleusClient client;
    /**
     * Copied from the built client at login and returned by getUserName.
     */
    private String endpointUrl;
    /**
     * This and stylingName are set to an empty string when the built client gives null, so
     * getServerAddress can call isEmpty on them while logged in.
     */
    private String defaultName;
    private String stylingName;
    /**
     * Activity stream connection, connected in initializeSession and stopped in logoutFromServer;
     * isConnected and getConnectionState read it directly.
     */
    private ActivityStreamClient websocket;
    /**
     * Access to the workspace-related operations.
     */
    private NucleusFolderService workspaceService;
    /**
     * Status checker for the current server; getServerDownException consults it so that down
     * status codes become BackendServerDownException. restoreSession assigns it before its ping so
     * a failed ping can use it.
     */
    private ServerStatusChecker endpointHelper;

    /**
     * Performs document upload, download and update; created per login and set to null at logout.
     * createDocumentUpdater rereads this field on each call for that reason.
     */
    private NucleusWritableDatabaseServiceConnector databaseConnector;
    private NucleusMetadataSchemaManager metadataSchemaManager;
    /**
     * Holds login and retry states; transitions are compare-and-set on an expected old state, with
     * null meaning unconditional.
     */
    private final ConnectionStateHolder loginStateMachine;
    private final SearchValidator searchHandler = new ConditionSupport();
    /**
     * Turns a SearchRequest into the server's ItemSearchQuery for searchItemsInFolder.
     */
    private final SearchRequestVisitor<ItemSearchQuery> searchQueryAdapter = new SearchQueryConverter();
    /**
     * Stores previously fetched remote data on the local disk.
     */
    final CloudDiskCache diskCache = new CloudDiskCache();

    /**
     * Cached by getCurrentUser, filled eagerly by restoreSession and cleared at logout;
     * hasPermission returns false while it is null.
     */
    private CurrentUserInfo currentUser = null;
    /**
     * Created per login from the organization id; isValidUsername and isValidGroupName dereference
     * it, and getServerAddress goes through isValidUsername.
     */
    private PermissionChecker permissionChecker = null;

    /**
     * Guards lazy loading of {@link #workspaceFolders}.
     */
    private final Object stateLock = new Object();

    /**
     * Passed to AuthenticationManager in the constructor and returned unchanged by getHindrances.
     */
    private final ClientHindrances hindrances;

    /**
     * Type excluded from listing and search streams, so those streams yield only non-folder items
     * for document conversion.
     */
    public static final String FOLDER_TYPE = "folder";

    /**
     * Identifiers of the plugin's own folders in the workspace.
     */
    private static final class WorkspaceFolders {
        public final UUID pluginFolderId;
        public final UUID perUserFolderId;
        public final UUID sharedFolderId;

        /**
         * Null ids are rejected with NullPointerException, so a cached instance always holds all
         * three folders.
         */
        public WorkspaceFolders(UUID pluginFolderId, UUID perUserFolderId, UUID sharedFolderId) {
            Preconditions.checkNotNull(pluginFolderId);
            Preconditions.checkNotNull(perUserFolderId);
            Preconditions.checkNotNull(sharedFolderId);

            this.pluginFolderId = pluginFolderId;
            this.perUserFolderId = perUserFolderId;
            this.sharedFolderId = sharedFolderId;
        }
    }

    /**
     * Filled lazily by getCachedFolderIds with double-checked locking on stateLock; volatile so
     * other threads see the finished instance. clearCache sets it back to null to force a refetch.
     */
    @Nullable
    private volatile WorkspaceFolders workspaceFolders = null;
    /**
     * Runs the login flows and configures client builders; it receives this connection and the
     * user-details listener at construction.
     */
    private final AuthenticationManager authenticationManager;
    /**
     * Loaded once in the constructor; restoreSession uses it to rebuild a client from stored
     * options.
     */
    private final CloudManifest cloudManifest;
    /**
     * The service that owns this connection, if any.
     */
    @Nullable
    private final NucleusCloudService cloudService;


    /**
     * Nothing is contacted here apart from manifest loading; the connection stays logged out until
     * restoreSession, loginAfterPing or loginWithCandidates succeeds.
     */
    public NucleusCloudConnection(
            ClientHindrances hindrances,
            NucleusClientConfig.LoggingType loggingType,
            SignpostingSetup signpostSession,
            URL manifestUrl,
            NucleusCloudService rootService
    ) throws MalformedManifestException {
        this.hindrances = hindrances;
        loginStateMachine = new ConnectionStateHolder();
        // Reads the session field when it is called, so detail updates that arrive before
        // initializeSession finishes or after logout fire no listeners.
        UserDetailsUpdateListenerHolder detailsListener = details -> {
            if (session != null) {
                SwingUtilities.invokeLater(listeners::fire);
            }
        };
        // A null URL selects the default manifest; a given URL is loaded and may throw
        // MalformedManifestException, which aborts construction.
        cloudManifest = manifestUrl == null ? ManifestLoader.defaultManifest() : ManifestLoader.fromUrl(manifestUrl);
        authenticationManager = new AuthenticationManager(this, hindrances, loggingType, signpostSession, detailsListener);
        // The disk cache is enabled for every connection; PluginDocumentSource writes document
        // data into it.
        diskCache.setEnabled(true);
        cloudService = rootService;
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public CloudManifest getCloudManifest() {
        return cloudManifest;
    }

    /**
     * Synchronized like the other login and logout entry points, so only one of them changes the
     * state holder at a time. targetState starts as LOGGED_OUT, so each early return or failure
     * ends logged out with stored options cleared.
     */
    public synchronized void restoreSession() throws UnsupportedClientException {
        ConnectionLoginState targetState = ConnectionLoginState.LOGGED_OUT;
        // Moves LOGGED_OUT to LOGGING_IN; the result is compared with the expected old state, so
        // any other value means a session or another transition already exists and nothing is
        // done.
        ConnectionLoginState logState = resolveLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN);
        if (logState != ConnectionLoginState.LOGGED_OUT) {
            return;
        }
        try {
            // Empty when nothing was stored; the return still passes through the finally block,
            // which leaves the state LOGGED_OUT.
            Optional<NucleusClientBuilder> clientBuilder = NucleusClientBuilder.fromStoredOptions(OBJECT_MAPPER, getCloudManifest());
            if (clientBuilder.isEmpty()) {
                return; // Nothing stored - stay logged out
            }
            // The authentication manager configures the builder, and the status checker is stored
            // before the ping so a down status code can be explained.
            var client2 = authenticationManager.configureBuilder(clientBuilder.get()).build();
            var nucleusClient = client2.client;
            this.endpointHelper = client2.endpointHelper;
            try {
                // Ping the server before restoring the session
                nucleusClient.metaApi().getApplicationInformation();
            } catch (ApiException e) {
                // A down code with a down status shows a dialog with the status message and then
                // throws; other ApiExceptions carry on to the error-code check.
                BackendServerDownException serverDownException = getServerDownException(e.getCode());
                if (serverDownException != null) {
                    Dialogs.showMessageDialog(serverDownException.getMessage(), CloudPlugin.getProductName() + " is currently unavailable");
                    throw serverDownException;
                }

                // Only the UnsupportedApiClientVersion code stops the restore with
                // UnsupportedClientException; any other error body lets the restore continue to
                // the current-user request.
                Pair<String, String> errorPair = parseErrorPair(e);
                if (Objects.equals(errorPair.getItemB(), "UnsupportedApiClientVersion")) {
                    throw new UnsupportedClientException(errorPair.getItemA(), e);
                }
                // Otherwise carry on with the login.
            } catch (ProcessingException ex) {
                // A transport failure during the ping logs and returns; the finally block then
                // clears stored options, so the next start does not retry them.
                Logs.warning("Cloud: Could not log in automatically: " + StringUtilities.formatStackTrace(ex));
                return;
            }

            // Runs through execute, so failures arrive as ClientException and are logged by the
            // catch below; the read-only flag reaches the state holder before the session is set
            // up.
            this.currentUser = execute(() -> client2.client.authApi().currentUser().getData());
            setReadOnlyMode(currentUser.getReadOnlyMode());
            UserDetails details = currentUser.getUser();
            // The description is HTML listing the user and organization ids; getCurrentUserDetails
            // later returns it with the user details.
            initializeSession(
                    client2,
                    details,
                    String.format("<b>User ID:</b> %s<br><b>Org ID:</b> %s<br>", details.getId(), details.getOrganizationID())
            );
            // Set only after initializeSession returns, so an exception from it leaves targetState
            // LOGGED_OUT.
            targetState = ConnectionLoginState.LOGGED_IN;
        } catch (ClientException e) {
            Logs.warning("An error occurred while restoring session from preferences: " + StringUtilities.formatStackTrace(e));
        } finally {
            // Passing null as the expected state makes this transition unconditional; stored
            // options are then cleared only for a failed restore.
            final ConnectionLoginState newState = resolveLoginState(null, targetState);
            if (targetState == ConnectionLoginState.LOGGED_OUT) {
                // Forget the stored options so the next login starts afresh.
                NucleusClientBuilder.clearStoredOptions();
            }
            // Checks with assertions enabled that the state was still LOGGING_IN, which holds
            // because every transition out of it happens in these synchronized methods.
            assert newState == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * If no client exists getCurrentUser returns null and the call on it throws inside the lambda;
     * executeAsync's final catch turns that into a ClientException.
     */
    public UUID getTempFolderId() throws ClientException {
        return execute(() -> getCurrentUser().getTempFolderID());
    }

    @Override
    public boolean isConnected() {
        // websocket exists only between initializeSession and logout.
        return websocket.isConnected();
    }

    @Override
    public String getUserName() {
        return endpointUrl;
    }

    @Override
    public String getServerAddress() {
        // Returns stylingName when the permission checker rejects the literal candidate as a
        // username and stylingName is non-empty; otherwise defaultName. For example a rejected
        // candidate with an empty stylingName gives defaultName.
        return !isValidUsername("geneiousStyling") && !stylingName.isEmpty() ? stylingName : defaultName;
    }

    public void setReadOnlyMode(boolean readOnly) {
        // The read-only flag is forwarded to the state holder through notifyConnectivity.
        this.loginStateMachine.notifyConnectivity(readOnly);
    }

    @Override
    public ConnectionLoginState getLoginState() {
        return loginStateMachine.getLoginState();
    }

    /**
     * Carries the user-facing message built by toLoginException.
     */
    public static class LoginException extends Exception {

        public LoginException(String message) {
            super(message);
        }
    }

    /**
     * Pairs a login endpoint with its server; the status checker is built from the server's base
     * URL at construction.
     */
    public static class LoginRequestDetails {
        public final LoginEndpoint endpoint;
        public final ServerInfo server;
        public final ServerStatusChecker serverDetails;

        public LoginRequestDetails(LoginEndpoint endpoint, ServerInfo server) {
            this.endpoint = endpoint;
            this.server = server;
            this.serverDetails = new ServerStatusChecker(server.getBaseUrl());
        }

        @Override
        public String toString() {
            return "LoginRequestDetails{" +
                    "endpoint=" + endpoint +
                    ", server=" + server +
                    '}';
        }
    }

    /**
     * Logs in through the given account flow and sets up the session on success.
     */
    public synchronized LoginResult loginAfterPing(
            LoginRequest request,
            boolean readOnly,
            ServerAccount session,
            CandidateChooser candidateChooser
    ) throws ClientException {
        // Checked with assertions enabled only; the maintenance rewrite below uses the server
        // count.
        assert !session.servers.isEmpty() : "Flow provided must contain at least one server";
        // Same LOGGED_OUT to LOGGING_IN guard as restoreSession; a mismatch returns a failure with
        // an empty message and changes no state.
        ConnectionLoginState logState = resolveLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN);
        if (logState != ConnectionLoginState.LOGGED_OUT) {
            return LoginResult.failure("");
        }
        // Decides the state the finally block writes: LOGGED_IN when true, LOGGED_OUT otherwise.
        boolean connected = false;
        try {
            // On failure with more than one server, an error message starting with the maintenance
            // prefix has that prefix replaced by a line about some accounts and a sentence added;
            // for example "<prefix>. Try later." becomes "Some accounts are currently undergoing
            // scheduled maintenance. Try later. Login attempts to those accounts will fail."
            LoginResult result = execute(() -> authenticationManager.loginAfterPing(request, readOnly, session, candidateChooser));
            if (result.success) {
                connected = true;
                // The description lists server name and address, user and organization ids and
                // account type as HTML.
                initializeSession(
                        result.client,
                        result.user,
                        String.format("<b>Connected to:</b> %s (%s)<br><b>User ID:</b> %s<br><b>Org ID:</b> %s<br><b>Account type:</b> %s",
                                result.server.name, result.server.getAddress(), result.user.getId(), result.user.getOrganizationID(), result.accountType)
                );
                return result;
            } else if (session.servers.size() > 1
                    && result.errorMessage != null
                    && result.errorMessage.startsWith("Geneious Cloud is down for planned maintenance")
            ) {
                // Several servers were tried - provide a friendlier message
                return LoginResult.failure(result.errorMessage.replace("Geneious Cloud is down for planned maintenance", "Some accounts are currently undergoing scheduled maintenance")
                        + " Login attempts to those accounts will fail."
                );
            }
            return result;
        } finally {
            // Unconditional transition out of LOGGING_IN; the assertion expects that nothing else
            // changed the state in between.
            ConnectionLoginState newState = resolveLoginState(null, connected ? ConnectionLoginState.LOGGED_IN : ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Tries several server candidates through the authentication manager; only the result chosen
     * by getSuccessfulResult initializes the session, and the full result set is returned.
     */
    public synchronized LoginResults loginWithCandidates(
            LoginRequest request,
            boolean readOnly,
            List<LoginRequestDetails> initialCandidates
            ) throws ClientException {
        assert !initialCandidates.isEmpty(): "You must provide at least one server";
        // A session or transition already in progress yields an empty result array and no state
        // change.
        ConnectionLoginState logState = resolveLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN);
        if (logState != ConnectionLoginState.LOGGED_OUT) {
            return new LoginResults(new LoginResult[0]);
        }
        boolean connected = false;
        try {
            // Called directly rather than through execute, so its exceptions reach the caller
            // without translation.
            LoginResults results = authenticationManager.loginWithCandidates(request, readOnly, initialCandidates);

            if (results.hasSuccess()) {
                connected = true;
                LoginResult primary = results.getSuccessfulResult();
                initializeSession(
                        primary.client,
                        primary.user,
                        String.format("<b>Connected to:</b> %s (%s)<br><b>User ID:</b> %s<br><b>Org ID:</b> %s<br><b>Account type:</b> %s",
                                primary.server.name, primary.server.getAddress(), primary.user.getId(), primary.user.getOrganizationID(), primary.accountType)
                );
            }

            return results;
        } finally {
            // Same unconditional finish as loginAfterPing.
            ConnectionLoginState newState = resolveLoginState(null, connected ? ConnectionLoginState.LOGGED_IN : ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Initialize {@code NucleusCloudConnection} upon completed log in.
     */
    private void initializeSession(final NucleusClient2 client2,
                                   @Nullable UserDetails details,
                                   String detailsDescription)
            throws ClientException {
        // Copies every per-session reference from the built client; the folder service and schema
        // manager are then created from the new client, and clearSessionState later resets these
        // same fields.
        this.client = client2.client;
        this.endpointUrl = client2.endpointUrl;
        // Null names become empty strings so getServerAddress can test them with isEmpty.
        this.defaultName = client2.defaultName != null ? client2.defaultName : "";
        this.stylingName = client2.stylingName != null ? client2.stylingName : "";
        this.websocket = client2.websocket;
        this.workspaceService = new NucleusFolderService(client, this);
        this.endpointHelper = client2.endpointHelper;
        this.sessionHandle = client2.sessionHandle;

        metadataSchemaManager = NucleusMetadataSchemaManager.createWithDefaultCache(this.client.dataManagementApi(), this.client.authApi());

        // Fetched only when the caller had no details; getCurrentUser needs the client assigned
        // above, so this must follow that assignment.
        if (details == null) {
            details = execute(() -> getCurrentUser().getUser());
        }

        // The permission checker and session both need the organization id, so they follow the
        // details lookup.
        this.permissionChecker = PermissionChecker.create(details.getOrganizationID(), this, client);

        session = new SessionDetails(
                details.getId(),
                details.getOrganizationID(),
                detailsDescription
        );
        // Listeners run later on the Swing thread, after session is assigned.
        SwingUtilities.invokeLater(listeners::fire);

        // Supplies exporters to the database connector: one is looked up by class name through
        // PluginUtilities and the JSON exporter is created on each call.
        ExporterFactory exporterFactory = new ExporterFactory() {
            public DocumentFileExporter getAssemblyReportDocumentHtmlExporter() {
                return PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter");
            }

            public DocumentFileExporter getJsonSequenceViewerExporter() {
                return new GeneiousJsonExporter();
            }
        };

        // The connector shares ItemStream's executor and this session's schema manager.
        databaseConnector = new NucleusWritableDatabaseServiceConnector(client, ItemStream.executor, exporterFactory, this.metadataSchemaManager);
        // A failed activity-stream connection does not fail the login; it is logged and the user
        // sees a dialog that can be suppressed under the websocketConnectionUnavailable key.
        try {
            client2.websocket.connect();
        } catch (URISyntaxException | DeploymentException | IOException | NoSuchAlgorithmException e) {
            Logs.warning(StringUtilities.formatStackTrace(e));
            e.printStackTrace();
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(
                            Dialogs.OK_CANCEL,
                            "Direct Cloud Connection Unavailable",
                            null,
                            Dialogs.DialogIcon.QUESTION
                    ),
                    "<html>" +
                            "<b>Problems establishing a direct connection to cloud workspace. Other users' changes may take slightly longer to appear.</b><br><br>" +
                            "Technical Details: Websocket connection could not be established. " +
                            "This will only affect how frequently you see other users' changes in the workspace. " +
                            "Please contact your IT department if this affects you adversely." +
                            "<html>",
                    "websocketConnectionUnavailable",
                    "Don't show again"
            );
        }
        // Runs after the connection attempt, followed by starting the owning service's child
        // services, which is skipped when there is no owning service.
        updateDocumentHistoryName(details);

        if (cloudService != null) {
            cloudService.startChildServices();
        }
    }

    /**
     * Builds the name as given name, a space and family name; for given "A" and family "B" it
     * stores "A B". A null part appears as the text null. The preference node belongs to this
     * class's package.
     */
    private void updateDocumentHistoryName(UserDetails details) {
        String documentHistoryName = details.getGivenName() + " " + details.getFamilyName();
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Only a name different from the stored one is pushed to DocumentHistory, so repeated
        // logins as the same user change nothing.
        if (!documentHistoryName.equals(prefs.get(DOCUMENT_HISTORY_NAME_SET_KEY, null))) {
            DocumentHistory.setUserName(documentHistoryName);
            prefs.put(DOCUMENT_HISTORY_NAME_SET_KEY, documentHistoryName);
        }
    }

    @Override
    public SearchValidator getSearchService() {
        return searchHandler;
    }

    @Override
    public void syncElementProviders(ProgressListener progress,
                                     Map<UUID, Map<String, ElementProvider>> oldValues,
                                     Map<UUID, Map<String, ElementProvider>> newValues)
    throws ClientException {
        // requireClient runs before delegation, so these element-provider calls fail with
        // RequestCancelledException once logged out; ElementProviderOperations receives this
        // connection and the client.
        ElementProviderOperations.syncElementProviders(this, requireClient(), progress, oldValues, newValues);
    }

    @Override
    public void updateFieldValues(ProgressListener progress, UUID documentId, Set<String> fieldCodes, boolean includeComputed)
    throws ClientException {
        ElementProviderOperations.updateFieldValues(this, requireClient(), progress, documentId, fieldCodes, includeComputed);
    }

    @Override
    public void setDocumentVersions(ProgressListener progress, Map<UUID, Long> documentIdsToRevisions) throws ClientException {
        ElementProviderOperations.setDocumentVersions(
                this,
                requireClient(),
                progress,
                documentIdsToRevisions
        );
    }

    @Override
    public Map<UUID, Map<String, ElementProvider>> getElementProviders(
            ProgressListener progress,
            Map<UUID, Long> documentIdsToRevisions,
            @Nullable Set<String> fieldCodes,
            boolean includeComputedFields
    ) throws ClientException {
        return ElementProviderOperations.getElementProviders(
                this,
                requireClient(),
                progress,
                documentIdsToRevisions,
                fieldCodes,
                includeComputedFields
        );
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progress) throws ClientException {
        // The schema manager is null while logged out, so the check turns that case into a
        // ClientException with a message instead of a NullPointerException.
        if (metadataSchemaManager == null) {
            throw new ClientException("Cannot fetch NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        // MetadataProcessingException is rethrown inside the lambda as ClientException with its
        // message, which executeAsync passes on unchanged.
        return execute(() -> {
            try {
                return NucleusMetadataSchemaManager.convertToNoteTypes(metadataSchemaManager.getOrganizationSchemaGroups());
            } catch (MetadataProcessingException e) {
                throw new ClientException("Retrieval/coercion of metadata schema from Nucleus failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Despite the getter-style name, this creates or updates schema groups on the server for the
     * given note types and returns the map the schema manager produces.
     */
    @Override
    public Map<DocumentNoteType, String> getNoteValues(
            ProgressListener progress,
            List<DocumentNoteType> docNoteTypes
    ) throws ClientException {
        if (metadataSchemaManager == null) {
            throw new ClientException("Cannot save NoteTypes because metadata management is not initialized (is used logged in?)", false);
        }
        // Only sync the metadata schema with permission to manage it
        if (!(hasPermission(ApiPermissions.MANAGE_ORG_METADATA_SCHEMA) || hasPermission(ApiPermissions.MANAGE_ANY_METADATA_SCHEMA))) {
            // Users without either schema permission get an empty map and no request is made.
            return Map.of();
        }
        // The list is copied into a HashSet, so duplicate note types are sent once.
        return execute(() -> metadataSchemaManager.createOrUpdateSchemaGroups(new HashSet<>(docNoteTypes), null));
    }

    @Override
    public void setNoteValues(ProgressListener progress, Map<DocumentNoteType, String> docNoteTypes)
    throws ClientException {
        if (metadataSchemaManager == null) {
            throw new ClientException("Cannot update NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        // Only sync the metadata schema with permission to manage it
        if (!(hasPermission(ApiPermissions.MANAGE_ORG_METADATA_SCHEMA) || hasPermission(ApiPermissions.MANAGE_ANY_METADATA_SCHEMA))) {
            // Returns silently without either schema permission, matching getNoteValues.
            return;
        }
        execute(() -> {
            metadataSchemaManager.updateSchemaGroups(docNoteTypes);
            return null;
        });
    }

    /**
     * Called from executeAsync on HTTP 401; setAutoReconnect(true) clears stored options and tries
     * a server logout. A second 401 during that logout finds the state already LOGGING_OUT, so
     * setAutoReconnect returns and the recursion stops.
     */
    private void handleUnauthorized() {
        Logs.info("Forced logout due to 401");
        setAutoReconnect(true);
    }

    @Override
    public synchronized void setAutoReconnect(boolean disconnect) {
        // Only a LOGGED_IN connection is logged out; any other state returns without change.
        ConnectionLoginState logState = resolveLoginState(ConnectionLoginState.LOGGED_IN, ConnectionLoginState.LOGGING_OUT);
        if (logState != ConnectionLoginState.LOGGED_IN) {
            return;
        }
        try {
            // True forgets stored options and invalidates the server session; false leaves the
            // server session and restores the options around the local teardown.
            if (disconnect) {
                NucleusClientBuilder.clearStoredOptions();
                logoutFromServer(true);
            } else {
                // Created before logoutFromServer and restored after it, bracketing the teardown.
                AuthOptions nextSessionOptions = new AuthOptions();

                logoutFromServer(false);
                nextSessionOptions.restore();
            }
        } finally {
            // Always ends LOGGED_OUT, even when logout threw.
            ConnectionLoginState newState = resolveLoginState(null, ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_OUT;
        }
    }

    /**
     * A failed invalidation request is only logged; the finally block still stops the activity
     * stream, closes the client, clears session fields and stops child services.
     */
    private void logoutFromServer(boolean invalidateSession) {
        try {
            if (invalidateSession) {
                execute(() -> {
                    if (sessionHandle != null) {
                        // When a refresh-token store exists, its token is read and sent while
                        // holding the store's lock; otherwise the plain logout call is used.
                        synchronized (sessionHandle) {
                            requireClient().logout(sessionHandle.getRefreshToken());
                        }
                    } else {
                        requireClient().logout();
                    }
                    return null;
                });
            }
        } catch (ClientException e) {
            Logs.warning("Cloud: Failed to logout from server");
            e.printStackTrace();
        } finally {
            if (websocket != null) {
                websocket.stop();
            }
            if (client != null) {
                client.close();
            }
            clearSessionState();
            if (cloudService != null) {
                cloudService.stopChildServices();
            }
        }
    }

    /**
     * Resets every per-session field, after which requireClient and requireWorkspaceService throw
     * RequestCancelledException. permissionChecker, the cached folder ids and the state holder are
     * not touched here.
     */
    private void clearSessionState() {
        this.client = null;
        this.websocket = null;
        this.workspaceService = null;
        this.databaseConnector = null;
        this.metadataSchemaManager = null;
        this.endpointHelper = null;
        session = null;
        currentUser = null;
        endpointUrl = null;
        defaultName = null;
        stylingName = null;
        sessionHandle = null;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public UserDisplayName getCurrentUserDetails() throws ClientException {
        CurrentUserInfo userInfo = execute(this::getCurrentUser);
        // session.description is the HTML summary built at login.
        return new UserDisplayName(userInfo, session.description);
    }

    @Override
    public StorageQuota getServerSettings() throws ClientException {
        // The organization's consumed bytes and effective quota; the quota is a Long and is passed
        // on as returned, including null.
        OrganizationStorageQuotaDetails metrics = execute(() -> requireClient().dataManagementApi().getStorageMetrics(session.organizationId).getData());
        long consumed = metrics.getConsumedStorageBytes();
        Long quota = metrics.getEffectiveStorageQuotaBytes();
        return new StorageQuota(consumed, quota);
    }

    @Override
    public List<ApiKey> listApiKeys2() throws ClientException {
        return execute(() -> requireClient().authApi().listApiKeys(null).getData());
    }

    @Override
    public ApiKeyDetails getApiKeyDetails(String name) throws ClientException {
        // Creates a new API key with this name on each call and returns the creation response.
        NewApiKey newKey = new NewApiKey();
        newKey.setName(name);
        return execute(() -> requireClient().authApi().createApiKey(newKey).getData());
    }

    @Override
    public void deleteFolder(UUID id) throws RequestCancelledException {
        // Calls the API-key deletion endpoint with the id directly, not through execute, so no
        // exception translation applies here.
        requireClient().authApi().deleteApiKey(id);
    }

    @Override
    public ItemStream<FolderRename> queryItems(ProgressListener progress, List<List<FolderTreeRequest.FolderNode>> rootNodes) throws ClientException {
        // Sends the folder paths to the folder service's createFolders; getOrCreateFolder relies
        // on this to find or create one folder.
        return requireWorkspaceService().createFolders(progress, rootNodes);
    }

    @Override
    public void setItemEnabled(ProgressListener progress, UUID folderId, boolean enabled) throws ClientException {
        requireWorkspaceService().setFolderEnabled(progress, folderId, enabled);
    }

    @Override
    public FolderDTO copyItem(ProgressListener progress, UUID folderId, UUID newParentId) throws ClientException {
        // Delegates to the folder service's moveFolder with the new parent.
        return requireWorkspaceService().moveFolder(progress, folderId, newParentId);
    }

    @Override
    public FolderDTO renameItem(ProgressListener progress, UUID id, String name) throws ClientException {
        return requireWorkspaceService().renameFolder(progress, id, name);
    }

    @Override
    public void setItemColor(ProgressListener progress, UUID folderId, Color newColor) throws ClientException {
        requireWorkspaceService().setFolderColor(progress, folderId, newColor);
    }

    @Override
    public void disconnect() throws ClientException {
        // Pings the application-information endpoint and discards the reply; with no client it
        // returns at once, and failures surface as ClientException.
        execute(() -> {
            if (client == null) {
                return null;
            }
            return client.metaApi().getApplicationInformation();
        });
    }

    @Override
    public UUID getRootFolderId(ProgressListener progress) throws ClientException {
        // Reads the shared workspace folder id of the current user.
        return execute(() -> getCurrentUser().getSharedWorkspaceFolderID());
    }

    @Override
    public FolderTreeSnapshot getItemPage(
            ProgressListener progress,
            UUID parentFolderId,
            int limit
    ) throws ClientException {
        // Throws the folder tree request's failure, if any, through getOrThrow.
        return requireWorkspaceService().getFolderTree(progress, parentFolderId, limit).getOrThrow();
    }

    @Override
    public List<DocumentContext> searchItemsInFolder(final ProgressListener listener,
                                                     SearchRequest search,
                                                     final UUID folderId,
                                                     final DeletionStatusType deletionStatus)
    throws ClientException {
        // Progress is weighted 11 to 1 between loading documents and collecting them.
        CompositeProgressListener progress = new CompositeProgressListener(
                listener,
                new double[]{11, 1});
        progress.beginSubtask("Loading documents");
        // Depth 0 is passed when subfolders are included and 1 otherwise. Items that are not fully
        // imported or cannot be found become empty Optionals and are filtered out.
        final ItemStream<DocumentContext> docs = streamSearchResults(
                searchQueryAdapter.visit(search),
                folderId,
                search.isIncludeSubfolders() ? 0 : 1,
                deletionStatus)
                .mapToResult(item -> toDocumentResult(ProgressListener.forCancelable(progress), item))
                .filter(Optional::isPresent)
                .map(Optional::get);
        progress.beginSubtask();
        final List<DocumentContext> results = new ArrayList<>();
        // Failed results are skipped, so a failed document is missing from the list rather than
        // raising an error.
        while (docs.hasNext(listener)) {
            CloudResult<DocumentContext> result = docs.next();
            if (result.isSuccess()) {
                results.add(result.getValue());
            }
        }
        return results;
    }

    private ItemStream<Item> streamSearchResults(final ItemSearchQuery search,
                                                 final UUID folderId,
                                                 final int depth,
                                                 final DeletionStatusType deletionStatus)
    throws ClientException {
        // Rejects a logged-out call before the request; the lambda still goes through
        // requireClient when the request is sent.
        if (client == null) {
            throw new RequestCancelledException();
        }
        // Folders are excluded and the search query is sent with the given depth and deletion
        // status; the response is parsed by streamItems.
        return streamItems(() -> requireClient().dataManagementApi()
                .searchFolderChildrenStreamed(
                        folderId,
                        depth,
                        Collections.emptyList(),
                        Collections.singletonList(FOLDER_TYPE),
                        "",
                        true,
                        false,
                        false,
                        deletionStatus,
                        search
                ));
    }

    @Override
    public ItemStream<DocumentContext> listItemsByDeletionStatus(
            ProgressListener progress,
            final UUID directoryId,
            final DeletionStatusType deletionStatus
    ) throws ClientException {
        // Logged-out calls fail with RequestCancelledException.
        if (client == null) {
            throw new RequestCancelledException();
        }
        progress.setIndeterminateProgress();
        progress.setMessage("Downloading documents");
        // Lists one level of non-folder children with the given deletion status and converts each
        // to a DocumentContext, dropping items that yield no document.
        return listFolderChildren(
                directoryId,
                Collections.emptyList(),
                Collections.singletonList(FOLDER_TYPE),
                1,
                deletionStatus
        ).mapToResult(result -> toDocumentResult(ProgressListener.forCancelable(progress), result))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    @Override
    public ItemStream<DocumentContext> getItemsByUrns(ProgressListener progress, URN[] uris) {
        // URNs without a document id are dropped, and the set removes duplicates before fetching.
        Set<UUID> documentIds = Arrays.stream(uris)
                .flatMap(urn -> Ids.getDocumentId(urn).stream())
                .collect(Collectors.toSet());

        return fetchDocumentsBulk(progress, documentIds);
    }

    @Override
    public ItemStream<DocumentContext> getItemsByIds(ProgressListener progress, Set<UUID> documentIds) {
        return fetchDocumentsBulk(progress, documentIds);
    }

    private ItemStream<DocumentContext> fetchDocumentsBulk(ProgressListener progress, Set<UUID> documentIds) {
        // Revision is left unset, so each request asks for the document by id alone.
        List<DocumentRevisionAndID> docs = documentIds.stream()
                .map(documentID -> new DocumentRevisionAndID().documentID(documentID))
                .collect(Collectors.toUnmodifiableList());

        // Pages the ids through bulk requests: each hasNext sends one request for the next batch
        // and next hands back that response. For 250 ids the batches hold 100, 100 and 50, and a
        // fourth hasNext returns false.
        ItemStream<BulkDocumentGetResponse> stream = new ItemStream<>() {
            private BulkDocumentGetResponse pendingResponse;
            private static final int BULK_DOCUMENT_REQUEST_SIZE_LIMIT = 100;
            int offset = 0;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                if (offset >= docs.size()) {
                    return false;
                }
                List<DocumentRevisionAndID> nextBatch = docs.stream()
                        .skip(offset)
                        .limit(BULK_DOCUMENT_REQUEST_SIZE_LIMIT)
                        .collect(Collectors.toUnmodifiableList());
                // The offset advances before the request, so a failed batch throws from hasNext
                // and is not requested again by the next call.
                offset += nextBatch.size();
                BulkDocumentGetRequest request = new BulkDocumentGetRequest()
                        .documents(nextBatch)
                        .includeXml(true);
                pendingResponse = NucleusCloudConnection.this.execute(() -> NucleusCloudConnection.this.requireClient()
                        .dataManagementApi().getDocumentBulk(request).getData());
                return true;
            }

            @Override
            public CloudResult<BulkDocumentGetResponse> next() {
                // The pending response is cleared after it is handed out; a next call without a
                // preceding hasNext returns a result holding null.
                CloudResult<BulkDocumentGetResponse> result = new CloudResult<>(pendingResponse);
                pendingResponse = null;
                return result;
            }
        };

        // Each response becomes one result per returned document plus one failure per reported
        // error.
        return stream.flatMap(response -> {
            List<CloudResult<DocumentContext>> results = new ArrayList<>();

            for (DocumentDetails item : response.getDocuments()) {
                // An empty Optional, from an unfinished import or a missing or corrupt document,
                // becomes a DocumentNotFoundException failure naming the document id.
                CloudResult<DocumentContext> result = toDocumentResult(
                        ProgressListener.forCancelable(progress),
                        item
                ).map(item2 -> item2.orElseThrow(() -> new DocumentNotFoundException(item.getDocumentID().toString())));
                results.add(result);
            }
            for (BulkDocumentGetError error : response.getErrors()) {
                // Codes 403 and 409 are expected; any other code trips the assertion only when
                // assertions are enabled, and every error is reported as DocumentNotFoundException
                // with the server's message.
                switch (error.getCode()) {
                    case 403:
                    case 409:
                        break;
                    default:
                        assert false : "Unexpected and unhandled Nucleus error response code";
                }
                CloudResult<DocumentContext> result = new CloudResult<>(new DocumentNotFoundException(error.getError()));
                results.add(result);
            }
            return ItemStream.fromItems(results);
        });
    }

    @Override
    public DocumentContext uploadDocument(
            ProgressListener progress,
            UUID folderId,
            UUID documentId,
            AnnotatedPluginDocument document,
            boolean privateDoc
    ) throws ClientException {
        // Requests the caller's id for the new document; privateDoc marks it as a system document.
        UploadConfiguration configuration = new UploadConfiguration();
        configuration.setDesiredUuid(documentId);
        configuration.setProgressListener(progress);
        configuration.setSystemDocument(privateDoc);
        // Uploads use the shared retry options from createRetryOptions.
        configuration.setRetryOptions(createRetryOptions());

        AnnotatedPluginDocumentParts parts = execute(() -> {
            try {
                return databaseConnector.uploadDocument(folderId, document, configuration);
            } catch (IOException e) {
                throw new ClientException(
                        "There was a problem uploading the document \"" + document.getName() + "\"",
                        e
                );
            } catch (ApiException e) {
                // The server's error message is put into an HTML message with the document name
                // and URN; when the body has no message the bold part reads null.
                Pair<String, String> errorPair = parseErrorPair(e);
                String message = String.format(
                        "<html>There was a problem uploading the document with name \"%s\" and URN \"%s\"<br/><br/> <strong>%s</strong></html>",
                        document.getName(), document.getURN(), errorPair.getItemA());
                throw new ClientException(message, e);
            }
        });
        // The context's updater is built from document info fetched again through execute.
        return new DocumentContext(
                ItemMapper.toDocumentRecord(parts.getDocumentInfo()),
                parts.getSummaryElement(),
                new PluginDocumentSource(this, parts),
                createDocumentUpdater(execute(() -> parts.getDocumentInfo()))
        );
    }

    @Override
    public List<DocumentContext> uploadDocuments(
            ProgressListener progress,
            List<DocumentUploadItem> documentsToUpload
    ) throws ClientException {
        // One configuration serves the whole batch, so all documents share progress and retry
        // settings.
        var configuration = new UploadConfiguration();
        configuration.setProgressListener(progress);
        configuration.setRetryOptions(createRetryOptions());
        List<AnnotatedPluginDocumentParts> results = execute(() -> {
            try {
                return databaseConnector.uploadDocuments(documentsToUpload, configuration);
            } catch (IOException e) {
                throw new ClientException(
                        "There was a problem uploading the documents",
                        e
                );
            } catch (ApiException e) {
                Pair<String, String> errorPair = parseErrorPair(e);
                String errorMessage = errorPair.getItemA();
                // Falls back to the exception's own message when the response body has no message.
                if (errorMessage == null) {
                    errorMessage = e.getMessage();
                }
                throw new ClientException(errorMessage, e);
            }
        });
        // Contexts are built in the order the connector returns its results.
        final List<DocumentContext> docContexts = new ArrayList<>(results.size());
        for (AnnotatedPluginDocumentParts result : results) {
            docContexts.add(
                    new DocumentContext(
                            ItemMapper.toDocumentRecord(result.getDocumentInfo()),
                            result.getSummaryElement(),
                            new PluginDocumentSource(this, result),
                            createDocumentUpdater(execute(() -> result.getDocumentInfo()))
                    )
            );
        }
        return docContexts;
    }

    private CloudResult<Optional<DocumentContext>> toDocumentResult(final ProgressListener progress,
                                                                    final Item item) {
        // Item and DocumentDetails overloads both reduce to DocumentInfo before loading.
        return loadDocumentResult(progress, DocumentInfo.fromNonFolderItem(item));
    }

    private CloudResult<Optional<DocumentContext>> toDocumentResult(final ProgressListener progress,
                                                                    final DocumentDetails details) {
        return loadDocumentResult(progress, DocumentInfo.fromDocumentDetails(details));
    }

    private CloudResult<Optional<DocumentContext>> loadDocumentResult(final Cancelable progress,
                                                                      final DocumentInfo info) {
        final Map<String, String> metadata = info.getMetadata();
        // Documents whose importStatus metadata is not Complete yield an empty Optional, so
        // streams skip them.
        final String status = metadata.get("importStatus");
        if (!Objects.equals(status, ImportStatus.Complete.getMetadataValue())) {
            return new CloudResult<>(Optional.empty());
        }
        final DownloadConfiguration configuration = new DownloadConfiguration();
        // First asks the connector for parts it can produce from the info; when none are present
        // the document is downloaded.
        CloudResult<Optional<AnnotatedPluginDocumentParts>> result = executeAsync(() ->
            databaseConnector.getAnnotatedPluginDocumentParts(info)
        );
        // A failed lookup passes its error on unchanged.
        if (result.isError()) {
            return result.asFailure();
        }
        AnnotatedPluginDocumentParts annotatedPluginDocumentParts;
        final Optional<AnnotatedPluginDocumentParts> value = result.getValue();
        if (value.isPresent()) {
            annotatedPluginDocumentParts = value.get();
        } else {
            configuration.setProgressListener(ProgressListener.forCancelable(progress));
            // The download is told not to try other blobs when no document data exists.
            configuration.setTryOtherBlobsIfNoGeneiousData(false);
            try {
                annotatedPluginDocumentParts = execute(() -> databaseConnector.downloadDocument(info.getDocumentID(), configuration));
            } catch (DocumentNotFoundException | RemoteObjectCorrupted e) {
                // A missing or corrupted document counts as absent rather than an error; other
                // ClientExceptions are returned as failures.
                return new CloudResult<>(Optional.empty());
            } catch(ClientException e) {
                return new CloudResult<>(e);
            }
        }
        final DocumentInfo documentInfo = annotatedPluginDocumentParts.getDocumentInfo();
        // The record comes from the info passed in, while the updater uses the info of the loaded
        // parts.
        DocumentContext projectorDocument = new DocumentContext(
                ItemMapper.toDocumentRecord(info),
                annotatedPluginDocumentParts.getSummaryElement(),
                new PluginDocumentSource(this, annotatedPluginDocumentParts),
                createDocumentUpdater(documentInfo)
        );
        return new CloudResult<>(Optional.of(projectorDocument));
    }

    @Override
    public CloudResult<FolderIdChanges> exportDocuments(ProgressListener progress,
                                                        List<AnnotatedPluginDocument> documents) throws ClientException {
        // Fails before any request if a document's URN has no document id.
        return exportItems(progress, getDocumentIds(documents));
    }

    @Override
    public CloudResult<FolderIdChanges> exportItems(final ProgressListener progress,
                                                    final List<UUID> documents) {

        // Despite the export name, this sends a permanent bulk delete for the given ids.
        final BulkDeleteDocumentRequest request = new BulkDeleteDocumentRequest();
        request.setDocumentIDs(documents);
        request.setPermanent(true);
        return executeAsync(() -> {
            final DocumentBulkDeleteStatus deletedDocuments = requireClient().dataManagementApi()
                    .deleteDocuments(request).getData();
            // Ids not in the orphaned set are reported as linked; for [a, b, c] with b orphaned,
            // linked is [a, c]. Referenced documents that the server deleted are passed through as
            // the third part.
            final Set<UUID> orphanedDocuments = Set.copyOf(deletedDocuments.getOrphanedDocuments());
            final List<UUID> linkedDocuments = new ArrayList<>();
            for (final UUID documentID : documents) {
                if (!orphanedDocuments.contains(documentID)) {
                    linkedDocuments.add(documentID);
                }
            }
            Set<UUID> changedDocuments = deletedDocuments.getReferencedDocumentsDeleted();
            return new FolderIdChanges(linkedDocuments, orphanedDocuments, changedDocuments);
        });
    }

    @Override
    public CloudResult<ModificationTimes> fetchDocumentMetadata(
            ProgressListener progress,
            final List<AnnotatedPluginDocument> documents
    ) throws ClientException {
        final List<UUID> documentIDs = getDocumentIds(documents);
        final BulkDeleteDocumentRequest request = new BulkDeleteDocumentRequest();
        request.setDocumentIDs(documentIDs);
        // Non-permanent bulk delete; the result maps each soft-deleted document to its expiry.
        request.setPermanent(false);
        return executeAsync(() -> {
            final DocumentBulkDeleteStatusResponse result = requireClient().dataManagementApi().deleteDocuments(request);
            return new ModificationTimes(result.getData().getSoftDeletedDocumentExpiries());
        });
    }

    @Override
    public List<FolderChildIds> saveDocuments(
            ProgressListener progress,
            List<AnnotatedPluginDocument> docs,
            List<DocumentInfo> recordData,
            List<Long> recordVersions
    ) throws ClientException {
        // The three lists are zipped by index and must be at least as long as docs; a document
        // appearing twice keeps its last info and revision in these maps.
        Map<AnnotatedPluginDocument, DocumentInfo> docsToRecords = new LinkedHashMap<>();
        Map<AnnotatedPluginDocument, Long> docsToRevisions = new LinkedHashMap<>();
        for (int i = 0; i < docs.size(); i++) {
            AnnotatedPluginDocument doc = docs.get(i);
            docsToRecords.put(doc, recordData.get(i));
            docsToRevisions.put(doc, recordVersions.get(i));
        }

        // UpdateConfiguration is used through its UpdateMetadataConfiguration type for the
        // metadata update.
        UpdateMetadataConfiguration configuration = new UpdateConfiguration();
        configuration.setProgressListener(progress);
        configuration.setRetryOptions(createRetryOptions());
        return execute(() -> {
            final List<UpdatedAnnotatedPluginDocumentParts> results;
            try {
                // IOException and DocumentOperationException are wrapped inside the lambda, so
                // executeAsync's document-exception handling is not applied to them.
                results = databaseConnector.updateMetadataForDocuments(docs, docsToRecords, docsToRevisions, configuration);
            } catch (IOException | DocumentOperationException e) {
                throw new ClientException("Failed to update document", e);
            }

            return results.stream().map(parts -> {
                DocumentInfo info = parts.getDocumentInfo();
                // Contexts carry no data source, since only metadata was updated; each result also
                // carries the referenced documents the server deleted.
                return new FolderChildIds(new DocumentContext(
                        ItemMapper.toDocumentRecord(info),
                        parts.getSummaryElement(),
                        null,
                        createDocumentUpdater(info)
                ), parts.getReferencedDocumentsDeleted());
            }).collect(Collectors.toList());
        });
    }

    @Override
    public List<FolderChildIds> createDocuments(
            ProgressListener progress,
            List<AnnotatedPluginDocument> docs,
            @Nullable List<DocumentInfo> docInfos,
            List<Long> recordVersions
    ) throws ClientException {
        final List<DocumentUpdateItem> docUpdateItems = new ArrayList<>();
        for(int i = 0; i < docs.size(); ++i) {
            final AnnotatedPluginDocument doc = docs.get(i);
            final Long version = recordVersions.get(i);
            // A null docInfos list gives every item a null info.
            final DocumentInfo info = docInfos == null ? null : docInfos.get(i);
            docUpdateItems.add(new DocumentUpdateItem(doc, version, info));
        }

        UpdateConfiguration configuration = new UpdateConfiguration();
        configuration.setProgressListener(progress);
        configuration.setRetryOptions(createRetryOptions());
        final List<UpdatedAnnotatedPluginDocumentParts> results = execute(() -> {
            try {
                // Full document updates, wrapped like saveDocuments so failures read as "Failed to
                // update documents".
                return databaseConnector.updateDocuments(docUpdateItems, configuration);
            } catch (IOException | DocumentOperationException e) {
                throw new ClientException("Failed to update documents", e);
            }
        });

        final List<FolderChildIds> projectorDocuments = new ArrayList<>(results.size());
        for (final UpdatedAnnotatedPluginDocumentParts result : results) {
            final DocumentInfo documentInfo = result.getDocumentInfo();
            progress.setMessage("Updated " + documentInfo.getName());
            // Results without a data provider get a null source.
            final PluginDocumentSource source = result.getDataProvider()
                    .map(dataProvider -> new PluginDocumentSource(this, documentInfo, dataProvider))
                    .orElse(null);
            projectorDocuments.add(new FolderChildIds(
                    new DocumentContext(
                            ItemMapper.toDocumentRecord(documentInfo),
                            result.getSummaryElement(),
                            source,
                            createDocumentUpdater(documentInfo)
                    ),
                    result.getReferencedDocumentsDeleted()
            ));
        }

        return projectorDocuments;
    }

    private RetryOptions createRetryOptions() {
        // Constant algorithm with the arguments 2 and 0, shared by every upload and update in this
        // class.
        return new RetryOptions(RetryAlgorithm.Constant, 2, 0);
    }

    @Override
    public List<UpdateRequest> getDocumentsByUrn(
            ProgressListener progress,
            List<URN> urns,
            UUID newFolder
    ) throws ClientException {
        // Builds one bulk update that sets newFolder as parent for every URN, without an expected
        // revision.
        final BulkDocumentUpdateRequest request = new BulkDocumentUpdateRequest();
        final Map<String, DocumentAndExpectedRevision> docsAndUpdates = new LinkedHashMap<>();
        for(final URN urn : urns) {
            final DocumentUpdates updates = new DocumentUpdates().newParentID(newFolder);
            final Optional<UUID> docId = NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn);
            // A URN without a cloud document id throws IllegalArgumentException before any
            // request; repeated ids collapse because the map is keyed by the id string.
            if(docId.isPresent()) {
                docsAndUpdates.put(docId.get().toString(), new DocumentAndExpectedRevision()
                        .expectedRevision(null)
                        .updates(updates)
                );
            } else {
                throw new IllegalArgumentException("Should be cloud document");
            }
        }
        request.setDocumentUpdates(docsAndUpdates);
        return execute(() -> {
            final BulkDocumentUpdateResponse updated;
            // ApiException is wrapped here with its own message, bypassing executeAsync's
            // status-code mapping.
            try {
                updated = requireClient().dataManagementApi().updateDocuments(request).getData();
            } catch (ApiException e) {
                throw new ClientException("Failed to move documents", e);
            }
            // Each updated document becomes an UpdateRequest flagged true with a fresh record and
            // updater.
            return updated.getDocumentUpdates().stream()
                    .map(result -> {
                        final DocumentInfo info = DocumentInfo.fromDocumentDetails(result.getUpdatedDocument());
                        return new UpdateRequest(true, ItemMapper.toDocumentRecord(info), createDocumentUpdater(info));
                    }).collect(Collectors.toList());
        });
    }

    @Override
    public FolderDTO createFolder(ProgressListener progress, UUID parentFolder, @Nullable UUID desiredFolderId) throws ClientException {
        return requireWorkspaceService().createFolder(progress, parentFolder, desiredFolderId);
    }

    @Override
    public void clearCache() {
        // Drops only the cached folder ids; the next getCachedFolderIds fetches them again.
        workspaceFolders = null;
    }

    @Override
    public void addConnectionListener(ConnectionStateListener listener) {
        loginStateMachine.addListener(listener);
    }

    @Override
    public void removeConnectionListener(ConnectionStateListener listener) {
        loginStateMachine.removeListener(listener);
    }

    @Override
    public ConnectionLoginState resolveLoginState(@Nullable ConnectionLoginState expectedOldState, ConnectionLoginState newState) {
        // A null expected state makes the change unconditional, as the finally blocks of the login
        // methods use it.
        return loginStateMachine.setLoginState(expectedOldState, newState);
    }

    @Override
    public ConnectionRetryState resolveRetryState(@Nullable ConnectionRetryState expectedOldState, ConnectionRetryState newState) {
        return loginStateMachine.setRetryState(expectedOldState, newState);
    }

    /**
     * Streams the documents and folders under a folder.
     *
     * @param folderId        the id of the folder to list children of.
     * @param recursionDepth  how many levels below the folder to return.
     * @param deletionStatus  which deletion states to include.
     * @throws ClientException If client has been cancelled.
     */
    public ItemStream<Item> listFolderChildren(
            UUID folderId,
            List<String> excludedFields,
            List<String> excludedTypes,
            int recursionDepth,
            DeletionStatusType deletionStatus
    ) throws ClientException {
        // streamItems runs this request immediately, so the response stream is open before any
        // item is read.
        return streamItems(() ->
                requireClient().dataManagementApi().listFolderChildrenStreamed(
                        folderId,
                        recursionDepth,
                        excludedFields,
                        excludedTypes,
                        "",
                        true,
                        false,
                        false,
                        deletionStatus
                )
        );
    }

    private ItemStream<Item> streamItems(RemoteOperation<InputStream> request)
    throws ClientException {
        // The request runs now through execute, so connection and HTTP failures throw here rather
        // than in the stream.
        InputStream children = execute(request);
        JsonFactory jsonFactory = new JsonFactory();
        final JsonParser parser;
        try {
            parser = jsonFactory.createParser(children);
        } catch (IOException e) {
            throw new ClientException(e, "Failed to create parser");
        }
        // The mapper codec lets readValueAs bind whole JSON objects to Item.
        parser.setCodec(OBJECT_MAPPER);
        // Scans tokens and binds each top-level object as one Item; for [{...},{...}] the array
        // start is skipped and each object start is read whole. The loop ends when the parser
        // closes at end of input.
        return ItemStream.fromCallback(callback -> {
            while (!parser.isClosed()) {
                // Read the next JSON object in the stream as an Item.
                try {
                    while (true) {
                        // readValueAs consumes the whole object including nested ones, so the next
                        // START_OBJECT found is the next item.
                        if (JsonToken.START_OBJECT == parser.nextToken()) {
                            callback.accept(new CloudResult<>(parser.readValueAs(Item.class)));
                            break;
                        }
                        if (parser.isClosed()) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A read error closes the parser, reports one failure and stops delivering
                    // items.
                    GeneralUtilities.attemptClose(parser);
                    callback.accept(new CloudResult<>(new ClientException(e, "Failed to read document or folder")));
                    return;
                }
            }
        });
    }

    @Override
    public <T> CloudResult<T> executeAsync(RemoteOperation<T> operation) {
        try {
            // Central translation point: execute and most remote calls pass through here, and
            // every exception type below becomes a failed CloudResult instead of being thrown.
            return new CloudResult<>(operation.run());
        } catch (ClientException e) {
            return new CloudResult<>(e);
        } catch (ProcessingException e) {
            // Transport failures are classified by cause: socket error, timeout, unknown host,
            // SSL, or a generic unexpected failure.
            Throwable cause = e.getCause();
            if (cause instanceof SocketException) {
                return new CloudResult<>(new ClientException("Operation timed out", cause));
            }
            if (cause instanceof SocketTimeoutException) {
                return new CloudResult<>(new RequestTimeoutException(cause));
            }
            if (cause instanceof UnknownHostException) {
                return new CloudResult<>(new ClientException("Unknown host", cause));
            }
            if (cause instanceof SSLException) {
                return new CloudResult<>(new ClientException("SSL issue communicating with the server", cause));
            }
            return new CloudResult<>(new ClientException("Unexpected exception", cause));
        } catch (ApiException e) {
            // A down status code whose status check reports the server down becomes
            // BackendServerDownException ahead of all code-specific handling.
            BackendServerDownException serverDownException = getServerDownException(e.getCode());
            if (serverDownException != null) {
                return new CloudResult<>(serverDownException);
            }
            switch (e.getCode()) {
                // Four error codes in a 400 body map to specific exceptions; any other 400 breaks
                // out to the generic message below.
                case 400:
                    Pair<String, String> errorPair = parseErrorPair(e);
                    String msg = errorPair.getItemA();
                    String errorType = errorPair.getItemB();
                    if (Objects.equals(errorType, "UnsupportedApiClientVersion")) {
                        return new CloudResult<>(new UnsupportedClientException(msg, e));
                    }
                    if (Objects.equals(errorType, "SameNameAsSibling")) {
                        return new CloudResult<>(new FolderAlreadyExistsException(msg, e));
                    }
                    if (Objects.equals(errorType, "SameLocation")) {
                        return new CloudResult<>(new SameLocationException(msg, e));
                    }
                    if (Objects.equals(errorType, "OrganizationUsersLimitExceeded")) {
                        return new CloudResult<>(new OrganizationUsersLimitExceededException(msg, e));
                    }
                    break;
                case 401:
                    Logs.info(StringUtilities.formatStackTrace(e));
                    // A 401 forces logout before the session-expired failure is returned.
                    handleUnauthorized();
                    return new CloudResult<>(UnauthorizedException.sessionExpired(e));
                case 403:
                    String remoteMessage = parseErrorPair(e).getItemA();
                    // When the owning service is read-only, the server's 403 message is replaced
                    // by the read-only license text.
                    if (cloudService != null && cloudService.isReadOnly()) {
                        remoteMessage = "Your Geneious Cloud license appears to be in read-only mode. If this is unexpected, " +
                                "please contact our support team.";
                    }
                    return new CloudResult<>(new RequestForbiddenException(remoteMessage, e));
                // Gateway and availability errors use the constructor taking true, unlike most
                // other failures here.
                case 502:
                    return new CloudResult<>(new ClientException("Bad gateway", true));
                case 503:
                    return new CloudResult<>(new ClientException("Server unavailable", true));
                case 504:
                    return new CloudResult<>(new ClientException("Server gateway timed out", true));
            }
            // Remaining codes keep the server's message, which may be null when the body has none.
            return new CloudResult<>(new ClientException(e, parseErrorPair(e).getItemA()));
        } catch (DocumentUnavailableException e) {
            // A document the storage layer reports unavailable is reported as not found.
            return new CloudResult<>(new DocumentNotFoundException(e));
        } catch (MultiException e) {
            // A first error that is an IllegalStateException saying the service locator has shut
            // down means the client is closing, so the request counts as cancelled.
            if (!e.getErrors().isEmpty()) {
                if (e.getErrors().get(0) instanceof IllegalStateException) {
                    IllegalStateException illegalState = (IllegalStateException) e.getErrors().get(0);
                    String illegalStateMessage = illegalState.getMessage();
                    if (illegalStateMessage != null && illegalStateMessage.contains("ServiceLocatorImpl") && illegalStateMessage.contains("has been shut down")) {
                        RequestCancelledException requestCancelledException = new RequestCancelledException();
                        requestCancelledException.addSuppressed(e);
                        return new CloudResult<>(requestCancelledException);
                    }
                }
            }
            return new CloudResult<>(new ClientException("An unknown error occurred", e));
        } catch (DocumentOperationException e) {
            final Throwable cause = e.getCause();
            // Cancellation is recognised on the exception itself or its cause; missing parts and
            // unreadable storage both count as corrupted remote objects.
            if ((e instanceof DocumentOperationException.Canceled) || ((cause instanceof DocumentOperationException.Canceled))) {
                return new CloudResult<>(new RequestCancelledException(e));
            }
            if (cause instanceof DocumentPartMissingException) {
                return new CloudResult<>(new RemoteObjectCorrupted(cause));
            }
            if (cause instanceof NoStorageCanReadException) {
                return new CloudResult<>(new RemoteObjectCorrupted(cause));
            }
            return new CloudResult<>(new ClientException("There was a problem with the document", e));
        } catch (JDOMException e) {
            // Unparseable XML also counts as a corrupted remote object.
            return new CloudResult<>(new RemoteObjectCorrupted(e));
        } catch (IllegalStateException ex) {
            // These messages mean the client is shutting down, so the request counts as cancelled.
            final Stream<String> KNOWN_EXCEPTIONS = Stream.of("Client instance has been closed.",
                    "Request scope has been already shut down.",
                    "has been shut down");
            // The stream of known messages is built inside the catch because a Stream can be
            // consumed only once.
            final String message = ex.getMessage();
            // A cleared client or a known shutdown message means a request raced with logout and
            // counts as cancelled.
            if (client == null || (message != null && KNOWN_EXCEPTIONS.anyMatch(s -> message.contains(s)))) {
                RequestCancelledException requestCancelledException = new RequestCancelledException();
                requestCancelledException.addSuppressed(ex);
                return new CloudResult<>(requestCancelledException);
            }
            return new CloudResult<>(new ClientException("There was a problem with " + CloudPlugin.getProductName(), ex));
        } catch (Exception err) {
            // Any other exception, including runtime ones, becomes a generic communication
            // failure.
            return new CloudResult<>(new ClientException("There was a problem communicating with the server", err));
        }
    }

    private BackendServerDownException getServerDownException(int errorCode) {
        // Returns null when no status checker exists, the code is not a down code, or the current
        // status is up; the status is queried on each call.
        if (this.endpointHelper != null && ServerStatusChecker.isServerDownCode(errorCode)) {
            ServerStatusChecker.Status endpointStatus = this.endpointHelper.currentStatus();
            if (endpointStatus.isDown()) {
                return new BackendServerDownException(endpointStatus.getMessage());
            }
        }
        return null;
    }

    @Override
    public <T> T execute(RemoteOperation<T> operation) throws ClientException {
        // Throws the translated failure or returns the value.
        return executeAsync(operation).getOrThrow();
    }

    @Override
    public SystemInfo getSystemInfo(ProgressListener listener) throws ClientException {
        // Needs a session and the LOGGED_IN state, otherwise the call is treated as cancelled.
        if (session == null || getLoginState() != ConnectionLoginState.LOGGED_IN) {
            throw new RequestCancelledException();
        }
        OrganizationDetails org = execute(() -> requireClient().organizationManagementApi().getOrganization(session.organizationId).getData());
        // The third argument is false only for organizations whose profile category is the
        // personal workspace.
        return new SystemInfo(
                session.organizationId,
                org.getName(),
                org.getOrganizationProfile().getCategory() != OrganizationProfileCategory.PRIME_PERSONAL_WORKSPACE,
                org.getApiKeysEnabled()
        );
    }

    @Override
    public boolean isValidUsername(String candidate) {
        return permissionChecker.isAllowedUsername(candidate);
    }

    @Override
    public boolean isValidGroupName(String candidate) {
        return permissionChecker.isAllowedGroupName(candidate);
    }

    @Override
    public QuotaInfo getQuotaInfo(ProgressListener progress) throws ClientException {
        OrganizationUserInfo info = execute(() -> requireClient().organizationManagementApi().getOrganizationUsersInfo(session.organizationId).getData());
        // Reports the organization's user limit and current active-user count.
        return new QuotaInfo(info.getUserLimit(), info.getActiveUsers());
    }

    @Override
    public AccessControlList2 getPermissions(
            ProgressListener progress,
            UUID folderId
    ) throws ClientException {
        // Reads the folder's access list, then all user and group principals of the organization,
        // to attach names to each entry.
        final AccessControlList acl = execute(() -> requireClient().dataManagementApi().listAccessControls(folderId)).getData();

        // Load the users and groups from the server and add in the org
        final List<UserPrincipalInfo> users = execute(() -> requireClient().dataManagementApi().listUserPrincipals(session.organizationId)).getData();
        final List<GroupPrincipalInfo> groups = execute(() -> requireClient().dataManagementApi().listGroupPrincipals(session.organizationId)).getData();
        // The organization principal reuses the session's organization id with the current user's
        // organization name.
        final PrincipalPermissions orgPermission = new PrincipalPermissions();
        orgPermission.setPrincipalID(session.organizationId);
        orgPermission.setPrincipalType(PrincipalType.ORGANIZATION);
        final CurrentUserInfo currentInfo = getCurrentUser();
        final ExtendedPrincipal orgPrincipal = new ExtendedPrincipal(orgPermission, currentInfo.getOrganizationName(), "", true);
        final List<ExtendedPrincipal> groupPrincipals = new ArrayList<>();
        // Every group becomes an enabled principal with its name and description.
        for(final GroupPrincipalInfo group : groups) {
            final PrincipalPermissions users2 = new PrincipalPermissions();
            users2.setPrincipalID(group.getPrincipalId());
            users2.setPrincipalType(PrincipalType.GROUP);
            groupPrincipals.add(new ExtendedPrincipal(users2, group.getPrincipalData().getGroupName(), group.getPrincipalData().getDescription(), true));
        }
        final List<ExtendedPrincipal> userPrincipals = new ArrayList<>();
        for(final UserPrincipalInfo user : users) {
            // Users get the joined given and family name plus their email as the second text.
            final String fullName = ItemMapper.join(user.getPrincipalData().getGivenName(), user.getPrincipalData().getFamilyName());
            final PrincipalPermissions userUseless = new PrincipalPermissions();
            userUseless.setPrincipalID(user.getPrincipalId());
            userUseless.setPrincipalType(PrincipalType.USER);
            final ExtendedPrincipal userPrincipal = new ExtendedPrincipal(
                    userUseless,
                    fullName,
                    user.getPrincipalData().getEmail(),
                    true
            );
            userPrincipals.add(userPrincipal);
        }

        // Parse the entries
        final Map<ExtendedPrincipal, AccessRights> principalsToRights = new LinkedHashMap<>();
        // Null entries are skipped; map order follows the access list, and a principal listed
        // twice keeps its later rights.
        for(final PrincipalPermissions entry : acl.getEntries()) {
            if(entry == null) {
                continue;
            }
            final UUID principalId = entry.getPrincipalID();
            final PrincipalType principalType = entry.getPrincipalType();
            final ExtendedPrincipal extendedPrincipal;
            final PrincipalPermissions basicPrincipal = new PrincipalPermissions();
            basicPrincipal.setPrincipalID(principalId);
            switch(principalType) {
                case USER: {
                    basicPrincipal.setPrincipalType(PrincipalType.USER);
                    // See if we have a user we can match this to
                    final Optional<ExtendedPrincipal> matchingUser = userPrincipals.stream().filter(up -> {
                        return up.getPrincipalId().equals(principalId);
                    }).findAny();
                    // User entries with no matching user principal are dropped.
                    if(matchingUser.isPresent()) {
                        extendedPrincipal = matchingUser.get();
                    } else {
                        // Skip this entry.
                        continue;
                    }
                    break;
                }
                case GROUP: {
                    basicPrincipal.setPrincipalType(PrincipalType.GROUP);
                    // See if we have a group we can match this to
                    final Optional<ExtendedPrincipal> matchingGroup = groupPrincipals.stream().filter(gp -> {
                        return gp.getPrincipalId().equals(principalId);
                    }).findAny();
                    if(matchingGroup.isPresent()) {
                        extendedPrincipal = matchingGroup.get();
                    } else {
                        // Unmatched groups get a disabled placeholder principal instead of being
                        // dropped.
                        extendedPrincipal = new ExtendedPrincipal(basicPrincipal, "Unknown group", "This group has been deactivated", false);
                    }
                    break;
                }
                case ORGANIZATION: {
                    basicPrincipal.setPrincipalType(PrincipalType.ORGANIZATION);
                    extendedPrincipal = orgPrincipal;
                    break;
                }
                default: {
                    // Unknown principal types fail only with assertions enabled; otherwise the
                    // entry is skipped.
                    assert false : "Unknown principal type: " + principalType;
                    continue;
                }
            }
            principalsToRights.put(extendedPrincipal, ItemMapper.toAccessRights(entry));
        }

        return new AccessControlList2(orgPrincipal, groupPrincipals, userPrincipals, principalsToRights);
    }

    @Override
    public boolean hasPermission(ApiPermissions permission) {
        if (currentUser == null) {
            return false;
        }
        return currentUser.getPermissions().contains(permission.toString());
    }

    @Override
    public AccessControlList2 getSharingInfo(ProgressListener listener, UUID workflowUuid) throws ClientException {
        final AccessControlList acl;
        // Without a workflow id no access list is read, and the result lists principals with an
        // empty rights map.
        if (workflowUuid != null) {
            acl = execute(() -> requireClient().userSettingsApi().listUserSettingsAccessControls(workflowUuid)).getData();
        } else {
            acl = null;
        }
        // Load the users and groups from the server and add in the org
        final List<UserPrincipalInfo> users = execute(() -> requireClient().dataManagementApi()
                .listUserPrincipals(session.organizationId)).getData();
        final List<GroupPrincipalInfo> groups = execute(() -> requireClient().dataManagementApi()
                .listGroupPrincipals(session.organizationId)).getData();
        final PrincipalPermissions orgPermission = new PrincipalPermissions();
        orgPermission.setPrincipalID(session.organizationId);
        orgPermission.setPrincipalType(PrincipalType.ORGANIZATION);
        final CurrentUserInfo currentInfo = getCurrentUser();
        final ExtendedPrincipal orgPrincipal = new ExtendedPrincipal(orgPermission, currentInfo.getOrganizationName(), "", true);
        final List<ExtendedPrincipal> groupPrincipals = new ArrayList<>();
        for(final GroupPrincipalInfo group : groups) {
            final PrincipalPermissions users2 = new PrincipalPermissions();
            users2.setPrincipalID(group.getPrincipalId());
            users2.setPrincipalType(PrincipalType.GROUP);
            groupPrincipals.add(new ExtendedPrincipal(users2, group.getPrincipalData().getGroupName(),
                    group.getPrincipalData().getDescription(), true));
        }
        final List<ExtendedPrincipal> userPrincipals = new ArrayList<>();
        for (final UserPrincipalInfo user : users) {
            // The current user is left out of the choosable users, so the current user's own
            // access entry is skipped by the matching below.
            if (user.getPrincipalId().equals(session.userId)) {
                continue;
            }
            final String fullName = ItemMapper.join(user.getPrincipalData().getGivenName(), user.getPrincipalData().getFamilyName());
            final PrincipalPermissions userUseless = new PrincipalPermissions();
            userUseless.setPrincipalID(user.getPrincipalId());
            userUseless.setPrincipalType(PrincipalType.USER);
            final ExtendedPrincipal userPrincipal = new ExtendedPrincipal(
                    userUseless,
                    fullName,
                    user.getPrincipalData().getEmail(),
                    true
            );
            userPrincipals.add(userPrincipal);
        }

        // Parse the entries
        final Map<ExtendedPrincipal, AccessRights> principalsToRights = new LinkedHashMap<>();

        // A missing access list or entry set gives an empty rights map.
        final Set<PrincipalPermissions> entries = acl == null ? null : acl.getEntries();
        if (entries == null) {
            return new AccessControlList2(orgPrincipal, groupPrincipals, userPrincipals, Map.of());
        }
        for(final PrincipalPermissions entry : entries) {
            if(entry == null) {
                continue;
            }
            final UUID principalId = entry.getPrincipalID();
            final PrincipalType principalType = entry.getPrincipalType();
            final ExtendedPrincipal extendedPrincipal;
            final PrincipalPermissions basicPrincipal = new PrincipalPermissions();
            basicPrincipal.setPrincipalID(principalId);
            switch(principalType) {
                case USER: {
                    basicPrincipal.setPrincipalType(PrincipalType.USER);
                    // See if we have a user we can match this to
                    final Optional<ExtendedPrincipal> matchingUser = userPrincipals.stream()
                            .filter(up -> up.getPrincipalId().equals(principalId)).findAny();
                    if (matchingUser.isPresent()) {
                        extendedPrincipal = matchingUser.get();
                    } else {
                        // Skip this entry.
                        continue;
                    }
                    break;
                }
                case GROUP: {
                    basicPrincipal.setPrincipalType(PrincipalType.GROUP);
                    // See if we have a group we can match this to
                    extendedPrincipal = groupPrincipals.stream().filter(gp -> gp.getPrincipalId().equals(principalId)).findAny()
                            .orElseGet(() -> new ExtendedPrincipal(basicPrincipal, "Unknown group",
                                    "This group has been deactivated", false));
                    break;
                }
                case ORGANIZATION: {
                    basicPrincipal.setPrincipalType(PrincipalType.ORGANIZATION);
                    extendedPrincipal = orgPrincipal;
                    break;
                }
                default: {
                    assert false : "Unknown principal type: " + principalType;
                    continue;
                }
            }
            // The same matching rules as getPermissions apply: missing users skipped, missing
            // groups shown as disabled placeholders.
            principalsToRights.put(extendedPrincipal, ItemMapper.toAccessRights(entry));
        }

        return new AccessControlList2(orgPrincipal, groupPrincipals, userPrincipals, principalsToRights);
    }

    @Override
    public FolderDTO updateFolderPermissions(ProgressListener progress, UUID folderId, Map<ExtendedPrincipal, AccessRights> accessRightsMap) throws ClientException {
        // The folder service replaces the folder's whole access list with this map.
        return requireWorkspaceService().replaceFolderAccessControls(folderId, accessRightsMap);
    }

    @Override
    public void applyPermissions(
            ProgressListener progress,
            UUID taskId,
            Map<ExtendedPrincipal, AccessRights> accessRightsMap
    ) throws ClientException {
        // Builds a replacement access list for the user setting taskId; each principal's rights
        // become FULL, WRITE and READ in that order, for example read-only rights give [READ].
        AccessControlList acl = new AccessControlList();
        for (Map.Entry<ExtendedPrincipal, AccessRights> entry : accessRightsMap.entrySet()) {
            ExtendedPrincipal principal = entry.getKey();
            AccessRights accessRights = entry.getValue();

            final List<AclPermission> perms = new ArrayList<>();
            if(accessRights.hasFullAccess()) {
                perms.add(AclPermission.FULL);
            }
            if(accessRights.canWrite()) {
                perms.add(AclPermission.WRITE);
            }
            if(accessRights.canRead()) {
                perms.add(AclPermission.READ);
            }
            // Principals with no rights are left out, so the replacement drops them from the list.
            if(!perms.isEmpty()) {
                final PrincipalPermissions permission = new PrincipalPermissions()
                        .permissions(new LinkedHashSet<>(perms))
                        .principalID(principal.getPrincipalId())
                        .principalType(principal.getPrincipalType());
                acl.addEntriesItem(permission);
            }
        }
        execute(() -> {
            // Replaces the setting's access list in one call.
            requireClient().userSettingsApi().replaceUserSettingsAccessControls(taskId, acl);
            return null;
        });
    }

    @Override
    public void moveItemToFolder(ProgressListener progress, UUID sourceFolder, UUID destinationFolder) throws ClientException {
        final CurrentUserInfo currentInfo = getCurrentUser();
        final PrincipalPermissions orgPermission = new PrincipalPermissions();
        orgPermission.setPrincipalID(currentInfo.getUser().getOrganizationID());
        orgPermission.setPrincipalType(PrincipalType.ORGANIZATION);
        final ExtendedPrincipal orgPrincipal = new ExtendedPrincipal(orgPermission, currentInfo.getOrganizationName(), "", true);
        // The rights object is built from four flags: true, false, false, false.
        AccessRights permissions = new AccessRights(true, false, false, false);
        // deleteGroup removes the user setting whose id is sourceFolder, before the permission
        // call; if applyPermissions fails, that deletion has already happened.
        deleteGroup(ProgressListener.EMPTY, sourceFolder);
        applyPermissions(ProgressListener.EMPTY, destinationFolder, Map.of(orgPrincipal, permissions));
    }

    @Override
    public UserList getUserManager(ProgressListener progress) throws ClientException {
        // Lists the organization's users with the flag true and marks entries relative to the
        // current user's id.
        List<UserDetails> userList = execute(() -> requireClient().userManagementApi().listUsers(session.organizationId, true)).getData();
        List<UserList.Entry> entries = new ArrayList<>();
        for (UserDetails detail : userList) {
            entries.add(ItemMapper.toUserRecord(detail, session.userId));
        }
        return new UserList(entries);
    }

    @Override
    public UserList.Entry createUser2(ProgressListener progress, String email, String givenName, String familyName, String role) throws ClientException {
        NewUser newUser = new NewUser();
        // New users are created with email activation in the session's organization.
        newUser.activation(AccountActivation.ACTIVATE_WITH_EMAIL);
        newUser.email(email);
        newUser.givenName(givenName);
        newUser.familyName(familyName);
        newUser.organizationID(session.organizationId);
        newUser.role(role);
        UserDetails userDetails = execute(() -> requireClient().userManagementApi().createUser(newUser).getData());
        return ItemMapper.toUserRecord(userDetails, session.userId);
    }

    @Override
    public UserList.Entry findUser(ProgressListener progress, String email) throws ClientException {
        UserSearchFilters filters = new UserSearchFilters();
        filters.organizationIDs(Set.of(session.organizationId));
        // Searches by partial email within the organization and returns only the first match, or
        // null when none.
        filters.emailPartial(email);
        final List<UserSearchResult> data = execute(() -> requireClient().userManagementApi().searchUsers(filters)).getData();
        if (!data.isEmpty()) {
            return ItemMapper.toUserRecord(data.get(0).getUser(), session.userId);
        }
        return null;
    }

    /**
     * Sends new names and role and maps the returned user relative to the current user.
     */
    @Override
    public UserList.Entry updateUser2(ProgressListener progress, UUID userId, String givenName, String familyName,
                                      String role) throws ClientException {
        UserUpdates userUpdates = new UserUpdates();
        userUpdates.givenName(givenName);
        userUpdates.familyName(familyName);
        userUpdates.role(role);
        UserDetails userDetails = execute(() -> requireClient().userManagementApi().updateUser(userId, userUpdates).getData());
        return ItemMapper.toUserRecord(userDetails, session.userId);
    }

    @Override
    public UserList.Entry deactivateUser(ProgressListener progress, UUID userId,
                                         DeactivateUserBehaviour behaviour) throws ClientException {
        final FolderTransferStrategy strategy;
        final UUID claimingUser;
        // Chooses how the deactivated user's folders transfer and who claims them; claiming goes
        // to the current user except for CLAIM_NONE.
        switch (behaviour) {
            case CLAIM_NONE:
                strategy = FolderTransferStrategy.NONE;
                claimingUser = null;
                break;
            case CLAIM_SHARED_OWNERSHIP:
                strategy = FolderTransferStrategy.TRANSFER_SHARED;
                claimingUser = session.userId;
                break;
            // After its assertion, an unexpected value falls through to CLAIM_ALL_OWNERSHIP, so it
            // behaves as full transfer when assertions are disabled.
            default:
                assert false: "Unhandled option: " + behaviour;
            case CLAIM_ALL_OWNERSHIP:
                strategy = FolderTransferStrategy.TRANSFER_ALL;
                claimingUser = session.userId;
                break;
        }
        // The user record is read back after the delete call so the returned entry reflects the
        // deactivated account.
        UserDetails userDetails = execute(() -> {
            requireClient().userManagementApi().deleteUser(
                    userId,
                    true,
                    strategy,
                    claimingUser
            );
            return requireClient().userManagementApi().getUser(userId).getData();
        });
        return ItemMapper.toUserRecord(userDetails, session.userId);
    }

    /**
     * Creates the group in the session's organization.
     */
    @Override
    public GroupDetails createGroup2(ProgressListener progress, String groupName, String description) throws ClientException {
        final NewGroup newGroup = new NewGroup();
        newGroup.organizationID(session.organizationId);
        newGroup.name(groupName);
        newGroup.description(description);
        return execute(() -> requireClient().groupManagementApi().createGroup(newGroup).getData());
    }

    @Override
    public GroupDetails getGroupByName(ProgressListener progress, String groupName) throws ClientException {
        final List<GroupSummary> summaries = execute(() -> {
            return requireClient().groupManagementApi().listGroups(session.organizationId, null);
        }).getData();
        // Name comparison is exact and case-sensitive; the first matching summary is fetched in
        // full, and null means no group has that name.
        for(final GroupSummary summary : summaries) {
            if(summary.getName().equals(groupName)) {
                return execute(() -> {
                    return requireClient().groupManagementApi().getGroup(summary.getId());
                }).getData();
            }
        }
        return null;
    }

    /**
     * Returns the full group details for the id.
     */
    @Override
    public GroupDetails getGroup2(ProgressListener progress, UUID groupId) throws ClientException {
        return execute(() -> {
            return requireClient().groupManagementApi().getGroup(groupId);
        }).getData();
    }

    /**
     * Lists summaries of all groups in the session's organization.
     */
    @Override
    public List<GroupSummary> listGroups2(ProgressListener progress) throws ClientException {
        return execute(() -> {
            return requireClient().groupManagementApi().listGroups(session.organizationId, null);
        }).getData();
    }

    @Override
    public GroupDetails updateGroup2(ProgressListener unused, GroupDetails group, UUID userToAdd) throws ClientException {
        final UpdateGroup updates = new UpdateGroup();
        // Rebuilds the member id set from the group's current members, using an empty set when
        // members is null, then adds the new user; the set ignores an id already present.
        final Set<UUID> members = Optional.ofNullable(group.getMembers()).orElse(new LinkedHashSet<>()).stream()
                .map(GroupMember::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        members.add(userToAdd);
        // Name and description are resent from the given group because the update carries the
        // whole group state.
        updates.name(group.getName());
        updates.description(group.getDescription());
        updates.members(members);
        return execute(() -> requireClient().groupManagementApi().updateGroup(group.getId(), updates).getData());
    }

    /**
     * Converts an ApiException from a login attempt into a LoginException, rethrowing it when it isn't recognised.
     * @param e ApiException
     * @param serverStatus the server status
     * @return LoginException
     */
    public static LoginException toLoginException(ApiException e, ServerStatusChecker serverStatus) {
        // Down codes become a login message from the status checker, or a generic one when the
        // status is up.
        int errorCode = e.getCode();
        if (ServerStatusChecker.isServerDownCode(errorCode)) {
            ServerStatusChecker.Status endpointStatus = serverStatus.currentStatus();
            if (endpointStatus.isDown()) {
                return new LoginException(endpointStatus.getMessage());
            }
            return new LoginException("Unexpected error connecting to cloud service");
        }

        Pair<String, String> errorPair = parseErrorPair(e);
        final String errorMsg;
        // A null or blank server message is replaced by a generic sign-in message.
        if (errorPair.getItemA() == null || errorPair.getItemA().isBlank()) {
            assert errorCode > 500 : "Got a null or blank message during log in exception";
            errorMsg = "An unknown error occurred while signing in";
        } else {
            errorMsg = errorPair.getItemA();
        }
        if (e.getCode() == 400) {
            assert errorPair.getItemB() != null && !errorPair.getItemB().isBlank();
            // Among 400 responses only the InvalidJsonBody code gets a message; other 400s fall
            // through to the rethrow.
            if (errorPair.getItemB().equals("InvalidJsonBody")) {
                return new LoginException("Invalid username or password");
            }
        } else if (e.getCode() == 401) {
            // 401 is logged and returned with the server or generic message; 403 prefixes the
            // server message with the login-disabled text.
            Logs.warning("Login attempt failed: %s", e.getError().toString());
            return new LoginException(errorMsg);
        } else if (e.getCode() == 403) {
            return new LoginException("Login is disabled: " + errorPair.getItemA());
        }

        // Unrecognised responses rethrow the original ApiException to the caller.
        throw e;
    }

    @Override
    public ItemStream<SearchResult> listAccessEntries(ProgressListener progress) throws ClientException {
        // Logged-out calls fail with RequestCancelledException before the request.
        if (client == null) {
            throw new RequestCancelledException();
        }
        // Fetches every workflow setting of the current user in one page from 0 to
        // Integer.MAX_VALUE, skipping settings without data.
        return ItemStream.fromIterable(execute(() -> requireClient().userSettingsApi().listUserSettings(
                session.userId,
                WORKFLOW_SETTING_NAME,
                null,
                true,
                0,
                Integer.MAX_VALUE,
                false
        ).getData()))
                .filter(workflow -> workflow.getData() != null)
                .mapToResult(workflow -> {
                    // Each workflow's data is parsed as XML; a parse failure becomes a failed item
                    // rather than ending the stream.
                    try {
                        Element xml = new FastSaxBuilder()
                                .build(new StringReader(workflow.getData().toString()))
                                .getRootElement();
                        SearchResult result = new SearchResult(
                                workflow.getUserID(),
                                workflow.getId(),
                                workflow.getName(),
                                xml,
                                ItemMapper.toWorkflowPermissions(workflow.getPermissions())
                        );
                        return new CloudResult<>(result);
                    } catch (JDOMException | IOException e) {
                        return new CloudResult<SearchResult>(new ClientException(
                                "Failed to parse workflow " + workflow.getId(), e));
                    }
                });
    }

    @Override
    public ItemStream<SearchResult> saveAccessEntries(
            ProgressListener progress,
            Collection<SearchResult> results
    ) throws ClientException {
        // Saves lazily as the stream is read, one request per result, each failing on its own
        // through executeAsync.
        return ItemStream.fromIterable(results).mapToResult(result -> {
            NewUserSetting newWorkflow = new NewUserSetting();
            newWorkflow.setOrganizationID(session.organizationId);
            // XML is written in raw format as the setting data.
            newWorkflow.setData(new XMLOutputter(Format.getRawFormat()).outputString(result.xml));
            // A null owner means the current user; the returned result keeps the caller's XML with
            // the server's id and permissions.
            return executeAsync(() -> requireClient().userSettingsApi().createOrUpdateUserSetting(
                    result.ownerId == null ? session.userId : result.ownerId,
                    NucleusCloudConnection.WORKFLOW_SETTING_NAME,
                    result.name,
                    newWorkflow
            )).mapValue(UserSettingResponse::getData)
                    .mapValue(item -> new SearchResult(item.getUserID(), item.getId(), item.getName(), result.xml,
                            ItemMapper.toWorkflowPermissions(item.getPermissions())));
        });
    }

    @Override
    public void deleteGroup(ProgressListener progress, UUID groupId) throws ClientException {
        execute(() -> {
            // Deletes the user setting with the given id.
            requireClient().userSettingsApi().deleteUserSetting(groupId);
            return null;
        });
    }

    /**
     * Sends the document ids in one restore request and returns the server's status response.
     */
    @Override
    public RestoreDeletedItemsStatusResponse restoreDeletedItems2(
            ProgressListener listener,
            Set<UUID> documentIDs
    ) throws ClientException {
        RestoreDeletedItemsRequest request = new RestoreDeletedItemsRequest();
        request.setDocumentIDs(documentIDs);
        return execute(() -> requireClient().dataManagementApi().restoreDeletedItems(request));
    }

    private List<UUID> getDocumentIds(List<AnnotatedPluginDocument> docs) throws ClientException {
        List<UUID> documentIDs = new ArrayList<>();
        for (AnnotatedPluginDocument doc : docs) {
            // The first URN without a document id stops the whole call with a ClientException.
            documentIDs.add(Ids.getDocumentId(doc.getURN()).orElseThrow(() -> new ClientException("Failed to get document id from URN: " + doc.getURN(), false)));
        }
        return documentIDs;
    }

    private static JsonNode readErrorNode(ApiException e) {
        String responseBody = e.getResponseBody();
        // Returns null for an empty or blank body, a body that is not JSON, or one with no error
        // field.
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }
        JsonNode responseNode;
        try {
            responseNode = OBJECT_MAPPER.reader().readTree(responseBody);
        } catch (IOException e1) {
            return null;
        }
        return responseNode.get("error");
    }

    /**
     * Reads the error message and error code from the response body of an ApiException.
     * @param e the ApiException
     * @return the message and the code; either may be null
     */
    public static Pair<String, String> parseErrorPair(ApiException e) {
        // For a body {"error":{"message":"m","code":"c"}} this returns ("m", "c"); missing or
        // non-text fields come back as null.
        JsonNode errorNode = readErrorNode(e);
        if (errorNode == null) {
            return new Pair<>(null, null);
        }
        String message = null;
        JsonNode messageNode = errorNode.get("message");
        if (messageNode != null && messageNode.isTextual()) {
            message = messageNode.asText();
        }
        String code = null;
        JsonNode codeNode = errorNode.get("code");
        if (codeNode != null && codeNode.isTextual()) {
            code = codeNode.asText();
        }
        return new Pair<>(message, code);
    }

    private DocumentContext.DocumentUpdater createDocumentUpdater(final DocumentInfo info) {
        return original -> {
            // The connector is cleared on logout
            NucleusWritableDatabaseServiceConnector connector = databaseConnector;
            // After logout the connector is null and updates are skipped without error.
            if (connector != null) {
                connector.applyUpdatesToDocument(original, info);
            }
        };
    }

    public ClientHindrances getHindrances() {
        return hindrances;
    }

    @Override
    public FolderEntry getCachedItem(ProgressListener progressListener, PerUserName perUserName) throws ClientException {
        Preconditions.checkNotNull(progressListener);
        Preconditions.checkNotNull(perUserName);
        // The per-user flag chooses the per-user or shared parent folder; the named folder is
        // created under it when absent.
        WorkspaceFolders workspaceFolders = getCachedFolderIds(progressListener);
        final boolean usePerUser = perUserName.isPerUser();
        final UUID id = usePerUser ? workspaceFolders.perUserFolderId : workspaceFolders.sharedFolderId;
        FolderDTO dto = getOrCreateFolder(progressListener, perUserName.getName().getValue(), id);
        return new FolderEntry(perUserName, dto);
    }

    private WorkspaceFolders getCachedFolderIds(ProgressListener listener) throws ClientException {
        // Double-checked locking: the unlocked read skips the lock once cached, and the second
        // read stops two threads from both fetching.
        if(workspaceFolders == null) {
            synchronized(stateLock) {
                if(workspaceFolders == null) {
                    // Progress is set to indeterminate only when a fetch actually happens.
                    listener.setIndeterminateProgress();
                    final WorkspaceFolders workspaceFolders = fetchFolderIds(listener);
                    this.workspaceFolders = workspaceFolders;
                }
            }
        }
        // Reads the volatile field again, so a concurrent clearCache can make this throw
        // NullPointerException.
        return Objects.requireNonNull(workspaceFolders);
    }

    private WorkspaceFolders fetchFolderIds(ProgressListener listener) throws ClientException {
        // Five progress subtasks: temporary folder, plugin folder lookup, its children, per-user
        // folder and shared folder.
        final CompositeProgressListener compositeListener = new CompositeProgressListener(listener, 5);

        // First get the temporary folder
        compositeListener.beginSubtask();
        // The server creates the temporary folder if needed and returns its id.
        UUID temporaryFolderId = execute(() -> requireClient().dataManagementApi().createOrGetTemporaryFolder().getData().getFolderID());
        UUID pluginFolderId = null;
        UUID perUser = null;
        UUID shared = null;

        compositeListener.beginSubtask();
        // Scans one page of the temporary folder's children for the plugin folder; when names
        // repeat, the last match wins.
        for(final FolderDTO folder : getItemPage(compositeListener, temporaryFolderId, 1).childrenByParent.get(temporaryFolderId)) {
            if(CLOUD_PLUGIN_FOLDER_NAME.equals(folder.name)) {
                pluginFolderId = folder.id;
            }
        }

        compositeListener.beginSubtask();
        // A newly created plugin folder has no children, so both subfolders are created below;
        // otherwise existing ones are looked up by name.
        if(pluginFolderId == null) {
            pluginFolderId = getOrCreateFolder(compositeListener, CLOUD_PLUGIN_FOLDER_NAME, temporaryFolderId).id;
        } else {
            for(final FolderDTO folder: getItemPage(compositeListener, pluginFolderId, 1).childrenByParent.get(pluginFolderId)) {
                final String name = folder.name;
                if(PER_USER_FOLDER_NAME.equals(name)) {
                    perUser = folder.id;
                } else if(SHARED_FOLDER_NAME.equals(name)) {
                    shared = folder.id;
                }
            }
        }
        assert pluginFolderId != null;

        compositeListener.beginSubtask();
        if(perUser == null) {
            perUser = getOrCreateFolder(compositeListener, PER_USER_FOLDER_NAME, pluginFolderId).id;
        }

        assert perUser != null;

        compositeListener.beginSubtask();
        if(shared == null) {
            shared = getOrCreateFolder(compositeListener, SHARED_FOLDER_NAME, pluginFolderId).id;
        }

        assert shared != null;

        // All three ids are non-null at this point, which the constructor requires.
        return new WorkspaceFolders(pluginFolderId, perUser, shared);
    }

    private FolderDTO getOrCreateFolder(ProgressListener listener, String folderName, UUID parentFolder) throws ClientException {
        // Sends one path holding a single node for the name under the parent and takes the first
        // result's folder.
        final ItemStream<FolderRename> folders = queryItems(listener, List.of(
                List.of(new FolderTreeRequest.FolderNode(folderName, parentFolder, false))
        ));
        final boolean found = folders.hasNext(listener);
        // Assumes one result; getOrThrow raises any failure for the folder.
        assert found;
        return folders.next().getOrThrow().folder;
    }

    @Override
    public Collection<FolderEntry> listAllItems(ProgressListener progressListener) throws ClientException {
        WorkspaceFolders workspaceFolders = getCachedFolderIds(progressListener);
        // Per-user folders are collected before shared ones, each as one progress subtask.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        final List<FolderEntry> itemMap = new ArrayList<>();
        compositeProgressListener.beginSubtask();
        addFolderDocuments(compositeProgressListener, workspaceFolders.perUserFolderId, true, itemMap);
        compositeProgressListener.beginSubtask();
        addFolderDocuments(compositeProgressListener, workspaceFolders.sharedFolderId, false, itemMap);
        return itemMap;
    }

    private void addFolderDocuments(
            final ProgressListener listener,
            UUID folderId,
            boolean perUser,
            Collection<FolderEntry> out
    ) throws ClientException {
        // Two subtasks: reading the folder page, then wrapping each child.
        final CompositeProgressListener compositeListener = new CompositeProgressListener(listener, 2);

        compositeListener.beginSubtask();
        // Reads the folder page with limit 1 and takes only the folder's direct child folders.
        final FolderTreeSnapshot snapshot = getItemPage(compositeListener, folderId, 1);
        final Collection<FolderDTO> jobFolders = snapshot.childrenByParent.get(folderId);
        assert jobFolders != null;

        compositeListener.beginSubtask();
        final CompositeProgressListener compositeListener2 = new CompositeProgressListener(compositeListener, jobFolders.size());
        // Each child becomes an entry keyed by its name and the per-user flag.
        for(final FolderDTO folder : jobFolders) {
            compositeListener2.beginSubtask();
            PerUserName uniqueName = new PerUserName(folder.name, perUser);
            out.add(new FolderEntry(uniqueName, folder));
        }
        compositeListener2.setComplete();
    }

    @Override
    public synchronized CurrentUserInfo getCurrentUser() throws ClientException {
        // Returns null while logged out instead of throwing; otherwise the first call fetches and
        // caches the user.
        if (currentUser == null) {
            if (client == null) {
                return null;
            }
            currentUser = execute(() -> requireClient().authApi().currentUser().getData());
            // Only a true read-only flag is pushed here, so this lookup never switches read-only
            // mode off.
            if (currentUser.getReadOnlyMode()) {
                setReadOnlyMode(true);
            }
        }
        return currentUser;
    }

    /**
     * Ids of the logged-in user and organization, plus a description of the session.
     */
    static class SessionDetails {
        final UUID userId;
        final UUID organizationId;
        final String description;

        SessionDetails(UUID userId, UUID organizationId, String description) {
            this.userId = userId;
            this.organizationId = organizationId;
            this.description = description;
        }
    }

    /**
     * Supplies a document's body from three places: a soft-referenced in-memory copy, an entry in
     * the shared disk cache, or a copy downloaded into a temporary directory.
     */
    private static class PluginDocumentSource implements RemoteObjectData {

        private final NucleusCloudConnection connection;
        private final DocumentInfo documentInfo;
        private final DataProvider dataProvider;
        /**
         * Hash part of the cache key, computed once per instance from the document parts in use.
         */
        private String cacheKeyHash;

        /**
         * The soft reference may be cleared under memory pressure, after which loadInMemory
         * reloads from disk.
         */
        private GeneiousSoftReference<PluginDocumentDataInMemory> memoryData = new GeneiousSoftReference<>(null);
        /**
         * onDiskData points at the disk-cache copy; downloadedData points at a temporary-directory
         * copy.
         */
        private PluginDocumentDataOnDisk onDiskData;
        private PluginDocumentDataOnDisk downloadedData;

        private PluginDocumentSource(NucleusCloudConnection connection, AnnotatedPluginDocumentParts parts) {
            this(connection, parts.getDocumentInfo(), parts.getDataProvider());
        }

        private PluginDocumentSource(NucleusCloudConnection connection, DocumentInfo documentInfo, DataProvider dataProvider) {
            this.connection = connection;
            this.documentInfo = documentInfo;
            this.dataProvider = dataProvider;
        }

        private CloudDiskCache.CacheKey getCacheKey() {
            if (cacheKeyHash == null) {
                // Part ids are sorted before joining with ":", so ids b and a give "a:b" whatever
                // order the provider returns them in.
                List<DocumentPart> cloudParts = dataProvider.getDocumentPartsInUse(documentInfo);
                String nucleusIds = cloudParts.stream()
                        .map(part -> part.getId().toString())
                        .sorted()
                        .collect(Collectors.joining(":"));
                // The SHA-256 hex of the joined ids is cut to 16 characters, so a change in the
                // parts yields a new key and a fresh cache entry.
                cacheKeyHash = Hashing.sha256().hashBytes(nucleusIds.getBytes()).toString().substring(0, 16);
            }
            return new CloudDiskCache.CacheKey(documentInfo.getDocumentID(), "plugin_document", cacheKeyHash);
        }

        @Override
        public void loadDocumentData(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {
            CloudDiskCache.CacheKey cacheKey = getCacheKey();
            CloudDiskCache diskCache = connection.diskCache;
            // A write lock per cache key serializes loading of the same document data across
            // sources.
            ReentrantReadWriteLock.WriteLock lock = diskCache.getWriteLock(cacheKey);
            lock.lock();
            try {
                // hasValidData returns true only when no valid copy is held, so this returns early
                // when a usable copy already exists.
                if (!hasValidData()) {
                    return;
                }
                CloudDiskCache.CacheGroup cacheGroup = diskCache.findGroup(cacheKey, progress);
                if (cacheGroup != null) {
                    Optional<File> file = cacheGroup.getFile("data");
                    // A cached group with its data file is used directly; a group missing the file
                    // is discarded so it can be rebuilt.
                    if (file.isPresent()) { // Already cached
                        onDiskData = new PluginDocumentDataOnDisk(file.get());
                    } else {
                        onDiskData = null;
                        diskCache.discardGroup(ProgressListener.forCancelable(progress), cacheGroup);
                    }
                }
                if (!hasValidData()) {
                    return;
                }
                // Progress is split 0.01 to 0.001 between loading into memory and writing out.
                List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progress, new double[]{0.01, 0.001});
                PluginDocumentDataInMemory data = loadInMemory(progressListeners.get(0));
                // If a cache group can be opened, the in-memory data is written there and
                // committed; otherwise the data is downloaded into a temporary directory.
                Optional<CloudDiskCache.OpenCacheGroup> cache = diskCache.openGroup(cacheKey);
                if (cache.isPresent()) {
                    File cacheDir = cache.get().getFile("data");
                    onDiskData = data.writeToDirectory(progressListeners.get(1), cacheDir);
                    diskCache.commitGroup(cache.get(), progress);
                } else {
                    downloadData(progressListeners.get(1));
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns true when neither the cached copy nor the downloaded copy exists and is valid,
         * which callers read as the need to fetch data.
         */
        private boolean hasValidData() {
            boolean invalidDownload = onDiskData == null || !onDiskData.isValid();
            boolean invalidCache = downloadedData == null || !downloadedData.isValid();
            return invalidDownload && invalidCache;
        }

        private void downloadData(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {
            // Each call creates a new temporary directory and replaces downloadedData.
            File dataDirectory = FileUtilities.createTempDir(true);
            downloadedData = dataProvider.copyPluginDocumentData(progress, dataDirectory);
        }

        @Override
        public Element getElement(ProgressListener progressListener) throws IOException {
            try {
                return loadInMemory(progressListener).getPluginDocumentElement();
            } catch (Exception e) {
                // Every failure, including runtime ones, is rethrown as IOException.
                throw new IOException(e);
            }
        }

        private PluginDocumentDataInMemory loadInMemory
                (ProgressListener progressListener) throws IOException, JDOMException, DocumentPartMissingException {
            PluginDocumentDataInMemory dataInMemory = memoryData.get();
            // Downloads only when there is no in-memory copy and no valid held copy; loads
            // whenever the in-memory copy is gone. With memory present both weights are 0 and no
            // work is done.
            boolean downloadIfNecessary = dataInMemory == null && hasValidData();
            boolean loadIfNecessary = dataInMemory == null;
            CompositeProgressListener overall = new CompositeProgressListener(
                    progressListener,
                    new double[]{downloadIfNecessary ? .01 : 0,
                    loadIfNecessary ? .001 : 0});
            overall.beginSubtask();
            if (downloadIfNecessary) {
                try {
                    downloadData(overall);
                    assert downloadedData != null : "downloadIfNecessary should set dataFromDownload";
                } catch (ApiException | IllegalStateException e) {
                    // API and illegal-state failures from the download are rethrown as
                    // IOException.
                    throw new IOException(e);
                }
            }
            overall.beginSubtask();
            if (loadIfNecessary) {
                // The disk-cache copy is preferred when valid; otherwise the downloaded copy is
                // used.
                PluginDocumentDataOnDisk pluginDocumentData = (onDiskData != null && onDiskData.isValid()) ? onDiskData : downloadedData;
                dataInMemory = pluginDocumentData.loadIntoMemory(overall);
                // The fresh in-memory copy goes into a new soft reference for later calls.
                memoryData = new GeneiousSoftReference<>(dataInMemory);
            }
            overall.setComplete();
            return dataInMemory;
        }
    }

    @Override
    public RestoreDeletedItemsStatusResponse purgeDeletedItems(ProgressListener progress, Set<UUID> itemsToDeleteForever) throws ClientException {
        // Passes the ids to the folder service's restoreDeletedItems3 through execute.
        return execute(() -> requireWorkspaceService().restoreDeletedItems3(itemsToDeleteForever));
    }

    @Override
    public ActivityStreamClient getConnectionState() {
        // Returns null while logged out.
        return websocket;
    }

    @Override
    public NucleusFolderService getNucleusApi() {
        // Returns null while logged out.
        return workspaceService;
    }

    @Override
    public @Nullable
    UUID getDefaultFolderId() {
        // Returns the current user's id from session, so it needs a completed login.
        return session.userId;
    }

    @Override
    public CloudDiskCache getDiskCache() {
        return diskCache;
    }

    private NucleusClient requireClient() throws RequestCancelledException {
        // Gate used inside request lambdas, so calls racing with logout fail as cancelled rather
        // than with NullPointerException.
        if(client == null) {
            throw new RequestCancelledException();
        }
        return client;
    }

    private NucleusFolderService requireWorkspaceService() throws RequestCancelledException {
        if(workspaceService == null) {
            throw new RequestCancelledException();
        }
        return workspaceService;
    }

    @Override
    public Map<UUID, Long> getLatestRevisions(Map<UUID, RevisionAndAdditionalXml> checkDocs) throws ClientException {
        // Passes the client field itself rather than going through requireClient.
        return ElementProviderOperations.getLatestRevisions(this, client, checkDocs);
    }

    @Override
    public Set<UUID> getLocalItemIds() throws ClientException {
        final List<UserSetting> allSettings = execute(() -> requireClient().userSettingsApi().listUserSettings(
                session.userId,
                FAVORITE_FOLDERS_SETTING,
                null,
                true,
                0,
                Integer.MAX_VALUE,
                false
        ).getData());
        // Keeps only settings owned by the current user and converts the first one with data into
        // a set of UUIDs; no such setting gives an empty set.
        return allSettings.stream()
                .filter(setting -> setting.getUserID().equals(session.userId))
                .map(UserSetting::getData)
                .filter(Objects::nonNull)
                .findFirst()
                .map(data -> OBJECT_MAPPER.convertValue(data, new TypeReference<Set<UUID>>(){}))
                .orElse(Set.of());
    }

    @Override
    public void clearLocalItems(Set<UUID> itemsToClear) throws ClientException {
        // Writes the given set as the whole favourites setting, replacing whatever was stored.
        NewUserSetting newSetting = new NewUserSetting()
                .organizationID(session.organizationId)
                .data(itemsToClear);
        execute(() -> requireClient().userSettingsApi()
                .createOrUpdateUserSetting(
                        session.userId,
                        FAVORITE_FOLDERS_SETTING,
                        FAVORITE_FOLDERS_SETTING,
                        newSetting
                )
         );
    }
    
}
