/*
 * Builds a searchable reference set of gene segments for one region (V, D, J or C) and one chain,
 * then finds and annotates the best-matching segment on query sequences. processAnnotation is
 * called for each reference annotation and passes the cut, optionally translated fragment to
 * recordSequence. recordSequence drops repeated fragments and appends new ones to parallel lists
 * whose positions become BLAST subject indexes. runBlast must be called once all references are
 * recorded, because annotate searches the index it builds. annotate narrows each query to a window
 * taken from the region layout and neighbouring region annotations, searches it, picks or merges
 * hits, records trim and identity qualifiers, and maps style annotations from the chosen
 * reference.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.BlastSensitivity;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.logging.Log;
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

import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class ChainMatcher {
    /**
     * Qualifier names written onto result annotations. The two trim names are also read back from
     * neighbouring region annotations in annotateInRange, so a J or C result's leadingTrim and a V
     * result's trailingTrim shift the search window of the matcher that uses that region as its
     * leading or trailing region.
     */
    public static final String LEADING_TRIM_QUALIFIER = "leadingTrim";
    public static final String TRAILING_TRIM_QUALIFIER = "trailingTrim";
    public static final String MISMATCHES_QUALIFIER = "Source-Mismatches";
    public static final String IDENTITY_QUALIFIER = "Source-Identity";
    public static final String COVERAGE_QUALIFIER = "Source-Coverage";
    public static final String CHAIN_QUALIFIER = "Chain";
    public static final String SOURCE_REGION_TYPE_QUALIFIER = "sourceRegionType";

	/**
	 * annotations, sequences and sequenceIsReverseChain grow together in recordSequence, so entry
	 * i of each describes the same reference fragment. Because runBlast adds sequences in list
	 * order, i is also the BLAST subject index carried by hits.
	 */
	private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    /**
     * For each style annotation type, a list with one entry per recorded fragment, in the same
     * order as sequences; an entry is an empty list when the reference carried no annotations of
     * that type.
     */
    private Map<String, List<List<SequenceAnnotation>>> annotationsByStyle = new HashMap<String, List<List<SequenceAnnotation>>>();
    private List<String> sequences = new ArrayList<String>();
    private List<Boolean> sequenceIsReverseChain = new ArrayList<Boolean>();
    private GeneiousBlast blast;
    /**
     * Running totals in milliseconds, added to only when timingEnabled is set and zeroed by
     * logTiming.
     */
    private AtomicLong totalTimeMillis = new AtomicLong();
    private AtomicLong blastTimeMillis = new AtomicLong();
    private String region;
    private boolean isProtein;
    private GeneticCode geneticCode;
    /**
     * Counted in residues for protein matchers, since the constructor divides the given value by
     * three.
     */
    private int minHitLength;
    private int maxMismatches;
    private BiologicsChain chain;
    private final String leadingRegion;
    private final String trailingRegion;
    /**
     * Added to the minimum match length; when above zero it also raises the identity threshold and
     * lowers the word size used in searches.
     */
    private int minOverlap;
    private boolean includeUnmatched;
    private boolean timingEnabled;
    private Scores scores;

	public ChainMatcher(String region, boolean isProtein, GeneticCode geneticCode, int minHitLength, int maxMismatches, BiologicsChain chain, String leadingRegion, String trailingRegion, int minOverlap, boolean includeUnmatched, boolean timingEnabled) {
        this.region = region;
        this.isProtein = isProtein;
        this.geneticCode = geneticCode;
        // Protein search lengths are in amino acids: 9 becomes 3, while 4 would give 1 and is
        // raised to the floor of 2.
        this.minHitLength = isProtein ? Math.max(2, minHitLength / 3) : minHitLength;
        this.maxMismatches = maxMismatches;
        this.chain = chain;
        this.leadingRegion = leadingRegion;
        this.trailingRegion = trailingRegion;
        this.minOverlap = minOverlap;
        this.includeUnmatched = includeUnmatched;
        this.timingEnabled = timingEnabled;
        if(!isProtein) {
            // Match reward 5 and mismatch penalty -4, doubled to -8 for the D region.
            scores = new NucleotideScores(5, isDRegion() ? -8 : -4);
        }
        else {
		    scores = new Blosum62();
		    // Every off-diagonal BLOSUM62 entry is lowered by 1, or by 2 for the D region, while
		    // identical-residue scores stay unchanged; for example, a pair scored 0 becomes -1 (or
		    // -2). The edited matrix is the one later passed to the search and to realign, and it
		    // is used by residuesMatchScored, which counts a residue pair as a match only when its
		    // score is positive.
		    for (int i = 0; i < scores.score.length; i++) {
                for (int j = 0; j < scores.score[i].length; j++) {
                    float score = scores.score[i][j];
                    if(i != j) {
                        score -= (isDRegion() ? 2 : 1);
                    }
                    scores.score[i][j] = score;
                }
            }
        }
    }

    public boolean isLightChain() {
        return chain.isLight();
    }

    public BiologicsChain getChain() {
        return chain;
    }

    /**
     * Each call reports the time accumulated since the previous report, because both counters are
     * reset after logging. Nothing is logged or reset when timing is disabled.
     */
    public void logTiming() {
        if(timingEnabled) {
            Log.info(chain.toString() + region + ": Total:" + StringUtilities.commaFormat(totalTimeMillis.get()) + " ms. Blast: " + StringUtilities.commaFormat(blastTimeMillis.get()) + " ms");
            blastTimeMillis.set(0);
            totalTimeMillis.set(0);
        }
    }

    private boolean isExcluded(String name) {
        return false;
    }

    /**
     * Adds one reference annotation to the database when it belongs to this matcher's region. It
     * validates and clips the intervals, joins them into one fragment, translates it when matching
     * protein, and hands each resulting sequence to recordSequence. An annotation that fails a
     * check is skipped without error. Only gene-name resolution with the Fail behaviour, or a
     * chain conflict in recordSequence, throws.
     */
    public void processAnnotation(String sourceSequence, String sequenceName, SequenceAnnotation geneAnnotation, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, boolean multiIntron, BiologicsChain annotationChain, SequenceDocument document) throws DocumentOperationException {
        // An annotation from another chain is kept only by the J-region matcher, which records it
        // with the differentChain flag. When this matcher has no chain set, no annotation counts
        // as different.
        boolean differentChain = getChain() != null && getChain() != annotationChain;
        if(differentChain && !isJRegion()) {
            return;
        }
        // For a V-REGION matcher, a gene-typed annotation must be named V-REGION or v-gene (the
        // second test ignores case). Any other annotation must have type v_segment, in any case.
        if(geneAnnotation.getType().equalsIgnoreCase("gene")) {
            if(!geneAnnotation.getName().equals(region) && !geneAnnotation.getName().equalsIgnoreCase(region.toLowerCase().replace("region", "gene"))) {
                return;
            }
        }
        else if(!geneAnnotation.getType().equalsIgnoreCase(region.toLowerCase().replace("-region", "_segment"))) {
            return;
        }
        // Copied so that clipped intervals can replace entries without touching the annotation's
        // own interval list.
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(geneAnnotation.getIntervals());
        if(intervals.isEmpty()) {
            return;
        }
        // FR1 is looked up only for multi-intron references; it is used below to clip V intervals.
        SequenceAnnotation fr1 = multiIntron ? NextgenBiologicsAnnotator.findAnnotationByName(document.getSequenceAnnotations(), "FR1") : null;
        if(isExcluded(sequenceName)) {
            return;
        }

        // All intervals must share the first interval's direction; an annotation with mixed
        // directions is skipped.
        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        boolean leadingTruncation = false;
        boolean trailingTruncation = false;
        for (int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            // Clips the interval to the sequence's 1-based bounds; a null result, checked below,
            // ends processing for this annotation.
            interval = interval.truncate(1, sourceSequence.length());
            if(interval == null) {
                return;
            }
            // With a single FR1 whose start is not truncated, a V interval is clipped so that it
            // begins at FR1's first base when read left to right, or ends at FR1's last base when
            // read right to left. This drops the sequence ahead of FR1.
            if(isVRegion() && fr1 != null && fr1.getNumberOfIntervals() == 1 && !fr1.getInterval().isTruncatedAtStartIndex()) {
                if(interval.getDirection().isDirectedRight()) {
                    interval = interval.truncate(fr1.getInterval().getMinimumIndex(), sourceSequence.length());
                }
                else {
                    interval = interval.truncate(1, fr1.getInterval().getMaximumIndex());
                }
            }
            if(interval == null) {
                return;
            }
            if(!interval.getDirection().equals(direction)) {
                return;
            }
            // Truncation is taken only from the start of the first interval and the finish of the
            // last, which are the outer ends of the joined fragment.
            if(i == 0 && interval.isTruncatedAtStartIndex()) {
                leadingTruncation = true;
            }
            if(i == intervals.size() -1 && interval.isTruncatedAtFinishIndex()) {
                trailingTruncation = true;
            }
            intervals.set(i, interval);
        }
        String geneName = resolveGeneName(geneAnnotation, noGeneNameBehaviour, true);
        // resolveGeneName returns null only when no gene qualifier exists and the behaviour is not
        // Fail. With Use, such an annotation is kept under an empty name; otherwise it is skipped.
        if(geneName == null && noGeneNameBehaviour != NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Use) {
            return;
        }
        if(geneName == null) {
            geneName = "";
        }
        StringBuilder sequenceBuilder = new StringBuilder();
        for (SequenceAnnotationInterval interval : intervals) {
            // Intervals are 1-based and inclusive, so 5..10 becomes substring(4, 10), six bases.
            // Right-to-left pieces are reverse complemented, so each piece is read in the
            // annotation's direction before joining.
            String intervalSequence = sourceSequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
            if(interval.getDirection().isDirectedLeft()) {
                intervalSequence = SequenceUtilities.reverseComplement(intervalSequence).toString().toUpperCase();
            }
            sequenceBuilder.append(intervalSequence);
        }

        String sequenceFragment = sequenceBuilder.toString();
        // nameToSequences keeps the untranslated fragment before any D-region padding, so
        // findSequenceContaining searches nucleotide text. One gene name may collect several
        // fragments.
        nameToSequences.computeIfAbsent(geneName, k -> new ArrayList<String>()).add(sequenceFragment);

        // Searches accept forward hits only (hitIntervalAt and hitInterval throw on reverse hits),
        // so the D fragment is flanked on both sides by its reverse complement. This lets one
        // subject match a D segment in either orientation. For fragment ACG the subject becomes
        // CGTACGCGT, three times the fragment's length, which addMatchQualifiers offsets with a
        // coverage factor of 3.
        if(isDRegion()) {
            String reverseComplement = SequenceUtilities.reverseComplement(sequenceFragment).toString();
            sequenceFragment = reverseComplement + sequenceFragment + reverseComplement;
        }
        if(isProtein) {
            if(isDRegion()) {
                // Each of the three reading frames of the padded D fragment is translated and
                // recorded as its own subject. Frames 1 and 2 are marked as leading-truncated
                // because their first bases were skipped.
                for (int i = 0; i < 3; i++) {
                    String subString =  translate(sequenceFragment.substring(i));
                    recordSequence(subString, geneAnnotation, geneName, sequenceName, leadingTruncation || i > 0, trailingTruncation || (subString.length() % 3 != 0), annotationChain, differentChain, intervals, document);
                }
            }
            else if(isCRegion()) {
                // C regions are translated from the fragment's first base, with no frame search.
                recordSequence(translate(sequenceFragment), geneAnnotation, geneName, sequenceName, leadingTruncation, trailingTruncation, annotationChain, differentChain, intervals, document);
            }
            else {
                // V and J fragments take their reading frame from FR/CDR annotations. A negative
                // result means no frame could be fixed, and the annotation is skipped.
                int frameStart = findFrameOffset(geneAnnotation, document);
                if(frameStart < 0) {
                    return;
                }
                // Dropping frameStart bases puts the first codon at position 0. For example,
                // offset 2 on a 301-base fragment leaves 299 bases, marked leading-truncated;
                // since 299 % 3 = 2, it is also marked trailing-truncated.
                sequenceFragment = sequenceFragment.substring(frameStart);
                if(frameStart > 0) {
                    leadingTruncation = true;
                }
                if(sequenceFragment.length() % 3 != 0) {
                    trailingTruncation = true;
                }
                recordSequence(translate(sequenceFragment), geneAnnotation, geneName, sequenceName, leadingTruncation, trailingTruncation, annotationChain, differentChain, intervals, document);
            }
        }
        else {
            // Nucleotide matchers store the fragment as built, including the D-region padding.
            recordSequence(sequenceFragment, geneAnnotation, geneName, sequenceName, leadingTruncation, trailingTruncation, annotationChain, differentChain, intervals, document);
        }
    }

    private String translate(String sequenceFragment) {
        return SequenceUtilities.asTranslation(sequenceFragment, geneticCode, false).toString();
    }

    /**
     * Stores one searchable fragment. A fragment already seen is not added again; instead its
     * existing annotation gains the new chain and, when the gene name differs, the merged names,
     * so one subject can stand for several genes. A new fragment is appended to sequences,
     * sequenceIsReverseChain, annotations and every annotationsByStyle list at the same index,
     * which keeps them aligned with BLAST subject indexes.
     */
    private void recordSequence(String sequenceFragment, SequenceAnnotation geneAnnotation, String geneName, String sequenceName, boolean leadingTruncation, boolean trailingTruncation, BiologicsChain annotationChain, boolean differentChain, List<SequenceAnnotationInterval> intervals, SequenceDocument document) throws DocumentOperationException {
        String existingName = sequenceToName.get(sequenceFragment);
        if(existingName != null) {
            int index = sequenceToIndex.get(sequenceFragment);
            SequenceAnnotation annotation = annotations.get(index);
            addChain(annotation, annotationChain);
            if(!existingName.equals(geneName)) {
                mergeGeneNames(annotation, geneName);
                sequenceToName.put(sequenceFragment, geneAnnotation.getName());
                Log.warning("Sequence occurs in database twice with different gene names '" + existingName + "' and '" + geneName + "' :" + sequenceFragment);
            }
            // The same fragment may not be recorded both under this matcher's own chain and under
            // a different chain; that case aborts the whole operation.
            if (sequenceIsReverseChain.get(index) != differentChain) {
                throw new DocumentOperationException("Sequence occurs in database twice but as different chains '" + existingName + "' and '" + geneName + "' :" + sequenceFragment);
            }
        }
        else {
            sequenceToName.put(sequenceFragment, geneName);
            // The index is taken before the add, so it equals the fragment's position in sequences
            // and annotations.
            sequenceToIndex.put(sequenceFragment, sequences.size());

            sequences.add(sequenceFragment);
            sequenceIsReverseChain.add(differentChain);
            SequenceAnnotation annotation = geneAnnotation.copyWithoutIntervals();
            // The new annotation is placed on the fragment itself, 1..length left to right, not on
            // the source document. hitIntervalAt reads its truncation flags when mapping a hit
            // onto a query.
            annotation.addInterval(new SequenceAnnotationInterval(1, sequenceFragment.length(), SequenceAnnotationInterval.Direction.leftToRight, leadingTruncation, trailingTruncation));
            annotation.setType("gene");
            // Region is the qualifier that annotateInRange later reads to find leading, trailing
            // and J annotations among a query's prior results.
            annotation.setQualifier("Region", region);
            annotation.removeQualifier("gene");
            annotation.removeQualifier("Gene");
            annotation.setQualifier("gene", geneName);
            annotation.setQualifier(CHAIN_QUALIFIER, annotationChain.toString());
            // Qualifiers whose names begin with .hidden_ are removed from the copy.
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().startsWith(".hidden_")) {
                    annotation.removeQualifier(qualifier.getName());
                }
            }
            // Any sourceRegionType beginning with CH1+ is reduced to plain CH1.
            if(annotation.getQualifierValue(SOURCE_REGION_TYPE_QUALIFIER).startsWith("CH1+")) {
                annotation.setQualifier(SOURCE_REGION_TYPE_QUALIFIER, "CH1");
            }
            // The displayed name drops allele suffixes and duplicates, e.g. IGHV1-2*01;IGHV1-2*02
            // becomes IGHV1-2, while the gene qualifier keeps the full resolved name.
            annotation.setName(normalizeGeneNames(geneName));
            // The source sequence name is filled in only when the reference did not already carry
            // one.
            if(annotation.getQualifierValue("Source-Sequence").isEmpty()) {
                annotation.setQualifier("Source-Sequence", sequenceName);
            }
            // A non-empty translation qualifier is moved to Source-Translation, and the original
            // is set to empty.
            String translation = annotation.getQualifierValue("translation");
            if(translation.length() > 0) {
                annotation.setQualifier("translation", "");
                annotation.setQualifier("Source-Translation", translation);
            }
            annotations.add(annotation);
            Map<String, List<SequenceAnnotation>> styleAnnotationMap = new HashMap<>();
            // Style annotations are gathered only for nucleotide references with a single
            // interval. They are the annotations in the source document that lie wholly inside
            // that interval and pass isStyleAnnotation, grouped by type, and they keep
            // source-document coordinates.
            if(!isProtein && intervals.size() == 1) {
                SequenceAnnotationInterval interval = intervals.get(0);

                for (SequenceAnnotation otherAnnotation : document.getSequenceAnnotations()) {
                    if(otherAnnotation.getNumberOfIntervals() == 1 && interval.contains(otherAnnotation.getInterval()) && isStyleAnnotation(otherAnnotation)) {
                        styleAnnotationMap.computeIfAbsent(otherAnnotation.getType(), k -> new ArrayList<SequenceAnnotation>()).add(otherAnnotation);
                    }
                }
            }
            // Every style type gets an entry for this fragment, an empty list when none were
            // found, so annotationsByStyle.get(type).get(i) exists for each subject i.
            for (String annotationType : annotationTypes) {
                List<SequenceAnnotation> styleAnnotations = styleAnnotationMap.get(annotationType);
                if(styleAnnotations == null) {
                    styleAnnotations = Collections.emptyList();
                }
                annotationsByStyle.computeIfAbsent(annotationType, k -> new ArrayList<List<SequenceAnnotation>>()).add(styleAnnotations);
            }
        }
    }
    
    /**
     * Lookups from fragment text to its first resolved gene name and to its index in sequences,
     * used to detect repeated fragments.
     */
    private Map<String, String> sequenceToName = new HashMap<String, String>();
    private Map<String, Integer> sequenceToIndex = new HashMap<String, Integer>();
    /**
     * Gene name to every raw fragment seen under that name, repeats included.
     */
    private Map<String, List<String>> nameToSequences = new HashMap<String, List<String>>();
    /**
     * True for single-interval annotations whose type is the IMGT, Kabat or Chothia style type.
     */
    public static boolean isStyleAnnotation(SequenceAnnotation annotation) {
        return annotationTypes.contains(annotation.getType()) && annotation.getNumberOfIntervals() == 1;
    }
    /**
     * A frame annotation whose length is not a multiple of three breaks the frame, unless it is
     * cut off exactly at the gene's edge on that side. For example, an FR of length 76 is a
     * partial codon, but not if it is truncated at its minimum index and that index equals the
     * gene's minimum.
     */
    private static boolean isPartialCodon(SequenceAnnotationInterval geneInterval, SequenceAnnotationInterval interval) {
        boolean isPartialCodon = false;
        if(interval.getLength() % 3 != 0) {
            isPartialCodon = true;

            if(interval.isTruncatedAtMinimumIndex() && interval.getMinimumIndex() == geneInterval.getMinimumIndex()) {
                isPartialCodon = false;
            }
            else if(interval.isTruncatedAtMaximumIndex() && interval.getMaximumIndex() == geneInterval.getMaximumIndex()) {
                isPartialCodon = false;
            }
        }
        return isPartialCodon;
    }

    /*
     * Uses the FR or CDR annotations within this gene annotation to find the reading frame
     */
    private int findFrameOffset(SequenceAnnotation geneAnnotation, SequenceDocument document) {
        // Only a single, right-directed gene interval can be framed; anything else returns -1, and
        // the caller skips the annotation.
        if(geneAnnotation.getNumberOfIntervals() != 1 || geneAnnotation.getInterval().getDirection().isDirectedLeft()) {
            return -1;
        }
        SequenceAnnotationInterval interval = geneAnnotation.getInterval();
        List<SequenceAnnotation> frameAnnotations = findFrameAnnotations(document);
        int offset = -1;
        for (SequenceAnnotation frameAnnotation : frameAnnotations) {
            // Any frame annotation inside the gene that is a partial codon aborts the search.
            if(interval.contains(frameAnnotation.getInterval()) && isPartialCodon(interval, frameAnnotation.getInterval())) {
                return -1;
            }
            // An untruncated frame-annotation edge inside the gene gives the offset of the first
            // whole codon: a start at 103 in a gene starting at 100 gives (103-100) % 3 = 0, and a
            // start at 101 gives 1. The end test runs after the start test and uses the base after
            // the end, so the end wins for the same annotation, and later annotations overwrite
            // earlier ones. With no usable edge the result stays -1.
            if(interval.contains(frameAnnotation.getInterval().getMinimumIndex()) && !frameAnnotation.getInterval().isTruncatedAtMinimumIndex()) {
                offset = (frameAnnotation.getInterval().getMinimumIndex() - interval.getMinimumIndex()) % 3;
            }
            if(interval.contains(frameAnnotation.getInterval().getMaximumIndex()) && !frameAnnotation.getInterval().isTruncatedAtMaximumIndex()) {
                offset = (frameAnnotation.getInterval().getMaximumIndex() + 1 - interval.getMinimumIndex()) % 3;
            }
        }
        return offset;
    }

    /**
     * FR and CDR annotations with exactly one interval, in document order.
     */
    private static List<SequenceAnnotation> findFrameAnnotations(SequenceDocument document) {
        return document.getSequenceAnnotations().stream().filter(annotation -> annotation.getNumberOfIntervals() == 1 && (annotation.getType().equals("FR") || annotation.getType().equals("CDR"))).collect(Collectors.toList());
    }
    /**
     * Style types in a fixed order: IMGT, Kabat, Chothia.
     */
    private static List<String> annotationTypes = Arrays.asList(AnnotationStyle.IMGT.getAnnotationType(), AnnotationStyle.Kabat.getAnnotationType(), AnnotationStyle.Chothia.getAnnotationType());

	public static final String NAME_SEPARATOR = ";";

    /**
     * Each semicolon-separated part must be the exact name of a BiologicsChain constant, because
     * Enum.valueOf rejects anything else, including an empty string.
     */
    public static List<BiologicsChain> getChainsOf(SequenceAnnotation annotation) {
        String chainQualifier = annotation.getQualifierValue(CHAIN_QUALIFIER);
        return SEMICOLON_SPLITTER.splitToList(chainQualifier).stream().map(BiologicsChain::valueOf).collect(Collectors.toList());
    }

    /**
     * Adds a chain to an annotation's Chain qualifier. Duplicates drop out, and the list is
     * written in enum declaration order, so the qualifier reads the same whatever order the
     * references arrive in.
     */
    private void addChain(SequenceAnnotation annotation, BiologicsChain chain) {
        LinkedHashSet<BiologicsChain> chains = new LinkedHashSet<>(getChainsOf(annotation));
        chains.add(chain);
        ArrayList<BiologicsChain> chainList = new ArrayList<>(chains);
        chainList.sort(Comparator.comparingInt(Enum::ordinal));
        annotation.setQualifier(CHAIN_QUALIFIER, StringUtilities.join(NAME_SEPARATOR, chainList.stream().map(Enum::toString).collect(Collectors.toList())));
    }

    private static final Splitter SEMICOLON_SPLITTER = Splitter.on(NAME_SEPARATOR);
    /**
     * Adds names to the annotation's name, which is normalised, and to its IMGT_gene and gene
     * qualifiers, which keep allele suffixes. Qualifiers that are empty stay empty.
     */
    private static void mergeGeneNames(SequenceAnnotation annotation, String newValue) {
        annotation.setName(mergeValues(annotation.getName(), newValue, true));
        if(annotation.getQualifierValue("IMGT_gene").length() > 0) {
            annotation.setQualifier("IMGT_gene", mergeValues(annotation.getQualifierValue("IMGT_gene"), newValue, false));
        }
        if(annotation.getQualifierValue("gene").length() > 0) {
            annotation.setQualifier("gene", mergeValues(annotation.getQualifierValue("gene"), newValue, false));
        }
    }

    /**
     * Returns the union of two semicolon lists, sorted alphabetically. Merging IGHV1-2 with
     * IGHV1-3*01 gives IGHV1-2;IGHV1-3 when normalising and IGHV1-2;IGHV1-3*01 otherwise. Only the
     * new values are normalised; existing parts are kept as they are.
     */
    private static String mergeValues(String name, String newValue, boolean normalise) {
        Set<String> names = new LinkedHashSet<>(SEMICOLON_SPLITTER.splitToList(name));
        for (String s : SEMICOLON_SPLITTER.splitToList(newValue)) {
            if(normalise) {
                s = normalizeGeneNames(s);
            }
            names.add(s);
        }
        ArrayList<String> list = new ArrayList<>(names);
        Collections.sort(list);
        return StringUtilities.join(NAME_SEPARATOR, list);
    }

    /**
     * Builds the search index from every recorded fragment in list order, so subject i matches
     * sequences.get(i) and annotations.get(i). It must run after the last processAnnotation call
     * and before annotate, whose searches use the index. A fragment added later is not searchable
     * until this runs again.
     */
    public void runBlast(ProgressListener progress) throws DocumentOperationException {
        BlastSensitivity sensitivity = isProtein ? BlastSensitivity.forProteins(minHitLength) : BlastSensitivity.forNucleotides(minHitLength);
        blast = new GeneiousBlast(sensitivity, scores, sequences.size());
        for (String sequence : sequences) {
            blast.addSequence(sequence);
        }
        blast.buildIndex(progress);
    }

    private boolean isVRegion() {
        return region.equals("V-REGION");
    }

    public boolean isDRegion() {
        return region.equals("D-REGION");
    }

    public boolean isCRegion() {
        return region.equals("C-REGION");
    }

    private boolean isJRegion() {
        return region.equals("J-REGION");
    }

    /**
     * Finds this region on one query and returns the region annotation, followed by mapped style
     * annotations when a style is given, or an empty list. The query type must match the matcher's
     * type, or IllegalStateException is thrown. The elapsed time is added to the total only when
     * timing is enabled.
     */
    public List<SequenceAnnotation> annotate(boolean isProteinSeq, String sequence, List<SequenceAnnotation> priorAnnotations, NextgenBiologicsAnnotator.RegionLayout regionLayout, SequenceAnnotationInterval leftMustContain, SequenceAnnotationInterval rightMustContain, AnnotationStyle annotationStyle) throws DocumentOperationException {
        long startTime = timingEnabled ? SystemUtilities.milliTime() : 0;
        if(isProteinSeq != isProtein) {
            throw new IllegalStateException();
        }
        if(isProteinSeq) {
            regionLayout = regionLayout.copy();
        }
        List<SequenceAnnotation> annotate = annotateInRange(sequence, priorAnnotations, regionLayout, leftMustContain, null, rightMustContain, annotationStyle);
        if(timingEnabled) {
            long time = SystemUtilities.milliTime() - startTime;
            totalTimeMillis.addAndGet(time);
        }
        return annotate;
    }

    /**
     * Searches the query within a window and builds the result annotation. findRange is null on
     * the first call; a recursive call passes the trimmed hit bounds as findRange with a null
     * style, and must return at most one annotation. Window positions start and finish are
     * 0-based, with finish exclusive, and hit coordinates are relative to start.
     */
    private List<SequenceAnnotation> annotateInRange(String sequence, List<SequenceAnnotation> annotationsUnfiltered, NextgenBiologicsAnnotator.RegionLayout regionLayout, SequenceAnnotationInterval leftMustContain, Interval findRange, SequenceAnnotationInterval rightMustContain, AnnotationStyle annotationStyle) throws DocumentOperationException {
        // The layout's tail linker is the anchor: a V search ends at its end, a J search starts at
        // its start, a D search stays inside it and a C search begins after it.
        SequenceAnnotationInterval regionInterval = regionLayout.getTailLinker();
        String originalSequence = sequence;
        SequenceAnnotation leadingRegionAnnotation = null;
        SequenceAnnotation trailingRegionAnnotation = null;
        SequenceAnnotation jAnnotation = null;
        // When several prior annotations carry the same Region, the last one in the list is used.
        for (SequenceAnnotation annotation : annotationsUnfiltered) {
            if(leadingRegion != null && annotation.getQualifierValue("Region").equals(leadingRegion)) {
                leadingRegionAnnotation = annotation;
            }
            if(trailingRegion != null && annotation.getQualifierValue("Region").equals(trailingRegion)) {
                trailingRegionAnnotation = annotation;
            }
            if(annotation.getQualifierValue("Region").equals("J-REGION")) {
                jAnnotation = annotation;
            }
        }
        // A matcher with a configured leading or trailing region gives no result until that
        // neighbour has been annotated on this query.
        if(leadingRegion != null && leadingRegionAnnotation == null) {
            return Collections.emptyList();
        }
        if(trailingRegion != null && trailingRegionAnnotation == null) {
            return Collections.emptyList();
        }
        GeneiousBlast.SearchOptions parameters = new GeneiousBlast.SearchOptions();
        // With minOverlap above zero, hits need 75% identity and the word size drops to 1;
        // otherwise 10% identity and word size 6 are used.
        int percentIdentity = minOverlap > 0 ? 75 : 10;
        int wordSize =  minOverlap > 0 ? 1 : 6;
        // V and J use semi-global alignment. V also allows a trailing overhang and uses a 13-base
        // seed, while J uses 11.
        if(isVRegion()) {
            parameters.setSemiGlobal(true);
            parameters.setMinPercentIdentity(percentIdentity);
            parameters.setTrailingOverhangAllowed(true);
            parameters.setSeedLength(13);
            parameters.setWordSize(wordSize);
        }
        if(isJRegion()) {
            parameters.setSemiGlobal(true);
            parameters.setMinPercentIdentity(percentIdentity);
            parameters.setSeedLength(11);
            parameters.setWordSize(wordSize);
        }
        if(isCRegion()) {
            parameters.setOverhangsAllowed(true, false);
            parameters.setMinPercentIdentity(percentIdentity);
            parameters.setSeedLength(11);
            parameters.setWordSize(wordSize);
        }
        if(isVRegion() || isJRegion() || isCRegion()) {
            // For V, J and C, a gap may be at most 2 residues or 6 bases long; D keeps the search
            // default.
            parameters.setMaxGapLength(isProtein ? 2 : 6);
        }
        parameters.setScores(scores);
        if(isDRegion()) {
            parameters.setMinAnchorLength(0);
        }
        else {
            // Lengths are in residues for protein, so the anchor minimum of 3 becomes 1. With
            // minOverlap 0, the minimum match is 6 bases (2 residues) for J and 24 bases (8
            // residues) for V and C. D has an anchor minimum of 0 and no match minimum set here.
            int factor = isProtein ? 3 : 1;
            parameters.setMinAnchorLength(3 / factor);
            if(!isVRegion() && !isCRegion()) {
                parameters.setMinMatchLength((6 + minOverlap) / factor);
            }
            else {
                parameters.setMinMatchLength((24 + minOverlap) / factor);
            }
        }
        parameters.setMaxMismatches(maxMismatches);

        int start = 0;
        int finish = sequence.length();
        // Only a left-to-right tail linker is accepted; the window arithmetic below relies on
        // that.
        if (regionInterval.getDirection().isDirectedLeft()) {
            throw new IllegalStateException();
        }
        if(leadingRegionAnnotation != null) {
            int trimEnd = 0;
            String trimEndText = leadingRegionAnnotation.getQualifierValue(TRAILING_TRIM_QUALIFIER);
            if(trimEndText.length() > 0) {
                trimEnd = Integer.parseInt(trimEndText);
            }
            // Starts at the end of the leading region, stepped back by its recorded trailing trim:
            // a leading region ending at 1-based 300 with trailingTrim 5 gives start 294, clamped
            // at 0.
            start = Math.max(0, leadingRegionAnnotation.getInterval().getMaximumIndex() - 1 - trimEnd);
        }
        if(trailingRegionAnnotation != null) {
            String trimStartText = trailingRegionAnnotation.getQualifierValue(LEADING_TRIM_QUALIFIER);
            int trimStart = 0;
            if(trimStartText.length() > 0) {
                trimStart = Integer.parseInt(trimStartText);
            }
            // Ends at the start of the trailing region, extended by its leading trim: a trailing
            // region starting at 400 with leadingTrim 3 gives finish 402, clamped to the sequence
            // length.
            finish = Math.min(sequence.length(), trailingRegionAnnotation.getInterval().getMinimumIndex() - 1 + trimStart);
        }
        // Region-specific bounds: V and J replace the neighbour-based end or start with the linker
        // edge, and D is clipped into the linker. C starts after the linker, after the layout's
        // fourth region when present, and no earlier than the last base of a J annotation.
        if(isVRegion()) {
            finish = regionInterval.getMaximumIndex();
        }
        else if(isJRegion()) {
            start = regionInterval.getMinimumIndex();
        }
        else if(isDRegion()) {
            start = Math.max(start, regionInterval.getMinimumIndex());
            finish = Math.min(finish, regionInterval.getMaximumIndex());
        }
        else if(isCRegion()) {
            start = Math.max(start, regionInterval.getMaximumIndex());
            if(regionLayout.getFourthRegion() != null) {
                start = Math.max(start, regionLayout.getFourthRegion().getMaximumIndex());
            }
            if(jAnnotation != null) {
                start = Math.max(start, jAnnotation.getInterval().getMaximumIndex() - 1);
            }
        }
        else {
            throw new IllegalStateException();
        }

        // leftMustContain cuts the window on whichever side it lies: when it starts before the
        // linker it pushes start past its end; otherwise it pulls finish before its start.
        if(leftMustContain != null) {
            boolean right = leftMustContain.getMinimumIndex() < regionInterval.getMinimumIndex();
            if(right) {
                start = Math.max(start, leftMustContain.getMaximumIndex());
            }
            else {
                finish = Math.min(finish, leftMustContain.getMinimumIndex() - 1);
            }
        }

        // On the recursive pass the window only narrows, to the trimmed hit bounds.
        if(findRange != null) {
            start = Math.max(start, findRange.getMin());
            finish = Math.min(finish, findRange.getMaxExclusive());
        }

        // rightMustContain moves J's start past it, and moves every other region's finish before
        // it.
        if(rightMustContain != null) {
            if(isJRegion()) {
                start = Math.max(start, rightMustContain.getMaximumIndex());
            }
            else {
                finish = Math.min(finish, rightMustContain.getMinimumIndex() - 1);
            }
        }
        // A window shorter than the minimum hit length cannot produce a hit, so nothing is
        // returned; an inverted window also ends here.
        if(finish < start + minHitLength) {
            return Collections.emptyList();
        }
        // Bounds outside the query at this point raise IllegalStateException.
        if(start < 0 || finish < 0 || start > sequence.length() || finish > sequence.length()) {
            throw new IllegalStateException();
        }
        // From here on, sequence holds the window only, and every hit position is relative to
        // start.
        sequence = sequence.substring(start, finish);

        parameters.setReturnAllHits(true);
        long blastStartNanos = timingEnabled ? SystemUtilities.milliTime() : 0;
        // Coverage thresholds are none for D, 0.4 for J and 0.25 for V and C.
        parameters.setMinCoverage(isDRegion() ? 0 : (isJRegion() ? 0.4 : 0.25));
        List<GeneiousBlast.Hit> hits = blast.search(sequence, parameters);
        if(timingEnabled) {
            long blastDuration = SystemUtilities.milliTime() - blastStartNanos;
            blastTimeMillis.addAndGet(blastDuration);
        }
		if(hits.isEmpty()) {
            return Collections.emptyList();
        }

        List<AlignedHit> alignedHits = new ArrayList<AlignedHit>();
        for (GeneiousBlast.Hit hit : hits) {
            // Hits against other-chain J subjects that begin more than 50 positions past the
            // linker length into the window are ignored.
            boolean differentChain = sequenceIsReverseChain.get(hit.subjectIndex);
            if(differentChain && isJRegion() && hit.queryStart > regionInterval.getLength() + 50 ) {
                continue;
            }
            // Short C hits that miss an end are dropped. In nucleotides, a hit of 24 or fewer
            // aligned columns that starts more than 15 bases into the subject or the window is
            // skipped; in protein the limits are 8 and 5.
            if(isCRegion()) {
                int maxDiff = isProtein ? 5 : 15;

                boolean missingEnd = hit.subjectStart > maxDiff || hit.queryStart > maxDiff;
                int minEnds = isProtein ? 8 : 24;
                if(hit.alignmentLength <= minEnds && missingEnd) {
                    continue;
                }
            }
            alignedHits.add(new AlignedHit(hit, blast, sequence, differentChain));
        }
        if(alignedHits.isEmpty()) {
            return Collections.emptyList();
        }
		// Each hit gets a copy, realigned against its subject except for D. The copies are used
		// alongside the originals when trims and identities are compared below, and both lists
		// keep the search's hit order.
		List<AlignedHit> adjustedAlignedHits = new ArrayList<>();
        for (AlignedHit alignedHit : alignedHits) {
            AlignedHit alignedHitCopy = new AlignedHit(alignedHit);
            if(!isDRegion()) {
                alignedHitCopy.hit.realign(parameters, scores, blast.getEncodedSubject(alignedHitCopy.hit.subjectIndex), blast.encodeQuery(sequence), false);
            }
            adjustedAlignedHits.add(alignedHitCopy);
        }
        // The first hit in search order is the starting choice; later hits can only replace it or
        // join it.
        AlignedHit hit = alignedHits.get(0);
        AlignedHit adjustedAlignedHit = adjustedAlignedHits.get(0);

        SequenceAnnotation annotation = buildHitAnnotation(start, hit.hit);

        // mostMatches only picks the reference whose style annotations are mapped. Starting from
        // the first hit, it moves to a later hit that scores at least 90% of the current one,
        // spans strictly more query and encloses it. It stops once the current choice lies within
        // the layout's acceptable range, or when a hit falls below 90%. With a score of 200, a hit
        // scoring 185 can take over, but one scoring 175 ends the scan.
        AlignedHit mostMatches = hit;

        int minAcceptable = regionLayout.getMinimumIndex2() - start;
        int maxAcceptable = regionLayout.getMaximumIndex2() - start;
        for (AlignedHit alignedHit : alignedHits) {
            if(mostMatches.getStart() >= minAcceptable && mostMatches.getEnd() <= maxAcceptable) {
                break;
            }
            if(alignedHit.hit.score >= mostMatches.hit.score * 0.9) {
                if(alignedHit.hit.getQueryMatchLength() > mostMatches.hit.getQueryMatchLength() && alignedHit.getStart() <= mostMatches.getStart() && alignedHit.getEnd() >= mostMatches.getEnd()) {
                    mostMatches = alignedHit;
                }
            }
            else {
                break;
            }
        }
        List<SequenceAnnotation> styleAnnotations = styleAnnotationsFor(start, mostMatches.hit, annotationStyle, regionLayout, regionInterval, blast.getSubjectSequence(mostMatches.hit.subjectIndex), sequence, chain);

        List<AlignedHit> matches = new ArrayList<AlignedHit>();
        matches.add(hit);
        AlignedHit mergedAlignedHit = adjustedAlignedHit;
        AlignedHit mergedHit = hit;
        // endTrim is how far the start of the result may be trimmed, and beforeVTrimAmount how far
        // its end may be trimmed. Each takes the smaller of the values from the original hit and
        // the realigned hit.
        int endTrim = minOverhangForPair(sequence, regionInterval, regionLayout.getFirstRegion(), hit, mergedAlignedHit);
        int beforeVTrimAmount = minTrimForPair(sequence, regionInterval, hit, mergedAlignedHit);
        if(adjustedAlignedHits.size() > 1) {
            // Only the first hit for each subject is compared, so further hits to the same
            // reference are ignored.
            boolean[] haveHit = new boolean[blast.getSubjectCount()];
            haveHit[hit.hit.subjectIndex] = true;

            for (int i = 1; i < alignedHits.size(); i++) {
                hit = alignedHits.get(i);
                if(!haveHit[hit.hit.subjectIndex]) {
                    haveHit[hit.hit.subjectIndex] = true;
                    adjustedAlignedHit = adjustedAlignedHits.get(i);
                    boolean replace = false;
                    boolean mergeHit = false;
                    if(isDRegion()) {
                        // For D, a hit with the same score, start and length joins the current
                        // choice. A hit whose smaller overhang is larger, meaning it sits further
                        // from both window edges, replaces the current choice.
                        if(hit.hit.score == mergedHit.hit.score && hit.hit.queryStart == mergedHit.hit.queryStart && hit.hit.getQueryMatchLength() == mergedHit.hit.getQueryMatchLength()) {
                            mergeHit = true;
                        }
	                    else if (hit.getOverhang() > mergedHit.getOverhang()) {
                            replace = true;
	                    }
                    }
                    else {
                        // For other regions, each candidate's subject text is spliced into the
                        // current choice's and the reverse, for both original and realigned hits,
                        // so both references are compared over the same aligned text.
                        AlignedHit thisMerged = mergeAlignedHits(hit, mergedHit);
                        AlignedHit existingMerged = mergeAlignedHits(mergedHit, hit);
                        AlignedHit thisMergedAlignedHit = mergeAlignedHits(adjustedAlignedHit, mergedAlignedHit);
                        AlignedHit existingMergedAlignedHit = mergeAlignedHits(mergedAlignedHit, adjustedAlignedHit);

                        int thisMergedEndTrim = minOverhangForPair(sequence, regionInterval, regionLayout.getFirstRegion(), thisMerged, thisMergedAlignedHit);
                        int existingMergedEndTrim = minOverhangForPair(sequence, regionInterval, regionLayout.getFirstRegion(), existingMerged, existingMergedAlignedHit);
                        int thisVTrim = minTrimForPair(sequence, regionInterval, mergedHit, thisMergedAlignedHit);
                        int existingVTrim = minTrimForPair(sequence, regionInterval, hit, existingMergedAlignedHit);
                        // The comparison window starts no earlier than either merged hit and past
                        // the smaller start trim, and ends no later than either merged hit and
                        // before the larger end trim. mergeLeft is then advanced by converge,
                        // capped one position before the window's midpoint.
                        int mergeLeft = maxOfThree(existingMerged.hit.queryStart, thisMerged.hit.queryStart, Math.min(thisMerged.hit.queryStart + thisMergedEndTrim, existingMerged.hit.queryStart + existingMergedEndTrim));
                        int mergeRight = minOfThree(existingMerged.hit.queryStart + existingMerged.hit.getQueryMatchLength(), thisMerged.hit.queryStart + thisMerged.hit.getQueryMatchLength(), Math.max(existingMerged.hit.queryStart + existingMerged.hit.getQueryMatchLength() - existingVTrim, thisMerged.hit.queryStart + thisMerged.hit.getQueryMatchLength() - thisVTrim));
                        mergeLeft = converge(mergeLeft, thisMerged, existingMerged, (mergeLeft + mergeRight) / 2 - 1);

                        // Matches in the first two window positions for J, or the last two for V,
                        // are worth 0.75 to 0.875 instead of 1 when identities are compared.
                        int leadingIgnore = isVRegion() ? 2 : 0;
                        int trailingIgnore = isJRegion() ? 2 : 0;
                        double thisMergedIdentity = Math.max(identityPercent(thisMerged, mergeLeft, mergeRight , true, trailingIgnore, leadingIgnore, true ), identityPercent(thisMergedAlignedHit, mergeLeft, mergeRight , true, trailingIgnore, leadingIgnore, true ));
                        double existingMergedIdentity = Math.max(identityPercent(existingMerged, mergeLeft, mergeRight, true, trailingIgnore, leadingIgnore, true ), identityPercent(existingMergedAlignedHit, mergeLeft, mergeRight, true, trailingIgnore, leadingIgnore, true ));
                        // A higher identity for existingMerged replaces the current choice with
                        // the candidate; an exact tie merges the two.
                        if(existingMergedIdentity > thisMergedIdentity) {
                            replace = true;
                        }
                        else if(thisMergedIdentity == existingMergedIdentity) {
                            mergeHit = true;
                        }
                    }
                    // Replacing discards earlier merged matches and rebuilds the annotation and
                    // both trims from the new hit alone.
                    if(replace) {
                        mergedHit = hit;
                        mergedAlignedHit = adjustedAlignedHit;
                        annotation = buildHitAnnotation(start, mergedHit.hit);
                        matches.clear();
                        matches.add(mergedHit);
                        endTrim = minOverhangForPair(sequence, regionInterval, regionLayout.getFirstRegion(), mergedHit, mergedAlignedHit);
                        beforeVTrimAmount = minTrimForPair(sequence, regionInterval, mergedHit, mergedAlignedHit);
                    }
                    else if(mergeHit) {
                        // Merging keeps both matches. Gene names are combined, the interval
                        // becomes the union with either side's truncation flags, and both trims
                        // are re-expressed against the widened interval, keeping the smaller. With
                        // existing start 10, new start 8, endTrim 3 and the other's 4, endTrim
                        // becomes min(2 + 3, 0 + 4) = 4.
                        matches.add(hit);
                        SequenceAnnotation newAnnotation = buildHitAnnotation(start, hit.hit);

                        mergeGeneNames(annotation, newAnnotation.getQualifierValue("gene"));

                        SequenceAnnotationInterval existingInterval = annotation.getInterval();
                        SequenceAnnotationInterval newInterval = newAnnotation.getInterval();
                        int minIndex = Math.min(existingInterval.getMinimumIndex(), newInterval.getMinimumIndex());
                        int maxIndex = Math.max(existingInterval.getMaximumIndex(), newInterval.getMaximumIndex());
                        annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(minIndex, maxIndex, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex() || newInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex() || newInterval.isTruncatedAtMaximumIndex())));
                        int otherAdjustment = minOverhangForPair(sequence, regionInterval, regionLayout.getFirstRegion(), hit, adjustedAlignedHit);
                        endTrim = Math.min(existingInterval.getMinimumIndex() - minIndex + endTrim, newInterval.getMinimumIndex() - minIndex + otherAdjustment);
                        otherAdjustment = minTrimForPair(sequence, regionInterval, hit, adjustedAlignedHit);
                        beforeVTrimAmount = Math.min(maxIndex - existingInterval.getMaximumIndex() + beforeVTrimAmount, maxIndex - newInterval.getMaximumIndex() + otherAdjustment);
                    }
                }

            }
        }
        // Trims are recorded where a neighbouring matcher reads them: J and C record the start
        // trim, and V records the end trim.
        if(isJRegion() || isCRegion()) {
            annotation.addQualifier(LEADING_TRIM_QUALIFIER, "" + endTrim);
        }
        if(isVRegion()) {
            annotation.addQualifier(TRAILING_TRIM_QUALIFIER, "" + beforeVTrimAmount);
        }
		// Mismatches, identity and coverage come from mergedHit only, even when other matches were
		// merged. D coverage is multiplied by 3 to undo the tripled subject length, so a complete
		// 20-base D match on its 60-base subject reports 100%.
		addMatchQualifiers(mergedHit, annotation, isDRegion() ? 3 : 1);

        // Each match's alignment strings are left-padded with dashes by their offset from the
        // earliest match's start, so all hidden qualifiers line up on the same query column.
        int minStart = matches.get(0).hit.queryStart;
        for (AlignedHit match : matches) {
            minStart = Math.min(minStart, match.hit.queryStart);
        }
        // Bound tightening happens only on the first pass and only for V and J, so the recursive
        // call cannot recurse again.
        boolean adjustBounds = findRange == null && (isVRegion() || isJRegion());
        int min = sequence.length();
        int max = 0;
        for (AlignedHit match : matches) {
            String sequenceDiff = CharSequenceUtilities.repeatedCharSequence("-", match.hit.queryStart - minStart).toString();

            List<CharSequence> trimmableSequences = match.hit.getAlignedPair(false, sequence, match.getAlignedSequence(), true, true);
            CharSequence unAlignedMatch = trimmableSequences.get(0);
            CharSequence alignedMatch = trimmableSequences.get(1);
            // The gene name is read from the reference annotation at the subject index, so each
            // match writes its own pair of hidden qualifiers.
            String geneName = annotations.get(match.hit.subjectIndex).getQualifierValue("gene");
            if(adjustBounds) {
                // Collects the outermost trimmed hit bounds over all matches, in window
                // coordinates.
                Interval trimBounds = hitInterval(unAlignedMatch, alignedMatch, match.hit, isProtein);
                min = Math.min(min, trimBounds.getMin());
                max = Math.max(max, trimBounds.getMaxExclusive());
            }
            annotation.addQualifier(VariantTrackBuilder.hiddenQualifierName(isProtein, geneName, false), sequenceDiff + alignedMatch.toString());
            annotation.addQualifier(VariantTrackBuilder.hiddenQualifierName(isProtein, geneName, true), sequenceDiff + unAlignedMatch.toString());
        }
        if(adjustBounds) {
            // Unless unmatched sequence is to be included, the bounds are widened toward the
            // region's open side. V always starts at the window start and reaches at least the
            // base before the linker; J always runs to the window end and starts no later than the
            // linker end. For a V window from 0 to 400, trimmed bounds 10..350 and a linker
            // starting at 1-based 361, max becomes 360 and min becomes 0.
            if(!includeUnmatched){
                if(isVRegion()) {
                    min = 0;
                    int lastBase = regionInterval.getMinimumIndex() - 1;
                    // base offset is 0.  Index max + hitOffset < lastBase
                    // That is, index max of the hit preceeds the last base in the region
                    if(start + max < lastBase) {
                        max = lastBase - start;
                    }
                }
                if(isJRegion()) {
                    max = sequence.length();
                    int firstBase = regionInterval.getMaximumIndex();
                    if(start + min > firstBase) {
                        min = firstBase - start;
                    }
                }
            }
            // When the bounds shrink the window, the search is rerun on the narrower range, and
            // its single annotation replaces this one; an empty rerun keeps the current
            // annotation. Style annotations still come from this pass.
            if(min > 0 || max < sequence.length()) {
                List<SequenceAnnotation> newResults = annotateInRange(originalSequence, annotationsUnfiltered, regionLayout, leftMustContain, new Interval(start + min, start + max), rightMustContain, null);
                if(!newResults.isEmpty()) {
                    if(newResults.size() != 1) {
                        throw new IllegalStateException();
                    }
                    annotation = newResults.get(0);
                }
            }
        }

        List<SequenceAnnotation> results = new ArrayList<>();
        results.add(annotation);
        if(annotationStyle != null) {
            results.addAll(styleAnnotations);
        }
        return results;
    }

    /**
     * Returns a copy of existingHit whose aligned subject text has hitToMerge's subject spliced
     * in, or hitToMerge itself when the splice is impossible. The copy starts with empty view
     * caches, so its alignment views are rebuilt from the merged text.
     */
    private static AlignedHit mergeAlignedHits(AlignedHit existingHit, AlignedHit hitToMerge) {
        String mergedAlignment = mergeSequences(existingHit.getAlignedSequence().toString(), hitToMerge.getAlignedSequence().toString());
        if(mergedAlignment == null) {
            return hitToMerge;
        }
        AlignedHit alignedResult = new AlignedHit(existingHit);
        alignedResult.alignedSequence = mergedAlignment;
        return alignedResult;
    }

    /**
     * Places the shorter sequence at the first offset where it fits with spaced mismatches and
     * overwrites that stretch; the first argument must be strictly longer, otherwise null is
     * returned. For AAAACCCCGG and CCGC, offsets 0 to 3 fail, offset 4 compares CCCC with CCGC
     * with one allowed mismatch, and the result is AAAACCGCGG.
     */
    private static String mergeSequences(String bluntMerge, String overhangingSequence) {
        if(bluntMerge.length() <= overhangingSequence.length()) {
            return null;
        }
        for (int i = 0; i <= bluntMerge.length() - overhangingSequence.length(); i++) {
            if(matchesWithMismatches(bluntMerge, i, overhangingSequence, 0, overhangingSequence.length())) {
                return bluntMerge.substring(0, i) + overhangingSequence + bluntMerge.substring(i + overhangingSequence.length());
            }
        }
        return null;
    }

    /**
     * Accepts a mismatch only when it lies at least 10 positions after the previous accepted one:
     * mismatches at 2 and 12 pass, while mismatches at 2 and 11 fail. The comparison is exact and
     * case-sensitive.
     */
    private static boolean matchesWithMismatches(String s1, int index1, String s2, int index2, int length) {
        int lastMisMatch = -1;
        for (int i = 0; i < length; i++) {
            if(s1.charAt(index1++) != s2.charAt(index2++)) {
                if(lastMisMatch < 0 || i - lastMisMatch >= 10) {
                    lastMisMatch = i;
                }
                else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The interval of the query (unaligned) covered by the hit, after trimming poorly matching ends.
     */
    private Interval hitInterval(CharSequence unalignedSequence, CharSequence alignedSequence, GeneiousBlast.Hit hit, boolean isProtein) {
        assert(unalignedSequence.length() == alignedSequence.length());
        if(hit.reverse) {
            throw new IllegalStateException("Forward strand only option was set");
        }
        // Counts trimmed query residues from each end with scanTrim. The result is in window
        // coordinates, and IllegalStateException is thrown if the two trims would consume the
        // whole hit.
        int minTrim = scanTrim(unalignedSequence, alignedSequence, 0, 1, isProtein);
        int maxTrim = scanTrim(unalignedSequence, alignedSequence, unalignedSequence.length() - 1, -1, isProtein);
        int unalignedLength = hit.getQueryMatchLength();
        if(minTrim + maxTrim >= unalignedLength) {
            throw new IllegalStateException();
        }
        return new Interval(hit.queryStart + minTrim, hit.queryStart + unalignedLength - maxTrim);
    }

    /**
     * Walks inward from start with shrinking windows. Nucleotides need 6 matches in a 10-column
     * window, then (w + 1) / 2 matches for width w from 9 down to 1: 5, 4, 4, 3, 3, 2, 2, 1, 1.
     * Protein needs 2 of 4, then 1. Each width resumes at the column where the previous width was
     * satisfied. Failing columns are trimmed, counted only when the query is not a gap, and the
     * count is returned once a single column matches. Running off the end throws.
     */
    private int scanTrim(CharSequence unalignedSequence, CharSequence alignedSequence, int start, int direction, boolean isProtein) {
        int windowSize = isProtein ? 4 : 10;
        int trimCount = 0;
        for (int windowOffset = windowSize; windowOffset >= 1; windowOffset--) {
            int matchesToKeep = windowOffset == windowSize ? 6 : (windowOffset + 1) / 2;
            if(isProtein) {
                matchesToKeep = windowOffset == 4 ? 2 : 1;
            }
            for (int pos = start; pos >= 0 && pos < unalignedSequence.length(); pos += direction) {
                int matches = countMatchesInWindow(unalignedSequence, alignedSequence, pos, direction, windowOffset, isProtein);
                if(matches < matchesToKeep) {
                    if(unalignedSequence.charAt(pos) != '-') {
                        trimCount++;
                    }
                }
                else {
                    if(windowOffset == 1) {
                        return trimCount;
                    }
                    start = pos;
                    break;
                }
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Counts matches in windowOffset columns starting at start and extending in direction,
     * stopping early at either end of the sequences.
     */
    private int countMatchesInWindow(CharSequence unalignedSequence, CharSequence alignedSequence, int start, int direction, int windowOffset, boolean isProtein) {
        int count = 0;
        for (int pos = start; pos >= 0 && pos > start - windowOffset && pos < unalignedSequence.length() && pos < start + windowOffset; pos += direction) {
            if(residuesMatchScored(unalignedSequence.charAt(pos), alignedSequence.charAt(pos), isProtein)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Protein residues match when their edited BLOSUM62 score is positive; nucleotides need
     * identical characters, case-sensitively, unlike basesMatch.
     */
    private boolean residuesMatchScored(char first, char second, boolean isProtein) {
        if(isProtein) {
            return scores.getScore(first, second) > 0;
        }
        else {
            return first == second;
        }
    }

    /**
     * Returns the first fragment recorded under key that contains search, or null. key must be a
     * name recorded by processAnnotation; an unknown key makes the loop fail with a
     * NullPointerException.
     */
    public String findSequenceContaining(String key, String search) {
        for (String sequence : nameToSequences.get(key)) {
            if(sequence.contains(search)) {
                return sequence;
            }
        }
        return null;
    }

    /**
     * Pairs a search hit with the query window it was found in, and caches alignment views built
     * from it. The subject text defaults to the reference sequence but can be replaced by
     * mergeAlignedHits. differentChain marks hits on other-chain references, which identityPercent
     * penalises.
     */
    static class AlignedHit {
        GeneiousBlast.Hit hit;
        private GeneiousBlast blast;
        private CharSequence sequence;
        private CharSequence alignedSequence;
        private SequenceCharSequence forwardSequence;
        private SequenceCharSequence forwardAlignedSequence;
		private SequenceCharSequence reverseSequence;
		private SequenceCharSequence reverseAlignedSequence;
        private final boolean differentChain;

        /**
         * All three references are required; blast supplies the subject text when it is first
         * needed.
         */
        public AlignedHit(GeneiousBlast.Hit hit, GeneiousBlast blast, CharSequence sequence, boolean differentChain) {
            this.hit = hit;
            this.blast = blast;
            this.differentChain = differentChain;
            this.sequence = sequence;
            if(blast == null) {
                throw new NullPointerException();
            }
            if(sequence == null) {
                throw new NullPointerException();
            }
            if(hit == null) {
                throw new NullPointerException();
            }
        }

        /**
         * Copies share the hit object but start with no cached views and no merged subject text.
         */
        public AlignedHit(AlignedHit hit) {
            this(hit.hit, hit.blast, hit.sequence, hit.differentChain);
        }

        /**
         * Falls back to the reference sequence from the index when no merged text was set.
         */
        private CharSequence getAlignedSequence() {
            if(alignedSequence == null) {
                alignedSequence = blast.getSubjectSequence(hit.subjectIndex);
            }
            return alignedSequence;
        }

        /**
         * Query-side aligned view, built on first use for each direction and then cached.
         * countTrim uses the left-to-right view; converge and identityPercent use the other.
         */
        public SequenceCharSequence getSequence(boolean leftToRight) {
            if(leftToRight) {
                if(forwardSequence == null) {
                    forwardSequence = hit.getAlignedView(sequence, getAlignedSequence(), true, true, true, true);
                }
                return forwardSequence;
            }
            else {
				if (reverseSequence == null) {
					reverseSequence = hit.getAlignedView(sequence, getAlignedSequence(), true, true, true, false);
                }
                return reverseSequence;
            }
        }
        /**
         * Subject-side counterpart of getSequence, cached the same way.
         */
        public SequenceCharSequence getAlignedSequenceView(boolean leftToRight) {
            if(leftToRight) {
                if(forwardAlignedSequence == null) {
                    forwardAlignedSequence = hit.getAlignedView(sequence, getAlignedSequence(), false, true, true, true);
                }
                return forwardAlignedSequence;
            }
            else {
				if (reverseAlignedSequence == null) {
					reverseAlignedSequence = hit.getAlignedView(sequence, getAlignedSequence(), false, true, true, false);
                }
                return reverseAlignedSequence;
            }
        }

        /**
         * The smaller of the unmatched query lengths before and after the hit: in a 100-long
         * window, a hit at 10 of length 70 gives min(10, 20) = 10.
         */
        private int getOverhang() {
            return Math.min(hit.queryStart, sequence.length() - (hit.queryStart + hit.getQueryMatchLength()));
        }

        public int getStart() {
            return hit.queryStart;
        }

        public int getEnd() {
            return hit.queryStart + hit.getQueryMatchLength();
        }
    }

    /**
     * Writes the mismatch count, identity over the hit's whole query span with no forgiveness or
     * chain discount, and coverage. Coverage is the matched subject length over the subject text
     * length, times adjustFactor. Identity and coverage are formatted with two decimals and a
     * percent sign.
     */
    static void addMatchQualifiers(AlignedHit hit, SequenceAnnotation annotation, double adjustFactor) {
        annotation.addQualifier(MISMATCHES_QUALIFIER, "" + hit.hit.getMismatches());
        double identity = identityPercent(hit, hit.hit.queryStart, hit.hit.queryStart + hit.hit.getQueryMatchLength(), false, 0,0, false);
        double coverage = 100 * hit.hit.getSubjectMatchLength() / (double)hit.getAlignedSequence().length() * adjustFactor;
        annotation.addQualifier(IDENTITY_QUALIFIER, String.format("%1.2f%%", identity));
        annotation.addQualifier(COVERAGE_QUALIFIER, String.format("%1.2f%%", coverage));
		if (hit.differentChain) {
            annotation.addQualifier("DifferentChain", "true");
        }
    }

    /**
     * How far the end of a hit may be trimmed. For V it is capped by the hit's overlap with the
     * linker, and the smaller countTrim result of the two hits is kept. Other regions get a cap of
     * 0 and therefore return 0.
     */
    private int minTrimForPair(String sequence, SequenceAnnotationInterval intVRegion, AlignedHit first, AlignedHit second) {
        int vTrim = minTrimForHit(first.hit, intVRegion);
        return Math.min(trimFromEnd(first, vTrim), trimFromEnd(second, vTrim));
    }

    /**
     * How far the start may be trimmed, capped by overhangTrim, taking the smaller of the two
     * hits' countTrim results.
     */
    private int minOverhangForPair(String sequence, SequenceAnnotationInterval intVRegion, SequenceAnnotationInterval firstRegion, AlignedHit first, AlignedHit second) {
        int overhangAdjust = overhangTrim(first.hit, firstRegion, intVRegion);
        return Math.min(trimFromStart(first, overhangAdjust), trimFromStart(second, overhangAdjust));
    }

    /**
     * For J, the cap is the part of the linker length lying beyond the hit start, less one: a
     * linker of 15 and a hit starting at 4 allow 10. For V with an untruncated first region, it is
     * how far the hit begins before that region: region start 31 and hit start 10 allow 20. The
     * cap is never negative.
     */
    private int overhangTrim(GeneiousBlast.Hit hit, SequenceAnnotationInterval firstRegion, SequenceAnnotationInterval intVRegion) {
        int endTrim = 0;
        if(isJRegion()) {
            endTrim = Math.max(0, intVRegion.getLength() - hit.queryStart - 1);
        }
        if(isVRegion() && firstRegion != null && !firstRegion.isTruncatedAtMinimumIndex()) {
            endTrim = Math.max(0, firstRegion.getMinimumIndex() - 1 - hit.queryStart);
        }
        return endTrim;
    }

    /**
     * For V, how far the hit's end runs past the position before the linker's first base: a linker
     * starting at 361 and a hit from 0 of length 370 give 10.
     */
    private int minTrimForHit(GeneiousBlast.Hit hit, SequenceAnnotationInterval intVRegion) {
		if (isVRegion()) {
			return Math.max(0, hit.queryStart + hit.getQueryMatchLength() - (intVRegion.getMinimumIndex() - 1));
        }
        else {
            return 0;
        }
    }

    /**
     * Copies the reference annotation for the hit's subject, places it on the full query, and
     * records how many subject positions the hit skipped at its start.
     */
    private SequenceAnnotation buildHitAnnotation(int start, GeneiousBlast.Hit hit) {
        SequenceAnnotation geneAnnotation = annotations.get(hit.subjectIndex);
        SequenceAnnotation annotation = geneAnnotation.copyWithoutIntervals();
        annotation.addInterval(hitIntervalAt(hit, start, geneAnnotation.getInterval()));
        if(hit.subjectStart > 0) {
            annotation.addQualifier("leadingTruncation", "" + hit.subjectStart);
        }
		return annotation;
    }

    /**
     * Maps the reference's style annotations for the given annotation style onto the query through the hit alignment.
     */
    private List<SequenceAnnotation> styleAnnotationsFor(int start, GeneiousBlast.Hit hit, AnnotationStyle annotationStyle, NextgenBiologicsAnnotator.RegionLayout regionLayout, SequenceAnnotationInterval intVRegion, CharSequence alignedSubjectSequence, CharSequence alignedQuerySequence, BiologicsChain chain) {
        if(annotationStyle == null) {
            return Collections.emptyList();
        }
		// Positions in the stored list line up with subject indexes, as set up by recordSequence.
		List<SequenceAnnotation> originalStyleAnnotations = annotationsByStyle.get(annotationStyle.getAnnotationType()).get(hit.subjectIndex);
        if(originalStyleAnnotations.isEmpty()) {
			return Collections.emptyList();
		}
		// Style intervals are first moved for the gaps in the aligned subject, then for the
		// removal of gaps from the aligned query, carrying them from reference positions to window
		// positions.
		List<CharSequence> trimmableSequences = hit.getAlignedPair(false, alignedQuerySequence, alignedSubjectSequence, false, false);
        SequenceGapInformation withoutGaps = new SequenceGapInformation(trimmableSequences.get(0));
        SequenceGapInformation afterMatchGaps = new SequenceGapInformation(trimmableSequences.get(1));	

        List<SequenceAnnotation> styleAnnotations = withoutGaps.adjustAnnotationsForGapRemoval(afterMatchGaps.adjustAnnotationsForGapInsertion(originalStyleAnnotations));
        List<SequenceAnnotation> annotations = new ArrayList<>(); 
		for (SequenceAnnotation styleAnnotation : styleAnnotations) {
            // A four-position interval is reduced to its first three positions (min..min+2) with
            // no direction. Only three-position intervals are kept, built with the window start
            // offset, and any that overlap the linker are dropped unless the linker lies between
            // bases.
            if(styleAnnotation.getInterval().getLength() == 4) {
                styleAnnotation = new SequenceAnnotation(styleAnnotation);
                styleAnnotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(styleAnnotation.getInterval().getMinimumIndex(), styleAnnotation.getInterval().getMinimumIndex() + 2, SequenceAnnotationInterval.Direction.none)));
            }
            if(styleAnnotation.getInterval().getLength() == 3) {
				SequenceAnnotation add = new SequenceAnnotation(styleAnnotation, start);
				if(!add.getInterval().intersectsWith(intVRegion) || intVRegion.isBetweenBases()) {
                    annotations.add(add);
                }
            }
        }

		// Only annotations touching the window's 1-based span are returned.
		return filterByRange(annotations, start + 1, alignedQuerySequence.length() + start);
    }

	/**
	 * Keeps annotations that overlap start..finish, both ends inclusive.
	 */
	private List<SequenceAnnotation> filterByRange(List<SequenceAnnotation> annotations, int start, int finish) {
		List<SequenceAnnotation> filtered = new ArrayList<>();
		for (SequenceAnnotation annotation : annotations) {
			if(annotation.getInterval().getMaximumIndex() >= start && annotation.getInterval().getMinimumIndex() <= finish) {
				filtered.add(annotation);
            }
        }
		return filtered;
    }

	private static int minOfThree(int i1, int i2, int i3) {
		return Math.min(i1, Math.min(i2, i3));
    }

    private static int maxOfThree(int i1, int i2, int i3) {
        return Math.max(i1, Math.max(i2, i3));
    }

	private int trimFromStart(AlignedHit hit, int maxTrim) {
		return countTrim(hit, maxTrim, false);
    }

    private int trimFromEnd(AlignedHit hit, int maxTrim) {
		return countTrim(hit, maxTrim, true);
    }

    /**
     * Scores columns from one end of the left-to-right views, +5 for a match and -8 for a
     * mismatch. Whenever the score falls to 0 or below, it resets and the trim grows to everything
     * passed so far. The walk stops after maxTrim query bases, once the score reaches 35, or at
     * the end. Starting mismatch, match, mismatch gives a trim of 1, then 3. A maxTrim of 0
     * returns 0.
     */
    private int countTrim(AlignedHit hit, int maxTrim, boolean fromRight) {
		SequenceCharSequence unalignedSequenceView = hit.getSequence(true);
		SequenceCharSequence alignedSequenceView = hit.getAlignedSequenceView(true);

        int newTrimCount = 0;
		int trimCount = 0;
		int i = fromRight ? unalignedSequenceView.length() - 1 : 0;
        int score = 0;
        while (maxTrim != 0 && i < unalignedSequenceView.length() && i < alignedSequenceView.length() && i >= 0 && score < 35) {
            char unalignedChar = unalignedSequenceView.charAt(i);
            char alignedChar = alignedSequenceView.charAt(i);
			if (fromRight) {
                i--;
			}
            else {
                i++;
            }
            if(unalignedChar != '-') {
				trimCount++;
                maxTrim--;
            }
            if(basesMatch(unalignedChar, alignedChar)) {
                score += 5;
			}
            else {
				score -= 8;
                if(score <= 0) {
                    score = 0;
                    newTrimCount = trimCount;
                }
            }
        }
		return newTrimCount;
    }

    /**
     * Alternately advances the position through both hits until a round moves it no further. The
     * first round always runs, because last starts one below the input.
     */
    private int converge(int convergeLeft, AlignedHit s1, AlignedHit s2, int glycEnd) {
        int last = convergeLeft - 1;
        while(convergeLeft != last) {
            last = convergeLeft;
            int nextStart = advanceToPosition(convergeLeft, s1, glycEnd);
            convergeLeft = advanceToPosition(nextStart, s2, glycEnd);
        }
        return convergeLeft;
    }

    /**
     * Scans the right-to-left views, counting query bases. It stops at the first column at or past
     * convergeLeft whose subject is not a gap, or at any such column once glycEnd is also reached.
     * If neither happens, it returns the full query length.
     */
    private int advanceToPosition(int convergeLeft, AlignedHit s1, int glycEnd) {
        SequenceCharSequence unalignedSequenceView = s1.getSequence(false);
        SequenceCharSequence alignedSequenceView = s1.getAlignedSequenceView(false);
		int alignedPosition = 0;
        for (int i = 0; i < unalignedSequenceView.length(); i++) {
            char unalignedChar = unalignedSequenceView.charAt(i);
            char alignedChar = alignedSequenceView.charAt(i);
            if (alignedPosition >= convergeLeft && (alignedChar != '-' || alignedPosition >= glycEnd)) {
                break;
            }
            if (unalignedChar != '-') {
                alignedPosition++;
            }
        }
        convergeLeft = alignedPosition;
        return convergeLeft;
    }

    /**
     * Percent identity over query positions minIndex1 up to maxIndex1 exclusive, with gap columns
     * counted in the denominator. Only gap columns count as mismatches; substitutions simply add
     * no match. Matches within forgiveMatchBase0 positions of the window start, or
     * forgiveMatchBase1 positions of its end, are worth less: with 2, they count 0.75 and 0.875.
     * subtractMismatches removes gap columns from the match total, floored at 0. discount doubles
     * the shortfall for other-chain hits, so 90% becomes 80%. An empty span gives 0.
     */
    private static double identityPercent(AlignedHit hit, int minIndex1, int maxIndex1, boolean subtractMismatches, int forgiveMatchBase0, int forgiveMatchBase1, boolean discount) {
        SequenceCharSequence unalignedSequenceView = hit.getSequence(false);
        SequenceCharSequence alignedSequenceView = hit.getAlignedSequenceView(false);
        double matches = 0;
        int mismatches = 0;
        int gaps = 0;
        int unAlignedSpan = 0;
        int alignedPosition = 0;
		for (int i = 0; i < unalignedSequenceView.length(); i++) {
            char unalignedChar = unalignedSequenceView.charAt(i);
            char alignedChar = alignedSequenceView.charAt(i);
            if(alignedPosition >= minIndex1 && alignedPosition < maxIndex1) {
                if(unalignedChar != '-') {
                    unAlignedSpan++;
                }
                else {
                    gaps++;
                }
                if(basesMatch(unalignedChar, alignedChar)) {
                    int aligned = alignedPosition - minIndex1;
                    int remain = maxIndex1 - 1 - alignedPosition;
                    if(aligned < forgiveMatchBase0) {
                        matches += 0.75 + (double) aligned /forgiveMatchBase0 / 4;
                    }
					else if (remain < forgiveMatchBase1) {
                        matches += 0.75 + (double)remain/forgiveMatchBase1/4;
                    }
					else {
                        matches++;
                    }
                }
                else if (unalignedChar == '-' || alignedChar == '-') {
                    mismatches++;
                }
            }
            if(unalignedChar != '-') {
                alignedPosition++;
            }
        }
		if (unAlignedSpan == 0) {
			return 0;
        }
        if(subtractMismatches) {
            matches -= mismatches;
            if(matches < 0) {
                matches = 0;
            }
        }
        double percent = 100 * matches / (double) (unAlignedSpan + gaps);
        if(discount && hit.differentChain) {
            percent = 100 - 2 * (100 - percent);
        }
        return percent;
	}
	/**
	 * Case-insensitive comparison that treats U and T as equal.
	 */
	private static boolean basesMatch(char base1, char base2) {
        return normalizeBase(base1) == normalizeBase(base2);
	}

	private static char normalizeBase(char base) {
        base = Character.toLowerCase(base);
        if(base == 'u') {
            base = 't';
        }
        return base;
    }

	/**
	 * Converts a hit to a 1-based inclusive interval on the full query: window start 100, hit
	 * start 20 and length 50 give 121..170. A side is marked truncated when the hit misses subject
	 * positions there or when the reference itself was truncated on that side.
	 */
	private SequenceAnnotationInterval hitIntervalAt(GeneiousBlast.Hit hit, int start, SequenceAnnotationInterval geneInterval) {
		int totalSequenceLength = blast.getSubjectLength(hit.subjectIndex);
		boolean leadingTruncation = hit.subjectStart > 0 || geneInterval.isTruncatedAtStartIndex();
		boolean trailingTruncation = hit.getSubjectEnd() < totalSequenceLength - 1 || geneInterval.isTruncatedAtFinishIndex();
		int startIndex = hit.queryStart + start;
		if(hit.reverse) {
            throw new IllegalStateException();
        }
        else {
			return new SequenceAnnotationInterval(startIndex + 1, startIndex + hit.getQueryMatchLength(), SequenceAnnotationInterval.Direction.leftToRight, leadingTruncation, trailingTruncation);
        }
    }

    public String getRegion() {
        return region;
    }

    /**
     * Resolves the name as resolveGeneName does, then strips allele suffixes; null stays null.
     */
    public static String normalizedGeneName(SequenceAnnotation geneAnnotation, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, boolean logWarning) throws DocumentOperationException {
        return normalizeGeneNames(resolveGeneName(geneAnnotation, noGeneNameBehaviour, logWarning));
    }

    /**
     * Splits on semicolons, strips allele suffixes, drops duplicates and sorts:
     * IGHV3-23*01;IGHV1-2*02;IGHV3-23*04 becomes IGHV1-2;IGHV3-23.
     */
    private static String normalizeGeneNames(String input) {
        if(input == null) {
            return null;
        }
        Set<String> set = SEMICOLON_SPLITTER.splitToList(input).stream().map(ChainMatcher::stripAllele).collect(Collectors.toSet());
        ArrayList<String> list = new ArrayList<>(set);
        Collections.sort(list);
        return StringUtilities.join(NAME_SEPARATOR, list);
    }

    /**
     * Cuts from the first asterisk; text with no asterisk, or with one only at position 0, is left
     * unchanged.
     */
    private static String stripAllele(String input) {
        if(input != null) {
            int i = input.indexOf("*");
            if(i > 0) {
                input = input.substring(0, i);
            }
        }
        return input;
    }

    /**
     * Chooses one gene name from all qualifiers whose names contain gene; a single candidate is
     * returned uppercased. With several, a single IMGT_gene value wins as it is, and several
     * IMGT_gene values become the candidates. Next, a non-empty gene qualifier wins uppercased;
     * otherwise candidates are filtered by prefixes chosen from the annotation's region, and a
     * single survivor is returned uppercased. Anything still ambiguous throws. With no candidates,
     * Fail throws and other behaviours return null, logging only when logWarning is set.
     */
    public static String resolveGeneName(SequenceAnnotation geneAnnotation, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour noGeneNameBehaviour, boolean logWarning) throws DocumentOperationException {
        List<String> geneNames = new ArrayList<String>();
        for (SequenceAnnotationQualifier qualifier : geneAnnotation.getQualifiers()) {
            if(qualifier.getName().contains("gene")) {
                geneNames.add(qualifier.getValue());
            }
        }
        if(geneNames.isEmpty()) {
            String message = "Gene annotation has no gene name. Operation options can specify what to do in this case. The annotation should have a qualifier that contains 'gene' in its name:" + geneAnnotation;
            if(noGeneNameBehaviour == NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Fail) {
                throw new DocumentOperationException(message);
            }
            if(logWarning) {
                Log.error(message);
            }
            return null;
        }
        if(geneNames.size() == 1) {
            return geneNames.get(0).toUpperCase();
        }
        List<String> imgtNames = new ArrayList<>();
        for (SequenceAnnotationQualifier qualifier : geneAnnotation.getQualifiers()) {
            if(qualifier.getName().equals("IMGT_gene")) {
                imgtNames.add(qualifier.getValue());
            }
        }
        if(imgtNames.size() == 1) {
            return imgtNames.get(0);
        }
        else if(!imgtNames.isEmpty()) {
            geneNames = imgtNames;
        }
        String exactMatch = geneAnnotation.getQualifierValue("gene");
        if(exactMatch.length() > 0) {
            return exactMatch.toUpperCase();
        }
        List<String> wantGenes = new ArrayList<String>();
        // The region comes from the annotation name or its Region qualifier. V, D and J accept
        // only IGHV, IGHD and IGHJ names, C accepts four prefixes, and any other region keeps
        // every candidate.
        if(geneAnnotation.getName().equals("J-REGION") || geneAnnotation.getQualifierValue("Region").equalsIgnoreCase("J-REGION")) {
            wantGenes.add("IGHJ");
        }
        else if(geneAnnotation.getName().equals("V-REGION") || geneAnnotation.getQualifierValue("Region").equalsIgnoreCase("V-REGION")) {
            wantGenes.add("IGHV");
        }
        else if(geneAnnotation.getName().equals("D-REGION") || geneAnnotation.getQualifierValue("Region").equalsIgnoreCase("D-REGION")) {
            wantGenes.add("IGHD");
        }
        else if(geneAnnotation.getName().equals("C-REGION") || geneAnnotation.getQualifierValue("Region").equalsIgnoreCase("C-REGION")) {
            wantGenes.add("IGHC");
            wantGenes.add("IGHA");
            wantGenes.add("IGKC");
            wantGenes.add("IGHM");
        }
        List<String> sensible = geneNames.stream().filter(name -> {
            if(wantGenes.isEmpty()) {
                return true;
            }
            for (String wantGene : wantGenes) {
                if (name.startsWith(wantGene)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        if(sensible.size() == 1) {
            return sensible.get(0).toUpperCase();
        }
        throw new DocumentOperationException("Annotation has multiple gene names. Which is correct? Annotation:" + geneAnnotation);
    }

    /**
     * Logs and resets the timing totals exactly as logTiming does.
     */
    public void rerunTiming() {
		logTiming();
    }
}
