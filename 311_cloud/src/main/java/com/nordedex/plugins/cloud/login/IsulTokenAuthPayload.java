/*
 * Carries ISUL session and activation tokens and logs in only against the ISUL endpoint. The ping
 * body carries just the session token. The login request sends both tokens and asks for a
 * MAX_SESSION_SECONDS refresh token. In developer mode it also asks for a DEFAULT_TIMEOUT_SECONDS
 * access token. An ApiException becomes a LoginException built with the client's outage page, and
 * any other endpoint is rejected.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.IsulTokenLoginRequest;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient2;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;

/**
 * A user's ISUL credentials, i.e. session and activation tokens
 */
public class IsulTokenAuthPayload implements AuthPayload {
    private final String sessionToken;
    private final String activationToken;

    public IsulTokenAuthPayload(String sessionToken, String activationToken) {
        this.sessionToken = sessionToken;
        this.activationToken = activationToken;
    }

    @Override
    public UserDetails login(NucleusClient2 nucleusClient, LoginEndpoint endpoint) throws NucleusCloudConnection.LoginException {
        NucleusClient client = nucleusClient.client;
        OutagePage outagePage = nucleusClient.outagePage;
        // PRIME and BIOLOGICS fall to the default branch, which asserts and otherwise throws a
        // generic LoginException.
        switch (endpoint) {
            case ISUL:
                return loginWithIsul(client, outagePage);
            default:
                assert false : String.format("Illegal: Attempted to perform login against '%s' endpoint using invalid authentication payload (%s)", endpoint, this);
                throw new NucleusCloudConnection.LoginException("Unexpected error occurred");
        }
    }

    @Override
    public LoginEndpoint getEndpoint() {
        return LoginEndpoint.ISUL;
    }

    @Override
    public AuthPing getAuthPing() {
        // The activation token is not sent in the ping, only at login.
        return new AuthPing().isulSessionToken(sessionToken);
    }

    @Override
    public String toString() {
        // Tokens are never printed, only their lengths, so a 40-character session token shows as
        // "<len: 40>" and a null one as "<null>".
        return String.format("IsulTokenAuthPayload{sessionToken=%s, activationToken=%s}", (sessionToken == null ? "<null>" : "<len: " + sessionToken.length() + ">"), (activationToken == null ? "<null>" : "<len: " + activationToken.length() + ">"));
    }

    private UserDetails loginWithIsul(NucleusClient client, OutagePage outagePage) throws NucleusCloudConnection.LoginException {
        try {
            IsulTokenLoginRequest isulLoginRequest = new IsulTokenLoginRequest()
                    .sessionToken(sessionToken)
                    .activationToken(activationToken)
                    .refreshTokenLifespanSeconds(NucleusClientBuilder.MAX_SESSION_SECONDS);
            // Without developer mode the request sets no access token lifespan.
            if (CloudPreferences.isDeveloperMode()) {
                // For debugging
                isulLoginRequest.tokenLifespanSeconds(NucleusClientBuilder.DEFAULT_TIMEOUT_SECONDS);
            }
            return client.authApi().loginIsul(isulLoginRequest).getData().getUser();
        } catch (ApiException e) {
            throw NucleusCloudConnection.toLoginException(e, outagePage);
        }
    }

}
