/*
 * Groups an anchor cluster reference with member references and answers questions about which
 * chain regions and chain labels the members cover. appliesTo filters a group against analysis
 * options, using region names from the members. toClusters turns the group into table cluster
 * metadata: either one inexact group built around the anchor or one group per member. Equality and
 * hashing use the anchor and members, so groups with the same references compare equal.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class SequenceGroup {
        final ClusterReference anchor;
        /**
         * Stored as passed in by the first constructor; the suffix constructor always builds a
         * fresh list.
         */
        final List<ClusterReference> members;

        public SequenceGroup(ClusterReference anchor, List<ClusterReference> members) {
            this.anchor = anchor;
            this.members = members;
        }

        /**
         * Produces a renamed copy by applying the same suffix to the anchor and to every member;
         * the source group is left unchanged.
         */
        public SequenceGroup(SequenceGroup other, String suffix) {
            this.anchor = new ClusterReference(other.anchor, suffix);
            this.members = new ArrayList<>();
            for (ClusterReference member : other.members) {
                members.add(new ClusterReference(member, suffix));
            }
        }

        public List<String> getNames() {
            return members.stream().map(ClusterReference::getName).collect(Collectors.toList());
        }

        /**
         * Every check must pass: a gene region needs gene annotation enabled, a mix of heavy and
         * light regions needs chain pairing, and each chain kind present must be enabled. An empty
         * group passes all checks.
         */
        public boolean appliesTo(AnalysisOptions options) {
            if(containsGene() && !options.annotateGenes) {
                return false;
            }
            if(hasBothChainKinds() && !options.pairChains) {
                return false;
            }
            if(hasHeavyChain() && !options.isHeavyChainEnabled()) {
                return false;
            }
            if(hasLightChain() && !options.isLightChainEnabled()) {
                return false;
            }
            return true;
        }

        public boolean containsGene() {
            for(ClusterReference member : members) {
                // Case-insensitive substring test, so any region name containing "gene" anywhere
                // counts.
                if(member.getRegionName().toLowerCase().contains("gene")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The first member's chain type becomes the candidate, and the first member that differs
         * returns "mixed". With no members the result is null.
         */
        public String getCommonValue() {
            String candidate = null;
            for(ClusterReference member : members) {
                String value = NextgenBiologicsAnnotator.getChainType(member.getRegionName());
                if(candidate == null) {
                    candidate = value;
                }
                else if(!candidate.equals(value)) {
                    return "mixed";
                }
            }
            return candidate;
        }

        private boolean hasHeavyChain() {
            for(ClusterReference member : members) {
                if(NextgenBiologicsAnnotator.isHeavyChainRegion(member.getRegionName())) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasLightChain() {
            for(ClusterReference member : members) {
                if(NextgenBiologicsAnnotator.isLightChainRegion(member.getRegionName())) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasBothChainKinds() {
            return hasHeavyChain() && hasLightChain();
        }

        /**
         * Exact only when the anchor and every member are exact.
         */
        public boolean isExact() {
            if (anchor.isInexact()) {
                return false;
            }
            for (ClusterReference member : members) {
                if(member.isInexact()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Counts inexact members only; the anchor is not included.
         */
        public int countInexact() {
            int count = 0;
            for (ClusterReference member : members) {
                if (member.isInexact()) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SequenceGroup that = (SequenceGroup) o;
            return Objects.equal(anchor, that.anchor) && Objects.equal(members, that.members);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(anchor, members);
        }

        /**
         * Collects the distinct non-null chain labels in member order.
         */
        public Set<ChainLabel> getChains() {
            Set<ChainLabel> chains = new LinkedHashSet<>();
            for(ClusterReference member : members) {
                ChainLabel chain = member.getChain();
                if(chain != null) {
                    chains.add(chain);
                }
            }
            return chains;
        }

        /**
         * Unlike hasBothChainKinds, this reads each member's chain label rather than its region
         * name.
         */
        public boolean hasHeavyAndLight() {
            boolean hasHeavy = false;
            boolean hasLight = false;
            for (ClusterReference member : members) {
                if(member.getChain().chain.isHeavy()) {
                    hasHeavy = true;
                }
                if(member.getChain().chain.isLight()) {
                    hasLight = true;
                }
            }
            return hasHeavy && hasLight;
        }

        /**
         * Returns the one label shared by every member; it returns null if any member has no
         * label, if two labels differ, or if there are no members.
         */
        public ChainLabel getSingleChain() {
            ChainLabel chain = null;
            for (ClusterReference member : members) {
                ChainLabel other = member.getChain();
                if(other == null) {
                    return null;
                } else if(chain == null) {
                    chain = other;
                } else if(!chain.equals(other)) {
                    return null;
                }
            }
            return chain;
        }

        /**
         * With an inexact anchor, the members' inexact matches form one group whose method the
         * anchor picks for their common data type, using the anchor's threshold. Those members
         * must be exact and share one data type, or an IllegalStateException is thrown. With an
         * exact anchor, each member converts itself into its own group.
         */
        public BiologicsTableMetaData.Clusters toClusters(boolean includeRegionInName) {
            List<BiologicsTableMetaData.ClusterGroup> groups = new ArrayList<>();
            if(anchor.isInexact()) {
                List matches = new ArrayList<>();
                BiologicsTableMetaData.DataType dataType = null;
                for (ClusterReference member : members) {
                    if (member.isInexact()) {
                        throw new IllegalStateException("an inexact cluster within an inexact cluster is not supported");
                    }
                    matches.add(member.getInexactMatch());
                    if(dataType == null) {
                        dataType = member.getDataType();
                    } else if(dataType != member.getDataType()) {
                        throw new IllegalStateException("inexact clustering on a group of different data types is not supported");
                    }
                }
                // With no members, the data type stays null and the match list is empty when the
                // method is chosen.
                BiologicsTableMetaData.ClusterMethod method = anchor.getClusterMethod(dataType);
                BiologicsTableMetaData.ClusterGroup group = new BiologicsTableMetaData.ClusterGroup(method, anchor.getThreshold(), matches);
                groups.add(group);
            } else {
                for(ClusterReference member : members) {
                    groups.add(member.toClusterGroup());
                }
            }
            // The anchor's name labels the clusters in both branches.
            String name = anchor.getName();
            return new BiologicsTableMetaData.Clusters(name, groups, includeRegionInName);
        }

        @Override
        public String toString() {
            return anchor.toString() + ": " + members.toString();
        }

    }
