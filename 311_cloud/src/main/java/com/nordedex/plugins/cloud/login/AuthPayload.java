package com.nordedex.plugins.cloud.login;

import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient2;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;

/**
 * Each implementation only supports certain endpoints. For any other endpoint, login fails with a
 * LoginException, and with an assertion when assertions are enabled.
 */
public interface AuthPayload {
    /**
     * @return The object to be sent to the servers to ping for candidate users.
     */
    AuthPing getAuthPing();

    /**
     * Perform a login against a specific endpoint
     */
    UserDetails login(NucleusClient2 client, LoginEndpoint endpoint) throws NucleusCloudConnection.LoginException;

    /**
     * The endpoint to log in against when no ping candidate was found for this payload
     */
    LoginEndpoint getEndpoint();

}
