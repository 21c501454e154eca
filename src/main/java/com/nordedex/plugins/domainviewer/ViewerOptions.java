/*
 * Builds the viewer's option panel: a zoom control and two layout checkboxes whose states drive
 * the viewer and persist in user preferences. Zoom changes call zoomTo. Viewer resizes recompute
 * the allowed zoom range. The domain-wrap box is enabled only while sequence wrapping is on, and
 * its checked state turns slicing off.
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

class ViewerOptions {

    private final DomainSequenceViewer viewer;
    private final ExpandableOptions options;
    private final ZoomPanel zoomPanel;
    /**
     * One user preferences node per package, shared by every instance. It stores the "wrap" and
     * "doNotSlice" flags and is handed to the expandable options panel.
     */
    static final Preferences preferences = Preferences.userNodeForPackage(ViewerOptions.class);

    ViewerOptions(DomainSequenceViewer viewer) {
        this.viewer = viewer;
        options = new ExpandableOptions(preferences);
        zoomPanel = new ZoomPanel();
        options.addOption("zoom_level", "Zoom Level", zoomPanel, null, true);
        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ViewerOptions.this.viewer.zoomTo(zoomPanel.getZoomLevel());
            }
        });
        viewer.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                ViewerOptions.this.viewer.calculateMinimumAndMaximumZooms();
            }
            public void componentMoved(ComponentEvent e) {}
            public void componentShown(ComponentEvent e) {}
            public void componentHidden(ComponentEvent e) {}
        });
        viewer.setZoomPanel(zoomPanel);

        JPanel layoutOptions = new JPanel();
        layoutOptions.setLayout(new GridLayout(2,1));

        final JCheckBox wrapSequence = new GCheckBox("Wrap sequence");
        final JCheckBox wrapDomain = new GCheckBox("Wrap on complete domain");

        // setSelected runs before the listener is attached, so the stored state is pushed to the
        // viewer by the explicit calls after it.
        wrapSequence.setSelected(preferences.getBoolean("wrap", true));
        wrapSequence.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ViewerOptions.this.viewer.setWrap(wrapSequence.isSelected());
                wrapDomain.setEnabled(wrapSequence.isSelected());
                preferences.putBoolean("wrap", wrapSequence.isSelected());
            }
        });
        layoutOptions.add(wrapSequence);
        viewer.setWrap(wrapSequence.isSelected());
        wrapDomain.setEnabled(wrapSequence.isSelected());

        wrapDomain.setSelected(preferences.getBoolean("doNotSlice", false));
        wrapDomain.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Checked means domains are kept whole, so slicing is its inverse. For example,
                // checked sets setSlice(false) and stores doNotSlice = true.
                ViewerOptions.this.viewer.setSlice(!wrapDomain.isSelected() );
                preferences.putBoolean("doNotSlice", wrapDomain.isSelected());
            }
        });
        // Applies the stored value once, because the listener was attached after setSelected.
        viewer.setSlice(!wrapDomain.isSelected());
        layoutOptions.add(wrapDomain);

        options.addOption("Layout", "Layout", layoutOptions, null, true);
    }

    JPanel getOptionsPanel() {
        return options;
    }
}
