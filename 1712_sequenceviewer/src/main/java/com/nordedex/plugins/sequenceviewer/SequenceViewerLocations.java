/*
 * Converts between pixel points on the sequence canvas and logical positions (sequence row,
 * residue column, annotation, graph, offset), in both directions. computePosition builds a y value
 * by stacking the heights of rulers, site numbers, consensus graphs, sequence headers, annotation
 * rows and residue rows, and an x value from the display column, line wrapping and group spacers.
 * findLocation runs the same layout in reverse: it subtracts those heights, searches for the
 * sequence row, estimates and refines the column, then hit-tests graphs and annotation layouters.
 * Shared state is the per-row y caches (used only in compact reference mode, reset by clearCaches)
 * and a caller-supplied list of hit rectangles. Location is the mutable result value with XML
 * persistence, and LocatedRectangle pairs a screen rectangle with one.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * Holds the annotation stacks, the viewer manager and the layout settings that both the position
 * and the hit-test methods read, so a layout change must be visible through all three before
 * positions are asked for.
 */
public final class SequenceViewerLocations {

    /**
     * Source of the above-residue and below-residue annotation renderables of each sequence; both
     * computePosition and findLocation walk these lists in the same order, which keeps the two
     * directions consistent.
     */
    private SequenceViewerAnnotations annotationLayers;
    private SequenceViewerManager viewerContext;
    /**
     * Rectangles registered by callers; findHitRegionLocation scans them in insertion order and
     * the first one containing a point wins.
     */
    private List<LocatedRectangle> hitRegions = new ArrayList<LocatedRectangle>();
    private CanvasLayout layoutSettings;
    /**
     * When true, computePosition hands the whole job to the graphics object's simple position and
     * skips every other step.
     */
    private boolean simpleMode;
    /**
     * Incremented each time computePosition must allocate a point because the caller passed no
     * point to fill.
     */
    private long newPointCount = 0;

    /**
     * No caches are created here; residueCache and topCache stay null, so caching stays off until
     * clearCaches runs in reference mode.
     */
    public SequenceViewerLocations(SequenceViewerManager contextProxy, SequenceViewerAnnotations newAnnotationLayers, CanvasLayout newLayoutSettings) {
        this.annotationLayers = newAnnotationLayers;
        this.viewerContext = contextProxy;
        this.layoutSettings = newLayoutSettings;
    }

    /**
     * gets the position of a single residue
     *
     * @param sequenceNumber the sequence number
     * @param residueNumber  the residue number
     * @return the position of the given residue
     */
    public Point2D getPosition(final int sequenceNumber, final int residueNumber) {
        // Passes no reusable point, so every call allocates a new Point2D and raises
        // newPointCount.
        return getPositionAt(sequenceNumber, residueNumber, CanvasPosition.RESIDUES, null);
    }

    /**
     * gets the position of a single residue
     *
     * @param sequenceNumber the sequence number
     * @param residueNumber  the residue number
     * @param reuse          the point which is going to be filled (recycled to produce less garbage)
     * @return the position of the given residue, same as reuse
     */
    public Point2D getPositionInto(final int sequenceNumber, final int residueNumber, Point2D.Double reuse) {
        // The given point is overwritten and returned, so a caller holding it must not expect its
        // old value afterwards.
        return getPositionAt(sequenceNumber, residueNumber, CanvasPosition.RESIDUES, reuse);
    }

    /**
     * gets the position of a single residue
     *
     * @param sequenceNumber    the sequence number
     * @param residueNumber     the residue number
     * @param canvasPosition    the position on the canvas where the residue should be located
     * @param useThisPointField the point which is going to be filled (recycled to produce less garbage)
     * @return the position of the given residue, same as useThisPointField
     */
    public Point2D getPositionAt(final int sequenceNumber, final int residueNumber, CanvasPosition canvasPosition, Point2D.Double useThisPointField) {
        // Delegates with no annotation, so only the non-annotation anchors give meaningful results
        // here.
        return getPositionForAnnotation(sequenceNumber, residueNumber, canvasPosition, (AnnotationPosition) null, useThisPointField);
    }

    /**
     * @return the number of Point2D objects created. Useful for detecting inefficient recycling.
     */
    public long getNewPointCount() {
        // A value that keeps climbing during painting shows that callers are passing null instead
        // of a point to fill.
        return newPointCount;
    }

    /**
     * When set, positions are delegated to the simple layout.
     */
    public void setSimpleMode(boolean isSimpleMode) {
        // In simple mode the reuse point, frame and sequence number play no part in the result.
        this.simpleMode = isSimpleMode;
    }

    /**
     * gets the position of a single residue
     *
     * @param sequenceNumber    the sequence number
     * @param residueNumber     the residue number
     * @param canvasPosition    the position on the canvas where the residue should be located
     * @param annotationPosition if this is not null, then the y position of this annotation is used.
     *                           This parameter is only used if canvasPosition was
     *                           CanvasPosition.ANNOTATION or CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES,
     *                           CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES
     * @param useThisPointField the point which is going to be filled (recycled to produce less garbage)
     * @return the position of the given residue, same as useThisPointField
     */
    public Point2D getPositionForAnnotation(final int sequenceNumber, final int residueNumber, CanvasPosition canvasPosition, AnnotationPosition annotationPosition, Point2D.Double useThisPointField) {
        // Passes a null frame, so TRANSLATION_RESIDUES must not be requested through this method.
        return getPositionForAnnotationInFrame(sequenceNumber, residueNumber, canvasPosition, annotationPosition, null, useThisPointField);
    }

    /**
     * Counterpart for translation rows: the frame decides how many ruler heights are stacked above
     * the row, and no annotation is passed.
     */
    public Point2D getPositionForFrame(final int sequenceNumber, final int residueNumber, CanvasPosition canvasPosition, SequenceViewerTranslationFrame frame, Point2D.Double useThisPointField) {
        return getPositionForAnnotationInFrame(sequenceNumber, residueNumber, canvasPosition, null, frame, useThisPointField);
    }

    /**
     * Must run after any change that moves rows, because cached y values are written by
     * computePosition and only reset here. Entries are filled with -1, which computePosition reads
     * as empty since it only trusts values of zero or more.
     */
    public void clearCaches() {
        if (viewerContext.layout.isReferenceMode()) {
            // The array is reallocated only when the contig row count changed; otherwise the
            // existing array is reused and just refilled.
            if (residueCache == null || residueCache.length != viewerContext.contigOrdering.getRowCount()) {
                residueCache = new double[viewerContext.contigOrdering.getRowCount()];
            }
            Arrays.fill(residueCache, -1);
            if (topCache == null || topCache.length != viewerContext.contigOrdering.getRowCount()) {
                topCache = new double[viewerContext.contigOrdering.getRowCount()];
            }
            Arrays.fill(topCache, -1);
        } else {
            // Outside reference mode both caches are dropped, and computePosition then never reads
            // or writes them.
            residueCache = null;
            topCache = null;
        }

    }

    /**
     * gets the position of a single residue
     *
     * @param sequenceNumber    the sequence number
     * @param residueNumber     the residue number
     * @param canvasPosition    the position on the canvas where the residue should be located
     * @param src               if this is not null, then the y position of this annotation is used.
     *                          This parameter is only used if canvasPosition was
     *                          CanvasPosition.ANNOTATION or CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES,
     *                          CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES
     * @param frame             May only be null if canvasPosition is not CanvasPosition.TRANSLATION_RESIDUES
     * @param useThisPointField the point which is going to be filled (recycled to produce less garbage)
     * @return the position of the given residue, same as useThisPointField
     */
    public Point2D getPositionForAnnotationInFrame(final int sequenceNumber, final int residueNumber, CanvasPosition canvasPosition, AnnotationPosition src, SequenceViewerTranslationFrame frame, Point2D.Double useThisPointField) {
        return computePosition(sequenceNumber, residueNumber, canvasPosition, src, frame, false, useThisPointField);
    }

    /**
     * Cached y of the residue row and of the row top, indexed by contig row rather than by
     * sequence, so sequences mapped to the same row index share one entry.
     */
    private double[] residueCache = null;
    private double[] topCache = null;

    /**
     * Vertical anchor within the layout. During computePosition the reverse-complement,
     * translation, above-residue and below-residue anchors are rewritten to RESIDUES after their
     * own offset is added, so they inherit the residue row's placement.
     */
    public enum CanvasPosition {
        TOP_OF_ALL_SEQUENCES,    //top of top box
        BOTTOM_OF_ALL_SEQUENCES,
        TOP_OF_THIS_SEQUENCE,
        BOTTOM_OF_THIS_SEQUENCE,   //top of bottom box
        SITE_NUMBERS,
        UNDER_SITE_NUMBERS,
        PER_SEQUENCE_SITE_NUMBERS,
        UNDER_PER_SEQUENCE_SITE_NUMBERS,
        RESIDUES,
        REVERSE_COMPLEMENT_RESIDUES,
        TRANSLATION_RESIDUES,
        NAMES,
        ABOVE_RESIDUES,
        BELOW_RESIDUES,
        ANNOTATION,
        ANNOTATION_LAYOUTER_ABOVE_RESIDUES,//top of annotation layouter
        ANNOTATION_LAYOUTER_BELOW_RESIDUES, //bottom of annotation layouter
        GRAPH,
        TREE,
        HORIZONTAL_RESIZE
    }

    /**
     * Returns the canvas point of a residue at the given anchor: y comes from the cache or from
     * summing the heights of every band above the anchor, and x from the display column, wrap row
     * and group spacers. forCursor only changes where a position exactly at the end of the
     * sequence lands when lines are wrapped.
     */
    public Point2D computePosition(final int sequenceNumber, final int residueNumber, CanvasPosition canvasPosition, AnnotationPosition annotation, SequenceViewerTranslationFrame frame, boolean forCursor, Point2D.Double useThisPointField) {
        // The simple layout's point is returned as is; useThisPointField is neither filled nor
        // counted.
        if (simpleMode) {
            return viewerContext.graphics.getSimplePosition(residueNumber, canvasPosition, annotation);
        }
        // Only non-reference rows in compact reference mode take part in caching; the reference
        // row and rows with negative numbers are always computed afresh.
        boolean inReferenceMode = viewerContext.layout.isReferenceMode() &&
                sequenceNumber >= 0 &&
                !viewerContext.referenceSequence.isReference(sequenceNumber) && viewerContext.layout.isCompactReferenceMode(); //is this row different from the reference sequence?
        // Each cache index is -1 unless the anchor matches that cache's anchor and the row
        // qualifies, so other anchors never touch the caches.
        int cacheIndex = canvasPosition == CanvasPosition.RESIDUES && inReferenceMode ? viewerContext.contigOrdering.getRowIndex(sequenceNumber) : -1;
        int topCacheIndex = canvasPosition == CanvasPosition.TOP_OF_THIS_SEQUENCE && inReferenceMode ? viewerContext.contigOrdering.getRowIndex(sequenceNumber) : -1;

        double y;
        // A cache hit skips the whole vertical computation; the cached y excludes the wrap row,
        // which is added per residue further down, so one value serves every residue of the row.
        if (cacheIndex >= 0 && residueCache != null && residueCache[cacheIndex] >= 0) {
            y = residueCache[cacheIndex];
        } else if (topCacheIndex >= 0 && topCache != null && topCache[topCacheIndex] >= 0) {
            y = topCache[topCacheIndex];
        } else {
            //find position
            if (sequenceNumber < -1) {
                throw new IllegalArgumentException("sequencenumber should not be =" + sequenceNumber);
            }
            // The annotation argument only matters for these anchors; for GRAPH its annotation
            // index is read as the graph number.
            assert annotation == null || CanvasPosition.ANNOTATION == canvasPosition ||
                    CanvasPosition.GRAPH == canvasPosition ||
                    CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES == canvasPosition || CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES == canvasPosition;
            int annotationNumber = -1;
            int graphNumber = -1;
            // ANNOTATION and GRAPH both dereference the annotation, so calling them with null
            // fails here.
            if (canvasPosition == CanvasPosition.ANNOTATION) {
                annotationNumber = annotation.getAnnotationIndex();
                assert annotationNumber >= 0;
            }
            if (canvasPosition == CanvasPosition.GRAPH) {
                graphNumber = annotation.getAnnotationIndex();
                assert graphNumber >= 0;
            }
            if (canvasPosition == CanvasPosition.TRANSLATION_RESIDUES) {
                assert frame != null;
            } else {
                assert frame == null;
            }
            // graphOffset collects every height above the anchor relative to the row; top margin
            // and sequence top are added only at the end.
            double graphOffset = 0;
            int residueHeight = layoutSettings.getResidueHeight(sequenceNumber);
            int totalRulerHeight = layoutSettings.getTotalRulerHeight();
            int residueHeightPlusSpacing = residueHeight + layoutSettings.getResidueSpacing(sequenceNumber);
            // With the ruler hidden the residue step loses one ruler height; reverse-complement
            // and translation rows also start one ruler height lower because their branches below
            // always add one. Example with a 12 pixel ruler: reverse complement gets -12 here and
            // +12 below, netting 0 before any frame rows.
            if (!viewerContext.controls.rulerOptions.isShowRuler()) {
                residueHeightPlusSpacing -= totalRulerHeight;
                if (canvasPosition == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES || canvasPosition == CanvasPosition.TRANSLATION_RESIDUES) {
                    //subtract again since we'll be later adding a whole ruler height we don't want
                    graphOffset -= totalRulerHeight;
                }
            }

            // In columns mode real sequences have no vertical residue step, so below-residue
            // anchors and below layouters get no residue height added.
            if (sequenceNumber >= 0 && viewerContext.layout.isColumnsMode()) {
                residueHeightPlusSpacing = 0;
            }

            // The four whole-canvas anchors skip everything tied to a single row: sequence top,
            // header, pinned top row and consensus graph block.
            boolean accountForRows = canvasPosition != CanvasPosition.TOP_OF_ALL_SEQUENCES && canvasPosition != CanvasPosition.SITE_NUMBERS &&
                                            canvasPosition != CanvasPosition.UNDER_SITE_NUMBERS && canvasPosition != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES;

            // The reverse-complement row sits one ruler height below the forward residues, plus
            // one more for each visible frame with rendering position 2 or less when the row has
            // reverse translations. Example: three such frames visible and a 12 pixel ruler give
            // 12 + 36 = 48.
            if (canvasPosition == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES) {
                graphOffset += totalRulerHeight;
                if (viewerContext.layout.hasReverseTranslations(sequenceNumber)) {
                    for (SequenceViewerTranslationFrame currentFrame : SequenceViewerTranslationFrame.values()) {
                        if (currentFrame.getRenderingPosition() <= 2 && layoutSettings.isFrameVisible(currentFrame)) {
                            graphOffset += totalRulerHeight;
                        }
                    }
                }
                // Rewritten to RESIDUES so the centering step below also centres this row.
                canvasPosition = CanvasPosition.RESIDUES;
            }
            // A translation row adds one ruler for the reverse-complement row, one more for the
            // translation ruler when the frame's rendering position is 3 or more, and one per
            // visible frame ordered before it. Example: position 4, translation ruler visible,
            // four earlier visible frames, 12 pixel ruler: 12 + 12 + 48 = 72.
            if (canvasPosition == CanvasPosition.TRANSLATION_RESIDUES) {
                graphOffset += totalRulerHeight;  //for REVERSE_COMPLEMENT_ruler

                if (frame.getRenderingPosition() >= 3 && layoutSettings.isTranslationRulerVisible()) {
                    graphOffset += totalRulerHeight;  //for TRANSLATION_ruler
                }

                for (SequenceViewerTranslationFrame currentFrame : SequenceViewerTranslationFrame.values()) {
                    if (layoutSettings.isFrameVisible(currentFrame) && currentFrame.getRenderingPosition() < frame.getRenderingPosition()) {
                        graphOffset += totalRulerHeight;
                    }
                }
                canvasPosition = CanvasPosition.RESIDUES;
            }
            // ABOVE_RESIDUES becomes RESIDUES in this branch, so it skips the centering in the
            // later branch and lands on the top edge of the residue row.
            if (canvasPosition == CanvasPosition.ABOVE_RESIDUES) {
                canvasPosition = CanvasPosition.RESIDUES;
            } else if (canvasPosition == CanvasPosition.BELOW_RESIDUES) {
                graphOffset += residueHeightPlusSpacing;
                canvasPosition = CanvasPosition.RESIDUES;
            } else if (canvasPosition == CanvasPosition.RESIDUES || canvasPosition == CanvasPosition.TREE || canvasPosition == CanvasPosition.NAMES) {
                // Integer halving, so a 15 pixel residue row puts the centre 7 pixels down.
                int centerResidues = residueHeight / 2;
                graphOffset += centerResidues;

                //fixup for rounding problems related to names highlighting
                if (canvasPosition == CanvasPosition.NAMES && viewerContext.names.isHighlighting() && viewerContext.names.getTextHeight() % 2 == 0) {
                    graphOffset += 1;
                }
            }
            // Row top spacing applies to every anchor except the whole-canvas, row-edge and
            // site-number anchors.
            if (canvasPosition != CanvasPosition.TOP_OF_ALL_SEQUENCES && canvasPosition != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES &&
                    canvasPosition != CanvasPosition.TOP_OF_THIS_SEQUENCE && canvasPosition != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE &&
                    canvasPosition != CanvasPosition.SITE_NUMBERS && canvasPosition != CanvasPosition.UNDER_SITE_NUMBERS) {
                graphOffset += viewerContext.layout.getRowTopSpacing(sequenceNumber);
            }

            // if include Residues, do annotation rows and gap
            if (canvasPosition == CanvasPosition.RESIDUES || canvasPosition == CanvasPosition.ABOVE_RESIDUES || canvasPosition == CanvasPosition.BELOW_RESIDUES || canvasPosition == CanvasPosition.TREE || canvasPosition == CanvasPosition.NAMES) {
                graphOffset += AnnotationRenderable.getTotalHeight(annotationLayers.getRows(sequenceNumber));
            }

            // Row bottom is the row top plus the full row height.
            if (CanvasPosition.BOTTOM_OF_THIS_SEQUENCE == canvasPosition) {
                graphOffset += viewerContext.layout.getRowHeight(sequenceNumber);
            }

            // Canvas bottom is the full layout height; together with the skipped per-row terms
            // this ignores the sequence number.
            if (CanvasPosition.BOTTOM_OF_ALL_SEQUENCES == canvasPosition) {
                graphOffset += viewerContext.layout.getTotalHeight();
            }


            //graphs directly above residues, but below the names for top graph
            boolean graphInSequence = false;
            boolean hasBelowGraphs = false;
            boolean hasAboveGraphs = false;
            final int sequenceCount = viewerContext.getSequenceCount();
            // A sequence number equal to the sequence count addresses the consensus graphs, which
            // the graph store indexes as -2.
            final int sequenceIndex = sequenceNumber == sequenceCount ? -2 : sequenceNumber; // -2 addresses the consensus graphs
            // Places the vertical centre of one graph: graphs inside a sequence set
            // graphInSequence, which later decides whether annotation row height and below-graph
            // offsets apply.
            if (CanvasPosition.GRAPH == canvasPosition) {
                graphInSequence = sequenceNumber < sequenceCount;

                AnnotationGraph graph = viewerContext.graphs.getGraph(sequenceIndex, graphNumber);
                SequenceGraph.Location location = graph.getSequenceGraph().getDefaultLocation();
                // The consensus graph block is skipped only for consensus graphs drawn above
                // residues, which sit inside that block.
                if (sequenceIndex != -2 || location == SequenceGraph.Location.BELOW_RESIDUES) {
                    graphOffset += getGraphHeight();
                }

                // Below-residue graphs start after the row's above-residue graphs; hasBelowGraphs
                // later pushes them past the residues and both annotation stacks.
                if (location == SequenceGraph.Location.BELOW_RESIDUES) {
                    graphOffset += viewerContext.graphs.getGraphsHeight(sequenceNumber);
                    hasBelowGraphs = graphInSequence;
                } else {
                    hasAboveGraphs = graphInSequence;
                    // Consensus graphs above residues subtract the sequence top that is added at
                    // the end because accountForRows is true for GRAPH.
                    if (sequenceIndex == -2) {
                        graphOffset -= layoutSettings.getSequenceTop(sequenceNumber);
                        if (viewerContext.consensus.isPinnedToTop()) {
                            graphOffset -= 6;
                        }
                    }
                }

                // Earlier graphs with the same default location are stacked above this one.
                // Example: graphs 0 and 1 above residues with total heights 30 and 20 put graph 2
                // at 50 before its own centre.
                for (int j = 0; j < graphNumber; j++) {
                    AnnotationGraph prevGraph = viewerContext.graphs.getGraph(sequenceIndex, j);
                    if (location == prevGraph.getSequenceGraph().getDefaultLocation()) {
                        graphOffset += prevGraph.getTotalHeight();
                    }
                }
                // Centre of the graph: half its height after its top padding.
                graphOffset += graph.getHeight() / 2 + graph.getTopPadding(); //center of graph
            } else if (CanvasPosition.PER_SEQUENCE_SITE_NUMBERS != canvasPosition && CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS != canvasPosition) {
                // Rows other than graphs and per-sequence site numbers skip the header and the
                // graph block drawn above the row's contents; row top and bottom anchors do not.
                if (accountForRows && CanvasPosition.TOP_OF_THIS_SEQUENCE != canvasPosition && CanvasPosition.BOTTOM_OF_THIS_SEQUENCE != canvasPosition) {
                    graphOffset = graphOffset + viewerContext.layout.getSequenceHeaderHeight(sequenceNumber) + viewerContext.graphs.getGraphsHeight(sequenceIndex);
                }
            }

            // if including current row, add residue and annotation row offsets
            if ((CanvasPosition.RESIDUES == canvasPosition || CanvasPosition.TREE == canvasPosition || CanvasPosition.NAMES == canvasPosition || CanvasPosition.ANNOTATION == canvasPosition || graphInSequence || CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES == canvasPosition || CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES == canvasPosition || CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS == canvasPosition) && sequenceNumber >= -1) {
                graphOffset += layoutSettings.getAnnotationRowsHeight(sequenceNumber);
            }


            // In columns mode tree and names stay level with the row start, so the annotation rows
            // height added above is removed again.
            if ((CanvasPosition.TREE == canvasPosition || CanvasPosition.NAMES == canvasPosition) && sequenceNumber >= -1 && viewerContext.layout.isColumnsMode()) {
                graphOffset -= layoutSettings.getAnnotationRowsHeight(sequenceNumber);
            }

            // The top of a given annotation layouter is the sum of the renderables above it,
            // stopping at the first one whose track index matches the annotation's; if none
            // matches the whole stack is added.
            if (CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES == canvasPosition) {
                List<AnnotationRenderable> layouters = annotationLayers.getRows(sequenceNumber);
                for (AnnotationRenderable renderable : layouters) {
                    SequenceAnnotationLayout layouter = renderable.getLayouter();
                    if (layouter != null && layouter.getTrack().getIndex() == annotation.getTrackIndex()) {
                        break;
                    }
                    graphOffset += renderable.getHeight();
                }
            }
            // A below layouter starts after the whole above stack and the residue step, then walks
            // the below stack the same way; the extra pixel keeps it off the residue row.
            if (CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES == canvasPosition) {
                graphOffset += AnnotationRenderable.getTotalHeight(annotationLayers.getRows(sequenceNumber));
                graphOffset += residueHeightPlusSpacing;

                List<AnnotationRenderable> layouters = annotationLayers.getRowsBelow(sequenceNumber);
                for (AnnotationRenderable renderable : layouters) {
                    SequenceAnnotationLayout layouter = renderable.getLayouter();
                    if (layouter != null && layouter.getTrack().getIndex() == annotation.getTrackIndex()) {
                        break;
                    }
                    graphOffset += renderable.getHeight();
                }
                graphOffset++;
            }
            // Centering correction for anchors bound to the residue row and stacks below it;
            // anchors above the residues, whole-canvas anchors and in-sequence graphs above
            // residues are excluded. Residue-related anchors take only the between-layouter
            // offset; the rest also take the half-height offset.
            if ((sequenceNumber >= -1 && sequenceNumber < sequenceCount) && CanvasPosition.ANNOTATION != canvasPosition &&
                    CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES != canvasPosition && CanvasPosition.PER_SEQUENCE_SITE_NUMBERS != canvasPosition && CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS != canvasPosition &&
                    CanvasPosition.TOP_OF_ALL_SEQUENCES != canvasPosition && CanvasPosition.TOP_OF_THIS_SEQUENCE != canvasPosition &&
                    CanvasPosition.SITE_NUMBERS != canvasPosition && CanvasPosition.UNDER_SITE_NUMBERS != canvasPosition && CanvasPosition.BOTTOM_OF_THIS_SEQUENCE != canvasPosition && CanvasPosition.BOTTOM_OF_ALL_SEQUENCES != canvasPosition &&
                    !hasAboveGraphs) {  //row alignment code...
                SequenceAnnotationLayout layouter = annotationLayers.getLayouter(sequenceNumber);
                SequenceAnnotationLayout belowLayouter = annotationLayers.getBelowLayouter(sequenceNumber);
                graphOffset -= getCenterOffsetBetween(sequenceNumber, belowLayouter, layouter);
                if (!(CanvasPosition.RESIDUES == canvasPosition || CanvasPosition.NAMES == canvasPosition || CanvasPosition.TREE == canvasPosition || CanvasPosition.ABOVE_RESIDUES == canvasPosition || CanvasPosition.BELOW_RESIDUES == canvasPosition)) //besides residue-related rows
                {
                    graphOffset -= getHalfHeightOffset(sequenceNumber, belowLayouter);
                }
            }
            // The annotation's own top inside its layouter comes from getAnnotationSpan, which
            // searches both stacks.
            if (CanvasPosition.ANNOTATION == canvasPosition) {
                graphOffset += getAnnotationSpan(sequenceNumber, annotation, residueHeightPlusSpacing);
            }

            // Below-residue graphs inside a sequence sit past the residue step and both annotation
            // stacks.
            if (hasBelowGraphs) {
                graphOffset = graphOffset + residueHeightPlusSpacing + AnnotationRenderable.getTotalHeight(annotationLayers.getRows(sequenceNumber)) + AnnotationRenderable.getTotalHeight(annotationLayers.getRowsBelow(sequenceNumber));
            }

            // Names are clamped so the text stays inside the row. Example: text height 12 gives
            // offset 7; with a 40 pixel row the offset is kept within 7 to 32.
            if (CanvasPosition.NAMES == canvasPosition) {
                int offset = viewerContext.names.getTextHeight() / 2 + 1;
                if (graphOffset > layoutSettings.getSequenceHeight(sequenceNumber) - 1 - offset) { //include the row
                    graphOffset = layoutSettings.getSequenceHeight(sequenceNumber) - 1 - offset;
                }
                if (graphOffset < offset) {
                    graphOffset = offset;
                }
            }
            // When the top row is pinned, every real sequence row moves down by that row's height
            // plus a 6 pixel gap.
            if (accountForRows && viewerContext.consensus.isPinnedToTop() && sequenceNumber >= 0) {
                graphOffset += layoutSettings.getSequenceHeight(-1) + 6;
            }
            // Every row except -1 sits below the consensus graph block; GRAPH handles this itself
            // above.
            if (canvasPosition != CanvasPosition.GRAPH && sequenceNumber != -1 && accountForRows) {
                graphOffset += getGraphHeight();
            }

            // Except for the whole-canvas anchors, everything sits below the ruler area and the
            // site-number band; SITE_NUMBERS stops at the top of that band.
            if (canvasPosition != CanvasPosition.TOP_OF_ALL_SEQUENCES && canvasPosition != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
                graphOffset += layoutSettings.getRulerAreaHeight();
                if (CanvasPosition.SITE_NUMBERS != canvasPosition) {
                    graphOffset += layoutSettings.getSiteNumbersHeight();
                }
            }
            y = graphOffset + viewerContext.layout.getTopMargin();

            // The row's own top is added last, which is why the consensus graph branch subtracts
            // it beforehand.
            if (accountForRows) {
                y += layoutSettings.getSequenceTop(sequenceNumber);
            }

            assert annotationNumber != -2;
            // Stores the freshly computed y so later residues of the same row reuse it.
            if(cacheIndex >= 0 && residueCache != null) {
                residueCache[cacheIndex] = y;
            }
            if(topCacheIndex >= 0 && topCache != null)  {
                topCache[topCacheIndex] = y;
            }
        }

        // From here on x is computed and, with wrapped lines, the wrap row is added to y; cached
        // and fresh y values both pass through this part.
        int basePairPosition = viewerContext.columnMap.toDisplayColumn(residueNumber);

        // Group spacers are counted from the unwrapped column, since getWrappedColumnOffset does
        // its own wrap arithmetic.
        int annoYOffset = getWrappedColumnOffset(basePairPosition);

        // Negative display columns are left unwrapped and fall on the first row.
        if (viewerContext.controls.wrapOptions.wrapLines.isSelected() && basePairPosition >= 0) {
            int columnsPerRow = layoutSettings.getColumnsPerRow();

            int countInRow;
            long count;
            // A cursor exactly at the sequence end stays at the end of the previous row. Example
            // with 60 columns per row and length 120: the cursor gives row 1, column 60; a residue
            // at 120 gives row 2, column 0.
            if (forCursor && basePairPosition == viewerContext.residues.getSequenceLength(sequenceNumber)) {
                countInRow = ((basePairPosition - 1) % columnsPerRow) + 1;
                count = (basePairPosition - 1) / columnsPerRow; // Still plot on the previous row.
            } else {
                countInRow = basePairPosition % columnsPerRow;
                count = basePairPosition / columnsPerRow;
            }
            y += count * layoutSettings.getWrappedRowHeight();
            basePairPosition = countInRow;
        }

        double xPos = (basePairPosition);

        // Gap columns are shifted half a column left so a highlight falls between the gap and its
        // neighbouring residues.
        if (residueNumber >= 0 && residueNumber < viewerContext.getMaxLength() && viewerContext.columnMap.isGapColumn(residueNumber)) {
            xPos -= 0.5;   //hilite going between gap column and adjacent residues
        }

        // x starts where residues begin: left offset, left margin and the names column when
        // visible; circular layout drops this offset entirely.
        double offset = layoutSettings.getLeftOffset() + layoutSettings.leftMargin + (layoutSettings.namesVisible ? viewerContext.names.getWidth() : 0);

        if (viewerContext.graphicsTransformer.isCircularLayout()) {
            offset = 0;
        }

        double x;
        // Tree anchors sit 4 pixels past the left margin, and the resize handle 5 pixels left of
        // the residue area, regardless of residue.
        if (canvasPosition == CanvasPosition.TREE) {  //draw left edge
            x = 4 + layoutSettings.leftMargin;
        } else if (canvasPosition == CanvasPosition.HORIZONTAL_RESIZE) {
            //Resize margin is right edge
            x = offset - 5;
        }
        else {  //draw normally
            // Column centre. Example: offset 100, column 10, character width 8, one group spacer
            // of 4, average width 8: 100 + 80 + 4 + 4 = 188.
            x = offset +
                    (xPos * layoutSettings.characterWidth +
                    annoYOffset * layoutSettings.spaceCharacterWidth +
                    layoutSettings.averageCharacterWidth / 2.0);
        }

        // Names are placed just right of the tree whatever the anchor branch chose above.
        if (canvasPosition == CanvasPosition.NAMES) {
            x = 4 + layoutSettings.leftMargin + viewerContext.sequenceTree.getTreeWidth();
        }
        // The only allocation on this path; it is counted so callers can spot missing point reuse.
        if (useThisPointField == null) {
            useThisPointField = new Point2D.Double();
            newPointCount++;
        }

        useThisPointField.setLocation(x, y);
        return useThisPointField;
    }

    /**
     * Returns the annotation's vertical offset relative to the start of the above-annotation
     * stack. Above layouters add their top, the annotation's y and the row offset spacing;
     * otherwise the residue step and centering offsets are applied and the below stack is
     * searched. Throws IllegalStateException when neither stack contains the annotation.
     */
    private double getAnnotationSpan(final int sequenceNumber, final AnnotationPosition src, final int residueHeightPlusPusSpacing) {
        int graphOffset = 0;
        assert src != null;
        SequenceAnnotationWrapper wrapper = viewerContext.annotations.getWrapper(src);
        {
            boolean found = false;
            List<AnnotationRenderable> rendersAbove = annotationLayers.getRows(sequenceNumber);
            final int aboveCount = rendersAbove.size();
            for (int i = 0; i < aboveCount; i++) {
                AnnotationRenderable renderable = rendersAbove.get(i);
                assert renderable != null : "renderable is null!";
                SequenceAnnotationLayout layouter = renderable.getLayouter();
                // Renderables without a layouter only contribute their height; the search stops at
                // the first layouter that contains the wrapper.
                if (layouter != null && layouter.contains(wrapper, true)) {
                    graphOffset += renderable.getLayouterTop() + getLayouterOffset(wrapper, layouter) + layouter.getRowOffset() * viewerContext.layout.getAnnotationRowSpacing();
                    found = true;
                    break;
                }
                graphOffset += renderable.getHeight();
            }

            if (!found) {
                // Crossing into the below stack mirrors computePosition: add the residue step,
                // then remove the same centering offsets.
                graphOffset += residueHeightPlusPusSpacing;
                SequenceAnnotationLayout layouter = annotationLayers.getLayouter(sequenceNumber);
                SequenceAnnotationLayout belowLayouter = annotationLayers.getBelowLayouter(sequenceNumber);
                graphOffset -= getHalfHeightOffset(sequenceNumber, belowLayouter);
                graphOffset -= getCenterOffsetBetween(sequenceNumber, belowLayouter, layouter);
                List<AnnotationRenderable> rendersBelow = annotationLayers.getRowsBelow(sequenceNumber);
                final int belowCount = rendersBelow.size();
                for (int i = 0; i < belowCount; i++) {
                    AnnotationRenderable renderable = rendersBelow.get(i);
                    SequenceAnnotationLayout layouter2 = renderable.getLayouter();
                    if (layouter2 != null && layouter2.contains(wrapper, false)) {
                        graphOffset += renderable.getLayouterTop() + getLayouterOffset(wrapper, layouter2);
                        // Below layouters after the first gain one pixel when annotations are not
                        // shaded.
                        if (i > 0 && !viewerContext.canvas.isShadedAnnotations()) {
                            graphOffset++;
                        }
                        found = true;
                        break;
                    } else {
                        graphOffset += renderable.getHeight();
                    }
                }

                if (!found) {
                    throw new IllegalStateException("for annotation with index=" + wrapper.getDisplayIndex() + " id=" + wrapper.getKey() + " anno=" + wrapper);
                }
            }
        }
        return graphOffset;
    }


    /**
     * Converts the wrapper's display index into its y inside the layouter; a display index of -1
     * means the wrapper has no place in the layout and raises a detailed IllegalStateException.
     */
    private int getLayouterOffset(SequenceAnnotationWrapper wrapper, SequenceAnnotationLayout layouter) {
        int indexInLayouter = wrapper.getDisplayIndex();
        if (indexInLayouter == -1) {
            throw new IllegalStateException("indexInLayouter==-1 for isGeneratedAnnotation=" + wrapper.hasAnnotationGenerator() + " isFakeTrimAnnotation=" + wrapper.isInteractive() + " id=" + wrapper.getKey() + " annotation=" + wrapper.getSequenceAnnotation() + " layouter getAnnotationCount=" + layouter.getAnnotationCount() + " annoCount=" + viewerContext.annotations.getAnnotationCount(wrapper.getSequenceIndex(), false, false) + "/" + viewerContext.annotations.getAnnotationCount(wrapper.getSequenceIndex(), false, true) + "/" + viewerContext.annotations.getAnnotationCount(wrapper.getSequenceIndex(), true, true) + " isAnnotationLayoutPending=" + viewerContext.annotations.isAnnotationLayoutPending() + viewerContext.toDetailedDebugString());
        }
        return layouter.getAnnotationY(indexInLayouter);
    }

    /**
     * Only when centering is on and the below layouter is simple. Example: residue height 14 and
     * first below row 9 give (14 + 9 + 1) / 2 = 12.
     */
    private int getHalfHeightOffset(int sequenceNumber, SequenceAnnotationLayout belowLayouter) {
        if (layoutSettings.isCenteringAnnotations(sequenceNumber) && belowLayouter.isSimpleLayout()) {
            return  (layoutSettings.getResidueHeight(sequenceNumber) + belowLayouter.getRowSize(0) + 1) / 2;
        }
        return 0;
    }

    /**
     * Only when centering is on, the above layouter is simple, the below one is not and the layout
     * is not compact. Example: residue height 14 and last above row 8 give (14 + 8 + 2) / 2 = 12.
     */
    private int getCenterOffsetBetween(int sequenceNumber, SequenceAnnotationLayout belowLayouter, SequenceAnnotationLayout layouter) {
        if (layoutSettings.isCenteringAnnotations(sequenceNumber) && !belowLayouter.isSimpleLayout() && layouter.isSimpleLayout() && !viewerContext.annotations.isCompactLayout()) {
            return (layoutSettings.getResidueHeight(sequenceNumber) + layouter.getRowSize(layouter.getRowCount()-1) + 2) / 2;
        }
        return 0;
    }

    /**
     * Height of the consensus graph block, plus a 6 pixel gap when graphs exist and the top row is
     * not pinned; 0 when there are no consensus graphs.
     */
    private int getGraphHeight() {
        int graphHeight =  viewerContext.graphs.getGraphsHeight(-2);
        if (graphHeight > 0 && !viewerContext.consensus.isPinnedToTop()) {
            graphHeight += 6;
        }
        return graphHeight;
    }

    /**
     * @return the number of column group spaces drawn before the given column
     */
    private int getWrappedColumnOffset(int column) {
        int firstColumnOffset = 0;
        int basePairsPerLine = (Integer)viewerContext.controls.wrapOptions.groupSize.getValue();

        if (viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
            int columnInRow = column % layoutSettings.getColumnsPerRow();
            // Before the viewer has refreshed, the phase stays 0 and the count below stays 0.
            if (viewerContext.refreshed) {
                firstColumnOffset = (column - columnInRow) % basePairsPerLine;
            }
            column = columnInRow;
        }
        int orderLine = 0;
        if (viewerContext.refreshed && viewerContext.maxSequenceLength > 0) {
            orderLine = (column + firstColumnOffset) / basePairsPerLine;

            // Circular layout counts whole groups per copy of the sequence. Example: length 25,
            // group size 10, column 57: copy 2 times 3 groups = 6, plus 7 / 10 = 0, giving 6.
            if (viewerContext.graphicsTransformer.isCircularLayout()) {
                int comparisonLength = viewerContext.maxSequenceLength;
                int blockNum = column / comparisonLength;

                orderLine = (comparisonLength + basePairsPerLine - 1) / basePairsPerLine * blockNum + column % comparisonLength / basePairsPerLine;
            }
        }
        return orderLine;
    }

    /**
     * Logical position under a point: sequence, residue, optional annotation and interval,
     * optional graph, track and pixel offset from the residue centre. equals and hashCode use
     * every field except isAnnotationHit.
     */
    public static class Location implements XMLSerializable {

        private static final String SEQUENCE_NUMBER_XML = "sequenceNumber";
        private static final String RESIDUE_NUMBER_XML = "residueNumber";
        private static final String ANNOTATION_NUMBER_XML = "annotationNumber";
        private static final String ANNOTATION_TRACK_XML = "annotation_Track";

        private static final String ANNOTATION_INTERVAL_XML = "annotationIntervalNumber";

        private static final String X_OFFSET_XML = "xOffset";
        private static final String Y_OFFSET_XML = "yOffset";

        /**
         * Fields are public and mutable; findLocation changes them after building a Location from
         * hit regions.
         */
        public int sequenceNumber;
        public int track;
        public int residueNumber;
        public AnnotationPosition annotation;
        public int annotationInterval;
        /**
         * graphNumber -1 and graphSequenceNumber Integer.MIN_VALUE mean no graph; findLocation
         * uses -2 for consensus graphs.
         */
        public int graphNumber = -1;
        public boolean isAnnotationHit;
        public int graphSequenceNumber = Integer.MIN_VALUE;
        public int xOffset;
        public int yOffset;

        /**
         * Copies every field, including track and the hit flag; the annotation object itself is
         * shared, not copied.
         */
        public Location(Location src) {
            super();
            this.sequenceNumber = src.sequenceNumber;
            this.residueNumber = src.residueNumber;
            this.annotation = src.annotation;
            this.annotationInterval = src.annotationInterval;
            this.xOffset = src.xOffset;
            this.yOffset = src.yOffset;
            this.graphNumber = src.graphNumber;
            this.graphSequenceNumber = src.graphSequenceNumber;
            this.track = src.track;
            this.isAnnotationHit = src.isAnnotationHit;
        }

        /**
         * No annotation, interval -1, no graph, zero offsets.
         */
        public Location(int sequenceNumber, int residueNumber) {
            this(sequenceNumber, residueNumber, null, -1);
        }

        public Location(int sequenceNumber, int residueNumber, AnnotationPosition annotation, int annotationInterval) {
            this(sequenceNumber, residueNumber, annotation, annotationInterval, Integer.MIN_VALUE, -1, 0, 0);
        }

        public static final String XML_ELEMENT_NAME = "SequenceViewerLocation";

        /**
         * An annotation must belong to the same sequence, otherwise IllegalArgumentException.
         * track is not set here, so it stays 0 until a caller assigns it.
         */
        public Location(int sequenceNumber, int residueNumber, AnnotationPosition annotation, int annotationInterval,
                        int graphSequenceNumber, int graphNumber, int xOffset, int yOffset) {
            super();
            this.sequenceNumber = sequenceNumber;
            this.residueNumber = residueNumber;
            this.annotation = annotation;
            if (annotation != null && sequenceNumber != annotation.getSequenceIndex()) {
                throw new IllegalArgumentException("anno=" + annotation+" seq="+sequenceNumber);
            }
            this.annotationInterval = annotationInterval;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.graphSequenceNumber = graphSequenceNumber;
            this.graphNumber = graphNumber;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Location that = (Location)obj;

            if (annotationInterval != that.annotationInterval) {
                return false;
            }
            if (graphNumber != that.graphNumber) {
                return false;
            }
            if (graphSequenceNumber != that.graphSequenceNumber) {
                return false;
            }
            if (residueNumber != that.residueNumber) {
                return false;
            }
            if (sequenceNumber != that.sequenceNumber) {
                return false;
            }
            if (track != that.track) {
                return false;
            }
            if (xOffset != that.xOffset) {
                return false;
            }
            if (yOffset != that.yOffset) {
                return false;
            }

            // Annotations compare with equals, and two null annotations count as equal.
            return !(annotation != null ? !annotation.equals(that.annotation) : that.annotation != null);

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals compares, so equal Locations
            // hash alike.
            int result;
            result = sequenceNumber;
            result = 31 * result + track;
            result = 31 * result + residueNumber;
            result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
            result = 31 * result + annotationInterval;
            result = 31 * result + graphNumber;
            result = 31 * result + graphSequenceNumber;
            result = 31 * result + xOffset;
            result = 31 * result + yOffset;
            return result;
        }

        @Override
        public String toString() {
            // Graph fields and the annotation interval are left out of this text.
            return "seq=" + sequenceNumber + ", res=" + residueNumber + ", anno=" + annotation + ", offset=" + xOffset + "/" + yOffset + " track=" + track;
        }


        /**
         * Sequence, residue and both offsets are required; a missing child gives null text and
         * Integer.parseInt then throws NumberFormatException. An annotation is rebuilt only for an
         * index of 0 or more, with track -1 if absent, and then its interval is required. Graph
         * fields get their defaults of -1 and Integer.MIN_VALUE.
         */
        public Location(Element element) throws XMLSerializationException {
            sequenceNumber = Integer.parseInt(element.getChildText(SEQUENCE_NUMBER_XML));
            residueNumber = Integer.parseInt(element.getChildText(RESIDUE_NUMBER_XML));
            String annoStr = element.getChildText(ANNOTATION_NUMBER_XML);
            if (annoStr != null) {
                int annoIndex = Integer.parseInt(annoStr);
                if (annoIndex >= 0) {
                    String trackStr = element.getChildText(ANNOTATION_TRACK_XML);
                    int track = trackStr != null ? Integer.parseInt(trackStr) : -1;
                    annotation = new AnnotationPosition(sequenceNumber, track, annoIndex);
                    annotationInterval = Integer.parseInt(element.getChildText(ANNOTATION_INTERVAL_XML));
                }
            }
            xOffset = Integer.parseInt(element.getChildText(X_OFFSET_XML));
            yOffset = Integer.parseInt(element.getChildText(Y_OFFSET_XML));
        }

        @Override
        public Element toXML() {
            Element root = new Element(XML_ELEMENT_NAME);
            addTextElement(root, sequenceNumber, SEQUENCE_NUMBER_XML);
            addTextElement(root, residueNumber, RESIDUE_NUMBER_XML);
            if (annotation != null) {
                addTextElement(root, annotation.getAnnotationIndex(), ANNOTATION_NUMBER_XML);
                addTextElement(root, annotation.getTrackIndex(), ANNOTATION_TRACK_XML);

                addTextElement(root, annotationInterval, ANNOTATION_INTERVAL_XML);
            }
            addTextElement(root, xOffset, X_OFFSET_XML);
            addTextElement(root, yOffset, Y_OFFSET_XML);
            return root;
        }

        private static void addTextElement(Element root, int value, String name) {
            Element element = new Element(name);
            // Values are written as plain decimal text, matching the parseInt calls in the reading
            // constructor.
            element.setText("" + value);
            root.addContent(element);
        }

        /**
         * Reading in place is not supported; the Element constructor is the only way back from
         * XML.
         */
        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException("use constructor");
        }


    }

    /**
     * Pairs a screen rectangle with the Location reported for points inside it.
     */
    public static class LocatedRectangle {
        private Rectangle rectangle;
        private Location location;

        public LocatedRectangle(Rectangle rectangle, Location location) {
            this.rectangle = rectangle;
            this.location = location;
        }

        public Rectangle getRectangle() {
            return rectangle;
        }

        public Location getLocation() {
            return location;
        }
    }

    /**
     * Appends without removing duplicates; regions added earlier win when they overlap later ones.
     */
    public void addHitRegions(List<LocatedRectangle> rects) {
        hitRegions.addAll(rects);
    }

    public void clearHitRegions() {
        // Replaces the list instead of emptying it, so a list obtained earlier from getHitRegions
        // keeps its old contents and receives no later additions.
        hitRegions = new ArrayList<LocatedRectangle>();
    }

    public List<LocatedRectangle> getHitRegions() {
        // Returns the live list, so callers adding to it change what hit tests see.
        return hitRegions;
    }

    /**
     * Linear scan in insertion order; returns null when no rectangle contains the point.
     */
    private Location findHitRegionLocation(Point2D point2D) {
        for (LocatedRectangle rect : hitRegions) {
            if (rect.rectangle.contains(point2D)) {
                return rect.location;
            }
        }
        return null;
    }


    /**
     * True for the last residue of each group. Example: group size 10 gives true at 9, 19, 29;
     * always false before the first refresh.
     */
    public boolean isWrapBoundary(int residueNumberRelativeToSequence) {
        if (!viewerContext.refreshed) {
            return false;
        }
        return (residueNumberRelativeToSequence + 1) % (Integer)viewerContext.controls.wrapOptions.groupSize.getValue() == 0;
    }

    public Location getLocation(Point2D point2D, boolean exact, boolean snapToNearest) {
        // Defaults to a clamped result without hit regions.
        return getLocationAt(point2D, exact, snapToNearest, false);
    }

    /**
     * Gets the Location for a point identified by a pixel coordinate on the canvas.
     *
     * @param point2D       the pixel coordinate in CanvasView coordinates
     * @param exact         whether the point is resolved to the boundary between residues
     * @param snapToNearest whether the residue may go up to the longest sequence length
     * @param unclamped     whether the residue is left unclamped
     * @return the location of the point
     */
    public Location getLocationAt(Point2D point2D, boolean exact, boolean snapToNearest, boolean unclamped) {
        return getLocationStrict(point2D, exact, snapToNearest, unclamped, false);
    }

    public Location getLocationStrict(Point2D point2D, boolean exact, boolean snapToNearest, boolean unclamped, boolean useHitRegions) {
        // Zero tolerance and annotations included.
        return findLocation(point2D, exact, snapToNearest, unclamped, useHitRegions, 0, true);
    }

    /**
     * Resolves a canvas point into a Location by removing the same bands computePosition adds, in
     * the same order. tolerance widens the annotation search range, includeAnnotations turns
     * annotation and track hit testing on, and useHitRegions overlays a registered rectangle's
     * annotation on the computed result.
     */
    public Location findLocation(Point2D point2D, boolean exact, boolean snapToNearest, boolean unclamped, boolean useHitRegions, int tolerance, boolean includeAnnotations) {
        // The layout lookup uses the point converted to layout coordinates, while hit regions are
        // tested against the original point; a matching region replaces the sequence, annotation
        // and interval and marks the hit.
        if (useHitRegions) {
            Location location = getLocationStrict(viewerContext.graphicsTransformer.toLayoutPoint(new Point((int)point2D.getX(), (int)point2D.getY())), exact, snapToNearest, unclamped, false);
            Location hit = findHitRegionLocation(point2D);
            if (hit != null) {
                location.sequenceNumber = hit.sequenceNumber;
                location.annotationInterval = hit.annotationInterval;
                location.annotation = hit.annotation;
                location.isAnnotationHit = true;
            }
            return location;
        }
        if (point2D == null) {
            // A null point gives sequence -1, residue -1.
            return new Location(-1, -1);
        }
        long columnOffset = 0;
        int y = (int)point2D.getY() - viewerContext.layout.getTopMargin();
        int clickedRow = y;
        // With wrapping, the row is y / row height, clamped to the existing rows, and y becomes
        // the offset inside that row. Example: row height 100, y 250, 60 columns per row: row 2, y
        // 50, column offset 120.
        if (viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
            int row = y / layoutSettings.getWrappedRowHeight();
            if (row < 0) {
                row = 0;
            }
            if (row >= layoutSettings.getWrappedRowCount()) {
                row = layoutSettings.getWrappedRowCount() - 1;
            }
            columnOffset += (long) (row * layoutSettings.getColumnsPerRow());
            clickedRow = y - row * layoutSettings.getWrappedRowHeight();
        }

        y = clickedRow;
        // Removes the ruler area and site-number band, matching their addition at the end of
        // computePosition.
        y -= (layoutSettings.getRulerAreaHeight() + layoutSettings.getSiteNumbersHeight());

        int sequenceNumber = viewerContext.getMinimumSequenceNumber();
        final int graphHeight = viewerContext.graphs.getGraphsHeight(-2);
        int graphNumber = -1;
        int graphSequenceNumber = Integer.MIN_VALUE;
        // When row -1 is shown, its height sits above the consensus graphs and is allowed for in
        // the graph hit test.
        int topSpacing = viewerContext.getMinimumSequenceNumber() < 0 ? layoutSettings.getSequenceHeight(-1) : 0;
        // Walks the above-residue consensus graphs, subtracting each total height; a graph matches
        // only strictly inside its band, so its top edge is not a hit.
        if (graphHeight > 0 && y > 0 && y < graphHeight + topSpacing) {
            int graphY = y - topSpacing;
            List<AnnotationGraph> graphs = viewerContext.graphs.getGraphs(-2);
            for (int i = 0; i < graphs.size(); i++) {
                AnnotationGraph graph = graphs.get(i);
                if (graph.getLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
                    int graphHeight2 = graph.getTotalHeight();
                    if (graphY < graphHeight2 && graphY > 0) {
                        graphNumber = i;
                        graphSequenceNumber = -2;
                    }
                    graphY -= graphHeight2;
                }
            }
        }
        // The 6 pixel graph gap is removed only when row -1 is not shown.
        if (graphHeight > 0 && viewerContext.getMinimumSequenceNumber() >= 0) {
            y -= 6; //Height of graph margin
        }
        // The consensus graph block is removed here and restored below if the point turns out to
        // be above the sequences.
        y -= graphHeight;
        int seqSpacesNotNeededToMatch = -1;

        // Contig layout: reference-only views resolve to the reference sequence or row -1; other
        // views pass row -1 and its 6 pixel gap, then step through contig rows until y falls
        // inside one, the last row catching overflow.
        if (layoutSettings.isContigLayout()) {
            if (layoutSettings.isReferenceOnly()) {
                if ((viewerContext.referenceSequence.hasReference() && !viewerContext.consensus.isPinnedToTop()) || y >= layoutSettings.getSequenceHeight(-1)) {
                    if (viewerContext.consensus.isPinnedToTop()) {
                        y -= layoutSettings.getSequenceHeight(-1) + 6;//+6 is the gap
                    }
                    sequenceNumber = viewerContext.referenceSequence.getIndex();
                } else {
                    sequenceNumber = -1;
                }

            } else {
                if (sequenceNumber < 0 && y >= layoutSettings.getSequenceHeight(-1)) {
                    y -= layoutSettings.getSequenceHeight(sequenceNumber) + 6;//gap
                    sequenceNumber = 0;
                }
                if (sequenceNumber >= 0) {
                    // Records the contig row; the actual sequence is chosen later from this row
                    // and the resolved residue.
                    seqSpacesNotNeededToMatch = 0;
                    while (seqSpacesNotNeededToMatch < viewerContext.contigOrdering.getRowCount() - 1 && y >= layoutSettings.getContigRowHeight(seqSpacesNotNeededToMatch)) {
                        y -= layoutSettings.getContigRowHeight(seqSpacesNotNeededToMatch);
                        seqSpacesNotNeededToMatch++;
                    }
                }
            }
        } else { //normal mode
            // Normal layout: passing row -1 also passes its 6 pixel gap.
            if (sequenceNumber == -1) {
                if (y >= layoutSettings.getSequenceHeight(sequenceNumber)) {
                    y -= layoutSettings.getSequenceHeight(sequenceNumber);
                    y -= 6;//gap
                    sequenceNumber++;
                }
            }
            // Binary search for the last sequence whose top is at or above y. Example: tops 0, 40,
            // 80 and y 55: mid 2 sets high to 2, mid 1 sets low to 2, so sequence 1 with y 15.
            if (sequenceNumber >= 0) {
                //binary search for correct sequence
                int low = sequenceNumber + 1;
                int high = viewerContext.getSequenceCount();
                while (low < high) {
                    int mid = (low + high) / 2;
                    if (y < layoutSettings.getSequenceTop(mid)) {
                        high = mid;
                    } else {
                        low = mid + 1;
                    }
                }
                sequenceNumber = low - 1;
                y -= layoutSettings.getSequenceTop(sequenceNumber);
                // Steps forward past rows whose height y still exceeds, stopping at the last
                // sequence.
                while (sequenceNumber < viewerContext.getSequenceCount() - 1 && y >= layoutSettings.getSequenceHeight(sequenceNumber)) {
                    y -= layoutSettings.getSequenceHeight(sequenceNumber);
                    sequenceNumber++;
                }
            }
        }


        // Above the sequences, the consensus graph height removed earlier is put back so y stays
        // relative to the canvas top area.
        if (sequenceNumber < 0) { //if clicking above residues
            y += graphHeight;
        }

        // x relative to the residue area; the half average width moves column boundaries to
        // character centres, and exact adds half a character so boundaries fall between residues.
        double xOffset = point2D.getX() - layoutSettings.getLeftOffset() - layoutSettings.leftMargin;
        double columnX = xOffset - layoutSettings.averageCharacterWidth / 2.0;
        if (exact) {
            columnX += layoutSettings.characterWidth / 2.0;
        }

        // Removes the group spacers before the point; with wrapping, the row's phase within a
        // group is added first, matching getWrappedColumnOffset.
        if (viewerContext.refreshed) {
            int posFirstColInFirstLine = 0;
            if (viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
                posFirstColInFirstLine = (int)(columnOffset % (Integer)viewerContext.controls.wrapOptions.groupSize.getValue());
            }

            columnX -= ((int)((columnX + posFirstColInFirstLine * layoutSettings.characterWidth) / layoutSettings.averageCharacterWidth / (Integer)viewerContext.controls.wrapOptions.groupSize.getValue())) * layoutSettings.spaceCharacterWidth;
        }
        //column number to nearest column
        long columnNumber = findNearestColumn((int)columnOffset, (int)((columnX + layoutSettings.characterWidth / 2.0) / layoutSettings.characterWidth), exact, unclamped, point2D.getX()) + columnOffset;

        if (columnNumber > Integer.MAX_VALUE) {
            columnNumber = Integer.MAX_VALUE;
        }

        // Display column back to residue column; in contig layout this residue picks which
        // sequence occupies the contig row there.
        int relativeResidueNumber = viewerContext.columnMap.toResidueColumn((int)columnNumber);
        if (seqSpacesNotNeededToMatch >= 0) {
            sequenceNumber = viewerContext.contigOrdering.getSequenceAt(seqSpacesNotNeededToMatch, relativeResidueNumber);
        }

        // Sequence is clamped to the valid range, so points beyond the last row resolve to the
        // last sequence.
        if (sequenceNumber < viewerContext.getMinimumSequenceNumber()) {
            sequenceNumber = viewerContext.getMinimumSequenceNumber();
        } else if (sequenceNumber >= viewerContext.getSequenceCount()) {
            sequenceNumber = viewerContext.getSequenceCount() - 1;
        }

        final int sequenceLength = viewerContext.residues.getSequenceLength(sequenceNumber);

        // Clamping limit is the sequence length, or the longest sequence when snapping, minus one
        // unless exact. Example: length 100 gives 99, or 100 in exact mode where the position
        // after the last residue is allowed.
        if (!unclamped) {
            int lastResidue = sequenceLength;
            if (snapToNearest) {
                lastResidue = viewerContext.maxSequenceLength;
            }
            if (!exact) {
                lastResidue--;
            }
            if (relativeResidueNumber > lastResidue) {
                relativeResidueNumber = lastResidue;    //clamp to last legal residue
            }
            if (relativeResidueNumber < 0) {
                relativeResidueNumber = 0;
            }
        }

        // Search range in residues for roughly 3 pixels. Example: character width 8 gives 0;
        // tolerance 5 gives round(8 / 8) = 1, never below 1.
        final int defaultRange = (int)(3.0 / layoutSettings.characterWidth);
        int range = tolerance > 0 ? Math.max(1, (int)Math.round((3 + tolerance) / layoutSettings.characterWidth)) : defaultRange;

        AnnotationPosition clickedAnnotation = null;
        int annotationInterval = 0;
        if (sequenceNumber >= -1) {
            // y now starts after the row's annotation rows band.
            y -= layoutSettings.getAnnotationRowsHeight(sequenceNumber);  //subtract out annotation row heights
        }
        // Kept for the below-graph test, which measures from this point.
        final int ydoc = y;
        // Relative to the area under the header and row top spacing, where above-residue graphs
        // and annotation stacks begin.
        int annotationY = y - viewerContext.layout.getSequenceHeaderHeight(sequenceNumber) - viewerContext.layout.getRowTopSpacing(sequenceNumber);
        // Above-residue graphs of this row are tested the same way as the consensus graphs, with
        // strict bounds.
        if (annotationY < viewerContext.graphs.getGraphsHeight(sequenceNumber)) {
            int y2 = annotationY;
            List<AnnotationGraph> graphs = viewerContext.graphs.getGraphs(sequenceNumber);
            for (int i = 0; i < graphs.size(); i++) {
                AnnotationGraph graph = graphs.get(i);
                if (graph.getLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
                    int graphHeight2 = graph.getTotalHeight();
                    if (y2 < graphHeight2 && y2 > 0) {
                        graphNumber = i;
                        graphSequenceNumber = sequenceNumber;
                    }
                    y2 -= graphHeight2;
                }

            }
        }
        int track = -1;
        // Annotation hits need the caller's flag, the selection option, a row of -1 or more and a
        // finished annotation layout.
        if (includeAnnotations && (Boolean) viewerContext.controls.annotationOptions.allowAnnotationSelection.getValue() && sequenceNumber >= -1 && !viewerContext.annotations.isAnnotationLayoutPending()) {
            // count adjacent gap columns so a click on a gap can still hit an annotation
            int gapsBefore = 0;
            int gapsAfter = 0;
            // Gap columns on either side of the residue let the second attempt reach annotations
            // that end next to a gap.
            if (viewerContext.columnMap.hasGapColumns()) {
                while (relativeResidueNumber > gapsBefore && viewerContext.columnMap.isGapColumn(relativeResidueNumber - 1 - gapsBefore)) {
                    gapsBefore++;
                }
                while (relativeResidueNumber >= 0 && relativeResidueNumber + gapsAfter < viewerContext.getMaxLength() && viewerContext.columnMap.isGapColumn(relativeResidueNumber + 1 + gapsAfter)) {
                    gapsAfter++;
                }
            }
            // rowY is y relative to the top of the current renderable and drops by each
            // renderable's height as the stacks are walked.
            int rowY = annotationY - viewerContext.graphs.getGraphsHeight(sequenceNumber);
            SequenceAnnotationLayout belowLayouter = annotationLayers.getBelowLayouter(sequenceNumber);
            SequenceAnnotationLayout layouter = annotationLayers.getLayouter(sequenceNumber);
            // Pass 0 walks the above stack; pass 1 first crosses the residue row (unless in
            // columns mode) and adds back the centering offsets computePosition subtracts, then
            // walks the below stack.
            for (int pass = 0; pass < 2; pass++) {
                boolean above = pass == 0;
                if (!above) {
                    if (!viewerContext.layout.isColumnsMode()) {
                        rowY -= layoutSettings.getResidueHeight(sequenceNumber) + layoutSettings.getResidueSpacing(sequenceNumber);
                        if (!viewerContext.controls.rulerOptions.isShowRuler()) {
                            rowY += layoutSettings.getTotalRulerHeight();
                        }
                    }
                    rowY = rowY + getHalfHeightOffset(sequenceNumber, belowLayouter) + getCenterOffsetBetween(sequenceNumber, belowLayouter, layouter);
                }
                List<AnnotationRenderable> renderables = above ? annotationLayers.getRows(sequenceNumber) : annotationLayers.getRowsBelow(sequenceNumber);
                for (int i = 0; i < renderables.size(); i++) {
                    AnnotationRenderable renderable = renderables.get(i);
                    int renderableY = rowY;
                    // Zero-height renderables are skipped without changing rowY.
                    if (renderable.getHeight() != 0) {
                        rowY -= renderable.getHeight();
                        SequenceAnnotationLayout rowLayouter = renderable.getLayouter();
                        if (rowLayouter != null) {
                            final int minimumIntervalHeight = 8;
                            // Any layouter band containing y sets the track, even when no
                            // annotation is hit; a later match overrides an earlier one.
                            if (renderableY >= 0 && renderableY < renderable.getHeight()) {
                                track = rowLayouter.getTrack().getIndex();
                            }
                            // Points left of the residue area never select an annotation.
                            if (!(xOffset < 0.0)) {
                                if (above) {
                                    // Above layouters are shifted by their row offset spacing, as
                                    // in getAnnotationSpan.
                                    renderableY -= rowLayouter.getRowOffset() * viewerContext.layout.getAnnotationRowSpacing();
                                }
                                int layouterY = renderableY - renderable.getLayouterTop();
                                // A 4 pixel margin around the layouter counts as inside it.
                                if (layouterY >= -4 && layouterY <= rowLayouter.getHeight() + 4) {
                                    // second attempt widens the range by the tolerance and adjacent gaps
                                    for (int attempt = 0; attempt < (tolerance <= 0 && gapsBefore <= 0 && gapsAfter <= 0 ? 1 : 2)
                                            && (attempt <= 0 || clickedAnnotation == null); attempt++) {
                                        for (int j = 0; j < rowLayouter.getAnnotationCount(); j++) {
                                            int searchRange = attempt == 0 ? defaultRange : range;
                                            int rangeBefore = searchRange + (attempt > 0 ? gapsBefore : 0);
                                            int rangeAfter = searchRange + (attempt > 0 ? gapsAfter : 0);
                                            int displayIndex = rowLayouter.getDisplayOrder(j);
                                            SequenceAnnotationWrapper wrapper = rowLayouter.getWrapper(displayIndex);
                                            if (!wrapper.isHidden()) {
                                                int annotationTop = rowLayouter.getAnnotationY(displayIndex);
                                                int annotationHeight = rowLayouter.getAnnotationHeight(displayIndex);
                                                // Annotations shorter than 8 pixels are hit-tested
                                                // as 8 tall, giving a window of 4 pixels either side
                                                // of their y.
                                                if (annotationHeight < minimumIntervalHeight) {
                                                    annotationHeight = minimumIntervalHeight;
                                                }
                                                if (layouterY >= annotationTop - annotationHeight / 2 && layouterY <= annotationTop + annotationHeight / 2) {
                                                    int interval = wrapper.getIntervalAt(relativeResidueNumber + 1, rangeBefore, rangeAfter);
                                                    int circularLength = viewerContext.hasSharedCircularLength() ? viewerContext.getSharedCircularLength() : viewerContext.residues.getCircularLength(sequenceNumber);
                                                    // For circular sequences, positions shifted by up to
                                                    // three whole lengths either way are tried until an
                                                    // interval is found.
                                                    if (interval < 0 && circularLength > 0) {
                                                        int step = -3;
                                                        while (step <= 3 && interval < 0) {
                                                            interval = wrapper.getIntervalAt(relativeResidueNumber + 1 + step * circularLength, rangeBefore, rangeAfter);
                                                            step++;
                                                        }
                                                    }
                                                    // Every matching wrapper overwrites the result, so
                                                    // the last match in display order wins.
                                                    if (interval >= 0) {
                                                        annotationInterval = interval;
                                                        clickedAnnotation = wrapper.getKey();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //graphs below residues
        int height = viewerContext.graphs.getHeightAt(sequenceNumber, SequenceGraph.Location.BELOW_RESIDUES);
        // Below-residue graphs occupy the last height pixels of the row less a 5 pixel margin;
        // each graph matches within its drawn height, while its total height advances the search.
        if (height > 0) {
            int rowTopY = viewerContext.layout.getRowHeight(sequenceNumber) - height - 5;
            if (ydoc > rowTopY) {
                int y2 = ydoc - rowTopY;
                List<AnnotationGraph> graphs = viewerContext.graphs.getGraphs(sequenceNumber);
                for (int i = 0; i < graphs.size(); i++) {
                    AnnotationGraph graph = graphs.get(i);
                    if (graph.getLocation() == SequenceGraph.Location.BELOW_RESIDUES) {
                        int graphHeight2 = graph.getTotalHeight();
                        if (y2 <  graph.getHeight() && y2 >= 0) {
                            graphNumber = i;
                            graphSequenceNumber = sequenceNumber;
                        }
                        y2 -= graphHeight2;
                    }

                }
            }
        }
        //eliminate problems with wraparound
        if (viewerContext.graphicsTransformer.isCircularLayout() && sequenceLength > 0) {
            relativeResidueNumber %= sequenceLength;
        }

        //compute offset from exact residue
        Point2D exactPoint = getAnnotationOrResiduePosition(sequenceNumber, relativeResidueNumber, null);

        // Both coordinates are truncated to int before subtracting, so the offsets are whole
        // pixels.
        int offsetX = (int)point2D.getX() - (int)exactPoint.getX();
        int offsetY = (int)point2D.getY() - (int)exactPoint.getY();

        Location location = new Location(sequenceNumber, relativeResidueNumber, clickedAnnotation, annotationInterval, graphSequenceNumber, graphNumber, offsetX, offsetY);
        location.track = track;
        return location;
    }

    /**
     * Rebuilds a point from residue centre plus stored offsets; annotation and graph fields play
     * no part, and a new point is allocated each call.
     */
    public Point2D getPositionOfLocation(Location location) {
        Point2D basePosition = getAnnotationOrResiduePosition(location.sequenceNumber, location.residueNumber, (AnnotationPosition) null);
        return new Point2D.Double(basePosition.getX() + location.xOffset, basePosition.getY() + location.yOffset);
    }

    /**
     * Chooses the ANNOTATION anchor only when an annotation is given, otherwise the residue
     * centre.
     */
    private Point2D getAnnotationOrResiduePosition(int seq, final int residue, final AnnotationPosition annotation) {
        CanvasPosition canvasPosition = CanvasPosition.RESIDUES;
        if (annotation != null) {
            canvasPosition = CanvasPosition.ANNOTATION;
        }
        return getPositionForAnnotation(seq, residue, canvasPosition, annotation, null);
    }


    /**
     * Despite its name, returns the horizontal pixel centre of column x in a row that starts at
     * column colAdd, counting group spacers from the absolute column; the names width is not
     * included, matching the x used by findLocation.
     */
    private double getRowY(int colAdd, int x) {
        int pos = getWrappedColumnOffset(colAdd + x);

        return layoutSettings.getLeftOffset() + layoutSettings.leftMargin + x * layoutSettings.characterWidth + pos * layoutSettings.spaceCharacterWidth + layoutSettings.averageCharacterWidth / 2.0;
    }

    /**
     * Compares the actual x with the centres of the five columns around the estimate. Example:
     * estimate 10, centres 172 to 204 in steps of 8, x 191: nearest mode picks 188, column 10;
     * boundary mode picks the first centre past x, 196, column 11.
     */
    private int findNearestColumn(int colAdd, int x, boolean toLeftOrRight, boolean unclamped, double actualXOnDrawable) {

        // Unclamped callers may get negative columns; otherwise the estimate starts at 0.
        if (!unclamped && x<0) {
            x = 0;
        }

        int bpPercent = x;

        // With wrapping the estimate is kept inside the row; boundary mode may reach the row end
        // itself.
        if (viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
            if (toLeftOrRight) {
                //nearly at end of row
                if (bpPercent > layoutSettings.getColumnsPerRow()) {
                    bpPercent = layoutSettings.getColumnsPerRow();
                }
            } else if (bpPercent >= layoutSettings.getColumnsPerRow()) {
                bpPercent = layoutSettings.getColumnsPerRow() - 1;
            }
        }
        double[] xheck = new double[5];
        for (int i = 0; i < 5; i++) {
            int x2 = (bpPercent - 2 + i);
            double value = getRowY(colAdd, x2);

            // Out-of-range candidates get extreme values so that nearest mode never picks them and
            // boundary mode treats the end as beyond the point.
            if (!unclamped && x2 < 0) {
                value = -999999;
            }
            if (!unclamped) {
                if (viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
                    if (x2 >= layoutSettings.getColumnsPerRow() && x2 < viewerContext.maxSequenceLength) {
                        value = Integer.MAX_VALUE;
                    }
                } else {
                    if (x2 >= viewerContext.maxSequenceLength) {
                        value = Integer.MAX_VALUE;
                    }
                }
            }
            xheck[i] = value;
        }

        if (toLeftOrRight) {
            for (int i = 0; i <= 4; i++) {
                if (xheck[i] > actualXOnDrawable) {
                    return bpPercent - 2 + i;
                }

            }
            // No candidate centre lies right of the point, so the last candidate is returned.
            return bpPercent + 2;

        } else {//min difference between x and location in the range +-2 characters
            double minDiff = Double.MAX_VALUE;
            int xMin = 0;

            for (int i = 0; i <= 4; i++) {
                double diff = Math.abs(xheck[i] - actualXOnDrawable);
                if (diff < minDiff) {
                    minDiff = diff;
                    xMin = bpPercent - 2 + i;
                }
            }
            return xMin;
        }
    }


    /**
     * Column 0, or with wrapping any multiple of the wrap width, starts a row.
     */
    private boolean isRowStart(final int x) {
        if (x == 0) {
            return true;
        }
        if (!viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
            return false;
        }
        if (x % viewerContext.layout.wrapColumns == 0) {
            return true;
        }
        return false;
    }

    /**
     * The last column of the longest sequence, or with wrapping the last column of each wrap row,
     * ends a row.
     */
    private boolean isRowEnd(final int x) {
        if (x == viewerContext.getMaxSequenceLength() - 1) {
            return true;
        }
        if (!viewerContext.controls.wrapOptions.wrapLines.isSelected()) {
            return false;
        }

        if (x % viewerContext.layout.wrapColumns == viewerContext.layout.wrapColumns - 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first and last residue that a clip rectangle can show, found by resolving its
     * corners 10 pixels further out with snapping on and annotation tests off, then widening by
     * one residue unless already at a row boundary.
     */
    public int[] getResidueRange(Rectangle clipBounds) {

        Point p1 = clipBounds.getLocation();
        // Left edge uses the top-left corner; the right edge below uses the bottom-right corner,
        // so with wrapping the two ends come from different wrap rows.
        p1.translate(-10, 0);
        int residue1 = viewerContext.locations.findLocation(p1, false, true, false, false, 0, false).residueNumber;
        Point p2 = new Point((int)clipBounds.getMaxX(), (int)clipBounds.getMaxY());
        p2.translate(10, 0);
        int residue2 = viewerContext.locations.findLocation(p2, false, true, false, false, 0, false).residueNumber;

        //widen by one residue unless already at a row boundary
        if (!isRowStart(residue1)) {
            residue1--;
        }
        if (!isRowEnd(residue2)) {
            residue2++;
        }

        return new int[] {residue1, residue2};
    }
}
