/*
 * Holds the access and refresh tokens alongside the ids and user details kept by the base class.
 * One constructor keeps the ids of existing credentials and takes new tokens, as a token refresh
 * needs. The other builds the credentials from freshly fetched LumaIds.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.session.SessionCredentials;

public class OAuthSessionCredentials extends SessionCredentials {
    final String accessToken;
    final String refreshToken;

    public OAuthSessionCredentials(
            SessionCredentials credentials,
            AuthorizationServerAccessTokenEndpoint.AuthorizationTokenResponse tokens
    ) {
        super(credentials.geneiousAppId, credentials.registrationAppId, credentials.geneiousDatasourceId, tokens.email, tokens.userName, tokens.userID);
        this.accessToken = tokens.accessToken;
        this.refreshToken = tokens.refreshToken;

    }

    public OAuthSessionCredentials(LumaIds ids, AuthorizationServerAccessTokenEndpoint.AuthorizationTokenResponse tokens) {
        super(ids.geneiousAppId, ids.registrationAppId, ids.geneiousDatasourceId, tokens.email, tokens.userName, tokens.userID);
        this.accessToken = tokens.accessToken;
        this.refreshToken = tokens.refreshToken;
    }
}
