/*
 * Synchronized-view action that sets a generator's checked state in both the primary and secondary
 * annotation controls.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetGeneratedChecked extends SynchronizedViewAction {
    /**
     * Holds the generator id despite its name; it is the key passed to setGeneratorChecked.
     */
    private final String annotationType;
    private final boolean checked;

    public SetGeneratedChecked(String generatorId, boolean checked) {
        this.annotationType = generatorId;

        this.checked = checked;
    }

    public void apply(SequenceViewerContext context) {
        context.annotationControls.primaryControls.setGeneratorChecked(this.annotationType, checked);
        context.annotationControls.secondaryControls.setGeneratorChecked(this.annotationType, checked);
    }

    public String toString() {
        return "SetGeneratedChecked " + annotationType + " " + checked;
    }
}
