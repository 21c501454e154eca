/*
 * Viewer action that sets one named entry's checked state in both the primary and the secondary
 * checked sets.
 */
package com.nordedex.plugins.sequenceviewer;

public class SetGeneratedCheckedAction extends ViewerAction {

    private final String name;
    private final boolean checked;

    public SetGeneratedCheckedAction(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    @Override
    public void apply(SequenceViewerContext state) {
        // Both sets receive the same value, so they agree for this name afterwards.
        state.checkedSets.primary.setChecked(name, checked);
        state.checkedSets.secondary.setChecked(name, checked);
    }

    @Override
    public String toString() {
        return "SetGeneratedChecked "+name+" "+checked;
    }
}
