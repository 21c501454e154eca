/*
 * Holds one server entry, parsing its address, maintenance page and optional app address from
 * strings into URIs when it is built, and storing the name, description and environment as given.
 * Identity is the URI plus the environment, so equals and hashCode ignore the name, the
 * description and the other addresses.
 */
package com.nordedex.plugins.cloud.login;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.annotation.Nullable;

public class NucleusServer {

    //very short name used to uniquely identify it
    public final String name;

    private final URI uri; //the URI of the server

    public final String description;

    public final ServerEnvironment environment;

    public final URI maintenancePage;

    @Nullable
    public final URI geneiousAppUrl;

    /**
     * Each malformed address string fails at once with an unchecked exception that names that
     * string. A null app address is allowed and is stored as null, while the main and maintenance
     * addresses must both parse.
     */
    public NucleusServer(String uri, String name, String description, ServerEnvironment environment, String maintenancePage, String geneiousAppUrl) {
        try {
            this.uri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + uri, e);
        }
        try {
            this.maintenancePage = new URI(maintenancePage);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + maintenancePage, e);
        }
        try {
            if (geneiousAppUrl != null) {
                this.geneiousAppUrl = new URI(geneiousAppUrl);
            } else {
                this.geneiousAppUrl = null;
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + geneiousAppUrl, e);
        }
        this.name = name;
        this.description = description;
        this.environment = environment;
    }

    public URI getUri() {
        return uri;
    }

    public URI getMaintenancePage() { return maintenancePage; }

    public URI getGeneiousAppUrl(){
        return geneiousAppUrl;
    }

    @Override
    public String toString() {
        return String.format("NucleusServer{name=%s uri=%s}", name, uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NucleusServer that = (NucleusServer) o;
        // Two entries with the same URI and environment but different names compare equal, which
        // matters when they are used as map keys or in sets.
        return uri.equals(that.uri) && environment.equals(that.environment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, environment);
    }
}
