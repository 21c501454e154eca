/*
 * Holds the session details of an API-key login, joining the ids from the fetched application info
 * with the user fields of the key and keeping the key itself for use as the token.
 */
package com.nordedex.plugins.luma.session.apikey;

import com.nordedex.plugins.luma.session.SessionInfo;
import com.nordedex.plugins.luma.session.ids.ApplicationInfo;

public class ApiKeySessionInfo extends SessionInfo {
    public final ApiKey apiKey;

    public ApiKeySessionInfo(ApplicationInfo applicationInfo, ApiKey apiKey) {
        super(applicationInfo.getApplicationId(), applicationInfo.getOrganisationId(), applicationInfo.getDataSourceId(), apiKey.userId, apiKey.userEmail, apiKey.userName);
        this.apiKey = apiKey;
    }
}
