/*
 * Runs a whole OAuth login on the local machine. It builds an OAuthSession from MockAuthorizer,
 * StaticRedirectResolver, an HttpTokenClient given the /authorization path, and ClientCredentials
 * read from LumaSettings. It also starts an embedded HTTP server that answers /authorization with
 * token JSON after checking the PKCE verifier and grant type. failLogin is handed to the server as
 * its error callback, so handler failures complete the session's login future exceptionally. The
 * server starts in the constructor and runs until stopServer is called.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.databind.ObjectMapper;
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
    private final PKCEVerifier verifier;
    private final InetSocketAddress address;

    /**
     * Throws IOException when the server cannot be created on its port. The app id and data source
     * id are read from LumaSettings once, here.
     */
    public MockOAuthSession(InetSocketAddress redirect, PKCEVerifier pkceVerifier, URL authServerUrl) throws IOException {
        super(
                new MockAuthorizer("authcode", redirect),
                new StaticRedirectResolver(redirect, authServerUrl),
                new HttpTokenClient("/authorization", redirect, pkceVerifier),
                new ClientCredentials(LumaSettings.getAppId(), LumaSettings.getDataSourceId())
        );
        this.verifier = pkceVerifier;
        this.address = redirect;

        server = new ErrorHandlingHttpServer(new InetSocketAddress("127.0.0.1", 8000), this::failLogin);
        server.createContext("/authorization", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is decoded with the platform default charset. Keys and values are taken
                // as sent, without URL-decoding.
                Map<String, String> formData = MockOAuthSession.parseFormBody(new String(exchange.getRequestBody().readAllBytes()));

                String grantType = formData.get("grant_type");
                String clientId = formData.get("client_id");
                String redirectUri = formData.get("redirect_uri");
                String authCode = formData.get("code");
                String verifierChallenge = formData.get("code_verifier");


                // If code_verifier is absent, only a warning is logged and verification is
                // skipped. If it is present, it must pass verifier.verify; otherwise
                // IllegalStateException aborts the exchange before any response is written.
                boolean isVerified;
                if (verifierChallenge == null) {
                    Logs.warning("PKCE not enabled in Luma OAuth (Mock)");
                } else {
                    try {
                        isVerified = verifier.verify(verifierChallenge);
                        if (!isVerified) {
                            throw new IllegalStateException("Verification failed");
                        }
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    }
                }

                // A missing grant_type throws NullPointerException here, and any value other than
                // authorization_code throws IllegalStateException.
                if (!grantType.equals("authorization_code")) {
                    throw new IllegalStateException("Response type incorrect: Expected 'authorization_code' but was " + grantType);
                }

                // Every request gets fresh tokens: the access token is built by buildIdToken
                // around a random UUID subject, and the refresh token is another random UUID.
                TokenResponse response = new TokenResponse();
                response.accessToken = buildIdToken(UUID.randomUUID().toString(), "janedoe", "jane.doe@mail.example");
                response.refreshToken = new String(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
                response.expiresIn = "3600";
                response.tokenType = "mock";

                String json = new ObjectMapper().writeValueAsString(response);

                // The declared length is the byte count of the JSON in the default charset, the
                // same encoding used for the bytes written below, so the two match.
                exchange.sendResponseHeaders(200, json.getBytes().length);

                OutputStream os = exchange.getResponseBody();
                os.write(json.getBytes());
                os.close();
            }
        });
        // Answers every request with a fixed Hello! body, which lets a caller check that the
        // server is up.
        server.createContext("/debug", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String response = "Hello!";
                exchange.sendResponseHeaders(200, response.getBytes().length);
                OutputStream os = exchange.getResponseBody();
                os.write("Hello!".getBytes());
                os.close();
            }
        });

        // With a null executor, HttpServer runs handlers on the thread created by start, so
        // exchanges are handled one at a time.
        server.setExecutor(null);
        server.start();
    }

    /**
     * Produces two dot-separated parts: the subject text unchanged, then a JSON object with name
     * and email, Base64url-encoded without padding. For example, subject abc gives abc, a dot,
     * then the encoded payload.
     */
    private String buildIdToken(String subClaim, String nameClaim, String emailClaim) {
        final String claims = new String(subClaim.getBytes(StandardCharsets.US_ASCII));
        final String payload = "{\"name\":\"" + nameClaim + "\",\"email\":\"" + emailClaim + "\"}";
        return claims + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes());
    }

    @Override
    public URL getAuthorityUrl() {
        try {
            return new URL("http://localhost");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A delay of 0 stops the server at once, without waiting for exchanges still in progress.
     */
    public void stopServer() {
        server.stop(0);
    }


    /**
     * Splits on & and then on =, so a=1&b=2 gives {a=1, b=2}. A pair with no = (including an empty
     * body) throws ArrayIndexOutOfBoundsException. For a=b=c only b is kept. A repeated key keeps
     * its last value.
     */
    private static Map<String, String> parseFormBody(String body) {
        final Map<String, String> data = new HashMap<>();
        for (String line : body.split("&")) {
            data.put(line.split("=")[0], line.split("=")[1]);
        }
        return data;
    }
}
