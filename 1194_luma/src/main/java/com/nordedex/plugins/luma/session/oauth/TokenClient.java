/*
 * Contract for getting tokens from an authority, either by exchanging an authorization code or a
 * refresh token; each call returns a future of TokenDetails.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

public interface TokenClient {
    CompletableFuture<TokenDetails> refresh(String refreshToken, URL authorityUrl);

    CompletableFuture<TokenDetails> exchangeAuthorizationCode(String code, URL authorityUrl);

    class TokenDetails {
        public final String accessToken;
        public final String refreshToken;

        public final String userName;
        public final String email;

        /**
         * Splits the access token on dots, so a token header.payload.signature yields the payload
         * at index 1. It base64url-decodes that part as JSON and reads its name and email claims,
         * which the token must therefore carry.
         */
        TokenDetails(String accessToken, String refreshToken) throws JsonProcessingException {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;

            String payload = new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]));
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jTokenResponse = mapper.readTree(payload);
            userName = jTokenResponse.get("name").asText();
            email = jTokenResponse.get("email").asText();
        }
    }
}
