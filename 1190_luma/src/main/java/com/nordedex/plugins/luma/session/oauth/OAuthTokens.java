/*
 * Pairs a LumaSession's ids and user details with the access and refresh tokens issued for it. The
 * user's email, name and id always come from the Tokens.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.ids.ApplicationIds;

public class OAuthTokens extends LumaSession {

    final String accessToken;
    final String refreshToken;

    /**
     * Used on refresh: the application, registration and datasource ids are copied from an
     * existing session.
     */
    public OAuthTokens(LumaSession session, TokenService.Tokens tokens) {
        super(session.applicationId, session.registrationId, session.datasourceId, tokens.email, tokens.name, tokens.userId);
        this.accessToken = tokens.accessToken;
        this.refreshToken = tokens.refreshToken;
    }

    /**
     * Used on first login, with the ids supplied by the IdProvider.
     */
    public OAuthTokens(ApplicationIds ids, TokenService.Tokens tokens) {
        super(ids.applicationId(), ids.registrationId(), ids.datasourceId(), tokens.email, tokens.name, tokens.userId);
        this.accessToken = tokens.accessToken;
        this.refreshToken = tokens.refreshToken;
    }
}
