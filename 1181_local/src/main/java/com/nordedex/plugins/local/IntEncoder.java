/*
 * Turns numbers into fixed-width lowercase base 36 strings, offset from a minimum, so that plain
 * string comparison orders them the same way as the numbers.
 */
package com.nordedex.plugins.local;

class IntEncoder {

    /**
     * Provides fixed-width base 36 encodings of numbers that sort in numeric order, so RangeQueries work.
     *
     */

    public static String minIntCode(){
        return encodeInt(Integer.MIN_VALUE);        
    }
    public static String maxIntCode(){
        return encodeInt(Integer.MAX_VALUE);
    }

    public static int digitCount(long min,long max) {
        long diff = max - min;
        String n = Long.toString(diff, 36);
        return n.length();
    }


    /**
     * Subtracts min, then left-pads with '0' to the width of max-min. For example, min 0 and max
     * 2048 give width 3 ("1kw"), so 5 becomes "005".
     */
    public static String encodePadded(int count, long min,long max){
        int digitCount = digitCount(min,max);
        String n= Long.toString(count-min,36);
        if(n.length()>digitCount){
            throw new RuntimeException("value too large");
        }
        if(n.length()<digitCount){
            StringBuilder sb=new StringBuilder(n);
            while(sb.length()<digitCount){
                sb.insert(0,0);
            }
            return sb.toString();
        }
        return n;
    }

    /**
     * The span 2^32-1 needs seven base 36 digits, so every int encodes to seven characters and
     * Integer.MIN_VALUE becomes "0000000".
     */
    public static String encodeInt(int count){
        return encodePadded(count,Integer.MIN_VALUE,Integer.MAX_VALUE);
    }

}
