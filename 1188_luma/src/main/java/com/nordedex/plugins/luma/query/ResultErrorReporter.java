package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

/**
 * Deals with any errors encountered while fetching and importing results from Luma. Errors are reported to the
 * provided {@link ImportOptions} and logged; with strict error handling enabled they are also thrown.
 */
public class ResultErrorReporter {
    /**
     * Must equal the type strings Luma declares, since checkDeclaredType compares them exactly.
     */
    private static final String aminoAcidType = "AminoAcid";
    private static final String nucleotideType = "Nucleotide";
    private final ImportOptions handler;

    public ResultErrorReporter(ImportOptions handler) {
        this.handler = handler;
    }

    void reportInvalidJson(String insertName, String materialId, String registrationId, Throwable e) {
        String errorMessage = "Received a result with no valid sequenceJson: \n" +
                "name: " + insertName +
                " materialId: " + materialId +
                " registrationId: " + registrationId +
                "\n" + e.getMessage();
        report(insertName, errorMessage);
    }

    void reportWrongType(SequenceDocument doc, SequenceType expected) {
        report(doc.getName(),
                "The document returned from Luma is not a " + expected.getName() + " document.");
    }

    /**
     * Verifies the declared sequence type against the type detected from the parsed sequence JSON.
     *
     * @param doc          the parsed sequence document
     * @param declaredType the sequence type declared by Luma ("AminoAcid" or "Nucleotide")
     * @param regionId     the sequence_id, used in the message
     * @return true if a mismatch was detected (and an error reported); false otherwise
     */
    boolean checkDeclaredType(SequenceDocument doc, String declaredType, String regionId) {
        // Anything that is not an amino acid document counts as nucleotide.
        String actual = doc instanceof AminoAcidSequenceDocument ? aminoAcidType : nucleotideType;
        if (actual.equals(declaredType)) {
            return false;
        }
        report(doc.getName(),
                "The sequence JSON (sequence_id = " + regionId + ") holds a " + actual +
                        " sequence, but Luma declared it as " + declaredType + ".");
        return true;
    }

    void reportWrongCount(String query, int count) {
        report(query, "Luma returned the incorrect documents for a query, it returned " + count + " but should have returned 1");
    }

    boolean isValid(SequenceDocument doc) {
        // A null message means the residues are valid.
        String message = SequenceUtilities.containsInvalidResidues(doc, true, false);
        if (message == null) {
            return true;
        }
        report(doc.getName(), "The result is not a valid document: " + message);
        return false;
    }

    /**
     * Always records and logs first, so the error is kept even when strict mode throws afterwards.
     */
    private void report(String query, String errorMessage) {
        handler.reportError(query, errorMessage);
        Logs.warning("Luma search error - " + query + ": " + errorMessage);
        throwIfStrict(errorMessage);
    }

    private void throwIfStrict(String errorMessage) {
        // Throws in tests, or outside a distribution when the ApplyStrictLumaErrorHandling
        // preference is on. Otherwise errors are only reported.
        if (!TestGeneious.isRunningTest() &&
                (PrivateApiUtilities.isRunningFromADistribution() || !UserEditablePreferences.getBooleanSettingIfNotPresent("ApplyStrictLumaErrorHandling", false))) {
            return;
        }
        throw new IllegalStateException(errorMessage);
    }
}
