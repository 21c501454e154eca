/*
 * Abstract read access to results looked up by output tag, optionally by sequence id and type
 * marker; subclasses supply storage, and getMaxCount and hasResults are built only on get.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.Set;

public abstract class Primer3Output {

    public abstract <E, T extends TagType<E>> E get(OutputTag<E, T> tag, int sequenceId, TypeMarker typemarker);

    public abstract <E, T extends TagType<E>> E get(OutputTag<E, T> tag, int sequenceId);

    public abstract <E, T extends TagType<E>> E get(OutputTag<E, T> tag, TypeMarker typemarker);

    public abstract <E, T extends TagType<E>> E get(OutputTag<E, T> tag);

    public abstract <E, T extends TagType<E>> int count(OutputTag<E, T> tag);

    public int getMaxCount() {
        // Starts at 0, so marker counts 0, 3 and 5 give 5, and with no positive count hasResults
        // is false.
        int max = 0;
        for (TypeMarker marker : TypeMarker.ALL) {
            //noinspection unchecked
            max = Math.max(max, get(OutputTag.NUM_RETURNED, marker));
        }
        return max;
    }

    public boolean hasResults() {
        return getMaxCount() > 0;
    }

    public abstract Set<OutputTag<?,? extends TagType<?>>> getTags();
}
