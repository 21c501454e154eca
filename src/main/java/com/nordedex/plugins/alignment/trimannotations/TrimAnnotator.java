/*
 * Turns trim results into annotation generator results, one per input document and in input order.
 * The constructor does all the work at once. For each document it starts a progress subtask, asks
 * TrimOptions to trim, and picks one of three outputs by the chosen action: replace old trim
 * annotations with new ones and record notes, cut the trimmed residues, or cut residues already
 * marked by existing trim annotations. Annotation intervals here are 1-based and inclusive, while
 * residue adjustments are given as ranges starting at 0.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;

class TrimAnnotator {
    /**
     * Filled entirely by the constructor; getResults hands out this same list.
     */
    private final List<AnnotationGeneratorResult> generatorResults = new ArrayList<AnnotationGeneratorResult>();
    private final boolean canActuallyRemoveResidues;

    TrimAnnotator(TrimOptions trimOptions, CompositeProgressListener composite, AnnotatedPluginDocument[] documents, boolean canActuallyRemoveResidues) throws DocumentOperationException {
        this.canActuallyRemoveResidues = canActuallyRemoveResidues;
        for (AnnotatedPluginDocument document : documents) {
            incrementProgressAndAddResults(trimOptions, composite, document);
        }
    }

    List<AnnotationGeneratorResult> getResults() {
        return generatorResults;
    }

    private void incrementProgressAndAddResults(TrimOptions trimOptions, CompositeProgressListener composite,
                                                AnnotatedPluginDocument document) throws DocumentOperationException {
        composite.beginSubtask();
        addResults(trimOptions, document, trimOptions.trim(document, composite));
    }

    private void addResults(TrimOptions trimOptions, AnnotatedPluginDocument document, TrimResult trimResult)
            throws DocumentOperationException {
        generatorResults.add(getResult(trimOptions, document, trimResult, trimOptions.getTrimAction()));
    }

    private AnnotationGeneratorResult getResult(TrimOptions trimOptions, AnnotatedPluginDocument document,
                                                                        TrimResult trimResult, OptionValue action) throws DocumentOperationException {
        NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument)document.getDocument();
        // Annotating is the fallback for a remove request when residues may not be removed, so
        // such a request still marks the trimmed ends.
        if (action == TrimOptions.annotate || (!canActuallyRemoveResidues && action == TrimOptions.remove)) {
            return getTrimAnnotations(trimOptions.getDescription(), document, trimResult);
        }
        if (action == TrimOptions.remove) {
            return getExtractionResults(sequenceDocument, trimResult);
        }
        // Any other action is taken to be remove-existing, which the assert in the called method
        // checks when assertions are enabled.
        return getRemoveExistingResults(action, sequenceDocument);
    }

    private AnnotationGeneratorResult getRemoveExistingResults(OptionValue action, NucleotideSequenceDocument sequenceDocument) {
        assert action == TrimOptions.removeExisting;
        // Without permission to remove residues, this action produces a fresh result with nothing
        // added to it.
        return canActuallyRemoveResidues ? getRemoveExistingResults(sequenceDocument) : new AnnotationGeneratorResult();
    }

    private static AnnotationGeneratorResult getRemoveExistingResults(NucleotideSequenceDocument sequenceDocument) {
        Trimmage trimmage = getExistingTrimmage(sequenceDocument);
        return adjustResidues(sequenceDocument.getSequenceLength(), trimmage, new AnnotationGeneratorResult());
    }

    /**
     * Recovers trim lengths from existing trimmed annotations using only each one's first
     * interval. One starting at residue 1 gives the start trim; otherwise one ending at the last
     * residue gives the end trim. For a 100-residue sequence with intervals 1..12 and 91..100,
     * this yields 12 and 10. A later annotation at the same end overwrites an earlier one, and
     * finding none gives 0 and 0.
     */
    private static Trimmage getExistingTrimmage(NucleotideSequenceDocument sequenceDocument) {
        int left = 0;
        int right = 0;
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed")) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            if (interval.getMinimumIndex() == 1) {
                left = interval.getLength();
            }
            else if (interval.getMaximumIndex() == sequenceDocument.getSequenceLength()) {
                right = interval.getLength();
            }
        }
        return new Trimmage(left, right);
    }

    private static AnnotationGeneratorResult getExtractionResults(NucleotideSequenceDocument sequenceDocument, TrimResult trimResult) throws DocumentOperationException {
        Trimmage trimmage = trimResult.getTrimmage();
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        for(SequenceAnnotation vectorAnnotation : trimResult.getVectorAnnotations()) {
            result.addAnnotationToAdd(vectorAnnotation);
        }
        // With nothing to cut, only the old trim annotations are queued for removal, besides the
        // vector annotations already added.
        if(trimmage.trimAtStart == 0 && trimmage.trimAtEnd == 0) {
            return putAllOldTrimAnnotationsOnDeleteList(sequenceDocument, result);
        }
        return adjustResidues(sequenceDocument.getSequenceLength(), trimmage, result);
    }

    /**
     * Start removal is queued first, and the end range is computed on the length left after it.
     * For length 100, start 10 and end 5, the first adjustment covers 0 to 10, newEnd is 90, and
     * the second covers 85 to 90. A side with zero trim adds no adjustment.
     */
    private static AnnotationGeneratorResult adjustResidues(int length, Trimmage trimmage, AnnotationGeneratorResult result) {
        if(trimmage.trimAtStart != 0) {
            result.addResidueAdjustment(new ResidueAdjustment(0, trimmage.trimAtStart, ""));
        }
        if(trimmage.trimAtEnd != 0) {
            int newEnd = length - trimmage.trimAtStart;
            result.addResidueAdjustment(new ResidueAdjustment(newEnd - trimmage.trimAtEnd, newEnd, ""));
        }
        return result;
    }

    private static AnnotationGeneratorResult getTrimAnnotations(String description, AnnotatedPluginDocument document,
                                                                                TrimResult trimResult) throws DocumentOperationException {
        NucleotideSequenceDocument sequenceDocument = (NucleotideSequenceDocument)document.getDocument();
        // Old trim annotations go on the remove list first, so the new ones added next take their
        // place; the notes are added last.
        AnnotationGeneratorResult generatorResult = putAllOldTrimAnnotationsOnDeleteList(sequenceDocument, new AnnotationGeneratorResult());
        addAllNewTrimAnnotationsToAddList(description, trimResult, sequenceDocument, generatorResult);
        addAllTrimNotesToNoteList(description, document, generatorResult);
        return generatorResult;
    }

    private static void addAllNewTrimAnnotationsToAddList(String description, TrimResult trimResult,
                                                    NucleotideSequenceDocument sequenceDocument, AnnotationGeneratorResult generatorResult)
            throws DocumentOperationException {
        int length = sequenceDocument.getSequenceLength();
        // Vector annotations from the trim result are added alongside the new trim annotations.
        List<SequenceAnnotation> annotationsToAdd = getAnnotations(description, trimResult.getTrimmage(), length);
        annotationsToAdd.addAll(trimResult.getVectorAnnotations());
        addAnnotationsToAddList(generatorResult, annotationsToAdd);
    }

    private static void addAnnotationsToAddList(AnnotationGeneratorResult generatorResult, List<SequenceAnnotation> annotationsToAdd) {
        for (SequenceAnnotation annotationToAdd : annotationsToAdd) {
            generatorResult.addAnnotationToAdd(annotationToAdd);
        }
    }

    private static void addAllTrimNotesToNoteList(String description, AnnotatedPluginDocument document,
                                          AnnotationGeneratorResult generatorResult) {
        List<DocumentNote> resultNotes = TrimNoteGetter.getTrimNotes(document, description);
        for(DocumentNote note : resultNotes) {
            generatorResult.addDocumentNoteToSet(note);
        }
    }

    private static AnnotationGeneratorResult putAllOldTrimAnnotationsOnDeleteList(NucleotideSequenceDocument sequenceDocument,
                                                                                  AnnotationGeneratorResult generatorResult) {
        addAnnotationsToDeleteList(generatorResult, SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed"));
        return generatorResult;
    }

    private static void addAnnotationsToDeleteList(AnnotationGeneratorResult generatorResult,
                                                   List<SequenceAnnotation> annotationsToDelete) {
        for (SequenceAnnotation annotation : annotationsToDelete) {
            generatorResult.addAnnotationToRemove(annotation);
        }
    }
    
    /**
     * Builds at most two annotations: the start trim 1..trimAtStart and the end trim (length -
     * trimAtEnd + 1)..length. For length 100 and end trim 5, that is 96..100. For a side with zero
     * trim, getAnnotation returns null, and that null is passed to NullIgnoringList.
     */
    private static List<SequenceAnnotation> getAnnotations(String description, Trimmage trimmage, int length) {
        return new NullIgnoringList<SequenceAnnotation>(
                getAnnotation(description, 1, trimmage.trimAtStart),
                getAnnotation(description, length - trimmage.trimAtEnd + 1, length)
        );
    }

    private static SequenceAnnotation getAnnotation(String description, int start, int end) {
        // start == end + 1 marks an empty range: a zero start trim gives 1..0, and a zero end trim
        // gives (length + 1)..length.
        if(start == end + 1) {
            return null;
        }
        return createTrimAnnotation(description, new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none));
    }
    
    private static SequenceAnnotation createTrimAnnotation(String description, SequenceAnnotationInterval interval) {
        // The type trimmed is what getExistingTrimmage and putAllOldTrimAnnotationsOnDeleteList
        // look up, so these must stay the same; the description is kept in the Method qualifier.
        SequenceAnnotation anno = new SequenceAnnotation("Trimmed", "trimmed", new SequenceAnnotationInterval[] {interval} );
        anno.addQualifier("Method", description);
        return anno;
    }
}
