/*
 * Turns the annotations of selected sequences or alignments into new sequence documents.
 * getOptions gathers every annotation in the selection so the options object can offer them as
 * choices. performOperation then walks each document, and each member sequence of an alignment,
 * passing it to extractAnnotations, which tests each annotation against the options. Depending on
 * two option flags, each sequence yields one concatenated document, one document per matching
 * annotation, or documents holding the regions outside the matches. An empty overall result is
 * raised as an error instead of being returned.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature.DocumentSelectionSignatureAtom;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ExtractAnnotationsOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Annotations...", "Extracts named or typed annotations from sequences and alignments")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.32)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Three signatures are accepted: one or more sequences, one or more alignments, or a mix
        // with at least one of each. Every accepted selection therefore holds only these two
        // types, which the casts in getOptions and performOperation rely on.
        return new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),
                    new DocumentSelectionSignature(
                    		new DocumentSelectionSignatureAtom[] {
                    			new DocumentSelectionSignatureAtom(SequenceDocument.class, 1, Integer.MAX_VALUE),
                    			new DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)
                    		}
                    )
                };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Annotations from all selected documents, including every sequence inside an alignment,
        // are pooled into one list, and equal annotations from different documents are all kept.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (AnnotatedPluginDocument apd : annotatedDocuments) {
            PluginDocument document = apd.getDocument();
            if(document instanceof SequenceDocument) {
                annotations.addAll(((SequenceDocument)document).getSequenceAnnotations());
            } else {
                // Anything that is not a SequenceDocument is cast to an alignment, since the
                // selection signatures allow no other type.
                for(SequenceDocument seq : ((SequenceAlignmentDocument)document).getSequences()) {
                    annotations.addAll(seq.getSequenceAnnotations());
                }
            }
        }
        return new ExtractAnnotationsOptions(annotations);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ExtractAnnotationsOptions annotationOptions = (ExtractAnnotationsOptions) options;
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();


        // There is one progress subtask per selected document, so the sequences of an alignment
        // share their document's subtask.
        CompositeProgressListener foreman = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for(AnnotatedPluginDocument apd : annotatedDocuments) {
            // Cancelling before the next document starts abandons every result gathered so far and
            // returns null.
            if(foreman.isCanceled()) {
                return null;
            }
            foreman.beginSubtask("Searching " + apd.getName());
            PluginDocument annotatedDocument = apd.getDocument();
            if(annotatedDocument instanceof SequenceDocument) {
                results.addAll(extractAnnotations((SequenceDocument) annotatedDocument, annotationOptions, foreman));
            }
            else {
                for (SequenceDocument seq : ((SequenceAlignmentDocument)annotatedDocument).getSequences()) {
                    results.addAll(extractAnnotations(seq, annotationOptions, foreman));
                }
            }
        }
        // A selection with no matches anywhere becomes an exception, so the user sees a message
        // instead of an empty result.
        if(results.isEmpty()) {
            throw new DocumentOperationException("No annotations were found matching your criteria\n\nIf you have multiple criteria selected you may want to select \"Match any of the following\"");
        }
        return results;
    }

    private List<AnnotatedPluginDocument> extractAnnotations(SequenceDocument sequence, ExtractAnnotationsOptions options, ProgressListener progress) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        int numAnnotations = annotations.size();
        // A sequence without annotations contributes nothing and creates no progress subtasks.
        if(numAnnotations == 0) {
            return Collections.emptyList();
        }

        // Splits this sequence's share of the progress into one subtask per annotation.
        CompositeProgressListener annotationProgress = new CompositeProgressListener(progress, numAnnotations);
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        boolean extractNotAnnotated = options.isExtractNotAnnotated();
        // In concatenate mode the intervals of every matching annotation are pooled, so the
        // sequence yields at most one output document.
        if(options.isConcatenate()) {
            StringBuilder name = new StringBuilder(sequence.getName());
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotation annotation : annotations) {
                // Cancelling drops everything gathered for this sequence, including intervals
                // already collected.
                if(annotationProgress.isCanceled()) {
                    return Collections.emptyList();
                }
                annotationProgress.beginSubtask();
                if(options.matches(annotation)) {
                    intervals.addAll(annotation.getIntervals());
                    // The output name is the sequence name followed by each matching annotation's
                    // name; for example, sequence S with matches gene1 and CDS2 gives "S gene1
                    // CDS2".
                    name.append(" ").append(annotation.getName());
                }
            }
            // A sequence with no matching annotation simply yields no document here, because the
            // check for an overall empty result happens in performOperation.
            if(intervals.size() > 0) {
                if(extractNotAnnotated) {
                    // Subtracts the matched intervals from the interval spanning 1 to the sequence
                    // length, the whole sequence. For example, length 100 with matches 10-20 and
                    // 50-60 leaves 1-9, 21-49 and 61-100, and all of these go into one extracted
                    // document.
                    List<SequenceAnnotationInterval> notAnnotated = SequenceAnnotationIntervalUtilities.mergeSubtract(Collections.singletonList(new SequenceAnnotationInterval(1, sequence.getSequenceLength())), intervals);
                    if(notAnnotated.isEmpty()) {
                        // The exception aborts the whole operation, not just this sequence, so
                        // results from other documents are discarded too.
                        throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                    }
                    // A null name is passed here, unlike in the forward case, so the concatenated
                    // name built above is not used for the inverse.
                    SequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, false, notAnnotated, true, true);
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(extracted));
                }
                else {
                    SequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(sequence, name.toString(), null, 0, false, intervals, true, true);
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(extracted));
                }
            }
        }
        else {
            // In per-annotation mode, matches are either extracted one by one at once or, for the
            // inverse, only collected here and handled after the loop.
            List<SequenceAnnotationInterval> notAnnotated = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotation annotation : annotations) {
                if(annotationProgress.isCanceled()) {
                    return Collections.emptyList();
                }
                annotationProgress.beginSubtask();
                if(options.matches(annotation)) {
                    if(extractNotAnnotated) {
                        notAnnotated.addAll(annotation.getIntervals());
                    }
                    else {
                        // For sequence S and annotation gene1 this gives "S gene1".
                        String name = sequence.getName() + " " + annotation.getName();
                        // Each matching annotation becomes its own document holding all of its
                        // intervals, so an annotation with several intervals still yields one
                        // document.
                        SequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(sequence, name, null, 0, false, annotation.getIntervals(), true, true);
                        results.add(DocumentUtilities.createAnnotatedPluginDocument(extracted));
                    }
                }
            }
            // Inverse extraction runs only if something matched, so with no matches this sequence
            // yields nothing instead of a full copy.
            if(extractNotAnnotated && !notAnnotated.isEmpty()) {
                List<SequenceAnnotationInterval> inverse = SequenceAnnotationIntervalUtilities.mergeSubtract(Collections.singletonList(new SequenceAnnotationInterval(1, sequence.getSequenceLength())), notAnnotated);
                if(inverse.isEmpty()) {
                    // As in concatenate mode, this aborts the whole operation and discards results
                    // from every other document.
                    throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                }
                // Unlike concatenate mode, each uncovered stretch becomes its own document, so in
                // the example 1-9, 21-49 and 61-100 give three documents.
                for (SequenceAnnotationInterval interval : inverse) {
                    SequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(sequence, null, null, 0, false, Collections.singletonList(interval), true, true);
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(extracted));
                }
            }
        }

        // In per-annotation mode the documents follow annotation order, and inverse documents
        // follow the order of the list that mergeSubtract returns.
        return results;
    }
}
