/*
 * Immutable named group of login servers, one of which is marked as the provisioning server.
 */
package com.nordedex.plugins.cloud.login;

import java.util.List;

public class LoginFlow {
    public final String name;
    public final String description;
    public final List<NucleusServer> servers;
    public final NucleusServer provisioningServer;

    public LoginFlow(String name, String description, List<NucleusServer> servers, NucleusServer provisioningServer) {
        this.name = name;
        this.description = description;
        this.servers = servers;
        this.provisioningServer = provisioningServer;
    }

    /**
     * Builds a one-server flow that reuses the server's name and description and makes that same
     * server the provisioning server.
     */
    public static LoginFlow fromServer(NucleusServer server) {
        return new LoginFlow(server.name, server.description, List.of(server), server);
    }
}
