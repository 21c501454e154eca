/*
 * Exchanges an authorization code, or a refresh token, for access and refresh tokens by POSTing a
 * form-encoded body to the authority's token path. Both requests go through sendRequest, which
 * sends on a new thread and parses the JSON reply into a TokenPair. The code exchange repeats the
 * redirect_uri that the browser launcher sent, built from the login server's address. Both
 * requests add the PKCE code_verifier when PKCE is enabled.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class TokenRequestClient implements TokenClient {
    /**
     * Path appended to the authority URL, for example /protocol/openid-connect/token in the
     * session wiring.
     */
    private final String tokenPath;
    private final PKCEVerifier verifier;
    private final LoginServer loginServer;

    /**
     * @param tokenPath   The path on the OIDC authority server that provides tokens
     * @param loginServer The server whose address is sent as the redirect URI
     * @param verifier    Used when requesting the tokens to verify the authorization request
     */
    TokenRequestClient(String tokenPath, LoginServer loginServer, PKCEVerifier verifier) {
        this.tokenPath = tokenPath;
        this.verifier = verifier;
        this.loginServer = loginServer;
    }

    /**
     * @param request The request to send. The body must contain all required parameters
     * @return A completable future that will contain the access and refresh tokens on success
     */
    private CompletableFuture<TokenPair> sendRequest(HttpRequest request) {
        final HttpClient httpClient = HttpClient.newHttpClient();
        final CompletableFuture<TokenPair> fut = new CompletableFuture<>();
        new Thread(() -> {
            HttpResponse<String> response = null;
            try {
                response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (IOException | InterruptedException e) {
                // The response stays null after a send exception, so the later null check fails
                // the future again; only this first completion takes effect.
                fut.completeExceptionally(e);
            }
            if (response == null) {
                fut.completeExceptionally(new OAuthAuthenticationException("Received no response from the authentication server", null));
            } else if (response.statusCode() != 200) {
                fut.completeExceptionally(new OAuthAuthenticationException("Request for access token received a response with code " + response.statusCode(), null));
            } else {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode responseTree;
                try {
                    responseTree = objectMapper.readTree(response.body());
                    // A successful reply must hold access_token and refresh_token fields; their
                    // text values become the TokenPair.
                    fut.complete(new TokenPair(responseTree.get("access_token").asText(), responseTree.get("refresh_token").asText()));
                } catch (JsonProcessingException e) {
                    fut.completeExceptionally(new OAuthAuthenticationException(e.getMessage(), e.getCause()));
                }
            }
        }).start();
        return fut;
    }

    @Override
    public CompletableFuture<TokenPair> refreshTokens(String refreshToken, URL authorityUrl) {
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create((authorityUrl == null ? "" : authorityUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(
                        String.format("client_id=%s&refresh_token=%s&grant_type=%s", OAuthSession.CLIENT_ID, refreshToken, "refresh_token") +
                                (verifier.transform == PKCEVerifier.PKCETransform.NONE ? "" : String.format("&code_verifier=%s", verifier.verifier))))
                .setHeader("Content-Type", "application/x-www-form-urlencoded").build();
        return sendRequest(request);
    }

    @Override
    public CompletableFuture<TokenPair> requestTokens(String authCode, URL authorityUrl) {
        // The redirect address exists only after the login server has started, which the login
        // chain guarantees by calling this once start2's code arrives.
        assert loginServer.getRedirectAddress().isPresent();
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create((authorityUrl == null ? "" : authorityUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(
                        String.format("client_id=%s&code=%s&grant_type=%s&redirect_uri=%s", OAuthSession.CLIENT_ID, authCode, "authorization_code", URLEncoder.encode(
                                "http://" + this.loginServer.getRedirectAddress().get().getHostString() + ":" + this.loginServer.getRedirectAddress().get().getPort(), StandardCharsets.UTF_8
                        )) +
                                (verifier.transform == PKCEVerifier.PKCETransform.NONE ? "" : String.format("&code_verifier=%s", verifier.verifier))))
                .setHeader("Content-Type", "application/x-www-form-urlencoded").build();
        return sendRequest(request);
    }
}
