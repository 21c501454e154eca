/*
 * Holds two sets of integer offsets per numbering style. It returns the offset for a case number
 * from 1 to 4, an adjusted flag and a choice between the two sets. Adjustment keeps eight values
 * in pairs, one pair per case, with the adjusted value first, and offsetBy derives a shifted copy
 * rather than changing the original. forStyle maps the IMGT and Kabat styles to shared constants,
 * and any other style throws.
 */
package com.nordedex.plugins.nextgenBiologics;

/**
 * Stores the position adjustments used for a numbering style. There are two different adjustment rules,
 * which are stored by this class.
 */
public class NumberingAdjustments {
    public static class Adjustment {
        private int valueOneWhenTrue;
        private int valueOneWhenFalse;
        private int valueTwoWhenTrue;
        private int valueTwoWhenFalse;
        private int valueThreeWhenTrue;
        private int valueThreeWhenFalse;
        private int valueFourWhenTrue;
        private int valueFourWhenFalse;

        /**
         * Takes the offsets for cases 1 to 4, each given first for the adjusted and then for the non-adjusted case.
         */
        public Adjustment(int valueOneWhenTrue, int valueOneWhenFalse,
                          int valueTwoWhenTrue, int valueTwoWhenFalse,
                          int valueThreeWhenTrue, int valueThreeWhenFalse,
                          int valueFourWhenTrue, int valueFourWhenFalse) {
            this.valueOneWhenTrue = valueOneWhenTrue;
            this.valueOneWhenFalse = valueOneWhenFalse;
            this.valueTwoWhenTrue = valueTwoWhenTrue;
            this.valueTwoWhenFalse = valueTwoWhenFalse;
            this.valueThreeWhenTrue = valueThreeWhenTrue;
            this.valueThreeWhenFalse = valueThreeWhenFalse;
            this.valueFourWhenTrue = valueFourWhenTrue;
            this.valueFourWhenFalse = valueFourWhenFalse;
        }

        /**
         * Case numbers outside 1 to 4 throw IllegalArgumentException.
         */
        public int getValue(int caseNumber, boolean isAdjusted) {
            if (caseNumber == 1) {
                return isAdjusted ? valueOneWhenTrue : valueOneWhenFalse;
            }
            else if (caseNumber == 2) {
                    return isAdjusted ? valueTwoWhenTrue : valueTwoWhenFalse;
            }
            else if (caseNumber == 3) {
                        return isAdjusted ? valueThreeWhenTrue : valueThreeWhenFalse;
            }
            else if (caseNumber == 4) {
                            return isAdjusted ? valueFourWhenTrue : valueFourWhenFalse;
            }
            else
                throw new IllegalArgumentException();
        }

        /**
         * Adds numbers[k] to the k-th value in constructor order, so even indices shift adjusted
         * values and odd ones shift non-adjusted values. The receiver is left unchanged, and an
         * array of any length but 8 throws.
         */
        public Adjustment offsetBy(int[] numbers) {
            if (numbers.length != 8) {
                throw new IllegalArgumentException();
            }

            return new Adjustment(valueOneWhenTrue + numbers[0], valueOneWhenFalse + numbers[1],
                    valueTwoWhenTrue + numbers[2], valueTwoWhenFalse + numbers[3],
                    valueThreeWhenTrue + numbers[4], valueThreeWhenFalse + numbers[5],
                    valueFourWhenTrue + numbers[6], valueFourWhenFalse + numbers[7]);
        }
    }

    /**
     * Chooses the first set when adjustmentOneNotTwo is true. For KABAT, getOffset(1, false, true)
     * returns 5 and getOffset(3, true, false) returns 4.
     */
    public int getOffset(int caseNumber, boolean isAdjusted, boolean adjustmentOneNotTwo) {
        Adjustment adjustment = adjustmentOneNotTwo ? firstAdjustment : secondAdjustment;
        return adjustment.getValue(caseNumber, isAdjusted);
    }

    public NumberingAdjustments(Adjustment firstAdjustment, Adjustment secondAdjustment) {
        this.firstAdjustment = firstAdjustment;
        this.secondAdjustment = secondAdjustment;
    }

    public Adjustment getFirstAdjustment() {
        return firstAdjustment;
    }

    public Adjustment getSecondAdjustment() {
        return secondAdjustment;
    }

    private Adjustment firstAdjustment;
    private Adjustment secondAdjustment;

    /**
     * Case 4 is 0 in both sets, so Kabat case 4 lookups return 0 either way.
     */
    public static final NumberingAdjustments KABAT = new NumberingAdjustments(
            new Adjustment(
                    0, 5,
                    2, -1,
                    8, 2,
                    0,0
                    ),
            new Adjustment(
                    0, -3,
                    2, 0,
                    4, 0,
                    0,0
            )
            );

    /**
     * All eight offsets are zero, so every IMGT lookup returns 0.
     */
    private static final Adjustment NONE = new Adjustment(0, 0, 0, 0, 0 ,0 , 0, 0);
    public static final NumberingAdjustments IMGT = new NumberingAdjustments(NONE, NONE);

    /**
     * A null style matches neither constant, so it also throws.
     */
    public static NumberingAdjustments forStyle(AnnotationStyle style) {
        if (style == AnnotationStyle.IMGT) {
            return IMGT;
        }
        else if (style == AnnotationStyle.Kabat) {
            return KABAT;
        }
        else {
            throw new UnsupportedOperationException("Unsupported adjustment style: " + style);
        }
    }
}
