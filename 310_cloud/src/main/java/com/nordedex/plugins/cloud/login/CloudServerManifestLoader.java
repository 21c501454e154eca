/*
 * Loads the cloud server manifest, a JSON document of servers, flows that group those servers, and
 * a preferred server order, into a ServerManifest. loadManifest picks a primary and a fallback
 * source depending on whether the app runs from a distribution, and reads the fallback only if the
 * primary fails. parseManifest reads JSON into the private entry classes with Jackson, builds a
 * name-keyed server map, validates it, resolves each flow's server names against that map and
 * picks the production flow as the default. Every failure reaches callers as a
 * MalformedManifestException.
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

public class CloudServerManifestLoader {

    /**
     * Both URLs are public and non-final; the static block below assigns them once and
     * loadManifest reads them on each call.
     */
    public static URL remoteManifestUrl;
    public static URL localManifestUrl;

    static {
        // The local copy is a classpath resource; getResource returns null when it is absent, and
        // the assert only reports this when assertions are enabled.
        localManifestUrl = CloudServerManifestLoader.class.getResource("/geneious-cloud-server-manifest.json");
        assert localManifestUrl != null : "Unable to find local fallback Cloud Server Manifest (for if remote fails)";
        try {
            remoteManifestUrl = new URL("https://links.vendor.example/assets/cloud-server-manifest.json");
        } catch (MalformedURLException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries the default source and logs a warning if it fails, then tries the fallback. If both
     * fail, the exception carries only the fallback's message. For example, in a distribution an
     * unreachable remote URL gives one warning and then the bundled local file is parsed.
     */
    public static ServerManifest loadManifest() throws MalformedManifestException {
        // Load the remote manifest first if running from a distribution, otherwise the local one
        URL defaultSource = PrivateApiUtilities.isRunningFromADistribution() ?
                remoteManifestUrl : localManifestUrl;
        // The fallback is always the other of the two URLs, so one call reads at most two sources
        // and never the same one twice.
        URL fallbackSource = PrivateApiUtilities.isRunningFromADistribution() ?
                localManifestUrl : remoteManifestUrl;
        try {
            return parseManifest(defaultSource);
        } catch (Exception e) {
            String errorMessage = "Failed to fetch/parse Cloud Server Manifest from default location %s due to error: %s. Attempting backup location...";
            Logs.warning(errorMessage, defaultSource, e.getMessage());
            try {
                return parseManifest(fallbackSource);
            } catch (Exception fallbackException) {
                Logs.severe("Unable to parse fallback Cloud Server Manifest: %s", StringUtilities.formatStackTrace(fallbackException));
                throw new MalformedManifestException("Unable to parse fallback Cloud Server Manifest: " + fallbackException.getMessage());
            }
        }
    }

    /**
     * Reads a single caller-given source with no fallback; the thrown exception names the URL but
     * does not chain the original cause, which is only logged.
     */
    public static ServerManifest loadManifestFrom(@Nonnull URL url) throws MalformedManifestException {
        try {
            return parseManifest(url);
        } catch (Exception e) {
            Logs.severe("Failed to fetch/parse remote Cloud Server Manifest due to error: %s", StringUtilities.formatStackTrace(e));
            throw new MalformedManifestException("Unable to parse Cloud Server Manifest: " + url);
        }
    }

    /**
     * Each call fetches and parses the source again with a fresh ObjectMapper; nothing is cached
     * between calls.
     */
    private static ServerManifest parseManifest(URL sourceUrl) throws IOException, MalformedManifestException {
        ObjectMapper mapper = new ObjectMapper();

        // Ignore properties in the manifest that this version doesn't know about
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ManifestRoot root = mapper.readValue(sourceUrl, ManifestRoot.class);
        // The server map is built before validation because validateManifest checks preferred
        // servers against it; duplicate server names are rejected here.
        Map<String, NucleusServer> servers = buildServerMap(root.servers);
        validateManifest(root, servers);
        List<ServerFlow> flows = new ArrayList<>(root.flows.size());
        ServerFlow defaultFlow = null;
        // Flows keep their manifest order. If several flows were marked production, a later one
        // would replace an earlier one as the default here.
        for (FlowEntry flowEntry: root.flows) {
            ServerFlow flow = buildFlow(flowEntry, servers);
            if (flowEntry.production) {
                defaultFlow = flow;
            }
            flows.add(flow);
        }
        // Unlike the assert in validateManifest, this check runs whether or not assertions are
        // enabled.
        if (defaultFlow == null) {
            throw new MalformedManifestException("no production flow found in manifest");
        }
        // Sorting by name makes the list order independent of HashMap iteration; servers named "b"
        // and "a" come out as [a, b].
        List<NucleusServer> sortedServers = servers.values().stream().sorted(Comparator.comparing(server -> server.name)).collect(Collectors.toList());
        return new ServerManifest(sortedServers, flows, defaultFlow, root.preferredServerOrder);
    }

    /**
     * HashMap.put returns the previous value for a key, so a second entry with an existing name is
     * detected at once. Two entries named "prod" make the second put return the first, and the
     * exception names "prod".
     */
    private static Map<String, NucleusServer> buildServerMap(List<ServerEntry> serverEntries) throws MalformedManifestException {
        Map<String, NucleusServer> result = new HashMap<>(serverEntries.size());
        for (ServerEntry serverEntry: serverEntries) {
            NucleusServer existing = result.put(serverEntry.name, serverEntry.toNucleusServer());
            if (existing != null) {
                throw new MalformedManifestException("Duplicate Nucleus server name found while parsing manifest file: " + existing.name);
            }
        }
        return result;
    }

    /**
     * Resolves a flow's server names, in the iteration order of the deserialized Set, to the
     * shared NucleusServer objects. A production flow may hold only PRODUCTION servers, and the
     * provisioning server must be one of the flow's own servers.
     */
    private static ServerFlow buildFlow(FlowEntry flowEntry, Map<String, NucleusServer> servers) throws MalformedManifestException {
        NucleusServer provisioningServer = null;
        List<NucleusServer> resolvedServers = new ArrayList<>();
        for (String serverName: flowEntry.servers) {
            NucleusServer server = servers.get(serverName);
            if (server == null) {
                throw new MalformedManifestException("Invalid server name in flow '" + flowEntry.name + "': " + serverName);
            }
            if (flowEntry.production && server.environment != ServerEnvironment.PRODUCTION) {
                throw new MalformedManifestException(String.format("Production flow '%s' cannot contain non-production server '%s'", flowEntry.name, server.name));
            }
            // Objects.equals tolerates a null provisioningServer; it then matches nothing and the
            // check below throws.
            if (Objects.equals(serverName, flowEntry.provisioningServer)) {
                provisioningServer = server;
            }
            resolvedServers.add(server);
        }
        if (provisioningServer == null) {
            throw new MalformedManifestException(String.format("Invalid provisioning server '%s' in flow '%s': not found in servers specified by flow", flowEntry.provisioningServer, flowEntry.name));
        }

        return new ServerFlow(flowEntry.name, flowEntry.description, resolvedServers, provisioningServer);
    }

    private static void validateManifest(ManifestRoot root, Map<String, NucleusServer> servers) throws MalformedManifestException {
        for (ServerManifest.PreferredServer preferredServer : root.preferredServerOrder) {
            if (!servers.containsKey(preferredServer.serverName) || preferredServer.server == null) {
                throw new MalformedManifestException("Preferred server '" + preferredServer + "' is invalid or references an unknown server");
            }
        }
        final long numDefaultFlows = root.flows.stream().filter(f -> f.production).count();
        assert numDefaultFlows == 1 : "Cloud server manifest must contain exactly one 'production' flow to use as default, found " + numDefaultFlows + " from " + root.flows;
        for (FlowEntry flow : root.flows) {
            if (flow.servers.isEmpty()) {
                throw new MalformedManifestException(String.format("Servers list in %s flow is empty", flow.name));
            }
            for (String serverName : flow.servers) {
                // Looks names up by a linear scan of the raw entries rather than the map, so the
                // check depends only on the JSON lists.
                if (root.servers.stream().noneMatch(s -> s.name.equals(serverName))) {
                    throw new MalformedManifestException(String.format("No matching server found for %s in the servers list", serverName));
                }
                if (flow.production) {
                    ServerEntry serverEntry = root.servers.stream().filter(s -> s.name.equals(serverName)).findFirst().get();
                    assert serverEntry.production: String.format("Server %s is not marked as Production.", serverName);
                }
            }
        }
    }


    /**
     * Top-level JSON shape; each list is bound to the JSON key of the same name.
     */
    private static class ManifestRoot {
        @JsonProperty(value = "servers", required = true)
        public List<ServerEntry> servers;

        @JsonProperty(value = "flows", required = true)
        public List<FlowEntry> flows;

        @JsonProperty(value = "preferredServerOrder", required = true)
        public List<ServerManifest.PreferredServer> preferredServerOrder;

        @Override
        public String toString() {
            return String.format("Root{servers=%s flows=%s preferredServerOrder=%s}", servers, flows, preferredServerOrder);
        }
    }

    /**
     * One server object from the JSON; the two app URLs are optional, and the other fields are
     * marked required.
     */
    private static class ServerEntry {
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

        @JsonProperty(value = "biologicsAppUrl")
        public String biologicsAppUrl;

        /**
         * A production flag of true maps to PRODUCTION and false to NON_PRODUCTION. The URL
         * strings are parsed by NucleusServer's constructor, whose RuntimeException on bad syntax
         * is caught by the loaders.
         */
        public NucleusServer toNucleusServer() {
            return new NucleusServer(url, name, description, production ? ServerEnvironment.PRODUCTION : ServerEnvironment.NON_PRODUCTION, maintenancePage, geneiousAppUrl, biologicsAppUrl);
        }

        @Override
        public String toString() {
            return String.format("Server{name=%s url=%s production=%s}", name, url, production);
        }
    }

    /**
     * Server names are held in a Set, so a name listed twice in one flow collapses to a single
     * entry.
     */
    private static class FlowEntry {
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
            return String.format("Flow{name=%s servers=%s provisioningServer=%s production=%s}", name, servers, provisioningServer, production);
        }
    }
}
