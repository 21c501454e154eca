/*
 * Keeps the image point at the centre of the viewport fixed while the zoom changes. On each change
 * it converts the viewport centre into unzoomed image coordinates using the old zoomLevel. It then
 * takes the zoom panel's new level and scrolls so that the same point sits at the centre again.
 * The viewer also calls it with a null event, from the filter's worker thread, to refresh after
 * the image is replaced.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ZoomScrollListener implements ChangeListener {
    final JScrollPane pane;
    final ZoomPanel panel;
    final SingleImageViewer viewer;

    ZoomScrollListener(SingleImageViewer viewer, JScrollPane pane, ZoomPanel panel){
        this.viewer = viewer;
        this.pane = pane;
        this.panel = panel;
    }

    public void stateChanged(ChangeEvent event) {
        final Rectangle viewRect = pane.getViewport().getViewRect();
        // This must be worked out before zoomLevel is overwritten below, because it divides by the
        // old zoom. For example, view x 100 and width 200 at zoom 1 give centre x 200.
        final Point2D.Double d = new Point2D.Double(
                (viewRect.x + (viewRect.width / 2)) / viewer.zoomLevel,
                (viewRect.y + (viewRect.height / 2)) / viewer.zoomLevel);

        viewer.zoomLevel = panel.getZoomLevel();

        // The revalidate lets the scroll pane pick up the panel's new preferred size before the
        // view moves. In the example, at zoom 2 the view x becomes 200*2 - 100 = 300.
        ThreadUtilities.invokeNowOrWait(new Runnable(){
            public void run() {
                viewer.imagePanel.revalidate();
                pane.getViewport().setViewPosition(new Point((int)((d.getX() * viewer.zoomLevel)-(viewRect.width/2)),
                        (int)((d.getY() * viewer.zoomLevel)-(viewRect.getHeight()/2))));
            }
        });

        viewer.imagePanel.repaint();
    }
}
