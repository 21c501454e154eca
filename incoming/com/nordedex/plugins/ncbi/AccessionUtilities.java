package com.nordedex.plugins.ncbi;

/**
 * Helpers for NCBI accessions.
 */
public final class AccessionUtilities {

    private AccessionUtilities() {
    }

    /**
     * @return the accession without its version suffix, e.g. "NC_000913" for "NC_000913.3"; null for null
     */
    public static String stripVersion(String accession) {
        if (accession == null) {
            return null;
        }
        int dot = accession.lastIndexOf('.');
        if (dot > 0 && dot < accession.length() - 1) {
            for (int i = dot + 1; i < accession.length(); i++) {
                if (!Character.isDigit(accession.charAt(i))) {
                    return accession;
                }
            }
            return accession.substring(0, dot);
        }
        return accession;
    }
}
