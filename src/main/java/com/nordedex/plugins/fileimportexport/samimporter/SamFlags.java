/*
 * Splits a SAM FLAG integer into eleven booleans, one per bit from bit 0 upward. For example, 99 =
 * 1 + 2 + 32 + 64 sets paired, properPair, mateReverse and firstInPair and leaves the rest false.
 * Bits above 10 are ignored.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

// bitmasks of the various values of the SAM FLAG field
class SamFlags {
    final boolean paired;    // whether the read is paired (is part of minimum two pieces)
    final boolean properPair;
    final boolean unmapped;
    final boolean mateUnmapped;
    final boolean reverse;
    final boolean mateReverse;
    final boolean firstInPair;
    final boolean secondInPair;
    final boolean secondary;
    final boolean qcFail;
    final boolean duplicate;

    SamFlags(int flags) {
        // Math.pow(2, n) cast to int is the single-bit mask 1 << n.
        paired =        (flags & (int) Math.pow(2, 0)) != 0;
        properPair =    (flags & (int) Math.pow(2, 1)) != 0;
        unmapped =      (flags & (int) Math.pow(2, 2)) != 0;
        mateUnmapped =  (flags & (int) Math.pow(2, 3)) != 0;
        reverse =       (flags & (int) Math.pow(2, 4)) != 0;
        mateReverse =   (flags & (int) Math.pow(2, 5)) != 0;
        firstInPair =   (flags & (int) Math.pow(2, 6)) != 0;
        secondInPair =  (flags & (int) Math.pow(2, 7)) != 0;
        secondary =     (flags & (int) Math.pow(2, 8)) != 0;
        qcFail =        (flags & (int) Math.pow(2, 9)) != 0;
        duplicate =     (flags & (int) Math.pow(2, 10)) != 0;
    }
}
