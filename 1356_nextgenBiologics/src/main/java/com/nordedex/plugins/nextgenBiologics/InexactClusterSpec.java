/*
 * Parses a cluster label such as "CDR3 (80% Identity)" into a base cluster name, a threshold and a
 * clustering method. It can optionally check the name against NextgenBiologicsAnnotator's lists. A
 * label without a bracket means exact identity at a threshold of 100. A parsed spec can rebuild
 * its display name, produce a MatchThreshold, and describe itself as BiologicsTableMetaData
 * clusters, groups and region-or-gene entries. Their data type and chain are derived from the
 * cluster name through NextgenBiologicsAnnotator and ChainEntry.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Objects;

import java.util.List;

import javax.annotation.Nonnull;

public class InexactClusterSpec {
    final String clusterName;
    final InexactClusteringMethod clusteringMethod;
    /**
     * A percentage for the percent methods, or a mismatch count for ByIdentityCount.
     */
    private final int threshold;
    private final ChainEntry clusterKey;

    /**
     * Parsing finds these suffixes with indexOf, so only their first occurrence in a label counts.
     */
    public static final String PERCENT_IDENTITY_END = "% Identity)";
    public static final String MISMATCHES_END = " Mismatches)";
    public static final String MISMATCH_END = " Mismatch)";
    public static final String PERCENT_SIMILARITY_END = "% Similarity)";
    public static final String BRACKET_START = " (";

    /**
     * Tracing "CDR3 (80% Identity)": the identity suffix is at index 8 and " (" is at index 4.
     * Since 4 < 8, the name is "CDR3", the threshold is 80 and the method is ByIdentityPercent.
     * Suffixes are tried in the order identity, similarity, mismatches, mismatch. When
     * checkClusterName is set, a label with " (" but none of these suffixes throws. With no
     * bracket, the whole text becomes the name with threshold 100.
     */
    public InexactClusterSpec(String clusterNameAndSettings, boolean checkClusterName) throws DocumentOperationException {
        int identityBracketStart = clusterNameAndSettings.indexOf(PERCENT_IDENTITY_END);
        int identityCountBracketStart = clusterNameAndSettings.indexOf(MISMATCHES_END);
        int identityCountBracketStartSingle = clusterNameAndSettings.indexOf(MISMATCH_END);
        int similarityBracketStart = clusterNameAndSettings.indexOf(PERCENT_SIMILARITY_END);
        int bracketStart = identityBracketStart > 0 || similarityBracketStart > 0 || identityCountBracketStart > 0 || checkClusterName ?
                clusterNameAndSettings.indexOf(BRACKET_START) : -1;
        if(bracketStart >= 0) {
            if(bracketStart < identityBracketStart) {
                this.clusterName = clusterNameAndSettings.substring(0, bracketStart);
                this.threshold = parseThreshold(clusterNameAndSettings, PERCENT_IDENTITY_END);
                clusteringMethod = InexactClusteringMethod.ByIdentityPercent;
            } else if(bracketStart < similarityBracketStart) {
                this.clusterName = clusterNameAndSettings.substring(0, bracketStart);
                this.threshold = parseThreshold(clusterNameAndSettings, PERCENT_SIMILARITY_END);
                clusteringMethod = InexactClusteringMethod.BySimilarityPercent;
            } else if(bracketStart < identityCountBracketStart) {
                this.clusterName = clusterNameAndSettings.substring(0, bracketStart);
                this.threshold = parseThreshold(clusterNameAndSettings, MISMATCHES_END);
                clusteringMethod = InexactClusteringMethod.ByIdentityCount;
            } else if(bracketStart < identityCountBracketStartSingle) {
                this.clusterName = clusterNameAndSettings.substring(0, bracketStart);
                this.threshold = parseThreshold(clusterNameAndSettings, MISMATCH_END);
                clusteringMethod = InexactClusteringMethod.ByIdentityCount;
            } else {
                throw new DocumentOperationException("Invalid inexact clustering options in brackets: " + clusterNameAndSettings);
            }
        } else {
            this.clusterName = clusterNameAndSettings;
            this.threshold = 100;
            clusteringMethod = InexactClusteringMethod.ByIdentityPercent;
        }
        // Inexact specs are checked against the similarity or identity name lists. Exact specs
        // must be a valid identity or exact cluster name.
        if(checkClusterName) {
            if(isInexact()) {
                if(clusteringMethod.isSimilarity()) {
                    if (!NextgenBiologicsAnnotator.isSimilarityClusterName(clusterName, false)) {
                        throw new DocumentOperationException("Invalid similarity cluster name '" + clusterName + "' in : '" + clusterNameAndSettings + "'\n" +
                                "Valid cluster names are '" +
                                StringUtilities.join("','", NextgenBiologicsAnnotator.getInexactClusterNames()) + "'");
                    }
                } else {
                    if(!(NextgenBiologicsAnnotator.isIdentityClusterName(clusterName))) {
                        throw new DocumentOperationException("Invalid identity cluster name '" + clusterName + "' in : '" + clusterNameAndSettings + "'\n" +
                                "Valid cluster names are '" +
                                StringUtilities.join("','", NextgenBiologicsAnnotator.getInexactClusterNames()) + "'" +
                                " or any of those with a ' Nucleotides' suffix");
                    }
                }
            } else if(!(NextgenBiologicsAnnotator.isIdentityClusterName(clusterName) || NextgenBiologicsAnnotator.isExactClusterName(clusterName))) {
                throw new DocumentOperationException("Invalid cluster name '" + clusterName + "'\n" +
                        "Valid cluster names are '" +
                        StringUtilities.join("','", NextgenBiologicsAnnotator.getClusterNames()) + "'" +
                        " or any of those that aren't gene names with a ' Nucleotides' suffix");
            }
        }
        this.clusterKey = ChainEntry.fromClusterName(clusterName);
    }

    /**
     * Produces a spec named "identifier: name"; for example, "Ab1" and "CDR3" give "Ab1: CDR3".
     * The key keeps the chain type and takes the new identifier. A source whose key already has an
     * identifier throws IllegalArgumentException.
     */
    public InexactClusterSpec(InexactClusterSpec clusterSpec, String identifier) {
        if(clusterSpec.clusterKey.identifier != null)
            throw new IllegalArgumentException();
        this.clusterName = identifier + ": " + clusterSpec.clusterName;
        this.threshold = clusterSpec.threshold;
        clusteringMethod = clusterSpec.clusteringMethod;
        this.clusterKey = new ChainEntry(clusterSpec.clusterKey.chainType, identifier);
    }

    public ChainEntry getClusterKey() {
        return clusterKey;
    }

    /**
     * Count methods use the raw threshold. The others divide by 100, so 80 becomes 0.8 and 100
     * becomes 1.0.
     */
    public MatchThreshold getMatchThreshold() {
        if(clusteringMethod.isByCount()) {
            return new MatchThreshold.ByCount(threshold);
        }
        return new MatchThreshold.ByFraction(threshold / 100.0);
    }

    public int getThresholdPercent() {
        return threshold;
    }

    /**
     * Reads the integer between the first " (" and the suffix. Anything other than whitespace
     * after the suffix throws; for example, "CDR3 (80% Identity) x" is rejected. A non-integer
     * such as "80.5" is rethrown as a DocumentOperationException.
     */
    private static int parseThreshold(String text, String bracketEnd) throws DocumentOperationException {
        int bracketStart = text.indexOf(BRACKET_START);
        int identityBracketStart = text.indexOf(bracketEnd);
        if(!text.substring(identityBracketStart + bracketEnd.length()).trim().isEmpty()) {
            throw new DocumentOperationException("Invalid text after percentage in '" + text + "'");
        }
        try {
            return Integer.parseInt(text.substring(bracketStart + BRACKET_START.length(), identityBracketStart));
        } catch (NumberFormatException e) {
            throw new DocumentOperationException("Invalid threshold percentage in '" + text + "': " + e.getMessage());
        }

    }

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Exact specs return only the bare name. Otherwise the threshold is wrapped in the operation's
     * prefix and suffix, and threshold == 1 is passed to the suffix call.
     */
    public String getFullName() {
        if(!isInexact())
            return clusterName;
        return  clusterName +
                NextgenBiologicsInexactClusteringOperation.getThresholdPrefix(false) +
                threshold +
                NextgenBiologicsInexactClusteringOperation.getThresholdSuffix(clusteringMethod, false, threshold == 1);
    }

    /**
     * "X (100% Identity)" counts as exact, but "X (100% Similarity)" is inexact because similarity
     * always is.
     */
    public boolean isInexact() {
        return clusteringMethod.isSimilarity() || threshold != 100;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InexactClusterSpec that = (InexactClusterSpec) o;
        return threshold == that.threshold && clusteringMethod == that.clusteringMethod && Objects.equal(clusterName, that.clusterName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clusterName, threshold, clusteringMethod);
    }

    /**
     * A Clusters entry holding this spec's single group under its full name.
     */
    public BiologicsTableMetaData.Clusters toClusters(boolean collapseAllGroups) {
        BiologicsTableMetaData.ClusterGroup group = getClusterGroup();
        return new BiologicsTableMetaData.Clusters(getFullName(), List.of(group), collapseAllGroups);
    }

    @Nonnull
    public BiologicsTableMetaData.ClusterGroup getClusterGroup() {
        return new BiologicsTableMetaData.ClusterGroup(getDefaultClusterMethod(), threshold, List.of(getRegionOrGene()));
    }

    @Nonnull
    public BiologicsTableMetaData.ClusterMethod getDefaultClusterMethod() {
        return getClusterMethod(getDataType());
    }

    @Nonnull
    public BiologicsTableMetaData.ClusterMethod getClusterMethod(BiologicsTableMetaData.DataType dataType) {
        BiologicsTableMetaData.ClusterMethod defaultClusterMethod;
        if(clusteringMethod.isSimilarity()) {
            defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.SimilarityAminoAcid;
        } else if(clusteringMethod.isByCount()) {
            if(dataType == BiologicsTableMetaData.DataType.Nucleotide)
                defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.IdentityNucleotideByCount;
            else
                defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.IdentityAminoAcidByCount;
        } else if(threshold < 100) {
            if(dataType == BiologicsTableMetaData.DataType.Nucleotide)
                defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.IdentityNucleotide;
            else
                defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.IdentityAminoAcid;
        } else if(dataType == BiologicsTableMetaData.DataType.GeneNames) {
            defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.Gene;
        } else if(dataType == BiologicsTableMetaData.DataType.Nucleotide) {
            defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.ExactNucleotide;
        } else if(dataType == BiologicsTableMetaData.DataType.AminoAcid) {
            defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.ExactAminoAcid;
        } else if(dataType == BiologicsTableMetaData.DataType.TemplateNames) {
            defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.TemplateName;
        } else if(dataType == BiologicsTableMetaData.DataType.LinkerNames) {
            defaultClusterMethod = BiologicsTableMetaData.ClusterMethod.LinkerName;
        } else {
            throw new IllegalStateException();
        }
        return defaultClusterMethod;
    }

    /**
     * Strips " Nucleotides" from the region name. Gene names map to V, D, J or C regions. Other
     * names are matched in order: FR, CDR, fixed linker names, CDS names, full sequence, template
     * regions, then linker name lists. Because FR is checked first, "FR1" gives gene type "FR1",
     * and "CDR3" falls through to the CDR case and gives "CDR3". Template matches and linker names
     * override the data type from getDataType, and an unmatched name throws.
     */
    public BiologicsTableMetaData.RegionOrGene getRegionOrGene() {
        BiologicsTableMetaData.DataType dataType = getDataType();
        String referenceName = ChainEntry.getRegionName(this.clusterName).replace(" Nucleotides", "");
        String region = null;
        String referencePointerType = null;
        String geneType = null;
        if(dataType == BiologicsTableMetaData.DataType.GeneNames) {
            referencePointerType = "gene";
            if(referenceName.contains("V Gene")) {
                region = "V-REGION";
            } else if(referenceName.contains("D Gene")) {
                region = "D-REGION";
            } else if(referenceName.contains("J Gene")) {
                region = "J-REGION";
            } else if(referenceName.contains("C Gene")) {
                region = "C-REGION";
            } else {
                throw new IllegalStateException("Invalid regionName: " + referenceName);
            }
        } else {
            int fri = referenceName.indexOf("FR");
            int cdr = referenceName.indexOf("CDR");
            if(fri >= 0) {
                referencePointerType = "FR";
                geneType = referenceName.substring(fri, fri + 3);
            } else if(cdr >= 0) {
                referencePointerType = "CDR";
                geneType = referenceName.substring(cdr, cdr + 4);
            } else if(referenceName.equals("Multi-Chain Linker")) {
                referencePointerType = "Multi-Chain Linker";
                geneType = "Multi-Chain Linker";
            } else if(referenceName.equals("scFv Linker")) {
                referencePointerType = "scFv Linker";
                geneType = "scFv Linker";
            } else if(RegionNames.CDS_NAMES.contains(referenceName)) {
                referencePointerType = "CDS";
                geneType = RegionNames.getCdsType(referenceName);
            } else if("Full Sequence".contains(referenceName)) {
                referencePointerType = "Full Sequence";
                geneType = "Full Sequence";
            } else if("Template Region".equals(RegionNames.getRegionType(referenceName))) {
                referencePointerType = "Template Region";
            } else if("Template Matches".equals(RegionNames.getRegionType(referenceName))) {
                dataType = BiologicsTableMetaData.DataType.TemplateNames;
                referencePointerType = "Template Region";
            } else if(NextgenBiologicsAnnotator.isScfvLinkerName(referenceName)) {
                dataType = BiologicsTableMetaData.DataType.LinkerNames;
                referencePointerType = "scFv Linker";
            } else if(NextgenBiologicsAnnotator.isMultiChainLinkerName(referenceName)) {
                dataType = BiologicsTableMetaData.DataType.LinkerNames;
                referencePointerType = "Multi-Chain Linker";
            } else {
                throw new IllegalStateException("Invalid regionName: " + referenceName);
            }
        }

        BiologicsTableMetaData.Chain chain;
        // The chain is null when the key's chain type is neither heavy nor light.
        if(clusterKey.chainType.isHeavy()) {
            chain = BiologicsTableMetaData.Chain.Heavy;
        } else if(clusterKey.chainType.isLight()) {
            chain = BiologicsTableMetaData.Chain.Light;
        } else {
            chain = null;
        }
        return new BiologicsTableMetaData.RegionOrGene(dataType, chain, referenceName, clusterKey.identifier, referencePointerType, geneType, region);
    }

    public BiologicsTableMetaData.DataType getDataType() {
        return NextgenBiologicsAnnotator.getDataType(clusterName);
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
