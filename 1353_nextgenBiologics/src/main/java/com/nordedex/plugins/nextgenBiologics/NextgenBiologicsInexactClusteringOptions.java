/*
 * Presents the choices for re-clustering sequences by an amino-acid region and turns them into a
 * parameter object for the clustering step. The constructor builds the controls in display order.
 * Each getter reads the current control value. getParameters combines the chosen method with the
 * integer threshold: it builds a count-based object for the mismatch-count method and a
 * fraction-based object for both percent methods. The region list comes from a comma separated
 * field on the input documents when any document has it, and otherwise from the annotator's
 * special field names. The three method choices are static values shared by every instance, and
 * setMethod and getMethod map them to the method enum by equality.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NextgenBiologicsInexactClusteringOptions extends Options {
    private final IntegerOption thresholdOption;
    private final EditableComboBoxOption regionOption;
    /**
     * Shared by all instances, so getMethod can compare the combo box value against these exact
     * values with equals. Each value's third argument is the explanatory text for that choice.
     */
    private static final OptionValue similarityValue = new OptionValue("similarity", "Similarity Clustering", "using BLOSUM62 to weight mismatches differently for each amino acid combination");
    private static final OptionValue identityValue = new OptionValue("identity", "Identity Clustering", "all amino acid mismatches are treated equally");
    private static final OptionValue identityByCountValue = new OptionValue("identityByCount", "Identity Clustering By Count (maximum mismatches)", "all amino acid mismatches are treated equally");
    private final ComboBoxOption<OptionValue> methodOption;
    private final BooleanOption independentOption;
    private final BooleanOption appendSuffixOption;

    /**
     * The HTML help attached to the threshold control. It describes the identity and similarity
     * algorithms and how a similarity percentage becomes a difference budget; the mismatch-count
     * choice has no section of its own.
     */
    private String identityHelpText(){
        return "<html><b>Identity Clustering Algorithm</b><br><br>" +
                "Clustering is only performed on sequences/regions of identical length.<br>" +
                "Sequences are first assigned to clusters which consist of only identical sequences.<br>" +
                "Starting with a maximum of 1 difference, all the way up the the maximum number of amino acid differences allowed based on the threshold setting:<br>" +
                "&nbsp;&nbsp;- Sort clusters by decreasing size. Clusters of equal size are sorted so that less diverse clusters (i.e. containing<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp; fewer different sequences) are first. When still tied, clusters are sorted alphabetically.<br>" +
                "&nbsp;&nbsp;- Build a new set of clusters by iterating over the sorted clusters:<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;- Find the first new cluster which has a representative sequence which has at most<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;maxDifferences from the representative sequence of this old cluster.<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- If one is found, merge the two clusters together and add to the set of new clusters<br>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- If one is not found, add the old cluster to the set of new clusters<br>" +
                "<br><b>Similarity Clustering Algorithm</b><br><br>" +
                "This is the same as the identity clustering algorithm, except that the number of differences between two amino acids is defined as the sum of the BLOSUM62 score matrix reduction from the maximum of a perfect match for either amino acid.<br><br>" +
                "e.g. if there is a Leu/Lys mismatch, the BLOSUM62 entry is -2. Leu/Leu match is 4. Lys/Lys match is 5. The maximum difference between a match and mismatch in this case is 7, so a Leu/Lys mismatch counts as 7 'differences'. A Leu/Ile mismatch has a score reduction of 2, so this means two sequences with 3 Leu to Ile mismatches will be clustered together before two sequences with just a single Leu to Lys mismatch.<br><br>" +
                "The similarity threshold percentage is transformed into a maximum number of 'differences' by comparing the difference between a match and mismatch score with the mean score difference over all amino acids. For example 90% similarity over a 20 amino acid sequence is equivalent to 7 Leu/Ile mismatches, or 2 Leu/Lys mismatches, or a single Trp/Val mismatch." +
                "</html>";
    }

    /**
     * Builds the controls in display order: the method and threshold share one row, followed by
     * region, the independent-clustering checkbox and the name-suffix checkbox. The documents are
     * only read for their region field and may be an empty array.
     */
    @SuppressWarnings("unchecked")
    public NextgenBiologicsInexactClusteringOptions(AnnotatedPluginDocument... documents) {
        beginAlignHorizontally();
        // The empty label leaves the method combo box unlabelled beside the threshold. Similarity
        // clustering is preselected.
        methodOption = addComboBoxOption("clusterMethod", "", Arrays.asList(similarityValue,identityValue, identityByCountValue), similarityValue);

        // One integer serves every method, from 1 to 100 with default 90 and step 5. The percent
        // methods read it as a percentage, while the count method reads it as a maximum number of
        // mismatches.
        thresholdOption = addIntegerOption("sequenceIdentityThreshold", "Threshold:", 90, 1, 100);
        thresholdOption.setPreferredWidthForNumberOfDigits(4);
        thresholdOption.setUnits("%");
        thresholdOption.setIncrement(5);
        thresholdOption.setHelp(identityHelpText());
        endAlignHorizontally();

        // region names come from the comma separated field on each document, falling back to the defaults
        List<String> regionNames = new ArrayList<String>();
        // Collects names in document order without removing duplicates, so two documents that both
        // list a region add it twice.
        for(AnnotatedPluginDocument doc : documents) {
            String aminoAcids = (String) doc.getFieldValue(NextgenBiologicsFields.aminoAcidField);
            if(aminoAcids != null) {
                // Guava's splitter keeps empty pieces and does not trim spaces: "A, B,,C" gives
                // "A", " B", "" and "C".
                regionNames.addAll(Splitter.on(',').splitToList(aminoAcids));
            }
        }
        // The defaults are used only when no document carries the field, or when the list would
        // otherwise be empty.
        if(regionNames.isEmpty()) {
            regionNames.addAll(defaultRegionNames());
        }
        // The box is editable, so "Heavy CDR3" is preselected even when it is not among the listed
        // names, and users may type any region.
        regionOption = addEditableComboBoxOption("region", "Region:", "Heavy CDR3", regionNames.toArray(new String[regionNames.size()]));

        independentOption = addBooleanOption("clusterIndependently", "Cluster each document independently", false);
        appendSuffixOption = addBooleanOption("appendReclusteredToDocumentName", "Append \" (reclustered)\" to document name (if suffix is not already present)", true);
    }

    public void setAppendSuffix(boolean select) {
        appendSuffixOption.setValue(select);
    }

    public boolean appendSuffix() {
        return appendSuffixOption.getValue();
    }

    public boolean clusterIndependently() {
        return independentOption.getValue();
    }

    public static List<String> defaultRegionNames() {
        return new ArrayList<String>(NextgenBiologicsAnnotator.getSpecialFieldNames());
    }

    /**
     * Returns the raw control value, whose unit depends on getMethod: a percentage or a mismatch
     * count.
     */
    public int getThreshold() {
        return thresholdOption.getValue();
    }

    /**
     * The count method passes the integer unchanged, so 3 means at most 3 mismatches. Both
     * identity percent and similarity percent divide by 100.0, so 90 becomes 0.9.
     */
    public InexactClusteringParameters getParameters() {
        if(getMethod() == InexactClusteringMethod.ByIdentityCount){
            return new InexactClusteringParameters.IdentityCountParameters(getThreshold());
        }
        return new InexactClusteringParameters.IdentityPercentParameters(getThreshold() / 100.0);
    }

    public String getRegion() {
        return regionOption.getValueAsString();
    }

    public void setRegion(String region) {
        regionOption.setValueFromString(region);
    }

    public void setThreshold(int threshold) {
        thresholdOption.setValue(threshold);
    }

    /**
     * Identity percent and similarity percent map to their own values, and any other argument,
     * null included, selects the count value.
     */
    public void setMethod(InexactClusteringMethod method){
        methodOption.setValue(method == InexactClusteringMethod.ByIdentityPercent ? identityValue : method == InexactClusteringMethod.BySimilarityPercent ? similarityValue : identityByCountValue);
    }
    /**
     * The inverse of setMethod: any value other than the two percent values reads back as
     * ByIdentityCount.
     */
    public InexactClusteringMethod getMethod(){
        final OptionValue value = methodOption.getValue();
        return  value.equals(identityValue) ? InexactClusteringMethod.ByIdentityPercent : value.equals(similarityValue) ? InexactClusteringMethod.BySimilarityPercent : InexactClusteringMethod.ByIdentityCount;
    }
}
