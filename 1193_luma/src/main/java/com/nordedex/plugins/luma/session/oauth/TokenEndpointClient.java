/*
 * Sends form-encoded POSTs to a token endpoint and turns the JSON reply into an AuthToken.
 * exchangeCode trades an authorization code for tokens, and refresh trades a refresh token. Both
 * share one HttpClient and pass through sendTokenRequest, which checks the status and the required
 * fields. When the PKCE transform is not NONE, each request carries the verifier's code_verifier.
 * exchangeCode needs the callback server to have an address, because it rebuilds redirect_uri from
 * that address in the same form BrowserAuthorizer sends.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.LumaSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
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
 * Implements interface for communicating with Luma's native token endpoint:
 * uses JRE native HTTP client API, sending requests to an API endpoint using the authorization code and refresh token grants.
 */
public class TokenEndpointClient implements TokenService {
    /**
     * Built once in the constructor with the optional connect timeout and shared by both grants.
     */
    private final HttpClient httpClient;
    private final String tokenPath;
    private final PKCEVerifier pkceVerifier;
    private final CallbackServer callbackServer;

    /**
     * Create a new TokenEndpointClient, fetching tokens from endpoint tokenURL
     * @param tokenPath the server-relative URL of the token endpoint
     * @param callbackServer the callback server whose address is sent as the redirect URI
     * @param pkceVerifier the pkceVerifier object holding the encoder parameters.
     */

    TokenEndpointClient(String tokenPath, CallbackServer callbackServer, PKCEVerifier pkceVerifier) {
        this.tokenPath = tokenPath;
        this.pkceVerifier = pkceVerifier;
        this.callbackServer = callbackServer;

        HttpClient.Builder builder = HttpClient.newBuilder();
        int timeout = LumaSettings.getConnectionTimeout();
        // No connect timeout is set when LumaSettings treats the configured value as disabled.
        if (!LumaSettings.isTimeoutDisabled(timeout)) {
            builder.connectTimeout(Duration.ofSeconds(timeout));
        }
        this.httpClient = builder.build();
    }

    private CompletableFuture<AuthToken> sendTokenRequest(HttpRequest request) {
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            // Any status other than 200 fails the future with the status code in its message; the
            // body is not read.
            if (res.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new CompletionException(new LoginAuthenticationException("Request for access token received a response with code " + res.statusCode(), null));
            }

            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode json = mapper.readTree(res.body());

                JsonNode accessTokenNode = json.get("access_token");
                JsonNode refreshTokenNode = json.get("refresh_token");

                // Both tokens are required; a missing field or a JSON null for either one fails
                // the request.
                if(accessTokenNode == null
                        || accessTokenNode.isNull()
                        || refreshTokenNode == null
                        || refreshTokenNode.isNull()) {
                    throw new CompletionException(new LoginAuthenticationException("The authentication response from Luma was missing the expected access or refresh token", null));
                }

                // AuthToken splits the access token on '.' and reads the claims from its second
                // part. A payload that is not valid JSON ends in the catch below.
                return new AuthToken(accessTokenNode.asText(), refreshTokenNode.asText());


            } catch (JsonProcessingException ex) {
                throw new CompletionException(new LoginAuthenticationException(ex.getMessage(), ex.getCause()));
            }
        });
    }

    @Override
    public CompletableFuture<AuthToken> refresh(String refreshToken, URL baseUrl) {
        // With a null baseUrl the URI is the token path alone. The refresh token goes into the
        // body as given, without URL encoding.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create((baseUrl == null ? "" : baseUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(
                        String.format("client_id=%s&refresh_token=%s&grant_type=%s",
                                "fid-gen-desktop",
                                refreshToken,
                                "refresh_token"
                        )
                        + (pkceVerifier.transform == PKCEVerifier.PKCETransform.NONE? "" : String.format("&code_verifier=%s", pkceVerifier.codeVerifier))
                ))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        return sendTokenRequest(request);
    }

    @Override
    public CompletableFuture<AuthToken> exchangeCode(final String code, URL authorityUrl) {

        // Checked only when assertions are enabled; otherwise an unset address fails at the
        // Optional get() below.
        assert callbackServer.getAddress().isPresent();
        // redirect_uri must match the one sent with the login prompt, so it is built from the
        // callback address exactly as BrowserAuthorizer builds it.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create((authorityUrl == null ? "" : authorityUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(
                        String.format("client_id=%s&code=%s&grant_type=%s&redirect_uri=%s",
                                "fid-gen-desktop",
                                code,
                                "authorization_code",
                                URLEncoder.encode("http://" + callbackServer.getAddress().get().getHostString() + ":" + callbackServer.getAddress().get().getPort(), StandardCharsets.UTF_8)
                        )
                        + (pkceVerifier.transform == PKCEVerifier.PKCETransform.NONE? "" : String.format("&code_verifier=%s", pkceVerifier.codeVerifier))
                ))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        return sendTokenRequest(request);
    }
}
