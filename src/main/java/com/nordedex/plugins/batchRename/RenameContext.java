package com.nordedex.plugins.batchRename;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * Provides a number of useful pieces of auxiliary information to assist the process of renaming.
 * This may include regex results, duplicate/sequence numbers, annotations, etc
 */
public class RenameContext {

    /**
     * Null when the replace is not regex-based.
     */
    private Matcher matcher;
    private Map<String, String> properties;

    public RenameContext(Matcher matcher, Map<String, String> properties) {
        this.matcher = matcher;
        this.properties = properties;
    }

    /**
     * Throws instead of returning null so a match part used without regex fails clearly.
     */
    public Matcher getMatcher() {
        if(matcher == null) {
            throw new IllegalStateException("Request for matcher made when the matcher is null (the current string probably isn't using regex)");
        }
        return matcher;
    }

    /**
     * If this doesn't find the property it will throw an exception (since this indicates an internal error)
     */
    public String getProperty(String property) {
        String val = findProperty(property);
        if(val == null) {
            throw new IllegalStateException("property name '" + property + "' not found");
        }
        return val;
    }

    /**
     * If this doesn't find the property it will return 'null'
     */
    public String findProperty(String property) {
        return properties.get(property);
    }
}
