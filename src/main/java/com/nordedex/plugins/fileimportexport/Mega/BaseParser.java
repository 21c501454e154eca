package com.nordedex.plugins.fileimportexport.Mega;

class BaseParser {

    /**
     * The longer variants come first, so "!KEY:" is matched before "KEY" and the returned prefix
     * strips all of it.
     */
    private static String[] keyVariants(String key) {
        return new String[] {
                "!" + key + ":",
                 key + ":",
                 "!" + key,
                 key
        };
    }

    /**
     * Check if the string starts with a label that matches key. key can be preceded by '!' and followed by ':' such
     * that the string could match 'key', '!key', 'key:', '!key:'. Returns the matched variant, or null.
     */
    protected static String matchKey(String string, String key) {
        if(string == null) return null;
        for(String variant : keyVariants(key)) {
            // Matching is case-insensitive, but the returned variant keeps the key's own case;
            // only its length is used to strip.
            if(string.toUpperCase().startsWith(variant.toUpperCase())) {
                return variant;
            }
        }
        return null;
    }

    /**
     * Know if the string represents the end of a values block. This can either be by being a new block (i.e. starts with '!' or
     * '#') or void
     */
    protected static boolean isEndOfBlock(String string) {
        // Only an exactly empty string ends a block; a line of spaces does not.
        return null == string || "".equals(string) || string.startsWith("!") || string.startsWith("#");
    }


    private String line = null;

    protected void setLine(String line) {
        this.line = line;
    }

    String getLine() {
        return line;
    }

}
