package com.nordedex.utilities;

/**
 * Options that control start-up, taken from a system property of the same name or else from the
 * administrator's properties file (see {@link AdminProperties}).
 */
public class StartupOptions {

    private StartupOptions() {
    }

    /**
     * @return the value of the option, or null when it is set neither as a system property nor in the properties file
     */
    public static String getOption(String name) {
        String value = System.getProperty(name);
        return value != null ? value : AdminProperties.getProperty(name);
    }
}
