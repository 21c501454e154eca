package com.nordedex.core.documents;

/**
 * Signals that a query could not be completed; the message gives the reason.
 */
public class QueryException extends Exception {

    /**
     * @param message The query failed because of this reason
     */
    public QueryException(String message)   {
        super(message);
    }

}
