/*
 * Offers a selection of sequence intervals over a list of documents as one query input, labelled
 * as either protein or nucleotide. The static factory refuses a selection with no intervals.
 * Otherwise the constructor builds a display label from the selection, fixes the query type from
 * the protein flag alone, and calls setProOnly when there is more than one interval. Extraction
 * later wraps the stored documents and selection with whatever strategy the caller passes.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SearchQueryUtils;

import java.util.List;
import java.util.Optional;

public class SequenceListOptionValue extends InputMethodOptionValue {

    private boolean isProtein;
    private int intervalCount;
    private List<AnnotatedPluginDocument> documents;
    private SequenceSelection selection;

    /**
     * Returns null instead of an option when the selection has no intervals, so callers must check
     * the result before adding it to a list of choices.
     */
    public static SequenceListOptionValue create(boolean isProtein, List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) {
        if(selection.getIntervals().size() == 0) {
            return null;
        }
        return new SequenceListOptionValue(isProtein, selectedDocuments, selection);
    }

    private SequenceListOptionValue(boolean isProtein, List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) {
        // The name is "use protein" or "use nucleotide" and the label comes from describe using
        // the interval count; the query type depends only on the flag, not on the documents.
        super(
                "use " + (isProtein ? "protein" : "nucleotide"), describe(isProtein, selection.getIntervals().size(), selectedDocuments, selection), "",
                true, queryType(isProtein)
        );
        intervalCount = selection.getIntervals().size();
        documents = selectedDocuments;
        this.selection = selection;
        this.isProtein = isProtein;
        // With more than one interval the option is a batch search and is flagged through
        // setProOnly; a single interval leaves the flag false.
        setProOnly(intervalCount > 1);
    }

    @Override
    public SequenceSelectionWithDocuments extract(SequenceSelectionWithDocuments.ExtractionStrategy strategy) throws DocumentOperationException {
        // A new SequenceSelectionWithDocuments is built on each call, so the same option can be
        // extracted with different strategies.
        return new SequenceSelectionWithDocuments(documents, selection, strategy);
    }

    @Override
    public boolean isManualEntry() {
        return false;
    }

    /**
     * For one interval it trims the selection and checks the first containing document: a sequence
     * list gives a generic label such as "The protein sequence", otherwise the name of the first
     * selected document of the matching sequence class. For two or more it gives a batch label,
     * e.g. count 1200 with nucleotides gives "Batch search of 1,200 nucleotide sequences".
     */
    private static String describe(boolean isProtein, int count, List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) {
        if(count == 1) {
            {
                try {
                    SequenceSelectionWithDocuments selectionDocuments = new SequenceSelectionWithDocuments(selectedDocuments, selection, SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                    if (SequenceListDocument.class.isAssignableFrom(selectionDocuments.getContainingDocument(0).getDocumentClass())) {
                        return "The " + (isProtein ? "protein" : "nucleotide") + " sequence";
                    } else {
                        Class<?> documentClass = isProtein ? AminoAcidSequenceDocument.class : NucleotideSequenceDocument.class;
                        Optional<AnnotatedPluginDocument> optional = selectedDocuments.stream()
                                .filter(doc -> documentClass.isAssignableFrom(doc.getDocumentClass())).findFirst();
                        if (optional.isPresent()) {
                            return optional.get().getName();
                        }
                    }
                } catch (DocumentOperationException ignored) {
                }
            }
            // Reached when extraction throws or no selected document has the expected sequence
            // class; selectedDocuments must then be non-empty.
            return selectedDocuments.get(0).getName();
        } else {
            return String.format("Batch search of %,d " + (isProtein ? "protein" : "nucleotide") + " sequences", count);
        }
    }

    private static DatabaseService.SequenceSearchQueryType queryType(boolean isProtein) {
        return SearchQueryUtils.queryTypeFor(isProtein, false);
    }
}
