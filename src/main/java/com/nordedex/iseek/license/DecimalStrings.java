package com.nordedex.iseek.license;

/**
 * STAND-IN THAT REFUSES: the digit-string arithmetic used only by the registration code decoder is
 * not part of this source. Every method fails, so no registration code is ever decoded and the
 * program behaves as for a user without a licence.
 */
final class DecimalStrings {
    private DecimalStrings() {
    }

    static String power(String base, int exponent) {
        throw new UnsupportedOperationException("Registration codes cannot be decoded (stand-in refuses)");
    }

    static String multiply(String a, String b) {
        throw new UnsupportedOperationException("Registration codes cannot be decoded (stand-in refuses)");
    }

    static String add(String a, String b) {
        throw new UnsupportedOperationException("Registration codes cannot be decoded (stand-in refuses)");
    }
}
