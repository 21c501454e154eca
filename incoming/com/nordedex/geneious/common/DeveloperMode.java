package com.nordedex.geneious.common;

/**
 * Developer mode: problems that release builds pass over quietly are raised as errors. It is turned on by
 * starting the program with the system property {@code developerMode=true}.
 */
public final class DeveloperMode {
    private DeveloperMode() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean("developerMode");
    }
}
