/*
 * Drives primer design for one set of options and turns Primer3 results into sequence annotations.
 * design picks a consensus or several-sequences strategy from the options and runs it with the
 * progress listener. ConsensusDesign calls back into prepareRun for each run and into reportOutput
 * after designing. convertOutput maps each kept primer pair to sequence intervals and builds up to
 * three oligo annotations for it. It drops any pair whose annotations match an earlier pair apart
 * from the annotation group. Two converters are built once in the constructor and applied to every
 * annotation group.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.AlignmentOptions;
import com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator;
import com.nordedex.plugins.primerDesign.DesignForSequencingOptions;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.DesignWithExistingOptions;
import com.nordedex.plugins.primerDesign.OutputReporter;
import com.nordedex.plugins.primerDesign.PrimerUtilities;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.OutputConverter;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.DesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.SequenceDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.SequencingDesignRun;
import com.nordedex.plugins.primerDesign.design.region.SearchRegion;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Handler;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Intervals;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.utilities.AnnotationQualifiers;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class PrimerDesigner {

    private final DesignOptions designOptions;
    /**
     * Number of pairs from the degeneracy options, read once at construction.
     */
    private final int pairCount;

    public DesignOptions getDesignOptions() {
        return designOptions;
    }

    public int getPairCount() {
        return pairCount;
    }

    /**
     * Built from the forward and reverse extensions; applied while each annotation group is
     * created.
     */
    private final OutputConverter.AnnotationConverter converter;
    /**
     * Task-specific converter from the options, applied last to every slot of each group.
     */
    private OutputConverter.AnnotationConverter secondaryConverter;

    public PrimerDesigner(DesignOptions designOptions) throws DocumentOperationException {
        this.designOptions = designOptions;
        pairCount = designOptions.getDegeneracyOptions().getNumberOfPairs();

        converter = OutputConverter.createConverter(this.designOptions.getForwardExtension(), this.designOptions.getReverseExtension());
        secondaryConverter = this.designOptions.createOutputConverter();
    }

    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> design(AnnotatedPluginDocument[] sequenceDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progressListener) throws DocumentOperationException
    {
        AbstractDesign design;

        // Options that are not for alignments always use the several-sequences design with the
        // flag off.
        if(!(designOptions instanceof DesignOnAlignmentOptions)) {
            design = new SeveralSequencesDesign(this, sequenceDocuments, selectionRange, false);
        }else {
            AlignmentOptions.DesignOnWhat designOnWhat = ((DesignOnAlignmentOptions) designOptions).getAlignmentOptions().getDesignOnWhat();
            // Consensus design uses only the first document as the alignment; the other alignment
            // modes set the flag only for EverySequence.
            Boolean consensus = designOnWhat == AlignmentOptions.DesignOnWhat.Consensus;
            if (consensus) {
                AnnotatedPluginDocument alignmentDocument = sequenceDocuments[0];
                design = new ConsensusDesign(this, alignmentDocument, selectionRange);
            } else {
                boolean allowLigNuc = designOnWhat == AlignmentOptions.DesignOnWhat.EverySequence;
                design = new SeveralSequencesDesign(this, sequenceDocuments, selectionRange, allowLigNuc);
            }
        }
        return design.generateAnnotations(progressListener);

    }

    /**
     * Adapts seqRun for the selected design task
     */
    DesignRun prepareRun(SequenceDesignRun seqRun) throws DocumentOperationException, ExistingPrimersInvalidException {
        DesignRun prepared;

        // Sequencing and with-existing-primers tasks wrap the run in a task-specific run; any
        // other task uses it unchanged. ExistingPrimersInvalidException is passed on to the
        // caller.
        Options options = designOptions.getTaskSpecificOptions();
        if (options instanceof DesignWithExistingOptions) {
            DesignWithExistingOptions withExistingOptions = (DesignWithExistingOptions) options;
            prepared = ExistingDesignRun.create(seqRun, withExistingOptions);

        } else if (options instanceof DesignForSequencingOptions) {
            DesignForSequencingOptions forSeq = (DesignForSequencingOptions) options;
            prepared = SequencingDesignRun.create(seqRun, forSeq);

        } else {
            prepared = seqRun;
        }
        return prepared;
    }



    protected List<SequenceAnnotation> convertOutput(Primer3Runner.Primer3Result primer3Result, SequenceDocument doc, SearchRegion searchRegion, ProgressListener progressListener) throws DocumentOperationException {
        UniqueAnnotations uniqueAnnotations = new UniqueAnnotations();
        Primer3Output primer3Output = primer3Result.output;
        List<?> filteredPairs = primer3Result.primers;
        int totalItemCount = primer3Output.getResultCount();

        for (int pairIndex = 0; pairIndex < totalItemCount; pairIndex++) {

            if (!filteredPairs.contains(pairIndex)) { // skip excluded pairs

                List<List<SequenceAnnotationQualifier>> qualifiers = OutputConverter.getQualifiers(primer3Output, pairIndex);

                // Intervals are in sequence coordinates, one slot per oligo type, with null where
                // Primer3 gave no position.
                List<Interval> intervals = getOligoIntervals(primer3Output, searchRegion, pairIndex);

                List<SequenceAnnotation> pairGroup = createAnnotations(intervals,
                        qualifiers, doc);

                // A group that matches an earlier one except for its annotation group qualifier is
                // dropped, so the returned list keeps first occurrences in pair order.
                uniqueAnnotations.addUnique(new NullIgnoringList<SequenceAnnotation>(pairGroup));

                // Progress is set only for kept pairs, as the pair index over the total Primer3
                // result count.
                progressListener.setProgress((double) pairIndex / totalItemCount);
            }
        }

        return uniqueAnnotations.annotations;
    }

    /**
     * Helper for removing duplicate oligo pairs.
     */
    private static class UniqueAnnotations {
        /**
         * Accepted annotations, in the order their groups were accepted.
         */
        final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        /**
         * Cleaned views of each accepted group, checked with List.contains, which compares
         * elements with equals.
         */
        final List<List<SequenceAnnotation>> seenAnnotationLists = new ArrayList<List<SequenceAnnotation>>();

        void addUnique(List<SequenceAnnotation> newAnnotations) {
            // Lists.transform returns a lazy view, so cleaned copies are made each time the list
            // is read, including during every later contains check.
            List<SequenceAnnotation> comparableList = Lists.transform(newAnnotations, new Function<SequenceAnnotation, SequenceAnnotation>() {
                SequenceAnnotation copyWithoutGroup(SequenceAnnotation toClean) {
                    SequenceAnnotation cleaned = new SequenceAnnotation(toClean);
                    cleaned.removeQualifier("annotation group"); // compare without the annotation group
                    return cleaned;
                }

                @Override
                public SequenceAnnotation apply(SequenceAnnotation input) {
                    return copyWithoutGroup(input);
                }
            });

            // The comparison ignores only the annotation group qualifier, which createAnnotations
            // suffixes with a document identifier.
            if (!seenAnnotationLists.contains(comparableList)) {
                annotations.addAll(newAnnotations);
                seenAnnotationLists.add(comparableList);
            }
        }
    }


    private List<Interval> getOligoIntervals(Primer3Output primer3Output, SearchRegion searchRegion, int pairIndex) {
        // A fixed-size list with three slots, indexed by each oligo type's ordinal; set works on
        // it but add does not.
        List<Interval> intervals = Arrays.asList(null, null, null);
        for (OligoType oligoType : OligoType.values()) {
            Interval interval = getOligoInterval(primer3Output, searchRegion, pairIndex, oligoType);
            intervals.set(oligoType.getOrdinal(), interval);
        }
        return intervals;
    }

    static Interval getOligoInterval(Primer3Output p3Output, SearchRegion searchRegion, int index, OligoType oligoType) {
        Interval interval = null;
        // Reads the POSITION values for this pair and the oligo's type marker; null means Primer3
        // reported no such oligo for the pair.
        List<String> oligoValue = p3Output.getValues(OutputTag.POSITION, index, oligoType.getTypeMarker());
        if (oligoValue != null) {
            // Primer3's position is turned into an interval and then mapped from search-region
            // coordinates to sequence coordinates.
            interval = searchRegion.toSequenceInterval(Primer3Intervals.toInterval(oligoValue, oligoType));
        }
        return interval;
    }

    /**
     * Creates the primer annotations
     * @param intervals list of intervals for the primers (left, right and probe) - will be null if they are not a part of the primer group
     * @param qualifiers the qualifiers for the primers generated by OutputConverter.getQualifiers()
     * @param doc the sequence document annotations will be added to
     * @return List of primer annotations {left, right, probe}
     * @throws DocumentOperationException if something goes wrong
     */
    private List<SequenceAnnotation> createAnnotations(List<Interval> intervals, List<List<SequenceAnnotationQualifier>> qualifiers, SequenceDocument doc) throws DocumentOperationException {
        // Slots stay null for oligos without an interval, so this list matches the intervals list
        // by index.
        List<String> sequences = Arrays.asList(null, null, null);
        for(int i = 0; i < intervals.size(); i++) {
            Interval interval = intervals.get(i);
            if(interval != null) {
                // Each present oligo's bases are read from the document over its interval.
                SequenceDocument extractedSequence = SequenceExtractionUtilities.extractIntervals(doc, new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{interval}));
                sequences.set(i, extractedSequence.getSequenceString());
            }
        }

        // Annotations may come from recomputed characteristics, so their intervals are reset below
        // from the Primer3 positions.
        List<SequenceAnnotation> annotations = createAnnotationsFromSequences(sequences, intervals, qualifiers, designOptions.getTmOptions(), converter);

        for (OligoType oligoType : OligoType.values()) {
            SequenceAnnotation annotation = annotations.get(oligoType.getOrdinal());
            if(annotation != null) {
                annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(intervals.get(oligoType.getOrdinal()))));
                // The default converter runs on each present oligo before the product size and
                // group are set.
                OutputConverter.getDefaultConverter().convert(annotation, oligoType);
            }
        }

        // Sequencing tasks get no product size, and their annotation group is removed instead of
        // suffixed.
        boolean forSequencing = designOptions.getTaskSpecificOptions() instanceof DesignForSequencingOptions;

        //Add product size
        if(!forSequencing) {
            // Null unless both the forward and reverse intervals exist, so groups missing either
            // one get no product size.
            Integer productSize = getProductSize(intervals, doc);
            if(productSize != null){                
                for (SequenceAnnotation sequenceAnnotation : annotations) {
                    if(sequenceAnnotation != null) {
                        sequenceAnnotation.setQualifier(AnnotationQualifiers.PRODUCT_SIZE, productSize + "");
                    }
                }
            }
        }

        //Set annotation group
        String id = getDocumentIdentifier(doc);
        // The existing group value gets the document's URN or name appended, so the same pair
        // designed on documents with different identifiers ends up in different groups.
        for (SequenceAnnotation sequenceAnnotation : annotations) {
            if(sequenceAnnotation != null) {
                if (forSequencing) {
                    sequenceAnnotation.removeQualifier("annotation group");
                } else {
                    sequenceAnnotation.setQualifier("annotation group", sequenceAnnotation.getQualifierValue("annotation group") + id);
                }
            }
        }

        final int size = annotations.size();
        // The secondary converter runs last on each slot, with the oligo type taken from the slot
        // index.
        for (int i = 0; i < size; i++) {
            secondaryConverter.convert(annotations.get(i), OligoType.values()[i]);
        }
        return annotations;
    }

    static List<SequenceAnnotation> createAnnotationsFromSequences(List<String> sequences, List<Interval> intervals, List<List<SequenceAnnotationQualifier>> qualifiers, TmOptions tmOptions, @Nullable OutputConverter.AnnotationConverter converter) throws DocumentOperationException {
        List<SequenceAnnotation> annotations;
        // If any present sequence has more than one ambiguity combination, characteristics are
        // recalculated from the sequences and the first result set is converted. Otherwise,
        // annotations are built straight from the intervals and the Primer3 qualifiers.
        if(hasMultipleMatches(new NullIgnoringList<String>(sequences))) {
            ModifiedOutput primer3Output = CharacteristicsAnnotationGenerator.calculateCharacteristics(sequences, tmOptions, ProgressListener.EMPTY);
            if(converter != null) {
                // With a converter, it is applied during conversion; without one, plain
                // annotations are produced.
                annotations = OutputConverter.toConvertedAnnotations(primer3Output, new OutputConverter.AnnotationConverter[]{converter}).get(0);
            }else {
                annotations = OutputConverter.toAnnotations(primer3Output).get(0);
            }
        }
        else {
            annotations = Arrays.asList(null, null, null);
            for(OligoType type : OligoType.values()) {
                int typeOrdinal = type.getOrdinal();
                Interval thisPrimerInterval = intervals.get(typeOrdinal);
                if(thisPrimerInterval != null) {
                    // Each annotation starts with an empty name and the oligo's annotation type;
                    // its qualifiers come from the slot with the same ordinal.
                    SequenceAnnotation annotation = new SequenceAnnotation("", type.getSequenceAnnotationType(), new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(thisPrimerInterval)});
                    annotation.setQualifiers(qualifiers.get(typeOrdinal));
                    if(converter != null) {
                        converter.convert(annotation, type);
                    }
                    annotations.set(typeOrdinal, annotation);
                }
            }
        }
        return annotations;
    }

    private static boolean hasMultipleMatches(List<String> sequences) {
        for (String sequence : sequences) {
            // Stops at the first sequence with more than one combination.
            if (PrimerUtilities.countAmbiguityCombinations(sequence) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the span over the document's sequence, passing its circular flag.
     */
    @Nullable
    private static Integer getProductSize(List<Interval> intervals, SequenceDocument doc) {
        Interval forwardPrimerSequence = intervals.get(OligoType.Forward.getOrdinal()) ;
        Interval reversePrimerSequence = intervals.get(OligoType.Reverse.getOrdinal());
        if(forwardPrimerSequence != null && reversePrimerSequence != null) {
            return PrimerUtilities.countPrimerPairSpan(doc.getCharSequence(), doc.isCircular(),
                            new SequenceAnnotationInterval(forwardPrimerSequence), new SequenceAnnotationInterval(reversePrimerSequence));
        }
        return null;
    }

    private static String getDocumentIdentifier(SequenceDocument doc) {
        // Falls back to the document name when the document has no URN.
        URN urn = doc.getURN();
        return urn != null ? urn.toString() : doc.getName();
    }

    protected void reportOutput(boolean constant, boolean degenerate, Primer3Handler primer3Handler) throws DocumentOperationException {
        OutputReporter.report(constant, degenerate, primer3Handler);
    }
}
