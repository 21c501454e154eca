package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.Collections;
import java.util.List;

/**
 * Obfuscated source of the restriction enzyme sets that come with the program, the commercially available
 * set first. The skeleton guessed an exception; callers only ask {@link #a()}.
 */
public final class g {
    private g() {
    }

    /**
     * @return the bundled enzyme sets: none, as no enzyme data is bundled with this installation; sets are
     * read from the user's databases instead
     */
    public static List<EnzymeSetDocument> a() {
        return Collections.emptyList();
    }
}
