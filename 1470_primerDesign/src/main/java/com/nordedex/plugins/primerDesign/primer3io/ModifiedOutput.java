/*
 * Layers editable value overrides over another Primer3Output, so callers can replace values
 * without touching the wrapped output. Each read checks the overrides first, keyed by tag, index
 * and type marker, and falls back to the wrapped output; setValue, clearValues and copyValues all
 * write only to the overrides. Overrides may hold values of any class, so getValue refuses one
 * whose class does not fit the tag's value type, while resolveValue and isUnsafelyOverridden give
 * raw access for that case. Most overloads default the index to 0 and the type marker to null.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModifiedOutput extends Primer3Output {

    /**
     * Never written to; every edit goes into overrides.
     */
    private final Primer3Output wrapped;
    /**
     * Can be shared: the two-argument constructor takes the caller's ValueOverrides, and
     * getOverrides hands out the same object.
     */
    private final ValueOverrides overrides;

    public ModifiedOutput(Primer3Output wrapped) {
        this(wrapped, new ValueOverrides());
    }

    public ModifiedOutput(Primer3Output wrapped, ValueOverrides valueOverrides) {
        this.wrapped = wrapped;
        this.overrides = valueOverrides;
    }

    public ValueOverrides getOverrides() {
        return overrides;
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag, int index, TypeMarker typeMarker) {
        // Throws UnsafelySubstitutedTagException before any cast when an override's class does not
        // fit the tag's value class.
        checkTypeMismatch(tag, index, typeMarker, true);
        //noinspection unchecked
        return (E) resolveValue(tag, index, typeMarker);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag, int index) {
        return getValue(tag, index, null);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag, TypeMarker typeMarker) {
        return getValue(tag, 0, typeMarker);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag) {
        return getValue(tag, 0, null);
    }

    @Override
    public <E, T extends TagValueType<E>> int getCount(OutputTag<E, T> tag) {
        // Counts come only from the wrapped output, so overrides set at higher indexes do not
        // raise the count.
        return wrapped.getCount(tag);
    }

    public Object resolveValue(OutputTag<?, ? extends TagValueType<?>> tag, int index, TypeMarker typeMarker) {
        // Presence in the overrides, not the value stored, decides which source answers.
        if(overrides.contains(tag, index, typeMarker)) {
            return overrides.get(tag, index, typeMarker);
        }
        else {
            return wrapped.getValue(tag, index, typeMarker);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object resolveValue(OutputTag<?, ? extends TagValueType<?>> tag, int index) {
        return resolveValue(tag, index, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object resolveValue(OutputTag<?, ? extends TagValueType<?>> tag, TypeMarker typeMarker) {
        return resolveValue(tag, 0, typeMarker);
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object resolveValue(OutputTag<?, ? extends TagValueType<?>> tag) {
        return resolveValue(tag, 0, null);
    }

    public boolean isOverridden(OutputTag<?, ? extends TagValueType<?>> tag, int index, TypeMarker typeMarker) {
        return overrides.contains(tag, index, typeMarker);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isOverridden(OutputTag<?, ? extends TagValueType<?>> tag, int index) {
        return isOverridden(tag, index, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isOverridden(OutputTag<?, ? extends TagValueType<?>> tag, TypeMarker typeMarker) {
        return isOverridden(tag, 0, typeMarker);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isOverridden(OutputTag<?, ? extends TagValueType<?>> tag) {
        return isOverridden(tag, 0, null);
    }

    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagValueType<?>> tag, int index, TypeMarker typeMarker) {
        // True when an override's class does not fit the tag's value class; this is the same check
        // getValue uses, but it never throws.
        return checkTypeMismatch(tag, index, typeMarker, false);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagValueType<?>> tag, int index) {
        return isUnsafelyOverridden(tag, index, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagValueType<?>> tag, TypeMarker typeMarker) {
        return isUnsafelyOverridden(tag, 0, typeMarker);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagValueType<?>> tag) {
        return isUnsafelyOverridden(tag, 0, null);
    }

    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value, int index, TypeMarker typeMarker) {
        // Stores any Object without checking its type; a mismatched value is detected only on
        // later reads.
        overrides.put(tag, value, index, typeMarker);
    }

    @SuppressWarnings("UnusedDeclaration")
    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value, int index) {
        setValue(tag, value, index, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value, TypeMarker typeMarker) {
        setValue(tag, value, 0, typeMarker);
    }

    @SuppressWarnings("UnusedDeclaration")
    public <T, V extends TagValueType<T>> void setValue(OutputTag<T, V> tag, Object value) {
        setValue(tag, value, 0, null);
    }

    /**
     * Sets a null override at every index the wrapped output counts for this tag, once per type
     * marker, or with a null marker when the tag has none. Example: a tag with 3 wrapped values
     * and markers LEFT and RIGHT gets 6 null overrides.
     */
    public void clearValues(OutputTag<?, ? extends TagValueType<?>> tag) {
        // Indexes that exist only as overrides are not visited, because the loop bound is the
        // wrapped count.
        for (int i = 0; i < wrapped.getCount(tag); i++) {
            if(tag.getTypeMarkers().isEmpty()) {
                setValue(tag, null, i, null);   
            }
            else {
                for(TypeMarker typeMarker : tag.getTypeMarkers()) {
                    setValue(tag, null, i, typeMarker);    
                }
            }
        }
    }

    /**
     * Copies the values at sourceIndex in source into this output's overrides at index, for every
     * type marker of each copyable tag.
     */
    public void copyValues(Iterable<OutputTag<?, ? extends TagValueType<?>>> tags, int index, ModifiedOutput source, int sourceIndex) {
        for(OutputTag<?, ? extends TagValueType<?>> tag : tags) {
            // Tags whose isCopyable is false are left untouched.
            if(!tag.isCopyable()) {
                continue;
            }
            // A tag with no type markers has no iterations here, so nothing is copied for it.
            for(TypeMarker typeMarker : tag.getTypeMarkers()) {
                Object valueToCopy;
                //use unsafe access methods, because we want to copy the raw value no matter what type it is
                if(source.isUnsafelyOverridden(tag, sourceIndex, typeMarker)) {
                    // Calling getValue here instead would throw UnsafelySubstitutedTagException
                    // for a mismatched override.
                    valueToCopy = source.resolveValue(tag, sourceIndex, typeMarker);
                }
                else {
                    valueToCopy = source.getValue(tag, sourceIndex, typeMarker);
                }
                // Written straight into overrides, which is the same put that setValue performs.
                overrides.put(tag, valueToCopy, index, typeMarker);
            }
        }
    }


    @Override
    public Set<OutputTag<?, ? extends TagValueType<?>>> getTags() {
        // Wrapped tags come first, in their own order, then tags that exist only as overrides; the
        // set drops duplicates.
        Set<OutputTag<?, ? extends TagValueType<?>>> toReturn = new LinkedHashSet<OutputTag<?, ? extends TagValueType<?>>>(wrapped.getTags());
        for(OutputTag<?, ? extends TagValueType<?>> overriddenTag : overrides.getTags()) {
            toReturn.add(overriddenTag);
        }
        return toReturn;
    }

    /**
     * Package-visible check shared by getValue, with doThrow true, and isUnsafelyOverridden, with
     * doThrow false.
     */
    boolean checkTypeMismatch(OutputTag<?, ? extends TagValueType<?>> tag, int index, TypeMarker typeMarker, boolean doThrow) {
        Object value = overrides.get(tag, index, typeMarker);
        @SuppressWarnings("unchecked") Class typeDefinedByTag = tag.getValueType().getValueClass();
        // A null override never counts as a mismatch. For a tag whose value class is Double, a
        // stored String is mismatched while a stored Double is not.
        boolean mismatched = value != null && !typeDefinedByTag.isAssignableFrom(value.getClass());
        if(mismatched && doThrow) {
            throw new UnsafelySubstitutedTagException("The tag " + tag.getName() + " has been substituted with a value" +
                    " of a different type. It is unsafe to invoke getValue(...) directly. Check for this using " +
                    "the isUnsafelyOverridden(...) family of methods, and safely get the replaced value using the " +
                    "getPossiblyUnsafeValue(...) family of methods.\n" +
                    "Old type: " + typeDefinedByTag + "\n" +
                    "Overridden type: " + value.getClass() + "\n");
        }
        return mismatched;
    }

    /**
     * Unchecked, because it extends IllegalArgumentException, so callers of getValue need not
     * declare it.
     */
    public static class UnsafelySubstitutedTagException extends IllegalArgumentException{
        public UnsafelySubstitutedTagException(String message) {
            super(message);
        }
    }
}
