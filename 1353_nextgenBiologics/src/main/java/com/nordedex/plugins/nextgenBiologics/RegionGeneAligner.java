/*
 * Builds an in-memory database of germline gene segments for one region kind (V, D, J or C) from
 * annotated reference sequences, then aligns query sequences against it with BLAST to produce gene
 * annotations. Callers first feed reference annotations through addGeneAnnotation, which extracts
 * and deduplicates segment sequences into index-aligned lists, then call runBlast once to build
 * the database, then call findAnnotations per query. The alignment narrows a search window using
 * neighbouring region annotations and forbidden intervals, picks a best hit plus equally scoring
 * alternatives by identity, writes trim and source-match qualifiers, and may re-run itself once on
 * a narrower window. Timing totals accumulate across calls until logTiming or finish resets them.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.BlastDatabaseType;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.logging.ProcessTimer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

/**
 * Aligns portions of sequences against a database of germline genes.
 */
public class RegionGeneAligner {

    /**
     * Trim counts passed between neighbouring regions: J and C annotations get leadingTrim and V
     * annotations get trailingTrim, and a later search reads them from the upstream or downstream
     * preset annotation to let its window overlap that neighbour.
     */
    private static final String leadingTrimQualifier = "leadingTrim";
    private static final String trailingTrimQualifier = "trailingTrim";

    /**
     * Qualifier names written by addSourceQualifiers to report how closely the chosen database
     * gene matched the query.
     */
    public static final String sourceMismatches = "Source-Mismatches";
    public static final String sourceIdentity = "Source-Identity";
    public static final String sourceCoverage = "Source-Coverage";

    /**
     * Holds a ';'-joined list of chains on each database annotation; it is written with toString
     * and read back with BiologicsChain.valueOf.
     */
    public static final String chain = "Chain";
    /**
     * Read in addGeneAnnotation, where any value starting with "CH1+" is collapsed to "CH1".
     */
    public static final String regionTypeQualifier = "sourceRegionType";

    /**
     * annotations, sequences and differentChainFlags get exactly one entry per distinct stored
     * sequence, at the same position, so a BLAST hit's sequenceIndex addresses all three.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    /**
     * For each numbering-style annotation type, one list per stored sequence, appended in the same
     * order as sequences, holding that gene's sub-region annotations (possibly empty).
     */
    private Map<String, List<List<SequenceAnnotation>>> annotationsByType = new HashMap<String, List<List<SequenceAnnotation>>>();
    private List<String> sequences = new ArrayList<String>();
    private List<Boolean> differentChainFlags = new ArrayList<Boolean>();

    /**
     * Stays null until runBlast builds the database; findAnnotations needs it.
     */
    private GeneiousBlast blast;
    /**
     * Millisecond accumulators, added to only when timingEnabled; AtomicLong lets concurrent
     * findAnnotations calls add without losing updates.
     */
    private AtomicLong totalTimeMs = new AtomicLong();
    private AtomicLong blastTimeMs = new AtomicLong();
    private String regionName;
    /**
     * Passed to BlastDatabaseType.forType and also used as the minimum window length below which
     * no search is run.
     */
    private int dbType;
    private int threshold;
    private BiologicsChain biologicsChain;
    /**
     * Region names of the neighbours; when set, a search returns nothing unless a preset
     * annotation with a matching "Region" qualifier is supplied.
     */
    private final String upstreamRegion;
    private final String downstreamRegion;
    /**
     * When positive, searches need ungapped hits of at least 75 bases with word size 1, and it
     * widens the allowed gap between merged hits.
     */
    private int offset;
    /**
     * When false, V and J full-length re-searches are extended back to the window edge rather than
     * only to the aligned span.
     */
    private boolean fullLength;
    private boolean timingEnabled;
    /**
     * Deduplication maps keyed by the extracted sequence (for D, the tripled form), giving the
     * first gene name stored and the list position of that entry.
     */
    private Map<String, String> geneNameBySequence = new HashMap<String, String>();
    private Map<String, Integer> indexBySequence = new HashMap<String, Integer>();

    /**
     * @param regionName         one of "V-REGION", "C-REGION", "D-REGION" or "J-REGION"
     */
    public RegionGeneAligner(String regionName, int dbType, int threshold, BiologicsChain biologicsChain,
                             String upstreamRegion, String downstreamRegion, int offset, boolean fullLength, boolean timingEnabled) {
        this.regionName = regionName;
        this.dbType = dbType;
        this.threshold = threshold;
        this.biologicsChain = biologicsChain;
        this.upstreamRegion = upstreamRegion;
        this.downstreamRegion = downstreamRegion;
        this.offset = offset;
        this.fullLength = fullLength;
        this.timingEnabled = timingEnabled;
    }

    public boolean isLightChain() {
        return biologicsChain.isLight();
    }

    public BiologicsChain getChain() {
        return biologicsChain;
    }

    /**
     * Logs both totals and resets them, so each log line covers only the time since the previous
     * log.
     */
    public void logTiming() {
        if (timingEnabled) {
            ProcessTimer.logInfo(biologicsChain.toString() + regionName + ": Total:" + StringUtilities.commaFormat(totalTimeMs.get()) + " ms. Blast: " + StringUtilities.commaFormat(blastTimeMs.get()) + " ms");
            blastTimeMs.set(0);
            totalTimeMs.set(0);
        }
    }

    /**
     * Returns false for every name, so the caller's skip check never drops an annotation.
     */
    private boolean isSkipped(String sequence) {
        return false;
    }


    /**
     * Extracts one reference gene segment from sourceSequence and stores it with a cleaned copy of
     * its annotation, unless the annotation is for another region, has no usable intervals, mixes
     * directions or lacks a gene name. A sequence already stored is not added again; its chain and
     * gene names are merged into the existing entry instead.
     */
    public void addGeneAnnotation(String sourceSequence, String sourceSequenceName, SequenceAnnotation ann,
                                  NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour,
                                  SequenceAnnotation upstreamRegion,
                                  BiologicsChain chain, SequenceDocument doc) throws DocumentOperationException {

        // Annotations from a chain other than this aligner's are kept only for J, and then carry a
        // flag that later filters distant hits and doubles their identity shortfall.
        boolean differentChain = getChain() != null && getChain() != chain;
        if (differentChain && !isJRegion()) {
            return;
        }


        // Matching example for regionName "V-REGION": a "gene" annotation must be named "V-REGION"
        // or, ignoring case, "v-gene"; any other annotation must have type "v_segment", ignoring
        // case.
        if (ann.getType().equalsIgnoreCase("gene")) {
            if (!ann.getName().equals(regionName) && !ann.getName().equalsIgnoreCase(regionName.toLowerCase().replace("region", "gene"))) {
                return;
            }
        } else {
            if (!ann.getType().equalsIgnoreCase(regionName.toLowerCase().replace("-region", "_segment"))) {
                return;
            }

        }


        // A separate list so that each clipped interval can be stored back in place before the
        // sequence is extracted.
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(ann.getIntervals());
        if(intervals.isEmpty()) {
            return;
        }

        if (isSkipped(sourceSequenceName)) {
            return;
        }

        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        boolean truncatedStart = false;
        boolean truncatedFinish = false;
        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);

            // Clips the interval to 1..length of the source; a null result means it lies wholly
            // outside, and the whole annotation is dropped.
            interval = interval.truncate(1, sourceSequence.length());
            if (interval == null) {
                return;
            }

            //don't allow large V-regions that contain a little bit of leader
            if (isVRegion() && upstreamRegion != null && upstreamRegion.getNumberOfIntervals() == 1 && !upstreamRegion.getInterval().isTruncatedAtStartIndex()) {
                // Rightward intervals are clipped to start no earlier than the upstream
                // annotation's minimum index, leftward ones to end no later than its maximum
                // index.
                if (interval.getDirection().isDirectedRight()) {
                    interval = interval.truncate(upstreamRegion.getInterval().getMinimumIndex(), sourceSequence.length());
                } else {
                    interval = interval.truncate(1, upstreamRegion.getInterval().getMaximumIndex());
                }
            }


            if (interval == null) {
                return;
            }

            // All intervals must share the first interval's direction because their sequences are
            // joined into one strand below.
            if (!interval.getDirection().equals(direction)) {
                return;
            }
            // Only the first interval's start and the last interval's finish can mark truncation,
            // matching the single interval built for the stored annotation.
            if (i == 0 && interval.isTruncatedAtStartIndex()) {
                truncatedStart = true;
            }
            if (i == intervals.size() - 1 && interval.isTruncatedAtFinishIndex()) {
                truncatedFinish = true;
            }

            intervals.set(i, interval);
        }

        // Throws when the behaviour is Fail and no gene qualifier exists; only the Use behaviour
        // keeps a nameless annotation, storing it with an empty name.
        String geneName = resolveGeneName(ann, noGeneNameBehaviour, true);
        if(geneName == null && noGeneNameBehaviour != NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Use) {
            return;
        }

        if(geneName == null) {
            geneName = "";
        }

        StringBuilder geneSequenceBuilder = new StringBuilder();

        for (SequenceAnnotationInterval interval : intervals) {
            // Intervals are 1-based and inclusive, so 5..10 maps to substring(4, 10), six bases;
            // leftward pieces are reverse complemented so the joined sequence reads left to right.
            String sequenceFragment = sourceSequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
            if (interval.getDirection().isDirectedLeft()) {
                sequenceFragment = SequenceUtilities.reverseComplement(sequenceFragment).toString().toUpperCase();
            }
            geneSequenceBuilder.append(sequenceFragment);
        }


        String geneSequence = geneSequenceBuilder.toString();
        // A D gene is stored as reverse complement, forward, reverse complement, so a 17-base gene
        // becomes 51 bases; addSourceQualifiers multiplies D coverage by 3.0 to offset this
        // tripled length.
        if (isDRegion()) {
            String completelyReversed = SequenceUtilities.reverseComplement(geneSequence).toString();
            geneSequence = completelyReversed+geneSequence+completelyReversed;
        }
        // An identical stored sequence gains this chain and, if the name differs, the merged names
        // plus a warning; no list grows, so positions stay aligned. A differing different-chain
        // flag for the same sequence is an error.
        String existingGeneName = geneNameBySequence.get(geneSequence);
        if (existingGeneName != null) {
            int existingIndex = indexBySequence.get(geneSequence);
            SequenceAnnotation existingGeneAnnotation = annotations.get(existingIndex);
            addChain(existingGeneAnnotation, chain);
            if(!existingGeneName.equals(geneName)) {
                mergeGeneNames(existingGeneAnnotation, geneName);
                geneNameBySequence.put(geneSequence, ann.getName());
                ProcessTimer.logWarning("Sequence occurs in database twice with different gene names '"+existingGeneName+"' and '"+geneName+"' :"+geneSequence);
            }
            if (differentChainFlags.get(existingIndex).booleanValue() != differentChain) {
                String message = "Sequence occurs in database twice but as different chains '" + existingGeneName + "' and '" + geneName + "' :"+geneSequence;
                throw new DocumentOperationException(message);
            }
            return;
        }

        // The position is taken before the add, so it equals the new entry's position in
        // sequences, annotations and differentChainFlags.
        geneNameBySequence.put(geneSequence, geneName);
        indexBySequence.put(geneSequence, sequences.size());
        sequences.add(geneSequence);

        differentChainFlags.add(differentChain);

        // The stored annotation spans the whole extracted sequence as one rightward interval, with
        // type "gene", a Region qualifier, the resolved name replacing any gene qualifiers and the
        // chain list started with this chain.
        SequenceAnnotation newRegionAnnotation = ann.copyWithoutIntervals();
        newRegionAnnotation.addInterval(new SequenceAnnotationInterval(1, geneSequence.length(), SequenceAnnotationInterval.Direction.leftToRight, truncatedStart, truncatedFinish));
        newRegionAnnotation.setType("gene");
        newRegionAnnotation.setQualifier("Region", regionName);
        newRegionAnnotation.removeQualifier("gene");
        newRegionAnnotation.removeQualifier("Gene");
        newRegionAnnotation.setQualifier("gene", geneName);
        newRegionAnnotation.setQualifier(RegionGeneAligner.chain, chain.toString());
        // Qualifiers named with the ".hidden_" prefix are removed from the copy so the stored
        // annotation starts without them.
        for (SequenceAnnotationQualifier qualifier : newRegionAnnotation.getQualifiers()) {
            if(qualifier.getName().startsWith(".hidden_")) {
                newRegionAnnotation.removeQualifier(qualifier.getName());
            }
        }
        if(newRegionAnnotation.getQualifierValue(regionTypeQualifier).startsWith("CH1+")) {
            newRegionAnnotation.setQualifier(regionTypeQualifier, "CH1");
        }

        // The display name drops allele suffixes, so "IGHV1-2*02" becomes "IGHV1-2".
        newRegionAnnotation.setName(normalizeGeneNames(geneName));
        // An existing Source-Sequence value is kept; only an empty one is filled with the source
        // name.
        if(newRegionAnnotation.getQualifierValue("Source-Sequence").isEmpty()) {
            newRegionAnnotation.setQualifier("Source-Sequence", sourceSequenceName);
        }
        // Any translation is moved to Source-Translation and the translation qualifier emptied.
        String translation = newRegionAnnotation.getQualifierValue("translation");
        if (translation.length() > 0) {
            newRegionAnnotation.setQualifier("translation", "");
            newRegionAnnotation.setQualifier("Source-Translation", translation);
        }
        annotations.add(newRegionAnnotation);

        Map<String, List<SequenceAnnotation>> sourceAnnotationsByType = new HashMap<String, List<SequenceAnnotation>>();

        // Only single-interval genes collect sub-region annotations: those in doc with one
        // interval, contained in the gene's interval and of a numbering-style type, grouped by
        // type.
        if(intervals.size() == 1) {
            SequenceAnnotationInterval geneInterval = intervals.get(0);
            for (SequenceAnnotation sourceAnnotation : doc.getSequenceAnnotations()) {
                if (sourceAnnotation.getNumberOfIntervals() == 1 && geneInterval.contains(sourceAnnotation.getInterval()) &&
                        isRegionAnnotation(sourceAnnotation)) {
                    sourceAnnotationsByType.computeIfAbsent(sourceAnnotation.getType(), s->new ArrayList<SequenceAnnotation>()).add(sourceAnnotation);
                }
            }
        }

        // Each style type gets exactly one list per new gene, empty when nothing was found,
        // keeping annotationsByType lists aligned with sequence positions.
        for (String type : annotationTypes) {
            List<SequenceAnnotation> annotations = sourceAnnotationsByType.get(type);
            if (annotations == null) {
                annotations = Collections.emptyList();
            }
            annotationsByType.computeIfAbsent(type, s -> new ArrayList<List<SequenceAnnotation>>()).add(annotations);
        }
    }

    /**
     * Annotation types of the three numbering styles whose sub-region annotations are tracked per
     * gene.
     */
    private static List<String> annotationTypes = Arrays.asList(
            AnnotationStyle.IMGT.getAnnotationType(),
            AnnotationStyle.Kabat.getAnnotationType(),
            AnnotationStyle.Chothia.getAnnotationType()
    );

    public static final String SEPARATOR = ";";

    public static boolean isRegionAnnotation(SequenceAnnotation sourceAnnotation) {
        return annotationTypes.contains(sourceAnnotation.getType()) && sourceAnnotation.getNumberOfIntervals() == 1;
    }

    /**
     * Splits the Chain qualifier on ';' and maps each piece with valueOf, so every piece must name
     * a BiologicsChain constant; addGeneAnnotation sets this qualifier on every stored annotation.
     */
    public static List<BiologicsChain> getChains(SequenceAnnotation geneAnnotation) {
        String chainString = geneAnnotation.getQualifierValue(chain);
        List<String> strings = semicolonSplitter.splitToList(chainString);
        return strings.stream().map(BiologicsChain::valueOf).collect(Collectors.toList());
    }

    /**
     * Adds the chain if not present and rewrites the qualifier sorted by enum ordinal, so the
     * order does not depend on the order genes were added.
     */
    private void addChain(SequenceAnnotation geneAnnotation, BiologicsChain newChain) {
        Set<BiologicsChain> chains = new LinkedHashSet<BiologicsChain>(getChains(geneAnnotation));
        chains.add(newChain);
        List<BiologicsChain> chainsList = new ArrayList<BiologicsChain>(chains);
        chainsList.sort(Comparator.comparingInt(BiologicsChain::ordinal));
        geneAnnotation.setQualifier(chain, StringUtilities.join(SEPARATOR, chainsList.stream().map(BiologicsChain::toString).collect(Collectors.toList())));
    }


    /**
     * Empty pieces are kept, so "A;;B" splits into three parts.
     */
    private static final Splitter semicolonSplitter = Splitter.on(SEPARATOR);

    /**
     * The name is always merged with allele suffixes stripped; IMGT_gene and gene qualifiers are
     * merged unnormalized and only when already non-empty.
     */
    private static void mergeGeneNames(SequenceAnnotation geneAnnotation, String geneName) {
        geneAnnotation.setName(mergeValues(geneAnnotation.getName(), geneName, true));
        if(geneAnnotation.getQualifierValue("IMGT_gene").length() > 0) {
            geneAnnotation.setQualifier("IMGT_gene", mergeValues(geneAnnotation.getQualifierValue("IMGT_gene"), geneName, false));
        }
        if(geneAnnotation.getQualifierValue("gene").length() > 0) {
            geneAnnotation.setQualifier("gene", mergeValues(geneAnnotation.getQualifierValue("gene"), geneName, false));
        }
    }

    /**
     * Takes the union of both ';'-lists, sorts it and rejoins; "IGHV1-2;IGHV1-3" plus "IGHV1-2*01"
     * gives "IGHV1-2;IGHV1-3" when normalizing and "IGHV1-2;IGHV1-2*01;IGHV1-3" when not.
     */
    private static String mergeValues(String currentName, String newName, boolean shouldNormalize) {
        Set<String> allNames = new LinkedHashSet<String>(semicolonSplitter.splitToList(currentName));
        for (String s : semicolonSplitter.splitToList(newName)) {
            if(shouldNormalize) {
                s = normalizeGeneNames(s);
            }
            allNames.add(s);
        }

        List<String> allNamesList = new ArrayList<String>(allNames);
        Collections.sort(allNamesList);

        return StringUtilities.join(SEPARATOR, allNamesList);
    }

    /**
     * Must run after every addGeneAnnotation call and before findAnnotations; sequences are added
     * in list order so each BLAST sequence index matches the position in the other lists. Builds
     * with match score 5 and mismatch score -4.
     */
    public void runBlast(ProgressListener progressListener) throws DocumentOperationException {
        NucleotideScores scoringScheme = new NucleotideScores(5, -4);
        blast = new GeneiousBlast(BlastDatabaseType.forType(dbType), scoringScheme, sequences.size());
        for (String sequence : sequences) {
            blast.addSequence(sequence);
        }
        blast.buildDatabase(progressListener);
    }

    private boolean isVRegion() {
        return regionName.equals("V-REGION");
    }

    public boolean isDRegion() {
        return regionName.equals("D-REGION");
    }

    public boolean isCRegion() {
        return regionName.equals("C-REGION");
    }

    private boolean isJRegion() {
        return regionName.equals("J-REGION");
    }

    /**
     * Runs one alignment with no extra search interval and adds the elapsed time when timing is
     * on; the result is empty or the gene annotation followed by any numbering-style
     * sub-annotations.
     */
    public List<SequenceAnnotation> findAnnotations(
            String sourceSequence,
            /* Includes the region we are annotating and any other surrounding regions that have been annotated */
            List<SequenceAnnotation> allPresetRegionAnnotations,
            NextgenBiologicsAnnotator.RegionIntervals thisRegionInterval,
            SequenceAnnotationInterval leftForbiddenInterval,
            SequenceAnnotationInterval rightForbiddenInterval,
            AnnotationStyle style
            ) throws DocumentOperationException {

        long startTotal = 0;
        if (timingEnabled) {
            startTotal = SystemUtilities.milliTime();
        }
        List<SequenceAnnotation> list = alignAnnotations(sourceSequence, allPresetRegionAnnotations, thisRegionInterval, leftForbiddenInterval, null, rightForbiddenInterval, style);
        if (timingEnabled) {
            long timeTaken = SystemUtilities.milliTime() - startTotal;
            totalTimeMs.addAndGet(timeTaken);
        }
        return list;
    }

    /**
     * D searches use a mismatch penalty of -8 instead of -4.
     */
    private static final NucleotideScores strictSearchScores = new NucleotideScores(5, -8);
    private static final NucleotideScores lenientSearchScores = new NucleotideScores(5, -4);
    /**
     * Computes a 0-based search window in sourceSequence, searches it, selects the best database
     * gene and any ties, and builds the gene annotation in source coordinates. searchInterval is
     * null on the first call and set only by the one full-length re-search it may start.
     */
    private List<SequenceAnnotation> alignAnnotations(String sourceSequence,
           final List<SequenceAnnotation> allPresetRegionAnnotations,
           NextgenBiologicsAnnotator.RegionIntervals thisRegionInterval,
           SequenceAnnotationInterval leftForbiddenInterval,
           Interval searchInterval,
           SequenceAnnotationInterval rightForbiddenInterval,
           AnnotationStyle style
    ) throws DocumentOperationException {

        SequenceAnnotationInterval regionInt = thisRegionInterval.getInterval();
        String fullSourceSequence = sourceSequence;

        SequenceAnnotation leftPresetRegionAnnotation = null;
        SequenceAnnotation rightPresetRegionAnnotation = null;
        SequenceAnnotation jPresetRegion = null;

        // Finds the neighbour and J preset annotations by their Region qualifier; if several
        // match, the last one in the list is used.
        for (SequenceAnnotation currentPresetRegionAnnotation : allPresetRegionAnnotations) {
            if(upstreamRegion != null && currentPresetRegionAnnotation.getQualifierValue("Region").equals(upstreamRegion)) {
                leftPresetRegionAnnotation = currentPresetRegionAnnotation;
            }
            if(downstreamRegion != null && currentPresetRegionAnnotation.getQualifierValue("Region").equals(downstreamRegion)) {
                rightPresetRegionAnnotation = currentPresetRegionAnnotation;
            }
            if(currentPresetRegionAnnotation.getQualifierValue("Region").equals(("J-REGION"))) {
                jPresetRegion = currentPresetRegionAnnotation;
            }
        }
        if (upstreamRegion != null && leftPresetRegionAnnotation == null) {
            return Collections.emptyList();
        }
        if(downstreamRegion != null && rightPresetRegionAnnotation == null) {
            return Collections.emptyList();
        }

        GeneiousBlast.SearchOptions options = new GeneiousBlast.SearchOptions();



        // With offset 0 hits need only 10 ungapped bases and word size 6; with a positive offset,
        // 75 bases and word size 1.
        int minHitLength = offset > 0 ? 75 : 10;

        int wordSize = offset > 0 ? 1 : 6;

        if (isVRegion()) {
            options.setAllowUngapped(true); //allow ungapped alignments
            options.setMinUngappedLength(minHitLength); //minimum length of ungapped alignments
            options.setAllowLargeGapBetweenHits(true); //allow a larger gap between hits
            options.setGappedExtensionCutoff(13); //higher gapped extension cutoff
            options.setWordSize(wordSize);
            options.setInitialWordSize(6); //reduce initial word size
        }

        if (isJRegion()) {
            options.setAllowUngapped(true); //allow ungapped alignments
            options.setMinUngappedLength(minHitLength); //minimum length of ungapped alignments
            options.setGappedExtensionCutoff(11);
            options.setWordSize(wordSize);
            options.setInitialWordSize(6); //reduce initial word size
        }

        if (isCRegion()) {
            options.setStrands(true, false);
            options.setMinUngappedLength(minHitLength); //minimum length of ungapped alignments
            options.setGappedExtensionCutoff(11);
            options.setWordSize(wordSize);
            options.setInitialWordSize(6); //reduce initial word size
        }

        // D accepts any hit (hit threshold 0) with the strict scores; other regions need 3, with a
        // gap between merged hits up to 24 plus offset for V and C, e.g. 24 at offset 0, and 6
        // plus offset for J.
        NucleotideScores searchScores = isDRegion() ? strictSearchScores : lenientSearchScores;
        options.setScores(searchScores);

        if(isDRegion()) {
            options.setHitThreshold(0);
        } else {
            options.setHitThreshold(3);
            if (isVRegion() || isCRegion()) {
                options.setMaxGapBetweenHits(24 + offset); //possibility of huge D-region in between
            } else {
                options.setMaxGapBetweenHits(6 + offset);
            }
        }

        options.setThreshold(threshold);


        // maxIntervalSearch is the window's 0-based inclusive start and minIntervalSearch its
        // exclusive end; they begin as the whole sequence and are tightened by each constraint
        // below.
        int maxIntervalSearch = 0;
        int minIntervalSearch = fullSourceSequence.length();

        // Only rightward region intervals are supported.
        if (regionInt.getDirection().isDirectedLeft()) {
            throw new IllegalStateException();
        }

        // Starts the window trailingTrim bases before the left neighbour's last base; a neighbour
        // ending at 20 with trailingTrim 3 gives start 16, so 1-based bases 17..20 of it are
        // searched.
        if (leftPresetRegionAnnotation != null) {
            int trailingTrim = 0;
            String qualifierValue = leftPresetRegionAnnotation.getQualifierValue(trailingTrimQualifier);
            if (qualifierValue.length() > 0) {
                trailingTrim = Integer.parseInt(qualifierValue);
            }
            maxIntervalSearch = Math.max(0, leftPresetRegionAnnotation.getInterval().getMaximumIndex() - 1 - trailingTrim);
        }
        // Ends the window leadingTrim bases into the right neighbour; a neighbour starting at 300
        // with leadingTrim 5 gives exclusive end 304, covering 1-based 300..304.
        if (rightPresetRegionAnnotation != null) {
            String qualifierValue = rightPresetRegionAnnotation.getQualifierValue(leadingTrimQualifier);
            int leadingTrim = 0;
            if (qualifierValue.length() > 0) {
                leadingTrim = Integer.parseInt(qualifierValue);
            }
            minIntervalSearch = Math.min(fullSourceSequence.length(), rightPresetRegionAnnotation.getInterval().getMinimumIndex() - 1 + leadingTrim);
        }

        // Region-specific limits: V's end becomes the region's maximum index, replacing any
        // right-neighbour limit; J's start becomes the region's minimum index; D's window must at
        // least cover the region; C must start after the region, any fourth region and the J
        // preset.
        if (isVRegion()) { //Don't allow V to align past the end of the region being annotated
            minIntervalSearch = regionInt.getMaximumIndex();
        } else if (isJRegion()) { //Don't allow J to align before the beginning of the region being annotated.
            maxIntervalSearch = regionInt.getMinimumIndex();
        } else if (isDRegion()) {
            maxIntervalSearch = Math.max(maxIntervalSearch, regionInt.getMinimumIndex());
            minIntervalSearch = Math.min(minIntervalSearch, regionInt.getMaximumIndex());
        } else if (isCRegion()) {
            maxIntervalSearch = Math.max(maxIntervalSearch, regionInt.getMaximumIndex());
            if(thisRegionInterval.getFourthRegion() != null) {
                maxIntervalSearch = Math.max(maxIntervalSearch, thisRegionInterval.getFourthRegion().getMaximumIndex());
            }
            if(jPresetRegion != null) {
                maxIntervalSearch = Math.max(maxIntervalSearch, jPresetRegion.getInterval().getMaximumIndex() - 1);
            }
        } else {
            throw new IllegalStateException();
        }

        // A forbidden interval starting before the region pushes the window start past it;
        // otherwise it pulls the window end back before it.
        if(leftForbiddenInterval != null) {
            boolean isLeft = leftForbiddenInterval.getMinimumIndex() < regionInt.getMinimumIndex();
            if(isLeft) {
                maxIntervalSearch = Math.max(maxIntervalSearch, leftForbiddenInterval.getMaximumIndex());
            } else {
                minIntervalSearch = Math.min(minIntervalSearch, leftForbiddenInterval.getMinimumIndex() - 1);
            }
        }
        if (searchInterval != null) {
            maxIntervalSearch = Math.max(maxIntervalSearch, searchInterval.getMin());
            minIntervalSearch = Math.min(minIntervalSearch, searchInterval.getMaxExclusive());
        }
        // For J the right forbidden interval raises the start instead of lowering the end.
        if(rightForbiddenInterval != null) {
            if(isJRegion()) {
                maxIntervalSearch = Math.max(maxIntervalSearch, rightForbiddenInterval.getMaximumIndex());
            } else {
                minIntervalSearch = Math.min(minIntervalSearch, rightForbiddenInterval.getMinimumIndex() - 1);
            }
        }

        // Windows with fewer than dbType bases, including empty or inverted ones, return no
        // annotations.
        if(minIntervalSearch < maxIntervalSearch + dbType) { //Don't bother searching regions that are too short
            return Collections.emptyList();
        }

        // After clamping, both bounds must lie within the sequence, or the substring below would
        // fail.
        if (maxIntervalSearch < 0 || minIntervalSearch < 0 || maxIntervalSearch > fullSourceSequence.length() || minIntervalSearch > fullSourceSequence.length()) {
            throw new IllegalStateException();
        }
        final String sequenceSubSequence = fullSourceSequence.substring(maxIntervalSearch, minIntervalSearch);

        options.setMergeHits(true);
        long blastStart = 0;
        if (timingEnabled) {
            blastStart = SystemUtilities.milliTime();
        }

        // Minimum coverage is 0 for D, 0.4 for J and 0.25 for V and C.
        options.setMinCoverage(isDRegion() ? 0 : isJRegion() ? 0.4 : 0.25);

        List<GeneiousBlast.Hit> allBlastHits = blast.search(sequenceSubSequence, options);
        if (timingEnabled) {
            long timeTaken = SystemUtilities.milliTime() - blastStart;
            blastTimeMs.addAndGet(timeTaken);
        }

        if (allBlastHits.isEmpty()) {
            return Collections.emptyList();
        }

        List<BlastHitCandidate> topGenes = new ArrayList<BlastHitCandidate>();

        // Hits keep BLAST's order; for J, a different-chain hit starting more than the region
        // length plus 50 bases into the window is dropped, e.g. beyond 90 for a 40-base region.
        for (GeneiousBlast.Hit topOriginal : allBlastHits) {
            boolean differentChain = differentChainFlags.get(topOriginal.sequenceIndex).booleanValue();
            if (differentChain && isJRegion()) {
                int candidateLength = topOriginal.queryStart;
                if(candidateLength > regionInt.getLength() + 50) {
                    continue;
                }
            }
            topGenes.add(new BlastHitCandidate(topOriginal, blast, sequenceSubSequence, differentChain));
        }
        if(topGenes.isEmpty()) {
            return Collections.emptyList();
        }

        // Index i of forwardTopGenes corresponds to index i of topGenes; for non-D regions its hit
        // is realigned with the search scores, while D keeps the BLAST alignment.
        List<BlastHitCandidate> forwardTopGenes = new ArrayList<BlastHitCandidate>();
        for (BlastHitCandidate entry : topGenes) {
            BlastHitCandidate tempGene = new BlastHitCandidate(entry);
            if (!isDRegion()) {
                tempGene.hit.realign(options, searchScores, blast.getEncodedSequence(tempGene.hit.sequenceIndex), blast.encodeSequence(sequenceSubSequence), false);
            }
            forwardTopGenes.add(tempGene);
        }

        // The first remaining hit starts as the chosen gene; the loop further down may replace it
        // or add alternatives.
        BlastHitCandidate chosenTopGene = topGenes.get(0);
        BlastHitCandidate forwardTopGene = forwardTopGenes.get(0);
        SequenceAnnotation geneAnnotation = buildAnnotation(maxIntervalSearch, chosenTopGene.hit);
        BlastHitCandidate chosenGene = chosenTopGene;

        // The region bounds converted to window coordinates, used to decide whether a longer hit
        // should supply the sub-region annotations.
        int lowerBound = thisRegionInterval.getMinIndex() - maxIntervalSearch;

        int upperBound = thisRegionInterval.getMaxIndex() - maxIntervalSearch;
        // Scanning hits in order, a longer hit that spans the current choice replaces it, until
        // the choice lies within the bounds or a hit scores below 90% of it, e.g. below 180
        // against 200. This choice only feeds the sub-region annotations.
        for (BlastHitCandidate currentHit : topGenes) {
            if(chosenGene.getStart() >= lowerBound && chosenGene.getEnd() <= upperBound || currentHit.hit.score < chosenGene.hit.score * 0.9) {
                break;
            }
            if (currentHit.hit.getLength() > chosenGene.hit.getLength() && currentHit.getStart() <= chosenGene.getStart() && currentHit.getEnd() >= chosenGene.getEnd()) {
                chosenGene = currentHit;
            }
        }

        List<SequenceAnnotation> originalAnnotations = getGeneAnnotations(maxIntervalSearch, chosenGene.hit,
                style, thisRegionInterval, regionInt, blast.getSequence(chosenGene.hit.sequenceIndex), sequenceSubSequence, biologicsChain);

        List<BlastHitCandidate> finalBlastHits = new ArrayList<BlastHitCandidate>();
        finalBlastHits.add(chosenTopGene);
        // Initial trims for the first hit, recomputed whenever the chosen hit is replaced or
        // joined by an alternative.
        int leadingTrim = minTrimPair(sequenceSubSequence, regionInt, thisRegionInterval.getFirstRegion(), chosenTopGene, forwardTopGene);
        int trailingTrim = minTrim(sequenceSubSequence, regionInt, chosenTopGene, forwardTopGene);

        // Each later hit is considered only for the first occurrence of its database gene; the
        // chosen gene's index is marked first so its other hits are skipped.
        if (topGenes.size() > 1) {
            boolean[] addedGenes = new boolean[blast.getSequenceCount()];
            addedGenes[chosenTopGene.hit.sequenceIndex] = true;
            for (int i = 1; i < topGenes.size(); i++) {
                BlastHitCandidate currentHit = topGenes.get(i);
                if (addedGenes[currentHit.hit.sequenceIndex]) {
                    continue;
                }
                addedGenes[currentHit.hit.sequenceIndex] = true;

                BlastHitCandidate forwardHit = forwardTopGenes.get(i);

                boolean addAsAlternative = false;
                boolean replace = false;


                // For D an exact tie in score, start and length makes an alternative; otherwise
                // the hit replaces the choice when its smaller distance to either window end is
                // larger.
                if (isDRegion()) {
                    if (currentHit.hit.score == chosenTopGene.hit.score && currentHit.hit.queryStart == chosenTopGene.hit.queryStart && currentHit.hit.getLength() == chosenTopGene.hit.getLength()) {
                        addAsAlternative = true;
                    }else {
                        replace = currentHit.getRightOverhang() > chosenTopGene.getRightOverhang();
                    }
                } else {
                    // Each reference is combined with the other gene's where it fits, so both hits
                    // are scored over a comparable reference; the comparison window starts at the
                    // latest start, or later by the smaller leading trim, and ends at the earliest
                    // end, or earlier by the smaller trailing trim.
                    BlastHitCandidate replaceCandidate = mergeCandidates(currentHit, chosenTopGene);
                    BlastHitCandidate chosenCandidate = mergeCandidates(chosenTopGene, currentHit);

                    BlastHitCandidate replaceCandidateForward = mergeCandidates(forwardHit, forwardTopGene);
                    BlastHitCandidate chosenCandidateForward = mergeCandidates(forwardTopGene, forwardHit);

                    int replaceLeadingTrim = minTrimPair(sequenceSubSequence, regionInt, thisRegionInterval.getFirstRegion(), replaceCandidate, replaceCandidateForward);
                    int chosenLeadingTrim = minTrimPair(sequenceSubSequence, regionInt, thisRegionInterval.getFirstRegion(), chosenCandidate, chosenCandidateForward);

                    int replaceTrailingTrim = minTrim(sequenceSubSequence, regionInt, chosenTopGene, replaceCandidateForward);
                    int chosenTrailingTrim = minTrim(sequenceSubSequence, regionInt, currentHit, chosenCandidateForward);

                    int proposedOverlapStartForward = maxOfThree(replaceCandidate.hit.queryStart, chosenCandidate.hit.queryStart, Math.min(chosenCandidate.hit.queryStart + chosenLeadingTrim, replaceCandidate.hit.queryStart + replaceLeadingTrim));
                    int proposedOverlapEndForward = minOfThree(replaceCandidate.hit.queryStart + replaceCandidate.hit.getLength(), chosenCandidate.hit.queryStart + chosenCandidate.hit.getLength(), Math.max(replaceCandidate.hit.queryStart + replaceCandidate.hit.getLength() - replaceTrailingTrim, chosenCandidate.hit.queryStart + chosenCandidate.hit.getLength() - chosenTrailingTrim));

                    // settleOffset moves the start to a column where both alignments have a
                    // reference base, but no further than one before the midpoint.
                    int midWay = (proposedOverlapStartForward + proposedOverlapEndForward) / 2;
                    int lowestScoreManualMinSeqStart = settleOffset(proposedOverlapStartForward, replaceCandidate, chosenCandidate, midWay - 1);
                    // V and J pass 2 for the reduced-weight edge scoring in computeIdentity, other
                    // regions 0.
                    int alternateScoringOverhang = isVRegion() ? 2 : 0;
                    int alternateScoringOverhangJ = isJRegion() ? 2 : 0;
                    // replaceCandidate carries the chosen gene's reference and chosenCandidate the current hit's reference
                    double currentScore = Math.max(computeIdentity(replaceCandidate, lowestScoreManualMinSeqStart, proposedOverlapEndForward, true, alternateScoringOverhangJ, alternateScoringOverhang, true), computeIdentity(replaceCandidateForward, lowestScoreManualMinSeqStart, proposedOverlapEndForward, true, alternateScoringOverhangJ, alternateScoringOverhang, true));
                    double replaceScore = Math.max(computeIdentity(chosenCandidate, lowestScoreManualMinSeqStart, proposedOverlapEndForward, true, alternateScoringOverhangJ, alternateScoringOverhang, true), computeIdentity(chosenCandidateForward, lowestScoreManualMinSeqStart, proposedOverlapEndForward, true, alternateScoringOverhangJ, alternateScoringOverhang, true));
                    // Only a strictly higher score replaces; an exact tie makes an alternative and
                    // a lower score is ignored.
                    if (replaceScore > currentScore) {
                        replace = true;
                    } else if (replaceScore == currentScore) {
                        addAsAlternative = true;
                    }
                }
                // Replacing discards earlier alternatives and rebuilds the annotation, so names
                // merged from them are lost.
                if (replace) {
                    chosenTopGene = currentHit;
                    forwardTopGene = forwardHit;
                    geneAnnotation = buildAnnotation(maxIntervalSearch, chosenTopGene.hit);
                    finalBlastHits.clear();
                    finalBlastHits.add(chosenTopGene);
                    leadingTrim = minTrimPair(sequenceSubSequence, regionInt, thisRegionInterval.getFirstRegion(), chosenTopGene, forwardTopGene);
                    trailingTrim = minTrim(sequenceSubSequence, regionInt, chosenTopGene, forwardTopGene);
                }
                // An alternative merges its gene names into the annotation, widens the interval to
                // the union with truncation flags OR-ed, and re-expresses both trims against the
                // union; for 101..200 with trim 4 and 98..200 with trim 2 the leading trim is
                // min(3+4, 0+2) = 2.
                if (addAsAlternative) {
                    finalBlastHits.add(currentHit);
                    SequenceAnnotation newGeneAnnotation = buildAnnotation(maxIntervalSearch, currentHit.hit);
                    mergeGeneNames(geneAnnotation, newGeneAnnotation.getQualifierValue("gene"));

                    SequenceAnnotationInterval firstInterval = geneAnnotation.getInterval();
                    SequenceAnnotationInterval secondInterval = newGeneAnnotation.getInterval();
                    int min = Math.min(firstInterval.getMinimumIndex(), secondInterval.getMinimumIndex());
                    int max = Math.max(firstInterval.getMaximumIndex(), secondInterval.getMaximumIndex());
                    geneAnnotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(min, max, firstInterval.getDirection(), firstInterval.isTruncatedAtMinimumIndex() || secondInterval.isTruncatedAtMinimumIndex(), firstInterval.isTruncatedAtMaximumIndex() || secondInterval.isTruncatedAtMaximumIndex())));

                    int secondLeadingTrim = minTrimPair(sequenceSubSequence, regionInt, thisRegionInterval.getFirstRegion(), currentHit, forwardHit);
                    leadingTrim = Math.min(firstInterval.getMinimumIndex() - min + leadingTrim, secondInterval.getMinimumIndex() - min + secondLeadingTrim);

                    int secondTrailingTrim = minTrim(sequenceSubSequence, regionInt, currentHit, forwardHit);
                    trailingTrim = Math.min(max - firstInterval.getMaximumIndex() + trailingTrim, max - secondInterval.getMaximumIndex() + secondTrailingTrim);

                }
            }
        }

        // Trims go on the side facing the neighbour that reads them: leading for J and C, trailing
        // for V.
        if (isJRegion() || isCRegion()) {
            geneAnnotation.addQualifier(leadingTrimQualifier, "" + leadingTrim);
        }
        if (isVRegion()) {
            geneAnnotation.addQualifier(trailingTrimQualifier, "" + trailingTrim);
        }

        // Source qualifiers describe only the chosen hit, not the alternatives.
        addSourceQualifiers(chosenTopGene, geneAnnotation, isDRegion() ? 3.0 : 1);


        // The earliest start among final hits; each hidden alignment qualifier is padded with
        // dashes to line up at it, e.g. starts 10 and 13 give the second three dashes.
        int overlapStart = finalBlastHits.get(0).hit.queryStart;

        for (BlastHitCandidate match : finalBlastHits) {
            int start = match.hit.queryStart;
            overlapStart = Math.min(overlapStart, start);
        }

        int bestFullStart = sequenceSubSequence.length();
        int bestFullEnd = 0;

        // The full-length pass happens only on the first call and only for V and J; the re-search
        // passes a search interval, so recursion is at most one level deep.
        boolean shouldFullLength = !(searchInterval != null) && (isVRegion() || isJRegion());

        for (BlastHitCandidate candidate : finalBlastHits) {
            int overlapTrim = candidate.hit.queryStart - overlapStart;
            String trimSpacer = CharSequenceUtilities.repeatedCharSequence("-", overlapTrim).toString();

            List<SequenceCharSequence> alignments = candidate.hit.getAlignment(false, sequenceSubSequence, candidate.getReference(), true, true);
            // Each hit's alignment rows are stored under hidden qualifier names derived from that
            // database gene's gene qualifier.
            String existingGeneName = annotations.get(candidate.hit.sequenceIndex).getQualifierValue("gene");

            if (shouldFullLength) {
                // Collects, over all final hits, the union of the spans left after poorly aligned
                // ends are removed, in window coordinates.
                Interval interval = computeTrimmedInterval(alignments.get(0), alignments.get(1), candidate.hit);
                bestFullStart = Math.min(bestFullStart, interval.getMin());
                bestFullEnd = Math.max(bestFullEnd, interval.getMaxExclusive()); //exclusive
            }

            geneAnnotation.addQualifier(VariantTrackBuilder.hiddenQualifierName(existingGeneName, false), trimSpacer + alignments.get(1).toString());
            geneAnnotation.addQualifier(VariantTrackBuilder.hiddenQualifierName(existingGeneName, true), trimSpacer + alignments.get(0).toString());

        }
        if (shouldFullLength) {
            // Without fullLength, V keeps the window start and extends the end at least to the
            // region start, and J keeps the window end and moves the start back at least to the
            // region end; e.g. V window start 10, end 200, region at 300 gives end 289.
            if (!fullLength) {
                if (isVRegion()) {
                    bestFullStart = 0;
                    int regionStart = regionInt.getMinimumIndex() - 1;
                    if (maxIntervalSearch + bestFullEnd < regionStart) {
                        bestFullEnd = regionStart - maxIntervalSearch;
                    }
                }
                if (isJRegion()) {
                    bestFullEnd = sequenceSubSequence.length();
                    int regionEnd = regionInt.getMaximumIndex();
                    if (maxIntervalSearch + bestFullStart > regionEnd) {
                        bestFullStart = regionEnd - maxIntervalSearch;
                    }
                }

            }

            // If the aligned span is narrower than the window, the search is repeated on just that
            // span without a style, so exactly one gene annotation is expected; an empty result
            // keeps the first-pass annotation.
            if ((bestFullStart > 0 || bestFullEnd < sequenceSubSequence.length())) {
                List<SequenceAnnotation> listWithFullLength = alignAnnotations(sourceSequence, allPresetRegionAnnotations, thisRegionInterval, leftForbiddenInterval, new Interval(maxIntervalSearch + bestFullStart, maxIntervalSearch + bestFullEnd), rightForbiddenInterval, null);
                if (!listWithFullLength.isEmpty()) {
                    if (listWithFullLength.size() != 1) {
                        throw new IllegalStateException();
                    }
                    geneAnnotation = listWithFullLength.get(0);
                }
            }
        }


        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>();
        allAnnotations.add(geneAnnotation);
        // Sub-region annotations come from the first pass's chosenGene and are added only when a
        // style was requested.
        if (style != null) {
            allAnnotations.addAll(originalAnnotations);
        }

        return allAnnotations;
    }

    /**
     * Returns a copy of currentHit whose reference has merge's reference spliced in where it fits,
     * or merge itself when it does not; the copy starts with empty alignment caches, so its
     * alignments use the spliced reference.
     */
    private static BlastHitCandidate mergeCandidates(BlastHitCandidate currentHit, BlastHitCandidate merge) {
        String merged = mergeOverlap(currentHit.getReference().toString(), merge.getReference().toString());
        if (merged == null) {
            return merge;
        }

        BlastHitCandidate mergedCandidate = new BlastHitCandidate(currentHit);
        mergedCandidate.reference = merged;
        return mergedCandidate;
    }

    /**
     * Returns null unless a is strictly longer than b; tries each offset from the left and splices
     * b into a at the first that matches, e.g. lengths 10 and 6 try offsets 0..4.
     */
    private static String mergeOverlap(String a, String b) {
        if (a.length() <= b.length()) {
            return null;
        }
        for (int offset = 0; offset <= a.length() - b.length(); offset++) {
            if (!matchesWithMismatches(a, offset, b, 0, b.length())) {
                continue;
            }
            return a.substring(0, offset) + b + a.substring(offset + b.length());

        }
        return null;
    }

    /**
     * Mismatches are allowed only when each is at least 10 positions after the previous one:
     * mismatches at 3 and 13 pass, at 3 and 12 fail.
     */
    private static boolean matchesWithMismatches(String a, int offsetA, String b, int offsetB, int len) {
        int mismatch = -1;
        for (int i = 0; i < len; i++) {
            if(a.charAt(offsetA++) != b.charAt(offsetB++)) {
                if (mismatch >= 0 && i - mismatch < 10) {
                    return false;
                }
                mismatch = i;
            }
        }
        return true;
    }

    /**
     * Converts the alignment's poorly matching ends into base counts and shrinks the hit's query
     * span by them, returning a 0-based span with exclusive end; it throws if the two ends would
     * consume the whole hit.
     */
    private static Interval computeTrimmedInterval(CharSequence ref, CharSequence query, GeneiousBlast.Hit hit) {
        assert ref.length() == query.length();
        if (hit.reverseStrand) {
            throw new IllegalStateException("Forward strand only option was set");
        }
        int overhangStart = countBases(ref, query, 0, 1);
        int overhangEnd = countBases(ref, query, ref.length() - 1, -1);
        int querySequenceLength = hit.getLength();
        if(overhangStart + overhangEnd >= querySequenceLength) {
            throw new IllegalStateException();
        }
        return new Interval(hit.queryStart + overhangStart, hit.queryStart + querySequenceLength - overhangEnd);
    }

    /**
     * Scans from start in direction dir with windows of 10 columns needing 6 identities, then 9
     * down to 1 needing half rounded up (9 needs 5, 2 needs 1), each pass resuming where the last
     * stopped. Skipped columns count unless the reference has a gap; running off the end throws.
     */
    private static int countBases(CharSequence ref, CharSequence query, int start, int dir) {
        int startIgnored = 0;
        int lookAhead = 10;
        for (int shortLookAhead = lookAhead; shortLookAhead >= 1; shortLookAhead--) {
            int threshold = shortLookAhead == lookAhead ? 6 : (shortLookAhead + 1) / 2; /* must be ceiling */
            int current = start;
            while (current >= 0 && current < ref.length()) {
                int identities = countIdentities(ref, query, current, dir, shortLookAhead);
                if (identities < threshold) {
                    char r = ref.charAt(current);
                    if (r != '-') {
                        startIgnored++;
                    }
                    current += dir;
                } else {
                    if (shortLookAhead == 1) {
                        return startIgnored;
                    }
                    start = current;
                    break;
                }
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Counts equal characters over up to shortLookAhead columns from current in direction dir,
     * stopping at either end; query must be at least as long as ref.
     */
    private static int countIdentities(CharSequence ref, CharSequence query, int current, int dir, int shortLookAhead) {
        int identities = 0;
        for (int i = current; i >= 0 && i > current - shortLookAhead && i < ref.length() && i < current + shortLookAhead; i += dir) {
            if (ref.charAt(i) == query.charAt(i)) {
                identities++;
            }
        }
        return identities;
    }

    /**
     * Wraps a BLAST hit with the window it was found in and lazily caches its aligned rows;
     * reference may be replaced by mergeCandidates to score against a combined reference.
     */
    static class BlastHitCandidate {
        GeneiousBlast.Hit hit;
        private GeneiousBlast blast;
        private CharSequence sequence;
        private CharSequence reference;

        private SequenceCharSequence leadingForward;
        private SequenceCharSequence trailingForward;
        private SequenceCharSequence leadingReverse;
        private SequenceCharSequence trailingReverse;

        private final boolean differentChain;

        /**
         * Fields are assigned before the null checks, but a null argument still fails construction
         * with NullPointerException.
         */
        public BlastHitCandidate(GeneiousBlast.Hit hit, GeneiousBlast blast, CharSequence sequence, boolean differentChain) {
            this.hit = hit;
            this.blast = blast;
            this.differentChain = differentChain;
            this.sequence = sequence;
            if (blast == null) {
                throw new NullPointerException();
            }
            if (sequence == null) {
                throw new NullPointerException();
            }
            if (hit == null) {
                throw new NullPointerException();
            }
        }

        public BlastHitCandidate(BlastHitCandidate entry) {
            this(entry.hit, entry.blast, entry.sequence, entry.differentChain);
        }

        private CharSequence getReference() {
            if (reference == null) {
                reference = blast.getSequence(hit.sequenceIndex);
            }
            return reference;
        }

        /**
         * Returns the query row of the hit's alignment, cached separately for each flag value; the
         * flag is passed as the last argument to getAlignedSequence.
         */
        public SequenceCharSequence getAlignedSequence(boolean pretendUntrimmed) {
            if (pretendUntrimmed) {
                if (leadingForward == null) {
                    leadingForward = hit.getAlignedSequence(sequence, getReference(), true, true, true, true);
                }
                return leadingForward;
            } else {
                if (leadingReverse == null) {
                    leadingReverse = hit.getAlignedSequence(sequence, getReference(), true, true, true, false);
                }
                return leadingReverse;
            }
        }

        /**
         * Returns the reference row of the same alignment, with the same per-flag caching.
         */
        public SequenceCharSequence getAlignedReference(boolean pretendUntrimmed) {
            if (pretendUntrimmed) {
                if (trailingForward == null) {
                    trailingForward = hit.getAlignedSequence(sequence, getReference(), false, true, true, true);
                }
                return trailingForward;
            } else {
                if (trailingReverse == null) {
                    trailingReverse = hit.getAlignedSequence(sequence, getReference(), false, true, true, false);
                }
                return trailingReverse;
            }
        }

        /**
         * The smaller of the bases before and after the hit in the window; window 100 with a hit
         * at 20..70 gives min(20, 30) = 20.
         */
        private int getRightOverhang() {
            return Math.min(hit.queryStart, sequence.length() - (hit.queryStart + hit.getLength()));
        }

        /** 0 based inclusive start in search sequence */
        public int getStart() {
            return hit.queryStart;
        }
        /** 0 based exclusive end in search sequence */
        public int getEnd() {
            return hit.queryStart + hit.getLength();
        }
    }

    /**
     * Identity is scored over the hit's own query span without gap penalties or edge weighting;
     * coverage is aligned reference length over reference length times 100 times factor, e.g. 90
     * of 300 at factor 1 gives "30.00%".
     */
    static void addSourceQualifiers(BlastHitCandidate potentialHit, SequenceAnnotation geneAnnotation, double factor) {
        geneAnnotation.addQualifier(sourceMismatches, "" + potentialHit.hit.getMismatchCount());
        double identity = computeIdentity(potentialHit, potentialHit.hit.queryStart, potentialHit.hit.queryStart + potentialHit.hit.getLength(), false, 0, 0, false);
        double coverage = 100.0 * potentialHit.hit.getAlignedReferenceLength() / potentialHit.getReference().length() * factor;
        geneAnnotation.addQualifier(sourceIdentity, String.format("%1.2f%%", identity));
        geneAnnotation.addQualifier(sourceCoverage, String.format("%1.2f%%", coverage));
        if(potentialHit.differentChain) {
            geneAnnotation.addQualifier("DifferentChain", "true");
        }
    }

    /**
     * Only V gets a non-zero limit, the bases by which the hit runs past the region start; the
     * result is the smaller right-end trim of the two candidate alignments, and zero for other
     * regions.
     */
    private int minTrim(String sourceSequence, SequenceAnnotationInterval regionInt, BlastHitCandidate blastHitCandidate, BlastHitCandidate reverseHitCandidate) {
        int leadingTrim = computeLeadingTrim(blastHitCandidate.hit, regionInt);
        int oneScore = scoreRight(blastHitCandidate, leadingTrim);
        int twoScore = scoreRight(reverseHitCandidate, leadingTrim);
        return Math.min(oneScore, twoScore);
    }
    /**
     * Like minTrim but from the left, with the limit from computeTrimFrom, so only J and V can get
     * a non-zero leading trim.
     */
    private int minTrimPair(String sourceSequence, SequenceAnnotationInterval regionInt, SequenceAnnotationInterval firstRegionInterval, BlastHitCandidate blastHitCandidate, BlastHitCandidate reverseHitCandidate) {
        int leadingTrim = computeTrimFrom(blastHitCandidate.hit, firstRegionInterval, regionInt);
        int oneScore = scoreLeft(blastHitCandidate, leadingTrim);
        int twoScore = scoreLeft(reverseHitCandidate, leadingTrim);
        return Math.min(oneScore, twoScore);
    }

    /**
     * J limit: region length minus hit start minus 1, e.g. 40 - 30 - 1 = 9. V limit: bases between
     * the hit start and an untruncated first region. Others: 0.
     */
    private int computeTrimFrom(GeneiousBlast.Hit top, SequenceAnnotationInterval firstRegion, SequenceAnnotationInterval interval) {
        int leadingTrim = 0;
        if(isJRegion()) {
            leadingTrim = Math.max(0, interval.getLength() - top.queryStart - 1);
        }
        if (isVRegion() && firstRegion != null && !firstRegion.isTruncatedAtMinimumIndex()) {
            leadingTrim = Math.max(0, firstRegion.getMinimumIndex() - 1 - top.queryStart);
        }
        return leadingTrim;
    }
    /**
     * For V, how far the hit's exclusive end passes the 0-based region start; an end of 250 with
     * region minimum 241 gives 10.
     */
    private int computeLeadingTrim(GeneiousBlast.Hit top, SequenceAnnotationInterval regionIneterval) {
        int leadingTrim = 0;
        if (isVRegion()) {
            leadingTrim = Math.max(0, top.queryStart + top.getLength() - (regionIneterval.getMinimumIndex() - 1));
        }
        return leadingTrim;
    }


    /**
     * Copies the stored database annotation with its interval moved to source coordinates, noting
     * in leadingTruncation how many reference bases the hit skipped at the start.
     */
    private SequenceAnnotation buildAnnotation(final int offset, GeneiousBlast.Hit hit) {
        SequenceAnnotation original = annotations.get(hit.sequenceIndex);
        final SequenceAnnotation newAnnotation = original.copyWithoutIntervals();
        newAnnotation.addInterval(toInterval(hit, offset, original.getInterval()));
        if (hit.referenceStart > 0) {
            newAnnotation.addQualifier("leadingTruncation", "" + hit.referenceStart);
        }

        return newAnnotation;
    }

    /**
     * Maps the chosen gene's stored sub-region annotations through the hit's alignment into source
     * coordinates, keeping only 3-base results that avoid the region interval (unless it lies
     * between bases) and overlap the window.
     */
    private List<SequenceAnnotation> getGeneAnnotations(int offset, GeneiousBlast.Hit top, AnnotationStyle style, NextgenBiologicsAnnotator.RegionIntervals regions, SequenceAnnotationInterval regionIneterval, CharSequence match, CharSequence sourceSequence, BiologicsChain biologicsChain) {
        if (style == null) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> originalAnnotations = annotationsByType.get(style.getAnnotationType()).get(top.sequenceIndex);
        if (originalAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceCharSequence> alignedSequences = top.getAlignment(false, sourceSequence, match, false, false);

        SequenceGapInformation destinationGapInfo = new SequenceGapInformation(alignedSequences.get(0));
        SequenceGapInformation removalGapInfo = new SequenceGapInformation(alignedSequences.get(1));

        // Positions are moved between the two rows of the alignment by inserting the gaps of one
        // row and then removing the gaps of the other.
        List<SequenceAnnotation> adjustedAnnotations = destinationGapInfo.adjustAnnotationsForGapRemoval(removalGapInfo.adjustAnnotationsForGapInsertion(originalAnnotations));
        List<SequenceAnnotation> adjustedAnnotationsWithoutGaps = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation gapAdjusted : adjustedAnnotations) {
            // A 4-base result is shrunk to its first three bases so that the 3-base filter below
            // keeps it.
            if (gapAdjusted.getInterval().getLength() == 4) {
                gapAdjusted = new SequenceAnnotation(gapAdjusted);
                gapAdjusted.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(gapAdjusted.getInterval().getMinimumIndex(), gapAdjusted.getInterval().getMinimumIndex() + 2, SequenceAnnotationInterval.Direction.none)));

            }
            if (gapAdjusted.getInterval().getLength() == 3) {
                SequenceAnnotation currentAnnotation = new SequenceAnnotation(gapAdjusted, offset);
                if (!currentAnnotation.getInterval().intersectsWith(regionIneterval) || regionIneterval.isBetweenBases()) {
                    adjustedAnnotationsWithoutGaps.add(currentAnnotation);
                }
            }
        }
        // The window in 1-based source coordinates runs from offset + 1 to offset plus its length.
        adjustedAnnotationsWithoutGaps = filterByRange(adjustedAnnotationsWithoutGaps, offset + 1, sourceSequence.length() + offset);

        return adjustedAnnotationsWithoutGaps;
    }

    /**
     * Keeps annotations whose interval overlaps start..end inclusively.
     */
    private List<SequenceAnnotation> filterByRange(List<SequenceAnnotation> annotations, int start, int end) {
        List<SequenceAnnotation> desiredAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation candidate : annotations) {
            if (candidate.getInterval().getMaximumIndex() >= start && candidate.getInterval().getMinimumIndex() <= end) {
                desiredAnnotations.add(candidate);
            }
        }
        return desiredAnnotations;
    }


    private static int minOfThree(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    private static int maxOfThree(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    private int scoreLeft(BlastHitCandidate potentialHit, int upTo) {
        return scoreTrim(potentialHit, upTo, false);
    }
    private int scoreRight(BlastHitCandidate potentialHit, int upTo) {
        return scoreTrim(potentialHit, upTo, true);
    }
    /**
     * Walks the untrimmed alignment from one end, +5 per match and -8 per mismatch, resetting to 0
     * and recording the query bases consumed at each drop; stops after upTo query bases, at a
     * score of 35 or at the end. E.g. a mismatch then 7 matches returns 1.
     */
    private int scoreTrim(BlastHitCandidate potentialHit, int upTo, boolean backwards) {
        int maxScore = 0;
        SequenceCharSequence descendant = potentialHit.getAlignedSequence(true);
        SequenceCharSequence reference = potentialHit.getAlignedReference(true);

        int scoreFromHere = 0;
        int current = backwards ? descendant.length() - 1 : 0;
        int score = 0;
        while (true) {
            if(upTo == 0) {
                break;
            }
            if (!(current < descendant.length() && current < reference.length() && current >= 0) || score >= 35) {
                break;
            }
            char descendantChar = descendant.charAt(current);
            char referenceChar = reference.charAt(current);
            if (backwards) {
                current -= 1;
            } else {
                current += 1;
            }
            if (descendantChar != '-') {
                scoreFromHere++;
                upTo--;
            }
            if (sameBase(descendantChar, referenceChar)) {
                score += 5;
            } else {
                score -= 8;
                if (score <= 0) {
                    score = 0;
                    maxScore = scoreFromHere;

                }
            }
        }
        return maxScore;
    }

    /**
     * Alternates advanceOffset over both candidates until neither moves the offset.
     */
    private int settleOffset(int offset, BlastHitCandidate one, BlastHitCandidate two, int upTo) {
        int oldOffset;
        do {
            oldOffset = offset;

            offset = advanceOffset(offset, one, upTo);
            offset = advanceOffset(offset, two, upTo);
        } while (oldOffset != offset);

        return offset;
    }
    /**
     * Returns the first query-base count, at or beyond currentOffset, at a column where the
     * reference has a base; once the count reaches upTo any column is accepted. If the alignment
     * ends first it returns the total query-base count.
     */
    private int advanceOffset(int currentOffset, BlastHitCandidate potentialHit, int upTo) {
        SequenceCharSequence descendant = potentialHit.getAlignedSequence(false);
        SequenceCharSequence reference = potentialHit.getAlignedReference(false);

        int score = 0;
        for (int i = 0; i < descendant.length(); i++) {

            char descendantChar = descendant.charAt(i);
            char referenceChar = reference.charAt(i);

            if (score >= currentOffset && (referenceChar != '-' || score >= upTo)) {
                return score;
            }

            if (descendantChar != '-') {
                score++;
            }
        }
        return score;
    }

    /**
     * Scores columns whose query position lies in [scoreFromStart, scoreFromEnd): matches count 1,
     * or a ramp from 0.75 near the edges (0.75, then 0.875 for overhang 2); gap columns may be
     * subtracted; the sum is divided by the column count.
     */
    private static double computeIdentity(BlastHitCandidate potentialHit, int scoreFromStart, int scoreFromEnd, boolean normalVariation, int alternateScoringOverhang, int alternateScoringOverhangJ, boolean includeTerminalN) {
        SequenceCharSequence descendant = potentialHit.getAlignedSequence(false);
        SequenceCharSequence reference = potentialHit.getAlignedReference(false);
        double score = 0;
        int gapMismatches = 0;
        int gapsCount = 0;
        int gapsCount2 = 0;
        int current = 0;

        for (int i = 0; i < descendant.length(); i++) {
            char descendantChar = descendant.charAt(i);
            char referenceChar = reference.charAt(i);
            if(current >= scoreFromStart && current < scoreFromEnd) {
                if (descendantChar != '-') {
                    gapsCount += 1;
                } else {
                    gapsCount2 += 1;
                }
                if (sameBase(descendantChar, referenceChar)) {
                    int overhang = current - scoreFromStart;
                    int endOverhang = scoreFromEnd - 1 - current;
                    if (overhang < alternateScoringOverhang) {
                        score += 0.75 + (((double) (overhang)) / alternateScoringOverhang / 4);
                    } else if(endOverhang < alternateScoringOverhangJ) {
                        score += 0.75 + (((double) (endOverhang)) / alternateScoringOverhangJ / 4);
                    } else {
                        ++score;
                    }
                } else if (descendantChar == '-' || referenceChar == '-') {
                    gapMismatches++;
                }
            }

            if (descendantChar != '-') {
                current++;
            }
        }

        // Returns 0 when no query base falls inside the range.
        if (gapsCount == 0) {
            return 0;
        }
        if (normalVariation) {
            score -= gapMismatches;
            if (score < 0) {
                score = 0;
            }
        }
        // With includeTerminalN, a different-chain hit has its shortfall from 100 doubled, so 90%
        // becomes 80%.
        double percentage = 100 * score / (gapsCount + gapsCount2);
        if(includeTerminalN && potentialHit.differentChain) {
            double other = 100 - percentage;
            double penalty = other * 2;
            percentage = 100 - penalty;
        }

        return percentage;
    }

    /**
     * Compares case-insensitively with U treated as T; two gap characters also compare equal.
     */
    private static boolean sameBase(char c1, char c2) {

        return normalizeBase(c1) == normalizeBase(c2);
    }

    private static char normalizeBase(char c1) {
        c1 = Character.toLowerCase(c1);
        if(c1 == 'u') {
            c1 = 't';
        }
        return c1;
    }

    /**
     * Turns the hit's 0-based window start into a 1-based inclusive interval; queryStart 5, offset
     * 100, length 50 gives 106..155. An end counts as truncated when the hit misses that end of
     * the reference or the stored interval was truncated there.
     */
    private SequenceAnnotationInterval toInterval(GeneiousBlast.Hit hit, int offset, SequenceAnnotationInterval interval) {
        int referenceSequenceLength = blast.getSequenceLength(hit.sequenceIndex);
        boolean truncatedStart = hit.referenceStart > 0 || interval.isTruncatedAtStartIndex();
        boolean truncatedFinish = hit.getReferenceEnd() < referenceSequenceLength - 1 || interval.isTruncatedAtFinishIndex();

        int start = hit.queryStart + offset;
        if (hit.reverseStrand) {
            throw new IllegalStateException();
        } else {
            return new SequenceAnnotationInterval(start + 1, start + hit.getLength(), SequenceAnnotationInterval.Direction.leftToRight, truncatedStart, truncatedFinish);
        }

    }

    public String getRegion() {
        return regionName;
    }


    /**
     * A null resolved name passes through normalization unchanged.
     */
    public static String getGeneName(SequenceAnnotation ann, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, boolean verbose) throws DocumentOperationException {
        return normalizeGeneNames(resolveGeneName(ann, noGeneNameBehaviour, verbose));
    }

    /**
     * Strips allele suffixes, removes duplicates, sorts and rejoins: "IGHV3-23*04;IGHV3-23*01"
     * becomes "IGHV3-23".
     */
    private static String normalizeGeneNames(String geneName) {
        if(geneName == null) {
            return null;
        }
        Set<String> normalizedNames = semicolonSplitter.splitToList(geneName).stream().map(RegionGeneAligner::stripAlleleSuffix).collect(Collectors.toSet());
        List<String> allNamesList = new ArrayList<String>(normalizedNames);
        Collections.sort(allNamesList);
        geneName = StringUtilities.join(SEPARATOR, allNamesList);
        return geneName;
    }

    /**
     * Cuts at the first '*' only when it is not the first character.
     */
    private static String stripAlleleSuffix(String allele) {
        if(allele != null) {
            int index = allele.indexOf("*");
            if (index > 0) {
                allele = allele.substring(0, index);
            }
        }
        return allele;
    }

    /**
     * Rules in order: no qualifier name containing "gene" fails, logs or returns null; exactly one
     * is returned upper-cased; a single IMGT_gene is returned as is; a non-empty "gene" qualifier
     * is upper-cased; otherwise candidates are filtered by region prefix and exactly one must
     * remain.
     */
    public static String resolveGeneName(SequenceAnnotation ann, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, boolean verbose) throws DocumentOperationException {
        List<String> genes = new ArrayList<String>();
        for (SequenceAnnotationQualifier qualifier : ann.getQualifiers()) {
            if(qualifier.getName().contains("gene")) {
                genes.add(qualifier.getValue());
            }
        }
        if(genes.isEmpty()) {
            String message = "Gene annotation has no gene name. Operation options can specify what to do in this case. " +
                    "The annotation should have a qualifier that contains 'gene' in its name:" + ann;
            if(noGeneNameBehaviour == NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Fail) {
                throw new DocumentOperationException(message);
            }
            if(verbose) {
                ProcessTimer.logError(message);
            }
            return null;
        }
        if (genes.size() == 1) {
            return genes.get(0).toUpperCase();
        }
        List<String> imgtGenes = new ArrayList<String>();
        for (SequenceAnnotationQualifier qualifier : ann.getQualifiers()) {
            if(qualifier.getName().equals("IMGT_gene")) {
                imgtGenes.add(qualifier.getValue());
            }
        }
        if (imgtGenes.size() == 1) {
            return imgtGenes.get(0);
        }

        // When two or more IMGT_gene values exist they are the prefix candidates; otherwise every
        // gene-named value is.
        List<String> filteredGenes = imgtGenes.isEmpty() ? genes : imgtGenes;

        String typeQualifier = ann.getQualifierValue("gene");
        if (typeQualifier.length() > 0) {
            return typeQualifier.toUpperCase();
        }


        // The region comes from the annotation name or its Region qualifier; an unrecognised
        // region leaves the prefix list empty, and then every candidate passes the filter.
        List<String> potentialPrefixes = new ArrayList<String>();
        if (ann.getName().equals("J-REGION") || ann.getQualifierValue("Region").equalsIgnoreCase("J-REGION")) {
            potentialPrefixes.add("IGHJ");
        } else if (ann.getName().equals("V-REGION") || ann.getQualifierValue("Region").equalsIgnoreCase("V-REGION")) {
            potentialPrefixes.add("IGHV");
        } else if (ann.getName().equals("D-REGION") || ann.getQualifierValue("Region").equalsIgnoreCase("D-REGION")) {
            potentialPrefixes.add("IGHD");
        } else if (ann.getName().equals("C-REGION") || ann.getQualifierValue("Region").equalsIgnoreCase("C-REGION")) {
            potentialPrefixes.add("IGHC");
            potentialPrefixes.add("IGHA");
            potentialPrefixes.add("IGKC");
            potentialPrefixes.add("IGHM");
        }


        List<String> filteredGenes2 = filteredGenes.stream().filter(s -> {
            if(potentialPrefixes.isEmpty()) {
                return true;
            }
            for (String potentialPrefix : potentialPrefixes) {
                if(s.startsWith(potentialPrefix)) {
                    return true;
                }
            }
            return false;

        }).collect(Collectors.toList());

        if(filteredGenes2.size() == 1) {
            return filteredGenes2.get(0).toUpperCase();
        }

        throw new DocumentOperationException("Annotation has multiple gene names. Which is correct? Annotation:" + ann);
    }


    /**
     * Logs and resets the timing totals if timing is enabled.
     */
    public void finish() {
        logTiming();
    }
}
