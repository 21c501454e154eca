/*
 * Names the groups that cloning warnings are filed under, and each constant's toString returns its
 * display text. The assembler compares warning labels against these constants, for example to stop
 * recalculation when a document has been deleted.
 */
package com.nordedex.plugins.cloning.sharedCloning;

public enum GroupLabels {
    ADDITIONAL_CUT_SITES("Additional Cut-Sites"),
    ADDITIONAL_TARGETS("Additional Cut-Sites In A Different Sequence"),
    /**
     * Used when the requested circularity differs from what the end overhangs give.
     */
    CIRCULAR_PRODUCT("Circular Product"),
    CONTAINS_EMPTY_SEQUENCES("Contains Empty Sequences"),
    CONTAINS_CIRCULAR_SEQUENCES("Contains Circular Sequence"),
    DIFFERENT_OVERHANGS("Different Overhangs"),
    DIFFERENT_REACTIONS("Different Reaction Types"),
    /**
     * The assembler looks for this label to stop recalculating and to put the warning first.
     */
    DELETED_DOCUMENT("Document Deleted"),
    EXISTING_OVERHANG_CHEWED("Overhang Bases Removed"),
    EXISTING_OVERHANG_FILLED("Existing Overhang Filled In"),
    IDENTICAL_SEQUENCES("Identical Sequences"),
    INCOMPATIBLE_OVERHANG("Incompatible Overhang"),
    INTERNAL_CUT_SITES("Internal Cut-Sites"),    // "cut site" somewhere in the middle of a fragment
    INVALID_CUT_SITES("Invalid Cut-Sites"),         // a cut-site without valid direction i.e. ---->
    INVALID_OPTIONS("Invalid Options"),             // invalid or unsupported combination of options
    INVALID_PRIMER("Invalid Primer"),
    INVALID_SEQUENCE("Invalid Sequence"),
    LONG_PCR("Long PCR"),
    LOW_QUALITY_PRIMERS("Low Quality Primers"),
    MIXED_DOCUMENT_TYPES("Mixed Document Types"),
    MULTIPLE_BINDING_SITES("Primer Binding Sites Not Unique"),
    NO_EXTENSION_NEEDED("No Extension Needed"),
    NO_PRIMER_CREATED("No Primer Created"),
    NO_REACTION("No Reaction"),
    OFFSITE_DETECTED("Offsite Detected"),
    OVERHANGS_DETECTED("Overhangs Detected"),
    OVERHANG_UNSPECIFIED("Unspecified Overhang"),
    OVERLAPPING_CUT_SITES("Overlapping Cut-Sites"),
    /**
     * Raised for overhangs that duplicate one another on one sequence or across several sequences.
     */
    REPEATED_OVERHANG("Repeated Overhang"),
    REUSED_CUT_SITE("Reused Cut-Site"),              // same cut-site multiple times, but all in the same sequence
    /**
     * Raised for equal-length, non-blunt end overhangs whose similarity is above the user's
     * percentage setting.
     */
    SIMILAR_OVERHANGS("Similar Overhangs"),
    SINGLE_CUT_SITE("Single Cut-Site"),
    TOO_SHORT("Sequence Too Short"),
    UNUSED_CUTS("Unused Cuts"),
    WRONG_OVERHANG_TM("Wrong Overhang Tm"),
    METHYLATED_CUT_SITES("Cut Sites May Be Sensitive To Methylation"),
    BACKBONE_LIGATION_WITHOUT_INSERT("Backbone Fragments do not wrap Insert");

    private final String label;

    GroupLabels(String label) {
        this.label = label;
    }

    /**
     * Returns the display text rather than the constant name.
     */
    @Override
    public String toString() { return label; }
}
