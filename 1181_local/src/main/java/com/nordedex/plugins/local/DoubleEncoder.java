package com.nordedex.plugins.local;

/**
 * Encodings are fixed width so string order equals numeric order.
 */
class DoubleEncoder {
    /**
     * encode a double in a way that works with QueryParser
     *
     * @param value a double to encode
     * @return the encoded double as a base 36 string
     */
    public static String encodeDouble(final double value) {
        // Keeping only 20 fraction bits means values that differ only in the lower bits encode the
        // same.
        return encodeDoubleBits(value, 20);
    }


    /**
     * Encode the double as a string of digits and letters built from the usual ieee sign, exponent and fraction,
     * so that the encoded strings sort in the same order as the values and can be used with RangeQuery.
     *
     * @param value the double to encode
     *
     * @param fractionBits the number of bits used to encode the fraction, at most 52
     *
     * @return the encoded double
     */
    public static String encodeDoubleBits(final double value, int fractionBits) {
        // get double IEEE bits
        long bits = Double.doubleToLongBits(value);
        //sign bit
        long sign = bits & 0x8000000000000000L;
        //11 bit exponent
        long exponent = bits & 0x7ff0000000000000L;
        // 52 bit fraction
        long fraction = bits & 0x000fffffffffffffL;
        // Exponent moves down to 0..2047 and the fraction keeps only its top fractionBits bits.
        exponent >>= 52;
        if (fractionBits > 52) {
            fractionBits = 52;
        }
        fraction >>= (52 - fractionBits);


        StringBuilder sb = new StringBuilder();
        //encode sign
        sb.append(sign == 0 ? '1' : '0');
        // This is an int shift, so fractionBits of 31 or more overflow; the default of 20 gives
        // 1048576.
        long basis = 1 << fractionBits;
        // negative values are inverted so that larger magnitudes sort first
        if (sign != 0) {
            exponent = 2047 - exponent;
            fraction = (basis - 1) - fraction;
        }

        // '1' for positive sorts after '0' for negative; exponent and fraction are padded to fixed
        // width so the whole string sorts in value order.
        sb.append(IntEncoder.encodePadded((int) exponent, 0, 2048));
        sb.append(IntEncoder.encodePadded((int) fraction, 0, basis));

        return sb.toString();
    }



    /**
     * Range bounds for double fields; values outside the int range fall outside these bounds.
     */
    public static String minValueCode() {
        return encodeDouble(Integer.MIN_VALUE);
    }


    public static String maxValueCode() {
        return encodeDouble(Integer.MAX_VALUE);
    }
}
