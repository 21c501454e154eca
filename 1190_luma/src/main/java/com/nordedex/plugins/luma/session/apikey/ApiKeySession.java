package com.nordedex.plugins.luma.session.apikey;

import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.ids.ApplicationIds;

/**
 * A session that is tied to an API key rather than a particular set of user credentials.
 *
 */
public class ApiKeySession extends LumaSession {
    public final ApiKeyClaims claims;
    /**
     * The user-specific fields (email, session id, user id) come from the key's claims, and the
     * application ids come from the id provider.
     */
    public ApiKeySession(final ApplicationIds appIds, ApiKeyClaims claims) {
        super(appIds.applicationId(), appIds.applicationVersionId(), appIds.dataSourceId(), claims.email, claims.sessionId, claims.userId);
        // Kept so the raw token stays reachable for building request headers.
        this.claims = claims;
    }
}
