package com.nordedex.components;

import javax.swing.SpinnerNumberModel;

/**
 * A SpinnerNumberModel that stops at its bounds: stepping past the maximum or minimum gives the
 * bound itself instead of no value.
 */
public class ModifiedSpinnerNumberModel extends SpinnerNumberModel {

    public ModifiedSpinnerNumberModel(Number value, Comparable minimum, Comparable maximum, Number stepSize) {
        super(value, minimum, maximum, stepSize);
    }

    @Override
    public Object getNextValue() {
        Object next = super.getNextValue();
        return next == null ? getMaximum() : next;
    }

    @Override
    public Object getPreviousValue() {
        Object previous = super.getPreviousValue();
        return previous == null ? getMinimum() : previous;
    }
}
