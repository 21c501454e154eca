/*
 * Holds the primer annotation settings and builds a sequence matcher for each primer document. The
 * constructor adds a primer selection, a mismatch toggle whose maximum count is enabled only while
 * it is ticked, and a minimum match length. getMatcher reads the mismatch limit only when it first
 * builds a primer's matcher and caches the result by document. Later calls therefore reuse that
 * limit for the same options object.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.blast.SequenceMatcher;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options for the PrimerAnnotationGenerator
 *
 */
public class PrimerAnnotationOptions extends Options {
    private final DocumentSelectionOption primerSelectionOption;
    private final BooleanOption allowMismatchesOption;
    private final IntegerOption maxMismatchesOption;
    private final IntegerOption minLengthOption;


    public PrimerAnnotationOptions() {
        // The default selection is empty; the generator treats an empty selection as a request to
        // use every primer in the database.
        primerSelectionOption = addPrimerSelectionOption("primers", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, true, Collections.<AnnotatedPluginDocument>emptyList());
        primerSelectionOption.setSpanningComponent(true);
        primerSelectionOption.setAllDocumentsUsedWhenNothingSelected(true);

        beginAlignHorizontally(null, false);
        {
            allowMismatchesOption = addBooleanOption("allowMismatches", "Allow Mismatches: ", true);
            maxMismatchesOption = addIntegerOption("maxMismatches", "", 5, 1, Integer.MAX_VALUE);
            maxMismatchesOption.setDescription("The maximum number of mismatches (including indels)");
            allowMismatchesOption.setDescription("The maximum number of mismatches (including indels)");
            // The maximum-mismatch field is enabled only while mismatches are allowed.
            allowMismatchesOption.addDependent(maxMismatchesOption, true);
        }
        endAlignHorizontally();

        minLengthOption = addIntegerOption("minLength", "Minimum Match Length:", 5, 1, Integer.MAX_VALUE);
        minLengthOption.setDescription("<html>When the primer extends past the end of the sequence, this is the minimum overlap the primer with the sequence.<br>" +
                "Partial primers" +
                "will only be found in the middle of the sequence if the missing part of the primer would cover a region trimmed for other reasons.</html>");
    }

    public int getMaxMismatches() {
        // With mismatches disallowed the limit is 0, so only exact matches are found.
        return allowMismatchesOption.getValue() ? maxMismatchesOption.getValue() : 0;
    }

    public int getMinLength() {
        return minLengthOption.getValue();
    }

    
    public List<AnnotatedPluginDocument> getSelectedPrimers() {
        return primerSelectionOption.getDocuments();
    }

    /**
     * Matchers cached per primer document for the life of this options object.
     */
    private Map<AnnotatedPluginDocument, SequenceMatcher> queryCache = new HashMap<AnnotatedPluginDocument, SequenceMatcher>();
    private Map<AnnotatedPluginDocument, PluginDocument> documentCache = new HashMap<AnnotatedPluginDocument, PluginDocument>();
    /**
     * Returns the cached matcher for a primer, or builds one from its sequence and the current
     * mismatch limit. It returns null for primers shorter than four bases. Such primers are not
     * cached, so their document is loaded again on every call.
     */
    public SequenceMatcher getMatcher(AnnotatedPluginDocument primerDoc) throws DocumentOperationException {
        SequenceMatcher matcher = queryCache.get(primerDoc);
        if(matcher == null) {
            documentCache.put(primerDoc, primerDoc.getDocument());
            String primerSequence = ((SequenceDocument)primerDoc.getDocument()).getSequenceString();
            if(primerSequence.length() < 4) {
                return null;
            }
            matcher = new SequenceMatcher(primerSequence, getMaxMismatches(), true, true, false, true);
            queryCache.put(primerDoc, matcher);
        }
        return matcher;
    }
}
