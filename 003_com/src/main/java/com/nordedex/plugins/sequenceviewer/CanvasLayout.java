package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayoutManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRowLayout;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Locates objects in the sequence viewer canvas.
 */


public final class CanvasLayout {
    private SequenceViewer2 model;
    private AnnotationLayoutManager annotations;
    private SequenceViewerLayout settings;

    public CanvasLayout(SequenceViewer2 model,
                        AnnotationLayoutManager annotations, SequenceViewerLayout settings) {
        this.annotations = annotations;
        this.model = model;
        this.settings = settings;
    }

    /**
     * Returns the position within the canvas that corresponds to the specified sequence and residue position
     * A residue coordinate is the position in PIXELS, not residues, that corresponds to the center of the
     * corresponding residue in the canvas, with no scrolling or zooming applied
     *
     * @param sequenceNumber index of the sequence whose coordinates to return.
     * @param residue        index of the coordinate to return
     * @param point          the point to fill in, or null
     * @return the residue coordinate in pixels. Point2D is returned because we are using pixels, so use precise
     *         floating point arithmetic rather than pixel-approximations. If point is non-null, that
     *         object will be modified to contain the return value, otherwise a new Point2D will be allocated.
     */
    public Point2D locate(int sequenceNumber, int residue, Point2D.Double point) {
        return locate(sequenceNumber, residue, CanvasPosition.RESIDUES, point);
    }

    /**
     * Returns the position within the canvas that corresponds to the specified sequence and residue position.
     * A residue coordinate is the position in PIXELS, not residues, that corresponds to the center of the
     * corresponding residue in the canvas, with no scrolling or zooming applied
     *
     * @param sequenceNumber index of the sequence whose coordinates to return.
     * @param residue        index of the residue to return
     * @param offset         specifies whether the coordinate is in the canvas proper, or if one of the
     *                       features such as residue names, tree, etc
     * @param point          the point to fill in, or null
     * @return the residue coordinate in pixels. Point2D is returned because we are using pixels, so use precise
     *         floating point arithmetic rather than pixel-approximations. If point is non-null, that
     *         object will be modified to contain the return value, otherwise a new Point2D will be allocated.
     */
    public Point2D locate(int sequenceNumber, int residue, CanvasPosition offset, Point2D.Double point) {
        return locate(sequenceNumber, residue, offset, -1, point);
    }

    public Point2D locate(int sequenceNumber, int residue, CanvasPosition offset, int annotationRow, Point2D.Double point) {
        return locate(sequenceNumber, residue, offset, annotationRow, null, point);
    }

    public Point2D locate(int sequenceNumber, int residue, CanvasPosition offset, SequenceViewerTranslationFrame frame, Point2D.Double point) {
        return locate(sequenceNumber, residue, offset, -1, frame, point);
    }

    public Point2D locate(int sequenceNumber, int residue, CanvasPosition offset, int annotationRow, SequenceViewerTranslationFrame frame, Point2D.Double point) {

        if (sequenceNumber < -1) {
            throw new IllegalArgumentException("sequencenumber should not be =" + sequenceNumber);
        }
        assert offset == CanvasPosition.ANNOTATION || offset == CanvasPosition.GRAPH || annotationRow == -1;
        int annotationIndex = -1;
        int graphIndex = -1;
        if (offset == CanvasPosition.ANNOTATION) {
            annotationIndex = annotationRow;
            assert annotationIndex >= 0;
        }
        if (offset == CanvasPosition.GRAPH) {
            graphIndex = annotationRow;
            assert graphIndex >= 0;
        }
        if (offset == CanvasPosition.TRANSLATION_RESIDUES) {
            assert frame != null;
        } else {
            assert frame == null;
        }

        double y = 0.0;
        int rowHeight = settings.getRowHeight(sequenceNumber);

        int lineHeight = rowHeight + settings.getRowSpacing();
        // lineHeight only counts as a residue line in compact mode or for the consensus (-1). For
        // sequences in non-compact mode, moving "below residues" adds nothing.
        if (sequenceNumber >= 0 && !model.displayOptions.compact) {
            lineHeight = 0;
        }
        // Despite the name, this is true for every position except the overall top and bottom and
        // the global site numbers. It controls the ruler, graph padding and translation frame
        // offsets added below.
        boolean isRuler = offset != CanvasPosition.TOP_OF_ALL_SEQUENCES &&
                offset != CanvasPosition.SITE_NUMBERS &&
                offset != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES;
        // The reverse complement sits below the forward residues and below any shown frames whose
        // rendering position is 2 or less. After adding that height, the rest of the method treats
        // it as plain RESIDUES.
        if (offset == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES) {
            y += rowHeight;
            for (SequenceViewerTranslationFrame aframe : SequenceViewerTranslationFrame.values()) {
                if (aframe.getRenderingPosition() <= 2 && settings.isFrameShown(aframe)) {
                    y += rowHeight;
                }
            }
            offset = CanvasPosition.RESIDUES;
        }
        if (offset == CanvasPosition.TRANSLATION_RESIDUES) {
            //the residues are after the top/bottom frames
            y += rowHeight;
            // Frames at rendering position 3 or more are drawn below the reverse complement, so
            // its row is added when it is shown.
            if (frame.getRenderingPosition() >= 3 && settings.isReverseComplementShown()) {
                y += rowHeight;
            }

            for (SequenceViewerTranslationFrame aframe : SequenceViewerTranslationFrame.values()) {
                if (settings.isFrameShown(aframe) && aframe.getRenderingPosition() < frame.getRenderingPosition()) {
                    y += rowHeight;
                }
            }
            offset = CanvasPosition.RESIDUES;
        }

        if (offset == CanvasPosition.ABOVE_RESIDUES) {
            offset = CanvasPosition.RESIDUES;
        } else if (offset == CanvasPosition.BELOW_RESIDUES) {
            y += lineHeight;
            offset = CanvasPosition.RESIDUES;
        } else if (offset == CanvasPosition.RESIDUES ||
                offset == CanvasPosition.TREE ||
                offset == CanvasPosition.NAMES) {
            //we are in the "canvas proper", and so we should be positioned at the half-height of the label position
            y += rowHeight / 2;
        }
        //add the forward feature height unless we are at the top or bottom
        if (offset != CanvasPosition.TOP_OF_ALL_SEQUENCES &&
                offset != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES &&
                offset != CanvasPosition.TOP_OF_THIS_SEQUENCE &&
                offset != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE &&
                offset != CanvasPosition.SITE_NUMBERS) {
            y += model.layout.getForwardFeatureHeight(sequenceNumber);
        }

        //if we are including annotations
        if ((offset == CanvasPosition.RESIDUES ||
                offset == CanvasPosition.ABOVE_RESIDUES ||
                offset == CanvasPosition.BELOW_RESIDUES ||
                offset == CanvasPosition.TREE ||
                offset == CanvasPosition.NAMES) &&
                sequenceNumber >= 0) {
            y += annotations.getRightLayout(sequenceNumber).getTotalLength();
        }
        //if we are at the bottom of the sequence
        if (offset == CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
            y += model.layout.getRowWidth(sequenceNumber);
        }
        //if we are at the bottom of the canvas
        if (offset == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            y += model.layout.getContentHeight();
        }
        int aboveGraph = 0;
        int belowGraph = 0;
        int graphMod = 0;
        int seqs = model.getSequenceCount();

        //a sequence number one past the last sequence is handled as the global track (-2)
        int graphSequence = sequenceNumber == seqs ? -2 : sequenceNumber;
        //the y position of the consensus should be the exact same as the top of
        //all the sequences, so do not add this for the consensus
        //EXCEPT drawing graphs for the consensus
        if (offset == CanvasPosition.GRAPH) {
            graphMod = 1;
            if (sequenceNumber < seqs) {
                graphMod = 1;
            } else {
                graphMod = 0;
            }

            SequenceGraphTrack track = model.graphTracks.getTrack(graphSequence, graphIndex);

            SequenceGraph.Location location = track.getGraph().getDefaultLocation();
            // Global tracks drawn above the residues sit at the ruler line, so they skip the
            // padding and instead remove the translation frame offset and the 6 pixel ruler gap
            // that are added later.
            if (graphSequence != -2 || location == SequenceGraph.Location.BELOW_RESIDUES) {
                //add space for global ruler + padding
                y += graphTopPadding();
            }
            if (location == SequenceGraph.Location.BELOW_RESIDUES) {
                y += model.graphTracks.getTrackHeight(sequenceNumber);
                belowGraph = graphMod;
            } else {
                aboveGraph = graphMod;
                if (graphSequence == -2) {
                    //the global graph should always be drawn at the global ruler line, regardless of the consensus height
                    y -= settings.getTranslationFrameOffset(sequenceNumber);
                    if (model.ruler.isShown()) {
                        y -= 6;
                    }
                }

            }

            // Stacks the padded heights of the earlier tracks that share this track's location,
            // then centres within this track.
            for (int i = 0; i < graphIndex; i++) {
                SequenceGraphTrack track2 = model.graphTracks.getTrack(graphSequence, i);
                if (location == track2.getGraph().getDefaultLocation()) {
                    y += track2.getPaddedHeight();
                }

            }
            y += track.getHeight() / 2 + track.getLabelOffset();


        } else if (sequenceNumber != -1 &&
                offset != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS &&
                isRuler &&
                offset != CanvasPosition.TOP_OF_THIS_SEQUENCE &&
                offset != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
            y += model.layout.getRowCenterPad(sequenceNumber);
            y += model.graphTracks.getTrackHeight(graphSequence);

        }
        //add the frame offset
        if ((offset == CanvasPosition.RESIDUES ||
                offset == CanvasPosition.TREE ||
                offset == CanvasPosition.NAMES ||
                offset == CanvasPosition.ANNOTATION ||
                graphMod != 0 ||
                offset == CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES ||
                offset == CanvasPosition.ANNOTATION_TEXT_BELOW_RESIDUES) &&
                sequenceNumber >= 0) {
            y += settings.getFrameOffset();
        }
        // In non-compact mode, names and tree labels cancel the frame offset that was just added.
        if ((offset == CanvasPosition.TREE || offset == CanvasPosition.NAMES) && sequenceNumber >= 0 && !model.displayOptions.compact) {
            y -= settings.getFrameOffset();
        }

        if (offset == CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES) {
            //this position is in "canvas" space. Everything is below this point
            //nothing to do here
        }

        if (offset == CanvasPosition.ANNOTATION_TEXT_BELOW_RESIDUES) {
            //this position is in "canvas" space. Everything is below this point
            y += annotations.getRightLayout(sequenceNumber).getTotalLength() + lineHeight; //add residue line height

            AnnotationRowLayout bottom = annotations.getLeftLayout(sequenceNumber);
            //don't add extra rows that are above the tops of the text boxes
            y += bottom.getTotalLength() - (bottom.getSpacerRows() * model.layout.getLineHeight());

        }

        //add the pads to move down to bottom annotation layouts
        if (sequenceNumber >= 0 &&
                sequenceNumber < seqs &&
                offset != CanvasPosition.ANNOTATION &&
                offset != CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES &&
                offset != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS &
                        isRuler &
                        offset != CanvasPosition.TOP_OF_THIS_SEQUENCE &
                        offset != CanvasPosition.SITE_NUMBERS &
                        offset != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE
                &&
                offset != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES &&
                aboveGraph == 0) {

            AnnotationRowLayout top = annotations.getRightLayout(sequenceNumber);
            AnnotationRowLayout bottom = annotations.getLeftLayout(sequenceNumber);

            // Moves up to take back the indent left for top annotations when there are no bottom
            // annotations. It is zero whenever the lower layout has annotations.
            int ty = trailingIndent(sequenceNumber, bottom, top);
            y -= ty;

            if ((offset != CanvasPosition.RESIDUES &&
                    offset != CanvasPosition.NAMES &&
                    offset != CanvasPosition.TREE) &&
                    offset != CanvasPosition.ABOVE_RESIDUES &&
                    offset != CanvasPosition.BELOW_RESIDUES) {
                //if we are at the very top of the bottom annotations, then
                //we move down, otherwise, we stay at the center and let the caller
                //worry about it
                y -= indentFor(sequenceNumber, bottom);
            }
        }


        if (offset == CanvasPosition.ANNOTATION) {
            //find the y position of the center of the annotation
            AnnotationRowLayout top = annotations.getRightLayout(sequenceNumber);
            AnnotationRowLayout bottom = annotations.getLeftLayout(sequenceNumber);

            double y2 = 0;

            y += y2;
            int upperBase = annotations.getAnnotationAt(sequenceNumber, annotationIndex).getUpperBound();
            int lowerBase = annotations.getAnnotationAt(sequenceNumber, annotationIndex).getLowerBound();
            // An annotation lives in exactly one layout: a non-negative upper bound means the top
            // layout, otherwise the lower bound indexes the bottom layout.
            if (upperBase >= 0) {
                //we are in the "top" region
                assert lowerBase < 0;
                y += top.getAnnotationCenter(upperBase) +
                        top.getSpacerRows() * model.layout.getLineHeight();
            } else {
                assert lowerBase >= 0;
                //we are in the "bottom"
                //move down from the bottom
                y += top.getTotalLength() + lineHeight + bottom.getAnnotationCenter(lowerBase) - indentFor(sequenceNumber, bottom);
            }
        }


        if (belowGraph != 0) {
            //advance past the residues and both annotation layouts
            y += lineHeight +
                    annotations.getRightLayout(sequenceNumber).getTotalLength() +
                    annotations.getLeftLayout(sequenceNumber).getTotalLength();
        }

        //keep y a line up from the bottom
        if (offset == CanvasPosition.NAMES) {

            // Clamps the name baseline so that half a label height plus 1 pixel stays inside the
            // sequence row at both ends.
            int yb = model.labelMetrics.getHeight() / 2 + 1;
            if (y > settings.getSequenceHeight(sequenceNumber) - 1 - yb) {
                y = settings.getSequenceHeight(sequenceNumber) - 1 - yb;
            }
            if (y < yb) {
                y = yb;
            }

        }

        //if the ruler is shown
        if (isRuler && model.ruler.isShown() && sequenceNumber >= 0) {
            y += 6 + settings.getSequenceHeight(
                    -1);

        }

        //add the padding for a graph
        if (offset != CanvasPosition.GRAPH && sequenceNumber != -1 && isRuler) {
            y += graphTopPadding();
        }

        //add the top gap
        if (offset != CanvasPosition.TOP_OF_ALL_SEQUENCES &&
                offset != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            y += settings.getTopGap();
            if (offset != CanvasPosition.SITE_NUMBERS) {
                y += settings.getAnnotationsOffset();
            }
        }


        //advance to center of the first line
        y += model.layout.getCenterOffset();

        if (isRuler) {
            y += settings.getTranslationFrameOffset(sequenceNumber);
        } //add the translation frame offset


        assert annotationIndex != -2;

        // The block gaps are computed from the unwrapped residue, before the residue is reduced to
        // its column within the wrapped line.
        int wrapOffset = wrapRow(residue);
        if (model.displayOptions.isWrapped() && residue >= 0) {
            int charactersPerLine = settings.getCharactersPerLine();
            int queryResidue = residue % charactersPerLine;
            int queryRow = residue / charactersPerLine;
            // The multiplication is done in long, then added to the double y, which avoids int
            // overflow for very tall wrapped views. For example, line 3 with a content height of
            // 400 adds 1200.
            y += (long) queryRow * (long) settings.getContentHeight();
            residue = queryResidue;
        }

        // Now calculate the x position
        // ---------------    get first residue's x position. ---------------
        double x = settings.getLeftMargin() + settings.planeXPad + (settings.showLabelSpacing ? model.labelMetrics.getSpacing() : 0);
        if (model.coordinates.isTransposed()) {
            x = 0;
        }
        // (offset translate.  Now add spacings for text.
        if (offset == CanvasPosition.TREE) {
            x = 4 + settings.planeXPad;
        } else if (offset == CanvasPosition.HORIZONTAL_RESIZE) {
            x -= 5;
        } else {

            // ---------------  Column is the actual column in the data structure of the
            //                  residue. Caclulate the x position of that column. ---------------

            x += (residue * settings.residueWidth);
            // ---------------  Set the x position to be the left hand side of that column.  ---------------
            x += (wrapOffset * settings.blockGap);
            x += settings.columnWidth / 2.0;
            // ---------------  Set the x position to be the middle of that gap box.  ---------------
        }

        if (offset == CanvasPosition.NAMES) {
            x = 4 + settings.planeXPad + model.nameColumn.getWidth();
        }
        Point2D.Double residueLocation = point;
        if (residueLocation == null) {
            residueLocation = new Point2D.Double();
            // Counts only freshly allocated points; a supplied point is filled in place.
            pointCount++;
        }
        residueLocation.setLocation(x, y);
        return residueLocation;
    }

    private int indentFor(int sequenceNumber, AnnotationRowLayout bottom) {
        // Half the residue row plus the first bottom row's extent, rounded up by the +1. It is 0
        // when there are no bottom annotations or indenting is off.
        return bottom.getAnnotationCount() == 0 || !settings.indentsAnnotations() ? 0 :
                (settings.getRowHeight(sequenceNumber) + bottom.getRowExtent(0) + 1) / 2;
    }

    private int trailingIndent(int sequenceNumber, AnnotationRowLayout bottom, AnnotationRowLayout top) {
        // This applies only when there are top annotations but no bottom ones. It uses the last
        // top row's extent, rounded with +2.
        return bottom.getAnnotationCount() > 0 || top.getAnnotationCount() == 0 || !settings.indentsAnnotations() ? 0 :
                (settings.getRowHeight(sequenceNumber) + top.getRowExtent(top.getRowCount() - 1) + 2) / 2;
    }

    private int graphTopPadding() {
        int graphHeight = model.graphTracks.getTrackHeight(-2);
        if (graphHeight > 0 && !model.ruler.isShown()) {
            // Without the ruler, a non-empty global graph needs its own 6 pixel separator, which
            // the ruler would otherwise provide.
            graphHeight += 6;
        }
        return graphHeight;
    }

    private int wrapRow(int residueIndex) {
        int offset = residueIndex;
        int wrapRow = 0;
        int blockSize = model.displayOptions.blockSize;
        int queryBlock = 0;
        boolean inBlock = model.displayOptions.isWrapped();
        if (inBlock) {
            int charactersPerLine = settings.getCharactersPerLine();
            offset = residueIndex % charactersPerLine;
            if (model.wrapped) {
                // The position of this wrapped line's start within a block, so that block
                // boundaries stay continuous across lines.
                queryBlock = ((residueIndex - offset) % blockSize);
            }
        }


        if (model.wrapped) {
            if (model.columnCount > 0) {
                // Counts how many whole blocks precede the column, which is the number of block
                // gaps to its left.
                wrapRow = (offset + queryBlock) / blockSize;
                if (model.coordinates.isTransposed()) {
                    //we display column by column
                    int colCount = model.columnCount;
                    //(colCount + blockSize - 1) / blockSize = number of rows which are made from the columns
                    //offset / colCount tells which superblock we are in
                    int superBlock = offset / colCount;
                    //offset % colCount tells me the original row I would be in
                    wrapRow = superBlock * ((colCount + blockSize - 1) / blockSize) + ((offset % colCount) / blockSize);
                }
            }
        }
        return wrapRow;
    }

    private List<HitRegion> hitRegions = new ArrayList<HitRegion>();

    public void addHitRegions(List<HitRegion> regions) {
        hitRegions.addAll(regions);
    }

    /**
     * This replaces the list rather than clearing it, so a list obtained earlier from
     * getHitRegions keeps its old entries.
     */
    public void clearHitRegions() {
        hitRegions = new ArrayList<HitRegion>();

    }

    public List<HitRegion> getHitRegions() {
        return hitRegions;
    }

    private ResidueLocation hitRegionAt(final Point2D point) {
        for (HitRegion region : hitRegions) {
            if (region.bounds.contains(point)) {
                return region.target;
            }
        }
        return null;
    }

    /**
     * Performs a hit test within the canvas. The x,y point is taken to be in PIXELS, not residues (depending
     * on the current zoom settings), and relative to the canvas with no scrolling or zooming applied.
     *
     * @param point    the x,y point to test
     * @param roundUp  if TRUE, rounds up the result passed back
     * @param ensurein if TRUE sample within range of rendered sequence. Use TRUE for mouse pointer hit tests,
     *                 use FALSE for selection area hit tests
     * @return the sequence index and residue index that were struck, together with the annotation found
     *         at that point (if any) and the offset of the point from the located residue
     */
    public ResidueLocation hitTest(Point2D point, boolean roundUp, boolean ensurein) {
        return hitTest(point, roundUp, ensurein, false);
    }

    public ResidueLocation hitTest(Point2D point, boolean roundUp, boolean ensurein, boolean allowInvalid) {
        return hitTest(point, roundUp, ensurein, allowInvalid, false);
    }

    /**
     * Performs a hit test within the canvas. The test point is taken to be in PIXELS, not residues (depending
     * on the current zoom settings).
     *
     * @param point      the x,y point to test
     * @param roundUp    if TRUE, rounds up the result passed back
     * @param ensurein   if TRUE sample within range of rendered sequence. Use TRUE for mouse pointer hit tests,
     *                   use FALSE for selection area hit tests
     * @param canvasPane if TRUE, the point is relative to the component containing the canvas and is converted
     *                   to canvas coordinates first; if FALSE, the point is relative to the canvas with no
     *                   scrolling or zooming applied
     * @return the sequence index and residue index that were struck, together with the annotation found
     *         at that point (if any) and the offset of the point from the located residue
     */
    public ResidueLocation hitTest(Point2D point, boolean roundUp, boolean ensurein, boolean allowInvalid, boolean canvasPane) {
        if (canvasPane) {
            // Converts the pane point to canvas space for the residue search, but matches hit
            // regions against the unconverted pane point. When a region matches, it overrides the
            // sequence and annotation fields but not the residue.
            ResidueLocation location = hitTest(model.coordinates.toCanvasPoint(new Point((int) point.getX(), (int) point.getY())), roundUp, ensurein, allowInvalid, false);

            ResidueLocation inTable = hitRegionAt(point);
            if (inTable != null) {
                location.sequence = inTable.sequence;
                location.annotationSubIndex = inTable.annotationSubIndex;
                location.annotationIndex = inTable.annotationIndex;
            }
            return location;
        }
        // A null point yields (-1, -1) only on the non-pane path; the pane path above dereferences
        // the point first.
        if (point == null) {
            return new ResidueLocation(-1, -1);
        }
        long resPosRow = 0;
        int checkY = (int) point.getY() - model.layout.getCenterOffset();
        int queryY = checkY;
        if (model.displayOptions.isWrapped()) {
            // Integer division picks the wrapped line, which is then clamped to the valid rows. A
            // point above the first line maps to row 0 and a point past the end maps to the last
            // row.
            int numRows = queryY / settings.getContentHeight();
            if (numRows < 0) {
                numRows = 0;
            }
            if (numRows >= settings.getRowCount()) {
                numRows = settings.getRowCount() - 1;
            }

            // For example, with 60 characters per line and numRows 2, the search starts at residue
            // 120, and queryY becomes relative to the top of that line.
            resPosRow += numRows * settings.getCharactersPerLine();
            queryY = checkY - (numRows * settings.getContentHeight());
        }
        queryY -= settings.getTopGap() + settings.getAnnotationsOffset();
        int graphTrackOrConsensus = model.getFirstSequenceIndex();

        //skip the global graph track and the 6 pixels that separate it from the sequences
        int yb2 = model.graphTracks.getTrackHeight(-2);
        // The 6 pixel gap is only skipped when a global graph exists and the first index is a real
        // sequence rather than the consensus (-1). This mirrors graphTopPadding and the ruler
        // spacing in locate.
        if (yb2 > 0 && graphTrackOrConsensus >= 0) {
            queryY -= 6;
        }
        queryY -= yb2;

        int treeStart = -1;
        if (settings.isTreeShown()) {
            if (settings.showsGaps()) {
                if ((model.hoverState.hasHover() && !model.ruler.isShown()) || queryY >= settings.getSequenceHeight(-1)) {
                    graphTrackOrConsensus = model.hoverState.getHoverIndex();
                } else {
                    graphTrackOrConsensus = -1;
                }
            } else {
                if (graphTrackOrConsensus < 0 && queryY >= settings.getSequenceHeight(-1)) {
                    queryY -= settings.getSequenceHeight(graphTrackOrConsensus) + 6;
                    graphTrackOrConsensus = 0;
                }
                if (graphTrackOrConsensus >= 0) {
                    treeStart = 0;
                    // With a tree shown, rows are blocks rather than sequences. The block is found
                    // here, and the sequence is resolved later from the block and the residue
                    // through getResidueIndex.
                    while (treeStart < model.blocks.getBlockCount() - 1 &&
                            queryY >= settings.getBlockHeight(treeStart)) {
                        treeStart++;
                        queryY -= settings.getBlockHeight(treeStart - 1);
                    }
                }
            }
        } else {
            //nonTree behaviour
            while (graphTrackOrConsensus < model.getSequenceCount() - 1 &&
                    queryY >= settings.getSequenceHeight(graphTrackOrConsensus)) {
                queryY -= settings.getSequenceHeight(graphTrackOrConsensus);
                if (graphTrackOrConsensus == -1) {
                    queryY -= 6;
                }
                graphTrackOrConsensus++;
            }
        }

        double queryX = point.getX() - settings.getLeftMargin() - settings.planeXPad;
        double roundDown = queryX - settings.columnWidth / 2.0;
        double roundUpAdd = settings.residueWidth / 2.0;

        if (roundUp) {
            roundDown += roundUpAdd;
        }


        if (model.wrapped) {
            int rowOffset = 0;
            if (model.displayOptions.isWrapped()) {
                rowOffset = (int) (resPosRow % model.displayOptions.blockSize);
            }
            // Works out how many block gaps lie to the left of the point in a wrapped line and
            // removes their width, so the division by residueWidth below sees gap-free x.
            // rowOffset accounts for a line that does not start at a block boundary.
            int useRow = (int) ((roundDown + settings.residueWidth * rowOffset) / settings.columnWidth / model.displayOptions.blockSize);
            roundDown -= settings.blockGap * useRow;
        }
        // The x is rounded to the nearest residue index, then nearestSite checks two sites on
        // either side against the real pixel x. For example, with residueWidth 10 and roundDown
        // 27, (27 + 5) / 10 gives 3, and sites 1 to 5 are compared.
        long residueLong = nearestSite((int) resPosRow, (int) ((roundDown + settings.residueWidth / 2.0) / settings.residueWidth),
                roundUp,
                allowInvalid,
                point.getX());

        // nearestSite works within one wrapped line, so the residues of all earlier lines are
        // added back. The sum is a long and is clamped below so that the cast to int cannot
        // overflow.
        residueLong += resPosRow;

        if (residueLong > Integer.MAX_VALUE) {
            residueLong = Integer.MAX_VALUE;
        }

        int residue = (int) residueLong;

        if (treeStart >= 0) {
            graphTrackOrConsensus = model.blocks.getResidueIndex(treeStart, residue);
        }
        // Clamps the sequence into the range from getFirstSequenceIndex to the last sequence, so
        // the lookups below never receive an out-of-range index.
        if (graphTrackOrConsensus < model.getFirstSequenceIndex()) {
            graphTrackOrConsensus = model.getFirstSequenceIndex();
        } else if (graphTrackOrConsensus >= model.getSequenceCount()) {
            graphTrackOrConsensus = model.getSequenceCount() - 1;
        }
        int seqLength = model.sequenceLengths.getSequenceLength(graphTrackOrConsensus);
        if (!allowInvalid) {
            if (ensurein) {
                //ensure we are less than the column count
                if (residue >= model.columnCount) {
                    residue = model.columnCount - 1;
                }
            } else {
                /*
                Example for roundUp:
                -ACGT-- (ABCD)

                If I move my pointer just to the right of the 'T', I want
                its coordinate to be '3'

                If I move my pointer to the right of the trailing '-', I want its
                coordinate to be 4.  If my sequence had 5 letters, I want to give the 5th
                letter

                If I just move my pointer right of the A, I want to give 'B', which is 1

                When not rounding up
                ABC then - then
                0123456

                If I move right of the A, I want to get 'B', with a 1
                If I move just before the T, I want 't', with a 3
                If I move just after the T, I want '-', with a 3
                */
                if (roundUp) {
                    if (residue > seqLength) {
                        residue = seqLength;
                    }
                } else {
                    if (residue >= seqLength) {
                        residue = seqLength - 1;
                    }
                }
            }
            if (residue < 0) {
                residue = 0;
            }
        }

        int annotationIndex = -1;
        int annotationSubInterval = 0;
        // Interval matching tolerance, in residues, that corresponds to about 3 pixels. When
        // residueWidth is above 3 this is 0; at 0.5 pixels per residue it is 6.
        int sampleTols = (int) (3.0 / settings.residueWidth);

        if (graphTrackOrConsensus >= 0) {
            queryY -= settings.getFrameOffset();
        }

        if (model.displayOptions.showsAnnotations && graphTrackOrConsensus >= 0 && queryX >= 0) {

            //test for annotations
            //note we account for frame offset in above code, so do not include it here
            int y3 = queryY - model.layout.getRowCenterPad(graphTrackOrConsensus) + 0;

            //subtract the features + graphs above
            y3 -= model.layout.getForwardFeatureHeight(graphTrackOrConsensus) +
                    model.graphTracks.getTrackHeight(graphTrackOrConsensus);


            // Pass 0 checks the annotations above the residues (getRightLayout) and pass 1 checks
            // those below (getLeftLayout). A match in the second pass overwrites one found in the
            // first.
            for (int i = 0; i < 2; i++) {
                boolean top = (i == 0);
                AnnotationRowLayout aligner = top ? annotations.getRightLayout(graphTrackOrConsensus) : annotations.getLeftLayout(graphTrackOrConsensus);

                int y2 = y3;
                //move start to row with first sub-object
                if (!top) {
                    if (model.displayOptions.compact) {
                        y2 -= settings.getRowHeight(graphTrackOrConsensus) + settings.getRowSpacing();
                    }
                    // For the lower layout, moves past the upper layout and, in compact mode, past
                    // the residue line, then adds back the indent that locate subtracts for bottom
                    // annotations.
                    y2 -= annotations.getRightLayout(graphTrackOrConsensus).getTotalLength() -
                            indentFor(graphTrackOrConsensus, aligner);
                } else {
                    y2 -= annotations.getRightLayout(graphTrackOrConsensus).getSpacerRows() * model.layout.getLineHeight();
                }


                for (int j = 0; j < aligner.getAnnotationCount(); j++) {
                    int row = aligner.getSortedIndex(j);
                    EditableAnnotation annotation = aligner.getAnnotation(
                            row);
                    int rowCenter = aligner.getAnnotationCenter(row);
                    int yb = aligner.getAnnotationExtent(row);
                    // Gives very thin annotations a hit band of at least 8 pixels, so they remain
                    // clickable.
                    yb = yb < 8 ? 8 : yb;
                    int yt = rowCenter - (yb / 2);
                    int yBottom;
                    yBottom = rowCenter + (yb / 2);

                    if (y2 >= yt && y2 <= yBottom) {
                        int index;

                        //obj 1-based
                        index = annotation.findIntervalIndex(residue + 1, sampleTols);


                        if (index < 0 && (model.coordinates.isTransposed()
                                || model.hasEditedGaps(graphTrackOrConsensus))) {
                            /* Since this could be in a gap we should check that.
                             * It probably isn't the best idea to check all the residues to see if there is an annotation
                             * so we check maybe 3 before and 3 after and hope that there is one.
                             */
                            int seqLen = model.sequenceLengths.getSequenceLength(graphTrackOrConsensus);
                            // Probes the same residue offset by whole multiples of the sequence
                            // length, from -3 to +3, stopping at the first match.
                            for (int k = -3; k <= 3 && index < 0; k++) {
                                index = annotation.findIntervalIndex(residue + 1 + k * seqLen, sampleTols);
                            }
                        }

                        if (index >= 0) {
                            annotationSubInterval = index;
                            // The location reports annotation.getFrame() as its annotation index,
                            // and the interval index as the sub index.
                            annotationIndex = annotation.getFrame();
                        }
                    }
                }
            }


        }
        //this is so we get the absolute residue within the sequence
        if (model.coordinates.isTransposed()) {
            // In transposed mode, residue indices run past the sequence length, so this folds them
            // back into the sequence. It is skipped when the length is 0, to avoid division by
            // zero.
            if (seqLength > 0) {
                residue = residue % seqLength;
            }
        }

        // The reported offsets are measured from the centre of the located residue, so positionOf
        // can rebuild the original point from them.
        Point2D newPoint = locateResidue(graphTrackOrConsensus, residue, -1);
        int offsetX = (int) point.getX() - (int) newPoint.getX();
        int offsetY = (int) point.getY() - (int) newPoint.getY();

        return new ResidueLocation(graphTrackOrConsensus, residue, annotationIndex,
                annotationSubInterval, offsetX, offsetY);
    }

    /**
     * Converts a hit test object into a screen location within the canvas
     *
     * @param coordinateObj the coordinate to convert into a location
     * @return the location in the canvas, in pixels, corresponding to coordinateObj
     */
    public Point2D positionOf(ResidueLocation coordinateObj) {
        Point2D newPoint = locateResidue(coordinateObj.sequence, coordinateObj.residue, -1);
        return new Point2D.Double(newPoint.getX() + coordinateObj.offsetX, newPoint.getY() + coordinateObj.offsetY);
    }

    private Point2D locateResidue(int seq, int res, int subinterval) {
        CanvasPosition offset = CanvasPosition.RESIDUES;
        if (subinterval >= 0) {
            offset = CanvasPosition.ANNOTATION;
        }
        return locate(seq, res, offset, subinterval, null);
    }

    public static class ResidueLocation {
        public int sequence;
        public int residue;
        public int annotationIndex;
        public int annotationSubIndex;
        public int offsetX, offsetY;


        public ResidueLocation(ResidueLocation other) {
            sequence = other.sequence;
            residue = other.residue;
            annotationIndex = other.annotationIndex;
            annotationSubIndex = other.annotationSubIndex;
            offsetX = other.offsetX;
            offsetY = other.offsetY;
        }

        public ResidueLocation(int sequence, int residue) {
            this(sequence, residue, -1, -1);
        }

        public ResidueLocation(int sequence, int residue, int annotationIndex, int annotationSubIndex) {
            this(sequence, residue, annotationIndex, annotationSubIndex, 0, 0);
        }

        public ResidueLocation(int sequence, int residue, int annotationIndex, int annotationSubIndex, int offsetX, int offsetY) {
            this.sequence = sequence;
            this.residue = residue;
            this.annotationIndex = annotationIndex;
            this.annotationSubIndex = annotationSubIndex;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * Equality and the hash code ignore annotationSubIndex.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResidueLocation that = (ResidueLocation) o;

            if (annotationIndex != that.annotationIndex) return false;
            if (residue != that.residue) return false;
            if (sequence != that.sequence) return false;
            if (offsetX != that.offsetX) return false;
            if (offsetY != that.offsetY) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequence;
            result = 31 * result + residue;
            result = 31 * result + annotationIndex;
            result = 31 * result + offsetX;
            result = 31 * result + offsetY;
            return result;
        }

        @Override
        public String toString() {
            return "seq=" + sequence + ", res=" + residue + ", anno=" + annotationIndex + ", offset=" + offsetX + "," +
                    offsetY;
        }
    }

    /**
     * Despite its name, this returns the x centre of a column in a given wrapped row, using the
     * same formula as locate.
     */
    private double rowY(final int row, final int currentResidue) {
        int column = currentResidue;

        //we need to figure out via wrapping if we are here, otherwise we may not be on the same block
        int wrapOffset = wrapRow(row + currentResidue);
        double x = settings.getLeftMargin() + settings.planeXPad + (column * settings.residueWidth) +
                (wrapOffset * settings.blockGap) +
                settings.columnWidth / 2.0;
        return x;
    }

    private int nearestSite(final int row, final int currentResidue, final boolean left, final boolean ensureWithin, final double x) {
        int res = currentResidue;

        // Without ensureWithin, negative columns start from 0, and candidates outside the canvas
        // get sentinel positions that far exceed any real x.
        if (!ensureWithin && res < 0) {
            res = 0;
        }

        //max the column within the possible sites in a line
        if (model.displayOptions.isWrapped()) {
            if (left) {
                if (res > settings.getCharactersPerLine()) {
                    res = settings.getCharactersPerLine();
                }
            } else {
                if (res >= settings.getCharactersPerLine()) {
                    res = settings.getCharactersPerLine() - 1;
                }
            }
        }


        double[] sites = new double[5];
        for (int i = 0; i < 5; i++) {
            int qres = res - 2 + i;
            double site = rowY(row, qres);

            //Determine if this site is invalid
            if (!ensureWithin && qres < 0) {
                site = -999999.0; //this is an invalid site, located far far away
            }
            if (!ensureWithin) {
                //Check for cases where we are off the canvas
                if (model.displayOptions.isWrapped()) {
                    if (qres >= settings.getCharactersPerLine() && qres < model.columnCount) {
                        site = Integer.MAX_VALUE;
                    }
                } else if (qres >= model.columnCount) {
                    site = Integer.MAX_VALUE;
                }
            }
            sites[i] = site;
        }

        //i is the position of the relative residue from -2 to +2
        //find the smallest delta relative
        int residueIndex = 0;
        if (left) {
            //return the first site 'i'
            for (int i = 0; i <= 4; i++) {
                // Rounding up returns the first candidate whose centre lies right of x. If none
                // does, it returns two past res.
                if (sites[i] > x) {
                    return res - 2 + i;
                }
            }
            //no site lies to the right of x
            return res + 2;
        } else {

            double smallestDelta = Double.MAX_VALUE;
            // Otherwise it returns the candidate centre closest to x; on ties, the leftmost wins.
            for (int i = 0; i <= 4; i++) {
                double t = Math.abs(sites[i] - x);
                if (t < smallestDelta) {
                    smallestDelta = t;
                    residueIndex = res - 2 + i;
                }
            }
        }
        return residueIndex;
    }


    /**
     * Get a range of columns that are visible in the provided canvas
     *
     * @param visibleRect a Rectangle representing the region in the canvas being considered
     * @return an array of 2 integers representing the start and end columns.
     *         All return values should be guaranteed to span all the columns inside the specified visibleRect, although they may span slightly more.
     */
    public int[] visibleColumnRange(Rectangle visibleRect) {

        Point start = visibleRect.getLocation();
        // The probe points are widened by 10 pixels, and each end moves out by one unless it is
        // already at a block edge. The returned range may therefore exceed the visible columns but
        // never fall short of them.
        start.translate(-10, 0);
        int visibleStartCol = model.hitTester.hitTest(start, false, true).residue;

        Point end = new Point((int) visibleRect.getMaxX(), (int) visibleRect.getMaxY());
        end.translate(10, 0);
        int visibleEndCol = model.hitTester.hitTest(end, false, true).residue;

        if (!isBlockStart(visibleStartCol)) visibleStartCol--;
        if (!isBlockEnd(visibleEndCol)) visibleEndCol++;

        return new int[]{visibleStartCol, visibleEndCol};

    }

    private boolean isBlockStart(final int residue) {
        if (residue == 0) {
            return true;
        }
        if (!model.displayOptions.isWrapped()) {
            return false;
        }
        return residue % model.layout.charactersPerLine == 0;

    }

    private boolean isBlockEnd(final int residue) {
        // The last valid column is getRowCount() - 1, which is how "column" is counted in this
        // model.
        if (residue == model.getRowCount() - 1) return true;
        if (!model.displayOptions.isWrapped()) {
            return false;
        }
        return residue % model.layout.charactersPerLine == model.layout.charactersPerLine - 1;
    }


    public static class HitRegion {
        private Rectangle bounds;
        private ResidueLocation target;

        public HitRegion(final Rectangle bounds, final ResidueLocation target) {
            this.bounds = bounds;
            this.target = target;
        }

        public Rectangle getBounds() {
            return bounds;
        }
    }

    /**
     * This enum defines the y offsets when locating an object on the canvas with locate().
     * Example: to return a point corresponding to sequence #3 and residue index #12, call
     * locate(3, 12, CanvasPosition.RESIDUES, null).
     * The Point2D that is returned will give you the coordinate at the middle of the residue.
     */
    public static enum CanvasPosition {
        TOP_OF_ALL_SEQUENCES,
        BOTTOM_OF_ALL_SEQUENCES,
        TOP_OF_THIS_SEQUENCE,
        BOTTOM_OF_THIS_SEQUENCE,
        SITE_NUMBERS,
        PER_SEQUENCE_SITE_NUMBERS,
        RESIDUES,
        REVERSE_COMPLEMENT_RESIDUES,
        TRANSLATION_RESIDUES,
        NAMES,
        ABOVE_RESIDUES,
        BELOW_RESIDUES,
        ANNOTATION, /* This means: 'at the given annotation row'. */
        ANNOTATION_TEXT_ABOVE_RESIDUES,
        ANNOTATION_TEXT_BELOW_RESIDUES,
        GRAPH, /* This means: 'at the given graph row'. */
        TREE,
        HORIZONTAL_RESIZE,
    }
    private long pointCount = 0; //keeping track of number of allocations
}
