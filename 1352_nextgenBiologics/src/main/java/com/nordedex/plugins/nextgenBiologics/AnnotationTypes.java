/*
 * Supplies the readable description text for clone table and cluster table columns, choosing the
 * wording by operation type and a few flags. Clone column methods take a
 * NextgenBiologicsAnnotationOperationType, while most cluster methods take an AnalysisType from
 * the table metadata. toOperationType maps an AnalysisType onto the operation type so both sets of
 * methods can share the private type checks. Each method is stateless and builds its string from
 * fixed text, with String.format inserting arguments where the wording varies.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.AnalysisType;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.ClusterGroup;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.Clusters;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.DataType;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.RegionOrGene;

public class AnnotationTypes {

    /**
     * Descriptions for per-clone columns. Many of them return separate text for the antibody
     * annotator, whose wording speaks of the sequence rather than the clone.
     */
    public static class CloneColumnDescriptions {

        /**
         * There are three tiers. The NGS wording adds that IDs follow clone abundance, single
         * clone gets a plain ID text, and every other type, including the antibody annotator,
         * falls back to the bare word ID.
         */
        public static String idDescription(NextgenBiologicsAnnotationOperationType type) {
             if (isNgsAnnotator(type)) {
                return "Numerical ID for each clone. Corresponds to a ranking of how common each clone is by # of Sequences.";
            } else if (isSingleClone(type)) {
                return "Numerical ID for each clone.";
            } else {
                return "ID";
            }
        }

        /**
         * Unpaired input gets the clone-name format even under the antibody annotator, because
         * isUnpaired is tested before the antibody branch. The placeholder drops the word Chain
         * for unpaired data: isUnpaired true gives ...-Barcode-Ranking, and false gives
         * ...-Barcode-ChainRanking.
         */
        public static String nameDescription(NextgenBiologicsAnnotationOperationType type, boolean isUnpaired) {
            if (isSingleClone(type) || isNgsAnnotator(type) || isUnpaired) {
                return String.format("Clone name generated using the following format: OriginalSequenceDocumentName-Barcode-%sRanking.", isUnpaired ? "" : "Chain");
            } else if (isAntibodyAnnotator(type)) {
                return "Original Sequence Name";
            } else {
                return "Name";
            }
        }

        /**
         * The disease argument names the group being measured within. It is used the same way in
         * percentOfDominant and percentOfTotal.
         */
        public static String rankingWithin(String disease) {
            return String.format("Ranking of the clone within %s according to the proportion by # of Sequences", disease);
        }

        public static String closestGenes() {
            return "Closest V and J genes with Source-Matches % (product of coverage and identity)";
        }

        public static String originalDocumentName() {
            return "Original name of the sequence list document used";
        }

        public static String barcode() {
            return "Barcode sequence for the cell/well";
        }

        public static String percentOfDominant(String disease) {
            return String.format("Percentage that this clone represents of the total count of the dominant clone within the %s", disease);
        }

        public static String percentOfTotal(String disease) {
            // The doubled percent sign is a format escape, so the result begins with a literal %
            // before "number of sequences".
            return String.format("%% number of sequences this clone makes up of the %s", disease);
        }

        public static String collapsedCount() {
            return "Total count of original sequences that were \"collapsed\" to form a clone.";
        }

        public static String significance() {
            return "Whether this clone is significant, according to the metrics specified under filtering settings.";
        }

        public static String minCoverage() {
            return "Minimum number of sequences covering any nucleotide in the assembly.";
        }

        public static String maxCoverage() {
            return "Maximum number of sequences covering any nucleotide in the assembly.";
        }

        public static String fullyAnnotated(NextgenBiologicsAnnotationOperationType type, boolean usedGermlineFile, boolean foundGene) {
            // The reference-match wording is used only when a germline file was used and a gene
            // was found. Otherwise the text points at the region-of-interest setting, whose curly
            // quotes are written as Unicode escapes.
            String description = usedGermlineFile && foundGene ? "reference database sequence match" : "\u201cSequence region of interest is between:\u201d setting";
            if (isAntibodyAnnotator(type)) {
                return String.format("Fully annotated according to the %s.", description);
            } else {
                return String.format("Consensus sequence for the clone is fully annotated according to the %s.", description);
            }
        }

        public static String inFrameAnnotated(NextgenBiologicsAnnotationOperationType type, boolean usedGermlineFile, boolean foundGene) {
            // Same choice of description as fullyAnnotated, with the in-frame condition added to
            // the sentence.
            String description = usedGermlineFile && foundGene ? "reference database sequence match" : "\u201cSequence region of interest is between:\u201d setting";
            if (isAntibodyAnnotator(type)) {
                return String.format("In Frame & Fully annotated according to the %s.", description);
            } else {
                return String.format("Consensus sequence for the clone was in frame & fully annotated according to the %s.", description);
            }
        }

        public static String noStopInFrameAnnotated(NextgenBiologicsAnnotationOperationType type, boolean usedGermlineFile, boolean foundGene) {
            // Same pattern again, now adding the no-stop-codon condition as well.
            String description = usedGermlineFile && foundGene ? "reference database sequence match" : "\u201cSequence region of interest is between:\u201d setting";
            if (isAntibodyAnnotator(type)) {
                return String.format("Without Stop Codons & In Frame & Fully annotated according to the %s.", description);
            } else {
                return String.format("Consensus sequence for the clone was without stop codons, in frame and fully annotated according to the %s.", description);
            }
        }

        public static String lengthDescription(NextgenBiologicsAnnotationOperationType type, boolean isUnpaired) {
            if (isAntibodyAnnotator(type)) {
                // The unit depends on the input, and the note about paired values being added is
                // appended only when the data are paired.
                return "Length in nucleotides or aa depending on the input." + (isUnpaired ? "" : " For paired sequences, the values are added together.");
            } else {
                return "Length of the clone in nucleotides.";
            }
        }

        public static String scoreDescription(NextgenBiologicsAnnotationOperationType type) {
            if (isAntibodyAnnotator(type)) {
                return "Indicates the score for the sequences, based on your specified Liabilities and Assets";
            } else {
                return "Indicates the score for the clone, based on your specified Liabilities and Assets.";
            }
        }

        /**
         * The flag picks between wording for a list limited to liability errors and wording for a
         * full list that also gives regions.
         */
        public static String errorsDescription(boolean  onlyIncludeErrors) {
            if (onlyIncludeErrors) {
                return "Lists any errors according to the Liability settings.";
            } else {
                return "Lists all errors and the region each error was found in.";
            }
        }

        /**
         * Wraps another description, e.g. "Coverage" becomes "Coverage (or no coverage)".
         */
        public static String coverageOrNone(String basic) {
            return String.format("%s (or no coverage)", basic);
        }

        public static String aminoAcidMismatches(boolean foundGene) {
            if (foundGene) {
                return "The amino acid mismatches relative to the reference sequence match";
            } else {
                return "Amino acid mismatches relative to the reference sequences used (either germline or template sequence).";
            }
        }

        public static String identityDescription(NextgenBiologicsAnnotationOperationType type, boolean foundGene, boolean partiallyUnpairedPlural, boolean unpairedPlural) {
            // Returns an empty string when the data are partially but not fully unpaired, that is
            // partiallyUnpairedPlural is true and unpairedPlural is false. matchingRegionLength
            // and coverageIdentityProduct use the same guard, so all three columns have no
            // description in that case.
            if (partiallyUnpairedPlural && !unpairedPlural) {
                return "";
            }
            if (isAntibodyAnnotator(type)) {
                return String.format("Percent identity match found between the sequence and the found length of the closest %s", foundGene ? "template match" : "germline gene");
            } else {
                return String.format("Percent identity match found between the clone and the found length of the closest %s", foundGene ? "template match" : "germline gene");
            } 
        }

        public static String matchingRegionLength(boolean foundGene, boolean partiallyUnpairedPlural, boolean unpairedPlural) {
            if (partiallyUnpairedPlural && !unpairedPlural) {
                return "";
            }
            // foundGene picks the noun, as in identityDescription: true gives "template match" and
            // false gives "germline gene".
            return String.format("Length of the matching region (including mismatches) as a percentage of the closest %s length", foundGene ? "template match" : "germline gene");
        }

        public static String coverageIdentityProduct(boolean partiallyUnpairedPlural, boolean unpairedPlural) {
            if (partiallyUnpairedPlural && !unpairedPlural) {
                return "";
            }
            return "The product of the Coverage and Identity percentages";
        }

        public static String aminoAcidSequence(String type) {
            return String.format("Amino acid sequence of the %s", type);
        }

        public static String rankingOf(String type) {
            // The type is inserted twice, e.g. "CDR3" gives "ID assigned to CDR3 sequence, ranked
            // by how common each CDR3 is."
            return String.format("ID assigned to %s sequence, ranked by how common each %s is.", type, type);
        }

        public static String lengthInAminoAcids(String type) {
            return String.format("Length of the %s in amino acids", type);
        }

        public static String nucleotideSequence(String type) {
            return String.format("Nucleotide sequence of the %s", type);
        }

        public static String linkerDescription() {
            return "Closest-matching linker in the database";
        }

        public static String statisticsDescription(String type, BiologicsProteinStatisticsRegion region, boolean readsList, boolean ngsList) {
            // The region argument is read only on the non-reads-list path, so it is never read for
            // reads lists. On a reads list, NGS wording names the template region and other reads
            // lists get the statistic name alone.
            if (readsList) {
                if (ngsList) {
                    return String.format("%s calculated across the template region", type);
                } else {
                    return type;
                }
            } else {
                return String.format("%s calculated across %s", type, region.getName());
            }
        }

        public static String featureNameDescription() {
            return "Name of the feature e.g. Signal Peptide";
        }

        public static String featureMismatchDescription() {
            return "Number of amino acid mismatches relative to the feature sequence.";
        }

        public static String featureIdentityDescription(NextgenBiologicsAnnotationOperationType type) {
            if (isAntibodyAnnotator(type)) {
                return "Percent identity match found between the query sequence and the found length of the feature.";
            } else {
                return "Percent identity match found between the clone and the found length of the feature";
            }
        }

        public static String featureLengthDescription() {
            return "Length of the matching feature (including mismatches) as a percentage of the closest feature match length";
        }
    }

    /**
     * Descriptions for cluster table columns, chosen mostly by AnalysisType or by the cluster
     * metadata.
     */
    public static class ClusterColumnDescriptions {

        public static String clusterIdDescription(AnalysisType type) {
            // Antibody, generic, NGS and NGS generic clusters are described as ranked by sequence
            // count, and single clone types as ranked by clone count. Any other analysis type gets
            // an empty string.
            if (isAntibodyOrGeneric(type) || isNgsOrNgsGeneric(type)) {
                return "Numerical ID for each cluster. Ranked by # of Sequences";
            } else if (isSingleCloneOrGeneric(type)) {
                return "Numerical ID for each cluster. Ranked by # of Clones";
            } else {
                return "";
            }
        }

        public static String clusterValuesDescription(Clusters clusters) {
            boolean isInexact = clusters.isContainsAnyInexactClusters();
            boolean isNucleotides = clusters.isContainsNucleotides();
            int numRegion = 0;
            int numGene = 0;
            // Counts every region-or-gene entry across all cluster groups. Any data type other
            // than GeneNames counts as a region.
            for(ClusterGroup clusterGroup : clusters.getClusterGroups()) {
                for (RegionOrGene rOg : clusterGroup.getRegionOrGenes()) {
                    if (rOg.getDataType() == DataType.GeneNames) {
                        numGene++;
                    } else {
                        numRegion++;
                    }
                }
            }
            String type = isNucleotides ? "nucleotides" : "amino acids";
            // Several clustered items mean a combination, and this check wins over the inexact
            // one: one gene plus one region gives the combination text even when the clusters are
            // inexact.
            if (numGene + numRegion > 1) {
                return "The values of the clusters making up this combination";
            } else if (isInexact) { //single gene or single region
                return  String.format("Most common exact cluster in %s", type);
            } else if (numGene == 1) {
                return "Closest germline gene for each sequence in the cluster";
            } else {
                return String.format("Clustered region in %s.", type);
            }
        }

        public static String clusterLengthDescription() {
            return "Length of the clustered region in amino acids.";
        }

        public static String cloneCountDescription() {
            return "Number of individual unique clones that make up the cluster";
        }

        public static String cloneProportionDescription() {
            return "Proportion that the cluster makes up of the total number of clones across the whole dataset";
        }

        public static String sequenceCountDescription() {
            return "Number of individual sequences that make up the clones in the cluster.";
        }

        public static String sequenceProportionDescription() {
            return "Proportion that the cluster makes up of the total number of sequences across the whole dataset";
        }

        public static String clusterSequenceCountDescription() {
            return "Number of individual sequences that make up the cluster";
        }

        /**
         * Only SingleClone uses clone wording; every other operation type, including NGS, speaks
         * of sequences. The three proportion methods below split the same way.
         */
        public static String clusterCloneProportion(NextgenBiologicsAnnotationOperationType type) {
            if (isSingleClone(type)) {
                return "Proportion that each cluster makes up of the total number of clustered clones.";
            } else {
                return "Proportion that each cluster makes up of the total number of clustered sequences.";
            }
        }

        public static String fullyAnnotatedProportion(NextgenBiologicsAnnotationOperationType type) {
            if (isSingleClone(type)) {
                return "Proportion of clones within the cluster that could be fully annotated.";
            } else {
                return "Proportion of sequences within the cluster that could be fully annotated.";
            }
        }

        public static String inFrameProportion(NextgenBiologicsAnnotationOperationType type) {
            if (isSingleClone(type)) {
                return "Proportion of clones within the cluster that were fully annotated and in frame.";
            } else {
                return "Proportion of sequences within the cluster that were fully annotated and in frame.";
            }
        }

        public static String noStopProportion(NextgenBiologicsAnnotationOperationType type) {
            if (isSingleClone(type)) {
                return "Proportion of clones within the cluster that were without stop codons, in frame and could be fully annotated.";
            } else {
                return "Proportion of sequences within the cluster that were without stop codons, in frame and could be fully annotated.";
            }
        }

        public static String referenceMatchDescription() {
            return "Reference database match for the gene.";
        }

        public static String secondaryClustersDescription(String subHeading) {
            // The sub-heading is inserted in brackets. The number five here is only part of the
            // text.
            return String.format("First 5 associated secondary clusters (%s) for the given primary cluster.", subHeading);
        }

        public static String top5SummedDescription() {
            return "Summed percents of the top 5 secondary clusters.";
        }

        public static String mostCommonExactDescription(boolean isClones) {
            // %% becomes a literal percent sign, and isClones picks the unit: true ends with
            // "shown as a % of total clones in the inexact cluster".
            return String.format("The frequency of the most common exact cluster from within the inexact cluster, shown as a %% of total %s in the inexact cluster", isClones ? "clones" : "sequences");
        }

        public static String exactClusterCount() {
            return "Number of exact clusters that are included in the inexact cluster";
        }

        public static String evennessDescription() {
            // Fixed text stating the 0-to-1 range of the evenness index.
            return "Calculated using Pielou's evenness index, which goes from 0 (uneven) to 1 (even)";
        }

        public static String exactClusterPercentages() {
            return "Lists the different exact clusters that make up an inexact cluster and their percentage of the inexact cluster";
        }

        public static String exactClusterCounts() {
            return "Lists the different exact clusters that make up an inexact cluster and their count";
        }
    }

    /**
     * These private checks compare enum constants with ==, so a null type fails each check and the
     * calling method falls through to its last branch.
     */
    private static boolean isAntibodyAnnotator(NextgenBiologicsAnnotationOperationType type) {
        return type == NextgenBiologicsAnnotationOperationType.AntibodyAnnotator;
    }

    private static boolean isNgsAnnotator(NextgenBiologicsAnnotationOperationType type) {
        return type == NextgenBiologicsAnnotationOperationType.NgsAnnotator;
    }

    private static boolean isSingleClone(NextgenBiologicsAnnotationOperationType type) {
        return type == NextgenBiologicsAnnotationOperationType.SingleClone;
    }

    private static boolean isAntibodyOrGeneric(AnalysisType type) {
        return type == AnalysisType.AntibodyAnnotator || type == AnalysisType.GenericAnnotator;
    }

    private static boolean isNgsOrNgsGeneric(AnalysisType type) {
        return type == AnalysisType.NgsAnnotator  || type == AnalysisType.NgsGenericAnnotator;
    }

    private static boolean isSingleCloneOrGeneric(AnalysisType type) {
        return type == AnalysisType.SingleClone || type == AnalysisType.SingleCloneGenericAnnotator;
    }

    /**
     * Folds each generic variant onto its base type: single clone and its generic form map to
     * SingleClone, and NGS and NGS generic map to NgsAnnotator. Every other value, including
     * GenericAnnotator, maps to AntibodyAnnotator. A null type throws NullPointerException from
     * the switch.
     */
    public static NextgenBiologicsAnnotationOperationType toOperationType(AnalysisType type) {
        switch(type) {
            case SingleClone:
            case SingleCloneGenericAnnotator:
                return NextgenBiologicsAnnotationOperationType.SingleClone;
            case NgsAnnotator:
            case NgsGenericAnnotator:
                return NextgenBiologicsAnnotationOperationType.NgsAnnotator;
            default:
                return  NextgenBiologicsAnnotationOperationType.AntibodyAnnotator;
        }
    }
}
