package com.nordedex.plugins.primerDesign.primer3io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * hash map for storing output values from a primer3 call
 */
public class OutputTagValues {  
    /**
     * Sentinel stored for a value set to null, compared by identity so no real output value can
     * ever equal it; getValue turns it back into null.
     */
    private static final Object EMPTY = new Object();

    /**
     * Null overrides live in a separate map so they take precedence over values without erasing
     * them; lookup checks this map first.
     */
    private final Map<OutputTag<?,? extends TagType<?>>, OutputMatrix<?> > forcedValues = new LinkedHashMap<OutputTag<?,? extends TagType<?>>, OutputMatrix<?> >();
    private final Map<OutputTag<?,? extends TagType<?>>, OutputMatrix<?> > values = new LinkedHashMap<OutputTag<?,? extends TagType<?>>, OutputMatrix<?> >();

    /**
     * Sets the value for the given tag at the given position. Note that if null is passed in then the value will be
     * overridden as non-existing.  Any calls to getValue() method will always return null after this method has been
     * called, even if the underlying value was non-null.
     *
     * @param tag The tag whose value is to be set
     * @param value The value to set
     * @param position The index of the value
     * @param type The type of oligo (left, right or probe)
     * @param <T> The type of the value that can be held.
     * @param <V> The kind of tag.
     */
    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value, int position, TypeMarker type) {
        // A null value never reaches the values map; it only marks the position as forced empty,
        // so a later non-null set at the same position stays hidden.
        if(value == null) {
            putEntry(forcedValues, tag, EMPTY, position, type);
        } else {
            putEntry(values, tag, value, position, type);
        }
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value, int position) {
        setValue(tag, value, position, null);
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value, TypeMarker type) {
        setValue(tag, value, 0, type);
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value) {
        setValue(tag, value, 0, null);
    }

    /**
     * Overrides the values of the given tag as null for every valid type marker.
     *
     * @param tag The tag for which to clear the values.
     * @param numberShown The number of positions to clear.
     */
    public void clearValues(OutputTag<?, ? extends TagType> tag, int numberShown) {
        // Positions 0 to numberShown - 1 are cleared for each valid marker; a numberShown of zero
        // or less clears nothing.
        for(TypeMarker type : tag.getValidTypeMarkers()) {
            for(int i = 0; i < numberShown; i++) {
                setValue(tag, null, i, type);
            }
        }
    }

    /**
     * Creates the matrix for a tag on first use, so each map holds at most one matrix per tag and
     * insertion order follows first use.
     */
    private static void putEntry(Map<OutputTag<?, ? extends TagType<?>>, OutputMatrix<?> > map, OutputTag<?,? extends TagType<?>> tag, Object entry, int position, TypeMarker type) {
        OutputMatrix matrix = map.get(tag);
        if(matrix == null) {
            matrix = new OutputMatrix<Object>(tag, new ArrayList<Object>());
            map.put(tag, matrix);
        }
        matrix.setValue(entry, position, type);
    }

    /**
     * Gets the value from this object for the given tag, or null if the value isn't set or has been
     * explicitly overridden to be null.
     *
     * @param tag The tag for which to get the value
     * @param number The index of the value to get
     * @param type The type of value to get (which oligo), if this tag is a oligo specific tag
     */
    public Object getValue(OutputTag<?,? extends TagType<?>> tag, int number, TypeMarker type) {
        Object result = lookup(tag, number, type);
        // EMPTY must not leak to callers, so a forced override reads as null just like an unset
        // value.
        if(result == EMPTY) {
            return null;
        }
        return result;
    }

    public Object getValue(OutputTag<?,? extends TagType<?>> tag, int number) {
        return getValue(tag, number, null);
    }

    public Object getValue(OutputTag<?,? extends TagType<?>> tag, TypeMarker type) {
        return getValue(tag, 0, type);
    }

    public Object getValue(OutputTag<?, ? extends TagType<?>> tag) {
        return getValue(tag, 0, null);
    }

    private Object lookup(OutputTag<?,? extends TagType<?>> tag, int number, TypeMarker type) {
        final OutputMatrix<?> forced = forcedValues.get(tag);
        if(forced != null) {
            // A forced matrix may exist for the tag without covering this position, so only an
            // EMPTY entry here hides the normal value.
            if(forced.getValue(number, type) == EMPTY) {
                return EMPTY;
            }
        }

        final OutputMatrix<?> value = values.get(tag);
        if(value == null) {
            return null;
        }
        return value.getValue(number, type);
    }

    /**
     * Looks at the raw lookup, so a forced override counts as a value and makes this return true
     * even though getValue returns null.
     */
    public boolean hasValue(OutputTag<?,? extends TagType<?>> tag, int number, TypeMarker type) {
        Object result = lookup(tag, number, type);
        return result != null;
    }

    public boolean hasValue(OutputTag<?,? extends TagType<?>> tag, int number) {
        return hasValue(tag, number, null);
    }

    public boolean hasValue(OutputTag<?,? extends TagType<?>> tag, TypeMarker type) {
        return hasValue(tag, 0, type);
    }

    public boolean hasValue(OutputTag<?, ? extends TagType<?>> tag) {
        return hasValue(tag, 0, null);
    }

    /**
     * Lists only tags with non-null values; tags that were only cleared are left out.
     */
    public Set<OutputTag<?,? extends TagType<?>>> getTags() {
        return values.keySet();
    }
}
