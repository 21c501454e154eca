/*
 * Jackson binding for a token endpoint reply, mapping its snake_case JSON keys to these four
 * fields.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenResponse {
    @JsonProperty("access_token")
    String accessToken;
    @JsonProperty("token_type")
    String tokenType;
    @JsonProperty("expires_in")
    String expiresIn;
    @JsonProperty("refresh_token")
    String refreshToken;
}
