/*
 * Rewrites a viewer mouse event into coordinates local to the annotation graph row under the press
 * point. The constructor resolves that location once. toEvent and translateTo subtract the row's
 * vertical offset, while getEventAtOrigin copies the event without moving it.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class MouseEventTranslator
{
    MouseEvent originalEvent;
    SequenceViewerManager viewer;
    SequenceViewerLocations.Location location;
    Point originPoint;
    JComponent source;

    /**
     * The location is looked up from p here, so later calls keep using this row even if the
     * pointer has since moved.
     */
    public MouseEventTranslator(MouseEvent event, SequenceViewerManager viewer, Point p, JComponent source)
    {
        originalEvent = event;
        this.viewer = viewer;
        location = viewer.locations.getLocation(p, false, true);
        this.originPoint = p;
        this.source = source;
    }

    public AnnotationGraph getRow()
    {
        return viewer.graphs.getGraph(location.graphSequenceNumber, location.graphNumber);
    }

    /**
     * Uses pt.x directly and keeps the row-relative y from toEvent, moved by the distance from
     * origin to pt. With origin y 120 and offset 100 the base is 20, so pt.y 130 gives 30.
     */
    public MouseEvent translateTo(Point pt)
    {
        MouseEvent event = toEvent();
        int top = event.getY();
        int correction = (pt.y-originPoint.y);
        top += correction;
        return new MouseEvent(
                event.getComponent(), event.getID(), event.getWhen(), event.getModifiers(),
                pt.x, top, event.getClickCount(), event.isPopupTrigger(), event.getButton());
    }

    public MouseEvent toEvent()
    {
        int yOffset = computeYOffset(location, viewer);
        return new MouseEvent(source, originalEvent.getID(), originalEvent.getWhen(), originalEvent.getModifiers(),
                originPoint.x, originPoint.y - yOffset, originalEvent.getClickCount(), originalEvent.isPopupTrigger(), originalEvent.getButton());
    }

    /**
     * The offset is the graph's y position minus half the row height; a negative
     * graphSequenceNumber is replaced by the sequence count.
     */
    static int computeYOffset(SequenceViewerLocations.Location l, SequenceViewerManager viewer)
    {
        AnnotationGraph row = viewer.graphs.getGraph(l.graphSequenceNumber, l.graphNumber);
        int sequence = l.graphSequenceNumber < 0 ? viewer.getSequenceCount() : l.graphSequenceNumber;
        Point2D p = viewer.locations.getPositionForAnnotation(sequence, l.residueNumber, SequenceViewerLocations.CanvasPosition.GRAPH, new AnnotationPosition(sequence, -1, l.graphNumber), null);
        int yOffset = (int)p.getY() - row.getHeight()/2;
        return yOffset;
    }

    static MouseEvent createEvent(SequenceViewerManager viewer, Point pt, SequenceViewerLocations.Location location) {
        int yOffset = computeYOffset(location, viewer);
        // Synthetic event with id 0, no modifiers and click count 0, stamped with the current
        // time.
        MouseEvent event = new MouseEvent(viewer.canvas, 0, System.currentTimeMillis(), 0, pt.x, pt.y-yOffset, 0, false);
        return event;
    }

    public MouseEvent getEventAtOrigin()
    {
        MouseEvent event = new MouseEvent(source, originalEvent.getID(), originalEvent.getWhen(), originalEvent.getModifiers(),
                originPoint.x, originPoint.y, originalEvent.getClickCount(), originalEvent.isPopupTrigger(), originalEvent.getButton());
        return event;
    }
}
