/*
 * Describes one cloud server. It parses its URL strings into URIs when constructed and throws a
 * RuntimeException on bad syntax. Equality and hashing use only the URI and the environment, so
 * two servers with the same URI and environment but different names or descriptions are equal.
 */
package com.nordedex.plugins.cloud.login;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.annotation.Nullable;

public class NucleusServer {
    public final String name;
    private final URI uri;
    public final String description;
    public final ServerEnvironment environment;
    public final URI maintenancePageUri;
    /**
     * Null when the manifest entry has no such app URL.
     */
    @Nullable
    public final URI geneiousAppUri;
    @Nullable
    public final URI biologicsAppUri;

    /**
     * The server URI comes first and the name second, which is the reverse of the field order. The
     * main URI and the maintenance page must parse; the two app URIs are optional and stay null
     * when their strings are null.
     */
    public NucleusServer(String uri, String name, String description, ServerEnvironment environment, String maintenancePage,
                         String geneiousAppUri, String biologicsAppUri) {
        try {
            this.uri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + uri, e);
        }
        try {
            this.maintenancePageUri = new URI(maintenancePage);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + maintenancePage, e);
        }
        try {
            if (geneiousAppUri != null) {
                this.geneiousAppUri = new URI(geneiousAppUri);
            } else {
                this.geneiousAppUri = null;
            }
            if (biologicsAppUri != null) {
                this.biologicsAppUri = new URI(biologicsAppUri);
            } else {
                this.biologicsAppUri = null;
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI provided: " + uri, e);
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

    public URI getGeneiousAppUri() {
        return geneiousAppUri;
    }

    public URI getBiologicsAppUri() {
        return biologicsAppUri;
    }

    @Override
    public String toString() {
        return String.format("NucleusServer{name=%s uri=%s}", name, uri);
    }

    /**
     * name, description and the URIs other than the main one are ignored here, which keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NucleusServer that = (NucleusServer) o;
        return uri.equals(that.uri) &&
                environment.equals(that.environment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, environment);
    }
}
