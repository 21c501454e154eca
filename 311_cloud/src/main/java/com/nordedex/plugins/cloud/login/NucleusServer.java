/*
 * Immutable description of a login server: name, description, environment and two URIs parsed once
 * at construction. Equality and hashing use only the server URI and environment.
 */
package com.nordedex.plugins.cloud.login;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public class NucleusServer {
    public final String name;
    private final URI uri;
    public final String description;
    /**
     * Whether this server is a production server or a non-production one (e.g. staging).
     */
    public final LoginUrls environment;
    public final URI maintenancePageUri;

    /**
     * Both strings are parsed eagerly; a URISyntaxException becomes a RuntimeException naming the
     * bad value, so invalid input never yields an instance.
     */
    public NucleusServer(String uri, String name, String description, LoginUrls environment, String maintenancePageUri) {
        try {
            this.uri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + uri, e);
        }
        try {
            this.maintenancePageUri = new URI(maintenancePageUri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + maintenancePageUri, e);
        }
        this.name = name;
        this.description = description;
        this.environment = environment;
    }

    public URI getUri() {
        return uri;
    }

    public URI getMaintenancePageUri() {
        return maintenancePageUri;
    }

    @Override
    public String toString() {
        return String.format("NucleusServer{name=%s uri=%s}", name, uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NucleusServer that = (NucleusServer)o;
        // name, description and maintenance page are ignored, so two servers with different names
        // but the same URI and environment are equal and collide in hash-based collections.
        return uri.equals(that.uri) && environment.equals(that.environment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, environment);
    }
}
