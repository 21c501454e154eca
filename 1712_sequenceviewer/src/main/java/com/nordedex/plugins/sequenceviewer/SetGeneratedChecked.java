/*
 * Viewer change that sets the checked state for one generator name in both the primary and
 * secondary option panels, so the two stay in step.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetGeneratedChecked extends ViewerChange {
    private final String generatorName;
    private final boolean checked;

    public SetGeneratedChecked(String generatorName, boolean checked) {
        this.generatorName = generatorName;
        this.checked = checked;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.controls.primaryOptions.setGeneratedChecked(generatorName, checked);
        viewer.controls.secondaryOptions.setGeneratedChecked(generatorName, checked);
    }

    @Override
    public String toString() {
        return "SetGeneratedChecked " + generatorName + " " + checked;
    }
}
