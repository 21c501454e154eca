/*
 * Returns the application name straight from Program and cannot be instantiated.
 */
package com.nordedex.geneious.common;

/**
 * The application's name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getName() {
        return Program.name();
    }
}
