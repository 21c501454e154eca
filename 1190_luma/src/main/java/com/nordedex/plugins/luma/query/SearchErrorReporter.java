/*
 * Reports Luma search problems. Each report goes to the QueryConfig listener under the design set
 * or document name and is logged as a warning. It also throws IllegalStateException while tests
 * run, or, outside a distribution, when the ApplyStrictLumaErrorHandling preference is on. The
 * boolean checks tell callers whether a document passed, so bad entries can be skipped in normal
 * use.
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

/**
 * Utility for reporting errors from Luma search to appropriate outlets.
 * Encapsulates in one class all the different ways of reporting or logging errors.
 *
 * Errors are always reported through the errorListener and additionally
 * - logged in console
 * - (if TestGeneious.isRunningTest) thrown as exception. This will rarely happen out of tests, unless turned on with a preference
 */
public class SearchErrorReporter {
    /**
     * These labels are compared with the sequence type string Luma declares and must match its
     * spelling exactly, case included.
     */
    private static final String AMINO_ACID_LABEL = "AminoAcid";
    private static final String NUCLEOTIDE_LABEL = "Nucleotide";
    private final QueryConfig errorListener;

    public SearchErrorReporter(QueryConfig errorListener) {
        this.errorListener = errorListener;
    }

    void reportInvalidSequenceJson(String designSetName, String primaryMaterialId, String regionId, Throwable cause) {
        String message = "Received a result with no valid sequenceJson: \nname: " + designSetName + " materialId: " + primaryMaterialId + " registrationId: " + regionId
                + "\n" + cause.getMessage();
        reportError(designSetName, message);
    }

    /**
     * The second parameter names the expected type; the message says the document is not of that
     * type.
     */
    void reportNotOfType(SequenceDocument doc, SequenceType aminoAcid) {
        reportError(doc.getName(), "The document returned from Luma is not a " + aminoAcid.getName() + " document.");
    }

    /**
     * Returns true on a mismatch. The actual type is decided by class as amino acid or nucleotide
     * only, so any other declared value, null included, counts as a mismatch.
     */
    boolean reportTypeMismatch(SequenceDocument doc, String declaredSequenceType, String regionId) {
        String actualSequenceType = doc instanceof AminoAcidSequenceDocument ? AMINO_ACID_LABEL : NUCLEOTIDE_LABEL;
        if (actualSequenceType.equals(declaredSequenceType)) {
            return false;
        }
        String message = "The sequence JSON (sequence_id = " + regionId + ") "
                + "holds a " + actualSequenceType + " sequence, but Luma declared it as " + declaredSequenceType + ".";
        reportError(doc.getName(), message);
        return true;
    }

    void reportWrongCount(String designSetName, int count) {
        reportError(designSetName, "Luma returned the incorrect documents for a query, it returned " + count + " but should have returned 1");
    }

    boolean validateDocument(SequenceDocument doc) {
        // A non-null message from containsInvalidResidues means the document failed; null means
        // its residues passed.
        String invalidMessage = SequenceUtilities.containsInvalidResidues(doc, true, false);
        if (invalidMessage != null) {
            String message = "The result is not a valid document: " + invalidMessage;
            reportError(doc.getName(), message);
            return false;
        }
        return true;
    }

    private void reportError(String designSetName, String message) {
        errorListener.onError(designSetName, message);
        Logs.warning("Luma search error - " + designSetName + ": " + message);
        // The listener and the log run before the possible throw, so strict mode still records the
        // error.
        throwIfStrict(message);
    }

    private void throwIfStrict(String message) {
        // && binds tighter than ||, so running tests always throws, while the preference counts
        // only outside a distribution and defaults to false when absent.
        if (TestGeneious.isRunningTest() || !PrivateApiUtilities.isRunningFromADistribution() &&
                UserEditablePreferences.getBooleanSettingIfNotPresent("ApplyStrictLumaErrorHandling", false)) {
            throw new IllegalStateException(message);
        }
    }
}
