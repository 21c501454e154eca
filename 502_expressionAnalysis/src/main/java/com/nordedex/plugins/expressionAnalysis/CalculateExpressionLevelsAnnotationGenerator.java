/*
 * Computes expression levels for each annotation of a chosen type on the reference sequence of
 * nucleotide alignments, and returns one result per input alignment. generateOnAlignments splits
 * the selection into samples with groupBySample, then calculateForGroup handles each sample in two
 * passes. The first pass uses createCalculator to build an ExpressionTrackBuilder per alignment,
 * feeding every read or mate pair through two chained MultiThreadedProcessingSystem stages. The
 * second pass combines all builders of the sample into one ExpressionStatistics and turns each
 * builder into a track. When there are several samples, their results are written back in input
 * order.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CalculateExpressionLevelsAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Used as the menu label (with a trailing "..."), in calculateForGroup's error message and in
     * the options help text.
     */
    public static final String actionName = "Calculate Expression Levels";
    private static final String description = "Calculates expression levels (RPKM, FPKM, TPM) for each annotation on the reference sequence";
    /**
     * Prefix of every track name built in calculateForGroup; the help text also tells users to
     * pick this track by name.
     */
    public static final String expressionTrackName = "Expression";

    public GeneiousActionOptions getActionOptions() {
        // Places the entry under the Annotate and Predict menu at sort position 0.2601 and flags
        // it with setProOnly(true).
        return new GeneiousActionOptions(actionName + "...", description).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2601).setProOnly(true);
    }

    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide alignments, with no practical upper bound.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // The contig warning is shown only when exactly one document is selected;
        // getGeneralOptions always shows it.
        return new CalculateExpressionLevelsOptions(documents.length == 1);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new CalculateExpressionLevelsOptions(true);
    }

    public List<AnnotationGeneratorResult> generate(final AnnotatedPluginDocument[] annotatedDocument, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        long start = com.nordedex.geneious.common.b.b.a();
        // Returns only the results of the first entry in generateOnAlignments' list, which
        // corresponds to the first input alignment because that list keeps input order.
        List<AnnotationGeneratorResult> result = generateOnAlignments(annotatedDocument, progressListener, _options).get(0).getResults();
        com.nordedex.geneious.common.b.b.a(start, 0, "annotate");
        return result;
    }

    static List<List<AnnotatedPluginDocument>> groupBySample(List<AnnotatedPluginDocument> alignments) throws DocumentOperationException {
        // Group alignments by their Sample field. Without a sample on every alignment, alignments that all share
        // one reference sequence are treated as separate samples, otherwise all of them form a single sample.
        final Map<String, List<AnnotatedPluginDocument>> bySample = new LinkedHashMap<String, List<AnnotatedPluginDocument>>();
        // Becomes false as soon as one alignment has no Sample value, and bySample is then
        // ignored. For example, with A and C in sample "s1" and B without a sample, A, B and C
        // become three single-alignment samples if they share a reference, and otherwise one
        // group.
        boolean allHaveSample = true;
        for (AnnotatedPluginDocument document : alignments) {
            Object sampleName = document.getFieldValue(DocumentField.SAMPLE_NAME_FIELD);
            if(sampleName != null) {
                // LinkedHashMap keeps samples in the order their names first appear, and
                // alignments keep input order inside each sample.
                bySample.computeIfAbsent(sampleName.toString(), k -> new ArrayList<>()).add(document);
            }
            else {
                allHaveSample = false;
            }
        }

        List<List<AnnotatedPluginDocument>> samples;
        if(allHaveSample) {
            samples = new ArrayList<List<AnnotatedPluginDocument>>(bySample.values());
        }
        else if(allShareReferenceSequence(alignments)) {
            // all have the same reference sequence, so treat each alignment as its own sample
            samples = new ArrayList<List<AnnotatedPluginDocument>>();
            for (AnnotatedPluginDocument document : alignments) {
                samples.add(Collections.singletonList(document));
            }
        }
        else {
            // The whole input becomes one group; calculateForGroup will still reject it if two of
            // its alignments share a reference sequence.
            samples = Collections.singletonList(alignments);
        }
        return samples;
    }

    /**
     * Returns true only when every alignment's contig reference resolves to a ReferencedSequence
     * equal to the first one's. A null ReferencedSequence on any alignment gives false. An empty
     * list gives true. An alignment with no contig reference index throws instead of returning.
     */
    private static boolean allShareReferenceSequence(List<AnnotatedPluginDocument> alignments) throws DocumentOperationException {
        SequenceAlignmentDocument.ReferencedSequence previousReference = null;
        for (int i = 0; i < alignments.size(); i++) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignments.get(i).getDocument();
            int contigRefIndex = alignment.getContigReferenceSequenceIndex();
            if(contigRefIndex == -1) {
                throw new DocumentOperationException("Calculate expression levels requires contigs with a reference sequence");
            }
            SequenceAlignmentDocument.ReferencedSequence currentReference = alignment.getReferencedSequence(contigRefIndex);
            if(currentReference == null) {
                return false;
            }
            if(i == 0) {
                previousReference = currentReference;
            }
            else if(!currentReference.equals(previousReference)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(
            final AnnotatedPluginDocument[] annotatedDocument,
            ProgressListener progressListener,
            Options _options
    ) throws DocumentOperationException {
        List<List<AnnotatedPluginDocument>> samples = groupBySample(Arrays.asList(annotatedDocument));

        // A single group's results already follow input order, so they are returned unchanged.
        if(samples.size() == 1) {
            return calculateForGroup(samples.get(0), progressListener, _options);
        }

        // else multiple samples were passed in. Calculate each group separately
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, samples.size());
        // Need to return the results in the same order they were passed in, so need a map here
        Map<AnnotatedPluginDocument, Integer> toOriginalIndex = new HashMap<AnnotatedPluginDocument, Integer>();
        // Maps each input document to its slot. For example, with input [A, B, C] and samples {A,
        // C} and {B}, the first group fills slots 0 and 2 and the second fills slot 1.
        for (int i = 0; i < annotatedDocument.length; i++) {
            toOriginalIndex.put(annotatedDocument[i], i);
        }

        @SuppressWarnings("ConstantConditions")
        AnnotationGeneratorResultOnAlignment[] finalOutput = new AnnotationGeneratorResultOnAlignment[annotatedDocument.length];
        for (int i = 0; i < samples.size(); i++) {
            List<AnnotatedPluginDocument> sample = samples.get(i);

            // Each sample gets an equal share of the overall progress.
            compositeProgress.beginSubtask(String.format("Sample %,d of %,d", i+1, samples.size()));
            List<AnnotationGeneratorResultOnAlignment> sampleResults = calculateForGroup(sample, compositeProgress, _options);

            // Checked after each sample, so a cancel raised inside one group stops the work before
            // the next group starts.
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            for (int j = 0; j < sample.size(); j++) {
                // Relies on calculateForGroup returning exactly one result per group member, in
                // the group's order.
                finalOutput[toOriginalIndex.get(sample.get(j))] = sampleResults.get(j);
            }
        }

        return Arrays.asList(finalOutput);
    }

    /**
     * Casts _options to CalculateExpressionLevelsOptions. The first phase builds one calculator
     * per alignment and checks the group's references. The second phase builds statistics shared
     * by the whole group and then one track per alignment. It returns one result per alignment, in
     * the group's order.
     */
    private List<AnnotationGeneratorResultOnAlignment> calculateForGroup(List<AnnotatedPluginDocument> sample, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        AnnotatedPluginDocument[] annotatedDocument = sample.toArray(new AnnotatedPluginDocument[sample.size()]);
        CalculateExpressionLevelsOptions options = (CalculateExpressionLevelsOptions) _options;
        // The weights 9 and 1 give the building phase 90% of this group's progress and the track
        // phase 10%.
        CompositeProgressListener mainListener = new CompositeProgressListener(progressListener, 9, 1);

        mainListener.beginSubtask();
        // Each alignment gets an equal share of the building phase.
        CompositeProgressListener buildListener = new CompositeProgressListener(mainListener, annotatedDocument.length);
        final List<ExpressionTrackBuilder> calculators = new ArrayList<ExpressionTrackBuilder>();
        String trackName = null;
        Map<SequenceAlignmentDocument.ReferencedSequence, AnnotatedPluginDocument> refLookup = new HashMap<SequenceAlignmentDocument.ReferencedSequence, AnnotatedPluginDocument>();
        boolean foundAnyResults = false;
        for (int i = 0; i < annotatedDocument.length; i++) {
            buildListener.beginSubtask(annotatedDocument.length > 1 ? String.format("Contig %,d of %,d", i+1, annotatedDocument.length) : "");
            if (buildListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            AnnotatedPluginDocument referenceSequenceDocument = annotatedDocument[i];
            SequenceAlignmentDocument sam = (SequenceAlignmentDocument) referenceSequenceDocument.getDocument();

            // the track name is based on the first alignment
            if(i == 0) {
                // Computed once from the first alignment and reused for every track in the group,
                // so all tracks share one name.
                trackName = expressionTrackName + SequenceTrack.getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(referenceSequenceDocument, sam);
            }

            // A calculator is added even when it found no annotations, which keeps calculators
            // index-aligned with annotatedDocument for calculators.get(i) in the second loop.
            ExpressionTrackBuilder calculator = createCalculator(sam, buildListener, options);
            if(calculator.getAnnotationCount() > 0) {
                foundAnyResults = true;
            }

            if (buildListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // check all indexed reference sequences if this alignment contains a reference sequence that has been
            // indexed
            SequenceAlignmentDocument.ReferencedSequence referenceSequence = sam.getReferencedSequence(sam.getContigReferenceSequenceIndex());
            // Alignments whose reference can't be resolved skip the duplicate check. Two
            // alignments with an equal reference in one group stop the whole operation.
            if(referenceSequence != null) {
                AnnotatedPluginDocument existing = refLookup.get(referenceSequence);
                if(existing != null) {
                    throw new DocumentOperationException("<html><b>Two alignments map to the same reference sequence.</b><br><br>This operation can only be run on one sample at a time but '" + existing.getName() + "' and '" + referenceSequenceDocument.getName() + "' have the same reference sequence. Select all alignments from a single sample instead.</html>");
                }
                refLookup.put(referenceSequence, referenceSequenceDocument);
            }

            calculators.add(calculator);
        }

        // Fails only when no alignment in the group had any annotation of the chosen type;
        // alignments with none still get a result below.
        if(!foundAnyResults) {
            throw new DocumentOperationException("'" + actionName + "' settings specified to use " + options.getAnnotationType() + " annotations, but none were found" + (annotatedDocument.length > 1 ? " on any of the reference sequences." : " on the reference sequence."));
        }

        mainListener.beginSubtask();
        // Built once from every calculator in the group, so each track depends on all alignments
        // of its sample; this is why resultsDependOnAllInputAlignments returns true.
        ExpressionTrackBuilder.ExpressionStatistics stats = new ExpressionTrackBuilder.ExpressionStatistics(calculators);

        CompositeProgressListener track = new CompositeProgressListener(mainListener, annotatedDocument.length);
        List<AnnotationGeneratorResultOnAlignment> results = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        for (int i = 0; i < annotatedDocument.length; i++) {
            AnnotatedPluginDocument referenceSequenceDocument = annotatedDocument[i];
            SequenceAlignmentDocument sam = (SequenceAlignmentDocument) referenceSequenceDocument.getDocument();

            track.beginSubtask(annotatedDocument.length > 1 ? String.format("Creating results %,d of %,d", i+1, annotatedDocument.length) : "Generating results");

            if (track.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            // buildTrack may return null. The alignment still gets a result without a track, so
            // results keeps one entry per alignment.
            SequenceTrack t = calculators.get(i).buildTrack(trackName, stats);
            if(t != null) {
                // Copies the alignment document's note values onto the track as qualifiers.
                for (SequenceAnnotationQualifier qualifier : getNoteQualifiers(referenceSequenceDocument)) {
                    t.addQualifier(qualifier);
                }
                // The track is visible by default only on the document it was computed from.
                t.setDocumentVisibleByDefaultOn(referenceSequenceDocument.getURN());
                result.addSequenceTrackToAdd(t);
            }
            // Pairs the result with this alignment's sequence count and the index of its reference
            // sequence.
            AnnotationGeneratorResultsOnSingleSequence resultsForThis = new AnnotationGeneratorResultsOnSingleSequence(
                    sam.getNumberOfSequences(), sam.getContigReferenceSequenceIndex(), result
            );
            results.add(new AnnotationGeneratorResultOnAlignment(resultsForThis));
        }
        return results;
    }

    /**
     * Flattens every note on the document into name/value qualifiers and returns an empty list for
     * a null document. Null or empty field values are skipped. A note "Run" with fields "Lane" and
     * "Kit" yields "Run.Lane" and "Run.Kit".
     */
    private static List<SequenceAnnotationQualifier> getNoteQualifiers(AnnotatedPluginDocument referenceSequenceDocument) {
        List<SequenceAnnotationQualifier> noteQualifiers = new ArrayList<>();
        if(referenceSequenceDocument != null) {
            for (DocumentNote note : referenceSequenceDocument.getDocumentNotes(false).getAllNotes()) {
                List<DocumentNoteField> fields = note.getFields();
                for (DocumentNoteField field : fields) {
                    Object value = note.getFieldValue(field.getCode());
                    if(value == null) {
                        continue;
                    }
                    String valueString = value.toString();
                    if(valueString.isEmpty()) {
                        continue;
                    }
                    String name = note.getName() + "." + field.getName();
                    // A note with a single field of the same name, such as "Batch" with field
                    // "Batch", yields just "Batch".
                    if(fields.size() == 1 && note.getName().equals(field.getName())) {
                        name = note.getName();
                    }
                    noteQualifiers.add(new SequenceAnnotationQualifier(name, valueString));
                }
            }
        }
        return noteQualifiers;
    }

    /**
     * Throws if the alignment has no reference or no annotation type is chosen. It builds the
     * builder from the reference sequence and the circular length, then adds every read, with each
     * mate pair entered once. The builder's index is cleared before it is returned.
     */
    private static ExpressionTrackBuilder createCalculator(final SequenceAlignmentDocument document, ProgressListener listener, CalculateExpressionLevelsOptions options) throws DocumentOperationException {

        int contigRefIndex = document.getContigReferenceSequenceIndex();
        // A negative index means the contig has no reference sequence.
        if(contigRefIndex < 0) {
            throw new DocumentOperationException("Expression analysis can't be run on contigs without a reference sequence");
        }
        SequenceDocument referenceSequence = document.getSequence(contigRefIndex);

        // Indexing annotations takes 10% of this alignment's progress and processing reads takes
        // 90%.
        final CompositeProgressListener progress = new CompositeProgressListener(listener, 10, 90);

        progress.setMessage("Indexing annotations");

        final String annotationTypeName = options.getAnnotationType();
        // An empty type name is rejected before any indexing starts.
        if(annotationTypeName.isEmpty()) {
            throw new DocumentOperationException("You must specify an annotation type");
        }

        final ExpressionTrackBuilder builder = new ExpressionTrackBuilder(referenceSequence, document.getCircularLength(), options.getMultipleMappingStrategy(), annotationTypeName, progress);

        // With no matching annotations, the reads are not processed at all; the builder is still
        // returned so the caller can see its zero count.
        if (builder.getAnnotationCount() == 0) {
            builder.clearIndex();
            return builder;
        }

        // Moves progress into the 90% read-processing share.
        progress.beginNextSubtask();

        final int numberOfSequences = document.getNumberOfSequences();
        // Second stage: every pair reaching it is added to the one shared builder.
        MultiThreadedProcessingSystem<DocumentPair> indexer = new MultiThreadedProcessingSystem<DocumentPair>("RNA_Seq_Calculator", 5000, 1000, 1) {
            @Override
            public void process(DocumentPair dataView) throws DocumentOperationException {
                builder.addDocumentPair(dataView);
            }
        };

        // First stage: caches each pair's ungapped lengths, then finishedProcessing hands the pair
        // to the indexer, so reads reach the builder only after their lengths are cached.
        MultiThreadedProcessingSystem<DocumentPair> lengthCalculator = new MultiThreadedProcessingSystem<DocumentPair>("RNA_Seq_length", 5000, 1000, 2) {
            @Override
            public void process(DocumentPair dataView) throws DocumentOperationException {
                dataView.cacheUngappedLengths();
            }

            @Override
            public void finishedProcessing(DocumentPair info) throws DocumentOperationException {
                indexer.add(info);
            }
        };

        for(int i=0; i < numberOfSequences; i++) {
            // setProgress returns true when the user has canceled.
            if(progress.setProgress(i, numberOfSequences)) {
                throw new DocumentOperationException.Canceled();
            }
            // Updates the message every 1000 reads (0, 1000, 2000, ...).
            if(i % 1000 == 0){
                progress.setMessage(String.format("Checking read %,d of %,d", i, numberOfSequences));
            }

            if(i == contigRefIndex) {
                continue; // don't count the reference sequence as a read
            }

            SequenceDocument seq = document.getSequence(i);
            final SequenceDocument mate;

            // Each mate pair is added once, from its lower index. If reads 3 and 7 are mates, i =
            // 3 adds the pair (3, 7), and i = 7 is skipped because 3 < 7.
            int mateIndex = document.getMateIndex(i);
            if (mateIndex >= 0) {
                if(mateIndex < i) {
                    continue;
                }
                mate = document.getSequence(mateIndex);
            }
            else {
                mate = null;
            }

            lengthCalculator.add(new DocumentPair(seq, mate));
        }
        // The length stage must finish first because it keeps adding pairs to the indexer; waiting
        // on the indexer after that covers every pair.
        lengthCalculator.waitForCompletion();
        indexer.waitForCompletion();

        // Runs only after both stages have drained, so every pair has been added before the index
        // is cleared.
        builder.clearIndex();
        return builder;
    }

    @Override
    public String getUniqueId() {
        return "CalculateExpressionLevels";
    }

    /**
     * True because each track's statistics are computed from every alignment in its sample group.
     */
    @Override
    public boolean resultsDependOnAllInputAlignments() {
        return true;
    }
}
