package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A named combination: the group is the rule's own name and the members are the clusters combined
 * under it, in rule order.
 */
class CombinationCluster {
    final NamedCluster group;
    final List<NamedCluster> members;

    public CombinationCluster(NamedCluster group, List<NamedCluster> members) {
        this.group = group;
        this.members = members;
    }

    /**
     * Copies another combination cluster, applying the given linker to the group and every member.
     */
    public CombinationCluster(CombinationCluster other, String linker) {
        // Every part is rebuilt with the linker, so the copy shares no NamedCluster with the
        // original and its member list can be changed independently.
        group = new NamedCluster(other.group, linker);
        members = new ArrayList<NamedCluster>();
        for (NamedCluster member : other.members) {
            members.add(new NamedCluster(member, linker));
        }
    }

    public List<String> getClusterNames() {
        return members.stream().map(NamedCluster::getName).collect(Collectors.toList());
    }

    /**
     * @return false if the builder's settings exclude the kinds of clusters in this combination
     */
    public boolean matchesFilter(AnnotationColumnBuilder builder) {
        // Each check rejects on any kind the builder has turned off; a combination with both
        // chains must pass the paired check and both single-chain checks.
        if (this.hasGeneCluster() && !builder.geneClustersEnabled) {
            return false;
        }
        if (hasHeavyAndLight() && !builder.pairedChainsEnabled) {
            return false;
        }
        if (hasHeavyChain() && !builder.heavyChainEnabled()) {
            return false;
        }
        if (hasLightChain() && !builder.lightChainEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * @return true if any members of the combination cluster are gene clusters.
     */
    public boolean hasGeneCluster() {
        for (NamedCluster member : members) {
            // Matching is a case-insensitive substring test on the type name, so any type whose
            // name contains "gene" counts.
            if (member.getTypeName().toLowerCase().contains("gene")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the common type of all members of the cluster, or "mixed" if the members differ
     */
    public String getCommonType() {
        // Stays null with no members, so an empty combination returns null rather than a type.
        String common = null;
        for (NamedCluster member : members) {
            String type = NextgenBiologicsAnnotator.getTypeForName(member.getTypeName());
            if (common == null) {
                common = type;
            } else if (!common.equals(type)) {
                return "mixed";
            }
        }
        return common;
    }

    /**
     * @return true if combination cluster has at least one heavy chain
     */
    private boolean hasHeavyChain() {
       //  check if any member of combination cluster is a heavy chain
       for (NamedCluster namedCluster : members) {
           if (NextgenBiologicsAnnotator.isHeavyChain(namedCluster.getTypeName())) {
               return true;
           }
       }
       return false;
   }
    /**
     * @return true if combination cluster has at least one light chain
     */
    private boolean hasLightChain() {
        //  check if any member of combination cluster is a light chain
        for (NamedCluster namedCluster : members) {
            if (NextgenBiologicsAnnotator.isLightChain(namedCluster.getTypeName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * @return true if combination cluster has both a heavy and a light chain
     **/
    private boolean hasHeavyAndLight() {
        return hasHeavyChain() && hasLightChain();
    }
    /**
     * @return true if all members of combination cluster (and the cluster itself) are not inexact
     */
    public boolean isExactCluster() {
        // Unlike countInexactClusters, the group itself is checked here as well as the members.
        if (group.isInexact()) {
            return false;
        }
        for (NamedCluster member : members) {
            if (member.isInexact()) {
                return false;
            }
        }
        return true;
    }
    /**
     *
     * @return number of inexact clusters in combination cluster
     */
    public int countInexactClusters() {
        // Counts members only; an inexact group is not included.
        int result = 0;
        for (NamedCluster member : members) {
            if (member.isInexact()) {
                result++;
            }
        }
        return result;
    }

    /**
     * @param o the object to be compared for equality with this object.
     * @return true if this CombinationCluster matches other CombinationCluster
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CombinationCluster that = (CombinationCluster) o;
        // Members are compared as ordered lists, so the same clusters in a different order are not
        // equal.
        return Objects.equal(group, that.group) && Objects.equal(members, that.members);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(group, members);
    }

    /**
     * @return the distinct chains used in this cluster, ignoring null.
     */
    public Set<ChainInfo> getChains() {
        // Keeps first-seen order, and duplicate chains collapse to one entry.
        Set<ChainInfo> result = new LinkedHashSet<ChainInfo>();
        for (NamedCluster cluster : members) {
            ChainInfo chain = cluster.getChain();
            if (chain != null) {
                result.add(chain);
            }
        }
        return result;
    }

    public boolean hasBothChainTypes() {
        boolean hasHeavy = false;
        boolean hasLight = false;
        for (NamedCluster cluster : members) {
            // Unlike getChains, this assumes every member has a chain; a member without one makes
            // getChain() return null and the call fails.
            if (cluster.getChain().chain.isHeavy()) {
                hasHeavy = true;
            }
            if (cluster.getChain().chain.isLight()) {
                hasLight = true;
            }
        }
        return hasHeavy && hasLight;
    }

    /*
      @return the chain if all members of the cluster are on the same chain, else null.
      If the members are on different chains and bothNoLinker is true, a BothNoLinker chain
      is returned instead of null. Null is also returned if any member has no chain.
    */
    public ChainInfo getCommonChain(boolean bothNoLinker) {
        ChainInfo result = null;
        for (NamedCluster cluster : members) {
            ChainInfo chain = cluster.getChain();
            // One member without a chain makes the whole result null, even when bothNoLinker is
            // true.
            if (chain == null) {
                return null;
            } else if (result == null) {
                result = chain;
            } else if (!result.equals(chain)) {
                // Stops at the first mismatch, so later members are not checked for a missing
                // chain.
                return bothNoLinker ? new ChainInfo(BiologicsChain.BothNoLinker) : null;
            }
        }
        return result;
    }
    /**
     * @return the BiologicsTableMetaData version of this combination cluster
     */
    public BiologicsTableMetaData.Clusters toClusters(boolean exact) {
        List<BiologicsTableMetaData.ClusterGroup> clusters = new ArrayList<BiologicsTableMetaData.ClusterGroup>();
        // An inexact group is emitted as one ClusterGroup over all members; otherwise each member
        // becomes its own cluster.
        if (group.isInexact()) {
            List inexactMembers = new ArrayList<>();
            BiologicsTableMetaData.DataType type = null;
            for (NamedCluster member : members) {
                if (member.isInexact()) {
                    // Nested inexact clustering is rejected, so every member here must be exact.
                    throw new IllegalStateException("an inexact cluster within an inexact cluster is not supported");
                } else {
                    inexactMembers.add(member.toClusterMember());
                }
                if (type == null) {
                    type = member.getDataType();
                } else if (type != member.getDataType()) {
                    // All members must share one data type, which selects the group's cluster
                    // method.
                    throw new IllegalStateException("inexact clustering on a group of different data types is not supported");
                }
            }
            BiologicsTableMetaData.ClusterMethod method = group.getClusterMethod(type);
            clusters.add(new BiologicsTableMetaData.ClusterGroup(method, group.getGroupName(), inexactMembers));
        } else {
            for (NamedCluster member : members) {
                clusters.add(member.toCluster());
            }
        }
        String name = group.getName();
        return new BiologicsTableMetaData.Clusters(name, clusters, exact);
    }

    @Override
    public String toString() {
        return group.toString() + ": " + members.toString();
    }
}
