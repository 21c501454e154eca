/*
 * Holds the settings for inexact reclustering: the clustering method, a threshold, the region to
 * cluster on, and two flags. Region choices come from the comma-separated region names stored on
 * the documents given to the constructor. When no document supplies one, the annotator's region
 * names are used instead. getClusterMethod and setClusterMethod map between the three combo box
 * values and InexactClusteringMethod. getClusteringCriteria combines the method and threshold into
 * either a count or a fraction criterion.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal"})
public class NextgenBiologicsInexactClusteringOptions extends Options {

    // Range 1 to 100. Read as a percentage for the two percent methods and as a raw count for
    // identity-by-count.
    private final IntegerOption thresholdOption;
    private final EditableComboBoxOption regionOption;

    // These three combo box values are compared by equals in getClusterMethod, so each must stay
    // distinct.
    private final static OptionValue SIMILARITY_OPTION = new OptionValue(
            "similarity",
            "Similarity Clustering",
            "using BLOSUM62 to weight mismatches differently for each amino acid combination");
    private final static OptionValue IDENTITY_OPTION = new OptionValue(
            "identity",
            "Identity Clustering",
            "all amino acid mismatches are treated equally");
    private final static OptionValue IDENTITY_BY_COUNT_OPTION = new OptionValue(
            "identityByCount",
            "Identity Clustering By Count (maximum mismatches)",
            "all amino acid mismatches are treated equally");
    private final ComboBoxOption<OptionValue> clusterMethodOption;
    private final BooleanOption clusterIndependentlyOption;
    private final BooleanOption appendReclusteredOption;

    // HTML help attached to the threshold field, describing how the identity and similarity
    // algorithms merge clusters.
    private static String buildHelpText() {
        return "<html><b>Identity Clustering Algorithm</b>" +
                "<br><br>" +
                "Clustering is only performed on sequences/regions of identical length.<br>" +
                "Sequences are first assigned to clusters which consist of only identical sequences.<br>" +
                "Starting with a maximum of 1 difference, all the way up the the maximum number of amino acid differences allowed based on the threshold setting:<br>" +
                "&nbsp;&nbsp;- Sort clusters by decreasing size. Clusters of equal size are sorted so that less diverse clusters (i.e. containing<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp; fewer different sequences) are first. When still tied, clusters are sorted alphabetically.<br>" +
                "&nbsp;&nbsp;- Build a new set of clusters by iterating over the sorted clusters:<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;- Find the first new cluster which has a representative sequence which has at most<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;maxDifferences from the representative sequence of this old cluster.<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- If one is found, merge the two clusters together and add to the set of new clusters<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- If one is not found, add the old cluster to the set of new clusters<br><br>" +

                "<b>Similarity Clustering Algorithm</b><br><br>" +
                "This is the same as the identity clustering algorithm, except that the number of differences between two amino acids " +
                "is defined as the sum of the BLOSUM62 score matrix reduction from the maximum of a perfect match for either amino acid." +
                "<br><br>" +
                "e.g. if there is a Leu/Lys mismatch, the BLOSUM62 entry is -2. Leu/Leu match is 4. Lys/Lys match is 5. The maximum difference between a match and mismatch " +
                "in this case is 7, so a Leu/Lys mismatch counts as 7 'differences'. " +
                "A Leu/Ile mismatch has a score reduction of 2, so this means two sequences with 3 Leu to Ile mismatches will be clustered together " +
                "before two sequences with just a single Leu to Lys mismatch." +
                "<br><br>" +
                "The similarity threshold percentage is transformed into a maximum number of 'differences' by comparing the difference between " +
                "a match and mismatch score with the mean score difference over all amino acids. " +
                "For example 90% similarity over a 20 amino acid sequence is equivalent to 7 Leu/Ile mismatches, " +
                "or 2 Leu/Lys mismatches, or a single Trp/Val mismatch." +
                "</html>";
    }

    public NextgenBiologicsInexactClusteringOptions(AnnotatedPluginDocument ... annotatedPluginDocuments) {
        beginAlignHorizontally();
        // The combo box has an empty label and shares a row with the threshold; similarity is the
        // default.
        clusterMethodOption = addComboBoxOption("clusterMethod", "", Arrays.asList(SIMILARITY_OPTION, IDENTITY_OPTION, IDENTITY_BY_COUNT_OPTION), SIMILARITY_OPTION);

        // Default 90, stepped by 5. The % unit is shown even when identity-by-count reads the
        // value as a count.
        thresholdOption = addIntegerOption("sequenceIdentityThreshold", "Threshold:", 90, 1, 100);
        thresholdOption.setPreferredWidthForNumberOfDigits(4);
        thresholdOption.setUnits("%");
        thresholdOption.setIncrement(5);
        thresholdOption.setHelp(buildHelpText());

        endAlignHorizontally();

        // Regions from every document are concatenated in order, and repeats across documents are
        // kept. The split neither trims spaces nor drops empty pieces, so 'A,,B' gives 'A', '',
        // 'B'.
        List<String> regionsList = new ArrayList<String>();
        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            // Assumes the field holds a String; a null value is skipped.
            String regionsStr = (String) doc.getFieldValue(NextgenBiologicsDocumentFields.REGION_NAMES);
            if(regionsStr != null) {
                regionsList.addAll(Splitter.on(',').splitToList(regionsStr));
            }
        }
        // Falls back only when no piece was collected at all. A field holding an empty string
        // still adds one empty entry, which prevents this fallback.
        if(regionsList.isEmpty()) {
            regionsList.addAll(getDefaultRegions());
        }
        // Editable, so a region outside the list can be typed; defaults to 'Heavy CDR3'.
        regionOption = addEditableComboBoxOption(
                "region", "Region:",
                "Heavy CDR3",
                regionsList.toArray(new String[regionsList.size()]));

        clusterIndependentlyOption = addBooleanOption("clusterIndependently", "Cluster each document independently", false);
        // Defaults to on, unlike the independent-clustering flag.
        appendReclusteredOption = addBooleanOption("appendReclusteredToDocumentName", "Append \" (reclustered)\" to document name (if suffix is not already present)", true);
    }

    public void setAppendReclustered(boolean appendReclustered) {
        appendReclusteredOption.setValue(appendReclustered);
    }

    public boolean isAppendReclustered() {
        return appendReclusteredOption.getValue();
    }

    public boolean isClusterIndependently() {
        return clusterIndependentlyOption.getValue();
    }

    // Builds a new list on each call, so callers can add to it without touching the annotator's
    // collection.
    public static List<String> getDefaultRegions() {
        return new ArrayList<String>(NextgenBiologicsAnnotator.getRegionNames());
    }

    public int getThreshold() {
        return thresholdOption.getValue();
    }

    // Identity-by-count passes the threshold as a mismatch count. The other methods pass it as a
    // fraction, so 90 becomes 0.9.
    public ClusteringCriteria getClusteringCriteria() {
        if(getClusterMethod() == InexactClusteringMethod.ByIdentityCount) {
            return new ClusteringCriteria.ByCount(getThreshold());
        }
        else {
            return new ClusteringCriteria.ByFraction(getThreshold() / 100.0);
        }
    }

    public String getRegion() {
        return regionOption.getValueAsString();
    }

    public void setRegion(String regionStr) {
        regionOption.setValueFromString(regionStr);
    }

    public void setThreshold(int threshold) {
        thresholdOption.setValue(threshold);
    }

    // Any value other than the two percent methods, null included, selects identity-by-count.
    public void setClusterMethod(InexactClusteringMethod method) {
        clusterMethodOption.setValue(method == InexactClusteringMethod.ByIdentityPercent ? IDENTITY_OPTION :
                        method == InexactClusteringMethod.BySimilarityPercent ? SIMILARITY_OPTION : IDENTITY_BY_COUNT_OPTION);
    }

    // Inverse of setClusterMethod: a selection equal to neither percent value reads as
    // ByIdentityCount.
    public InexactClusteringMethod getClusterMethod() {
        OptionValue selected = clusterMethodOption.getValue();
        return selected.equals(IDENTITY_OPTION) ? InexactClusteringMethod.ByIdentityPercent :
                selected.equals(SIMILARITY_OPTION) ? InexactClusteringMethod.BySimilarityPercent : InexactClusteringMethod.ByIdentityCount;
    }
}
