package com.nordedex.plugins.ncbi;

/**
 * Where the NCBI databases are queried: the E-utilities location from the settings and the parameters sent with
 * every request.
 */
public final class DatabaseRegistry {

    private DatabaseRegistry() {
    }

    /** @return the E-utilities location, ending with "/" */
    public static String getBaseUrl() {
        return NcbiUrls.baseUrl();
    }

    /** @return the query string every request starts with ("?tool=...") */
    public static String getCommonParameters() {
        return NcbiUrls.commonParams();
    }
}
