/*
 * Manages sign-in to a cloud account as a pluggable service of the host application. It builds a
 * REST client for the chosen server and checks the server's minimum client version, then logs in
 * with a bearer token saved in Java preferences or with credentials from a dialog, optionally
 * retrying other production regions. Progress is tracked in the static state of
 * GeneiousCloudServiceStateManager, which the entry points read and update in a fixed order.
 * Unless the service was built with a first-time listener, a successful login stores the new token
 * and starts a license heartbeater and connection monitor, which logout and shutdown undo. A
 * network failure with a saved token leaves the service offline rather than logged out.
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ApiRuntimeException;
import com.nordedex.nucleus.rest.client.error.ConnectionException;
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

/**
 * The service framework calls initialize at start-up and _shutdown at exit. The tryLogIn variants
 * and logout are synchronized on this instance, so only one of them runs at a time per service.
 */
public class GeneiousCloudService extends GeneiousService {
    public static final String UNIQUE_ID = "GeneiousCloudService";
    public static final String DISABLE_SPIKE_DB_KEY = "Disable.SpikeDB";
    /**
     * Key under which onSuccessfulUserLogin records, in the license manager preferences, whether a
     * bearer token was already stored when that login began ("true" or "false").
     */
    public static final String START_WITH_TOKEN_KEY = "startWithToken";
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudService.class);
    static final String LOG_IN_TO_GENEIOUS_TEXT = "Log In to Geneious Account...";
    static final String LOGOUT_TEXT_PREFIX = "Log Out ";
    public static final String LOG_IN_TO_GENEIOUS_TITLE = "Partner Login";
    /**
     * Also used as the humanReadableReason of INCORRECT_CREDENTIALS, so it is the text returned by
     * tryLogInWithCredentials and handed to the next login dialog.
     */
    public static final String INCORRECT_EMAIL_ADDRESS_OR_PASSWORD = "Incorrect email address or password";
    /**
     * Shown when automatic login fails with an API error that is not one of the token-rejection
     * cases.
     */
    public static final String UNABLE_TO_AUTOMATICALLY_LOG_YOU_IN_MESSAGE = "Geneious was unable to automatically log you in to your Geneious account.";
    public static final String LOG_OUT_CONFIRM_BUTTON = "Log Out";
    public static final String LOG_OUT_CONFIRM_TITLE = "Log Out?";
    /**
     * Name of the root-logger appender added by initializeLogging; the same name is used to find
     * and replace an earlier appender, so repeated initialization does not write each event twice.
     */
    private static final String CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY = "CloudPluginDataDirApp";


    /**
     * Non-null makes userHasNeverLoggedInBefore return true for the life of the service; the
     * constructor also registers it with the state manager.
     */
    private GeneiousCloudServiceStateManager.LoginLogoutListener firstTimeListener;
    private File pluginUserDirectory;
    /**
     * Replaced by every prepareServiceForLogin call and also installed as the client's static
     * default, so after a login attempt it points at the last server tried.
     */
    protected NucleusClient nucleusClient;
    /**
     * Keeps the bearer token across sessions in Java preferences; a missing or empty value means
     * no remembered token.
     */
    protected SingleValueStorer bearerTokenStorer;
    protected Storer licenseManagerPrefsStorer;
    /**
     * Set when a login found the server unreachable while a token was saved; it stops _shutdown
     * from logging out, and logout resets it.
     */
    private boolean startedInOfflineMode = false;
    /**
     * Null until the first login that is not a first-time login; replaced on each later login.
     */
    protected Heartbeater heartbeater;

    private AuthenticatedApiManager authenticatedApiManager;
    /**
     * Set by a successful automatic or credential login and cleared by logout; tryLogIn treats it
     * being non-null as success.
     */
    private CurrentUserInfo currentUserInfo;
    /**
     * Fetched from the server on each prepareServiceForLogin before the compatibility check, so it
     * can hold an incompatible server's info.
     */
    private ApplicationInfo applicationInfo;
    /**
     * Tri-state: null lets the login history decide at start-up, TRUE forces an attempt and FALSE
     * forbids one. It is static, so it applies to every instance.
     */
    private static Boolean overrideLoginOnStartup = null;

    /**
     * Thrown by prepareServiceForLogin when the client is older than the server's minimum; as an
     * ApiException it is caught with the others, and performSingleLoginAttempt singles it out to
     * build a version message.
     */
    public static class ApiVersionException extends ApiException {
        public ApiVersionException(String message) {
            super(message);
        }
    }

    /**
     * Title and HTML body for an informational dialog that explains why a login or connection
     * failed.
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
     * Describes one failed login attempt; performSingleLoginAttempt returns null on success
     * instead. Wrong-credential failures carry no details, so no extra dialog is shown for them.
     */
    public static class LoginFailure {
        public final Reason reason;
        @Nullable
        public final FailureDetails failureDetails;

        public LoginFailure(Reason reason) {
            this(reason, null);
        }

        public LoginFailure(Reason reason, @Nullable FailureDetails failureDetails) {
            this.reason = reason;
            this.failureDetails = failureDetails;
        }

        /**
         * Each reason's text is returned by tryLogInWithCredentials and shown as the failure line
         * when the login dialog opens again.
         */
        public enum Reason {
            INCORRECT_CREDENTIALS(INCORRECT_EMAIL_ADDRESS_OR_PASSWORD),
            LOGIN_REQUEST_FAILED("Login request failed"),
            API_VERSION_INCOMPATIBLE("Server version incompatible");

            public final String humanReadableReason;

            Reason(String humanReadableReason) {
                this.humanReadableReason = humanReadableReason;
            }
        }
    }

    /**
     * Only stores the arguments and creates the preference storers; no network work happens until
     * initialize or a tryLogIn call. The token is kept under the key bearerToken and license
     * preferences under a child node.
     */
    public GeneiousCloudService(File pluginUserDirectory, GeneiousCloudServiceStateManager.LoginLogoutListener firstTimeListener) {
        this.pluginUserDirectory = pluginUserDirectory;
        this.firstTimeListener = firstTimeListener;
        bearerTokenStorer = new SingleValueStorer("bearerToken", new JavaPreferencesStorer());
        licenseManagerPrefsStorer = new JavaPreferencesStorer().getChild("CloudLicensesManagerPrefs");
        GeneiousCloudServiceStateManager.registerFirstTimeListener(firstTimeListener);
    }


    /**
     * Throws IllegalStateException outside a test run, so normal start-up can't be redirected by
     * this switch.
     */
    public static void overrideLoginOnStartupForTests(boolean shouldLogIn) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("Must only be run from tests");
        }
        overrideLoginOnStartup = shouldLogIn;
    }

    /**
     * Logging is set up before the login attempt so that messages logged while logging in can
     * reach the new file appender.
     */
    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {

        initializeLogging();

        // don't log in if we have never logged in before
        boolean hasNeverLoggedInBefore = userHasNeverLoggedInBefore();

        // an override set by tests takes precedence
        boolean shouldAttemptLogin = (!hasNeverLoggedInBefore && overrideLoginOnStartup == null) || Boolean.TRUE.equals(overrideLoginOnStartup);
        // Worked cases: override null with a prior login history gives true; override TRUE gives
        // true even for a first-time service; override FALSE gives false. tryLogIn() is
        // non-silent, so without a saved token it opens the login dialog.
        if(shouldAttemptLogin) {
            tryLogIn();
        }
    }

    /**
     * Adds a rolling file appender in the plugin user directory to the logback root logger. If the
     * directory is null or cannot be created, nothing changes. The cast in the body assumes SLF4J
     * is bound to logback.
     */
    private void initializeLogging() {

        File userDirOrNull = (pluginUserDirectory != null && (pluginUserDirectory.exists() || pluginUserDirectory.mkdirs()))
                ? pluginUserDirectory
                : null;

        if(userDirOrNull != null) {
            LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory(); // This is backed by a singleton
            ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);

            Appender<ILoggingEvent> existingAppender = rootLogger.getAppender(CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY);
            // Detaching a same-named appender first keeps a single file appender even if
            // initialize runs again in the same JVM.
            if(existingAppender != null) { // shouldn't normally happen
                existingAppender.stop();
                rootLogger.detachAppender(existingAppender);
            }

            RollingFileAppender<ILoggingEvent> newDataDirAppender;
            try {
                newDataDirAppender = LogbackUtils.createAppender(loggerContext, pluginUserDirectory, CLOUD_PLUGIN_DATA_DIR_APPENDER_KEY);
            } catch (IOException e) {
                // An appender that cannot be created aborts initialization with an unchecked
                // exception instead of continuing without the file log.
                throw new RuntimeException(e);
            }
            rootLogger.addAppender(newDataDirAppender);

            // Logback records configuration problems as status entries rather than throwing; ERROR
            // entries are printed to standard error and the list is then cleared so the same
            // entries are not reported by a later call.
            List<Status> errors = loggerContext.getStatusManager().getCopyOfStatusList().stream().filter(status -> status.getLevel() == Status.ERROR).collect(Collectors.toList());
            if(errors.size() > 0) {
                System.err.println("Logging misconfiguration: " + errors);
                loggerContext.getStatusManager().clear();
            }

        }

    }

    /**
     * @param applicationInfo application info
     * @return whether the plugin is compatible with the Nucleus Server's API
     */
    protected boolean checkApiClientCompatible(ApplicationInfo applicationInfo) {
        // Both start null; a parse failure leaves one of them null, which sends the method to the
        // permissive branch below.
        Version minApiClientVersion = null;
        Version currentApiClientVersion = null;

        try {
            minApiClientVersion = new Version(applicationInfo.getMinSupportedRestClientVersion());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Minimum supported API client version reported by server is not valid.", e);
        }

        // Read from the Implementation-Version manifest entry of the jar holding ApplicationInfo,
        // so it is null when that class is not loaded from a packaged jar carrying the entry.
        String apiClientImplVersion = ApplicationInfo.class.getPackage().getImplementationVersion();
        if(apiClientImplVersion != null) {
            try {
                currentApiClientVersion = new Version(apiClientImplVersion);
            } catch (IllegalArgumentException e) {
                LOGGER.error("API client version from manifest is not valid", e);
            }
        } else {
            LOGGER.warn("API client version was not available.  May be running from source or an incorrectly packaged JAR.");
        }

        // compareTo below zero means the client is older than the server's minimum, so false is
        // returned. When either version is unknown the check passes with only a warning.
        if(minApiClientVersion != null && currentApiClientVersion != null) {
            if(currentApiClientVersion.compareTo(minApiClientVersion) < 0) {
                LOGGER.warn("Plugin API client version '{}' does not meet server's minimum required version of '{}'", currentApiClientVersion, minApiClientVersion);
                // The dialog is shown only to users who have logged in before or when the service
                // reports itself available; other users get the false result silently. The dialog
                // is run through invokeNowOrWait.
                if(PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud() || (this.getStatus(true).equals(ServiceStatus.AVAILABLE))) {
                    String belowMinApiVersionMessage = String.format("<html><b>%s is out of date.</b><br><br>" +
                            "Cannot log into your Geneious account because your version of the %s is no longer compatible with the server.<br><br>" +
                            "You will need to update when prompted, or update later by selecting <i>Tools -> Plugins</i> " +
                            "from the menu and clicking <i>Check for plugin updates now</i>.</html>", getName(), getName());
                    ThreadUtilities.invokeNowOrWait(() -> {
                        Dialogs.showMessageDialog(belowMinApiVersionMessage, "Incompatible Plugin Version");
                    });
                }
                return false;
            }
        } else {
            LOGGER.warn("Unable to compare current API client version with minimum supported version." +
                    "  Unpredictable behaviour may occur if plugin is not compatible with the server.");
        }

        return true;
    }

    /**
     * Builds a fresh client for the given address, or for the saved address when it is null, and
     * swaps it in together with a new AuthenticatedApiManager.
     */
    private void createNucleusClientAndApiManager(@Nullable String newServerAddress) throws URISyntaxException {
        NucleusClient newClient = new NucleusClient(createNucleusClientConfig(newServerAddress));
        newClient.setAuthToken(null); // Doesn't make sense to have a valid auth token when creating a new nucleus client
        reinitializeApis(newClient);
    }

    /**
     * The field and the static default client are replaced before the manager is rebuilt, so code
     * using either one sees the same new client; the previous manager is dropped.
     */
    private void reinitializeApis(NucleusClient newClient) {
        nucleusClient = newClient;
        NucleusClient.setDefaultClient(nucleusClient);
        authenticatedApiManager = new AuthenticatedApiManager(this, newClient);

    }

    /**
     * Connect and read timeouts are each 10 * 1000 = 10000; request logging is turned off.
     */
    private static NucleusClientConfig createNucleusClientConfig(@Nullable String newServerAddress) {
        String serverAddress = newServerAddress == null ? UrlUtils.getSavedApiServerAddress() : newServerAddress;
        return new NucleusClientConfig(serverAddress)
                .connectTimeout(10 * 1000)
                .readTimeout(10 * 1000)
                .logging(NucleusClientConfig.LoggingType.OFF);
    }


    /**
     * True only when a token string is stored and is not empty; an empty string counts as no
     * token.
     */
    public boolean isRememberingBearerToken() {
        return bearerTokenStorer.get() != null && !"".equals(bearerTokenStorer.get());
    }

    /**
     * Every call replaces the client, so any token set on the old one is gone and callers set a
     * token afterwards. A bad URI is wrapped in ApiException, so callers only need to catch
     * ApiException and its subtypes.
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
            throw new ApiException(e);
        }
        // applicationInfo has already been assigned here, so it keeps the server's info even when
        // ApiVersionException is thrown.
        if(!checkApiClientCompatible(applicationInfo)) {
            String msg = "Plugin API version is not compatible with server API version.";
            LOGGER.error(msg);
            throw new ApiVersionException(msg);
        }
    }

    /**
     * Tries to log in using the auth token stored locally if there is one.
     * If does not succeed, prompts user to log in manually.
     * @return Whether the user is logged in when the method finishes.
     */
    public synchronized boolean tryLogIn() {
        // Non-silent and without preset options, so it may show the login dialog.
        return tryLogIn(false);
    }

    /**
     * Tries to log in the user using the supplied {@code loginOptions}. If {@code loginOptions}
     * is {@code null} a log-in dialog appears prompting the user to enter their log-in details.
     * @param loginOptions Options used to log-in.
     * @return Whether the user is logged in when the method finishes.
     */
    public synchronized boolean tryLogIn(GeneiousCloudLoginOptions loginOptions) {
        // Passing options replaces the credential dialog, but a stored token is still tried first.
        return tryLogIn(false, loginOptions);
    }

    /**
     *
     * @param silence Only attempt to log in using saved auth token, and if unsuccessful, don't prompt the user to manually log in.
     * @return Whether the user is logged in when the method finishes.
     */
    public synchronized boolean tryLogIn(boolean silence) {
        return tryLogIn(silence, null);
    }


    /**
     * @param silence Only attempt to login using saved auth token, and if unsuccessful, don't prompt user to manually login.
     * @param loginOptions If not null, login options will be used rather than prompting the user to enter log in details.
     * @return Whether the user is logged in when the method finishes.
     */
    private synchronized boolean tryLogIn(boolean silence, GeneiousCloudLoginOptions loginOptions) {
        // Already logged in: the user is offered a logout, and true is returned at once without
        // waiting for the logout to finish.
        if (isLoggedIn()) {
            String currentUserEmail = getCurrentUserInfo().getUser().getEmail();
            String alreadyLoggedInTitle = "Already Logged In";
            String alreadyLoggedInMessage = "<b>Geneious is already logged in.</b><br><br>The account <b>" + currentUserEmail +"</b> is currently logged in.  If you want to connect with a different Geneious account" +
                    " you need to Log out first.";
            String logoutAction = "Logout";
            String[] actions = new String[] {
                    logoutAction, "Close"
            };
            Dialogs.DialogOptions loggedInDialogOptions = new Dialogs.DialogOptions(actions, alreadyLoggedInTitle, null, Dialogs.DialogIcon.INFORMATION);
            Object response = Dialogs.showDialog(loggedInDialogOptions, alreadyLoggedInMessage);
            if (response == logoutAction) {
                // A separate thread is needed because logout is synchronized on this service and
                // this thread holds the lock; the new thread blocks until tryLogIn returns.
                new Thread(() -> {
                    ProgressFrame logoutFrame = new ProgressFrame("Logging out", "Logging out...");
                    logoutFrame.setCancelable(false);
                    logout();
                    logoutFrame.setComplete();
                }).start();
            }
            return true;
        }

        // Monitors are reentrant, so a nested call on the same thread would pass the synchronized
        // lock; checking the shared login state makes such a call fail fast.
        GeneiousCloudServiceStateManager.LoginState prevState = GeneiousCloudServiceStateManager.getCurrentState();
        if(prevState.equals(GeneiousCloudServiceStateManager.LoginState.LOGGING_IN)) {
            throw new IllegalStateException("tryLogIn called while we were already in the process of logging in!");
        }
        GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGING_IN);


        FailureDetails possibleNetworkFailure = null;
        // Read once before any attempt; later steps may remove the stored token, but the outcome
        // handling below uses this original value.
        boolean hasToken = isRememberingBearerToken();

        // Silent mode enters this branch even without a token: the client is prepared, automatic
        // login returns null for lack of a token, no prompt follows, and the result is false.
        if(hasToken || silence) {
            try {
                prepareServiceForLogin(null);
            } catch (ConnectionException e) {
                possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), true);
            } catch (ApiException | ProcessingException e) {
                LOGGER.warn("Received this exception while trying to prepare cloud plugin for login: " + e);
                bearerTokenStorer.remove(); //The stored auth token is probably no longer usable
            }

            if(possibleNetworkFailure == null) {
                // Try log user in automatically with their stored token
                CurrentUserInfo autoLogInResult = null;
                try {
                    autoLogInResult = tryLogUserInAutomatically();
                } catch (ConnectionException e) {
                    possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), true);
                }
                // On success the user info is recorded here; the manual path sets it inside
                // performSingleLoginAttempt instead.
                if (autoLogInResult != null) {
                    currentUserInfo = autoLogInResult;
                } else {
                    if (!silence) {
                        try {
                            tryLogUserInManually(loginOptions);
                        } catch (ConnectionException e) {
                            // Here the production flag follows the saved URL rather than being
                            // fixed at true, so a custom address gets the "no server at this URL"
                            // wording.
                            possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), UrlUtils.isProduction());
                        }
                    }
                }
            }
        } else {
            try {
                // No token and not silent: go straight to the credential dialog, whose attempts
                // build their own client for the chosen region.
                tryLogUserInManually(loginOptions);
            } catch (ConnectionException e) {
                possibleNetworkFailure = extractPossibleServerFailureDetails(e, UrlUtils.getSavedApiServerAddress(), UrlUtils.isProduction());
            }
        }

        // Worked cases: a saved token plus an unreachable server moves quietly to OFFLINE and
        // starts the connection monitor, with the dialog shown only if the state was already
        // OFFLINE; without a token the dialog is shown and the state becomes LOGGED_OUT.
        if (possibleNetworkFailure != null) {
            if(!hasToken || prevState == GeneiousCloudServiceStateManager.LoginState.OFFLINE) {
                //  only notify if the user has no stored token, or was already OFFLINE
                Dialogs.showMessageDialog(possibleNetworkFailure.failureErrorText, possibleNetworkFailure.failureTitle, null, Dialogs.DialogIcon.INFORMATION);
            }
            if(hasToken) {
                GeneiousCloudServiceStateManager.setOffline();
                ConnectionMonitor instance = ConnectionMonitor.getInstance();
                instance.init(this);
                startedInOfflineMode = true;
            } else {
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
            }
        } else {
            // With no network failure, success is judged only by currentUserInfo, set either by
            // automatic login or by a credential attempt.
            if (currentUserInfo != null) {
                // License setup runs while the state is still LOGGING_IN; LOGGED_IN is published
                // only after it returns.
                onSuccessfulUserLogin();
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_IN);
                return true;
            }
            GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
        }
        return false;
    }

    /**
     * Puts the stored token on the current client and asks the server for the current user;
     * returns that user, or null when there is no token or it was not accepted.
     */
    private CurrentUserInfo tryLogUserInAutomatically() throws ConnectionException {
        if(!isRememberingBearerToken()) {
            return null;
        }
        String storedBearerTokenOrNull = bearerTokenStorer.get();
        nucleusClient.setAuthToken(storedBearerTokenOrNull);
        try {
            AuthenticatedApiManager.ResultAndHadToLogIn<CurrentUserInfo> result = authenticatedApiManager.callAndRememberIfWeLoggedIn(() -> authenticatedApiManager.getNucleusCoreApi().getCurrentUserInfo(), false);
            return result.result;
        } catch (ConnectionException e) {
            throw e;
        } catch (NotLoggedInException | ForbiddenException | ApiRuntimeException | ProcessingException | DocumentOperationException.Canceled e) {
            bearerTokenStorer.remove();
            nucleusClient.setAuthToken(null);
            return null;
        } catch (ApiException e) {
            ThreadUtilities.invokeNowOrLater(() ->
                    ApiErrorHandler.showDialog(e, UNABLE_TO_AUTOMATICALLY_LOG_YOU_IN_MESSAGE)
            );
            return null;
        }
    }

    /**
     *
     * @param preFilledLoginOptions If not {@code null}, the user will not be prompted to enter login details and the {@code preFilledLoginOptions} will be used.
     * @throws ConnectionException If there is a problem reaching the specified API server.
     */
    public void tryLogUserInManually(GeneiousCloudLoginOptions preFilledLoginOptions) throws ConnectionException {
        // Holds the reason from the previous failed attempt; it is fed into the next dialog so the
        // user sees why they are asked again.
        String lastLoginFailureTextOrNull = null;
        GeneiousCloudLoginOptions options;
        // Repeats dialog and attempt until an attempt succeeds (its failure text is null), the
        // dialog is cancelled, or the progress frame is cancelled.
        while (true) {
            if (preFilledLoginOptions == null) {
                try {
                    options = getLoginOptions(lastLoginFailureTextOrNull);
                } catch (IOException e) {
                    // An error loading the saved options is rethrown as ConnectionException, the
                    // only checked exception this method declares.
                    throw new ConnectionException(e);
                }
                // PAUSE marks that the flow is waiting on the user while the dialog is open;
                // LOGGING_IN is restored before any request is sent.
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.PAUSE);
                boolean result = displayOptions(options, LOG_IN_TO_GENEIOUS_TITLE);
                GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGING_IN);
                if (!result) {
                    // Cancelled dialog: returns without logging in or saving anything.
                    return;
                }
            } else {
                options = preFilledLoginOptions;
            }

            // The progress frame is also the Cancelable handed to the attempt, so cancelling it
            // makes the attempt throw Canceled.
            ProgressFrame progressFrame = new ProgressFrame("Logging In","message");
            progressFrame.setIndeterminateProgress();
            progressFrame.setMessage("Logging in to Geneious...");
            try {
                lastLoginFailureTextOrNull = tryLogInWithCredentials(options, progressFrame);
            } catch (DocumentOperationException.Canceled canceled) {
                return;
            } finally {
                // Completed in finally so the frame closes whether the attempt succeeds, fails or
                // is cancelled.
                progressFrame.setComplete();
            }
            
            if(lastLoginFailureTextOrNull == null) {
                break;
            }
        }

        // Preferences and server region are saved only after a successful attempt; when a fallback
        // production region succeeded, that region is what gets saved.
        options.savePreferences();
        options.saveServerRegionToStorage();
    }

    /**
     * Builds a fresh options panel that carries the last failure text and fills it from saved
     * preferences.
     */
    public GeneiousCloudLoginOptions getLoginOptions(String lastLoginFailureTextOrNull) throws IOException {
        GeneiousCloudLoginOptions geneiousCloudLoginOptions = new GeneiousCloudLoginOptions(lastLoginFailureTextOrNull, true);
        geneiousCloudLoginOptions.restorePreferences(null, true);
        return geneiousCloudLoginOptions;
    }

    /**
     * Shows the options through invokeNowOrWait and returns true once the user presses OK with
     * valid values, or false for any other choice.
     */
    protected boolean displayOptions(Options options, String title) {
        return (Boolean) ThreadUtilities.invokeNowOrWait(() -> {
            String okButton = "OK";
            String[] buttons = new String[] {
                    okButton, "Cancel"
            };
            while (true) {
                Object buttonPressed = Dialogs.showDialog(new Dialogs.DialogOptions(buttons, title), options.getPanel());
                // Cancel, or closing the dialog, gives a value other than the OK string, so it
                // ends the loop with false.
                if(buttonPressed != okButton) {
                    return false;
                }
                String error = "Options not valid";
                // When areValuesGoodEnoughToContinue is false the assignment is skipped and the
                // generic text is shown; otherwise a non-null message from verifyOptionsAreValid
                // replaces it. Either way the dialog opens again.
                if (options.areValuesGoodEnoughToContinue() && (error = options.verifyOptionsAreValid()) == null) {
                    return true;
                }
                Dialogs.showMessageDialog(error);
            }
        });
    }

    /**
     * @param cloudLoginOptions options containing account credentials and server region to try log in to
     * @param cancelable     a link to determine if the login attempt should be aborted
     * @return returns null if no failure occurs. Otherwise, an error message string will be returned.
     * @throws DocumentOperationException.Canceled thrown if cancelable.isCanceled() is true.
     */
    protected String tryLogInWithCredentials(GeneiousCloudLoginOptions cloudLoginOptions, Cancelable cancelable) throws DocumentOperationException.Canceled {
        // Credentials are read once and reused for every server tried.
        String email = cloudLoginOptions.getEmailAndPassword().email;
        String password = cloudLoginOptions.getEmailAndPassword().password;
        Constants.ServerRegion selectedServerRegion = cloudLoginOptions.getSelectedServerRegion();

        LoginFailure maybeFailure;
        // With auto-connect on, the selected region is tried first, then each other production
        // region, identified by a different name, in the order Constants.getProductionServers
        // yields them.
        if(cloudLoginOptions.shouldAutoConnectOtherProductionServers()) {
            String apiServerAddress = cloudLoginOptions.getApiServerAddress();
            maybeFailure = performSingleLoginAttempt(email, password, apiServerAddress, selectedServerRegion.isProduction(), cancelable);

            // Main login attempt failed. Attempt to log into an alternate production server
            if(maybeFailure != null) {
                List<Constants.ServerRegion> otherProductionServers = Constants.getProductionServers()
                    .filter(serverRegion -> !serverRegion.getName().equals(selectedServerRegion.getName()))
                    .collect(Collectors.toList());

                List<LoginFailure> otherFailures = new ArrayList<>();
                for(Constants.ServerRegion serverToTry : otherProductionServers) {
                    apiServerAddress = serverToTry.getApiUrl();
                    // Each attempt rebuilds the client for that server, so after the loop the
                    // client points at the last server tried.
                    LoginFailure secondaryServerFailure = performSingleLoginAttempt(email, password, apiServerAddress, serverToTry.isProduction(), cancelable);
                    if (secondaryServerFailure != null) {
                        otherFailures.add(secondaryServerFailure);
                    }
                    else {
                        LOGGER.info("Logging into the main server (" + selectedServerRegion.getName() + ") failed, but logging into secondary server (" + serverToTry + ") succeeded.");
                        maybeFailure = null;
                        // On the first successful fallback the options switch to that region and
                        // are saved, and the loop stops.
                        cloudLoginOptions.setSelectedServerRegion(serverToTry);
                        cloudLoginOptions.savePreferences();
                        break;
                    }
                }

                if(maybeFailure != null) {
                    LOGGER.info("Logging into all production servers failed.");
                    // Example: the main region is unreachable (LOGIN_REQUEST_FAILED) and a second
                    // region answers INCORRECT_CREDENTIALS; the credentials failure is returned,
                    // so the user is told the email or password is wrong rather than being shown
                    // the connection error.
                    if(!maybeFailure.reason.equals(LoginFailure.Reason.INCORRECT_CREDENTIALS)) { //Prefer an incorrect-credentials failure from another server over the main server's failure
                        Optional<LoginFailure> toReturn = otherFailures.stream().filter(failure -> failure.reason.equals(LoginFailure.Reason.INCORRECT_CREDENTIALS)).findAny();
                        if(toReturn.isPresent()) {
                            maybeFailure = toReturn.get();
                        }
                    }
                }
            }
        }
        else {
            // Without auto-connect only the selected server is tried.
            String apiServerAddress = cloudLoginOptions.getApiServerAddress();
            boolean isAProductionRegion = cloudLoginOptions.getSelectedServerRegion().isProduction();
            maybeFailure = performSingleLoginAttempt(email, password, apiServerAddress, isAProductionRegion, cancelable);
        }

        // Details, when present, are shown in a dialog here, and the short reason is returned for
        // the next login dialog; wrong credentials carry no details, so only the reason appears.
        if (maybeFailure != null) {
            FailureDetails possibleFailureDetails = maybeFailure.failureDetails;
            if(possibleFailureDetails != null) {
                Dialogs.showMessageDialog(possibleFailureDetails.failureErrorText, possibleFailureDetails.failureTitle, null, Dialogs.DialogIcon.INFORMATION);
            }
            return maybeFailure.reason.humanReadableReason;
        }
        return null;
    }


    /**
     * Attempt to login with provided credentials on provided server.
     * @param email User's email address.
     * @param password User's password.
     * @param apiServerAddress Address of the server you are attempting to log into.
     * @param isAProductionRegion If {@code false}, a connection failure is reported as there being no server at the given address.
     * @param cancelable Used to check whether the attempt should be aborted.
     * @return A {@link LoginFailure} if log in was not successful or {@code null} if log in was successful.
     * @throws DocumentOperationException.Canceled Thrown if log in was attempted and {@code cancelable.isCanceled()} becomes true before a response from the server has been received.
     */
    protected LoginFailure performSingleLoginAttempt(String email, String password, String apiServerAddress, boolean isAProductionRegion, Cancelable cancelable) throws DocumentOperationException.Canceled {
        try {
            // Rebuilds the client for this address and checks version compatibility before any
            // credentials are sent.
            prepareServiceForLogin(apiServerAddress);
            // A successful login writes straight into the shared field that tryLogIn later checks.
            currentUserInfo = nucleusClient.login(email, password);
            // Cancellation is checked only after the server has answered, so a session that was
            // opened is logged out again before Canceled is thrown.
            if (cancelable.isCanceled()) {
                logout();
                throw new DocumentOperationException.Canceled();
            }
        } catch (ApiException e) {
            // A request that failed after cancellation is also reported as Canceled rather than as
            // a login failure.
            if (cancelable.isCanceled()) {
                logout();
                throw new DocumentOperationException.Canceled();
            }
            // NotLoggedInException from the login call is reported as wrong credentials.
            if (e instanceof NotLoggedInException) {
                return new LoginFailure(LoginFailure.Reason.INCORRECT_CREDENTIALS);
            }
            // The message names the client version when the manifest supplies one, and otherwise
            // refers to the current version in general terms.
            if (e instanceof ApiVersionException) {
                String apiClientImplVersion = ApplicationInfo.class.getPackage().getImplementationVersion();
                Version currentApiClientVersion = null;

                if(apiClientImplVersion != null) {
                    currentApiClientVersion = new Version(apiClientImplVersion);
                }

                String reason1 = "<html><b>Geneious and the server you are trying to log in to have different versions.</b><br/><br/>" +
                        "If you are specifying a custom server, please ensure it is compatible with ";
                String reason2 = currentApiClientVersion != null ? "client version " + currentApiClientVersion.toString() + "." : "your current version of Geneious.";
                String reason3 = " Otherwise please <a href=\"http://support.geneious.com\">contact support</a> </html>";

                FailureDetails failureDetails = new FailureDetails("Server version incompatible", reason1 + reason2 + reason3);
                return new LoginFailure(LoginFailure.Reason.API_VERSION_INCOMPATIBLE, failureDetails);
            } else {
                // Network and malformed-URL errors get specific wording; anything else falls back
                // to the exception message.
                FailureDetails maybeFailureDetails = extractPossibleServerFailureDetails(e, apiServerAddress, isAProductionRegion);
                return new LoginFailure(LoginFailure.Reason.LOGIN_REQUEST_FAILED, maybeFailureDetails != null ? maybeFailureDetails : new FailureDetails("Login request failed", e.getMessage()));
            }
        } catch (ApiRuntimeException | ProcessingException e) {
            FailureDetails failureDetails = extractPossibleServerFailureDetails(e, apiServerAddress, isAProductionRegion);
            if(failureDetails == null) {
                // Runtime errors not recognised as network or URL problems propagate unchanged to
                // the caller.
                throw e;
            } else {
                return new LoginFailure(LoginFailure.Reason.LOGIN_REQUEST_FAILED, failureDetails);
            }
        }
        return null;
    }

    @Nullable
    private static FailureDetails extractPossibleServerFailureDetails(Exception originalException, String apiServerAddress, boolean isAProductionRegion) {
        if(originalException instanceof ProcessingException
                || originalException.getCause() instanceof ProcessingException
                || originalException.getCause() instanceof UnknownHostException) { //Various network/server related situations will give a ProcessingException
            Throwable rootCause = Throwables.getRootCause(originalException);
            // An IllegalArgumentException at the root of the chain is reported as a malformed
            // server URL.
            if (rootCause instanceof IllegalArgumentException) {
                return new FailureDetails(
                        "Invalid Server address",
                        "<html><b>It looks like the currently configured server URL (\"" + apiServerAddress + "\") is malformed.</b><br/><br/>" +
                                "If you are specifying a custom address yourself, please confirm it is correct and includes the http(s) and if necessary, the port. " +
                                "Otherwise please " + "<a href=\"http://support.geneious.com\">contact support</a>" + ". </html>");
            } else if (CloudApiUtilities.isNetworkException(rootCause)) {
                // Builds the shared advice sentence with its first letter set by the flag: "Please
                // check..." on its own, or "Otherwise please check..." after the custom-address
                // text.
                Function<Boolean, String> noInternet = startOfSentence -> (startOfSentence ? "P" : "p") + "lease check your internet connection and then try to log in again, or " +
                        "<a href=\"http://support.geneious.com\">contact support</a>" + " if the problem persists.";

                String reason;
                // A non-production address gets wording that names the URL, since it may be
                // mistyped; production regions get a generic connection message.
                if(!isAProductionRegion) {
                    reason = "<html><b>It looks like there is no server at the URL specified (\"" + apiServerAddress + "\").</b><br/><br/>" +
                            "If you are specifying a custom address yourself, please confirm it is correct. Otherwise " + noInternet.apply(false) + " </html>";
                } else {
                    reason = "<html><b>There was an error connecting to the server.</b><br/><br/> " + noInternet.apply(true) + "</html>";
                }

                return new FailureDetails("Cannot Find Server", reason);
            }
        }
        return null;
    }

    private void onSuccessfulUserLogin() {
        // Must run before the token is overwritten on the next line, because it records whether a
        // token was stored when this login began, for example "true" after an automatic login with
        // a saved token.
        licenseManagerPrefsStorer.put(START_WITH_TOKEN_KEY, bearerTokenStorer.get() == null ? "false" : "true");
        // Saves the client's current token so the next start-up can log in automatically.
        bearerTokenStorer.put(nucleusClient.getAuthToken());
        
        // A first-time service stops here: no license manager, heartbeater or connection monitor
        // is started.
        if(userHasNeverLoggedInBefore()) {
            return;
        }

        CloudLicenseManager cloudLicenseManager = new CloudLicenseManager(authenticatedApiManager, licenseManagerPrefsStorer, !TestGeneious.isRunningTest());
        if(heartbeater != null && CloudLicenseManager.getSaasCertificateDetails() != null) {
            //a heartbeater from an earlier login may still be running.
            //Stop it and remove the previous certificate before starting a new one
           heartbeater.stopAndDeactivateLocalAndRemoteLicenses(false);
        }
        // The new heartbeater gets a license manager bound to the current API manager, plus the
        // application info fetched during this login.
        heartbeater = new Heartbeater(cloudLicenseManager, applicationInfo);
        heartbeater.start();
        ConnectionMonitor.getInstance().init(this);
    }

    /**
     * Answers from the shared login state only; the assert, active only with -ea, checks that user
     * info is set whenever the state is LOGGED_IN.
     */
    public boolean isLoggedIn() {
        boolean logginIn = GeneiousCloudServiceStateManager.LoginState.LOGGED_IN.equals(GeneiousCloudServiceStateManager.getCurrentState());
        if (logginIn) {
            assert currentUserInfo != null;
        }
        return logginIn;
    }

    /**
     * Asks for confirmation before logging out; the dialog can be suppressed through a remembered
     * preference stored under LOG_OUT_CLOUD_PLUGIN.
     */
    public void askUserToTryAndLogOut() throws DocumentOperationException.Canceled, ApiException {
        String logoutConfirm = LOG_OUT_CONFIRM_BUTTON;
        String cancel = "Cancel";
        String[] buttonTexts = {logoutConfirm, cancel};

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonTexts, LOG_OUT_CONFIRM_TITLE, null, Dialogs.DialogIcon.INFORMATION);
        Object response = Dialogs.showDialogWithRememberMyPreference(
                options,
                "<html><b>Logging out will restrict features.</b><br/><br/>Geneious will become restricted until you log in again or activate a license.</html>",
                "LOG_OUT_CLOUD_PLUGIN",
                "Don't show this again");
        // A null response is treated like confirmation and logs out; Cancel throws Canceled so
        // callers can abort; any other response does nothing.
        if(response == null || response == logoutConfirm) {
            logout();
        } else if(response.equals(cancel)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Does nothing for a first-time service or when already LOGGED_OUT. Otherwise local state is
     * cleared in finally, even if license deactivation throws, so the service always ends
     * LOGGED_OUT.
     */
    public synchronized void logout() {
        if(userHasNeverLoggedInBefore()) {
            return;
        }
        if(GeneiousCloudServiceStateManager.getCurrentState() == GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT) {
            LOGGER.warn("Logout called while already logged out.");
            return;
        }
        // The state before LOGGING_OUT decides whether the server can be contacted to deactivate
        // licenses.
        final GeneiousCloudServiceStateManager.LoginState preState = GeneiousCloudServiceStateManager.getCurrentState();
        GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGING_OUT);
        try {
            if(heartbeater != null && !preState.equals(GeneiousCloudServiceStateManager.LoginState.OFFLINE)) { //Online: deactivate licenses locally and on the server
               heartbeater.stopAndDeactivateLocalAndRemoteLicenses(false);
            }
            else { //Offline or no heartbeater: only remove the local license
                CloudLicenseManager.deleteSaasLicenseLocally();
            }
        } finally {
            // The user and local token are dropped before the server logout call, so a failing
            // server call still leaves the service logged out locally.
            currentUserInfo = null;
            bearerTokenStorer.remove();
            GeneiousCloudServiceStateManager.setCurrentState(GeneiousCloudServiceStateManager.LoginState.LOGGED_OUT);
            try {
                // Server errors and offline ProcessingExceptions are only logged; the server-side
                // token may stay valid.
                nucleusClient.logout();
            } catch(ApiException e) {
                LOGGER.warn("API exception while logging out. Auth token will remain valid on server but has been deleted locally.", e);
            } catch(ProcessingException pe) {
                LOGGER.warn("Tried logging out while offline. Auth token will remain valid on server but has been deleted locally.", pe);
            }
            //Destroying the connection monitor and resetting listeners prepares for a subsequent login attempt
            ConnectionMonitor.getInstance().destroy();
            GeneiousCloudServiceStateManager.cleanupListeners();
            // Reset so that a later shutdown is free to log out again.
            startedInOfflineMode = false;
        }
    }

    @Override
    protected void _shutdown() {
        // Shutdown work runs on a separate thread and is waited on for at most 3 seconds; a
        // timeout or failure is logged and shutdown continues.
        super._shutdown();

        // A first-time service skips all shutdown work.
        if(userHasNeverLoggedInBefore()) {
            return;
        }

        // in offline mode these shutdown tasks will fail and might lose the user's licenses or tokens.
        // similarly, if the user doesn't want geneious to remember their bearer token it should always be wiped on shutdown
        boolean shouldLogOut = !startedInOfflineMode && (isLoggedIn() && !isRememberingBearerToken() || !UrlUtils.userCheckRememberMe());

        Future<?> onShutdownFuture;
        if(shouldLogOut) {
            onShutdownFuture = Executors.newSingleThreadExecutor().submit(this::logout);
        } else {
            // Otherwise licenses are stopped with the true flag and cloud database updates are
            // stopped, while the stored token is kept for the next start-up.
            onShutdownFuture = Executors.newSingleThreadExecutor().submit(() -> {
                if(heartbeater != null) {
                    heartbeater.stopAndDeactivateLocalAndRemoteLicenses(true);
                }
                CloudDatabaseUpdateManager.stopUpdatingAndDestroyInstance();
            });
        }
        try {
            onShutdownFuture.get(3, TimeUnit.SECONDS);
        } catch(Exception e) {
            LOGGER.error("Failed to perform shutdown tasks", e);
        }
    }

    /**
     * True whenever a first-time listener was passed to the constructor; stored tokens are not
     * consulted.
     */
    private boolean userHasNeverLoggedInBefore() {
        return firstTimeListener != null;
    }

    public String getUniqueID() {
        return UNIQUE_ID;
    }

    public String getName() {
        return "Geneious Cloud Plugin";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "";
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * Null until a prepareServiceForLogin call has fetched it from a server.
     */
    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    // Keep Geneious Cloud Service out of the service tree
    public boolean showInServiceTree() {
        return false;
    }

    /**
     * Null until a login succeeds, and null again after logout.
     */
    public CurrentUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    /**
     * Replaced along with the client on every login attempt, so a reference kept from earlier
     * points at the previous client.
     */
    public AuthenticatedApiManager getAuthenticatedApiManager() {
        return authenticatedApiManager;
    }
}
