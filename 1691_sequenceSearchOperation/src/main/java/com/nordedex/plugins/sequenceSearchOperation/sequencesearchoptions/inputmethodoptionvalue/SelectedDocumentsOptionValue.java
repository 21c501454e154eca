/*
 * Models one general query-type choice, either protein or nucleotide, and passes its label,
 * display name, HTML tooltip and default search query type to the InputMethodOptionValue base
 * class. Instances come only from the static factory, because the constructor is private.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.k;

public class SelectedDocumentsOptionValue extends InputMethodOptionValue {
    public static SelectedDocumentsOptionValue create(boolean isProtein) {
        return new SelectedDocumentsOptionValue(isProtein);
    }

    private SelectedDocumentsOptionValue(boolean isProtein) {
        // For isProtein true the first argument is "use protein" and the name is "Protein Query".
        // For false they are "use nucleotide" and "Nucleotide Query".
        super("use " + (isProtein ? "protein" : "nucleotide"), isProtein ? "Protein Query" : "Nucleotide Query", "<html>" +
                "Set the default query type to be used and the options for that type.<br>" +
                "If a sequence of different type is provided when running the workflow, it will fall back to the default values for that type.<br>" +
                "Note: This option doesn't restrict what types of sequences can be used to run this workflow." +
                "</html>", true, defaultQueryType(isProtein));
    }

    @Override
    public SequenceSelectionWithDocuments getSelectionWithDocuments(SequenceSelectionWithDocuments.ExtractionStrategy extStrategy) throws DocumentOperationException {
        // These values only choose a default query type, so asking one for a sequence selection
        // fails at runtime with an unchecked exception, not a DocumentOperationException.
        throw new IllegalStateException("This shouldn't be called on general options");
    }

    @Override
    public boolean usesSelectedRegions() {
        return false;
    }

    /**
     * It must be static because it is called inside the constructor's super call, before any
     * instance state exists.
     */
    private static DatabaseService.SequenceSearchQueryType defaultQueryType(boolean isProtein) {
        return k.a(isProtein, false);
    }
}
