/*
 * Builds a reference set of gene sequences for one region (V, D or J) from annotated references,
 * then finds that region in query sequences with BLAST. Each addAnnotation call filters one
 * reference annotation, splices its intervals onto the forward strand, and stores the sequence and
 * a normalised gene annotation at the same list index; a repeated sequence only merges gene names.
 * runBlast must be called after all references are added and before findMatch. findMatch limits
 * the query to a window set by the neighbouring region annotations and the CDR3, picks the best
 * hit, and returns a copy of the matching reference annotation carrying the hit interval and
 * identity qualifiers.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.G;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

public class RegionGeneAnnotator {
    /**
     * Parallel to sequences: annotations.get(i) belongs to sequences.get(i), and search hits are
     * mapped back through this list by index.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<>();
    private List<String> sequences = new ArrayList<>();
    private GeneiousBlast blast;
    /**
     * Timing totals, updated only when timed is set; atomic adds keep the sums exact across
     * concurrent findMatch calls.
     */
    private AtomicLong totalMillis = new AtomicLong();
    private AtomicLong blastMillis = new AtomicLong();
    private String region;
    private int minMatchLength;
    private int wordSize;
    private boolean light;

    /**
     * The Region values that must be present on a query for it to be searched; null means no bound
     * on that side.
     */
    private final String upstreamRegion;
    private final String downstreamRegion;
    private boolean timed;
    /**
     * Both maps are keyed by spliced sequence, so each distinct sequence is stored only once.
     */
    private Map<String, String> geneNamesBySequence = new HashMap<>();
    private Map<String, Integer> indexBySequence = new HashMap<>();

    public RegionGeneAnnotator(String region, int minMatchLength, int wordSize, boolean light, String upstreamRegion, String downstreamRegion, boolean timed) {
        this.region = region;
        this.minMatchLength = minMatchLength;
        this.wordSize = wordSize;
        this.light = light;
        this.upstreamRegion = upstreamRegion;
        this.downstreamRegion = downstreamRegion;
        this.timed = timed;
    }

    public boolean isLight() {
        return light;
    }

    public void logTimings() {
        if (timed) {
            com.nordedex.geneious.common.b.b.c((isLight() ? "Light " : "Heavy ") + region + ": Total:" + StringUtilities.commaFormat(totalMillis.get()) + " ms. Blast: " + StringUtilities.commaFormat(blastMillis.get()) + " ms");
        }
    }

    public void addAnnotation(String sequence, String sequenceName, SequenceAnnotation annotation, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour behaviour) throws DocumentOperationException {
        if(annotation.getType().equalsIgnoreCase("gene")) {
            // Gene-type annotations match on name: either exactly the region, or the region with
            // "region" replaced by "gene", ignoring case, e.g. "V-REGION" becomes "v-gene".
            if (!annotation.getName().equals(region) && !annotation.getName().equalsIgnoreCase(region.toLowerCase().replace("region", "gene"))) {
                return;
            }
        } else {
            // Other types match on type, e.g. "V-REGION" becomes "v_segment", ignoring case.
            if(!annotation.getType().equalsIgnoreCase(region.toLowerCase().replace("-region", "_segment"))) {
                return;
            }
        }
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(intervals.isEmpty()) return;
        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        // Every interval must be untruncated, lie within the 1-based bounds of the sequence, and
        // share the direction of the first; otherwise the annotation is skipped without error.
        for(SequenceAnnotationInterval interval : intervals) {
            if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()
                    || interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequence.length()) {
                return;
            }
            if(!interval.getDirection().equals(direction)) return;
        }

        String geneName = getGeneName(annotation, behaviour, true);
        // Under Use a missing name becomes ""; under Fail getGeneName has already thrown; under
        // any other behaviour the annotation is skipped.
        if(geneName == null) {
            if(behaviour == NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Use) {
                geneName = "";
            } else {
                return;
            }
        }
        StringBuilder alignedSeqBuilder = new StringBuilder();
        for(SequenceAnnotationInterval interval : intervals) {
            // The 1-based inclusive interval is turned into a substring; pieces pointing left are
            // reverse-complemented and uppercased, and all pieces are joined in interval order.
            String intervalSequence = sequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
            if(interval.getDirection().isDirectedLeft()) {
                intervalSequence = SequenceUtilities.reverseComplement(intervalSequence).toString().toUpperCase();
            }
            alignedSeqBuilder.append(intervalSequence);
        }
        String alignedSeq = alignedSeqBuilder.toString();

        String existingGeneName = geneNamesBySequence.get(alignedSeq);
        // When a sequence repeats under a different name, the stored annotation is renamed to the
        // merged names, e.g. "IGHV1-2" plus "IGHV1-3" gives "IGHV1-2/IGHV1-3".
        if(existingGeneName != null && !existingGeneName.equals(geneName)) {
            int existingIndex = indexBySequence.get(alignedSeq);
            SequenceAnnotation existingAnnotation = annotations.get(existingIndex);
            renameGene(existingAnnotation, geneName);
            geneNamesBySequence.put(alignedSeq, annotation.getName());
            com.nordedex.geneious.common.b.b.c("Sequence '" + alignedSeq + "' occurs in database twice with different gene names '" + existingGeneName + "' and '" + geneName + "'");
        }
        // A repeated sequence never adds a second entry.
        if(existingGeneName != null) return;

        geneNamesBySequence.put(alignedSeq, geneName);
        // The index is taken before appending, so it points at this entry in both lists.
        indexBySequence.put(alignedSeq, sequences.size());

        sequences.add(alignedSeq);

        // The copy is normalised: type "gene", a Region qualifier, and a single "gene" qualifier
        // equal to its name.
        SequenceAnnotation copy = annotation.copyWithoutIntervals();
        copy.setType("gene");
        copy.setQualifier("Region", region);
        copy.removeQualifier("gene");
        copy.removeQualifier("Gene");
        copy.setQualifier("gene", geneName);
        copy.setName(geneName);

        // An existing Source-Sequence is kept; otherwise the reference sequence's name is used.
        if(copy.getQualifierValue("Source-Sequence").isEmpty()) {
            copy.setQualifier("Source-Sequence", sequenceName);
        }
        String translation = copy.getQualifierValue("translation");
        // Any translation is moved to Source-Translation and blanked.
        if(translation.length() > 0) {
            copy.setQualifier("translation", "");
            copy.setQualifier("Source-Translation", translation);
        }
        annotations.add(copy);
    }

    private static final String GENE_SEPARATOR = "/";
    private static final Splitter GENE_SPLITTER = Splitter.on(GENE_SEPARATOR);
    /**
     * IMGT_gene and gene qualifiers are overwritten only if they already hold a value.
     */
    private static void renameGene(SequenceAnnotation existingAnnotation, String geneName) {
        String newName = mergeGeneNames(existingAnnotation.getName(), geneName);
        existingAnnotation.setName(newName);
        if(existingAnnotation.getQualifierValue("IMGT_gene").length() > 0) {
            existingAnnotation.setQualifier("IMGT_gene", newName);
        }
        if(existingAnnotation.getQualifierValue("gene").length() > 0) {
            existingAnnotation.setQualifier("gene", newName);
        }
    }

    private static String mergeGeneNames(String oldName, String newName) {
        // Splits on "/", adds the new name, sorts and rejoins: "B/A" plus "C" gives "A/B/C";
        // duplicates are kept, so "A" plus "A" gives "A/A".
        List<String> allNames = new ArrayList<>(GENE_SPLITTER.splitToList(oldName));
        allNames.add(newName);
        Collections.sort(allNames);
        return StringUtilities.join(GENE_SEPARATOR, allNames);
    }

    public void runBlast(ProgressListener progress) throws DocumentOperationException {
        // Uses match and mismatch scores of 5 and -4.
        blast = new GeneiousBlast(G.a(minMatchLength), new NucleotideScores(5.0F, -4.0F), sequences.size());
        // Sequences are added in list order, the same order as annotations, which findMatch
        // indexes by hit.
        for (String sq : sequences) {
            blast.a(sq);
        }
        blast.a(progress);
    }

    private boolean isVRegion() {
        return region.equals("V-REGION");
    }

    private boolean isDRegion() {
        return region.equals("D-REGION");
    }

    private boolean isJRegion() {
        return region.equals("J-REGION");
    }

    /**
     *
     * Blasts the part of the sequence bounded by the cdr3 annotation and the neighbouring region annotations
     * against the database sequences.
     * @param sequence
     * @param list a list of all annotations on sequence
     * @param cdr3
     * @return the best matching annotation, or null if none match
     * @throws DocumentOperationException
     */
    public SequenceAnnotation findMatch(String sequence, List<SequenceAnnotation> list, SequenceAnnotation cdr3) throws DocumentOperationException {
        // The clock is read only when timing is enabled.
        long start = timed ? SystemUtilities.milliTime() : 0;
        SequenceAnnotation ret = searchMatch(sequence, list, cdr3);
        if(timed) {
            long total = SystemUtilities.milliTime() - start;
            totalMillis.addAndGet(total);
        }
        return ret;
    }

    private SequenceAnnotation searchMatch(String sequence, List<SequenceAnnotation> list, SequenceAnnotation cdr3)
            throws DocumentOperationException {
        SequenceAnnotation upstreamRegionAnnotation = null;
        SequenceAnnotation downstreamRegionAnnotation = null;

        // If several annotations carry the same Region value, the last one in the list wins.
        for(SequenceAnnotation s : list) {
            if(upstreamRegion != null && s.getQualifierValue("Region").equals(upstreamRegion)) {
                upstreamRegionAnnotation = s;
            }
            if(downstreamRegion != null && s.getQualifierValue("Region").equals(downstreamRegion)) {
                downstreamRegionAnnotation = s;
            }
        }

        // A configured neighbour that is absent from the query means no match is attempted.
        if(upstreamRegion != null && upstreamRegionAnnotation == null) {
            return null;
        }
        if(downstreamRegion != null && downstreamRegionAnnotation == null) {
            return null;
        }

        GeneiousBlast.b options = new GeneiousBlast.b();

        // Settings differ depending on whether an upstream annotation bounds the window.
        boolean tryExactMatch = upstreamRegionAnnotation != null;
        options.h(!tryExactMatch);
        options.e(10);
        options.b(true);
        if(tryExactMatch) {
            options.f(0);
        } else {
            options.f(3);
        }
        options.g(wordSize);

        int minToSearch = 0;
        int maxToSearch = sequence.length();
        // The window reaches 10 bases into each neighbouring region.
        int adjustment = 10;
        SequenceAnnotationInterval regionInterval = cdr3.getInterval();
        if(regionInterval.getDirection().isDirectedLeft()) {
            throw new IllegalStateException();
        }
        if(upstreamRegionAnnotation != null) {
            // Example: an upstream region ending at 1-based 300 gives a 0-based start of 300 - 1 -
            // 10 = 289, clamped at 0.
            minToSearch = Math.max(0, upstreamRegionAnnotation.getInterval().getMaximumIndex() - 1 - adjustment);
        }
        if(downstreamRegionAnnotation != null) {
            // Example: a downstream region starting at 1-based 400 gives an exclusive end of 399 +
            // 10 = 409, clamped to the sequence length.
            maxToSearch = Math.min(sequence.length(), downstreamRegionAnnotation.getInterval().getMinimumIndex()  - 1 + adjustment);
        }
        // For V the CDR3 end replaces the downstream bound, for J the CDR3 minimum index replaces
        // the upstream bound, and for D the window is narrowed to its overlap with the CDR3; any
        // other region throws.
        if(isVRegion()) {
            maxToSearch = regionInterval.getMaximumIndex();
        } else if(isJRegion()) {
            minToSearch = regionInterval.getMinimumIndex();
        } else if(isDRegion()) {
            minToSearch = Math.max(minToSearch, regionInterval.getMinimumIndex());
            maxToSearch = Math.min(maxToSearch, regionInterval.getMaximumIndex());
        } else {
            throw new IllegalStateException();
        }

        // Windows shorter than minMatchLength are not searched: with start 289, end 300 and
        // minMatchLength 15, 300 < 304, so the result is null.
        if(maxToSearch < minToSearch + minMatchLength) {
            return null;
        }
        if(minToSearch < 0 || maxToSearch < 0 || minToSearch > sequence.length() || maxToSearch > sequence.length()) {
            throw new IllegalStateException();
        }

        String toSearch = sequence.substring(minToSearch, maxToSearch);

        options.a(true);

        long start = timed ? SystemUtilities.milliTime() : 0;
        List<GeneiousBlast.c> blastResults = blast.b(toSearch, options);
        if(timed) {
            long blastTime = SystemUtilities.milliTime() - start;
            blastMillis.addAndGet(blastTime);
        }

        if (blastResults.isEmpty()) {
            return null;
        }
        // The first hit is the starting best.
        GeneiousBlast.c bestResult = blastResults.get(0);
        SequenceAnnotationInterval bestInterval = toInterval(bestResult, minToSearch);
        SequenceAnnotation finalAnnotation = annotations.get(bestResult.a);
        // Works on a copy, so name merges and the added interval never change the stored reference
        // annotation.
        finalAnnotation = finalAnnotation.copyWithoutIntervals();
        if (blastResults.size() > 1) {
            for (int i = 1; i < blastResults.size(); i++) {
                GeneiousBlast.c result = blastResults.get(i);
                // Hits whose d and e() both equal the best's have their names merged into the
                // result; if a later hit replaces the best, the names merged so far are discarded
                // with the old copy.
                if (result.d == bestResult.d && result.e() == bestResult.e()) {
                    SequenceAnnotation annotation = annotations.get(result.a);
                    String theName = annotation.getName();
                    renameGene(finalAnnotation, theName);
                } else if (overlapScore(result, toSearch.length()) > overlapScore(bestResult, toSearch.length())) { // favour hits that aren't up against ends and presumably further into a gene
                    bestResult = result;
                    finalAnnotation = annotations.get(bestResult.a);
                    finalAnnotation = finalAnnotation.copyWithoutIntervals();
                    bestInterval = toInterval(bestResult, minToSearch);
                }
            }
        }

        finalAnnotation.addInterval(bestInterval);
        finalAnnotation.addQualifier("Source-Mismatches", bestResult.b() + "");
        // Identity is 100 minus b() as a percentage of e() + b(false): for example, 2 over 100
        // gives "98.00%".
        double sourceMatchPercent = 100 - 100.0 * bestResult.b() / (bestResult.e() + bestResult.b(false));
        finalAnnotation.addQualifier("Source-Identity", String.format("%1.2f", sourceMatchPercent) + "%");
        return finalAnnotation;
    }

    private static int overlapScore(GeneiousBlast.c blastResult, int length) {
        // The smaller of d and the space left after d + e(): with a window of 100, d = 10 and e()
        // = 50, the score is min(10, 40) = 10.
        return Math.min(blastResult.d, length - (blastResult.d + blastResult.e()));
    }

    private SequenceAnnotationInterval toInterval(GeneiousBlast.c bestResult, int minToSearch) {
        // Offsets the hit by the window start and makes it 1-based: d = 10 with minToSearch 289
        // gives an interval starting at 300 and ending at 299 + e(); the truncation flags are
        // derived from the hit and the reference length.
        int lengthOfRef = blast.a(bestResult.a);
        boolean startTruncated = bestResult.e > 0;
        boolean endTruncated = bestResult.d() < lengthOfRef - 1;
        int start = bestResult.d + minToSearch;
        if(bestResult.a_2) {
            throw new IllegalStateException();
        }
        return new SequenceAnnotationInterval(start + 1, start + bestResult.e(), SequenceAnnotationInterval.Direction.leftToRight, startTruncated, endTruncated);
    }


    public String getRegion() {
        return region;
    }

    /**
     * Collects the values of every qualifier whose name contains "gene", which includes IMGT_gene.
     * With none, Fail throws; otherwise the method optionally logs and returns null. With one
     * value, it returns it uppercased.
     */
    public static String getGeneName(SequenceAnnotation annotation, NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour behaviour, boolean logIfNoGeneName) throws DocumentOperationException {
        List<String> names = new ArrayList<>();
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if(qualifier.getName().contains("gene")) {
                names.add(qualifier.getValue());
            }
        }
        if(names.isEmpty()) {
            String message = "Gene annotation has no gene name. Operation options can specify what to do in this case. The annotation should have a qualifier that contains 'gene' in its name:" + annotation;
            if(behaviour == NextgenBiologicsAnnotatorOptions.NoGeneNameBehaviour.Fail) {
                throw new DocumentOperationException(message);
            }
            if(logIfNoGeneName) {
                com.nordedex.geneious.common.b.b.e(message);
            }
            return null;
        } else if (names.size() == 1) {
            String name = names.get(0).toUpperCase();
            return name;
        } else {
            List<String> imgtGeneNames = new ArrayList<>();
            // if there is an IMGT name, ignore other names
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equals("IMGT_gene")) {
                    imgtGeneNames.add(qualifier.getValue());
                }
            }
            // A single IMGT_gene value is returned as it stands, without uppercasing.
            if (imgtGeneNames.size() == 1) {
                return imgtGeneNames.get(0);
            } else if(!imgtGeneNames.isEmpty()) {
                // Several IMGT values become the candidates for the prefix filter below, but a
                // non-empty "gene" qualifier is checked first.
                names = imgtGeneNames;
            }
            String gene = annotation.getQualifierValue("gene");
            if(gene.length() > 0) {
                return gene.toUpperCase();
            }

            String prefix;
            // The region picks a prefix, e.g. J-REGION gives "IGHJ"; with an empty prefix every
            // name passes the filter.
            if(annotation.getName().equals("J-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("J-REGION")) {
                prefix = "IGHJ";
            } else if(annotation.getName().equals("V-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("V-REGION")) {
                prefix = "IGHV";
            } else if(annotation.getName().equals("D-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("D-REGION")) {
                prefix = "IGHD";
            }
            else {
                prefix = "";
            }
            List<String> filtered = names.stream().filter(x -> x.startsWith(prefix)).collect(Collectors.toList());
            // Exactly one candidate must remain; zero or several throw.
            if (filtered.size() == 1) {
                return filtered.get(0).toUpperCase();
            }
            throw new DocumentOperationException("Annotation has multiple gene names. Which is correct? Annotation:" + annotation);

        }

    }

    /**
     * Logs the timings and drops blast, so findMatch would need runBlast again after this.
     */
    public void close() {
        logTimings();
        blast = null;
    }
}
