/*
 * Signals an invalid license and carries a flag, read through isUseErrorIcon, for whether an error
 * icon goes with it; the message-only and cause-only constructors set the flag to true.
 */
package com.nordedex.iseek.license;

/**
 * Thrown when a license is invalid.
 */
public class InvalidLicenseException extends Exception {
    private final boolean useErrorIcon;

    public InvalidLicenseException(String s) {
        this(s, true);
    }

    public InvalidLicenseException(String s, boolean useErrorIcon) {
        super(s);
        this.useErrorIcon = useErrorIcon;
    }

    public InvalidLicenseException(Throwable cause) {
        super(cause);
        useErrorIcon = true;
    }

    public boolean isUseErrorIcon() {
        return useErrorIcon;
    }
}
