/*
 * Turns the cloud server manifest JSON into a PreferredServers value, trying the remote copy first
 * and the classpath copy second. parseManifest drives each attempt: Jackson reads the JSON into
 * the private Manifest holder classes, buildServerMap indexes servers by name, validateManifest
 * checks cross-references, and buildFlow resolves each flow's server names into NucleusServer
 * objects. buildServerMap must run before validateManifest and buildFlow, because both rely on its
 * map. The public loader methods log each failure and report it as a new
 * MalformedManifestException.
 */
package com.nordedex.plugins.cloud.login;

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
 * Loads data from the Cloud Server Manifest
 */
public class ManifestLoader {
    /**
     * Read by loadManifest on each call, so reassigning it changes where later calls fetch from.
     */
    public static URL remoteManifestUrl;
    /**
     * Classpath resource used only as loadManifest's fallback; Class.getResource returns null when
     * the resource is absent.
     */
    public static URL localManifestUrl = ManifestLoader.class.getResource("/geneious-cloud-server-manifest.json");

    static {
        // Checked only when assertions are enabled; otherwise a missing resource surfaces later as
        // a failed fallback parse in loadManifest.
        assert localManifestUrl != null : "Unable to find local fallback Cloud Server Manifest (for if remote fails)";
        try {
            remoteManifestUrl = new URL("https://desktop-links.example/assets/cloud-server-manifest.json");
        } catch (MalformedURLException e) {
            // An unchecked exception escaping a static initializer makes class initialization fail
            // with ExceptionInInitializerError, so the whole class becomes unusable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the remote Cloud Server Manifest, falling back to the local copy if the remote one cannot be
     * fetched or parsed.
     */
    public static PreferredServers loadManifest() throws MalformedManifestException {
        // Catching Exception means network errors, JSON errors and validation failures from the
        // remote copy all trigger the fallback alike.
        try {
            return parseManifest(remoteManifestUrl);
        } catch (Exception e) {
            Logs.severe("Failed to fetch/parse remote Cloud Server Manifest due to error: %s", StringUtilities.formatStackTrace(e));
            try {
                return parseManifest(localManifestUrl);
            } catch (Exception e2) {
                Logs.severe("Unable to parse local fallback Cloud Server Manifest: %s", StringUtilities.formatStackTrace(e2));
                // Only the local failure's message is carried in the thrown exception; the remote
                // failure is visible only in the log written above.
                throw new MalformedManifestException("Unable to parse local fallback Cloud Server Manifest: " + e2.getMessage());
            }
        }
    }

    /**
     * Loads the Cloud Server Manifest from the given URL
     * @param location URL of Cloud Server Manifest
     */
    public static PreferredServers loadManifestFrom(@Nonnull URL location) throws MalformedManifestException {
        try {
            return parseManifest(location);
        } catch (Exception e) {
            Logs.severe("Failed to fetch/parse remote Cloud Server Manifest due to error: %s", StringUtilities.formatStackTrace(e));
            // Unlike loadManifest there is no fallback, and the thrown exception names the
            // location but not the cause, which appears only in the log.
            throw new MalformedManifestException("Unable to parse Cloud Server Manifest: " + location);
        }
    }

    private static PreferredServers parseManifest(URL originUrl) throws IOException, MalformedManifestException {
        // The mapper is local to each call, so the configure step below applies only to this
        // parse.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
            false /* Ignore unknown fields in manifest */
        );

        // readValue opens the URL itself, so for the remote manifest this line performs the
        // network fetch; I/O failures surface as IOException.
        ManifestRoot manifest = mapper.readValue(originUrl, ManifestRoot.class);

        // Building the map first rejects duplicate server names before any other check runs.
        Map<String, NucleusServer> nameToServerMap = buildServerMap(manifest.servers);
        validateManifest(manifest, nameToServerMap);

        List<LoginFlow> loginFlows = new ArrayList<>(manifest.flows.size());
        LoginFlow production = null;
        // Flows keep their manifest order in loginFlows; production ends up holding the last flow
        // marked production that the loop sees.
        for (ManifestFlow flow : manifest.flows) {
            LoginFlow loginFlow = buildFlow(flow, nameToServerMap);
            if (flow.production) {
                production = loginFlow;
            }
            loginFlows.add(loginFlow);
        }
        // This check does not depend on assertions, so with assertions disabled a manifest lacking
        // a production flow still fails, here.
        if (production == null) {
            throw new MalformedManifestException("no production flow found in manifest");
        }

        // Sorting by name makes the order independent of HashMap iteration and manifest order;
        // servers named eu, au, us come out as au, eu, us.
        List<NucleusServer> servers = nameToServerMap.values().stream()
                .sorted(Comparator.comparing(i -> i.name)).collect(Collectors.toList());

        // preferredServerOrder is passed through as parsed, after validateManifest has checked
        // each entry.
        return new PreferredServers(
                servers,
                loginFlows,
                production,
                manifest.preferredServerOrder
        );
    }

    /**
     * HashMap.put returns the previous mapping for the key, which is how duplicates are detected:
     * a second entry named eu makes put return the first, and parsing fails.
     */
    private static Map<String, NucleusServer> buildServerMap(List<ManifestServer> servers) throws MalformedManifestException {
        Map<String, NucleusServer> serversMap = new HashMap<>(servers.size());
        for (ManifestServer server : servers) {
            // toNucleusServer throws RuntimeException for an unparsable url or maintenancePage;
            // the loaders' catch of Exception treats that like any other parse failure.
            NucleusServer existing = serversMap.put(server.name, server.toNucleusServer());
            if (existing != null) {
                throw new MalformedManifestException("Duplicate Nucleus server name found while parsing manifest file: " + existing.name);
            }
        }
        return serversMap;
    }

    /**
     * Resolves each server name of a flow, rejecting unknown names and, for a production flow, any
     * server whose environment is not PRODUCTION. The provisioning server must be one of the
     * flow's own servers: servers {a, b} with provisioningServer b gives a flow with both and b as
     * provisioning server, while provisioningServer c fails even if c exists elsewhere in the
     * manifest. flowServers follows the iteration order of the Set read from JSON.
     */
    private static LoginFlow buildFlow(ManifestFlow flow, Map<String, NucleusServer> nameToServerMap) throws MalformedManifestException {
        List<NucleusServer> flowServers = new ArrayList<>();
        NucleusServer provisioningServer = null;
        for (String serverName : flow.servers) {
            NucleusServer server = nameToServerMap.get(serverName);
            if (server == null) {
                throw new MalformedManifestException("Invalid server name in flow '" + flow.name + "': " + serverName);
            }
            if (flow.production && server.environment != LoginUrls.PRODUCTION) {
                throw new MalformedManifestException(String.format("Production flow '%s' cannot contain non-production server '%s'", flow.name, server.name));
            }
            if (Objects.equals(serverName, flow.provisioningServer)) {
                provisioningServer = server;
            }
            flowServers.add(server);
        }
        if (provisioningServer == null) {
            throw new MalformedManifestException(String.format("Invalid provisioning server '%s' in flow '%s': not found in servers specified by flow", flow.provisioningServer, flow.name));
        }
        return new LoginFlow(flow.name, flow.description, flowServers, provisioningServer);
    }

    /**
     * Checks references that Jackson cannot: each preferred server must name a known server and
     * carry an endpoint, exactly one flow should be production, and every flow must list at least
     * one server present in manifest.servers.
     */
    private static void validateManifest(ManifestRoot manifest, Map<String, NucleusServer> nameToServerMap) throws MalformedManifestException {
        for (PreferredServers.PreferredServer preferredServer : manifest.preferredServerOrder) {
            if (!nameToServerMap.containsKey(preferredServer.serverName)
                    || preferredServer.endpoint == null) {
                throw new MalformedManifestException("Preferred server '" + preferredServer + "' is invalid or references an unknown server");
            }
        }

        // validate production flow
        long productionFlows = manifest.flows.stream().filter(flow -> flow.production).count();
        // Runs only with assertions enabled, and its AssertionError is an Error, so the loaders'
        // catch of Exception does not intercept it.
        assert productionFlows == 1 : "Cloud server manifest must contain exactly one 'production' flow to use as default, found " + productionFlows + " from " + manifest.flows;

        // validate servers per flow
        for (ManifestFlow flow : manifest.flows) {
            if (flow.servers.isEmpty()) {
                throw new MalformedManifestException(String.format("Servers list in %s flow is empty", flow.name));
            } else {
                for (String serverName : flow.servers) {
                    // Looks the name up in the raw server list, so an unknown name is reported
                    // here before buildFlow would reach it through the map.
                    boolean hasMatchingServer = manifest.servers.stream().anyMatch(s -> s.name.equals(serverName));
                    if (!hasMatchingServer) {
                        throw new MalformedManifestException(String.format("No matching server found for %s in the servers list", serverName));
                    } else if (flow.production) {
                        // Another assertion; buildFlow enforces the same rule unconditionally
                        // through the environment field derived from production.
                        ManifestServer server = manifest.servers.stream().filter(s -> s.name.equals(serverName)).findFirst().get();
                        assert server.production : String.format("Server %s is not marked as Production.", serverName);
                    }
                }
            }
        }
    }

    /**
     * JSON holders filled by Jackson through public fields; their toString methods feed error
     * messages such as the assertion text above.
     */
    private static class ManifestRoot {
        @JsonProperty(value = "servers", required = true)
        public List<ManifestServer> servers;

        @JsonProperty(value = "flows", required = true)
        public List<ManifestFlow> flows;

        @JsonProperty(value = "preferredServerOrder", required = true)
        public List<PreferredServers.PreferredServer> preferredServerOrder;

        @Override
        public String toString() {
            return String.format("Root{servers=%s flows=%s preferredServerOrder=%s}", servers, flows, preferredServerOrder);
        }
    }

    private static class ManifestServer {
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

        /**
         * true maps to PRODUCTION and false to STAGING; no other environment can come from a
         * manifest.
         */
        public NucleusServer toNucleusServer() {
            return new NucleusServer(url, name, description, production ? LoginUrls.PRODUCTION : LoginUrls.STAGING, maintenancePage);
        }

        @Override
        public String toString() {
            return String.format("Server{name=%s url=%s production=%s}", name, url, production);
        }
    }

    private static class ManifestFlow {
        @JsonProperty(value = "name", required = true)
        public String name;
        @JsonProperty(value = "description", required = true)
        public String description;
        /**
         * A Set, so a server name repeated within one flow collapses to a single entry.
         */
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
