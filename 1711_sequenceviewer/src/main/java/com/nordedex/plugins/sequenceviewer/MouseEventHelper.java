package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationHandle;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Wraps a mouse event on the viewer so graph components get coordinates relative to their own
 * graph.
 */
public class MouseEventHelper {

    MouseEvent originalEvent;
    SequenceViewerContext viewer;
    SequenceViewerLocations.Location location;
    Point point;
    JComponent component;

    public MouseEventHelper(MouseEvent originalEvent, SequenceViewerContext viewer, Point point, JComponent component) {
        this.originalEvent = originalEvent;
        this.viewer = viewer;
        this.location = viewer.locations.locationAt(point, false, true);
        this.point = point;
        this.component = component;
    }

    /**
     * Returns the graph at this event's location.
     * @return the graph at this event's location.
     */
    public SequenceGraph getValue() {
        return viewer.graphs.getGraph(location.sequenceIndex, location.graphIndex);
    }

    /**
     * Returns the canvas event moved to the given point.
     * @param newPoint the new point to move this event to
     * @return the canvas event moved to the given point.
     */
    public MouseEvent withPoint(Point newPoint) {

        MouseEvent canvasEvent = toCanvasEvent();
        // Moves the event by newPoint's y-distance from the original point, and uses newPoint.x as
        // given.
        int y = canvasEvent.getY() + newPoint.y - point.y;
        return new MouseEvent(canvasEvent.getComponent(), canvasEvent.getID(), canvasEvent.getWhen(),
                              canvasEvent.getModifiers(), newPoint.x, y,
                              canvasEvent.getClickCount(), canvasEvent.isPopupTrigger(), canvasEvent.getButton());
    }

    /**
     * Converts the MouseEvent to one that will map to the canvas.
     * @return a MouseEvent that has been translated so it is located on the canvas.
     */
    public MouseEvent toCanvasEvent() {

        final MouseEvent event;
        int yOffset = computeYOffset(location, viewer);

        event = new MouseEvent(component, originalEvent.getID(), originalEvent.getWhen(),
                                              originalEvent.getModifiers(), point.x,
                                              point.y - yOffset, originalEvent.getClickCount(),
                                              originalEvent.isPopupTrigger(), originalEvent.getButton());
        return event;
    }

    static int computeYOffset(SequenceViewerLocations.Location location, SequenceViewerContext viewer) {
        SequenceGraph value = viewer.graphs.getGraph(location.sequenceIndex, location.graphIndex);

        // A negative sequence index means a graph not tied to one sequence; the count is used as
        // the index past all sequences.
        int sequenceIndex = location.sequenceIndex < 0 ? viewer.getSequenceCount() : location.sequenceIndex;
        final Point2D canvasLocation = viewer.locations.canvasPoint(sequenceIndex,
                location.residue,
                SequenceViewerLocations.CanvasPosition.GRAPH,
                new AnnotationHandle(sequenceIndex, -1, location.graphIndex),
                null);
        // Offset to the graph's top: canvas y of the graph centre minus half its height.
        return (int)canvasLocation.getY() - value.getHeight() / 2;
    }

    /**
     * Creates a MouseEvent that maps appropriately for the graph at the given x,y location inside the given
     * sequence viewer.
     */
    static MouseEvent createEvent(SequenceViewerContext viewer, java.awt.Point point,
                                                       SequenceViewerLocations.Location location) {
        int yOffset = computeYOffset(location, viewer);
        // A synthetic event with id 0, no modifiers and no clicks; only its position counts.
        return new MouseEvent(viewer.canvas, 0,
                System.currentTimeMillis(), 0,
                (int)(point.x),
                (int)(point.y - yOffset), 0, false);
    }

    /**
     * @return a copy of the underlying mouse event
     */
    public MouseEvent copy() {
        return new MouseEvent(component, originalEvent.getID(), originalEvent.getWhen(),
                                        originalEvent.getModifiers(), point.x, point.y,
                                        originalEvent.getClickCount(), originalEvent.isPopupTrigger(), originalEvent.getButton());
    }
}
