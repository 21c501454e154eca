/*
 * The two factories decide which fields are set. succeeded leaves the message null, and failed
 * sets only the message and leaves every other field null. Callers should therefore check success
 * before reading the session, client, user details or endpoint. The constructor is private, so no
 * other combination can be built.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.LoginSession;

import javax.annotation.Nullable;

/**
 * Outcome of a single login attempt: either a success carrying the session,
 * client, user details and endpoint, or a failure carrying a message.
 */
public class LoginResult {

    public final boolean success;
    @Nullable
    public final String message;
    @Nullable
    public final LoginSession session;
    @Nullable
    public final NucleusClient nucleusClient;
    @Nullable
    public final UserDetails userDetails;
    @Nullable // TODO Is this really nullable?
    public final LoginEndpoint endpoint;

    private LoginResult(
            boolean success,
            @Nullable String message,
            @Nullable LoginSession session,
            @Nullable NucleusClient nucleusClient,
            @Nullable UserDetails userDetails,
            @Nullable LoginEndpoint endpoint
    ) {
        this.success = success;
        this.message = message;
        this.session = session;
        this.nucleusClient = nucleusClient;
        this.userDetails = userDetails;
        this.endpoint = endpoint;
    }

    /**
     * The arguments are stored as given, without null checks.
     */
    public static LoginResult succeeded(
            LoginSession session,
            NucleusClient nucleusClient,
            UserDetails userDetails,
            LoginEndpoint endpoint
    ) {
        return new LoginResult(
                true,
                null,
                session,
                nucleusClient,
                userDetails,
                endpoint
        );
    }

    public static LoginResult failed(String message) {
        return new LoginResult(
                false,
                message,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public String toString() {
        // Prints for example "false Bad password" for a failure, or "true null" for a success.
        return "" + success + " " + message;
    }

}
