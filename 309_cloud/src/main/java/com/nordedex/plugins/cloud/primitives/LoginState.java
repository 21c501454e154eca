/*
 * Immutable snapshot of whether a user is logged in, built only through the two factory methods. A
 * logged-in state carries the server, session, user details and endpoint with a null message. A
 * logged-out state carries only a message, and every other reference is null.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusSession;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.NucleusServer;

import javax.annotation.Nullable;

public class LoginState {
    public final boolean loggedIn;
    @Nullable
    public final String message;
    @Nullable
    public final NucleusServer server;
    @Nullable
    public final NucleusSession client;
    @Nullable
    public final UserDetails userDetails;
    @Nullable
    public final LoginEndpoint endpoint;

    private LoginState(boolean loggedIn, @Nullable String message, @Nullable NucleusServer server, @Nullable NucleusSession client, @Nullable UserDetails userDetails, @Nullable LoginEndpoint endpoint) {
        this.loggedIn = loggedIn;
        this.message = message;
        this.server = server;
        this.client = client;
        this.userDetails = userDetails;
        this.endpoint = endpoint;
    }

    public static LoginState loggedIn(NucleusServer server, NucleusSession client, UserDetails userDetails, LoginEndpoint endpoint) {
        return new LoginState(true, null, server, client, userDetails, endpoint);
    }

    public static LoginState loggedOut(String message) {
        return new LoginState(false, message, null, null, null, null);
    }

    @Override
    public String toString() {
        // Prints the flag and the message: a logged-out state with message Expired gives "false
        // Expired", and any logged-in state gives "true null".
        return loggedIn + " " + message;
    }
}
