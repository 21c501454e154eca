/*
 * Assembles a configured NucleusClient and an activity websocket into a NucleusSession, optionally
 * starting from a server and tokens saved in user preferences. The setters only record options,
 * and build() turns them into a NucleusClientConfig with its filters registered in a fixed order.
 * It also wires an AccessTokenRefreshListener whose consumers push each refreshed access token
 * into the client, the websocket, the license listener, the saved preferences (when credentials
 * are remembered) and a scheduler that asks AuthRetryFilter for the next refresh shortly before
 * expiry. The client is published through an AtomicReference after construction, so listeners and
 * filters created earlier can reach it.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.NetworkLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.nucleus.filter.AccessTokenRefreshListener;
import com.nordedex.plugins.cloud.client.nucleus.filter.AuthRetryFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.HindrancesFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.LicenseFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.NetworkLogFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.StatusCodeFilter;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityWebsocketClient;
import com.nordedex.plugins.cloud.login.LoginConfig;
import com.nordedex.plugins.cloud.login.NucleusServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;

/**
 * Builder for {@link NucleusClient}.
 */
public final class NucleusClientBuilder {

    /**
     * Evaluates to 1800 seconds, which the static assertion below compares against the 30-second
     * refresh margin plus 10.
     */
    public static final long ACCESS_TOKEN_LIFETIME_SECONDS = Duration.ofMinutes(30).toSeconds(); // MUST BE LONGER THAN REFRESH_MARGIN.plus(10 seconds)

    /**
     * Evaluates to 2,592,000 seconds.
     */
    public static final long REFRESH_TOKEN_LIFETIME_SECONDS = Duration.ofDays(30).toSeconds();

    // Seconds
    private static final long REFRESH_MARGIN_SECONDS = Duration.ofSeconds(30).toSeconds();

    static {
        // make sure we didn't misconfigure the refresh margin
        // note: this only fires when assertions are enabled (-ea)
        assert REFRESH_MARGIN_SECONDS + 10 < ACCESS_TOKEN_LIFETIME_SECONDS : "Access token will be refreshed too often due to short token lifespan";
    }

    public static final int MAX_RETRIES = 5;

    public static final int DEFAULT_PORT = 2000;
    /**
     * Resolves to 2001.
     */
    public static final int PORT_ALTERNATE = DEFAULT_PORT + 1;
    public static final int MAX_PORT = 5001;

    // max int (2 ^ 31 - 1) // max int minus one (2 ^ 31 - 2)
    public static final int MAX_INT = Integer.MAX_VALUE, MAX_INT_MINUS_ONE = MAX_INT - 1;

    /**
     * Set.of gives an unmodifiable set and rejects duplicate or null entries when the class
     * initialises.
     */
    public static final Set<String> AUTH_PATHS = Set.of(
            "/api/nucleus/v2/auth/refresh-access",
            "/api/nucleus/v2/auth/login-prime",
            "/api/nucleus/v2/auth/login"
    );

    private final ObjectMapper mapper;
    private final URI serverUrl;
    /**
     * May be null, in which case getServerName and getServerUrlString both return null.
     */
    private final LoginConfig serverManifest;
    /**
     * If non-null at build time, it is set on both the client and the websocket and decides the
     * initial license state.
     */
    private String accessToken;
    /**
     * Null means no refresh token; build wraps it in an ObservableValue shared with
     * AuthRetryFilter.
     */
    private String refreshToken;
    /**
     * When true, build persists every refreshed access and refresh token through AuthOptions.
     */
    private boolean rememberCredentials;
    private ClientHindrances hindrances;
    private UserRefreshListener tokenHolder;

    /**
     * When set, build wraps it in a LicenseFilter.
     */
    private CloudBootstrap licenseFilter;
    private NucleusClientConfig.LoggingType loggingType;
    private String userAgent;
    /**
     * Registered on the config in insertion order, after the optional EDT check and before the
     * token listener.
     */
    private final List<ClientResponseFilter> responseFilters = new ArrayList<>();
    private LicenseListener licenseListener;
    /**
     * When left null, build creates a new websocket client for the same server and mapper.
     */
    private ActivityWebsocketClient webSocket;

    private NucleusClientBuilder(URI serverUrl, LoginConfig serverManifest, ObjectMapper mapper) {
        this.serverUrl = serverUrl;
        this.mapper = mapper;
        this.serverManifest = serverManifest;
    }

    /**
     * A missing or blank access token or server wipes the stored values and yields empty. A blank
     * refresh token is kept as null instead. An unparsable stored server throws rather than
     * returning empty. The builder comes back with rememberCredentials on, so later refreshes are
     * written back to preferences.
     */
    public static Optional<NucleusClientBuilder> loadFromPreferences(ObjectMapper mapper, LoginConfig loginConfig) {
        AuthOptions options = new AuthOptions();
        options.restorePreferences();

        String server = options.serverOption.getValue();
        String accessToken = options.accessTokenOption.getPassword();
        String refreshToken = options.refreshTokenOption.getPassword();

        if (accessToken == null || accessToken.isBlank() || server == null || server.isBlank()) {
            clearPreferences();
            return Optional.empty();
        }

        if (refreshToken == null || refreshToken.isBlank()) {
            refreshToken = null;
        }
        NucleusClientBuilder clientBuilder;
        try {
            clientBuilder = NucleusClientBuilder.create(new URI(server), loginConfig, mapper);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Stored URI was not valid for Geneious Cloud Server", e);
        }
        clientBuilder.setRememberCredentials(true);
        clientBuilder.setAccessToken(accessToken);
        clientBuilder.setRefreshToken(refreshToken);
        return Optional.of(clientBuilder);
    }

    public static NucleusClientBuilder create(URI uri, LoginConfig loginConfig, ObjectMapper mapper) {
        return new NucleusClientBuilder(uri, loginConfig, mapper);
    }

    public NucleusSession build() {
        assert serverUrl != null;

        // A fresh options object shared by both persistence listeners; they synchronize on it so a
        // refresh-token save and an access-token save cannot interleave.
        AuthOptions options = new AuthOptions();
        options.serverOption.setValue(serverUrl.toASCIIString());

        NucleusClientConfig config = new NucleusClientConfig(serverUrl.toASCIIString());
        // The library's own refresh is switched off; refreshes are driven here by the scheduled
        // consumer calling AuthRetryFilter.
        config.setAutoRefreshAccess(false);
        try {
            // If no default SSL context exists, build only logs a warning and continues without
            // one.
            config.sslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            Logs.warning("Failed to get default SSL Context " + e.getMessage());
        }

        if (userAgent != null && !userAgent.isEmpty()) {
            config.userAgent(userAgent);
        }


        // The client can only be constructed once the config is complete, yet the token listener
        // and AuthRetryFilter need it, so they read it through this reference, which is filled
        // after construction.
        AtomicReference<NucleusClient> clientReference = new AtomicReference<>();
        ObservableValue<String> refreshTokenValue = new ObservableValue<>(refreshToken);
        if (this.rememberCredentials) {
            refreshTokenValue.setListener(() -> {
                String value = refreshTokenValue.getValue();
                // A cleared refresh token is stored as an empty string, which loadFromPreferences
                // later reads back as null.
                if (value == null) {
                    value = "";
                }
                synchronized (options) {
                    options.refreshTokenOption.setPassword(value);
                    options.saveToDisk();
                }
            });
        }



        // The EDT check is added only when not running from a distribution.
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            config.register(createEdtCheckFilter());
        }
        responseFilters.forEach(config::register);

        // Keeps the client and, if remembered, the stored preferences in step with each new access token
        AccessTokenRefreshListener accessTokenRefreshListener = new AccessTokenRefreshListener();
        accessTokenRefreshListener.addListener(newToken -> clientReference.get().setAuthToken(newToken));
        if (this.rememberCredentials) {
            accessTokenRefreshListener.addListener(newToken -> {
                synchronized (options) {
                    options.accessTokenOption.setPassword(newToken);
                    options.saveToDisk();
                }
            });
        }

        // Only a licensed start is reported up front; afterwards each new token reports true or
        // false.
        boolean licensed = accessToken != null && LicenseTokens.isLicensed(accessToken);
        if (licenseListener != null) {
            if (licensed) {
                licenseListener.updateLicenseState(true);
            }
            accessTokenRefreshListener.addListener(newToken -> licenseListener.updateLicenseState(LicenseTokens.isLicensed(newToken)));
        }

        config.register(accessTokenRefreshListener);


        // Receives the client reference, the observable refresh token and the token holder; the
        // scheduler below calls its refreshToken.
        AuthRetryFilter authRetryFilter = new AuthRetryFilter(clientReference, refreshTokenValue, tokenHolder);

        accessTokenRefreshListener.addListener(new Consumer<>() {
            // Holds only the most recently scheduled refresh. cancel(false) lets an already
            // running refresh finish rather than interrupting it.
            private final AtomicReference<CompletableFuture<?>> pendingRefresh = new AtomicReference<>();

            @Override
            public void accept(String token) {
                // Refresh the token a few seconds before it expires based on the current time
                Instant instant = LicenseTokens.expiryOf(token).minus(REFRESH_MARGIN_SECONDS, ChronoUnit.SECONDS);
                // Example: a token expiring 1800 seconds from now gives a delay of 1770 seconds.
                // The initial token set at the end of build does not pass through here, so
                // scheduling starts with the first token delivered to the listener.
                CompletableFuture<?> future = CloudThreadUtilities.schedule(() -> authRetryFilter.refreshToken(),
                        Duration.between(Instant.now(), instant).toSeconds(),
                        TimeUnit.SECONDS);
                CompletableFuture<?> andSet = pendingRefresh.getAndSet(future);
                // Cancel the previous
                if (andSet != null) {
                    andSet.cancel(false);
                }
            }
        });


        // Registered after the token listener, followed by the status-code, license, network-log
        // and hindrances filters, each optional one only when configured.
        config.register(authRetryFilter);
        config.register(new StatusCodeFilter());

        if (this.licenseFilter != null) {
            config.register(new LicenseFilter(this.licenseFilter));
        }
        config.register(new NetworkLogFilter());

        if (this.hindrances != null) {
            config.register(new HindrancesFilter(this.hindrances));
        }

        if (loggingType != null) {
            config.logging(loggingType);
        }

        // Sets the Jersey client property that disables its HTTP compliance validation.
        config.property("jersey.config.client.suppressHttpComplianceValidation", Boolean.TRUE);


        final NucleusClient client;
        try {
            client = new NucleusClient(config);
        } catch (URISyntaxException e) {
            throw new RuntimeException("URI became invalid", e);
        }

        // From here on, listener consumers and AuthRetryFilter can dereference the client.
        clientReference.set(client);

        ActivityWebsocketClient ws = webSocket != null ? webSocket : new ActivityWebsocketClient(serverUrl, mapper);

        // Read once per build, defaulting to false, so toggling the setting affects only sessions
        // built afterwards.
        boolean isNetworkLoggingEnabled = UserEditablePreferences.getBooleanSettingIfNotPresent("ShowNetworkLog", false);

        if (isNetworkLoggingEnabled) {
            ws.addActivityListener(item -> {
                // Compared case-insensitively; any direction other than "Out" is logged as
                // incoming.
                if (item.direction.equalsIgnoreCase("Out")) {
                    NetworkLog.logOutgoingWebsocketMessage(item.endpoint, item.message);
                } else {
                    NetworkLog.logIncomingWebsocketMessage(item.endpoint, item.message);
                }
            });
        }
        accessTokenRefreshListener.addListener(ws::setAuthToken);
        // The starting token is applied directly, since the listener consumers only react to
        // tokens delivered through the AccessTokenRefreshListener.
        if (this.accessToken != null) {
            client.setAuthToken(accessToken);
            ws.setAuthToken(accessToken);
        }

        // Both lookups pick the first manifest server whose URI string equals serverUrl exactly.
        String serverUrlString = getServerUrlString();
        String serverName = getServerName();

        return new NucleusSession(client, ws, serverUrlString, serverUrl.toASCIIString(), serverName);
    }

    @Nullable
    private String getServerName() {
        if (serverManifest == null) {
            return null;
        }
        String currentUrl = serverUrl.toASCIIString();
        Optional<NucleusServer> nucleusServer = serverManifest.getServers().stream()
                .filter(s -> Objects.equals(s.getUri().toASCIIString(), currentUrl)).findFirst();
        String name = nucleusServer
                .map(s -> s.geneiousAppUrl)
                .map(URI::toASCIIString).orElse(null);
        return name;
    }

    @Nullable
    private String getServerUrlString() {
        if (serverManifest == null) {
            return null;
        }
        String currentUrl = serverUrl.toASCIIString();

        URI uri = serverManifest.getServers().stream()
                .filter(s -> Objects.equals(s.getUri().toASCIIString(), currentUrl))
                .findFirst()
                .map(s -> s.maintenancePage).orElse(null);
        return uri == null ? null : uri.toASCIIString();
    }

    /**
     * Runs on every request and warns only when the request is issued on the Swing event thread
     * while developer mode is on.
     */
    private ClientRequestFilter createEdtCheckFilter() {
        return requestContext -> {
            if (SwingUtilities.isEventDispatchThread() && CloudPreferences.isDeveloperMode()) {
                warnNetworkOnEdt();
            }
        };
    }

    /**
     * Per-builder record of stack traces already printed, so the full trace for a given call path
     * appears once and repeats get a one-line warning.
     */
    private final Set<String> reportedStackTraces = new HashSet<>();
    private void warnNetworkOnEdt() {
        assert SwingUtilities.isEventDispatchThread() : "This method must only be called from the EDT";

        // Each frame becomes a line like "\tat pkg.Cls.method() (pkg.Cls:42)", and the whole
        // string is the key for duplicate detection.
        String stacktrace = Arrays.stream(Thread.currentThread().getStackTrace()).map(s -> "\tat " + s.getClassName() + "." + s.getMethodName() + "() (" + s.getClassName() + ":" + s.getLineNumber() + ")").collect(Collectors.joining("\n"));
        if (reportedStackTraces.contains(stacktrace)) {
            Logs.warning("Cloud: Network traffic detected on EDT (identical stacktrace to one previously reported)");
        } else {
            Logs.warning("Cloud: Network traffic detected on EDT, new stacktrace: \n"  + stacktrace);
            reportedStackTraces.add(stacktrace);
        }
    }

    public NucleusClientBuilder addResponseFilter(ClientResponseFilter responseFilter) {
        responseFilters.add(responseFilter);
        return this;
    }

    public NucleusClientBuilder setRememberCredentials(boolean rememberCredentials) {
        this.rememberCredentials = rememberCredentials;
        return this;
    }

    public NucleusClientBuilder setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public NucleusClientBuilder setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public NucleusClientBuilder setHindrances(ClientHindrances hindrances) {
        this.hindrances = hindrances;
        return this;
    }

    public NucleusClientBuilder setWebSocket(@Nullable ActivityWebsocketClient webSocket) {
        this.webSocket = webSocket;
        return this;
    }

    public NucleusClientBuilder setLoggingType(NucleusClientConfig.LoggingType loggingType) {
        this.loggingType = loggingType;
        return this;
    }

    public NucleusClientBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public NucleusClientBuilder setLicenseListener(LicenseListener licenseListener) {
        this.licenseListener = licenseListener;
        return this;
    }

    /**
     * Restores, resets to defaults and saves, leaving the server empty and both tokens cleared so
     * loadFromPreferences finds no session.
     */
    public static void clearPreferences() {
        AuthOptions options = new AuthOptions();
        options.restorePreferences();
        options.restoreDefaults();
        options.saveToDisk();
    }

    public NucleusClientBuilder setLicenseFilter(CloudBootstrap licenseFilter) {
        this.licenseFilter = licenseFilter;
        return this;
    }

    public NucleusClientBuilder setTokenHolder(UserRefreshListener tokenHolder) {
        this.tokenHolder = tokenHolder;
        return this;
    }

    /**
     * Persisted server and token values shared by loadFromPreferences, clearPreferences and the
     * listeners set up in build.
     */
    public static class AuthOptions extends Options {
        /**
         * Defaults to an empty string, which loadFromPreferences treats as no saved session.
         */
        public StringOption serverOption = addStringOption("The server currently logged in to", "server", "");
        public PasswordOption accessTokenOption = addCustomOption(new PasswordOption("The current access token", "accessToken", false, true));
        public PasswordOption refreshTokenOption = addCustomOption(new PasswordOption("The current refresh token", "refreshToken", false, true));

        // Saves the options and flushes the preferences to disk immediately
        private void saveToDisk() {
            savePreferences();
            try {
                assert this instanceof Options : "Save to disk assumes this class is an Options";
                // Forces the saved values to the backing store at once; a flush failure is only
                // logged and never reaches the caller.
                Preferences.userNodeForPackage(Options.class).flush();
            } catch (BackingStoreException e) {
                Logs.warning("Failed to flush preferences to disk");
            }
        }
    }
}
