/*
 * Builds the viewer's options panel, with a zoom control and a Layout section holding two check
 * boxes, and wires each control to the DomainSequenceViewer. The check box states are kept in user
 * Preferences for this package and pushed into the viewer as soon as the panel is built, so the
 * viewer starts out in the saved layout. Resizing the viewer makes it recalculate its zoom limits.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.ZoomPanel;

import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DomainViewerOptions {

    private final DomainSequenceViewer viewer;
    private final ExpandableOptions options;
    private final ZoomPanel zoomPanel;

    /**
     * Both settings live in this node: "wrap" defaults to true and "doNotSlice" defaults to false.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(DomainViewerOptions.class);
    }

    DomainViewerOptions(DomainSequenceViewer viewer) {
        this.viewer = viewer;
        this.options = new ExpandableOptions(DomainViewerOptions.class);
        zoomPanel = new ZoomPanel();
        options.addOption("zoom_level", "Zoom Level", zoomPanel, null, true);
        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                DomainViewerOptions.this.viewer.zoomTo(zoomPanel.getZoomLevel());
            }
        });
        viewer.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                DomainViewerOptions.this.viewer.calculateMinimumAndMaximumZooms();
            }

            public void componentMoved(ComponentEvent e) {}

            public void componentShown(ComponentEvent e) {}

            public void componentHidden(ComponentEvent e) {}
        });
        viewer.setZoomPanel(zoomPanel);

        JPanel layoutPanel = new JPanel();
        layoutPanel.setLayout(new GridLayout(2, 1));
        final JCheckBox wrapCheckBox = new GCheckBox("Wrap sequence");
        final JCheckBox doNotSliceCheckBox = new GCheckBox("Wrap on complete domain");
        Preferences prefs = preferences();
        wrapCheckBox.setSelected(prefs.getBoolean("wrap", true));
        wrapCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                DomainViewerOptions.this.viewer.setWrap(wrapCheckBox.isSelected());
                // The second option applies only to wrapped layouts, so it is enabled only while
                // wrapping is on.
                doNotSliceCheckBox.setEnabled(wrapCheckBox.isSelected());
                preferences().putBoolean("wrap", wrapCheckBox.isSelected());
            }
        });
        layoutPanel.add(wrapCheckBox);
        // setSelected was called before the listener was added, so the stored value never reached
        // the viewer through it; this call applies it directly.
        viewer.setWrap(wrapCheckBox.isSelected());
        doNotSliceCheckBox.setEnabled(wrapCheckBox.isSelected());
        doNotSliceCheckBox.setSelected(prefs.getBoolean("doNotSlice", false));
        doNotSliceCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The check box state is inverted here: a ticked box calls setSlice(false).
                DomainViewerOptions.this.viewer.setSlice(!doNotSliceCheckBox.isSelected());
                preferences().putBoolean("doNotSlice", doNotSliceCheckBox.isSelected());
            }
        });
        // Applies the stored value directly, since the listener was added after setSelected.
        viewer.setSlice(!doNotSliceCheckBox.isSelected());
        layoutPanel.add(doNotSliceCheckBox);
        
        options.addOption("Layout", "Layout", layoutPanel, null, true);
    }

    JPanel getPanel() {
        return options;
    }
    
}
