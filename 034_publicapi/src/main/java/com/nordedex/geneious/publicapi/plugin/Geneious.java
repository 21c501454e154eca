package com.nordedex.geneious.publicapi.plugin;

/**
 * Only static accessors returning fixed values, so every call reports the same name and versions.
 */
public final class Geneious {

    /**
     * @return The name of this application e.g. "Geneious"
     */
    public static String getName(){
        return "Geneious";
    }
    
    /**
     * @return The version of this application.
     */
    public static String getVersion(){
        return "4.7.5";
    }

    /**
     * @return a String encoding of the major and minor API versions.
     */
    public static String getApiVersion() {
        // Joins the two numbers with a dot, so major 4 and minor 8 give "4.8".
        return getMajorApiVersion() + "." + getMinorApiVersion();
    }
    /**
     * @return the major version of the plugin API
     */
    public static int getMajorApiVersion(){
        return 4;
    }
    /**
     * @return the minor version of the plugin API
     */
    public static int getMinorApiVersion(){
        return 8;
    }
}
