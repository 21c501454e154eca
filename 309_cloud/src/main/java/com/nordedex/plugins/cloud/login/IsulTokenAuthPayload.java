/*
 * Logs in with a session token and an activation token, and supports only the ISUL endpoint. Any
 * other endpoint fails with a generic LoginException, and a null endpoint throws
 * NullPointerException before the switch. Only the session token goes into the auth ping. toString
 * reports token lengths instead of the tokens, so logging the payload shows neither token.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.IsulTokenLoginRequest;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.NucleusSession;

import java.util.Objects;

public class IsulTokenAuthPayload implements LoginPayload {
    private final String sessionToken;
    private final String activationToken;

    public IsulTokenAuthPayload(String sessionToken, String activationToken) {
        this.sessionToken = sessionToken;
        this.activationToken = activationToken;
    }

    @Override
    public UserDetails login(NucleusSession client, LoginEndpoint endpoint) throws NucleusCloudConnection.LoginException {
        // requireNonNull gives a clear failure for a null endpoint, which would otherwise fail
        // inside the switch.
        switch (Objects.requireNonNull(endpoint)) {
            case ISUL: return loginIsul(client.client, client.login);
            default:
                assert false : String.format(
                        "Illegal: Attempted to perform login against '%s' endpoint using invalid " +
                                "authentication payload (%s)", endpoint, this);
                throw new NucleusCloudConnection.LoginException("Unexpected error occurred");
        }
    }

    @Override
    public LoginEndpoint getEndpoint() {
        return LoginEndpoint.ISUL;
    }

    @Override
    public AuthPing createAuthPing() {
        return new AuthPing().isulSessionToken(sessionToken);
    }

    @Override
    public String toString() {
        // For example, a 40-character session token and a null activation token print as a length
        // of 40 and as null.
        return String.format(
                "IsulTokenAuthPayload{sessionToken=%s, activationToken=%s}",
                sessionToken == null ? "<null>" : "<len: " + sessionToken.length() + ">",
                activationToken == null ? "<null>" : "<len: " + activationToken.length() + ">"
        );
    }

    /**
     * Always sends the refresh token lifespan. API errors are turned into LoginExceptions by
     * toLoginException, using the session's outage page.
     */
    private UserDetails loginIsul(NucleusClient api, OutagePage loginPage) throws NucleusCloudConnection.LoginException {
        try {
            IsulTokenLoginRequest request = new IsulTokenLoginRequest()
                    .sessionToken(sessionToken)
                    .activationToken(activationToken)
                    .refreshTokenLifespanSeconds(NucleusClientBuilder.REFRESH_TOKEN_LIFETIME_SECONDS);

            // The access-token lifespan depends on the developer mode preference here, whereas the
            // credential payload checks for a distribution build instead.
            if (CloudPreferences.isDeveloperMode()) {
                request.tokenLifespanSeconds(NucleusClientBuilder.ACCESS_TOKEN_LIFETIME_SECONDS);
            }

            return api.authApi().loginIsul(request).getData().getUser();
        } catch (ApiException t) {
            throw NucleusCloudConnection.toLoginException(t, loginPage);
        }
    }
}
