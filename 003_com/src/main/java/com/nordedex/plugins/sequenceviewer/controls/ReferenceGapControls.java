/*
 * Manages the check box that hides gaps in an alignment's reference sequence; hiding is refused
 * while the alignment is being edited or has unsaved changes. User toggles go through
 * onCheckToggled and outside updates go through refresh. Both end in applyHideGaps, which saves
 * the preference, can refresh the alignment while keeping the selection, and redraws the view.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;

import unnamed.RegionPairList;

public class ReferenceGapControls {

    private SequenceViewer2 viewer;
    private SequenceViewerPreferences preferences;

    private final JCheckBox hideGapsCheckBox;

    ReferenceGapControls(SequenceViewer2 sequenceViewer2) {
        viewer = sequenceViewer2;
        preferences = viewer.preferences;

        hideGapsCheckBox = new ProOnlyComponents.CheckBox("Hide gaps in reference sequence", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        hideGapsCheckBox.setToolTipText("You can set the reference sequece by right clicking on a sequence.");
        hideGapsCheckBox.setSelected(preferences.getHideGapsInReference());
        hideGapsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCheckToggled();
            }
        });
        updateEnabled();
    }

    /**
     * The check box is added only for alignments; for other documents it is built but never shown.
     */
    public void addTo(VerticalLayoutPanel panel) {
        if (viewer.isAlignment()) {
            panel.addComponent(hideGapsCheckBox);
        }
    }

    private boolean updating = false;
    public void refresh() {
        if (updating) return;

        updating = true; // prevent recursion

        boolean hideGaps = preferences.getHideGapsInReference();
        // In alignment mode, editing or unsaved changes force hiding off: the box is unticked and
        // the preference cleared before the setting is applied.
        if (viewer.isAlignmentMode() && (viewer.editState.isEditing() || viewer.editState.hasUnsavedChanges())) {
            hideGapsCheckBox.setSelected(false);
            hideGaps = false;
            preferences.setHideGapsInReference(hideGaps);
        }
        // hideGaps is passed as setByToggle, so the selection-keeping alignment refresh in
        // applyHideGaps runs here only when gaps end up hidden.
        applyHideGaps(hideGaps);
        updateEnabled();
        updating = false;
    }

    /**
     * Called when the user toggles the hide gaps check box.
     */
    private void onCheckToggled() {
        // A toggle made while editing or with unsaved changes is refused with a message and the
        // box is unticked. If the preference already says to hide gaps, the state is inconsistent
        // and an IllegalStateException is thrown instead.
        if (viewer.editState.isEditing()) {
            if (preferences.getHideGapsInReference()) {
                // we have a programmatic issue
                String msg = "Should not have been able to set editing when hiding alignment reference gaps";
                throw new IllegalStateException(msg);
            } else {
                Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you are in editing mode",
                        "Can't Hide Reference Gaps");
                hideGapsCheckBox.setSelected(false);
            }
        } else if (viewer.editState.hasUnsavedChanges()) {
            if (preferences.getHideGapsInReference()) {
                // we have a programmatic issue
                String msg = "Should not have been able to modify alignment when hiding alignment reference gaps";
                throw new IllegalStateException(msg);
            } else {
                Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you have unsaved changes.",
                        "Can't Hide Reference Gaps");
                hideGapsCheckBox.setSelected(false);
            }
        } else {
            // Accepted toggle: stores the new setting and applies it with the alignment refresh
            // and selection mapping, whether the box was ticked or unticked.
            boolean hideGaps = hideGapsCheckBox.isSelected();
            preferences.setHideGapsInReference(hideGaps);
            applyHideGaps(true);
        }
    }

    private void applyHideGaps(boolean setByToggle) {
        updateEnabled();
        preferences.savePreferences(); // current hide setting
        if (setByToggle) {
            // Keep the selection across the refresh by mapping it to unhidden coordinates and back.
            List selectedVisibleGaplessRegions = viewer.regionSelection.getSelectedRegions();
            // The selected regions are converted to unhidden coordinates before the refresh
            // changes which columns are visible, then converted back, so the same residues stay
            // selected in the new visible coordinates.
            List selectedGaplessRegions = viewer.coordinateMapper.toUnhidden(selectedVisibleGaplessRegions);
            // The refresh runs with updateGuard allowed, and the guard is reset right after it.
            viewer.updateGuard.setAllowed(true);
            viewer.refreshAlignment();
            viewer.updateGuard.setAllowed(false);
            selectedVisibleGaplessRegions = viewer.coordinateMapper.toVisible(selectedGaplessRegions);
            viewer.regionSelection.setSelection(new RegionPairList(selectedVisibleGaplessRegions), true, false);
        }
        viewer.updateView();
    }

    /**
     * Enabled only while updateGuard allows updates and the viewer can be aligned.
     */
    private void updateEnabled() {
        hideGapsCheckBox.setEnabled(viewer.updateGuard.isAllowed() && viewer.isAlignable());
    }

}
