/*
 * Contract for one kind of login credentials: log in on a session for a given endpoint, build the
 * auth ping that finds matching accounts, and name the default endpoint used when no server
 * matches.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.NucleusSession;

public interface LoginPayload {
    UserDetails login(NucleusSession session, LoginEndpoint endpoint) throws NucleusCloudConnection.LoginException;
    AuthPing createAuthPing();

    LoginEndpoint getEndpoint();
}
