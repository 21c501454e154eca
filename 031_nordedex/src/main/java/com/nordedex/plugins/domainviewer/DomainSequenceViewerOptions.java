/*
 * Builds the side panel for the viewer: an expandable zoom section and a layout section with wrap
 * and wrap-on-complete-domain check boxes. Both check box settings are stored in user preferences.
 * Changes to the zoom panel go to setZoomLevel, and viewer resizes call updateZoomPanel. The
 * viewer is given the zoom panel before any wrap or slice call, because those calls build the
 * positioner and read the zoom panel.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.ZoomPanel;

import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DomainSequenceViewerOptions {

    private final DomainSequenceViewer viewer;
    private final ExpandableOptions expandableOptions;
    private final ZoomPanel zoomPanel;

    /**
     * Holds the "wrap" and "doNotSlice" keys, and is also passed to ExpandableOptions.
     */
    public static final Preferences PREFERENCES = Preferences.userNodeForPackage(DomainSequenceViewerOptions.class);

    public DomainSequenceViewerOptions(final DomainSequenceViewer viewer) {
        this.viewer = viewer;
        expandableOptions = new ExpandableOptions(false, PREFERENCES);
        zoomPanel = new ZoomPanel();
        expandableOptions.a("zoom_level", "Zoom Level", zoomPanel, null, true);
        zoomPanel.a(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                viewer.setZoomLevel(zoomPanel.a());
            }
        });
        viewer.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent event) {
                // Refits the zoom panel on every resize, since the fitted zoom depends on the
                // available width.
                viewer.updateZoomPanel();
            }

            public void componentMoved(ComponentEvent event) {
                // ignored
            }

            public void componentShown(ComponentEvent event) {
                // ignored
            }

            public void componentHidden(ComponentEvent event) {
                // ignored
            }
        });
        // Must come before the setWrap and setSlice calls below, because updatePositioner reads
        // the zoom panel.
        viewer.setZoomPanel(zoomPanel);

        final JPanel layoutPanel = new JPanel();
        layoutPanel.setLayout(new GridLayout(2,1));

        final JCheckBox wrapCheckBox = new GCheckBox("Wrap sequence");
        final JCheckBox doNotSliceCheckBox = new GCheckBox("Wrap on complete domain");

        // The stored value is applied before the listener is added, so no change event fires. That
        // is why setWrap is called explicitly further down.
        wrapCheckBox.setSelected(PREFERENCES.getBoolean("wrap", true));
        wrapCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                viewer.setWrap(wrapCheckBox.isSelected());
                // The slice box is enabled only while wrapping is on.
                doNotSliceCheckBox.setEnabled(wrapCheckBox.isSelected());
                PREFERENCES.putBoolean("wrap", wrapCheckBox.isSelected());
            }
        });
        layoutPanel.add(wrapCheckBox);
        viewer.setWrap(wrapCheckBox.isSelected());

        doNotSliceCheckBox.setEnabled(wrapCheckBox.isSelected());
        // The box means do not slice, so slicing is its inverse. The default of false therefore
        // leaves slicing on.
        doNotSliceCheckBox.setSelected(PREFERENCES.getBoolean("doNotSlice", false));
        doNotSliceCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                viewer.setSlice(!doNotSliceCheckBox.isSelected());
                PREFERENCES.putBoolean("doNotSlice", doNotSliceCheckBox.isSelected());
            }
        });
        viewer.setSlice(!doNotSliceCheckBox.isSelected());
        layoutPanel.add(doNotSliceCheckBox);

        expandableOptions.a("Layout", "Layout", layoutPanel, null, true);
    }


    /**
     * ExpandableOptions is returned as a JPanel, holding both the zoom and layout sections.
     */
    public JPanel getPanel() {
        return expandableOptions;
    }
}
