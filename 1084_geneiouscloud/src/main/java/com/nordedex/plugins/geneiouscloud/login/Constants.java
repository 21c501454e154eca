/*
 * Holds the server regions the plugin can connect to: regions built from CLOUD_SERVER entries in
 * the plugin properties, plus the fixed LOCAL and CUSTOM regions. ServerRegion works like an enum,
 * with a static, lazily filled map keyed by name that backs valueOf and getServerRegions. Each
 * region turns its stored host strings into UI and API URLs with an http or https prefix.
 * getProductionServers reads that map directly, so one of the other lookups must have loaded it
 * first.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.geneiouscloud.utils.PropertiesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class Constants {
    public static class ServerRegion {

        /**
         * Insertion-ordered map of every region; it is null until the first lookup and is rebuilt
         * when a refresh is requested.
         */
        static Map<String, ServerRegion> serverRegionMap = null;

        private String name;
        private String label;
        @Nullable
        private String url;
        @Nullable
        private String apiUrlIfDifferent;
        private boolean isProduction;

        public static ServerRegion LOCAL = new ServerRegion("LOCAL", "Local", "localhost:2222", "localhost:9000", false, false);
        /**
         * Has no URLs, so getUiUrl and getApiUrl throw for it.
         */
        public static ServerRegion CUSTOM = new ServerRegion("CUSTOM", "Custom", null, null, false);

        private boolean isHttps;

        /**
         * Parses a property value of the form label,url,apiUrl,production; for example,
         * "A,b,c,TRUE" gives label A, host b, API host c, production, over https. With any other
         * number of comma-separated parts only the name is set and url stays null, so both URL
         * getters throw.
         */
        ServerRegion(String name, String value) {
            this.name = name;
            String[] tokens = value.split(",");
            if(tokens.length != 4) {
                return;
            }
            this.label = tokens[0];
            this.url = tokens[1];
            this.apiUrlIfDifferent = tokens[2];
            // The production token is lower-cased first, so TRUE and True also count.
            this.isProduction = "true".equals(tokens[3].toLowerCase());
            this.isHttps = true;
        }

        ServerRegion(String name, String label, @Nullable String url, @Nullable String apiUrlIfDifferent, boolean isProduction) {
            this(name, label, url, apiUrlIfDifferent, isProduction, true);
        }

        ServerRegion(String name, String label, @Nullable String url, @Nullable String apiUrlIfDifferent, boolean isProduction, boolean isHttps) {
            this.name = name;
            this.label = label;
            this.url = url;
            this.apiUrlIfDifferent = apiUrlIfDifferent;
            this.isProduction = isProduction;
            this.isHttps = isHttps;
        }

        public String getLabel() {
            return label;
        }

        public String getUiUrl() {
            if(this.url == null) throw new IllegalStateException("Do not call this method on the CUSTOM enum constant");
            return protocol() + url;
        }

        public String getApiUrl() {
            if(this.url == null) throw new IllegalStateException("Do not call this method on the CUSTOM enum constant");
            // Falls back to the UI URL when no separate API host was given, as for regions built
            // with a null apiUrlIfDifferent.
            return apiUrlIfDifferent != null ? protocol() + apiUrlIfDifferent : getUiUrl();
        }

        private String protocol() {
            return (this.isHttps ? "https" : "http") + "://";
        }

        public boolean isProduction() {
            return isProduction;
        }

        public Options.OptionValue toOptionValue() {
            return new Options.OptionValue(name, label);
        }

        @Override
        public String toString() {
            return "{" +
                   "label='" + label + '\'' +
                   ", url='" + url + '\'' +
                   ", apiUrlIfDifferent='" + apiUrlIfDifferent + '\'' +
                   ", isProduction=" + isProduction +
                   ", isHttps=" + isHttps +
                   '}';
        }

        /**
         * Returns production regions first and then the rest, each group in map order: property
         * regions in file order, with LOCAL and CUSTOM at the end of the non-production group.
         */
        public static ServerRegion[] getServerRegions(boolean refresh) throws IOException {
            Map<String, ServerRegion> map = getServerRegionMap(refresh);
            List<ServerRegion> serverRegions = new ArrayList<>();

            // Production servers first
            map.values().stream()
                    .filter(region -> region.isProduction)
                    .forEach(serverRegions::add);

            // Then the non-production servers
            map.values().stream()
                    .filter(region -> !region.isProduction)
                    .forEach(serverRegions::add);

            return serverRegions.toArray(new ServerRegion[serverRegions.size()]);
        }

        /**
         * Works like Enum.valueOf: an unknown name throws IllegalArgumentException. It uses the
         * cached map and loads it on first use.
         */
        public static ServerRegion valueOf(String name) throws IOException {
            ServerRegion serverRegion = getServerRegionMap(false).get(name);
            if(serverRegion == null) {
                throw new IllegalArgumentException();
            }
            return serverRegion;
        }

        /**
         * Only keys that start with CLOUD_SERVER are used, with the CLOUD_ prefix removed, so
         * CLOUD_SERVER_X is stored under SERVER_X. LOCAL and CUSTOM are put last, so they follow
         * every property region.
         */
        private static Map<String, ServerRegion> getServerRegionMap(boolean refresh) throws IOException {
            if(serverRegionMap == null || refresh) {
                Map<String, ServerRegion> map = new LinkedHashMap<>();
                LinkedHashMap<String, String> properties = PropertiesUtils.getProperties();
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(key.startsWith("CLOUD_SERVER")) {
                        key = key.substring("CLOUD_".length());
                        map.put(key, new ServerRegion(key, value));
                    }
                }
                map.put("LOCAL", LOCAL);
                map.put("CUSTOM", CUSTOM);
                serverRegionMap = map;
            }
            return serverRegionMap;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Copies the values into an array before streaming, so the stream never walks the live map; if
     * no lookup has filled the map yet, serverRegionMap is null and this throws
     * NullPointerException.
     */
    public static Stream<ServerRegion> getProductionServers() {
        return Arrays.stream(ServerRegion.serverRegionMap.values().toArray(new ServerRegion[ServerRegion.serverRegionMap.size()]))
                .filter(ServerRegion::isProduction);
    }

    /**
     * LOCAL is the region used when no other is chosen.
     */
    public static final ServerRegion DEFAULT_SERVER = ServerRegion.LOCAL;

    public static final String CONTACT_SUPPORT_LINK = "<a href=\"http://helpdesk.example\">contact support</a>";
}
