/*
 * Assembles a NucleusClient2 from a server URL, an optional server manifest and token settings.
 * fromStoredOptions seeds a builder from persisted AuthOptions, and the fluent setters record
 * settings for build(). build() fills a client config with filters and wires token listeners so
 * that each access token reported by AuthTokenFilter reaches the REST client, the activity-stream
 * websocket, an optional restricted-mode listener, optional persisted storage and a scheduled
 * refresh. An AtomicReference lets filters registered before the client exists reach it once it is
 * constructed.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.NetworkLog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.nucleus.jerseyfilters.AuthRetryFilter;
import com.nordedex.plugins.cloud.client.nucleus.jerseyfilters.AuthTokenFilter;
import com.nordedex.plugins.cloud.client.nucleus.jerseyfilters.ClientHindrancesFilter;
import com.nordedex.plugins.cloud.client.nucleus.jerseyfilters.ConcurrencyLimitFilter;
import com.nordedex.plugins.cloud.client.nucleus.jerseyfilters.NetworkLogFilter;
import com.nordedex.plugins.cloud.client.nucleus.jerseyfilters.SignpostFilter;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityStreamClient;
import com.nordedex.plugins.cloud.login.ServerInfo;
import com.nordedex.plugins.cloud.login.ServerManifest;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.ClientResponseFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

public final class NucleusClientBuilder {

    public static final long ACCESS_TOKEN_LIFESPAN_SECONDS = Duration.ofMinutes(20).toSeconds();
    /**
     * Refreshes are scheduled this many seconds before an access token's expiry.
     */
    private static final long REFRESH_MARGIN_SECONDS = Duration.ofSeconds(30).toSeconds();
    public static final int MAX_REFRESH_ATTEMPTS = 5;
    public static final int FIRST_APP_STATUS = 2000;
    public static final int SECOND_APP_STATUS = 2001;
    public static final int THIRD_APP_STATUS = 5001;
    public static final int UNBOUNDED_LIMIT = Integer.MAX_VALUE;
    public static final int UNBOUNDED_LIMIT_MINUS_ONE = Integer.MAX_VALUE - 1;

    /**
     * Set.of makes this immutable and rejects duplicate or null paths when the class loads.
     */
    public static final Set<String> AUTH_ENDPOINTS = Set.of(
            "/api/nucleus/v2/auth/refresh-access",
            "/api/nucleus/v2/auth/login-prime",
            "/api/nucleus/v2/auth/login"
    );

    static {
        // Checked only when assertions are enabled: 30 + 10 is below 1200, so a refresh cannot be
        // scheduled almost immediately after a full-lifespan token is issued.
        assert (REFRESH_MARGIN_SECONDS + 10 < ACCESS_TOKEN_LIFESPAN_SECONDS) : "Access token will be refreshed too often due to short token lifespan";
    }

    private final ObjectMapper objectMapper;
    private final URI serverUrl;
    private final ServerManifest serverManifest;
    /**
     * Caller-supplied filters; each build() registers all of them ahead of the built-in filters.
     */
    private final List<ClientResponseFilter> responseFilters = new ArrayList<>();
    private String authToken;
    private String refreshToken;
    /**
     * When true, build() writes every new access token and refresh token back into AuthOptions.
     */
    private boolean persistTokens;
    private ClientHindrances hindrances;
    private UserDetailsUpdateListener tokenProvider;
    private SignpostingSetup signposting;
    private NucleusClientConfig.LoggingType loggingType;
    private ConnectionCallback restrictedModeListener;
    private ActivityStreamClient websocketClient;

    private NucleusClientBuilder(URI serverUrl, ServerManifest serverManifest, ObjectMapper objectMapper) {
        this.serverUrl = serverUrl;
        this.objectMapper = objectMapper;
        this.serverManifest = serverManifest;
    }

    /**
     * Returns empty, after wiping the stored options, when either the access token or the server
     * URL is null or blank. A stored URL that fails to parse throws instead of returning empty. A
     * returned builder has persistence switched on.
     */
    public static Optional<NucleusClientBuilder> fromStoredOptions(ObjectMapper objectMapper,
                                                                   ServerManifest serverManifest) {
        AuthOptions authOptions = new AuthOptions();
        String serverUrl = authOptions.getServerUrl();
        String accessToken = authOptions.getAccessToken();
        String refreshToken = authOptions.getRefreshToken();

        if (accessToken == null || accessToken.isBlank() || serverUrl == null || serverUrl.isBlank()) {
            clearStoredOptions();
            return Optional.empty();
        }

        // Normalises a blank refresh token to null. Build() persists a cleared refresh token as
        // "", so this is how it reads back as absent.
        if (refreshToken != null && refreshToken.isBlank()) {
            refreshToken = null;
        }

        URI serverUri;
        try {
            serverUri = new URI(serverUrl);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Stored URI was not valid for Geneious Cloud Server", e);
        }

        NucleusClientBuilder builder = NucleusClientBuilder.create(serverUri, serverManifest, objectMapper)
                                                           .setPersistTokens(true)
                                                           .setAuthToken(accessToken)
                                                           .setRefreshToken(refreshToken);
        return Optional.of(builder);

    }

    public static NucleusClientBuilder create(
            URI serverUrl,
            ServerManifest serverManifest,
            ObjectMapper objectMapper) {
        return new NucleusClientBuilder(serverUrl, serverManifest, objectMapper);
    }

    /**
     * Each call writes the server URL into AuthOptions and builds a new client with its own
     * refresh-token store, even when persistTokens is false. Listeners run in registration order
     * when AuthTokenFilter reports a token, so the REST client is updated before persistence,
     * restricted mode, the refresh schedule and the websocket.
     */
    public NucleusClient2 build() {
        assert serverUrl != null;
        AuthOptions authOptions = new AuthOptions();
        authOptions.setServerUrl(serverUrl.toASCIIString());
        NucleusClientConfig clientConfig = new NucleusClientConfig(serverUrl.toASCIIString());
        // The library's own refresh is turned off because refreshing is driven by AuthRetryFilter
        // and the scheduled task below.
        clientConfig.setAutoRefreshAccess(false);
        try {
            // If the default SSL context is unavailable, this is only logged and the config is
            // built without it.
            clientConfig.sslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            Logs.warning("Failed to get default SSL Context " + e.getMessage());
        }
        // Produces an agent such as "geneious-prime/<app version> geneious-cloud-plugin/<plugin
        // version>".
        clientConfig.userAgent(String.format(
                "%s/%s %s/%s",
                "geneious-prime",
                Geneious.getVersion(),
                "geneious-cloud-plugin",
                CloudPlugin.version
        ));
        // Empty until the client is constructed further down. Filters must go into the config
        // before the client exists, so listeners read the client through this reference when a
        // token arrives.
        AtomicReference<NucleusClient> clientRef = new AtomicReference<>();
        RefreshTokenStore refreshTokenStore = new RefreshTokenStore(this.refreshToken);
        if (this.persistTokens) {
            // A null refresh token is stored as "", which fromStoredOptions later treats as no
            // refresh token.
            refreshTokenStore.addChangeListener(() -> {
                String refreshToken = refreshTokenStore.getRefreshToken();
                if (refreshToken == null) {
                    refreshToken = "";
                }

                // Both persisting listeners lock the same AuthOptions instance, so access-token
                // and refresh-token writes arriving on different threads do not interleave.
                synchronized (authOptions) {
                    authOptions.setRefreshToken(refreshToken);
                }
            });
        }

        responseFilters.forEach(clientConfig::register);
        AuthTokenFilter authFilter = new AuthTokenFilter();
        authFilter.addTokenListener(token -> clientRef.get().setAuthToken(token));
        if (this.persistTokens) {
            authFilter.addTokenListener(token -> {
                synchronized (authOptions) {
                    authOptions.setAccessToken(token);
                }
            });
        }
        // A null initial token counts as unrestricted.
        boolean isLocked = authToken != null && TokenUtils.isRestricted(authToken);
        if (restrictedModeListener != null) {
            // The listener gets the initial state straight away, then an update for every later
            // token.
            restrictedModeListener.updateRestrictedMode(isLocked);
            authFilter.addTokenListener(s -> restrictedModeListener.updateRestrictedMode(TokenUtils.isRestricted(s)));
        }
        clientConfig.register(authFilter);
        // The retry filter shares the client reference and the refresh store; the token provider
        // may still be null if no setter supplied it.
        AuthRetryFilter authRetryFilter = new AuthRetryFilter(clientRef, refreshTokenStore, tokenProvider);
        // Schedules a refresh shortly before each new access token expires, replacing any pending one
        authFilter.addTokenListener(new Consumer<>() {
            // Holds the most recently scheduled refresh so that a newer token can cancel it.
            private final AtomicReference<CompletableFuture<?>> pending = new AtomicReference<>();
            @Override
            public void accept(String accessToken) {
                // Example: a token expiring 600 s from now gives a delay of 570 s; toSeconds
                // truncates any fractional second.
                Instant refreshAt = TokenUtils.getExpiry(accessToken)
                                              .minus(REFRESH_MARGIN_SECONDS, ChronoUnit.SECONDS);
                CompletableFuture<?> nextRefresh = CloudThreadUtilities.schedule(authRetryFilter::refreshToken, Duration.between(Instant.now(), refreshAt).toSeconds(), TimeUnit.SECONDS);
                CompletableFuture<?> previous = pending.getAndSet(nextRefresh);
                if (previous != null) {
                    // cancel(false) does not interrupt a refresh that has already started running.
                    previous.cancel(false);
                }
            }
        });
        clientConfig.register(authRetryFilter);
        clientConfig.register(new ConcurrencyLimitFilter());
        // Signposting and hindrance filters are added only when they were set; the concurrency and
        // network-log filters are always added.
        if (signposting != null) {
            clientConfig.register(new SignpostFilter(signposting));
        }
        clientConfig.register(new NetworkLogFilter());
        if (hindrances != null) {
            clientConfig.register(new ClientHindrancesFilter(hindrances));
        }
        if (loggingType != null) {
            clientConfig.logging(loggingType);
        }
        // Tells Jersey to suppress its HTTP compliance validation, so requests it would otherwise
        // reject are still sent.
        clientConfig.property("jersey.config.client.suppressHttpComplianceValidation", Boolean.TRUE);

        NucleusClient client;
        try {
            // The constructor parses the URL string again; a failure is rethrown unchecked.
            client = new NucleusClient(clientConfig);
        } catch (URISyntaxException e) {
            throw new RuntimeException("URI became invalid", e);
        }
        // From here on, token listeners that read clientRef find the client.
        clientRef.set(client);

        // An injected websocket client is reused; otherwise a new one is created for the same
        // server.
        ActivityStreamClient activityStreamClient = this.websocketClient != null ?
                this.websocketClient : new ActivityStreamClient(serverUrl, objectMapper);
        // The preference is read once, at build time. Items whose direction is "Out" (any case)
        // are logged as outgoing and every other item as incoming.
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("ShowNetworkLog", false)) {
            activityStreamClient.addLogListener(logItem -> {
                if (logItem.direction.equalsIgnoreCase("Out")) {
                    NetworkLog.logOutgoingWebsocketMessage(logItem.address, logItem.message);
                } else {
                    NetworkLog.logIncomingWebsocketMessage(logItem.address, logItem.message);
                }
            });
        }
        authFilter.addTokenListener(accessToken -> activityStreamClient.authenticate(accessToken));
        // The initial token is applied directly, because the listeners above run only when
        // AuthTokenFilter reports a token.
        if (authToken != null) {
            client.setAuthToken(authToken);
            activityStreamClient.authenticate(authToken);
        }

        // Each URL is null when there is no manifest, no matching server or no value set for that
        // type.
        String maintenanceUrl = getWebUrl(WebUrlType.MAINTENANCE);
        String mainWebUrl = getWebUrl(WebUrlType.GENEIOUS);
        String biologicsWebUrl = getWebUrl(WebUrlType.BIOLOGICS);
        return new NucleusClient2(client, activityStreamClient, maintenanceUrl, serverUrl.toASCIIString(),
                mainWebUrl, biologicsWebUrl, refreshTokenStore);
    }

    private enum WebUrlType {
        GENEIOUS,
        BIOLOGICS,
        MAINTENANCE
    }

    @Nullable
    private String getWebUrl(WebUrlType type) {
        if(serverManifest == null) {
            return null;
        }
        String serverUrlString = serverUrl.toASCIIString();
        for(ServerInfo info : serverManifest.getServers()) {
            if(Objects.equals(info.getUrl().toASCIIString(), serverUrlString)) {
                URI mainWebUrl;
                switch(type) {
                    case MAINTENANCE:
                        mainWebUrl = info.maintenanceUrl;
                        break;
                    case BIOLOGICS:
                        mainWebUrl = info.biologicsWebUrl;
                        break;
                    case GENEIOUS:
                        mainWebUrl = info.geneiousWebUrl;
                        break;
                    default:
                        // Reached only if a constant is added to WebUrlType without a case here.
                        throw new IllegalStateException("Unexpected value: " + type);
                }
                return mainWebUrl == null ? null : mainWebUrl.toASCIIString();
            }
        }
        return null;
    }

    public NucleusClientBuilder addResponseFilter(ClientResponseFilter filter) {
        this.responseFilters.add(filter);
        return this;
    }

    public NucleusClientBuilder setPersistTokens(boolean persistTokens) {
        this.persistTokens = persistTokens;
        return this;
    }

    public NucleusClientBuilder setAuthToken(String authToken) {
        this.authToken = authToken;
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

    /**
     * Passing null makes build() create its own ActivityStreamClient.
     */
    public NucleusClientBuilder setWebsocketClient(@Nullable ActivityStreamClient activityStreamClient) {
        this.websocketClient = activityStreamClient;
        return this;
    }

    public NucleusClientBuilder setLoggingType(NucleusClientConfig.LoggingType loggingType) {
        this.loggingType = loggingType;
        return this;
    }

    public NucleusClientBuilder setRestrictedModeListener(ConnectionCallback restrictedModeListener) {
        this.restrictedModeListener = restrictedModeListener;
        return this;
    }

    /**
     * Creates a fresh AuthOptions and clears it; fromStoredOptions does this whenever the stored
     * access token or URL is missing.
     */
    public static void clearStoredOptions() {
        AuthOptions authOptions = new AuthOptions();
        authOptions.clear();
    }

    public NucleusClientBuilder setSignposting(SignpostingSetup setup) {
        this.signposting = setup;
        return this;
    }

    /**
     * Passed to AuthRetryFilter at build time.
     */
    public NucleusClientBuilder setTokenProvider(UserDetailsUpdateListener userDetailsUpdateListener) {
        this.tokenProvider = userDetailsUpdateListener;
        return this;
    }
}
