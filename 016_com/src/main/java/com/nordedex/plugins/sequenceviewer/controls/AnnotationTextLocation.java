/*
 * Defines four fixed label-placement choices for annotations, each an option value with a name,
 * label and description, plus predicates that report whether a label may be drawn inside the
 * annotation shape, outside it, or both. The predicates compare by identity, so only these
 * constants are meaningful.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;

public class AnnotationTextLocation extends Options.OptionValue {
    public static final AnnotationTextLocation ALWAYS_IN_ARROW = new AnnotationTextLocation(
            "inside", "Inside", "Display labels inside the annotations, truncating if necessary"
    );

    public static final AnnotationTextLocation ALWAYS_OUTSIDE_ARROW = new AnnotationTextLocation(
            "outside", "Outside", "Only display labels outside the annotations"
    );

    public static final AnnotationTextLocation INSIDE_ARROW_WHEN_POSSIBLE = new AnnotationTextLocation(
            "insideWhenPossible", "Inside or Outside", "Display labels inside the annotations if they fit"
    );

    public static final AnnotationTextLocation NONE = new AnnotationTextLocation(
            "none", "None", "Never display labels"
    );

    /**
     * Private, so the four constants are the only instances and the identity checks below cover
     * every case.
     */
    private AnnotationTextLocation(String name, String label, String description) {
        super(name, label, description);
    }

    public boolean isDisplayInsideIfPossible() {
        return this == INSIDE_ARROW_WHEN_POSSIBLE;
    }

    /**
     * True for inside and inside-when-possible; outside and none give false.
     */
    public boolean mayContainText() {
        return this == ALWAYS_IN_ARROW || this == INSIDE_ARROW_WHEN_POSSIBLE;
    }

    public boolean mayHaveTextOutsideImage() {
        return this == INSIDE_ARROW_WHEN_POSSIBLE || this == ALWAYS_OUTSIDE_ARROW;
    }

    /**
     * Builds a new array on each call, so changing it does not affect later callers.
     */
    public static AnnotationTextLocation[] values() {
        return new AnnotationTextLocation[] {
                ALWAYS_IN_ARROW, ALWAYS_OUTSIDE_ARROW, INSIDE_ARROW_WHEN_POSSIBLE, NONE
        };
    }
}
