package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Writes the count, condition and range tables read by the DESeq2 run, and reads its results back.
 * Sample i in every file is track group i, and gene j is annotations.get(j).
 */
public class DeseqTableIO {
    private List<List<SequenceTrack>> tracks;
    private List<SequenceAnnotation> annotations;
    private Map<String, String> conditions;
    /**
     * valid input values for the conditions table
     */
    static final String CONDITION_A = "A";
    static final String CONDITION_B = "B";
    static final String CONDITION_NONE = "NONE";
    public static final String WORKING_DIR_KEY = "R_WORKING_DIR";
    public static final String DE_BASE_MEAN = "Differential Expression Base Mean";
    public static final String DE_LOG2_RATIO = "Differential Expression Log2 Ratio";
    public static final String DE_LOG2_STD_ERROR = "Differential Expression Log2 Standard Error";
    public static final String DE_WALD_STATISTIC = "Differential Expression Wald Statistic";
    public static final String DE_P_VALUE = "Differential Expression p-value";
    public static final String DE_ADJUSTED_P_VALUE = "Differential Expression Adjusted p-value";
    public static final String PCA_COMPONENTS_VARIANCE = "PCA Components Variance";
    public static final String PCA_DATA_POINT = "PCA Data Point";


    public DeseqTableIO(List<List<SequenceTrack>> tracks, List<SequenceAnnotation> annots,
                        CompareExpressionLevelsOptions options) {

        this.tracks = tracks;
        this.annotations = annots;
        //keep input order of condition assignments map
        conditions = new LinkedHashMap<String, String>(options.getConditionAssignments());
    }

    /**
     * Checks if every condition is the same
     *
     * @param conditions
     * @return boolean
     */
    static boolean allSameCondition(Map<String, String> conditions) {
        //initialize to true so if you have a single-track track group it doesn't complain
        String lastCondition = null;
        boolean allSame = true;
        for (String condition : conditions.values()) {
            // The first value always counts as a match. An empty map therefore returns true.
            if (lastCondition == null || lastCondition.equals(condition)) {
                allSame = true;
            } else {
                allSame = false;
                break;
            }
            lastCondition = condition;
        }
        return allSame;
    }

    /**
     * Checks whether all conditions are 'NONE'
     *
     * @param conditions
     * @return true if there are no conditions or all of them are 'NONE'
     */
    static boolean allUnassigned(Map<String, String> conditions) {
        if (conditions == null) {
            return true;
        }
        for (String condition : conditions.values()) {
            if (!CONDITION_NONE.equals(condition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether there are fewer than two assigned conditions or, unless one sample per condition is allowed,
     * whether any condition has only one replicate.
     *
     * @return true if there are fewer than two conditions, or only one sample assigned to one or other condition
     * when that is not allowed
     */
    static boolean lacksReplicates(Map<String, String> conditions) {
        if (conditions == null) {
            return true;
        }
        // record the number of samples assigned to each condition
        Map<String,Integer> replicatesPerCondition = new HashMap<String, Integer>();
        for (String condition : conditions.values()) {
            if (!CONDITION_NONE.equals(condition)) {
                // Counts samples per assigned condition, skipping NONE entries.
                int replicateCount = (replicatesPerCondition.get(condition) == null) ? 1 : replicatesPerCondition.get(condition) + 1;
                replicatesPerCondition.put(condition, replicateCount);
            }
        }
        // we need at least two conditions, even if one sample per condition, to perform a comparison
        if (replicatesPerCondition.values().size() < 2)
            return true;
        // check the replicate count if only one sample per condition is not allowed
        if (!allowOneSamplePerCondition()) {
            for (Integer count : replicatesPerCondition.values()) {
                if (count <= 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * If a preference is set, then return true to allow one sample per condition, otherwise false.
     */
    private static boolean allowOneSamplePerCondition() {
        // by default one sample per condition is not allowed (2+ replicates required)
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ExpressionAnalysis.DESeq2.allowOneSamplePerCondition", false);
    }

    /**
     * Create a CSV file containing all the genes and count for each track, matches
     * the genes on the first track.
     */
    void writeCountTable(File file, ProgressListener progress) throws DocumentOperationException {
        // The subtask count is twice the number of groups, but each group starts only one subtask
        // here.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2 * tracks.size());
        try (Writer out = new BufferedWriter(new FileWriter(file))) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < annotations.size(); i++) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // The header row is the gene indices 0..n-1, comma-separated, with no leading
                // sample column. For 3 genes it is "0,1,2".
                sb.append(i + (i < annotations.size() - 1 ? "," : ""));
            }
            out.write(sb.toString() + "\n");

            for (int i = 0; i < tracks.size(); i++) {
                compositeProgressListener.beginSubtask();
                sb.delete(0, sb.length());
                sb.append(i + ",");
                List<SequenceTrack> tracksInGroup = tracks.get(i);
                List<SequenceAnnotation> genes = collectGenes(tracksInGroup, compositeProgressListener);

                // Each row is the sample index followed by one count per gene. Gene order and
                // position must match the reference annotations exactly, or the columns would
                // misalign.
                if (genes.size() != annotations.size()) {
                    throw new DocumentOperationException("<b>The gene count on the track \"" + tracksInGroup.get(0).getName() + "\" did" +
                            " not match that on the initial track</b>." +
                            "<br/><br/>The gene count on each track should match the count on the first track otherwise the count tables will be invalid.");
                }

                for (int j = 0; j < genes.size(); j++) {
                    SequenceAnnotation a = genes.get(j);

                    if (progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if (!isSameGene(a, annotations.get(j))) {

                        throw new DocumentOperationException("<b>The gene \"" + a.getName() + "\" was not expected</b>." +
                                "<br/><br/>Genes should match those on the first track in name and intervals otherwise the count tables will be invalid.");
                    }

                    String rawCountTag = "Raw Read Count";

                    // Genes without a raw count are skipped silently, which shortens the row.
                    if (!"".equals(a.getQualifierValue(rawCountTag))) {
                        sb.append((int) Math.round(Double.parseDouble(a.getQualifierValue(rawCountTag))));
                        sb.append(",");
                    }
                }
                // Strips the trailing comma. If no count was appended, this removes the comma
                // after the sample index instead.
                sb.deleteCharAt(sb.lastIndexOf(","));
                out.write(sb.toString() + "\n");
            }
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
    }

    /**
     * Get as a list all the expression level annotations from the tracks
     */
    public static List<SequenceAnnotation> collectGenes(List<SequenceTrack> tracks, ProgressListener progress) throws DocumentOperationException {
        List<SequenceAnnotation> geneAnnsInOrder = new ArrayList<SequenceAnnotation>();
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, tracks.size());
        for (SequenceTrack t : tracks) {
            subProgress.beginSubtask();
            // Every track in a group must share the first track's name. The condition lookup in
            // writeSampleConditions keys on that name.
            if (!t.getName().equals(tracks.get(0).getName())) {
                throw new IllegalArgumentException("All tracks should have the same name");
            }
            List<SequenceAnnotation> trackSpecificGeneAnns = getSortedGenes(t, subProgress);
            geneAnnsInOrder.addAll(trackSpecificGeneAnns);
        }
        // Throws when the combined list across the group holds fewer than two genes.
        if(geneAnnsInOrder.size() < 2)
        {
            throw new DocumentOperationException("Compare Expression Level does not support running DESeq2 on a single gene.");
        }
        return geneAnnsInOrder;
    }

    public static List<SequenceAnnotation> getSortedGenes(SequenceTrack t, ProgressListener subProgress) throws DocumentOperationException {
        List<SequenceAnnotation> trackSpecificGeneAnns = new ArrayList<SequenceAnnotation>(t.getSequenceAnnotationsOfType("Expression Level", subProgress));
        // Annotations without intervals are dropped, because the sort reads the first interval.
        trackSpecificGeneAnns.removeIf(sequenceAnnotation -> sequenceAnnotation.getIntervals().isEmpty());
        trackSpecificGeneAnns.sort((o1, o2) ->
        {
        // Ordered by first-interval start, then by name ignoring case. This fixes the gene order
        // shared by the count table and the range table.
        int i = o1.getIntervals().get(0).getMinimumIndex() - o2.getIntervals().get(0).getMinimumIndex();
        if(i != 0)
        {
            return i;
        }
        return o1.getName().compareToIgnoreCase(o2.getName());
        }
        );
        return trackSpecificGeneAnns;
    }

    /**
     * Check whether two annotations have the same name, intervals and type.
     */
    private static boolean isSameGene(SequenceAnnotation a, SequenceAnnotation b) {
        return a.getName().equals(b.getName()) && a.getIntervals().equals(b.getIntervals()) && a.getType().equals(b.getType());
    }

    /**
     * Create a CSV file containing condition data for all samples, as well as
     * sample names
     */
    void writeSampleConditions(File file, ProgressListener progress) throws DocumentOperationException {
        if (conditions == null || conditions.isEmpty()) {
            try {
                // With no conditions, only an existing non-empty file during tests is reused.
                // Otherwise a table is still written with null conditions.
                if (TestGeneious.isRunningTest() && file.exists() && file.isFile() && Files.size(file.toPath()) > 0) {
                    //we are running tests so use the file that already exists.
                    return;
                }
            } catch (IOException ex) {
                throw new DocumentOperationException("None of the conditions had samples assigned to them.");
            }
        }

        try (Writer out = new BufferedWriter(new FileWriter(file))) {
            StringBuilder cBuilder = new StringBuilder("sample,condition\n");
            out.write(cBuilder.toString());

            //set up the condition table with one group per line
            int i = 0;
            for (List<SequenceTrack> tracksInGroup : tracks) {
                progress.setProgress(i + 1, tracks.size());
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                cBuilder.setLength(0);
                //sample ID to condition letter
                cBuilder.append(i + "," + conditions.get(tracksInGroup.get(0).getName()) + "\n");
                out.write(cBuilder.toString());
                i++;
            }
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
    }

    /**
     * Create a CSV file containing the location information for each linkable
     * gene.This uses getSequenceAnnotationsOfType because the annotations need
     * to be retrieved in the same order as countTable.csv.
     */
    void writeGenomicRanges(File file, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);

        try (Writer out = new BufferedWriter(new FileWriter(file))) {
            StringBuilder nameBuilder = new StringBuilder("seqnames,start,end,strand\n");
            out.write(nameBuilder.toString());
            int i = 0;
            // Only the first track is used. Its sorted order matches the gene indices in the count
            // table.
            List<SequenceAnnotation> trackSpecificGeneAnns = getSortedGenes(tracks.get(0), compositeProgressListener);
            compositeProgressListener.beginNextSubtask();

            for (SequenceAnnotation a : trackSpecificGeneAnns) {
                if (compositeProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgressListener.setProgress(i + 1, trackSpecificGeneAnns.size() + 1); //because the header line
                // One line per interval, all sharing gene index i. A gene with several intervals
                // therefore spans several rows.
                for (SequenceAnnotationInterval interval : a.getIntervals()) {
                    String direction = "+";
                    SequenceAnnotationInterval.Direction d = interval.getDirection();
                    int min = interval.getMinimumIndex();
                    int max = interval.getMaximumIndex();

                    if (d.isDirectedLeft()) {
                        direction = "-";
                    }

                    nameBuilder.setLength(0);
                    nameBuilder.append(i + "," + min + "," + max + "," + direction + "\n");

                    out.write(nameBuilder.toString());
                }
                i++;
            }
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
    }

    List<SequenceAnnotation> readResults(File outDir, ProgressListener progress) throws DocumentOperationException {
        File result = new File(outDir, "results.txt");
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        try (BufferedReader reader = new BufferedReader(new FileReader(result))) {
            // The header line is discarded.
            String line = reader.readLine(); //skip the first line
            while ((line = reader.readLine()) != null) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                String[] splitLine = line.split("\\t");
                String colone = splitLine[0];
                //Numerical index for the annotation
                int index = Integer.parseInt(colone.substring(2, colone.length() - 1));
                SequenceAnnotation correspondingAnnotation = null;
                if (this.annotations != null) {
                    correspondingAnnotation = this.annotations.get(index);
                }
                if (correspondingAnnotation != null) {
                    SequenceAnnotation a = new SequenceAnnotation(correspondingAnnotation.getName(), "Expression Difference");
                    a.addIntervals(correspondingAnnotation.getIntervals());
                    List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
                    for (SequenceAnnotationQualifier q : correspondingAnnotation.getQualifiers()) {
                        // Input expression-level qualifiers are not carried over to the difference
                        // annotation.
                        if (!ExpressionTrackBuilder.EXPRESSION_QUALIFIER_NAMES.contains(q.getName())) {
                            qualifiers.add(q);
                        }
                    }
                    a.setQualifiers(qualifiers);
                    a.setQualifier(DE_BASE_MEAN, splitLine[1]);
                    a.setQualifier(DE_LOG2_RATIO, splitLine[2]);
                    a.setQualifier(DE_LOG2_STD_ERROR, splitLine[3]);
                    a.setQualifier(DE_WALD_STATISTIC, splitLine[4]);
                    a.setQualifier(DE_P_VALUE, splitLine[5]);
                    a.setQualifier(DE_ADJUSTED_P_VALUE, splitLine[6]);
                    addConfidenceQualifiers(a);

                    annotations.add(a);
                }
            }
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
        return annotations;
    }

    private static void addConfidenceQualifiers(SequenceAnnotation resultAnnotation) throws DocumentOperationException {
        String log2RatioString = resultAnnotation.getQualifierValue(DE_LOG2_RATIO);
        String pValueString = resultAnnotation.getQualifierValue(DE_P_VALUE);
        String pAdjustedString = resultAnnotation.getQualifierValue(DE_ADJUSTED_P_VALUE);
        try {
            // NA falls back to neutral values: p values of 1 and a log2 ratio of 0.
            double p = "NA".equals(pValueString) ? 1 : Double.parseDouble(pValueString);
            double adjustedP = "NA".equals(pAdjustedString) ? 1 : Double.parseDouble(pAdjustedString);
            double log2Ratio = "NA".equals(log2RatioString) ? 0 : Double.parseDouble(log2RatioString);
            //the confidence is based on the adjusted p value
            double sortingQualifier = CompareExpressionLevelsAnnotationGenerator.negativeLog10(adjustedP);
            // Removing and re-adding places the p value and, below, the log2 ratio after the other
            // qualifiers.
            resultAnnotation.removeQualifier(DE_P_VALUE);
            resultAnnotation.addQualifier(DE_P_VALUE, pValueString);
            resultAnnotation.addQualifier("Differential Expression Absolute Confidence", CompareExpressionLevelsAnnotationGenerator.formatTwoDecimals(sortingQualifier));
            // The signed confidence takes the direction of the log2 ratio, so the most negative
            // values are the most confidently down-regulated.
            if (log2Ratio < 0) {
                sortingQualifier = -sortingQualifier;
            }
            resultAnnotation.addQualifier("Differential Expression Confidence", CompareExpressionLevelsAnnotationGenerator.formatTwoDecimals(sortingQualifier));
            //Remove/add is just to force order
            resultAnnotation.removeQualifier(DE_LOG2_RATIO);
            resultAnnotation.addQualifier(DE_LOG2_RATIO, log2RatioString);
        } catch (NumberFormatException e) {
            // there may be NA for p values, but if the value is not "NA", it must be numeric.
            throw new DocumentOperationException("DESeq produced invalid values: " + pValueString +
                    "," + log2RatioString, e);
        }
    }

    /**
     * Get the PCA results from DESeq2 as annotation qualifiers
     * @param outDir location where the pca_results.txt file is read from
     * @param progress to track progress and check for cancellation
     * @return Annotation qualifiers for the PCA data points and a qualifier containing the principle component variances
     * @throws DocumentOperationException if the input file cannot be read or there is some other error
     */
    public List<SequenceAnnotationQualifier> readPcaResults(File outDir, ProgressListener progress) throws DocumentOperationException {
        File pcaResults = new File(outDir, "pca_results.txt");
        if (!pcaResults.exists()) {
            //Without this file there are no PCA results to show
            return Collections.emptyList();
        }
        List<SequenceAnnotationQualifier> pointQualifiers = new ArrayList<>();
        try(BufferedReader reader = new BufferedReader(new FileReader(pcaResults))) {
            String line;
            Double firstVariance = null;
            Double secondVariance = null;
            while ((line = reader.readLine()) != null) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                String[] splitLine = line.split("\\t");
                // The first line holds the two component variance fractions. Five leading
                // characters and the last character are stripped, then the value is scaled to a
                // percentage.
                if(firstVariance == null) {
                    String colOne = splitLine[0];
                    firstVariance = Double.parseDouble(colOne.substring(5, colOne.length() - 1)) * 100.0;
                    String colTwo = splitLine[1];
                    secondVariance = Double.parseDouble(colTwo.substring(5, colTwo.length() - 1)) * 100.0;
                } else {
                    // Column 6, with its outer characters stripped, is the track group index used
                    // to recover the sample's name.
                    int trackGroupIndex = Integer.parseInt(splitLine[5].substring(1, splitLine[5].length()-1));
                    String trackName = tracks.get(trackGroupIndex).get(0).getName();
                    pointQualifiers.add(new SequenceAnnotationQualifier(PCA_DATA_POINT,
                            String.format("%s\t%s\t%s\t%s", splitLine[1], splitLine[2],
                            splitLine[4].substring(1, splitLine[4].length() - 1), trackName)));
                }
            }
            // The variance qualifier always comes last in the list. It needs at least the header
            // line, or the null variances fail in format.
            pointQualifiers.add(new SequenceAnnotationQualifier(PCA_COMPONENTS_VARIANCE,
                    String.format("%.2f%%\t%.2f%%", firstVariance, secondVariance)));
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
        return pointQualifiers;
    }
}
