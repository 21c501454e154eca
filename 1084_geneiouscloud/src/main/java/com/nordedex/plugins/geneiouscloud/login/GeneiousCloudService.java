/*
 * Manages a cloud account session: it builds a REST client for the chosen server, checks that the
 * server still accepts this client's version, and then logs the user in, either from a remembered
 * bearer token or through a credentials dialog that can retry the other production regions. The
 * synchronized tryLogIn and logout share and change one AtomicReference of LoginState, the current
 * user info, the client and its API manager. After a successful login it stores or blanks the
 * token, starts a license Heartbeater and notifies listeners, and logout and shutdown undo those
 * steps. Failed attempts become LoginFailure values that carry a short reason and optional dialog
 * text.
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
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ApiRuntimeException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.client.error.NotLoggedInException;
import com.nordedex.nucleus.rest.model.ApplicationInfo;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.plugins.geneiouscloud.ApiErrorHandler;
import com.nordedex.plugins.geneiouscloud.Version;
import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;
import com.nordedex.plugins.geneiouscloud.activate.Heartbeater;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseUpdateManager;
import com.nordedex.plugins.geneiouscloud.logging.LogbackUtils;
import com.nordedex.plugins.geneiouscloud.preferences.JavaPreferencesStorer;
import com.nordedex.plugins.geneiouscloud.preferences.SingleValueStorer;
import com.nordedex.plugins.geneiouscloud.preferences.Storer;
import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.ProcessingException;

import jebl.util.Cancelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main service that provides access to the Geneious Cloud.  Responsible for returning information about the
 * currently logged in user and providing access to the Cloud API.
 */
public class GeneiousCloudService extends GeneiousService {
    /**
     * Identifier returned by getUniqueID so the host can find this service.
     */
    public static final String UNIQUE_ID = "GeneiousCloudService";
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudService.class);
    static final String LOG_IN_TO_GENEIOUS_TEXT = "Log In to Geneious Account...";
    static final String LOGOUT_TEXT_PREFIX = "Log Out ";
    public static final String LOG_IN_TO_GENEIOUS_TITLE = "Log In to Geneious Account";
    public static final String INCORRECT_EMAIL_ADDRESS_OR_PASSWORD = "Incorrect email address or password";
    public static final String UNABLE_TO_AUTOMATICALLY_LOG_YOU_IN_MESSAGE = "Geneious was unable to automatically log you in to your Geneious account.";
    public static final String LOG_OUT_CONFIRM_BUTTON = "Log Out";
    public static final String LOG_OUT_CONFIRM_TITLE = "Log Out?";
    /**
     * Name under which the file appender is attached to the root logger, so a later initialization
     * can find the earlier appender and replace it.
     */
    private static final String CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY = "CloudPluginDataDirApp";

    /**
     * Notified the first time a user logs in
     */
    private LoginLogoutListener firstTimeListener;

    /**
     * Guarded by synchronizing on the list itself in every add, remove, fire and cleanup method.
     */
    private final List<LoginLogoutListener> listeners;

    private File pluginUserDirectory;
    protected NucleusClient nucleusClient;
    /**
     * Holds the bearer token as a preference: a real token means remember-me, an empty string
     * means the user logged in without remember-me, and a removed value means no session to
     * restore.
     */
    protected SingleValueStorer bearerTokenStorer;
    protected Storer licenseManagerPrefsStorer;
    protected Heartbeater heartbeater;
    private AuthenticatedApiManager authenticatedApiManager;
    private CurrentUserInfo currentUserInfo;
    /**
     * Moves NOT_LOGGED_IN to LOGGING_IN to LOGGED_IN or back to NOT_LOGGED_IN in tryLogIn, and
     * LOGGED_IN to LOGGING_OUT to NOT_LOGGED_IN in logout.
     */
    private AtomicReference<LoginState> loginState;
    /**
     * Filled by prepareServiceForLogin on each client rebuild and handed to the Heartbeater after
     * login.
     */
    private ApplicationInfo applicationInfo;
    /**
     * Starts true and is overwritten with UrlUtils.isProduction() after every successful login, so
     * on a non-production server it becomes false.
     */
    private static boolean disableDbSpikes = true;

    /**
     * Does no network work. The directory may be null, in which case initializeLogging adds no
     * file appender.
     */
    public GeneiousCloudService(File pluginUserDirectory, LoginLogoutListener firstTimeListener) {
        this.pluginUserDirectory = pluginUserDirectory;
        this.firstTimeListener = firstTimeListener;
        bearerTokenStorer = new SingleValueStorer("bearerToken", new JavaPreferencesStorer());
        listeners = new ArrayList<>();
        loginState = new AtomicReference<>(LoginState.NOT_LOGGED_IN);
        // License manager preferences live in their own child node so they stay apart from the
        // token key.
        licenseManagerPrefsStorer = new JavaPreferencesStorer().getChild("CloudLicensesManagerPrefs");
    }

    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        // Logging is set up first so that messages from the login below already reach the plugin's
        // log file.
        initializeLogging();

        // Without a first-time listener, log in straight away.
        if(firstTimeListener == null) {
            // Blocks the initializing thread until the automatic or manual login finishes or is
            // cancelled.
            tryLogIn();
        }
    }

    /**
     * Adds an appender that logs into a rolling file in the plugin data directory.
     */
    private void initializeLogging() {
        // The directory is used only if it is non-null and either already exists or mkdirs can
        // create it, parents included; otherwise logging setup is skipped entirely.
        File userDirOrNull = pluginUserDirectory != null && (pluginUserDirectory.exists() || pluginUserDirectory.mkdirs()) ? pluginUserDirectory : null;
        if(userDirOrNull != null) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
            @SuppressWarnings("unchecked")
            Appender<ILoggingEvent> existingAppender = rootLogger.getAppender(CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY);
            // Repeated initialization would otherwise leave two appenders writing the same events
            // to the same rolling files.
            if(existingAppender != null) {
                existingAppender.stop();
                rootLogger.detachAppender(existingAppender);
            }

            RollingFileAppender<ILoggingEvent> newDataDirAppender;
            try {
                newDataDirAppender = LogbackUtils.createAppender(loggerContext, pluginUserDirectory, CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY);
            } catch (IOException e) {
                // A failure to create the appender is rethrown unchecked, so initialize itself
                // fails rather than running without the file log.
                throw new RuntimeException(e);
            }
            rootLogger.addAppender(newDataDirAppender);
            // Collects every ERROR-level Logback status held by the context, which can include
            // errors from configuration done before this appender was added.
            List<Status> errors = loggerContext.getStatusManager().getCopyOfStatusList().stream().filter(s -> s.getLevel() == Status.ERROR).collect(Collectors.toList());
            if(errors.size() > 0) {
                System.err.println("Logging misconfiguration: " + errors);
                loggerContext.getStatusManager().clear();  // Don't notify again in the future
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean checkApiClientCompatible(ApplicationInfo applicationInfo) {
        Version minApiClientVersion = null;
        Version currentApiClientVersion = null;
        try {
            minApiClientVersion = new Version(applicationInfo.getMinSupportedRestClientVersion());
        }
        catch(IllegalArgumentException e) {
            LOGGER.error("Minimum supported API client version reported by server is not valid.", e);
        }
        // Read from the manifest of the JAR that holds the REST model classes, so it is null when
        // those classes are not loaded from a packaged JAR with that attribute.
        String apiClientImplVersion = ApplicationInfo.class.getPackage().getImplementationVersion();
        if(apiClientImplVersion != null) {
            try {
                currentApiClientVersion = new Version(apiClientImplVersion);
            }
            catch(IllegalArgumentException e) {
                LOGGER.error("API client version from manifest is not valid", e);
            }
        }
        else {
            LOGGER.warn("API client version was not available.  May be running from source or an incorrectly packaged JAR.");
        }
        if(minApiClientVersion != null && currentApiClientVersion != null) {
                if (currentApiClientVersion.compareTo(minApiClientVersion) < 0) {
                    LOGGER.warn("Plugin API client version '{}' does not meet server's minimum required version of '{}'",
                            currentApiClientVersion, minApiClientVersion);
                    // The blocking dialog appears only if the user has logged in to the cloud
                    // before or the service status is AVAILABLE; otherwise the incompatibility is
                    // reported only in the log and through the false result.
                    if(PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud() || getStatus(true).equals(ServiceStatus.AVAILABLE)) {
                        String belowMinApiVersionMessage = String.format(
                                "<html><b>%s is out of date.</b><br><br>Cannot log into your Geneious account because your" +
                                " version of the %s is no longer compatible with the server." +
                                "<br><br>You will need to update when prompted, or update later by selecting <i>Tools -> Plugins" +
                                "</i> from the menu and clicking <i>Check for plugin updates now</i>.</html>", getName(), getName());

                        // Runs the dialog on the UI thread and waits until the user closes it
                        // before returning false.
                        ThreadUtilities.invokeNowOrWait(() -> Dialogs.showMessageDialog(belowMinApiVersionMessage, "Incompatible Plugin Version"));
                    }

                    return false;
                }

        } else {
            LOGGER.warn("Unable to compare current API client version with minimum supported version.  " +
                    "Unpredictable behaviour may occur if plugin is not compatible with the server.");
        }
        return true;
    }

    private void createNucleusClientAndApiManager(@Nullable String newServerAddress) throws URISyntaxException {
        // A null address makes createNucleusClientConfig fall back to the saved server address.
        NucleusClient newClient = new NucleusClient(createNucleusClientConfig(newServerAddress));
        // Install the new client without any authentication token.
        newClient.setAuthToken(null);
        // Replaces the service-wide client, so any token set on the previous client is no longer
        // used.
        reinitializeApis(newClient);
    }

    /**
     * Installs a configured NucleusClient, constructing/reconstruction all of the APIs that wrap it.
     */
    private void reinitializeApis(NucleusClient newClient) {
        nucleusClient = newClient;
        // Makes the new client the process-wide default, so code that uses the default client
        // talks to the same server.
        NucleusClient.setDefaultClient(nucleusClient);
        // A fresh manager is built for every new client; the previous manager keeps referring to
        // the old client.
        authenticatedApiManager = new AuthenticatedApiManager(this, newClient);
    }

    private static NucleusClientConfig createNucleusClientConfig(@Nullable String newServerAddress) {
        // For example, a null argument in tryLogIn uses the saved address, while a manual login
        // passes the address chosen in the dialog.
        String serverAddress = newServerAddress == null ? UrlUtils.getSavedApiServerAddress() : newServerAddress;
        return new NucleusClientConfig(serverAddress)
                .connectTimeout(10 * 1000) //10 seconds
                .readTimeout(10 * 1000) //10 seconds
                .logging(NucleusClientConfig.LoggingType.OFF);
    }

    private boolean isRememberingBearerToken() {
        // Null and empty both count as not remembering; onSuccessfulUserLogin writes the empty
        // string when remember-me is off.
        return bearerTokenStorer.get() != null && !"".equals(bearerTokenStorer.get());
    }

    /** Prepare the services for login (sets up the underlying NucleusClient).
     * This must be invoked before guaranteeing that the Application Service or Nucleus Core APIs will operate correctly.  Will fail
     * if the plugin is not compatible with the server (by throwing ApiVersionException).
     */
    private void prepareServiceForLogin(@Nullable String serverAddress) throws ApiException {
        try {
            createNucleusClientAndApiManager(serverAddress);
            applicationInfo = authenticatedApiManager.getApplicationInfo();
        } catch (ApiException e) {
            LOGGER.warn("Failed to retrieve application info while preparing Geneious Cloud Service for login. " + e.getMessage());
            throw e;
        } catch (URISyntaxException e) {
            LOGGER.warn("Failed to retrieve application info while preparing Geneious Cloud Service for login. " + e.getMessage());
            // Wrapped so that callers only handle ApiException for a malformed server address.
            throw new ApiException(e);
        }

        if (!checkApiClientCompatible(applicationInfo)) {
            String msg = "Plugin API version is not compatible with server API version.";
            LOGGER.error(msg);
            throw new ApiVersionException(msg);
        }
    }

    /**
     * This may block for a long period of time, so don't call this in the main thread.
     * @return Whether a current user is logged in either already, or after logging in.
     */
    public synchronized boolean tryLogIn() {
        // Already logged in: returns at once without touching the state or showing any dialog.
        if (isLoggedIn()) {
            return true;
        }

        // The swap is atomic; finding LOGGING_IN already set means a login is still under way,
        // which is treated as a programming error.
        LoginState previousState = this.loginState.getAndSet(LoginState.LOGGING_IN);
        if (previousState.equals(LoginState.LOGGING_IN)) {
            throw new IllegalStateException("tryLogIn called while we were already in the process of logging in!");
        }

        try {
            // Uses the saved server address; an unreachable or incompatible server does not stop
            // the flow, it only forces the manual dialog below.
            prepareServiceForLogin(null);
        } catch (ApiException | ProcessingException e) {
            // If server failed to respond or is not compatible remove our bearer token so we don't try to use it
            LOGGER.warn("Received this exception while trying to prepare cloud plugin for login: " + e);
            // With the token removed, tryLogUserInAutomatically returns null at once and the user
            // is asked for credentials instead.
            bearerTokenStorer.remove();
        }

        // A null result means no usable token, so the manual dialog loop runs next.
        CurrentUserInfo autoLogInResult  = tryLogUserInAutomatically();
        boolean rememberMe;
        if(autoLogInResult != null) {
            currentUserInfo = autoLogInResult;
            // A remembered token implies remember-me, so onSuccessfulUserLogin stores the same
            // token again.
            rememberMe = true;
        } else {
            rememberMe = tryLogUserInManually();
        }
        // After a manual login, currentUserInfo has been set by performSingleLoginAttempt, not by
        // the boolean returned from tryLogUserInManually.
        if(currentUserInfo != null) {
            onSuccessfulUserLogin(rememberMe);
            loginState.set(LoginState.LOGGED_IN);

            // Runs only after a successful login, so the flag reflects the server that was
            // actually reached.
            setDisableDatabaseSpikeIfUsingProduction();
            return true;
        }
        else {
            loginState.set(LoginState.NOT_LOGGED_IN);
            return false;
        }
    }

    public static boolean isDisableDbSpikes() {
        return disableDbSpikes;
    }

    public static void setDisableDatabaseSpikeIfUsingProduction() {
        // True when UrlUtils reports a production server, false otherwise.
        disableDbSpikes = UrlUtils.isProduction();
    }

    /**
     * Returns the user info when the remembered token is still accepted, otherwise null, clearing
     * the token on authentication or transport failures.
     */
    private CurrentUserInfo tryLogUserInAutomatically() {
        if(!isRememberingBearerToken()) {
            return null;
        }

        String storedBearerTokenOrNull = bearerTokenStorer.get();
        // The stored token is installed on the client before any call, so the request below is
        // authenticated with it.
        nucleusClient.setAuthToken(storedBearerTokenOrNull);

        try {
            // The second argument is passed as false and only the result field is used here.
            AuthenticatedApiManager.ResultAndHadToLogIn<CurrentUserInfo> result = authenticatedApiManager.callAndRememberIfWeLoggedIn(()->authenticatedApiManager.getNucleusCoreApi().getCurrentUserInfo(), false);
            return result.result;
        } catch (NotLoggedInException |  ForbiddenException | ApiRuntimeException | ProcessingException | DocumentOperationException.Canceled e) {
            bearerTokenStorer.remove();
            nucleusClient.setAuthToken(null);
            return null;
        } catch (ApiException e) {
            // For any other API error the token is kept, the error dialog is queued on the UI
            // thread without blocking, and the manual login still follows.
            ThreadUtilities.invokeNowOrLater(() -> ApiErrorHandler.showDialog(e, UNABLE_TO_AUTOMATICALLY_LOG_YOU_IN_MESSAGE));
            return null;
        }
    }

    /**
     * Each pass shows the login dialog with the previous failure text and repeats until an attempt
     * succeeds; cancelling either dialog or the progress frame returns false.
     */
    private boolean tryLogUserInManually() {
        boolean rememberMe;
        GeneiousCloudLoginOptions options;
        String lastLoginFailureTextOrNull = null;

        do {
            try {
                options = getLoginOptions(lastLoginFailureTextOrNull);
            } catch (IOException e) {
                // Failing to restore the saved login options shows the connection error dialog and
                // abandons the manual login.
                CloudLicenseManager.showPersonalLicenseConnectionErrorDialog(true);
                return false;
            }

            if (!displayOptions(options, LOG_IN_TO_GENEIOUS_TITLE)) {
                return false;
            }
            // Read before the attempt, so the value from the final, successful pass is the one
            // returned.
            rememberMe = options.isRememberMe();
            // The progress frame doubles as the Cancelable checked by performSingleLoginAttempt,
            // and the finally block always closes it.
            ProgressFrame progressFrame = new ProgressFrame("Logging In", "message");
            progressFrame.setIndeterminateProgress();
            progressFrame.setMessage("Logging in to Geneious...");
            try {
                lastLoginFailureTextOrNull = tryLogInWithCredentials(options, progressFrame);
            } catch (DocumentOperationException.Canceled canceled) {
                return false;
            } finally {
                progressFrame.setComplete();
            }
        } while(lastLoginFailureTextOrNull != null);

        // Preferences are saved only after a successful login, so rejected credentials are not
        // persisted by this call.
        options.savePreferences();
        return rememberMe;
    }

    /**
     * A new options object is built on every pass, carrying the last failure text (null on the
     * first pass) and the previously saved preferences.
     */
    GeneiousCloudLoginOptions getLoginOptions(String lastLoginFailureTextOrNull) throws IOException {
        GeneiousCloudLoginOptions geneiousCloudLoginOptions = new GeneiousCloudLoginOptions(lastLoginFailureTextOrNull , true);
        geneiousCloudLoginOptions.restorePreferences(null, true);
        return geneiousCloudLoginOptions;
    }

    protected boolean displayOptions(Options options, String title) {
        // Runs on the UI thread and blocks the caller until the user cancels or enters options
        // that pass both checks.
        return (Boolean) ThreadUtilities.invokeNowOrWait(() -> {
            String okButton = "OK";
            String[] buttons = new String[]{okButton, "Cancel"};
            while(true) {
                Object buttonPressed = Dialogs.showDialog(new Dialogs.DialogOptions(buttons, title), options.getPanel());
                // Any response other than the OK button object ends the dialog loop with false.
                if(buttonPressed != okButton) {
                    return false;
                }
                // Used when areValuesGoodEnoughToContinue fails; when that passes but
                // verifyOptionsAreValid returns text, that text replaces it as the message shown
                // before the dialog reopens.
                String error = "Options not valid";
                if (options.areValuesGoodEnoughToContinue() && (error = options.verifyOptionsAreValid()) == null) {
                    return true;
                }

                Dialogs.showMessageDialog(error);
            }
        });
    }

    /**
     * @return null if login succeeded, else a human-readable String explaining the failure reason.
     * Throws DocumentOperationException.Canceled if the Cancelable was cancelled.
     */
    @SuppressWarnings("WeakerAccess")
    protected String tryLogInWithCredentials(GeneiousCloudLoginOptions cloudLoginOptions, Cancelable cancelable) throws DocumentOperationException.Canceled {
        String email = cloudLoginOptions.getEmailAndPassword().email;
        String password = cloudLoginOptions.getEmailAndPassword().password;

        Constants.ServerRegion selectedServerRegion = cloudLoginOptions.getSelectedServerRegion();

        LoginFailure maybeFailure;
        // It is possible that we will want to auto-connect to another server, but only if we know we're using one of
        // the production urls.
        if (cloudLoginOptions.shouldAutoConnectOtherProductionServers()) {
            String apiServerAddress = cloudLoginOptions.getApiServerAddress();
            // The first attempt always targets the address chosen in the dialog.
            maybeFailure = performSingleLoginAttempt(email, password, apiServerAddress, selectedServerRegion.isProduction(), cancelable);

            if (maybeFailure != null) {
                // If we failed to log in, and we are currently on a production server, then we try the other production
                // servers.
                List<Constants.ServerRegion> otherProductionServers = Constants.getProductionServers()
                        .filter(serverRegion -> !serverRegion.getName().equals(selectedServerRegion.getName()))
                        .collect(Collectors.toList());

                List<LoginFailure> otherFailures = new ArrayList<>();
                // Here we try the other servers until one holds our credentials.
                for (Constants.ServerRegion serverToTry : otherProductionServers) {
                    // Each retry uses that region's own API URL and rebuilds the client for it.
                    apiServerAddress = serverToTry.getApiUrl();
                    LoginFailure secondaryServerFailure = performSingleLoginAttempt(email, password, apiServerAddress, serverToTry.isProduction(), cancelable);
                    if (secondaryServerFailure != null) {
                        otherFailures.add(secondaryServerFailure);
                    } else {
                        LOGGER.info("Logging into the main server (" + selectedServerRegion.getName() + ") failed," +
                                " but logging into secondary server " + "(" + serverToTry + ") succeeded.");
                        // Here we succeeded in logging in. We set the login failure to null, and update the user's
                        // preferences
                        maybeFailure = null;
                        // The region that worked is saved, so the next login goes straight to it.
                        cloudLoginOptions.setSelectedServerRegion(serverToTry);
                        cloudLoginOptions.savePreferences();
                        break;
                    }
                }

                // If we have failed to login to every server, then we report the failure from the main server.
                if (maybeFailure != null) {
                    LOGGER.info("Logging into all production servers failed.");
                    // If we are failing because of incorrect credentials, we want to print that error out if it has
                    // occurred on at least one production server.
                    if (!maybeFailure.reason.equals(LoginFailure.Reason.INCORRECT_CREDENTIALS)) {
                        Optional<LoginFailure> toReturn = otherFailures.stream()
                                .filter(failure -> failure.reason.equals(LoginFailure.Reason.INCORRECT_CREDENTIALS))
                                .findAny();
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

        if(maybeFailure != null) {
            FailureDetails possibleFailureDetails  = maybeFailure.failureDetails;
            if (possibleFailureDetails != null) {
                // Details are shown as an information dialog, while the short reason is returned
                // so the next login dialog can display it.
                Dialogs.showMessageDialog(possibleFailureDetails.failureErrorText, possibleFailureDetails.failureTitle, null, Dialogs.DialogIcon.INFORMATION);
            }
            // Returning non-null makes tryLogUserInManually show the login dialog again.
            return maybeFailure.reason.humanReadableReason;
        }

        return null;
    }

    /**
     * Returns null on success after setting currentUserInfo, or a LoginFailure; each call rebuilds
     * the client for apiServerAddress, so after failed retries the client points at the last
     * server tried.
     */
    protected LoginFailure performSingleLoginAttempt(String email, String password, String apiServerAddress, boolean isAProductionRegion, Cancelable cancelable) throws DocumentOperationException.Canceled {
        try {
            prepareServiceForLogin(apiServerAddress);

            currentUserInfo = nucleusClient.login(email, password);

            // Cancellation is checked only after the login call returns; a login that completed
            // meanwhile is undone, and logout proceeds because the state is LOGGING_IN rather than
            // NOT_LOGGED_IN.
            if (cancelable.isCanceled()) {
                logout();
                throw new DocumentOperationException.Canceled();
            }
        } catch (ApiException e) {
            if (cancelable.isCanceled()) {
                logout();
                throw new DocumentOperationException.Canceled();
            }

            // The server rejected the credentials.
            if (e instanceof NotLoggedInException) {
                return new LoginFailure(LoginFailure.Reason.INCORRECT_CREDENTIALS);
            }

            // Thrown by prepareServiceForLogin when the server's minimum client version is above
            // this one.
            if (e instanceof ApiVersionException) {
                final String apiClientImplVersion = ApplicationInfo.class.getPackage().getImplementationVersion();
                Version currentApiClientVersion = null;
                if (apiClientImplVersion != null) {
                    currentApiClientVersion = new Version(apiClientImplVersion);
                }
                String reason1 = "<html><b>Geneious and the server you are trying to log in to have different versions.</b>" +
                        "<br/><br/>If you are specifying a custom server, please ensure it is compatible with ";
                String reason2 = (currentApiClientVersion != null ? ("client version " + currentApiClientVersion.toString() + ".") : "your current version of Geneious.");
                String reason3 = " Otherwise please <a href=\"http://support.example\">contact support</a> </html>";
                FailureDetails failureDetails = new FailureDetails("Server version incompatible", reason1 + reason2 + reason3);
                return new LoginFailure(LoginFailure.Reason.API_VERSION_INCOMPATIBLE, failureDetails);
            }

            // Transport problems get specific advice; any other API error falls back to a generic
            // title with the exception's message.
            FailureDetails maybeFailureDetails = extractPossibleServerFailureDetails(e, apiServerAddress, isAProductionRegion);
            return new LoginFailure(LoginFailure.Reason.LOGIN_REQUEST_FAILED, maybeFailureDetails != null ? maybeFailureDetails : new FailureDetails("Login request failed", e.getMessage()));
        } catch (ApiRuntimeException | ProcessingException e) {
            // A runtime or transport error becomes a failure only when its cause is recognised;
            // otherwise it propagates out of the login attempt.
            final FailureDetails failureDetails = extractPossibleServerFailureDetails(e, apiServerAddress, isAProductionRegion);
            if (failureDetails == null) {
                throw e;
            }
            return new LoginFailure(LoginFailure.Reason.LOGIN_REQUEST_FAILED, failureDetails);
        }

        return null;
    }

    @Nullable
    private static FailureDetails extractPossibleServerFailureDetails(Exception originalException, String apiServerAddress, boolean isAProductionRegion) {
        if (!((originalException instanceof ProcessingException) || originalException.getCause() instanceof ProcessingException)) {
            return null;
        }

        if (Throwables.getRootCause(originalException) instanceof IllegalArgumentException) {
            return new FailureDetails("Invalid Server address", "<html><b>It looks like the currently configured server URL (\"" + apiServerAddress + "\") is malformed.</b><br/>" +
                    "<br/>If you are specifying a custom address yourself, please confirm it is correct and includes the http(s) and if necessary, the port. " +
                    "Otherwise please " + "<a href=\"http://support.example\">contact support</a>" + ". </html>");
        }

        if (Throwables.getRootCause(originalException) instanceof ConnectException) {
            return new FailureDetails("Invalid Server details", "<html><b>It looks like there is no server available at the URL (\"" + apiServerAddress + "\").</b><br/>" +
                    "<br/>There is either no server running at that URL or the wrong port has been specified. " +
                    "If you have entered a custom address, please confirm it is correct and that the correct port has been specified. " +
                    "Otherwise please " + "<a href=\"http://support.example\">contact support</a>" + ". </html>");
        }


        if (Throwables.getRootCause(originalException) instanceof UnknownHostException) {
            // Builds the shared closing sentence, with the first letter capitalised when it starts
            // a sentence and lower case when it follows another word.
            Function<Boolean, String> noInternet = (
                    startOfSentence -> (startOfSentence ? "P" : "p") + "lease check your internet connection and then try to log in again, or " +
                    "<a href=\"http://support.example\">contact support</a>" +
                    " if the problem persists."
            );

            String reason;
            // For a custom or non-production address the address itself is quoted, since it may be
            // mistyped; for production servers only a connection problem is suggested.
            if (!isAProductionRegion) {
                reason = "<html><b>It looks like there is no server at the URL specified (\"" + apiServerAddress + "\").</b>" +
                        "<br/><br/>If you are specifying a custom address yourself, please confirm it is correct. " +
                        "Otherwise " + noInternet.apply(false) + " </html>";
            } else { // This is a production server.
                reason = "<html><b>There was an error connecting to the server.</b>" +
                        "<br/><br/> " + noInternet.apply(true) + "</html>";
            }
            return new FailureDetails("Cannot find server",reason);
        }

        return null;
    }

    /**
     * Stores the real token only when remember-me is on; the empty string lets
     * isRememberingBearerToken report false while a session is active.
     */
    private void onSuccessfulUserLogin(boolean rememberMe) {
        if(rememberMe) {
            bearerTokenStorer.put(nucleusClient.getAuthToken());
        } else {
            bearerTokenStorer.put("");
        }

        // A new license manager is created for each login so it uses the current API manager.
        CloudLicenseManager cloudLicenseManager = new CloudLicenseManager(authenticatedApiManager, licenseManagerPrefsStorer);
        // Stop the previous heartbeater when a SaaS certificate is configured.
        if (heartbeater != null && CloudLicenseManager.getSaasCertificateDetails() != null) {
            heartbeater.stopAndDeactivateLocalAndRemoteLicenses(false);
        }
        // A heartbeater is started after the token is stored and before listeners hear of the
        // login.
        heartbeater = new Heartbeater(cloudLicenseManager, applicationInfo);
        heartbeater.start();
        fireLoginListeners();
    }

    public boolean isLoggedIn() {
        // LOGGING_IN and LOGGING_OUT both count as not logged in; the asserts, when enabled, check
        // that the user info agrees with the settled states.
        boolean loggedIn = loginState.get().equals(LoginState.LOGGED_IN);
        if (loginState.get().equals(LoginState.LOGGED_IN)) {
            assert currentUserInfo != null;
        }
        else if (loginState.get().equals(LoginState.NOT_LOGGED_IN)) {
            assert currentUserInfo == null;
        }

        return loggedIn;
    }

    /**
     * Returns always after asking user for confirmation
     */
    @SuppressWarnings("WeakerAccess")
    public void askUserToTryAndLogOut() throws DocumentOperationException.Canceled, ApiException {
        String logoutConfirm = "Log Out";
        String cancel = "Cancel";
        String[] buttonTexts = new String[]{logoutConfirm, cancel};
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonTexts, "Log Out?", null, Dialogs.DialogIcon.INFORMATION);
        Object response = Dialogs.showDialog(options, "<html><b>Logging out will restrict features.</b>" +
                "<br/><br/>Geneious will become restricted until you log in again or activate a license.</html>");
        if(response == null || response == logoutConfirm) {
            logout();
        }
        else if(response.equals(cancel)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Logs out, simple as that.
     */
    public synchronized void logout() {
        if(loginState.get() == GeneiousCloudService.LoginState.NOT_LOGGED_IN) {
            LOGGER.warn("Logout called while already logged out.");
            return;
        }
        // Marks the teardown so isLoggedIn reports false while it runs.
        loginState.set(LoginState.LOGGING_OUT);
        try {
            if (heartbeater != null) {
                heartbeater.stopAndDeactivateLocalAndRemoteLicenses(false);
            }
        } finally {
            currentUserInfo = null;
            CloudDatabaseUpdateManager.stopUpdatingAndDestroyInstance();
            bearerTokenStorer.remove();
            // Logout listeners run before the client's logout call.
            fireLogoutListeners();
            try {
                // A failed server-side logout is only logged, since local state has already been
                // cleared.
                nucleusClient.logout();
            } catch (ApiException e) {
                LOGGER.warn("API exception while logging out", e);
            }
            // Listeners that ask to be cleared are removed only after they have received onLogout.
            cleanupListeners();
        }

        loginState.set(LoginState.NOT_LOGGED_IN);
    }


    /**
     * Try to log out and remove saved token if remember me is false (should not leave auth token in shared prefs in this case)
     * If remember me is true then try to only clean up (local) heartbeater best effort.
     */
    @Override
    protected void _shutdown() {
        super._shutdown();
        final boolean shouldLogOut = isLoggedIn() && !isRememberingBearerToken();

        Future<?> onShutdownFuture;
        if (shouldLogOut) {
            // The cast selects the submit(Runnable) overload for the method reference.
            onShutdownFuture = Executors.newSingleThreadExecutor().submit((Runnable) this::logout);
        } else { // try to clean up local heartbeater only
            onShutdownFuture = Executors.newSingleThreadExecutor().submit(() -> {
                if (heartbeater != null) {
                    // This path passes true, unlike logout and the login replacement, which pass
                    // false.
                    heartbeater.stopAndDeactivateLocalAndRemoteLicenses(true);
                }
                CloudDatabaseUpdateManager.stopUpdatingAndDestroyInstance();
            });
        }

        //block the calling thread for up to three seconds until the shutdown tasks are complete
        try {
            // Waits at most three seconds; a timeout, interruption or task failure is only logged
            // and shutdown continues.
            onShutdownFuture.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("Failed to perform shutdown tasks", e);
        }
    }

    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public String getName() {
        return "Geneious Cloud Plugin";
    }

    /**
     * No description or help text is provided for the service tree.
     */
    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    /**
     * Kept out of the service tree, so the service has no visible node there.
     */
    public boolean showInServiceTree() {
        return false;
    }

    /**
     * Null while no user is logged in; set by an automatic login or a successful credential
     * attempt.
     */
    public CurrentUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    /**
     * Replaced each time a client is built, so a reference obtained earlier may wrap a previous
     * client.
     */
    public AuthenticatedApiManager getAuthenticatedApiManager() {
        return authenticatedApiManager;
    }

    /**
     * Synchronized on the list, so an add from another thread waits until any firing or cleanup in
     * progress finishes.
     */
    public void addLoginLogoutListener(LoginLogoutListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeLoginLogoutListener(LoginLogoutListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void fireLoginListeners() {
        // The persistent flag is set once, and the first-time listener is called only on that
        // first login, before the regular listeners.
        if(!PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud()) {
            PrivateApiUtilities.setUserLoggedInAtLeastOnceToCloud(true);
            if(firstTimeListener != null) {
                firstTimeListener.onLogin();
            }
        }
        synchronized (listeners) {
            // Listeners run while the list lock is held and the list is iterated directly, so a
            // callback must not add or remove listeners.
            for (LoginLogoutListener listener : listeners) {
                listener.onLogin();
            }
        }
    }

    private void fireLogoutListeners() {
        synchronized (listeners) {
            for (LoginLogoutListener listener : listeners) {
                listener.onLogout();
            }
        }
    }

    private void cleanupListeners() {
        synchronized (listeners) {
            // Listeners to drop are collected first and removed afterwards, avoiding changes to
            // the list during iteration.
            List<LoginLogoutListener> toRemove = new ArrayList<>();
            for (LoginLogoutListener listener : listeners) {
                if(listener.shouldClearOnLogout()) {
                    toRemove.add(listener);
                }
            }
            listeners.removeAll(toRemove);
        }
    }

    /**
     * Callbacks for the login and logout notifications; shouldClearOnLogout decides whether the
     * listener is dropped after a logout.
     */
    public interface LoginLogoutListener {
        void onLogin();
        void onLogout();
        boolean shouldClearOnLogout();
    }

    /**
     * Result of a failed login attempt: a reason for the login dialog plus optional dialog
     * details.
     */
    public static class LoginFailure {
        public enum Reason {
            INCORRECT_CREDENTIALS(GeneiousCloudService.INCORRECT_EMAIL_ADDRESS_OR_PASSWORD),
            LOGIN_REQUEST_FAILED("Login request failed"),
            API_VERSION_INCOMPATIBLE("Server version incompatible");

            /**
             * Shown as the failure text in the next login dialog.
             */
            public final String humanReadableReason;

            Reason(String humanReadableReason) {
                this.humanReadableReason = humanReadableReason;
            }
        }

        public final Reason reason;
        /**
         * Null for incorrect credentials, in which case no extra dialog is shown.
         */
        @Nullable
        public final FailureDetails failureDetails;

        public LoginFailure(Reason reason, @Nullable FailureDetails failureDetails) {
            this.reason = reason;
            this.failureDetails = failureDetails;
        }

        public LoginFailure(Reason reason) {
            this(reason, null);
        }
    }

    /**
     * Title and HTML body of the information dialog shown after a failed attempt.
     */
    public static class FailureDetails {
        public final String failureTitle;
        public final String failureErrorText;

        public FailureDetails(String failureTitle, String failureErrorText) {
            this.failureTitle = failureTitle;
            this.failureErrorText = failureErrorText;
        }
    }

    /**
     * The LOGGING_ states are transient and are only set inside the synchronized tryLogIn and
     * logout.
     */
    public enum LoginState {
        LOGGING_IN,
        LOGGED_IN,
        LOGGING_OUT,
        NOT_LOGGED_IN
    }


    /**
     * Signals that the server no longer accepts this client version; performSingleLoginAttempt
     * maps it to API_VERSION_INCOMPATIBLE.
     */
    public static class ApiVersionException extends ApiException {
        public ApiVersionException(String message) {
            super(message);
        }
    }
}
