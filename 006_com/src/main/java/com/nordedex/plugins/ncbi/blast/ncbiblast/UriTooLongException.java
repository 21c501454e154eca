/*
 * Non-retryable database error for queries longer than the NCBI server accepts, created through
 * two factory methods. The single-sequence variant adds advice to try a sub-sequence.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

class UriTooLongException extends DatabaseServiceException {
    public static final String TOO_LONG_MESSAGE = "The NCBI server cannot accept queries that long.";

    private UriTooLongException(String message) {
        super(message, false);
    }


    static UriTooLongException forSingleSequence() {
        return new UriTooLongException(TOO_LONG_MESSAGE + " Try BLASTing a sub-sequence");
    }

    static UriTooLongException forMultipleSequences() {
        return new UriTooLongException(TOO_LONG_MESSAGE);
    }

}
