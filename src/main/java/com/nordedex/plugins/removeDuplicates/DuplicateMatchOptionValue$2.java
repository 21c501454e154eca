/*
 * Option value for the same database ID. Each createMatcher call builds a new CacheUrnMatcher
 * bound to this value.
 */
package com.nordedex.plugins.removeDuplicates;

final class DuplicateMatchOptionValue$2 extends DuplicateMatchOptionValue {
    private static final String URN_KEY;

    DuplicateMatchOptionValue$2(String name, String label) {
        super(name, label);
    }

    @Override
    DuplicateMatcher createMatcher() {
        return new CacheUrnMatcher(this);
    }

    static {
        URN_KEY = "cache_plugin_document_urn";
    }
}
