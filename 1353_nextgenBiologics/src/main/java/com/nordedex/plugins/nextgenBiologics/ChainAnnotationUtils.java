/*
 * Decides which sequence annotations count as antibody-chain annotations, and strips
 * chain-and-region tracks from a sequence. isRelevantAnnotation accepts an annotation when any one
 * of six type, name or qualifier tests passes. A qualifier counts as present only when its value
 * is non-empty. removeChainRegionTracks applies the same Chain-and-Region qualifier test to whole
 * tracks instead of single annotations.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChainAnnotationUtils {
    /**
     * Matching tracks are collected first and removed in a second loop, so the list from getTracks
     * is not changed while it is being iterated. A sequence with no track manager is left
     * untouched.
     */
    public static void removeChainRegionTracks(DefaultSequenceDocument annotatedSequence) {
        SequenceTrack.Manager manager = annotatedSequence.getTrackManager(false);
        if (manager != null) {
            List<SequenceTrack> tracksToRemove = new ArrayList<>();
            for (SequenceTrack track : manager.getTracks()) {
                if (!track.getQualifierValue("Chain").isEmpty() && !track.getQualifierValue("Region").isEmpty()) {
                    tracksToRemove.add(track);
                }
            }
            for (SequenceTrack track : tracksToRemove) {
                manager.removeTrack(track);
            }
        }
    }

    /**
     * The tests are ORed, so an annotation is relevant as soon as one of them holds. Their order
     * only decides which tests run before the first true one.
     */
    public static boolean isRelevantAnnotation(SequenceAnnotation a) {
        return isFrOrCdrChained(a)
                || isVdjCdsFeature(a)
                || hasSeverityAndScore(a)
                || isImgtChainedRegion(a)
                || isImgtAnnotation(a)
                || isScFvOrMultiChainFeature(a);
    }

    private static boolean isImgtAnnotation(SequenceAnnotation a) {
        return a.getType().equals(AnnotationStyle.IMGT.getAnnotationType());
    }

    private static boolean isFrOrCdrChained(SequenceAnnotation a) {
        return (a.getType().equals("FR") || a.getType().equals("CDR")) && hasChainQualifier(a);
    }


    /**
     * Type and name must both match exactly and case-sensitively. For example, a CDS named scFv
     * Linker is rejected.
     */
    private static boolean isScFvOrMultiChainFeature(SequenceAnnotation a) {
        boolean scFv = a.getType().equals("CDS") && a.getName().equals("scFv Region");
        boolean multiChain = a.getType().equals("CDS") && a.getName().equals("Multi-Chain Region");
        boolean scFvLinker = a.getType().equals("scFv Linker") && a.getName().equals("scFv Linker");
        boolean multiLinker = a.getType().equals("Multi-Chain Linker") && a.getName().equals("Multi-Chain Linker");
        return scFv || scFvLinker || multiChain || multiLinker;
    }

    /**
     * The exact, case-sensitive CDS names that isVdjCdsFeature accepts.
     */
    private static final Set<String> VDJ_CDS_NAMES = Set.of("VDJ-REGION", "VDJC-REGION", "VJ-REGION", "VJC-REGION");

    private static boolean isVdjCdsFeature(SequenceAnnotation a) {
        return a.getType().equals("CDS") && VDJ_CDS_NAMES.contains(a.getName());
    }

    private static boolean isImgtChainedRegion(SequenceAnnotation a) {
        return NextgenBiologicsAnnotator.isGeneAnnotation(a) && hasRegionQualifier(a) && hasChainQualifier(a);
    }

    private static boolean hasChainQualifier(SequenceAnnotation a) {
        return !a.getQualifierValue("Chain").isEmpty();
    }

    private static boolean hasRegionQualifier(SequenceAnnotation a) {
        return !a.getQualifierValue("Region").isEmpty();
    }

    private static boolean hasSeverityAndScore(SequenceAnnotation a) {
        return !a.getQualifierValue("Severity").isEmpty() && !a.getQualifierValue("Score").isEmpty();
    }
}
