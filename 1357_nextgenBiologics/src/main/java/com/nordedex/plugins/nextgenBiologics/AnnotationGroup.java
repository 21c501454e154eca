/*
 * Holds a name and a list of labels and classifies the labels through NextgenBiologicsAnnotator's
 * static helpers. isAllowedBy uses those classifications to test an annotation bundle's flags, and
 * getCommonCategory uses them to report the chain side the labels share.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;

/**
 * A named group of annotation labels.
 *
 */
class AnnotationGroup {

    final String name;
    final List<String> labels;

    public AnnotationGroup(String name, List<String> labels) {
        this.name = name;
        this.labels = labels;
    }

    /**
     * Checks whether the kinds of labels in this group are allowed by the given bundle.
     *
     * @param group the bundle to check against
     */
    public boolean isAllowedBy(NextgenBiologicsAnnotator.AnnotationBundle group) {
        // Checks run in order and the first failure returns false; a group with no labels passes
        // every check.
        if (hasGeneFeature() && (!group.useAmbiguity)) {
            return false;
        }
        if (hasBothKinds() && (!group.mateAvailable)) {
            return false;
        }
        if (hasPrimaryKind() && (!group.allowsLightChain())) {
            return false;
        }
        if (hasSecondaryKind() && (!group.allowsHeavyChain())) {
            return false;
        }
        return true;
    }

    public boolean isPrimaryOnly() {
        return hasPrimaryKind() && !hasSecondaryKind();
    }

    public boolean isSecondaryOnly() {
        return hasSecondaryKind() && !hasPrimaryKind();
    }

    public boolean hasGeneFeature() {
        // Matches 'gene' anywhere after lower-casing, so 'IGHV-Gene' and 'genes' both count.
        for (String label : labels) {
            if (label.toLowerCase().contains("gene"))
                return true;
        }
        return false;
    }

    public String getCommonCategory() {
        // Null for an empty list, the shared side when all labels agree, and 'mixed' as soon as
        // one differs from the side held so far; e.g. sides A, A, B give 'mixed'.
        String category = null;
        for (String label : labels) {
            String currentCategory = NextgenBiologicsAnnotator.chainSideOf(label);
            if (category == null) {
                category = currentCategory;
            } else if (!category.equals(currentCategory)) {
                return "mixed";
            }
        }
        return category;
    }

    private boolean hasPrimaryKind() {
        for (String label : labels) {
            if (NextgenBiologicsAnnotator.isPrimaryLabel(label))
                return true;
        }
        return false;
    }

    private boolean hasSecondaryKind() {
        for (String label : labels) {
            if (NextgenBiologicsAnnotator.isSecondaryLabel(label))
                return true;
        }
        return false;
    }

    /**
     * True if the labels include both primary and secondary kinds.
     *
     */
    private boolean hasBothKinds() {
        return hasPrimaryKind() && hasSecondaryKind();
    }
}
