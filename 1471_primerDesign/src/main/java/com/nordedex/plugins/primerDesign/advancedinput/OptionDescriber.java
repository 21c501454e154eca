/*
 * Builds the tail of a spinner description from a name and the oligo type. With name "size (bp)"
 * and type "primer", index 1 gives "size (bp) for primers" and any other index gives "size (bp) a
 * primer can have"; without usage text the result is just the name.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

class OptionDescriber {
    private final String name;
    private final boolean includeUsage;
    private final String type;

    OptionDescriber(String name, boolean includeUsage, String type) {
        this.name = name;
        this.includeUsage = includeUsage;
        this.type = type;
    }

    private String usageSuffix(int index) {
        if (!includeUsage) return "";
        return index == 1  //second option
                    ? " for " + type + "s" :
                    " a " + type + " can have";
    }

    String describe(int index) {
        return name + usageSuffix(index);
    }
}
