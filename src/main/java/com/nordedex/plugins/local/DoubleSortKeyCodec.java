package com.nordedex.plugins.local;

import com.nordedex.geneious.common.b.b;

import java.util.Arrays;

// We want to have search results sorted by various columns including columns
// with floating-point numbers.  Sorting by the string representation of the numbers
// won't work because the string representation won't be sorted in the numerical order.
// So we need some way of encoding the double value so that simple sorting on their string
// representation sorts the numbers correctly.

class DoubleSortKeyCodec {
    // 52 mantissa bits hold the full double precision, but only the top
    // DEFAULT_PRECISION bits are kept so the encoded strings stay short and
    // always have the same length. Values differing only in the dropped bits
    // therefore encode to the same string.
    public static final int DEFAULT_PRECISION = 20;
    /**
     * Bit layout of an IEEE 754 double: 52 mantissa bits, 11 exponent bits, then the sign at bit
     * 63.
     */
    private static final int MANTISSA_BITS = 52;
    // number of distinct exponent values of a double
    private static final int EXPONENT_RANGE = 2048;

    public static String encodeDouble(double value) {
        return encodeDoubleWithPrecision(value, DEFAULT_PRECISION);
    }

    /**
     * Output is one sign character, then a fixed-width exponent, then a fixed-width truncated
     * mantissa, so string order matches numeric order.
     */
    public static String encodeDoubleWithPrecision(double value, int precision) {
        long valueAsLong = Double.doubleToLongBits(value);
        long exponent = valueAsLong & ((long) 2047 << MANTISSA_BITS);
        long mantissa = valueAsLong & (((long) 1 << MANTISSA_BITS) - 1);
        long sign = valueAsLong & ((long) 1 << 63);
        exponent >>= MANTISSA_BITS;
        if(precision > DoubleSortKeyCodec.MANTISSA_BITS) {
            precision = DoubleSortKeyCodec.MANTISSA_BITS;
        }
        // Keeps only the top precision bits; with 20, a mantissa of 0x8000000000000 becomes
        // 0x80000.
        mantissa >>= (MANTISSA_BITS - precision);

        // want positives always first
        StringBuilder result = new StringBuilder();
        if(sign == 0) {
            // Positive values start with '1' so they sort after negatives, which start with '0'.
            result.append('1');
        }
        else {
            result.append('0');
            // For negatives both fields are complemented, since a larger magnitude must sort
            // earlier; exponent 1023 becomes 1024.
            exponent = DoubleSortKeyCodec.EXPONENT_RANGE - exponent - 1;
            // Int shift, so precision must stay below 31; the 52 clamp above does not prevent
            // overflow here.
            mantissa = (1 << precision) - mantissa - 1;
        }
        result.append(Base36IntCodec.encodePadded((int) exponent, 0, EXPONENT_RANGE));
        result.append(Base36IntCodec.encodePadded((int) mantissa, 0, 1 << precision));
        return result.toString();
    }

    private static double decodeDoubleWithPrecision(String value, int precision) {
        if(precision > DoubleSortKeyCodec.MANTISSA_BITS) {
            precision = DoubleSortKeyCodec.MANTISSA_BITS;
        }
        long range = 1 << precision;
        int exponentWidth = Base36IntCodec.base36Width(0, EXPONENT_RANGE - 1);
        // Width is computed for range rather than range - 1, matching encodePadded's max argument
        // of 1 << precision.
        int mantissaWidth = Base36IntCodec.base36Width(0, range);
        int requiredWidth = 1 + exponentWidth + mantissaWidth;
        if(value.length() != requiredWidth) {
            throw new IllegalArgumentException("value should have length " + requiredWidth);
        }
        String exponentString = value.substring(1, 1 + exponentWidth);
        String mantissaString = value.substring(1 + exponentWidth);
        long sign = value.charAt(0) == '0' ? 1 : 0;
        long result = 0;
        long exponent = Base36IntCodec.decodeBase36(exponentString, 0);
        long mantissa = Base36IntCodec.decodeBase36(mantissaString, 0);
        if(sign == 1) {
            exponent = DoubleSortKeyCodec.EXPONENT_RANGE - exponent - 1;
            mantissa = range - mantissa - 1;
        }
        result |= exponent << MANTISSA_BITS;
        result |= mantissa << (MANTISSA_BITS - precision);
        if(sign == 1) {
            result |= 1L << 63;
        }
        return Double.longBitsToDouble(result);
    }

    private static double decodeDouble(String value) {
        return decodeDoubleWithPrecision(value, DEFAULT_PRECISION);
    }


    public static String encodeMinValue() {
        // The integer bounds serve as sentinel keys beyond any value searched in practice, not as
        // the extremes of double.
        return DoubleSortKeyCodec.encodeDouble(Integer.MIN_VALUE);
    }

    public static String encodeMaxValue() {
        return DoubleSortKeyCodec.encodeDouble(Integer.MAX_VALUE);
    }

    public static void runSelfTest(String[] args) {
        Double[] originals = new Double[]
        {0., 1., -1., 8., .5, .25, .2501, .3, .4, .499, 5e55, 4e-44, -4e-44, -.3, -.31, 9.9e59, 1e60, 1.01e60};
        String[] strings = new String[originals.length];
        // Inputs are sorted first so each encoding must compare no lower than the previous one.
        Arrays.sort(originals);
        for(int i = 0; i < originals.length; i++) {
            double original = originals[i];
            strings[i] = DoubleSortKeyCodec.encodeDouble(original);
            b.a("original =" + original);
            b.a("string   =" + strings[i]);
            if(i > 0) {
                if(strings[i].compareTo(strings[i - 1]) < 0) {
                    throw new RuntimeException("values are not correctly comparable");
                }
            }
            double result = decodeDouble(strings[i]);
            b.a("result   =" + result + "\n");
        }
    }
}
