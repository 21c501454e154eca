/*
 * Pairs a setting name with a TagType that gives the value class and formatting; tags compare by
 * identity, and the package-private constructor limits creation to this package.
 */
package com.nordedex.plugins.primerDesign.primer3io;

public final class Primer3Tag<F, E extends TagType<F>> {
    private final E valueType;
    private final String name;

    Primer3Tag(String name, E valueType) {
        this.valueType = valueType;
        this.name = name;
    }

    public String format(F value) {
        return valueType.format(value);
    }

    public Class valueClass() {
        return valueType.getValueClass();
    }

    public E getType() {
        return valueType;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
