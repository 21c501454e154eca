package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to encapsulate a cloning option warning
 */

@SuppressWarnings("unused")
public final class CloningWarning {
    // besides the label and description, a warning may refer to a specific pair of wrappers and overhangs,
    // which is used to detect redundant warnings.
    public final String label;

    public final String description;
    public final boolean failure;
    public final Category category;

    /**
     * Set only by the eight-argument constructor; stay null otherwise, which turns off the pairing
     * check in isRedundantIn.
     */
    private CloningSequenceWrapper wrapper, otherWrapper;
    private CloningOverhang overhang, otherOverhang;

    public enum Category {
        FAILURE("Invalid options selected", "warning"),
        MULTIPRODUCT("Multiple outcomes possible", "warning"),
        SINGLE_TUBE("Potential problems if run as a single reaction", "info"),
        PRIMER("Primer3 Warnings", "info"),
        GENERAL("General Warnings", "info");

        private final String text;
        private final String icon;

        Category(String category, String icon) {
            this.text = category;
            this.icon = icon;
        }

        public String getText() { return text; }
        public Icons getIcon() { return IconUtilities.getIconsFromPrefix(icon); }
    }

    /**
     * Basic version of constructor requires only a string to describe the general nature of the warning, a longer
     * description, a bool indicating whether or not the warning means that cloning will fail. If more
     * specificity is required either the category is required (failure warnings are in a different category
     * always and should be constructed with the other form of the constructor) or the specific wrappers and
     * reactions should additionally be provided with the other constructor.
     *
     * @param label the string to be shown as a label for this message
     * @param description some text to be shown in the tooltip
     * @param category the category of this warning
     * @param fail whether this warning actually indicates an insuperable problem
     *
     */
    public CloningWarning(String label, String description, Category category, boolean fail) {
        this.label = label;
        this.description = description;
        this.category = category;
        failure = fail;
    }

    /**
     * category is inferred from the value of `fail`.
     *
     * @param label as before
     * @param description as before
     * @param fail as before
     */
    public CloningWarning(String label, String description, boolean fail) {
        // A failing warning always goes in FAILURE and any other in GENERAL; use the four-argument
        // form to pick another category.
        this(label, description, fail ? Category.FAILURE : Category.GENERAL, fail);
    }

    /**
     *
     * @param label as before
     * @param description as before
     * @param category as before
     * @param fail as before
     * @param wrapper the specific wrapper which generated the warning
     * @param otherWrapper reactions that generate a warning have a right and a left; this field specifies the other wrapper to which this wrapper caused the problem
     * @param overhang the specific overhang that generated the warning - the right overhang for a right reaction, the left overhang for a left reaction
     * @param otherOverhang reactions that generate a warning have a right and a left; this field specifies the other overhang to which this overhang caused the problem
     */
    public CloningWarning(String label, String description, Category category, boolean fail,
                          CloningSequenceWrapper wrapper, CloningSequenceWrapper otherWrapper,
                          CloningOverhang overhang, CloningOverhang otherOverhang) {
        this(label, description, category, fail);
        this.wrapper = wrapper;
        this.otherWrapper = otherWrapper;
        this.overhang = overhang;
        this.otherOverhang = otherOverhang;
    }

    /**
     * A warning is redundant if it is the same instance as one already found, or if its own
     * wrapper and overhang are the other side of a warning already found, so a problem between two
     * wrappers is reported from one side only. Warnings with no wrapper are redundant only by
     * identity.
     */
    public boolean isRedundantIn(List<CloningWarning> previouslyFound) {
        for (CloningWarning w : previouslyFound) {
            if (this == w) return true;
            if (wrapper != null) {
                if (wrapper == w.otherWrapper && overhang == w.otherOverhang) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Returns the warnings in the list that share this warning's label and failure flag, dropping
     * each one that is redundant in the ones already kept. The receiver itself is not added unless
     * it is in the list.
     */
    public List<CloningWarning> getUniqueCopies(List<CloningWarning> warningsList) {
        List<CloningWarning> uniques = new ArrayList<>();
        for (CloningWarning w : warningsList) {
            if (!label.equals(w.label) || failure != w.failure) continue;
            if (w.isRedundantIn(uniques)) continue;
            uniques.add(w);
        }
        return uniques;
    }

    @Override
    public String toString() {
        return label + ": " + description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloningWarning that = (CloningWarning)o;

        if (failure != that.failure) return false;
        if (!label.equals(that.label)) return false;
        if (!description.equals(that.description)) return false;
        // The wrappers and overhangs are compared with equals here, while isRedundantIn compares
        // them by identity.
        if (wrapper != null ? !(wrapper.equals(that.wrapper)) : that.wrapper != null) return false;
        if (otherWrapper != null ? !(otherWrapper.equals(that.otherWrapper)) : that.otherWrapper != null) return false;
        if (overhang != null ? !overhang.equals(that.overhang) : that.overhang != null) return false;
        //noinspection SimplifiableIfStatement,RedundantIfStatement
        if (otherOverhang != null ? !otherOverhang.equals(that.otherOverhang) : that.otherOverhang != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals so equal warnings hash alike; label and description
        // must not be null.
        int result = label.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + (failure ? 1 : 0);
        result = 31 * result + (wrapper != null ? wrapper.hashCode() : 0);
        result = 31 * result + (otherWrapper != null ? otherWrapper.hashCode() : 0);
        result = 31 * result + (overhang != null ? overhang.hashCode() : 0);
        result = 31 * result + (otherOverhang != null ? otherOverhang.hashCode() : 0);
        return result;
    }
}
