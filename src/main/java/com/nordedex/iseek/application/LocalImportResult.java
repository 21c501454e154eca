package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.URN;

import com.google.common.collect.BiMap;

/**
 * The outcome of importing a file exported from a local database: whether it worked, why not,
 * and how the URNs of the documents in the file map to the URNs of the imported copies.
 */
public class LocalImportResult {
    private final ImportResult result;

    public LocalImportResult(ImportResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result.isSuccess();
    }

    /**
     * @return why the import failed, or null if it did not (or was cancelled)
     */
    public String getErrorMessage() {
        return result.getErrorMessage();
    }

    /**
     * @return the exception the import failed with, or null
     */
    public Exception getException() {
        return result.getError();
    }

    /**
     * @return the failure as text: the message, or else the exception's description
     */
    public String getError() {
        if (result.getErrorMessage() != null) {
            return result.getErrorMessage();
        }
        return result.getError() == null ? "Import failed" : result.getError().toString();
    }

    /**
     * @return the URN in the file of each document, mapped to the URN of its imported copy
     */
    public BiMap<URN, URN> getUrnMap() {
        return result.getUrnMapping();
    }
}
