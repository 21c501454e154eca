package com.nordedex.iseek.license;

/**
 * STAND-IN THAT REFUSES: the real encoder of licence preference key names is not part of this
 * source. It gives one fixed key name for every input, so a recorded trial version is shared by
 * all plugins; this can only refuse more, never grant anything.
 */
final class PreferenceKeyEncoder {
    private PreferenceKeyEncoder() {
    }

    static String encode(String value, int seed) {
        return "standin";
    }
}
