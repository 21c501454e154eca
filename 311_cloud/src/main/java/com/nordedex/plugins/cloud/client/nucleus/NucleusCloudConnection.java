/*
 * Adapts the cloud API contract to a remote document server, reached through a REST client and a
 * websocket. A login path (restoreSession, loginWithFlow or loginWithCandidates) ends in
 * onLoggedIn. That method creates the client, folder helper, metadata schema manager and database
 * connector, and later calls reuse them until a logout clears them. Nearly every server call goes
 * through runOrThrow or callApi, which turn transport, HTTP and library exceptions into
 * ClientException subtypes; a 401 there also tears down the session. Document listings stream JSON
 * items or bulk pages and map them to DocumentSync objects, each with a DocumentDataLoader that
 * fetches its data lazily. Login-state changes are compare-and-set calls on
 * ConnectionStateManager, so a login starts only from LOGGED_OUT and a logout only from LOGGED_IN.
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
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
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
import com.nordedex.nucleus.rest.model.AccessControlListResponse;
import com.nordedex.nucleus.rest.model.ApiKey;
import com.nordedex.nucleus.rest.model.ApiKeyDetails;
import com.nordedex.nucleus.rest.model.BulkDeleteDocumentRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentGetError;
import com.nordedex.nucleus.rest.model.BulkDocumentGetRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentGetResponse;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DocumentBulkDeleteStatus;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentRevisionAndID;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.GroupPrincipalListResponse;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.NewApiKey;
import com.nordedex.nucleus.rest.model.NewRelationships;
import com.nordedex.nucleus.rest.model.NewUser;
import com.nordedex.nucleus.rest.model.NewUserSetting;
import com.nordedex.nucleus.rest.model.OrganizationDetails;
import com.nordedex.nucleus.rest.model.OrganizationProfileInfo;
import com.nordedex.nucleus.rest.model.OrganizationStorageQuotaDetails;
import com.nordedex.nucleus.rest.model.OrganizationUserInfo;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.RelationshipPair;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserDetailsListResponse;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserPrincipalListResponse;
import com.nordedex.nucleus.rest.model.UserSetting;
import com.nordedex.nucleus.rest.model.UserSettingResponse;
import com.nordedex.nucleus.rest.model.UserUpdates;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ClientResult;
import com.nordedex.plugins.cloud.client.ConnectionLoginListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ConnectionStateManager;
import com.nordedex.plugins.cloud.client.CloudApi;
import com.nordedex.plugins.cloud.client.DataCache;
import com.nordedex.plugins.cloud.client.LoadableElementProvider;
import com.nordedex.plugins.cloud.client.ResultStream;
import com.nordedex.plugins.cloud.client.UrnUuidMapper;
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
import com.nordedex.plugins.cloud.client.nucleus.websocket.FolderStateSyncManager;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebsocketClient;
import com.nordedex.plugins.cloud.client.nucleus.websocket.SyncDetails;
import com.nordedex.plugins.cloud.database.ServiceKey;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.login.OutagePage;
import com.nordedex.plugins.cloud.login.ManifestLoader;
import com.nordedex.plugins.cloud.login.LoginFlow;
import com.nordedex.plugins.cloud.login.NucleusServer;
import com.nordedex.plugins.cloud.login.PreferredServers;
import com.nordedex.plugins.cloud.login.CandidateChooser;
import com.nordedex.plugins.cloud.login.AuthPayload;
import com.nordedex.plugins.cloud.primitives.CloudRecord;
import com.nordedex.plugins.cloud.primitives.CloudUserDetails;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.DocumentPermissions;
import com.nordedex.plugins.cloud.primitives.DocumentSourceSet;
import com.nordedex.plugins.cloud.primitives.NamedFlags;
import com.nordedex.plugins.cloud.primitives.NucleusClient2Login;
import com.nordedex.plugins.cloud.primitives.NullableIntRange;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.Ratio;
import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.telemetry.CloudContext;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.model.DeleteResult;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderRecord;
import com.nordedex.plugins.cloud.workspace.model.FolderSnapshot;
import com.nordedex.plugins.cloud.workspace.model.NamedFolder;
import com.nordedex.plugins.cloud.workspace.model.WorkspaceItem;
import com.nordedex.plugins.cloud.workspace.requests.CreateChildFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequestVisitor;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;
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
 * Adapter between a remote server and the contract of the `cloud` module.
 */
public final class NucleusCloudConnection implements CloudApi {

    // These match what's expected by Nucleus.
    public static final String NUCLEUS_ADMIN_ROLE = "nucleusAdmin";
    /**
     * Sent as a role when users are created or updated, and checked by getUserDetails to decide
     * whether the current user is an organisation admin.
     */
    public static final String ORG_ADMIN_ROLE = "orgAdmin";
    /**
     * Every user created or updated here gets this role; admins get ORG_ADMIN_ROLE as well.
     */
    public static final String REGULAR_USER_ROLE = "regularUser";

    /**
     * Shared Jackson mapper from the REST client's JSON helper. The static block further down
     * turns off FAIL_ON_UNKNOWN_PROPERTIES, so fields the model classes lack are ignored when
     * reading error bodies and streamed items.
     */
    public static final ObjectMapper MAPPER = new JSON().getMapper();
    /**
     * loadWorkspaceFolders looks for a folder with this name directly under the user's temporary
     * folder and creates it if absent.
     */
    private static final String ROOT_FOLDER_NAME = "GeneiousCloudPlugin";
    /**
     * Child of the root folder that holds private workspace folders; getRootWorkspaceItem picks it
     * when the service key is private.
     */
    private static final String PER_USER_FOLDER_NAME = "PerUser";
    /**
     * Child of the root folder that holds shared workspace folders.
     */
    private static final String SHARED_FOLDER_NAME = "Shared";
    /**
     * User-setting key under which workflows are listed, created, updated and deleted.
     */
    private static final String WORKFLOW_SETTING_KEY = "geneious_prime_workflow_v2";

    /**
     * Holds listeners added through addChangeListener. It is fired through
     * SwingUtilities.invokeLater after each login and whenever the authentication manager reports
     * refreshed user details while a session exists.
     */
    final private WeakSimpleListenerManager listenerManager = new WeakSimpleListenerManager();


    /**
     * Set by onLoggedIn and nulled on logout. Methods that read session.userId or
     * session.organizationId require a logged-in connection.
     */
    SessionInfo session;
    /**
     * client, websocketClient, folderClient, outagePage, databaseConnector and
     * metadataSchemaManager are assigned together in onLoggedIn and nulled again by clearSession
     * or reconnect.
     */
    private NucleusClient client;
    private WebsocketClient websocketClient;
    private FolderClient folderClient;
    private OutagePage outagePage;
    private NucleusWritableDatabaseServiceConnector databaseConnector;
    private NucleusMetadataSchemaManager metadataSchemaManager;
    private final ConnectionStateManager stateManager;
    private final SearchValidator searchValidator = new SearchValidatorImpl();
    private final SearchRequestVisitor<ItemSearchQuery> searchRequestVisitor = new NucleusSearchRequestVisitor();

    /**
     * On-disk cache of downloaded document data, enabled by the constructor. DocumentDataLoader
     * looks entries up by document id and a hash of the document parts in use.
     */
    final DataCache dataCache = new DataCache();

    private final ClientHindrances hindrances;
    static final String FOLDER_ITEM_TYPE = "folder";
    /**
     * Cached ids of the root, per-user and shared workspace folders. It is volatile so the
     * double-checked locking in ensureWorkspaceFolders sees a fully built value; close() resets it
     * to null to force a reload.
     */
    @Nullable private volatile WorkspaceFolderIds workspaceFolderIds = null;
    private final AuthenticationManager authenticationManager;
    private final PreferredServers preferredServers;

    /**
     * Loads the server manifest, sets up login-state tracking and creates the authentication
     * manager. No network session exists until one of the login methods succeeds.
     */
    public NucleusCloudConnection(ClientHindrances hindrances, NucleusClientConfig.LoggingType loggingType, String userAgentVersion, CloudContext signpostSession, URL cloudManifest) throws MalformedManifestException {
        this.hindrances = hindrances;
        this.stateManager = new ConnectionStateManager();
        // Ignores the new details and only refires change listeners. The null check means
        // refreshes that arrive before login or after logout notify no one.
        final UserRefreshListener userRefreshListener = newDetails -> {
            if(session != null) {
                SwingUtilities.invokeLater(listenerManager::fire);
            }
        };
        // A null manifest URL falls back to ManifestLoader's default manifest; a manifest that
        // cannot be read surfaces as MalformedManifestException from this constructor.
        this.preferredServers = cloudManifest == null ? ManifestLoader.loadManifest() : ManifestLoader.loadManifest(cloudManifest);

        this.authenticationManager = new AuthenticationManager(this, hindrances, loggingType, userAgentVersion, signpostSession, userRefreshListener);

        // Caching must be on for DocumentDataLoader.load to keep data on disk rather than only in
        // a temp copy.
        dataCache.setEnabled(true);
    }

    public PreferredServers getServerPreferences() {
        return preferredServers;
    }


    /**
     * Blocking call that checks for saved credentials and attempts to log in if possible
     */
    public synchronized void restoreSession() throws UnsupportedClientException {
        // Holds the state the finally block will write. It starts as LOGGED_OUT, so any early
        // return or exception inside the try leaves the connection logged out and clears stored
        // credentials.
        ConnectionLoginState state = LOGGED_OUT;
        // Moves LOGGED_OUT to LOGGING_IN; any other returned state means a login or logout is
        // already under way.
        if(setLoginState(LOGGED_OUT, LOGGING_IN) != LOGGED_OUT) {
            // This return happens before the try, so the finally block does not run: the state
            // owned by the other operation and the stored credentials are left untouched.
            return; // Treat as "no sessions restored" failure
        }
        try {
            // An empty result means no stored credentials, and the finally block then records
            // LOGGED_OUT.
            Optional<NucleusClientBuilder> newBuilder = NucleusClientBuilder.fromPreferences(MAPPER);
            if(newBuilder.isEmpty()) {
                return; // No credentials were restored from preferences
            }
            // The authentication manager adds its own settings to the builder before the client is
            // built.
            NucleusClientBuilder builder = authenticationManager.configureClientBuilder(newBuilder.get());
            NucleusClient2 nc2 = builder.build();
            NucleusClient storedClient = nc2.client;
            // Stored before the ping so that serverDownException can consult the outage page when
            // the ping fails.
            this.outagePage = nc2.outagePage;

            try {
                // The result is discarded; only whether the call fails matters. ApiException codes
                // other than an active outage or an unsupported client version fall through, and
                // the user lookup below then reports them through runOrThrow.
                storedClient.metaApi().getApplicationInformation(); // Ping it to see if it still works
            } catch (ApiException e) {
                // With a known outage page and an active outage, the user sees its description in
                // a dialog before the exception leaves.
                final BackendServerDownException serverDownException = serverDownException(e.getCode());
                if(serverDownException != null) {
                    Dialogs.showMessageDialog(serverDownException.getMessage(), CloudPlugin.getProductName() + " is currently unavailable");
                    throw serverDownException;
                }
                final Pair<String, String> errorMessage = parseErrorMessage(e);
                if(Objects.equals(errorMessage.getItemB(), "UnsupportedApiClientVersion")) {
                    throw new UnsupportedClientException(errorMessage.getItemA(), e);
                }
            } catch (ProcessingException e) {
                Logs.warning("Cloud: Could not log in automatically: " + StringUtilities.formatStackTrace(e));
                return;
            }

            // A failure here becomes a ClientException from runOrThrow. A 401 does not clear
            // anything at this point, because clearSession only acts in LOGGED_IN and the state is
            // still LOGGING_IN.
            UserDetails details = runOrThrow(() -> nc2.client.authApi().currentUser().getData()).getUser();

            // The HTML description is kept in the session and shown later through getUserDetails.
            onLoggedIn(nc2, details, String.format("<b>User ID:</b> %s<br><b>Org ID:</b> %s<br>", details.getId(), details.getOrganizationID()));
            state = LOGGED_IN;
        } catch (ClientException e) {
            Logs.warning("An error occurred while restoring session from preferences: " + StringUtilities.formatStackTrace(e));
        } finally {
            // The null expected state writes unconditionally, finishing the LOGGING_IN transition
            // that this method started at the top.
            final ConnectionLoginState lastState = setLoginState(null, state);
            if(state == LOGGED_OUT) {
                // Reached on every failure after the transition started, including a missing
                // server, a failed ping and a failed user lookup, so the next start has no
                // credentials to retry.
                NucleusClientBuilder.clearStoredCredentials();
            }
            assert lastState == LOGGING_IN;
        }
    }

    /**
     * Fetches the current user record on every call; nothing is cached.
     */
    public UUID getTempFolderId() throws ClientException {
        return runOrThrow(() -> client.authApi().currentUser().getData().getTempFolderID());
    }

    public void updateLicenseState(boolean val) {
        stateManager.updateLicenseState(val);
    }

    public ConnectionLoginState getLoginState() {
        return stateManager.getLoginState();
    }

    @Override
    public SearchValidator getSearchValidator() {
        return searchValidator;
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progressListener) throws ClientException {
        // metadataSchemaManager is created only in onLoggedIn, so this is the logged-out check.
        if(metadataSchemaManager == null) {
            throw new ClientException("Cannot fetch NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        // The ClientException thrown inside the lambda is caught by callApi and returned as an
        // error result, so runOrThrow rethrows it unchanged.
        return runOrThrow(() -> {
            try {
                return NucleusMetadataSchemaManager.convertToNoteTypes(metadataSchemaManager.getOrganizationSchemaGroups());
            } catch (MetadataProcessingException e) {
                throw new ClientException("Retrieval/coercion of metadata schema from Nucleus failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public Map<DocumentNoteType, String> saveNoteTypes(ProgressListener progressListener, List<DocumentNoteType> noteTypes) throws ClientException {
        if(metadataSchemaManager == null) {
            throw new ClientException("Cannot save NoteTypes because metadata management is not initialized (is used logged in?)", false);
        }
        // Wrapping the list in a HashSet removes duplicate note types before they are sent; the
        // returned map comes straight from the schema manager.
        return runOrThrow(() -> metadataSchemaManager.createOrUpdateSchemaGroups(new HashSet<>(noteTypes), null));
    }

    @Override
    public void updateNoteTypes(ProgressListener progressListener, Map<DocumentNoteType, String> noteTypes) throws ClientException {
        if(metadataSchemaManager == null) {
            throw new ClientException("Cannot update NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        runOrThrow(() -> {
            // ApiCall must return a value, so void work returns null.
            metadataSchemaManager.updateSchemaGroups(noteTypes);
            return null;
        });
    }

    private String getGeneiousMajorVersion() {
        return Geneious.getMajorVersion().toString();
    }

    @Override
    public NamedFlags getServerInfo(ProgressListener progressListener) throws ClientException {
        // Requires a logged-in session for the organisation id.
        OrganizationDetails org = runOrThrow(() -> client.organizationManagementApi().getOrganization(session.organizationId).getData());

        // The second flag is false only for the personal-workspace organisation category; the
        // third is whether the organisation has API keys enabled.
        return new NamedFlags(
                org.getName(),
                org.getOrganizationProfile().getCategory() != OrganizationProfileInfo.CategoryEnum.PRIME_PERSONAL_WORKSPACE,
                org.getApiKeysEnabled()
        );
    }

    @Override
    public NullableIntRange getUserInfo(ProgressListener progressListener) throws ClientException {
        OrganizationUserInfo info = runOrThrow(() -> client.organizationManagementApi().getOrganizationUsersInfo(session.organizationId).getData());

        // The user limit comes first and the active-user count second; either may be null, as
        // NullableIntRange's name and the boxed getters allow.
        return new NullableIntRange(info.getUserLimit(), info.getActiveUsers());
    }

    @Override
    public DocumentPermissions getAccountDetails(ProgressListener progress, UUID resourceID) throws ClientException {
        // Makes four server calls in sequence: the access list, the user principals, the group
        // principals and the user list. Each ACL entry is then resolved to a Principal and stored
        // with its permissions in ACL order.
        AccessControlListResponse aclResp = runOrThrow(() -> client.dataManagementApi().listAccessControls(resourceID));
        AccessControlList acl = aclResp.getData();

        UserPrincipalListResponse userResp = runOrThrow(() -> client.dataManagementApi().listUserPrincipals(session.organizationId));
        List<UserPrincipal> userPrincipals = userResp.getData();

        GroupPrincipalListResponse groupResp = runOrThrow(() -> client.dataManagementApi().listGroupPrincipals(session.organizationId));
        List<GroupPrincipal> groupPrincipals = groupResp.getData();

        // Only used when we need to find a user who doesn't appear among the user principals
        class S {
            boolean canListUsers;
            /**
             * callApi keeps a failure, such as a forbidden listing for a non-admin, as an error
             * result instead of aborting the whole method.
             */
            final ClientResult<List<UserDetails>> usersResult = callApi(() -> client.userManagementApi().listUsers(session.organizationId, true).getData());
            S() {
                // True only when the list call returned a value; otherwise users missing from the
                // principals cannot be looked up.
                canListUsers = usersResult.hasValue() && !(usersResult.getError() instanceof RequestForbiddenException);
            }
        }
        final S s = new S();

        // Construct static principals
        NamedFlags info = getServerInfo(ProgressListener.forCancelable(progress));
        // The organisation principal has an empty description. Principals taken from the listings
        // are built with the final flag true, and fallback principals below with false.
        Principal orgPrincipal = new Principal(
                session.organizationId,
                info.name,
                "",
                Principal.PrincipalType.ORG,
                true
        );

        List<Principal> allGroups = new ArrayList<>();
        for (GroupPrincipal group : groupPrincipals) {
            allGroups.add(new Principal(
                    group.getPrincipalId(),
                    group.getPrincipalData().getGroupName(),
                    group.getPrincipalData().getDescription(),
                    Principal.PrincipalType.GROUP,
                    true
            ));
        }

        List<Principal> allUsers = new ArrayList<>();
        for (UserPrincipal user : userPrincipals) {
            String displayName = NucleusMapper.toFullName(user.getPrincipalData().getGivenName(), user.getPrincipalData().getFamilyName());
            allUsers.add(new Principal(
                    user.getPrincipalId(),
                    displayName,
                    user.getPrincipalData().getEmail(),
                    Principal.PrincipalType.USER,
                    true
            ));
        }

        LinkedHashMap<Principal, AccessPermissions> permissionsMap = new LinkedHashMap<>();
        List<PrincipalPermissions> principalPermissions = acl.getEntries();
        // With no entries at all, the result has empty group and user lists too, not the lists
        // just fetched.
        if(principalPermissions == null) {
            return new DocumentPermissions(orgPrincipal, List.of(), List.of(), Map.of());
        }
        for (PrincipalPermissions pp : principalPermissions) {
            // Null entries are skipped rather than failing the whole list.
            if(pp == null) {
                continue;
            }
            UUID principalID = pp.getPrincipalID();
            // An unmapped principal type throws an unchecked IllegalArgumentException, which
            // passes through the ClientException contract of this method.
            Principal.PrincipalType type = NucleusMapper.PRINCIPAL_TYPES.get(pp.getPrincipalType());
            if (type == null) {
                throw new IllegalArgumentException("Unknown principal type: " + pp.getPrincipalType());
            }
            Principal principal;
            switch (type) {
                case USER -> {
                    // Linear search over the user principals for each entry; lists of n users and
                    // m entries cost n × m comparisons.
                    Optional<Principal> userPrincipal = allUsers.stream().filter(p -> p.id.equals(principalID)).findAny();
                    if(userPrincipal.isPresent()) {
                        principal = userPrincipal.get();
                    } else if(s.canListUsers) {
                        Optional<UserDetails> details = s.usersResult.getOrThrow().stream()
                                .filter(u -> u.getId().equals(principalID))
                                .findAny();
                        if(details.isPresent()) {
                            UserDetails userDetails = details.get();
                            principal = new Principal(
                                    principalID,
                                    NucleusMapper.toFullName(userDetails.getGivenName(), userDetails.getFamilyName()),
                                    userDetails.getEmail(),
                                    Principal.PrincipalType.USER,
                                    false
                            );
                        } else {
                            principal = new Principal(
                                    principalID,
                                    "Unknown user",
                                    "This user has been deactivated",
                                    type,
                                    false
                            );
                        }
                    } else {
                        // Without the user list there is nothing to show for this entry
                        continue;
                    }
                }
                case GROUP -> {
                    // Groups have no second source, so a missing group goes straight to the
                    // placeholder.
                    Optional<Principal> group = allGroups.stream().filter(p -> p.id.equals(principalID)).findAny();
                    if(group.isPresent()) {
                        principal = group.get();
                    } else {
                        principal = new Principal(
                                principalID,
                                "Unknown group",
                                "This group has been deactivated",
                                type,
                                false
                        );
                    }
                }
                // Every ORG entry maps to the same key. A later ORG entry replaces the earlier
                // permissions but keeps the first entry's position in the LinkedHashMap.
                case ORG -> principal = orgPrincipal;
                default -> {
                    // With assertions disabled an unknown type is skipped rather than stored.
                    assert false : "Unknown principal type: " + type;
                    continue;
                }
            }
            // The map is keyed by Principal, so two entries resolving to equal principals keep
            // only the last permissions.
            permissionsMap.put(principal, NucleusMapper.toAccessPermissions(pp));
        }

        return new DocumentPermissions(orgPrincipal, allGroups, allUsers, permissionsMap);
    }

    public Ratio getStorageQuota() throws ClientException {
        // Requires a logged-in session for the organisation id.
        OrganizationStorageQuotaDetails quotaDetails = runOrThrow(() -> client.dataManagementApi().getStorageMetrics(session.organizationId).getData());

        long consumed = quotaDetails.getConsumedStorageBytes();
        // The boxed maximum is passed to Ratio as it is and may be null.
        Long max = quotaDetails.getEffectiveStorageQuotaBytes();
        return new Ratio(consumed, max);
    }

    public List<ApiKey> listApiKeys() throws ClientException {
        // The null argument is passed straight to the API.
        return runOrThrow(() -> client.authApi().listApiKeys(null).getData());
    }

    public ApiKeyDetails createApiKey(String name) throws ClientException {
        final NewApiKey newApiKey = new NewApiKey();
        newApiKey.setName(name);
        // The created key's details are returned as the server gives them.
        return runOrThrow(() -> client.authApi().createApiKey(newApiKey).getData());
    }

    public void deleteApiKey(UUID id) {
        // Calls the client directly rather than through runOrThrow, so failures arrive as the
        // client's own exceptions, not as ClientException.
        client.authApi().deleteApiKey(id);
    }

    @Override
    public ResultStream<NamedFolder> queryItems(ProgressListener progressListener, List<List<CreateChildFoldersRequest.FolderRequest>> states) throws ClientException {
        // folderClient is created in onLoggedIn, so this and the following delegations need a
        // logged-in connection.
        return folderClient.queryItems(progressListener, states);
    }

    @Override
    public void deleteItem(ProgressListener progressListener, UUID itemId) throws ClientException {
        folderClient.deleteItem(progressListener, itemId);
    }

    @Override
    public FolderDto moveItem(ProgressListener progressListener, UUID itemToMove, UUID destinationFolder) throws ClientException {
        return folderClient.moveItem(progressListener, itemToMove, destinationFolder);
    }

    @Override
    public FolderDto renameItem(ProgressListener progressListener, UUID itemToRename, String newName) throws ClientException {
        return folderClient.renameItem(progressListener, itemToRename, newName);
    }

    @Override
    public FolderDto setItemColor(ProgressListener progressListener, UUID item, Color color) throws ClientException {
        return folderClient.setItemColor(progressListener, item, color);
    }

    @Override
    public void disconnect() throws ClientException {
        // The response is thrown away; the call only checks connectivity, and any failure surfaces
        // through runOrThrow (a 401 also clears the session).
        runOrThrow(() -> client.metaApi().getApplicationInformation()); // We need some lightweight API call that will tell us if we have connectivity.
    }

    @Override
    public UUID login(ProgressListener progressListener) throws ClientException {
        // Returns the current user's shared workspace folder id.
        return runOrThrow(() -> client.authApi().currentUser().getData().getSharedWorkspaceFolderID());
    }

    @Override
    public ResultStream<SyncDetails> getWebsocketEvents(ProgressListener progressListener, UUID folderUuid) {
        // The stop condition also turns true once a logout nulls client, so the sync manager stops
        // on logout as well as on cancel.
        return new FolderStateSyncManager(websocketClient, folderClient, folderUuid, () -> progressListener.isCanceled() || client == null)
                .start();
    }

    @Override
    public FolderSnapshot getWorkspaceItem(ProgressListener progressListener, UUID id, int depth) throws ClientException {
        // getOrThrow rethrows a failed lookup as its ClientException.
        return folderClient.getWorkspaceItem(progressListener, id, depth).getOrThrow();
    }

    /**
     * Gets a search result with a document result for each document beneath the given parent folder that match the given filter criteria
     *
     * @param progressListener Listener to notify of progress
     * @param filter What results to return and how to return them
     * @param parentId The ID of the folder to get the filtered result of
     * @return A document collection
     */
    @Override
    public List<DocumentSync> listItemsFiltered(ProgressListener progressListener, SearchRequest filter, UUID parentId) throws ClientException {
        // Weights 11 and 1 give the first subtask 11/12 of the bar. searchChildren sends its
        // request while that subtask is active, but the per-item mapping runs lazily as the loop
        // below pulls items.
        final CompositeProgressListener split = new CompositeProgressListener(progressListener, 11, 1);
        split.beginSubtask("Loading documents");
        ResultStream<DocumentSync> stream = searchChildren(
                        searchRequestVisitor.visit(filter),
                        parentId,
                        filter.isIncludeSubfolders() ? 0 : 1
                )
                .mapResult(item -> fromItem(ProgressListener.forCancelable(split), item)) // Map to document result
                .filter(Optional::isPresent) // Filter to only complete items
                .map(Optional::get); // Unbox

        split.beginSubtask();
        // Convert to list
        List<DocumentSync> result = new ArrayList<>();
        // The caller's listener is used here for cancellation. Error results are silently left
        // out, so the list holds only documents that converted successfully.
        while (stream.hasNext(progressListener)) {
            ClientResult<DocumentSync> i = stream.next();
            if(i.hasValue()) {
                result.add(i.getValue());
            }
        }
        return result;
    }

    // For searching, we return a stream so that errors can be added between results
    private ResultStream<Item> searchChildren(ItemSearchQuery query, UUID parentId, int depth) throws ClientException {
        // The HTTP request runs immediately inside streamItems; only parsing of the streamed JSON
        // is deferred.
        return streamItems(() ->
                this.client.dataManagementApi().searchFolderChildrenStreamed(
                        parentId,
                        depth,
                        Collections.emptyList(),
                        Collections.singletonList(FOLDER_ITEM_TYPE),
                        "",
                        true,
                        false,
                        false,
                        query
                )
        );
    }

    @Override
    public ResultStream<DocumentSync> listChildren(ProgressListener progressListener, UUID parentId) throws ClientException {
        // The total is unknown up front because the listing is a stream.
        progressListener.setIndeterminateProgress();
        progressListener.setMessage("Downloading documents");
        // Lists direct children (depth 1) of the folder, passing the folder item type in the
        // fourth position as searchChildren does.
        return listFolderChildren(
                parentId, Collections.emptyList(),
                Collections.singletonList(FOLDER_ITEM_TYPE),
                1
        )
                .mapResult(i -> fromItem(ProgressListener.forCancelable(progressListener), i)) // Map to document result
                .filter(Optional::isPresent) // Filter to only complete items
                .map(Optional::get);
    }

    @Override
    public ResultStream<DocumentSync> resolveUrns(ProgressListener progressListener, URN[] urns) {
        final UrnUuidMapper mapper = getUrnMapper();
        // URNs that do not map to a UUID are dropped silently, and the set removes duplicates, so
        // the result may be shorter than the input.
        return getDocumentsByIds(progressListener, Arrays.stream(urns).flatMap(urn -> mapper.findUuid(urn).stream()).collect(Collectors.toSet()));
    }

    @Override
    public ResultStream<DocumentSync> listByIds(ProgressListener progressListener, Set<UUID> ids) {
        return getDocumentsByIds(progressListener, ids);
    }

    private ResultStream<DocumentSync> getDocumentsByIds(ProgressListener progressListener, Set<UUID> ids) {
        // Ids are wrapped without a revision, and the list is built once so paging can skip
        // through it.
        final var allIds = ids.stream().map(id -> new DocumentRevisionAndID().documentID(id)).collect(Collectors.toUnmodifiableList());
        // Fetches the documents in pages of up to 100
        return new ResultStream<BulkDocumentGetResponse>() {
            // Index of the next id to send. hasNext advances it by the size of each page it
            // requests.
            int offset = 0;
            private BulkDocumentGetResponse response;

            @Override
            public boolean hasNext(Cancelable cancelable) throws ClientException {
                // Once all ids are sent the stream ends, so an empty id set makes no request at
                // all.
                if(offset >= allIds.size()) {
                    return false;
                }
                // Pages hold at most 100 ids. For 250 ids the pages are 100, 100 and 50, and
                // offset goes 0 → 100 → 200 → 250.
                final List<DocumentRevisionAndID> ids = allIds.stream().skip(offset).limit(100L).collect(Collectors.toUnmodifiableList());
                offset += ids.size();
                final var request = new BulkDocumentGetRequest()
                        .documents(ids)
                        .includeXml(true)
                ;
                // Each hasNext performs one bulk request; a failure throws ClientException out of
                // hasNext instead of yielding an error result.
                response = NucleusCloudConnection.this.runOrThrow(() -> NucleusCloudConnection.this.client.dataManagementApi().getDocumentBulk(request).getData());
                return true;
            }

            @Override
            public ClientResult<BulkDocumentGetResponse> next() {
                // Hands over the buffered page and clears it, so each page is emitted once;
                // hasNext must run before each next.
                final var result = new ClientResult<>(response);
                response = null;
                return result;
            }
        }.flatMap(chunk -> {
            final ArrayList<ClientResult<DocumentSync>> results = new ArrayList<>();
            for(DocumentDetails document: chunk.getDocuments()) {
                // An empty conversion, meaning the import is unfinished or the data is missing or
                // corrupt, becomes a DocumentNotFoundException for that document id.
                results.add(fromDetails(ProgressListener.forCancelable(progressListener), document)
                        .mapChecked(opt -> opt.orElseThrow(() -> new DocumentNotFoundException(document.getDocumentID().toString())))
                );
            }
            for(BulkDocumentGetError error: chunk.getErrors()) {
                // 403 and 409 are the expected bulk errors. Any other code fails only when
                // assertions are enabled; in every case the error becomes a
                // DocumentNotFoundException carrying the server's error text.
                switch (error.getCode()) {
                    case 403:
                    case 409:
                        break;
                    default:
                        assert false : "Unexpected and unhandled Nucleus error response code";
                        break;
                }
                results.add(new ClientResult<>(new DocumentNotFoundException(error.getError())));
            }
            return ResultStream.ofResults(results);
        });
    }

    @Override
    public DocumentSync uploadDocument(ProgressListener progressListener, UUID parent, UUID uuid, AnnotatedPluginDocument apDoc, boolean setUserAsOwner) throws ClientException {
        // The caller's UUID is requested for the new document, and retry settings come from
        // retryOptions.
        UploadConfiguration configuration = new UploadConfiguration();
        configuration.setDesiredUuid(uuid);
        configuration.setProgressListener(progressListener);
        // The flag is passed under the connector's own name for it, setSystemDocument.
        configuration.setSystemDocument(setUserAsOwner);
        configuration.setRetryOptions(retryOptions());

        // ApiException is caught inside the lambda, so callApi's status handling (including the
        // 401 logout) does not apply to upload failures; the server's message is shown in an HTML
        // error instead.
        AnnotatedPluginDocumentParts uploadedDocument = runOrThrow(() -> {
            try {
                return databaseConnector.uploadDocument(parent, apDoc, configuration);
            } catch (IOException e) {
                throw new ClientException("There was a problem uploading the document \"" + apDoc.getName() + "\"", e);
            } catch (ApiException e) {
                final String serverMessage = parseErrorMessage(e).getItemA();
                final String message = String.format("<html>There was a problem uploading the document with name \"%s\"<br/><br/> <strong>%s</strong></html>", apDoc.getName(), serverMessage);
                throw new ClientException(message, e);
            }
        });

        // The update callback is bound to the document info returned by this upload.
        return new DocumentSync(
                NucleusMapper.toDocumentElement(uploadedDocument.getDocumentInfo()),
                uploadedDocument.getSummaryElement(),
                new DocumentDataLoader(this, uploadedDocument),
                updateCallback(runOrThrow(uploadedDocument::getDocumentInfo))
        );
    }

    private ClientResult<Optional<DocumentSync>> fromItem(ProgressListener progressListener, Item item) {
        return toDocumentResult(progressListener, DocumentInfo.fromNonFolderItem(item));
    }

    private ClientResult<Optional<DocumentSync>> fromDetails(ProgressListener progressListener, DocumentDetails details) {
        return toDocumentResult(progressListener, DocumentInfo.fromDocumentDetails(details));
    }

    // Documents that haven't finished importing map to an empty result
    private ClientResult<Optional<DocumentSync>> toDocumentResult(Cancelable cancelable, DocumentInfo info) {
        // Only documents whose importStatus metadata equals the Complete value are converted;
        // anything still importing or with no status yields an empty result instead of an error.
        if(!Objects.equals(info.getMetadata().get("importStatus"), ImportStatus.Complete.getMetadataValue())) {
            return new ClientResult<>(Optional.empty());
        }
        DownloadConfiguration configuration = new DownloadConfiguration();
        // Parts the connector already holds locally are reused, so a download happens only when
        // this lookup returns empty. A failed lookup is passed on as an error result.
        ClientResult<Optional<AnnotatedPluginDocumentParts>> localParts = callApi(() -> databaseConnector.getAnnotatedPluginDocumentParts(info));
        if(localParts.hasError()) {
            return localParts.castError();
        }
        Optional<AnnotatedPluginDocumentParts> existing = localParts.getValue();
        AnnotatedPluginDocumentParts parts;
        if(existing.isPresent()) {
            parts = existing.get();
        } else {
            configuration.setProgressListener(ProgressListener.forCancelable(cancelable));
            // The download is told not to fall back to other blobs.
            configuration.setTryOtherBlobsIfNoGeneiousData(false);
            try {
                parts = runOrThrow(() -> databaseConnector.downloadDocument(info.getDocumentID(), configuration));
            } catch (DocumentNotFoundException | RemoteObjectCorrupted e) {
                return new ClientResult<>(Optional.empty());
            } catch (ClientException e) {
                return new ClientResult<>(e);
            }
        }
        // The loader fetches document data lazily later, and the callback applies updates using
        // this document info.
        DocumentSync document = new DocumentSync(
                NucleusMapper.toDocumentElement(info),
                parts.getSummaryElement(),
                new DocumentDataLoader(this, parts),
                updateCallback(parts.getDocumentInfo())
        );
        return new ClientResult<>(Optional.of(document));
    }

    @Override
    public Map<String, ElementProvider> loadElements(ProgressListener progressListener, UUID folderId, long minRevision, @Nullable List<String> excludeTypes, boolean storesDocuments) throws ClientException {
        // This and the next three methods delegate to PendingUpdateQueue with the current client,
        // which is null when logged out.
        return PendingUpdateQueue.loadElements(this, client, progressListener, folderId, minRevision, excludeTypes, storesDocuments);
    }

    @Override
    public void saveElements(ProgressListener progressListener, UUID folderId, Map<String, ElementProvider> elements, boolean storesDocuments) throws ClientException {
        PendingUpdateQueue.saveElements(this, client, progressListener, folderId, elements, storesDocuments);
    }

    @Override
    public void deleteElements(ProgressListener progressListener, UUID folderId, List<String> elementsToDelete, boolean isDocumentCollection) throws ClientException {
        PendingUpdateQueue.deleteElements(this, client, progressListener, folderId, elementsToDelete, isDocumentCollection);
    }

    @Override
    public void updateTimestamps(ProgressListener progressListener, Map<UUID, Long> updatesRequired) throws ClientException {
        PendingUpdateQueue.updateTimestamps(this, client, progressListener, updatesRequired);
    }

    @Override
    public ClientResult<DeleteResult> createDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> docsToSave) throws ClientException {
        // Every URN must map to a UUID; one that does not throws before any request is sent.
        final UrnUuidMapper mapper = getUrnMapper();
        final List<UUID> docsToDelete = new ArrayList<>();
        for (AnnotatedPluginDocument doc : docsToSave) {
            docsToDelete.add(mapper.findUuid(doc.getURN()).orElseThrow(() -> new ClientException("Failed to get document id from URN: " + doc.getURN(), false)));
        }
        BulkDeleteDocumentRequest deleteRequest = new BulkDeleteDocumentRequest();
        deleteRequest.setDocumentIDs(docsToDelete);
        // Sends one bulk delete request. For ids [a, b, c] with orphaned {b}, the result lists [a,
        // c] as deleting, {b} as orphaned, and the server's referenced-documents-deleted list as
        // strong links.
        return callApi(() -> {
            DocumentBulkDeleteStatus status = client.dataManagementApi().deleteDocuments(deleteRequest).getData();
            var orphanedIds = Set.copyOf(status.getOrphanedDocuments());
            var deletingIds = new ArrayList<UUID>();
            for(UUID id: docsToDelete) {
                if(!orphanedIds.contains(id)) {
                    deletingIds.add(id);
                }
            }
            var strongLinkIds = status.getReferencedDocumentsDeleted();
            return new DeleteResult(deletingIds, orphanedIds, strongLinkIds);
        });
    }

    @Override
    public ResultStream<DocumentSync> uploadDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> docsToSave, @Nullable List<DocumentInfo> previousDocuments, boolean shouldForceUpdate, List<Long> baselineRevisions) throws ClientException {
        // Counts documents the way the user sees them, for the "Saved ..." progress messages
        // below.
        BulkDocumentOperationProgressListenerUtilities.Counter counter = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentCount(docsToSave);
        // Carries each document's inputs into the parallel update; the worker fills in result for
        // the later stages.
        class PendingUpload {
            private final AnnotatedPluginDocument document;
            private final @Nullable DocumentInfo info;
            private final @Nullable Long remoteTimestamp;
            private DocumentSync result;

            public PendingUpload(AnnotatedPluginDocument document, DocumentInfo info, Long remoteTimestamp) {
                this.document = document;
                this.remoteTimestamp = remoteTimestamp;
                this.info = info;
            }
        }
        // Becomes false if creating strong-reference relationships fails; it is then used to ask
        // the connector to create them during the updates.
        boolean sucess = true;
        NewRelationships strongRequest = new NewRelationships()
                .relationshipType(NewRelationships.RelationshipTypeEnum.STRONG_REFERENCE);
        List<PendingUpload> toUpload = new ArrayList<>();
        // docsToSave, baselineRevisions and, when not null, previousDocuments are read by the same
        // index, so the two other lists must be at least as long as docsToSave.
        for(int i = 0; i < docsToSave.size(); ++i) {
            AnnotatedPluginDocument doc = docsToSave.get(i);
            Long remoteModified = baselineRevisions.get(i);
            DocumentInfo origInfo = previousDocuments == null ? null : previousDocuments.get(i);
            toUpload.add(new PendingUpload(doc, origInfo, remoteModified));
            var urn = urnMapper.findUuid(doc.getURN());
            var relationships = doc.getStronglyReferencedDocuments();

            // Only documents with a mappable URN and a non-empty set of strong references add
            // pairs. Referenced URNs that do not map are skipped by the flatMap.
            if (urn.isPresent() && relationships != null && !relationships.isEmpty()) {
                relationships.stream()
                        .map(urnMapper::findUuid)
                        .flatMap(Optional::stream)
                        .forEach(to -> strongRequest.addRelationshipsItem(new RelationshipPair()
                                .fromDocumentID(urn.get())
                                .toDocumentID(to)
                        ));
            }
        }
        // All pairs go in one request before any document is updated. Only ApiException is caught;
        // it is logged and recorded in the flag.
        if (!strongRequest.getRelationships().isEmpty()) {
            try {
                client.dataManagementApi().createRelationship(strongRequest);
            } catch (ApiException apiException) {
                Logs.warning("Failed to create relationships due to error: " + apiException.getMessage());
                sucess = false;
            }
        }

        final UpdateConfiguration updateConfig = new UpdateConfiguration();
        // Per-document progress is not reported to the connector; progress comes from the counter
        // in peek below.
        updateConfig.setProgressListener(ProgressListener.EMPTY);
        updateConfig.setUpdateMetadataOnly(shouldForceUpdate);
        updateConfig.setRetryOptions(retryOptions());
        // When the up-front relationship request failed, the connector is asked to create the
        // strong relationships itself during the updates.
        updateConfig.setShouldCreateNucleusStrongRelationships(!sucess);

        // One UpdateConfiguration is shared by every update. A failed update is rethrown by
        // runOrThrow inside the mapper.
        return ResultStream.of(toUpload).parallelMap(pendingUpload -> {
            AnnotatedPluginDocument doc = pendingUpload.document;
            DocumentInfo lastKnownInfo = pendingUpload.info;
            Long timestamp = pendingUpload.remoteTimestamp;

            UpdatedAnnotatedPluginDocumentParts updated = runOrThrow(() -> {
                try {
                    // The baseline timestamp and the last known info for the document are passed
                    // along with it.
                    return databaseConnector.updateDocument(doc, timestamp, updateConfig, lastKnownInfo);
                } catch (IOException | DocumentOperationException e) {
                    throw new ClientException("Failed to update document", e);
                }
            });

            DocumentInfo info = updated.getDocumentInfo();
            // No loader is attached when the update returns no data provider.
            var loader = updated.getDataProvider().isPresent()
                    ? new DocumentDataLoader(this, updated.getDocumentInfo(), updated.getDataProvider().get())
                    : null;
            pendingUpload.result = new DocumentSync(
                    NucleusMapper.toDocumentElement(info),
                    updated.getSummaryElement(),
                    loader,
                    updateCallback(info)
            );
            return new ClientResult<>(pendingUpload);
        }).peek(pending -> {
            counter.completeOneDocumentOperation(pending.document);
            progressListener.setMessage("Saved " + counter.getFormattedCompletionString(false));
        }).map(pending -> pending.result);
    }

    private RetryOptions retryOptions() {
        // Shared by uploadDocument and uploadDocuments, using the constant retry algorithm with
        // the values shown.
        return new RetryOptions(RetryAlgorithm.Constant, 2, 0);
    }

    @Override
    public FolderDto createFolder(ProgressListener progressListener, UUID folderId, @Nullable UUID parentId) throws ClientException {
        return folderClient.createFolder(progressListener, folderId, parentId);
    }

    /**
     * findUuid works at any time. getUrn reads databaseConnector, which exists only after login.
     */
    private UrnUuidMapper urnMapper = new UrnUuidMapper() {
        @Override
        public Optional<UUID> findUuid(URN urn) {
            return NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn);
        }

        @Override
        public URN getUrn(UUID uuid) {
            return NucleusCloudConnection.this.databaseConnector.makeAUrn(uuid);
        }
    };

    static {
        // Static initialisers run in textual order, so MAPPER is already built when this runs.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public UrnUuidMapper getUrnMapper() {
        return urnMapper;
    }

    @Override
    public FolderRecord resolveDatabaseItem(ProgressListener progressListener, URN databaseLocation, UUID parentFolderId) throws ClientException {
        // The URN element must be a UUID string; any other value throws IllegalArgumentException
        // before any request.
        UUID id = UUID.fromString(databaseLocation.element);
        try {
            return runOrThrow(() -> {
                // Moves the document by setting its parent folder.
                DocumentUpdates update = new DocumentUpdates().newParentID(parentFolderId);
                DocumentDetails doc = client.dataManagementApi().updateDocument(id, null, update).getData();
                DocumentInfo info = DocumentInfo.fromDocumentDetails(doc);
                return new FolderRecord(true, NucleusMapper.toDocumentElement(info), updateCallback(info));
            });
        } catch (SameLocationException e) {
            // callApi maps the server's SameLocation 400 code to this exception, meaning the
            // document is already in that folder; the record reports that nothing moved.
            return new FolderRecord(false, null, null);
        }
    }

    /**
     * The kind of call runOrThrow and callApi accept. Its declared exceptions, and the unchecked
     * ones from the REST client, are turned into ClientException results by callApi.
     */
    @FunctionalInterface
    public interface ApiCall<V> {
        V run() throws DocumentOperationException, JDOMException, RequestExecutionException;
    }

    /**
     * Try to authenticate and negotiate with the given flow.
     * @return A NucleusClient2Login that represents the negotiated outcome.
     */
    public synchronized NucleusClient2Login loginWithFlow(AuthPayload authPayload, boolean saveAsPreference, LoginFlow servers, CandidateChooser chooser) throws ClientException {
        // Checked only when assertions are enabled.
        assert !servers.servers.isEmpty() : "Flow provided must contain at least one server";

        boolean success = false;
        // Returns a failed result with an empty message if the state is not LOGGED_OUT, for
        // example while another login is running.
        if(setLoginState(LOGGED_OUT, LOGGING_IN) != LOGGED_OUT) {
            return NucleusClient2Login.failed("");
        }
        try {
            var login = runOrThrow(() ->
                authenticationManager.attemptLogin(authPayload, saveAsPreference, servers, chooser)
            );
            success = login.succeeded;
            if(!success) {
                // The maintenance message is reworded only for flows with more than one server,
                // and only when the message starts with that phrase.
                if(servers.servers.size() > 1) {
                    final var message = login.message;
                    if(message != null && message.startsWith("Geneious Cloud is down for planned maintenance")) {
                        // With several servers the message only describes the last one tried, so reword it.
                        var updatedMessage = message.replace("Geneious Cloud is down for planned maintenance", "Some accounts are currently undergoing scheduled maintenance") + " Login attempts to those accounts will fail.";
                        return NucleusClient2Login.failed(updatedMessage);
                    }
                }
                return login;
            }

            // The HTML description records the server, user, organisation and account type, and
            // later appears in getUserDetails.
            onLoggedIn(
                    login.client,
                    login.details,
                    String.format("<b>Connected to:</b> %s (%s)<br><b>User ID:</b> %s<br><b>Org ID:</b> %s<br><b>Account type:</b> %s", login.server.name, login.server.getUri(), login.details.getId(), login.details.getOrganizationID(), login.accountType)
            );
            return login;
        } finally {
            // success is set before onLoggedIn runs, so the final state follows the login result
            // from the authentication manager.
            ConnectionLoginState last = setLoginState(null, success ? LOGGED_IN : LOGGED_OUT);
            assert last == LOGGING_IN;
        }
    }

    /**
     * Try to authenticate and negotiate an ordered list of candidate server + endpoint request details.
     *
     * @return A DocumentSourceSet holding the login attempts, possibly including one on which the user is now logged in.
     */
    public synchronized DocumentSourceSet loginWithCandidates(AuthPayload authPayload, boolean saveAsPreference, List<LoginRequestDetails> candidates) throws ClientException {
        // Checked only when assertions are enabled.
        assert !candidates.isEmpty() : "You must provide at least one server";

        boolean success = false;
        if(setLoginState(LOGGED_OUT, LOGGING_IN) != LOGGED_OUT) {
            // An empty set is returned if the state is not LOGGED_OUT.
            return new DocumentSourceSet(new NucleusClient2Login[0]);
        }
        try {
            // Not wrapped in runOrThrow; only the source the manager marks as logged in is used to
            // set up the session.
            DocumentSourceSet sources = authenticationManager.loginWithCandidates(authPayload, saveAsPreference, candidates);
            success = sources.hasLoggedInSource();
            if(!success) {
                return sources;
            }

            NucleusClient2Login source = sources.getLoggedInSource();
            onLoggedIn(
                    source.client,
                    source.details,
                    String.format("<b>Connected to:</b> %s (%s)<br><b>User ID:</b> %s<br><b>Org ID:</b> %s<br><b>Account type:</b> %s", source.server.name, source.server.getUri(), source.details.getId(), source.details.getOrganizationID(), source.accountType)
            );
            return sources;
        } finally {
            ConnectionLoginState last = setLoginState(null, success ? LOGGED_IN : LOGGED_OUT);
            assert last == LOGGING_IN;
        }
    }

    private void onLoggedIn(NucleusClient2 nc2, @Nullable UserDetails details, String description) throws ClientException {
        // The client fields must be set first: the metadata manager, the user lookup and the
        // database connector below all use client.
        this.client = nc2.client;
        this.websocketClient = nc2.websocket;
        this.folderClient = new FolderClient(client, this);
        this.outagePage = nc2.outagePage;
        this.metadataSchemaManager = NucleusMetadataSchemaManager.createWithDefaultCache(client.dataManagementApi(), client.authApi());
        // restoreSession passes the details it already fetched; other callers may pass null, and
        // the current user is then fetched here.
        if(details == null) {
            details = runOrThrow(() -> client.authApi().currentUser().getData().getUser());
        }
        this.session = new SessionInfo(details.getId(), details.getOrganizationID(), description);
        // Listeners run later on the Swing thread, not inside this call.
        SwingUtilities.invokeLater(listenerManager::fire);

        // Supplies exporters the database connector needs: one looked up from the plugin registry
        // by class name, and a new JSON sequence-viewer exporter on each call.
        var nf = new ExporterFactory() {
            @Override
            public DocumentFileExporter getAssemblyReportDocumentHtmlExporter() {
                return PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter");
            }

            @Override
            public DocumentFileExporter getJsonSequenceViewerExporter() {
                return new JsonSequenceViewerExporter();
            }
        };

        // The connector shares ResultStream's executor.
        this.databaseConnector = new NucleusWritableDatabaseServiceConnector(client, ResultStream.EXECUTOR, nf, metadataSchemaManager);

        // The websocket is skipped when preferences disable it. A connect failure shows a dialog
        // and throws after all the fields above are already assigned.
        if(!CloudPreferences.isWebsocketDisabled()) {
            try {
                nc2.websocket.connect();
            } catch (URISyntaxException | DeploymentException | IOException | NoSuchAlgorithmException e) {
                Dialogs.showMessageDialog("Failed to initialise websocket connection");
                throw new ClientException("Failed to initialise websocket connection", e);
            }
        }
    }

    public CloudUserDetails getUserDetails() throws ClientException {
        // Fetches the current user again on every call; only the description comes from the
        // session.
        CurrentUserInfo currentUser = runOrThrow(() -> client.authApi().currentUser().getData());
        UserDetails userDetails = currentUser.getUser();
        return new CloudUserDetails(
                currentUser.getOrganizationName(),
                userDetails.getEmail(),
                NucleusMapper.toFullName(userDetails.getGivenName(), userDetails.getFamilyName()),
                session.description,
                userDetails.getRoles().contains(ORG_ADMIN_ROLE)
        );
    }

    /**
     * Discard the current session, disposing of active resources
     */
    private synchronized void clearSession() {
        // Only a LOGGED_IN connection is cleared. callApi calls this on a 401, and during a login
        // or logout it does nothing. Unlike reconnect, it neither revokes the token on the server
        // nor clears stored credentials.
        if(setLoginState(LOGGED_IN, LOGGING_OUT) != LOGGED_IN) {
            return;
        }
        try {
            if (client != null) {
                // The client and websocket are closed before their fields are nulled, so the
                // resources are released rather than just dropped.
                client.close();
            }
            if (websocketClient != null) {
                websocketClient.disconnect();
            }
            client = null;
            websocketClient = null;
            folderClient = null;
            databaseConnector = null;
            metadataSchemaManager = null;
            outagePage = null;
            session = null;
        } finally {
            // Always returns to LOGGED_OUT, even if closing threw.
            ConnectionLoginState last = setLoginState(null, LOGGED_OUT);
            assert last == LOGGING_OUT;
        }
    }

    /**
     * Logs out of the server, discards the current session and forgets the stored credentials
     */
    @Override
    public synchronized void reconnect()  {
        // Moves LOGGED_IN to LOGGING_OUT.
        if(setLoginState(LOGGED_IN, LOGGING_OUT) != LOGGED_IN) {
            return; // If we're in any other login state, avoid messing with the current login state
        }
        try {
            try {
                // A 401 here goes through callApi's clearSession, which returns early because the
                // state is already LOGGING_OUT; this method then does its own cleanup.
                runOrThrow(() -> {
                    // Revoke authentication token
                    this.client.logout();
                    return null;
                });
            } catch (ClientException e) {
                Logs.warning("Cloud: Failed to logout from server");
                e.printStackTrace();
            } finally {
                // Cleanup runs whether or not the logout call succeeded.
                if (websocketClient != null) {
                    websocketClient.disconnect();
                }
                client.close();
                client = null;
                websocketClient = null;
                outagePage = null;
                databaseConnector = null;
                session = null;
                metadataSchemaManager = null;
            }
            // Stored credentials are removed only after cleanup, so the next restoreSession finds
            // none.
            NucleusClientBuilder.clearStoredCredentials();
        } finally {
            final ConnectionLoginState last = setLoginState(null, LOGGED_OUT);
            assert last == LOGGING_OUT;
        }
    }

    /**
     * Listeners are fired on the Swing thread after login and on user refreshes.
     */
    public void addChangeListener(SimpleListener simpleListener) {
        listenerManager.add(simpleListener);
    }

    /**
     * Checked exception that carries a user-facing login message; loginExceptionFor builds it from
     * API errors.
     */
    public static class LoginException extends Exception {

        public LoginException(String message) {
            super(message);
        }
    }

    /** A login endpoint together with the server it belongs to. */
    public static class LoginRequestDetails {
        public final LoginEndpoint endpoint;
        public final NucleusServer server;
        public final OutagePage outagePage;

        public LoginRequestDetails(LoginEndpoint endpoint, NucleusServer server) {
            this.endpoint = endpoint;
            this.server = server;
            this.outagePage = new OutagePage(server.getMaintenancePageUri());
        }

        @Override
        public String toString() {
            // outagePage is left out because it is derived from server.
            return "LoginRequestDetails{" +
                       "endpoint=" + endpoint +
                       ", server=" + server +
                       "}";
        }
    }

    /**
     * Supplies a document's data lazily from three sources: a copy in the shared disk cache, a
     * copy downloaded to a temp directory, and a soft-referenced in-memory copy that can be
     * rebuilt from either.
     */
    private static class DocumentDataLoader implements LoadableElementProvider {
        private final NucleusCloudConnection connection;
        private final DocumentInfo info;
        private final DataProvider dataProvider;

        /**
         * Computed once by cacheKeyParts and reused.
         */
        private String cacheKey;
        /**
         * Starts empty so that the first loadMemory finds nothing in memory.
         */
        private GeneiousSoftReference<PluginDocumentDataInMemory> memoryRef = new GeneiousSoftReference<>(null);
        private PluginDocumentDataOnDisk cachedData;
        private PluginDocumentDataOnDisk downloadedData;

        private DocumentDataLoader(NucleusCloudConnection connection, AnnotatedPluginDocumentParts details) {
            this(connection, details.getDocumentInfo(), details.getDataProvider());
        }

        private DocumentDataLoader(NucleusCloudConnection connection, DocumentInfo info, DataProvider dataProvider) {
            this.connection = connection;
            this.info = info;
            this.dataProvider = dataProvider;
        }

        /**
         * Sorts the ids of the document parts in use and joins them with ":", so {b, a} and {a, b}
         * both give "a:b". It then keeps the first 16 hex characters of the SHA-256 of that text.
         * A change to the parts in use gives a new key and so a new cache group.
         */
        private List<String> cacheKeyParts() {
            if(cacheKey == null) {
                String keyMaterial = dataProvider.getDocumentPartsInUse(info).stream()
                        .map(it -> it.getId().toString())
                        .sorted()
                        .collect(Collectors.joining(":"));
                cacheKey = Hashing.sha256().hashBytes(keyMaterial.getBytes()).toString().substring(0, 16);
            }
            // The cache group is keyed by the document id, a fixed "plugin_document" segment and
            // the parts hash.
            return List.of(info.getDocumentID().toString(), "plugin_document", cacheKey);
        }

        @Override
        public void load(ProgressListener p) throws IOException, JDOMException, DocumentPartMissingException {
            // Does nothing while a valid disk-cache or downloaded copy exists.
            if(!needsLoading()) return;

            // Check for cached document on disk
            List<String> cacheKeyParts = cacheKeyParts();
            DataCache.CacheGroup keyPartCacheGroup = connection.dataCache.findCacheGroup(cacheKeyParts, p);
            if(keyPartCacheGroup != null) {
                // A cache group without a "data" file counts as broken.
                Optional<File> cached = keyPartCacheGroup.findFile("data");
                if(cached.isPresent()) {
                    cachedData = new PluginDocumentDataOnDisk(cached.get());
                } else {
                    cachedData = null;
                    // The cache group has no data file, so clear it from the disk cache
                    connection.dataCache.removeCacheGroup(ProgressListener.forCancelable(p), keyPartCacheGroup);
                }
            }

            // Checked again because the cache lookup may have just supplied valid data.
            if(!needsLoading()) return;

            // Split remaining caching work between downloading and writing to disk
            List<ProgressListener> progressMeters = ProgressListener.createSplitProgress(p, new double[]{0.01, 0.001});

            // Download and write to memory
            PluginDocumentDataInMemory downloadedInMemory = loadMemory(progressMeters.get(0));

            // Move to disk-backed storage
            Optional<DataCache.OpenCacheGroup> writableCacheGroup = connection.dataCache.openCacheGroup(cacheKeyParts);
            if(writableCacheGroup.isPresent()) {
                File dataFile = writableCacheGroup.get().getFile("data");
                // The in-memory copy is written into the new cache group. The group is committed
                // only after the write completes.
                cachedData = downloadedInMemory.writeToDirectory(progressMeters.get(1), dataFile);
                connection.dataCache.commitCacheGroup(writableCacheGroup.get(), p);
            } else {
                // No cache available. Just download the data to a temp directory..
                downloadCopy(progressMeters.get(1));
            }
        }

        /**
         * Loading is needed only when neither the disk cache copy nor the downloaded copy exists
         * and is valid.
         */
        private boolean needsLoading() {
            // Load when neither the disk cache nor a downloaded copy is valid
            boolean needsCacheDownload = cachedData == null || !cachedData.isValid();
            boolean needsDataDownload = downloadedData == null || !downloadedData.isValid();
            return needsCacheDownload && needsDataDownload;
        }

        private void downloadCopy(ProgressListener p) throws IOException, JDOMException, DocumentPartMissingException {
            // Each call uses a new temp directory and replaces downloadedData with the new copy.
            File tempDataDir = FileUtilities.createTempDir(true);
            downloadedData = dataProvider.copyPluginDocumentData(p, tempDataDir);
        }

        @Override
        public Element getElement(ProgressListener p) throws IOException {
            try {
                // JDOM and missing-part failures are rethrown as IOException to fit the interface.
                return loadMemory(p).getPluginDocumentElement();
            } catch (JDOMException | DocumentPartMissingException e) {
                throw new IOException(e);
            }
        }

        private PluginDocumentDataInMemory loadMemory(ProgressListener p) throws IOException, JDOMException, DocumentPartMissingException {
            // The soft reference may have been cleared by the garbage collector, in which case
            // data is reloaded from disk or downloaded again.
            PluginDocumentDataInMemory memory = memoryRef.get();

            // A download happens only when nothing is in memory and no valid disk copy exists; if
            // memory is present nothing is fetched.
            boolean downloadIfNecessary = memory == null && needsLoading();
            boolean loadIntoMemory = memory == null;

            // A skipped step gets weight 0, so the remaining step fills the whole bar.
            CompositeProgressListener progress = new CompositeProgressListener(p, new double[]{
                    downloadIfNecessary ? 0.01 : 0,
                    loadIntoMemory ? 0.001 : 0
            });

            // First step
            progress.beginSubtask();

            if(downloadIfNecessary) {
                // No disk cache available to load from. Load data directly from the server:
                try {
                    downloadCopy(progress);
                    assert downloadedData != null : "downloadIfNecessary should set dataFromDownload";
                } catch (ApiException | IllegalStateException e) {
                    throw new IOException(e);
                }
            }

            // Second step
            progress.beginSubtask();
            // Load the cache into memory:
            if(loadIntoMemory) {
                // A valid disk-cache copy is preferred over the temp download.
                PluginDocumentDataOnDisk source = (cachedData != null && cachedData.isValid()) ? cachedData : downloadedData;
                memory = source.loadIntoMemory(progress);
                // A new soft reference lets the garbage collector reclaim the data under memory
                // pressure; a later call reloads it.
                memoryRef = new GeneiousSoftReference<>(memory);
            }

            progress.setComplete();
            return memory;
        }
    }

    /**
     * Immutable identity of the logged-in user, plus the HTML description shown in account
     * details.
     */
    static class SessionInfo {
        final UUID userId;
        final UUID organizationId;
        final String description;

        SessionInfo(UUID userId, UUID organizationId, String description) {
            this.userId = userId;
            this.organizationId = organizationId;
            this.description = description;
        }
    }

    public <V> V runOrThrow(ApiCall<V> callable) throws ClientException {
        // getOrThrow rethrows the ClientException that callApi produced.
        return callApi(callable).getOrThrow();
    }

    public <V> ClientResult<V> callApi(ApiCall<V> callable) {
        // Maps each failure to a ClientException subtype inside a result instead of throwing.
        // ClientException is caught first, so lambdas that throw it directly pass through
        // unchanged.
        try {
            return new ClientResult<>(callable.run());
        } catch (ClientException e) {
            return new ClientResult<>(e);
        } catch (ProcessingException e) {
            // A ProcessingException is classified by its cause. SocketTimeoutException is not a
            // SocketException, so the first test does not hide the timeout case.
            Throwable cause = e.getCause();
            if(cause instanceof SocketException) {
                return new ClientResult<>(new ClientException("Operation timed out", cause));
            }
            if(cause instanceof SocketTimeoutException) {
                return new ClientResult<>(new RequestTimeoutException(cause));
            }
            if(cause instanceof UnknownHostException) {
                return new ClientResult<>(new ClientException("Unknown host", cause));
            }
            if(cause instanceof SSLException) {
                return new ClientResult<>(new ClientException("SSL issue communicating with the server", cause));
            }

            return new ClientResult<>(new ClientException("Unexpected exception", cause));
        } catch (ApiException e) {
            // During an active outage, server errors report the outage description instead of the
            // HTTP status.
            final BackendServerDownException serverDownException = serverDownException(e.getCode());
            if(serverDownException != null) {
                return new ClientResult<>(serverDownException);
            }
            switch (e.getCode()) {
                // A 400 with one of these server codes maps to a specific exception. Any other
                // code breaks out to the generic result at the end.
                case 400:
                    final Pair<String, String> errorMessage = parseErrorMessage(e);
                    final String message = errorMessage.getItemA();
                    final String messageCode = errorMessage.getItemB();
                    if(Objects.equals(messageCode, "UnsupportedApiClientVersion")) {
                        return new ClientResult<>(new UnsupportedClientException(message, e));
                    } else if(Objects.equals(messageCode, "SameNameAsSibling")) {
                        return new ClientResult<>(new FolderAlreadyExistsException(message, e));
                    } else if(Objects.equals(messageCode, "SameLocation")) {
                        return new ClientResult<>(new SameLocationException(message, e));
                    } else if(Objects.equals(messageCode, "OrganizationUsersLimitExceeded")) {
                        return new ClientResult<>(new OrganizationUsersLimitExceededException(message, e));
                    }
                    break;
                // An expired or revoked session logs out locally through clearSession, which
                // clears the fields and sets LOGGED_OUT.
                case 401: // force logout
                    clearSession();
                    return new ClientResult<>(UnauthorizedException.sessionExpired(e));
                case 403:
                    return new ClientResult<>(new RequestForbiddenException(parseErrorMessage(e).getItemA(), e));
                case 502:
                    // The three gateway and availability errors are built with the boolean flag
                    // set to true.
                    return new ClientResult<>(new ClientException("Bad gateway", true));
                case 503:
                    return new ClientResult<>(new ClientException("Server unavailable", true));
                case 504:
                    return new ClientResult<>(new ClientException("Server gateway timed out", true));
            }
            // The generic result carries the server's message, which is null when the body holds
            // none.
            return new ClientResult<>(new ClientException(e, parseErrorMessage(e).getItemA()));
        } catch (DocumentUnavailableException e) {
            return new ClientResult<>(new DocumentNotFoundException(e));
        } catch (MultiException e) {
            // A client whose service locator has shut down, for example after close(), produces
            // this error. That case is reported as a cancellation, with the original kept as a
            // suppressed exception.
            if(!e.getErrors().isEmpty() && e.getErrors().get(0) instanceof IllegalStateException) {
                Throwable ise = e.getErrors().get(0);
                if(ise.getMessage().contains("ServiceLocatorImpl") && ise.getMessage().contains("has been shut down")) {
                    RequestCancelledException ex = new RequestCancelledException();
                    ex.addSuppressed(e);
                    return new ClientResult<>(ex);
                }
            }

            return new ClientResult<>(new ClientException("An unknown error occurred", e));
        } catch (DocumentOperationException e) {
            Throwable cause = e.getCause();
            if(cause instanceof DocumentPartMissingException) {
                return new ClientResult<>(new RemoteObjectCorrupted(cause));
            } else if(cause instanceof NoStorageCanReadException) {
                return new ClientResult<>(new RemoteObjectCorrupted(cause));
            } else {
                return new ClientResult<>(new ClientException("There was a problem with the document", e));
            }
        } catch (JDOMException e) {
            return new ClientResult<>(new RemoteObjectCorrupted(e));
        } catch (IllegalStateException e) {
            // The stream is built anew on each catch, so its single anyMatch use is allowed.
            Stream<String> closedMessages = Stream.of(
                    "Client instance has been closed.",
                    "Request scope has been already shut down.",
                    "has been shut down"
            );
            String message = e.getMessage();
            // A closed client means the request belongs to a session that is gone, so treat it as cancelled
            if(client == null || message != null && closedMessages.anyMatch(message::contains)) {
                RequestCancelledException cancelled = new RequestCancelledException();
                cancelled.addSuppressed(e);
                return new ClientResult<>(cancelled);
            }
            return new ClientResult<>(new ClientException("There was a problem with " + CloudPlugin.getProductName(), e));
        } catch (Exception e) {
            return new ClientResult<>(new ClientException("There was a problem communicating with the server", e));
        }
    }

    private BackendServerDownException serverDownException(int code) {
        // Returns null unless an outage page is known, the code counts as a server error and the
        // outage is currently active.
        if(outagePage != null && OutagePage.isServerErrorCode(code)) {
            OutagePage.Maintenance outage = outagePage.getOutage();
            if (outage.isActive()) {
                return new BackendServerDownException(outage.getDescription());
            }
        }
        return null;
    }


    private static JsonNode parseErrorBody(ApiException e) {
        // A missing or blank body, or one that is not valid JSON, yields null instead of an error.
        final String body = e.getResponseBody();
        if(body == null || body.isBlank()) {
            return null;
        }
        final JsonNode tree;
        try {
            tree = MAPPER.reader().readTree(body);
        } catch (IOException ex) {
            return null;
        }
        // Returns the top-level "error" node, or null when the body has none.
        return tree.get("error");
    }

    /**
     * Parse a message and its corresponding error code from an ApiException, which can be used for finer-grained error handling
     */
    public static Pair<String, String> parseErrorMessage(ApiException e) {
        // Returns (message, code), each null when missing or not a string. For example,
        // {"error":{"message":"Name taken","code":"SameNameAsSibling"}} gives ("Name taken",
        // "SameNameAsSibling"), which callApi maps to FolderAlreadyExistsException.
        JsonNode error = parseErrorBody(e);
        if(error == null) {
            return new Pair<>(null, null);
        }
        String serverMessage = null;
        JsonNode message = error.get("message");
        if(message != null && message.isTextual()) {
            serverMessage = message.asText();
        }
        String messageCode = null;
        JsonNode code = error.get("code");
        if(code != null && code.isTextual()) {
            messageCode = code.asText();
        }

        return new Pair<>(serverMessage, messageCode);
    }

    private DocumentSync.UpdateCallback updateCallback(DocumentInfo info) {
        // The connector is read when the callback runs, not when it is made, so callbacks run
        // after a logout do nothing instead of failing; info is captured at creation.
        return document -> {
            NucleusWritableDatabaseServiceConnector connector = databaseConnector;
            if(connector != null) {
                connector.applyUpdatesToDocument(document, info);
            }
        };
    }

    @Override
    public ResultStream<CloudRecord> listWorkflows(ProgressListener progressListener, ListWorkflowsRequest.Filter filter) throws ClientException {
        final String workflowName;
        // A single requested name is passed to the server as a filter; otherwise all workflow
        // settings are fetched and filtered below.
        if(filter.names != null && filter.names.size() == 1) {
            workflowName = filter.names.get(0);
        } else {
            workflowName = null;
        }

        // The fourth argument is true unless only private workflows are requested. Settings with
        // no data are dropped before any other filter.
        ResultStream<UserSetting> allUserSettings = ResultStream.of(runOrThrow(() -> client.userSettingsApi().listUserSettings(
                session.userId,
                WORKFLOW_SETTING_KEY,
                workflowName,
                filter.sharing != ListWorkflowsRequest.Filter.SharingFilter.PRIVATE,
                0,
                Integer.MAX_VALUE,
                false
        ).getData()))
            .filter(setting -> setting.getData() != null);

        ResultStream<UserSetting> shareFiltered;
        if(filter.sharing == ListWorkflowsRequest.Filter.SharingFilter.ALL) {
            shareFiltered = allUserSettings;
        } else {
            // SHARED keeps READ_ONLY settings and PRIVATE keeps NOT_SHARED ones; ALL skips this
            // filter.
            UserSetting.ShareTypeEnum sharing = filter.sharing == ListWorkflowsRequest.Filter.SharingFilter.SHARED ?
                    UserSetting.ShareTypeEnum.READ_ONLY :
                    UserSetting.ShareTypeEnum.NOT_SHARED;
            shareFiltered = allUserSettings
                    .filter(it -> {
                        UserSetting.ShareTypeEnum type = it.getShareType();
                        return type == sharing;
                    });
        }

        ResultStream<UserSetting> ownerFiltered;
        if(filter.names == null) {
            ownerFiltered = shareFiltered;
        } else {
            // When names are given, settings are also filtered by name on the client side; this
            // also covers the single-name case already filtered by the server.
            HashSet<String> ownerName = new HashSet<>(filter.names);
            ownerFiltered = shareFiltered.filter(it -> ownerName.contains(it.getName()));
        }

        return ownerFiltered.mapResult(it -> {
            try {
                // Each setting's data is parsed as XML. A parse failure becomes an error result
                // for that workflow only, and the others continue.
                Element workflow = new FastSaxBuilder().build(new StringReader(it.getData().toString())).getRootElement();
                // A workflow counts as synced whenever its share type is anything but NOT_SHARED.
                return new ClientResult<>(new CloudRecord(it.getUserID(), it.getName(), workflow, it.getShareType() != UserSetting.ShareTypeEnum.NOT_SHARED));
            } catch (JDOMException | IOException e) {
                return new ClientResult<>(new ClientException("Failed to parse workflow " + it.getId(), e));
            }
        });
    }

    @Override
    public ResultStream<CloudRecord> listWorkflowsById(ProgressListener progressListener, Collection<CloudRecord> ids) throws ClientException {
        // Each record is saved as a workflow user setting and becomes one result. A record without
        // an id is saved under the current user. synced maps to READ_ONLY sharing, and the XML is
        // serialised in raw format.
        return ResultStream.of(ids).mapResult(it -> {
            final NewUserSetting setting = new NewUserSetting();
            setting.setOrganizationID(session.organizationId);
            setting.setShareType(it.synced ? NewUserSetting.ShareTypeEnum.READ_ONLY : NewUserSetting.ShareTypeEnum.NOT_SHARED);
            setting.setData(new XMLOutputter(Format.getRawFormat()).outputString(it.xmlState));
            return callApi(() -> client.userSettingsApi().createOrUpdateUserSetting(it.id == null ? session.userId : it.id, WORKFLOW_SETTING_KEY, it.label, setting))
                    .map(UserSettingResponse::getData)
                    .map(record -> new CloudRecord(record.getUserID(), record.getName(), it.xmlState, it.synced));
        });
    }

    @Override
    public void deleteByName(ProgressListener progressListener, String name) throws ClientException {
        runOrThrow(() -> {
            // Looks up the setting by name for the current user, then deletes it by id. Both calls
            // run inside one runOrThrow, so either failure is mapped the same way.
            final UserSettingResponse setting = client.userSettingsApi().getUserSetting(session.userId, WORKFLOW_SETTING_KEY, name);
            client.userSettingsApi().deleteUserSetting(setting.getData().getId());
            return null;
        });
    }

    @Override
    public UserAccount getAccountStatus(ProgressListener progressListener) throws ClientException {
        // Each user is mapped together with the current user's id.
        final UserDetailsListResponse response = runOrThrow(() -> client.userManagementApi().listUsers(session.organizationId, true));
        final List<UserDetails> data = response.getData();
        final List<UserAccount.OrganizationUser> users = new ArrayList<>();
        for (UserDetails user : data) {
            users.add(NucleusMapper.toUserAccount(user, session.userId));
        }
        return new UserAccount(users);
    }

    @Override
    public UserAccount.OrganizationUser createUser2(ProgressListener progressListener, String emailAddress, String givenName, String familyName, boolean isAdmin) throws ClientException {
        final NewUser newUser = new NewUser();
        // The new user is activated by email, and admins get both the admin and regular roles.
        newUser.activation(NewUser.ActivationEnum.ACTIVATE_WITH_EMAIL);
        newUser.email(emailAddress);
        newUser.givenName(givenName);
        newUser.familyName(familyName);
        newUser.organizationID(session.organizationId);
        newUser.roles(isAdmin ? List.of(ORG_ADMIN_ROLE, REGULAR_USER_ROLE) : List.of(REGULAR_USER_ROLE));

        return NucleusMapper.toUserAccount(runOrThrow(() -> client.userManagementApi().createUser(newUser).getData()), session.userId);
    }

    @Override
    public UserAccount.OrganizationUser updateUser2(ProgressListener progressListener, UUID userId, String newGivenName, String newFamilyName, boolean isAdmin) throws ClientException {
        final UserUpdates updatedUser = new UserUpdates();
        updatedUser.givenName(newGivenName);
        updatedUser.familyName(newFamilyName);
        // Roles are sent in full, so passing false removes an existing admin role.
        updatedUser.roles(isAdmin ? List.of(ORG_ADMIN_ROLE, REGULAR_USER_ROLE) : List.of(REGULAR_USER_ROLE));

        return NucleusMapper.toUserAccount(runOrThrow(() -> client.userManagementApi().updateUser(userId, updatedUser).getData()), session.userId);
    }

    @Override
    public UserAccount.OrganizationUser deactivateUser(ProgressListener progressListener, UUID userId, DeactivateUserBehaviour ownershipBehaviour) throws ClientException {
        final String deletionShareSettings;
        final UUID deletionShareUserId;
        // The chosen behaviour decides whether ownership passes to the current user, and whether
        // it covers only shared items or everything.
        switch (ownershipBehaviour) {
            case CLAIM_NONE -> {
                deletionShareSettings = "none";
                deletionShareUserId = null;
            }
            case CLAIM_SHARED_OWNERSHIP -> {
                deletionShareSettings = "transferShared";
                deletionShareUserId = session.userId;
            }
            case CLAIM_ALL_OWNERSHIP -> {
                deletionShareSettings = "transferAll";
                deletionShareUserId = session.userId;
            }
            default -> {
                // With assertions off, an unknown option behaves like CLAIM_ALL_OWNERSHIP.
                assert false: "Unhandled option: " + ownershipBehaviour;
                deletionShareSettings = "transferAll";
                deletionShareUserId = session.userId;
            }
        }

        // Deactivate, then fetch the user again to get its updated details
        return NucleusMapper.toUserAccount(
                runOrThrow(() -> {
                    // The user is deleted with the share settings, then fetched again so the
                    // returned account reflects its deactivated state.
                    client.userManagementApi().deleteUser(userId, true, deletionShareSettings, deletionShareUserId);
                    return client.userManagementApi().getUser(userId).getData();
                }),
                session.userId
        );
    }

    @Override
    public FolderDto updatePermissions(ProgressListener progress, UUID documentId, Map<Principal, AccessPermissions> documentPermissions) throws ClientException {
        return folderClient.updatePermissions(progress, documentId, documentPermissions);
    }

    public static LoginException loginExceptionFor(ApiException e, OutagePage outagePage) {
        int code = e.getCode();
        // Server error codes never reach the message parsing below: they give the active outage's
        // description or a generic message.
        if(OutagePage.isServerErrorCode(code)) {
            final OutagePage.Maintenance outage = outagePage.getOutage();
            if(outage.isActive()) {
                return new LoginException(outage.getDescription());
            } else {
                return new LoginException("Unexpected error connecting to cloud service");
            }
        }

        Pair<String, String> meta = parseErrorMessage(e);
        String message = meta.getItemA();
        // A missing or blank server message is replaced with a generic one.
        if(message == null || message.isBlank()) {
            // Nucleus doesn't give us a message, so just say something useful instead
            assert code > 500 : "Got a null or blank message during log in exception";
            message = "An unknown error occurred while signing in";
        }
        if (e.getCode() == 400) {
            assert meta.getItemB() != null && !meta.getItemB().isBlank();
            // Only the InvalidJsonBody code is reported as bad credentials; other 400 codes fall
            // through to the rethrow.
            if (meta.getItemB().equals("InvalidJsonBody")) {
                return new LoginException("Invalid username or password");
            }
        } else if (e.getCode() == 401) {
            Logs.warning("Login attempt failed: %s", e.getError().toString());
            return new LoginException(message);
        } else if (e.getCode() == 403) {
            // Parses the error body again, giving the same message as meta.
            return new LoginException("Login is disabled: " + parseErrorMessage(e).getItemA());
        }
        // Any case not handled above rethrows the original ApiException rather than returning.
        throw e;
    }

    public ClientHindrances getHindrances() {
        return hindrances;
    }

    /**
     * Ids of the three workspace folders. checkNotNull makes a missing id fail with
     * NullPointerException at construction.
     */
    private static final class WorkspaceFolderIds {
        public final UUID rootFolderId;
        public final UUID perUserFolderId;
        public final UUID sharedFolderId;
        public WorkspaceFolderIds(UUID rootFolderId, UUID perUserFolderId, UUID sharedFolderId) {
            Preconditions.checkNotNull(rootFolderId);
            Preconditions.checkNotNull(perUserFolderId);
            Preconditions.checkNotNull(sharedFolderId);
            this.rootFolderId = rootFolderId;
            this.perUserFolderId = perUserFolderId;
            this.sharedFolderId = sharedFolderId;
        }
    }

    /**
     * Null whenever no session is active.
     */
    NucleusClient getClient() {
        return client;
    }

    @Override
    public WorkspaceItem getRootWorkspaceItem(ProgressListener listener, ServiceKey key) throws ClientException {
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(key);
        final WorkspaceFolderIds ids = ensureWorkspaceFolders(listener);
        // Private keys live under the per-user folder and others under the shared folder. The
        // named child folder is looked up, or created, on every call.
        UUID parentFolderId = key.isPrivate() ? ids.perUserFolderId : ids.sharedFolderId;
        final FolderDto folder = getOrCreateFolder(listener, key.getServiceId().getName(), parentFolderId);
        return new WorkspaceItem(key, folder);
    }

    private WorkspaceFolderIds ensureWorkspaceFolders(ProgressListener listener) throws ClientException {
        // Double-checked locking: only the first caller loads, under the lock. A failed load
        // leaves the field null, so the next call tries again.
        if(workspaceFolderIds == null) {
            synchronized (this) {
                if (workspaceFolderIds == null) {
                    listener.setIndeterminateProgress();
                    workspaceFolderIds = loadWorkspaceFolders(listener);
                }
            }
        }
        return Objects.requireNonNull(workspaceFolderIds);
    }

    private WorkspaceFolderIds loadWorkspaceFolders(ProgressListener listener) throws ClientException {
        // Five subtasks, one for each step below: the temp folder, the root scan, the root's
        // children, the per-user folder and the shared folder.
        final CompositeProgressListener progress = new CompositeProgressListener(listener, 5);
        progress.beginSubtask();
        // The temporary folder anchors the tree: temporary folder, then ROOT_FOLDER_NAME, then
        // PerUser and Shared.
        final UUID tempFolderId = runOrThrow(() -> client.dataManagementApi().createOrGetTemporaryFolder().getData().getFolderID());

        UUID rootFolderId = null, perUserFolderId = null, sharedFolderId = null;

        progress.beginSubtask();
        // Scans only the direct children. If several children share the root name, the last one
        // listed wins.
        for(FolderDto folder: this.getWorkspaceItem(progress, tempFolderId, 1).foldersByParentId.get(tempFolderId)) {
            if(ROOT_FOLDER_NAME.equals(folder.folder.getName())) {
                rootFolderId = folder.folderId;
            }
        }

        progress.beginSubtask();
        if(rootFolderId == null) {
            // A root that was just created has no children, so the listing is skipped and both
            // children are created below.
            rootFolderId = getOrCreateFolder(progress, ROOT_FOLDER_NAME, tempFolderId).folderId;
        } else {
            for(FolderDto folder: this.getWorkspaceItem(progress, rootFolderId, 1).foldersByParentId.get(rootFolderId)) {
                String name = folder.folder.getName();
                if (PER_USER_FOLDER_NAME.equals(name)) {
                    perUserFolderId = folder.folderId;
                } else if(SHARED_FOLDER_NAME.equals(name)) {
                    sharedFolderId = folder.folderId;
                }
            }
        }
        assert rootFolderId != null;

        progress.beginSubtask();
        if(perUserFolderId == null) {
            perUserFolderId = getOrCreateFolder(progress, PER_USER_FOLDER_NAME, rootFolderId).folderId;
        }
        assert perUserFolderId != null;

        progress.beginSubtask();
        if(sharedFolderId == null) {
            sharedFolderId = getOrCreateFolder(progress, SHARED_FOLDER_NAME, rootFolderId).folderId;
        }
        assert sharedFolderId != null;

        return new WorkspaceFolderIds(rootFolderId, perUserFolderId, sharedFolderId);
    }

    /**
     * Sends a single folder request. The first result is either the newly created folder or an
     * existing one with that name, and an error result is rethrown by getOrThrow.
     */
    private FolderDto getOrCreateFolder(ProgressListener listener, String name, UUID parentFolderId) throws ClientException {
        ResultStream<NamedFolder> stream = folderClient.queryItems(
                listener,
                List.of(List.of(new CreateChildFoldersRequest.FolderRequest(name, parentFolderId, false)))
        );

        // Should get exactly one result. Either the folder was created, or found to already exist.
        boolean hasResult = stream.hasNext(listener);
        assert hasResult;
        return stream.next().getOrThrow().folder;
    }

    @Override
    public Collection<WorkspaceItem> listAllItems(ProgressListener progress) throws ClientException {
        // Per-user folders are marked private and shared folders are not; each half gets half the
        // progress.
        final WorkspaceFolderIds workspaceFolders = ensureWorkspaceFolders(progress); // Load root workspace folders
        final CompositeProgressListener split = new CompositeProgressListener(progress, 2);
        final List<WorkspaceItem> allFolders = new ArrayList<>();
        split.beginSubtask();

        addFoldersTo(split, workspaceFolders.perUserFolderId, true, allFolders);
        split.beginSubtask();
        addFoldersTo(split, workspaceFolders.sharedFolderId, false, allFolders);

        return allFolders;
    }

    private void addFoldersTo(ProgressListener progress, UUID rootId, boolean isPrivate, Collection<WorkspaceItem> accumulator) throws ClientException {
        final CompositeProgressListener split =  new CompositeProgressListener(progress, 2);

        // Fetch that workspace folder's contents
        split.beginSubtask();
        // Lists only the direct children of the workspace folder.
        FolderSnapshot listing = this.getWorkspaceItem(split, rootId, 1);

        split.beginSubtask();
        Collection<FolderDto> folders = listing.foldersByParentId.get(rootId);
        assert folders != null;
        final CompositeProgressListener inner = new CompositeProgressListener(split, folders.size());
        for(FolderDto entry: folders) {
            inner.beginSubtask();
            // Each child folder becomes a workspace item keyed by its folder name and the private
            // flag.
            final var key = new ServiceKey(entry.folder.getName(), isPrivate);
            accumulator.add(new WorkspaceItem(key, entry));
        }
        inner.setComplete();
    }

    public List<GeneiousService> getDebugServices(CloudWorkspace workspace) {
        // The fields are copied into locals so a concurrent logout cannot null them between the
        // check and their use.
        WebsocketClient websocket = this.websocketClient;
        NucleusClient nucleusClient = this.client;
        if(workspace != null && websocket != null && nucleusClient != null) {
            return List.of(new NucleusWebsocketDebugService(websocket), new NucleusActionDebugService(workspace, nucleusClient));
        }
        return List.of();
    }

    @Override
    public void close() {
        // Clears only the cached folder ids; the session, client and websocket stay as they are.
        this.workspaceFolderIds = null;
    }

    @Override
    public void addListener(ConnectionLoginListener connectionLoginListener) {
        this.stateManager.addListener(connectionLoginListener);
    }

    @Override
    public void removeListener(ConnectionLoginListener connectionLoginListener) {
        this.stateManager.removeListener(connectionLoginListener);
    }

    @Override
    public ConnectionLoginState setLoginState(@Nullable ConnectionLoginState expected, ConnectionLoginState next) {
        // Returns the state found before the call. Callers treat a result other than their
        // expected state as "not our turn" and stop; a null expected state finishes a transition
        // they started.
        return this.stateManager.setLoginState(expected, next);
    }

    @Override
    public ConnectionRetryState setRetryState(@Nullable ConnectionRetryState expected, ConnectionRetryState next) {
        return this.stateManager.setRetryState(expected, next);
    }

    ResultStream<Item> listFolderChildren(UUID folderId, List<String> siblingsToSearchFor, List<String> parentsToSearchFor, int maxDepth) throws ClientException {
        // Streams items under the folder down to maxDepth.
        return streamItems(() -> this.client.dataManagementApi()
                .listFolderChildrenStreamed(folderId, maxDepth, siblingsToSearchFor, parentsToSearchFor, "", true, false, false));
    }

    private ResultStream<Item> streamItems(ApiCall<InputStream> fetchJson) throws ClientException {
        // The request runs now, so an HTTP failure throws here rather than inside the stream.
        InputStream content = runOrThrow(fetchJson);
        JsonFactory factory = new JsonFactory();
        JsonParser parser;
        try {
            parser = factory.createParser(content);
        } catch (IOException e) {
            throw new ClientException(e, "Failed to create parser");
        }
        // Setting the codec is what lets readValueAs bind objects to Item.
        parser.setCodec(MAPPER);

        // Emits one result for each JSON object in the streamed response
        return ResultStream.fromCallback(responseConsumer -> {
            // Reads until the parser closes at end of input. readValueAs consumes each whole
            // object, so only top-level objects become items and nested ones are never seen on
            // their own.
            while (!parser.isClosed()) {
                try {
                    if (parser.nextToken() == JsonToken.START_OBJECT) {
                        Item item = parser.readValueAs(Item.class);
                        responseConsumer.accept(new ClientResult<>(item));
                    }
                } catch (IOException e) {
                    // On a read error the parser is closed, one error result is emitted and the
                    // stream ends.
                    GeneralUtilities.attemptClose(parser);
                    responseConsumer.accept(new ClientResult<>(new ClientException(e, "Failed to read document or folder")));
                    return;
                }
            }
        });
    }
}
