package com.nordedex.iseek.license;

public class LicenseFlags {
    /**
     * Global mutable flag, shared by every user of this class.
     */
    public static boolean enabled = false;
}
