/*
 * Turns an identifier and password into either an authentication ping body or a login request for
 * the PRIME or BIOLOGICS endpoint. login picks the request by endpoint. PRIME sends a credentials
 * request that may carry a license id and token lifespans. BIOLOGICS uses the client's own login
 * call. Both paths turn an ApiException into the checked LoginException, using the client's outage
 * page. When no ping candidate is found, getEndpoint sends the login to PRIME.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.PrimeCredentialsLoginRequest;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient2;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;

/**
 * A user's credentials, i.e. identifier (username or email) and password
 */
public class CredentialAuthPayload implements AuthPayload {
    private final String identifier;
    private final String password;

    public CredentialAuthPayload(String identifier, String password) {
        this.identifier = identifier;
        this.password = password;
    }

    @Override
    public UserDetails login(NucleusClient2 nucleusClient, LoginEndpoint endpoint) throws NucleusCloudConnection.LoginException {
        NucleusClient client = nucleusClient.client;
        OutagePage outagePage = nucleusClient.outagePage;
        // ISUL has no case here, so it falls to the default branch.
        switch (endpoint) {
            case PRIME:
                return loginWithPrime(client, outagePage);
            case BIOLOGICS:
                return loginWithCredentials(client, outagePage);
            default:
                // With assertions disabled, only the generic LoginException is thrown.
                assert false : String.format("Illegal: Attempted to perform login against '%s' endpoint using invalid authentication payload (%s)", endpoint, this);
                throw new NucleusCloudConnection.LoginException("Unexpected error occurred");
        }
    }

    @Override
    public AuthPing getAuthPing() {
        // The ping carries the password as well as the identifier, so servers can check both when
        // choosing candidates.
        return new AuthPing().identifier(identifier).password(password);
    }

    @Override
    public LoginEndpoint getEndpoint() {
        return LoginEndpoint.PRIME;
    }

    @Override
    public String toString() {
        // The password is left out, so logging the payload, as the login code does with it, never
        // prints it.
        return String.format("CredentialAuthPayload{identifier=%s}", identifier);
    }

    private UserDetails loginWithPrime(NucleusClient client, OutagePage outagePage) throws NucleusCloudConnection.LoginException {
        // The CLOUD_LICENSE environment variable takes precedence over the application's cloud
        // licence id; if both are null, the request carries no license id.
        String licenseId = System.getenv("CLOUD_LICENSE");
        if (licenseId == null) {
            licenseId = PrivateApiUtilities.getCloudFeatureLicenseId();
        }
        PrimeCredentialsLoginRequest primeLoginRequest = new PrimeCredentialsLoginRequest()
                .email(identifier)
                .password(password)
                .refreshTokenLifespanSeconds(NucleusClientBuilder.MAX_SESSION_SECONDS);
        if (licenseId != null) {
            primeLoginRequest.primeLicenseId(licenseId);
        }
        // Outside a distribution, the access token lifespan is set to DEFAULT_TIMEOUT_SECONDS;
        // otherwise the request leaves it unset. The refresh token always asks for
        // MAX_SESSION_SECONDS.
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            primeLoginRequest.tokenLifespanSeconds(NucleusClientBuilder.DEFAULT_TIMEOUT_SECONDS);
        }
        try {
            return client.authApi().loginPrime(primeLoginRequest).getData().getUser();
        } catch (ApiException e) {
            throw NucleusCloudConnection.toLoginException(e, outagePage);
        }
    }

    private UserDetails loginWithCredentials(NucleusClient client, OutagePage outagePage) throws NucleusCloudConnection.LoginException {
        try {
            // Uses only identifier, password and MAX_SESSION_SECONDS, with no license id or access
            // token lifespan.
            return client.login(identifier,password, NucleusClientBuilder.MAX_SESSION_SECONDS).getUser();
        } catch (ApiException e) {
            throw NucleusCloudConnection.toLoginException(e, outagePage);
        }
    }

}
