/*
 * A PDB column range returned as trimmed text. A whitespace-only range is rejected unless the
 * field was built with allowBlank.
 */
package com.nordedex.plugins.jmol.controlpanel.pdb;

class StringField extends PdbField {
    private final boolean allowBlank;

    StringField(String description, int start, int end, boolean allowBlank) {
        super(description, start, end);
        this.allowBlank = allowBlank;
    }

    String parseString(String line) throws IllegalArgumentException {
        final String token = extractToken(line);
        // With allowBlank set, a blank range returns "". The element field is an example, where a
        // blank element is allowed.
        if (!allowBlank && "".equals(token)) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + describeRange() + " but there was only whitespace at that position");
        }
        return token;
    }

    @Override
    protected String extractToken(String line) throws IllegalArgumentException {
        // This is the only length check. A line that reaches start but not end is cut short rather
        // than rejected.
        if (line.length() < start) {
            throw new IllegalArgumentException("Expected token representing " + description + " at " + "characters " + start + " to " + end + " but line had only " + line.length() + " characters");
        }
        return line.substring(start - 1, Math.min(end, line.length())).trim();
    }

    @Override
    Object parseValue(String line) throws IllegalArgumentException {
        return parseString(line);
    }
}
