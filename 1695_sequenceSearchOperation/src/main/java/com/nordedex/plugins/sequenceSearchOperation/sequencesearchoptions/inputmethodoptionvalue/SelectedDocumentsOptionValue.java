/*
 * Query-type choice that serves as a general default rather than a concrete input. It produces a
 * protein or nucleotide option with the matching query type and a description of the fallback
 * behaviour, and it cannot supply a selection.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

public class SelectedDocumentsOptionValue extends InputMethodOptionValue {

    /**
     * Static factory; the constructor is private, so instances are created only through here.
     */
    public static SelectedDocumentsOptionValue create(boolean isProtein) {
        return new SelectedDocumentsOptionValue(isProtein);
    }

    private SelectedDocumentsOptionValue(boolean isProtein) {
        // The name is "use protein" or "use nucleotide", the same names SequenceListOptionValue
        // produces for the same flag.
        super("use " + (isProtein ? "protein" : "nucleotide"),
                isProtein ? "Protein Query" : "Nucleotide Query",
                "<html>Set the default query type to be used and the options for that type.<br>" +
                        "If a sequence of different type is provided when running the workflow, it will fall back to the default values for that type.<br>" +
                        "Note: This option doesn't restrict what types of sequences can be used to run this workflow.</html>",
                true, queryTypeFor(isProtein));
    }
    /**
     * This shouldn't be called on this InputMethodOptionValue
     */
    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
       throw new IllegalStateException("This shouldn't be called on general options");
    }

    @Override
    public boolean usesDocumentSelection() {
        return false;
    }

    /**
     * The type depends only on the flag, with false as the second argument.
     */
    private static DatabaseService.SequenceSearchQueryType queryTypeFor(boolean isProtein) {
        return SequenceSearchUtilities.queryTypeFor(isProtein, false);
    }
}
