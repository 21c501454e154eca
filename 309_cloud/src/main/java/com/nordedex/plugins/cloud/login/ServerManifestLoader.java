/*
 * Loads the servers and login flows from a JSON manifest, trying one location and then the other,
 * and turns the result into a LoginConfig. Parsing reads the JSON into the private config classes
 * and builds name-keyed server objects. It then checks the cross references and builds each flow,
 * taking the production flow as the default. Any failure to read or build is logged and reaches
 * callers as MalformedManifestException.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A service for loading the available Nucleus servers and available Login flows.
 */
public class ServerManifestLoader {

    public static URL remoteManifestUrl;
    public static URL localManifestUrl;

    static {
        // The bundled copy is looked up on the classpath once, when the class loads.
        localManifestUrl = ServerManifestLoader.class.getResource("/geneious-cloud-server-manifest.json");
        assert localManifestUrl != null : "Unable to find local fallback Cloud Server Manifest (for if remote fails)";

        try {
            // The address is fixed, and the constructor only fails on malformed text, so the catch
            // turns that into an unchecked error at class load.
            remoteManifestUrl = new URL("https://desktop-links.example/assets/cloud-server-manifest.json");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inside a distribution the remote manifest is read first and the bundled one is the fallback;
     * otherwise the order is reversed. Any exception from the first attempt, including unchecked
     * errors from URI parsing, is logged and triggers the second attempt.
     * MalformedManifestException is thrown only when both fail, and it carries the fallback
     * error's message.
     */
    public static LoginConfig loadManifest() throws MalformedManifestException {
        URL primaryUrl = PrivateApiUtilities.isRunningFromADistribution() ? remoteManifestUrl : localManifestUrl;
        URL fallbackUrl = PrivateApiUtilities.isRunningFromADistribution() ? localManifestUrl : remoteManifestUrl;
        try {
            return parseManifest(primaryUrl);
        } catch (Exception e) {
            Logs.severe("Failed to fetch/parse Cloud Server Manifest from %s due to error: %s", primaryUrl, StringUtilities.formatStackTrace(e));
            try {
                return parseManifest(fallbackUrl);
            } catch (Exception fallbackException) {
                Logs.severe("Unable to parse fallback Cloud Server Manifest: %s", StringUtilities.formatStackTrace(fallbackException));
                throw new MalformedManifestException("Unable to parse fallback Cloud Server Manifest: " + fallbackException.getMessage());
            }
        }
    }

    /**
     * Reads only the given URL, with no fallback. Any failure is logged with its stack trace and
     * rethrown as MalformedManifestException naming the URL.
     */
    public static LoginConfig loadManifest(@Nonnull URL url) throws MalformedManifestException {
        try {
            return parseManifest(url);
        } catch (Exception e) {
            Logs.severe("Failed to fetch/parse remote Cloud Server Manifest due to error: %s", StringUtilities.formatStackTrace(e));
            throw new MalformedManifestException("Unable to parse Cloud Server Manifest: " + url);
        }
    }

    private static LoginConfig parseManifest(URL url) throws IOException, MalformedManifestException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON fields are ignored, so a manifest with extra keys still parses.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ManifestRoot root = objectMapper.readValue(url, ManifestRoot.class);
        // The server map has to exist before validation and flow building, because both resolve
        // flow server names against it. A duplicate server name stops parsing here.
        Map<String, NucleusServer> serverMap = buildServerMap(root.servers);
        validateManifest(root, serverMap);
        List<CredentialStore> flows = new ArrayList<>(root.flows.size());
        CredentialStore defaultFlow = null;
        for (FlowConfig f : root.flows) {
            CredentialStore credentialStore = buildFlow(f, serverMap);
            // If several flows are marked production, each later one replaces the earlier one, so
            // the last in list order becomes the default.
            if (f.production) {
                defaultFlow = credentialStore;
            }
            flows.add(credentialStore);
        }
        if (defaultFlow == null) {
            throw new MalformedManifestException("no production flow found in manifest");
        }
        // Servers are returned sorted by name, so names b, a, c come back as a, b, c whatever the
        // HashMap iteration order.
        List<NucleusServer> servers = serverMap.values().stream().sorted(Comparator.comparing(s -> s.name)).collect(Collectors.toList());
        return new LoginConfig(servers, flows, defaultFlow, root.preferredServerOrder);
    }

    private static Map<String, NucleusServer> buildServerMap(List<ServerConfig> servers) throws MalformedManifestException {
        Map<String, NucleusServer> serverMap = new HashMap<>(servers.size());
        for (ServerConfig server : servers) {
            // put returns the previous value, so a second server with the same name is caught in
            // the same pass.
            NucleusServer existingServer = serverMap.put(server.name, server.toServer());
            if (existingServer != null) {
                throw new MalformedManifestException("Duplicate Nucleus server name found while parsing manifest file: " + existingServer.name);
            }
        }
        return serverMap;
    }

    /**
     * Resolves each named server, rejecting unknown names and, in a production flow, any server
     * whose environment is not PRODUCTION. The provisioning server must be one of the flow's own
     * servers: a flow with servers {a, b} and provisioningServer c fails after the loop.
     */
    private static CredentialStore buildFlow(FlowConfig flowConfig, Map<String, NucleusServer> serverMap) throws MalformedManifestException {
        List<NucleusServer> servers = new ArrayList<>();
        NucleusServer provisioningServer = null;
        for (String serverName : flowConfig.servers) {
            NucleusServer s = serverMap.get(serverName);
            if (s == null) {
                throw new MalformedManifestException("Invalid server name in flow '" + flowConfig.name + "': " + serverName);
            }
            if (flowConfig.production && s.environment != ServerEnvironment.PRODUCTION) {
                throw new MalformedManifestException(String.format("Production flow '%s' cannot contain non-production server '%s'", flowConfig.name, s.name));
            }
            if (Objects.equals(serverName, flowConfig.provisioningServer)) {
                provisioningServer = s;
            }
            servers.add(s);
        }
        if (provisioningServer == null) {
            throw new MalformedManifestException(String.format("Invalid provisioning server '%s' in flow '%s': not found in servers specified by flow", flowConfig.provisioningServer, flowConfig.name));
        }
        return new CredentialStore(flowConfig.name, flowConfig.description, servers, provisioningServer);
    }

    /**
     * Runs before any flow is built. Every preferred-order entry must name a known server and
     * carry a non-null value, and every flow must list at least one server, each present in the
     * servers list.
     */
    private static void validateManifest(ManifestRoot manifestRoot, Map<String, NucleusServer> servers) throws MalformedManifestException {
        for (LoginConfig.ConfigEntry entry : manifestRoot.preferredServerOrder) {
            if (!servers.containsKey(entry.serverName) || entry.value == null) {
                throw new MalformedManifestException("Preferred server '" + entry + "' is invalid or references an unknown server");
            }
        }

        long numDefaultFlows = manifestRoot.flows.stream().filter(flow -> flow.production).count();
        // This assert checks for exactly one production flow only when assertions are enabled;
        // parseManifest separately throws when there is none.
        assert numDefaultFlows == 1 : "Cloud server manifest must contain exactly one 'production' flow to use as default, found " + numDefaultFlows + " from " + manifestRoot.flows;

        for (FlowConfig flow : manifestRoot.flows) {
            if (flow.servers.isEmpty()) {
                throw new MalformedManifestException(String.format("Servers list in %s flow is empty", flow.name));
            }
            for (String server : flow.servers) {
                if (manifestRoot.servers.stream().noneMatch(config -> config.name.equals(server))) {
                    throw new MalformedManifestException(String.format("No matching server found for %s in the servers list", server));
                }
                if (flow.production) {
                    // get() cannot fail here, because the noneMatch check just above has already
                    // proved that a matching entry exists.
                    ServerConfig serverConfig = manifestRoot.servers.stream().filter(config -> config.name.equals(server)).findFirst().get();
                    assert serverConfig.production : String.format("Server %s is not marked as Production.", server);
                }
            }
        }
    }

    private static class ServerConfig {
        @JsonProperty(value = "name", required = true)
        public String name;
        @JsonProperty(value = "url", required = true)
        public String url;
        @JsonProperty(value = "description", required = true)
        public String description;
        @JsonProperty(value = "production", required = true)
        public Boolean production;
        @JsonProperty(value = "maintenancePage", required = true)
        public String maintenancePage;
        @JsonProperty(value = "geneiousAppUrl")
        public String geneiousAppUrl;

        public NucleusServer toServer() {
            // The production flag maps to PRODUCTION or NON_PRODUCTION. The URI strings are parsed
            // by the NucleusServer constructor, so a malformed one throws here during
            // buildServerMap.
            return new NucleusServer(url, name, description, production ? ServerEnvironment.PRODUCTION : ServerEnvironment.NON_PRODUCTION, maintenancePage, geneiousAppUrl);
        }

        @Override
        public String toString() {
            return String.format("Server{name=%s url=%s production=%s}", name, url, production);
        }
    }

    private static class FlowConfig {
        @JsonProperty(value = "name", required = true)
        public String name;
        @JsonProperty(value = "description", required = true)
        public String description;
        @JsonProperty(value = "servers", required = true)
        public Set<String> servers;
        @JsonProperty(value = "provisioningServer", required = true)
        public String provisioningServer;
        @JsonProperty(value = "production", required = true)
        public Boolean production;

        @Override
        public String toString() {
            return String.format("Flow{name=%s servers=%s provisioningServer=%s production=%s}",
                    name, servers, provisioningServer, production);
        }
    }

    private static class ManifestRoot {
        @JsonProperty(value = "servers", required = true)
        public List<ServerConfig> servers;
        @JsonProperty(value = "flows", required = true)
        public List<FlowConfig> flows;
        @JsonProperty(value = "preferredServerOrder", required = true)
        public List<LoginConfig.ConfigEntry> preferredServerOrder;

        @Override
        public String toString() {
            return String.format("Root{servers=%s flows=%s preferredServerOrder=%s}", servers, flows, preferredServerOrder);
        }
    }
}
