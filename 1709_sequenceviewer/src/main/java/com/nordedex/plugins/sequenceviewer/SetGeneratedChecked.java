/*
 * Viewer action that sets one named generated-option entry to the given checked state in both the
 * primary and secondary lists.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetGeneratedChecked extends ViewerAction {
    private final String name;
    private final boolean checked;

    public SetGeneratedChecked(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.generatedOptions.primaryList.setChecked(name, checked);
        viewer.generatedOptions.secondaryList.setChecked(name, checked);
    }

    @Override
    public String toString() {
        return "SetGeneratedChecked " + name + " " + checked;
    }
}
