package com.nordedex.plugins.local;

public class DoubleField {


    /**
     * @param d the value to encode
     * @return an IEEE (biased exponent) 64-bit double precision floating point format string
     * arranged so that, when sorted as strings, they will sort the same as Doubles.
     */

    public static String encode(double d) {
        return encode(d, 20); //todo: we are losing precision here - what's reasonable?
    }

    public static String encode(double d, int precision) {
        long b = Double.doubleToLongBits(d);

        long exponentMask = 0x7FF0000000000000l;
        long significandMask = 0xFFFFFFFFFFFFFl;
        long signMask = 0x8000000000000000l;

        long exponent = (b & exponentMask) >> 52;
        long significand = b & significandMask;
        long sign = b & signMask;

        // Above 52 the shift would be negative; the 52-bit significand cannot give more.
        if (precision > 52) precision = 52;

        //reduce precision
        significand = significand >> (52 - precision);

        StringBuilder s = new StringBuilder();
        // Positive values start with '1' so they sort after negatives.
        if (sign == 0) {
            s.append('1');
        } else {
            s.append('0');
        }

        // An int shift, so a precision of 31 or more overflows; the default 20 gives 1048576.
        long bits = 1 << precision;

        if (sign != 0) {
            //invert negative numbers so that larger magnitudes sort first
            exponent = 0x7FF - exponent;
            // Mirroring the fields reverses order, so more negative values give smaller strings.
            significand = bits - 1 - significand;
        }

        s.append(IntegerField.encodeInRange((int) exponent, 0, 0x800));
        s.append(IntegerField.encodeInRange((int) (significand), 0, bits));

        return s.toString();

    }

    /**
     * Integer bounds stand in for the ends of the range, so values beyond them encode outside the
     * min and max.
     */
    public static String minEncoded() {   //a cheap trick
        return encode(Integer.MIN_VALUE);
    }

    public static String maxEncoded() {   //a cheap trick
        return encode(Integer.MAX_VALUE);
    }
}
