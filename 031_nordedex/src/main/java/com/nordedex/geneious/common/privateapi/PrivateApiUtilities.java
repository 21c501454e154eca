/*
 * Holds process-wide static state: a Utilities implementation, which stays null until installed,
 * and a flag that says whether the program runs from a script.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;

public class PrivateApiUtilities {

    public static interface Utilities {
        String getLicenseKeyHash();

        boolean hasLicenseKey();

        /**
         * Gets the local document store.
         *
         * @return the db
         */
        DatabaseService getLocalDatabaseService();

    }

    private static Utilities utilities = null;


    public static Utilities getUtilities() {
        return utilities;
    }

    public static boolean isRunningFromScript() {
        return runningFromScript;
    }

    private static boolean runningFromScript = false;

    public static void setRunningFromScript(boolean running) {
        runningFromScript = running;
    }

    /**
     * Once a non-null value is stored, any later call throws IllegalArgumentException. Passing
     * null leaves the slot open.
     */
    public static void setUtilities(Utilities i) {
        if (utilities != null) {
            throw new IllegalArgumentException("utilities can be set only once.");
        }
        utilities = i;
    }
}
