/*
 * Implements the cloud service over a REST client. It logs a user in from saved preferences, from
 * one credential flow or from several endpoints, and keeps the resulting client, websocket, folder
 * manager, database connector and metadata manager in fields. All of these are cleared again on
 * logout. Remote calls made through execute or executeOrThrow have their library, HTTP and network
 * exceptions turned into the client's own exception types, and a 401 forces a logout. Login state
 * moves through LOGGED_OUT, LOGGING_IN, LOGGED_IN and LOGGING_OUT by compare-and-set calls on a
 * shared state manager, so a login can only start from LOGGED_OUT. Documents are read in bulk or
 * streamed from JSON, and each result carries contents that load lazily and are backed by an
 * on-disk cache.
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
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.DocumentBulkDeleteStatus;
import com.nordedex.nucleus.rest.model.DocumentBulkDeleteStatusResponse;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.nordedex.nucleus.rest.model.DocumentRevisionAndID;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.GroupDetails;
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
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsRequest;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserSetting;
import com.nordedex.nucleus.rest.model.UserSettingResponse;
import com.nordedex.nucleus.rest.model.UserUpdates;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ConnectionStateManager;
import com.nordedex.plugins.cloud.client.DataCache;
import com.nordedex.plugins.cloud.client.DocumentContent;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.ServerInfo;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.FolderAlreadyExistsException;
import com.nordedex.plugins.cloud.client.exceptions.OrganizationUsersLimitExceededException;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.client.exceptions.RequestTimeoutException;
import com.nordedex.plugins.cloud.client.exceptions.SameLocationException;
import com.nordedex.plugins.cloud.client.exceptions.UnauthorizedException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityWebsocketClient;
import com.nordedex.plugins.cloud.database.ElementKey;
import com.nordedex.plugins.cloud.login.AccountChooser;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.CredentialStore;
import com.nordedex.plugins.cloud.login.LoginConfig;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.LoginPayload;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.login.NucleusServer;
import com.nordedex.plugins.cloud.login.OutagePage;
import com.nordedex.plugins.cloud.login.ServerManifestLoader;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.Acl;
import com.nordedex.plugins.cloud.primitives.AccountInfo;
import com.nordedex.plugins.cloud.primitives.AccountStatus;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.LoginState;
import com.nordedex.plugins.cloud.primitives.MultiLoginResult;
import com.nordedex.plugins.cloud.primitives.NamedEntry;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.primitives.UserIdentity;
import com.nordedex.plugins.cloud.workspace.model.ChangeSet;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderItem;
import com.nordedex.plugins.cloud.workspace.model.FolderPair;
import com.nordedex.plugins.cloud.workspace.model.FolderProperties;
import com.nordedex.plugins.cloud.workspace.model.FolderRef;
import com.nordedex.plugins.cloud.workspace.model.SyncSnapshot;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;
import com.nordedex.plugins.cloud.workspace.requests.PathLookupRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchConditions;
import com.nordedex.plugins.cloud.workspace.search.SearchQueryConverter;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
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

import static com.nordedex.plugins.cloud.client.ConnectionLoginState.LOGGED_IN;
import static com.nordedex.plugins.cloud.client.ConnectionLoginState.LOGGED_OUT;
import static com.nordedex.plugins.cloud.client.ConnectionLoginState.LOGGING_IN;
import static com.nordedex.plugins.cloud.client.ConnectionLoginState.LOGGING_OUT;

/**
 * Cloud service backed by the Nucleus REST API.
 */
public final class NucleusCloudConnection implements CloudService {

    /**
     * Role identifiers as plain strings; createUser2 and updateUser2 send whatever role string
     * they are given as the user's only role.
     */
    public static final String NUCLEUS_ADMIN_ROLE = "nucleusAdmin";
    public static final String ORG_ADMIN_ROLE = "orgAdmin";
    public static final String REGULAR_USER_ROLE = "regularUser";

    /**
     * Shared Jackson mapper taken from the REST client's JSON helper; it decodes error bodies in
     * readErrorBody and is the codec of the streaming parser in streamCall, so its configuration
     * affects both.
     */
    public static final ObjectMapper JSON_MAPPER= new JSON().getMapper();

    static {
        // Ignore properties in server responses that the client does not know about
        JSON_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }



    /**
     * Names of the folders that findOrCreateFolders looks for or creates: PLUGIN_FOLDER_NAME
     * directly under the temporary folder, and PER_USER_FOLDER_NAME and SHARED_FOLDER_NAME beneath
     * it.
     */
    private static final String PLUGIN_FOLDER_NAME = "GeneiousCloudPlugin";
    private static final String PER_USER_FOLDER_NAME = "PerUser";
    private static final String SHARED_FOLDER_NAME = "Shared";
    /**
     * User-setting key under which workflows are listed, saved and deleted; each workflow is one
     * setting of this key, told apart by its name.
     */
    private static final String WORKFLOW_SETTING_NAME = "geneious_prime_workflow_v2";
    /**
     * Listeners fired on the Swing thread whenever a session is applied, or when the
     * authentication manager reports refreshed user details while a session exists.
     */
    private final WeakSimpleListenerManager listeners = new WeakSimpleListenerManager();
    /**
     * Ids and display text of the logged-in user; null when logged out. Many methods read the
     * organization and user ids from it without a check, so they must only run after login.
     */
    UserSession session;

    /**
     * Session fields are set together in applySession and reset to null by clearSession; methods
     * that use them without a null check assume a successful login.
     */
    private NucleusClient client;

    /**
     * Set from the session's baseUrl and returned as is by getUsername.
     */
    private String apiBaseUrl;

    /**
     * Set from the session's accountName and returned as is by getServerAddress.
     */
    private String downloadBaseUrl;

    private ActivityWebsocketClient websocketClient;
    private NucleusFolderManager workspaceClient;

    /**
     * Outage checker consulted by findBackendServerDown; restoreSession sets it before its first
     * probe call, so a server-error reply there can already be matched against an active outage.
     */
    private OutagePage serverStatusChecker;

    /**
     * Uploads, downloads and updates documents; it is rebuilt for each session and read afresh by
     * document updaters and the URN resolver, which treat null as logged out.
     */
    private NucleusWritableDatabaseServiceConnector databaseConnector;

    /**
     * Reads and writes the organization's metadata schemas; the note-type methods refuse to run
     * while it is null.
     */
    private NucleusMetadataSchemaManager metadataManager;

    /**
     * Holds the login and retry state and their listeners; every mergeLoginState call in this
     * class goes through it.
     */
    private final ConnectionStateManager connectionStateManager;

    /**
     * Returned by getWorkspace; it is created once and is not tied to any session.
     */
    private final SearchConditions workspaceOperations = new FieldConditions();

    /**
     * Turns a SearchRequest into the server's item search query in listDeletedItems.
     */
    private final SearchQueryConverter<ItemSearchQuery> itemSearchCache = new SearchQueryMapper();

    /**
     * On-disk cache of document data, enabled in the constructor and shared by every
     * CloudDocumentContents this connection creates.
     */
    final DataCache dataCache = new DataCache();

    /**
     * Cached reply of the current-user call; filled by restoreSession or lazily by getCurrentUser,
     * read by hasPermission and cleared on logout.
     */
    private CurrentUserInfo currentUserInfo = null;

    /**
     * Groups listed once per session by listPrincipals and reused until clearSession.
     */
    private List<Principal> cachedPrincipals = null;

    private final ClientHindrances hindrances;

    /**
     * Pairs a login endpoint with its server and builds an outage checker from the server's
     * maintenance page, so each target of loginWithEndpoints carries its own checker.
     */
    public static class LoginRequestDetails {
        public final LoginEndpoint endpoint;
        public final NucleusServer server;
        public final OutagePage serverStatusChecker;

        public LoginRequestDetails(LoginEndpoint endpoint, NucleusServer server) {
            this.endpoint = endpoint;
            this.server = server;
            serverStatusChecker = new OutagePage(server.getMaintenancePage());
        }

        @Override
        public String toString() {
            // Leaves out the outage checker and shows only the endpoint and the server.
            return "LoginRequestDetails{" +
                    "endpoint=" + endpoint +
                    ", server=" + server +
                    '}';
        }
    }

    /**
     * Performs the actual authentication and client building; it receives this connection and a
     * listener that re-fires this class's listeners.
     */
    private final AuthenticationManager authenticationManager;

    /**
     * Server manifest loaded once in the constructor; restoreSession passes it along when reading
     * saved login preferences.
     */
    private final LoginConfig loginManifest;

    public NucleusCloudConnection(
            ClientHindrances hindrances,
            NucleusClientConfig.LoggingType loggingType,
            String userAgentVersion,
            CloudBootstrap signpostSession,
            URL cloudManifest
    ) throws MalformedManifestException {
        // Loads the manifest, from the given URL or the default when it is null, and builds the
        // authentication manager; a malformed manifest aborts construction with
        // MalformedManifestException. The session fields stay null until a login method succeeds.
        this.hindrances = hindrances;
        connectionStateManager = new ConnectionStateManager();

        // Fires only while a session exists, so refreshes that arrive after logout are ignored;
        // the firing itself is moved to the Swing event thread with invokeLater.
        UserRefreshListener userRefreshListener = details -> {
            if(session != null) {
                SwingUtilities.invokeLater(() -> listeners.fire());
            }
        };

        loginManifest = cloudManifest == null ? ServerManifestLoader.loadManifest() : ServerManifestLoader.loadManifest(cloudManifest);
        authenticationManager = new AuthenticationManager(this, hindrances, loggingType, userAgentVersion, signpostSession, userRefreshListener);

        // Enables the document data cache so CloudDocumentContents can reuse downloaded data
        // across loads.
        dataCache.setEnabled(true);
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public LoginConfig getLoginManifest() {
        return loginManifest;
    }

    /**
     * Restore session if token is still valid
     */
    public synchronized void restoreSession() throws UnsupportedClientException {
        // Starts as LOGGED_OUT and is switched to LOGGED_IN only after the user details are
        // applied. Any early return or exception inside the try therefore ends in LOGGED_OUT and
        // clears the saved preferences.
        ConnectionLoginState lastKnownState = LOGGED_OUT;
        // Compare-and-set into LOGGING_IN. Any other prior state means a login or logout is
        // already running, and this call returns before the try, so the preferences are left
        // alone.
        if (mergeLoginState(LOGGED_OUT, LOGGING_IN) != LOGGED_OUT) {
            return;
        }
        try {

            // With no saved login preferences there is nothing to restore; the finally block still
            // sets LOGGED_OUT and clears the preferences.
            Optional<NucleusClientBuilder> builderOptional = NucleusClientBuilder.loadFromPreferences(JSON_MAPPER, getLoginManifest());
            if (builderOptional.isEmpty()) {
                return;
            }
            NucleusSession nucleusSession = authenticationManager.configureBuilder(builderOptional.get()).build();
            NucleusClient nucleusClient = nucleusSession.client;
            // Set before the probe so that findBackendServerDown can match a server-error code to
            // an active outage.
            serverStatusChecker = nucleusSession.login;

            try {
                // Probe call. An outage or an unsupported client version aborts the restore, while
                // other API errors are let through and the current-user call below decides the
                // outcome.
                nucleusClient.metaApi().getApplicationInformation();
            } catch (ApiException e) {
                final BackendServerDownException backendServerDown = findBackendServerDown(e.getCode());
                if (backendServerDown != null) {
                    Dialogs.showMessageDialog(backendServerDown.getMessage(), CloudPlugin.getProductName() + " is currently unavailable");
                    throw backendServerDown;
                }
                Pair<String, String> errorInformation = parseApiError(e);
                if (Objects.equals(errorInformation.getItemB(), "UnsupportedApiClientVersion")) {
                    throw new UnsupportedClientException(errorInformation.getItemA(), e);
                }
            }catch (ProcessingException e){
                // Transport failures such as an unreachable host end the restore quietly with a
                // warning; the saved preferences are then cleared in the finally block.
                Logs.warning("Cloud: Could not log in automatically: " + StringUtilities.formatStackTrace(e));
                return;
            }
            // Fetches and caches the current user through executeOrThrow, so a failure here
            // surfaces as a ClientException and is logged below.
            currentUserInfo = executeOrThrow(() -> nucleusSession.client.authApi().currentUser().getData());
            UserDetails userDetails = currentUserInfo.getUser();
            // A restored session gets display text that holds only the user and organization ids.
            applySession(nucleusSession, userDetails, String.format(
                    "<b>User ID:</b> %s<br>" +
                            "<b>Org ID:</b> %s<br>",
                    userDetails.getId(),
                    userDetails.getOrganizationID()
            ));
            lastKnownState = LOGGED_IN;
        } catch (ClientException e) {
            Logs.warning("An error occurred while restoring session from preferences: " + StringUtilities.formatStackTrace(e));
        } finally {
            // Unconditional merge (null expected state) into the final state; the assertion checks
            // that nothing else changed the state while LOGGING_IN was held.
            final ConnectionLoginState stateAfterMerge = mergeLoginState(null, lastKnownState);
            if (lastKnownState == LOGGED_OUT) {
                NucleusClientBuilder.clearPreferences();
            }
            assert stateAfterMerge == LOGGING_IN;
        }
    }

    public UUID getTempFolderId() throws ClientException {
        return executeOrThrow(() -> getCurrentUser().getTempFolderID());
    }

    @Override
    public boolean isConnected() {
        return websocketClient.isConnected();
    }

    @Override
    public String getUsername() {
        return apiBaseUrl;
    }

    @Override
    public String getServerAddress() {
        return downloadBaseUrl;
    }

    public void setConnectionFlag(boolean flag) {
        connectionStateManager.setConnectionFlag(flag);
    }

    @Override
    public ConnectionLoginState getLoginState() {
        return connectionStateManager.getLoginState();
    }

    /**
     * A remote operation for execute; its declared exceptions, and any runtime ones, are all
     * mapped there into CallResult errors.
     */
    @FunctionalInterface
    public interface RemoteCall<V> {
        V run() throws DocumentOperationException, JDOMException, RequestExecutionException;
    }

    /**
     * Carries a user-facing login failure message built by toLoginException.
     */
    public static class LoginException extends Exception{
        public LoginException(String message) {
            super(message);
        }
    }

    public synchronized LoginState loginWithFlow(
            LoginPayload payload,
            boolean autoLogin,
            CredentialStore credentialStore,
            AccountChooser accountChooser
    ) throws ClientException {
        // Requires at least one server in the credential store; this is checked only when
        // assertions are enabled.
        assert !credentialStore.servers.isEmpty() : "Flow provided must contain at least one server";
        // If a login or logout is already in progress, the attempt is dropped and reported as
        // logged out with an empty message.
        if (mergeLoginState(LOGGED_OUT, LOGGING_IN) != LOGGED_OUT) {
            return LoginState.loggedOut("");
        }
        boolean success = false;
        try {
            // Failed logins come back inside the LoginState rather than as exceptions. Only errors
            // mapped by execute propagate, after the finally block has restored LOGGED_OUT.
            LoginState session = executeOrThrow(() -> authenticationManager.authenticate(payload, autoLogin, credentialStore, accountChooser));

            if(session.loggedIn) {
                success = true;
                applySession(session.client, session.userDetails, String.format(
                        "<b>Connected to:</b> %s (%s)<br>" +
                                "<b>User ID:</b> %s<br>" +
                                "<b>Org ID:</b> %s<br>" +
                                "<b>Account type:</b> %s",
                        session.server.name,
                        session.server.getUri(),
                        session.userDetails.getId(),
                        session.userDetails.getOrganizationID(),
                        session.endpoint
                ));
                return session;
            } else if(credentialStore.servers.size() > 1 && session.message != null && session.message.startsWith("Geneious Cloud is down for planned maintenance")) {
                // Special handling for multi login error message
                String originalMessage = session.message;
                // With several servers, the maintenance prefix is replaced by "Some accounts are
                // currently undergoing scheduled maintenance" and " Login attempts to those
                // accounts will fail." is appended. The rest of the original message is kept.
                String multiLoginMessage = originalMessage
                        .replace(
                                "Geneious Cloud is down for planned maintenance",
                                "Some accounts are currently undergoing scheduled maintenance"
                        )
                        + " Login attempts to those accounts will fail.";
                return LoginState.loggedOut(multiLoginMessage);
            } else {
                return session;
            }
        } finally {
            // Ends in LOGGED_IN only when a successful login reached applySession, and in
            // LOGGED_OUT otherwise, including when an exception is thrown.
            ConnectionLoginState after = mergeLoginState(null, success ? LOGGED_IN : LOGGED_OUT);
            assert after == LOGGING_IN;
        }
    }

    public synchronized MultiLoginResult loginWithEndpoints(
            LoginPayload payload,
            boolean autoLogin,
            List<LoginRequestDetails> targets
    ) throws ClientException {
        // Requires at least one target; a login or logout already in progress yields a result with
        // no login states.
        assert !targets.isEmpty() : "You must provide at least one server";
        if (mergeLoginState(LOGGED_OUT, LOGGING_IN) != LOGGED_OUT) {
            return new MultiLoginResult(new LoginState[0]);
        }
        boolean success = false;
        try {
            // Tries the targets through the authentication manager, and the successful login it
            // reports is applied. The result is returned whether or not any target succeeded, so
            // callers inspect it for failures per target.
            MultiLoginResult result = authenticationManager.loginWithEndpoints(payload, autoLogin, targets);

            if(result.isSuccessful()) {
                success = true;
                LoginState session = result.getSuccessfulLogin();
                applySession(session.client, session.userDetails, String.format(
                        "<b>Connected to:</b> %s (%s)<br>" +
                                "<b>User ID:</b> %s<br>" +
                                "<b>Org ID:</b> %s<br>" +
                                "<b>Account type:</b> %s",
                        session.server.name,
                        session.server.getUri(),
                        session.userDetails.getId(),
                        session.userDetails.getOrganizationID(),
                        session.endpoint
                ));
            }
            return result;
        } finally {
            ConnectionLoginState after = mergeLoginState(null, success ? LOGGED_IN : LOGGED_OUT);
            assert after == LOGGING_IN;
        }
    }

    /**
     * Installs a freshly authenticated session. It copies the client, URLs and websocket, builds
     * the folder manager, metadata manager and database connector on the new client, records who
     * is logged in and notifies listeners. Callers hold the state in LOGGING_IN while this runs.
     */
    private void applySession(NucleusSession session, @Nullable UserDetails userDetails, String sessionFormatted) throws ClientException {
        this.client = session.client;
        apiBaseUrl = session.baseUrl;
        downloadBaseUrl = session.accountName;
        this.websocketClient = session.socket;
        workspaceClient = new NucleusFolderManager(this.client, this);
        serverStatusChecker = session.login;
        // Built with a default cache on the client assigned just above, so these assignments must
        // stay in this order.
        metadataManager = NucleusMetadataSchemaManager.createWithDefaultCache(client.dataManagementApi(), client.authApi());

        // Callers that already have user details pass them in. A null here falls back to the
        // cached or freshly fetched current user, which needs the client set above.
        if(userDetails == null) {
            userDetails = executeOrThrow(() -> getCurrentUser().getUser());
        }

        this.session = new UserSession(userDetails.getId(), userDetails.getOrganizationID(), sessionFormatted);
        // Listeners are notified on the Swing event thread, after the session record exists.
        SwingUtilities.invokeLater(() -> listeners.fire());

        // Supplies the exporters the database connector needs: one looked up by class name through
        // PluginUtilities, and a JSON sequence viewer exporter created anew on each call.
        ExporterFactory exporterFactory = new ExporterFactory() {
            public DocumentFileExporter getAssemblyReportDocumentHtmlExporter() {
                return PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter");
            }

            public DocumentFileExporter getJsonSequenceViewerExporter(){
                return new JsonSequenceViewerExporter();
            }
        };
        // Document transfers run on LazyStream's shared request executor.
        this.databaseConnector =  new NucleusWritableDatabaseServiceConnector(client, LazyStream.requestExecutor, exporterFactory, metadataManager);
        try {

            // Connected last, once every other session field is set. Any failure is logged and
            // shown in a dialog the user can suppress under the key
            // "websocketConnectionUnavailable", and the login still succeeds.
            session.socket.connect();
        } catch (URISyntaxException | DeploymentException | IOException | NoSuchAlgorithmException e) {
            Logs.warning(StringUtilities.formatStackTrace(e));
            e.printStackTrace();
            Dialogs.showDialogWithDontShowAgain(
                            new Dialogs.DialogOptions(
                                    Dialogs.OK_CANCEL,
                                    "Direct Cloud Connection Unavailable",
                            null, Dialogs.DialogIcon.QUESTION),
                            "<html><b>Problems establishing a direct connection to cloud workspace. Other users' changes may take slightly longer to appear.</b><br><br>" +
                                    "Technical Details: Websocket connection could not be established. This will only affect how frequently you see other " +
                                    "users' changes in the workspace. Please contact your IT department if this affects you adversely.<html>",
                    "websocketConnectionUnavailable", "Don't show again");
        }
    }

    @Override
    public SearchConditions getWorkspace() {
        return workspaceOperations;
    }

    @Override
    public void uploadElements(ProgressListener progress, UUID itemId, Map<String, ElementProvider> elements, boolean isShared) throws ClientException {
        // Delegates to AdditionalXmlSync with this connection and the current client; the client
        // must be set, so this only works after login.
        AdditionalXmlSync.saveAdditionalXml(this, client, progress, itemId, elements, isShared);
    }

    @Override
    public void removeElements(ProgressListener progress, UUID itemId, List<String> keys, boolean isShared) throws ClientException {
        // Same delegation for deleting the listed keys from the item's stored elements.
        AdditionalXmlSync.deleteAdditionalXml(this, client, progress, itemId, keys, isShared);

    }

    @Override
    public void updateVersions(ProgressListener progress, Map<UUID, Long> ids) throws ClientException {
        // Passes the id-to-version map on to AdditionalXmlSync's cache refresh.
        AdditionalXmlSync.refreshAdditionalXmlCache(this, client, progress, ids);
    }

    @Override
    public Map<String, ElementProvider> downloadElements(ProgressListener progress, UUID itemId, long version, @Nullable List<String> keys, boolean isShared) throws ClientException {
        // A null keys list is passed through to AdditionalXmlSync unchanged, together with the
        // version and the shared flag.
        return AdditionalXmlSync.getAdditionalXml2(this, client, progress, itemId, version, keys, isShared);
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progressListener) throws ClientException {
        // Fails with a clear message when no session has set up metadata management, rather than
        // failing inside the call.
        if (metadataManager == null) {
            throw new ClientException("Cannot fetch NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        return executeOrThrow(() -> {
            try {
                // Reads the organization's schema groups and converts them into note types; schema
                // processing errors are rethrown as ClientException with the cause kept.
                return NucleusMetadataSchemaManager.convertToNoteTypes(metadataManager.getOrganizationSchemaGroups());
            } catch (MetadataProcessingException e) {
                throw new ClientException("Retrieval/coercion of metadata schema from Nucleus failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public Map<DocumentNoteType, String> getNoteValues(ProgressListener progressListener, List<DocumentNoteType> ids) throws ClientException {
        if (metadataManager == null) {
            throw new ClientException("Cannot save NoteTypes because metadata management is not initialized (is used logged in?)", false);
        }
        // Creates or updates one schema group per distinct note type, since the HashSet drops
        // duplicates; the second argument is passed as null.
        return executeOrThrow(() -> metadataManager.createOrUpdateSchemaGroups(new HashSet<>(ids), null));
    }


    @Override
    public void setNoteValues(ProgressListener progressListener, Map<DocumentNoteType, String> noteTypeToUpdatedSchemaMapping) throws ClientException {
        if (metadataManager == null) {
            throw new ClientException("Cannot update NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        executeOrThrow(() -> {
            // Writes the updated schemas for the mapped note types; the lambda returns null only
            // to fit RemoteCall.
            metadataManager.updateSchemaGroups(noteTypeToUpdatedSchemaMapping);
            return null;
        });
    }

    /**
     * Called from execute on a 401 reply; it goes through the normal logout, which does nothing
     * unless the state is LOGGED_IN.
     */
    private synchronized void forceLogout() {
        Logs.info("Forced logout due to 401");
        logoutSession();
    }

    @Override
    public synchronized void connect() {
        // Clears the saved login preferences before logging out, so restoreSession will not bring
        // this session back.
        NucleusClientBuilder.clearPreferences();
        logoutSession();
    }

    private void logoutSession() {
        // Only a LOGGED_IN connection is logged out; during LOGGING_IN or LOGGING_OUT, or when
        // already logged out, this returns at once.
        if (mergeLoginState(LOGGED_IN, LOGGING_OUT) != LOGGED_IN ) {
            return;
        }
        try {
            try {
                // The server-side logout is best effort: a failure is logged and the local
                // teardown still runs.
                executeOrThrow(() -> {
                    client.logout();

                    return null;
                });
            } catch (ClientException e) {
                Logs.warning("Cloud: Failed to logout from server");
                e.printStackTrace();
            } finally {
                // The local teardown always runs: it stops the websocket, closes the client and
                // then drops every session field.
                if(websocketClient != null) {
                    websocketClient.stop();
                }
                if(client != null) {
                    client.close();
                }
                clearSession();
            }
        } finally {
            // This outer finally returns the state to LOGGED_OUT even if the teardown throws.
            final ConnectionLoginState state = mergeLoginState(null, LOGGED_OUT);
            assert state == LOGGING_OUT;
        }
    }

    /**
     * Drops the session's objects and caches, including the cached user info and principals, so
     * the next login starts fresh.
     */
    private void clearSession() {
        client = null;
        websocketClient = null;
        workspaceClient = null;
        databaseConnector = null;
        metadataManager = null;
        serverStatusChecker = null;
        session = null;
        currentUserInfo = null;
        cachedPrincipals = null;
        apiBaseUrl = null;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public UserIdentity getUserProfile() throws ClientException {
        // Combines the cached current-user record with the session's display text, joining the
        // given and family names; it requires a logged-in session.
        CurrentUserInfo userInfo = executeOrThrow(this::getCurrentUser);
        UserDetails userDetails = userInfo.getUser();
        return new UserIdentity(
                userInfo.getOrganizationName(), userDetails.getEmail(),
                ModelMappers.join(userDetails.getGivenName(), userDetails.getFamilyName()),
                session.displayInfo
        );
    }

    public StorageQuota getStorageQuota() throws ClientException {
        OrganizationStorageQuotaDetails quotaDetails = executeOrThrow(() -> client.dataManagementApi().getStorageMetrics(session.organizationId).getData());
        // The consumed byte count is unboxed to long, while the effective quota stays a nullable
        // Long and is passed to StorageQuota as is.
        long usedBytes = quotaDetails.getConsumedStorageBytes();
        Long maxBytes = quotaDetails.getEffectiveStorageQuotaBytes();
        return new StorageQuota(usedBytes, maxBytes);
    }

    @Override
    public List<ApiKey> listApiKeys2() throws ClientException {
        return executeOrThrow(() -> client.authApi().listApiKeys(null).getData());
    }

    @Override
    public ApiKeyDetails getApiKeyDetails(String name) throws ClientException {
        // Creates a new API key with the given name rather than looking up an existing one; the
        // details come from the server's reply.
        NewApiKey request = new NewApiKey();
        request.setName(name);
        return executeOrThrow(() -> client.authApi().createApiKey(request).getData());
    }

    @Override
    public void revokeApiKey(UUID id) {
        // Calls the client directly, so errors reach the caller as raw library exceptions instead
        // of ClientException.
        client.authApi().deleteApiKey(id);
    }

    @Override
    public LazyStream<FolderItem> searchItems(ProgressListener progressListener, List<List<PathLookupRequest.PathNode>> inputs) throws ClientException {
        // Delegates to the folder manager's createFolders with one path per input list;
        // ensureFolder relies on this to find or create a folder by name under a parent.
        return workspaceClient.createFolders(progressListener, inputs);
    }

    @Override
    public void setShared(ProgressListener progressListener, UUID itemID, boolean shared) throws ClientException {
        // Delegates to the folder manager's deleteFolder2 and passes the shared flag on.
        workspaceClient.deleteFolder2(progressListener, itemID, shared);
    }

    @Override
    public FolderDto moveItem(ProgressListener progressListener, UUID itemID, UUID destination) throws ClientException  {
        // Move, rename and recolor each go through the folder manager and return the updated
        // folder.
        return workspaceClient.moveFolder(progressListener, itemID, destination);
    }

    @Override
    public FolderDto renameItem(ProgressListener progressListener, UUID itemID, String newName) throws ClientException {
        return workspaceClient.renameFolder(progressListener, itemID, newName);
    }

    @Override
    public FolderDto setItemColor(ProgressListener progressListener, UUID itemID, Color newColor) throws ClientException {
        return workspaceClient.setFolderColor(progressListener, itemID, newColor);
    }



    @Override
    public void close() throws ClientException{
        // Issues the application-information request on the current client. With no client it does
        // nothing, and any failure is mapped by execute.
        executeOrThrow(() -> {
            if (client == null) {
                return null;
            } else {
                return client.metaApi().getApplicationInformation();
            }
        });
    }

    @Override
    public UUID createFolder(ProgressListener progressListener) throws ClientException {
        // Returns the current user's shared workspace folder id from the cached user record; no
        // folder is created here.
        return executeOrThrow(() ->
                getCurrentUser().getSharedWorkspaceFolderID()
        );
    }

    @Override
    public SyncSnapshot fetchPage(ProgressListener progressListener, UUID id, int pageSize) throws ClientException {
        // Fetches the folder tree below id through the folder manager; pageSize is passed through,
        // and an error is thrown rather than returned.
        return workspaceClient.getFolderTree(progressListener, id, pageSize).getOrThrow();
    }

    @Override
    public List<FolderContext> listDeletedItems(ProgressListener progressListener, SearchRequest request, UUID trashId, DeletionStatusType deletionStatus) throws ClientException {
        // Weights 11 and 1 give the first subtask 11/12 of the progress bar. The stream below is
        // lazy, so its downloads run inside the while loop.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 11.0, 1.0);
        compositeProgressListener.beginSubtask("Loading documents");
        // Searches the children of the trash folder, passing 0 as the page-size argument when
        // subfolders are included and 1 otherwise. Items that loadDocument skips (incomplete
        // import, missing or corrupted data) are dropped by the filter.
        LazyStream<FolderContext> rootItemStream = searchFolderChildren(itemSearchCache.convert(request), trashId, request.isIncludeSubfolders() ? 0 : 1, deletionStatus)
                .tryMap(item -> loadItem(ProgressListener.forCancelable(compositeProgressListener), item))
                .filter(Optional::isPresent)
                .map(Optional::get);

        compositeProgressListener.beginSubtask();
        ArrayList<FolderContext> list = new ArrayList<>();
        // Drains the stream and skips results that carry an error, so one unreadable document does
        // not fail the whole listing.
        while(rootItemStream.hasNext(progressListener)) {
            CallResult<FolderContext> next = rootItemStream.next();
            if(next.hasValue()) {
                list.add(next.getValue());
            }
        }

        return list;
    }

    /**
     * Runs the streamed search under the given folder, excluding folder items, and parses the
     * reply incrementally through streamCall.
     */
    private LazyStream<Item> searchFolderChildren(ItemSearchQuery search, UUID trashId, int pageSize, DeletionStatusType deletionStatus) throws ClientException {
        //noinspection ConstantConditions
        if (client == null) {
            // A missing client means the session has ended, which is reported as a cancellation.
            throw new RequestCancelledException();
        }
        return streamCall(() ->
                client.dataManagementApi().searchFolderChildrenStreamed(
                        trashId,
                        pageSize,
                        Collections.emptyList(),
                        Collections.singletonList(FOLDER_ITEM_TYPE),
                        "",
                        true,
                        false,
                        false,
                        deletionStatus,
                        search
                )
        );
    }

    @Override
    public LazyStream<FolderContext> listItems(ProgressListener progressListener, UUID root) throws ClientException {
        //noinspection ConstantConditions
        if (client == null) {
            throw new RequestCancelledException();
        }
        // Progress is indeterminate because the number of children is unknown until the stream is
        // read.
        progressListener.setIndeterminateProgress();
        progressListener.setMessage("Downloading documents");
        // Lists the direct non-folder children of root, with folders excluded and page size 1, and
        // loads each one lazily into a document. Skipped items become empty and are filtered out,
        // while failures stay in the stream as error results.
        return listFolderChildren(root, Collections.emptyList(), Collections.singletonList(FOLDER_ITEM_TYPE), 1).tryMap(item -> loadItem(ProgressListener.forCancelable(progressListener), item))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    @Override
    public LazyStream<FolderContext> listItemsByUrn(ProgressListener progressListener, URN[] urns) {
        // URNs that do not name a document id are dropped, and duplicates collapse in the set, so
        // the result may hold fewer entries than urns.
        ServerInfo serverInfo = getConnection();
        return loadDocuments(
                progressListener,
                Arrays.stream(urns).flatMap(u -> serverInfo.getDocumentId(u).stream()).collect(Collectors.toSet())
        );
    }

    @Override
    public LazyStream<FolderContext> listItemsById(ProgressListener progressListener, Set<UUID> uuids) {
        return loadDocuments(progressListener, uuids);
    }

    private LazyStream<FolderContext> loadDocuments(ProgressListener progressListener, Set<UUID> uuids) {
        // Turns the ids into revision-less references and fetches them in bulk batches of up to
        // 100, including XML. For 250 ids, hasNext requests offsets 0–99, 100–199 and 200–249,
        // then returns false.
        List<DocumentRevisionAndID> item = uuids.stream().map(uuid -> new DocumentRevisionAndID().documentID(uuid)).collect(Collectors.toUnmodifiableList());

        return new LazyStream<BulkDocumentGetResponse>() {
            private BulkDocumentGetResponse response;
            // Position of the next batch; it is advanced before the request is sent, so a batch
            // that fails is not requested again by a later hasNext.
            int offset = 0;
            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                // hasNext both checks and fetches: it sends the next request and holds the
                // response for next(). The two calls must alternate, since a second hasNext
                // overwrites the held response.
                if(offset >= item.size()) {
                    return false;
                }

                List<DocumentRevisionAndID> subList = item.stream()
                        .skip(offset)
                        .limit(100)
                        .collect(Collectors.toUnmodifiableList());
                offset += subList.size();

                BulkDocumentGetRequest request = new BulkDocumentGetRequest().documents(subList).includeXml(true);
                response = executeOrThrow(() -> client.dataManagementApi().getDocumentBulk(request).getData());

                return true;
            }

            @Override
            public CallResult<BulkDocumentGetResponse> next() {
                // Hands over the held batch and clears it.
                CallResult<BulkDocumentGetResponse> callResult = new CallResult<>(response);
                response = null;
                return callResult;
            }
        }.flatMap(bulk -> {
            List<CallResult<FolderContext>> response = new ArrayList<>();
            for(DocumentDetails details : bulk.getDocuments()) {
                // A document that loadDocument skips, for example one with an incomplete import,
                // turns into a DocumentNotFoundException that carries its id.
                response.add(loadDocumentDetails(ProgressListener.forCancelable(progressListener), details)
                        .mapChecked(d -> d.orElseThrow(() -> new DocumentNotFoundException(details.getDocumentID().toString()))));
            }
            for(BulkDocumentGetError error : bulk.getErrors()) {
                // Codes 403 and 409 are expected; any other code trips an assertion, but every
                // error entry becomes a DocumentNotFoundException with the server's error text.
                switch (error.getCode()) {
                    case 403:
                    case 409:
                        break;
                    default:
                        assert false: "Unexpected and unhandled Nucleus error response code";
                }
                response.add(new CallResult<>(new DocumentNotFoundException(error.getError())));
            }
            return LazyStream.fromItems(response);
        });


    }

    @Override
    public FolderContext uploadDocument(
            ProgressListener progressListener,
            UUID targetFolderID,
            UUID requestedID,
            AnnotatedPluginDocument remoteObject,
            boolean shared
    ) throws ClientException {
        // Requests the given id for the new document, marks it as a system document when shared is
        // true and uses the shared retry settings.
        UploadConfiguration config = new UploadConfiguration();
        config.setDesiredUuid(requestedID);
        config.setProgressListener(progressListener);
        config.setSystemDocument(shared);
        config.setRetryOptions(createRetryOptions());

        AnnotatedPluginDocumentParts folderItemAndDocument = executeOrThrow(() -> {
            try {
                // An IOException becomes a ClientException naming the document. An API error gets
                // an HTML message with the server's error text in bold, or the word null if the
                // body had no message.
                return databaseConnector.uploadDocument(targetFolderID, remoteObject, config);
            } catch (IOException e) {
                throw new ClientException("There was a problem uploading the document \"" + remoteObject.getName() + "\"", e);
            } catch (ApiException e) {
                String errorMessage = parseApiError(e).getItemA();
                String formattedMessage = String.format(
                        "<html>There was a problem uploading the document " +
                                "with name \"%s\"" +
                                "<br/><br/> <strong>%s</strong></html>",
                        remoteObject.getName(),
                        errorMessage
                );
                throw new ClientException(formattedMessage, e);
            }
        });

        // The returned context owns contents that load lazily and an updater bound to the uploaded
        // document's info.
        return new FolderContext(
                ModelMappers.toDocument(folderItemAndDocument.getDocumentInfo()),
                folderItemAndDocument.getSummaryElement(),
                new CloudDocumentContents(this, folderItemAndDocument),
                createDocumentUpdater(executeOrThrow(folderItemAndDocument::getDocumentInfo))
        );
    }

    /**
     * Both entry points convert their server record to DocumentInfo and share loadDocument.
     */
    private CallResult<Optional<FolderContext>> loadItem(ProgressListener progressListener, Item session) {
        return loadDocument(progressListener, DocumentInfo.fromNonFolderItem(session));
    }
    private CallResult<Optional<FolderContext>> loadDocumentDetails(ProgressListener progressListener, DocumentDetails details) {
        return loadDocument(progressListener, DocumentInfo.fromDocumentDetails(details));
    }

    /**
     * Builds a FolderContext for one document, or returns empty when the document should be
     * skipped. Parts the connector already holds are used directly; otherwise the document is
     * downloaded.
     */
    private CallResult<Optional<FolderContext>> loadDocument(Cancelable cancelable, DocumentInfo info) {
        // Only documents whose importStatus metadata equals the Complete value are loaded; a
        // missing key also counts as not complete.
        if(!Objects.equals(info.getMetadata().get("importStatus"), ImportStatus.Complete.getMetadataValue())) {
            // Documents whose import has not completed are skipped
            return new CallResult<>(Optional.empty());
        }
        DownloadConfiguration config = new DownloadConfiguration();
        // Asks the connector for parts it can build without a download; an error here is returned
        // as an error result.
        CallResult<Optional<AnnotatedPluginDocumentParts>> document =
                execute(() -> databaseConnector.getAnnotatedPluginDocumentParts(info));
        if(document.hasError()) {
            return document.errorResult();
        }
        AnnotatedPluginDocumentParts parts;

        if(document.getValue().isPresent()) {
            parts = document.getValue().get();
        } else {

            config.setProgressListener(ProgressListener.forCancelable(cancelable));
            config.setTryOtherBlobsIfNoGeneiousData(false);
            try {
                parts = executeOrThrow(() -> databaseConnector.downloadDocument(info.getDocumentID(), config));
            } catch (DocumentNotFoundException | RemoteObjectCorrupted e) {
                // Missing or corrupted documents are treated as absent
                return new CallResult<>(Optional.empty());
            } catch(ClientException ex) {
                // Other failures, such as timeouts, are returned as error results, so a stream can
                // continue with the next item.
                return new CallResult<>(ex);
            }
        }
        FolderContext folder = new FolderContext(
                ModelMappers.toDocument(info),
                parts.getSummaryElement(),
                new CloudDocumentContents(this, parts),
                createDocumentUpdater(parts.getDocumentInfo())
        );
        return new CallResult<>(Optional.of(folder));
    }

    @Override
    public CallResult<ChangeSet> downloadDocuments(
            ProgressListener progressListener,
            List<AnnotatedPluginDocument> documents
    ) throws ClientException {
        // Sends a permanent bulk delete for the documents' ids. A URN that cannot be resolved
        // fails the whole call before anything is sent.
        List<UUID> ids = toDocumentIds(documents);
        BulkDeleteDocumentRequest request = new BulkDeleteDocumentRequest();
        request.setDocumentIDs(ids);
        request.setPermanent(true);
        // TODO: No progress listener here
        return execute(() -> {
            DocumentBulkDeleteStatus status = client.dataManagementApi().deleteDocuments(request).getData();
            // Documents the server reports as orphaned are left out of the deleted list. For ids
            // A, B and C with B orphaned, the change set holds deleted A and C, orphaned B, and
            // the server's list of referenced documents it deleted.
            Set<UUID> orphaned = Set.copyOf(status.getOrphanedDocuments());

            List<UUID> deleted = new ArrayList<>();
            for (UUID id : ids) {
                if(!orphaned.contains(id)) {
                    deleted.add(id);
                }
            }
            List<UUID> referenced = status.getReferencedDocumentsDeleted();

            return new ChangeSet(deleted, orphaned, referenced);
        });
    }

    @Override
    public CallResult<FolderProperties> updateDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) throws ClientException {
        List<UUID> ids = toDocumentIds(documents);
        BulkDeleteDocumentRequest request = new BulkDeleteDocumentRequest();
        request.setDocumentIDs(ids);
        // Non-permanent delete; the reply lists when each soft-deleted document expires.
        request.setPermanent(false);
        return execute(() -> {
            DocumentBulkDeleteStatusResponse response = client.dataManagementApi().deleteDocuments(request);
            return new FolderProperties(response.getData().getSoftDeletedDocumentExpiries());
        });
    }

    @Override
    public List<FolderRef> fetchDocumentData(
            ProgressListener progressListener,
            List<AnnotatedPluginDocument> donors,
            @Nullable List<DocumentInfo> reusedIds,
            List<Long> oldVersions
    ) throws ClientException {
        // Inputs are aligned by index: reusedIds (when not null) and oldVersions need an entry for
        // every donor. They are rekeyed by donor in insertion order, and a donor instance listed
        // twice keeps only its later values.
        Map<AnnotatedPluginDocument, DocumentInfo> reused = new LinkedHashMap<>();
        Map<AnnotatedPluginDocument, Long> versions = new LinkedHashMap<>();
        for (int i = 0; i < donors.size(); ++i) {
            AnnotatedPluginDocument donor = donors.get(i);
            if(reusedIds != null) {
                reused.put(donor, reusedIds.get(i));
            }
            versions.put(donor, oldVersions.get(i));
        }
        // An UpdateConfiguration used through its metadata-only parent type.
        UpdateMetadataConfiguration config = new UpdateConfiguration();
        config.setProgressListener(progressListener);
        config.setRetryOptions(createRetryOptions());

        return executeOrThrow(() -> {
            List<UpdatedAnnotatedPluginDocumentParts> splitDocuments;
            try {
                // All donors go to the connector in one call; IO and document errors become
                // ClientException, and other failures are mapped by execute.
                splitDocuments = databaseConnector.updateMetadataForDocuments(donors, reused, versions, config);
            } catch (IOException | DocumentOperationException e) {
                throw new ClientException("Failed to update document", e);
            }
            return splitDocuments.stream().map(s -> {
                DocumentInfo pluginDocumentParts = s.getDocumentInfo();
                // Contents are left null here; each result pairs the context with the referenced
                // documents that the update deleted.
                FolderContext content = new FolderContext(
                        ModelMappers.toDocument(pluginDocumentParts),
                        s.getSummaryElement(),
                        null,
                        createDocumentUpdater(pluginDocumentParts)
                );
                return new FolderRef(content, s.getReferencedDocumentsDeleted());
            }).collect(Collectors.toList());
        });
    }

    @Override
    public LazyStream<FolderRef> streamDocumentData(ProgressListener progressListener, List<AnnotatedPluginDocument> donors, @Nullable List<DocumentInfo> reusedIds, boolean metadataOnly, List<Long> oldVersions) throws ClientException {
        // Counts documents the way the user sees them and is used to word the progress message as
        // each update finishes.
        BulkDocumentOperationProgressListenerUtilities.Counter userFacingDocumentCount = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentCount(donors);

        // Holds one donor with its index-aligned reused id and old version, and receives the
        // update's result so that peek can still see the donor.
        class Item {
            private final AnnotatedPluginDocument donor;
            @Nullable
            private final DocumentInfo reusedId;
            @Nullable
            private final Long oldVersion;
            private FolderRef result;

            public Item(AnnotatedPluginDocument donor, DocumentInfo reusedId, Long oldVersion) {
                this.donor = donor;
                this.oldVersion = oldVersion;
                this.reusedId = reusedId;
            }
        }

        List<Item> items = new ArrayList<>();
        for (int i = 0; i < donors.size(); ++i) {
            final AnnotatedPluginDocument donor = donors.get(i);
            Long oldVersion = oldVersions.get(i);
            DocumentInfo doc = reusedIds == null ? null : reusedIds.get(i);
            items.add(new Item(donor, doc, oldVersion));
        }

        // Updates run through mapParallel, and each one gets an empty progress listener, so
        // progress shows only through the completion message.
        return LazyStream.fromIterable(items)
                .mapParallel(item -> {
                    AnnotatedPluginDocument donor = item.donor;
                    Long oldVersion = item.oldVersion;
                    DocumentInfo reusedId = item.reusedId;

                    UpdateConfiguration config = new UpdateConfiguration();
                    config.setProgressListener(ProgressListener.EMPTY);

                    // The metadataOnly flag and fresh retry options apply to every document in
                    // this call.
                    config.setUpdateMetadataOnly(metadataOnly);
                    config.setRetryOptions(createRetryOptions());

                    UpdatedAnnotatedPluginDocumentParts updateResult =  executeOrThrow(() -> {
                        try {
                            return databaseConnector.updateDocument(donor, oldVersion, config, reusedId);
                        } catch (IOException | DocumentOperationException e) {
                            throw new ClientException("Failed to update document", e);
                        }
                    });

                    DocumentInfo documentInfo = updateResult.getDocumentInfo();

                    CloudDocumentContents documentContent;
                    // Contents are attached only when the update returned a data provider;
                    // otherwise the context has none.
                    if (updateResult.getDataProvider().isPresent()) {
                        documentContent = new CloudDocumentContents(this,
                                updateResult.getDocumentInfo(),
                                updateResult.getDataProvider().get());
                    } else {
                        documentContent = null;
                    }

                    item.result = new FolderRef(new FolderContext(
                            ModelMappers.toDocument(documentInfo),
                            updateResult.getSummaryElement(),
                            documentContent,
                            createDocumentUpdater(documentInfo)
                    ), updateResult.getReferencedDocumentsDeleted());

                    return new CallResult<>(item);
                }).peek(i -> {
                    AnnotatedPluginDocument doc = i.donor;
                    userFacingDocumentCount.completeOneDocumentOperation(doc);
                    progressListener.setMessage("Saved " + userFacingDocumentCount.getFormattedCompletionString(false));
                }).map(i -> i.result);
    }

    /**
     * Shared by the upload path and both update paths, so their retry behaviour changes together.
     */
    private RetryOptions createRetryOptions() {
        return new RetryOptions(RetryAlgorithm.Constant, 2, 0);
    }

    /**
     * Maps between URNs and document ids. Extracting an id is static, while building a URN needs
     * the session's connector and yields null when logged out.
     */
    private ServerInfo urnResolver = new ServerInfo() {
        @Override
        public Optional<UUID> getDocumentId(URN urn) {
            return NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn);
        }

        @Override
        public URN getUrn(UUID uuid) {
            if(databaseConnector == null) {
                return null;
            }
            return databaseConnector.makeAUrn(uuid);
        }
    };

    @Override
    public ServerInfo getConnection() {
        return urnResolver;
    }

    @Override
    public SyncTarget getDocumentRef(ProgressListener progressListener, URN urn, UUID target) throws ClientException  {
        // Moves the document by setting its new parent. The URN's element must be a UUID string,
        // otherwise UUID.fromString throws IllegalArgumentException.
        UUID documentId = UUID.fromString(urn.element);
        try {
            return executeOrThrow(() -> {
                DocumentUpdates change = new DocumentUpdates().newParentID(target);
                DocumentDetails details = client.dataManagementApi().updateDocument(documentId, null, change).getData().getUpdatedDocument();
                DocumentInfo documentInfo = DocumentInfo.fromDocumentDetails(details);
                return new SyncTarget(true, ModelMappers.toDocument(documentInfo), createDocumentUpdater(documentInfo));
            });
        } catch(SameLocationException ex) {
            // A document already in the target comes back from execute as SameLocationException
            // and is reported as not moved rather than as an error.
            return new SyncTarget(false, null, null);
        }
    }

    @Override
    public FolderDto copyItem(ProgressListener progressListener, UUID source, @Nullable UUID destination) throws ClientException {
        // Delegates to the folder manager's setViewDocument; destination may be null.
        return workspaceClient.setViewDocument(progressListener, source, destination);
    }

    @Override
    public void flush() {
        // Forgets the cached plugin folder ids, so the next getFolderIds resolves them again.
        folderIds = null;
    }

    @Override
    public void addListener(ClientStateListener listener) {
        connectionStateManager.addListener(listener);
    }

    @Override
    public void removeListener(ClientStateListener listener) {
        connectionStateManager.removeListener(listener);
    }

    @Override
    public ConnectionLoginState mergeLoginState(@Nullable ConnectionLoginState expectedState, ConnectionLoginState newState) {
        // A non-null expected state must match before the switch happens; the login code treats
        // the return value as the state before the call.
        return connectionStateManager.mergeLoginState(expectedState, newState);
    }

    @Override
    public ConnectionRetryState mergeRetryState(@Nullable ConnectionRetryState expectedState, ConnectionRetryState newState) {
        return connectionStateManager.mergeRetryState(expectedState, newState);
    }

    /**
     * Item type used to exclude folders from listings and searches.
     */
    static final String FOLDER_ITEM_TYPE = "folder";


    LazyStream<Item> listFolderChildren(UUID folderId, List<String> types, List<String> excluded, int pageSize) throws ClientException {
        // Listings include items of every deletion status.
        final DeletionStatusType deletionStatusType = DeletionStatusType.ALL_ITEMS;
        return streamCall(
                () -> client.dataManagementApi().listFolderChildrenStreamed(
                        folderId,
                        pageSize,
                        types,
                        excluded,
                        "",
                        true,
                        false,
                        false,
                        deletionStatusType
                )
        );
    }

    /**
     * Runs the call to get a JSON body and returns a lazy stream that parses it one item at a time
     * with Jackson's streaming parser. Tokens before an object, such as an opening array bracket,
     * are skipped, and each object found is bound to Item in full, nested objects included.
     */
    private LazyStream<Item> streamCall(RemoteCall<InputStream> call) throws ClientException {
        InputStream jsonData = executeOrThrow(call);

        JsonFactory jFactory = new JsonFactory();
        JsonParser parser;

        try {
            parser = jFactory.createParser(jsonData);
        } catch (IOException e) {
            throw new ClientException(e, "Failed to create parser");
        }

        // The codec lets readValueAs bind with the shared mapper, which ignores unknown
        // properties.
        parser.setCodec(JSON_MAPPER);

        return LazyStream.fromCallback(cb -> {
            // Loops until Jackson marks the parser closed, which it does on reaching the end of
            // input; the inner loop stops after each emitted item.
            while (!parser.isClosed()) {
                JsonToken token;
                try {
                    do {
                        token = parser.nextToken();

                        if (JsonToken.START_OBJECT == token) {
                            Item item = parser.readValueAs(Item.class);
                            cb.accept(new CallResult<>(item));
                            break;
                        }
                    } while (parser.isClosed() == false);
                } catch (IOException e) {
                    // A read error closes the parser and ends the stream with a single error
                    // result.
                    GeneralUtilities.attemptClose(parser);
                    cb.accept(new CallResult<>(new ClientException(e,  "Failed to read document or folder")));
                    return;
                }
            }
        });
    }


    /**
     * Runs one remote call and turns its outcome into a CallResult, mapping each exception family
     * to the client's exception types; nothing is thrown. Catch order matters: ClientException
     * comes first, so errors already mapped by nested calls pass through unchanged, and the final
     * catch wraps anything else.
     */
    public <V> CallResult<V> execute(RemoteCall<V> call) {
        try {
            return new CallResult<>(call.run());
        } catch (ClientException e) {
            return new CallResult<>(e);
        } catch(ProcessingException e) {
            // Transport errors from the REST layer are classified by their cause: socket errors
            // get "Operation timed out", socket timeouts become RequestTimeoutException, then
            // unknown host, SSL and everything else.
            final Throwable cause = e.getCause();
            if(cause instanceof SocketException) {
                return new CallResult<>(new ClientException("Operation timed out", cause));
            } else if(cause instanceof SocketTimeoutException) {
                return new CallResult<>(new RequestTimeoutException(cause));
            } else if(cause instanceof UnknownHostException) {
                return new CallResult<>(new ClientException("Unknown host", cause));
            } else if(cause instanceof SSLException) {
                return new CallResult<>(new ClientException("SSL issue communicating with the server", cause));
            } else {
                return new CallResult<>(new ClientException("Unexpected exception", cause));
            }
        } catch (ApiException e) {
            // During an announced outage, any server-error code becomes BackendServerDownException
            // with the outage text, before any status-specific handling.
            final BackendServerDownException backendServerDown = findBackendServerDown(e.getCode());
            if (backendServerDown != null) {
                return new CallResult<>(backendServerDown);
            }
            String sysMessage;
            Pair<String, String> errorData;
            switch (e.getCode()) {
                // Known 400 error codes from the body map to dedicated exceptions; an unknown code
                // falls through to the generic mapping after the switch. For example, a body with
                // code SameNameAsSibling yields FolderAlreadyExistsException carrying the body's
                // message.
                case 400:
                    errorData = parseApiError(e);
                    final String message = errorData.getItemA();
                    final String errorCode = errorData.getItemB();
                    sysMessage = message;
                    if (Objects.equals(errorCode, "UnsupportedApiClientVersion")) {
                        return new CallResult<>(new UnsupportedClientException(sysMessage, e));
                    } else if (Objects.equals(errorCode, "SameNameAsSibling")) {
                        return new CallResult<>(new FolderAlreadyExistsException(sysMessage, e));
                    } else if(Objects.equals(errorCode, "SameLocation")) {
                        return new CallResult<>(new SameLocationException(sysMessage, e));
                    } else if(Objects.equals(errorCode, "OrganizationUsersLimitExceeded")) {
                        return new CallResult<>(new OrganizationUsersLimitExceededException(sysMessage, e));
                    }
                    break;
                case 401:
                    // A 401 means the session is gone: it logs out locally first, then reports the
                    // expired session.
                    forceLogout();
                    return new CallResult<>(UnauthorizedException.sessionExpired(e));
                case 403:
                    errorData = parseApiError(e);
                    return new CallResult<>(new RequestForbiddenException(errorData.getItemA(), e));
                case 502:
                    // Gateway and availability errors carry only a fixed message and pass true as
                    // the second constructor argument.
                    sysMessage = "Bad gateway";
                    return new CallResult<>(new ClientException(sysMessage, true));
                case 503:
                    sysMessage = "Server unavailable";
                    return new CallResult<>(new ClientException(sysMessage, true));
                case 504:
                    sysMessage = "Server gateway timed out";
                    return new CallResult<>(new ClientException(sysMessage, true));
                default:
                    break;
            }
            // Other codes, and 400s with an unknown code, use the server's message from the body,
            // which may be null.
            errorData = parseApiError(e);
            return new CallResult<>(new ClientException(e, errorData.getItemA()));
        } catch (DocumentUnavailableException e) {
            return new CallResult<>(new DocumentNotFoundException(e));
        } catch (MultiException e) {
            // Only the first error is checked, and only for an IllegalStateException whose message
            // names ServiceLocatorImpl and a shutdown; the original is attached as suppressed.
            if(!e.getErrors().isEmpty() && e.getErrors().get(0) instanceof IllegalStateException) {
                IllegalStateException cause = (IllegalStateException) e.getErrors().get(0);
                if(cause.getMessage().contains("ServiceLocatorImpl") && cause.getMessage().contains("has been shut down")) {
                    // The client was shut down while the request was running
                    RequestCancelledException cancelled = new RequestCancelledException();
                    cancelled.addSuppressed(e);
                    return new CallResult<>(cancelled);
                }
            }
            return new CallResult<>(new ClientException("An unknown error occurred", e));
        } catch (DocumentOperationException e) {
            Throwable cause = e.getCause();
            // Cancellation is recognised on the exception itself or on its direct cause; missing
            // parts and unreadable storage both count as corrupted remote objects.
            if (e instanceof DocumentOperationException.Canceled || cause instanceof DocumentOperationException.Canceled) {
                return new CallResult<>(new RequestCancelledException(e));
            }
            else if(cause instanceof DocumentPartMissingException) {
                return new CallResult<>(new RemoteObjectCorrupted(cause));
            } else if(cause instanceof NoStorageCanReadException) {
                return new CallResult<>(new RemoteObjectCorrupted(cause));
            } else {
                return new CallResult<>(new ClientException("There was a problem with the document", e));
            }
        } catch (JDOMException e) {
            // Unparseable XML in a document is treated as a corrupted remote object.
            return new CallResult<>(new RemoteObjectCorrupted(e));
        } catch(IllegalStateException e) {
            // Message fragments the client library uses once it is closed. A null client alone is
            // enough for cancellation, since && binds tighter than ||.
            Stream<String> suppressedMessageFragments = Stream.of("Client instance has been closed.", "Request scope has been already shut down.", "has been shut down");
            final String message = e.getMessage();

            if (client == null || message != null && suppressedMessageFragments.anyMatch(msg -> message.contains(msg))) {
                // The client was shut down while the request was running
                RequestCancelledException cancelled = new RequestCancelledException();
                cancelled.addSuppressed(e);
                return new CallResult<>(cancelled);
            } else {
                return new CallResult<>(new ClientException("There was a problem with " + CloudPlugin.getProductName(), e));
            }
        } catch (Exception e) {
            // Any other exception, runtime ones included, becomes a generic communication error.
            final String message = "There was a problem communicating with the server";
            return new CallResult<>(new ClientException(message, e));
        }
    }

    @Nullable
    private BackendServerDownException findBackendServerDown(int code) {
        if(serverStatusChecker != null && OutagePage.isServerErrorCode(code)) {
            OutagePage.OutageStatus status = serverStatusChecker.getStatus();
            if(status.isActive()) {
                return new BackendServerDownException(status.getDescription());
            }
        }
        return null;
    }

    public <V> V executeOrThrow(RemoteCall<V> call) throws ClientException {
        // Throwing form of execute: the mapped ClientException is thrown from getOrThrow.
        return execute(call).getOrThrow();
    }

    @Override
    public AccountInfo getQuota2(ProgressListener progressListener) throws ClientException {
        // The second AccountInfo value is true unless the organization's profile category is the
        // personal workspace category.
        OrganizationDetails details = executeOrThrow(() -> client.organizationManagementApi().getOrganization(session.organizationId).getData());
        return new AccountInfo(
                details.getName(),
                details.getOrganizationProfile().getCategory() != OrganizationProfileInfo.CategoryEnum.PRIME_PERSONAL_WORKSPACE,
                details.getApiKeysEnabled()
        );
    }

    @Override
    public AccountStatus getStatistics(ProgressListener progressListener) throws ClientException {
        OrganizationUserInfo details = executeOrThrow(() -> client.organizationManagementApi().getOrganizationUsersInfo(session.organizationId).getData());
        // Reports the organization's user limit and active user count.
        return new AccountStatus(details.getUserLimit(), details.getActiveUsers());
    }

    @Override
    public Acl loadAllItemsAcl(ProgressListener progressListener, UUID item) throws ClientException {
        // Three calls fetch the item's access list and the organization's user and group
        // principals, and any failure aborts. The full user list is fetched separately below and
        // may fail without stopping the method.
        AccessControlList accessControls = executeOrThrow(() -> client.dataManagementApi().listAccessControls(item)).getData();
        List<UserPrincipal> userPrincipals = executeOrThrow(() -> client.dataManagementApi().listUserPrincipals(session.organizationId)).getData();
        List<GroupPrincipal> groupPrincipals = executeOrThrow(() -> client.dataManagementApi().listGroupPrincipals(session.organizationId)).getData();

        // All users of the organization, including deactivated ones, if the current user may list them
        class AllUsers {
            boolean available;
            /**
             * Run through execute, so a failure, including a 403 for users not allowed to list, is
             * kept as a result instead of thrown; available is false whenever no list came back.
             */
            CallResult<List<UserDetails>> users = execute(() -> client.userManagementApi().listUsers(session.organizationId, true).getData());

            AllUsers() {
                available = users.hasValue() && !(users.getError() instanceof RequestForbiddenException);
            }
        }
        AllUsers allUsers = new AllUsers();

        // Used only for the organization name shown on the organization principal.
        AccountInfo accountInfo = getQuota2(ProgressListener.forCancelable(progressListener));
        Principal orgPrincipal = new Principal(session.organizationId, accountInfo.name, "", Principal.PrincipalType.ORG, true);

        List<Principal> groups = new ArrayList<>();
        for (GroupPrincipal groupPrincipal : groupPrincipals) {
            // Active groups and users become principals with the last flag true; the placeholders
            // built below for unknown principals use false.
            groups.add(new Principal(groupPrincipal.getPrincipalId(), groupPrincipal.getPrincipalData().getGroupName(),
                    groupPrincipal.getPrincipalData().getDescription(), Principal.PrincipalType.GROUP, true));
        }

        List<Principal> users = new ArrayList<>();
        for (UserPrincipal userPrincipal : userPrincipals) {
            String name = ModelMappers.join(userPrincipal.getPrincipalData().getGivenName(), userPrincipal.getPrincipalData().getFamilyName());
            users.add(new Principal(userPrincipal.getPrincipalId(), name, userPrincipal.getPrincipalData().getEmail(),
                    Principal.PrincipalType.USER, true));
        }

        Map<Principal, AccessRights> rightsByPrincipal = new LinkedHashMap<>();
        List<PrincipalPermissions> entries = accessControls.getEntries();
        // With no entries, the Acl holds only the organization principal, with empty group and
        // user lists.
        if (entries == null) {
            return new Acl(orgPrincipal, List.of(), List.of(), Map.of());
        }
        for (PrincipalPermissions permissions : entries) {
            if (permissions == null) {
                continue;
            }
            UUID principalId = permissions.getPrincipalID();
            // An unmapped principal type string fails the whole call with
            // IllegalArgumentException.
            Principal.PrincipalType type = (Principal.PrincipalType) ModelMappers.PRINCIPAL_TYPES.get(permissions.getPrincipalType());
            if (type == null) {
                throw new IllegalArgumentException("Unknown principal type: " + permissions.getPrincipalType());
            }
            Principal principal;
            switch (type) {
                case USER: {
                    // A user who is not among the active principals is looked up in the full list
                    // when that list was readable. Users found there are marked with false, and
                    // the others become an "Unknown user" placeholder. If the full list was not
                    // readable, the entry is skipped entirely.
                    Optional<Principal> known = users.stream().filter(up -> up.id.equals(principalId)).findAny();
                    if (known.isPresent()) {
                        principal = known.get();
                        break;
                    }
                    if (allUsers.available) {
                        Optional<UserDetails> userDetails = allUsers.users.getOrThrow().stream()
                                .filter(ud -> ud.getId().equals(principalId)).findAny();
                        if (userDetails.isPresent()) {
                            UserDetails details = userDetails.get();
                            principal = new Principal(principalId,
                                    ModelMappers.join(details.getGivenName(), details.getFamilyName()), details.getEmail(),
                                    Principal.PrincipalType.USER, false);
                            break;
                        }
                        principal = new Principal(principalId, "Unknown user", "This user has been deactivated", type, false);
                        break;
                    }
                    continue;
                }
                case GROUP: {
                    Optional<Principal> known = groups.stream().filter(gp -> gp.id.equals(principalId)).findAny();
                    if (known.isPresent()) {
                        principal = known.get();
                        break;
                    }
                    // A group missing from the principal list always becomes an "Unknown group"
                    // placeholder; no further lookup is made.
                    principal = new Principal(principalId, "Unknown group", "This group has been deactivated", type, false);
                    break;
                }
                case ORG:
                    principal = orgPrincipal;
                    break;
                default:
                    assert false : "Unknown principal type: " + type;
                    continue;
            }
            // The LinkedHashMap keeps the server's entry order.
            rightsByPrincipal.put(principal, ModelMappers.toAccessRights(permissions));
        }
        return new Acl(orgPrincipal, groups, users, rightsByPrincipal);
    }

    /**
     * False before login or after logout; otherwise the permission's string form is checked
     * against the cached permission list.
     */
    public boolean hasPermission(ApiPermissions permission) {
        if (currentUserInfo == null) {
            return false;
        }
        return currentUserInfo.getPermissions().contains(permission.toString());
    }

    @Override
    public FolderDto setPermissions(ProgressListener progressListener, UUID itemID, Map<Principal, AccessRights> permissions) throws ClientException {
        return workspaceClient.setPermissions(progressListener, itemID, permissions);
    }

    @Override
    public UserDetails2 getAccountInfo(ProgressListener progressListener) throws ClientException {
        List<UserDetails> userList = executeOrThrow(() -> client.userManagementApi().listUsers(session.organizationId, true)).getData();
        List<UserDetails2.ItemCreationResult> users = new ArrayList<>();
        for (UserDetails u : userList) {
            // Each user is mapped together with the current user's id.
            users.add(ModelMappers.toUser(u, session.userId));
        }
        return new UserDetails2(users);
    }

    @Override
    public UserDetails2.ItemCreationResult createUser2(ProgressListener progressListener, String email, String firstName, String lastName, String role) throws ClientException {
        NewUser request = new NewUser();
        // New users are activated by email, belong to the session's organization and get exactly
        // one role.
        request.activation(NewUser.ActivationEnum.ACTIVATE_WITH_EMAIL);
        request.email(email);
        request.givenName(firstName);
        request.familyName(lastName);
        request.organizationID(session.organizationId);
        request.roles(List.of(role));
        UserDetails newUser = executeOrThrow(() -> client.userManagementApi().createUser(request).getData());
        return ModelMappers.toUser(newUser, session.userId);
    }

    @Override
    public UserDetails2.ItemCreationResult updateUser2(ProgressListener progressListener, UUID userId, String firstName, String lastName, String role) throws ClientException {
        // Only the names and the single role are changed.
        UserUpdates request = new UserUpdates();
        request.givenName(firstName);
        request.familyName(lastName);
        request.roles(List.of(role));
        UserDetails updatedUser = executeOrThrow(() -> client.userManagementApi().updateUser(userId, request).getData());
        return ModelMappers.toUser(updatedUser, session.userId);
    }

    @Override
    public UserDetails2.ItemCreationResult deactivateUser(ProgressListener progressListener, UUID id, DeactivateUserBehaviour behaviour) throws ClientException {
        String claimOption;
        UUID newOwner;
        // Maps the behaviour to the server's claim option, and both transfer options give
        // ownership to the current user. An unlisted value trips the assertion and, with
        // assertions off, falls through to the transfer-all case.
        switch (behaviour) {
            case CLAIM_NONE:
                claimOption = "none";
                newOwner = null;
                break;
            case CLAIM_SHARED_OWNERSHIP:
                claimOption = "transferShared";
                newOwner = session.userId;
                break;
            default:
                assert false: "Unhandled option: " + behaviour;
            case CLAIM_ALL_OWNERSHIP:
                claimOption = "transferAll";
                newOwner = session.userId;
                break;
        }

        UserDetails updatedUser = executeOrThrow(() -> {
            // Deactivates the user, then reads the record back so the returned entry reflects the
            // server's state after deactivation.
            client.userManagementApi().deleteUser(id, true, claimOption, newOwner);
            return client.userManagementApi().getUser(id).getData();
        });
        return ModelMappers.toUser(updatedUser, session.userId);
    }

    /**
     * Converts a login-time API error into a LoginException for the user. Server-error codes give
     * the outage text or a generic message. A 400 with code InvalidJsonBody means invalid
     * credentials, a 401 is logged and uses the body's message, and a 403 is reported as disabled
     * login. Every other case, including other 400 codes, rethrows the original exception.
     */
    public static LoginException toLoginException(ApiException e, OutagePage serverStatusCheckerFor) {
        int code = e.getCode();
        if(OutagePage.isServerErrorCode(code)) {
            OutagePage.OutageStatus status = serverStatusCheckerFor.getStatus();
            if(status.isActive()) {
                return new LoginException(status.getDescription());
            }else {
                return new LoginException("Unexpected error connecting to cloud service");
            }
        }
        String message = null;
        Pair<String, String> errorInfo = parseApiError(e);
        // A blank or missing message falls back to generic text.
        if(errorInfo.getItemA() != null && !errorInfo.getItemA().isBlank()) {
            message = errorInfo.getItemA();
        } else {
            assert code > 500 : "Got a null or blank message during log in exception";
            message = "An unknown error occurred while signing in";
        }
        if(e.getCode() == 400) {
            assert errorInfo.getItemB() != null && !errorInfo.getItemB().isBlank();
            if(errorInfo.getItemB().equals("InvalidJsonBody")) {
                return new LoginException("Invalid username or password");
            }
        } else if(e.getCode() == 401) {
            Logs.warning("Login attempt failed: %s", e.getError().toString());
            return new LoginException(message);
        } else if(e.getCode() == 403) {
            return new LoginException("Login is disabled: " + errorInfo.getItemA());
        }
        throw e;
    }

    @Override
    public LazyStream<NamedEntry> listWorkflows(ProgressListener p, ListWorkflowsRequest.Filter filter) throws ClientException {
        if (client == null) {
            throw new RequestCancelledException();
        }
        String name;
        // A filter with exactly one name is sent to the server; with no names or several, null is
        // sent and the names are filtered locally below.
        if(filter.names != null && filter.names.size() == 1) {
            name = filter.names.get(0);
        } else {
            name = null;
        }

        // Shared settings are requested unless the filter is PRIVATE; settings with no data are
        // dropped.
        LazyStream<UserSetting> settings = LazyStream.fromIterable(executeOrThrow(() -> client.userSettingsApi().listUserSettings(session.userId, WORKFLOW_SETTING_NAME, name, filter.sharingFilter != ListWorkflowsRequest.Filter.SharingFilter.PRIVATE, 0, Integer.MAX_VALUE, false).getData()))
                .filter(s -> s.getData() != null);


        final LazyStream<UserSetting> filteredSettings;
        if (filter.sharingFilter == ListWorkflowsRequest.Filter.SharingFilter.ALL) {
            filteredSettings = settings;
        } else {
            // SHARED keeps the read-only shared settings and PRIVATE keeps the unshared ones; ALL
            // skips this step.
            UserSetting.ShareTypeEnum filterCode = filter.sharingFilter == ListWorkflowsRequest.Filter.SharingFilter.SHARED ?
                    UserSetting.ShareTypeEnum.READ_ONLY : UserSetting.ShareTypeEnum.NOT_SHARED;
            filteredSettings = settings.filter(us -> us.getShareType() == filterCode);
        }

        final LazyStream<UserSetting> workflowSettings;
        if (filter.names == null) {
            workflowSettings = filteredSettings;
        } else {
            // The name filter is also applied locally, which for a single name repeats the
            // server-side filter.
            Set<String> allowedNames = new HashSet<>(filter.names);
            workflowSettings = filteredSettings.filter(us -> allowedNames.contains(us.getName()));
        }

        return workflowSettings.tryMap(us -> {
            try {
                // Each setting's data is parsed as XML into the workflow element; a parse failure
                // becomes an error result for that workflow only.
                Element workflowElement = new FastSaxBuilder().build(new StringReader(us.getData().toString())).getRootElement();
                NamedEntry item = new NamedEntry(
                        us.getUserID(),
                        us.getName(),
                        workflowElement,
                        us.getShareType() != UserSetting.ShareTypeEnum.NOT_SHARED
                );
                return new CallResult<>(item);
            } catch (JDOMException | IOException e) {
                return new CallResult<NamedEntry>(new ClientException("Failed to parse workflow " + us.getId(), e));
            }
        });
    }

    @Override
    public LazyStream<NamedEntry> getWorkflows(ProgressListener p, Collection<NamedEntry> workflows) throws ClientException {
        // Saves each workflow as a user setting, shared ones as read-only, and returns the
        // server's copy together with the element passed in. A workflow without a user id is saved
        // under the current user. Each save is independent, so one failure yields an error result
        // without stopping the rest.
        return LazyStream.fromIterable(workflows).tryMap(w -> {
            NewUserSetting newSetting = new NewUserSetting();
            newSetting.setOrganizationID(session.organizationId);
            newSetting.setShareType(w.shared ? NewUserSetting.ShareTypeEnum.READ_ONLY : NewUserSetting.ShareTypeEnum.NOT_SHARED);
            // The raw format writes the element without added whitespace.
            newSetting.setData(new XMLOutputter(Format.getRawFormat()).outputString(w.element));
            return execute(() -> client.userSettingsApi().createOrUpdateUserSetting(w.userId != null ? w.userId : session.userId, WORKFLOW_SETTING_NAME, w.name, newSetting))
                    .map(UserSettingResponse::getData)
                    .map(s -> new NamedEntry(s.getUserID(), s.getName(), w.element, w.shared));
        });
    }

    @Override
    public void authenticate(ProgressListener p, String workflowName) throws ClientException {
        // Looks up the current user's workflow setting with this name and deletes it by its id; a
        // lookup failure is mapped by execute and thrown.
        executeOrThrow(() -> {
            UserSettingResponse userSetting = client.userSettingsApi().getUserSetting(session.userId, WORKFLOW_SETTING_NAME, workflowName);
            client.userSettingsApi().deleteUserSetting(userSetting.getData().getId());
            return null;
        });
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreItems(ProgressListener progressListener, List<UUID> originalIds) throws ClientException {
        RestoreDeletedItemsRequest request = new RestoreDeletedItemsRequest();
        // Asks the server to restore the given deleted documents and returns its status reply
        // unchanged.
        request.setDocumentIDs(originalIds);
        final RestoreDeletedItemsStatusResponse response = executeOrThrow(() -> {
            return client.dataManagementApi().restoreDeletedItems(request);
        });

        return response;
    }

    /**
     * Resolves each document's URN to its id in order; the first URN without an id aborts with a
     * ClientException.
     */
    private List<UUID> toDocumentIds(List<AnnotatedPluginDocument> documents) throws ClientException {
        ServerInfo connection = getConnection();
        List<UUID> ids = new ArrayList<>();

        for (AnnotatedPluginDocument document : documents) {
            URN urn = document.getURN();
            ids.add(
                    connection.getDocumentId(urn).orElseThrow(
                            () -> new ClientException("Failed to get document id from URN: " + urn,
                                    false
                            )
                    )
            );
        }

        return ids;
    }

    @Nullable
    private static JsonNode readErrorBody(ApiException e) {
        String data = e.getResponseBody();
        if(data == null || data.isBlank()) {
            return null;
        }
        JsonNode readTree;
        try {
            readTree = JSON_MAPPER.reader().readTree(data);
        } catch (IOException e1) {
            return null;
        }
        return readTree.get("error");
    }

    /**
     * Returns the error's message and code as a pair, each null when missing or not a JSON string.
     * For a body {"error":{"message":"Name in use","code":"SameNameAsSibling"}} this gives ("Name
     * in use", "SameNameAsSibling").
     */
    public static Pair<String, String> parseApiError(ApiException e) {
        JsonNode error = readErrorBody(e);
        if(error == null) {
            return new Pair<String, String>(null, null);
        }
        String message = null;
        JsonNode messageNode = error.get("message");
        if(messageNode != null && messageNode.isTextual()) {
            message = messageNode.asText();
        }

        String eCode = null;
        JsonNode codeNode = error.get("code");
        if(codeNode != null && codeNode.isTextual()) {
            eCode = codeNode.asText();
        }
        return new Pair<String, String>(message, eCode);
    }

    /**
     * The updater reads the connector at call time, so after logout it does nothing instead of
     * using a stale connector.
     */
    private FolderContext.DocumentUpdater createDocumentUpdater(DocumentInfo documentInfo) {
        return (document) -> {
            NucleusWritableDatabaseServiceConnector connector = databaseConnector;
            if(connector != null) {
                connector.applyUpdatesToDocument(document, documentInfo);
            }
        };
    }

    public ClientHindrances getHindrances() {
        return hindrances;
    }

    NucleusClient getClient() {
        return client;
    }

    @Override
    public FolderPair loadItem(ProgressListener progressListener, ElementKey spec) throws ClientException {
        // Finds or creates the folder named by the key's token under the per-user or the shared
        // plugin folder; the folder ids are resolved once and then cached.
        Preconditions.checkNotNull(progressListener);
        Preconditions.checkNotNull(spec);

        FolderIds folderIds = getFolderIds(progressListener);
        UUID folderId = spec.isPerUser() ? folderIds.perUserFolderId : folderIds.sharedFolderId;
        FolderDto folder = ensureFolder(progressListener, spec.getNameToken().getValue(), folderId);
        return new FolderPair(spec, folder);
    }

    /**
     * Cached plugin folder ids; volatile for the double-checked lookup below, and reset by flush.
     */
    private volatile @Nullable FolderIds folderIds = null;

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and only the first
     * caller resolves the ids, while holding the connection's lock.
     */
    private FolderIds getFolderIds(ProgressListener progressListener) throws ClientException {
        if (folderIds == null) {
            synchronized (this) {
                if (folderIds == null) {
                    progressListener.setIndeterminateProgress();
                    folderIds = findOrCreateFolders(progressListener);
                }
            }
        }
        return Objects.requireNonNull(folderIds);
    }

    /**
     * Resolves the plugin folder tree under the user's temporary folder in five progress steps. It
     * finds the plugin folder among the temporary folder's children, then either creates it or
     * scans its children for the per-user and shared folders, and finally creates whichever of
     * those is still missing. A newly created plugin folder is not scanned, so both subfolders are
     * created next.
     */
    private FolderIds findOrCreateFolders(ProgressListener progressListener) throws ClientException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 5);
        compositeProgressListener.beginSubtask();
        UUID tempFolderId = executeOrThrow(() -> client.dataManagementApi().createOrGetTemporaryFolder().getData().getFolderID());
        UUID geneiousCloudPluginFolderId = null;
        UUID userFolderId = null;
        UUID sharedFolderId = null;
        compositeProgressListener.beginSubtask();
        // Looks only at direct children; if the name occurs twice, the last match wins.
        for (FolderDto folder : fetchPage(compositeProgressListener, tempFolderId, 1).foldersByParent.get(tempFolderId)) {
            if (PLUGIN_FOLDER_NAME.equals(folder.folderName)) {
                geneiousCloudPluginFolderId = folder.id;
            }
        }
        compositeProgressListener.beginSubtask();
        if (geneiousCloudPluginFolderId == null) {
            geneiousCloudPluginFolderId = ensureFolder(compositeProgressListener, PLUGIN_FOLDER_NAME, tempFolderId).id;
        } else {
            for (FolderDto folder : fetchPage(compositeProgressListener, geneiousCloudPluginFolderId, 1).foldersByParent.get(geneiousCloudPluginFolderId)) {
                String folderName = folder.folderName;
                if(PER_USER_FOLDER_NAME.equals(folderName)) {
                    userFolderId = folder.id;
                } else if (SHARED_FOLDER_NAME.equals(folderName)) {
                    sharedFolderId = folder.id;
                }
            }
        }
        assert geneiousCloudPluginFolderId != null;
        compositeProgressListener.beginSubtask();
        if (userFolderId == null) {
            userFolderId = ensureFolder(compositeProgressListener, PER_USER_FOLDER_NAME, geneiousCloudPluginFolderId).id;
        }
        assert userFolderId != null;
        compositeProgressListener.beginSubtask();
        if (sharedFolderId == null) {
            sharedFolderId = ensureFolder(compositeProgressListener, SHARED_FOLDER_NAME, geneiousCloudPluginFolderId).id;
        }
        assert sharedFolderId != null;
        return new FolderIds(geneiousCloudPluginFolderId, userFolderId, sharedFolderId);
    }

    /**
     * Looks up or creates one named child under parentId through searchItems and returns its
     * folder. The assertion expects a result, and an error result is thrown.
     */
    private FolderDto ensureFolder(ProgressListener progressListener, String name, UUID parentId) throws ClientException {
        LazyStream<FolderItem> stream = searchItems(progressListener, List.of(List.of(new PathLookupRequest.PathNode(name, parentId, false))));
        boolean available = stream.hasNext(progressListener);
        assert available;
        FolderItem folderItem = stream.next().getOrThrow();
        return folderItem.folder;
    }

    /**
     * Ids of the plugin folder and its per-user and shared subfolders; all three must be non-null.
     */
    private static final class FolderIds {
        public final UUID pluginFolderId;
        public final UUID perUserFolderId;
        public final UUID sharedFolderId;

        public FolderIds(UUID pluginFolderId, UUID perUserFolderId, UUID sharedFolderId) {
            Preconditions.checkNotNull(pluginFolderId);
            Preconditions.checkNotNull(perUserFolderId);
            Preconditions.checkNotNull(sharedFolderId);
            this.pluginFolderId = pluginFolderId;
            this.perUserFolderId = perUserFolderId;
            this.sharedFolderId = sharedFolderId;
        }
    }

    @Override
    public Collection<FolderPair> loadAllItems(ProgressListener progressListener) throws ClientException {
        // Lists the per-user folders first, then the shared ones, each as a key built from the
        // folder name and its per-user flag.
        FolderIds folderIds = getFolderIds(progressListener);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        List<FolderPair> pairs = new ArrayList<>();
        compositeProgressListener.beginSubtask();
        addWorkspaceItems(compositeProgressListener, folderIds.perUserFolderId, true, pairs);
        compositeProgressListener.beginSubtask();
        addWorkspaceItems(compositeProgressListener, folderIds.sharedFolderId, false, pairs);
        return pairs;
    }

    private void addWorkspaceItems(ProgressListener progressListener, UUID folderId, boolean perUser, Collection<FolderPair> allPairs) throws ClientException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        // Direct children of the folder; each one becomes one pair.
        Collection<FolderDto> children = fetchPage(compositeProgressListener, folderId, 1).foldersByParent.get(folderId);
        assert children != null;
        compositeProgressListener.beginSubtask();
        // One progress subtask per child; setComplete finishes the bar even when there are no
        // children.
        CompositeProgressListener subListener = new CompositeProgressListener(compositeProgressListener, children.size());
        for (FolderDto child : children) {
            subListener.beginSubtask();
            ElementKey elementKey = new ElementKey(child.folderName, perUser);
            allPairs.add(new FolderPair(elementKey, child));
        }
        subListener.setComplete();
    }

    @Override
    public synchronized CurrentUserInfo getCurrentUser() {
        if(currentUserInfo == null) {
            currentUserInfo = client.authApi().currentUser().getData();
        }
        return currentUserInfo;
    }

    @Override
    public synchronized List<Principal> listPrincipals() throws ClientException {
        // Lists only the groups the current user can see, once per session; callers receive the
        // cached list itself.
        if(cachedPrincipals == null) {
            List<GroupDetails> details = executeOrThrow(() -> client.groupManagementApi().getGroups(session.organizationId, session.userId).getData());
            List<Principal> principals = new ArrayList<>();

            for (GroupDetails detail : details) {
                principals.add(new Principal(detail.getId(), detail.getName(), detail.getDescription(), Principal.PrincipalType.GROUP, true));
            }
            this.cachedPrincipals = principals;
        }
        return cachedPrincipals;
    }

    /**
     * Materializes one document's data lazily, trying in turn a soft-referenced in-memory copy,
     * the shared on-disk cache and a fresh download. The soft reference may be cleared under
     * memory pressure, after which the data is reloaded from disk or from the downloaded copy.
     */
    private static class CloudDocumentContents implements DocumentContent {
        private final NucleusCloudConnection connection;
        private final DocumentInfo documentInfo;
        private final DataProvider dataProvider;
        /**
         * Short hash of the document's part ids, computed once and reused for later cache keys.
         */
        private String contentHash;

        private GeneiousSoftReference<PluginDocumentDataInMemory> memoryCache = new GeneiousSoftReference<>(null);
        private PluginDocumentDataOnDisk onDiskData;
        private PluginDocumentDataOnDisk downloadedData;

        private CloudDocumentContents(
                NucleusCloudConnection connection,
                AnnotatedPluginDocumentParts parts
        ) {
            this(connection, parts.getDocumentInfo(), parts.getDataProvider());
        }

        private CloudDocumentContents(
                NucleusCloudConnection connection,
                DocumentInfo info,
                DataProvider dataProvider
        ) {
            this.connection = connection;
            documentInfo = info;
            this.dataProvider = dataProvider;
        }

        /**
         * The cache key is the document id, a fixed tag and the first 16 hex digits of the SHA-256
         * of the sorted part ids joined by colons. Sorting makes the key independent of part
         * order, so parts b and a both hash the text a:b, and a changed set of parts gives a new
         * key.
         */
        private List<String> getPartKeys() {
            if(contentHash == null) {
                Collection<DocumentPart> parts = dataProvider.getDocumentPartsInUse(documentInfo);
                String joined = parts.stream().map(p -> p.getId().toString()).sorted().collect(Collectors.joining(":"));

                String hash;
                hash = Hashing.sha256().hashBytes(joined.getBytes()).toString();
                contentHash = hash.substring(0, 16);
            }
            List<String> components = List.of(documentInfo.getDocumentID().toString(), "plugin_document", contentHash);
            return components;
        }

        /**
         * Makes the document data available, preferring the on-disk cache and otherwise downloading it
         * and storing it in the cache when possible.
         *
         * @param progress allows cancellation and monitoring of progress.
         * @throws IOException                     If failed to read or write data.
         * @throws JDOMException                   if the document contains invalid XML.
         * @throws DocumentPartMissingException    if the document is missing one or more of its parts.
         */
        @Override
        public void loadDocumentData(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {
            // Returns early when the on-disk or downloaded data is still valid, since nothing
            // needs loading.
            if(!isDataValid()) {
                return;
            }
            List<String> partIds = getPartKeys();

            // A cache group without a data file is evicted, so it can be rebuilt below.
            DataCache.CacheGroup cache = connection.dataCache.getCacheGroup(partIds, progress);
            if(cache != null) {
                Optional<File> file = cache.getFile("data");
                if(file.isPresent()) {
                    onDiskData = new PluginDocumentDataOnDisk(file.get());
                } else {
                    onDiskData = null;
                    connection.dataCache.evictCacheGroup(ProgressListener.forCancelable(progress), cache);
                }
            }

            if(!isDataValid()) {
                return;
            }
            // Splits progress between loading into memory and writing out, weighted 0.01 to 0.001.
            List<ProgressListener> subListeners = ProgressListener.createSplitProgress(progress, 0.01, 0.001);
            PluginDocumentDataInMemory inMemory = loadIntoMemory(subListeners.get(0));

            // When a cache group can be opened, the in-memory data is written into it and the
            // group is saved; otherwise the data is fetched again into a temporary directory.
            Optional<DataCache.OpenCacheGroup> newGroup = connection.dataCache.openCacheGroup(partIds);
            if(newGroup.isPresent()) {
                File destination = newGroup.get().createItemFile("data");
                onDiskData = inMemory.writeToDirectory(subListeners.get(1), destination);
                connection.dataCache.saveCacheGroup(newGroup.get(), progress);
            } else {
                downloadData(subListeners.get(1));
            }
        }

        /**
         * True when neither the cached nor the downloaded data is usable, which means loading
         * still has to happen.
         */
        private boolean isDataValid () {
            boolean cacheDataInvalid = onDiskData == null || !onDiskData.isValid();
            boolean downloadedDataInvalid = downloadedData == null || !downloadedData.isValid();
            return cacheDataInvalid && downloadedDataInvalid;
        }

        /**
         * Downloads the document data into a new temporary directory.
         *
         * @param progress provides access to the download process.
         * @throws IOException                  If failed to read or write data.
         * @throws JDOMException                if the document contains invalid XML.
         * @throws DocumentPartMissingException if the document is missing one or more of its parts.
         */
        private void downloadData(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {
            // Every download gets a new temporary directory, and the data stays there as the
            // fallback source.
            File temp = FileUtilities.createTempDir(true);
            downloadedData = dataProvider.copyPluginDocumentData(progress, temp);
        }

        @Override
        public Element getElement(ProgressListener progressListener) throws IOException {
            try {
                // Any failure, checked or not, is wrapped in an IOException.
                return loadIntoMemory(progressListener).getPluginDocumentElement();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private PluginDocumentDataInMemory loadIntoMemory(ProgressListener progress) throws IOException, JDOMException, DocumentPartMissingException {
            PluginDocumentDataInMemory fromMemory = memoryCache.get();

            // The network is needed only when there is no memory copy and no valid data on disk;
            // skipped steps get a progress weight of zero.
            boolean shouldHitNetwork = fromMemory == null && isDataValid();
            boolean shouldLoadMemory = fromMemory == null;

            CompositeProgressListener multi = new CompositeProgressListener(progress,
                    shouldHitNetwork ? 0.01 : 0, shouldLoadMemory ? 0.001 : 0);

            multi.beginSubtask();

            if(shouldHitNetwork) {
                try {

                    downloadData(multi);

                    assert downloadedData != null : "downloadIfNecessary should set dataFromDownload";
                } catch (ApiException | IllegalStateException e) {
                    throw new IOException(e);
                }
            }

            multi.beginSubtask();
            if(shouldLoadMemory) {
                // The cache file is used when it is valid, otherwise the downloaded copy.
                PluginDocumentDataOnDisk workingFromData = onDiskData != null && onDiskData.isValid() ? onDiskData : downloadedData;
                fromMemory = workingFromData.loadIntoMemory(multi);
                memoryCache = new GeneiousSoftReference<>(fromMemory);
            }

            multi.setComplete();
            return fromMemory;
        }
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreItemsFromTrash(ProgressListener progressListener, List<UUID> originalIds) throws ClientException {
        // Restores through the folder manager rather than through the direct call used in
        // restoreItems.
        return workspaceClient.restoreDeletedItems2(originalIds);
    }

    @Override
    public ActivityWebsocketClient getWebSocketClient() {
        return websocketClient;
    }

    @Override
    public NucleusFolderManager getNucleusClient() {
        return workspaceClient;
    }

    /**
     * The logged-in user and organization ids plus the HTML display text for the session, created
     * in applySession.
     */
    static class UserSession {
        final UUID userId;
        final UUID organizationId;
        final String displayInfo;

        UserSession(UUID userId, UUID organizationId, String displayInfo) {
            this.userId = userId;
            this.organizationId = organizationId;
            this.displayInfo = displayInfo;
        }
    }
}
