/*
 * Option value for identical residues. Each createMatcher call builds a new SequenceResidueMatcher
 * bound to this value.
 */
package com.nordedex.plugins.removeDuplicates;

final class DuplicateMatchOptionValue$1 extends DuplicateMatchOptionValue {
    private static final String RESIDUES_KEY;

    DuplicateMatchOptionValue$1(String name, String label) {
        super(name, label);
    }

    @Override
    DuplicateMatcher createMatcher() {
        return new SequenceResidueMatcher(this);
    }

    static {
        RESIDUES_KEY = "sequence_residues";
    }
}
