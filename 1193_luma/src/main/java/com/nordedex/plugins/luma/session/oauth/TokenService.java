package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * Token service for direct communication with an OpenID connect API:
 * exchange authorization codes for tokens and refresh access tokens
 */
public interface TokenService {

    /**
     * Get an access token using a refresh token
     * @param refreshToken the refresh token returned from a prior login (e.g. by {@link #exchangeCode(String, URL)})
     * @return a future containing a refreshed access token or failure
     */
    CompletableFuture<AuthToken> refresh(String refreshToken, URL openIdUrl);

    /**
     * Exchange an authorization code received by the callback server for an access token
     */
    CompletableFuture<AuthToken> exchangeCode(final String code, URL openIdUrl);

    /**
     * Generic representation of an authorization token, used for authenticating the session.
     */
    class AuthToken {
        public final String userName;
        public final String email;
        public final String userId;

        /** The identity of the user according to the identity provider */
        public final String accessToken;
        /** The refresh token which can be used to obtain a new AuthToken */
        public final String refreshToken;
        /** The expiry time (seconds since 1970-01-01) of the AuthToken */
        public final long expiresAt;

        AuthToken(final String accessToken, final String refreshToken) throws JsonProcessingException {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;

            String tokenPayloadBase64 = accessToken.split("\\.")[1];
            String tokenPayload = new String(Base64.getUrlDecoder().decode(tokenPayloadBase64));

            ObjectMapper mapper = new ObjectMapper();
            JsonNode tokenPayloadJson = mapper.readTree(tokenPayload);
            
            this.userName = tokenPayloadJson.get("name").asText();
            this.email = tokenPayloadJson.get("email").asText();
            this.userId = tokenPayloadJson.get("dmc").get("uc").get("id").asText();
            this.expiresAt = Long.parseLong(tokenPayloadJson.get("exp").asText());
        }
    }

}
