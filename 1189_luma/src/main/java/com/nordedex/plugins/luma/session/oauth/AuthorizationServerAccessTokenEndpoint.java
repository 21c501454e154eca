package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for interacting with an authorization server's '/token' endpoint in order to obtain or renew credentials
 * after logging in via an 'Authorization Code Grant'.
 */
public interface AuthorizationServerAccessTokenEndpoint {

    /**
     * Refreshes an access token by providing a refresh token to an authorization server endpoint.
     * @param refreshToken The refresh token that was obtained previously from an Authorization Code Grant.
     * @param authServer The URL of the authorization server
     * @return A future that will complete with an AuthorizationTokenResponse containing the new tokens.
     */
    CompletableFuture<AuthorizationTokenResponse> refreshAccessToken(String refreshToken, URL authServer);

    /**
     * Exchanges an authorization grant code for credentials using an authorization server's '/token' endpoint
     * @param authorizationCode the authorization grant code
     * @return A future that will complete with an AuthorizationTokenResponse containing the access and refresh tokens.
     */
    CompletableFuture<AuthorizationTokenResponse> retrieveAccessToken(String authorizationCode, URL authServer);

    /**
     * Representation of the response from a success response from an authorisation server '/token' endpoint
     */
    class AuthorizationTokenResponse {
        public final String accessToken;
        public final String userName;
        public final String email;
        public final String userID;
        public final String refreshToken;

        /**
         * The access token must have at least two dot-separated parts, or indexing part 1 throws
         * ArrayIndexOutOfBoundsException; part 1 is decoded as URL-safe Base64 JSON.
         */
        AuthorizationTokenResponse(String accessToken, String refreshToken) throws JsonProcessingException {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            // The decoded bytes are turned into a String with the platform default charset.
            final String payload = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]));
            final ObjectMapper objectMapper = new ObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(payload);
            // A claim that is missing from the payload makes get return null, so the call on it
            // throws NullPointerException rather than JsonProcessingException.
            userName = jsonNode.get("name").asText();
            email = jsonNode.get("email").asText();
            // The user id is read from the nested path dmc, then uc, then id.
            userID = jsonNode.get("dmc").get("uc").get("id").asText();
        }
    }
}
