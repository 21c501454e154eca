package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.d.b;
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
import com.nordedex.utilities.GeneticCodeOption;

import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Performs annotating of sequence with feature matches using FeatureFinder.
 */
class FeatureAnnotator {
    private final FeatureFinderOptions options;

    FeatureAnnotator(FeatureFinderOptions options) {
        this.options = options;
    }

    SequenceAnnotationGenerator.AnnotationGeneratorResult generateAnnotations(SequenceDocument sequence, ProgressListener progressListener, boolean currentSearchIsTranslation) throws DocumentOperationException {

        // Need to do prepwork only once for all searches done on this document.
        GeneticCode gc = GeneticCodeOption.a(sequence);

        // One comparer collects matches from every frame and both alphabets, so all searches on
        // this document feed the same result.
        final com.nordedex.geneious.common.d.g comparer = new com.nordedex.geneious.common.d.g(chunkSize, currentSearchIsTranslation);
        comparer.a(SequenceUtilities.getSequenceAndTrackAnnotations(sequence));
        final double blastProportion = 0.8;
        // Progress is split 10% for building the searchers, 80% for the blast searches and 10% for
        // gateway annotations.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.1, blastProportion, 0.1);

        boolean multiThreaded = options.isTranslationSearchEnabled() && options.isNucleotideSearchEnabled();
        compositeProgressListener.beginSubtask();//Used so that we can reset so that subsequent progress notifications use this ProgressListener instead of a subTask of it.
        FeatureCollector nucleotideFeatureCollector = null;
        FeatureCollector proteinFeatureCollector = null;
        // When both searches are enabled the setup phase is split evenly between building the
        // nucleotide and protein searchers.
        CompositeProgressListener nucleotideListener = multiThreaded ? new CompositeProgressListener(compositeProgressListener, 2) : compositeProgressListener;
        int nucleotideFeatures = 0;
        int proteinFeatures = 0;
        if(options.isNucleotideSearchEnabled()) {
            nucleotideFeatureCollector = options.getSearcher(options.getAlphabet(), nucleotideListener);
            nucleotideFeatures = nucleotideFeatureCollector.getFeatures().size();
        }
        if(options.isTranslationSearchEnabled()) {
            if(multiThreaded) {
                nucleotideListener.beginNextSubtask();
            }
            proteinFeatureCollector = options.getSearcher(SequenceDocument.Alphabet.PROTEIN, nucleotideListener);
            proteinFeatures = proteinFeatureCollector.getFeatures().size();
        }

        compositeProgressListener.beginSubtask();
        // Reused to decide whether the blast phase needs splitting; it is split only when both
        // searches actually have features to run.
        multiThreaded = nucleotideFeatures > 0 && proteinFeatures > 0;
        // Weights follow the work done: protein features are searched in six frames, so 10 protein
        // and 4 nucleotide features give weights 10 and 24.
        CompositeProgressListener blasterProgressListener = multiThreaded ? new CompositeProgressListener(compositeProgressListener, proteinFeatures, nucleotideFeatures * 6) : compositeProgressListener;
        if(options.isNucleotideSearchEnabled() && nucleotideFeatures > 0) {
            searchFrames(nucleotideFeatureCollector, sequence, comparer, gc, false, blasterProgressListener);
        }
        if(options.isTranslationSearchEnabled() && proteinFeatures > 0) {
            if(multiThreaded) {
                blasterProgressListener.beginNextSubtask();
            }
            searchFrames(proteinFeatureCollector, sequence, comparer, gc, true, blasterProgressListener);
        }

        SequenceAnnotationGenerator.AnnotationGeneratorResult finalResult;
        // Boundary adjustment applies only to nucleotide alphabets, since it works on coding
        // sequence boundaries in the original sequence.
        if(options.isAdjustCdsBoundaries() && options.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
            finalResult = comparer.a(new b(sequence, options.getMaxAdjustment(), options.isIncludeTruncated(), options.getSimilarityPercent()));

        }else {
            finalResult = comparer.a();
        }


        compositeProgressListener.beginSubtask();//Used so that we can reset so that subsequent progress notifications use this ProgressListener instead of a subTask of it.
        // Gateway annotations are only checked against the nucleotide source's exclusions, so they
        // depend on a nucleotide collector existing.
        if(nucleotideFeatureCollector != null) {//If it is null then a nucleotide search was not requested so no need to get gateway annotations.
            SequenceAnnotationGenerator gatewayAnnotator = options.getGatewayAnnotator();
            if(gatewayAnnotator != null) {
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> extraAnnotations = gatewayAnnotator.generate(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequence)}, null, compositeProgressListener, null);
                // Only the first result is read because exactly one document is passed to the
                // generator.
                for(SequenceAnnotation annotation : extraAnnotations.get(0).getAnnotationsToAdd()) {
                    //Needed so we don't add gateway annotations that we weren't including in our search.
                    if(nucleotideFeatureCollector.getSource().isExcluded(annotation.getType())) {
                       continue;
                    }
                    finalResult.addAnnotationToAdd(annotation);
                }
            }
        }
        return finalResult;

    }

    private void searchFrames(FeatureCollector featureCollector, SequenceDocument sequence, com.nordedex.geneious.common.d.g comparer, GeneticCode gc, boolean translatedSearches, jebl.util.ProgressListener progressListener) throws DocumentOperationException {
        // A minimum length of Integer.MAX_VALUE means the collector has no usable features, so no
        // frame is searched.
        if(featureCollector.getMinLength() == Integer.MAX_VALUE) {
            return;
        }
        if(translatedSearches) {
            // three forward and three reverse reading frames
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 6);
            // Frames 0 to 2 are forward offsets and 3 to 5 are the same offsets on the reverse
            // complement.
            for(int i = 0; i < 6; i++) {
                compositeProgressListener.beginSubtask();
                blastFrame(sequence, comparer, gc, i, compositeProgressListener, featureCollector);
            }
        }else {
            // A frame of -1 marks an untranslated search of the sequence as it is.
            blastFrame(sequence, comparer, gc, -1, progressListener, featureCollector);
        }
    }

    private void blastFrame(SequenceDocument sequence, com.nordedex.geneious.common.d.g allMatches, GeneticCode gc, final int frame, final ProgressListener progress, FeatureCollector featureCollector) throws DocumentOperationException {
        final SequenceDocument doc;
        final int length = sequence.getSequenceLength();
        int blastLength = length;
        final boolean isTranslation = frame >= 0;
        if (isTranslation) {
            // Too short to hold one full codon after the frame offset, e.g. frame 2 needs at least
            // 5 bases.
            if (length < frame % 3 + 3)
                return;

            CharSequence charSeq = sequence.getCharSequence();

            // circular sequences are searched as three consecutive copies so matches can span the origin
            if (sequence.isCircular()) {
                // The tripled length is what remapAnnotation uses to find and fold matches back
                // onto the middle copy.
                blastLength *= 3;
                charSeq = CharSequenceUtilities.repeatedCharSequence(charSeq, 3);
            }

            // Reverse frames offset into the reverse complement, so the offset is applied after
            // reversing.
            if (frame >= 3)
                charSeq = SequenceUtilities.reverseComplement(charSeq);

            charSeq = translate(charSeq.subSequence(frame % 3, charSeq.length()), gc);
            doc = new DefaultAminoAcidSequence(sequence.getName(), charSeq);
        } else
            doc = sequence;

        final BlastSearcher searcher =
            new BlastSearcher(
                doc,
                isTranslation ? options.getTranslationWordSize() : options.getWordSize(),
                options.getSimilarityPercent(),
                isTranslation);
        final List<FeatureSequence> features = featureCollector.getFeatures();

        final int finalBlastLength = blastLength;
        // Features are processed in parallel; each task only reads the shared searcher and writes
        // through the synchronized comparer.
        MultiThreadedProcessingSystem system = new MultiThreadedProcessingSystem<FeatureSequence>("doFeatureBlast", 5, 1, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {

            public void blastFeature(FeatureSequence gene) throws DocumentOperationException {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                Map<SequenceAnnotation, com.nordedex.geneious.common.d.h> newAnnotationMap = gene.scoreMatches(searcher);
                for (Map.Entry<SequenceAnnotation, com.nordedex.geneious.common.d.h> annotationHitEntry : newAnnotationMap.entrySet()) {
                    final SequenceAnnotation annotation = annotationHitEntry.getKey();
                    // Primers are nucleotide features, so their hits on a translated frame are
                    // dropped.
                    if (isTranslation && annotation.isPrimer()) {
                        continue;
                    }

                    final SequenceAnnotation remappedAnnotation = remapAnnotation(annotation, finalBlastLength, length, frame);
                    final String name =  gene.getName();
                    final String description = gene.getLabel();


                    if (remappedAnnotation != null) {
                        // The comparer is shared by all worker threads and is not assumed to be
                        // thread safe.
                        synchronized (allMatches) {
                            allMatches.a(remappedAnnotation, name, description, annotationHitEntry.getValue(), isTranslation);
                        }
                    }
                }
            }

            public void process(Object object) throws DocumentOperationException {
                blastFeature((FeatureSequence)object);
            }
        };

        // Fewer than five features are processed without starting extra threads.
        system.setThresholdToStartThreads(5);

        for (int i = 0; i < features.size(); i++) {
            FeatureSequence gene = features.get(i);
            // A true return from setProgress means the user cancelled, so queuing stops before
            // more work is added.
            if (progress.setProgress(i, features.size())) {
                throw new DocumentOperationException.Canceled();
            }
            system.add(gene);
        }

        // Blocks so all matches for this frame are recorded before the next frame or the final
        // result is built.
        system.waitForCompletion();
    }

    private static boolean isCds(SequenceAnnotation annotation) {
        return annotation.getType().equals(SequenceAnnotation.TYPE_CDS) && annotation.getNumberOfIntervals() == 1;
    }

    private final static int chunkSize = 1000;


    /**
     * @param annotation the sequence annotation containing the interval of interest.
     * @param seqDoc the {@link SequenceDocument} from which the flanking sequences are to be obtained.
     * @param length  the number of flanking bases to retrieve.
     * @return an array of size two with the first element containing the sequence prior to the interval wherever available
     * and the second element the sequence after the interval.  Either element can be empty (i.e. "")
     * if there is no sequence available on one side of the interval.
     */
    private CharSequence[] getFlankingSequences(SequenceAnnotation annotation, SequenceDocument seqDoc, int length) {
        CharSequence sequenceChars = seqDoc.getCharSequence();

        // 'from' is the 0-based index of the first character of the interval
        SequenceAnnotationInterval interval = annotation.getInterval();
        // Annotation intervals are 1-based and inclusive, so subtracting one gives the 0-based
        // start.
        int from = interval.getMinimumIndex() - 1;
        // 'to' is the 0-based index just after the final character
        int to = interval.getMaximumIndex();

        // Clamped at both ends so an interval near either edge returns a shorter or empty flank
        // instead of throwing.
        CharSequence before = sequenceChars.subSequence(Math.max(0, from - length), from);
        CharSequence after = sequenceChars.subSequence(to, Math.min(sequenceChars.length(), to + length));
        return new CharSequence[] {before, after};
    }

    private static CharSequence translate(final CharSequence sequence, GeneticCode geneticCode) throws DocumentOperationException {
        final byte[] result;
        try {
            // Trailing bases that do not fill a codon are dropped, e.g. 10 bases give 3 amino
            // acids.
            result = new byte[sequence.length()/3];
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
        int resultPos = 0;
        // The bound length - 2 keeps i+2 in range and matches the length/3 result size.
        for (int i = 0; i < sequence.length() - 2; i += 3) {
            final char A = sequence.charAt(i);
            final char B = sequence.charAt(i+1);
            final char C = sequence.charAt(i+2);

            if (A == '-' || B == '-' || C == '-')
                throw new IllegalStateException("CharSequence contains a gap near position "+i+": "+A+B+C);

            final NucleotideState stateA = Nucleotides.getState(A);
            final NucleotideState stateB = Nucleotides.getState(B);
            final NucleotideState stateC = Nucleotides.getState(C);

            if (stateA==null || stateB==null || stateC==null)
                throw new IllegalStateException("CharSequence contains an invalid nucleotide state near position "+i+": "+A+B+C);

            // Both translations are computed to compare the normal reading with the start codon
            // reading.
            final char codeUp = geneticCode.getTranslation(stateA, stateB, stateC, false).getCode().charAt(0);
            final char codeLow = geneticCode.getTranslation(stateA, stateB, stateC, true).getCode().charAt(0);

            // lower case marks codons whose translation differs when read as a start codon
            final byte aminoAcid = (byte) (( codeUp == codeLow ) ? Character.toUpperCase(codeUp) : Character.toLowerCase(codeUp));
            result[resultPos] = aminoAcid;
            resultPos++;
        }
        return new ByteBackedCharSequence(result);
    }


    /**
     * Maps an annotation produced by a blast search on a frame translation to the same location
     * on the regular sequence. This will result in a different looking result for reverse frames.
     *
     * @param annotation The annotation to remap
     * @param translatedLength The length of the sequence used for the translation (& therefore, blast)
     * @param circularLength The length of the original sequence
     * @param frame The reading frame of the translation, negative if the search was not translated
     * @return Null if no remapped interval overlaps the middle copy of a tripled circular sequence
     */
    private static SequenceAnnotation remapAnnotation(SequenceAnnotation annotation, int translatedLength, int circularLength, int frame) {
        if (frame < 0)
            return annotation;

        SequenceAnnotation remaped = annotation.copyWithoutIntervals();
        boolean badInterval = true;

        for (SequenceAnnotationInterval inter : annotation.getIntervals()) {
            SequenceAnnotationInterval translatedInterval = remapInterval(inter, translatedLength, frame);

            // Non-circular searches always keep their hits; tripled circular searches keep a hit
            // only if some interval touches the middle copy.
            if (translatedLength == circularLength ||
                (translatedInterval.getMaximumIndex() >= circularLength +1 && translatedInterval.getMinimumIndex() <= circularLength * 2))
            {
                badInterval = false;
            }

            // Shifts intervals from later copies back onto the original coordinates, so a match
            // spanning the origin can end past the sequence length.
            while (translatedInterval.getMinimumIndex() > circularLength) {
                translatedInterval = translatedInterval.offsetBy( -circularLength );
            }

            remaped.addInterval(translatedInterval);
        }
        if (badInterval) {
            return null;
        }
        return remaped;
    }

    /**
     * Remaps a single interval
     * @param original The interval
     * @param translatedLength The length of the sequence used for the translation
     * @param frame The frame number to remap to
     * @return A new interval
     */
    private static SequenceAnnotationInterval remapInterval(SequenceAnnotationInterval original, int translatedLength, int frame) {
        SequenceAnnotationInterval.Direction direction = original.getDirection();
        int intervalFrom = remapIndex(original.getMinimumIndex(), frame);
        // Adding 2 extends the end to the last base of the final codon, e.g. amino acids 1 to 2 in
        // frame 0 give bases 1 to 6.
        int intervalTo = remapIndex(original.getMaximumIndex(), frame) + 2;
        boolean truncatedAtFrom = original.isTruncatedAtMinimumIndex();
        boolean truncatedAtTo = original.isTruncatedAtMaximumIndex();


        if (frame >= 3) {
            int oldFrom = intervalFrom;

            // Reverse frames count from the end of the reverse complement, so positions are
            // mirrored: with length 30, bases 1 to 6 become 25 to 30.
            intervalFrom = translatedLength + 1 - intervalTo;
            intervalTo = translatedLength + 1 - oldFrom;
            direction = direction.reverse();

            // Mirroring also swaps which end is truncated.
            boolean oldFromTruncated = truncatedAtFrom;
            truncatedAtFrom = truncatedAtTo;
            truncatedAtTo = oldFromTruncated;
        }

        return new SequenceAnnotationInterval(
                intervalFrom,
                intervalTo,
                direction,
                truncatedAtFrom,
                truncatedAtTo
        );
    }

    // converts a 1-based amino acid index into the 1-based nucleotide index of its codon's first base
    private static int remapIndex(int index, int frame) {
        if (frame >= 3) {
            // Reverse frames reuse the forward offset of 0 to 2 before being mirrored in
            // remapInterval.
            return 1 + (index - 1) * 3 + (frame - 3);
        } else {
            return 1 + (index - 1) * 3 + frame;
        }
    }

}
