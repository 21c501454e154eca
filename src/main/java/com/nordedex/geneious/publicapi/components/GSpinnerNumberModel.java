package com.nordedex.geneious.publicapi.components;

import java.io.Serializable;

import javax.swing.SpinnerNumberModel;

/**
 * A SpinnerNumberModel whose next and previous values are clamped to the maximum and minimum instead of going
 * past them, so the maximum is reachable even when it is not a whole number of steps away.  The next and prev
 * values will be null if the value is already at the maximum or minimum respectively.
 * <pre>
 * eg min of 1, max of 8, stepSize of 3, value of 7
 * then the next value is 8 rather than none
 * </pre>
 *
 */
public class GSpinnerNumberModel extends SpinnerNumberModel implements Serializable {

    public GSpinnerNumberModel(Number value, Comparable minimum, Comparable maximum, Number stepSize) {
        super(value, minimum, maximum, stepSize);
    }

    public GSpinnerNumberModel(int value, int minimum, int maximum, int stepSize) {
        super(value, minimum, maximum, stepSize);
    }

    public GSpinnerNumberModel(double value, double minimum, double maximum, double stepSize) {
        super(value, minimum, maximum, stepSize);
    }

    public GSpinnerNumberModel() {
        super();
    }

    /**
     * direction is +1 or -1. A step that would pass a bound returns the bound instead, and returns
     * null only when the value already equals that bound. Example: with min 1, max 8 and step 3, 7
     * goes up to 8, 8 goes up to null, and 2 goes down to 1.
     */
    private Number incrValue(int direction) {
        Number value = (Number)getNumber();
        Comparable minimum = getMinimum();
        Comparable maximum = getMaximum();
        Number stepSize = getStepSize();
        Number nextValue;
        if (value instanceof Float || value instanceof Double) {
            double next = value.doubleValue() + (stepSize.doubleValue() * direction);
            if (value instanceof Double) {
                nextValue = new Double(next);
            }
            else {
                nextValue = new Float(next);
            }
        }
        else {
            // Integral types step in long arithmetic and are then narrowed to the value's own
            // type.
            long next = value.longValue() + (stepSize.longValue() * direction);
            if (value instanceof Long) {
                nextValue = new Long(next);
            }
            else if (value instanceof Integer) {
                nextValue = new Integer((int) next);
            }
            else if (value instanceof Short) {
                nextValue = new Short((short) next);
            }
            else {
                nextValue = new Byte((byte) next);
            }
        }

        if (maximum != null && maximum.compareTo(nextValue) < 0) {
            // equals also compares the type, so null is returned only when the bound has the same
            // Number type as the value.
            if(maximum.equals(value)) {
                //current value is the maximum so return null, which signifies no next value
                return null;
            }
            return (Number)maximum;
        }
        else if (minimum != null && minimum.compareTo(nextValue) > 0) {
            if(minimum.equals(value)) {
                //current value is the minimum so return null, which signifies no next value
                return null;
            }
            return (Number)minimum;
        }
        else {
            return nextValue;
        }
    }

    public Object getNextValue() {
        return incrValue(+1);
    }

    public Object getPreviousValue() {
        return incrValue(-1);
    }

}
