package com.nordedex.plugins.local;

/**
 * Encodes integers as radix 36 strings (0-9, a-z), left padded with zeros
 * so that they sort in increasing numerical order as strings.
 */
public class IntegerField {

    public static String minEncoded() {
        return encode(Integer.MIN_VALUE);
    }

    public static String maxEncoded() {
        return encode(Integer.MAX_VALUE);
    }

    public static int digitWidth(long minValue, long maxValue) {
        // Example for the full int range: the range is 2^32-1, which takes 7 base-36 digits, so
        // every encoded int has width 7.
        long range = maxValue-minValue;

        // number of radix 36 digits needed for the whole range
        return Long.toString(range, 36).length();
    }

    /**
     * @return a radix 36 left padded string.
     */
    public static String encodeInRange(int value, long minValue, long maxValue) {
        int digitWidth = digitWidth(minValue, maxValue);
        // this gives us the string encoding as a radix 36 number
        String result = Long.toString(value-minValue, 36);

        // left pad it with zeros
        if (result.length() > digitWidth) {
            throw new RuntimeException("value too large");
        } else if (result.length() < digitWidth) {
            StringBuilder sb = new StringBuilder(result);
            while (sb.length() < digitWidth) {
                // insert(0, 0) adds the int 0 as the character '0'.
                sb.insert(0,0);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * @param value the value to encode
     * @return left padded base 36 string
     */
    public static String encode(int value) {
        return encodeInRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
