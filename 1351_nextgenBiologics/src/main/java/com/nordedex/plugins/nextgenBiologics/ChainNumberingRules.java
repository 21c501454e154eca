/*
 * Holds the position offsets for the heavy chain and for the primary and secondary light chains,
 * and picks one set by chain and flags. Each set stores a first value and an alternative value for
 * position types 1 to 4. The two-argument constructor uses the same light set for primary and
 * secondary. EMPTY (all zeros) and KABAT (taken from NumberingRules for the Kabat style) are
 * shared, ready-made instances.
 */
package com.nordedex.plugins.nextgenBiologics;

/**
 * Records the position offsets of the heavy chain and the primary and secondary light chains.
 */
public class ChainNumberingRules 
{
    private final PositionOffsets heavy;
    private final PositionOffsets lightPrimary;
    private final PositionOffsets lightSecondary;

    /**
     * A pair of values for each of the position types 1 to 4.
     */
    public static class PositionOffsets
    {
        /**
         * All eight values are zero, so getValue and getDifference give 0 for every valid type.
         */
        public static final PositionOffsets ZERO = new PositionOffsets(0,0,0,0,0,0,0,0);

        private final int value1;
        private final int altValue1;
        private final int value2;
        private final int altValue2;
        private final int value3;
        private final int altValue3;
        private final int value4;
        private final int altValue4;

        /**
         * The array is read in constructor order: value1, altValue1, value2, altValue2, and so on
         * up to altValue4.
         */
        public PositionOffsets(int[] offsets)
        {
            this(offsets[0], offsets[1], offsets[2], offsets[3], offsets[4],
                    offsets[5], offsets[6], offsets[7]);
            if(offsets.length != 8) throw new IllegalArgumentException();
        }

        public PositionOffsets(int value1, int altValue1, int value2, int altValue2, int value3, int altValue3, int value4, int altValue4)
        {
            this.value1 = value1;
            this.altValue1 = altValue1;
            this.value2 = value2;
            this.altValue2 = altValue2;
            this.value3 = value3;
            this.altValue3 = altValue3;
            this.value4 = value4;
            this.altValue4 = altValue4;
        }


        /**
         * Type outside 1 to 4 throws IllegalArgumentException; ab1=true selects valueN, false
         * selects altValueN.
         */
        public int getValue(int type, boolean ab1)
        {
            if(type == 1)
            {
                return ab1 ? value1 : altValue1;
            }
            else if(type == 2)
            {
                return ab1 ? value2 : altValue2;
            }
            else if(type == 3)
            {
                return ab1 ? value3 : altValue3;
            }
            else if(type == 4)
            {
                return ab1 ? value4 : altValue4;
            }
            throw new IllegalArgumentException();
        }

        /**
         * Gives the alternative value minus the first value, e.g. value2=3 and altValue2=5 give
         * getDifference(2)=2.
         */
        public int getDifference(int type)
        {
            return getValue(type, false) - getValue(type, true);
        }

    }

    /**
     *
     * @param type       position type, 1 to 4
     * @param ab1        true for the first value of the type, false for the second
     * @param heavy      true for heavy, false for light
     * @param secondary  true for secondary, false for primary (ignored for heavy chain)
     */
    public int resolve(int type, boolean ab1, boolean heavy, boolean secondary)
    {
        // Starts from the heavy set and switches only for light, so the secondary flag has no
        // effect when heavy is true.
        PositionOffsets offsets = this.heavy;
        if(!heavy)
        {
            offsets = secondary ? lightSecondary : lightPrimary;
        }
        return offsets.getValue(type, ab1);
    }

    public PositionOffsets select(BiologicsChain chain, boolean secondary)
    {
        // Any chain other than Heavy, including Unknown, is served from a light set.
        if(chain == BiologicsChain.Heavy)
        {
            return heavy;
        }
        return secondary ? lightSecondary : lightPrimary;
    }

    public ChainNumberingRules(PositionOffsets heavy, PositionOffsets light)
    {
        // The same object serves as both the primary and the secondary light set.
        this(heavy, light, light);

    }

    public ChainNumberingRules(PositionOffsets heavy, PositionOffsets lightPrimary, PositionOffsets lightSecondary)
    {
        this.heavy = heavy;
        this.lightPrimary = lightPrimary;
        this.lightSecondary = lightSecondary;
    }

    public PositionOffsets getHeavy()
    {
        return heavy;
    }

    public PositionOffsets getLightSecondary()
    {
        return lightSecondary;
    }
    
    public PositionOffsets getLightPrimary()
    {
        return lightPrimary;
    }

    public static final ChainNumberingRules EMPTY = new ChainNumberingRules(PositionOffsets.ZERO, PositionOffsets.ZERO);
    /**
     * Built during class initialisation through NumberingRules, after EMPTY is assigned.
     */
    public static final ChainNumberingRules KABAT = NumberingRules.forStyle(AnnotationStyle.Kabat);
}
