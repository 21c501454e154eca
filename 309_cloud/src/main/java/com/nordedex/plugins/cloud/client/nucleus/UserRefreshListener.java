package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.model.UserDetails;

/**
 * Callback interface to notify that the cached user details provided as part of the login response have been refreshed.
 */
public interface UserRefreshListener {
    /**
     * Receives the user details from a login or token refresh response.
     */
    void userRefreshed(UserDetails userDetails);
}
