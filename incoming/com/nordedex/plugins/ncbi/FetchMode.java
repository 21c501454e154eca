package com.nordedex.plugins.ncbi;

/**
 * How a retrieved NCBI document was fetched.
 */
public enum FetchMode {
    /** Fetched as the retriever is configured to fetch documents. */
    DEFAULT
}
