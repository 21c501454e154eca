/*
 * Holds the primer annotation settings: the primer documents to search for, whether mismatches are
 * allowed and how many, and the minimum match length. The generator and the primer trim options
 * read them through the getters.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

public class PrimerAnnotationOptions extends Options {

    /**
     * Defaults to an empty selection; the generator treats an empty list from getPrimerDocuments
     * as a reason to load the whole primer database.
     */
    private final DocumentSelectionOption primerSelection = addPrimerSelectionOption("primers", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, true, Collections.emptyList());
    private final BooleanOption allowMismatches;
    private final IntegerOption maxMismatches;
    private final IntegerOption minLength;

    public PrimerAnnotationOptions() {
        primerSelection.setSpanningComponent(true);
        primerSelection.setAllDocumentsUsedWhenNothingSelected(true);
        // The mismatch checkbox and the count field share one row between beginAlignHorizontally
        // and endAlignHorizontally.
        beginAlignHorizontally(null, false);

        allowMismatches = addBooleanOption("allowMismatches", "Allow Mismatches: ", true);
        maxMismatches = addIntegerOption("maxMismatches", "", 5, 1, Integer.MAX_VALUE);
        maxMismatches.setDescription("The maximum number of mismatches (including indels)");
        allowMismatches.setDescription("The maximum number of mismatches (including indels)");
        // The count field is editable only while the checkbox is ticked.
        allowMismatches.addDependent(maxMismatches, true);

        endAlignHorizontally();

        minLength = addIntegerOption("minLength", "Minimum Match Length:", 5, 1, Integer.MAX_VALUE);
        minLength.setDescription("<html>When the primer extends past the end of the sequence, this is the minimum overlap the primer with the sequence.<br>" +
                "Partial primerswill only be found in the middle of the sequence if the missing part of the primer would cover a region trimmed for other reasons.</html>");
    }
    
    public int getMaxMismatches() {
        // An unticked checkbox gives 0 whatever the count field holds; when it is ticked the value
        // is at least 1.
        return allowMismatches.getValue() ? maxMismatches.getValue() : 0;
    }

    public int getMinLength() {
        return minLength.getValue();
    }

    public List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerSelection.getDocuments();
    }
}
