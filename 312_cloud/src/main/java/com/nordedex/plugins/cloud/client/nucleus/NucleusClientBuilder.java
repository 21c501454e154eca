/*
 * Assembles a NucleusClient and a websocket client into a NucleusServerConnection. Setters only
 * store values; build wires the filters and token handling. Each new access token from
 * AccessTokenInterceptor fans out to its listeners: the client, the stored options, the
 * restricted-mode listener, a refresh scheduler and the websocket. The refresh token lives in a
 * TokenHolder, whose changes are written back to AuthOptions when saveTokens is set.
 * fromStoredAuth rebuilds a builder from saved preferences, and clearStoredAuth wipes them.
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
import com.nordedex.plugins.cloud.client.nucleus.filters.AccessTokenInterceptor;
import com.nordedex.plugins.cloud.client.nucleus.filters.TokenRefreshFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.SessionFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.RequestIdFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.ResponseFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.HindrancesFilter;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebsocketClient;
import com.nordedex.plugins.cloud.config.CloudConfig;
import com.nordedex.plugins.cloud.login.ServerEntry;
import com.nordedex.plugins.cloud.login.ServerManifest;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import javax.ws.rs.client.ClientResponseFilter;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * Builds a {@link NucleusServerConnection}. Set the required parameters and call {@link #build()}.
 * <p>
 * For all parameters: if the parameter is not set the default is used.
 * <p>
 * <b>Defaults:</b>
 * </p>
 * <table border=1>
 *   <tr><td><b>Parameter</b></td><td><b>Default value</b></td></tr>
 *   <tr><td>{@link #serverUri}</td><td>No default server, must be set manually</td></tr>
 *   <tr><td>{@link #saveTokens}</td><td>false</td></tr>
 *   <tr><td>{@link #loggingType}</td><td>null</td></tr>
 * </table>
 *
 */
public final class NucleusClientBuilder {
    /**
     * 20 minutes is 1200 seconds; the static assertion below checks the refresh margin against
     * this.
     */
    public static final long ACCESS_TOKEN_LIFETIME_SECONDS = Duration.ofMinutes(20).toSeconds();
    /**
     * How long before the access token expires we cause it to be refreshed
     */
    private static final long TOKEN_REFRESH_MARGIN_SECONDS = Duration.ofSeconds(30).toSeconds();

    // Checks that the refresh margin is well below the access token lifetime.
    static {
        // With a 30 second margin, 30 + 10 < 1200 holds; the check runs only when assertions are
        // enabled.
        assert TOKEN_REFRESH_MARGIN_SECONDS + 10 < ACCESS_TOKEN_LIFETIME_SECONDS
                : "Access token will be refreshed too often due to short token lifespan";
    }

    public static final int MAX_RETRY_COUNT = 5;
    public static final int CODE_CLIENT_TIMEOUT = 2000;
    public static final int CODE_CLIENT_RETRY = 2001;
    public static final int CODE_SERVER_TIMEOUT = 5001;
    /**
     * Equal to Integer.MAX_VALUE; the limit constant below is one less.
     */
    public static final int UNLIMITED_DEPTH = 2147483647;
    public static final int UNLIMITED_DEPTH_LIMIT = 2147483646;

    public static final Set<String> AUTH_ENDPOINT_PATHS = Set.of("/api/nucleus/v2/auth/refresh-access",
            "/api/nucleus/v2/auth/login-prime",
            "/api/nucleus/v2/auth/login");

    private final ObjectMapper objectMapper;
    private final URI serverUri;
    private final ServerManifest serverManifest;
    /**
     * May be null, in which case build presets no token and reports restricted mode as false.
     */
    private String accessToken;
    /**
     * Handed to the TokenHolder as its starting value; fromStoredAuth turns a blank stored value
     * into null.
     */
    private String refreshToken;
    private boolean saveTokens;
    private ClientHindrances hindrances;
    /**
     * May be null; it is passed unchanged to TokenRefreshFilter.
     */
    private ConnectionFactory connectionFactory;
    private CloudConfig cloudConfig;
    private NucleusClientConfig.LoggingType loggingType;
    /**
     * Registered on the client config in insertion order, ahead of the built-in filters.
     */
    private final List<ClientResponseFilter> responseFilters = new ArrayList<>();
    private RestrictedModeListener restrictedModeListener;
    private WebsocketClient websocketClient;

    private NucleusClientBuilder(URI serverUri, ServerManifest serverManifest, ObjectMapper objectMapper) {
        this.serverUri = serverUri;
        this.objectMapper = objectMapper;
        this.serverManifest = serverManifest;
    }

    /**
     * Returns empty and wipes stored auth when the server or the access token is missing or blank,
     * so a half-saved login is not reused. A missing refresh token alone does not block restoring.
     * The builder has saveTokens set, so refreshed tokens keep being stored.
     */
    public static Optional<NucleusClientBuilder> fromStoredAuth(ObjectMapper objectMapper, ServerManifest serverManifest) {
        AuthOptions options = new AuthOptions();
        String server = options.getServer();
        String accessToken = options.getAccessToken();
        String refreshToken = options.getRefreshToken();
        if (accessToken == null || accessToken.isBlank() || server == null || server.isBlank()) {
            clearStoredAuth();
            return Optional.empty();
        }
        if (refreshToken == null || refreshToken.isBlank()) {
            refreshToken = null;
        }
        NucleusClientBuilder builder;
        try {
            builder = NucleusClientBuilder.create(new URI(server), serverManifest, objectMapper);
        } catch (URISyntaxException e) {
            // A stored server string that no longer parses as a URI is fatal here rather than
            // treated as absent.
            throw new RuntimeException("Stored URI was not valid for Geneious Cloud Server", e);
        }
        return Optional.of(
                builder.setSaveTokens(true).setAccessToken(accessToken).setRefreshToken(refreshToken)
        );
    }

    public static NucleusClientBuilder create(URI uri, ServerManifest serverManifest, ObjectMapper objectMapper) {
        return new NucleusClientBuilder(uri, serverManifest, objectMapper);
    }

    public NucleusServerConnection build() {
        assert serverUri != null;
        AuthOptions options = new AuthOptions();
        // Written on every build, even when saveTokens is false, so stored auth always names the
        // server of the latest connection.
        options.setServer(serverUri.toASCIIString());

        NucleusClientConfig config = new NucleusClientConfig(serverUri.toASCIIString());
        // Client-side auto refresh is off; refreshing is done by TokenRefreshFilter and the
        // scheduler below.
        config.setAutoRefreshAccess(false);
        try {
            config.sslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            // Without a default SSL context, the build continues without setting one on the
            // config.
            Logs.warning("Failed to get default SSL Context " + e.getMessage());
        }
        // Produces two name/version pairs separated by a space, each joined by a slash.
        config.userAgent(String.format(
                "%s/%s %s/%s", "geneious-prime", Geneious.getVersion(), "geneious-cloud-plugin", CloudPlugin.VERSION
        ));

        // Listeners and the refresh filter need the client before it exists; the reference is
        // filled only after construction, further down.
        AtomicReference<NucleusClient> reference = new AtomicReference<>();
        TokenHolder tokenHolder = new TokenHolder(refreshToken);

        if (this.saveTokens) {
            // Saves each refresh-token change, storing null as an empty string, which
            // fromStoredAuth reads as no refresh token. Locking on options serialises writes to
            // the shared AuthOptions instance.
            tokenHolder.setOnChange(() -> {
                String token = tokenHolder.getToken();
                if (token == null) {
                    token = "";
                }
                synchronized (options) {
                    options.setRefreshToken(token);
                }
            });
        }
        // The cast is evaluated when the method reference is created, even for an empty list, so
        // config must be a ClientConfig at runtime or a ClassCastException is thrown.
        responseFilters.forEach(((ClientConfig) (Object) config)::register);

        AccessTokenInterceptor tokenInterceptor = new AccessTokenInterceptor();
        // Every new access token from the interceptor is pushed into the client through the
        // reference.
        tokenInterceptor.addTokenListener(token -> reference.get().setAuthToken(token));
        if (saveTokens) {
            tokenInterceptor.addTokenListener(token -> {
                synchronized (options) {
                    options.setAccessToken(token);
                }
            });
        }
        // The initial restricted state comes only from the preset token; later tokens update it
        // through the listener.
        boolean restricted = accessToken != null && JwtUtils.isRestricted(accessToken);
        if (restrictedModeListener != null) {
            restrictedModeListener.updateRestrictedMode(restricted);
            tokenInterceptor.addTokenListener(token -> restrictedModeListener.updateRestrictedMode(JwtUtils.isRestricted(token)));
        }
        config.register(tokenInterceptor);


        // Shares the client reference and the TokenHolder, so a refresh uses the current client
        // and refresh token.
        TokenRefreshFilter refreshFilter = new TokenRefreshFilter(reference, tokenHolder, connectionFactory);

        // For each new token, schedules a refresh ahead of its expiry and cancels any earlier
        // pending refresh, so only the latest token's refresh remains. A token expiring in 1200
        // seconds gets a refresh after 1170 seconds.
        tokenInterceptor.addTokenListener(new Consumer<>() {
            private final AtomicReference<CompletableFuture<?>> pendingRefresh = new AtomicReference<>();

            private void scheduleRefresh(String token) {
                Instant expiresAt = JwtUtils.getExpiry(token).minus(TOKEN_REFRESH_MARGIN_SECONDS, ChronoUnit.SECONDS);
                CompletableFuture<?> future = CloudThreadUtilities.schedule(
                        refreshFilter::refresh, Duration.between(Instant.now(), expiresAt).toSeconds(), TimeUnit.SECONDS
                );
                CompletableFuture<?> pending = pendingRefresh.getAndSet(future);
                if (pending != null) {
                    // Passing false lets a refresh that has already started run to completion
                    // instead of being interrupted.
                    pending.cancel(false);
                }
            }

            @Override
            public void accept(String token) {
                scheduleRefresh(token);
            }
        });
        config.register(refreshFilter);

        config.register(new RequestIdFilter());
        // The session filter is added only when a CloudConfig was supplied; hindrances and logging
        // below follow the same pattern.
        if (cloudConfig != null) {
            config.register(new SessionFilter(cloudConfig));
        }

        config.register(new ResponseFilter());

        if (hindrances != null) {
            config.register(new HindrancesFilter(hindrances));
        }
        if (loggingType != null) {
            config.logging(loggingType);
        }
        

        // Jersey then tolerates requests that break its HTTP compliance checks, such as a body on
        // a method that normally has none, instead of throwing.
        config.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, Boolean.TRUE);
        NucleusClient client;
        try {
            client = new NucleusClient(config);
        } catch (URISyntaxException e) {
            throw new RuntimeException("URI became invalid", e);
        }
        // From here on, the token listeners and the refresh filter can reach the client.
        reference.set(client);

        WebsocketClient websocket = websocketClient != null ? websocketClient : new WebsocketClient(serverUri, objectMapper);
        // The setting is read once per build; connections built before a change keep their current
        // logging.
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("ShowNetworkLog", false)) {
            websocket.addMessageListener(item -> {
                // A direction of "Out" in any letter case counts as outgoing; every other value is
                // logged as incoming.
                if (item.direction.equalsIgnoreCase("Out")) {
                    NetworkLog.logOutgoingWebsocketMessage(item.timestamp, item.payload);
                } else {
                    NetworkLog.logIncomingWebsocketMessage(item.timestamp, item.payload);
                }
            });
        }
        // Keeps the websocket's token in step with the client's on each refresh.
        tokenInterceptor.addTokenListener(websocket::setAccessToken);
        // Preset the access token, e.g. one loaded from stored auth.
        if (accessToken != null) {
            // Set directly, not through the interceptor, so these calls trigger none of the token
            // listeners, including the refresh scheduler.
            client.setAuthToken(accessToken);
            websocket.setAccessToken(accessToken);
        }

        // Each URL is null when there is no manifest, no matching entry, or the entry lacks that
        // URL.
        String maintenanceUrl = getWebUrl(WebUrlType.MAINTENANCE);
        String geneiousUrl = getWebUrl(WebUrlType.GENEIOUS);
        String biologicsUrl = getWebUrl(WebUrlType.BIOLOGICS);

        return new NucleusServerConnection(client, websocket, maintenanceUrl, serverUri.toASCIIString(), geneiousUrl, biologicsUrl, tokenHolder);
    }

    private enum WebUrlType {
        GENEIOUS,
        BIOLOGICS,
        MAINTENANCE
    }

    @Nullable
    private String getWebUrl(WebUrlType type) {
        if (serverManifest == null) {
            return null;
        }
        String serverString = serverUri.toASCIIString();
        for (ServerEntry entry : serverManifest.getEntries()) {
            // Matches by exact ASCII string, so addresses that differ only by a trailing slash do
            // not match; the first matching entry wins.
            if (Objects.equals(entry.getUri().toASCIIString(), serverString)) {
                URI url;
                switch (type) {
                    case GENEIOUS:
                        url = entry.geneiousUrl;
                        break;
                    case BIOLOGICS:
                        url = entry.biologicsUrl;
                        break;
                    case MAINTENANCE:
                        url = entry.maintenanceUrl;
                        break;
                    default:
                        // Every current constant is handled, so this is reached only if a constant
                        // is added without a case.
                        throw new IllegalStateException("Unexpected value: " + type);
                }
                return url == null ? null : url.toASCIIString();
            }
        }
        return null;
    }

    /**
     * The list is read during build, so filters added afterwards affect only later builds.
     */
    public NucleusClientBuilder addResponseFilter(ClientResponseFilter filter) {
        responseFilters.add(filter);
        return this;
    }

    public NucleusClientBuilder setSaveTokens(boolean saveTokens) {
        this.saveTokens = saveTokens;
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

    /**
     * @param websocketClient The websocket client to use. If null then a default implementation will be created.
     */
    public NucleusClientBuilder setWebsocketClient(@Nullable WebsocketClient websocketClient) {
        this.websocketClient = websocketClient;
        return this;
    }

    public NucleusClientBuilder setLoggingType(NucleusClientConfig.LoggingType loggingType) {
        this.loggingType = loggingType;
        return this;
    }

    public NucleusClientBuilder setRestrictedModeListener(RestrictedModeListener restrictedModeListener) {
        this.restrictedModeListener = restrictedModeListener;
        return this;
    }

    /**
     * Also called by fromStoredAuth when stored data is incomplete.
     */
    public static void clearStoredAuth() {
        AuthOptions options = new AuthOptions();
        options.resetToDefaults();
    }

    public NucleusClientBuilder setCloudConfig(CloudConfig cloudConfig) {
        this.cloudConfig = cloudConfig;
        return this;
    }

    /**
     * Sets the connection factory that is passed to the token refresh filter.
     */
    public NucleusClientBuilder setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        return this;
    }
}
