/*
 * Gives template parts read access to one name's regex matcher and namespace while that name is
 * built; ReplaceRenamer creates a fresh one for each pass.
 */
package com.nordedex.plugins.batchRename;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * Holds the regex matcher and the property values available while building a name.
 */
public class NameEnvironment {
    private Matcher matcher;
    private Map<String, String> properties;

    public NameEnvironment(Matcher matcher, Map<String, String> properties) {
        this.matcher = matcher;
        this.properties = properties;
    }

    public Matcher getMatcher() {
        // The matcher is null outside regex mode, so only match-group parts call this, and only
        // when regex is on.
        if (matcher == null) {
            throw new IllegalStateException("Request for matcher made when the matcher is null (the current string probably isn't using regex)");
        }
        return matcher;
    }

    public String getRequiredProperty(String name) {
        String property = getProperty(name);
        if (property == null) {
            throw new IllegalStateException("property name '" + name + "' not found");
        }
        return property;
    }

    /**
     * Returns null for a missing name; each caller decides whether that means an empty string or
     * an error.
     */
    public String getProperty(String name) {
        String property = properties.get(name);
        return property;
    }
}
