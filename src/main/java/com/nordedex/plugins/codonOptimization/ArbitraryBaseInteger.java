package com.nordedex.plugins.codonOptimization;

/**
 * Immutable integer carrying a radix; equality and hashing ignore the base, so 19 in base 4 equals
 * 19 in base 6.
 */
class ArbitraryBaseInteger extends Number {

    private final int intValue;
    private final int base;

    ArbitraryBaseInteger(int base) {
        this(base, 0);
    }

    ArbitraryBaseInteger(int base, int intValue) {
        this.base = base;
        this.intValue = intValue;
    }

    /**
     *
     * @param digit - Index, starting from zero (e.g. the number 19 in base 4 will have its zeroth digit as 3)
     * @return the digit, starting from ones (e.g. the number 19 in base 4 will have its zeroth digit as 3, thousandth as 0)
     */
    public int getDigit(int digit) {
        if(digit < 0) {
            throw new IllegalArgumentException("Invalid digit: "+digit+". Must be non-negative.");
        }
        // Digits are taken from the magnitude, so a negative value yields the same digits as its
        // absolute value.
        int working = intValue;
        if(working < 0) {
            working = -working;
        }
        for (int i = 0; i < digit; i++) {
            working /= base;
            // Once the quotient hits zero every higher digit is zero, so the loop stops early.
            if(working == 0) {
                return 0;
            }
        }
        return (working % base);
    }

    @Override
    public String toString() {
        // The sign is kept here, so -19 in base 4 prints as "-103".
        return Integer.toString(intValue, base);
    }

    /**
     * Parses an int in base 6
     *
     * @param s - The string to parse
     * @return the number in an {@link ArbitraryBaseInteger}
     * @throws NumberFormatException if the string can not be parsed as base 6
     */
    static ArbitraryBaseInteger parseBase6Int(String s) throws NumberFormatException {
        return new ArbitraryBaseInteger(6, Integer.parseInt(s, 6));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArbitraryBaseInteger && ((ArbitraryBaseInteger)o).intValue == this.intValue;
    }

    @Override
    public int hashCode() {
        return intValue;
    }

    @Override
    public int intValue() {
        return intValue;
    }

    @Override
    public long longValue() {
        return (long)intValue;
    }

    @Override
    public float floatValue() {
        return (float)intValue;
    }

    @Override
    public double doubleValue() {
        return (double)intValue;
    }

    public ArbitraryBaseInteger add(int i) {
        return new ArbitraryBaseInteger(base, intValue + i);
    }

    public ArbitraryBaseInteger shiftLeft() {
        return shiftLeft(-1);
    }

    /**
     * @return a new {@link ArbitraryBaseInteger} equivalent to this, with an extra zero digit on the right,
     * keeping only the lowest {@code digits} digits when {@code digits} is positive
     */
    public ArbitraryBaseInteger shiftLeft(int digits) {
        int value = intValue;
        if(digits > 0 && intValue != 0) {
            // Keeps only the lowest digits-1 digits before shifting, so the result has at most the
            // requested number of digits: 19 in base 4 is 103; with digits 2 this keeps 3 and
            // returns 30 in base 4, which is 12.
            value = intValue % (int)Math.pow(base, digits - 1);
        }
        // Multiplying by the base appends a zero digit; this can overflow int for large values.
        return new ArbitraryBaseInteger(base, value * base);
    }

    public ArbitraryBaseInteger shiftRight() {
        return new ArbitraryBaseInteger(base, intValue / base);
    }
}
