/*
 * Builds annotations for a sequence document from reference feature hits supplied through
 * FeatureFinderOptions. annotate fetches a nucleotide hit set, a protein hit set or both, then
 * searches each set against the sequence through annotateFrames and blastFrame: nucleotide sets
 * against the sequence as it is, protein sets against six translated reading frames. Each match is
 * remapped to nucleotide coordinates of the original sequence and passed to one shared e instance
 * under a lock, because hit sets are processed on several threads. That instance then produces the
 * result, and annotations from an optional gateway generator are appended unless their type is
 * excluded. Progress is split into fetch, search and gateway stages weighted 0.1, 0.8 and 0.1.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.d.b;
import com.nordedex.geneious.common.d.e;
import com.nordedex.geneious.common.d.f;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class DatabaseAnnotator {
    private final FeatureFinderOptions options;

    DatabaseAnnotator(FeatureFinderOptions options) {
        this.options = options;
    }

    SequenceAnnotationGenerator.AnnotationGeneratorResult annotate(SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException {
        GeneticCode geneticCode = GeneticCodeOption.a(document);
        // The fourth argument is the sequence length for circular documents and -1 for linear
        // ones.
        e featureTypesAnnotator = new e("Annotate from Database", options.isBestMatchSelected(),
                options.getMergeOverlapFraction(), document.isCircular() ? document.getSequenceLength() : -1, SequenceUtilities.getAlphabet(document));
        // The document's existing sequence and track annotations are passed in before any hit is
        // added.
        featureTypesAnnotator.a(SequenceUtilities.getSequenceAndTrackAnnotations(document));
        // The three subtasks are entered in order by the beginSubtask calls for fetching hits,
        // searching them and the gateway step.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.1, 0.8, 0.1);
        boolean searchProteinsAndNucleotides = options.isProteinSearchEnabled() && options.isNucleotideSearchEnabled();

        compositeProgressListener.beginSubtask();

        //get hits from the reference index

        FeatureFinderOptionsResult nucleotideResult = null, proteinResult = null;
        int nucleotideHits = 0;
        int proteinHits = 0;
        // The fetch stage is split into two equal halves only when both searches run; otherwise
        // each fetch reports to the stage listener directly.
        CompositeProgressListener resultsGroupProgressListener = searchProteinsAndNucleotides ? new CompositeProgressListener(compositeProgressListener, 2) : compositeProgressListener;
        if (options.isNucleotideSearchEnabled()) {
            // Nucleotide hits use the alphabet from the options, while protein hits always use
            // PROTEIN.
            nucleotideResult = options.getReferenceIndex(options.getAlphabet(), resultsGroupProgressListener);
            nucleotideHits = nucleotideResult.getBlastHits().size();
        }
        if(options.isProteinSearchEnabled()) {
            if(searchProteinsAndNucleotides) {
                // Moves to the second half only when the first half was used by the nucleotide
                // fetch.
                resultsGroupProgressListener.beginNextSubtask();
            }
            proteinResult = options.getReferenceIndex(SequenceDocument.Alphabet.PROTEIN, resultsGroupProgressListener);
            proteinHits = proteinResult.getBlastHits().size();
        }

        compositeProgressListener.beginSubtask();
        boolean searchBothSingleFrameAndTranslations = nucleotideHits > 0 && proteinHits > 0;
        // The search stage is split into two weighted subtasks only when both hit sets are
        // non-empty, so a single search uses the whole stage.
        CompositeProgressListener searchProgress = searchBothSingleFrameAndTranslations ? new CompositeProgressListener(compositeProgressListener, proteinHits, nucleotideHits*6) : compositeProgressListener;
        if (options.isNucleotideSearchEnabled() && nucleotideHits > 0) {
            // The false flag sends this set down the untranslated path, searched once with frame
            // -1.
            annotateFrames(nucleotideResult, document, featureTypesAnnotator, geneticCode, false, searchProgress);
        }
        if (options.isProteinSearchEnabled() && proteinHits > 0) {
            if(searchBothSingleFrameAndTranslations) {
                searchProgress.beginNextSubtask();
            }
            annotateFrames(proteinResult, document, featureTypesAnnotator, geneticCode, true, searchProgress);
        }
        SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult;
        // The b path is taken only when CDS validation is on and the options alphabet is not
        // protein; otherwise the result comes from the no-argument call.
        if (options.isValidateCDS() && options.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
            annotationGeneratorResult = featureTypesAnnotator.a(new b(
                    document,
                    options.getMaxAdjustment(),
                    options.isIncludeTruncated(),
                    options.getSimilarity()));
        } else {
            annotationGeneratorResult = featureTypesAnnotator.a();
        }

        compositeProgressListener.beginSubtask();

        // add gateway db annotations
        if(nucleotideResult != null) {
            // Gateway annotations are only requested when a nucleotide search ran, since their
            // filter below uses that result's excluded types.
            SequenceAnnotationGenerator gateway = options.gatewayAnnotationGenerator();
            if(gateway != null) {
                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                List<?> result = gateway.generate(
                        new AnnotatedPluginDocument[]{annotatedPluginDocument}, null, compositeProgressListener, null);
                // Only the first element of the generator's list is read, because exactly one
                // document is passed in.
                for (SequenceAnnotation annotation : ((SequenceAnnotationGenerator.AnnotationGeneratorResult) result.get(0)).getAnnotationsToAdd()) {
                    // Annotations whose type is in the nucleotide result's excluded set are
                    // dropped; all others are added to the final result.
                    if(!nucleotideResult.getExcludedTypes().contains(annotation.getType())) {
                        annotationGeneratorResult.addAnnotationToAdd(annotation);
                    }
                }
            }
        }
        
        return annotationGeneratorResult;
    }

    /**
     * Protein hit sets are searched in six frames, each as an equal share of the listener;
     * nucleotide sets are searched once against the untranslated sequence.
     */
    private void annotateFrames(FeatureFinderOptionsResult result, SequenceDocument document, e featureTypesAnnotator, GeneticCode geneticCode, boolean blastProteins, ProgressListener progressListener) throws DocumentOperationException {
        if(result.getMaxHits() == Integer.MAX_VALUE) {
            // such results are not searched against the sequence
            return;
        }
        if (blastProteins) {
            // Frames 0 to 2 start 0, 1 or 2 bases into the forward strand, and frames 3 to 5 do
            // the same on the reverse complement.
            CompositeProgressListener readingFramesProgress = new CompositeProgressListener(progressListener, 6);
            for (int frame = 0; frame < 6; frame++) {
                readingFramesProgress.beginSubtask();
                blastFrame(document, featureTypesAnnotator, geneticCode, frame, readingFramesProgress, result);
            }
        } else {
            blastFrame(document, featureTypesAnnotator, geneticCode, -1, progressListener, result);
        }
    }

    /**
     * For a frame of 0 or more the sequence is translated first and searched as amino acids; every
     * hit set is then searched in parallel and each surviving annotation is added to
     * featureTypesAnnotator.
     */
    private void blastFrame(final SequenceDocument document, final e featureTypesAnnotator, GeneticCode geneticCode, int frame, final ProgressListener listener, FeatureFinderOptionsResult result) throws DocumentOperationException {
        SequenceDocument translatedSequence = document;
        final ProgressListener cancelableListener = listener;

        final int originalSequenceLength = document.getSequenceLength();
        int sequenceLength = originalSequenceLength;
        boolean isTranslation = (frame >= 0);
        if (isTranslation) {
            // A frame needs its 0 to 2 base offset plus at least one full codon; for example frame
            // 2 or 5 needs at least 5 bases.
            if (sequenceLength < (frame % 3) + 3) {
                return;
            }
            CharSequence translation = translatedSequence.getCharSequence();
            if (translatedSequence.isCircular()) {
                // A circular sequence is searched as three copies joined end to end so hits
                // spanning the origin are found; the tripled length is kept for remapping reverse
                // frames, e.g. 100 bases become a 300 base string.
                sequenceLength *= 3;
                translation = CharSequenceUtilities.repeatedCharSequence(translation, 3);
            }
            if (frame >= 3) {
                // Reversing before taking the offset means frames 3 to 5 count their offset from
                // the end of the forward strand.
                translation = SequenceUtilities.reverseComplement(translation);
            }
            translation = translation.subSequence(frame % 3, translation.length());
            translation = translate(translation, geneticCode);
            // The translation is wrapped as an amino acid document with the source name so
            // SequenceSearcher can take it like any sequence.
            translatedSequence = new DefaultAminoAcidSequence(document.getName(), translation);
        }

        // Translations and nucleotide sequences use separate word sizes from the options.
        final SequenceSearcher blaster = new SequenceSearcher(translatedSequence, isTranslation ? options.getTranslationWordSize() : options.getWordSize(), options.getSimilarity(), isTranslation);
        List<FeatureBlastHits> referenceBlastHits = result.getBlastHits();
        // Copied into an effectively final local so the anonymous processor can read it.
        final int effectiveSequenceLength = sequenceLength;

        // Each FeatureBlastHits added below is passed to process, possibly on worker threads, and
        // all of them share the one blaster.
        MultiThreadedProcessingSystem multiThreadedHitProcessor = new MultiThreadedProcessingSystem<FeatureBlastHits>("doFeatureBlast", 5, 1, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            public void processHits(FeatureBlastHits hits) throws DocumentOperationException {
                if (listener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                Map<SequenceAnnotation, f> annotationDataMap = hits.search(blaster, cancelableListener);
                for (Map.Entry<SequenceAnnotation, f> entry : annotationDataMap.entrySet()) {
                    SequenceAnnotation annotation = entry.getKey();
                    // primers are skipped when searching translations
                    if(isTranslation && annotation.isPrimer()) continue;
                    // Converts amino acid coordinates back to nucleotide coordinates; null means
                    // the hit lay entirely outside the middle copy of a repeated circular
                    // sequence.
                    annotation = remapAnnotation(annotation, effectiveSequenceLength, originalSequenceLength, frame);
                    String databaseTitle = hits.getSource();
                    URN source = hits.getUrn();
                    String databaseDescription = hits.getDescription();
                    if (annotation != null) {
                        // Locking on the shared instance keeps concurrent worker threads from
                        // adding annotations at the same time.
                        synchronized (featureTypesAnnotator) {
                            featureTypesAnnotator.a(annotation, databaseTitle, source, databaseDescription, entry.getValue(), isTranslation);
                        }
                    }
                }
            }

            @Override
            public void process(Object item) throws DocumentOperationException {
                processHits((FeatureBlastHits)item);
            }

        };
        multiThreadedHitProcessor.setThresholdToStartThreads(5);
        for (int i = 0; i < referenceBlastHits.size(); i++) {
            FeatureBlastHits hits = referenceBlastHits.get(i);
            // A true return from setProgress means cancellation and stops queuing further hit
            // sets.
            if(listener.setProgress(i, referenceBlastHits.size())) {
                throw new DocumentOperationException.Canceled();
            }
            multiThreadedHitProcessor.add(hits);
        }
        // Blocks until every queued hit set is processed, so all annotations are added before
        // annotate reads the result.
        multiThreadedHitProcessor.waitForCompletion();
    }

    /**
     * True only for an annotation whose type is exactly "CDS" and which has a single interval.
     */
    private static boolean isSingleCds(SequenceAnnotation a) {
        return a.getType().equals("CDS") && a.getNumberOfIntervals() == 1;
    }

    /**
     * Returns up to length characters either side of the annotation's 1-based interval, clamped at
     * the sequence ends; for interval 10..20 and length 5, left is positions 5..9 and right is
     * 21..25.
     */
    private CharSequence[] getFlankingSequences(SequenceAnnotation annotation, SequenceDocument sequence, int length) {
        CharSequence consensusSequence = sequence.getCharSequence();
        SequenceAnnotationInterval interval = annotation.getInterval();
        int start = interval.getMinimumIndex() - 1;
        int end = interval.getMaximumIndex();
        CharSequence left = consensusSequence.subSequence(Math.max(0, start - length), start);
        CharSequence right = consensusSequence.subSequence(end, Math.min(consensusSequence.length(), end + length));

        return new CharSequence[]{left, right};
    }

    /**
     * Translates whole codons from the start; one or two trailing bases are ignored because the
     * array holds length / 3 residues.
     */
    private static CharSequence translate(CharSequence dna, GeneticCode geneticCode) throws DocumentOperationException {
        byte[] translation;
        try {
            translation = new byte[dna.length() / 3];
        } catch (OutOfMemoryError ex) {
            // An allocation failure for a very long sequence is reported as a
            // DocumentOperationException instead of an Error.
            throw new DocumentOperationException(ex);
        }
        int c = 0;
        for (int i = 0; i < dna.length() - 2; i += 3) {
            char d1 = dna.charAt(i);
            char d2 = dna.charAt(i + 1);
            char d3 = dna.charAt(i + 2);
            if(d1 == '-' || d2 == '-' || d3 == '-') {
                throw new IllegalStateException("CharSequence contains a gap near position "+i+": "+d1+d2+d3);
            }
            NucleotideState s1 = Nucleotides.getState(d1);
            NucleotideState s2 = Nucleotides.getState(d2);
            NucleotideState s3 = Nucleotides.getState(d3);
            // Characters with no nucleotide state stop the translation with an exception instead
            // of being skipped.
            if(s1 == null || s2 == null || s3 == null) {
                throw new IllegalStateException("CharSequence contains an invalid nucleotide state near position "+i+": "+d1+d2+d3);
            }
            char unambiguousTranslation = geneticCode.getTranslation(s1, s2, s3, false).getCode().charAt(0);
            char ambiguousTranslation = geneticCode.getTranslation(s1, s2, s3, true).getCode().charAt(0);
            // The two lookups differ only in their last flag; a residue is stored uppercase when
            // both give the same letter and lowercase when they differ.
            if (unambiguousTranslation == ambiguousTranslation) {
                translation[c++] = (byte) Character.toUpperCase(unambiguousTranslation);
            } else {
                translation[c++] = (byte) Character.toLowerCase(unambiguousTranslation);
            }
        }
        return new ByteBackedCharSequence(translation);
    }

    /**
     * Leaves untranslated hits unchanged; translated hits have every interval remapped, and for a
     * repeated circular sequence the annotation is kept only if some interval touches the middle
     * copy.
     */
    private static SequenceAnnotation remapAnnotation(SequenceAnnotation annotation, int sequenceLength, int originalSequenceLength, int frame) {
        if (frame < 0)
            return annotation;
        int offset = 1;
        SequenceAnnotation result = annotation.copyWithoutIntervals();
        boolean invalid = true;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            interval = remapInterval(interval, sequenceLength, frame);
            // for a repeated circular sequence, keep only hits touching the middle copy
            if (sequenceLength != originalSequenceLength) {
                // With an original length of 100 and a repeated length of 300, an interval
                // survives this test when its maximum is at least 101 and its minimum at most 200.
                if (interval.getMaximumIndex() >= originalSequenceLength + offset && interval.getMinimumIndex() <= originalSequenceLength * 2) {
                    invalid = false;
                }
            } else {
                invalid = false;
            }
            // Moves the interval back into the first copy, e.g. 250..260 becomes 150..160 and then
            // 50..60.
            while (interval.getMinimumIndex() > originalSequenceLength) {
                interval = interval.offsetBy(-originalSequenceLength);
            }
            result.addInterval(interval);
        }
        if (invalid)
            return null;
        return result;
    }

    /**
     * A direction of none is treated as leftToRight, and the +2 on the end index covers all three
     * bases of the last codon; e.g. frame 1, residues 1..4 map to bases 2..13.
     */
    private static SequenceAnnotationInterval remapInterval(SequenceAnnotationInterval interval, int sequenceLength, int frame) {
        SequenceAnnotationInterval.Direction dir = interval.getDirection();
        if (dir == SequenceAnnotationInterval.Direction.none)
            dir = SequenceAnnotationInterval.Direction.leftToRight;
        int from = remapIndex(interval.getMinimumIndex(), frame);
        int to = remapIndex(interval.getMaximumIndex(), frame) + 2;
        boolean truncatedFrom = interval.isTruncatedAtMinimumIndex();
        boolean truncatedTo = interval.isTruncatedAtMaximumIndex();
        if (frame >= 3) {
            int temp = from;
            // Reverse-frame positions are mirrored onto the forward strand, direction is flipped
            // and truncation flags swap ends; e.g. frame 3, length 100, residues 1..2 map to 1..6
            // and then to 95..100.
            from = sequenceLength + 1 - to;
            to = sequenceLength + 1 - temp;
            dir = dir.reverse();
            boolean t = truncatedFrom;
            truncatedFrom = truncatedTo;
            truncatedTo = t;
        }
        return new SequenceAnnotationInterval(from,
                to, dir, truncatedFrom, truncatedTo);
    }

    private static int remapIndex(int index, int frame) {
        // converts a 1-based index in a translated frame to a 1-based nucleotide index on that frame's strand
        if (frame >= 3) {
            // Frames 3 to 5 use the same 0 to 2 base offset as frames 0 to 2, on the reverse
            // strand; e.g. frame 4, residue 3 gives 2*3+1+1 = 8.
            return (index - 1) * 3 + 1 + (frame - 3);
        }
        return (index - 1) * 3 + 1 + (frame);
    }
}
