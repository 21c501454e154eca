package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.session.SessionState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MockOAuth2SessionManager extends OAuth2SessionManager {
    private final HttpServer server;
    private final PKCEVerifier verifier;

    /**
     * Creates the session manager using the passed callback object, and starts a local mock authorization server.
     *
     * @param userAgent the object to use to authorize the session
     */
    public MockOAuth2SessionManager(MockUserAgentAuthorizationCallback userAgent, PKCEVerifier verifier) throws IOException {
        super(
                new MockUserAgentAuthorization("authcode", userAgent.getCallbackAddress().get()),
                userAgent,
                new DefaultAuthenticationServerAccessTokenEndpoint("/authorization", userAgent, verifier),
                new MockLumaIdEndpoint("applicationId", "datasourceId", "registrationId")
        );
        this.verifier = verifier;
        // Server failures are routed to fail(), which completes the pending login future
        // exceptionally, so a broken exchange ends the login attempt instead of leaving it to the
        // 30 second timeout.
        server = new FailureCallingHttpServer(new InetSocketAddress("127.0.0.1", 8000), t -> fail(t));
        server.createContext("/authorization", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is read as form data, with keys and values taken as they are and not
                // URL-decoded. For example, "grant_type=authorization_code&code=abc" gives
                // grant_type -> authorization_code and code -> abc.
                var query = getQuery(new String(exchange.getRequestBody().readAllBytes()));
                String grantType = query.get("grant_type");
                String clientId = query.get("client_id");
                String redirectUri = query.get("redirect_uri");
                String code = query.get("code");
                String codeVerifier = query.get("code_verifier");

                // A request without code_verifier is still served, with only a warning. One whose
                // verifier does not match throws out of the handler, so no token is sent.
                if (codeVerifier == null) {
                    Logs.warning("PKCE not enabled in Luma OAuth (Mock)");
                } else {
                    try {
                        if (!verifier.verify(codeVerifier)) {
                            throw new IllegalStateException("Verification failed");
                        }
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    }
                }

                // This is checked after the PKCE step, so a bad verifier is reported before a
                // wrong grant type.
                if (!grantType.equals("authorization_code")) {
                    throw new IllegalStateException("Response type incorrect: " +
                            "Expected 'authorization_code' but was " + grantType);
                }

                var response = new AccessTokenResponse();
                // A mock token, which is just some string followed by an encoded claim holding a dmc object with an id in a uc object
                response.accessToken = getClaim(UUID.randomUUID().toString(), "mockuser", "mock.user@mail.example", "mockID");
                // The refresh token is another random UUID, so each token request returns distinct
                // tokens.
                response.refreshToken = new String(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
                // The lifetime is in seconds and is sent as a string.
                response.expires = "3600";
                response.tokenType = "mock";

                String responseString = new ObjectMapper().writeValueAsString(response);
                // The declared length and the written body both come from getBytes() in the same
                // charset, so the content length matches the bytes sent.
                exchange.sendResponseHeaders( 200, responseString.getBytes().length );
                OutputStream stream = exchange.getResponseBody();
                stream.write(responseString.getBytes());
                stream.close();
            }
        });
        server.createContext("/debug", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String response = "Hello!";
                exchange.sendResponseHeaders( 200, response.getBytes().length );
                OutputStream s = exchange.getResponseBody();
                s.write(response.getBytes());
                s.close();
            }
        });
        // A null executor makes HttpServer use its default, which runs handlers on the server's
        // own thread, so requests are handled one at a time.
        server.setExecutor(null);
        server.start();
    }

    /**
     * Sets logged-in credentials directly from the given ids and a freshly built token, without
     * the server, the browser or the id endpoint; the refresh token is a fixed string. Listeners
     * fire after the state change, so they see LoggedIn. The JsonProcessingException comes from
     * building the token response and is rethrown unchecked.
     */
    public void fakeLogin(String appId, String datasourceId, String registrationId) {
        try {
            var accessToken = getClaim(UUID.randomUUID().toString(), "mockuser", "mock.user@mail.example", "mockID");
            AuthorizationServerAccessTokenEndpoint.AuthorizationTokenResponse tokens =
                    new AuthorizationServerAccessTokenEndpoint.AuthorizationTokenResponse(accessToken, "fakeRefreshToken");

            setSessionCredentials(new OAuthSessionCredentials(new LumaIds(appId, datasourceId, registrationId), tokens));
            setState(SessionState.LoggedIn);
            fireSessionListeners();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a token of the form prefix + "." + base64url, without padding, of the JSON claims.
     * For example, the claims hold name, email and dmc.uc.id set to the values passed in, and the
     * prefix is rebuilt from its US-ASCII bytes.
     */
    private String getClaim(String token, String username, String email, String id) {
        ObjectMapper mapper = new ObjectMapper();
        var root = mapper.createObjectNode();
        root.put("name", username);
        root.put("email", email);
        var dmc = root.putObject("dmc");
        var uc = dmc.putObject("uc");
        uc.put("id", id);

        return new String(token.getBytes(StandardCharsets.US_ASCII)) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(root.toString().getBytes());
    }

    @Override
    public URL getLumaAddress() {
        try {
            return new URL("http://localhost");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        // A zero delay stops the server at once without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Splits the text on & and then on =; when a key appears twice, the last pair wins.
     */
    private static Map<String, String> getQuery(String query) {
        var map = new HashMap<String, String>();
        var split = query.split("&");
        for (var s : split) {
            map.put(s.split("=")[0], s.split("=")[1]);
        }
        return map;
    }

}
