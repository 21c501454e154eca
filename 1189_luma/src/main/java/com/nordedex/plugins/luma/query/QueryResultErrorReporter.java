/*
 * Turns each kind of bad Luma search result into a named message, adds it to the shared
 * QueryResultErrorAggregator and logs it as a warning. All recording goes through record, which
 * throws IllegalStateException instead of returning when strict checking applies. As a result, the
 * callers' skip-and-continue handling runs only in non-strict mode. The boolean methods tell the
 * handler whether to drop the document.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

public class QueryResultErrorReporter {
    private static final String AMINO_ACID_TYPE = "AminoAcid";
    private static final String NUCLEOTIDE_TYPE = "Nucleotide";

    private final QueryResultErrorAggregator errorAggregator;

    public QueryResultErrorReporter(QueryResultErrorAggregator errorAggregator) {
        this.errorAggregator = errorAggregator;
    }

    /**
     * cause must not be null, because its message ends the error text.
     */
    void recordSequenceJsonConversionFailure(String name, String materialId, String registrationId, Throwable cause) {
        record(
                name,
                "Received a result with no valid sequenceJson: " +
                        "\nname: " + name + " materialId: " + materialId + " registrationId: " + registrationId +
                        "\n" + cause.getMessage()
        );
    }

    void recordUnexpectedSequenceType(SequenceDocument sequenceDocument, SequenceType expectedType) {
        record(
                sequenceDocument.getName(),
                "The document returned from Luma is not a " + expectedType.getName() + " document."
        );
    }

    /**
     * Any document that is not an AminoAcidSequenceDocument counts as Nucleotide, so the declared
     * type must be exactly "AminoAcid" or "Nucleotide"; a null or differently spelled value is
     * recorded as a mismatch. Returns true when an error was recorded.
     */
    boolean recordIfDeclaredTypeMismatch(SequenceDocument sequenceDocument, String declaredType, String sequenceId) {
        String actualType = sequenceDocument instanceof AminoAcidSequenceDocument ? AMINO_ACID_TYPE : NUCLEOTIDE_TYPE;
        if (actualType.equals(declaredType)) {
            return false;
        }

        record(
                sequenceDocument.getName(),
                "The sequence JSON (sequence_id = " + sequenceId + ") holds a " + actualType +
                        " sequence, but Luma declared it as " + declaredType + "."
        );
        return true;
    }

    void recordUnexpectedResultCount(String name, int actual) {
        record(name, "Luma returned the incorrect documents for a query, it returned " + actual + " but should have returned 1");
    }

    /**
     * A null message from containsInvalidResidues means the document passed; any returned text is
     * recorded, and the document is reported as invalid.
     */
    boolean isDocumentValid(SequenceDocument document) {
        String message = SequenceUtilities.containsInvalidResidues(document, true, false);
        if (message == null) {
            return true;
        }
        record(document.getName(), "The result is not a valid document: " + message);
        return false;
    }

    private void record(String name, String message) {
        errorAggregator.addError(name, message);
        Logs.warning("Luma search error - " + name + ": " + message);
        failIfStrictCheckingEnabled(message);
    }

    /**
     * Recorded errors are normally only reported as warnings.
     * When running a test, or when strict error handling is enabled by preference outside a distribution,
     * the given error is also raised as an exception.
     */
    private void failIfStrictCheckingEnabled(String message) {
        // Example: outside a test, a distribution never reads the preference and errors stay
        // warnings; outside a distribution, the preference decides, and it counts as false when
        // absent.
        if (
                !TestGeneious.isRunningTest() &&  // In a test, we want to apply strict error handling
                (
                        PrivateApiUtilities.isRunningFromADistribution() ||
                                !UserEditablePreferences.getBooleanSettingIfNotPresent("ApplyStrictLumaErrorHandling", false)
                )
        ) {
            return;
        }

        throw new IllegalStateException(message);
    }
}
