/*
 * Pairs a combined cluster spec with the member specs it is built from, as produced by
 * CombinationRules. Checks on the members decide whether the combination fits a column builder and
 * which chain it belongs to. toClusters turns it into table metadata: one inexact group over all
 * members or one group per member. equals and hashCode cover both fields, so identical
 * combinations collapse in the sets CombinationRules builds.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ClusterCombination {
    final ClusterSpec combinedCluster;
    final List<ClusterSpec> clusters;
    public ClusterCombination(ClusterSpec combinedCluster, List<ClusterSpec> clusters) {
        this.combinedCluster = combinedCluster;
        this.clusters = clusters;
    }

    /**
     * Makes a labelled copy by rebuilding the combined spec and every member with the chain label.
     */
    public ClusterCombination(ClusterCombination clusterCombination, String chainLabel) {
        this.combinedCluster = new ClusterSpec(clusterCombination.combinedCluster, chainLabel);
        clusters = new ArrayList<>();
        for(ClusterSpec clusterSpec: clusterCombination.clusters) {
            clusters.add(new ClusterSpec(clusterSpec, chainLabel));
        }
    }

    public List<String> getClusterNames() {
        return clusters.stream().map(ClusterSpec::getLabel).collect(Collectors.toList());
    }

    /**
     * Each requirement is checked separately, so a rule with both heavy and light fields needs
     * reads as well as both chains in the builder; a rule with no gene, heavy or light field
     * always applies.
     */
    public boolean appliesTo(BiologicsColumnBuilder columnBuilder) {
        if(hasGeneCluster() && !columnBuilder.findGenes) {
            return false;
        }
        if(hasHeavyAndLightChain() && !columnBuilder.hasReads) {
            return false;
        }
        if(hasHeavyChain() && !columnBuilder.hasHeavyChain()) {
            return false;
        }
        if(hasLightChain() && !columnBuilder.hasLightChain()) {
            return false;
        }
        return true;
    }

    public boolean hasGeneCluster() {
        for(ClusterSpec cluster: clusters) {
            // Case-insensitive substring test, so any member name containing 'gene' counts.
            if(cluster.getName().toLowerCase().contains("gene")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the data type name shared by all members, 'mixed' as soon as two differ, and null
     * when there are no members.
     */
    public String getCommonType() {
        String firstType = null;
        for(ClusterSpec clusterSpec: clusters) {
            String clusterSpecDataType = NextgenBiologicsAnnotator.getDataTypeName(clusterSpec.getName());
            if(firstType == null) {
                firstType = clusterSpecDataType;
            }
            else if(!firstType.equals(clusterSpecDataType)) {
                return "mixed";
            }
        }
        return firstType;
    }

    private boolean hasHeavyChain() {
        for(ClusterSpec cluster: clusters) {
            if(NextgenBiologicsAnnotator.isHeavyField(cluster.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLightChain() {
        for(ClusterSpec cluster: clusters) {
            if(NextgenBiologicsAnnotator.isLightField(cluster.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasHeavyAndLightChain() {
        return hasHeavyChain() && hasLightChain();
    }

    public boolean isExact() {
        if(combinedCluster.isInexact()) {
            return false;
        }
        for(ClusterSpec clusterSpec: clusters) {
            if(clusterSpec.isInexact()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts inexact members only; unlike isExact, the combined spec is not counted.
     */
    public int countInexact() {
        int count = 0;
        for(ClusterSpec clusterSpec: clusters) {
            if(clusterSpec.isInexact()) {
                count++;
            }
        }
        return count;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClusterCombination that = (ClusterCombination) o;
        return Objects.equal(combinedCluster, that.combinedCluster) &&
                Objects.equal(clusters, that.clusters);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(combinedCluster, clusters);
    }

    /**
     * Members without chain info are skipped; the linked set keeps first-seen order and drops
     * repeats.
     */
    public Set<ChainKey> getChainSelections() {
        Set<ChainKey> chainSet = new LinkedHashSet<>();
        for(ClusterSpec specs: clusters) {
            ChainKey chain = specs.getChainInfo();
            if(chain != null) {
                chainSet.add(chain);
            }
        }
        return chainSet;
    }

    /**
     * Requires non-null chain info on every member.
     */
    public boolean hasBothChains() {
        boolean hasHeavy = false, hasLight = false;
        for(ClusterSpec specs: clusters) {
            if(specs.getChainInfo().chain.isHeavy()) {
                hasHeavy = true;
            }
            if(specs.getChainInfo().chain.isLight()) {
                hasLight = true;
            }
        }
        return hasHeavy && hasLight;
    }

    /**
     * Returns null as soon as a member lacks chain info; otherwise the key all members share, or
     * on the first disagreement a BothNoLinker key when mightBeOnlyChain is set and null when not.
     * For example, heavy and light members give BothNoLinker with true and null with false.
     */
    public ChainKey getChain(boolean mightBeOnlyChain) {
        ChainKey commonChainKey = null;
        for(ClusterSpec specs: clusters) {
            ChainKey chainKey = specs.getChainInfo();
            if(chainKey == null) {
                return null;
            }
            if(commonChainKey == null) {
                commonChainKey = chainKey;
            }
            else if(!commonChainKey.equals(chainKey)) {
                if(mightBeOnlyChain) {
                    return new ChainKey(BiologicsChain.BothNoLinker);
                }
                else {
                    return null;
                }
            }
        }
        return commonChainKey;
    }


    /**
     * An inexact combined cluster becomes one group clustering all members together with the
     * combined threshold, so members must be exact and share one data type or an
     * IllegalStateException is thrown; otherwise each member keeps its own group.
     */
    public BiologicsTableMetaData.Clusters toClusters(boolean sorted) {
        List<BiologicsTableMetaData.ClusterGroup> clusterGroupList = new ArrayList<>();
        if (combinedCluster.isInexact()) {
            List<BiologicsTableMetaData.RegionOrGene> subClusterFields = new ArrayList<>();
            BiologicsTableMetaData.DataType firstType = null;
            for (ClusterSpec sub : clusters) {
                if (sub.isInexact()) {
                    throw new IllegalStateException("an inexact cluster within an inexact cluster is not supported");
                }
                subClusterFields.add(sub.toRegionOrGene());
                if (firstType == null) {
                    firstType = sub.getDataType();
                }
                else if (firstType != sub.getDataType()) {
                    throw new IllegalStateException("inexact clustering on a group of different data types is not supported");
                }
            }
            // The concrete method is looked up for the members' shared data type.
            BiologicsTableMetaData.ClusterMethod clusterMethod = combinedCluster.getClusterMethodFor(firstType);
            clusterGroupList.add(new BiologicsTableMetaData.ClusterGroup(clusterMethod, combinedCluster.getThreshold(), subClusterFields));
        }
        else {
            for (ClusterSpec cluster : clusters) {
                clusterGroupList.add(cluster.toClusterGroup());
            }
        }
        // The combined spec's label names the resulting cluster set.
        String userName = combinedCluster.getLabel();
        return new BiologicsTableMetaData.Clusters(userName, clusterGroupList, sorted);
    }

    @Override
    public String toString() {
        return combinedCluster.toString() + ": " + clusters.toString();
    }
}
