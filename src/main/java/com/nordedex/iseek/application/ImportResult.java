/*
 * Immutable outcome of an import: success flag, error message, exception and target database,
 * fixed by three factory methods. A mutable record of imported documents is added afterwards
 * through addEntry. Each entry can be found by its source URN or its destination URN, and the two
 * are also kept in a destination-to-source BiMap. showError picks how an error is shown from the
 * message and exception present.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.Log;

/**
 * The result of an import.
 * It allows a mapping between the URNs of the originally saved documents and the URNs of the imported documents
 */

public class ImportResult {
    static class ImportEntry {
        final URN sourceUrn;
        final URN destinationUrn;

        final int index;

        private ImportEntry(URN sourceUrn, URN destinationUrn, int index) {
            this.sourceUrn = sourceUrn;
            this.destinationUrn = destinationUrn;
            this.index = index;
        }
    }

    /**
     * Insertion-ordered lookups of the same ImportEntry objects. A repeated source or destination
     * key replaces the earlier entry.
     */
    private Map<URN, ImportEntry> entriesBySource = new LinkedHashMap<URN, ImportEntry>();
    private Map<URN, ImportEntry> entriesByDestination = new LinkedHashMap<URN, ImportEntry>();

    /**
     * Keyed by destination with source as value. BiMap.put throws IllegalArgumentException if a
     * source is already bound to a different destination.
     */
    private BiMap<URN, URN> urnMapping = HashBiMap.create();

    private final String errorMessage;
    private final Exception error;

    private final WritableDatabaseService service;
    private final boolean success;

    public static ImportResult successFor(WritableDatabaseService service) {
        return new ImportResult(true, null, null, service);
    }

    /**
     * Not a success, but it carries no message either, so showError does nothing for it.
     */
    public static ImportResult nothingImported() {
        return new ImportResult(false, null, null, null);
    }

    /**
     * A null message is refused here, because showError treats a null message as there being no
     * error.
     */
    public static ImportResult failure(String errorMessage, Exception error) {
        if(errorMessage == null) {
            throw new NullPointerException();
        }
        return new ImportResult(false, errorMessage, error, null);
    }

    private ImportResult(boolean success, String errorMessage, Exception error, WritableDatabaseService service) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.error = error;
        this.service = service;
    }

    public BiMap<URN, URN> getUrnMapping() {
        return urnMapping;
    }

    ImportEntry findBySource(URN urn) {
        return entriesBySource.get(urn);
    }

    ImportEntry findByDestination(URN urn) {
        return entriesByDestination.get(urn);
    }

    /**
     * Updates both lookup maps before the BiMap.
     */
    public void addEntry(URN source, URN destination, int index) {
        ImportEntry e = new ImportEntry(source, destination, index);
        entriesBySource.put(source, e);
        entriesByDestination.put(destination, e);
        urnMapping.put(destination, source);
    }

        WritableDatabaseService getService() {
        return service;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Shows the import error to the user, if there was one.
     */
    public void showError() {
        // Results without a message, whether successes or nothing-imported results, show nothing.
        if(errorMessage == null) {
            return;
        }
        // During tests the error is logged and its stack trace printed instead of showing any UI.
        if(TestGeneious.isRunningTest()) {
            Log.info("Import failed: " + errorMessage);
            if(error != null) {
                error.printStackTrace();
            }
            return;
        }
        // An attached exception goes to ErrorReporter, and a message alone goes to an error
        // dialog.
        if(error != null) {
            ErrorReporter.report(errorMessage, error);
        } else {
            Dialogs.showMessageDialog(errorMessage, "Import Failed", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
