/*
 * Assembles a NucleusClient2 from a server URI, an outage URI and optional tokens. These are given
 * through fluent setters or restored from stored AuthOptions preferences. build() registers a
 * chain of JAX-RS filters on the client config: token capture, auth retry and concurrency
 * limiting, plus optional EDT-traffic, tracking, network-log and hindrance filters. When
 * storeCredentials is set, rotated access and refresh tokens are written back to preferences. The
 * auth retry filter needs the client before it exists, so it gets an AtomicReference that is
 * filled once the client is built. Every captured access token re-authenticates the websocket
 * client, reschedules a refresh 30 seconds before expiry and, if a license listener is set,
 * updates it.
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
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.tracking.CloudContext;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.nucleus.filter.AttemptCountFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.AuthRetryFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.AuthTokenCaptureFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.ClientHindrancesFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.ConcurrencyLimitFilter;
import com.nordedex.plugins.cloud.client.nucleus.filter.NetworkLogFilter;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebsocketClient;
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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;

public final class NucleusClientBuilder {
    public static final long DEFAULT_TIMEOUT_SECONDS = Duration.ofSeconds(60).toSeconds();

    public static final long MAX_SESSION_SECONDS = Duration.ofDays(30).toSeconds();
    private static final long TOKEN_REFRESH_MARGIN_SECONDS = Duration.ofSeconds(30).toSeconds();
    public static final int MAX_RETRIES = 5;
    public static final int DEFAULT_PAGE_SIZE = 2000;
    public static final int PAGE_SIZE_LIMIT = 2001;
    public static final int LARGE_PAGE_SIZE = 5001;
    public static final int NO_LIMIT = Integer.MAX_VALUE;
    public static final int NO_LIMIT_MINUS_ONE = Integer.MAX_VALUE - 1;
    public static final Set<String> AUTH_PATHS = Set.of(
            "/api/nucleus/v2/auth/refresh-access",
            "/api/nucleus/v2/auth/login-prime",
            "/api/nucleus/v2/auth/login"
    );
    static {
        // Checked only with assertions on. With a 30-second margin and a 60-second timeout it
        // holds, since 30 + 10 = 40 < 60.
        assert TOKEN_REFRESH_MARGIN_SECONDS + 10 < DEFAULT_TIMEOUT_SECONDS : "Access token will be refreshed too often due to short token lifespan";
    }

    private final ObjectMapper mapper;
    private final URI serverUri;
    private final URI outageUri;
    /**
     * Both tokens may be null. A null access token means build() sets no initial auth token, and a
     * null refresh token is passed on to the AuthTokenStore.
     */
    private String accessToken;
    private String refreshToken;
    private boolean storeCredentials;
    private ClientHindrances hindrances;
    private UserRefreshListener connectionHandler;
    private CloudContext tracker;
    private NucleusClientConfig.LoggingType loggingType;
    private String userAgent;

    /**
     * Filters collected by addResponseFilter; they reach the client only when build() registers
     * them, so adding one after build has no effect on that client.
     */
    private final List<ClientResponseFilter> responseFilters = new ArrayList<>();
    private LicenseListener licenseListener;

    private NucleusClientBuilder(URI serverUri, URI outageUri, ObjectMapper mapper) {
        this.serverUri = serverUri;
        this.mapper = mapper;
        this.outageUri = outageUri;
    }

    /**
     * Returns empty when there is no usable stored login. A blank access token or server also
     * wipes all stored credentials, while a blank maintenance URL returns empty and leaves them in
     * place.
     */
    public static Optional<NucleusClientBuilder> fromPreferences(ObjectMapper mapper) {
        AuthOptions options = new AuthOptions();
        options.restorePreferences();

        String server = options.serverOption.getValue();
        String accessToken = options.accessTokenOption.getPassword();
        String refreshToken = options.refreshTokenOption.getPassword();
        if (accessToken == null || accessToken.isBlank() || server == null || server.isBlank()) {
            clearStoredCredentials();
            return Optional.empty();
        }
        String maintenanceUrl = options.maintenancePageOption.getValue();
        if(maintenanceUrl.trim().length() == 0) {
            Logs.info("Client hasn't set the maintenance url before ");
            return Optional.empty();
        }
        // A blank stored refresh token is turned into null, so the builder treats it the same as
        // having none.
        if (refreshToken == null || refreshToken.isBlank()) {
            refreshToken = null;
        }

        NucleusClientBuilder builder;
        try {
            builder = new NucleusClientBuilder(new URI(server), new URI(maintenanceUrl), mapper);
        } catch (URISyntaxException e) {
            // A stored server or maintenance string that is not a valid URI is an unrecoverable
            // state, so it surfaces as an unchecked exception.
            throw new RuntimeException("Stored URI was not valid for Geneious Cloud Server", e);
        }
        // A builder restored from preferences keeps persisting tokens, so each token the server
        // rotates overwrites the stored one.
        builder.setStoreCredentials(true);
        builder.setAccessToken(accessToken);
        builder.setRefreshToken(refreshToken);
        return Optional.of(builder);
    }

    public static NucleusClientBuilder create(URI serverUri, URI outageUri, ObjectMapper mapper) {
        return new NucleusClientBuilder(serverUri, outageUri, mapper);
    }

    public NucleusClient2 build() {
        assert serverUri != null;
        // A fresh AuthOptions is filled with the current server and outage URIs. Every save made
        // by the token listeners below writes these values out along with the token. outageUri
        // must be non-null here.
        final AuthOptions options = new AuthOptions();
        options.serverOption.setValue(serverUri.toASCIIString());
        options.maintenancePageOption.setValue(outageUri.toASCIIString());

        final NucleusClientConfig clientConfig = new NucleusClientConfig(serverUri.toASCIIString());

        try {
            // If the default SSL context can't be obtained, the failure is only logged and the
            // config keeps whatever SSL setup it has by default.
            clientConfig.sslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            Logs.warning("Failed to get default SSL Context " + e.getMessage());
        }

        if(userAgent != null && !userAgent.isEmpty()) {
            clientConfig.userAgent(userAgent);
        }

        // closing the loop for filters
        AtomicReference<NucleusClient> clientReference = new AtomicReference<>();
        // The refresh token lives in this store so that AuthRetryFilter can replace it. Its change
        // listener persists each new value.
        AuthTokenStore refreshTokenStore = new AuthTokenStore(refreshToken);

        if(storeCredentials) {
            refreshTokenStore.addChangeListener(() -> {
                String refreshToken = refreshTokenStore.getToken();
                // A cleared refresh token is stored as an empty string, which fromPreferences
                // later reads back as no refresh token.
                if(refreshToken == null) {
                    refreshToken = "";
                }
                // Both persisting listeners lock the same options object, so a refresh-token save
                // and an access-token save can't interleave their writes.
                synchronized (options) {
                    options.refreshTokenOption.setPassword(refreshToken);
                    options.savePreferencesToDisk();
                }
            });
        }
        // The EDT traffic filter is added only outside a packaged distribution.
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            clientConfig.register(createEdtTrafficFilter());
        }
        responseFilters.forEach(clientConfig::register);
        AuthTokenCaptureFilter accessTokenCaptureFilter = new AuthTokenCaptureFilter();
        if(storeCredentials) {
            accessTokenCaptureFilter.addListener(accessToken -> {
                synchronized (options) {
                    options.accessTokenOption.setPassword(accessToken);
                    options.savePreferencesToDisk();
                }
            });
        }
        // Only a positive license is pushed at build time; a missing or unlicensed initial token
        // leaves the listener untouched until a token is captured.
        boolean hasInitialLicense = accessToken != null && TokenClaims.hasLicense(accessToken);
        if (licenseListener != null) {
            if (hasInitialLicense) {
                licenseListener.updateLicenseState(true);
            }
            // Every captured token updates the license state, so a refreshed token without the
            // license claim turns it off.
            accessTokenCaptureFilter.addListener(token -> licenseListener.updateLicenseState(TokenClaims.hasLicense(token)));
        }

        clientConfig.register(accessTokenCaptureFilter);

        var authRefreshFilter = new AuthRetryFilter(clientReference, refreshTokenStore, connectionHandler);

        accessTokenCaptureFilter.addListener(new Consumer<>() {
            private final AtomicReference<ScheduledFuture<?>> scheduledRefresh = new AtomicReference<>();

            @Override
            public void accept(String token) {
                scheduleRefresh(token);
            }

            // Schedules a refresh 30 seconds before the token expires: a token expiring ten
            // minutes from now gives a delay of 570 seconds. The delay is truncated to whole
            // seconds.
            private void scheduleRefresh(String token) {
                Instant expiry = TokenClaims.expiresAt(token);
                Instant refreshTime = expiry.minus(TOKEN_REFRESH_MARGIN_SECONDS, ChronoUnit.SECONDS);

                var scheduled = CloudExecutors.schedule(
                        authRefreshFilter::refreshStoredToken,
                        Duration.between(Instant.now(), refreshTime).toSeconds(),
                        TimeUnit.SECONDS
                );
                // Only the refresh for the newest token stays pending. The previous one is
                // cancelled with cancel(false), so a refresh already running is not interrupted.
                var lastScheduled = scheduledRefresh.getAndSet(scheduled);
                if (lastScheduled != null) {
                    lastScheduled.cancel(false);
                }
            }
        });

        clientConfig.register(authRefreshFilter);
        clientConfig.register(new ConcurrencyLimitFilter());

        if(tracker != null) {
            clientConfig.register(new AttemptCountFilter(tracker));
        }

        // The network-log setting is read once here, so turning it on or off later does not change
        // a client that is already built.
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("ShowNetworkLog", false)) {
            clientConfig.register(new NetworkLogFilter());
        }
        if (hindrances != null) {
            clientConfig.register(new ClientHindrancesFilter(hindrances));
        }

        if (loggingType != null) {
            clientConfig.logging(loggingType);
        }

        // Turns off Jersey's HTTP compliance checks on requests made through this client.
        clientConfig.property("jersey.config.client.suppressHttpComplianceValidation", true);

        final NucleusClient client;
        try {
            client = new NucleusClient(clientConfig);
        } catch (URISyntaxException e) {
            throw new RuntimeException("URI became invalid", e);
        }

        // Filled only after construction, because the client needs the filters and AuthRetryFilter
        // needs the client.
        clientReference.set(client);

        // done with the loop
        WebsocketClient wsClient = new WebsocketClient(serverUri, mapper);
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("ShowNetworkLog", false)) {
            wsClient.addLogListener(item -> {
                // The "Out" classifier is matched ignoring case; every other classifier is logged
                // as incoming.
                if (item.classifier.equalsIgnoreCase("Out")) {
                    NetworkLog.logOutgoingWebsocketMessage(item.message, item.kind);
                } else {
                    NetworkLog.logIncomingWebsocketMessage(item.message, item.kind);
                }
            });
        }
        // Each newly captured access token is also sent to the websocket client, so the socket
        // follows token refreshes.
        accessTokenCaptureFilter.addListener(wsClient::authenticate);

        // The initial token is set directly on both clients because the capture filter sees only
        // tokens from later responses.
        if (accessToken != null) {
            client.setAuthToken(accessToken);
            wsClient.authenticate(accessToken);
        }
        return new NucleusClient2(client, wsClient, outageUri);   }

    private ClientRequestFilter createEdtTrafficFilter() {
        // The filter does work only for requests started on the Swing event thread while cloud
        // debug logging is on.
        return requestContext -> {
            if (SwingUtilities.isEventDispatchThread() && CloudPreferences.isDebugLogging()) {
                reportEdtTraffic();
            }
        };
    }

    /**
     * Holds each stack trace already printed in full. It is used only on the event thread, which
     * the assert in reportEdtTraffic checks.
     */
    private final Set<String> reportedStackTraces = new HashSet<>();

    private void reportEdtTraffic() {
        assert SwingUtilities.isEventDispatchThread() : "This method must only be called from the EDT";
        // Only displays the full stack trace once to avoid spamming
        String stackTraceString = Arrays.stream(Thread.currentThread().getStackTrace())
                .map(stackTraceElement -> "\tat " +
                        stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + "()" +
                        " (" + stackTraceElement.getClassName() + ":" + stackTraceElement.getLineNumber() + ")")
                .collect(Collectors.joining("\n"));

        if (reportedStackTraces.contains(stackTraceString)) {
            Logs.warning("Cloud: Network traffic detected on EDT (identical stacktrace to one previously reported)");
        } else {
            Logs.warning("Cloud: Network traffic detected on EDT, new stacktrace: \n" + stackTraceString);
            reportedStackTraces.add(stackTraceString);
        }
    }

    public NucleusClientBuilder addResponseFilter(ClientResponseFilter responseFilter) {
        responseFilters.add(responseFilter);
        return this;
    }

    public NucleusClientBuilder setStoreCredentials(boolean storeCredentials) {
        this.storeCredentials = storeCredentials;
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
     * Restores the stored options, resets them to their defaults (empty server, maintenance page
     * and tokens) and writes the result, removing any saved login.
     */
    public static void clearStoredCredentials() {
        AuthOptions options = new AuthOptions();
        options.restorePreferences();
        options.restoreDefaults();
        options.savePreferencesToDisk();
    }

    public NucleusClientBuilder setTracker(CloudContext tracker) {
        this.tracker = tracker;
        return this;
    }

    public NucleusClientBuilder setConnectionHandler(UserRefreshListener connectionHandler) {
        this.connectionHandler = connectionHandler;
        return this;
    }

    /**
     * Holds the values that survive restarts: the server, the outage page and both tokens. Strings
     * default to empty, which fromPreferences treats as no stored login.
     */
    public static class AuthOptions extends Options {
        public StringOption serverOption = addStringOption("The server currently logged in to", "server", "");
        public StringOption maintenancePageOption = addStringOption("The server currently use outage page", "maintenancePage", "");
        public PasswordOption accessTokenOption = addCustomOption(new PasswordOption("The current access token", "accessToken", false, true));
        public PasswordOption refreshTokenOption = addCustomOption(new PasswordOption("The current refresh token", "refreshToken", false, true));

        private void savePreferencesToDisk() {
            // savePreferences alone may leave values buffered. Flushing the java.util.prefs node
            // for the Options package forces them to storage now, and a failed flush is only
            // logged.
            savePreferences();
            try {
                assert this instanceof Options : "Save to disk assumes this class is an Options";
                Preferences.userNodeForPackage(Options.class).flush();
            } catch (BackingStoreException e) {
                Logs.warning("Failed to flush preferences to disk");
            }
        }
    }
}
