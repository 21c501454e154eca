/*
 * Keeps the graph's minimum and fit-to-screen zoom tied to the scroll pane's width whenever the
 * pane is resized.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.components.ZoomPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

class ZoomFitAdapter extends ComponentAdapter {
    final ZoomPanel zoomPanel;
    final JScrollPane scrollPane;
    final MicrosatGraphPanel lastPanel;

    ZoomFitAdapter(MicrosatGraphPanel lastPanel, ZoomPanel zoomPanel, JScrollPane scrollPane) {
        this.lastPanel = lastPanel;
        this.zoomPanel = zoomPanel;
        this.scrollPane = scrollPane;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Usable width is the pane width minus its left and right insets, clamped at 0, divided by
        // lastPanel.getLength(); for example, 820 - 10 - 10 = 800 over a length of 4000 gives 0.2.
        zoomPanel.setMinimumAndFitToScreenZoomLevel(
                (Math.max((double) scrollPane.getWidth() - scrollPane.getInsets().left - scrollPane.getInsets().right, 0.0)) / lastPanel.getLength()
        );
    }
}
