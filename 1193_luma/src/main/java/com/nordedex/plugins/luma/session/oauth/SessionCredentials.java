/*
 * A session's application identity and user details, together with its OAuth tokens and an expiry
 * in epoch seconds. There are three ways to build one: from a refresh, from a fresh login, or from
 * saved preferences.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.plugins.luma.session.SessionInfo;
import com.nordedex.plugins.luma.session.ids.ApplicationInfo;

public class SessionCredentials extends SessionInfo {

    final String accessToken;
    final String refreshToken;
    final long expiresAt;

    /**
     * Used after a refresh. The application ids are kept from the old session, but the email, user
     * name and user id come from the new tokens.
     */
    public SessionCredentials(SessionInfo session, TokenService.AuthToken tokens) {
        super(session.appId, session.registrationId, session.datasource, tokens.email, tokens.userName, tokens.userId);
        this.accessToken = tokens.accessToken;
        this.refreshToken = tokens.refreshToken;
        this.expiresAt = tokens.expiresAt;
    }

    /**
     * Used by login, which combines the fetched application info with the first tokens.
     */
    public SessionCredentials(ApplicationInfo appId, TokenService.AuthToken tokens) {
        super(appId.getAppId(), appId.getRegistrationId(), appId.getDatasource(), tokens.email, tokens.userName, tokens.userId);
        this.accessToken = tokens.accessToken;
        this.refreshToken = tokens.refreshToken;
        this.expiresAt = tokens.expiresAt;
    }

    /**
     * A token that fails to decrypt becomes "". The constructor is only reached after isComplete
     * has passed.
     */
    SessionCredentials(LoginRunner savedSession) {
        super(savedSession.getAppId(), savedSession.getRegistrationId(), savedSession.getDatasource(),
                savedSession.getEmail(), savedSession.getUserName(), savedSession.getUserId());
        this.accessToken = savedSession.getAccessToken();
        this.refreshToken = savedSession.getRefreshToken();
        this.expiresAt = savedSession.getExpiry();
    }
}
