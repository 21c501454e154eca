/*
 * Sends form-encoded OAuth token requests to the authorization server, either exchanging a grant
 * code or presenting a refresh token, and turns a successful JSON reply into an
 * AuthorizationTokenResponse. Both public methods build an HttpRequest and pass it to
 * retrieveToken. That method sends it asynchronously on the single HttpClient built in the
 * constructor, which has an optional connect timeout. A PKCE code_verifier is appended unless the
 * verifier's method is NONE. Failures reach callers as a CompletionException wrapping
 * OAuthAuthenticationException.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.LumaConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * The default implementation of an Authorization Server '/token' endpoint used to retrieve a refresh and access token.
 */
public class DefaultAuthenticationServerAccessTokenEndpoint implements AuthorizationServerAccessTokenEndpoint {
    /**
     * Joined to the server URL's string form by plain concatenation, so no separator is added
     * between them.
     */
    private final String endpoint;
    private final PKCEVerifier verifier;
    private final UserAgentAuthorizationCallback callback;
    private final HttpClient client;

    /**
     * @param endpoint The endpoint of the token server, will be path appended to the authorization server 'authorityURL'
     *                 received at login
     * @param callback a callback the redirect_uri we should provide to the authorization server when requesting a token
     * @param  verifier the PKCEVerifier used when originally requesting an authentication code
     */
    DefaultAuthenticationServerAccessTokenEndpoint(String endpoint, UserAgentAuthorizationCallback callback, PKCEVerifier verifier) {
        this.endpoint = endpoint;
        this.verifier = verifier;
        this.callback = callback;

        HttpClient.Builder clientBuilder = HttpClient.newBuilder();
        int connectionTimeoutSeconds = LumaConfig.getAuthConnectionTimeoutSeconds();
        // only set a connect timeout when the configured value is not one that means "no timeout"
        if (!LumaConfig.isIgnoreTimeout(connectionTimeoutSeconds)) {
            clientBuilder.connectTimeout(Duration.ofSeconds(connectionTimeoutSeconds));
        }
        this.client =  clientBuilder.build();
    }

    private CompletableFuture<AuthorizationTokenResponse> retrieveToken(HttpRequest request) {
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any status other than exactly 200 fails, including other 2xx codes.
                    if (response.statusCode() != 200) {
                        throw new CompletionException(new OAuthAuthenticationException("Request for access token received a response with code " + response.statusCode(), null));
                    }

                    final ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        final JsonNode jsonNode = objectMapper.readTree(response.body());
                        final JsonNode accessToken = jsonNode.get("access_token");
                        final JsonNode refreshToken = jsonNode.get("refresh_token");
                        // Both tokens are required; a missing field and an explicit JSON null are
                        // rejected alike.
                        if (accessToken == null || accessToken.isNull() || refreshToken == null || refreshToken.isNull()) {
                            throw new CompletionException(new OAuthAuthenticationException("The authentication response from Luma was missing the expected access or refresh token", null));
                        }
                        // The AuthorizationTokenResponse constructor decodes the access token's
                        // payload, so a payload that is not valid JSON is also caught below.
                        return new AuthorizationTokenResponse(accessToken.asText(), refreshToken.asText());
                    } catch (JsonProcessingException e) {
                        throw new CompletionException(new OAuthAuthenticationException(e.getMessage(), e.getCause()));
                    }
                });
    }

    @Override
    public CompletableFuture<AuthorizationTokenResponse> refreshAccessToken(String refreshToken, URL authServer) {

        // A null server leaves only the path, which has no http scheme, so the request builder
        // throws IllegalArgumentException here instead of failing the returned future.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create((authServer == null? "" : authServer) + endpoint))
                .POST(HttpRequest.BodyPublishers.ofString(String.format("client_id=%s&refresh_token=%s&grant_type=%s",
                        "YOUR_CLIENT_ID", refreshToken, "refresh_token") + (verifier.method == PKCEVerifier.PKCETransform.NONE ? "" : String.format("&code_verifier=%s", verifier.codeVerifier))))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        return retrieveToken(request);
    }

    @Override
    public CompletableFuture<AuthorizationTokenResponse> retrieveAccessToken(String authorizationCode, URL authServer) {
        // The callback server must already be started so that its address is present; with
        // assertions disabled, an absent address makes get() below throw NoSuchElementException.
        assert callback.getCallbackAddress().isPresent();

        // redirect_uri is built the same way as in DefaultUserAgentAuthorization, for example host
        // localhost and port 53439 give http%3A%2F%2Flocalhost%3A53439.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create((authServer == null? "" : authServer) + endpoint))
                .POST(HttpRequest.BodyPublishers.ofString(String.format("client_id=%s&code=%s&grant_type=%s&redirect_uri=%s",
                        "YOUR_CLIENT_ID",  authorizationCode, "authorization_code",
                        URLEncoder.encode("http://" + callback.getCallbackAddress().get().getHostString() + ":" + callback.getCallbackAddress().get().getPort(), StandardCharsets.UTF_8))
                + (verifier.method == PKCEVerifier.PKCETransform.NONE ? "" : String.format("&code_verifier=%s", verifier.codeVerifier))))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        return retrieveToken(request);
    }


}
