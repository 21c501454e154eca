/*
 * Manages the cloud login session for the host application: it builds a REST client for the saved
 * or chosen server, checks client and server version compatibility, logs in with a stored bearer
 * token or through a login dialog, and on success starts license heartbeats and connection
 * monitoring. Login state lives in the shared GeneiousCloudServiceStateManager. tryLogIn moves it
 * through LOGGING_IN, and PAUSE while the dialog is up, to LOGGED_IN, LOGGED_OUT or offline, and
 * logout and shutdown move it back to LOGGED_OUT. Each login attempt first runs
 * prepareServiceForLogin, which replaces the shared default client and API manager, so the client
 * in use is the one for the last server tried. The bearer token is kept in Java preferences so a
 * later start can skip the dialog. A network failure while a token is stored puts the service
 * offline rather than logged out.
 */
package com.nordedex.plugins.geneiouscloud.login;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.status.Status;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ApiRuntimeException;
import com.nordedex.nucleus.rest.client.error.ConnectionException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.client.error.NotLoggedInException;
import com.nordedex.nucleus.rest.client.util.AuthenticatedApiManager;
import com.nordedex.nucleus.rest.model.ApplicationInfo;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.plugins.geneiouscloud.ApiErrorHandler;
import com.nordedex.plugins.geneiouscloud.Version;
import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;
import com.nordedex.plugins.geneiouscloud.activate.Heartbeater;
import com.nordedex.plugins.geneiouscloud.config.Configuration;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.logging.LogbackUtils;
import com.nordedex.plugins.geneiouscloud.preferences.JavaPreferencesStorer;
import com.nordedex.plugins.geneiouscloud.preferences.SingleValueStorer;
import com.nordedex.plugins.geneiouscloud.preferences.Storer;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.ProcessingException;

import jebl.util.Cancelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * This is the instance of GeneiousService (the logged in user's current session) that is used in memory when
 * the user is logged in.
 */
public class GeneiousCloudService extends GeneiousService {
    /**
     * Returned by getUniqueID, so the host identifies this service by this fixed string.
     */
    public static final String UNIQUE_ID = "GeneiousCloudService";
    /**
     * Preference key under the license manager node, written on each successful manual login to
     * record whether a bearer token was already stored at that moment.
     */
    public static final String START_WITH_TOKEN_KEY = "startWithToken";
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudService.class);

    static final String LOG_IN_TO_GENEIOUS_TEXT = "Log in to Geneious Biologics...";
    static final String LOGOUT_TEXT_PREFIX = "Log Out ";
    public static final String LOG_IN_TO_GENEIOUS_TITLE = "Log in to Geneious Biologics";
    public static final String INCORRECT_EMAIL_ADDRESS_OR_PASSWORD = "Incorrect email address or password";
    public static final String UNABLE_TO_AUTOMATICALLY_LOG_YOU_IN_MESSAGE = "Geneious Prime was unable to automatically log you in to Geneious Biologics.";
    public static final String LOG_OUT_CONFIRM_BUTTON = "Log Out";
    public static final String LOG_OUT_CONFIRM_TITLE = "Log Out?";
    /**
     * Appender name used to find and replace the plugin's own rolling log file appender on the
     * root logger when logging is initialized again.
     */
    private static final String CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY = "CloudPluginDataDirApp";
    /**
     * A non-null value makes userHasNeverLoggedInBefore return true, which makes
     * onSuccessfulUserLogin, logout and _shutdown return early; only the constructor assigns it in
     * this class.
     */
    private GeneiousCloudServiceStateManager.LoginLogoutListener firstTimeListener;
    private File pluginUserDirectory;

    /**
     * Replaced on every prepareServiceForLogin call and also installed as the client library's
     * default client, so anything using the default follows the most recent server address.
     */
    protected NucleusClient nucleusClient;
    protected Configuration configuration;
    /**
     * Holds the session token under the "bearerToken" preference; a null or empty value means no
     * remembered session, as isRememberingBearerToken checks.
     */
    protected SingleValueStorer bearerTokenStorer;
    /**
     * Child preference node shared with CloudLicenseManager instances and used here for
     * START_WITH_TOKEN_KEY.
     */
    protected Storer licenseManagerPrefsStorer;
    /**
     * Set when a stored token exists but the server could not be reached at login, and cleared by
     * logout; while true, _shutdown never logs out, so the stored token survives for the next
     * start.
     */
    private boolean startedInOfflineMode = false;
    /**
     * Created fresh on each successful login; the previous instance is stopped first when a
     * certificate exists, and logout and _shutdown use whatever instance is current.
     */
    protected Heartbeater heartbeater;
    private AuthenticatedApiManager authenticatedApiManager;
    /**
     * Non-null only while a user session is known; set by a successful automatic or credential
     * login and cleared in logout, and getCurrentUserInfo and getOrganizationMetadata throw when
     * it is null.
     */
    private ExtendedCurrentUserInfo extendedCurrentUserInfo;
    /**
     * Server information fetched by prepareServiceForLogin; it stays null until that call succeeds
     * at least once and is passed to each new Heartbeater.
     */
    private ApplicationInfo applicationInfo;


    /**
     * Only stores its arguments and opens preference storers, with no network access; the
     * first-time listener is also registered with the shared state manager so it hears later state
     * changes.
     */
    public GeneiousCloudService(File pluginUserDirectory, Configuration configuration, GeneiousCloudServiceStateManager.LoginLogoutListener firstTimeListener) {
        this.pluginUserDirectory = pluginUserDirectory;
        this.configuration = configuration;
        this.firstTimeListener = firstTimeListener;
        bearerTokenStorer = new SingleValueStorer("bearerToken", new JavaPreferencesStorer());
        licenseManagerPrefsStorer = new JavaPreferencesStorer().getChild("CloudLicensesManagerPrefs");

        GeneiousCloudServiceStateManager.registerFirstTimeListener(firstTimeListener);

    }

    //Used only to override default behaviour for Tests
    private static Boolean overrideLoginOnStartup = null;
    /**
     * Lets tests force startup login on or off, overriding the first-time listener check in
     * initialize; it throws outside tests so production behaviour depends only on that listener.
     */
    public static void overrideLoginOnStartupForTests(boolean shouldLogIn) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Must only be run from tests");
        }
        overrideLoginOnStartup = shouldLogIn;
    }

    /**
     * Called immediately after instance creation but AFTER the Geneious UI is initialized.
     * If we're going to need to ask the user anything, we can use the GeneiousServiceListener to do it if we want.
     */
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        // In headless mode no logging is set up and no startup login is tried, because login may
        // need dialogs.
        if (Geneious.isHeadless()) {
            return;
        }
        initializeLogging();
        // Logs in at startup when no first-time listener was given and no test override is set, or
        // when a test forces it; an override of false suppresses the attempt even without a
        // listener.
        if ((!userHasNeverLoggedInBefore() && overrideLoginOnStartup == null) || Boolean.TRUE.equals(overrideLoginOnStartup)) {
            tryLogIn();
        }
    }

    private void initializeLogging() {
        // Uses the plugin directory only if it already exists or can be created; otherwise file
        // logging is skipped entirely and only the existing logging setup remains.
        File userDirOrNull = pluginUserDirectory != null && (pluginUserDirectory.exists() || pluginUserDirectory.mkdirs()) ?
                pluginUserDirectory :
                null;




        if(userDirOrNull != null) {
            // The cast on the next line assumes logback is the bound SLF4J implementation; this
            // call touches the binder before the factory is read.
            StaticLoggerBinder.getSingleton();
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
            Appender<ILoggingEvent> existingAppender = rootLogger.getAppender(CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY);
            // Stopping and detaching an appender left by an earlier call keeps repeated
            // initialization from writing every event twice to the same files.
            if(existingAppender != null) {
                existingAppender.stop();
                rootLogger.detachAppender(existingAppender);
            }
            RollingFileAppender<ILoggingEvent> newDataDirAppender;
            try {
                newDataDirAppender = LogbackUtils.createAppender(loggerContext, pluginUserDirectory, CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY);
            } catch (IOException e) {
                // A failure to build the file appender is rethrown unchecked, which aborts
                // initialize before any startup login attempt.
                throw new RuntimeException(e);
            }
            rootLogger.addAppender(newDataDirAppender);

            // Logback records configuration problems as status entries rather than throwing, so
            // ERROR entries are collected here, printed to stderr and then cleared so the same
            // errors are not printed again next time.
            List<Status> errors = loggerContext.getStatusManager().getCopyOfStatusList().stream()
                    .filter(s -> s.getLevel() == Status.ERROR)
                    .collect(Collectors.toList());
            if(errors.size() > 0) {
                System.err.println("Logging misconfiguration: " + errors);
                loggerContext.getStatusManager().clear();
            }
        }
    }

    /**
     * Check that the API version is greater than or equal to the
     * minimum supported version for the server.
     *
     * @return true if the API version is compatible, else false
     */
    protected boolean checkApiClientCompatible(ApplicationInfo applicationInfo) {
        // Both versions start as null so a parse failure or missing manifest entry can be detected
        // below; either being null makes the check pass with only a warning.
        Version minApiClientVersion = null;
        Version currentApiClientVersion = null;

        try {
            minApiClientVersion = new Version(applicationInfo.getMinSupportedRestClientVersion());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Minimum supported API client version reported by server is not valid.", e);
        }


        String apiClientImplVersion;
        // Reads the client library version from the jar manifest of the package holding
        // ApplicationInfo; when run from unpacked classes there is usually no manifest entry and
        // the result is null.
        if ((apiClientImplVersion = ApplicationInfo.class.getPackage().getImplementationVersion()) != null) {
            try {
                currentApiClientVersion = new Version(apiClientImplVersion);
            } catch (IllegalArgumentException e) {
                LOGGER.error("API client version from manifest is not valid", e);
            }
        } else {
            LOGGER.warn("API client version was not available.  May be running from source or an incorrectly packaged JAR.");
        }


        if (minApiClientVersion == null || currentApiClientVersion == null) {
            LOGGER.warn("Unable to compare current API client version with minimum supported version.  Unpredictable behaviour may occur if plugin is not compatible with the server.");
        } else if (currentApiClientVersion.compareTo(minApiClientVersion) < 0) {
            LOGGER.warn("Plugin API client version '{}' does not meet server's minimum required version of '{}'", currentApiClientVersion,
                    minApiClientVersion);


            // The dialog is shown only if the user has logged in to the cloud before or the
            // service reports AVAILABLE; in every case a too-old client makes the method return
            // false, and prepareServiceForLogin turns that into ApiVersionException.
            if (PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud() || getStatus(true).equals(GeneiousService.ServiceStatus.AVAILABLE)) {
                String belowMinApiVersionMessage = String.format("<html><b>%s is out of date.</b><br>" +
                        "<br>" +
                        "Cannot log into Geneious Biologics because your version of the %s is no longer compatible with the server.<br>" +
                        "<br>" +
                        "You will need to update when prompted, or update later by selecting <i>Tools -> Plugins</i> from the menu and clicking <i>Check for plugin updates now</i>.</html>", getName(), getName());

                // Runs the dialog on the UI thread and blocks until it is dismissed, so the login
                // attempt does not continue while the message is open.
                ThreadUtilities.invokeNowOrWait(() -> Dialogs.showMessageDialog(belowMinApiVersionMessage, "Incompatible Plugin Version"));
            }

            return false;
        }

        return true;
    }

    /**
     * Each call builds a new client with no auth token, so a server change never carries over the
     * previous server's session; callers that want to reuse a session set the token afterwards.
     */
    private void createNucleusClientAndApiManager(@Nullable String newServerAddress) throws URISyntaxException {
        NucleusClient newClient = new NucleusClient(createNucleusClientConfig(newServerAddress));
        newClient.setAuthToken(null);
        reinitializeApis(newClient);
    }

    /**
     * Order matters: the field and the default client are updated before the API manager and
     * CloudApiUtilities are rebuilt around the new client, and the manager gets tryLogIn as the
     * callback it can use to log in again.
     */
    private void reinitializeApis(NucleusClient newClient) {
        this.nucleusClient = newClient;
        NucleusClient.setDefaultClient(nucleusClient);
        authenticatedApiManager = new AuthenticatedApiManager(this::tryLogIn, newClient);
        CloudApiUtilities.initialize(authenticatedApiManager, configuration);
    }

    /**
     * A null address falls back to the saved server address; both timeouts are 10*60*1000 = 600000
     * ms, that is 10 minutes, so a slow request does not fail early.
     */
    private static NucleusClientConfig createNucleusClientConfig(@Nullable String newServerAddress) {
        String serverAddress = newServerAddress != null ? newServerAddress : UrlUtils.getSavedApiServerAddress();
        return new NucleusClientConfig(serverAddress)
                .connectTimeout(10*60*1000).readTimeout(10*60*1000)
                .logging(NucleusClientConfig.LoggingType.OFF);
    }

    public boolean isRememberingBearerToken() {
        return bearerTokenStorer.get() != null && !"".equals(bearerTokenStorer.get());
    }

    /**
     * Rebuilds the client for the given address (null meaning the saved one), fetches application
     * info without authentication and checks version compatibility. Every failure surfaces as
     * ApiException or a subclass: URI syntax errors are wrapped, and an incompatible server raises
     * ApiVersionException.
     */
    private void prepareServiceForLogin(@Nullable String serverAddress) throws ApiException {
        try {
            createNucleusClientAndApiManager(serverAddress);
            applicationInfo = authenticatedApiManager.getApplicationInfo();
        }catch (ApiException e){
            LOGGER.warn("Failed to retrieve application info while preparing Cloud Connector for login. " + e.getMessage());
            throw e;
        } catch (URISyntaxException e) {
            LOGGER.warn("Failed to retrieve application info while preparing Cloud Connector for login. " + e.getMessage());
            throw new ApiException(e);
        }

        if (!checkApiClientCompatible(applicationInfo)) {
            String msg = "Plugin API version is not compatible with server API version.";
            LOGGER.error(msg);
            throw new ApiVersionException(msg);
        }
    }

    /**
     * Public entry points share one monitor, so only one login runs at a time per instance; they
     * default to showing dialogs and to asking the user for credentials instead of using supplied
     * options.
     */
    public synchronized boolean tryLogIn() {
        return tryLogIn(false);
    }

    public synchronized boolean tryLogIn(GeneiousCloudLoginOptions loginOptions) {
        return tryLogIn(false, loginOptions);
    }

    public synchronized boolean tryLogIn(boolean silence){
        return tryLogIn(silence, null);
    }

    /**
     * Core login flow: it reuses a token when one is stored or when silent, otherwise asks the
     * user, and falls back to asking when the token is rejected. The outcome sets the shared state
     * to LOGGED_IN, LOGGED_OUT or offline. Returns true on a new login or when a session already
     * exists, false otherwise.
     */
    private synchronized boolean tryLogIn(boolean silence, GeneiousCloudLoginOptions loginOptions) {
        //Check for existing login "session" and if one exists ask user if they want to log out or not
        if (isLoggedIn()) {
            try {
                // Throws ServiceDisconnectedException when the state says LOGGED_IN but no user
                // info is held; the catch below then lets the normal login flow run.
                CurrentUserInfo currentUserInfo = getCurrentUserInfo();
                String currentUserEmail = currentUserInfo.getUser().getEmail();
                String alreadyLoggedInTitle = "Already Logged In";
                String alreadyLoggedInMessage = "<b>Geneious Biologics is already logged in.</b><br><br>The account <b>" + currentUserEmail + "</b> is currently logged in.  If you want to connect with a different Geneious Biologics account you need to Log out first.";
                String logoutAction = "Logout";
                String[] actions = {logoutAction, "Close"};
                Dialogs.DialogOptions loggedInDialogOptions = new Dialogs.DialogOptions(actions, alreadyLoggedInTitle, null, Dialogs.DialogIcon.INFORMATION);
                Object response = Dialogs.showDialog(loggedInDialogOptions, alreadyLoggedInMessage);

                if (response == logoutAction) {
                    // Logout runs on a new thread with its own progress frame so this synchronized
                    // method can return while logout waits for the same monitor.
                    new Thread(() -> {
                        ProgressFrame logoutFrame = new ProgressFrame("Logging out", "Logging out...");
                        logoutFrame.setCancelable(false);
                        logout();
                        logoutFrame.setComplete();
                    }).start();
                }
                // Returns true whatever the user chose, since a session existed when the dialog
                // was shown.
                return true;
            } catch (ServiceDisconnectedException e) {
                LOGGER.info("User was logged out");
            }
        }

        GeneiousCloudServiceStateManager.LoginState prevState = GeneiousCloudServiceStateManager.getCurrentState();
        // Java monitors are reentrant, so a call back into tryLogIn on the same thread during a
        // login would pass the synchronized guard; this state check turns that case into an
        // exception instead of a nested login.
        if (prevState.equals(GeneiousCloudServiceStateManager.LoginState.LOGGING_IN)) {
            throw new IllegalStateException("tryLogIn called while we were already in the process of logging in!");
        }
        GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGING_IN);

        FailureDetails possibleNetworkFailure = null;

        // Read once before any attempt; later checks in this method use this snapshot even though
        // a successful manual login stores a new token.
        boolean hasToken = isRememberingBearerToken();

        // The token path also runs when silent without a token; there the automatic attempt
        // returns null at once and, being silent, no dialog is shown, so the result is LOGGED_OUT.
        if(!hasToken && !silence) {
            //Ask right away if we don't have a token

            try {
                tryLogUserInManually(loginOptions);
            } catch (ConnectionException e) {
                // Wraps details for dialogs only; the production flag comes from the saved
                // settings because no server was chosen yet.
                possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), UrlUtils.isProduction());
            }
        } else {
            try {
                prepareServiceForLogin(null);
            } catch (ConnectionException e) {
                possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), true);
            } catch (ApiException|ProcessingException e){
                LOGGER.warn("Received this exception while trying to prepare Cloud Connector for login: " + e);
                bearerTokenStorer.remove();
            }

            if (possibleNetworkFailure == null) {
                ExtendedCurrentUserInfo autoLogInResult = null;
                try {
                    autoLogInResult = tryLogUserInAutomatically();

                }catch (ApiException e) {
                    // Only network-type errors escape tryLogUserInAutomatically, since it catches
                    // and handles every other ApiException itself.
                    possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), true);

                }

                if (autoLogInResult != null) {
                    this.extendedCurrentUserInfo = autoLogInResult;
                } else {
                    // Any leftover local license is deleted before the user is asked to log in
                    // again, so a rejected token does not leave a license active.
                    CloudLicenseManager.deleteSaasLicenseLocally();
                    if(!silence) {
                        try {
                            tryLogUserInManually(loginOptions);
                        } catch (ConnectionException e) {
                            possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), UrlUtils.isProduction());
                        }
                    }
                }
            }
        }

        // Failure handling: with a stored token the service goes offline and the connection
        // monitor is started; without one it becomes LOGGED_OUT. Either way the result is false.
        if (possibleNetworkFailure != null) {
            if (!hasToken || prevState == GeneiousCloudServiceStateManager.LoginState.OFFLINE) { // suppress the network error message on startup if we already know we can't connect and are going into offline mode
                Dialogs.showMessageDialog(possibleNetworkFailure.failureErrorText, possibleNetworkFailure.failureTitle, null, Dialogs.DialogIcon.INFORMATION);
            }
            if (hasToken) {
                GeneiousCloudServiceStateManager.setOffline();
                ConnectionMonitor instance = ConnectionMonitor.getInstance();
                instance.init(this);
                startedInOfflineMode = true;
            } else {
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
            }
            return false;
        } else if (extendedCurrentUserInfo != null) {
            GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_IN);
            onSuccessfulUserLogin(prevState);
            return true;
        } else {
            GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
            return false;
        }
    }

    /**
     *
     * @return
     *      A non-null value if the user was logged in. Null if the user was not logged in.
     * @throws ConnectionException
     *      if unable to contact server
     */
    private ExtendedCurrentUserInfo tryLogUserInAutomatically() throws ConnectionException {
        // Returns a user only when the stored token is still accepted. Connection errors propagate
        // so the caller can go offline; rejection or runtime errors drop the token; any other
        // ApiException shows a dialog but keeps the token for a later try.
        if (!isRememberingBearerToken()) {
            return null;
        }

        String storedBearerTokenOrNull = bearerTokenStorer.get();
        // The stored token goes onto the current client, which prepareServiceForLogin has just
        // created, so the request runs against the saved server.
        nucleusClient.setAuthToken(storedBearerTokenOrNull);
        try {
            AuthenticatedApiManager.ResultAndHadToLogIn<CurrentUserInfo> result = authenticatedApiManager.callAndRememberIfWeLoggedIn(
                    () -> authenticatedApiManager.getNucleusCoreApi().getCurrentUserInfo(), false);
            return createExtendedCurrentUserInfo(result.result);

        } catch (ConnectionException e) {
            throw e;
        } catch (NotLoggedInException | ForbiddenException | ApiRuntimeException | ProcessingException e) {
            bearerTokenStorer.remove();
            nucleusClient.setAuthToken(null);
            return null;
        } catch (ApiException e) {
            ThreadUtilities.invokeNowOrLater(() -> ApiErrorHandler.showDialog(e, UNABLE_TO_AUTOMATICALLY_LOG_YOU_IN_MESSAGE));
            return null;
        }
    }

    /**
     * Loops until a login succeeds or the user gives up. With null options it shows the dialog
     * each round, filled from preferences and showing the last failure reason. With supplied
     * options it makes exactly one attempt and stops on failure. Only a ConnectionException
     * escapes, and it stands for a failure to read the stored options.
     */
    public void tryLogUserInManually(@Nullable GeneiousCloudLoginOptions loginOptions) throws ConnectionException {
        String lastLoginFailureTextOrNull = null;
        do {
            GeneiousCloudLoginOptions options;
            if (loginOptions == null) {
                try {
                    options = getLoginOptions(lastLoginFailureTextOrNull);
                } catch (IOException e) {
                    // An IOException while reading stored options is reported as a connection
                    // failure, so tryLogIn treats it like a network problem.
                    throw new ConnectionException(e);
                }

                // Pause while the login dialog is showing
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.PAUSE);
                // The state is PAUSE only while the modal dialog is open, then back to LOGGING_IN
                // before the attempt.
                boolean result = displayOptions(options, LOG_IN_TO_GENEIOUS_TITLE);
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGING_IN);
                if (!result) {
                    break;
                }
            } else {
                options = loginOptions;
                if (lastLoginFailureTextOrNull != null) {
                    LOGGER.info("Failure encountered trying to log in: " + lastLoginFailureTextOrNull);
                    break;
                }
            }

            // The progress frame also acts as the Cancelable for the attempt; setComplete in
            // finally closes it even when the attempt throws or is canceled.
            ProgressFrame progressFrame = new ProgressFrame("Logging In", "message");
            progressFrame.setIndeterminateProgress();
            progressFrame.setMessage("Logging in to Geneious Biologics...");
            try {
                lastLoginFailureTextOrNull = tryLogInWithCredentials(options, progressFrame);
            } catch (DocumentOperationException.Canceled canceled) {
                break;
            } finally {
                progressFrame.setComplete();
            }

            if (lastLoginFailureTextOrNull == null) {
                // Preferences are saved only after success, so a mistyped address or region from a
                // failed attempt is not remembered.
                options.savePreferences();
                options.saveServerRegionToStorage();
                // The old token is checked before it is overwritten on the next line: a first
                // login with no stored token writes "false", a login that replaces an existing
                // token writes "true".
                licenseManagerPrefsStorer.put(START_WITH_TOKEN_KEY, bearerTokenStorer.get() == null ? "false" : "true");
                // The token comes from the client of the server that accepted the login, which may
                // be a fallback production region rather than the one first selected.
                bearerTokenStorer.put(nucleusClient.getAuthToken());
                break;
            }
        } while (true);
    }

    /**
     * Options are built with the last failure text, so the dialog can show why the previous try
     * failed, and are then filled from stored preferences.
     */
    public GeneiousCloudLoginOptions getLoginOptions(String lastLoginFailureTextOrNull) throws IOException {
        GeneiousCloudLoginOptions geneiousCloudLoginOptions = new GeneiousCloudLoginOptions(lastLoginFailureTextOrNull, true);
        geneiousCloudLoginOptions.restorePreferences(null, true);
        return geneiousCloudLoginOptions;
    }

    /**
     * Runs on the UI thread and blocks the caller until it has a result. It keeps reopening the
     * dialog after showing a validation error, and returns true only for OK with valid values; any
     * other response returns false.
     */
    protected boolean displayOptions(Options options, String title) {
        return (Boolean) ThreadUtilities.invokeNowOrWait(() -> {
            String okButton = "OK";
            String[] buttons = new String[]{okButton, "Cancel"};
            while(true) {
                Object buttonPressed = Dialogs.showDialog(new Dialogs.DialogOptions(buttons, title), options.getPanel());
                if (buttonPressed != okButton) {
                    return false;
                }
                String error = "Options not valid";
                // If areValuesGoodEnoughToContinue is false, verification is skipped and the
                // default message is shown; otherwise a non-null message from
                // verifyOptionsAreValid replaces it and is shown.
                if(options.areValuesGoodEnoughToContinue() && (error = options.verifyOptionsAreValid()) == null) {
                    return true;
                }

                Dialogs.showMessageDialog(error);
            }
        });
    }

    /**
     * @param cloudLoginOptions the options to depict the current server region.
     * @return null if logged in successfully, otherwise the failure reason.
     * @throws DocumentOperationException.Canceled if {@link Cancelable#isCanceled()} is true at any stage.
     */
    protected String tryLogInWithCredentials(GeneiousCloudLoginOptions cloudLoginOptions, Cancelable cancelable) throws DocumentOperationException.Canceled {
        String email = cloudLoginOptions.getEmailAndPassword().email;
        String password = cloudLoginOptions.getEmailAndPassword().password;
        Constants.ServerRegion selectedServerRegion = cloudLoginOptions.getSelectedServerRegion();
        LoginFailure maybeFailure;
        // With auto-connect, the selected region is tried first, then every other production
        // region, matched by name, in stream order. The first region that accepts the login
        // becomes the selected region and is saved.
        if (cloudLoginOptions.shouldAutoConnectOtherProductionServers()) {
            String apiServerAddress = cloudLoginOptions.getApiServerAddress();
            maybeFailure = performSingleLoginAttempt(email, password, apiServerAddress, selectedServerRegion.isProduction(), cancelable);
            if (maybeFailure != null) {
                List<Constants.ServerRegion> otherProductionServers = Constants.getProductionServers().filter(serverRegion -> !serverRegion.getName().equals(selectedServerRegion.getName())).collect(Collectors.toList());
                List<LoginFailure> otherFailures = new ArrayList<>();
                for (Constants.ServerRegion serverToTry : otherProductionServers) {
                    apiServerAddress = serverToTry.getApiUrl();
                    LoginFailure secondaryServerFailure = performSingleLoginAttempt(email, password, apiServerAddress, serverToTry.isProduction(), cancelable);
                    if (secondaryServerFailure != null) {
                        otherFailures.add(secondaryServerFailure);
                    } else {
                        LOGGER.info("Logging into the main server (" + selectedServerRegion.getName() + ") failed, but logging into secondary server (" + serverToTry + ") succeeded.");
                        maybeFailure = null;
                        cloudLoginOptions.setSelectedServerRegion(serverToTry);
                        cloudLoginOptions.savePreferences();
                        break;
                    }
                }
                if (maybeFailure != null) {
                    LOGGER.info("Logging into all production servers failed.");

                    // When every region fails, a wrong-password result from any region wins over a
                    // network or version failure from the first one. Example: the selected region
                    // times out, the next returns INCORRECT_CREDENTIALS, so "Incorrect email
                    // address or password" is returned.
                    if (!maybeFailure.reason.equals(LoginFailure.Reason.INCORRECT_CREDENTIALS)) {
                        //If any of the failures are due to incorrect credentials, use that as the error to show
                        Optional<LoginFailure> toReturn = otherFailures.stream().filter(failure -> failure.reason.equals(LoginFailure.Reason.INCORRECT_CREDENTIALS)).findAny();
                        if (toReturn.isPresent()) {
                            maybeFailure = toReturn.get();
                        }
                    }
                }
            }
        } else {
            String apiServerAddress = cloudLoginOptions.getApiServerAddress();
            boolean isAProductionRegion = cloudLoginOptions.getSelectedServerRegion().isProduction();
            maybeFailure = performSingleLoginAttempt(email, password, apiServerAddress, isAProductionRegion, cancelable);
        }

        // Details become a dialog here, while the short reason text is returned for the next login
        // dialog; INCORRECT_CREDENTIALS carries no details, so it only appears in the login
        // dialog.
        if (maybeFailure != null) {
            FailureDetails possibleFailureDetails = maybeFailure.failureDetails;
            if (possibleFailureDetails != null) {
                Dialogs.showMessageDialog(possibleFailureDetails.failureErrorText, possibleFailureDetails.failureTitle, null, Dialogs.DialogIcon.INFORMATION);
            }
            return maybeFailure.reason.humanReadableReason;
        } else {
            return null;
        }
    }

    /**
     * @return null if successfully logged in, otherwise the failure details.
     */
    protected LoginFailure performSingleLoginAttempt(String email, String password, String apiServerAddress, boolean isAProductionRegion, Cancelable cancelable) throws DocumentOperationException.Canceled {
        try {
            prepareServiceForLogin(apiServerAddress);
            this.extendedCurrentUserInfo = createExtendedCurrentUserInfo(nucleusClient.login(email, password));
            if(cancelable.isCanceled()) {
                logout();
                throw new DocumentOperationException.Canceled();
            }
        } catch (ApiException e) {

            if(cancelable.isCanceled()) {
                logout();
                throw new DocumentOperationException.Canceled();
            }
            // Order of checks: NotLoggedInException means the server refused the credentials,
            // ApiVersionException comes from the compatibility check, and any other ApiException
            // is mapped to a network or generic failure.
            if (e instanceof NotLoggedInException) {
                return new LoginFailure(LoginFailure.Reason.INCORRECT_CREDENTIALS);
            } else if (e instanceof ApiVersionException) {
                // The message names the client version from the jar manifest when one is present,
                // and otherwise refers to the current application version.
                String apiClientImplVersion = ApplicationInfo.class.getPackage().getImplementationVersion();
                Version currentApiClientVersion = null;
                if (apiClientImplVersion != null) {
                    currentApiClientVersion = new Version(apiClientImplVersion);
                }
                String reasonStart = "<html><b>Geneious Prime and the Geneious Biologics server you are trying to log in to have different versions.</b><br/><br/>" +
                                     "If you are specifying a custom server, please ensure it is compatible with ";
                String reasonVersion = currentApiClientVersion != null ? ("client version " + currentApiClientVersion.toString() + ".") : "your current version of Geneious Prime.";
                String reasonEnd = " Otherwise please <a href=\"http://support.geneious.com\">contact support</a> </html>";
                FailureDetails failureDetails = new FailureDetails("Server version incompatible", reasonStart + reasonVersion + reasonEnd);
                return new LoginFailure(LoginFailure.Reason.API_VERSION_INCOMPATIBLE, failureDetails);
            } else {
                FailureDetails maybeFailureDetails = extractPossibleServerFailureDetails(e, apiServerAddress, isAProductionRegion);
                return new LoginFailure(LoginFailure.Reason.LOGIN_REQUEST_FAILED,
                        maybeFailureDetails != null ? maybeFailureDetails : new FailureDetails("Login request failed", e.getMessage()));
            }
        } catch (ApiRuntimeException|ProcessingException e) {
            // Runtime errors that cannot be explained as a bad address or network problem are
            // rethrown rather than reported as a failed login.
            FailureDetails failureDetails = extractPossibleServerFailureDetails(e, apiServerAddress, isAProductionRegion);
            if(failureDetails == null) {
                throw e;
            }
            return new LoginFailure(LoginFailure.Reason.LOGIN_REQUEST_FAILED, failureDetails);
        }
        return null;
    }

    /**
     * @param originalException  (may be a wrapped exception) to attempt to extract details for.
     * @param apiServerAddress   the API server address to show details about if {@code originalException} is wrapping a {@link UnknownHostException} or {@link IllegalArgumentException}.
     * @param isAProductionRegion Whether the original api server address corresponds to one of the Geneious production regions.
     * @return details if they could be extracted, otherwise null.
     */
    @Nullable
    private static FailureDetails extractPossibleServerFailureDetails(Exception originalException, String apiServerAddress, boolean isAProductionRegion) {
        // Acts only when the exception is a ProcessingException, or its direct cause is a
        // ProcessingException or UnknownHostException. It then looks at the root cause:
        // IllegalArgumentException means a malformed address, a network exception means the server
        // is unreachable, and anything else returns null.
        FailureDetails toReturn = null;
        if ((originalException instanceof ProcessingException) || originalException.getCause() instanceof ProcessingException || originalException.getCause() instanceof UnknownHostException) {
            Throwable rootCause = Throwables.getRootCause(originalException);

            if (rootCause instanceof IllegalArgumentException) {
                toReturn = new FailureDetails("Invalid Server address",
                        "<html><b>It looks like the currently configured server URL (\"" + apiServerAddress + "\") is malformed.</b><br/>" +
                                "<br/>" +
                                "If you are specifying a custom address yourself, please confirm it is correct and includes the http(s) and if necessary, the port. " +
                                "Otherwise please " + "<a href=\"http://support.geneious.com\">contact support</a>" + ". </html>");
            } else if (CloudApiUtilities.isNetworkException(rootCause)) {
                // Builds the shared advice sentence and capitalizes its first letter only when it
                // starts a sentence: true gives "Please check...", false gives "please check...".
                Function<Boolean, String> noInternet = startOfSentence -> (startOfSentence ? "P" : "p") + "lease check your internet connection and then try to log in again, or " + "<a href=\"http://support.geneious.com\">contact support</a>" + " if the problem persists.";
                String reason;
                // For non-production addresses the message names the address, since a custom URL
                // may be wrong; for production regions it only reports a connection error.
                if(!isAProductionRegion) {
                    reason = "<html><b>It looks like there is no server at the URL specified (\"" + apiServerAddress + "\").</b><br/>" +
                            "<br/>" +
                            "If you are specifying a custom address yourself, please confirm it is correct. Otherwise " +
                            noInternet.apply(false) + " </html>";
                } else {
                    reason = "<html><b>There was an error connecting to the server.</b><br/><br/> " + noInternet.apply(true) + "</html>";
                }
                toReturn = new FailureDetails("Cannot Find Server", reason);
            }
        }
        return toReturn;
    }

    /**
     * Starts license handling for the new session: it builds a new license manager, retires the
     * previous heartbeater when needed, then starts a new heartbeater and the connection monitor.
     */
    private void onSuccessfulUserLogin(GeneiousCloudServiceStateManager.LoginState prevState) {
        if (userHasNeverLoggedInBefore()) {
            return;
        }
        CloudLicenseManager newCloudLicenseManager = new CloudLicenseManager(
                authenticatedApiManager, licenseManagerPrefsStorer, !TestGeneious.isRunningTest());

        if (heartbeater != null) {
            //Keep the restrict choice if we went from offline to logged in
            if (prevState == GeneiousCloudServiceStateManager.LoginState.OFFLINE && heartbeater.getCloudLicenseManager().userChoseToRestrict()) {
                newCloudLicenseManager.setUserChoseToRestrict(true);
            }
            // The old heartbeater is stopped before the field is replaced, so two heartbeaters do
            // not run at once when a certificate exists.
            if (CloudLicenseManager.getSaasCertificateDetails() != null) {
                heartbeater.stopAndDeactivateLocalAndRemoteLicenses(false);
            }
        }

        heartbeater = new Heartbeater(newCloudLicenseManager, applicationInfo);
        heartbeater.start();
        ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
        connectionMonitor.init(this);
    }

    public boolean isLoggedIn() {
        // Based only on the shared state. The assertion, checked only with assertions enabled,
        // ties LOGGED_IN to a held user session.
        boolean loggedIn = GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(GeneiousCloudServiceStateManager.getCurrentState());
        assert !loggedIn || extendedCurrentUserInfo != null;
        return loggedIn;
    }

    /**
     * Asks before logging out, with a remember-my-choice option. A null response is handled like
     * confirmation and logs out, Cancel throws Canceled so callers can abort, and any other
     * response does nothing.
     */
    public void askUserToTryAndLogOut() throws DocumentOperationException.Canceled {
        String logoutConfirm = LOG_OUT_CONFIRM_BUTTON;
        String cancel = "Cancel";
        String[] buttonTexts = new String[] {logoutConfirm, cancel};
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonTexts, LOG_OUT_CONFIRM_TITLE, null, Dialogs.DialogIcon.INFORMATION);
        Object response = Dialogs.showDialogWithRememberMyPreference(options,
                "<html><b>Logging out will restrict features.</b><br/><br/>Geneious Prime will become restricted until you log in again or activate a license.</html>",
                "LOG_OUT_CLOUD_PLUGIN", "Don't show this again");
        if (response == null || response == logoutConfirm) {
            logout();
        } else if (response.equals(cancel)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Deactivates licenses, then always clears the local session in finally: user info, stored
     * token, state LOGGED_OUT, a server logout whose failures are only logged, the connection
     * monitor, logout-scoped listeners and the offline flag.
     */
    public synchronized void logout() {
        if (userHasNeverLoggedInBefore()){
            return;
        }
        if(GeneiousCloudServiceStateManager.getCurrentState() == GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT) {
            LOGGER.warn("Logout called while already logged out.");
            return;
        }
        GeneiousCloudServiceStateManager.LoginState preState = GeneiousCloudServiceStateManager.getCurrentState();
        GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGING_OUT);
        try {
            // Remote deactivation goes through the heartbeater only when one exists and the
            // service was not offline; otherwise the license is only deleted locally.
            if (heartbeater != null && !preState.equals(GeneiousCloudServiceStateManager.LoginState.OFFLINE)) {
                heartbeater.stopAndDeactivateLocalAndRemoteLicenses(false);
            } else {
                CloudLicenseManager.deleteSaasLicenseLocally();
            }
        } finally {
            extendedCurrentUserInfo = null;
            bearerTokenStorer.remove();
            // The state is LOGGED_OUT before the server call, so a slow or failing server logout
            // does not leave the service in LOGGING_OUT.
            GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
            try {
                nucleusClient.logout();
            } catch (ApiException e) {
                LOGGER.warn("API exception while logging out. Auth token will remain valid on server but has been deleted locally.", e);
            } catch (ProcessingException pe) {
                LOGGER.warn("Tried logging out while offline. Auth token will remain valid on server but has been deleted locally.", pe);
            }


            ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
            connectionMonitor.destroy();

            GeneiousCloudServiceStateManager.removeListenersClearedOnLogout();
            startedInOfflineMode = false;
        }
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        if (userHasNeverLoggedInBefore()){
            return;
        }

        Future<?> onShutdownFuture;

        // Reads as: not started offline, and either logged in without a stored token, or
        // remember-me unchecked. Example: logged in with a stored token but remember-me unchecked
        // gives true and logs out. Started offline always gives false.
        boolean shouldLogOut = !startedInOfflineMode && (isLoggedIn() && !isRememberingBearerToken() || !UrlUtils.userCheckRememberMe());
        if (shouldLogOut) {
            onShutdownFuture = Executors.newSingleThreadExecutor().submit(this::logout);
        } else {
            // When staying logged in, only the heartbeater is stopped, with true passed instead of
            // the false used elsewhere.
            onShutdownFuture = Executors.newSingleThreadExecutor().submit(() -> {
                if (heartbeater != null) {
                    heartbeater.stopAndDeactivateLocalAndRemoteLicenses(true);
                }
            });
        }

        // Shutdown waits at most 3 seconds; a timeout or any task failure is logged, and the state
        // is still reset and listeners cleared in finally.
        long timePerTask = 3;
        try {
            onShutdownFuture.get(timePerTask, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("Failed to perform shutdown tasks", e);
        } finally {
            GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
            // Remove all listeners for shutdown.
            GeneiousCloudServiceStateManager.clearAllListenersForShutdown();
        }
    }

    /**
     * True whenever a non-null first-time listener was passed to the constructor, whatever has
     * happened since.
     */
    private boolean userHasNeverLoggedInBefore() {
        return firstTimeListener != null;
    }

    @Override
    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() {
        return "Cloud Connector";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    public ApplicationInfo getApplicationInfo(){
        return applicationInfo;
    }

    @Override
    public boolean showInServiceTree() {
        return false;
    }

    /**
     * Throws ServiceDisconnectedException instead of returning null when no session is held, such
     * as before login or after logout.
     */
    public CurrentUserInfo getCurrentUserInfo() throws ServiceDisconnectedException {
        return Optional.ofNullable(extendedCurrentUserInfo).map(ExtendedCurrentUserInfo::getCurrentUserInfo)
                .orElseThrow(() -> new ServiceDisconnectedException("User was logged out"));
    }

    public OrganizationMetadata getOrganizationMetadata() throws ServiceDisconnectedException {
        return Optional.ofNullable(extendedCurrentUserInfo).map(ExtendedCurrentUserInfo::getOrganizationMetadata)
                .orElseThrow(() -> new ServiceDisconnectedException("User was logged out"));
    }

    /**
     * Pairs the user info with organization metadata built from the same object; it may throw
     * ApiException, which performSingleLoginAttempt and tryLogUserInAutomatically handle.
     */
    private ExtendedCurrentUserInfo createExtendedCurrentUserInfo(CurrentUserInfo currentUserInfo) throws ApiException {
        return new ExtendedCurrentUserInfo(currentUserInfo, new OrganizationMetadata(currentUserInfo));
    }

    public AuthenticatedApiManager getAuthenticatedApiManager() {
        return authenticatedApiManager;
    }

    /**
     * Extends ApiException so a version mismatch travels through the same catch blocks as other
     * API errors and is then told apart by instanceof in performSingleLoginAttempt.
     */
    public static class ApiVersionException extends ApiException {
        public ApiVersionException(String message) {
            super(message);
        }
    }

    /**
     * Title and HTML body for an information dialog describing a login or connection failure.
     */
    public static class FailureDetails{
        public final String failureTitle;
        public final String failureErrorText;

        public FailureDetails(String failureTitle, String failureErrorText) {
            this.failureTitle = failureTitle;
            this.failureErrorText = failureErrorText;
        }
    }

    /**
     * Result of one failed login attempt; details are present when a dialog should be shown, and
     * reason always supplies the short text returned to the login dialog.
     */
    public static class LoginFailure {
        public final Reason reason;
        @Nullable public final FailureDetails failureDetails;

        public LoginFailure(Reason reason) {
            this(reason, null);
        }

        public LoginFailure(Reason reason, @Nullable FailureDetails failureDetails) {
            this.reason = reason;
            this.failureDetails = failureDetails;
        }

        public enum Reason {
            INCORRECT_CREDENTIALS(INCORRECT_EMAIL_ADDRESS_OR_PASSWORD),
            LOGIN_REQUEST_FAILED("Login request failed"),
            API_VERSION_INCOMPATIBLE("Server version incompatible");

            /**
             * Short text passed back through tryLogInWithCredentials and shown on the next login
             * dialog as the previous failure.
             */
            public final String humanReadableReason;
            Reason(String humanReadableReason) {
                this.humanReadableReason = humanReadableReason;
            }
        }
    }
}
