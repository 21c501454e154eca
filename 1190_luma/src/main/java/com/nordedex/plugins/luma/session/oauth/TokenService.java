/*
 * Defines the two asynchronous ways to obtain tokens: exchanging an authorization code or
 * refreshing, each addressed to a given server URL. Tokens holds the token pair plus the name,
 * email and user id read from the access token.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

public interface TokenService {
    public class Tokens {
        public final String accessToken;
        public final String refreshToken;
        public final String name;
        public final String email;
        public final String userId;

        /**
         * The access token must be a JWT. Its second dot-separated segment is base64url-decoded
         * and parsed as JSON, so a non-JWT access token fails here.
         */
        Tokens(final String accessToken, final String refreshToken) throws JsonProcessingException {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;

            // user details are read from the payload of the access token JWT
            final String payload = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]));
            final JsonNode root = new ObjectMapper().readTree(payload);
            this.name = root.get("name").asText();
            this.email = root.get("email").asText();
            // The user id sits in the nested dmc.uc.id claim, the same path ApiKeyClaims reads.
            this.userId = root.get("dmc").get("uc").get("id").asText();
        }
    }

    CompletableFuture<Tokens> refreshTokens(final String refreshToken, final URL authServerUrl);

    CompletableFuture<Tokens> exchangeCode(final String code, final URL authServerUrl);
}
