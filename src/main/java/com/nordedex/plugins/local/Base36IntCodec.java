package com.nordedex.plugins.local;

// We want to have search results sorted by various columns including columns
// with integers.  Sorting by the string representation of the numbers
// won't work because the string representation won't be sorted in the numerical order.
// So we need some way of encoding the integer values so that simple sorting on their string
// representation sorts the numbers correctly.
//
// Values are offset by a minimum and written as zero-padded base-36 strings of fixed width.


class Base36IntCodec {
    private static final long MAX_INT_VALUE = Integer.MAX_VALUE;
    private static final long MIN_INT_VALUE = Integer.MIN_VALUE;

    public static String encodeMinInt() {
        return encodeInt(Integer.MIN_VALUE);
    }

    public static String encodeMaxInt() {
        return encodeInt(Integer.MAX_VALUE);
    }

    /**
     * Digit count of the largest offset; for min 0 and max 2048 it gives "1kw", width 3.
     */
    public static int base36Width(long min, long max) {
        return Long.toString(max - min, 36).length();
    }

    public static String encodePadded(int i, long min, long max) {
        int width = base36Width(min, max);
        // Values are offset by min, so the smallest becomes all zeros; int MIN_VALUE encodes as
        // "0000000" with width 7.
        String s = Long.toString(i - min, 36);
        // Values above max still fit if they have no more digits, so only the digit count is
        // checked.
        if(s.length() > width) {
            throw new RuntimeException("value too large");
        }
        if(s.length() < width) {
            StringBuilder s1 = new StringBuilder(s);
            while(s1.length() < width) {
                // Left padding with '0' gives fixed width, so string order matches numeric order.
                s1.insert(0, '0'); // char zero, not number zero
            }
            s = s1.toString();
        }
        return s;
    }

    public static String encodeInt(int i) {
        return encodePadded(i, MIN_INT_VALUE, MAX_INT_VALUE);
    }


    public static int decodeBase36(String s, long min) {
        // Parses as long, then adds min back and narrows to int, so values outside int range wrap.
        return (int) (Long.parseLong(s, 36) + min);
    }


    public static int decodeInt(String s) {
        return decodeBase36(s, MIN_INT_VALUE);
    }
}
