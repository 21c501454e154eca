/*
 * Search input over a selection already made in a sequence list or set of documents, with one
 * query per selected interval. The factory returns null for a selection with no intervals, so
 * callers must handle a missing option. The constructor builds a label from the interval count,
 * stores the documents and selection as given, and marks batches of more than one interval as
 * pro-only. extractSelection wraps the stored documents and selection with the caller's strategy.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.util.List;

public class SequenceListOptionValue extends InputMethodOptionValue {

    private boolean isProtein;
    private int intervalCount;
    private List<AnnotatedPluginDocument> documents;
    private SequenceSelection selection;


    public static SequenceListOptionValue create(boolean isProtein, List<AnnotatedPluginDocument> originalDocuments, SequenceSelection selection){
        // Empty selection: no option is created, and null is returned.
        if(selection.getIntervals().size() == 0){
            return null;
        }else {
            return new SequenceListOptionValue(isProtein, originalDocuments, selection);
        }
    }
    private SequenceListOptionValue(boolean isProtein, List<AnnotatedPluginDocument> originalDocuments, SequenceSelection selection) {
        // The query type comes from the isProtein flag alone, not from the documents.
        super("use " + (isProtein ? "protein" : "nucleotide"), buildLabel(isProtein, selection.getIntervals().size(), originalDocuments, selection), "", true, queryTypeFor(isProtein));
        this.intervalCount = selection.getIntervals().size();
        this.documents = originalDocuments;
        this.selection = selection;
        this.isProtein = isProtein;
        setProOnly(intervalCount > 1);
    }

    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        return new SequenceSelectionWithDocuments(documents, selection, extractionStrategy);
    }

    @Override
    public boolean usesDocumentSelection() {
        return false;
    }

    private static String buildLabel(boolean isProtein, int intervalCount, List<AnnotatedPluginDocument> originalDocuments, SequenceSelection selection) {

        // A single interval is labelled by its containing document: a SequenceListDocument gives
        // "The protein sequence" or "The nucleotide sequence".
        if(intervalCount == 1){
            try {
                SequenceSelectionWithDocuments selectionDocument = new SequenceSelectionWithDocuments(originalDocuments, selection, SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                if(SequenceListDocument.class.isAssignableFrom(selectionDocument.getContainingDocument(0).getDocumentClass())){
                    return "The " + (isProtein ? "protein" : "nucleotide" ) + " sequence";
                }
            } catch (DocumentOperationException e) {
                // NOP
            }
            // Reached when the container is not a sequence list or the lookup threw; the exception
            // is swallowed and the first original document's name is used.
            return originalDocuments.get(0).getName();
        } else {
            // For example, 2500 protein intervals give "Batch search of 2,500 protein sequences".
            return String.format("Batch search of %,d " + (isProtein ? "protein" : "nucleotide" ) + " sequences", intervalCount);
        }
    }

    private static DatabaseService.SequenceSearchQueryType queryTypeFor(boolean isProtein) {
        return SequenceSearchUtilities.queryTypeFor(isProtein, false);
    }
}
