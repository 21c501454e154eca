/*
 * Builds the options panel for a DomainSequenceViewer, with a zoom control and two layout check
 * boxes, and keeps the viewer in step with them. The zoom panel is handed to the viewer, and each
 * zoom change calls zoomTo. Each resize of the viewer recalculates its zoom limits. The wrap and
 * do-not-slice choices are read from and written to user preferences, and their starting values
 * are pushed to the viewer before the panel is shown.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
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
     * The constructor and both check box listeners use this same per-package node, so a saved
     * choice is restored the next time the panel is built.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DomainViewerOptions.class);
    }

    DomainViewerOptions(final DomainSequenceViewer viewer) {
        this.viewer = viewer;
        options = new ExpandableOptions(DomainViewerOptions.class);
        zoomPanel = new ZoomPanel();

        options.addOption("zoom_level", "Zoom Level", zoomPanel, null, true);
        zoomPanel.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                viewer.zoomTo(zoomPanel.getZoomLevel());
            }
        });

        // Only resizing matters: each time the viewer's size changes, its minimum and maximum
        // zooms are recalculated, and the other events are ignored.
        viewer.addComponentListener(new ComponentListener() {

            public void componentResized(ComponentEvent e) {
                viewer.calculateMinimumAndMaximumZooms();
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });
        viewer.setZoomPanel(zoomPanel);
        JPanel layoutPanel = new JPanel();
        layoutPanel.setLayout(new GridLayout(2, 1));

        final JCheckBox wrapCheck = new GCheckBox("Wrap sequence");
        final JCheckBox doNotSliceCheck = new GCheckBox("Wrap on complete domain");

        Preferences preferences = getPreferences();
        // Each saved value is applied before its listener is added, so restoring it does not write
        // it back. The defaults are wrap on and do-not-slice off.
        wrapCheck.setSelected(preferences.getBoolean("wrap", true));
        wrapCheck.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                viewer.setWrap(wrapCheck.isSelected());
                doNotSliceCheck.setEnabled(wrapCheck.isSelected());
                getPreferences().putBoolean("wrap", wrapCheck.isSelected());
            }
        });

        layoutPanel.add(wrapCheck);
        // Pushes the restored wrap state to the viewer directly, because no listener fired while
        // it was being restored.
        viewer.setWrap(wrapCheck.isSelected());

        // The second box can only be changed while wrapping is on, which matches the toggling done
        // in the wrap listener.
        doNotSliceCheck.setEnabled(wrapCheck.isSelected());
        doNotSliceCheck.setSelected(preferences.getBoolean("doNotSlice", false));
        doNotSliceCheck.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                viewer.setSlice(!doNotSliceCheck.isSelected());
                getPreferences().putBoolean("doNotSlice", doNotSliceCheck.isSelected());
            }
        });
        // The viewer takes the inverse: a ticked box turns slicing off.
        viewer.setSlice(!doNotSliceCheck.isSelected());
        layoutPanel.add(doNotSliceCheck);

        options.addOption("Layout", "Layout", layoutPanel, null, true);
    }

    JPanel getPanel() {
        return options;
    }
}
