package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.session.SessionState;
import com.nordedex.plugins.luma.session.ids.ApplicationIds;
import com.nordedex.plugins.luma.session.ids.DelayedIdProvider;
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

public class MockOAuthSession extends OAuthSession {

    private final HttpServer server;
    private final PKCEVerifier pkceVerifier;

    public MockOAuthSession(FixedAuthServer authServer, PKCEVerifier pkceVerifier) throws IOException {
        // getServerAddress().get() cannot fail here, because FixedAuthServer always returns a
        // present Optional.
        super(new LocalRedirectBrowser("authcode", authServer.getServerAddress().get()), authServer, new HttpTokenService("/authorization", authServer, pkceVerifier), new DelayedIdProvider("applicationId", "datasourceId", "registrationId"));
        this.pkceVerifier = pkceVerifier;
        // The server is bound and started in the constructor, so port 8000 must be free or
        // construction fails with IOException. failPendingLogin is passed as the error callback,
        // so handler errors are routed to the login that is waiting.
        this.server = new ErrorReportingHttpServer(new InetSocketAddress("127.0.0.1", 8000), this::failPendingLogin);

        server.createContext("/authorization", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is decoded with the platform charset and parsed as form fields;
                // client_id, redirect_uri and code are read but take no part in the response.
                Map<String, String> params = parseQuery(new String(exchange.getRequestBody().readAllBytes()));

                String grantType = params.get("grant_type");
                String clientId = params.get("client_id");
                String redirectUri = params.get("redirect_uri");
                String code = params.get("code");
                String codeVerifier = params.get("code_verifier");

                // A request without code_verifier is accepted with only a warning, while a
                // verifier that fails the check makes the handler throw.
                if(codeVerifier == null) {
                    Logs.warning("PKCE not enabled in Luma OAuth (Mock)");
                } else {
                    try {
                        if(!pkceVerifier.verify(codeVerifier)) {
                            throw new IllegalStateException("Verification failed");
                        }
                    } catch(NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Any grant_type other than authorization_code is rejected before tokens are
                // built.
                if(!grantType.equals("authorization_code")) {
                    throw new IllegalStateException("Response type incorrect: Expected 'authorization_code' but was " + grantType);
                }

                TokenResponse tokens = new TokenResponse();
                // The access token has the same sessionId.claims shape that createMockIdToken
                // builds, with a fresh random session id on each call. The refresh token is a
                // random UUID, and expiresIn is the string "3600".
                tokens.accessToken =  createMockIdToken(UUID.randomUUID().toString(), "mockuser", "mock.user@mail.example", "mockID");
                tokens.refreshToken =  new String(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
                tokens.expiresIn = "3600";
                tokens.tokenType = "mock";

                final String tokensJson = new ObjectMapper().writeValueAsString(tokens);

                // The Content-Length is taken from the same getBytes() encoding that is written,
                // so the header matches the body.
                exchange.sendResponseHeaders(200, tokensJson.getBytes().length);
                OutputStream os = exchange.getResponseBody();
                os.write(tokensJson.getBytes());
                os.close();
            }
        });

        server.createContext("/debug", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String message = "Hello!";

                exchange.sendResponseHeaders(200, message.getBytes().length);
                OutputStream os = exchange.getResponseBody();
                os.write(message.getBytes());
                os.close();
            }
        });

        // A null executor makes HttpServer use its default, which handles requests on the thread
        // created by start().
        server.setExecutor(null);

        server.start();
    }

    /**
     * Marks the session logged in without any HTTP exchange, using the given ids, a fresh mock
     * access token and the fixed refresh token "fakeRefreshToken". It then notifies listeners just
     * as a real login would.
     */
    public void completeLogin(String appId, String datasourceId, String registrationId) {
        try {
            final String accessToken = createMockIdToken(UUID.randomUUID().toString(), "mockuser", "mock.user@mail.example", "mockID");
            TokenService.Tokens tokens = new TokenService.Tokens(accessToken,"fakeRefreshToken");
            setCredentials(new OAuthTokens(new ApplicationIds(appId, datasourceId, registrationId), tokens));
            setSessionState(SessionState.LoggedIn);
            notifyStateChanged();
        } catch(JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the token as sessionId + "." + unpadded URL-safe Base64 of the JSON claims
     * {"name","email","dmc":{"uc":{"id"}}}.
     */
    private String createMockIdToken(String sessionId, String username, String email, String accountId) {
        ObjectNode claims = new ObjectMapper().createObjectNode();
        claims.put("name", username);
        claims.put("email", email);

        final ObjectNode dmc = claims.putObject("dmc");
        final ObjectNode uc = dmc.putObject("uc");
        uc.put("id", accountId);

        return new String(sessionId.getBytes(StandardCharsets.US_ASCII)) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes());
    }

    @Override
    public URL getUrl() {
        try {
            return new URL("http://localhost");
        } catch(MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public void acquireClient() {
        server.stop(0);
    }

    /**
     * Splits on '&' and then on '='; a repeated key keeps its last value, and values are not
     * URL-decoded.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for(String pair : query.split("&")) {
            params.put(pair.split("=")[0], pair.split("=")[1]);
        }

        return params;
    }
}
