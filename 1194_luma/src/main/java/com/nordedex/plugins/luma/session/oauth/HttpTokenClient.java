/*
 * Posts form-encoded requests to the authority's token endpoint, exchanging either an
 * authorization code or a refresh token for new tokens. Both public methods build a request and
 * pass it to sendTokenRequest. That method sends it on a new thread and completes a future with
 * TokenDetails built from the access_token and refresh_token fields of the reply. When PKCE is on,
 * the verifier is appended as code_verifier; it pairs with the challenge that
 * BrowserAuthorizationLauncher sent from the same PKCEVerifier.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class HttpTokenClient implements TokenClient {
    /**
     * Appended to the authority URL; DefaultOAuthFlow passes "/protocol/openid-connect/token".
     */
    private final String tokenPath;
    private final PKCEVerifier pkceVerifier;
    /**
     * Used only to rebuild redirect_uri for the code exchange, which has to equal the value sent
     * in the browser request.
     */
    private final InetSocketAddress address;

    HttpTokenClient(String tokenPath, InetSocketAddress address, PKCEVerifier pkceVerifier) {
        this.tokenPath = tokenPath;
        this.pkceVerifier = pkceVerifier;
        this.address = address;
    }

    /**
     * Creates a new HttpClient for each request and returns the future before the response
     * arrives.
     */
    private CompletableFuture<TokenDetails> sendTokenRequest(HttpRequest req) {
        HttpClient client = HttpClient.newHttpClient();

        CompletableFuture<TokenDetails> fut = new CompletableFuture<>();

        // client.send blocks, so it runs on a separate thread.
        Thread thread = new Thread(() -> {
            HttpResponse<String> response = null;

            try {
                response = client.send(req, HttpResponse.BodyHandlers.ofString());
            } catch (IOException | InterruptedException e) {
                fut.completeExceptionally(e);
            }

            // After a send exception, response is still null. The earlier failure remains because
            // a future keeps its first completion, and the return skips parsing.
            if (response == null) {
                fut.completeExceptionally(new OAuthAuthenticationException(
                        "Received no response from the authentication server", null));
                return;
            }

            // Any status other than 200, for example 400, fails the future and puts the code in
            // the message.
            if(response.statusCode() != HttpURLConnection.HTTP_OK) {
                fut.completeExceptionally(new OAuthAuthenticationException("Request for access token received a response with code " + response.statusCode(), null));
            } else {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode jTokenResponse = mapper.readTree(response.body());
                    // The TokenDetails constructor also parses the access token's payload, so a
                    // JsonProcessingException from that parse fails the future just like a bad
                    // response body.
                    fut.complete(new TokenDetails(
                            jTokenResponse.get("access_token").asText(),
                            jTokenResponse.get("refresh_token").asText()
                    ));
                } catch (JsonProcessingException e) {
                    fut.completeExceptionally(new OAuthAuthenticationException(e.getMessage(), e.getCause()));
                }
            }
        });
        thread.start();
        return fut;
    }

    @Override
    public CompletableFuture<TokenDetails> refresh(String refreshToken, URL authorityUrl) {
        // A null authority URL becomes an empty prefix, leaving only tokenPath. For refresh token
        // abc the body reads client_id=…&refresh_token=abc&grant_type=refresh_token, with
        // &code_verifier=… added when PKCE is on.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create((authorityUrl == null ? "" : authorityUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(
                        String.format(
                                "client_id=%s&refresh_token=%s&grant_type=%s",
                                "<oauth-client-id>",
                                refreshToken,
                                "refresh_token"
                        ) + (pkceVerifier.transform == PKCEVerifier.PKCETransform.NONE ? "" : (String.format("&code_verifier=%s", pkceVerifier.verifier)))
                ))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        return sendTokenRequest(req);
    }

    @Override
    public CompletableFuture<TokenDetails> exchangeAuthorizationCode(String code, URL authorityUrl) {
        // redirect_uri is encoded exactly as in BrowserAuthorizationLauncher, because the token
        // endpoint compares it with the one from the authorization request.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create((authorityUrl == null ? "" : authorityUrl) + tokenPath))
                .POST(HttpRequest.BodyPublishers.ofString(
                        String.format(
                                "client_id=%s&code=%s&grant_type=%s&redirect_uri=%s",
                                "<oauth-client-id>",
                                code,
                                "authorization_code",
                                URLEncoder.encode("http://" + address.getHostString() + ":" + address.getPort(), StandardCharsets.UTF_8)
                        ) + (pkceVerifier.transform == PKCEVerifier.PKCETransform.NONE ? "" : (String.format("&code_verifier=%s", pkceVerifier.verifier)))
                ))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();

        return sendTokenRequest(req);
    }
}
