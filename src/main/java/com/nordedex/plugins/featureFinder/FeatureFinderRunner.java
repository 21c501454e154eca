/*
 * Annotates a sequence using feature indexes loaded from the options, searching the sequence
 * directly for nucleotide features and in all six translated frames for protein features. Each
 * search builds a BlastHitFinder over the sequence or a translated frame and scores every query
 * feature against it in a worker pool. Hits from translated frames are mapped back to nucleotide
 * coordinates by remapAnnotation, remapInterval and mapCoordinate. They are then passed to the
 * shared result object under its lock. Progress is split into three weighted stages: loading
 * indexes, searching, and an optional gateway annotator pass.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.d.d;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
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
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FeatureFinderRunner {
    private final FeatureFinderOptions options;

    FeatureFinderRunner(FeatureFinderOptions options) {
        this.options = options;
    }

    SequenceAnnotationGenerator.AnnotationGeneratorResult findFeatures(SequenceDocument originalSequence,
                                                                       ProgressListener progress,
                                                                       boolean removeOtherFeaturesOnGlobalAnnotate)
            throws DocumentOperationException
    {
        // Every translated frame uses the code named by the first annotation that names one.
        GeneticCode code = geneticCodeOf(originalSequence);

        // Collect Features

        d collector = new d(removeOtherFeaturesOnGlobalAnnotate);

        // The sequence's existing sequence and track annotations go to the collector before any
        // search result.
        collector.a(SequenceUtilities.getSequenceAndTrackAnnotations(originalSequence));

        // The weights 0.1, 0.8 and 0.1 belong to the three beginSubtask calls below: loading
        // indexes, searching and the gateway pass.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 0.1, 0.8, 0.1);

        boolean bothSearches = options.isProteinSearchEnabled() && options.isNucleotideSearchEnabled();

        mainProgress.beginSubtask();

        // Download/load annotations

        FeatureCollector nucleotideFeatures = null;
        FeatureCollector proteinFeatures = null;
        // The loading stage is split in two only when both indexes will be loaded; otherwise the
        // one load gets the whole stage.
        CompositeProgressListener collectProgress = bothSearches ? new CompositeProgressListener(mainProgress, 2) : mainProgress;

        int numNucleotideFeatures = 0;
        int numProteinFeatures = 0;
        if(options.isNucleotideSearchEnabled()) {
            SequenceDocument.Alphabet alphabet = options.getAlphabet();
            // The nucleotide index is fetched with the alphabet the options report, not a fixed
            // one.
            nucleotideFeatures = options.getIndex(alphabet, collectProgress);
            numNucleotideFeatures = nucleotideFeatures.getFeatures().size();
        }
        if(options.isProteinSearchEnabled()) {
            if(bothSearches) collectProgress.beginNextSubtask();
            proteinFeatures = options.getIndex(SequenceDocument.Alphabet.PROTEIN, collectProgress);
            numProteinFeatures = proteinFeatures.getFeatures().size();
        }

        mainProgress.beginSubtask();

        // BLAST against sequence

        boolean splitBlastProgress = numNucleotideFeatures > 0 && numProteinFeatures > 0;
        // The weights come from the protein feature count and six times the nucleotide feature
        // count; the two searches take the subtasks in the order they run below.
        CompositeProgressListener blastProgress = splitBlastProgress ? new CompositeProgressListener(mainProgress, numProteinFeatures, numNucleotideFeatures*6) : mainProgress;

        if(options.isNucleotideSearchEnabled() && numNucleotideFeatures > 0) {
            searchFrames(nucleotideFeatures, originalSequence, collector, code, false, blastProgress);
        }
        if(options.isProteinSearchEnabled() && numProteinFeatures > 0) {
            if(splitBlastProgress) blastProgress.beginNextSubtask();
            searchFrames(proteinFeatures, originalSequence, collector, code, true, blastProgress);
        }

        // The result is taken before the gateway pass, and gateway annotations are then added to
        // it directly.
        SequenceAnnotationGenerator.AnnotationGeneratorResult result = collector.a();

        mainProgress.beginSubtask();

        if(nucleotideFeatures != null) {
            SequenceAnnotationGenerator gatewayAnnotator = options.getGatewayAnnotator();
            if(gatewayAnnotator != null) {
                AnnotatedPluginDocument annotatedSequence = DocumentUtilities.createAnnotatedPluginDocument(originalSequence);
                SequenceAnnotationGenerator.AnnotationGeneratorResult gatewayFeaturesResult = gatewayAnnotator.generate(
                        new AnnotatedPluginDocument[]{annotatedSequence}, null, mainProgress, null).get(0);
                for(SequenceAnnotation annotation : gatewayFeaturesResult.getAnnotationsToAdd()) {
                    // Only gateway annotations of types the nucleotide index does not allow are
                    // added, so allowed types come only from the search.
                    if(!nucleotideFeatures.getOptions().isAllowedType(annotation.getType())) {
                        result.addAnnotationToAdd(annotation);
                    }
                }
            }
        }

        return result;
    }

    private void searchFrames(FeatureCollector collector, SequenceDocument originalSequence, d results, GeneticCode code, boolean protein, ProgressListener progress) throws DocumentOperationException {
        // A minimum length of Integer.MAX_VALUE is taken to mean there is nothing to search.
        if(collector.getMinLength() == Integer.MAX_VALUE) {
            return;
        }

        if(protein) {
            CompositeProgressListener translatedProgress = new CompositeProgressListener(progress, 6);
            // Frames 0 to 2 read the forward strand from offsets 0, 1 and 2; frames 3 to 5 read
            // the reverse complement from the same offsets.
            for(int i = 0; i < 6; i++) {
                translatedProgress.beginSubtask();
                blastFrame(originalSequence, results, code, i, translatedProgress, collector);
            }
        }
        else {
            // A frame of -1 marks an untranslated search, for which remapAnnotation returns hits
            // unchanged.
            blastFrame(originalSequence, results, code, -1, progress, collector);
        }
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void blastFrame(SequenceDocument originalSequence, final d results, GeneticCode code, final int frame, final ProgressListener progress, FeatureCollector collector) throws DocumentOperationException {
        SequenceDocument sequence = originalSequence;
        final int originalLength = sequence.getSequenceLength();
        int blastSequenceLength = originalLength;
        boolean protein = frame >= 0;
        if(protein) {
            // A frame needs its offset plus one whole codon: frames 2 and 5 need at least 5 bases.
            if(originalLength < (frame % 3) + 3) {
                return; // not enough bases to do anything with this frame
            }

            CharSequence seq = sequence.getCharSequence();
            if(sequence.isCircular()) {
                // Three copies let codons spanning the origin translate in every frame. The
                // tripled length is later used to mirror reverse-frame coordinates and to test
                // whether a hit touches the middle copy.
                blastSequenceLength *= 3;
                seq = CharSequenceUtilities.repeatedCharSequence(seq, 3);
            }

            if(frame >= 3) {
                // Reverse complementing after repeating makes reverse frames cover all three
                // copies.
                seq = SequenceUtilities.reverseComplement(seq);
            }
            
            seq = translate(seq.subSequence(frame % 3, seq.length()), code);
            sequence = new DefaultAminoAcidSequence(sequence.getName(), seq);
        }

        // The protein flag is passed as preferStartCodon, so the start-codon allowance applies
        // only on translated frames.
        final BlastHitFinder blastHit = new BlastHitFinder(sequence, protein ? options.getTranslationWordSize() : options.getWordSize(), options.getSimilarityThreshold(), protein);

        final List<FeatureSequence> queries = collector.getFeatures();
        final int finalBlastLength = blastSequenceLength;
        final boolean finalProtein = protein;
        // Queued queries reach process, which calls blastSequence, possibly on several threads at
        // once; blastHit and results are shared by all queries.
        MultiThreadedProcessingSystem<FeatureSequence> blaster = new MultiThreadedProcessingSystem<FeatureSequence>(
                "doFeatureBlast",5, 1, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors())
        {
            public void blastSequence(FeatureSequence wordSequence) throws DocumentOperationException {
                // Cancellation is checked once per query before its search.
                if(progress.isCanceled()) throw new DocumentOperationException.Canceled();
                Map<SequenceAnnotation, Double> scoredIntervalsMap = wordSequence.scoreMatches(blastHit);
                for(Map.Entry<SequenceAnnotation, Double> scoredIntervals : scoredIntervalsMap.entrySet()) {
                    SequenceAnnotation annotation = scoredIntervals.getKey();
                    if(finalProtein && annotation.isPrimer()) {
                        // primer matches are skipped on translated frames
                        continue;
                    }
                    // Null means a circular hit that does not touch the middle copy; such hits are
                    // skipped.
                    SequenceAnnotation globalAnnotation = remapAnnotation(annotation, finalBlastLength, originalLength, frame);
                    String featureName = wordSequence.getSequenceName();
                    String featureType = wordSequence.getGroupName();
                    if(globalAnnotation != null) {
                        // Worker threads share results, so each addition is made while holding its
                        // lock.
                        synchronized (results) {
                            results.a(globalAnnotation, featureName, featureType, scoredIntervals.getValue(), finalProtein);
                        }
                    }
                }
            }

            @SuppressWarnings({"unchecked"})
            public void process(Object o) throws DocumentOperationException {
                blastSequence((FeatureSequence)o);
            }
        };
        blaster.setThresholdToStartThreads(5);
        for(int i = 0; i < queries.size(); i++) {
            FeatureSequence query = queries.get(i);
            // A true return from setProgress is treated as cancellation.
            if(progress.setProgress(i, queries.size())) {
                throw new DocumentOperationException.Canceled();
            }
            blaster.add(query);
        }
        // Blocks until every queued query is processed, so the search for one frame finishes
        // before the next frame builds its own finder.
        blaster.waitForCompletion();
    }

    /**
     * @return the genetic code named by a "Genetic code" or "transl_table" qualifier of the sequence's
     * annotations, or the universal code if none names one
     */
    private static GeneticCode geneticCodeOf(SequenceDocument sequence) {
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            GeneticCode code = SequenceExtractionUtilities.getGeneticCode(annotation);
            if (code != null) {
                return code;
            }
        }
        return GeneticCode.UNIVERSAL;
    }

    private static CharSequence translate(CharSequence sequence, GeneticCode code) throws DocumentOperationException {
        byte[] translated;
        try {
            // A failed allocation is rethrown as a DocumentOperationException. The array holds
            // length/3 residues, so 100 bases give 33 amino acids and trailing bases are ignored.
            translated = new byte[sequence.length()/3];
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
        int c = 0;
        for(int i = 0; i < sequence.length()-2; i += 3) {
            char leftChar = sequence.charAt(i);
            char middleChar = sequence.charAt(i+1);
            char rightChar = sequence.charAt(i+2);
            if(leftChar == '-' || middleChar == '-' || rightChar == '-') {
                throw new IllegalStateException("CharSequence contains a gap near position "+i+": "+leftChar+middleChar+rightChar);
            }
            NucleotideState leftState = Nucleotides.getState(leftChar);
            NucleotideState middleState = Nucleotides.getState(middleChar);
            NucleotideState rightState = Nucleotides.getState(rightChar);
            if(leftState == null || middleState == null || rightState == null) {
                throw new IllegalStateException("CharSequence contains an invalid nucleotide state near position "+i+": "+leftChar+middleChar+rightChar);
            }
            AminoAcidState aaState = code.getTranslation(leftState, middleState, rightState);
            char aa = aaState.getCode().charAt(0);
            // A residue is written lowercase only when a base in its codon is ambiguous and the
            // translation itself is ambiguous; every other residue is written uppercase.
            boolean ambiguous = (leftState.isAmbiguous() || middleState.isAmbiguous() || rightState.isAmbiguous()) && aaState.isAmbiguous();
            translated[c++] = (byte)(!ambiguous ? Character.toUpperCase(aa) : Character.toLowerCase(aa));
        }
        return new ByteBackedCharSequence(translated);
    }

    /**
     * Maps an annotation found on a translated frame back to coordinates on the original sequence.
     *
     * @param original The annotation to remap
     * @param translatedLength The length of the nucleotide sequence that was translated (three copies of a circular sequence)
     * @param blastLength   The length of the original sequence
     * @param frame The frame the sequence was translated in, or negative if it was not translated
     * @return the remapped annotation, or null if for a circular sequence none of its intervals overlaps the middle copy
     */
    private static SequenceAnnotation remapAnnotation(SequenceAnnotation original, int translatedLength, int blastLength, int frame) {
        // Untranslated hits already use coordinates on the original sequence.
        if(frame < 0) return original;
        SequenceAnnotation globalAnnotation = original.copyWithoutIntervals();
        boolean invalid = true;
        for(SequenceAnnotationInterval interval : original.getIntervals()) {
            SequenceAnnotationInterval newInterval = remapInterval(interval, translatedLength, frame);
            // On a circular sequence the annotation is kept only if some interval reaches the
            // middle copy, positions length+1 to 2×length; for 100 bases that is 101..200. On a
            // linear sequence the two lengths are equal, so every annotation is kept.
            if(translatedLength == blastLength || (newInterval.getMaximumIndex() >= blastLength + 1 && newInterval.getMinimumIndex() <= blastLength* 2)) {
                invalid = false;
            }
            int maximumIndex = blastLength;
            // Whole sequence lengths are subtracted until the start lies in the first copy:
            // 150..180 on 100 bases becomes 50..80, and 195..210 becomes 95..110, ending past the
            // sequence end.
            while(newInterval.getMinimumIndex() > maximumIndex) {
                newInterval = newInterval.offsetBy(-maximumIndex);
            }
            globalAnnotation.addInterval(newInterval);
        }

        if(invalid) {
            return null;
        }
        
        return globalAnnotation;
    }

    private static SequenceAnnotationInterval remapInterval(SequenceAnnotationInterval interval, int translatedLength, int frame) {
        SequenceAnnotationInterval.Direction direction = interval.getDirection();
        // Amino acid position p maps to the first base of its codon and, for the end, to the last
        // base: in frame 1, residues 1..10 become bases 2..31.
        int from = mapCoordinate(interval.getMinimumIndex(), frame);
        int to = mapCoordinate(interval.getMaximumIndex(), frame) + 2;
        boolean trimmedFrom = interval.isTruncatedAtMinimumIndex();
        boolean trimmedTo = interval.isTruncatedAtMaximumIndex();
        // Reverse-frame coordinates are counted on the reverse complement, so each position x is
        // mirrored to translatedLength+1-x. The ends swap, and the direction and truncation flags
        // are reversed with them. For 300 bases, 1..30 becomes 271..300.
        if(frame >= 3) {
            int temp = from;
            from = translatedLength + 1 - to;
            to = translatedLength + 1 - temp;

            direction = direction.reverse();

            temp = trimmedFrom ? 1 : 0;
            trimmedFrom = trimmedTo;
            trimmedTo = temp == 1;
        }
        return new SequenceAnnotationInterval(from, to, direction, trimmedFrom, trimmedTo);
    }

    private static int mapCoordinate(int coordinate, int frame) {
        if(frame >= 3) {
            // Reverse frames use offsets 0 to 2 like forward frames, measured on the reverse
            // complement before mirroring.
            return (coordinate-1)*3 + 1 + (frame-3);
        }
        return (coordinate-1)*3 + 1 + frame;
    }
}
