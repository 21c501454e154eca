package com.nordedex.plugins.ncbi;

/**
 * Addresses of the NCBI E-utilities. The location is the NCBI_EUTILS_LOCATION setting (see
 * {@link NCBIProperties#getEutilsLocation()}), so it can point at any server, such as a local mirror.
 */
public final class NcbiUrls {

    private NcbiUrls() {
    }

    /** @return the E-utilities location, ending with "/", to which paths such as "entrez/eutils/efetch.fcgi" are added */
    public static String baseUrl() {
        String location = NCBIProperties.getEutilsLocation();
        return location.endsWith("/") ? location : location + "/";
    }

    /** @return the query string every request starts with ("?tool=...", plus the user's API key if set) */
    public static String commonParams() {
        return NCBIProperties.getToolParameters();
    }
}
