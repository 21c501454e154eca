/*
 * Maps between canvas pixels and logical positions in a sequence viewer. getPosition builds a y
 * coordinate by adding vertical bands: headers, site numbers, graphs, the consensus gap,
 * annotation tracks and residue rows, chosen by a CanvasPosition. It builds x from the residue
 * column plus the spaces inserted between residues. getLocation does the reverse: it peels the
 * same bands off a point's y to find the sequence, estimates a residue from x, refines it with
 * findNearestResidue and then hit-tests annotation tracks. Both directions read the controller,
 * annotation manager and metrics given to the constructor, so they agree only while those describe
 * the same layout. Callers fill a list of CanvasRegion rectangles, which getLocation can let
 * override sequence and annotation hits.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIndex2;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Keeps no layout state of its own apart from the region list; every coordinate is recomputed on
 * each call from the three collaborators.
 */
@SuppressWarnings({"JavaDoc"})
public final class CanvasLayout {
    // Supplies viewport and view models, layout controls, consensus, names column and sequence
    // store, all read on every mapping.
    private SequenceViewerController document;
    // Gives, per sequence, the index of annotation tracks above the residues and the index below
    // them, plus each annotation's slot placement.
    private AnnotationManager annotationLayout;
    // Row heights, margins, residue and space widths and wrap geometry that both mapping
    // directions depend on.
    private SequenceLayout metrics;

    public CanvasLayout(SequenceViewerController document, AnnotationManager annotationLayout, SequenceLayout metrics) {
        this.annotationLayout = annotationLayout;
        this.document = document;
        this.metrics = metrics;
    }

    // A canvas rectangle tied to the Location it stands for; getRegionLocation returns the
    // location of the first region whose bounds contain a point.
    public static class CanvasRegion {
        private Rectangle bounds;
        private Location location;

        public CanvasRegion(Rectangle bounds, Location location) {
            this.bounds = bounds;
            this.location = location;
        }

        public Rectangle getBounds() {
            return bounds;
        }
    }

    // Chooses which vertical band getPosition targets. ANNOTATION and GRAPH need an inner index
    // and TRANSLATION_RESIDUES needs a frame. TOP_OF_ALL_SEQUENCES, SITE_NUMBERS,
    // UNDER_SITE_NUMBERS and BOTTOM_OF_ALL_SEQUENCES are treated as lying outside any sequence
    // row.
    public static enum CanvasPosition {
        TOP_OF_ALL_SEQUENCES,
        BOTTOM_OF_ALL_SEQUENCES,
        TOP_OF_THIS_SEQUENCE,
        BOTTOM_OF_THIS_SEQUENCE,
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
        ANNOTATION_TEXT_ABOVE_RESIDUES,
        ANNOTATION_TEXT_BELOW_RESIDUES,
        GRAPH,
        TREE,
        HORIZONTAL_RESIZE
    }

    // Centre of a residue cell. When p is non-null it is filled and returned, so callers can reuse
    // one point.
    public Point2D getPosition(final int sequenceNumber, final int position, final Point2D.Double p) {
        return getPosition(sequenceNumber, position, CanvasPosition.RESIDUES, p);
    }

    public Point2D getPosition(final int sequenceNumber, final int position, final CanvasPosition loc,
                               final Point2D.Double p) {
        return getPosition(sequenceNumber, position, loc, -1, p);
    }

    public Point2D getPosition(final int sequenceNumber, final int position, final CanvasPosition location,
                               final int annotationNumber, final Point2D.Double p) {
        return getPosition(sequenceNumber, position, location, annotationNumber, null, p);
    }

    public Point2D getPosition(final int sequenceNumber, final int position, final CanvasPosition loc,
                               final SequenceViewerTranslationFrame frame, final Point2D.Double p) {
        return getPosition(sequenceNumber, position, loc, -1, frame, p);
    }

    // Adds the height of every band above the requested one, in a fixed order, then maps position
    // to a column. The checks on innerNumber and frame are asserts, so they only apply when
    // assertions are enabled. sequenceNumber -1 is accepted and uses the row whose height is read
    // as getRowHeight(-1). A sequenceNumber equal to the sequence count selects the view-wide
    // graph slot.
    public Point2D getPosition(final int sequenceNumber, final int position, CanvasPosition locationParam,
                               final int innerNumber, final SequenceViewerTranslationFrame frame, Point2D.Double p) {
        if (sequenceNumber < -1) throw new IllegalArgumentException("sequencenumber should not be =" + sequenceNumber);

        if (locationParam != CanvasPosition.ANNOTATION && locationParam != CanvasPosition.GRAPH) {
            assert innerNumber == -1;
        }
        int annotationNumber = -1;
        int graphNumber = -1;
        if (locationParam == CanvasPosition.ANNOTATION) {
            annotationNumber = innerNumber;
            assert annotationNumber >= 0;
        }
        if (locationParam == CanvasPosition.GRAPH) {
            graphNumber = innerNumber;
            assert graphNumber >= 0;
        }

        if (locationParam == CanvasPosition.TRANSLATION_RESIDUES) {
            assert frame != null;
        } else {
            assert frame == null;
        }

        double y = 0;

        // Height of one residue row. Each shown complement or translation row below the forward
        // strand adds another of these.
        final int height = metrics.getRowBottomOffset(sequenceNumber);

        final int residueHeight = height + metrics.getFrameRowsHeight();
        int belowResidue = residueHeight;
        // With bases hidden, a real sequence's residue block takes no space, so bands below it
        // start right under the above-annotation tracks.
        if (sequenceNumber >= 0 && (Boolean) document.controls.layout.hideBases.getValue()) {
            belowResidue = 0;
        }

        // Bands outside any sequence row skip the consensus gap, the view-wide graph offset and
        // the row's residue offset that are added further down.
        boolean inSequence = true;
        if (locationParam == CanvasPosition.TOP_OF_ALL_SEQUENCES
                || locationParam == CanvasPosition.SITE_NUMBERS
                || locationParam == CanvasPosition.UNDER_SITE_NUMBERS
                || locationParam == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            inSequence = false;
        }

        // set y depending on the given location
        if (locationParam == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES) {
            y += height;
            for (SequenceViewerTranslationFrame frame1 : SequenceViewerTranslationFrame.values()) {
                if (frame1.getRenderingPosition() <= 2 && metrics.isTranslationShown(frame1))
                    y += height;
            }
            locationParam = CanvasPosition.RESIDUES;
        }
        // A frame's row lies below the forward row, below the complement when the frame renders at
        // position 3 or more, and below each shown frame with a lower rendering position. For a
        // frame at 4 with the complement and frames at 0 and 3 shown, y is 4 × height and then 4.5
        // × height after centring.
        if (locationParam == CanvasPosition.TRANSLATION_RESIDUES) {
            y += height;
            if (frame.getRenderingPosition() >= 3 && metrics.isComplementShown()) {
                y += height;
            }
            for (SequenceViewerTranslationFrame frame1 : SequenceViewerTranslationFrame.values()) {
                if (metrics.isTranslationShown(frame1) && frame1.getRenderingPosition() < frame.getRenderingPosition()) {
                    y += height;
                }
            }
            locationParam = CanvasPosition.RESIDUES;
        }
        // ABOVE_RESIDUES becomes RESIDUES without centring, so it marks the top edge.
        // BELOW_RESIDUES skips the whole residue block. Plain RESIDUES, TREE and NAMES are centred
        // in the first row.
        if (locationParam == CanvasPosition.ABOVE_RESIDUES) {
            locationParam = CanvasPosition.RESIDUES;
        } else if (locationParam == CanvasPosition.BELOW_RESIDUES) {
            y += belowResidue;
            locationParam = CanvasPosition.RESIDUES;
        } else if (locationParam == CanvasPosition.RESIDUES ||
                locationParam == CanvasPosition.TREE ||
                locationParam == CanvasPosition.NAMES) {
            y += (height / 2);
        }

        // Every band except the whole-view and whole-sequence edges and the view-wide site numbers
        // sits below this sequence's header.
        if (locationParam != CanvasPosition.TOP_OF_ALL_SEQUENCES && locationParam != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES
                && locationParam != CanvasPosition.TOP_OF_THIS_SEQUENCE && locationParam != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE &&
                locationParam != CanvasPosition.SITE_NUMBERS && locationParam != CanvasPosition.UNDER_SITE_NUMBERS) {
            y += document.viewportModel.getSequenceHeaderHeight(sequenceNumber);
        }
        // Residue-like bands sit below all tracks of the above-annotation index.
        if (locationParam == CanvasPosition.RESIDUES || locationParam == CanvasPosition.ABOVE_RESIDUES ||
                locationParam == CanvasPosition.BELOW_RESIDUES || locationParam == CanvasPosition.TREE
                || locationParam == CanvasPosition.NAMES)
            y += annotationLayout.getAboveIndex(sequenceNumber).getHeight();
        if (locationParam == CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
            y += document.viewportModel.getSequenceHeight(sequenceNumber);
        }
        if (locationParam == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            y += document.viewportModel.getTotalHeight();
        }

        boolean graphOfSequence = false;
        boolean graphBelowResidues = false;
        boolean graphAboveResidues = false;
        int totalSequences = document.getSequenceCount();

        // -2 addresses the graphs shared by the whole view, the same slot getGraphOffset measures.
        int graphIndex = (sequenceNumber == totalSequences) ? -2 : sequenceNumber;

        // Places y at the vertical centre of the graph numbered graphNumber. Graphs below the
        // residues also move past this row's graph height. Only earlier graphs with the same
        // default location are summed, by slot height, and then half the graph height and its top
        // margin are added.
        if (locationParam == CanvasPosition.GRAPH) {
            graphOfSequence = sequenceNumber < totalSequences;
            SequenceGraph2 graph = document.viewModel.getGraph(graphIndex, graphNumber);
            SequenceGraph.Location thisLoc = graph.getSequenceGraph().getDefaultLocation();
            if ((graphIndex != -2) || thisLoc == SequenceGraph.Location.BELOW_RESIDUES) {
                y += getGraphOffset();
            }
            if (thisLoc == SequenceGraph.Location.BELOW_RESIDUES) {
                y += document.viewModel.getGraphsHeight(sequenceNumber);
                graphBelowResidues = graphOfSequence;
            } else {
                graphAboveResidues = graphOfSequence;
                // For the view-wide slot above residues, this takes off the row's residue offset,
                // which is added back near the end for every in-sequence band, and also the
                // 6-pixel consensus gap when the consensus is shown.
                if (graphIndex == -2) {
                    y -= metrics.getResidueOffset(sequenceNumber);
                    if (document.consensus.isVisible()) y -= 6;
                }
            }
            // add preceding graph heights
            for (int i = 0; i < graphNumber; i++) {
                SequenceGraph2 graph2 = document.viewModel.getGraph(graphIndex, i);
                if (thisLoc == graph2.getSequenceGraph().getDefaultLocation()) {
                    y += graph2.getSlotHeight();
                }
            }
            // add half graph height
            y += graph.getHeight() / 2 + graph.getTopMargin();
        } else if (locationParam != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS && locationParam != CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS
                && inSequence && locationParam != CanvasPosition.TOP_OF_THIS_SEQUENCE && locationParam != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
            // Other in-sequence bands, except per-sequence site numbers and the sequence's own top
            // and bottom, lie below the per-sequence site numbers and this row's graphs.
            y += document.viewportModel.getPerSequenceSiteNumbersHeight(sequenceNumber) + document.viewModel.getGraphsHeight(graphIndex);
        }

        if ((locationParam == CanvasPosition.RESIDUES || locationParam == CanvasPosition.TREE
                || locationParam == CanvasPosition.NAMES || locationParam == CanvasPosition.ANNOTATION
                || graphOfSequence
                || locationParam == CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES
                || locationParam == CanvasPosition.ANNOTATION_TEXT_BELOW_RESIDUES
                || locationParam == CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS) && sequenceNumber >= 0) {
            y += metrics.getTopPadding();
        }
        if ((locationParam == CanvasPosition.TREE || locationParam == CanvasPosition.NAMES) && sequenceNumber >= 0
                && (Boolean) document.controls.layout.hideBases.getValue()) {
            y -= metrics.getTopPadding();
        }

        if (locationParam == CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES) {
        }

        // Goes past the above tracks and the residue block, then to the below index's height less
        // its track rows. Text below the residues therefore starts where the below tracks end.
        if (locationParam == CanvasPosition.ANNOTATION_TEXT_BELOW_RESIDUES) {
            y += annotationLayout.getAboveIndex(sequenceNumber).getHeight() + belowResidue;
            AnnotationIndex2 annotationIndexInfo = annotationLayout.getBelowIndex(sequenceNumber);
            y += annotationIndexInfo.getHeight() - annotationIndexInfo.getRowCount()
                    * document.viewportModel.getTrackHeight();
        }

        // In compact annotation mode, overhanging annotation labels shift the row up. The right
        // overhang always applies. The left overhang is added only for bands that are not residue,
        // name or tree anchors.
        if (
                (sequenceNumber >= -1 && sequenceNumber < totalSequences)
                        && (
                        locationParam != CanvasPosition.ANNOTATION &&
                                locationParam != CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES &&
                                locationParam != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS &&
                                locationParam != CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS &&
                                locationParam != CanvasPosition.TOP_OF_ALL_SEQUENCES &&
                                locationParam != CanvasPosition.TOP_OF_THIS_SEQUENCE &&
                                locationParam != CanvasPosition.SITE_NUMBERS &&
                                locationParam != CanvasPosition.UNDER_SITE_NUMBERS &&
                                locationParam != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE &&
                                locationParam != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES &&
                                !graphAboveResidues)
                ) {
            AnnotationIndex2 trackedInfo = annotationLayout.getAboveIndex(sequenceNumber);
            AnnotationIndex2 standardInfo = annotationLayout.getBelowIndex(sequenceNumber);

            // The below index goes in as the first argument and the above index as the second, so
            // overhang is counted only when the below index has none and the above one does.
            int width = getRightAnnotationOffset(sequenceNumber, standardInfo, trackedInfo);
            if (locationParam == CanvasPosition.RESIDUES || locationParam == CanvasPosition.NAMES ||
                    locationParam == CanvasPosition.TREE ||
                    locationParam == CanvasPosition.ABOVE_RESIDUES || locationParam == CanvasPosition.BELOW_RESIDUES) {
            } else {
                width += getLeftAnnotationOffset(sequenceNumber, standardInfo);
            }

            y -= width;
        }

        // A placement has either an above slot or a below slot, and the asserts require exactly
        // one to be non-negative. An above slot adds its track y plus the track rows of the above
        // index. A below slot goes past the above index and the residue block, adds the track y
        // and takes off the left overhang.
        if (locationParam == CanvasPosition.ANNOTATION) {
            AnnotationIndex2 trackedInfo = annotationLayout.getAboveIndex(sequenceNumber);
            AnnotationIndex2 standardInfo = annotationLayout.getBelowIndex(sequenceNumber);
            double localOffset = 0;
            int slot = annotationLayout.getPlacement(sequenceNumber, annotationNumber).getAboveSlot();
            int topSlot = annotationLayout.getPlacement(sequenceNumber, annotationNumber).getBelowSlot();
            if (slot >= 0) {
                assert topSlot < 0;
                localOffset += trackedInfo.getTrackY(slot)
                        + trackedInfo.getRowCount() * document.viewportModel.getTrackHeight();
            } else {
                assert topSlot >= 0;
                localOffset += trackedInfo.getHeight() + belowResidue + standardInfo.getTrackY(topSlot)
                        - getLeftAnnotationOffset(sequenceNumber, standardInfo);
            }
            y += localOffset;
        }
        // A sequence's own graphs placed below the residues come after the residue block and both
        // annotation indexes.
        if (graphBelowResidues) {
            y += belowResidue;
            y += annotationLayout.getAboveIndex(sequenceNumber).getHeight()
                    + annotationLayout.getBelowIndex(sequenceNumber).getHeight();
        }

        // Keeps a name label of the current text height inside its row. With text height 12 and
        // row height 40, edgeBuffer is 7 and y is clamped to the range 7 to 32.
        if (locationParam == CanvasPosition.NAMES) {
            int edgeBuffer = document.sequenceNames.getTextHeight() / 2 + 1;
            if (y > metrics.getRowHeight(sequenceNumber) - 1 - edgeBuffer) y = metrics.getRowHeight(sequenceNumber) - 1 - edgeBuffer;
            if (y < edgeBuffer) y = edgeBuffer;
        }

        // When the consensus is shown, real sequences start below its row plus a 6-pixel gap.
        if (inSequence) {
            if (document.consensus.isVisible() && sequenceNumber >= 0) {
                y += metrics.getRowHeight(-1) + 6;
            }
        }

        // The view-wide graph band comes before every in-sequence position except row -1 and
        // GRAPH, which has already added it where needed.
        if (locationParam != CanvasPosition.GRAPH &&
                sequenceNumber != -1 &&
                inSequence) {
            y += getGraphOffset();
        }
        // The view header and site-number band come before everything except the whole-view edges.
        // SITE_NUMBERS stops at the top of the site-number band.
        if (locationParam != CanvasPosition.TOP_OF_ALL_SEQUENCES && locationParam != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            y += metrics.getHeaderHeight();
            if (locationParam != CanvasPosition.SITE_NUMBERS) {
                y += metrics.getSiteNumbersHeight();
            }
        }
        // Turns the layout-relative y into canvas coordinates using the viewport's y origin.
        y += document.viewportModel.getYOrigin();

        // The row's starting offset in the stack of sequences, the same value getLocation
        // binary-searches.
        if (inSequence) {
            y += metrics.getResidueOffset(sequenceNumber);
        }

        assert annotationNumber != -2;
        int gapNumber = getSpaceCount(position);

        double seqPos = position;

        // Wrapping moves y down whole lines and keeps only the column. With 100 residues per line,
        // position 250 becomes column 50 two lines down. The cast to long does the multiplication
        // in 64 bits. Negative positions are left unwrapped.
        if (document.controls.layout.wrap.getBooleanValue()) {
            if (position >= 0) {
                int wrappedSeqPos = position % metrics.getResiduesPerLine();
                y += (position / metrics.getResiduesPerLine()) * (long) metrics.getLineHeight();
                seqPos = wrappedSeqPos;
            }
        }

        // Residue columns start after the left margin, the inset and, when names are shown, the
        // names column. A circular layout starts at 0.
        double x = metrics.getLeftMargin() + metrics.leftInset +
                (metrics.showNames ? document.sequenceNames.getWidth() : 0);
        if (document.layoutRenderer.isCircular()) {
            x = 0;
        }

        // TREE gets a fixed x and HORIZONTAL_RESIZE sits 5 pixels left of the residue area.
        // Otherwise the cell centre is seqPos × residueWidth + spaces × spaceWidth + charWidth/2.
        // Column 10 with width 8, two spaces of width 4 and charWidth 7 gives 80 + 8 + 3.5 = 91.5
        // past the start.
        if (locationParam == CanvasPosition.TREE) {
            x = 4 + metrics.leftInset;
        } else if (locationParam == CanvasPosition.HORIZONTAL_RESIZE) {
            x -= 5;
        } else {
            x += (seqPos * metrics.residueWidth) + (gapNumber * metrics.spaceWidth) + (metrics.charWidth / 2.0d);
        }

        // Names are anchored just after the sequence mapper's width, replacing any x computed
        // above.
        if (locationParam == CanvasPosition.NAMES) {
            x = 4 + metrics.leftInset + document.sequenceMapper.getWidth();
        }
        // A new point is allocated only when the caller passed none, and each such allocation is
        // counted.
        if(p == null) {
            p = new Point2D.Double();
            newPointCount ++;
        }
        p.setLocation(x, y);
        return p;
    }

    // Counts points allocated by getPosition because the caller passed null; this is the only
    // place it is incremented.
    private long newPointCount = 0;

    // Half of the first track's overhang plus one, added to the row-bottom offset, in compact mode
    // only. An overhang of 9 and a row-bottom offset of 12 give (10 + 12) / 2 = 11 pixels.
    private int getLeftAnnotationOffset(int sequenceNumber, AnnotationIndex2 index) {
        int offset = 0;
        if (metrics.isCompactAnnotations() && index.hasOverhang()) {
            double charWidth = metrics.getRowBottomOffset(sequenceNumber);
            double leftWidth = index.getOverhang(0) + 1;
            offset = (int) ((leftWidth + charWidth) / 2);
        }
        return offset;
    }

    // Counts only in compact, uncollapsed mode when the first argument has no overhang and the
    // second has. It uses the second index's last-track overhang plus the row-bottom offset plus
    // 2, halved with integer division: 7 + 14 = 21 gives 10.
    private int getRightAnnotationOffset(int sequenceNumber, AnnotationIndex2 trackedInfo, AnnotationIndex2 standardInfo) {
        int width = 0;
        if (metrics.isCompactAnnotations() && (!trackedInfo.hasOverhang() && standardInfo.hasOverhang()) && !document.annotationManager.isCollapsed()) {
            double charWidth = metrics.getRowBottomOffset(sequenceNumber) + 2;
            double rightWidth = standardInfo.getOverhang(standardInfo.getTrackCount() - 1);
            width += (int) (rightWidth + charWidth) / 2;
        }
        return width;
    }

    // Height of the view-wide graph band. It adds a 6-pixel separator when the band is non-empty
    // and no consensus is shown; otherwise the consensus handling supplies the gap.
    private int getGraphOffset() {
        int graphVOffset = document.viewModel.getGraphsHeight(-2);
        if (graphVOffset > 0 && !document.consensus.isVisible()) {
            graphVOffset += 6;
        }
        return graphVOffset;
    }

    // Number of display spaces before a position in amino-acid documents with a positive
    // gapOffset, one every freq residues. With wrapping, the column is used and wrapSpaces carries
    // the phase of the line start. With freq 10 and 25 per line, position 32 is column 7, the
    // phase is 25 % 10 = 5, and (7 + 5) / 10 gives 1 space.
    private int getSpaceCount(int position) {
        int wrapSpaces = 0;
        int freq = (Integer) document.controls.layout.frequencyOfSpaces.getValue();
        if (document.controls.layout.wrap.getBooleanValue()) {
            int wrappedSeqPos = position % metrics.getResiduesPerLine();
            if (document.aminoAcid) {
                wrapSpaces = (position - wrappedSeqPos) % freq;
            }
            position = wrappedSeqPos;
        }

        int gapNumber = 0;
        if (document.aminoAcid && document.gapOffset > 0) {
            gapNumber = (position + wrapSpaces) / freq;
            // A circular layout treats gapOffset as the row width, with ceil(width/freq) spaces
            // per row. For width 25 and freq 10 that is 3 per row, and position 57 gives 2 × 3 +
            // (7 / 10) = 6 spaces.
            if (document.layoutRenderer.isCircular()) {
                int width = document.gapOffset;
                int xOffset = position / width;
                int columns = (width + freq - 1) / freq;
                gapNumber = (xOffset * columns) + (position % width / freq);
            }
        }
        return gapNumber;
    }

    // Appends to the existing regions instead of replacing them; call clearRegions first to drop
    // regions from an earlier layout.
    public void setRegions(List<CanvasRegion> sequenceAnnotations) {
        this.regions.addAll(sequenceAnnotations);
    }

    // Replaces the list rather than emptying it, so a list already handed out by getRegions keeps
    // its old contents.
    public void clearRegions() {
        this.regions = new ArrayList<CanvasRegion>();
    }

    public List<CanvasRegion> getRegions() {
        return regions;
    }

    // Regions are tested in insertion order, the first containing one wins, and null means no
    // region matched.
    private Location getRegionLocation(Point2D point) {
        for (CanvasRegion region : regions) {
            if (region.bounds.contains(point)) {
                return region.location;
            }
        }
        return null;
    }

    private List<CanvasRegion> regions = new ArrayList<CanvasRegion>();

    // Defaults to clamping to the sequence, ignoring regions and using no vertical fuzz.
    public Location getLocation(final Point2D point, final boolean onRightSideOfResidue, final boolean allowOverhang) {
        return getLocation(point, onRightSideOfResidue, allowOverhang, false);
    }

    public Location getLocation(final Point2D point, final boolean onRightSideOfResidue, final boolean allowOverhang, boolean unbounded) {
        return getLocation(point, onRightSideOfResidue, allowOverhang, unbounded, false);
    }


    public Location getLocation(final Point2D point, final boolean onRightSideOfResidue, final boolean allowOverhang, boolean beyondBounds, final boolean respectAnnotations) {
        return getLocation(point, onRightSideOfResidue, allowOverhang, beyondBounds, respectAnnotations, 0);
    }


    // With respectAnnotations, the point is first converted by the renderer's toLinearPoint and
    // mapped without regions. A region containing the original point then replaces the sequence
    // and annotation fields, while the residue and offsets are kept. Otherwise y is peeled band by
    // band in the reverse of getPosition's order.
    public Location getLocation(final Point2D point, final boolean onRightSideOfResidue, final boolean allowOverhang, boolean beyondBounds, boolean respectAnnotations, int yFuzz) {
        if (respectAnnotations) {
            Location location = getLocation(document.layoutRenderer.toLinearPoint(new Point((int) point.getX(), (int) point.getY())),
                    onRightSideOfResidue, allowOverhang, beyondBounds, false);
            Location regionLocation = getRegionLocation(point);
            if (regionLocation != null) {
                location.sequenceNumber = regionLocation.sequenceNumber;
                location.annotationIntervalNumber = regionLocation.annotationIntervalNumber;
                location.annotationNumber = regionLocation.annotationNumber;
            }
            return location;
        }
        // A null point maps to sequence -1, residue -1.
        if (point == null) {
            return new Location(-1, -1);
        }
        long wrapPos = 0;
        int basePos = (int) point.getY() - document.viewportModel.getYOrigin();

        if (document.controls.layout.wrap.getBooleanValue()) {
            int wrapNum = basePos / metrics.getLineHeight();
            if (wrapNum < 0) wrapNum = 0;
            if (wrapNum >= metrics.getLineCount()) wrapNum = metrics.getLineCount() - 1;

            wrapPos += (wrapNum * metrics.getResiduesPerLine());
            basePos -= wrapNum * (metrics.getLineHeight());
        }

        // remove the header rows above the sequences
        basePos -= (metrics.getHeaderHeight() + metrics.getSiteNumbersHeight());

        // find which sequence
        int seqNum = document.getStartOffset();
        // seqNum begins at the controller's start offset, which may be -1. The 6-pixel graph
        // separator is removed only when sequences start at 0 or above.
        int graphHeight = document.viewModel.getGraphsHeight(-2);
        if (graphHeight > 0 && seqNum >= 0) basePos -= 6;
        basePos -= graphHeight;

        int contigNumber = -1; // contig Number associated with this sequence

        // In a single contig, the point belongs to the reference sequence when the reference is
        // active without a consensus, or when it lies below row -1. Otherwise it belongs to row
        // -1. With several contigs, contig heights are walked, and the last contig takes any
        // remaining height.
        if (metrics.isContigLayout()) {
            // inside a contig
            if (metrics.isSingleContig()) {
                if ((document.contigReference.isActive() && !document.consensus.isVisible())
                        || basePos >= metrics.getRowHeight(-1)) {
                    if (document.consensus.isVisible()) {
                        basePos -= metrics.getRowHeight(-1) + 6;
                    }
                    seqNum = document.contigReference.getSequenceNumber();
                } else {
                    seqNum = -1;
                }

            } else {
                // MA view
                if (seqNum < 0 && basePos >= metrics.getRowHeight(-1)) {
                    basePos -= metrics.getRowHeight(seqNum) + 6;
                    seqNum = 0;
                }

                if (seqNum >= 0) {
                    contigNumber = 0;
                    while (contigNumber < document.contigOrdering.getContigCount() - 1
                            && basePos >= metrics.getContigHeight(contigNumber)) {
                        basePos -= metrics.getContigHeight(contigNumber);
                        contigNumber++;
                    }
                }
            }
        } else {
            // Not in a contig

            if (seqNum == -1 && basePos >= metrics.getRowHeight(seqNum)) {
                basePos -= metrics.getRowHeight(seqNum);
                basePos -= 6;

                seqNum++;
            }
            if (seqNum >= 0) {
                // binary chop to find it
                int l = seqNum + 1;
                int r = document.getSequenceCount();
                while (l < r) {
                    int m = (l + r) / 2;
                    int offset2 = 0;
                    offset2 = metrics.getResidueOffset(m);
                    if (basePos < offset2) {
                        r = m;
                    } else {
                        l = m + 1;
                    }
                }
                seqNum = l - 1;
                basePos -= metrics.getResidueOffset(seqNum);

                // step forwards in case the heights are non-standard
                while (seqNum < document.getSequenceCount() - 1
                        && basePos >= metrics.getRowHeight(seqNum)) {
                    basePos -= metrics.getRowHeight(seqNum);
                    seqNum++;
                }
            }
        }

        // For row -1 the graph band is given back, so basePos again counts from the top of that
        // band.
        if (seqNum < 0) basePos += graphHeight;

        // horizontal bit of mapping, now find actual position using (a mix of)
        // linear interpolation and iteration
        double residueX = point.getX()
                - metrics.getLeftMargin()
                - metrics.leftInset;
        double nt = residueX;

        nt -= metrics.charWidth / 2.0d;

        if (onRightSideOfResidue) {
            nt += metrics.residueWidth / 2.0d;
        }

        // Removes the width of the spaces estimated to lie before the pointer. With wrapping, the
        // phase comes from the line's first residue modulo the space frequency.
        if (document.aminoAcid) {
            int frequencyOfSpaces = 0;
            if (document.controls.layout.wrap.getBooleanValue()) {
                frequencyOfSpaces = (int) (wrapPos % (Integer) document.controls.layout.frequencyOfSpaces.getValue());
            }
            double spacesWidth = (int) ((nt + frequencyOfSpaces * metrics.residueWidth) / metrics.charWidth / (Integer) document.controls.layout.frequencyOfSpaces.getValue()) * metrics.spaceWidth;
            nt -= spacesWidth;
        }

        // the nearest pos will be within two of there
        int approxPos = (int) wrapPos + (int) ((nt + metrics.residueWidth / 2.0d) / metrics.residueWidth);

        long position = findNearestResidue((int) wrapPos, approxPos - (int) wrapPos,
                onRightSideOfResidue, beyondBounds, point.getX()) + wrapPos;
        // Caps the sum before it is narrowed to int.
        if (position > Integer.MAX_VALUE) position = Integer.MAX_VALUE;

        int currentPos = (int) position;

        // In a multi-contig layout the sequence depends on both the contig and the residue column,
        // so it is looked up only now.
        if (contigNumber >= 0) {
            // find the actual sequence number
            seqNum = document.contigOrdering.getSequenceNumber(contigNumber, currentPos, false);
        }

        // clamp to the valid sequence range
        if (seqNum < document.getStartOffset()) {
            seqNum = document.getStartOffset();
        } else if (seqNum >= document.getSequenceCount()) {
            seqNum = document.getSequenceCount() - 1;
        }

        int sequenceLength = document.sequenceStore.getLength(seqNum);
        // Unless beyondBounds is set, the residue is clamped to 0..length, or 0..gapOffset when
        // overhang is allowed, minus one for a residue as opposed to a boundary. For length 100
        // that is 99 on the left side and 100 on the right.
        if (!beyondBounds) {
            int maxGap = sequenceLength;

            if (allowOverhang) {
                maxGap = document.gapOffset;
            }
            if (!onRightSideOfResidue) {
                maxGap -= 1;
            }
            if (currentPos > maxGap) currentPos = maxGap;
            if (currentPos < 0) currentPos = 0;
        }

        int annoNumber = -1;

        // *** annotation bit ****************************************************
        int annoBaseFuzz = (int) (3.0 / metrics.residueWidth);
        int fuzz =
                Math.max(1, (int) Math.round((3 + yFuzz) / metrics.residueWidth));
        int annoIntervalNumber = 0;

        // Removes the padding, per-sequence site numbers, header and row graphs, so basePos is
        // measured from the top of the above-annotation index.
        if (seqNum >= 0) {
            basePos -= metrics.getTopPadding();
        }

        if ((Boolean) document.controls.annotations.showAnnotations.getValue()) {
            if (seqNum >= -1 && residueX >= 0) {
                AnnotationIndex2 indx;
                basePos -= document.viewportModel.getPerSequenceSiteNumbersHeight(seqNum);
                basePos += 0;
                basePos -= document.viewportModel.getSequenceHeaderHeight(seqNum)
                        + document.viewModel.getGraphsHeight(seqNum);

                // first the annotations above the residues, then those below
                for (int j = 0; j < 2; j++) {
                    indx = (j == 0) ? annotationLayout.getAboveIndex(seqNum) : annotationLayout.getBelowIndex(seqNum);
                    int by = basePos;
                    if (j != 0) {
                        if (!(Boolean) document.controls.layout.hideBases.getValue()) {
                            by -= (metrics.getRowBottomOffset(seqNum) + metrics.getFrameRowsHeight());
                        }
                        by -= annotationLayout.getAboveIndex(seqNum).getHeight();
                        by += getLeftAnnotationOffset(seqNum, indx);
                    } else {
                        by -= annotationLayout.getAboveIndex(seqNum).getRowCount()
                                * document.viewportModel.getTrackHeight();
                    }
                    // in the proper region?
                    if (by >= -4 && by <= indx.getHeight() + 4) {
                        // A second pass with the wider fuzz runs only when yFuzz is positive and
                        // the first pass found nothing.
                        for (int g = 0; g < ((yFuzz > 0) ? 2 : 1) && (g <= 0 || annoNumber < 0); g++) {
                            for (int r = 0; r < indx.getAnnotationCount(); r++) {
                                int fz = (g == 0) ? annoBaseFuzz : fuzz;

                                // Annotations are visited in sorted order and later matches
                                // overwrite earlier ones, so the last match in that order wins.
                                int index = indx.getSortedIndex(r);

                                AnnotationRecord2 anno = indx
                                        .getAnnotation(index);

                                int yTrack = indx.getTrackY(index);

                                // adjust if very small
                                int trackHeight
                                        = indx.getTrackHeight(index);
                                // Thin tracks are hit-tested as 8 pixels high, reaching 4 pixels
                                // either side of their centre.
                                if (trackHeight < 8) {
                                    trackHeight = 8;
                                }
                                if (by >= yTrack - trackHeight / 2
                                        && by <= yTrack + trackHeight / 2) {
                                    // Annotation intervals are queried at currentPos + 1, one
                                    // above the residue number.
                                    int interval = anno.getIntervalAt(currentPos + 1, fz);
                                    // On circular sequences, it retries copies shifted by -3 to +3
                                    // sequence lengths until one hits. With length 1000, residue
                                    // 1005 is also tested as 6.
                                    if (interval < 0 &&
                                            (document.layoutRenderer.isCircular() ||
                                                    document.isCircular(seqNum))
                                            ) {
                                        int width = document.sequenceStore.getLength(seqNum);
                                        for (int cnt = -3; cnt <= 3 && interval < 0; cnt++) {
                                            interval = anno.getIntervalAt(currentPos + 1 + (width * cnt), fz);
                                        }
                                    }

                                    if (interval >= 0) {
                                        annoIntervalNumber = interval;
                                        annoNumber = anno.getAnnotationNumber();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A circular layout folds the residue back into 0..length-1; a zero length is left alone
        // to avoid dividing by zero.
        if (document.layoutRenderer.isCircular()) {
            if (sequenceLength > 0)
                currentPos = currentPos % sequenceLength;
        }

        // The offsets are measured from the residue's centre as getPosition computes it, so
        // getLocationPoint can rebuild the exact pixel.
        Point2D pt = getResidueBasePosition(seqNum, currentPos, -1);
        int dx = (int) point.getX() - (int) pt.getX();
        int dy = (int) point.getY() - (int) pt.getY();
        return new Location(seqNum, currentPos, annoNumber, annoIntervalNumber, dx, dy);
    }

    // Inverse of getLocation's offsets: the residue centre plus the stored x and y offsets.
    public Point2D getLocationPoint(Location location) {
        final Point2D residueBasePosition = getResidueBasePosition(location.sequenceNumber, location.residueNumber, -1);
        return new Point2D.Double(residueBasePosition.getX() + location.xOffset, residueBasePosition.getY() + location.yOffset);
    }

    // A non-negative inner number anchors to that annotation; otherwise it anchors to the residue
    // centre.
    private Point2D getResidueBasePosition(int sequenceNumber, int position, int innerNumber) {
        CanvasPosition loc = CanvasPosition.RESIDUES;
        if (innerNumber >= 0) {
            loc = CanvasPosition.ANNOTATION;
        }
        return getPosition(sequenceNumber, position, loc, innerNumber, null);
    }


    // x of a column centre within a line. The spaces are counted at sequenceNumber + position, and
    // findNearestResidue passes the line's first residue as sequenceNumber.
    private double getResidueOffset(int sequenceNumber, int position) {
        int gapNumber = getSpaceCount(sequenceNumber + position);
        return metrics.getLeftMargin() + metrics.leftInset + (position * metrics.residueWidth) + (gapNumber * metrics.spaceWidth) + (metrics.charWidth / 2.0d);
    }

    // pos is a column relative to the line start. The x of the five columns pos-2..pos+2 is
    // computed and the best one chosen. The allowOverhang parameter receives getLocation's
    // beyondBounds flag.
    private int findNearestResidue(final int wrapPos, final int pos, final boolean onRightSideOfResidue,
                                   final boolean allowOverhang, double mouseX) {
        int initialPos = pos;

        // sanity correction
        if (!allowOverhang) {
            if (initialPos < 0) initialPos = 0;
        }
        if (document.controls.layout.wrap.getBooleanValue()) {
            if (onRightSideOfResidue) {
                if (initialPos > metrics.getResiduesPerLine()) initialPos = metrics.getResiduesPerLine();
            } else {
                if (initialPos >= metrics.getResiduesPerLine()) initialPos = metrics.getResiduesPerLine() - 1;
            }
        }


        double approxPos[] = new double[5];
        for (int i = 0; i < 5; i++) {
            int position = initialPos - 2 + i;
            approxPos[i] = getResidueOffset(wrapPos, position);

            // Without overhang, invalid columns get extreme x values so the nearest-distance test
            // passes over them.
            if (!allowOverhang) {
                if (position < 0) approxPos[i] = -999999;
            }

            if (!allowOverhang) {
                if (document.controls.layout.wrap.getBooleanValue()) {
                    if (position >= metrics.getResiduesPerLine()) {
                        if (position < document.gapOffset) approxPos[i] = Integer.MAX_VALUE;
                    }
                } else if (position >= document.gapOffset) {
                    approxPos[i] = Integer.MAX_VALUE;
                }
            }
        }

        // Right side: returns the first candidate whose centre lies past the pointer, which is the
        // boundary before that column. If none does, it returns pos + 2.
        if (onRightSideOfResidue) {
            for (int i = 0; i <= 4; i++) {
                // find the first one to the right which is more than us
                if (approxPos[i] > mouseX) {
                    return initialPos - 2 + i;
                }
            }
            return initialPos + 2;
        } else {
            // Left side: the candidate with the smallest distance, where an earlier candidate wins
            // a tie.
            double minDistance = Double.MAX_VALUE;
            int minPos = 0;
            for (int i = 0; i <= 4; i++) {
                double currDistance = Math.abs(approxPos[i] - mouseX);
                if (currDistance < minDistance) {
                    minDistance = currDistance;
                    minPos = initialPos - 2 + i;
                }
            }
            return minPos;
        }
    }

    // True for residue 0, and when wrapping, for every multiple of the wrap length.
    private boolean isWrapStart(int position) {
        if (position == 0) {
            return true;
        }
        if (!document.controls.layout.wrap.getBooleanValue()) {
            return false;
        }
        if ((position % document.viewportModel.wrapLength) == 0) {
            return true;
        }
        return false;
    }

    // True for the last column of the longest sequence, and when wrapping, for the last column of
    // each line.
    private boolean isWrapEnd(int position) {
        if (position == document.getMaxSequenceLength() - 1) {
            return true;
        }
        if (!document.controls.layout.wrap.getBooleanValue()) {
            return false;
        }
        if (position % document.viewportModel.wrapLength == document.viewportModel.wrapLength - 1) {
            return true;
        }
        return false;
    }

    // Residue span covered by a rectangle. Both corners are moved 10 pixels outward and mapped
    // through the controller's coordinate mapper with overhang allowed. The span is then widened
    // by one residue at each end unless that end is a line boundary. Returns {start, end}.
    public int[] getResidueRange(Rectangle r) {
        Point p = r.getLocation();
        p.translate(-10, 0);
        int start = document.coordinateMapper.getLocation(p, false, true).residueNumber;
        p = new Point((int) r.getMaxX(), (int) r.getMaxY());
        p.translate(10, 0);
        int end = document.coordinateMapper.getLocation(p, false, true).residueNumber;

        if (!isWrapStart(start)) {
            start -= 1;
        }
        if (!isWrapEnd(end)) {
            end += 1;
        }
        return new int[]{start, end};
    }

    /**
     * A point on the canvas given as sequence number, residue position,
     * annotation and pixel offset from the residue.
     */
    public static class Location implements XMLSerializable {
        /**
         * -1 in an annotation field means no annotation. The offsets are pixels from the residue
         * centre given by getResidueBasePosition.
         */
        public int sequenceNumber, residueNumber, annotationNumber, annotationIntervalNumber, xOffset, yOffset;

        public Location(Location copyFrom) {
            sequenceNumber = copyFrom.sequenceNumber;
            residueNumber = copyFrom.residueNumber;
            annotationNumber = copyFrom.annotationNumber;
            annotationIntervalNumber = copyFrom.annotationIntervalNumber;
            xOffset = copyFrom.xOffset;
            yOffset = copyFrom.yOffset;
        }

        /**
         * Location with no annotation and zero offsets.
         */
        public Location(int sn, int rn) {
            this(sn, rn, -1, -1);
        }

        public Location(int sn, int rn, int an, int an2) {
            this(sn, rn, an, an2, 0, 0);
        }

        public Location(int sn, int rn, int an, int an2, int ox, int oy) {
            this.sequenceNumber = sn;
            this.residueNumber = rn;
            this.annotationNumber = an;
            this.annotationIntervalNumber = an2;
            xOffset = ox;
            yOffset = oy;
        }


        /**
         * Compares sequence, residue, annotation number and both offsets; annotationIntervalNumber
         * is not compared, and hashCode uses the same five fields, so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Location location = (Location) o;

            if (annotationNumber != location.annotationNumber) return false;
            if (residueNumber != location.residueNumber) return false;
            if (sequenceNumber != location.sequenceNumber) return false;
            if (xOffset != location.xOffset) return false;
            if (yOffset != location.yOffset) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequenceNumber;
            result = 31 * result + residueNumber;
            result = 31 * result + annotationNumber;
            result = 31 * result + xOffset;
            result = 31 * result + yOffset;
            return result;
        }

        @Override
        public String toString() {
            return "seq=" + sequenceNumber + ", res=" + residueNumber + ", anno=" + annotationNumber + ", offset=" + xOffset + "," + yOffset;
        }

        /**
         * Child element names used by both toXML and the Element constructor, so they must stay
         * matched.
         */
        private static final String SEQUENCE_NUMBER_KEY = "sequenceNumber";
        private static final String RESIDUE_NUMBER_KEY = "residueNumber";
        private static final String ANNOTATION_NUMBER_KEY = "annotationNumber";
        private static final String ANNOTATION_INTERVAL_NUMBER_KEY = "annotationIntervalNumber";
        private static final String X_OFFSET_KEY = "xOffset";
        private static final String Y_OFFSET_KEY = "yOffset";
        public static final String XML_KEY = "SequenceViewerLocation";

        /**
         * Reads all six children. A missing child gives null text, and Integer.parseInt then
         * throws NumberFormatException.
         */
        public Location(Element element) throws XMLSerializationException {
            sequenceNumber = Integer.parseInt(element.getChildText(SEQUENCE_NUMBER_KEY));
            residueNumber = Integer.parseInt(element.getChildText(RESIDUE_NUMBER_KEY));
            annotationNumber = Integer.parseInt(element.getChildText(ANNOTATION_NUMBER_KEY));
            annotationIntervalNumber = Integer.parseInt(element.getChildText(ANNOTATION_INTERVAL_NUMBER_KEY));
            xOffset = Integer.parseInt(element.getChildText(X_OFFSET_KEY));
            yOffset = Integer.parseInt(element.getChildText(Y_OFFSET_KEY));
        }

        /**
         * Writes each field as its own child element holding its decimal text.
         */
        public Element toXML() {
            Element element = new Element(XML_KEY);
            addIntToXml(element, sequenceNumber, SEQUENCE_NUMBER_KEY);
            addIntToXml(element, residueNumber, RESIDUE_NUMBER_KEY);
            addIntToXml(element, annotationNumber, ANNOTATION_NUMBER_KEY);
            addIntToXml(element, annotationIntervalNumber, ANNOTATION_INTERVAL_NUMBER_KEY);
            addIntToXml(element, xOffset, X_OFFSET_KEY);
            addIntToXml(element, yOffset, Y_OFFSET_KEY);
            return element;
        }

        private static void addIntToXml(Element element, int toAdd, String key) {
            Element child = new Element(key);
            child.setText(toAdd + "");
            element.addContent(child);
        }

        /**
         * Instances are rebuilt through the Element constructor, so this always throws.
         */
        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException("use constructor");
        }
    }
}
