/*
 * Draws expression data as a scatterplot whose points react to hovering and, once
 * addMouseClickListener has been called, to clicks that toggle selection. Both mouse handlers
 * shift the event position by the chart's edge insets and then use the same nearest-hit search to
 * find the point under the cursor. A click flips the point's selected flag, shows its label and
 * reports annotation points to the registered PointChangeListener. Selection can be read or set as
 * SequenceSelection.SelectedAnnotation values, and both directions cast every plotted point to
 * AnnotationPoint, so the panel must hold only those when these methods are used.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.components.ScatterplotPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpressionPlotPanel extends ScatterplotPanel {
    /**
     * Callback for a clicked point, called after its selection has been toggled; only
     * AnnotationPoint instances are reported.
     */
    interface PointChangeListener {
        void pointChanged(AnnotationPoint point);
    }

    /**
     * The single optional receiver of click notifications; when null, clicks still toggle
     * selection but notify nobody.
     */
    private PointChangeListener listener = null;

    public ExpressionPlotPanel(List<PlotPoint> points, String plotTitle, String xAxisLabel, String yAxisLabel, boolean showAllLabels) {
        super(points, plotTitle, xAxisLabel, yAxisLabel, showAllLabels);
        // Hover tracking is always registered, while click handling is added only by
        // addMouseClickListener.
        addMouseMotionListener(createMouseMotionListener());
    }

    public void setPlotChangeListener(PointChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Call this once: each call adds another handler, and every handler toggles the clicked point,
     * so two handlers would leave a clicked point unchanged.
     */
    public void addMouseClickListener() {
        addMouseListener(createMouseClickListener());
    }

    /**
     * Of the points whose hit area contains the position, returns the one with the smallest
     * distanceTo. On a tie the earlier point in the list is kept, and the result is null when no
     * hit area contains the position.
     */
    private PlotPoint getScatterplotPointForMousePosition(Point mousePosition) {
        PlotPoint bestMatch = null;
        for (PlotPoint p : points) {
            if (p.getHitArea(true).contains(mousePosition)) {
                if (bestMatch == null || p.distanceTo(mousePosition) < bestMatch.distanceTo(mousePosition)) {
                    bestMatch = p;
                }
            }
        }
        return bestMatch;
    }

    private MouseAdapter createMouseMotionListener() {
        return new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // When all labels are already shown, hovering does nothing.
                if (!isShowAllLabels()) {
                    Insets insets = getSpaceRequiredOnEdgesOfChart();
                    // Subtracting the insets moves the event position into the same frame as the
                    // points' hit areas.
                    e.translatePoint(-insets.left, -insets.top);

                    // mouseOverPoint is inherited shared state. Only the previous point's label is
                    // hidden here, and the panel repaints only when the hovered point changes, not
                    // on every move within one point.
                    PlotPoint hoverOverBefore = mouseOverPoint;
                    mouseOverPoint = getScatterplotPointForMousePosition(e.getPoint());
                    if (mouseOverPoint != hoverOverBefore) {
                        if (hoverOverBefore != null) {
                            hoverOverBefore.setLabelVisible(false);
                        }
                        repaint();
                    }
                }
            }
        };
    }


    private MouseAdapter createMouseClickListener() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!isShowAllLabels()) {
                    Insets insets = getSpaceRequiredOnEdgesOfChart();
                    e.translatePoint(-insets.left, -insets.top);

                    PlotPoint clickedPoint = getScatterplotPointForMousePosition(e.getPoint());
                    if (clickedPoint != null) {
                        // A second click on the same point deselects it, but its label stays
                        // visible.
                        clickedPoint.setSelected(!clickedPoint.isSelected());
                        clickedPoint.setLabelVisible(true);
                        if (listener != null && clickedPoint instanceof AnnotationPoint) {
                            listener.pointChanged((AnnotationPoint) clickedPoint);
                        }
                        repaint();
                    }
                }
            }
        };
    }

    public List<SequenceSelection.SelectedAnnotation> getSelectedAnnotations() {
        List<SequenceSelection.SelectedAnnotation> selectedAnnotations = new ArrayList<SequenceSelection.SelectedAnnotation>();
        for (PlotPoint point : points) {
            if (point.isSelected()) {
                // Every selected point is expected to be an AnnotationPoint; any other type would
                // throw a ClassCastException here.
                AnnotationPoint annotationPoint = (AnnotationPoint) point;
                selectedAnnotations.add(annotationPoint.getSelectedAnnotation());
            }
        }
        return selectedAnnotations;
    }

    /**
     * Sets the selection states of the annotations in the plot to match the supplied annotations.  Does nothing if
     * the list contains more than 100 annotations.
     *
     * @param annotations The annotations to select
     */
    public void setSelectedAnnotations(List<SequenceSelection.SelectedAnnotation> annotations) {
        if (annotations.size() > 100) {
            return;
        }
        // getSelectedAnnotation builds a new object on each call, so a match depends on
        // SelectedAnnotation's equals and hashCode. Every point whose annotation is not in the set
        // is deselected.
        Set<SequenceSelection.SelectedAnnotation> toSelect = new HashSet<SequenceSelection.SelectedAnnotation>(annotations);
        for (PlotPoint point : points) {
            AnnotationPoint annotationPoint = (AnnotationPoint) point;
            point.setSelected(toSelect.contains(annotationPoint.getSelectedAnnotation()));
        }
    }

    /**
     * Holds an annotation together with the index of its sequence and its start and end.
     */
    static class AnnotationInfo {
        private final SequenceAnnotation annotation;
        private final SequenceSelection.SequenceIndex sequenceIndex;
        private final int start;
        private final int end;

        public AnnotationInfo(SequenceAnnotation annotation, SequenceSelection.SequenceIndex sequenceIndex, int start, int end) {
            this.annotation = annotation;
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.end = end;
        }

        public String getQualifierValue(String qualifierName) {
            return getAnnotation().getQualifierValue(qualifierName);
        }

        public SequenceAnnotation getAnnotation() {
            return annotation;
        }

        public SequenceSelection.SequenceIndex getSequenceIndex() {
            return sequenceIndex;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * A plot point tied to one annotation and labelled with that annotation's name.
     */
    static class AnnotationPoint extends PlotPoint {
        private final AnnotationInfo info;

        public AnnotationPoint(double x, double y, Color color, AnnotationInfo info, double size) {
            super(x, y, color, info.getAnnotation().getName(), size);
            this.info = info;
        }

        public SequenceAnnotation getAnnotation() {
            return info.getAnnotation();
        }

        public SequenceSelection.SequenceIndex getSequenceIndex() {
            return info.getSequenceIndex();
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
        }

        public SequenceSelection.SelectedAnnotation getSelectedAnnotation() {
            // Builds a fresh SelectedAnnotation on each call from the stored sequence index, start
            // and end.
            return new SequenceSelection.SelectedAnnotation(getSequenceIndex(), info.getStart(), info.getEnd(), getAnnotation());
        }

        @Override
        public Shape getShape(double outerDiameter) {
            // A highlighted point is drawn as a star instead of the default marker shape.
            if (isHighlighted()) {
                return MarkerShapes.createStar(center, outerDiameter / 2, 1.5 * outerDiameter, 6);
            } else {
                return super.getShape(outerDiameter);
            }
        }
    }
}
