/*
 * Builds one AnnotationGeneratorResult per nucleotide sequence in a selection, according to the
 * chosen trim action. The constructor extracts the sequences and, when vector trimming is on, runs
 * its preparation first. It then processes each sequence with its own progress share. The trim
 * itself is computed lazily through a Supplier, which wraps DocumentOperationException in a
 * RuntimeException; generateResult unwraps it again. buildResult takes one of two routes.
 * ImmutableSequence documents without primer annotations are rewritten as a whole residue
 * replacement. Otherwise the action decides: trimmed annotations and notes are added, residues are
 * deleted, or existing trimmed ranges are cut. The trimStart flag changes how the remove and crop
 * actions behave.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TrimAnnotationGenerator2 {

    /**
     * Filled in the order the sequences were processed, with one entry per sequence.
     */
    private final List<AnnotationGeneratorResult> results = new ArrayList<>();
    /**
     * When false, the remove action is handled like annotate, and the crop action yields an empty
     * result.
     */
    private final boolean trimStart;

    TrimAnnotationGenerator2(
            final TrimOptions options,
            ProgressListener listener,
            AnnotatedPluginDocument[] selectedDocuments,
            boolean trimStart) throws DocumentOperationException {

        this.trimStart = trimStart;
        // Progress for the extraction step itself is not reported.
        final List<SequenceDocument> documents = SequenceUtilities.getSequences(
                selectedDocuments,
                SequenceDocument.Alphabet.NUCLEOTIDE,
                ProgressListener.EMPTY);

        if(options.isVectorTrimEnabled()) {
            // Vector searching gets 90% of the progress bar and trimming gets the remaining 10%.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, 0.9, 0.1);
            compositeProgressListener.beginSubtask("Searching for vector contamination");
            options.prepareAnnotationTrimmer(selectedDocuments, documents, compositeProgressListener);
            compositeProgressListener.beginSubtask("Trimming ends");
            // Rebinding the listener makes the per-document subtasks below fill only the trimming
            // share.
            listener = compositeProgressListener;
        }

        final CompositeProgressListener progressListener = new CompositeProgressListener(listener, documents.size());

        // only when every selected document is a nucleotide sequence can the sequences be paired with the selection
        if (DocumentSelectionSignature.matches(signatures, Arrays.asList(selectedDocuments))) {
            assert documents.size() == selectedDocuments.length;
            for (int i = 0; i < documents.size(); i++) {
                // The cast holds because the sequences were extracted with the nucleotide
                // alphabet.
                processDocument(options, progressListener, (NucleotideSequenceDocument)documents.get(i), selectedDocuments[i], i);
            }
        } else {
            for (int i = 0; i < documents.size(); i++) {
                // A null selected document means no document notes are added for this sequence.
                processDocument(options, progressListener, (NucleotideSequenceDocument) documents.get(i), null, i);
            }
        }

    }

    /**
     * Matches a selection of one or more nucleotide sequence documents.
     */
    private static final DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(
                    NucleotideSequenceDocument.class,
                    1,
                    Integer.MAX_VALUE
            )
    };

    /**
     * Returns the internal list itself, not a copy.
     */
    List<AnnotationGeneratorResult> getResults() {
        return results;
    }

    private void processDocument(
            final TrimOptions options,
            final CompositeProgressListener listener,
            final NucleotideSequenceDocument document,
            final AnnotatedPluginDocument selectedDocument,
            final int index
    ) throws DocumentOperationException {

        // Moves progress on to this document's share before its trim is computed.
        listener.beginSubtask();

        addResult(
                options,
                document,
                selectedDocument,
                new Supplier<TrimResult>() {

                    public TrimResult getTrimResult() {
                        try {
                            return options.trim(document, index, listener);
                        } catch (DocumentOperationException e) {
                            // Supplier.get cannot throw checked exceptions, so the exception is
                            // wrapped here and unwrapped in generateResult.
                            throw new RuntimeException(e);
                        }
                    }
                    
                    public TrimResult get() {
                        return getTrimResult();
                    }
                });
    }

    private void addResult(TrimOptions options,
                           NucleotideSequenceDocument document,
                           AnnotatedPluginDocument selectedDocument,
                           Supplier<TrimResult> supplier) throws DocumentOperationException {

        try {
            results.add(generateResult(trimStart, options, document, selectedDocument, supplier));
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }

    public static SequenceAnnotationGenerator.AnnotationGeneratorResult generateResult(
            boolean trimStart,
            TrimOptions options,
            NucleotideSequenceDocument document,
            AnnotatedPluginDocument selectedDocument,
            Supplier<TrimResult> supplier) throws DocumentOperationException {

        try {
            return buildResult(trimStart, options, document, supplier, options.getSelectedAction(), selectedDocument);
        } catch (RuntimeException e) {
            // Restores the checked exception that the Supplier wrapped. Other runtime exceptions
            // pass through unchanged.
            if (e.getCause() instanceof DocumentOperationException) {
                throw (DocumentOperationException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    private static AnnotationGeneratorResult buildResult(
            boolean trimStart,
            TrimOptions options,
            NucleotideSequenceDocument document,
            Supplier<TrimResult> supplier,
            Options.OptionValue action,
            AnnotatedPluginDocument selectedDocument) throws DocumentOperationException {

        // Both values stay null for any action other than annotate or remove.
        TrimResult trimResult = null;
        TrimOffsets offsets = null;
        if (action == TrimOptions.annotateOption || action == TrimOptions.removeOption) {

            trimResult = supplier.get();

            offsets = trimResult.getRange();

            // A trim that covers the whole sequence is normalised to cutting everything from the
            // start. For example, length 50 with offsets (30, 25) becomes (50, 0).
            if (offsets.start + offsets.end >= document.getSequenceLength()) {
                offsets = new TrimOffsets(document.getSequenceLength(), 0);
                trimResult = new TrimResult(offsets, trimResult.getAnnotations());
            }
        }

        // For immutable sequences with no primer annotations, the new sequence replaces the old
        // one, and no annotations are edited.
        if (document instanceof ImmutableSequence
                && (trimResult == null || trimResult.getAnnotations().isEmpty())) {
            ImmutableSequence sequence = (ImmutableSequence)document;
            final ImmutableSequence trimmedSequence;
            // Crop cuts away the trim lengths already stored on the sequence.
            if (action == TrimOptions.removeExistingOption) {
                trimmedSequence = (ImmutableSequence) sequence
                        .subSequence(sequence.getLeadingTrimLength(), sequence.length() - sequence.getTrailingTrimLength());
            } else if (action == TrimOptions.annotateOption || (!trimStart && action == TrimOptions.removeOption)) {
                assert offsets != null;
                trimmedSequence = sequence.withTrimLengths(offsets.start, offsets.end);
            } else if (action == TrimOptions.removeOption) {
                assert offsets != null;
                trimmedSequence = ((ImmutableSequence) sequence
                        .subSequence(offsets.start, sequence.length() - offsets.end))
                        .withTrimLengths(0, 0);
            } else {
                // Any other action clears the stored trim lengths.
                trimmedSequence = sequence.withTrimLengths(0, 0);
            }


            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            // This compares references, so an adjustment is added only when a different sequence
            // object came back.
            if (trimmedSequence != document) {
                result.addResidueAdjustment(
                        new ResidueAdjustment(trimmedSequence)
                );
            }
            return result;
        }


        // Reached for sequences that are not immutable, or when primer annotations were found.
        if (action == TrimOptions.annotateOption || (!trimStart && action == TrimOptions.removeOption)) {
            return buildAnnotatedResult(
                    options.getSummary(), document,
                    trimResult,
                    selectedDocument
            );
        } else if (action == TrimOptions.removeOption) {
            return buildTrimResult(document, trimResult);
        } else {  // 'crop' action
            assert action == TrimOptions.removeExistingOption;
            if (trimStart) {
                return buildTrimmedResult(document);
            } else {
                // With trimStart false, the crop action changes nothing.
                return new AnnotationGeneratorResult();
            }
        }
    }

    /**
     * Crops the ranges marked by existing "trimmed" annotations by deleting those residues.
     */
    private static AnnotationGeneratorResult buildTrimmedResult(
            NucleotideSequenceDocument document
    ) {
        TrimOffsets existingTrimmedRange = existingTrimRange(document);
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        return addResidueAdjustments(document.getSequenceLength(), existingTrimmedRange, result);
    }

    /**
     * Reads the start and end trim counts back from "trimmed" annotations. An interval touching
     * position 1 sets the start count to its last index. An interval reaching the sequence length
     * sets the end count, so for length 100, 81..100 gives 20. A later annotation overwrites an
     * earlier one, and an interval covering both ends counts only as a start trim.
     */
    static TrimOffsets existingTrimRange(NucleotideSequenceDocument document) {
        int start = 0, end = 0;
        final int length = document.getSequenceLength();
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(document, "trimmed", false)) {
            final List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            // Annotations without intervals are skipped so that get(0) cannot fail.
            if(intervals.isEmpty()) {
                continue;
            }
            SequenceAnnotationInterval interval = intervals.get(0);
            if (interval.getMinimumIndex() <= 1) {
                start = interval.getMaximumIndex();
            } else if (interval.getMaximumIndex() >= length) {
                end = length - interval.getMinimumIndex() + 1;
            }
        }

        return new TrimOffsets(start, end);
    }

    private static AnnotationGeneratorResult buildTrimResult(
            NucleotideSequenceDocument document,
            TrimResult trimResult
    ) throws DocumentOperationException {

        // The primer annotations are added only when no trim is applied. Once residues are
        // deleted, they are dropped.
        TrimOffsets offsets = trimResult.getRange();

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        boolean noTrimApplied = offsets.start == 0 && offsets.end == 0;
        if (noTrimApplied) {
            for (SequenceAnnotation annotation : trimResult.getAnnotations()) {
                result.addAnnotationToAdd(annotation);
            }
        }

        // Old trim and vector annotations are scheduled for removal whether or not a trim is
        // applied.
        addDefaultAnnotations(document, result);

        if (!noTrimApplied) {
            addResidueAdjustments(document.getSequenceLength(), offsets, result);
        }
        return result;
    }

    private static AnnotationGeneratorResult addResidueAdjustments(
            int sequenceLength, TrimOffsets offsets,
            AnnotationGeneratorResult result) {
        // Offsets covering the whole sequence become one deletion of everything from the start.
        if (offsets.start + offsets.end >= sequenceLength) {
            offsets = new TrimOffsets(sequenceLength, 0);
        }
        
        if (offsets.start != 0) {
            result.addResidueAdjustment(
                    new ResidueAdjustment(0, offsets.start, "")
            );
        }
        if (offsets.end != 0) {
            // the end adjustment is applied after the start residues have been removed
            final int newLength = sequenceLength - offsets.start;
            result.addResidueAdjustment(
                    new ResidueAdjustment(newLength - offsets.end, newLength, "")
            );
        }
        return result;
    }

    /**
     * Replaces old trim and vector annotations with new trimmed annotations, labelled with the
     * method summary. When a selected document is known, parameter notes are also set on it.
     */
    private static AnnotationGeneratorResult buildAnnotatedResult(
            String method,
            NucleotideSequenceDocument document,
            TrimResult trimResult,
            AnnotatedPluginDocument selectedDocument
    ) throws DocumentOperationException {

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        addDefaultAnnotations(document, result);

        addTrimAnnotations(method, trimResult, document, result);

        if (selectedDocument != null) {
            addDocumentNotes(method, selectedDocument, result);
        }

        return result;
    }

    private static void addTrimAnnotations(String method, TrimResult trimResult, NucleotideSequenceDocument document, AnnotationGeneratorResult result) throws DocumentOperationException {
        int length = document.getSequenceLength();
        // Up to two trim annotations are created here, and the primer annotations found by the
        // trim are appended after them.
        List<SequenceAnnotation> annotations = createTrimAnnotations(method, trimResult.getRange(), length);
        annotations.addAll(trimResult.getAnnotations());

        addAnnotations(result, annotations);
    }

    private static void addAnnotations(AnnotationGeneratorResult result, List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation annotation : annotations) {
            result.addAnnotationToAdd(annotation);
        }
    }

    private static void addDocumentNotes(String method, AnnotatedPluginDocument selectedDocument, AnnotationGeneratorResult result) {
        for (DocumentNote note : TrimParameterNotes.collectNotes(selectedDocument, method)) {
            result.addDocumentNoteToSet(note);
        }
    }

    /**
     * Only schedules removals: existing "trimmed" annotations, annotations derived from the
     * sequence's stored trim lengths, and both vector annotation types.
     */
    private static AnnotationGeneratorResult addDefaultAnnotations(NucleotideSequenceDocument document, AnnotationGeneratorResult result) {
        removeAnnotationsOfType(document,  "trimmed", result);
        addAnnotationsToRemove(result, findTrimAnnotations(document));
        removeAnnotationsOfType(document,  "vector_strong", result);
        removeAnnotationsOfType(document,  "vector_suspect", result);
        return result;
    }

    /**
     * Builds annotations matching the leading and trailing trim lengths stored on an
     * ImmutableSequence character sequence. The leading range also covers the leading gaps. The
     * list is empty when the character sequence is not immutable or has no trim lengths.
     */
    private static List<SequenceAnnotation> findTrimAnnotations(SequenceDocument document) {
        SequenceCharSequence sequenceCharSequence = document.getCharSequence();
        if ((Object) sequenceCharSequence instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence) (Object) sequenceCharSequence;
            if(sequence.getLeadingTrimLength() > 0 || sequence.getTrailingTrimLength() > 0) {
                List<SequenceAnnotation> annotations = new ArrayList<>();
                if(sequence.getLeadingTrimLength() > 0) {
                    annotations.add(SequenceAnnotation.createTrimAnnotation(1, sequence.getLeadingGapsLength() + sequence.getLeadingTrimLength()));
                }
                if(sequence.getTrailingTrimLength() > 0) {
                    // The trailing range runs from just before the trailing gaps, back by the trim
                    // length, through to the full length.
                    annotations.add(SequenceAnnotation.createTrimAnnotation(sequence.getTrailingGapsStartIndex() - sequence.getTrailingTrimLength() + 1, sequence.length()));
                }
                return annotations;
            }
        }
        return Collections.emptyList();
    }

    private static void removeAnnotationsOfType(NucleotideSequenceDocument document, String trimmedType, AnnotationGeneratorResult result) {
        List<SequenceAnnotation> annotationsOfType = SequenceUtilities.getAnnotationsOfType(document, trimmedType, false);
        addAnnotationsToRemove(result, annotationsOfType);
    }

    private static void addAnnotationsToRemove(AnnotationGeneratorResult result, List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation annotation : annotations) {
            result.addAnnotationToRemove(annotation);
        }
    }

    /**
     * Creates a leading range 1..start and a trailing range length-end+1..length. For length 100
     * with offsets (10, 5), these are 1..10 and 96..100.
     */
    private static List<SequenceAnnotation> createTrimAnnotations(String method, TrimOffsets offsets, int sequenceLength) {
        return new NullIgnoringList(new SequenceAnnotation[] {
                createTrimAnnotation(method, 1, offsets.start),
                createTrimAnnotation(method, sequenceLength - offsets.end + 1, sequenceLength)
        });
    }

    private static SequenceAnnotation createTrimAnnotation(String method, int from, int to) {
        // An empty range gives null. A zero start gives 1..0, and a zero end gives
        // length+1..length.
        if (from == to + 1) {
            return null;
        }
        return createAnnotation(method, new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none));
    }

    private static SequenceAnnotation createAnnotation(String method, SequenceAnnotationInterval interval) {
        SequenceAnnotation annotation = SequenceAnnotation.createTrimAnnotation(
                interval.getMinimumIndex(),
                interval.getMaximumIndex()
        );
        // The "Method" qualifier holds the method summary passed down from the options.
        annotation.addQualifier("Method", method);
        return annotation;
    }

}
