package com.nordedex.plugins.batchRename;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * A context for rendering replacement strings using a {@link java.util.regex.Matcher}. This provides access
 * to the Matcher (if any) and the values of any properties of different sequences (e.g. author, length).
 *
 * @see com.nordedex.plugins.batchRename.ReplacementParser.ReplacementPart
 *
 */
public class MatchContext {
    /**
     * Null when regex is off. Both dup and count renders pass it along unchanged.
     */
    private Matcher matcher;

    private Map<String, String> properties;

    public MatchContext(Matcher matcher, Map<String, String> properties) {
        this.matcher = matcher;
        this.properties = properties;
    }

    /**
     * Gets the the {@link Matcher} for the current sequence and search pattern. This is only
     * available when the Batch Rename operation is using regular expressions.
     *
     * @throws IllegalStateException
     *      if there is no matcher (i.e. there is no current regular expression) and this method is called.
     */
    public Matcher getMatcher() {
        if (matcher == null) {
            throw new IllegalStateException("Request for matcher made when the matcher is null (the current string probably isn't using regex)");
        }
        return matcher;
    }

    /**
     * Gets the value of a property from the current series.  The property can represent things like sequence length,
     * author name, original name.
     *
     * @param property
     *      the name of the requested property
     * @return
     *      the value.  This is guaranteed to be non-null.
     * @throws IllegalStateException
     *      If the value cannot be found
     */
    public String requireProperty(String property) {
        String result = findProperty(property);
        if(result == null) {
            throw new IllegalStateException("property name '" + property + "' not found");
        }

        return result;
    }

    /**
     * Gets the value of a property from the current series.  The property can represent things like sequence length,
     * author name, original name.  If the value can't be found, null is returned.
     *
     * @param property
     *      the name of the requested property
     * @return
     *      the value, or null.
     */
    public String findProperty(String property) {
        // A null value stored for a key cannot be told apart from a key that is missing.
        return properties.get(property);
    }
}
