/*
 * Turns problems found in Luma search results into errors the user can see. Each check or report
 * method builds a message and passes it to report, which hands it to the QueryOptions reporter,
 * logs a warning and, in strict mode, throws IllegalStateException. Because of that last step, a
 * caller that skips a bad document after a report only reaches the skip when strict mode is off.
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

public class LumaErrorHandler {
    private static final String AMINO_ACID = "AminoAcid";
    private static final String NUCLEOTIDE = "Nucleotide";

    private final QueryOptions reporter;

    public LumaErrorHandler(QueryOptions reporter) {
        this.reporter = reporter;
    }

    void reportInvalidJson(String name, String materialId, String registrationId, Throwable e) {
        report(
                name,
                "Received a result with no valid sequenceJson: \n"
                        + "name: " + name
                        + " materialId: " + materialId
                        + " registrationId: " + registrationId
                        + "\n" + e.getMessage()
        );
    }

    void reportWrongSequenceType(SequenceDocument document, SequenceType sequenceType) {
        report(document.getName(), "The document returned from Luma is not a " + sequenceType.getName() + " document.");
    }

    /**
     * Returns true when the document's actual type differs from the declared one, so the caller
     * skips it, and false when they match. Any document that is not an AminoAcidSequenceDocument
     * counts as "Nucleotide". The declared string must equal "AminoAcid" or "Nucleotide" exactly,
     * so a declared "nucleotide" is reported as a mismatch.
     */
    boolean checkSequenceType(SequenceDocument document, String sequenceType, String regionId) {
        String docSequenceType = (document instanceof AminoAcidSequenceDocument) ? AMINO_ACID : NUCLEOTIDE;
        if (docSequenceType.equals(sequenceType)) {
            return false;
        }

        report(document.getName(), "The sequence JSON (sequence_id = " + regionId + ") holds a " + docSequenceType + " sequence, "
                + "but Luma declared it as " + sequenceType + ".");
        return true;
    }

    void reportIncorrectDocumentCount(String name, int returnedCount) {
        report(name, "Luma returned the incorrect documents for a query, it returned " + returnedCount + " but should have returned 1");
    }

    boolean isValidDocument(SequenceDocument document) {
        // A null from containsInvalidResidues means there are no invalid residues; any other value
        // is a description that goes into the report.
        String invalid = SequenceUtilities.containsInvalidResidues(document, true, false);
        if (invalid == null) {
            return true;
        } else {
            report(document.getName(), "The result is not a valid document: " + invalid);
            return false;
        }
    }

    private void report(String title, String message) {
        reporter.reportError(title, message);
        Logs.warning("Luma search error - " + title + ": " + message);
        failIfStrict(message);
    }

    private void failIfStrict(String message) {
        // Strict mode applies during any test run. It also applies outside a distribution build
        // when the ApplyStrictLumaErrorHandling preference is set, and that preference counts as
        // false when absent.
        if (TestGeneious.isRunningTest() || (
                        !PrivateApiUtilities.isRunningFromADistribution()
                                && UserEditablePreferences.getBooleanSettingIfNotPresent("ApplyStrictLumaErrorHandling", false)
                )
        ) {
            throw new IllegalStateException(message);
        }
    }
}
