package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.ApplicationInfo;
import com.nordedex.plugins.luma.session.ids.ConfiguredIdentity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MockOAuthSession extends OAuthSessionBase {

    private final HttpServer server;

    private final PKCEVerifier pkceVerifier;
    /**
     * Counts the refresh_token grants handled by the mock endpoint; it is atomic because handlers
     * run on the server thread while tests read it.
     */
    private final AtomicInteger refreshCount = new AtomicInteger();
    /**
     * Volatile so that values set by a test are seen by the server's handler thread.
     */
    private volatile Runnable onRefresh = () -> {};
    /**
     * Lifetime in seconds, used both for the token's exp claim and its expiresIn field; it
     * defaults to 24 hours, 86400 seconds.
     */
    private volatile long expirySeconds = TimeUnit.HOURS.toSeconds(24L);

    public MockOAuthSession(ManagedCallbackServer callbackServer, PKCEVerifier pkceVerifier) throws IOException {
        super(
                new SimulatedBrowser("authcode", callbackServer.getAddress().get()),
                callbackServer,
                new TokenEndpointClient("/authorization", callbackServer, pkceVerifier),
                new ConfiguredIdentity("applicationId", "datasourceId", "registrationId")
        );

        this.pkceVerifier = pkceVerifier;

        this.server = new CallbackHttpServer(new InetSocketAddress("127.0.0.1", 8000), error -> this.handleServerError(error));

        server.createContext("/authorization", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = parseFormBody(new String(exchange.getRequestBody().readAllBytes()));
                String grantType = params.get("grant_type");

                String clientId = params.get("client_id");
                String redirectUri = params.get("redirect_uri");
                String authorizationCode = params.get("code");

                // Parameters included when PKCE Code Flow is being used
                String codeVerifier = params.get("code_verifier");
                // Without a verifier the request is still served and only logged. With one, a
                // mismatch throws from the handler, so no token is issued.
                if (codeVerifier == null) {
                    Logs.warning("PKCE not enabled in Luma OAuth (Mock)");
                } else {
                    try {
                        if (!pkceVerifier.verify(codeVerifier)) {
                            throw new IllegalStateException("Verification failed");
                        }
                    } catch (NoSuchAlgorithmException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                // A refresh grant bumps the counter and runs the hook before the token is built,
                // so the hook can change expirySeconds for that reply. Only refresh_token and
                // authorization_code grants are accepted.
                if (grantType.equals("refresh_token")) {
                    refreshCount.incrementAndGet();
                    onRefresh.run();
                } else if (!grantType.equals("authorization_code")) {
                    throw new IllegalStateException("Response type incorrect: Expected 'authorization_code' or 'refresh_token' but was " + grantType);
                }

                TokenResponse auth = new TokenResponse();
                // Every request gets a fresh token in the jti-dot-payload form that AuthToken
                // decodes. For example, with expirySeconds 60 at epoch second 1000, the exp claim
                // is 1060 and expiresIn is "60".
                auth.accessToken = buildMockIdToken(UUID.randomUUID().toString(), "mockuser", "mock.user@mail.example", "mockID", computeExpiryTime());;
                auth.refreshToken = new String(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
                auth.expiresIn = Long.toString(expirySeconds);
                auth.tokenType = "mock";

                String jsonAuth = new ObjectMapper().writeValueAsString(auth);
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, jsonAuth.getBytes().length);
                OutputStream os = exchange.getResponseBody();
                os.write(jsonAuth.getBytes());
                os.close();
            }
        });

        server.createContext("/debug", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String response = "Hello!";
                exchange.sendResponseHeaders(200, response.getBytes().length);
                OutputStream os = exchange.getResponseBody();
                os.write(response.getBytes());
                os.close();
            }
        });

        server.setExecutor(null);
        server.start();
    }

    /**
     * Sets up a logged-in session directly, without the browser or a token request. It builds a
     * mock token, points the base URL at the mock server, stores credentials for the given
     * identity, then sets and announces the LoggedIn state.
     */
    public void loginWithIdentity(String applicationId, String datasourceId, String registrationId) {
        String idToken = null;
        try {
            idToken = buildMockIdToken(UUID.randomUUID().toString(), "mockuser", "mock.user@mail.example", "mockID", computeExpiryTime());
            TokenService.AuthToken auth = new TokenService.AuthToken(idToken, "fakeRefreshToken");
            this.setBaseUrl(new URL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()));
            this.setSession(new SessionCredentials(new ApplicationInfo(applicationId, datasourceId, registrationId), auth));
            setState(SessionState.LoggedIn);
            notifyStateChanged(SessionState.LoggedIn);
        } catch (JsonProcessingException | MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void launchDemo() {
        LoginRunner lr = new LoginRunner();
        lr.run();
    }

    public void setOnRefresh(Runnable onRefresh) {
        this.onRefresh = onRefresh;
    }

    /**
     * Returns null when no session is stored.
     */
    public String getSessionToken() {
        return this.getSession().map(c -> c.sessionToken).orElse(null);
    }

    public void setExpirySeconds(long expirySeconds) {
        this.expirySeconds = expirySeconds;
    }

    public int getRefreshCount() {
        return refreshCount.get();
    }

    private long computeExpiryTime() {
        return Instant.now().getEpochSecond() + expirySeconds;
    }
    
    /**
     * Builds a two-part token: the jti, a dot, then the claims JSON in unpadded base64url. The
     * claims hold name, email, exp and the user id under dmc.uc.id, which are the fields AuthToken
     * reads.
     */
    private String buildMockIdToken(String jti, String name, String email, String sub, long expiresAt) {
        ObjectNode json = new ObjectMapper().createObjectNode()
                .put("name", name)
                .put("email", email)
                .put("exp", expiresAt);
        json.putObject("dmc").putObject("uc").put("id", sub);

        return new String(jti.getBytes(StandardCharsets.US_ASCII)) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes());
    }

    @Override
    public URL getBaseUrl() {
        try {
            return new URL("http://localhost");
        } catch(MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Stops only the mock token server, without delay; the callback server is left as it is.
     */
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Values are not URL-decoded, and a later duplicate key replaces an earlier one. Each pair
     * needs an '=': a pair without one, including an empty body, makes the [1] index throw. Text
     * after a second '=' is dropped, so "a=b=c" maps a to b.
     */
    private static Map<String, String> parseFormBody(String body) {
        Map<String, String> entries = new HashMap<>();
        for (String pair : body.split("&")) {
            entries.put(pair.split("=")[0], pair.split("=")[1]);
        }

        return entries;
    }

}
