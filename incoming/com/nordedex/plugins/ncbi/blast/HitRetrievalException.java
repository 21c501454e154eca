package com.nordedex.plugins.ncbi.blast;

import java.util.Objects;

/**
 * A BLAST hit that could not be loaded. Equal exceptions (same document name, message and flags) are
 * grouped when failures are reported.
 */
public class HitRetrievalException extends Exception {
    /** name of the hit that failed */
    public final String documentName;
    /** whether running the search again may succeed */
    public final boolean tryAgain;
    /** whether the data returned by NCBI was at fault */
    public final boolean ncbisFault;

    public HitRetrievalException(String documentName, String message, boolean tryAgain, boolean ncbisFault) {
        super(message);
        this.documentName = documentName;
        this.tryAgain = tryAgain;
        this.ncbisFault = ncbisFault;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HitRetrievalException)) {
            return false;
        }
        HitRetrievalException other = (HitRetrievalException) o;
        return tryAgain == other.tryAgain && ncbisFault == other.ncbisFault
                && Objects.equals(documentName, other.documentName) && Objects.equals(getMessage(), other.getMessage());
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentName, getMessage(), tryAgain, ncbisFault);
    }
}
