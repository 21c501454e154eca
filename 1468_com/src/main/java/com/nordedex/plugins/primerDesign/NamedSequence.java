/*
 * Immutable pairing of a name with its sequence string, caching the string's length.
 */
package com.nordedex.plugins.primerDesign;

class NamedSequence {
    public final String name;
    public final String sequence;
    private final int length;

    NamedSequence(String name, String sequence) {
        this.name = name;
        this.sequence = sequence;
        length = sequence.length();
    }

}
