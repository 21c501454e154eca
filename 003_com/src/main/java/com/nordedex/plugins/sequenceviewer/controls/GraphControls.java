/*
 * Builds, and later rebuilds in place, the expandable Graphs section. It has one row per graph
 * track group, each with a visibility check box, a height spinner and any per-track options, plus
 * a sliding-window size row when some graph supports sliding windows. A ComponentEnabler collects
 * these controls so that the Graphs header check box can switch them on or off together, and
 * updateSlidingWindowEnabled then sets the state of the sliding-window row. The first track of
 * each group stands for the whole group, and height and option changes made on it are pushed to
 * the group's other tracks.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceGraphTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class GraphControls {

    private SequenceViewer2 viewer;
    private ExpandableOptions options;
    /**
     * Assigned only by a rebuild that finds a graph supporting sliding windows; until then both
     * this and the label are null, which updateSlidingWindowEnabled checks through the label.
     */
    private JSpinner slidingWindowSpinner = null;
    private ExpandableOptions.ExpandableOptionsPanel optionsPanel = null;
    private GLabel slidingWindowLabel = null;

    public GraphControls(SequenceViewer2 sequenceViewer2, ExpandableOptions options) {
        viewer = sequenceViewer2;
        this.options = options;
        rebuild();
    }

    /**
     * Removes the previous Graphs panel, if there is one, and keeps its index so the new panel is
     * passed the same position; panelIndex stays -1 on the first build.
     */
    public void rebuild() {
        final SequenceViewerPreferences preferences = viewer.preferences;

        int panelIndex = -1;
        if (optionsPanel != null) {
            panelIndex = options.removeOption(optionsPanel);
            assert panelIndex >= 0 : "We should find the existing panel to remove it";
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        final ComponentEnabler enabler = new ComponentEnabler(preferences.showGraphs);

        List trackGroups = viewer.graphTracks.getTrackGroups();
        List tracks = viewer.otherTracks.getTracks();
        // With no graph groups and no other tracks this returns without adding a panel, although
        // any earlier panel has already been removed above.
        if (trackGroups.size() + tracks.size() == 0) {
            return;
        }

        boolean hasSlidingWindow = false;
        for (final List trackGroup : (List<List>) trackGroups) {
            // Only the first track of each group drives the row: its name, description, visibility
            // and height stand for the whole group.
            final SequenceGraphTrack t = (SequenceGraphTrack)trackGroup.get(0);
            if (t.getGraph().supportsSlidingWindows()) {
                hasSlidingWindow = true;
            }
            final JCheckBox checkBox = t.isProOnly() ? new ProOnlyComponents.CheckBox(t.getName()) : new GCheckBox(t.getName());
            String toolTip = t.getGraph().getDescription();
            if (toolTip != null && toolTip.length() > 0) {
                checkBox.setToolTipText(toolTip);
            }

            GPanel row = new GPanel(new BorderLayout());

            checkBox.setSelected(t.isVisible());
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean selected = checkBox.isSelected();
                    // After a visibility toggle the enabler is re-applied and the sliding-window
                    // row is rechecked, because that row depends on which groups are visible.
                    t.setVisible(selected);
                    viewer.controls.preferenceChanged();
                    viewer.controls.generalControls.refreshView();
                    enabler.applyEnabledState();
                    updateSlidingWindowEnabled();
                }
            });
            enabler.addComponent(checkBox);
            checkBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);

            final int minHeight = 10;
            final int maxHeight = 700;
            final int increment = 5;
            // The height range is 10 to 700 in steps of 5; t.getHeight() must lie in that range,
            // or the SpinnerNumberModel constructor throws IllegalArgumentException.
            final SpinnerNumberModel model = new SpinnerNumberModel(t.getHeight(), minHeight, maxHeight, increment);

            final JSpinner spinner = new JSpinner();
            spinner.setModel(model);

            spinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int height = model.getNumber().intValue();
                    // The new height is set on the representative track t, and then every track of
                    // the group, t included, is asked to loadHeight.
                    t.setHeight(height);
                    for (SequenceGraphTrack track : (List<SequenceGraphTrack>)(List)trackGroup) {
                        track.loadHeight();
                    }

                    viewer.controls.preferenceChanged();
                }
            });

            // Ties the spinner's enabled state to this group's check box through the enabler.
            enabler.addToggleCondition(spinner, checkBox);

            row.add(checkBox, BorderLayout.CENTER);
            row.add(spinner, BorderLayout.EAST);
            panel.add(row);

            final Options trackOptions = t.getOptions();

            if (trackOptions != null) {
                // handling stops nested runs of this listener while it copies values. restoring
                // marks the initial restorePreferences call below, so that its notifications are
                // copied to the group but not saved.
                final AtomicBoolean handling = new AtomicBoolean(false);
                final AtomicBoolean restoring = new AtomicBoolean(false);
                trackOptions.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        if (handling.get()) return;

                        handling.set(true);

                        // Copies each option value of t by name onto every other track of the
                        // group, so that all tracks share t's settings.
                        for (Options.Option option : (List<Options.Option>)(List)trackOptions.getOptions()) {
                            for (SequenceGraphTrack track : (List<SequenceGraphTrack>)(List)trackGroup) {
                                if (track != t) {
                                    track.getOptions().setValue(option.getName(), option.getValue());
                                }
                            }
                        }
                        // don't save the values if we are setting the intial values
                        if (!restoring.get()) {
                            trackOptions.savePreferences();
                            viewer.graphTracks.updateGroup(trackGroup);
                            viewer.controls.preferenceChanged();
                        }
                        handling.set(false);
                    }

                });
                // Restoring happens after the listener is attached, so the restored values also
                // reach the other tracks of the group.
                restoring.set(true);
                trackOptions.restorePreferences();
                restoring.set(false);

                trackOptions.setInScrollPane(false);

                JPanel optionsPanel = trackOptions.getPanel();
                if (optionsPanel != null) {
                    // The track options are indented by a one-space label on the west side and are
                    // enabled only together with the group's check box.
                    GPanel indentedPanel = new GPanel(new BorderLayout());
                    indentedPanel.add(new JLabel(" "), BorderLayout.WEST);
                    indentedPanel.add(optionsPanel, BorderLayout.CENTER);
                    panel.add(indentedPanel);

                    enabler.addToggleCondition(optionsPanel, checkBox);
                }
            }
        }

        // Header check box of the section; toggling it stores showGraphs and switches the whole
        // enabler on or off.
        final GCheckBox enabledCheckbox = new GCheckBox("Graphs", true);
        enabledCheckbox.setSelected(preferences.showGraphs);
        enabledCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.showGraphs = enabledCheckbox.isSelected();
                viewer.controls.preferenceChanged();
                viewer.controls.generalControls.refreshView();
                enabler.setEnabled(preferences.showGraphs);
            }
        });

        // This row is built when the first track of any group supports sliding windows, visible or
        // not; whether it is enabled is decided later by updateSlidingWindowEnabled.
        if (hasSlidingWindow) {
            // Window size runs from 1 to 99 in steps of 1 and starts at the stored size, which
            // must lie in that range for the model to accept it.
            final SpinnerNumberModel model = new SpinnerNumberModel(preferences.slidingWindowSize, 1, 99, 1);
            slidingWindowSpinner = new JSpinner();
            slidingWindowSpinner.setModel(model);
            slidingWindowSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    preferences.slidingWindowSize = (Integer)model.getValue();
                    viewer.controls.preferenceChanged();
                }
            });

            GPanel row = new GPanel(new BorderLayout());

            slidingWindowLabel = new GLabel(" Sliding window size:");
            row.add(slidingWindowLabel, BorderLayout.CENTER);
            row.add(slidingWindowSpinner, BorderLayout.EAST);
            panel.add(row);

            enabler.addComponent(slidingWindowSpinner);
            enabler.addComponent(slidingWindowLabel);
        }

        // Order matters: the enabler also governs the sliding-window spinner and label, so
        // updateSlidingWindowEnabled runs after it and has the final say on those two.
        enabler.applyEnabledState();
        updateSlidingWindowEnabled();

        optionsPanel = options.addOption("graphs", "Graphs", panel, enabledCheckbox, false, panelIndex);
    }

    /**
     * Enables the sliding-window label and spinner only when graphs are shown and the first track
     * of at least one visible group supports sliding windows. For example, if graphs are shown but
     * the only sliding-window group is hidden, both are disabled.
     */
    void updateSlidingWindowEnabled() {
        if (slidingWindowLabel == null) return; // not displaying this option

        boolean graphsEnabled = viewer.preferences.showGraphs;

        boolean hasSliding = false;
        for (List trackGroup : viewer.graphTracks.getTrackGroups()) {
            SequenceGraphTrack tt = (SequenceGraphTrack)trackGroup.get(0);
            if (tt.isVisible() && tt.getGraph().supportsSlidingWindows()) {
                hasSliding = true;
            }
        }
        slidingWindowLabel.setEnabled(graphsEnabled && hasSliding);
        slidingWindowSpinner.setEnabled(graphsEnabled && hasSliding);
    }

}
