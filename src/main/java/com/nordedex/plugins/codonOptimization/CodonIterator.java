/*
 * Steps through every combination of length digits in the given base by counting up from zero, one
 * at a time, in an ArbitraryBaseInteger. Digit k of the current value is the choice at codon
 * position k. Callers read the digits, call next until isExhausted is true, and can call reset to
 * start over.
 */
package com.nordedex.plugins.codonOptimization;

public class CodonIterator {
    /** The current combination, holding one digit per codon position */
    private ArbitraryBaseInteger current;
    final int base;
    private final int length;
    private boolean exhausted;

    public CodonIterator(int length, int base) {
        this.length = length;
        this.base = base;
        current = new ArbitraryBaseInteger(base);
        exhausted = false;
    }

    public int countCombinations() {
        return power(length, base);
    }

    /**
     * Computes through double and casts back to int; for example, power(3, 6) = 216.
     */
    public static int power(int exponent, int base) {
        return (int) Math.pow(base, exponent);
    }

    public int getLength() {
        return length;
    }

    public void reset() {
        current = new ArbitraryBaseInteger(base);
        exhausted = false;
    }

    public int getValue() {
        return current.intValue();
    }

    public ArbitraryBaseInteger getCurrent() {
        return current;
    }

    public int getDigit(int digit) {
        if(digit < 0 || digit >= length) {
            throw new IllegalArgumentException("Codon position is out of bounds: "+digit+" for sequence of length "+length);
        }
        return current.getDigit(digit);
    }

    public void next() {
        assert !isExhausted();

        current = current.add(1);
        // Exhaustion is flagged once the value reaches base^length, for example 216 for three
        // positions in base 6. The value is then one past the last valid combination.
        if(current.intValue() >= Math.pow(base, length)) {
            exhausted = true;
        }
    }

    public boolean isExhausted() {
        return exhausted;
    }
}
