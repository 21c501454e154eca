package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Where annotation labels are displayed.
 *
 */
public class AnnotationTextLocation extends Options.OptionValue {
    /**
     * Labels are displayed inside the annotations, truncated if necessary
     */
    public static final AnnotationTextLocation INSIDE = new AnnotationTextLocation("inside", "Inside", "Display labels inside the annotations, truncating if necessary");
    /**
     * Never display labels inside tracks
     */
    public static final AnnotationTextLocation OUTSIDE = new AnnotationTextLocation("outside", "Outside", "Only display labels outside the annotations");
    /**
     * Labels are displayed inside the annotations if they fit, otherwise outside
     */
    public static final AnnotationTextLocation INSIDE_OR_OUTSIDE = new AnnotationTextLocation("insideWhenPossible", "Inside or Outside", "Display labels inside the annotations if they fit");
    /**
     * No labels are displayed
     */
    public static final AnnotationTextLocation NONE = new AnnotationTextLocation("none", "None", "Never display labels");

    /**
     * Private constructor, so only the four constants exist and identity comparison with == is
     * valid.
     */
    private AnnotationTextLocation(String value, String displayText, String description) {
        super(value, displayText, description);
    }

    /**
     * @return {@code true} if this option is {@link #INSIDE_OR_OUTSIDE}
     */
    public boolean isInsideWhenPossible() {
        return this == INSIDE_OR_OUTSIDE;
    }

    /**
     * @return {@code true} if this option is either {@link #INSIDE} or {@link #INSIDE_OR_OUTSIDE}
     */
    public boolean allowsInside() {
        return this == INSIDE || this == INSIDE_OR_OUTSIDE;
    }

    /**
     * @return {@code true} if this option is either {@link #INSIDE_OR_OUTSIDE} or {@link #OUTSIDE}
     */
    public boolean allowsOutside() {
        return this == INSIDE_OR_OUTSIDE || this == OUTSIDE;
    }

    /**
     * Returns a new array on each call, so callers may modify it without affecting later calls.
     */
    public static AnnotationTextLocation[] getAll(){
        return new AnnotationTextLocation[]{
                INSIDE,
                OUTSIDE,
                INSIDE_OR_OUTSIDE,
                NONE
        };
    }
}
