/*
 * Builds the annotation section of the viewer controls: a combo box for where labels go, then an
 * Options panel with three check options. Each control writes its value straight into
 * viewer.preferences and then asks the viewer's annotation controls to refresh. createPanel must
 * run before updateFromSettings can sync anything, because the two fields it touches are only
 * assigned there; until then they stay null and updateFromSettings does nothing.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class AnnotationControls {

    private SequenceViewer2 viewer;

    /**
     * Kept as fields, unlike the overlay and compress options, so that updateFromSettings can push
     * preference changes back into them; both stay null until createPanel runs.
     */
    private Options.BooleanOption hideExcessiveOption = null;
    private GComboBox labelLocationCombo = null;

    AnnotationControls(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    public JPanel createPanel() {
        VerticalLayoutPanel panel = new VerticalLayoutPanel();

        labelLocationCombo = new GComboBox(SequenceViewerPreferences.AnnotationTextLocation.values());
        // The stored location is selected before the listener is attached, so showing it does not
        // run the save-and-redraw handler.
        labelLocationCombo.setSelectedItem(viewer.preferences.getTextLocation());
        final GLabel label = new GLabel(" Labels: ");
        labelLocationCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Order matters: the preference is stored and saved and the renderer invalidated
                // before the view is redrawn and the labels refreshed, so the redraw uses the new
                // location.
                viewer.preferences.setTextLocation((SequenceViewerPreferences.AnnotationTextLocation)labelLocationCombo.getSelectedItem());
                viewer.preferences.savePreferences();
                viewer.renderer.invalidate();
                viewer.updateView();
                viewer.controls.annotationControls.refreshLabels();
            }
        });
        panel.addComponents(label, labelLocationCombo);

        // The options are keyed by this class, kept horizontally compact and kept out of a scroll
        // pane so that they fit inside the vertical control panel.
        Options options = new Options(this.getClass());
        options.setHorizontallyCompact(true);
        options.setInScrollPane(false);


        final Options.BooleanOption overlayOption = options.addBooleanOption("overlay", "Overlay on " + viewer.getOverlayTargetName() + " when zoomed out",
                viewer.preferences.getDrawAnnotationsOnResidues());
        overlayOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                viewer.preferences.setDrawAnnotationsOnResidues(overlayOption.getValue());
                viewer.controls.annotationControls.refreshView();
            }
        });

        final Options.BooleanOption compressOption = options.addBooleanOption("compress", "Compress annotations", viewer.preferences.compressAnnotations);
        compressOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Writes the public field directly; like the overlay handler, and unlike the label
                // combo, this handler does not call savePreferences itself.
                viewer.preferences.compressAnnotations = compressOption.getValue();
                viewer.controls.annotationControls.refreshView();
            }
        });

        hideExcessiveOption = options.addBooleanOption("hideExcessive", "Hide excessive labels", viewer.preferences.getHideCrowdedLabels());
        hideExcessiveOption.setDescription("Hides annoatation labels outside images for annotation types which occur many times.");
        hideExcessiveOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                viewer.preferences.setHideCrowdedLabels(hideExcessiveOption.getValue());
                viewer.controls.annotationControls.refreshView();
            }


        });
        panel.addComponent(options.getPanel());

        return panel;
    }

    /**
     * Updates the controls from the current preferences.
     */
    public void updateFromSettings() {
        // Each control is synced only if createPanel has already built it.
        if (hideExcessiveOption != null) {
            hideExcessiveOption.setValue(viewer.preferences.getHideCrowdedLabels());
        }

        if (labelLocationCombo != null) {
            labelLocationCombo.setSelectedItem(viewer.preferences.getTextLocation());
        }
    }
}
