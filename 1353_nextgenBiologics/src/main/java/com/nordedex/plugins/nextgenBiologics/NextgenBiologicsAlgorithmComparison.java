/*
 * Compares antibody annotations produced by several algorithms and turns the comparison into new
 * documents, choosing one of three paths from the options and the number of inputs. With the
 * multi-results option on, each input is cut down to sequences that are in frame, and every
 * sequence's per-algorithm tracks are compared region by region (FR and CDR boundaries, and V, D
 * and J gene names). That path yields a sequence list carrying "Differences" tracks and a
 * percentage report that a shared DifferenceReport builds up across all sequences. With two inputs
 * and the option off, it returns a gene-name text report plus a list of sequences whose
 * annotations differ between the two inputs. Otherwise the first input is annotated by Step3,
 * filtered by frame and by excluded genes, and handed to Step3's comparison builder.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Splitter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Document operation that accepts one or two sequence list documents and hangs under the same
 * Tools submenu as Step1.
 */
public class NextgenBiologicsAlgorithmComparison extends DocumentOperation {

    /**
     * The gene labels below are keys both in RegionAnnotations.annotationsByRegion and in
     * RegionStats.committedCounts, so they must match in both places.
     */
    private static final String vGeneLabel = "V-Gene";
    private static final String dGeneLabel = "D-Gene";
    private static final String jGeneLabel = "J-Gene";
    /**
     * Key for the combined CDR row that RegionStats.commitPending derives from the CDR boundary
     * counts.
     */
    private static final String cdrLabel = "CDR1 & CDR2 & CDR3";
    private static final String unknownLabel = "Unknown";

    /**
     * Places the action in the Tools menu, nested under the submenu options that Step1 defines.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions action = new GeneiousActionOptions("Biologics - Algorithm Comparison", "", StandardIcons.database.getIcons());
        action.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.submenuActionOptions, action);
    }

    /**
     * No help text is provided.
     */
    @Override
    public String getHelp() {
        return null;
    }

    /**
     * One or two sequence list documents; the two-document case is only taken when the
     * multi-results option is off.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceListDocument.class, 1, 2)};
    }

    /**
     * Options for all three paths; one checkbox per algorithm track is added from the given
     * documents, so getGeneralOptions, which passes none, has no track checkboxes.
     */
    private static class ComparisonOptions extends Options {

        /**
         * Track checkboxes are named with this prefix plus the track name, and selectedTrackNames
         * strips it back off to recover the name.
         */
        public static final String trackPrefix = "track_";
        private final BooleanOption inFrameOnlyOption;
        private final BooleanOption cdr1To3OnlyOption;
        private final IntegerOption inFrameMinOption;
        private final StringOption excludeGenesOption;
        private final BooleanOption onMultiResultsOption;
        private final BooleanOption onlyReportDifferencesOption;
        private final List<BooleanOption> trackOptions = new ArrayList<>();

        public ComparisonOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // Chooses the multi-results path in performOperation; every track checkbox depends on
            // it.
            onMultiResultsOption = addBooleanOption("onMultiResults", "Input data is output from 'Biologics - Annotation via All Algorithms' operation", true);
            onlyReportDifferencesOption = addBooleanOption("onlyReportDifferencesWhenAlgorithmDisagreesWithAllOthers", "Only report differences when an algorithm does not agree with any other algorithm", true);
            beginAlignHorizontally();
            // Affects both the frame check, where FR1 and FR4 lengths are not tested, and
            // annotateDifferences, where FR boundaries are not compared at all.
            cdr1To3OnlyOption = addBooleanOption("cdr1To3Only", "Only compare CDR1 to CDR3 (because IGLAST UI doens't accurately provide FR1 start and FR4 end)", true);
            endAlignHorizontally();
            beginAlignHorizontally();
            inFrameOnlyOption = addBooleanOption("inFrameOnly", "Exclude results that are not fully annotated, in frame and without stop codons for at least ", true);
            // Number of algorithms that must find the sequence in frame, passed as default 1 with
            // bounds 1 and 2.
            inFrameMinOption = addIntegerOption("inFrameOnlyMin", "", 1, 1, 2);
            inFrameMinOption.setUnits("algorithm");
            // The threshold field is enabled only while the in-frame checkbox is ticked.
            inFrameOnlyOption.addDependent(inFrameMinOption, true);
            endAlignHorizontally();
            beginAlignHorizontally();
            // Comma-separated gene names matched case-insensitively in excludeGeneMatches; only
            // the single-input annotation path uses it.
            excludeGenesOption = addStringOption("excludeGenes", "Exclude results with gene names:", "");
            endAlignHorizontally();

            // Each distinct track name gets its own checkbox, ticked by default, in the order the
            // names were first seen.
            for(String s : collectTrackNames(documents)) {
                BooleanOption option = addBooleanOption(trackPrefix + s, s, true);
                onMultiResultsOption.addDependent(option, true);
                trackOptions.add(option);
            }
        }

        /**
         * Names of the ticked tracks in checkbox order; these become the tracks compared and the
         * row order in the report.
         */
        public Set<String> selectedTrackNames() {
            Set<String> result = new LinkedHashSet<>();
            for(BooleanOption option : trackOptions) {
                if((Boolean)option.getValue()) {
                    result.add(option.getName().substring(trackPrefix.length()));
                }
            }
            return result;
        }
    }

    /**
     * Walks every nucleotide sequence in the inputs and gathers their track names; the linked set
     * drops repeats and keeps first-seen order.
     */
    private static Set<String> collectTrackNames(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Set<String> result = new LinkedHashSet<>();
        for(SequenceDocument sequence : SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
            for(SequenceTrack track : SequenceTrack.getTracks(sequence)) {
                result.add(track.getName());
            }
        }
        return result;
    }

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        return new ComparisonOptions(input.getInputDocumentsArray());
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ComparisonOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options
    ) throws DocumentOperationException {
        final ComparisonOptions options = (ComparisonOptions) _options;

        // Multi-results path: each input is frame-filtered with the threshold and CDR-only flag,
        // and this runs whether or not the in-frame checkbox is ticked.
        if((Boolean)options.onMultiResultsOption.getValue()) {
            List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<>();
            for(AnnotatedPluginDocument document : annotatedDocuments) {
                filteredDocuments.add(filterByFrame(document, ProgressListener.EMPTY, (Integer)options.inFrameMinOption.getValue(), (Boolean)options.cdr1To3OnlyOption.getValue()));
            }
            // The last argument counts sequences before filtering, so the report can set the
            // survivors against the full input, e.g. "180 of 250".
            return buildComparisonResult(
                    filteredDocuments,
                    progressListener,
                    options,
                    (int)SequenceUtilities.getNumberOfSequences(Arrays.asList(annotatedDocuments), SequenceDocument.Alphabet.NUCLEOTIDE)
            );
        }

        // Two-document path; buildSequenceDifferences returns null when no sequence differs, and
        // the result list here is a NullIgnoringList.
        if(annotatedDocuments.length == 2) {
            List<AnnotatedPluginDocument> result = new NullIgnoringList<>();
            result.add(buildGeneNameReport(annotatedDocuments[0], annotatedDocuments[1]));
            result.add(buildSequenceDifferences(annotatedDocuments[0], annotatedDocuments[1]));
            return result;
        }

        // Four progress subtasks: annotation, optional frame filter, gene exclusion and
        // comparison. When the frame filter is off, its slot is never begun.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 4);
        // Only the first input document is used on this path.
        AnnotatedPluginDocument sequences = annotatedDocuments[0], annotated = NextgenBiologicsDatabaseCreatorStep3.annotateDocument(sequences, progress, null, false, false, NextgenBiologicsDatabaseCreatorStep3.FailType.None, false);

        if((Boolean) options.inFrameOnlyOption.getValue()) {
            progress.beginNextSubtask();
            annotated = filterByFrame(annotated, progress, (Integer)options.inFrameMinOption.getValue(), (Boolean)options.cdr1To3OnlyOption.getValue());
        }

        progress.beginNextSubtask();
        // When the exclude list holds no names, the annotated document comes back unchanged.
        annotated = excludeGeneMatches(annotated, progress, (String)options.excludeGenesOption.getValue());

        progress.beginNextSubtask();
        // The document name plus " Comparison" names the output, and Step3 builds the comparison
        // documents.
        List<AnnotatedPluginDocument> comparisonDocument = NextgenBiologicsDatabaseCreatorStep3.createComparisonDocuments(sequences.getName() + " Comparison", annotated, progress, (Boolean)options.cdr1To3OnlyOption.getValue() /* cdr1to3Only */, true, false);

        return comparisonDocument;
    }

    /**
     * Majority vote over sequence and track annotations on the direction of their first interval.
     * Annotations with no intervals count as forward, and a tie is not reversed: 3 left against 3
     * right returns false.
     */
    private boolean isMostlyReversed(SequenceDocument sequenceDocument) {
        int reverse = 0, forward = 0;
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            if(annotation.getNumberOfIntervals() > 0 && annotation.getInterval(0).getDirection().isDirectedLeft()) {
                ++reverse;
            }
            else {
                ++forward;
            }
        }
        return reverse > forward;
    }

    /**
     * Compares the tracks within each sequence and writes the aggregate statistics into the
     * result's description field.
     */
    private List<AnnotatedPluginDocument> buildComparisonResult(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener, ComparisonOptions options, int sequenceCount) throws DocumentOperationException {
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>();
            // inFrameCount is the number of sequences left after filtering, and totalCount is the
            // count before filtering that the caller passes in.
            final DifferenceReport note = new DifferenceReport(options.selectedTrackNames(), sequences.size(), sequenceCount);

            for(SequenceDocument sequenceDocument : sequences) {
                // Sequences that are mostly reversed are reverse-complemented first, so boundary
                // indices and the 3-base markers are laid out left to right.
                if(isMostlyReversed(sequenceDocument)) {
                    sequenceDocument = SequenceExtractionUtilities.reverseComplement(sequenceDocument);
                }
                newSequences.add(annotateDifferences(sequenceDocument, options, note));
            }

            // One list holding every compared sequence, changed or not, named after the first
            // input document.
            DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(newSequences, ProgressListener.EMPTY);
            sequenceListDocument.setName("Comparison of " + annotatedDocuments.get(0).getName());
            AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
            // buildReport is called only after every sequence has been processed, because it
            // commits the pending boundary counts.
            result.setFieldValue(DocumentField.DESCRIPTION_FIELD, note.buildReport());

        return Collections.singletonList(result);
    }


    /**
     * Per-track map from a region name (FR1–FR4, CDR1–CDR3) or a gene label to that track's
     * annotation; a later annotation for the same key replaces the earlier one.
     */
    private static class RegionAnnotations {
        Map<String, SequenceAnnotation> annotationsByRegion = new LinkedHashMap<String, SequenceAnnotation>();

        public void addAnnotation(SequenceAnnotation annotation) throws DocumentOperationException {
            // Invisible annotations are left out of the comparison entirely.
            if(annotation.isInvisible()) {
                return;
            }
            // Boundary comparison reads a single interval, so an annotation with several intervals
            // aborts the whole operation.
            if(annotation.getNumberOfIntervals() != 1) {
                throw new DocumentOperationException("#intervals=" + annotation.getNumberOfIntervals() + " not supported for " + annotation);
            }
            String type = annotation.getType();
            String name = annotation.getName();
            if(type.equalsIgnoreCase("FR")) {
                // The digits after "FR" must parse as an integer (a name such as "FR2" gives 2),
                // otherwise a NumberFormatException is thrown; numbers outside 1–4 are dropped
                // silently.
                int region = Integer.parseInt(name.substring(2));
                if(region >= 1 && region <= 4) {
                    annotationsByRegion.put(name, annotation);
                }
            }
            else if(type.equalsIgnoreCase("CDR")) {
                // Same as above but after "CDR", e.g. "CDR3" gives 3; only 1–3 are kept.
                int region = Integer.parseInt(name.substring(3));
                if(region >= 1 && region <= 3) {
                    annotationsByRegion.put(name, annotation);
                }
            }
            else if(type.equalsIgnoreCase("gene")) {
                String geneType = "";
                // Gene category comes from the name prefix alone, checking J, then V, then D.
                if(name.startsWith("IGHJ") || name.startsWith("IGLJ") || name.startsWith("IGKJ")) {
                    geneType = jGeneLabel;
                }
                else if(name.startsWith("IGHV") || name.startsWith("IGLV") || name.startsWith("IGKV")) {
                    geneType = vGeneLabel;
                }
                else if(name.startsWith("IGHD") || name.startsWith("TRBD")) {
                    geneType = dGeneLabel;
                }
                else if(name.startsWith("IGHA") || name.startsWith("IGHG")) {
                    return;
                }
                else {
                    // Any other gene prefix aborts the operation, so new gene families need a
                    // branch here.
                    throw new DocumentOperationException("Unknown gene type prefix: " + name);
                }
                // Only one gene per category is kept for each track, and a later one overwrites
                // the earlier.
                annotationsByRegion.put(geneType, annotation);
            }
            else if(name.startsWith("FR4-C Gap")){
                return;
            }
            else if(name.startsWith("C-Region Truncation")) {
                return;
            }
            else {
                throw new DocumentOperationException("Unknown annotation type: " + type);
            }
        }

    }

    /**
     * Tallies for one track and one region across all sequences; identifiedCount is the number of
     * sequences where the track reported the region or gene.
     */
    private static class RegionCounts {
        int identifiedCount;
        // When this algorithm's result agrees with at least one other algorithm
        int agreeCount;
        // When there is 2+ algorithm agreement on a result
        int consensusCount;
    }

    /**
     * Statistics for one track. Gene counts go straight into committedCounts, which the
     * constructor seeds with the four labels. Boundary counts go into pendingCounts under keys
     * such as "FR2_start" until commitPending copies them across.
     */
    private static class RegionStats {
        Map<String, RegionCounts> pendingCounts = new LinkedHashMap<>();
        Map<String, RegionCounts> committedCounts = new LinkedHashMap<>();

        public RegionStats() {
            this.committedCounts.put(cdrLabel, new RegionCounts());
            this.committedCounts.put(vGeneLabel, new RegionCounts());
            this.committedCounts.put(dGeneLabel, new RegionCounts());
            this.committedCounts.put(jGeneLabel, new RegionCounts());
        }

        /**
         * Copies the pending boundary counts into committed and rebuilds the combined CDR row as
         * the per-field minimum over all CDR start and end entries. For example, CDR1_start
         * identified 190 and CDR3_end identified 185 give 185.
         */
        public void commitPending() {
            if(pendingCounts.isEmpty()) {
                return;
            }
            RegionCounts cdr = new RegionCounts();
            // Starting from MAX_VALUE lets the first CDR entry's counts become the minimum.
            cdr.identifiedCount = Integer.MAX_VALUE;
            cdr.agreeCount = Integer.MAX_VALUE;
            cdr.consensusCount = Integer.MAX_VALUE;

            for(Map.Entry<String, RegionCounts> entry: pendingCounts.entrySet()) {
                RegionCounts counts = entry.getValue();
                // A label already in the map keeps its place, while boundary labels are appended
                // after the four seeded labels, and that order becomes the report's region order.
                committedCounts.put(entry.getKey(), counts);
                if(!entry.getKey().startsWith("CDR")) {
                    continue;
                }
                cdr.identifiedCount = Math.min(cdr.identifiedCount, counts.identifiedCount);
                cdr.agreeCount = Math.min(cdr.agreeCount, counts.agreeCount);
                cdr.consensusCount = Math.min(cdr.consensusCount, counts.consensusCount);
            }
            committedCounts.put(cdrLabel, cdr);
            // Clearing makes a second commit a no-op, so calling buildReport twice does not change
            // the figures.
            pendingCounts.clear();
        }
    }

    /**
     * Accumulates statistics across every sequence of one run; its track keys, in selected order,
     * also decide which tracks annotateDifferences compares.
     */
    private static class DifferenceReport {
        Map<String, RegionStats> regionStats = new LinkedHashMap<>();
        private final int inFrameCount;
        /**
         * Number of input sequences before frame filtering, used only in the report's first
         * sentence.
         */
        private int totalCount;

        public DifferenceReport(Set<String> trackNames, int inFrameCount, int totalCount) {
            this.inFrameCount = inFrameCount;
            this.totalCount = totalCount;
            for(String name : trackNames) {
                regionStats.put(name, new RegionStats());
            }
        }

        public void commitAll() {
            for(RegionStats stats : regionStats.values()) {
                stats.commitPending();
            }
        }

        /**
         * Produces one block per region label, with one line per track. The columns are
         * identified/inFrameCount, agree/identified and agree/consensus. For example, inFrameCount
         * 200, identified 180, agree 150 and consensus 160 give 90.0, 83.3 and 93.8.
         */
        public String buildReport() {
            commitAll();

            // Union of region labels over all tracks, in first-seen order.
            Set<String> columns = new LinkedHashSet<>();
            for(RegionStats stats : regionStats.values()) {
                columns.addAll(stats.committedCounts.keySet());
            }

            StringBuilder result = new StringBuilder();
            result.append(StringUtilities.commaFormat(inFrameCount) + " of " + StringUtilities.commaFormat(totalCount) + " sequences are fully annotated in frame by at least one algorithm. Out of these "
                    + StringUtilities.commaFormat(inFrameCount) + " sequences:\n\n");
            result.append("Region: Algorithm, Sequences Identified (%), Results which agree with >= 1 other algorithm (%), Results which >=2 algorithms agree on that this algorithm agrees with (%)\n");
            for(String c : columns) {
                for(Map.Entry<String, RegionStats> track : regionStats.entrySet()) {
                    String name = track.getKey();
                    RegionCounts counts = track.getValue().committedCounts.get(c);
                    // Each row reads its counts from committedCounts by label, so every label in
                    // columns needs an entry for every track.
                    result.append(c).append(": ").append(name).append(", ").append(formatPercent(counts.identifiedCount, inFrameCount)).append(", ").append(formatPercent(counts.agreeCount, counts.identifiedCount)).append(", ").append(formatPercent(counts.agreeCount, counts.consensusCount));
                    result.append("\n");
                }
                result.append("\n");
            }
            return result.toString();
        }

        private String formatPercent(int numerator, int denominator) {
            // Uses floating-point division, so a zero denominator prints as NaN or Infinity
            // instead of throwing; formatting follows the default locale.
            return String.format("%1.1f", 100.0 * (double)numerator / (double)denominator);
        }
    }

    /**
     * Groups this sequence's selected-track annotations by region, then compares FR, CDR and gene
     * results across tracks. Boundary tallies land in pending counts and gene tallies in committed
     * counts of the shared report, and any disagreements come back as a "Differences" track.
     */
    private SequenceDocument annotateDifferences(SequenceDocument document, ComparisonOptions options, DifferenceReport note) throws DocumentOperationException {
        Boolean cdr1To3Only = (Boolean)options.cdr1To3OnlyOption.getValue();
        Map<String, RegionAnnotations> annotationsByTrack = new LinkedHashMap<>();
        for(String name : note.regionStats.keySet()) {
            annotationsByTrack.put(name, new RegionAnnotations());
        }
        boolean onlyReportDifferences = (Boolean)options.onlyReportDifferencesOption.getValue();

        // Tracks that are not selected have no entry in the map and are ignored.
        for(SequenceTrack track : SequenceTrack.getTracks(document)) {
            RegionAnnotations annotations = annotationsByTrack.get(track.getName());
            if(annotations == null) {
                continue;
            }
            for(SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                // addAnnotation may throw on an annotation type it does not recognise or one with
                // several intervals, which stops the whole comparison.
                annotations.addAnnotation(annotation);
            }
        }

        List<SequenceAnnotation> newAnnotations = new ArrayList<>();
        // FR boundaries are compared only when CDR-only is off, and in that case both flags
        // evaluate to true for every FR.
        if(!(Boolean)options.cdr1To3OnlyOption.getValue()) {
            for(int i = 1; i <= 4; i++) {
                newAnnotations.addAll(collectBoundaryDifferences("FR" + i, annotationsByTrack, onlyReportDifferences, i >= 2 || !cdr1To3Only, i <= 3 || !cdr1To3Only, note));
            }
        }
        // CDR starts and ends are always compared and always counted.
        for(int i = 1; i <= 3; i++) {
            newAnnotations.addAll(collectBoundaryDifferences("CDR" + i, annotationsByTrack, onlyReportDifferences, true, true, note));
        }
        // Gene comparisons run after the boundaries; their order only affects the order of the new
        // annotations.
        newAnnotations.addAll(collectGeneDifferences(vGeneLabel, annotationsByTrack, onlyReportDifferences, note));
        newAnnotations.addAll(collectGeneDifferences(dGeneLabel, annotationsByTrack, onlyReportDifferences, note));
        newAnnotations.addAll(collectGeneDifferences(jGeneLabel, annotationsByTrack, onlyReportDifferences, note));

        // A sequence with no disagreements is returned as it is; otherwise an editable copy gains
        // the extra track, leaving the original untouched.
        if(!newAnnotations.isEmpty()) {
            SequenceTrack differenceTrack = new SequenceTrack("Differences");
            differenceTrack.setAnnotations(newAnnotations);

            DefaultSequenceDocument newDocument = SequenceUtilities.createSequenceCopyEditable(document);
            newDocument.getTrackManager(false).addTrack(differenceTrack);
            return newDocument;
        }
        return document;
    }

    /**
     * Tallies the star-trimmed allele names each track reports for one gene label, updates that
     * label's statistics for every track, and marks the tracks that differ from a single leading
     * allele.
     */
    private List<SequenceAnnotation> collectGeneDifferences(String regionName, Map<String, RegionAnnotations> annotationsByTrack, boolean onlyReportDifferences, DifferenceReport note) {
        List<SequenceAnnotation> result = new ArrayList<>();
        Set<String> trackNames = annotationsByTrack.keySet();

        // Each track adds each distinct allele once, so a count is the number of tracks that
        // report that allele.
        com.nordedex.blast.FrequencyCounter<String> geneCounts = new com.nordedex.blast.FrequencyCounter<>();
        for(String trackName : trackNames) {
            for(String geneName : alleleNamesOf(regionName, annotationsByTrack, trackName)) {
                geneCounts.add(geneName);
            }
        }

        // Values are read by frequency; only the first two entries' counts are compared below to
        // decide whether one allele leads.
        List<String> geneConsensus = geneCounts.getValuesByFrequency(null);
        for(String trackName : trackNames) {
            RegionStats regionStats = note.regionStats.get(trackName);
            ArrayList<String> alleles = new ArrayList<>(alleleNamesOf(regionName, annotationsByTrack, trackName));
            RegionCounts counts = regionStats.committedCounts.get(regionName);
            // The set is never empty, because alleleNamesOf adds the Unknown label when nothing is
            // found.
            if(!alleles.get(0).equals(unknownLabel)) {
                counts.identifiedCount++;
            }

            // Agreement means at least one other track reported one of this track's alleles; it is
            // counted at most once per sequence.
            for(String allele: alleles) {
                if(geneCounts.getCount(allele) >= 2 && !allele.equals(unknownLabel)) {
                    counts.agreeCount++;
                    break;
                }
            }
            // Whether any real allele is shared by two or more tracks; the answer is the same for
            // every track of this sequence.
            for(String consensusAllele: geneConsensus) {
                if(geneCounts.getCount(consensusAllele) >= 2 && !consensusAllele.equals(unknownLabel)) {
                    counts.consensusCount++;
                    break;
                }
            }
        }

        // Only report when there is a single most frequent allele
        if(geneConsensus.size() >= 2 && geneCounts.getCount(geneConsensus.get(0)) != geneCounts.getCount(geneConsensus.get(1))) {
            // For example, with tracks A and B reporting IGHV1-2 and track C reporting IGHV3-23,
            // the counts are 2 and 1, so IGHV1-2 leads and only C can be marked.
            String consensusAllele = geneConsensus.get(0);
            // report consensus
            for(String trackName : trackNames) {
                // maxAllele is the largest track count among this track's alleles, i.e. how many
                // tracks share its best-supported answer.
                Set<String> alleles = alleleNamesOf(regionName, annotationsByTrack, trackName);
                int maxAllele = 0;
                for(String allele : alleles) {
                    int count = geneCounts.getCount(allele);
                    if(count > maxAllele) {
                        maxAllele = count;
                    }
                }
                // In only-differences mode, a track that agrees with at least one other track is
                // not marked, even if it disagrees with the leader.
                if(onlyReportDifferences && maxAllele >= 2) {
                    continue;
                }
                // Tracks that include the leading allele are never marked.
                if(alleles.contains(consensusAllele)) {
                    continue;
                }
                String annotationName;
                String tooltip;
                SequenceAnnotationInterval interval = null;
                // A track with no gene result is marked "_no_" and carries the leading allele as
                // its name, because it has no location of its own.
                if(alleles.contains(unknownLabel)) {
                    annotationName = regionName + "_no_" + trackName;
                    tooltip = consensusAllele;
                    // There is no allele on the annotation that failed to match consensus - find one that did, if any
                    for(String otherTrackName : trackNames) {
                        if(alleleNamesOf(regionName, annotationsByTrack, otherTrackName).contains(consensusAllele)) {
                            // Borrows the position of the first track that reported the leading
                            // allele.
                            interval = findAnnotation(regionName, annotationsByTrack, otherTrackName).getInterval();
                            break;
                        }
                    }
                }
                else {
                    // When Unknown leads, a track that did report a gene is marked "_found_";
                    // otherwise it is a "_diff_".
                    if(consensusAllele.equals(unknownLabel)) {
                        annotationName = regionName + "_found_" + trackName;
                    }
                    else {
                        annotationName = regionName + "_diff_" + trackName;
                    }
                    tooltip = StringUtilities.join("; ", alleles);
                    // The track has its own annotation here, since a missing annotation would have
                    // yielded Unknown.
                    interval = findAnnotation(regionName, annotationsByTrack, trackName).getInterval();
                }
                // As copyAnnotation shows, the first constructor argument is the name and the
                // second the type, so the allele text becomes the name and the label becomes the
                // type.
                result.add(new SequenceAnnotation(tooltip, annotationName, new SequenceAnnotationInterval[]{interval}));
            }
        }

        return result;
    }

    /**
     * Splits the region's annotation name into allele names, treating commas as semicolons and
     * dropping the "*..." suffix. For example, "IGHV1-2*01,IGHV1-2*02" gives {IGHV1-2}, and a
     * missing annotation gives {Unknown}.
     */
    private Set<String> alleleNamesOf(String regionName, Map<String, RegionAnnotations> annotationsByTrack, String trackName) {
        SequenceAnnotation trackAnnotation = findAnnotation(regionName, annotationsByTrack, trackName);
        Set<String> trackAlleleNames = new LinkedHashSet<>();
        if(trackAnnotation != null) {
            for(String allele : Splitter.on(";").split(trackAnnotation.getName().replace(',', ';'))) {
                int index = allele.indexOf("*");
                // The suffix is cut only when the star is not the first character.
                if(index > 0) {
                    allele = allele.substring(0, index);
                }
                trackAlleleNames.add(allele);
            }
        }
        if(trackAlleleNames.isEmpty()) {
            trackAlleleNames.add(unknownLabel);
        }
        return trackAlleleNames;
    }

    /**
     * Returns null when the track or the region is absent.
     */
    private SequenceAnnotation findAnnotation(String regionName, Map<String, RegionAnnotations> annotationsByTrack, String trackName) {
        RegionAnnotations regionAnnotations = annotationsByTrack.get(trackName);
        SequenceAnnotation trackAnnotation = regionAnnotations != null ? regionAnnotations.annotationsByRegion.get(regionName) : null;
        return trackAnnotation;
    }

    /**
     * Collects every track's start and end for the region, with -1 for missing or truncated ends;
     * -1 is tallied as an ordinary value, so "not found" can itself be the majority.
     */
    private List<SequenceAnnotation> collectBoundaryDifferences(String regionName, Map<String, RegionAnnotations> annotationsByTrack, boolean onlyReportDifferences, boolean reportStart, boolean reportEnd, DifferenceReport note) {
        ArrayList<SequenceAnnotation> result = new ArrayList<>();
        Set<String> trackNames = annotationsByTrack.keySet();

        com.nordedex.blast.FrequencyCounter<Integer> starts = new com.nordedex.blast.FrequencyCounter<>();
        com.nordedex.blast.FrequencyCounter<Integer> ends = new com.nordedex.blast.FrequencyCounter<>();
        for(String trackName : trackNames) {
            int start = findBoundaryIndex(regionName, trackName, annotationsByTrack, true);
            int end = findBoundaryIndex(regionName, trackName, annotationsByTrack, false);
            starts.add(start);
            ends.add(end);
        }
        if(reportStart) {
            addBoundaryDifferences(regionName, annotationsByTrack, result, trackNames, starts, true, onlyReportDifferences, note);
        }
        if(reportEnd) {
            addBoundaryDifferences(regionName, annotationsByTrack, result, trackNames, ends, false, onlyReportDifferences, note);
        }
        return result;
    }

    /**
     * Adds 3-base markers where a track's boundary differs from a single most frequent position,
     * then records this boundary's pending statistics for every track.
     */
    private void addBoundaryDifferences(String regionName, Map<String, RegionAnnotations> annotationsByTrack, List<SequenceAnnotation> result, Set<String> names, com.nordedex.blast.FrequencyCounter<Integer> ints, boolean isStart, boolean onlyReportDifferences, DifferenceReport note) {
        List<Integer> consensunsBeforeCompression = ints.getValuesByFrequency(null);
        // Markers are drawn only when the top position has a strictly higher count than the
        // runner-up; a tie, or a single distinct value, draws none.
        if(consensunsBeforeCompression.size() >= 2 && ints.getCount(consensunsBeforeCompression.get(0)) != ints.getCount(consensunsBeforeCompression.get(1))) {
            int consensus = consensunsBeforeCompression.get(0);
            for(String trackName : names) {
                int index = findBoundaryIndex(regionName, trackName, annotationsByTrack, isStart);
                int count = ints.getCount(index);
                // In only-differences mode, a position that another track shares is not marked.
                if(onlyReportDifferences && count >= 2) {
                    continue;
                }

                SequenceAnnotation newAnnotation = makeDifferenceAnnotation(regionName, trackName, index, consensus, isStart);
                if(newAnnotation != null) {
                    // When the previous marker in this region has the same name and type, the two
                    // merge. For example, a track's FR2 start marker at 50–52 followed directly by
                    // its end marker at 118–120 becomes one annotation spanning 50–120.
                    if(result.size() > 0) {
                        SequenceAnnotation lastAnnotation = result.get(result.size() - 1);
                        if(lastAnnotation.getType().equals(newAnnotation.getType()) && lastAnnotation.getName().equals(newAnnotation.getName())) {
                            newAnnotation.setIntervals(Collections.singletonList(
                                    new SequenceAnnotationInterval(
                                            lastAnnotation.getInterval().getMinimumIndex(),
                                            newAnnotation.getInterval().getMaximumIndex()
                                    )
                            ));
                            result.remove(result.size() - 1);
                        }
                    }
                    result.add(newAnnotation);
                }
            }
        }
        // Statistics are recorded even when no markers were drawn, under keys such as
        // "CDR1_start".
        String regionLabel = regionName + (isStart ? "_start" : "_end");
        for(String trackName : names) {
            // computeIfAbsent creates the entry the first time a region boundary is seen and adds
            // to it for every later sequence.
            RegionCounts counts = note.regionStats.get(trackName).pendingCounts.computeIfAbsent(regionLabel, key -> new RegionCounts());
            int index = findBoundaryIndex(regionName, trackName, annotationsByTrack, isStart);
            int count = ints.getCount(index);
            // A real boundary counts as identified, and as agreeing when at least one other track
            // has the same index.
            if(index != -1) {
                counts.identifiedCount++;
                if(count >= 2) {
                    counts.agreeCount++;
                }
            }
            // Consensus is counted when any real position is shared by two or more tracks,
            // whatever this track reported.
            for(int anInt : consensunsBeforeCompression) {
                if(anInt != -1 && ints.getCount(anInt) >= 2) {
                    counts.consensusCount++;
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the track matches the consensus. Otherwise it builds a 3-base marker at
     * the track's position or, if the track has none, at the consensus. For example, a missing
     * start with consensus 100 gives 100–102, and a missing end with consensus 300 gives 298–300.
     */
    private SequenceAnnotation makeDifferenceAnnotation(String regionName, String trackName, int index, int consensus, boolean isStart) {
        if(index == consensus) {
            return null;
        }

        // Reaching here with index -1 means the consensus is a real position, because equal values
        // already returned.
        if(index == -1) {
            // Track does not have this boundary
            SequenceAnnotationInterval interval = isStart ? new SequenceAnnotationInterval(
                    consensus,
                    consensus + 2,
                    SequenceAnnotationInterval.Direction.leftToRight,
                    false,
                    true
            ) : new SequenceAnnotationInterval(
                    consensus - 2,
                    consensus,
                    SequenceAnnotationInterval.Direction.leftToRight,
                    true,
                    false
            );
            // For that one named track, a missing FR1 start is never marked.
            if(trackName.equals("MIXCR") && regionName.equals("FR1") && isStart) {
                return null;
            }
            return new SequenceAnnotation(regionName, regionName + "_no_" + trackName, new SequenceAnnotationInterval[]{interval});
        }
        else {
            SequenceAnnotationInterval interval = isStart ? new SequenceAnnotationInterval(
                    index,
                    index + 2,
                    SequenceAnnotationInterval.Direction.leftToRight,
                    false,
                    true
            ) : new SequenceAnnotationInterval(
                    index - 2,
                    index,
                    SequenceAnnotationInterval.Direction.leftToRight,
                    true,
                    false
            );
            // "_found_" when the majority found no boundary but this track did; otherwise
            // "_diff_".
            String tooltip = consensus == -1 ? regionName + "_found_" + trackName : regionName + "_diff_" + trackName;
            return new SequenceAnnotation(regionName, tooltip, new SequenceAnnotationInterval[]{interval});
        }
    }

    /**
     * Returns the 1-based minimum index for a start or the maximum for an end, or -1 when the
     * region is absent or truncated on that side.
     */
    private int findBoundaryIndex(String regionName, String trackName, Map<String, RegionAnnotations> annotationsByTrack, boolean isStart) {
        SequenceAnnotation trackAnnotation = findAnnotation(regionName, annotationsByTrack, trackName);
        if(trackAnnotation != null) {
            SequenceAnnotationInterval interval = trackAnnotation.getInterval();
            if(isStart) {
                if(!interval.isTruncatedAtMinimumIndex()) {
                    return interval.getMinimumIndex();
                }
            }
            else {
                if(!interval.isTruncatedAtMaximumIndex()) {
                    // Trim the FR4 end back to a whole number of codons
                    int index = interval.getMaximumIndex();
                    // Example: FR4 spanning 340–374 has length 35, and 35 % 3 = 2, so the end is
                    // reported as 372. This is skipped when the start is truncated, because the
                    // length then says nothing about the frame.
                    if(interval.getLength() % 3 != 0 && !interval.isTruncatedAtMinimumIndex() && regionName.equals("FR4")) {
                        index -= interval.getLength() % 3;
                    }
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Map key made of name and residues; equals and hashCode use the same two fields.
     */
    private static class NameSequenceKey {
        final String name;
        final String sequence;

        public NameSequenceKey(String name, String sequence) {
            this.name = name;
            this.sequence = sequence;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            NameSequenceKey that = (NameSequenceKey) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(sequence, that.sequence);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, sequence);
        }
    }

    /**
     * Groups the document's nucleotide sequences by name plus upper-cased residues, so duplicates
     * share one list in input order.
     */
    private static Map<NameSequenceKey, List<SequenceDocument>> groupByNameAndSequence(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(annotatedPluginDocument), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        Map<NameSequenceKey, List<SequenceDocument>> result = new LinkedHashMap<>();
        for(SequenceDocument sequence : sequences) {
            // Upper-casing makes residues that differ only in case count as the same sequence.
            NameSequenceKey key = new NameSequenceKey(sequence.getName(), sequence.getSequenceString().toUpperCase());
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(sequence);
        }
        return result;
    }

    /**
     * Pairs sequences across the two inputs by name and residues, and emits one sequence for each
     * group whose annotation sets do not match, with one track per matched copy.
     */
    private AnnotatedPluginDocument buildSequenceDifferences(AnnotatedPluginDocument one, AnnotatedPluginDocument two) throws DocumentOperationException {
        Map<NameSequenceKey, List<SequenceDocument>> oneSequences = groupByNameAndSequence(one);
        Map<NameSequenceKey, List<SequenceDocument>> twoSequences = groupByNameAndSequence(two);

        // Union of keys, first input's keys first; a key found in only one input is compared
        // against an empty list and so always differs.
        Set<NameSequenceKey> keys = new LinkedHashSet<>();
        keys.addAll(oneSequences.keySet());
        keys.addAll(twoSequences.keySet());

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for(NameSequenceKey key : keys) {
            List<SequenceDocument> oneMatches = oneSequences.get(key);
            List<SequenceDocument> twoMatches = twoSequences.get(key);
            if(oneMatches == null) {
                oneMatches = Collections.emptyList();
            }
            if(twoMatches == null) {
                twoMatches = Collections.emptyList();
            }
            // A group is the same only if every copy on each side has an equivalent annotation set
            // on the other side.
            boolean same = true;

            Set<SequenceAnnotation> oneUniqueAnnotations = new LinkedHashSet<>();
            Set<SequenceAnnotation> twoUniqueAnnotations = new LinkedHashSet<>();

            for(SequenceDocument oneMatch : oneMatches) {
                oneUniqueAnnotations.addAll(getAnnotationsWithinSequence(oneMatch));
                if(!containsEquivalentSequence(twoMatches, oneMatch)) {
                    same = false;
                }
            }
            for(SequenceDocument twoMatch : twoMatches) {
                twoUniqueAnnotations.addAll(getAnnotationsWithinSequence(twoMatch));
                if(!containsEquivalentSequence(oneMatches, twoMatch)) {
                    same = false;
                }
            }
            if(!same) {
                // At least one list is non-empty because the key came from one of the maps; its
                // annotations are cleared so only the new tracks show.
                DefaultSequenceDocument difference = SequenceUtilities.createSequenceCopyEditable(oneMatches.size() > 0 ? oneMatches.get(0) : twoMatches.get(0));
                difference.setAnnotations(Collections.<SequenceAnnotation>emptyList());
                // Each side's annotations that do not appear among the other side's annotations
                // are coloured.
                addDifferenceTracks(one, oneMatches, twoUniqueAnnotations, difference);
                addDifferenceTracks(two, twoMatches, oneUniqueAnnotations, difference);
                builder.addSequence(difference, ProgressListener.EMPTY);
            }
        }
        // Returning null lets the caller's list drop the document when nothing differs.
        if(builder.getNumberOfSequences() == 0) {
            return null;
        }
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(builder.toSequenceListDocument(ProgressListener.EMPTY));
        result.setName("Annotation Differences between " + one.getName() + " and " + two.getName());
        return result;
    }

    private void addDifferenceTracks(AnnotatedPluginDocument document, List<SequenceDocument> matches, Set<SequenceAnnotation> otherAnnotations, DefaultSequenceDocument difference) {
        for(int i = 0; i < matches.size(); i++) {
            SequenceDocument match = matches.get(i);
            // Tracks are named after the input document, with 1, 2… appended when it has several
            // copies of the sequence, e.g. "Run1", "Run2".
            SequenceTrack track = new SequenceTrack(document.getName() + (matches.size() > 1 ? (i + 1) : ""));
            track.setAnnotations(colorUniqueAnnotations(match, otherAnnotations));
            difference.getTrackManager(false).addTrack(track);
        }
    }

    /**
     * True when any listed sequence has the same set of in-range annotation copies; residues
     * already match through the grouping key.
     */
    private boolean containsEquivalentSequence(List<SequenceDocument> oneMatches, SequenceDocument sequenceDocument) {
        boolean result = false;
        for(SequenceDocument oneMatch : oneMatches) {
            if(getAnnotationsWithinSequence(sequenceDocument).equals(getAnnotationsWithinSequence(oneMatch))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Keeps each annotation, but replaces those whose name/type/interval copy is not in the
     * excluded set with a copy carrying an orange (#ffc800) Color qualifier.
     */
    private List<SequenceAnnotation> colorUniqueAnnotations(SequenceDocument sequenceDocument, Set<SequenceAnnotation> timesToExclude) {
        List<SequenceAnnotation> result = new ArrayList<>();
        for(SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            if(!timesToExclude.contains(copyAnnotation(annotation))) {
                annotation = new SequenceAnnotation(annotation);
                Color color = Color.ORANGE;
                annotation.setQualifier("Color", String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
            }
            result.add(annotation);
        }
        return result;
    }

    /**
     * Maps each sequence's name to upper case.
     */
    private List<String> getUpperCaseNames(List<? extends SequenceDocument> matches) {
        return matches.stream().map(sequenceDocument -> sequenceDocument.getName().toUpperCase()).collect(Collectors.toList());
    }

    /**
     * Copies of the annotations that have an interval overlapping positions 1 to the sequence
     * length; as a set, order is ignored and equal copies merge.
     */
    private Set<SequenceAnnotation> getAnnotationsWithinSequence(SequenceDocument sequenceDocument) {
        return (Set<SequenceAnnotation>)sequenceDocument.getSequenceAnnotations().stream()
                .map(this::copyAnnotation)
                .filter(a -> {
                    for(SequenceAnnotationInterval i : a.getIntervals()) {
                        if(i.getMaximumIndex() >= 1 && i.getMinimumIndex() <= sequenceDocument.getSequenceLength()) {
                            return true;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toSet());
    }

    /**
     * Copies sorted by type, then minimum and maximum index of the interval.
     */
    private List<SequenceAnnotation> getSortedCopies(SequenceDocument sequenceDocument) {
        List<SequenceAnnotation> result = new ArrayList<>();
        for(SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            result.add(copyAnnotation(annotation));
        }
        result.sort(
                Comparator
                        .comparing(SequenceAnnotation::getType)
                        .thenComparing(a -> a.getInterval().getMinimumIndex())
                        .thenComparing(a -> a.getInterval().getMaximumIndex())
        );
        return result;
    }

    /**
     * Rebuilds an annotation from its name, type and the interval from getInterval(), so
     * qualifiers play no part in later equality checks.
     */
    private SequenceAnnotation copyAnnotation(SequenceAnnotation annotation) {
        return new SequenceAnnotation(annotation.getName(), annotation.getType(), new SequenceAnnotationInterval[]{annotation.getInterval()});
    }

    /**
     * Text report: genes unique to each input first, then each input's full gene list, all sorted.
     */
    private AnnotatedPluginDocument buildGeneNameReport(AnnotatedPluginDocument one, AnnotatedPluginDocument two) throws DocumentOperationException {
        Set<String> oneGenes = collectGeneNames(one);
        Set<String> twoGenes = collectGeneNames(two);

        StringBuilder sb = new StringBuilder();
        appendUniqueGenes(one.getName(), oneGenes, twoGenes, sb);
        appendUniqueGenes(two.getName(), twoGenes, oneGenes, sb);

        // Lines are also printed by appendGeneList.
        appendGeneList(one.getName() + " used", sb, oneGenes);
        appendGeneList(two.getName() + " used", sb, twoGenes);

        return DocumentUtilities.createAnnotatedPluginDocument(new TextDocument(sb.toString(), "Comparison of Gene Names Used", TextDocument.Format.Plain));
    }

    /**
     * Genes in the first set but not the second; the input sets are left unchanged.
     */
    private void appendUniqueGenes(String oneName, Set<String> oneGenes, Set<String> twoGenes, StringBuilder sb) {
        Set<String> difference = new HashSet<>(oneGenes);
        difference.removeAll(twoGenes);
        appendGeneList(oneName + " unique", sb, difference);
    }

    /**
     * Writes "label: count: a, b", e.g. "X unique: 2: IGHJ4, IGHV1-2", separated by a blank line.
     */
    private void appendGeneList(String oneName, StringBuilder sb, Set<String> genes) {
        List<String> sorted = new ArrayList<>(genes);
        Collections.sort(sorted);
        String line = oneName + ": " + sorted.size() + ": " + StringUtilities.join(", ", sorted);
        GeneralUtilities.println(line);
        sb.append(line).append("\n\n");
    }

    /**
     * Union of gene names over every nucleotide sequence in the document.
     */
    private Set<String> collectGeneNames(AnnotatedPluginDocument one) throws DocumentOperationException {
        Set<String> result = new HashSet<>();
        for(SequenceDocument sequence : SequenceUtilities.getSequences(Collections.singletonList(one), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
            Set<String> names = getGeneNames(sequence);
            result.addAll(names);
        }
        return result;
    }

    /**
     * Gathers gene names from sequence and track annotations, either from the names of gene-typed
     * annotations or from "gene" qualifiers, then trims the allele suffix and upper-cases each
     * one. For example, "IGHV3-23*01;IGHV3-23D*01" gives IGHV3-23 and IGHV3-23D.
     */
    private Set<String> getGeneNames(SequenceDocument sequence) {
        Set<String> result = new HashSet<>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequence)) {
            String type = annotation.getType().toLowerCase();
            // Types containing "gene" count, except those containing "geneious" unless they
            // contain "geneious-gene".
            if(type.contains("gene") && (!type.contains("geneious") || type.contains("geneious-gene"))) {
                result.addAll(Arrays.asList(annotation.getName().toUpperCase().split(";")));
            }
            else {
                // For any other annotation, values of qualifiers named "gene", in any case, are
                // collected.
                for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                    if(qualifier.getName().equalsIgnoreCase("gene")) {
                        result.add(qualifier.getValue());
                    }
                }
            }
        }
        // Unlike alleleNamesOf, a star at position 0 also cuts the name here.
        result = result.stream().map(s -> {
                    int index = s.indexOf('*');
                    if(index >= 0) {
                        s = s.substring(0, index);
                    }
                    return s.toUpperCase();
                }
        ).collect(Collectors.toSet());

        return result;
    }

    /**
     * Builds a new document, keeping the input's name, that holds only the sequences
     * isFullyInFrame accepts at the given threshold.
     */
    private AnnotatedPluginDocument filterByFrame(
            AnnotatedPluginDocument document, ProgressListener progressListener, int threshold, boolean cdr1to3Only) throws DocumentOperationException {
        // Two subtasks: loading the sequences, then one inner subtask per sequence checked.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        progress.beginNextSubtask();
        CompositeProgressListener inner = new CompositeProgressListener(progress, sequences.size());
        List<SequenceDocument> filtered = new ArrayList<>();
        for(SequenceDocument sequence : sequences) {
            inner.beginSubtask();
            if(isFullyInFrame(sequence, threshold, cdr1to3Only)) {
                filtered.add(sequence);
            }
        }
        DefaultSequenceListDocument document1 = NextgenBiologicsDatabaseCreatorStep3.toSequenceListDocument(filtered);
        document1.setName(document.getName());
        return DocumentUtilities.createAnnotatedPluginDocument(document1);
    }

    /**
     * Groups FR annotations per algorithm and evaluates only groups with exactly four. Any such
     * group that fails the frame check rejects the sequence outright, and the rest must reach the
     * threshold. For example, with threshold 2, group A with four FRs passing and group B with
     * three gives 1 < 2, so the sequence is rejected.
     */
    private boolean isFullyInFrame(SequenceDocument sequenceDocument, int threshold, boolean cdr1to3Only) {
        List<List<SequenceAnnotation>> annotationsByTrack = groupFrameworkAnnotations(sequenceDocument);

        String sequence = sequenceDocument.getSequenceString();
        int algorithms = 0;
        for(List<SequenceAnnotation> trackAnnotations: annotationsByTrack) {
            // Groups with fewer or more than four FRs neither count toward the threshold nor
            // reject the sequence.
            if(trackAnnotations.size() == 4 && isOpenReadingFrame(sequence, trackAnnotations, cdr1to3Only)) {
                ++algorithms;
            }
            if(trackAnnotations.size() == 4 && !isOpenReadingFrame(sequence, trackAnnotations, cdr1to3Only)) {
                return false;
            }
        }
        // If no group has four FRs, algorithms stays 0 and any threshold of 1 or more rejects the
        // sequence.
        return algorithms >= threshold;
    }

    /**
     * Drops sequences that carry any listed gene name, keeping the document's name; an empty list
     * returns the same document without copying.
     */
    private AnnotatedPluginDocument excludeGeneMatches(
            AnnotatedPluginDocument document, ProgressListener progressListener, String rawExcludeList) throws DocumentOperationException {
        Set<String> excluded = new LinkedHashSet<>();
        // For example, "ighv1-2, IGHJ4" becomes {ighv1-2, ighj4}, and blank entries are skipped.
        for(String gene : rawExcludeList.split(",")) {
            String trimmed = gene.trim().toLowerCase();
            if(!trimmed.isEmpty()) {
                excluded.add(trimmed);
            }
        }
        if(excluded.isEmpty()) {
            return document;
        }

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        progress.beginNextSubtask();
        CompositeProgressListener inner = new CompositeProgressListener(progress, sequences.size());
        List<SequenceDocument> filtered = new ArrayList<>();
        for(SequenceDocument sequence : sequences) {
            inner.beginSubtask();
            if(!hasExcludedGene(sequence, excluded)) {
                filtered.add(sequence);
            }
        }
        DefaultSequenceListDocument document1 = NextgenBiologicsDatabaseCreatorStep3.toSequenceListDocument(filtered);
        document1.setName(document.getName());
        return DocumentUtilities.createAnnotatedPluginDocument(document1);
    }

    private boolean hasExcludedGene(SequenceDocument sequence, Set<String> excluded) {
        for(String gene : getGeneNames(sequence)) {
            // Both sides are lower-cased, so the match ignores case.
            if(excluded.contains(gene.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that one algorithm's FR annotations lie in one frame and that the span they cover
     * translates without a stop codon. When CDR-only is on, FR1 and FR4 may have any length, FR1
     * may be truncated at its start and FR4 at its finish.
     */
    private static boolean isOpenReadingFrame(String sequence, List<SequenceAnnotation> annotations, boolean cdr1to3Only) {
        int startIndex = Integer.MAX_VALUE;
        int endIndex = Integer.MIN_VALUE;

        // The direction of the first annotation decides for the whole group; the sequence and
        // copies of the annotations are flipped so every later check reads left to right.
        if(annotations.get(0).getInterval().getDirection().isDirectedLeft()) {
            sequence = SequenceUtilities.reverseComplement(sequence).toString();
            final int length = sequence.length();
            annotations = annotations.stream().map(a -> new SequenceAnnotation(a).reverse(length, SequenceDocument.Alphabet.NUCLEOTIDE)).collect(Collectors.toList());
        }

        for(SequenceAnnotation annotation : annotations) {
            SequenceAnnotationInterval interval = annotation.getInterval();
            boolean isFr1 = cdr1to3Only && annotation.getName().equals("FR1"), isFr4 = cdr1to3Only && annotation.getName().equals("FR4");
            // Every FR other than an exempt FR1/FR4 must have a length that is a multiple of 3.
            if(!isFr1 && !isFr4 && interval.getLength() % 3 != 0) {
                return false;
            }
            // A fully bounded FR with a partial codon fails unless it is an exempt FR4.
            if(!interval.isTruncatedAtMinimumIndex() && !interval.isTruncatedAtMaximumIndex() && interval.getLength() % 3 != 0 && !isFr4) {
                return false;
            }
            // Start and finish follow the direction of reading, whereas minimum and maximum refer
            // to the forward coordinates used elsewhere.
            if(!isFr1 && interval.isTruncatedAtStartIndex()) {
                return false;
            }
            if(!isFr4 && interval.isTruncatedAtFinishIndex()) {
                return false;
            }
            // Across untruncated ends, startIndex becomes the leftmost boundary and endIndex the
            // rightmost. For example, FR1 1–75 through FR4 320–352 give 1 and 352.
            if(!interval.isTruncatedAtMinimumIndex()) {
                startIndex = Math.min(startIndex, interval.getMinimumIndex());
                // The stretch before this annotation ends just before its minimum index
                endIndex = Math.max(endIndex, interval.getMinimumIndex() - 1);
            }
            if(!interval.isTruncatedAtMaximumIndex()) {
                startIndex = Math.min(startIndex, interval.getMaximumIndex() + 1);
                endIndex = Math.max(endIndex, interval.getMaximumIndex());
            }
        }
        if(startIndex == Integer.MAX_VALUE || endIndex == Integer.MIN_VALUE) {
            // We cannot determine the frame at all
            return false;
        }

        for(SequenceAnnotation annotation : annotations){
            SequenceAnnotationInterval interval = annotation.getInterval();
            // Every untruncated region start must sit a multiple of 3 from startIndex; for
            // example, FR2 at 76 with start 1 gives 75 % 3 = 0.
            if(!interval.isTruncatedAtMinimumIndex() && (interval.getMinimumIndex() - startIndex) % 3 != 0) {
                return false;
            }
        }

        // Indices are 1-based and inclusive, so the substring runs from startIndex-1 to endIndex.
        String subsequence = sequence.substring(startIndex - 1, endIndex);
        // Translated with the universal genetic code; a stop codon shows up as '*'.
        String translation = com.nordedex.utilities.Translator.forGeneticCode(GeneticCode.UNIVERSAL).translate(subsequence, 0, subsequence.length(), null, false);
        if(translation == null) {
            throw new IllegalStateException();
        }

        if(translation.indexOf('*') >= 0) {
            // Stop codon within the translated region
            return false;
        }

        return true;
    }

    /**
     * Builds one FR list per algorithm. Sequence-level FR1–FR4 annotations are keyed by the part
     * of their type before the first dash, and each track's single-interval FR annotations are
     * keyed by the track name. Each list is sorted by name so FR1 comes first.
     */
    private List<List<SequenceAnnotation>> groupFrameworkAnnotations(SequenceDocument sequenceDocument) {
        List<SequenceAnnotation> frameworkAnnotations = sequenceDocument.getSequenceAnnotations();
        Map<String, List<SequenceAnnotation>> result = new HashMap<>();
        for(SequenceAnnotation annotation: frameworkAnnotations) {
            String name = annotation.getName();
            String type = annotation.getType();
            if(name.equals("FR1") || name.equals("FR2") || name.equals("FR3") || name.equals("FR4")) {
                int dashIndex = type.indexOf('-');
                // Types with no dash, or with a dash as the first character, are not grouped.
                if(dashIndex >= 1) {
                    String key = type.substring(0, dashIndex);
                    List<SequenceAnnotation> list = result.computeIfAbsent(key, key2 -> new ArrayList<>());
                    list.add(annotation);
                }
            }
        }
        // A track whose name equals a type prefix replaces that sequence-level group.
        for(SequenceTrack track : SequenceTrack.getTracks(sequenceDocument)) {
            List<SequenceAnnotation> annotations = (List<SequenceAnnotation>)track.getSequenceAnnotations(ProgressListener.EMPTY).stream()
                    .filter(a -> {
                        String name = a.getName();
                        return name.startsWith("FR") && a.getNumberOfIntervals() == 1;
                    })
                    .collect(Collectors.toList());
            result.put(track.getName(), new ArrayList<>(annotations));
        }
        List<List<SequenceAnnotation>> ann = new ArrayList<>();
        for(Map.Entry<String, List<SequenceAnnotation>> entry : result.entrySet()) {
            List<SequenceAnnotation> list = entry.getValue();
            // Name order puts FR1 at index 0, which isOpenReadingFrame uses to read the group's
            // direction; the order of the groups themselves follows the HashMap and does not
            // affect the result.
            list.sort(Comparator.comparing(a -> a.getName()));
            ann.add(list);
        }
        return ann;
    }
}
