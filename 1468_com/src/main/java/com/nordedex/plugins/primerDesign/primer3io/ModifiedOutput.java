package com.nordedex.plugins.primerDesign.primer3io;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Layers overrides on top of an underlying output; reads check overrides first, so the wrapped
 * output is never changed.
 */
public class ModifiedOutput extends Primer3Output {
    private final Primer3Output wrapped;
    private final OutputTagValues overriddenValues;

    public ModifiedOutput(Primer3Output wrapping) {
        this(wrapping, new OutputTagValues());
    }

    public ModifiedOutput(Primer3Output wrapping, OutputTagValues overrides) {
        this.wrapped = wrapping;
        this.overriddenValues = overrides;
    }

    /**
     * Returns all overridden values.
     */
    public OutputTagValues getOverriddenValues() {
        return overriddenValues;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag, int index, TypeMarker marker) {
        // Typed reads fail when an override's class does not fit the tag's value type; the
        // unchecked cast below relies on this check.
        checkOverrideType(tag, index, marker, true);
        return (E)getPossiblyUnsafeValue(tag, index, marker);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag, int index) {
        return getValue(tag, index, null);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag, TypeMarker marker) {
        return getValue(tag, 0, marker);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag) {
        return getValue(tag, 0, null);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> int getCount(OutputTag<E, T> tag) {
        // Counts come from the wrapped output only, so overrides at indices beyond that count are
        // not included.
        return wrapped.getCount(tag);
    }

    /**
     * <strong>Warning:</strong> Direct use of this method can result in potentially dangerous behaviour.
     * Returns the overridden value for the tag if one is set, otherwise the value of the wrapped output.
     * The overridden value is not checked against the tag's value type.
     *
     * @param tag tag value
     * @param index index to get value for (tags can have multiple values so this specifies which one to return)
     * @param marker marker to get value for
     * @return a value for the given tag at a given index and type marker (if any).
     *      Returns null if the given index and identifier do not correspond to a set value for the tag
     */
    public Object getPossiblyUnsafeValue(OutputTag<?, ? extends TagType<?>> tag, int index, TypeMarker marker) {
        // Checked with hasValue rather than null, so an override set to null hides the wrapped
        // value.
        if(overriddenValues.hasValue(tag, index, marker)) {
            return overriddenValues.getValue(tag, index, marker);
        }
        return wrapped.getValue(tag, index, marker);
    }

    /**
     * <strong>Warning:</strong> Direct use of this method can result in potentially dangerous behaviour.
     * Returns the overridden value for the tag if one is set, otherwise the value of the wrapped output.
     * The overridden value is not checked against the tag's value type.
     */
    public Object getPossiblyUnsafeValue(OutputTag<?, ? extends TagType<?>> tag, int index) {
        return getPossiblyUnsafeValue(tag, index, null);
    }

    public Object getPossiblyUnsafeValue(OutputTag<?, ? extends TagType<?>> tag, TypeMarker marker) {
        return getPossiblyUnsafeValue(tag, 0, marker);
    }

    public Object getPossiblyUnsafeValue(OutputTag<?, ? extends TagType<?>> tag) {
        return getPossiblyUnsafeValue(tag, 0, null);
    }

    public boolean isOverridden(OutputTag<?, ? extends TagType<?>> tag, int valueNumber, TypeMarker marker) {
        return overriddenValues.hasValue(tag, valueNumber, marker);
    }

    public boolean isOverridden(OutputTag<?, ? extends TagType<?>> tag, int valueNumber) {
        return isOverridden(tag, valueNumber, null);
    }

    public boolean isOverridden(OutputTag<?, ? extends TagType<?>> tag, TypeMarker marker) {
        return isOverridden(tag, 0, marker);
    }

    public boolean isOverridden(OutputTag<?, ? extends TagType<?>> tag) {
        return isOverridden(tag, 0, null);
    }

    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagType<?>> tag, int valueNumber, TypeMarker marker) {
        return checkOverrideType(tag, valueNumber, marker, false);
    }

    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagType<?>> tag, int valueNumber) {
        return isUnsafelyOverridden(tag, valueNumber, null);
    }

    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagType<?>> tag, TypeMarker marker) {
        return isUnsafelyOverridden(tag, 0, marker);
    }

    public boolean isUnsafelyOverridden(OutputTag<?, ? extends TagType<?>> tag) {
        return isUnsafelyOverridden(tag, 0, null);
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value, int valueNumber, TypeMarker marker) {
        overriddenValues.setValue(tag, value, valueNumber, marker);
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value, int valueNumber) {
        setValue(tag, value, valueNumber, null);
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value, TypeMarker marker) {
        setValue(tag, value, 0, marker);
    }

    public <T, V extends TagType<T>> void setValue(OutputTag<T, V> tag, Object value) {
        setValue(tag, value, 0, null);
    }

    /**
     * Clears only up to the wrapped count, writing a null override for every valid marker, or for
     * the null marker when the tag has none.
     */
    public void clearValues(OutputTag<?, ? extends TagType<?>> tag) {
        for (int valueNumber = 0; valueNumber < wrapped.getCount(tag); valueNumber++) {
            if (tag.getValidTypeMarkers().isEmpty()) {
                setValue(tag, null, valueNumber, null);
            } else {
                for (TypeMarker marker : tag.getValidTypeMarkers()) {
                    setValue(tag, null, valueNumber, marker);
                }
            }
        }
    }

    /**
     * Copies the effective value of every numbered tag for each marker from srcIndex of
     * srcOverrides to destIndex here, taking mistyped overrides through the unchecked path so the
     * copy does not throw.
     */
    public void copyValues(Iterable<OutputTag<?, ? extends TagType<?>>> tags, int destIndex, ModifiedOutput srcOverrides, int srcIndex) {
        for (OutputTag tag : tags) {
            // Tags without a number are not indexed per result, so there is nothing to copy
            // between indices.
            if (!tag.hasNumber()) {
                continue;
            }
            for (TypeMarker marker : (List<TypeMarker>)tag.getValidTypeMarkers()) {
                Object value;
                if (srcOverrides.isUnsafelyOverridden(tag, srcIndex, marker)) {
                    value = srcOverrides.getPossiblyUnsafeValue(tag, srcIndex, marker);
                } else {
                    value = srcOverrides.getValue(tag, srcIndex, marker);
                }
                overriddenValues.setValue(tag, value, destIndex, marker);
            }
        }
    }

    @Override
    public Set<OutputTag<?, ? extends TagType<?>>> getTags() {
        // The union keeps the wrapped tags' order first, then adds tags that exist only as
        // overrides.
        Set<OutputTag<?, ? extends TagType<?>>> tags = new LinkedHashSet<OutputTag<?, ? extends TagType<?>>>(wrapped.getTags());
        for (OutputTag tag : overriddenValues.getTags()) {
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Checks whether a tag has been overridden with a value of an incompatible type,
     * throwing if failOnUnsafe is set.
     */
    @SuppressWarnings({"unchecked", "MethodMayBeStatic"})
    boolean checkOverrideType(OutputTag<?, ? extends TagType<?>> tag, int valueNumber, TypeMarker marker, boolean failOnUnsafe) {
        Object overrideValue = overriddenValues.getValue(tag, valueNumber, marker);
        Class tagClass = tag.getValueType().getValueClass();
        // A null override never counts as a mismatch, so clearing a value is always allowed.
        boolean typeMismatch = overrideValue != null && !tagClass.isAssignableFrom(overrideValue.getClass());
        if (typeMismatch && failOnUnsafe) {
            throw new UnsafelySubstitutedTagException("The tag " + tag.getName() + " has been substituted with a value of a different type. It is unsafe" +
                    " to invoke getValue(...) directly. Check for this using the isUnsafelyOverridden(...) family of" +
                    " methods, and safely get the replaced value using the getPossiblyUnsafeValue(...) family" +
                    " of methods.\n" +
                    "Old type: " + tagClass + "\n" +
                    "Overridden type: " + overrideValue.getClass() + "\n");
        }
        return typeMismatch;
    }

    public static class UnsafelySubstitutedTagException extends IllegalArgumentException {
        public UnsafelySubstitutedTagException(String message) {
            super(message);
        }
    }
}
