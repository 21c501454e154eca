package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

/**
 * Class encapsulating information about the servers a connector should use to log in against.
 * <p/>
 * `servers` is a list of all login flows. The flow in use can be retrieved by calling
 * {@link PreferredServers#getActiveServer()}.
 * <p/>
 * {@link PreferredServers#primaryServer} specifies the primary login flow.
 */
public class PreferredServers {

    private final Collection<NucleusServer> loginServers;
    private final Collection<LoginFlow> servers;
    private final LoginFlow primaryServer;
    private final List<PreferredServer> preferredServers;

    PreferredServers(Collection<NucleusServer> loginServers, Collection<LoginFlow> servers, LoginFlow primaryServer, List<PreferredServer> preferredServers) {
        this.loginServers = loginServers;
        this.servers = servers;
        this.primaryServer = primaryServer;
        this.preferredServers = preferredServers;
    }

    /**
     * The primary login flow in release builds, otherwise the other login flow if there is one
     */
    public LoginFlow getActiveServer() {
        LoginFlow primary = getPrimaryServer();
        LoginFlow other = getOtherServer();
        if (PrivateApiUtilities.isRunningFromAReleaseDistribution() || other == null) {
            return primary;
        } else {
            return other;
        }
    }

    public LoginFlow getPrimaryServer() {
        return primaryServer;
    }

    /**
     * @return The first login flow other than the primary one, or null if there is none
     */
    public LoginFlow getOtherServer() {
        // Flows are compared by identity, so a flow equal to the primary but a different instance
        // counts as "other". Iteration order follows the collection, so "first" is only stable for
        // ordered collections.
        for (LoginFlow server : servers) {
            if (server != primaryServer) {
                return server;
            }
        }
        return null;
    }

    public List<PreferredServer> getPreferredServers() {
        return preferredServers;
    }

    /**
     * A list of login flows
     */
    public Collection<LoginFlow> getServers() {
        return servers;
    }

    /**
     * A list of servers used for logins
     */
    public Collection<NucleusServer> getLoginServers() { return loginServers; }

    /**
     * A server name and the endpoint to use on it
     */
    public static class PreferredServer {
        /**
         * Both fields are required when deserialising, so JSON missing either one is rejected.
         */
        @JsonProperty(value = "serverName", required = true)
        public String serverName;
        @JsonProperty(value = "endpoint", required = true)
        public LoginEndpoint endpoint;

        @Override
        public String toString() {
            return String.format("PreferredServer{serverName=%s endpoint=%s}", serverName, endpoint);
        }
    }

}
