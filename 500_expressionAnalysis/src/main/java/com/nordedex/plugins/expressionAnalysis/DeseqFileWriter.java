/*
 * Writes the input files for a DESeq2 differential expression run and reads its result files back
 * into annotations. writeCountTable, writeSampleSheet and writeGeneIntervals write comma-separated
 * files. In each of them a sample is identified by its position in trackGroups and a gene by its
 * position in the order from getSortedAnnotations. readDifferentialResults and readPcaResults turn
 * those indices back into the reference annotations and track names, so the reference gene list
 * and the group order must not change between writing and reading. The static condition checks let
 * callers reject bad sample-to-condition assignments before any file is written.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DeseqFileWriter {
    /**
     * One entry per sample, and the outer index is the sample id used in every file. Each inner
     * list holds tracks with the same name, and collectGenesForTracks concatenates their genes.
     */
    private List<List<SequenceTrack>> trackGroups;
    private List<SequenceAnnotation> annotations; //Genes of the first track, the reference for all other tracks
    /**
     * Maps a track name to a condition value such as CONDITION_A, CONDITION_B or NO_CONDITION.
     * writeSampleSheet looks entries up by the name of each group's first track.
     */
    private Map<String, String> conditionsByTrack;

    static final String CONDITION_A = "A";
    static final String CONDITION_B = "B";
    /**
     * Condition value for a track that takes part in no comparison; the replicate and assignment
     * checks ignore it.
     */
    static final String NO_CONDITION = "NONE";

    public static final String WORKING_DIR_KEY = "R_WORKING_DIR";

    /**
     * Names of the qualifiers that readDifferentialResults sets from the six value columns of the
     * DESeq2 results file, in column order.
     */
    public static final String BASE_MEAN_QUALIFIER = "Differential Expression Base Mean";
    public static final String LOG2_RATIO_QUALIFIER = "Differential Expression Log2 Ratio";
    public static final String LOG2_STANDARD_ERROR_QUALIFIER = "Differential Expression Log2 Standard Error";
    public static final String WALD_STATISTIC_QUALIFIER = "Differential Expression Wald Statistic";
    public static final String P_VALUE_QUALIFIER = "Differential Expression p-value";
    public static final String ADJUSTED_P_VALUE_QUALIFIER = "Differential Expression Adjusted p-value";

    /**
     * Names of the qualifiers returned by readPcaResults.
     */
    public static final String PCA_VARIANCE_QUALIFIER = "PCA Components Variance";
    public static final String PCA_DATA_POINT_QUALIFIER = "PCA Data Point";


    /**
     * The LinkedHashMap constructor copies the entries, so later edits to the options' map do not
     * reach this writer.
     */
    public DeseqFileWriter(List<List<SequenceTrack>> trackGroups, List<SequenceAnnotation> annotations, CompareExpressionLevelsOptions options) {
        this.trackGroups = trackGroups;
        this.annotations = annotations;
        conditionsByTrack = new LinkedHashMap<>(options.getConditionsByTrack());
    }

    /**
     * Gives one name per sample, in the same order as the sample indices written to the files.
     */
    List<String> getTrackNames() {
        return trackGroups.stream().map(t->t.get(0).getName()).collect(Collectors.toList());
    }

    /**
     * Compares each value with the one before it and stops at the first difference. For example,
     * {t1:A, t2:A, t3:B} gives false, while an empty or one-entry map gives true.
     */
    static boolean allValuesEqual(Map<String, String> conditionsMap) {
        boolean allEqual = true;
        String lastValue = null;
        for (String v : conditionsMap.values()) {
            allEqual = lastValue == null || lastValue.equals(v);
            if (!allEqual) break;
            lastValue = v;
        }
        return allEqual;
    }

    /**
     * A null or empty map counts as unassigned, as does a map whose values are all NO_CONDITION.
     */
    static boolean allConditionsUnassigned(Map<String, String> conditionsMap) {
        if (conditionsMap == null) {
            return true;
        }
        for (String v : conditionsMap.values()) {
            if (!NO_CONDITION.equals(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the tracks per condition, ignoring NO_CONDITION. The result is true when fewer than
     * two conditions are used, or when the preference does not allow single samples and some
     * condition has only one track. For example, {t1:A, t2:A, t3:B} gives A=2 and B=1, which is
     * too few unless the preference is on.
     */
    static boolean hasTooFewReplicates(Map<String, String> conditionsMap) {
        if (conditionsMap == null) {
            return true;
        }
        Map<String, Integer> conditionCounts = new HashMap<>();
        for (String v : conditionsMap.values()) {
            if (!NO_CONDITION.equals(v)) {
                conditionCounts.put(v, (conditionCounts.get(v) == null) ? 1 : conditionCounts.get(v) + 1);
            }
        }
        if (conditionCounts.values().size() < 2) {
            return true;
        }
        if (!isOneSamplePerConditionAllowed()) {
            for (Integer ni : conditionCounts.values()) {
                if (ni <= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defaults to false, so by default each condition needs at least two samples.
     */
    private static boolean isOneSamplePerConditionAllowed() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ExpressionAnalysis.DESeq2.allowOneSamplePerCondition", false);
    }

    /**
     * The header row is the gene indices 0..n-1. Each following row is the sample index and then
     * that sample's rounded raw read counts, so every data row has one more field than the header.
     */
    void writeCountTable(File countTableFile, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener fineProgress = new CompositeProgressListener(progressListener, 2 * trackGroups.size());
        try (Writer out = new BufferedWriter(new FileWriter(countTableFile))) {
            StringBuilder header = new StringBuilder();
            for (int i = 0; i < annotations.size(); i++) {
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Joins the indices with commas but leaves no trailing comma. For example, three
                // genes give "0,1,2".
                header.append(i).append(i < annotations.size() - 1 ? "," : "");
            }
            out.write(header.toString() + "\n");

            for (int i = 0; i < trackGroups.size(); i++) {
                fineProgress.beginSubtask();
                StringBuilder rowData = new StringBuilder();
                rowData.append(i).append(",");
                List<SequenceTrack> track = trackGroups.get(i);

                // The genes are re-collected and sorted for this sample's tracks, so that position
                // j can be checked against reference gene j.
                List<SequenceAnnotation> trackGenes = collectGenesForTracks(track, fineProgress);
                // A count mismatch means the columns would not line up with the header indices, so
                // the whole run is rejected.
                if (trackGenes.size() != annotations.size()) {
                    throw new DocumentOperationException("<b>The gene count on the track \"" + track.get(0).getName() + "\" did not match that on the initial track</b>." +
                            "<br/><br/>The gene count on each track should match the count on the first track otherwise the count tables will be invalid.");
                }
                for (int j = 0; j < trackGenes.size(); j++) {
                    SequenceAnnotation gene = trackGenes.get(j);

                    if (progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    // Genes are matched by position, so this check relies on getSortedAnnotations
                    // giving both lists the same order.
                    if (!isSameGene(gene, annotations.get(j))) {
                        throw new DocumentOperationException("<b>The gene \"" + gene.getName() + "\" was not expected</b>." +
                                "<br/><br/>Genes should match those on the first track in name and intervals otherwise the count tables will be invalid.");
                    }
                    String readCountQualifier = "Raw Read Count";
                    // Each count is parsed as a double and rounded to an integer, so 10.4 is
                    // written as 10 and 5.6 as 6. An empty qualifier value writes no field for
                    // that gene.
                    if (!"".equals(gene.getQualifierValue(readCountQualifier))) {
                        rowData.append((int) Math.round(Double.parseDouble(gene.getQualifierValue(readCountQualifier)))).append(",");
                    }
                }
                // Removes the trailing comma left by the last appended field. For example,
                // "0,10,0,6," becomes "0,10,0,6".
                rowData.deleteCharAt(rowData.lastIndexOf(","));
                out.write(rowData.toString() + "\n");
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }


    /**
     * The genes of every track in the group are sorted per track and then concatenated in track
     * order. An empty list or a total of fewer than two genes throws.
     */
    public static List<SequenceAnnotation> collectGenesForTracks(List<SequenceTrack> tracks, ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceAnnotation> result = new ArrayList<>();
        CompositeProgressListener fineProgress = new CompositeProgressListener(progressListener, tracks.size());
        for (SequenceTrack track : tracks) {
            fineProgress.beginSubtask();
            // All tracks in one group must share the first track's name, because that name is the
            // sample's identity.
            if (!track.getName().equals(tracks.get(0).getName())) {
                throw new IllegalArgumentException("All tracks should have the same name");
            }
            result.addAll(getSortedAnnotations(track, fineProgress));
        }
        if (result.size() < 2) {
            throw new DocumentOperationException("Compare Expression Level does not support running DESeq2 on a single gene.");
        }
        return result;
    }

    /**
     * Returns the track's "Expression Level" annotations that have at least one interval, in a
     * fixed order: by interval positions, then by name, then by type. This order is what lets
     * genes from different tracks be compared by index.
     */
    public static List<SequenceAnnotation> getSortedAnnotations(SequenceTrack track, ProgressListener progressListener) {
        List<SequenceAnnotation> result = new ArrayList<>(track.getSequenceAnnotationsOfType("Expression Level", progressListener));
        // Annotations without intervals have no position to sort on and would have no row in the
        // interval file.
        result.removeIf(a -> a.getIntervals().isEmpty());
        // Sorts both interval lists by start position, then compares them pair by pair on start
        // and then on end. For example, [10-20] comes before [10-30], and [10-20] comes before
        // [10-20, 40-50] because the shorter list comes first.
        Comparator<List<SequenceAnnotationInterval>> compareIntervals = (intervals1, intervals2) -> {
            intervals1.sort(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
            intervals2.sort(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
            for (int i = 0; i < Math.min(intervals1.size(), intervals2.size()); i++) {
                int c1 = Integer.compare(intervals1.get(i).getMinimumIndex(), intervals2.get(i).getMinimumIndex());
                if (c1 != 0) {
                    return c1;
                }
                int c2 = Integer.compare(intervals1.get(i).getMaximumIndex(), intervals2.get(i).getMaximumIndex());
                if (c2 != 0) {
                    return c2;
                }
            }
            // Either they are the same, or one is a prefix of the other. In either case the smaller should come first.
            return Integer.compare(intervals1.size(), intervals2.size());
        };
        // Name and type are compared ignoring case here, while isSameGene compares them exactly.
        result.sort(Comparator.comparing(SequenceAnnotation::getIntervals, compareIntervals)
                .thenComparing((a1, a2) -> a1.getName().compareToIgnoreCase(a2.getName()))
                .thenComparing((a1, a2) -> a1.getType().compareToIgnoreCase(a2.getType())));
        return result;
    }

    /**
     * Two genes are the same only if name, intervals and type are all equal, with case counting.
     */
    private static boolean isSameGene(SequenceAnnotation g1, SequenceAnnotation g2) {
        return g1.getName().equals(g2.getName()) && g1.getIntervals().equals(g2.getIntervals())
                && g1.getType().equals(g2.getType());
    }

    /**
     * Writes a "sample,condition" header and then one row per sample index. For example, groups
     * named ctrl and treated, mapped to A and B, give "0,A" and "1,B".
     */
    void writeSampleSheet(File sampleSheet, ProgressListener progressListener) throws DocumentOperationException {
        if (conditionsByTrack == null || conditionsByTrack.isEmpty()) {
            try {
                // This early return happens only during tests, with no conditions set, when a
                // non-empty sample sheet already exists.
                if (TestGeneious.isRunningTest() && FileUtilities.exists(sampleSheet) && sampleSheet.isFile() && Files.size(sampleSheet.toPath()) > 0) {
                    // When running tests, an existing non-empty sample sheet is reused
                    return;
                }
            } catch (IOException e) {
                throw new DocumentOperationException("None of the conditions had samples assigned to them.");
            }


        }
        try (Writer out = new BufferedWriter(new FileWriter(sampleSheet))) {
            out.write("sample,condition\n");
            int processed = 0;
            for (List<SequenceTrack> trackGroup : trackGroups) {
                // Progress counts samples from 1 to the number of groups.
                progressListener.setProgress(processed + 1, trackGroups.size());
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceTrack group = trackGroup.get(0);
                // The condition is looked up by the group's first track name, the same name
                // getTrackNames reports.
                String condition = conditionsByTrack.get(group.getName());
                out.write(processed + "," + condition + "\n");

                processed++;
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Writes one row per interval, not per gene. A gene with two intervals gives two rows that
     * share its index in seqnames.
     */
    void writeGeneIntervals(File geneIntervalsFile, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener fineProgress = new CompositeProgressListener(progressListener, 2);
        try (Writer out = new BufferedWriter(new FileWriter(geneIntervalsFile))) {
            out.write("seqnames,start,end,strand\n");

            int processed = 0;
            // The genes come from the first sample's tracks, which are checked in writeCountTable
            // to match the reference annotations position by position.
            List<SequenceAnnotation> genes = collectGenesForTracks(trackGroups.get(0), fineProgress);
            fineProgress.beginNextSubtask();
            for (SequenceAnnotation gene : genes) {
                if (fineProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // The total is genes.size() + 1, so this loop never reports the subtask as
                // complete.
                fineProgress.setProgress(processed + 1, genes.size() + 1);
                for (SequenceAnnotationInterval interval : gene.getIntervals()) {
                    SequenceAnnotationInterval.Direction direction = interval.getDirection();
                    int start = interval.getMinimumIndex();
                    int end = interval.getMaximumIndex();
                    // Any direction that is not directed left, including an undirected one, is
                    // written as "+".
                    String strand = direction.isDirectedLeft() ? "-" : "+";

                    out.write(processed + "," + start + "," + end + "," + strand + "\n");
                }
                processed++;
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Reads the tab-separated results.txt and skips its first line. Each later line becomes an
     * "Expression Difference" annotation copied from the reference gene whose index is encoded in
     * the first column.
     */
    List<SequenceAnnotation> readDifferentialResults(File rOutputDir, ProgressListener progressListener) throws DocumentOperationException {
        File differentialResultsFile = new File(rOutputDir, "results.txt");
        List<SequenceAnnotation> differentialResults = new ArrayList<>();

        try (BufferedReader resultsReader = new BufferedReader(new FileReader(differentialResultsFile))) {
            resultsReader.readLine(); // Ignore the header
            String result;
            while ((result = resultsReader.readLine()) != null) {
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                String[] tokens = result.split("\\t");
                String idStr = tokens[0];
                // Drops the first two characters and the last one of the id token and parses the
                // rest as an index into annotations. A non-numeric remainder throws
                // NumberFormatException.
                int geneIndex = Integer.parseInt(idStr.substring(2, idStr.length() - 1));
                SequenceAnnotation match = null;
                if (annotations != null) {
                    match = annotations.get(geneIndex);
                }
                if (match != null) {
                    SequenceAnnotation differentialExpressionAnnotation = new SequenceAnnotation(match.getName(), "Expression Difference");
                    differentialExpressionAnnotation.addIntervals(match.getIntervals());
                    // Read-count qualifiers are left out, so a result annotation carries the
                    // gene's other qualifiers plus the DESeq2 values.
                    List<SequenceAnnotationQualifier> allQualifiersExceptReadCount = new ArrayList<>();
                    for (SequenceAnnotationQualifier qualifier : match.getQualifiers()) {
                        if (!ExpressionLevelQualifiers.READ_COUNT_QUALIFIER_NAMES.contains(qualifier.getName())) {
                            allQualifiersExceptReadCount.add(qualifier);
                        }
                    }

                    differentialExpressionAnnotation.setQualifiers(allQualifiersExceptReadCount);
                    // Tokens 1 to 6 are stored as raw strings, so "NA" values are kept as text
                    // here.
                    differentialExpressionAnnotation.setQualifier(BASE_MEAN_QUALIFIER, tokens[1]);
                    differentialExpressionAnnotation.setQualifier(LOG2_RATIO_QUALIFIER, tokens[2]);
                    differentialExpressionAnnotation.setQualifier(LOG2_STANDARD_ERROR_QUALIFIER, tokens[3]);
                    differentialExpressionAnnotation.setQualifier(WALD_STATISTIC_QUALIFIER, tokens[4]);
                    differentialExpressionAnnotation.setQualifier(P_VALUE_QUALIFIER, tokens[5]);
                    differentialExpressionAnnotation.setQualifier(ADJUSTED_P_VALUE_QUALIFIER, tokens[6]);

                    applyConfidenceQualifiers(differentialExpressionAnnotation);
                    differentialResults.add(differentialExpressionAnnotation);
                }
            }

        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        return differentialResults;
    }

    /**
     * Adds absolute and signed confidence qualifiers. The magnitude depends only on the adjusted
     * p-value, and the sign comes from the log2 ratio.
     */
    private static void applyConfidenceQualifiers(SequenceAnnotation differentialExpressionAnnotation) throws DocumentOperationException {
        String foldChangeStr = differentialExpressionAnnotation.getQualifierValue(LOG2_RATIO_QUALIFIER);
        String pValueStr = differentialExpressionAnnotation.getQualifierValue(P_VALUE_QUALIFIER);
        String adjustedPValueStr = differentialExpressionAnnotation.getQualifierValue(ADJUSTED_P_VALUE_QUALIFIER);
        try {
            // "NA" is read as p = 1, adjusted p = 1 and log2 ratio 0, so a missing value never
            // produces a confident negative result. The raw p-value is parsed only to check that
            // it is numeric.
            double pValue = "NA".equals(pValueStr) ? 1 : Double.parseDouble(pValueStr);
            double qValue = "NA".equals(adjustedPValueStr) ? 1 : Double.parseDouble(adjustedPValueStr);
            double foldChange = "NA".equals(foldChangeStr) ? 0 : Double.parseDouble(foldChangeStr);

            double absConfidence = CompareExpressionLevelsAnnotationGenerator.calculateConfidence(qValue);
            // Removing and re-adding the p-value and log2 ratio qualifiers keeps their original
            // strings, "NA" included.
            differentialExpressionAnnotation.removeQualifier(P_VALUE_QUALIFIER);
            differentialExpressionAnnotation.addQualifier(P_VALUE_QUALIFIER, pValueStr);

            differentialExpressionAnnotation.addQualifier("Differential Expression Absolute Confidence",
                    CompareExpressionLevelsAnnotationGenerator.formatConfidence(absConfidence));
            // A negative log2 ratio makes the confidence negative. For example, an adjusted p of
            // "0.01" with a ratio of "-1.5" gives the negative of calculateConfidence(0.01), while
            // an NA ratio keeps it positive.
            double confidence = foldChange < 0 ? -absConfidence : absConfidence;
            differentialExpressionAnnotation.addQualifier("Differential Expression Confidence",
                    CompareExpressionLevelsAnnotationGenerator.formatConfidence(confidence));
            differentialExpressionAnnotation.removeQualifier(LOG2_RATIO_QUALIFIER);
            differentialExpressionAnnotation.addQualifier(LOG2_RATIO_QUALIFIER, foldChangeStr);

        } catch (NumberFormatException e) {
            // Any unparseable number among the three values fails the whole read.
            throw new DocumentOperationException("DESeq produced invalid values: " + pValueStr + "," + foldChangeStr, e);
        }
    }

    /**
     * Returns a {@link SequenceAnnotationQualifier} with the PCA data point (first two components) for each sample,
     * followed by one with the variance of the first two components.
     * @param rOutputDir where the PCA results would be
     * @param progressListener listener for operation
     * @return the qualifiers, or an empty list if there are no PCA results
     */
    public List<SequenceAnnotationQualifier> readPcaResults(File rOutputDir, ProgressListener progressListener) throws DocumentOperationException {
        File file = new File(rOutputDir, "pca_results.txt");
        if (!FileUtilities.exists(file)) {
            return Collections.emptyList();
        }
        // The first line gives the two component variances. Each later line gives one sample's
        // point, and the variance qualifier is added last.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;

            Double pc1Var = null;
            Double pc2Var = null;
            List<SequenceAnnotationQualifier> points = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                String[] parts = line.split("\\t");

                if (pc1Var == null) {
                    // Takes the characters from position 5 up to the last one, reads them as a
                    // fraction and multiplies by 100. For example, 0.4567 becomes 45.67.
                    pc1Var = 100.0 * Double.parseDouble(parts[0].substring(5, parts[0].length() - 1));
                    pc2Var = 100.0 * Double.parseDouble(parts[1].substring(5, parts[1].length() - 1));
                } else {
                    // Column 5, without its first and last characters, is the sample index into
                    // trackGroups, and it is turned back into the track's name.
                    int trackIndex = Integer.parseInt(parts[5].substring(1, parts[5].length() - 1));
                    String trackName = trackGroups.get(trackIndex).get(0).getName();
                    // The point is stored as tab-separated fields: columns 1 and 2 as given,
                    // column 4 without its first and last characters, and then the track name.
                    points.add(new SequenceAnnotationQualifier(PCA_DATA_POINT_QUALIFIER, String.format("%s\t%s\t%s\t%s", parts[1], parts[2], parts[4].substring(1, parts[4].length() - 1), trackName)));
                }
            }
            // Formats both variances to two decimals with a percent sign, for example
            // "45.67%\t21.30%".
            points.add(new SequenceAnnotationQualifier(PCA_VARIANCE_QUALIFIER, String.format("%.2f%%\t%.2f%%", pc1Var, pc2Var)));
            return points;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }
}
