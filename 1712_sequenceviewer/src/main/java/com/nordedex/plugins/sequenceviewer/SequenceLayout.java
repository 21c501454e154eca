/*
 * Converts between logical positions (a sequence index, a residue index, a CanvasPosition band,
 * and optionally an annotation or translation frame) and canvas pixel points, in both directions.
 * computePoint builds the vertical offset by adding row heights, spacing, graph heights,
 * annotation layouter heights and gaps taken from the viewer and ViewOptions, then adds the row
 * top and any wrap row; the horizontal coordinate comes from the residue's column, its wrap group
 * and the cell width. locate works in reverse: it strips margins, wrap rows, graphs and sequence
 * rows off the y value, refines the column with nearestResidue, can hit-test annotation layouters,
 * and records the distance from the residue's own point so pointOf can rebuild the original point.
 * For mouse points, rectangles registered through addRegions override the sequence and annotation
 * that locate finds.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStore;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.rendering.Layouter;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Convert from residue, sequence number (within the alignment) and selected annotation
 * to a visual point on the alignment and vice-versa.
 * All column positions are assumed to be from a 0 base.
 */
public final class SequenceLayout {
    private SequenceViewer2 viewer;
    private AnnotationStore annotations;
    private ViewOptions metrics;
    /**
     * Read only by regionAt, on the mouse path of locate. clearRegions replaces this list instead
     * of emptying it, so a list returned earlier by getRegions is no longer consulted after a
     * clear.
     */
    private List<LocatedRectangle> regions = new ArrayList<LocatedRectangle>();
    
    /**
     * When true, computePoint hands every request to viewer.pointLookup and skips the whole layout
     * calculation below, including the reuse of an existing point and the allocation count.
     */
    private boolean simplified;
    /**
     * Counts the Point2D objects allocated by computePoint when the caller passed no existing
     * point. Nothing in this class resets it.
     */
    private long createdPointCount = 0;
    
    public SequenceLayout(SequenceViewer2 view, AnnotationStore annotations, ViewOptions metrics) {
        this.annotations = annotations;
        viewer = view;
        this.metrics = metrics;
    }
    
    /**
     * Convenience overloads default to the RESIDUES band and allocate a new point unless one is
     * passed in for reuse.
     */
    public Point2D pointAt(int sequenceNumber, int residueNumber) {
        return pointAt(sequenceNumber, residueNumber, CanvasPosition.RESIDUES, null);
    }
    
    public Point2D pointAt(int sequenceNumber, int residueNumber, Point2D.Double existing) {
        return pointAt(sequenceNumber, residueNumber, CanvasPosition.RESIDUES, existing);
    }
    
    public Point2D pointAt(int sequenceNumber, int residueNumber, CanvasPosition position, Point2D.Double existing) {
        // The cast is required because a bare null would match both five-argument overloads
        // (AnnotationPosition and SequenceViewerTranslationFrame), making the call ambiguous.
        return pointAt(sequenceNumber, residueNumber, position, (AnnotationPosition)null, existing);
    }

    public long getCreatedPointCount() {
        return createdPointCount;
    }

    public void setSimplified(boolean simplified) {
        this.simplified = simplified;
    }
    
    public Point2D pointAt(int sequenceNumber, int residueNumber, CanvasPosition position, AnnotationPosition annotation, Point2D.Double existing) {
        // The two public overloads differ only in which of key or frame is non-null; computePoint
        // asserts that each one matches the position.
        return computePoint(sequenceNumber, residueNumber, position, annotation, null, existing);
    }

    public Point2D pointAt(int sequenceNumber, int residueNumber, CanvasPosition position, SequenceViewerTranslationFrame frame, Point2D.Double existing) {
        return computePoint(sequenceNumber, residueNumber, position, null, frame, existing);
    }
    
    /**
     * Returns the canvas point for one residue of one sequence, anchored at the given band.
     * Sequence -1 is accepted and handled specially in several steps. A number equal to the
     * sequence count is used to reach graphs placed below the last sequence. When existing is
     * non-null, that same object is updated and returned.
     */
    public Point2D computePoint(int sequenceNumber, int residueNumber, CanvasPosition position, AnnotationPosition key, SequenceViewerTranslationFrame frame, Point2D.Double existing) {
        if(simplified) {
            return viewer.pointLookup.pointAt(residueNumber, position, key);
        }
        // Rejects -2 and anything lower; -2 is only produced internally as realSequenceNumber for
        // graph lookups.
        if(sequenceNumber < -1) {
            throw new IllegalArgumentException("sequencenumber should not be ="+sequenceNumber);
        }
        // A key only makes sense for annotation, graph and layouter bands. These asserts run only
        // with assertions enabled, so without them a missing key for ANNOTATION or GRAPH fails at
        // getTrackIndex instead.
        assert position == CanvasPosition.ANNOTATION
            || position == CanvasPosition.GRAPH
            || position == CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES
            || position == CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES
            || key == null;
        int annotationTrack = -1;
        int graphTrack = -1;
        if(position == CanvasPosition.ANNOTATION) {
            annotationTrack = key.getTrackIndex();
            assert annotationTrack >= 0;
        }
        if(position == CanvasPosition.GRAPH) {
            graphTrack = key.getTrackIndex();
            assert graphTrack >= 0;
        }
        // A translation frame is required exactly when the band is TRANSLATION_RESIDUES, because
        // the offset loop below reads frame.getRenderingPosition().
        if(position == CanvasPosition.TRANSLATION_RESIDUES) {
            assert frame != null;
        }
        else {
            assert frame == null;
        }

        // Offset accumulates the y distance inside the sequence's block and grows downward, as in
        // AWT; margins and the row top are added at the end.
        double offset = 0;
        int rowHeight = metrics.getRowHeight(sequenceNumber);
        int frameHeight = metrics.getFrameHeight();
        // gap is the full height from the top of the residue row to the start of whatever follows
        // it (the row plus the gap after it).
        int gap = rowHeight + metrics.getGapAfter(sequenceNumber);

        // Without gaps shown the row loses one frame height
        if(!viewer.preferences.displayFlags.isShowGaps()) {
            gap -= frameHeight;
            if (position == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES || position == CanvasPosition.TRANSLATION_RESIDUES) {
                // Both shifts cancel the single frame height each of these bands adds below. For
                // example, a reverse complement with gaps hidden and no translations ends at an
                // offset of 0 before it is treated as RESIDUES.
                offset -= frameHeight;
            }
        }

        // In compact layout a real sequence gets no row-plus-gap distance. This affects
        // BELOW_RESIDUES, the below-layouter band, the below part of annotationOffset, and
        // below-residue graphs.
        if (sequenceNumber >= 0 && viewer.sequenceSpacing.isCompactLayout()) {
            gap = 0;
        }
        // These four bands are measured from the top of the whole canvas rather than from a
        // sequence row. The flag later decides whether the row top, the graph gap and the compact
        // shift are added.
        boolean notTopOrBottom = position != CanvasPosition.TOP_OF_ALL_SEQUENCES && position != CanvasPosition.SITE_NUMBERS
                && position != CanvasPosition.UNDER_SITE_NUMBERS && position != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES;

        if (position == CanvasPosition.REVERSE_COMPLEMENT_RESIDUES) {
            // Adds one frame height for the reverse complement bar itself, plus one for each shown
            // translation whose rendering position is at most 2. Example: with gaps shown and two
            // such translations shown, this adds 3 frame heights, then the band is treated as
            // RESIDUES.
            offset += frameHeight; // For the reverse complement bars
            if (viewer.sequenceSpacing.hasTranslations(sequenceNumber)) {
                // Loop through all the translations above the reverse complement
                for (SequenceViewerTranslationFrame translationFrame : SequenceViewerTranslationFrame.values()) {
                    if (translationFrame.getRenderingPosition() <= 2 && metrics.isTranslationShown(translationFrame)) {
                        offset += frameHeight;
                    }
                }
            }
            // Switching to RESIDUES before the if/else chain below means this band also gets the
            // half-row centring. ABOVE_RESIDUES and BELOW_RESIDUES do not, because they are
            // converted inside that chain.
            position = CanvasPosition.RESIDUES;
        }

        if (position == CanvasPosition.TRANSLATION_RESIDUES) {
            // Example: frame at rendering position 4, reverse complement shown, and shown
            // translations at positions 1, 3 and 4. That adds 1 for this frame, 1 for the reverse
            // complement, and 2 for positions 1 and 3, giving 4 frame heights.
            offset += frameHeight; // For the reverse complement and this
            if (frame.getRenderingPosition() >= 3 && metrics.isReverseComplementShown()) {
                offset += frameHeight;
            }

            // Add the height of the other translation rows above this
            for (SequenceViewerTranslationFrame translationFrame : SequenceViewerTranslationFrame.values()) {
                if (metrics.isTranslationShown(translationFrame) && translationFrame.getRenderingPosition() < frame.getRenderingPosition()) {
                    offset += frameHeight;
                }
            }

            position = CanvasPosition.RESIDUES;
        }

        // ABOVE_RESIDUES marks the row top (no centring) and BELOW_RESIDUES marks the bottom edge
        // after the full gap. Because this is an else-if chain, neither receives the rowHeight/2
        // added in the last branch.
        if (position == CanvasPosition.ABOVE_RESIDUES) {
            position = CanvasPosition.RESIDUES;
        }
        else if (position == CanvasPosition.BELOW_RESIDUES) {
            offset += gap;
            position = CanvasPosition.RESIDUES;
        }
        else if (position == CanvasPosition.RESIDUES
                || position == CanvasPosition.TREE || position == CanvasPosition.NAMES) {
            // Integer division, so a row height of 15 centres at 7.
            offset += rowHeight / 2;
            // correction of one pixel for even name line heights
            if (position == CanvasPosition.NAMES && viewer.namesPanel.isVisible()
                && viewer.namesPanel.getLineHeight() % 2 == 0) {
                offset ++;
            }
        }

        if (position != CanvasPosition.TOP_OF_ALL_SEQUENCES
                && position != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES
                && position != CanvasPosition.TOP_OF_THIS_SEQUENCE
                && position != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE
                && position != CanvasPosition.SITE_NUMBERS
                && position != CanvasPosition.UNDER_SITE_NUMBERS) {
            // Spacing above the sequence applies to every band except the six edge bands measured
            // from the canvas or row edges.
            offset += viewer.sequenceSpacing.getSpacingAbove(sequenceNumber);
        }
        if (position == CanvasPosition.RESIDUES || position == CanvasPosition.ABOVE_RESIDUES || position == CanvasPosition.BELOW_RESIDUES
                || position == CanvasPosition.TREE
                || position == CanvasPosition.NAMES) {
            // Pushes row-anchored bands below all annotation layouters drawn above the residues.
            // Bands converted to RESIDUES above also pass this test.
            offset += Layouter.totalHeight(annotations.getAboveRenderables(sequenceNumber));
        }
        if (position == CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
            offset += viewer.sequenceSpacing.getSpacingBelow(sequenceNumber);
        }
        if (position == CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            offset += viewer.sequenceSpacing.getBottomMargin();
        }
        // Graphs search below the currently selected alignment (-1) by using the -2 dummy location
        boolean isSequenceGraph = false;
        boolean isBelow = false;
        boolean isAbove = false;
        final int sequenceCount = viewer.getSequenceCount();
        // When sequenceNumber equals the sequence count, graph lookups use the -2 set (graphs
        // placed below all the sequences); otherwise realSequenceNumber is the same as
        // sequenceNumber.
        final int realSequenceNumber = sequenceNumber == sequenceCount ? -2 : sequenceNumber;
        if ( position == CanvasPosition.GRAPH) {
            // Only graphs of a real sequence set isAbove or isBelow. Those flags later skip the
            // gap and centre corrections or add the row-and-layouter heights.
            isSequenceGraph = sequenceNumber < sequenceCount;
            final GraphType graphType = viewer.graphs.getGraph(realSequenceNumber, graphTrack);
            final SequenceGraph.Location location = graphType.getType().getDefaultLocation();
            
            // The shared graph gap is added for per-sequence graphs and for below-residue graphs
            // of the -2 set, but not for -2 graphs above the residues.
            if(realSequenceNumber != -2 || location == SequenceGraph.Location.BELOW_RESIDUES) {
                offset += getGraphGap();
            }
            if (location == SequenceGraph.Location.BELOW_RESIDUES) {
                // Below-residue graphs are placed after the whole graph height of this sequence;
                // the row and layouter heights are added later through isBelow.
                offset += viewer.graphs.getTotalHeight(sequenceNumber);
                isBelow = isSequenceGraph;
            }
            else {
                isAbove = isSequenceGraph;
                if (realSequenceNumber == -2) {
                    // Subtracting the row top cancels the getRowTop added near the end (GRAPH is
                    // not an edge band), so these graphs do not move with the row. Compact layout
                    // removes 6 more pixels.
                    offset -= metrics.getRowTop(sequenceNumber);
                    if(viewer.layoutFlags.isCompact()) {
                        offset -= 6;
                    }
                }
            }
            // Include the height for any previous graphs in the same default location.
            for(int i = 0; i < graphTrack; i++) {
                GraphType graphBefore = viewer.graphs.getGraph(realSequenceNumber, i);
                if(location == graphBefore.getType().getDefaultLocation()) {
                    offset += graphBefore.getHeight();
                }
            }
            // Add the offset into the 'row' in the graph
            offset += graphType.getSize() / 2 + graphType.getOffset();
        }
        else if(position != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS
                && position != CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS
                && notTopOrBottom && position != CanvasPosition.TOP_OF_THIS_SEQUENCE && position != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE) {
            // Every other band except the site-number bands, edge bands and this-sequence edges
            // sits below the spacing before the sequence and all of its graphs.
            offset+= viewer.sequenceSpacing.getSpacingBefore(sequenceNumber) + viewer.graphs.getTotalHeight(realSequenceNumber);
        }

        if ( (    position == CanvasPosition.RESIDUES
               || (position == CanvasPosition.TREE)
               || (position == CanvasPosition.NAMES)
               || (position == CanvasPosition.ANNOTATION)
               || isSequenceGraph
               || (position == CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES)
               || (position == CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES)
               || (position == CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS))
            && sequenceNumber >= -1) {
            // Bands that belong to the sequence row are shifted by the per-sequence column offset
            // from ViewOptions.
            offset += metrics.getColumnOffset(sequenceNumber);
        }
        if ((position == CanvasPosition.TREE || position == CanvasPosition.NAMES)
            && sequenceNumber >= -1 && viewer.sequenceSpacing.isCompactLayout()) {
            // In compact layout names and tree don't use the column offset
            offset -= metrics.getColumnOffset(sequenceNumber);
        }
            
        /** move down over the layouters above the residues until the key's track is reached */
        if(position == CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES) {
            List<Layouter> renderables;
            renderables = annotations.getAboveRenderables(sequenceNumber);
            for (Layouter renderable : renderables) {
                AnnotationGroup group = renderable.getGroup();
                if (group != null) {
                    if (group.getAnnotationKey().getTrack() == key.getTrackIndex()) {
                        break;
                    }
                }
                offset += renderable.getHeight();
            }
        }
        if(position == CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES) {
            // Skips all above layouters and the row gap, then sums the below layouters before the
            // matching track in the same way, and adds one pixel at the end.
            List<Layouter> renderables;
            renderables = annotations.getAboveRenderables(sequenceNumber);
            offset += Layouter.totalHeight(renderables);
            offset += gap;
            renderables = annotations.getBelowRenderables(sequenceNumber);
            for (Layouter renderable : renderables) {
                AnnotationGroup group = renderable.getGroup();
                if (group != null) {
                    if (group.getAnnotationKey().getTrack() == key.getTrackIndex()) {
                        break;
                    }
                }
                offset += renderable.getHeight();
            }
            offset+=1;
        }
        
        /** calculate the offset for the selected sequence for various positions along the sequence */
        if(sequenceNumber >= -1 && sequenceNumber < sequenceCount 
                && position != CanvasPosition.ANNOTATION
                && position != CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES
                && position != CanvasPosition.PER_SEQUENCE_SITE_NUMBERS
                && position != CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS
                && position != CanvasPosition.TOP_OF_ALL_SEQUENCES 
                && position != CanvasPosition.TOP_OF_THIS_SEQUENCE
                && position != CanvasPosition.SITE_NUMBERS 
                && position != CanvasPosition.UNDER_SITE_NUMBERS 
                && position != CanvasPosition.BOTTOM_OF_THIS_SEQUENCE 
                && position != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES && !isAbove) {
            AnnotationGroup atop = annotations.getAboveGroup(sequenceNumber); // should be above the gap..
            AnnotationGroup abot = annotations.getBelowGroup(sequenceNumber); // below the gap
            offset -= gapOffset(sequenceNumber, atop, abot);
            
            if (position != CanvasPosition.RESIDUES
                    && position != CanvasPosition.NAMES
                    && position != CanvasPosition.TREE
                    && position != CanvasPosition.ABOVE_RESIDUES
                    && position != CanvasPosition.BELOW_RESIDUES) {
                offset -= centerOffset(sequenceNumber, atop);                
            }                
        }

        if(position == CanvasPosition.ANNOTATION) {
            // gap is passed through so annotationOffset can step over the residue row when the
            // annotation lies below it.
            offset += annotationOffset(sequenceNumber, key, gap);
        }

        if(isBelow) {
            // Below-residue graphs of a real sequence come after the row gap and after every
            // annotation layouter, above and below.
            offset += gap;
            offset += Layouter.totalHeight(annotations.getAboveRenderables(sequenceNumber));
            offset += Layouter.totalHeight(annotations.getBelowRenderables(sequenceNumber));
        }
        /** clamp the name position into the sequence's row */
        if(position == CanvasPosition.NAMES) {
            // Keeps the name inside its row. Example: line height 14 gives ndelta 8, so with a
            // sequence width of 40 the offset is clamped to 8..31. The lower bound is applied
            // last, so it wins when the row is very narrow.
            int ndelta = viewer.namesPanel.getLineHeight()/2 +1;

            if(offset > metrics.getSequenceWidth(sequenceNumber)-1-ndelta) {
                offset = metrics.getSequenceWidth(sequenceNumber)-1-ndelta;
            }            
            if(offset < ndelta) {
                offset = ndelta;
            }
        }

        if(notTopOrBottom && viewer.layoutFlags.isCompact() && sequenceNumber >= 0) {
            // In compact layout every real sequence sits below the -1 row plus a 6-pixel
            // separator.
            offset += metrics.getSequenceWidth(-1) + 6;
        }
        
        /** the gap of the graphs above the sequences **/
        if(position != CanvasPosition.GRAPH) {
            // GRAPH already added this gap in its own branch. Sequence -1 and the edge bands do
            // not receive it.
            if (sequenceNumber != -1 && notTopOrBottom) {
                offset += getGraphGap();
            }
        }

        /** the 'SITE_NUMBERS' position gets the top gap but not the bottom gap **/
        if(position != CanvasPosition.TOP_OF_ALL_SEQUENCES && position != CanvasPosition.BOTTOM_OF_ALL_SEQUENCES) {
            offset += metrics.getTopGap();
            if(position != CanvasPosition.SITE_NUMBERS) {
                offset += metrics.getBottomGap();
            }
        }

        // always add in the margin
        double y = offset + viewer.sequenceSpacing.getTopMargin();

        // now add in the y of the row as well
        if (notTopOrBottom) {
            // The edge bands are absolute, so only row-relative bands add the row's top.
            y += metrics.getRowTop(sequenceNumber);
        }        
        
        assert annotationTrack != -2;

        // x keeps the residue index, used for the gap test below. column is its position after the
        // column map, which may differ when columns are remapped.
        int x = residueNumber;

        int column = viewer.columnMap.toColumn(residueNumber);

        // The wrap group is computed from the full column before the modulo below reduces it to a
        // position within the wrap row.
        int rowNumber = getWrapRow(column);
        if (viewer.preferences.wrapOptions.wrapEnabled.currentValue() && column >= 0) {
            int width = metrics.getResiduesPerRow();
            // Example: 60 residues per row, column 130, wrap row height 200. This adds 2 × 200 =
            // 400 to y and leaves column 10. The product is taken in long before it is added to
            // the double.
            y += (column / width) * (long)metrics.getWrapRowHeight();
            column %= width;
        }
        
        // Gap residues are placed between columns
        double x1 = column;
        // A residue in a gap is drawn halfway between columns. The bounds check keeps isGap to
        // valid residue indices.
        if (x >= 0 && x < viewer.getResidueCount() && viewer.columnMap.isGap(x)) {
            x1 -= 0.5;
        }

        // The left edge of the residue area is the header height, the left margin and, when
        // enabled, the names panel gap. Fixed layout mode measures from 0.
        double leftx = metrics.getHeaderHeight() + metrics.leftMargin + ((metrics.showNameGap) ? viewer.namesPanel.getGap():0);
        
        if(viewer.layoutMode.isFixed()) {
            leftx = 0;
        }

        // Example: leftx 50, x1 9.5, cellWidth 10, wrap group 1, metrics.rowHeight 8, rowPadding 4
        // gives 50 + 95 + 8 + 2 = 155.
        double x2 = (leftx + (x1*metrics.cellWidth) + rowNumber*metrics.rowHeight + metrics.rowPadding/2d);
        if (position == CanvasPosition.TREE) {
            // The tree is placed at a fixed position after the left margin
            x2 =4 +  metrics.leftMargin;
        }

        if (position == CanvasPosition.NAMES) {
            // The names are placed after the left margin and the ruler labels
            x2 =4 +  metrics.leftMargin + viewer.ruler.getLabelHeight();
        }
        
        if(position == CanvasPosition.HORIZONTAL_RESIZE) {
            // just put it to the left of the residues
            x2= leftx - 5;
        }
        Point2D pos;
        // Reusing the caller's point avoids an allocation, and only new points are counted, so
        // callers get back the very object they passed in.
        if (existing == null) {
            pos = new Point2D.Double(x2,y);
            createdPointCount++;
        }
        else {
            pos = existing;
            pos.setLocation(x2, y);
        }

        return pos;
    }

    /**
     *
     * Assumes key in on the sequence specified by sequenceNumber
     */
    private double annotationOffset(int sequenceNumber, AnnotationPosition key, int gap) {
        // Sums the heights of the above-residue layouters until one contains the annotation. It
        // then adds that layouter's offset, the annotation's offset inside it, and the padding.
        // Otherwise it steps past the row gap, removes the centring corrections, and searches the
        // below layouters the same way. If the annotation is in neither list, it throws.
        double offset = 0;
        assert key != null;
        // The annotation is looked up by key so its selected interval can be used by
        // layouterOffset.
        EditableAnnotation anno = viewer.annotationLayout.find(key);

        // above residues
        boolean found = false;
        List<Layouter> renderables = annotations.getAboveRenderables(sequenceNumber);
        for (int j = 0, renderablesSize = renderables.size(); j < renderablesSize; j++) {
            Layouter renderable = renderables.get(j);
            if (renderable == null) {
                assert false: "renderable is null!";
            }
            AnnotationGroup layouter = renderable.getGroup();
            // skip non-anno layouters
            if (layouter == null) {
                offset += renderable.getHeight();
                continue;
            }

            if (layouter.containsAnnotation(anno, true)) {
                offset += renderable.getOffset() + layouterOffset(anno, layouter);
                // Only above layouters add padding scaled by the group size; locate subtracts the
                // same amount when hit-testing above layouters.
                offset += layouter.getPadding() * viewer.sequenceSpacing.getGroupSize();
                found = true;
                break;
            }
            else {
                offset += renderable.getHeight();
            }
        }
        if (!found) {
            offset += gap;

            // below residues
            AnnotationGroup atop = annotations.getAboveGroup(sequenceNumber);
            AnnotationGroup abot = annotations.getBelowGroup(sequenceNumber);
            // These corrections are applied here because computePoint skips them for ANNOTATION;
            // they apply only to annotations below the row.
            int off1 = centerOffset(sequenceNumber, atop);
            int off2 = gapOffset(sequenceNumber, atop, abot);

            offset -= off1 + off2;

            renderables = annotations.getBelowRenderables(sequenceNumber);
            for (int i = 0; i < renderables.size(); i++) {
                Layouter renderable = renderables.get(i);
                AnnotationGroup layouter = renderable.getGroup();
                // skip non-anno layouters
                if (layouter == null) {
                    offset += renderable.getHeight();
                    continue;
                }

                if (layouter.containsAnnotation(anno, false)) {
                    offset += renderable.getOffset() + layouterOffset(anno, layouter);

                    // one extra pixel below the first layouter when annotations are not shaded
                    if (i > 0 && !viewer.appearance.isShadedAnnotations()) {
                        offset++;
                    }
                    found = true;
                    break;
                }
                else {
                    offset += renderable.getHeight();
                }
            }            
            // An annotation that is in neither layouter list is a state error; the message carries
            // its interval, key and value for diagnosis.
            if(!found) {
                throw new IllegalStateException("for annotation"
                        +" with index="+anno.getSelectedInterval()
                        +" id="+anno.getKey()
                        +" anno="+ anno);
            }
        }
        
        return offset;
    }
    
    /**
     * Offset of the annotation's selected interval within the layouter.
     */
    private int layouterOffset(EditableAnnotation anno, AnnotationGroup layouter) {
        // Returns the group's y offset for the annotation's selected interval. An interval of -1
        // means there is nothing to position, so it throws with a dump of annotation counts and
        // layout state.
        int interval = anno.getSelectedInterval();
        if(interval == -1) {
            String error = "indexInLayouter==-1"
                    + " for isGeneratedAnnotation=" + anno.hasSourceName()
                    + " isFakeTrimAnnotation=" + anno.isEdited()
                    + " id=" + anno.getKey()
                    + " annotation=" + anno.getAnnotation()
                    + " layouter getAnnotationCount=" + layouter.getAnnotationCount()
                    + " annoCount="
                    + viewer.annotationLayout.countAnnotations(anno.getSequenceIndex(), false, false) + "/"
                    + viewer.annotationLayout.countAnnotations(anno.getSequenceIndex(), false, true) + "/"
                    + viewer.annotationLayout.countAnnotations(anno.getSequenceIndex(), true, true)
                    + " isAnnotationLayoutPending=" + viewer.annotationLayout.isLayoutPending()
                    + viewer.getAnnotationState();        
            throw new IllegalStateException(error);
        }
        return layouter.getOffset(interval);
    }

    // offset of center of 'thin' row
    private int centerOffset(int sequenceNumber, AnnotationGroup layouter) {
        // Half of the row height plus the height of the group's first interval plus one, or 0 when
        // the row is hidden or the group disabled. Example: row 15 and interval 8 give (15 + 8 +
        // 1) / 2 = 12.
        int off1 = 0;
        if(metrics.isRowVisible(sequenceNumber) && layouter.isEnabled()) {
            off1 = (metrics.getRowHeight(sequenceNumber) + layouter.getIntervalHeight(0)+1)/2;
        }
        return off1;
    }

    private int gapOffset(int sequenceNumber, AnnotationGroup atop, AnnotationGroup abot) {
        // Non-zero only when the row is visible, the above group is disabled, the below group is
        // enabled and the annotation layout is not frozen. Example: row 15 and last interval
        // height 6 give (15 + 6 + 2) / 2 = 11.
        int off2 = 0;
        if(metrics.isRowVisible(sequenceNumber) && !atop.isEnabled() && abot.isEnabled()
                && !viewer.annotationLayout.isLayoutFrozen()) {
            off2 = (metrics.getRowHeight(sequenceNumber) + abot.getIntervalHeight(abot.getSize()-1) + 2)/2;
        }
        return off2;
    }

    private int getGraphGap() {
        // The total height of the -2 graph set, plus 6 pixels of separation outside compact
        // layout; 0 when that set is empty. Example: 40 becomes 46, or stays 40 when compact.
        int graphGap = viewer.graphs.getTotalHeight(-2);
        if(graphGap > 0 && !viewer.layoutFlags.isCompact()) {
            graphGap += 6;
        }
        return graphGap;
    }

    private int getWrapRow(int column) {
        // Returns how many wrap-width groups lie before the column within its display row, which
        // computePoint multiplies by metrics.rowHeight. Example: 100 residues per row, width 30,
        // column 250, wrapped: the position in the row is 50, groupOffset is 200 % 30 = 20, and
        // the result is (50 + 20) / 30 = 2. It is 0 unless the viewer is wrapped with positive
        // wrapColumns.
        int groupOffset = 0;
        int ww = (Integer) viewer.preferences.wrapOptions.wrapWidth.getValue();
        if(viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {
            int nw = metrics.getResiduesPerRow();
            int inRow = column%nw;
            if(viewer.wrapped) {
                groupOffset = ((column-inRow)%ww);
            }
            column = inRow;
        }
        int w=0;
        if(viewer.wrapped && viewer.wrapColumns > 0) {
            w = (column + groupOffset) / ww;
            if (viewer.layoutMode.isFixed()) {
                // Fixed mode counts groups per block of wrapColumns, rounded up. Example with wrap
                // disabled: count 100, width 30, column 250 gives 4 × 2 + 50 / 30 = 9.
                int count = viewer.wrapColumns;
                int seq = column / count;
                w = ((count + ww - 1) / ww) * seq + (column % count) / ww;
            }
        }
        return w;
    }

    public void addRegions(List<LocatedRectangle> valueRegions) {
        // Rectangles are matched in insertion order, so earlier regions win over later ones that
        // overlap them.
        regions.addAll(valueRegions);
    }

    public void clearRegions() {
        regions = new ArrayList<LocatedRectangle>();
    }

    public List<LocatedRectangle> getRegions() {
        // Returns the live list, so changes made by a caller affect regionAt until the next
        // clearRegions.
        return regions;
    }

    private Location regionAt(Point2D point) {
        // The point here is the mouse point before canvas conversion; the first rectangle
        // containing it supplies the location.
        for(LocatedRectangle r : regions) {
            if(r.rectangle.contains(point)) {
                return r.location;
            }
        }
        return null;
    }

    public boolean isGroupEnd(int column) {
        // True for the last column of each wrap-width block when wrapped. Example: a width of 10
        // marks columns 9, 19, 29.
        if (!viewer.wrapped) {
            return false;
        }
        return (column + 1) % (Integer) viewer.preferences.wrapOptions.wrapWidth.getValue() == 0;
    }    
    
    public Location locate(Point2D point, boolean firstEdge, boolean allowPastSequenceEnd) {
        return locate(point, firstEdge, allowPastSequenceEnd, false);
    }

    /**
     *
     * @param point
     * @param firstEdge should the first edge of the residue be considered
     * @param allowPastSequenceEnd should residues be clamped to the wrap columns rather than the sequence
     * @param allowOutside should the residue be left unclamped
     */
    public Location locate(Point2D point, boolean firstEdge, boolean allowPastSequenceEnd, boolean allowOutside) {
        return locate(point, firstEdge, allowPastSequenceEnd, allowOutside, false);
    }
    
    public Location locate(Point2D point, boolean firstEdge, boolean allowPastSequenceEnd, boolean allowOutside, boolean isMouse) {
        // Defaults to no extra search radius and with annotation hit-testing on.
        return locate(point, firstEdge, allowPastSequenceEnd, allowOutside, isMouse, 0, true);
    }

    /**
     * @param point the point to locate
     * @param firstEdge should the Location correspond to the left edge of a nucleotide (true) or the right edge (false)?
     * @param allowPastSequenceEnd when clamping, whether residues are clamped to the wrap columns (if true) or to the sequence (if false)
     * @param allowOutside whether or not the residue is left unclamped (if true) or clamped to bounds (if false)
     * @param isMouse whether or not the point was generated by mouse (if isMouse == true then point is in component coordinates,
     *  else point is in canvas coordinates)
     * @param checkRadius  radius in pixels to check around point for nearby annotations
     * @param checkAnnotations whether or not annotations under the point are looked for
     * @return a Location corresponding to point
     */
    public Location locate(Point2D point, boolean firstEdge, boolean allowPastSequenceEnd, boolean allowOutside, boolean isMouse, int checkRadius, boolean checkAnnotations) {
        // The mouse point is converted to canvas coordinates and located through the five-argument
        // overload, so the checkRadius and checkAnnotations given here are not used for it. A
        // matching region then replaces only the sequence, interval and annotation; the residue
        // and offsets stay from the canvas lookup.
        if (isMouse) {
            Point canvasPoint = viewer.layoutMode.toCanvas(new Point((int) point.getX(), (int) point.getY()));
            Location loc = locate(canvasPoint, firstEdge, allowPastSequenceEnd, allowOutside, false);
            Location extra = regionAt(point);
            if (extra != null) {
                loc.sequenceNumber = extra.sequenceNumber;
                loc.annotationInterval = extra.annotationInterval;
                loc.annotation = extra.annotation;
            }
            return loc;
        }
        if (point == null) {
            // A null point yields sequence -1, residue -1 with no annotation.
            return new Location(-1, -1);
        }
        long xadd = 0;
        int y = (int)point.getY() - viewer.sequenceSpacing.getTopMargin();                // move up all the initial rows/sequences etc

        int y1 = y;
        // Example: wrap row height 200 and y 450 give row 2 (clamped to 0..rowCount-1) and y1 50,
        // and xadd becomes 2 × residues per row.
        if(viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {
            int row = y/metrics.getWrapRowHeight();
            if(row < 0) {
                row = 0;
            }
            if(row >= metrics.getRowCount()) {
                row = metrics.getRowCount()-1;
            }
            xadd += row * metrics.getResiduesPerRow();
            y1 = y - row*metrics.getWrapRowHeight();
        }

        // then the top and bottom gap
        y1 -= metrics.getTopGap() + metrics.getBottomGap();
        int seqNumber = viewer.getFirstSequence();
        int top = viewer.graphs.getTotalHeight(-2);
        int graphIndex = -1;
        int graphRow = Integer.MIN_VALUE;
        // When the first sequence is -1, its row is stepped over before the graphs placed above
        // all the sequences are tested.
        int firstHeight = (viewer.getFirstSequence() < 0) ? metrics.getSequenceWidth(-1) : 0;
        // Hit-tests the above-residue graphs of the -2 set: a graph is hit when y2 falls strictly
        // inside its height band, and the bands are consumed in list order.
        if(top > 0 && y1 > 0 && y1 < top + firstHeight) {
            int y2 = y1 - firstHeight;
            List<GraphType> graphs = viewer.graphs.getGraphsAt(-2);
            for (int i = 0; i < graphs.size(); i++) {
                GraphType gt = graphs.get(i);
                if (gt.getLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
                    int p = gt.getHeight();
                    if (y2 < p && y2 > 0) {
                        // above the first sequence, add to selected sequence
                        graphIndex = i;
                        graphRow = -2;
                    }
                    y2 -= p;
                }
            }
        }
        if(top > 0 && viewer.getFirstSequence() >= 0) {
            // Move below the graphs above the top sequence.
            y1-=6;
        }
        // The graph block is removed here and restored below if the point resolves to a negative
        // sequence.
        y1 -= top;
        int colSeq = -1;
        if (metrics.isColumnMode()) {
            // In stacked mode the point maps to the selected group's index once past the -1 row
            // (or whenever a selection exists outside compact layout); otherwise it maps to
            // sequence -1.
            if (metrics.isStackedMode()) {
                if ((viewer.selectedGroup.hasSelection() && !viewer.layoutFlags.isCompact()) || y1 >= metrics.getSequenceWidth(-1)) {
                    if(viewer.layoutFlags.isCompact()) {
                        y1 -= (metrics.getSequenceWidth(-1) + 6);
                    }
                    seqNumber = viewer.selectedGroup.getSelectedIndex();
                }
                else {
                    seqNumber = -1;
                }
            }
            else {
                if (seqNumber < 0 && y1 >= metrics.getSequenceWidth(-1)) {
                    y1 -= metrics.getSequenceWidth(seqNumber ) + 6;
                    seqNumber = 0;
                }
                if (seqNumber >= 0) {
                    int g = 0;
                    // Walks group heights to find the group under y1. The last group absorbs any
                    // remaining height because the loop stops at groupCount - 1.
                    while (g < viewer.groups.groupCount() - 1 && y1 >= metrics.getGroupWidth(g)) {
                        y1 -= metrics.getGroupWidth(g);
                        g++;
                    }
                    colSeq = g;
                }
            }
        }
        else {
            // first move from sequence -1 to the first sequence, then find the sequence in range
            if(seqNumber == -1 && y1 >= metrics.getSequenceWidth(seqNumber)) {
                y1 -= metrics.getSequenceWidth(seqNumber);
                y1 -= 6;
                seqNumber++;
            }
            if(seqNumber >= 0) {
                // do a binary search for our sequence number
                int min = seqNumber + 1, max = viewer.getSequenceCount();
                while(min < max) {
                    int mid = (min + max) / 2;
                    if(y1 < metrics.getRowTop(mid)) {
                        max = mid;
                    }
                    else {
                        min = mid + 1;
                    }
                }
                seqNumber = min-1;
                // Subtract away whatever is above the sequence itself
                y1 -= metrics.getRowTop(seqNumber);
                // Steps forward past whole sequence widths for any distance left over, stopping at
                // the last sequence.
                while (seqNumber < viewer.getSequenceCount() - 1 && y1 >= metrics.getSequenceWidth(seqNumber)) {
                    y1 -= metrics.getSequenceWidth(seqNumber);
                    seqNumber++;
                }
            }
        }
        if(seqNumber < 0) {
            y1 += top;
        }
        double x = point.getX() - metrics.getHeaderHeight() - metrics.leftMargin;

        // Remove the gap on the left in order for the wrapping
        double xInRow = x - metrics.rowPadding / 2d;
        // Moving half a cell right makes the rounding below land on the boundary after the point
        // rather than the nearest centre.
        if (firstEdge) {
            xInRow += metrics.cellWidth / 2d;
        }
        
        // wrap it
        if(viewer.wrapped) {
            int wrap = 0;
            if(viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {
                wrap = (int) (xadd % (Integer) viewer.preferences.wrapOptions.wrapWidth.getValue());
            }
            // Removes the inter-group gaps added in computePoint as wrap group ×
            // metrics.rowHeight. In wrap mode the column offset of the wrap row is included in the
            // estimate.
            double wrapGap = (int) ((xInRow + wrap * metrics.cellWidth) / metrics.rowPadding
                    / (Integer) viewer.preferences.wrapOptions.wrapWidth.getValue()) * metrics.rowHeight;
            xInRow -= wrapGap;
        }
        // The rounded column is only an estimate; nearestResidue compares real x positions of
        // nearby columns against the raw x. xadd then lifts it to the wrap row's absolute column.
        long column = nearestResidue((int)xadd, (int)((xInRow + metrics.cellWidth/2.0)/ metrics.cellWidth), firstEdge, allowOutside, point.getX()) + xadd;

        // Caps the value before the int cast so a very large wrap offset does not overflow into a
        // negative column.
        if(column > Integer.MAX_VALUE) {
            column = Integer.MAX_VALUE;
        }
        int residue = viewer.columnMap.toResidue((int) column);
        if(colSeq >= 0) {
            // In column mode the sequence comes from the group index and the residue, not from the
            // y search.
            seqNumber = viewer.groups.groupOffset(colSeq, residue);
        }
        // Clamps the sequence to the range from the first sequence to the last sequence.
        if(seqNumber < viewer.getFirstSequence()) {
            seqNumber = viewer.getFirstSequence();
        }
        else if(seqNumber >= viewer.getSequenceCount()) {
            seqNumber = viewer.getSequenceCount()-1;
        }

        int size = viewer.rowMap.getRowStart(seqNumber);
        // Example: a limit of 100 gives a maximum residue of 99 for right edges and 100 for left
        // edges, which may address the boundary after the last residue. allowPastSequenceEnd
        // switches the limit to wrapColumns.
        if(!allowOutside) {
            int size1 = size;
            if(allowPastSequenceEnd) {
                size1 = viewer.wrapColumns;
            }
            if(!firstEdge) {
                --size1;  // last row doesn't return exclusive/beyond the end
            }
            if(residue > size1) {
                residue = size1;
            }
            if(residue < 0) {
                residue = 0;
            }
        }

        // pix3 is the number of columns covering 3 pixels, truncated, so it is 0 for cells wider
        // than 3 pixels. Example: a radius of 5 with 2-pixel cells gives r1 = round(8 / 2) = 4,
        // never less than 1.
        int pix3 = (int)(3/metrics.cellWidth);
        int r1 = checkRadius > 0 ? Math.max(1, (int)Math.round((3+checkRadius)/metrics.cellWidth)) : pix3;

        AnnotationPosition bestKey = null;
        int bestInterval = 0;

        if (seqNumber >= -1) {
            y1 -= metrics.getColumnOffset(seqNumber);
        }
        // y2 is measured from the top of this sequence's graph area, below the spacing before and
        // above it.
        int y2 = y1 - viewer.sequenceSpacing.getSpacingBefore(seqNumber) - viewer.sequenceSpacing.getSpacingAbove(seqNumber);

        // The above-residue graphs of this sequence use the same band test as the -2 set; a hit
        // here replaces the earlier result.
        if(y2 < viewer.graphs.getTotalHeight(seqNumber)) {
            int y3 = y2;
            List<GraphType> graphs = viewer.graphs.getGraphsAt(seqNumber);
            for (int i = 0; i < graphs.size(); i++) {
                GraphType gt = graphs.get(i);
                if (gt.getLocation() == SequenceGraph.Location.ABOVE_RESIDUES) {
                    int p = gt.getHeight();
                    if (y3 < p && y3 > 0) {
                        graphIndex = i;
                        graphRow = seqNumber;
                    }
                    y3 -= p;
                }
            }
        }

        // Set to the track of the annotation layouter the y falls inside, even when no annotation
        // in it is hit.
        int track = -1;

        // did we hit near an annotation in order to highlight it?
        if (checkAnnotations && (Boolean)viewer.preferences.annotationPrefs.showOverlapHints.getValue()
            && seqNumber >= -1 && !viewer.annotationLayout.isLayoutPending()) {

            // if using gaps, expand the nearby search horizontally to gaps
            int n1 = 0;
            int n2 = 0;
            if(viewer.columnMap.isAnyGap()) {
                // Counts the consecutive gap residues on each side, so the second search pass can
                // reach annotations across gaps.
                while(residue > n1 && viewer.columnMap.isGap(residue-1-n1)) { // search to left
                    n1++;
                }
                while(residue >= 0 && residue+n2 < viewer.getResidueCount() && viewer.columnMap.isGap(residue+1+n2)) { // search to right
                    n2++;
                }
            }

            y2 -= viewer.graphs.getTotalHeight(seqNumber);
            AnnotationGroup atop = annotations.getAboveGroup(seqNumber);
            AnnotationGroup abot = annotations.getBelowGroup(seqNumber);

            // The first pass walks the above layouters, the second the below ones. Before the
            // second, y2 steps over the row and gap as computePoint does, and restores the
            // centring corrections that computePoint subtracts for content below the row.
            for (int i1 = 0; i1 < 2; i1++) {
                boolean above = i1 == 0;

                if (!above) {
                    if(!viewer.sequenceSpacing.isCompactLayout()) {
                        // remove the gap + row.. we're now below
                        y2 -= metrics.getRowHeight(seqNumber) + metrics.getGapAfter(seqNumber);
                        if(!viewer.preferences.displayFlags.isShowGaps()) {
                            y2+= metrics.getFrameHeight();
                        }
                    }
                    y2 += centerOffset(seqNumber, atop) + gapOffset(seqNumber, atop, abot);
                }
                List<Layouter> temp = above ? annotations.getAboveRenderables(seqNumber) : annotations.getBelowRenderables(seqNumber);
                
                for (int i = 0; i < temp.size(); i++) {
                    Layouter layouter = temp.get(i);
                    int layouterY = y2;
                    // 0 height layouters can't be clicked on
                    if (layouter.getHeight() == 0) {
                        continue;
                    }
                    // Height is consumed before the group check, so layouters without a group
                    // still push later layouters down.
                    y2 -= layouter.getHeight();
                    AnnotationGroup layouter1 = layouter.getGroup();
                    if (layouter1 == null)  {
                        continue;
                    }
                    if (layouterY >= 0 && layouterY < layouter.getHeight()) {
                        track = layouter1.getAnnotationKey().getTrack();
                    }
                    // Points left of the residue area record only the track.
                    if(x < 0) {
                        continue;
                    }
                    if (above) {
                        // Matches the padding added for above layouters in annotationOffset.
                        layouterY -= layouter1.getPadding() * viewer.sequenceSpacing.getGroupSize();
                    }
                    int yInGroup = layouterY - layouter.getOffset();
                    // The point must lie within 4 pixels of the group's content.
                    if (yInGroup < -4 || yInGroup > layouter1.getContentHeight() + 4) {
                        continue;
                    }
                    // 1st pass uses the 3 pixel radius, 2nd pass uses the given radius plus gap spaces
                    for (int x3 = 0;
                            x3 < (checkRadius <= 0 && n1 <= 0 && n2 <= 0 ? 1 : 2)
                                    && (x3 <= 0 || bestKey == null);
                            x3++) {
                        for (int x2 = 0; x2 < layouter1.getAnnotationCount(); x2++) {
                            int rx = x3 == 0 ? pix3 : r1;
                            int left = rx + (x3 > 0 ? n1 : 0);
                            int right = rx + (x3 > 0 ? n2 : 0);

                            /** get the annotation from a index in the group**/
                            int ix = layouter1.getAnnotationIndex(x2);
                            EditableAnnotation ir = layouter1.getAnnotationAt(ix);

                            if (ir.isDeleted()) {
                                continue;
                            }

                            // see if the y coord is close to the annotation
                            int yoff = layouter1.getOffset(ix);
                            int height = layouter1.getAnnotationHeight(ix);
                            // Thin annotations get at least 8 pixels of height, so a hit can be up
                            // to 4 pixels above or below their line.
                            if(height < 8) {
                                height = 8;
                            }
                            if( yInGroup >= yoff - height/2 && yInGroup <= yoff + height/2) {
                                int pos = ir.findInterval(residue + 1, left, right);
                                int lineLength = viewer.isFixedLineLength() ? viewer.getFixedLineLength() : viewer.rowMap.getRowLength(seqNumber);
                                // If there is no hit, the same spot is retried shifted by up to
                                // three whole line lengths in either direction, stopping at the
                                // first hit.
                                if (pos < 0 && lineLength > 0) {
                                    // also try positions whole line lengths away
                                    for (int shift = -3; shift <= 3 && pos < 0; shift++) {
                                        pos = ir.findInterval(residue + 1 + shift * lineLength, left, right);
                                    }
                                }
                                if(pos >= 0) {
                                    // Later hits overwrite earlier ones, so the last matching
                                    // annotation in loop order is reported.
                                    bestInterval = pos;
                                    bestKey = ir.getKey();  
                                }
                            }
                        }
                    }
                }
                
            }
        }

        int ytop = viewer.graphs.getHeight(seqNumber, SequenceGraph.Location.BELOW_RESIDUES);
        if(ytop > 0) {
            // The below-residue graph area starts where the spacing below, minus the graph height
            // and a 5-pixel separation, ends. A hit needs y inside a graph's drawn size, while the
            // band advances by its full height.
            int dtop = viewer.sequenceSpacing.getSpacingBelow(seqNumber) - ytop;
            dtop -= 5;  // intercell
            if (y1 > dtop) {
                int y3 = y1 - dtop;
                List<GraphType> graphs = viewer.graphs.getGraphsAt(seqNumber);
                for (int i = 0; i < graphs.size(); i++) {
                    GraphType gt = graphs.get(i);
                    if (gt.getLocation() == SequenceGraph.Location.BELOW_RESIDUES) {
                        int p = gt.getHeight();
                        if (y3 < gt.getSize() && y3 >= 0) {
                            graphIndex = i;
                            graphRow = seqNumber;
                        }
                        y3 -= p;
                    }
                }
            }
        }

        // In fixed layout the residue wraps into the sequence's range by the modulo.
        if (viewer.layoutMode.isFixed() && size > 0) {
            residue = residue % size;
        }
        // Stores the integer distance from the residue's own point. Example: a point at (157.8,
        // 300) with the residue at (155, 290) gives offsets 2 and 10, which pointOf adds back.
        Point2D check = pointAt(seqNumber, residue, (AnnotationPosition) null);
        int xOffset = (int)point.getX() - (int)check.getX();
        int yOffset = (int)point.getY() - (int)check.getY();
        Location toReturn = new Location(seqNumber, residue, bestKey, bestInterval, graphRow, graphIndex, xOffset, yOffset);
        // No constructor takes the track, so it is set afterwards.
        toReturn.track = track;
        return toReturn;
    }

    public Point2D pointOf(Location loc) {
        // Rebuilds the located point to integer precision from the residue point and the stored
        // offsets.
        Point2D pt = pointAt(loc.sequenceNumber, loc.residueNumber, (AnnotationPosition) null);
        return new Point2D.Double(pt.getX()+loc.xOffset, pt.getY()+loc.yOffset);
    }

    /**
     * Result of locate. graphIndex -1 and graphRow Integer.MIN_VALUE mean no graph was hit, and
     * track stays 0 unless set. Fields are public and mutable, and equals and hashCode use all of
     * them, so a Location must not change while it is a key in a hash collection.
     */
    public static class Location implements XMLSerializable {

        public int sequenceNumber;
        public int track;
        public int residueNumber;
        public AnnotationPosition annotation;
        public int annotationInterval;
        public int graphIndex = -1;
        public int graphRow = Integer.MIN_VALUE;
        public int xOffset;
        public int yOffset;

        public Location(Location other) {
            // Copies every field; the annotation is shared by reference.
            sequenceNumber = other.sequenceNumber;
            residueNumber = other.residueNumber;
            annotation = other.annotation;
            annotationInterval = other.annotationInterval;
            xOffset = other.xOffset;
            yOffset = other.yOffset;
            graphIndex = other.graphIndex;
            graphRow = other.graphRow;
            track = other.track;
        }

        public Location(int sequenceNumber, int residueNumber) {
            // No annotation, interval -1, no graph and zero offsets.
            this(sequenceNumber, residueNumber, null, -1);
        }

        public Location(int sequenceNumber, int residueNumber, AnnotationPosition annotation, int annotationInterval) {
            this(sequenceNumber, residueNumber, annotation, annotationInterval, Integer.MIN_VALUE, -1, 0, 0);
        }

        public Location(int sequenceNumber, int residueNumber, AnnotationPosition annotation,
                        int annotationInterval, int graphRow, int graphIndex, int xOffset, int yOffset) {
            this.sequenceNumber = sequenceNumber;
            this.residueNumber = residueNumber;
            this.annotation = annotation;
            // An annotation must belong to the same sequence. The mouse path in locate assigns the
            // field directly and so does not pass this check.
            if(annotation != null && sequenceNumber != annotation.getSequenceIndex()) {
                throw new IllegalArgumentException("anno="+annotation+" seq="+sequenceNumber);
            }
            this.annotationInterval = annotationInterval;

            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.graphRow = graphRow;
            this.graphIndex = graphIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Location location = (Location)o;

            // Every field, track included, takes part in equality.
            if (annotationInterval != location.annotationInterval) return false;
            if (graphIndex != location.graphIndex) return false;
            if (graphRow != location.graphRow) return false;
            if (residueNumber != location.residueNumber) return false;
            if (sequenceNumber != location.sequenceNumber) return false;
            if (track != location.track) return false;
            if (xOffset != location.xOffset) return false;
            if (yOffset != location.yOffset) return false;
            if (annotation != null ? !annotation.equals(location.annotation) : location.annotation != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the usual 31 multiplier, keeping the two
            // consistent.
            int result = sequenceNumber;
            result = 31 * result + track;
            result = 31 * result + residueNumber;
            result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
            result = 31 * result + annotationInterval;
            result = 31 * result + graphIndex;
            result = 31 * result + graphRow;
            result = 31 * result + xOffset;
            result = 31 * result + yOffset;
            return result;
        }

        @Override
        public String toString() {
            // Graph fields and the interval are not shown in the text form.
            return "seq="+sequenceNumber
                +", res="+residueNumber+", anno="+annotation
                +", offset="+xOffset+","+yOffset
                + " track=" + track;
        }

        public Location(Element element) throws XMLSerializationException {
            // Sequence, residue and both offsets are required; a missing child makes parseInt
            // throw NumberFormatException. An annotation is restored only when its number is
            // present and not negative, with the track defaulting to -1. Graph fields and track
            // are not read and keep their defaults.
            sequenceNumber = Integer.parseInt(element.getChildText(SEQUENCE_NUMBER_KEY));

            residueNumber = Integer.parseInt(element.getChildText(RESIDUE_NUMBER_KEY));

            String iNum = element.getChildText(ANNOTATION_NUMBER_KEY);
            if(iNum != null) {
                int index = Integer.parseInt(iNum);
                if(index >= 0) {
                    String aInt = element.getChildText(ANNOTATION_TRACK_KEY);
                    int aIndex = aInt != null ? Integer.parseInt(aInt): -1;
                    annotation = new AnnotationPosition(sequenceNumber, aIndex, index);
                    annotationInterval = Integer.parseInt(element.getChildText(ANNOTATION_INTERVAL_KEY));
                }
            }
            xOffset = Integer.parseInt(element.getChildText(X_OFFSET_KEY));
            yOffset = Integer.parseInt(element.getChildText(Y_OFFSET_KEY));
        }

        public Element toXML() {
            // Writes the annotation number, track and interval only when an annotation is set.
            // Graph fields and track are not written.
            Element element = new Element(ELEMENT_NAME);
            addIntElement(element, sequenceNumber, SEQUENCE_NUMBER_KEY);
            addIntElement(element, residueNumber, RESIDUE_NUMBER_KEY);
            if(annotation != null) {
                addIntElement(element, annotation.getAnnotationIndex(), ANNOTATION_NUMBER_KEY);
                addIntElement(element, annotation.getTrackIndex(), ANNOTATION_TRACK_KEY);
                addIntElement(element, annotationInterval, ANNOTATION_INTERVAL_KEY);
            }
            addIntElement(element, xOffset, X_OFFSET_KEY);
            addIntElement(element, yOffset, Y_OFFSET_KEY);
            return element;
        }

        private static void addIntElement(Element element, 
                int value, String key) {
            // Each value becomes a child element holding its decimal text.
            Element subElement = new Element(key);
            subElement.setText(value+"");
            element.addContent(subElement);
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // Always throws; reading goes through the Element constructor because the fields are
            // set while constructing.
            throw new UnsupportedOperationException("use constructor");
        }
        /**
         * These names must match between toXML and the Element constructor; renaming one makes
         * saved locations unreadable.
         */
        private static final String SEQUENCE_NUMBER_KEY = "sequenceNumber";
        private static final String RESIDUE_NUMBER_KEY = "residueNumber";
        private static final String ANNOTATION_NUMBER_KEY = "annotationNumber";
        private static final String ANNOTATION_TRACK_KEY = "annotation_Track";
        private static final String ANNOTATION_INTERVAL_KEY = "annotationIntervalNumber";
        private static final String X_OFFSET_KEY = "xOffset";
        private static final String Y_OFFSET_KEY = "yOffset";

        public static final String ELEMENT_NAME = "SequenceViewerLocation";
    }

    private Point2D pointAt(int sequenceNumber, int residueNumber, AnnotationPosition annotation) {
        // Anchors at the annotation when one is given, otherwise at the residue row, and always
        // allocates a new point.
        CanvasPosition position = CanvasPosition.RESIDUES;
        if (annotation != null) {
            position = CanvasPosition.ANNOTATION;
        }
        return pointAt(sequenceNumber, residueNumber, position, annotation, null);
    }
    
    private double yOfRow(int start, int row) {
        // Returns the horizontal canvas position of column start + row within its wrap row. It
        // uses the same formula as x2 in computePoint, but without the names gap, fixed-mode
        // zeroing or gap half-cells. Example: header plus margin 50, cellWidth 10, row 9, wrap
        // group 1, metrics.rowHeight 8, rowPadding 4 gives 50 + 90 + 8 + 2 = 150.
        int wrapRow = getWrapRow(start + row);
        return metrics.getHeaderHeight()+metrics.leftMargin + metrics.cellWidth*row + metrics.rowHeight*wrapRow + metrics.rowPadding/2d;
    }

    private int nearestResidue(int start, int column, boolean firstEdge, boolean allowOutside, double xval) {
        // Samples the x positions of five columns around the estimate and picks one. Example:
        // estimate 10 with samples 80, 90, 100, 110, 120 and xval 103: first-edge mode returns 11
        // (the first sample past the point), and nearest mode returns 10 (distance 3).
        if(!allowOutside) {
            if(column < 0) {   // drag rubber band to left
                column = 0;
            }
        }

        // wrap
        if(viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {
            // With wrapping, a left edge may address the boundary one past the row, while a right
            // edge stays on the last column of the row.
            if(firstEdge) {
                if(column > metrics.getResiduesPerRow()) {
                    column = metrics.getResiduesPerRow();
                }
            }
            else if(column >= metrics.getResiduesPerRow()) {
                column = metrics.getResiduesPerRow()-1;
            }
        }
        
        double[] sample = new double[5];
        for (int i = 0; i < sample.length; i++) {
            int col = column-2+i;
            double y = yOfRow(start, col);
            // Out-of-range columns get sentinel positions: -999999 is never past the point, and
            // Integer.MAX_VALUE is always past it and never nearest. This keeps clamped results
            // inside the valid columns.
            if(!allowOutside) {
                if(col < 0) {
                    y = -999999.0;
                }
            }
            if(!allowOutside) {
                if(viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {
                    if(col >= metrics.getResiduesPerRow() && col < viewer.wrapColumns) {
                        y = Integer.MAX_VALUE;
                    }
                }
                else if(col >= viewer.wrapColumns) {
                    y = Integer.MAX_VALUE;
                }
            }
            sample[i] = y;
        }

        if (firstEdge) {
            for (int i = 0; i <= 4; i++) {
                double v = sample[i];
                if(v > xval) {
                    return column - 2 + i;
                }
            }
            // No sample lies right of the point, so the furthest sampled column is returned.
            return column+2; // hit far right edge
        }

        double dist = Double.MAX_VALUE;
        int maxi = 0;
        // The strict comparison resolves ties toward the leftmost column.
        for (int i = 0; i <= 4; i++) {
            double v = Math.abs(sample[i] - xval);
            if (v < dist) {
                dist = v;
                maxi = column - 2 + i;
            }
        }
        return maxi;
    }

    private boolean isGroupStart(int column) {
        // Column 0 always starts a group. Otherwise only wrap mode has groups, starting at
        // multiples of groupSize, for example 0, 10, 20 for a size of 10.
        if(column == 0) {
            return true;
        }
        if(!viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {
            return false;
        }

        // test if first in group
        int off = column%viewer.sequenceSpacing.groupSize;
        if(off == 0) {
            return true;
        }
        return false;
    }
    
    private boolean isFinalOrGroupEnd(int column) {
        // The last column always ends a group. In wrap mode a group ends at groupSize - 1 modulo
        // groupSize, for example 9, 19 for a size of 10.
        if(column == viewer.getColumnCount()-1) {
            return true;
        }
        if(!viewer.preferences.wrapOptions.wrapEnabled.currentValue()) {

            return false;
        }
        int off = column%viewer.sequenceSpacing.groupSize;
        if(off == viewer.sequenceSpacing.groupSize-1) {
            return true;
        }
        return false; 
    }
    
    public int[] getVisibleResidueRange(Rectangle visRect) {
        // Locates the top-left corner 10 pixels further left and the bottom-right corner 10 pixels
        // further right, without annotation search, then returns {first, last} residue, each
        // widened by one unless it already lies on a group boundary.
        int[] res = new int[2];
        // Grab a smidge wider so we can find interleaved annotations

        Point pt = visRect.getLocation();
        pt.translate(-10,0);
        // Goes through viewer.layout rather than this object; right edges are used and residues
        // are clamped to the wrap columns.
        Location loc1 = viewer.layout.locate(pt, false, true, false, false, 0, false);

        pt = new Point((int)visRect.getMaxX(), (int)visRect.getMaxY());
        pt.translate(10,0);
        Location loc2 = viewer.layout.locate(pt, false, true, false, false, 0, false);
        
        // snap things to blocks
        int cols = loc1.residueNumber;
        int cols2 = loc2.residueNumber;
        
        // Example: with groupSize 10, start 23 becomes 22 and end 57 becomes 58. Column 0 counts
        // as a group start, so a clamped start of 0 is never lowered.
        if(!isGroupStart(cols)) {
            cols--;
        }
        if(!isFinalOrGroupEnd(cols2)) {
            cols2 += 1;
        }
        res[0] = cols;
        res[1] = cols2;
        return res;
    }

    /**
     * Pairs a rectangle in mouse (component) coordinates with the location reported when a mouse
     * point falls inside it; regionAt reads both fields directly.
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
     * Vertical anchor bands understood by computePoint. Many of its tests are lists of excluded
     * bands, so a new constant falls into every branch it is not listed in; each chain there must
     * be checked when one is added.
     */
    public enum CanvasPosition {TOP_OF_ALL_SEQUENCES, BOTTOM_OF_ALL_SEQUENCES,
                                TOP_OF_THIS_SEQUENCE, BOTTOM_OF_THIS_SEQUENCE,
                                SITE_NUMBERS, UNDER_SITE_NUMBERS,
                                PER_SEQUENCE_SITE_NUMBERS, UNDER_PER_SEQUENCE_SITE_NUMBERS,
                                RESIDUES, REVERSE_COMPLEMENT_RESIDUES, TRANSLATION_RESIDUES,
                                NAMES, ABOVE_RESIDUES, BELOW_RESIDUES,
                                ANNOTATION, ANNOTATION_LAYOUTER_ABOVE_RESIDUES, ANNOTATION_LAYOUTER_BELOW_RESIDUES,
                                GRAPH,
                                TREE, HORIZONTAL_RESIZE
    }
}
