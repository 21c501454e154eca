/*
 * Turns trim options into one annotation-generator result per nucleotide sequence. For each
 * sequence the constructor puts the trim itself behind a Gettable, so only the actions that need a
 * trim run it. getResult then picks one of three outcomes by the trim action: new trim annotations
 * plus notes, residue adjustments that cut the ends, or removal of ends marked by earlier trim
 * annotations. Old "trimmed", "vector_strong" and "vector_suspect" annotations are scheduled for
 * deletion when annotating and when a removal finds nothing to cut. Results accumulate during
 * construction and are read through getResults.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Gettable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TrimAnnotator {
    /**
     * Filled entirely during construction, one entry per processed sequence in input order.
     */
    private final List<AnnotationGeneratorResult> generatorResults;
    private final boolean canActuallyRemoveResidues;

    TrimAnnotator(TrimOptions trimOptions, CompositeProgressListener composite, AnnotatedPluginDocument[] documents, boolean canActuallyRemoveResidues) throws DocumentOperationException {
        generatorResults = new ArrayList<AnnotationGeneratorResult>();
        this.canActuallyRemoveResidues = canActuallyRemoveResidues;
        // When the selection consists of nucleotide sequence documents, each is processed with its
        // annotated wrapper so notes can be set on it. Otherwise nucleotide sequences are pulled
        // out of the selection and processed without a wrapper, which skips note creation.
        if(DocumentSelectionSignature.matches(nucleotideSequenceDocumentSignature, Arrays.asList(documents))) {
            for(final AnnotatedPluginDocument document : documents) {
                incrementProgressAndAddResults(trimOptions, composite, (NucleotideSequenceDocument)document.getDocument(), document);
            }
        }
        else {
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            // Splits the progress into one subtask per extracted sequence, since their count can
            // differ from the number of documents.
            composite = new CompositeProgressListener(composite, sequences.size());
            for(SequenceDocument sequence : sequences) {
                incrementProgressAndAddResults(trimOptions, composite, (NucleotideSequenceDocument)sequence, null);
            }
        }
    }

    /**
     * Signature used to test whether the selection is one or more NucleotideSequenceDocument
     * instances.
     */
    private static final DocumentSelectionSignature[] nucleotideSequenceDocumentSignature = {
            new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
    };
    List<AnnotationGeneratorResult> getResults() {
        return generatorResults;
    }

    private void incrementProgressAndAddResults(final TrimOptions trimOptions, final CompositeProgressListener composite,
                                                final NucleotideSequenceDocument document, AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        // Starts this sequence's progress subtask before the trim, which reports into the same
        // composite listener.
        composite.beginSubtask();
        // The trim runs only when get() is called. The checked DocumentOperationException is
        // wrapped because get() cannot throw it, and getResult unwraps it again.
        Gettable<TrimResult> trimResultGetter = new Gettable<TrimResult>() {
            public TrimResult get() {
                try {
                    return trimOptions.trim(document, composite);
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        addResults(trimOptions, document, annotatedPluginDocument, trimResultGetter);
    }

    private void addResults(TrimOptions trimOptions, NucleotideSequenceDocument document, AnnotatedPluginDocument annotatedPluginDocument, Gettable<TrimResult> trimResult) throws DocumentOperationException {
        AnnotationGeneratorResult result = getResult(trimOptions, document, annotatedPluginDocument, trimResult, trimOptions.getTrimAction());
        generatorResults.add(result);
    }

    private AnnotationGeneratorResult getResult(TrimOptions trimOptions, NucleotideSequenceDocument sequenceDocument, AnnotatedPluginDocument annotatedPluginDocument, Gettable<TrimResult> trimResult, Options.OptionValue action) throws DocumentOperationException {
        try {
            return getResult(trimOptions, sequenceDocument, trimResult, action, annotatedPluginDocument);
        }
        catch(RuntimeException e) {
            // The return only satisfies the compiler; throwAppropriateException always throws.
            return throwAppropriateException(e);
        }
    }

    /**
     * Rethrows the DocumentOperationException when it is the cause, so callers see the checked
     * exception from the trim; any other runtime exception propagates unchanged. Never returns
     * normally.
     */
    private static AnnotationGeneratorResult throwAppropriateException(RuntimeException e) throws DocumentOperationException {
        if(e.getCause() instanceof DocumentOperationException) {
            throw (DocumentOperationException) e.getCause();
        }
        throw e;
    }

    private AnnotationGeneratorResult getResult(TrimOptions trimOptions, NucleotideSequenceDocument document, Gettable<TrimResult> trimResult, Options.OptionValue action, AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        // Annotate, and remove when residues cannot be changed, both yield annotations; remove
        // otherwise cuts residues; any other action is treated as removing existing trims. Only
        // the first two branches call trimResult.get(), so removing existing trims never runs a
        // trim.
        if (action == TrimOptions.annotate || (!canActuallyRemoveResidues && action == TrimOptions.remove)) {
            return getTrimAnnotations(trimOptions.getDescription(), document, trimResult.get(), annotatedPluginDocument);
        }
        if (action == TrimOptions.remove) {
            return getExtractionResults(document, trimResult.get());
        }
        return getRemoveExistingResults(action, document);
    }

    private AnnotationGeneratorResult getRemoveExistingResults(Options.OptionValue action, NucleotideSequenceDocument sequenceDocument) {
        assert action == TrimOptions.removeExisting;
        // Without residue editing, this action yields an empty result that changes nothing.
        return canActuallyRemoveResidues ? getRemoveExistingResults(sequenceDocument) : new AnnotationGeneratorResult();
    }

    private static AnnotationGeneratorResult getRemoveExistingResults(NucleotideSequenceDocument sequenceDocument) {
        // Reuses the lengths recorded by earlier trim annotations, so no trim is computed.
        Trimmage trimmage = getExistingTrimmage(sequenceDocument);
        return adjustResidues(sequenceDocument.getSequenceLength(), trimmage, new AnnotationGeneratorResult());
    }

    private static Trimmage getExistingTrimmage(NucleotideSequenceDocument sequenceDocument) {
        int left = 0;
        int right = 0;
        // Only the first interval of each annotation is read. An interval starting at residue 1
        // counts as the start trim, and otherwise one reaching the last residue counts as the end
        // trim, so a trim covering the whole sequence counts only as the start. If several match
        // the same end, the last one read wins; an end with no match stays 0.
        for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed")) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            if(interval.getMinimumIndex() == 1) {
                left = interval.getLength();
            }
            else if(interval.getMaximumIndex() == sequenceDocument.getSequenceLength()) {
                right = interval.getLength();
            }
        }
        return new Trimmage(left, right);
    }

    private static AnnotationGeneratorResult getExtractionResults(NucleotideSequenceDocument sequenceDocument, TrimResult trimResult) throws DocumentOperationException {
        Trimmage trimmage = trimResult.getTrimmage();
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        // Vector annotations from the trim are added whether or not any residues are cut.
        for(SequenceAnnotation vectorAnnotation : trimResult.getVectorAnnotations()) {
            result.addAnnotationToAdd(vectorAnnotation);
        }
        // With nothing to cut, the result deletes the earlier trimmed and vector annotations
        // instead.
        if(trimmage.trimAtStart == 0 && trimmage.trimAtEnd == 0) {
            return putAllOldTrimAnnotationsOnDeleteList(sequenceDocument, result);
        }
        return adjustResidues(sequenceDocument.getSequenceLength(), trimmage, result);
    }

    private static AnnotationGeneratorResult adjustResidues(int length, Trimmage trimmage, AnnotationGeneratorResult result) {
        // A zero-length trim adds no adjustment, so either end may be adjusted alone.
        if(trimmage.trimAtStart != 0) {
            result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, trimmage.trimAtStart, ""));
        }
        if(trimmage.trimAtEnd != 0) {
            // End positions are measured on the length left after the start trim, which assumes
            // the start adjustment is applied first: length 100 with trims 10 and 5 gives
            // adjustments 0–10 and 85–90.
            int newEnd = length - trimmage.trimAtStart;
            result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(newEnd - trimmage.trimAtEnd, newEnd, ""));
        }
        return result;
    }

    private static AnnotationGeneratorResult getTrimAnnotations(String description, NucleotideSequenceDocument sequenceDocument, TrimResult trimResult, AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        // Old trim and vector annotations are deleted before the new ones are added, so a rerun
        // replaces them rather than stacking them.
        AnnotationGeneratorResult generatorResult = putAllOldTrimAnnotationsOnDeleteList(sequenceDocument, new AnnotationGeneratorResult());
        addAllNewTrimAnnotationsToAddList(description, trimResult, sequenceDocument, generatorResult);
        // Null when the sequence was extracted from a non-sequence document, in which case no
        // notes are set.
        if(annotatedPluginDocument != null) {
            addAllTrimNotesToNoteList(description, annotatedPluginDocument, generatorResult);
        }
        return generatorResult;
    }

    private static void addAllNewTrimAnnotationsToAddList(String description, TrimResult trimResult, NucleotideSequenceDocument sequenceDocument, AnnotationGeneratorResult generatorResult) throws DocumentOperationException {
        int length = sequenceDocument.getSequenceLength();
        // getAnnotation gives null for an end with no trim; the trim's vector annotations follow
        // the trim annotations.
        List<SequenceAnnotation> annotationsToAdd = getAnnotations(description, trimResult.getTrimmage(), length);
        annotationsToAdd.addAll(trimResult.getVectorAnnotations());
        addAnnotationsToAddList(generatorResult, annotationsToAdd);
    }

    private static void addAnnotationsToAddList(AnnotationGeneratorResult generatorResult, List<SequenceAnnotation> annotationsToAdd) {
        for(SequenceAnnotation annotationToAdd : annotationsToAdd) {
            generatorResult.addAnnotationToAdd(annotationToAdd);
        }
    }

    private static void addAllTrimNotesToNoteList(String description, AnnotatedPluginDocument document, AnnotationGeneratorResult generatorResult) {
        // Notes come from TrimNoteGetter using the same description as the annotation qualifier.
        List<DocumentNote> resultNotes = TrimNoteGetter.getTrimNotes(document, description);
        for(DocumentNote note : resultNotes) {
            generatorResult.addDocumentNoteToSet(note);
        }
    }

    private static AnnotationGeneratorResult putAllOldTrimAnnotationsOnDeleteList(NucleotideSequenceDocument sequenceDocument, AnnotationGeneratorResult generatorResult) {
        addAnnotationsToDeleteList(sequenceDocument, "trimmed", generatorResult);
        addAnnotationsToDeleteList(sequenceDocument, "vector_strong", generatorResult);
        addAnnotationsToDeleteList(sequenceDocument, "vector_suspect", generatorResult);
        return generatorResult;
    }

    private static void addAnnotationsToDeleteList(NucleotideSequenceDocument sequenceDocument, String type, AnnotationGeneratorResult generatorResult) {
        addAnnotationsToDeleteList(generatorResult, SequenceUtilities.getAnnotationsOfType(sequenceDocument, type));
    }

    private static void addAnnotationsToDeleteList(AnnotationGeneratorResult generatorResult, List<SequenceAnnotation> annotationsToDelete) {
        for(SequenceAnnotation annotation : annotationsToDelete) {
            generatorResult.addAnnotationToRemove(annotation);
        }
    }

    private static List<SequenceAnnotation> getAnnotations(String description, Trimmage trimmage, int length) {
        // The start annotation covers residues 1..trimAtStart and the end one covers the last
        // trimAtEnd residues, 1-based and inclusive: length 100 with trims 10 and 5 gives 1–10 and
        // 96–100.
        return new NullIgnoringList<SequenceAnnotation>(
                getAnnotation(description, 1, trimmage.trimAtStart),
                getAnnotation(description, length - trimmage.trimAtEnd + 1, length)
        );
    }

    private static SequenceAnnotation getAnnotation(String description, int start, int end) {
        // An empty range shows up as start one past end: trimAtStart 0 gives 1..0, and trimAtEnd 0
        // gives length+1..length. No annotation is made for it.
        if(start == end+1) {
            return null;
        }
        return createTrimAnnotation(description, new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none));
    }

    private static SequenceAnnotation createTrimAnnotation(String description, SequenceAnnotationInterval interval) {
        SequenceAnnotation anno = new SequenceAnnotation("Trimmed", "trimmed", new SequenceAnnotationInterval[]{interval});
        // The "Method" qualifier records the description of the options that produced the trim.
        anno.addQualifier("Method", description);
        return anno;
    }
}
