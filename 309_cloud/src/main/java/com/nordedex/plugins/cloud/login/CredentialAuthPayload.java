/*
 * Logs in with an identifier and password. login dispatches on the endpoint it is given: PRIME
 * sends a request with an optional license id and token lifespans, BIOLOGICS uses the client's
 * plain login call, and any other endpoint fails with a generic LoginException. The same
 * credentials form the auth ping that lets servers report matching accounts, and PRIME is the
 * default endpoint when no server matches.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.PrimeCredentialsLoginRequest;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.NucleusSession;

public class CredentialAuthPayload implements LoginPayload {
    private final String identifier;
    private final String password;

    public CredentialAuthPayload(String identifier, String password) {
        this.identifier = identifier;
        this.password = password;
    }

    @Override
    public UserDetails login(NucleusSession session, LoginEndpoint endpoint) throws NucleusCloudConnection.LoginException {
        switch (endpoint) {
            case PRIME: return loginPrime(session.client, session.login);
            case BIOLOGICS: return loginWithCredentials(session.client, session.login);
            // Reaching this case is a caller error. The assertion reports it in development, and
            // the exception gives callers a plain failure either way.
            default:
                assert false : String.format(
                        "Illegal: Attempted to perform login against '%s' endpoint using invalid " +
                                "authentication payload (%s)", endpoint, this);
                throw new NucleusCloudConnection.LoginException("Unexpected error occurred");
        }
    }

    @Override
    public AuthPing createAuthPing() {
        return new AuthPing()
                .identifier(identifier)
                .password(password);
    }

    @Override
    public LoginEndpoint getEndpoint() {
        return LoginEndpoint.PRIME;
    }

    @Override
    public String toString() {
        // The password is left out, so the log lines that format this payload never include it.
        return String.format("CredentialAuthPayload{identifier=%s}", identifier);
    }

    private UserDetails loginPrime(NucleusClient client, OutagePage loginPage) throws NucleusCloudConnection.LoginException {
        // The CLOUD_LICENSE environment variable takes precedence over the cloud feature license id.
        String licenseId;
        // The environment variable wins whenever it is set. If neither source gives a value, the
        // request is sent without a license id.
        if ((licenseId  = System.getenv("CLOUD_LICENSE")) == null) {
            licenseId = PrivateApiUtilities.getCloudFeatureLicenseId();
        }

        PrimeCredentialsLoginRequest request = new PrimeCredentialsLoginRequest()
                .email(identifier)
                .password(password)
                .refreshTokenLifespanSeconds(NucleusClientBuilder.REFRESH_TOKEN_LIFETIME_SECONDS);

        if (licenseId != null) {
            request.primeLicenseId(licenseId);
        }

        // Outside a distribution build, request a custom access token lifespan.
        if(!PrivateApiUtilities.isRunningFromADistribution()) {
            request.tokenLifespanSeconds(NucleusClientBuilder.ACCESS_TOKEN_LIFETIME_SECONDS);
        }

        try {
            return client.authApi()
                    .loginPrime(request)
                    .getData()
                    .getUser();
        } catch (ApiException t) {
            // API failures are handed to toLoginException together with the session's outage page,
            // and the exception it returns is thrown in their place.
            throw NucleusCloudConnection.toLoginException(t, loginPage);
        }

    }

    /**
     * Used for the BIOLOGICS endpoint; it passes only the refresh token lifespan and never sends a
     * license id.
     */
    private UserDetails loginWithCredentials(NucleusClient client, OutagePage loginPage) throws NucleusCloudConnection.LoginException {
        try {
            return client.login(identifier, password, NucleusClientBuilder.REFRESH_TOKEN_LIFETIME_SECONDS).getUser();
        } catch (ApiException t) {
            throw NucleusCloudConnection.toLoginException(t, loginPage);
        }
    }
}
