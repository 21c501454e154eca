/*
 * Posts form-encoded requests to the token endpoint, either trading an authorization code for
 * tokens or renewing them with a refresh token, and turns the reply into Tokens. Both paths share
 * sendTokenRequest, which runs asynchronously on the JDK HttpClient. It fails the future with a
 * CompletionException around a LoginAuthenticationException on a non-200 status, an unparsable
 * body or a missing token. When the verifier's transform is not NONE, the code_verifier is
 * appended, pairing with the challenge sent when the browser was launched.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.LumaSettings;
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

public class HttpTokenService implements TokenService {

    private final String tokenPath;
    private final PKCEVerifier verifier;

    private final AuthServer authServer;
    private final HttpClient httpClient;

    HttpTokenService(final String tokenPath, final AuthServer authServer, final PKCEVerifier verifier) {
        this.tokenPath = tokenPath;
        this.verifier = verifier;
        this.authServer = authServer;

        // Unless LumaSettings.isDisabled reports the configured value as disabled, that value
        // becomes the connect timeout in seconds; otherwise the client keeps its default.
        final HttpClient.Builder builder = HttpClient.newBuilder();
        int timeout = LumaSettings.getAuthConnectionTimeoutSeconds();
        if(!LumaSettings.isDisabled(timeout)) {
            builder.connectTimeout(Duration.ofSeconds(timeout));
        }
        this.httpClient = builder.build();
    }

    /**
     * Every failure is thrown as a CompletionException around a LoginAuthenticationException, so
     * callers find the login exception as the cause of the failed future.
     */
    private CompletableFuture<Tokens> sendTokenRequest(final HttpRequest request) {
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(stringHttpResponse -> {
                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, fails the request.
                    if (stringHttpResponse.statusCode() != 200) {
                        throw new CompletionException(new LoginAuthenticationException("Request for access token received a response with code "+
                                stringHttpResponse.statusCode(), null));
                    }

                    final ObjectMapper MAPPER = new ObjectMapper();
                    try {
                        final var root = MAPPER.readTree(stringHttpResponse.body());
                        final JsonNode accessToken = root.get("access_token");
                        final JsonNode refreshToken = root.get("refresh_token");
                        // A field that is absent or JSON null counts as missing, and both tokens
                        // are required.
                        if (accessToken == null || accessToken.isNull() || refreshToken == null || refreshToken.isNull()) {
                            throw new CompletionException(new LoginAuthenticationException("The authentication response from Luma was " +
                                    "missing the expected access or refresh token", null));
                        }
                        // Tokens also parses the access token's payload for user details, so a
                        // JSON error there is caught below as well.
                        return new Tokens(accessToken.asText(), refreshToken.asText());
                    } catch (JsonProcessingException e) {
                        throw new CompletionException(new LoginAuthenticationException(e.getMessage(), e.getCause()));
                    }
                });
    }

    @Override
    public CompletableFuture<Tokens> refreshTokens(final String refreshToken, final URL authServerUrl) {
        // With a null server URL the target is just the token path. The refresh token is inserted
        // into the body as given.
        final var request = HttpRequest.newBuilder()
                .uri(URI.create((authServerUrl == null ? "" : authServerUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(String.format("client_id=%s&refresh_token=%s&grant_type=%s",
                        "YOUR_CLIENT_ID", refreshToken, "refresh_token")+
                        (verifier.transform == PKCEVerifier.PKCETransform.NONE ? "" :
                                String.format("&code_verifier=%s", verifier.codeVerifier))
                ))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        return sendTokenRequest(request);
    }

    @Override
    public CompletableFuture<Tokens> exchangeCode(final String code, final URL authServerUrl) {
        // The redirect_uri must match the callback address sent in the authorization request, so
        // the auth server must already hold a callback address.
        assert authServer.getServerAddress().isPresent();
        final var request = HttpRequest.newBuilder()
                .uri(URI.create((authServerUrl == null ? "" : authServerUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(String.format("client_id=%s&code=%s&grant_type=%s&redirect_uri=%s",
                        "YOUR_CLIENT_ID", code, "authorization_code", URLEncoder.encode("http://"+
                                                                   authServer.getServerAddress().get().getHostString() + ":" +
                                                                   authServer.getServerAddress().get().getPort(),
                                                                   StandardCharsets.UTF_8))+
                        (verifier.transform == PKCEVerifier.PKCETransform.NONE ? "" :
                                String.format("&code_verifier=%s", verifier.codeVerifier))
                ))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        return sendTokenRequest(request);
    }
}
