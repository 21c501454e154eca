// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * An error from the licence manager, identified by a major and a minor code.
 */
public class FlexlmException extends Exception {
    /** Major code used by this stand-in for every refusal: no licence service is available. */
    public static final int NO_LICENSE_SERVICE = -1;

    private final int major;
    private final int minor;

    public FlexlmException(int major, int minor) {
        this(major, minor, "Licence error " + major + "," + minor);
    }

    public FlexlmException(int major, int minor, String message) {
        super(message);
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * @return the message without the error codes
     */
    public String getBasicMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        return super.getMessage() + " (" + major + "," + minor + ")";
    }

    static FlexlmException refused() {
        return new FlexlmException(NO_LICENSE_SERVICE, 0, "No licence service is available");
    }
}
