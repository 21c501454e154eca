/*
 * Logs in through the connection's login flow, passing an account chooser that picks one ping
 * candidate when several are offered. The chooser walks the connection's login manifest entries in
 * order and returns the first candidate whose endpoint and server id match an entry, so manifest
 * order outranks candidate order.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.login.AccountChooser;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.CredentialStore;
import com.nordedex.plugins.cloud.login.LoginConfig;
import com.nordedex.plugins.cloud.login.LoginPayload;
import com.nordedex.plugins.cloud.primitives.LoginState;

import java.util.Objects;

public class LoginHelper {
    private final NucleusCloudConnection connection;
    private final CredentialStore loginManager;

    public LoginHelper(NucleusCloudConnection connection, CredentialStore loginManager) {
        this.connection = connection;
        this.loginManager = loginManager;
    }

    public LoginState login(LoginPayload loginPayload, boolean relogin) throws ClientException {
        AccountChooser accountChooser = candidates -> {
            for (LoginConfig.ConfigEntry entry : connection.getLoginManifest().getEntries()) {
                for (AuthenticationManager.PingCandidate candidate : candidates) {
                    // Endpoints are compared by reference with ==, while server ids use
                    // Objects.equals, so two null ids count as a match.
                    if (candidate.endpoint == entry.endpoint && Objects.equals(candidate.server.id, entry.serverId)) {
                        return candidate;
                    }
                }
            }
            // With no match the first candidate wins; an empty candidate list makes get(0) throw
            // IndexOutOfBoundsException.
            return candidates.get(0);
        };
        return connection.loginWithFlow(loginPayload, relogin, loginManager, accountChooser);
    }
}
