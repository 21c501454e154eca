/*
 * Connects to a cloud document source by handing the payload, the invoked flag, the stored login
 * flow and a server chooser to the wrapped connection. A new chooser is built on each connect
 * call.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.login.AuthPayload;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.CandidateChooser;
import com.nordedex.plugins.cloud.login.LoginFlow;
import com.nordedex.plugins.cloud.login.PreferredServers;
import com.nordedex.plugins.cloud.primitives.DocumentSource;

import java.util.Objects;

public class AuthenticatedConnector {
    private final NucleusCloudConnection connection;
    private final LoginFlow loginFlow;

    public AuthenticatedConnector(NucleusCloudConnection connection, LoginFlow loginFlow) {
        this.connection = connection;
        this.loginFlow = loginFlow;
    }

    public DocumentSource connect(AuthPayload authPayload, boolean invoked) throws ClientException {
        // Preferences form the outer loop. The earliest preference that matches any candidate
        // therefore wins, even if another candidate comes first in the list. A match needs the
        // same endpoint and the same server name. Preferences are read when the chooser runs, not
        // when it is created. With no match the first candidate is used, and an empty candidate
        // list makes get(0) throw IndexOutOfBoundsException.
        CandidateChooser candidateChooser = candidates -> {
            for (PreferredServers.PreferredServer preference : connection.getServerPreferences().getPreferredServers()) {
                for (AuthenticationManager.PingCandidate candidate : candidates) {
                    if (candidate.endpoint == preference.endpoint && Objects.equals(candidate.server.name, preference.serverName)) {
                        return candidate;
                    }
                }
            }
            return candidates.get(0);
        };
        return connection.connect(authPayload, invoked, loginFlow, candidateChooser);
    }
}
