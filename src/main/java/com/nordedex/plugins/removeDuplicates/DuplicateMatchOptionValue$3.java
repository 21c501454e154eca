/*
 * Option value for the same name. Each createMatcher call returns a new NameMatchStrategy.
 */
package com.nordedex.plugins.removeDuplicates;

final class DuplicateMatchOptionValue$3 extends DuplicateMatchOptionValue {
    DuplicateMatchOptionValue$3(String name, String label) {
        super(name, label);
    }

    @Override
    DuplicateMatcher createMatcher() {
        return new NameMatchStrategy(this);
    }
}
