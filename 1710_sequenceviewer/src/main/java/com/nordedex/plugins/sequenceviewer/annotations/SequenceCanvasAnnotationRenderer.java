/*
 * Lays out and paints sequence annotations on the viewer canvas, along with their labels, leader
 * lines, cut-site markers and primer-extension sub-annotations. renderAnnotations splits the
 * visible residues into ranges. For each range, layoutTrackAnnotations gathers one AnnotationLabel
 * per visible piece of each annotation through layoutLane, layoutInterval, layoutClippedInterval
 * and addLayoutEntry, and layoutLabel then gives each piece its pixel geometry and text placement.
 * Labels whose text ends up outside the shape are grouped and placed by a text layouter, and their
 * positions are stored in the caller's map so a non-drawing call can reuse them. Drawing happens
 * in five visibility passes. The static scratch points at the bottom are overwritten by each
 * layout and draw call.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.timing.SlowOperationLogger;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.extension.PrimerExtensions;
import com.nordedex.plugins.sequenceviewer.DisplaySettings;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.renderers.AnnotationShapeRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.renderers.ArrowShapes;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.rendering.ColourAdjuster;
import com.nordedex.plugins.sequenceviewer.rendering.RenderedRegions;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerColours;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.selection.CursorMover;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.ColourUtilities;
import com.nordedex.utilities.FontUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SequenceCanvasAnnotationRenderer {

    /**
     * Holds Integer.MIN_VALUE, the same value that drawCutSites treats as "no sub-part baseline"
     * for its xOffsetForSubpart argument.
     */
    private static final int NO_BASELINE = Integer.MIN_VALUE;

    /**
     * Bundles the graphics, clip, viewer state and preference values for one paint, so layout and
     * drawing read the same settings; the preferences are read once, at construction.
     */
    public static class RenderContext {

        /**
         * Labels anchored on fewer than this many pixels may be merged, and canShareLabel only
         * merges labels whose start lies within this many units of the first label in the group.
         */
        private static final int LABEL_SPAN_LIMIT = 5;
        private static final int FONT_SIZE_DEFAULT = 9;
        private static final int PADDING_SMALL = 2;
        private static final int PADDING_LARGE = 3;
        /**
         * Computed once, when the class loads: 10 plus the rounded height of the size-9 display
         * font, so a height of 11.4 would give 21.
         */
        private static final int LABEL_FONT_SIZE = (10 + (int) Math.round(FontUtilities.getHeight(DisplaySettings.createFont(FONT_SIZE_DEFAULT))));

        final Rectangle clipBounds;
        final GeneiousGraphics2D geneiousGraphics;
        final boolean centerLabels;
        final Graphics2D awtGraphics;
        final boolean showSelection;
        final int baseY;
        final SequenceViewerContext viewerState;
        public final SequenceViewerPainter.PaintParameters paintParameters;
        public final double fontSize;
        public final boolean colourSubLabels;
        public final int maxLuminosity;

        public RenderContext(Rectangle clipBounds, GeneiousGraphics2D geneiousGraphics, Graphics2D awtGraphics, boolean showSelection, int baseY,
                             SequenceViewerContext viewerState, SequenceViewerPainter.PaintParameters paintParameters) {
            this.clipBounds = clipBounds;
            this.geneiousGraphics = geneiousGraphics;
            this.awtGraphics = awtGraphics;
            this.showSelection = showSelection;
            this.baseY = baseY;
            this.viewerState = viewerState;
            this.paintParameters = paintParameters;
            // Holds the pixel height of the display font, not its point size; drawLabelPart uses
            // it as the height of the background box behind outside text.
            this.fontSize = FontUtilities.getHeight(viewerState.display.getFont());
            // Both boolean preferences default to true when the user has never set them.
            this.centerLabels = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.CenterAnnotationLabels", true);
            this.colourSubLabels = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ColourSubAnnotationLabels", true);
            // Caps the luminance of leader lines and outside text; drawLabelPart darkens colours
            // until they fall at or below this, and any value of 0 or less means plain black.
            this.maxLuminosity = readIntSetting("SequenceViewer.AnnotationTextMaxLuminosity", 150);
        }

        /**
         * Parses either a decimal value or one with a 0x prefix as hex: "0xFF" gives 255 and "200"
         * gives 200. Text that fails to parse, including a bare "0x" (which falls to the decimal
         * branch), leaves the default.
         */
        private int readIntSetting(String settingKey, int defaultValue) {
            int maxLuminosity = defaultValue;
            String maxLuminosityString = UserEditablePreferences.getStringSettingIfNotPresent(settingKey, String.valueOf(defaultValue));
            try {
                if (maxLuminosityString.length() > 2 && maxLuminosityString.startsWith("0x")) {
                    maxLuminosity = Integer.parseInt(maxLuminosityString.substring(2), 16);
                } else {
                    maxLuminosity = Integer.parseInt(maxLuminosityString);
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            return maxLuminosity;
        }
    }

    /**
     * Entry point for one track. It decides which index ranges to lay out and delegates each range
     * to layoutTrackAnnotations, which both lays out and paints. When actuallyDraw is false,
     * stored text positions are reused rather than recomputed.
     */
    public static void renderAnnotations(RenderContext context, List<Rectangle> annotationLabelBounds, int trackIndex, List<RenderedRegions.RenderedRange> allRegions,
                                         boolean actuallyDraw, Map<AnnotationLabel.Identifier, LayoutAnnotation.Position> annotationTextPositions) {
        // In the TOP region only tracks with index 1 or lower are handled; higher tracks produce
        // nothing here.
        if (context.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP && trackIndex > 1) {
            return;
        }
        SequenceViewerContext viewerState = context.viewerState;
        // Sets the display font on the drawing surface before layout, so drawString calls made
        // through geneiousGraphics use it unless a later step changes it.
        context.geneiousGraphics.setFont(viewerState.display.getFont());

        int minIndex = viewerState.getFirstIndex();
        // In wrap-to-line-length mode each printed line is laid out on its own, so label text can
        // be clamped per line in layoutLabel.
        if (viewerState.options.wrapSettings.wrapToLineLength.get()) {
            assert allRegions.size() == 1;
            RenderedRegions.RenderedRange range = allRegions.get(0);
            int start = range.start;
            int end = range.end;
            for (int i = start; i <= end; i++) {
                // Lay out one line's worth of residues at a time
                int chunkEnd = i - (i - minIndex) % viewerState.display.basesPerLine + viewerState.display.basesPerLine - 1;
                if (chunkEnd >= end) {
                    chunkEnd = end;
                }
                layoutTrackAnnotations(i, chunkEnd, context, annotationLabelBounds, trackIndex, allRegions, actuallyDraw, annotationTextPositions);
                // Jumps i to the line end; the loop's ++ then moves it to the first index of the
                // next line.
                i = chunkEnd;
            }
        } else {
            // Without line wrapping, one pass covers three whole lengths either side of zero. This
            // matches the ±3 shifted copies that layoutInterval creates for circular sequences.
            layoutTrackAnnotations(IntMath.safeMultiply(3, -viewerState.getMaxLength()), IntMath.safeMultiply(3, viewerState.getMaxLength()), context, annotationLabelBounds, trackIndex, allRegions, actuallyDraw, annotationTextPositions);
        }
    }
    /**
     * Tests whether the lane's vertical band overlaps any rectangle in annotationLabelBounds. The
     * band runs from the lane's y at residue 0 to that y plus the lane height, with touching edges
     * counting as overlap. An empty list gives false.
     */
    private static boolean hasOverlap(int trackIndex, final SequenceViewerContext viewerState, List<Rectangle> annotationLabelBounds, AnnotationLane lane, boolean above) {
        final SequenceViewerLocations.CanvasPosition position = above ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int startY = (int)viewerState.locations.getPoint(trackIndex,0, position, lane.getLocation(), null).getY();
        int endY = startY + lane.getHeight();
        for (Rectangle annotationLabelBound : annotationLabelBounds) {
            if (annotationLabelBound.getMinY() <= endY && annotationLabelBound.getMaxY() >= startY) {
                return true;
            }
        }
        return false;
    }


    /**
     * Does the main work for one index range. It builds labels lane by lane, computes their
     * geometry, groups and places outside text (or reuses stored positions), records clickable
     * label areas, then paints in visibility passes. The labels list exists only for this call;
     * positions outlive it through annotationTextPositions.
     */
    private static void layoutTrackAnnotations(int range_start, int range_end, RenderContext context, List<Rectangle> annotationLabelBounds,
                                               int trackIndex, List<RenderedRegions.RenderedRange> allRegions,
                                               boolean actuallyDraw, Map<AnnotationLabel.Identifier, LayoutAnnotation.Position> annotationTextPositions) {
        SequenceViewerContext viewerState = context.viewerState;
        AnnotationCollection annotationCollection = viewerState.annotations;
        List<AnnotationLabel> annotationLabels = new ArrayList<>();
        int count = 0;
        // Side 0 takes the lanes above the track and side 1 the lanes below; upper is passed down
        // as each label's above flag.
        for (int side = 0; side < 2; ++side) {
            boolean upper = side == 0;
            for (AnnotationLane lane : upper ? annotationCollection.getLanesAbove(trackIndex) : annotationCollection.getLanesBelow(trackIndex)) {
                if (lane.getVisibleAnnotationCount() == 0) {
                    continue;
                }

                AnnotationLocation lane_id = lane.getLocation();
                SequenceViewerAnnotationTrack track = viewerState.annotations.getTrack(lane_id);
                // Skips hidden tracks. On a partial repaint it also skips lanes whose band touches
                // none of the given label bounds.
                if (track != null && track.isHidden() || !viewerState.display.isFullRepaint() && !hasOverlap(trackIndex, viewerState, annotationLabelBounds, lane, upper)) {
                    continue;
                }
                layoutLane(lane, range_start, range_end, context, trackIndex, allRegions, viewerState, annotationLabels, upper);
                // count adds every annotation in each laid-out lane, whether or not labels were
                // produced, so a return at zero means no lane was laid out.
                count += lane.getAnnotationCount();
            }
        }
        if (count == 0) {
            return;
        }
        // Leader lines are drawn on screen always, and in exports only when the parameters ask for
        // them; the flag becomes drawAnnotationShape's drawLines argument.
        boolean draw_airmen = !context.paintParameters.exporting || context.paintParameters.drawLeaderLines;
        // Every label gets its geometry first, because grouping below reads anchor, above, textY
        // and the outside flag that layoutLabel sets.
        for (AnnotationLabel label : annotationLabels) {
            layoutLabel(label, context, annotationLabelBounds, null);
        }
        Map<LayoutAnnotation, List<AnnotationLabel>> groups = null;
        final SequenceViewerAnnotationTextLayouter textLayouter;
        if (viewerState.transformer.isWrapping()) {
            textLayouter = new AnnotationTextLayouterNew();
        } else {
            textLayouter = new AnnotationTextLayouterLegacy();
        }

        // Moves outside labels to a separate list and clears their flag. Later steps that test
        // outside (recording positions and label areas) therefore see only labels whose flag is
        // set again after this loop.
        List<AnnotationLabel> overflowLabels = new ArrayList<>();
        for (AnnotationLabel label : annotationLabels) {
            if (label.outside) {
                overflowLabels.add(label);
                label.outside = false;
            }
        }
        // Only drawing calls compute new outside-text positions; non-drawing calls copy earlier
        // ones from the map.
        if (actuallyDraw) {
            long start = SlowOperationLogger.start();
            // Orders labels by anchor start, then annotation type, then anchor y, so labels that
            // may share text sit next to each other.
            final Comparator<AnnotationLabel> comparator = new Comparator<AnnotationLabel>() {
                public int compareLabels(AnnotationLabel o1, AnnotationLabel o2) {
                    int sequenceIndexComparison = o1.anchor.getFrom() - o2.anchor.getFrom();
                    if (sequenceIndexComparison != 0) {
                        return sequenceIndexComparison;
                    }
                    int typeComparison = o1.annotation.getType().compareTo(o2.annotation.getType());
                    if (typeComparison != 0) {
                        return typeComparison;
                    }
                    return o1.anchor.y - o2.anchor.y;
                }

                public int compare(AnnotationLabel o1, AnnotationLabel o2) {
                    return compareLabels(o1, o2);
                }
            };
            List<AnnotationLabel> shortLabels = new ArrayList<>();
            groups = new LinkedHashMap<>();
            for (AnnotationLabel label : overflowLabels) {
                // Labels with narrow anchors are grouping candidates. Wider ones each become their
                // own LayoutAnnotation, mapped to a one-element list.
                if (label.anchor.getWidth() < RenderContext.LABEL_SPAN_LIMIT) {
                    shortLabels.add(label);
                } else {
                    groups.put(new LayoutAnnotation(label.anchor, label.text, label.annotation.getType(), label.textWidth, label.above, label.annotation), Collections.singletonList(label));
                }
            }
            GeneralUtilities.sort(shortLabels, comparator);
            // Pass 0 groups labels placed above the track and pass 1 those below, so a group never
            // mixes sides.
            for (int pass = 0; pass < 2; ++pass) {
                int lastFrom = Integer.MIN_VALUE;
                boolean placeAbove = pass == 0;
                List<AnnotationLabel> subGroup = new ArrayList<>();
                AnnotationLabel representative = null;
                // representative starts as the first short label overall, but lastFrom is
                // Integer.MIN_VALUE. canShareLabel then sees from > MIN_VALUE + 5 for any
                // realistic from and returns false, so the first label on each side always opens a
                // new group.
                if (shortLabels.size() > 0) {
                    representative = shortLabels.iterator().next();
                }
                for (AnnotationLabel label : shortLabels) {
                    if ((placeAbove && !label.above) || (!placeAbove && label.above)) {
                        continue;
                    }
                    int from = label.anchor.getFrom();
                    // A label that cannot join the current group closes it: the finished group is
                    // turned into one LayoutAnnotation, and this label becomes the new
                    // representative.
                    if (!canShareLabel(lastFrom, from, representative, label)) {
                        if (!subGroup.isEmpty()) {
                            final LayoutAnnotation groupLayoutAnnotation = createGroupLabel(context, subGroup);
                            groups.put(groupLayoutAnnotation, subGroup);
                            subGroup = new ArrayList<>();
                        }
                        lastFrom = from;
                        representative = label;
                    }
                    subGroup.add(label);
                }
                if (!subGroup.isEmpty()) {
                    final LayoutAnnotation groupLayoutAnnotation = createGroupLabel(context, subGroup);
                    groups.put(groupLayoutAnnotation, subGroup);
                }
            }

            // Keys come out in insertion order: wide single labels first, then the above groups,
            // then the below groups. The layouter receives them in that order.
            List<LayoutAnnotation> sortedKeys = new ArrayList<>();
            sortedKeys.addAll(groups.keySet());

            // The layouter sets a Position on each key it manages to place; keys left without a
            // position are skipped below.
            textLayouter.layout(range_start, range_end, context, sortedKeys);

            // The width of one space as rendered between letters, found as width("A A") minus
            // width("AA"); it is added before every group member but the first.
            final int padding = FontUtilities.getWidth("A A", viewerState.display.getFont(), context.awtGraphics) - FontUtilities.getWidth("AA", viewerState.display.getFont(), context.awtGraphics);
            for (LayoutAnnotation layoutAnnotation : sortedKeys) {
                final List<AnnotationLabel> subGroup = groups.get(layoutAnnotation);
                if (layoutAnnotation.getPosition() != null) {
                    final LayoutAnnotation.Position repPosition = layoutAnnotation.getPosition();
                    // stringLength is how many characters of the joined group text survive the
                    // layouter's truncation; each member uses its name length plus two for ", ".
                    int stringLength = layoutAnnotation.getText().length() - repPosition.truncatedChars;
                    String head = "";
                    // Divides the group's position among its members. Example: group "EcoRI,
                    // BamHI" with 4 characters truncated gives stringLength 8. EcoRI is
                    // untruncated and leaves 1. BamHI is placed after width("EcoRI, ") plus
                    // padding, gets truncate 5 - 1 = 4, and so shows one character.
                    for (int i = 0; i < subGroup.size() && stringLength > 0; i++) {
                        int xAdjustement = 0;
                        if (i > 0) {
                            xAdjustement = padding;
                        }
                        final int actualXPos = repPosition.x + FontUtilities.getWidth(head, viewerState.display.getFont(), context.awtGraphics) + xAdjustement;
                        final AnnotationLabel label = subGroup.get(i);
                        final int namelength = label.text.length();
                        int truncate = 0;
                        if (stringLength < namelength) {
                            truncate = namelength - stringLength;
                        }
                        // lastOne is true for every member except the final one and becomes the
                        // Position's last argument.
                        boolean lastOne = i < (subGroup.size() - 1);
                        stringLength -= (namelength + 2);
                        boolean unTruncatedLabel = namelength >= 1 && lastOne;
                        // A non-final member whose name uses up exactly the remaining characters
                        // gets truncate 1. Example: stringLength 5 and "EcoRI" give 5 - 7 = -2
                        // with no truncation so far, so truncate becomes 1.
                        if (unTruncatedLabel && stringLength <= 0 && truncate == 0) {
                            truncate = 1;
                        }
                        final LayoutAnnotation.Position p = new LayoutAnnotation.Position(actualXPos, repPosition.y, repPosition.lineX, repPosition.lineY, repPosition.stemX, truncate, lastOne);
                        label.setTextPosition(p);
                        head += label.text + ", ";
                    }
                }
            }
            // Logs the layout time when it goes past the 100 threshold passed to
            // SlowOperationLogger.
            SlowOperationLogger.logIfSlow(start, 100, "Layout " + annotationLabels.size() + " annotation texts outside of image");


            if (!context.paintParameters.exporting) {
                // Keeps the map's size before the loop for the diagnostic message, or -1 when no
                // map was given.
                int previouslyDonePostions = annotationTextPositions != null ? annotationTextPositions.size() : -1;
                for (AnnotationLabel label : annotationLabels) {
                    // Finding an identifier that is already stored means this label was already
                    // recorded in the map. The exception message collects sequence and alignment
                    // lengths, plus the number of distinct identifiers in this call, which is
                    // smaller than renderingIntervals when the list repeats an identifier.
                    if (annotationTextPositions.get(label.getIdentifier()) != null) {
                        final SequenceCharSequence sequence = viewerState.sequences.getSequence(label.annotation.getSequenceIndex());
                        Set<AnnotationLabel.Identifier> keys = new LinkedHashSet<>();
                        for (AnnotationLabel annotationLabel : annotationLabels) {
                            keys.add(annotationLabel.getIdentifier());
                        }
                        throw new IllegalStateException("Already done " + label.getIdentifier() + " when doing for alignment=" + viewerState.isCircularAlignment()  +
                                " #sequences=" + viewerState.getSequenceCount() + " maxLength=" + viewerState.maximumLength + " seqLen=" + sequence.length() + "/" + sequence.getInternalSequenceLength() +
                                " getLeadingGapsLength=" + sequence.getLeadingGapsLength() + " maxLength=" + viewerState.getMaxLength() +
                                " circular alignment length=" + viewerState.getFullCircularAlignmentLength() + "/" + viewerState.getCircularAlignmentLength() + " renderingIntervals=" + annotationLabels.size() + " identifiersSize=" + keys.size() + " annotationTextPositionsSizePriorToLoop=" + previouslyDonePostions );
                    }
                    // Stores positions only for labels whose text is outside, keyed by identifier,
                    // for the non-drawing branch to read back.
                    if (label.outside) {
                        annotationTextPositions.put(label.getIdentifier(), label.textPosition);
                    }
                }
            }
        }
        else {
            // Copies stored positions onto labels with a matching identifier; labels with no
            // stored entry keep whatever position they already had.
            for (AnnotationLabel label : annotationLabels) {
                LayoutAnnotation.Position position = annotationTextPositions.get(label.getIdentifier());
                if (position != null) {
                    label.setTextPosition(position);
                }
            }
        }

        // Builds a hit rectangle around each outside label. With a line height of 15,
        // labelHalfHeight is 8, so the box is 3 px wider on each side than the text and 2 * 8 + 4
        // = 20 px tall.
        if (!context.paintParameters.exporting) {
            Font labelFont = viewerState.display.getFont();
            int labelHalfHeight = (int) Math.ceil(viewerState.display.getLineHeight() / 2.0);
            List<SequenceViewerLocations.LabelArea> labelLayoutInfos = new ArrayList<>();
            for (AnnotationLabel label : annotationLabels) {
                if (label.outside) {
                    // With an extension, the residue range used for the label's location is
                    // clamped to the extension interval, converted to 0-based indices; its
                    // midpoint is recorded as the residue.
                    int residueMin = label.extensionWidth > 0 ? Math.max(label.startIndex, label.extensionInterval.getMinimumIndex() - 1) : label.startIndex;
                    int residueMax = label.extensionWidth > 0 ? Math.min(label.endIndex, label.extensionInterval.getMaximumIndex() - 1) : label.endIndex;
                    int residue = (residueMin + residueMax) / 2;
                    SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(trackIndex, residue, label.annotation.getLocation(), -1);
                    final int PADDING_SMALL = 2;
                    final int PADDING_LARGE = 3;
                    int textWidth = FontUtilities.getWidth(label.getOutsideText(), labelFont, context.awtGraphics);
                    Rectangle bounds = new Rectangle(label.textPosition.x - PADDING_LARGE, label.textPosition.y - labelHalfHeight - PADDING_SMALL, textWidth + PADDING_LARGE * 2, labelHalfHeight * 2 + PADDING_SMALL * 2);
                    labelLayoutInfos.add(new SequenceViewerLocations.LabelArea(bounds, location));
                }
            }
            viewerState.locations.setLabelAreas(labelLayoutInfos);
        }

        // Shape and inside-text drawing are governed below by the region, the track index, the
        // top-annotation setting and the draws-all-regions flag.
        boolean drawTrackAnnotations = context.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP;
        boolean drawTopAnnotations = viewerState.display.drawsTopAnnotations(trackIndex);
        // Passes -1 to 3 match isLabelVisible, which puts every label in exactly one pass: gap
        // labels, plain annotations, restriction sites, hovered, then active. Within a pass,
        // shapes and inside text are drawn first, then leader lines, then outside text, so later
        // layers paint over earlier ones.
        for (int pass = -1; pass < 4; ++pass) {
            for (AnnotationLabel label : annotationLabels) {
                if (isLabelVisible(viewerState, label, pass)) {
                    // The shape is drawn outside the TOP region, for negative tracks, when all
                    // regions are drawn, or when top annotations are drawn and the label's count
                    // is 0 or less.
                    if (!drawTrackAnnotations || trackIndex < 0 || drawTopAnnotations && label.count <= 0 || viewerState.display.drawsAllRegions()) {
                        drawAnnotationShape(label, context, draw_airmen, null);
                    }
                    if (!drawTrackAnnotations || trackIndex < 0 || viewerState.display.drawsAllRegions()) {
                        drawLabelPart(label, context, DrawWhat.TextInsideImage);
                        // Only labels with an extension draw sub-annotations, and only when the
                        // sequence letters are shown. The AWT font is saved and restored because
                        // that path changes it.
                        if (label.extensionLength > 0) {
                            if (context.viewerState.display.isShowingSequence()) {
                                Font originalFont = context.awtGraphics.getFont();
                                drawSubAnnotations(label, context, annotationLabelBounds);
                                context.awtGraphics.setFont(originalFont);
                            }
                        }
                    }
                }
            }
            for (AnnotationLabel label : annotationLabels) {
                if (isLabelVisible(viewerState, label, pass)) {
                    drawLabelPart(label, context, DrawWhat.Lines);
                }
            }
            for (AnnotationLabel label : annotationLabels) {
                if (isLabelVisible(viewerState, label, pass)) {
                    drawLabelPart(label, context, DrawWhat.TextOutsideImage);
                }
            }
        }

    }

    /**
     * Decides whether label may join the group opened by representative. It must start within 5 of
     * the group's first start (100 accepts 105 but not 106) and share type, sequence and track.
     * Both must not be standalone, and both must have the same text y.
     */
    private static boolean canShareLabel(int lastFrom, int from, AnnotationLabel representative, AnnotationLabel label) {
        if (from > lastFrom + RenderContext.LABEL_SPAN_LIMIT) {
            return false;
        }
        if (!representative.annotation.getType().equals(label.annotation.getType())) {
            return false;
        }
        if (representative.annotation.getSequenceIndex() != label.annotation.getSequenceIndex()) {
            return false;
        }
        if (representative.annotation.getTrackIndex() != label.annotation.getTrackIndex()) {
            return false;
        }
        if (label.annotation.isStandalone() && representative.annotation.isStandalone()) {
            return false;
        }
        if (representative.textY == label.textY) {
            return true;
        }
        return false;
    }


    /**
     * Value key made of a group value and a lane count; layoutLane uses it to collect annotations
     * that carry the same group value. It is only built for non-empty text, and equals and
     * hashCode use both fields.
     */
    private static class AnnotationKey {
        final String text;
        final int length;

        private AnnotationKey(String text, int length) {
            this.text = text;
            this.length = length;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AnnotationKey that = (AnnotationKey) o;

            if (length != that.length) return false;
            if (!text.equals(that.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = text.hashCode();
            result = 31 * result + length;
            return result;
        }
    }

    /**
     * Lays out every annotation of one lane in lane order. For each annotation it adds gap labels
     * between parts, adds a label for each part (widened by any extension), and leaves text on the
     * longest piece only. It then joins annotations that share a group value with gap labels.
     */
    private static void layoutLane(AnnotationLane lane, int range_start, int range_end, RenderContext context, int trackIndex, List<RenderedRegions.RenderedRange> allRegions, SequenceViewerContext viewerState, List<AnnotationLabel> annotationLabels, boolean isTopTrack) {
        Map<AnnotationKey, List<SequenceAnnotationWrapper>> valueCandidates = null;
        for (int annotationIndex = 0; annotationIndex < lane.getAnnotationCount(); ++annotationIndex) {
            int index = lane.getAnnotationIndex(annotationIndex);
            int count = lane.getCount(index);
            SequenceAnnotationWrapper wrapper = lane.getAnnotation(index);
            String value = wrapper.getGroupValue();
            AnnotationKey key;
            // Annotations with a null or empty group value are never paired.
            boolean hasValue = value != null && value.length() > 0;
            if (hasValue) {
                key = new AnnotationKey(value, count);
            } else {
                key = null;
            }
            if (key != null) {
                if (valueCandidates == null) {
                    valueCandidates = new LinkedHashMap<AnnotationKey, List<SequenceAnnotationWrapper>>();
                }
                List<SequenceAnnotationWrapper> matching = valueCandidates.get(key);
                if (matching == null) {
                    matching = new ArrayList<SequenceAnnotationWrapper>();
                    valueCandidates.put(key, matching);
                }
                matching.add(wrapper);
            }
            // Marks where this annotation's labels begin in the shared list, so
            // keepLongestLabelOnly acts only on them.
            int start = annotationLabels.size();
            // Gaps between parts are drawn only when every part is a whole interval, that is, when
            // the part count equals the interval count, and there are at least two parts.
            boolean isSpecificString = wrapper.getPartCount() != wrapper.getNumberOfIntervals();
            int overlap = wrapper.getPartCount();
            if (!isSpecificString && overlap > 1) {
                // Lay out the gaps between consecutive parts
                boolean isCircular = viewerState.isCircular(trackIndex);
                boolean overlapDuplication =  isCircular && AnnotationLane.hasDuplicateParts(wrapper);
                boolean forwardDuplicates = overlapDuplication && AnnotationLane.hasForwardDuplicates(wrapper);
                for (int part = 1; part < overlap; ++part) {
                    SequenceAnnotationInterval nth = wrapper.getPart(part);
                    SequenceAnnotationInterval last = wrapper.getPart(part -1);
                    SequenceAnnotationInterval implicitInterval = null;
                    // On circular sequences, gaps are only worked out for annotations with
                    // duplicated parts; otherwise the loop stops at the first pair.
                    if (isCircular ) {
                        if (!overlapDuplication) {
                            break;
                        }

                        if (forwardDuplicates) {
                            // Moves the later part forward by whole lengths until it starts at or
                            // after the previous one. With length 1000, previous part 950-990 and
                            // next part 10-40, the next part becomes 1010-1040 and the gap is
                            // 991-1009, left to right.
                            while (nth.getMinimumIndex() < last.getMinimumIndex()) {
                                nth = nth.offsetBy(viewerState.sequences.getLength(trackIndex));
                            }
                            if (last.getMaximumIndex() < nth.getMinimumIndex() - 1) {
                                implicitInterval = new SequenceAnnotationInterval(last.getMaximumIndex() + 1, nth.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        } else {
                            // Moves the part backward until it ends no later than the previous
                            // one. With previous part 10-40 and next part 950-990, the next part
                            // becomes -50 to -10 and the gap is -9 to 9, right to left.
                            while (nth.getMaximumIndex() > last.getMaximumIndex()) {
                                nth = nth.offsetBy(-viewerState.sequences.getLength(trackIndex));
                            }
                            if (nth.getMaximumIndex() < last.getMinimumIndex() - 1) {
                                implicitInterval = new SequenceAnnotationInterval(nth.getMaximumIndex() + 1, last.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }

                    } else {
                        // On linear sequences the gap runs between the two parts whichever comes
                        // first: parts 10-20 and 31-40 give 21-30. Adjacent parts such as 10-20
                        // and 21-30 give no gap.
                        if (last.getMaximumIndex() < nth.getMinimumIndex() - 1) {
                            implicitInterval = new SequenceAnnotationInterval(last.getMaximumIndex() + 1, nth.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                        } else if (nth.getMaximumIndex() < last.getMinimumIndex() - 1) {
                            implicitInterval = new SequenceAnnotationInterval(nth.getMaximumIndex() + 1, last.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                        }
                    }

                    if (implicitInterval != null) {
                        layoutInterval(range_start, range_end, context, trackIndex, allRegions, viewerState, annotationLabels, isTopTrack, wrapper, part, implicitInterval, count, true, null);
                    }
                }
            }
            for (int thisPart = 0; thisPart < overlap; ++thisPart) {
                SequenceAnnotationInterval thisInterval = wrapper.getPart(thisPart);
                // An extension widens the part at the end opposite its arrow. A rightward part
                // 100-120 with a 5-base extension becomes 95-120; a leftward one becomes 100-125.
                if (wrapper.hasExtension()) {
                    final int minimumIndex = thisInterval.getMinimumIndex() - (thisInterval.getDirection().isDirectedRight() ? wrapper.getExtension().length() : 0);
                    final int maximumIndex = thisInterval.getMaximumIndex();
                    final int newMaximumIndex = maximumIndex + (thisInterval.getDirection().isDirectedLeft() ? wrapper.getExtension().length() : 0);
                    thisInterval = new SequenceAnnotationInterval(minimumIndex, newMaximumIndex, thisInterval.getDirection());

                }
                layoutInterval(range_start, range_end, context, trackIndex, allRegions, viewerState, annotationLabels, isTopTrack, wrapper, thisPart, thisInterval, count, false, wrapper.getSpecificString(thisPart));
            }
            // Of the labels just added for this annotation, only the longest keeps permission to
            // show text.
            keepLongestLabelOnly(annotationLabels, start, annotationLabels.size());
        }

        if (valueCandidates != null) {
            for (Map.Entry<AnnotationKey, List<SequenceAnnotationWrapper>> entry : valueCandidates.entrySet()) {
                List<SequenceAnnotationWrapper> candidates = entry.getValue();
                int count = entry.getKey().length;

                // On circular sequences, three candidates are narrowed to the pairable ones when
                // exactly two of them qualify.
                if (viewerState.isCircular(trackIndex) && candidates.size() == 3) {
                    List<SequenceAnnotationWrapper> filtered = new ArrayList<SequenceAnnotationWrapper>();
                    for (SequenceAnnotationWrapper w : candidates) {
                        if (w.isPairable()) {
                            filtered.add(w);
                        }
                    }
                    if (filtered.size() == 2) {
                        candidates = filtered;
                    }
                }

                // Two primers on a circular sequence are joined across the gap between them. The
                // order is swapped so that first points right. The gap end gets whole lengths
                // added until it is not before the start: with length 1000, 900-920 and 30-50 give
                // 921-1029.
                if (viewerState.isCircular(trackIndex) && candidates.size() == 2 && candidates.get(0).isPrimer() && candidates.get(1).isPrimer()) {
                    // Join the pair across the gap between them, going round the circle if needed
                    SequenceAnnotationWrapper first = candidates.get(0);
                    SequenceAnnotationWrapper second = candidates.get(1);

                    if (first.getDirection().isDirectedLeft() && second.getDirection().isDirectedRight()) {
                        SequenceAnnotationWrapper swap = first;
                        first = second;
                        second = swap;
                    }
                    int gapStart = first.getMaximumIndex() + 1;
                    int gapEnd = second.getMinimumIndex() - 1;
                    while (gapEnd < gapStart) {
                        gapEnd += viewerState.sequences.getLength(trackIndex);
                    }

                    SequenceAnnotationInterval gapInterval = new SequenceAnnotationInterval(gapStart, gapEnd, SequenceAnnotationInterval.Direction.none);
                    layoutInterval(range_start, range_end, context, trackIndex, allRegions, viewerState, annotationLabels, isTopTrack, first, 1, gapInterval, count, true, null);
                    // A joined primer pair is finished; the linear gap handling below is skipped
                    // for this key.
                    continue;
                }

                // Otherwise neighbours in position order are joined by their gap. Overlapping or
                // adjacent neighbours get none, and each gap label belongs to the second wrapper,
                // with index i as its sub-part.
                Collections.sort(candidates, SequenceAnnotationWrapper.POSITION_COMPARATOR);
                for (int i = 1; i < candidates.size(); ++i) {
                    SequenceAnnotationWrapper first = candidates.get(i - 1);
                    SequenceAnnotationWrapper second = candidates.get(i);

                    SequenceAnnotationInterval gapInterval = null;
                    if (first.getMaximumIndex() < second.getMinimumIndex() - 1) {
                        gapInterval = new SequenceAnnotationInterval(first.getMaximumIndex() + 1, second.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    } else if (second.getMaximumIndex() < first.getMinimumIndex() - 1) {
                        gapInterval = new SequenceAnnotationInterval(second.getMaximumIndex() + 1, first.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    if (gapInterval != null) {
                        layoutInterval(range_start, range_end, context, trackIndex, allRegions, viewerState, annotationLabels, isTopTrack, second, i, gapInterval, count, true, null);
                    }
                }

            }
        }
    }

    /**
     * Among labels in [start, end) that may show text, the one with the longest interval keeps
     * permission. On ties the earliest wins, and every other label is switched off. Labels already
     * switched off are left alone.
     */
    private static void keepLongestLabelOnly(List<AnnotationLabel> labels, int start, int end) {
        AnnotationLabel longest = null;
        for (int i = start; i < end; ++i) {
            AnnotationLabel label = labels.get(i);
            if (label.isTextAllowed()) {
                if (longest == null || label.interval.getLength() > longest.interval.getLength()) {
                    longest = label;
                }
            }
        }
        for (int i = start; i < end; ++i) {
            AnnotationLabel label = labels.get(i);
            if (label.isTextAllowed() && label != longest) {
                label.setTextAllowed(false);
            }
        }
    }

    /**
     * Joins the member texts with ", " and measures the result in the display font. Anchor, type,
     * side and annotation come from the first member, so subGroup must not be empty.
     */
    private static LayoutAnnotation createGroupLabel(RenderContext context, List<AnnotationLabel> subGroup) {
        StringBuilder groupText = new StringBuilder();
        for (AnnotationLabel groupedLabel : subGroup) {
            if (groupText.length() > 0) {
                groupText.append(", ");
            }
            groupText.append(groupedLabel.text);
        }
        String text = groupText.toString();
        if (subGroup.size() > 1) {
        }
        AnnotationLabel representative = subGroup.get(0);
        int width = FontUtilities.getWidth(text, context.viewerState.display.getFont(), context.awtGraphics);
        return new LayoutAnnotation(representative.anchor, text, representative.annotation.getType(), width, representative.above, representative.annotation);
    }

    /**
     * Places every label in exactly one pass. -1 takes implicit gap labels only. 0 takes plain
     * annotations, 1 restriction sites, in both cases neither active nor hovered. 2 takes hovered
     * annotations that are not active, and 3 active ones. isHidden here holds the hover test and
     * isCustom the active test.
     */
    private static boolean isLabelVisible(SequenceViewerContext viewerState, AnnotationLabel label, int pass) {
        boolean isRestriction = isRestrictionSite(label.annotation);
        boolean isCustom = viewerState.cursorMover.isActiveAnnotation(label.annotation);
        boolean isHidden = viewerState.cursorMover.isHoveredAnnotation(label.annotation);
        if (pass == -1) {
            return label.implicit;
        }
        if (label.implicit) {
            return false;
        }
        if (pass == 0) {
            // Normal annotations
            if (isRestriction) {
                return false;
            }
            return !isCustom && !isHidden;
        } else if (pass == 1) {
            if (!isRestriction) {
                return false;
            }
            return !isCustom && !isHidden;
        } else if (pass == 2) {
            return isHidden && !isCustom;
        } else {
            return isCustom;
        }
    }

    /**
     * A wrapper counts as a restriction site when its type is exactly "restriction site" or
     * "potential restriction site".
     */
    private static boolean isRestrictionSite(SequenceAnnotationWrapper wrapper) {
        return "restriction site".equals(wrapper.getType()) || "potential restriction site".equals(wrapper.getType());
    }


    /**
     * Builds a triangle with its tip near endPoint. For width 4 pointing down at (100,50), the
     * outline version has points (96,45), (100,50), (104,45). The filled version, (97,46),
     * (100,49), (103,46), sits one pixel inside it. Down selects base-above-tip.
     */
    private static Polygon createArrowPolygon(Point2D endPoint, boolean filled, boolean down, int width) {
        int endX = (int) Math.round(endPoint.getX());
        int endY = (int) Math.round(endPoint.getY());
        int sign = down ? 1 : -1;
        int fillSign = filled ? 1 : 0;

        Polygon arrow = new Polygon();

        arrow.addPoint(endX - width + fillSign, endY + sign * (fillSign - width - 1));
        arrow.addPoint(endX, endY - sign * fillSign);
        arrow.addPoint(endX + width - fillSign, endY + sign * (fillSign - width - 1));
        return arrow;
    }

    /**
     * With a line colour, the outer triangle is filled and outlined in that colour; without one,
     * only the inner triangle is filled. In both cases the inner triangle is then outlined in the
     * border colour.
     */
    private static void drawCutMarker(GeneiousGraphics2D g, Point2D endPoint, Color lineColour, Color borderColour, Color fillColour, boolean down, int width) {
        if (lineColour != null) {
            final Polygon outsideEdge = createArrowPolygon(endPoint, false, down, width);
            g.setColor(fillColour);
            g.fillPolygon(outsideEdge);
            g.setColor(lineColour);
            g.drawPolygon(outsideEdge);
        }
        final Polygon insideEdge = createArrowPolygon(endPoint, true, down, width);
        if (lineColour == null) {
            g.setColor(fillColour);
            g.fillPolygon(insideEdge);
        }
        g.setColor(borderColour);
        g.drawPolygon(insideEdge);
    }

    /**
     * Draws a downward marker above each top-strand cut. When the sequence or the reverse strand
     * is shown, it also draws an upward marker at the bottom-strand cut. For sub-parts,
     * xOffsetForSubpart holds the sub-annotation's baseline y, and Integer.MIN_VALUE means there
     * is none.
     */
    private static void drawCutSites(RenderContext context, SequenceAnnotationWrapper wrapper, SequenceAnnotationInterval interval, SequenceAnnotationInterval extensionInterval, Color lineColour, Color borderColour, Color fillColour, int width, int xOffsetForSubpart) {
        final SequenceViewerContext viewerState = context.viewerState;
        int length = context.viewerState.sequences.getCircularLength(wrapper.getSequenceIndex());

        List<CutPosition> positions = wrapper.getCutPositions();
        double xOffset = viewerState.display.residueWidth / 2.0;
        boolean isSubpart = xOffsetForSubpart != Integer.MIN_VALUE;
        int subpartOffset = isSubpart ? viewerState.display.getTextHeight(9) / 2 : viewerState.display.residueHeight / 2;

        GeneiousGraphics2D g2 = context.geneiousGraphics;

        final Point2D.Double point = new Point2D.Double();
        final Point2D.Double negativePoint = new Point2D.Double();

        for (CutPosition position : positions) {
            int positivePosition = position.getTopStrandCut(interval);
            int negativePosition = position.getBottomStrandCut(interval);
            // Each cut is tested at position + 1, in the 1-based indexing of intervals. With an
            // extension interval, a cut site is drawn only when both of its strand cuts fall
            // inside it.
            if (extensionInterval == null || (extensionInterval.containsOnPotentiallyCircularSequence(positivePosition + 1, length) && extensionInterval.containsOnPotentiallyCircularSequence(negativePosition + 1, length))) {
                // With an extension interval, only cut sites with both cuts inside it are drawn
                viewerState.locations.getResiduePoint(wrapper.getSequenceIndex(), positivePosition, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, null, null, true, point);
                // The marker size follows the width argument, which drawAnnotationShape passes as
                // its padding. Width 4 gives an offset of 5, and an inset of 4 for top-level
                // annotations or 3 for sub-parts.
                int cutMarkerOffset = 3 + width / 2;
                int markerInset = cutMarkerOffset - (isSubpart ? 2 : 1);
                double baseY = isSubpart ? xOffsetForSubpart - subpartOffset - 1 : point.getY();
                // Moves x left by half a residue width from the point returned for the cut
                // residue, and y down by the inset.
                point.setLocation(point.getX() - xOffset, baseY + markerInset);
                drawCutMarker(g2, point, lineColour, borderColour, fillColour, true, cutMarkerOffset);

                if (viewerState.display.isShowingSequence() || ((Boolean)viewerState.options.strandSettings.showReverseStrand.getValue())) {
                    context.viewerState.locations.getResiduePoint(wrapper.getSequenceIndex(), negativePosition, ((Boolean)viewerState.options.strandSettings.showReverseStrand.getValue()) ? SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceViewerLocations.CanvasPosition.RESIDUES, null, null, true, negativePoint);
                    double negativeReferenceY = xOffsetForSubpart == Integer.MIN_VALUE ? negativePoint.getY() : xOffsetForSubpart;
                    negativePoint.setLocation(negativePoint.getX() - xOffset, negativeReferenceY + subpartOffset - markerInset + 1);
                    // Sub-parts pass a null line colour here, so their bottom marker is only the
                    // filled inner triangle.
                    drawCutMarker(g2, negativePoint, isSubpart ? null : lineColour, borderColour, fillColour, false, cutMarkerOffset);
                }
            }
        }
    }

    /**
     * Adds the labels for one interval. For circular data it also adds copies shifted by 1 to 3
     * whole lengths either way, so pieces that cross the origin show on both sides. Each copy is
     * clipped by layoutClippedInterval.
     */
    private static void layoutInterval(int range_start, int range_end, RenderContext context, int trackIndex,
                                       List<RenderedRegions.RenderedRange> allRegions, SequenceViewerContext viewerState,
                                       List<AnnotationLabel> annotationLabels, boolean isTopTrack,
                                       SequenceAnnotationWrapper wrapper, int subPart, SequenceAnnotationInterval interval, int count, boolean isSpecific, String specificString) {
        layoutClippedInterval(annotationLabels, range_start, range_end, context, wrapper, subPart, interval, allRegions, count, isTopTrack, isSpecific, specificString);

        // Repeat the interval at whole-length offsets on circular sequences and alignments
        int normalWidth = 0;
        final boolean onCircularAlignment = viewerState.isCircularAlignment();
        if (onCircularAlignment) {
            // In a circular alignment, rows are repeated only when their trailing gaps start
            // beyond the circular alignment length or they are not sequence rows; row -1 is always
            // repeated when that length is positive.
            if (trackIndex >= 0 && viewerState.getCircularAlignmentLength() > 0 && ((viewerState.sequences.getSequence(trackIndex).getTrailingGapsStartIndex() > viewerState.getCircularAlignmentLength() || viewerState.nonSequenceRows.contains(trackIndex) ))) {
                normalWidth = viewerState.getCircularAlignmentLength();
            }

            if (trackIndex == -1 && viewerState.getCircularAlignmentLength() > 0) {
                normalWidth = viewerState.getCircularAlignmentLength();
            }
        } else if (viewerState.isCircular(trackIndex)) {
            int alignmentWidth = viewerState.sequences.getLength(trackIndex);
            // On a single circular sequence, intervals lying fully inside 1..length are not
            // repeated, nor is anything while the view wraps. A gap such as 921-1029 does get
            // copies.
            boolean isSpecificGap = interval.getMaximumIndex() <= alignmentWidth && interval.getMinimumIndex() > 0;
            if (!isSpecificGap && !viewerState.transformer.isWrapping()) {
                normalWidth = alignmentWidth;
            }
        }
        if (normalWidth > 0) {
            final int intervalAdjustRange = 3;
            final int intervalAdjustOffset = 1;
            for (long newStartP = -intervalAdjustRange; newStartP <= intervalAdjustRange; newStartP += intervalAdjustOffset) {
                if (newStartP == 0) {
                    continue;
                }
                // The arithmetic is done in long, and any copy whose ends fall outside the int
                // range is skipped rather than wrapped.
                long newStart = interval.getMinimumIndex() + normalWidth * newStartP;
                long newEnd = interval.getMaximumIndex() + normalWidth * newStartP;
                if (newStart < Integer.MIN_VALUE || newEnd > Integer.MAX_VALUE) {
                    continue;
                }
                SequenceAnnotationInterval replacement = new SequenceAnnotationInterval((int) newStart, (int) newEnd, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                layoutClippedInterval(annotationLabels, range_start, range_end, context, wrapper, subPart, replacement, allRegions, count, isTopTrack, isSpecific, specificString);
            }
        }
    }

    /**
     * Clips one interval to what is rendered and adds a label for the visible part. Interval
     * indices are 1-based, and the -1 converts them to 0-based residue indices.
     */
    private static void layoutClippedInterval(List<AnnotationLabel> annotationLabels, int ref_sequence_start, int ref_sequence_range_end, RenderContext context,
                                              SequenceAnnotationWrapper wrapper, int subPart, SequenceAnnotationInterval interval, List<RenderedRegions.RenderedRange> allRegions, int count, boolean isTopTrack, boolean isSpecific, String specificString) {
        SequenceViewerContext viewerState = context.viewerState;
        int original_interval_start_index = interval.getMinimumIndex() - 1;
        int original_interval_end_index = interval.getMaximumIndex() - 1;
        int sequenceLength = viewerState.sequences.getLength(wrapper.getSequenceIndex());

        // When the view wraps, two regions mean the view spans the origin. The range then runs
        // from the second region's start minus the length to the first region's end, and three
        // successive copies of it, each one length further on, are tested.
        if (viewerState.transformer.isWrapping()) {
            int steps = 3;
            int rangeStart;
            int rangeEnd;
            if (allRegions.size() > 1) {
                rangeStart = allRegions.get(1).start - sequenceLength;
                rangeEnd = allRegions.get(0).end;
            } else {
                RenderedRegions.RenderedRange region = allRegions.get(0);
                rangeStart = region.start;
                rangeEnd = region.end;
                // If the single region covers the whole sequence, one unbounded step replaces the
                // three copies.
                if (rangeStart == 0 && rangeEnd == sequenceLength - 1) {
                    rangeStart = Integer.MIN_VALUE;
                    rangeEnd = Integer.MAX_VALUE;
                    steps = 1;
                }
            }
            for (int i = 0; i < steps; i++) {
                if (!(original_interval_end_index < rangeStart) && !(original_interval_start_index > rangeEnd)) {
                    int start, end;
                    // Intervals between bases are passed on unclipped, with only the overlap test
                    // applied.
                    if (interval.isBetweenBases()) {
                        start = original_interval_start_index;
                        end = original_interval_end_index;
                    } else {
                        start = Math.max(rangeStart, original_interval_start_index);
                        end = Math.min(rangeEnd, original_interval_end_index);
                    }
                    addLayoutEntry(annotationLabels, context, wrapper, subPart, interval, count, isTopTrack, isSpecific, viewerState, start, end, specificString, ref_sequence_start, ref_sequence_range_end);
                }
                rangeStart += sequenceLength;
                rangeEnd += sequenceLength;
            }
            return;
        }

        int interval_start_index = ref_sequence_start;
        int interval_end_index = ref_sequence_range_end;
        // For real sequence rows the range is first narrowed, either to the part between leading
        // and trailing gaps in a circular alignment or to the viewer's first and last index
        // otherwise.
        if (wrapper.getSequenceIndex() >= 0 && !viewerState.nonSequenceRows.contains(wrapper.getSequenceIndex())) {
            SequenceCharSequence sequence = viewerState.sequences.getSequence(wrapper.getSequenceIndex());
            if (viewerState.isCircularAlignment()) {
                if (viewerState.getCircularAlignmentLength() <= 0 || sequence.getTrailingGapsStartIndex() <= viewerState.getCircularAlignmentLength()) {
                    if (ref_sequence_start < sequence.getLeadingGapsLength()) {
                        interval_start_index = sequence.getLeadingGapsLength();
                    }
                    if (ref_sequence_range_end >= sequence.getTrailingGapsStartIndex()) {
                        interval_end_index = sequence.getTrailingGapsStartIndex() - 1;
                    }
                }
            } else {
                interval_start_index = Math.max(ref_sequence_start, viewerState.getFirstIndex());
                interval_end_index = Math.min(ref_sequence_range_end, viewerState.getLastIndex());
            }
        }

        // Outside wrapping mode exactly one rendered region is required, and anything else throws.
        if (allRegions.size() != 1) {
            throw new RuntimeException(" there should be a single clip region");
        }

        RenderedRegions.RenderedRange step = allRegions.get(0);
        int step_start_index = Math.max(step.start, interval_start_index);
        int step_end_index = Math.min(step.end, interval_end_index);
        int visible_interval_start_index = Math.max(step_start_index, original_interval_start_index);
        int visible_interval_end_index = Math.min(step_end_index, original_interval_end_index);
        // A cut site has start equal to end + 1; interval 51..50 gives 0-based start 50 and end
        // 49. It is added only when both lie inside the step, and not when the step begins exactly
        // at it while ref_sequence_start is above 0.
        if (original_interval_start_index == original_interval_end_index + 1) {
            // Cut site
            if (step_start_index > original_interval_start_index || step_end_index < original_interval_end_index) {
                return;
            }
            if (ref_sequence_start > 0 && step_start_index == original_interval_start_index) {
                return;
            }
        } else if (visible_interval_end_index < visible_interval_start_index) {
            return;
        }

        addLayoutEntry(annotationLabels, context, wrapper, subPart, interval, count, isTopTrack, isSpecific, viewerState, visible_interval_start_index, visible_interval_end_index, specificString, step_start_index, step_end_index);
    }

    /**
     * Works out the filtered, matched and selected flags and appends one AnnotationLabel. Matched
     * covers the selected annotation in the same sequence and any annotation cursorMover reports
     * as related to it.
     */
    private static void addLayoutEntry(List<AnnotationLabel> annotationLabels, RenderContext context, SequenceAnnotationWrapper wrapper, int subPart, SequenceAnnotationInterval interval, int count, boolean isTopTrack, boolean isSpecific, SequenceViewerContext viewerState, int visible_interval_start_index, int visible_interval_end_index, String specificString, int layout_location_start, int layout_location_end) {
        boolean isFiltered = false;
        if (!wrapper.isEnabled() || viewerState.annotationFilter.isFiltered(wrapper, false, false)) {
            isFiltered = true;
        }
        boolean isMatched = false;
        boolean isSelected = false;
        if (context.showSelection) {
            int sequenceIndex = wrapper.getSequenceIndex();
            AnnotationLocation selectedAnnotationId = viewerState.cursorMover.getSelectedAnnotationLocation(sequenceIndex);
            if (wrapper.getLocation().equals(selectedAnnotationId) || viewerState.cursorMover.isRelated(selectedAnnotationId, wrapper.getLocation())) {
                isMatched = true;
            }
            if (wrapper.isSelected()) {
                isSelected = true;
            }
        }

        // Implicit gap labels never get an extension. Other labels with one record its length and,
        // as the extension interval, the annotation's first interval.
        int extensionLength = !isSpecific && wrapper.hasExtension() ?  wrapper.getExtension().length() : 0;
        SequenceAnnotationInterval extensionIntervalBetweenStrings = !isSpecific && wrapper.hasExtension() ?  wrapper.getInterval(0) : null;
        annotationLabels.add(new AnnotationLabel(viewerState, wrapper, subPart, interval, extensionIntervalBetweenStrings, extensionLength, visible_interval_start_index, visible_interval_end_index, count, isFiltered, isSelected, isMatched, isTopTrack, isSpecific, specificString));
    }

    /**
     * Draws one label's shape through the annotation's renderer, then any extension letters and,
     * for restriction sites, cut markers. A non-null parent means this is a sub-annotation inside
     * a primer extension.
     */
    private static void drawAnnotationShape(AnnotationLabel label, RenderContext context, boolean drawLines, SequenceAnnotationWrapper parent) {
        SequenceAnnotationWrapper wrapper = label.annotation;
        SequenceAnnotationInterval interval = label.interval;
        SequenceViewerContext viewerState = context.viewerState;
        java.awt.Color annotationColour = getAnnotationColor(wrapper, viewerState, label.alternativeType);
        AnnotationShapeRenderer d = wrapper.getRenderer();
        int xStart = context.clipBounds.x + viewerState.display.getLeftMargin();

        boolean isSubAnnotation = parent != null;
        // Sub-annotations are 5 px tall. Compact genes use half the height but at least 7, so 12
        // gives 7. Thin annotations use two thirds, but not below the option minimum, so 12 gives
        // 8.
        int height = isSubAnnotation ? 5 : viewerState.options.annotationSettings.annotationHeight.get();
        boolean isFasterScrolling =  viewerState.options.textSettings.isFastScrolling() && wrapper.isLabelled() && !isSubAnnotation;
        if (CompactGenes.isEnabled() && "gene".equals(wrapper.getType())) {
            if (label.alternativeType == null || label.alternativeType.equals(wrapper.getType())) {
                height = Math.max(7, height / 2);
                isFasterScrolling = false;
            }
        }
        if (wrapper.isThin()) {
            height = Math.max(((Integer) viewerState.options.annotationSettings.annotationHeight.option.getMinimum()).intValue(), height * 2/3);
        }
        if (wrapper.isWiggle() && wrapper.getTrackIndex() != -1) {
            AnnotationLocation selectedAnnotationId = wrapper.getLocation();
            SequenceViewerAnnotationTrack track = viewerState.annotations.getTrack(selectedAnnotationId);
            double scalingHeight = Double.parseDouble(wrapper.getQualifierValue(".hidden_wiggle height scaled"));
            // Wiggle annotations on a track take the renderer's height times the scale stored in a
            // hidden qualifier.
            height = (int) Math.round(d.getHeight(false, 0, 0.0, 0, null, 0) * scalingHeight);
        }
        int annotationMinPadding = computeLabelPadding(label, wrapper, viewerState);
        // Rounds the padding down to an even number, so 5 becomes 4. Each side then widens by 2
        // and the height grows by 4.
        annotationMinPadding = annotationMinPadding / 2 * 2;
        // Render annotation drawing
        AnnotationShapeRenderer.Context annotationRendererContext = new AnnotationShapeRenderer.Context(context.geneiousGraphics, label.left - annotationMinPadding / 2, label.right + annotationMinPadding / 2,
                label.extensionWidth, label.centerY, label.arrowDirection, interval, viewerState.display.residueWidth, label.startOverflow, label.endOverflow, annotationColour, label.selected,
                label.matched, wrapper.isFaded(), drawLines, isFasterScrolling, viewerState.display.getAnnotationMode(), viewerState.display.getScale(), viewerState.display.isShowingSequence(), wrapper.isFaded(), label.above , viewerState.options.textSettings.getTextMode(), xStart, xStart + context.clipBounds.width, height + annotationMinPadding, context.paintParameters.exporting, wrapper.hasExtension() ? wrapper.getQualifierValue("Extension") : null);

        // Implicit gap labels use the renderer's separate implicit drawing, and extension letters
        // are skipped for them.
        if (label.implicit) {
            d.drawImplicit(annotationRendererContext);
        }
        else {
            d.draw(annotationRendererContext);
            if (label.extensionWidth > 0) {
                if (context.viewerState.display.isShowingSequence()) {
                    drawSequenceLetters(label, context, wrapper, wrapper.getExtension());
                }
            }
        }

        // Sub-annotation cut sites use a baseline from computeForwardOffset. Their extension
        // interval is cut to the extension length and stretched one index past its end, so a cut
        // at the last base is still inside.
        if (isRestrictionSite(wrapper)) {
            int baselineOfSubPart;
            SequenceAnnotationInterval extensionInterval = null;
            if (parent != null) {
                baselineOfSubPart = computeForwardOffset(parent, viewerState, label, context, label.centerY);
                String extensionBases = parent.getExtension();
                if (extensionBases != null) {
                    SequenceAnnotationInterval potentialInterval = shortenedInterval(parent.getFullInterval(0), extensionBases.length());
                    // Cut sites always draw until the end of the interval
                    extensionInterval = new SequenceAnnotationInterval(potentialInterval.getMinimumIndex(), potentialInterval.getMaximumIndex() + 1, potentialInterval.getDirection());
                }
            }
            else {
                baselineOfSubPart = Integer.MIN_VALUE;
            }
            drawCutSites(context, wrapper, interval, extensionInterval, parent == null ? annotationRendererContext.getLineColour() : null, annotationRendererContext.getBorderColour(), annotationColour, annotationMinPadding, baselineOfSubPart);
        }
    }

    private static int computeForwardOffset(SequenceAnnotationWrapper parent, SequenceViewerContext viewerState, AnnotationLabel label, RenderContext context, int baselineAnnotation) {
        return computeOffset(parent, viewerState, label, context, baselineAnnotation, true);
    }

    private static int computeBackwardOffset(SequenceAnnotationWrapper parent, SequenceViewerContext viewerState, AnnotationLabel label, RenderContext context, int baselineAnnotation) {
        return computeOffset(parent, viewerState, label, context, baselineAnnotation, false);
    }

    /**
     * Returns the baseline moved by about half the parent's height. With renderer height 12,
     * round(17 / 2.0) = 9, plus 2 gives 11 for forward; backward adds 5 more, giving 16. Forward
     * is +11 for labels above and -11 below, and backward is -16 above and +16 below.
     */
    private static int computeOffset(SequenceAnnotationWrapper parent, SequenceViewerContext viewerState, AnnotationLabel label, RenderContext context, int baselineAnnotation, boolean forward) {
        boolean showLabelsForComplexAnnotations = viewerState.options.textSettings.getTextLocation().allowsInside();
        int heightAnnotation = (int) Math.round((parent.getRenderer().getHeight(showLabelsForComplexAnnotations, viewerState.display.getAnnotationMode(), viewerState.display.residueWidth, viewerState.display.getScale(), parent.getInterval(0), viewerState.options.annotationSettings.annotationHeight.get()) + 5) / 2.0);
        int extraOffset = 2;
        heightAnnotation += extraOffset;
        if (!forward) {
            extraOffset = 5;
            heightAnnotation += extraOffset;
            if (label.above) {
                heightAnnotation *= -1;
            }
        } else {
            if (!label.above) {
                heightAnnotation *= -1;
            }
        }
        return baselineAnnotation + heightAnnotation;
    }

    /**
     * Selected annotations, and those sharing a key with the selection, get the selection padding.
     * Annotations in the current highlight get at least the highlight padding; when it applies,
     * the larger of the two is kept.
     */
    private static int computeLabelPadding(AnnotationLabel label, SequenceAnnotationWrapper wrapper, SequenceViewerContext viewerState) {
        int annotationMinPadding = (label.selected || sharesKeyWithSelection(wrapper, viewerState)) ?
                viewerState.cursorMover.getSelectionPadding() : 0;

        int min = viewerState.cursorMover.getHighlightPadding();
        if (min > 0 && viewerState.annotations.highlight != null) {
            boolean contained = viewerState.annotations.highlight.getLocations().contains(wrapper.getLocation());
            if (contained) {
                annotationMinPadding = Math.max(annotationMinPadding, min);
            }
        }
        return annotationMinPadding;
    }

    /**
     * True when both this wrapper and the selected annotation have the same non-null shared key.
     */
    private static boolean sharesKeyWithSelection(SequenceAnnotationWrapper wrapper, SequenceViewerContext viewerState) {
        String key = wrapper.getSharedKey();
        if (key != null) {
            SequenceAnnotationWrapper s = viewerState.cursorMover.getSelectedAnnotation();
            if (s != null && key.equals(s.getSharedKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shortest distance between two positions on a ring of the given length. For 10 and 990 on
     * 1000, the direct distance is 980 but the wrapped one is 20.
     */
    private static int circularDistance(int i1, int i2, int length) {
        int d1 = Math.abs(i1 - i2);
        int d2 = Math.abs(i1 + length - i2);
        int d3 = Math.abs(i1 - length - i2);
        return Math.min(d1, Math.min(d2, d3));
    }

    /**
     * True when i, or i shifted by radius in either direction, falls in [a, b]; with radius set to
     * the wrap width this tests a point and its wrapped copies.
     */
    private static boolean rangeOverlaps(int a, int b, int i, int radius) {
        return (i >= a && i <= b) ||
                (i + radius >= a && i + radius <= b) ||
                (i - radius >= a && i - radius <= b);
    }

    /**
     * Computes everything about one label's on-screen form. This covers the pixel span and arrow
     * ends, the extension width, centre and stem, and the anchor for leader lines. If text is to
     * be shown, it also works out the text, whether it goes inside or outside, and its x and y.
     */
    private static void layoutLabel(AnnotationLabel label, RenderContext context, List<Rectangle> annotationLabelBounds, SequenceAnnotationWrapper parent) {
        SequenceAnnotationWrapper wrapper = label.annotation;
        int startIndex = label.startIndex;
        int endIndex = label.endIndex;
        int sequenceIndex = wrapper.getSequenceIndex();
        AnnotationLocation annotationLocation = wrapper.getLocation();
        SequenceAnnotationInterval interval = label.interval;
        SequenceViewerContext viewerState = context.viewerState;
        GeneiousGraphics2D g2 = context.geneiousGraphics;
        int sequenceLength = viewerState.sequences.getLength(sequenceIndex);
        SequenceViewerGraphicsTransformer transformer = viewerState.transformer;
        SequenceViewerLocations.CanvasPosition position = SequenceViewerLocations.CanvasPosition.ANNOTATION;
        // When wrapping, the span is limited to one sequence length: start 100, length 1000 and
        // end 1500 give end 1099.
        if (transformer.isWrapping() && endIndex >= IntMath.safeAdd(startIndex, sequenceLength)) {
            endIndex = startIndex + sequenceLength - 1;
        }
        // These points reuse the static scratch objects; the text-position lookups further down
        // overwrite the same objects, so start and end must be read before then.
        Point2D start = viewerState.locations.getPoint(sequenceIndex, startIndex, position, annotationLocation, startPoint);
        Point2D end = viewerState.locations.getPoint(sequenceIndex, endIndex, position, annotationLocation, endPoint);
        // Sub-annotations use the residue width of the size-9 font.
        double halfResidueWidth = parent == null ? viewerState.display.residueWidth / 2.0 : viewerState.display.getResidueWidth(9) / 2;
        int minWidth = label.implicit ? 1 : 2;
        // When residues are over 2 px wide and abut the next residue on the same row, the end
        // moves 1 px left so neighbouring shapes stay apart. This is done only if the shape keeps
        // at least the minimum width.
        if (endIndex < viewerState.sequences.getLength(sequenceIndex) - 1) {
            Point2D next = viewerState.locations.getPoint(sequenceIndex, endIndex + 1, position, annotationLocation, nextPoint);
            if (viewerState.display.pixelsPerResidue > 2.0 && next.getY() == end.getY() && next.getX() >= end.getX()
                    && Math.round(next.getX() - halfResidueWidth) == Math.round(end.getX() + halfResidueWidth) && end.getX() > start.getX()
                    && Math.round(start.getX() - halfResidueWidth) + minWidth < Math.round(end.getX() + halfResidueWidth)) {
                // Keep a one pixel gap to the next residue
                end.setLocation(end.getX() - 1.0, end.getY());
            }
        }
        // For a cut site both ends collapse to one point, half a residue right of the end residue.
        boolean isCutSite = startIndex == endIndex + 1;
        if (isCutSite) {
            start = new Point2D.Double(end.getX() + halfResidueWidth, end.getY());
            end = start;
        }
        // Arrow heads are drawn only where the visible part reaches the interval's real end in its
        // direction, and never on sub-annotations.
        boolean arrowAtStart = interval.getMinimumIndex() - 1 == startIndex && interval.getDirection().isDirectedLeft() && parent == null;
        boolean arrowAtEnd = interval.getMaximumIndex() - 1 == endIndex && interval.getDirection().isDirectedRight() && parent == null;
        // startOverflow is -1 when the interval's 'to' end lies before the visible start and 1
        // when its 'from' end does. 'from' is tested second, so it wins when both hold. Truncated
        // intervals take the sign from their direction and lose the start arrow.
        int startOverflow = 0;
        if (interval.getTo() - 1 < startIndex) {
            startOverflow = -1;
        }
        if (interval.getFrom() - 1 < startIndex) {
            startOverflow = 1;
        }
        if (interval.isTruncatedAtMinimumIndex()) {
            startOverflow = interval.getDirection().isDirectedLeft() ? -1 : 1;
            arrowAtStart = false;
        }
        int endOverflow = 0;
        if (interval.getTo() - 1 > endIndex) {
            endOverflow = 1;
        }
        if (interval.getFrom() - 1 > endIndex) {
            endOverflow = -1;
        }
        if (interval.isTruncatedAtMaximumIndex()) {
            endOverflow = interval.getDirection().isDirectedLeft() ? -1 : 1;
            arrowAtEnd = false;
        }
        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(arrowAtStart, arrowAtEnd);
        int left = (int) Math.round(start.getX() - halfResidueWidth);
        int right = (int) Math.round(end.getX() + halfResidueWidth);
        boolean extensionCoversAll = false;
        int extensionWidth;
        // The extension is the interval's tail of extensionLength residues at the end
        // shortenedInterval keeps. It is 0 when the visible part lies beyond the extension, and
        // the whole width when the visible part lies inside it. Otherwise it is the pixel distance
        // to the extension's edge plus 1.
        if (label.extensionLength > 0) {
            SequenceAnnotationInterval extension = shortenedInterval(interval, label.extensionLength);
            if (interval.getDirection().isDirectedRight() && startIndex > extension.getMaximumIndex() - 1
                    || interval.getDirection().isDirectedLeft() && endIndex < extension.getMinimumIndex() - 1) {
                extensionWidth = 0;
            } else if (startIndex >= extension.getMinimumIndex() - 1 && endIndex <= extension.getMaximumIndex() - 1) {
                extensionWidth = right - left + 1;
                extensionCoversAll = true;
            } else if (interval.getDirection().isDirectedRight()) {
                extensionWidth = (int) (viewerState.locations.getPoint(sequenceIndex, extension.getMaximumIndex() - 1, position, annotationLocation, extensionPoint).getX() + halfResidueWidth - left)
                        + 1;
            } else {
                extensionWidth = (int) (right - (viewerState.locations.getPoint(sequenceIndex, extension.getMinimumIndex() - 1, position, annotationLocation, extensionPoint).getX() - halfResidueWidth))
                        + 1;
            }
        } else {
            extensionWidth = 0;
        }
        assert extensionWidth >= 0 : "Extension width is negative, send this document to Morgan";
        // A single residue is narrowed to floor(residueWidth), at least minWidth, by trimming left
        // then right in turn. With left 10, right 17 and width 5, this gives 11 and 16.
        if (startIndex == endIndex && !label.implicit) {
            int residueWidth = (int) Math.floor(viewerState.display.residueWidth);
            if (residueWidth < minWidth) {
                residueWidth = minWidth;
            }
            while (right - left > residueWidth) {
                left++;
                if (right - left > residueWidth) {
                    right--;
                }
            }
            minWidth = residueWidth;
        }
        // Widens short shapes toward the arrow first, then alternately. With minWidth 2, a 0-width
        // rightward shape grows right twice, to width 2.
        if (right - left < minWidth) {
            if (interval.getDirection().isDirectedRight()) {
                right++;
            } else if (interval.getDirection().isDirectedLeft()) {
                left--;
            }
        }
        while (right - left < minWidth) {
            if (interval.getDirection().isDirectedRight()) {
                right++;
                if (right - left < minWidth) {
                    left--;
                }
            } else {
                left--;
                if (right - left < minWidth) {
                    right++;
                }
            }
        }
        // When the extension covers everything, its width is recomputed after the narrowing and
        // widening above.
        if (extensionCoversAll) {
            extensionWidth = right - left + 1;
        }
        int centerY = (int) Math.round(start.getY());
        // Sub-annotations sit beside their parent, moved by computeBackwardOffset.
        if (parent != null) {
            centerY = computeBackwardOffset(parent, viewerState, label, context, centerY);
        }
        int height = wrapper.getRenderer().getHeight(false, viewerState.display.getAnnotationMode(), viewerState.display.residueWidth, viewerState.display.getScale(), interval, parent == null ? viewerState.options.annotationSettings.annotationHeight.get() : 5);
        int top = centerY - height / 2;
        int bottom = centerY + height / 2;
        // On curved views, when the body starts more than 25 px before the visible start and
        // reaches past it, left is pulled in to 25 px before the visible start, provided the
        // bounds list has fewer than two entries and the other conditions hold.
        if (transformer.isCurved()) {
            int visibleStart = ((SequenceViewerGeneiousGraphicsImplementation) g2).getVisibleStartX(bottom, bottom);
            int bodyStart = extensionWidth > 0 && !extensionCoversAll && interval.getDirection().isDirectedRight() ? left + extensionWidth : left;
            int bodyEnd = extensionWidth > 0 && !extensionCoversAll && interval.getDirection().isDirectedLeft() ? right - extensionWidth + 1 : right;
            if (bodyStart < visibleStart - 25 && bodyEnd > visibleStart && annotationLabelBounds.size() < 2 && annotationLabelBounds.get(0).x > 0 && visibleStart > 0) {
                left = visibleStart - 25;
            }
        }
        int bodyLeft = left;
        int bodyRight = right;
        if (extensionWidth > 0) {
            if (interval.getDirection().isDirectedRight()) {
                bodyLeft += extensionWidth;
            } else {
                bodyRight -= extensionWidth;
            }
        }
        // Leader lines start at the centre, or at the top or bottom edge facing the label,
        // depending on the renderer.
        int stemY = centerY;
        if (!wrapper.getRenderer().attachesAtCenter()) {
            stemY = label.above ? top : bottom;
        }
        int visibleMinX = transformer.getMinX(stemY, stemY, context.clipBounds);
        int visibleMaxX = transformer.getMaxX(stemY, stemY, context.clipBounds);
        int wrapWidth = viewerState.display.getWrapWidth();
        boolean showText = label.isTextAllowed();
        if (extensionWidth > 0 && extensionCoversAll) {
            showText = false;
        }
        // When wrapping, the visible range is shifted by -1, 0 or +1 wrap widths to whichever copy
        // overlaps the body most. With width 1000, visible 0-400 and body 950-1050, copy +1 gives
        // 1000-1400 with overlap 50. If no copy overlaps, text is off.
        if (transformer.isWrapping()) {
            if (visibleMinX != Integer.MIN_VALUE && visibleMaxX != Integer.MAX_VALUE) {
                // Pick the copy of the visible range that overlaps the annotation body the most
                int bestOverlap = 0;
                int bestCopy = -2;
                for (int copy = -1; copy <= 1; copy++) {
                    int copyMinX = visibleMinX + copy * wrapWidth;
                    int copyMaxX = visibleMaxX + copy * wrapWidth;
                    if (left <= copyMaxX && right >= copyMinX) {
                        int overlapStart = Math.max(copyMinX, bodyLeft);
                        int overlapWidth = Math.min(copyMaxX, bodyRight) - overlapStart;
                        if (overlapWidth > bestOverlap) {
                            bestCopy = copy;
                            bestOverlap = overlapWidth;
                        }
                    }
                }
                if (bestCopy > -2) {
                    visibleMinX += bestCopy * wrapWidth;
                    visibleMaxX += bestCopy * wrapWidth;
                } else {
                    showText = false;
                }
            }
        } else {
            // On straight views with a left margin, the visible range moves right by the margin:
            // margin 40 turns 0-800 into 45-839.
            int leftMargin = viewerState.display.getLeftMargin();
            if (leftMargin > 0) {
                visibleMinX += leftMargin + 5;
                visibleMaxX += leftMargin - 1;
            }
        }
        if (bodyRight < visibleMinX || bodyLeft > visibleMaxX) {
            showText = false;
        }
        // The stem span is the visible part of the body, and the leader-line span is 3 px wider
        // each side. Stems under 20 px collapse to their midpoint, so 100-110 gives 105; longer
        // ones lose 10 px each end, so 100-200 gives 110-190.
        int stemMinX = Math.max(visibleMinX, bodyLeft);
        int stemMaxX = Math.min(visibleMaxX, bodyRight);
        int lineStart = stemMinX - 3;
        int lineEnd = stemMaxX + 3;
        if (stemMaxX - stemMinX < 20) {
            stemMinX += (stemMaxX - stemMinX) / 2;
            stemMaxX = stemMinX;
        } else {
            stemMaxX -= 10;
            stemMinX += 10;
        }
        label.setBounds(left, right, extensionWidth, centerY, direction, startOverflow, endOverflow, new LayoutAnnotation.Anchor(stemMinX, stemMaxX, lineStart, lineEnd, stemY));
        // For extended annotations, text is kept off the extension. It is laid out over
        // label.extensionInterval, which addLayoutEntry sets to the annotation's first interval,
        // with the extension's pixels removed. If the whole shape is extension, there is no text.
        if (wrapper.hasExtension()) {
            if (right - left == extensionWidth) {
                return;
            }
            interval = label.extensionInterval;
            startIndex = Math.max(startIndex, interval.getMinimumIndex() - 1);
            Math.min(endIndex, interval.getMaximumIndex() - 1);
            if (interval.getDirection().isDirectedRight()) {
                left += extensionWidth;
            } else {
                right -= extensionWidth;
            }
        }
        AnnotationTextLocation textLocation = viewerState.options.textSettings.getTextLocation();
        if (textLocation == AnnotationTextLocation.NONE) {
            return;
        }
        // Disabled top-level annotations get no text in OUTSIDE mode and are limited to inside
        // text in INSIDE_OR_OUTSIDE mode.
        if (!wrapper.isEnabled() && parent == null) {
            if (textLocation == AnnotationTextLocation.OUTSIDE) {
                return;
            }
            if (textLocation == AnnotationTextLocation.INSIDE_OR_OUTSIDE) {
                textLocation = AnnotationTextLocation.INSIDE;
            }
        }
        String text = buildQualifierText(viewerState, wrapper, viewerState.annotations.getLabelSettings(wrapper.getType()));
        // Restriction sites can append their cut positions, plus "*" when the filter check with
        // both flags true reports them.
        if (isRestrictionSite(wrapper) && (Boolean) viewerState.options.cutSiteSettings.showCutPositions.getValue() && parent == null) {
            text = text + buildCutSiteText(viewerState, wrapper, interval);
            if (viewerState.annotationFilter.isFiltered(wrapper, true, true)) {
                text = text + "*";
            }
        }
        if (showText && wrapper.isLabelled() && text.length() > 0) {
            int textStartIndex = interval.getMinimumIndex() - 1;
            int textEndIndex = interval.getMaximumIndex() - 1;
            boolean truncatedAtStart = interval.isTruncatedAtMinimumIndex();
            boolean truncatedAtEnd = interval.isTruncatedAtMaximumIndex();
            // Text spans are found from the interval itself rather than the visible piece, then
            // clamped: to one length when wrapping, and to the non-gap part of a sequence row
            // otherwise.
            if (transformer.isWrapping() && textEndIndex >= textStartIndex + sequenceLength) {
                textEndIndex = textStartIndex + sequenceLength - 1;
            }
            if (!viewerState.transformer.isWrapping() && wrapper.getSequenceIndex() >= 0) {
                SequenceCharSequence sequence = viewerState.sequences.getSequence(wrapper.getSequenceIndex());
                if (textStartIndex < sequence.getLeadingGapsLength() + 1) {
                    textStartIndex = sequence.getLeadingGapsLength() + 1;
                }
                if (textEndIndex > sequence.getTrailingGapsStartIndex()) {
                    textEndIndex = sequence.getTrailingGapsStartIndex();
                }
            }
            // In line-wrap mode the text is clamped to the line holding startIndex and marked
            // truncated. With 60 bases per line, startIndex 130 clamps to 120-179.
            if (viewerState.options.wrapSettings.wrapToLineLength.get()) {
                int lineStartIndex = startIndex - startIndex % viewerState.display.basesPerLine;
                int lineEndIndex = lineStartIndex + viewerState.display.basesPerLine - 1;
                if (textStartIndex < lineStartIndex) {
                    textStartIndex = lineStartIndex;
                    truncatedAtStart = true;
                }
                if (textEndIndex > lineEndIndex) {
                    textEndIndex = lineEndIndex;
                    truncatedAtEnd = true;
                }
            }
            // Primers double the padding on the arrow side. With label padding 4, a rightward
            // primer gets 4 on the left and 12 on the right.
            int padding = parent == null ? viewerState.display.getLabelPadding() : 3;
            int arrowPadding = wrapper.isPrimer() ? padding * 2 : padding;
            int leftPadding = padding + (interval.getDirection().isDirectedLeft() ? arrowPadding : 0);
            int rightPadding = padding + (interval.getDirection().isDirectedRight() ? arrowPadding : 0);
            Point2D textStart = viewerState.locations.getPoint(sequenceIndex, textStartIndex, position, annotationLocation, startPoint);
            int textLeft = Math.min(left, (int) Math.round(textStart.getX() - halfResidueWidth)) - 1;
            Point2D textEnd = viewerState.locations.getPoint(sequenceIndex, textEndIndex, position, annotationLocation, endPoint);
            int textRight = Math.max(right, (int) Math.round(textEnd.getX() + halfResidueWidth)) + 1;
            // For cut sites the text span runs between the two end points and is widened,
            // alternately left then right, to at least 4 px.
            if (isCutSite) {
                textLeft = (int) Math.round(textEnd.getX());
                textRight = (int) Math.round(textStart.getX());
                while (textRight - textLeft < 4) {
                    textLeft--;
                    if (textRight - textLeft < 4) {
                        textRight++;
                    }
                }
            }
            // Text is centred when it is a single character on a cut site or on a one-residue
            // interval, or when it has at most three characters and matches the interval's length
            // exactly.
            boolean centerText = (isCutSite || interval.getLength() == 1) && text.length() == 1;
            if (text.length() <= 3 && interval.getLength() == text.length()) {
                centerText = true;
            }
            boolean exceedsVisible = !(textLeft >= visibleMinX - 2 && textRight <= visibleMaxX);
            // Centred text inside the visible range, at scale 1 or more, may sit straight over the
            // residues with 1 px padding.
            boolean fitsOverResidues = centerText && viewerState.scale.factor >= 1.0 && !exceedsVisible;
            if (fitsOverResidues) {
                leftPadding = 1;
                rightPadding = 1;
            }
            int bodyTextLeft = textLeft + leftPadding;
            int bodyTextRight = textRight - rightPadding;
            int originalLeftPadding = leftPadding;
            int originalRightPadding = rightPadding;
            Font font = parent == null ? viewerState.display.getFont() : DisplaySettings.createFont(9);
            double minX;
            // On straight views the lower limit is context.baseY, and the right end is clipped to
            // the clip edge plus the left margin, with 3 px padding.
            if (!transformer.isCurved()) {
                minX = context.baseY;
                double maxX = context.clipBounds.getMaxX() + 1.0 + viewerState.display.getLeftMargin();
                if (textRight > maxX) {
                    textRight = (int) Math.ceil(maxX);
                    rightPadding = 3;
                }
            } else {
                int textWidth = FontUtilities.getWidth(text, font, context.awtGraphics);
                int labelX;
                // Centred labels on curved views are placed at the middle of the span and clamped
                // into the visible range.
                if (context.centerLabels) {
                    minX = visibleMinX;
                    labelX = (textLeft + textRight - textWidth) / 2 - leftPadding;
                    if (labelX > visibleMaxX - textWidth - leftPadding - rightPadding) {
                        labelX = visibleMaxX - textWidth - leftPadding - rightPadding;
                    }
                    if (labelX < visibleMinX) {
                        labelX = visibleMinX;
                    }
                } else {
                    // Anchor the text at whichever of the two reference points is closer on the circle
                    int origin = context.baseY;
                    int halfway = origin + wrapWidth / 2;
                    int distanceToOrigin = Math.min(circularDistance(textLeft, origin, wrapWidth), circularDistance(textRight, origin, wrapWidth));
                    boolean useHalfway = Math.min(circularDistance(textLeft, halfway, wrapWidth), circularDistance(textRight, halfway, wrapWidth)) < distanceToOrigin;
                    boolean overlapsHalfway = rangeOverlaps(textLeft, textRight, halfway, wrapWidth);
                    boolean overlapsOrigin = rangeOverlaps(textLeft, textRight, origin, wrapWidth);
                    // If the text covers both reference points the choice flips, and if it covers
                    // one, that one is used. When the visible arc is less than the full circle,
                    // the origin is always used.
                    if (overlapsOrigin && overlapsHalfway) {
                        useHalfway = !useHalfway;
                    } else if (overlapsHalfway) {
                        useHalfway = true;
                    } else if (overlapsOrigin) {
                        useHalfway = false;
                    }
                    minX = ((SequenceViewerGeneiousGraphicsImplementation) g2).getVisibleStartX(top, bottom);
                    int visibleEnd = ((SequenceViewerGeneiousGraphicsImplementation) g2).getVisibleEndX(top, bottom);
                    if (minX > 0.0 || visibleEnd < wrapWidth) {
                        useHalfway = false;
                    }
                    int anchorX = useHalfway ? halfway : origin;
                    int middle = (textLeft + textRight) / 2;
                    // The anchor, and for origin anchors also minX, are moved by whole wrap widths
                    // to within half a wrap of the text's middle, so they refer to the same copy.
                    if (anchorX < middle - wrapWidth / 2) {
                        anchorX += wrapWidth;
                    }
                    if (anchorX > middle + wrapWidth / 2) {
                        anchorX -= wrapWidth;
                    }
                    if (!useHalfway) {
                        if (minX < anchorX - wrapWidth / 2) {
                            minX += (double) wrapWidth;
                        }
                        if (minX > anchorX + wrapWidth / 2) {
                            minX -= (double) wrapWidth;
                        }
                    }
                    // Spare room is trimmed from both ends by up to 10 px each. Text at 450-560,
                    // 60 px wide with 4 px paddings, leaves 41 spare and becomes 460-550.
                    int spare = textRight - textLeft - textWidth - leftPadding - rightPadding - 1;
                    if (spare > 0) {
                        int maxInset = 10;
                        if (spare < maxInset * 2) {
                            textLeft += spare / 2;
                            textRight -= spare / 2;
                        } else {
                            textLeft += maxInset;
                            textRight -= maxInset;
                        }
                    }
                    labelX = anchorX - textWidth / 2;
                }
                // The label x is kept between textLeft and the point where the padded text would
                // pass textRight; textLeft then becomes that x.
                if (labelX > textRight - textWidth - leftPadding - rightPadding) {
                    labelX = textRight - textWidth - leftPadding - rightPadding;
                }
                if (labelX < textLeft) {
                    labelX = textLeft;
                }
                textLeft = labelX;
                if (textRight > visibleMaxX) {
                    textRight = visibleMaxX;
                }
            }
            if (textLeft < minX) {
                textLeft = (int) minX;
                leftPadding = 3;
            }
            // On straight views, top-level labels whose text span was cut short on a side get
            // arrow-length plus 8 px extra padding there.
            int arrowSpace = ArrowShapes.getArrowLength() + 8;
            boolean curved = viewerState.transformer.isCurved();
            if (!curved && parent == null) {
                if (textLeft > bodyTextLeft || truncatedAtStart) {
                    leftPadding += arrowSpace;
                }
                if (textRight < bodyTextRight || truncatedAtEnd) {
                    rightPadding += arrowSpace;
                }
            }
            int availableWidth = textRight - textLeft - leftPadding - rightPadding;
            // Top-level annotations cannot hold inside text when their renderer does not support
            // it or the label uses an alternative type.
            boolean canBeInside = !(parent == null && (!wrapper.getRenderer().supportsInsideText() || label.alternativeType != null));
            // The text step is skipped only in INSIDE-only mode, when the text could go inside but
            // at most 1 px is available.
            if (availableWidth > 1 || textLocation != AnnotationTextLocation.INSIDE || !canBeInside) {
                int textBaseY = centerY;
                // Very long text is cut to 997 characters plus "...", exactly 1000.
                if (text.length() > 1000) {
                    text = text.substring(0, 997) + "...";
                }
                // Text is left untruncated when it will sit over residues, when inside text is not
                // allowed, or when it cannot go inside; otherwise it is cut to the available
                // width.
                String fittedText = parent == null && (fitsOverResidues || !textLocation.allowsInside() || !canBeInside) ? text
                        : FontUtilities.truncate(text, font, availableWidth, 1, context.awtGraphics);
                String shownText = fittedText;
                // Text goes inside in INSIDE mode, or when outside placement is allowed and the
                // whole text fits. Outside and sub-annotation labels keep the full text for
                // display.
                boolean inside = canBeInside && (textLocation == AnnotationTextLocation.INSIDE || textLocation.allowsOutside() && shownText.equals(text));
                if (!inside || parent != null) {
                    shownText = text;
                }
                int textY;
                // Sub-annotation text sits 5.5 px above, or below by 5.5 plus ascent minus
                // descent. Ascent 9 and descent 2 give an offset of 12.
                if (parent == null) {
                    textY = textBaseY + viewerState.display.getBaselineOffset(font);
                } else {
                    double gap = 2.5 + 3.0;
                    double offset;
                    if (label.above) {
                        offset = gap * -1.0;
                    } else {
                        FontMetrics fontMetrics = context.awtGraphics.getFontMetrics(font);
                        offset = gap + (fontMetrics.getAscent() - fontMetrics.getDescent());
                    }
                    textY = textBaseY + (int) offset;
                }
                if (inside && parent == null) {
                    int fontSize = viewerState.options.annotationSettings.fontSize.get();
                    // Curved inside text at these font sizes is raised 1 px.
                    if (curved && (fontSize == 9 || fontSize == 11 || fontSize == 12 || fontSize >= 14)) {
                        textY--;
                    }
                }
                int shownWidth = (int) Math.round(FontUtilities.getBounds(shownText, font, context.awtGraphics).width);
                double fittedWidth = FontUtilities.getBounds(fittedText, font, context.awtGraphics).width;
                double textX = textLeft + leftPadding;
                // Centred text uses the fitted width plus a font-based offset and moves 3 px
                // against a left-to-right or right-to-left direction.
                if (centerText) {
                    textX = textLeft + (textRight - textLeft - fittedWidth - 2.0) / 2.0 + viewerState.options.annotationSettings.getTextOffset(shownText, g2.getRealGraphics().getFontRenderContext());
                    if (label.interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                        textX -= 3.0;
                    } else if (label.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        textX += 3.0;
                    }
                } else if (!curved) {
                    int centeredX = (int) Math.round(bodyTextLeft + originalLeftPadding + (bodyTextRight - originalRightPadding - (bodyTextLeft + originalLeftPadding) - fittedWidth) / 2.0);
                    if (centeredX > textRight - rightPadding - fittedWidth) {
                        textX = textRight - rightPadding - fittedWidth;
                    } else if (centeredX > textX) {
                        textX = centeredX;
                    }
                }
                label.setText(!inside, textX, textY, shownText, fittedText, shownWidth);
            }
        }
    }

    /**
     * The three drawing stages, used in this order within each visibility pass.
     */
    enum DrawWhat {
        TextInsideImage, Lines, TextOutsideImage

    }
    /**
     * Scratch point reused by drawSequenceLetters for every residue-centre lookup.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();

    /**
     * Draws one stage of a label's text. Outside labels draw a leader line in the Lines stage and
     * text on a background box in the TextOutsideImage stage. Inside labels draw only in the
     * TextInsideImage stage, in a brightened annotation colour.
     */
    private static void drawLabelPart(AnnotationLabel label, RenderContext context, SequenceCanvasAnnotationRenderer.DrawWhat what) {
        SequenceAnnotationWrapper wrapper = label.annotation;
        CursorMover cursorMover = context.viewerState.cursorMover;

        boolean goodContrastWithSelection = false;
        if (label.hasText) {

            if (label.outside) {
                if (what == SequenceCanvasAnnotationRenderer.DrawWhat.TextInsideImage) {
                    return;
                }
                java.awt.Color annotationColour = getAnnotationColor(label.annotation, context.viewerState, null);

                // On curved views with a selection, goodContrastWithSelection ends true, which
                // fades the colour below, when the annotation is unselected and none of its
                // intervals meets a selected region of its own sequence. An annotation spanning
                // the whole sequence sets it back to true.
                if (cursorMover.hasSelection() && context.viewerState.transformer.isCurved()) {
                    goodContrastWithSelection = true;
                    if (wrapper.isSelected()) {
                        goodContrastWithSelection = false;
                    }
                    List<SelectedRegion> selectedRegions = cursorMover.getSelection().getRegions();
                    // With ten or more selected regions the per-interval checks are skipped and
                    // the flag stays as set above.
                    if (selectedRegions.size() < 10) {
                        for (SelectedRegion selectedRegion : selectedRegions) {
                            if (selectedRegion.getSequenceIndices().contains(wrapper.getSequenceIndex())) {
                                SequenceAnnotationInterval selection = new SequenceAnnotationInterval(selectedRegion.getRange());
                                int length = context.viewerState.sequences.getCircularLength(wrapper.getSequenceIndex());
                                int numIntervals = wrapper.getNumberOfIntervals();
                                for (int i = 0; i < numIntervals; i++) {
                                    SequenceAnnotationInterval interval = wrapper.getInterval(i);
                                    if (wrapper.spansWholeSequence()) {
                                        goodContrastWithSelection = true;
                                    }
                                    else if (length >= 0) {
                                        if (interval.intersectsWithInCircularSequence(selection, length)) {
                                            goodContrastWithSelection = false;
                                        }
                                    }
                                    else if (interval.intersectsWith(selection)) {
                                        goodContrastWithSelection = false;
                                    }
                                }
                            }
                        }
                    }
                }

                Graphics2D awtGraphics = context.awtGraphics;
                awtGraphics.setColor(annotationColour.darker());

                int labelY = label.textPosition.y;
                int labelX = label.textPosition.x;
                int stemStartY = label.anchor.y;

                if (!wrapper.getRenderer().attachesAtCenter()) {
                    // Move the stem start slightly away from the annotation edge
                    stemStartY += label.above ?  -2 :  2;
                }

                Point stemStart = new Point(label.textPosition.stemX, stemStartY);
                // Only the stem start is transformed into screen space; the stored line end is
                // already in screen coordinates.
                Point translatedStemStart = context.viewerState.transformer.transform((Point2D) stemStart);

                if (what == DrawWhat.Lines) {
                    // A 3 px white stroke is drawn first and the 1 px coloured line over it,
                    // giving the line a white edge.
                    awtGraphics.setStroke(new BasicStroke(3));
                    awtGraphics.setColor(java.awt.Color.WHITE);
                    awtGraphics.drawLine(translatedStemStart.x, translatedStemStart.y, label.textPosition.lineX, label.textPosition.lineY);
                    awtGraphics.setStroke(new BasicStroke(1));
                }
                Font labelFont = null;

                // Matched, selected and emphasised labels use a 2 px stroke and the condensed
                // font.
                boolean squishTooBigText = label.matched || label.selected || wrapper.isEmphasised();
                if (squishTooBigText) {
                    awtGraphics.setStroke(new BasicStroke(2));
                }

                java.awt.Color lineColour;
                // Starting one step darker than the annotation colour, the line colour keeps
                // darkening until its luminance is at most the limit. With a white annotation and
                // the default 150, darker() gives luminance 178 and then 124.
                if (context.maxLuminosity <= 0) {
                    lineColour = Color.black;
                } else {
                    lineColour = annotationColour.darker();
                    while (luminance(lineColour) > context.maxLuminosity) {
                        lineColour = lineColour.darker();
                    }
                }
                // Grey for filtered labels takes priority over fading.
                if (label.filtered) {
                    lineColour = new java.awt.Color(200, 200, 200);
                } else if (goodContrastWithSelection) {
                    lineColour = ColourAdjuster.fade(lineColour);
                } else if (wrapper.isFaded()) {
                    lineColour = ColourAdjuster.fade(lineColour);
                }


                if (what == DrawWhat.Lines) {
                    awtGraphics.setColor(lineColour);
                    awtGraphics.drawLine(translatedStemStart.x, translatedStemStart.y, label.textPosition.lineX, label.textPosition.lineY);
                } else {
                    java.awt.Color backgroundColour = java.awt.Color.WHITE;
                    final SequenceViewerContext state = context.viewerState;
                    // On straight views, labels above the sequence area use the header background
                    // when there are several sequences. Labels below the area use white, and
                    // labels within it use the colour scheme's background at the label's first
                    // residue. A label background set on the wrapper overrides all of these.
                    if (!state.transformer.isCurved()) {
                        if (labelY < state.display.getSequenceAreaTop()) {
                            if (state.getSequenceCount() > 1) {
                                backgroundColour = SequenceViewerColours.headerBackground;
                            } else {
                                backgroundColour = Color.WHITE;
                            }
                        } else if (labelY > state.display.getSequenceAreaTop() + state.transformer.getSequenceAreaHeight()) {
                            backgroundColour = Color.WHITE;
                        } else {
                            backgroundColour = context.viewerState.colouring.background.getColour(context.paintParameters.colourScheme, label.annotation.getSequenceIndex(), label.startIndex, context.paintParameters.colourOptions);
                        }
                    }

                    if (wrapper.getLabelBackground() != null) {
                        backgroundColour = wrapper.getLabelBackground();
                    }
                    awtGraphics.setColor(backgroundColour);
                    int labelHeight = (int) Math.ceil(context.fontSize);
                    String displayText = label.getOutsideText();
                    int displayWidth = FontUtilities.getWidth(displayText, awtGraphics.getFont(), awtGraphics);
                    // The width change from condensing shifts x. It is half the change when the
                    // line end falls within the text and the full change when the line end is to
                    // its right, so narrower text moves toward the line. x never goes left of the
                    // clip.
                    if (squishTooBigText) {
                        labelFont = awtGraphics.getFont();
                        awtGraphics.setFont(state.display.getCondensedFont());
                        double squishedStartWidth = FontUtilities.getPreciseWidth(displayText, labelFont, awtGraphics);
                        double squishedEndWidth = FontUtilities.getPreciseWidth(displayText, awtGraphics.getFont(), awtGraphics);
                        int deltaWidth = (int) (squishedEndWidth - squishedStartWidth);
                        if (label.textPosition.lineX >= labelX && label.textPosition.lineX <= labelX + label.textWidth) {
                            labelX -= deltaWidth / 2;
                        } else if (label.textPosition.lineX > labelX) {
                            labelX -= deltaWidth;
                        }
                        if (labelX < context.clipBounds.getMinX()) {
                            labelX = (int) context.clipBounds.getMinX();
                        }
                        displayWidth = (int) squishedEndWidth;
                    }
                    // The background box starts 1 px left of the text and is 3 px wider than it.
                    awtGraphics.fillRect(labelX - 1, labelY - labelHeight / 2, displayWidth + 3, labelHeight);
                    awtGraphics.setColor(lineColour);
                    FontUtilities.drawString(awtGraphics, displayText, labelX, (int) (labelY + FontUtilities.getCenterOffset(awtGraphics, awtGraphics.getFont())));
                }
                awtGraphics.setStroke(new BasicStroke(1));
                if (labelFont != null) {
                    awtGraphics.setFont(labelFont);
                }
            }
            else {
                if (context.viewerState.options.textSettings.getTextLocation().allowsInside() && wrapper.getRenderer().supportsInsideText()) {
                    if (what != DrawWhat.TextInsideImage) {
                        return;
                    }
                    if (label.insideText.length() > 0) {
                        java.awt.Color annotationColour = getAnnotationColor(label.annotation, context.viewerState, label.alternativeType);
                        annotationColour = ColourUtilities.brighten(annotationColour);
                        if (goodContrastWithSelection) {
                            annotationColour = ColourAdjuster.fade(annotationColour);
                        }

                        if (label.filtered) {
                            annotationColour = new java.awt.Color(170, 170, 170);
                        }
                        GeneiousGraphics2D g2 = context.geneiousGraphics;
                        g2.setColor(annotationColour);
                        // Single characters on flat graphics are filled as glyph outlines at
                        // sub-pixel offsets. The transform is saved and restored around each
                        // shape.
                        if (label.insideText.length() == 1 && g2.getGraphicsIfFlat() != null) {
                            // Single characters are drawn as filled glyph outlines
                            boolean shouldAdjustToSurfix = context.paintParameters.subpixelAdjust;
                            List<Shape> glyph = (List<Shape>) (List) FontUtilities.getGlyphShapes(g2.getRealGraphics().getFontRenderContext(), g2.getFont(), label.insideText.charAt(0));
                            for (Shape shape : glyph) {
                                AffineTransform at = g2.getGraphicsIfFlat().getTransform();
                                double labelX = label.textX;
                                double labelY = label.textY - (int) FontUtilities.getCenterOffset(g2.getRealGraphics(), g2.getFont());
                                if (shouldAdjustToSurfix) {
                                    labelY -= 0.5;
                                    labelX -= 0.25;
                                } else {
                                    labelY -= 0.25;
                                }
                                g2.getGraphicsIfFlat().translate(labelX, labelY);
                                g2.getGraphicsIfFlat().fill(shape);
                                g2.getGraphicsIfFlat().setTransform(at);
                            }
                        } else {
                            AffineTransform savedTransform = null;
                            // Longer text is moved up and left by a fraction of a pixel when
                            // sub-pixel adjustment is on, and drawn at whole-pixel coordinates.
                            if (context.paintParameters.subpixelAdjust && g2.getGraphicsIfFlat() != null) {
                                savedTransform = g2.getRealGraphics().getTransform();
                                g2.getRealGraphics().translate(-0.25, -0.5);
                            }
                            g2.drawString(label.insideText, (int)label.textX, (int)label.textY);
                            if (savedTransform != null) {
                                g2.getRealGraphics().setTransform(savedTransform);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Weighted sum of the RGB channels with Rec. 709 luma weights, giving values from 0 to 255.
     */
    private static double luminance(Color colour) {
        return 0.2126*colour.getRed() + 0.7152*colour.getGreen() + 0.0722*colour.getBlue();
    }

    /**
     * Writes the extension bases of a label one letter per residue, just beside the shape on the
     * label's side. The font is at least 2 points smaller than the configured size, and refiex is
     * reversed for leftward intervals.
     */
    private static void drawSequenceLetters(AnnotationLabel label, RenderContext context, SequenceAnnotationWrapper wrapper, String refiex) {
        SequenceViewerContext viewerState = context.viewerState;
        DisplaySettings display = viewerState.display;
        int alignmentLength = context.viewerState.sequences.getLength(wrapper.getSequenceIndex());

        Font oldFont = context.awtGraphics.getFont();
        Font sequenceFont = display.getFontOfSize(Math.min(display.fontSize - 2, display.getFont().getSize()));
        context.viewerState.options.annotationSettings.annotationHeight.get();
        int lineY = label.centerY + 5 * (label.above ? -1 : 1) + (int) Math.round(display.getTextHeight(sequenceFont.getSize()) / 2.0);

        GeneiousGraphics2D g2 = context.geneiousGraphics;

        g2.setFont(sequenceFont);
        g2.setColor(java.awt.Color.black);

        SequenceAnnotationInterval visibleInterval = shortenedInterval(label.interval, label.extensionLength);

        String sequenceString;
        if (label.interval.getDirection().isDirectedRight()) {
            sequenceString = refiex;
        } else {
            sequenceString = new StringBuilder(refiex).reverse().toString();
        }
        // Takes the visible slice of the extension. With extension 95-99, "ACGTA", startIndex 96
        // and endIndex 120, the slice runs from 97 - 95 = 2 to 99 - 95 + 1 = 5, giving "GTA".
        String title = sequenceString.substring(Math.max(visibleInterval.getMinimumIndex(), label.startIndex + 1) - visibleInterval.getMinimumIndex(), Math.min(visibleInterval.getMaximumIndex(), label.endIndex + 1) - visibleInterval.getMinimumIndex() + 1);

        int indexOfQualifierValue = Math.max(visibleInterval.getMinimumIndex() - 1, label.startIndex);
        Color color = new Color(74, 74, 74);
        for (int i = 0; i < title.length(); i++) {
            String letter = title.substring(i, i + 1);

            // On curved views, indices past the alignment length wrap back to the start.
            if (indexOfQualifierValue >= alignmentLength && context.viewerState.transformer.isCurved()) {
                indexOfQualifierValue -= alignmentLength;
            }

            FontUtilities.TextBounds letterOutLine = FontUtilities.getBounds(letter, sequenceFont, context.awtGraphics);
            double letterCenter = context.viewerState.locations.getResidueCenter(wrapper.getSequenceIndex(), indexOfQualifierValue++, scratchPoint).getX();
            letterCenter -= letterOutLine.width / 2.0;
            g2.setColor(color);
            g2.drawString(letter, (int) letterCenter, lineY);
        }
        context.awtGraphics.setFont(oldFont);
    }

    /**
     * Disabled or filtered annotations get DEFAULT_COLOR. Otherwise the colour comes from the
     * type, using "primer_bind_reverse" for leftward primer binding sites, unless a track colour
     * provider, a wiggle setting or colour qualifiers override it. Provider, qualifier and type
     * colours pass through adjustForBackground.
     */
    public static java.awt.Color getAnnotationColor(SequenceAnnotationWrapper wrapper, SequenceViewerContext viewerState, String alternativeType) {
        java.awt.Color annotationColour = DEFAULT_COLOR;
        if (wrapper.isEnabled() && !viewerState.annotationFilter.isFiltered(wrapper, false, false)) {
            if ("primer_bind".equalsIgnoreCase(wrapper.getType()) && wrapper.getNumberOfIntervals() > 0 && wrapper.getInterval(0).getDirection().isDirectedLeft()) {
                annotationColour = viewerState.annotations.getColour(alternativeType != null ? alternativeType : "primer_bind_reverse");
            } else {
                annotationColour = viewerState.annotations.getColour(alternativeType != null ? alternativeType : wrapper.getType());
            }
            if (wrapper.isOnTrack()) {
                AnnotationLocation selectedAnnotationId = wrapper.getLocation();
                SequenceViewerAnnotationTrack track = viewerState.annotations.getTrack(selectedAnnotationId);
                if (track.getColourProvider() != null) {
                    java.awt.Color wiggleColor = track.getColourProvider().getColour(wrapper, annotationColour);
                    if (wiggleColor != null) {
                        return adjustForBackground(viewerState, wiggleColor);
                    }
                }
                else {
                    if (wrapper.isWiggle()) {
                        return new java.awt.Color(Integer.parseInt(track.getSetting(".hidden_wiggle colour")));
                    }
                }
            }
            java.awt.Color fromQualifiers = AnnotationColorEditor.getAnnotationColorFromQualifiers(wrapper);
            if (fromQualifiers != null) {
                return adjustForBackground(viewerState, fromQualifiers);
            }

            annotationColour = adjustForBackground(viewerState, annotationColour);
        }
        return annotationColour;
    }

    /**
     * Returns the primer extension's own annotations, reverse-complemented first for leftward
     * primers, shifted so they sit over the extension tail of the label's interval. Multi-interval
     * annotations and types hidden by default are left out. For interval 95-120 with a 5-base
     * primer, the offset is 94.
     */
    private static List<SequenceAnnotation> getSubAnnotations(AnnotationLabel label) {
        SequenceAnnotationWrapper wrapper = label.annotation;
        DefaultNucleotideSequence primer = PrimerExtensions.getExtensionSequence(wrapper.getSequenceAnnotation());
        if (primer != null && !primer.getSequenceAnnotations().isEmpty()) {
            if (wrapper.getDirection().isDirectedLeft()) {
                primer = (DefaultNucleotideSequence) (Object) SequenceExtractionUtilities.reverseComplement(primer);
            }
            SequenceAnnotationInterval mappingTarget = shortenedInterval(label.interval, primer.getSequenceLength());
            int offset = mappingTarget.getMinimumIndex() - 1;
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : primer.getSequenceAnnotations()) {
                if (annotation.getNumberOfIntervals() != 1) {
                    continue;
                }

                AnnotationTypeDefault typeDefault = AnnotationTypeDefault.forTypeString(annotation.getType());
                if (typeDefault != null && !typeDefault.defaultVisible) {
                    continue;
                }

                SequenceAnnotation moved = new SequenceAnnotation(annotation, offset);
                annotations.add(moved);
            }
            return annotations;
        }

        return Collections.emptyList();
    }

    /**
     * Lays out and draws primer-extension sub-annotations beside their parent. On circular
     * sequences copies shifted by -1, 0 and +1 lengths are tried; linear sequences use only the
     * unshifted one.
     */
    private static void drawSubAnnotations(AnnotationLabel label, RenderContext context, List<Rectangle> annotationLabelBounds) {
        SequenceAnnotationWrapper wrapper = label.annotation;
        final List<SequenceAnnotation> subAnnotations = getSubAnnotations(label);

        if (subAnnotations.isEmpty()) {
            return;
        }

        for (int i = -1; i <= 1; i++) {
            if (!context.viewerState.isCircular(wrapper.getSequenceIndex()) && i != 0) {
                // Shifted copies are only drawn on circular sequences
                continue;
            }

            int shiftStartMax = label.startIndex;
            int shiftEndMax =  label.endIndex;
            // Limits are placed at the residue just before, or just after, the extension interval.
            // A rightward label whose extension interval starts at 100 is capped at 0-based 98; a
            // leftward one ending at 120 starts at 120.
            if (label.interval.getDirection().isDirectedRight() ) {
                shiftEndMax = Math.min(shiftEndMax, label.extensionInterval.getMinimumIndex() + i * context.viewerState.sequences.getLength(wrapper.getSequenceIndex()) - 2);
            } else {
                shiftStartMax = Math.max(shiftStartMax, label.extensionInterval.getMaximumIndex() + i * context.viewerState.sequences.getLength(wrapper.getSequenceIndex()));
            }

            // Overlapping sub-annotations are skipped
            List<SequenceAnnotationInterval> subLabels = new LinkedList<SequenceAnnotationInterval>();
            SequenceViewerContext viewerState = context.viewerState;
            for (SequenceAnnotation subAnnotation : subAnnotations) {
                if (subAnnotation.getNumberOfIntervals() != 1) {
                    continue;
                }

                int subStart = subAnnotation.getInterval().getMinimumIndex() - 1;
                int subEnd = subStart + subAnnotation.getInterval().getLength() - 1;

                final int subShiftStartMax = Math.max(subStart, shiftStartMax);
                final int subShiftEndMax = Math.min(subEnd, shiftEndMax);
                if (subShiftStartMax > subShiftEndMax) {
                    continue;
                }

                // A sub-annotation overlapping one already drawn in this copy is skipped, so the
                // first in list order wins.
                if (!subLabels.stream().anyMatch(interval -> interval.intersectsWith(subAnnotation.getInterval()))) {
                    subLabels.add(subAnnotation.getInterval());
                } else {
                    continue;
                }

                SequenceAnnotationWrapper subAnnotationWrapper = new SequenceAnnotationWrapper(subAnnotation, wrapper.getTrackIndex(), wrapper.getOwner(), wrapper.getSequenceIndex(), wrapper.getGeneratorName(), viewerState.annotations.getLabelSettings(subAnnotation.getType()));
                AnnotationLabel subLabel = new AnnotationLabel(viewerState, subAnnotationWrapper, 0, subAnnotation.getInterval(), subAnnotation.getInterval(), 0, subShiftStartMax, subShiftEndMax, label.count, label.filtered, false, false, label.above, false, null);

                layoutLabel(subLabel, context, annotationLabelBounds, wrapper);
                drawAnnotationShape(subLabel, context, false, wrapper);

                java.awt.Color subAnnotationTextColor = Color.black;
                // Sub-labels use a darker shade of their type colour when the preference is on,
                // and black otherwise.
                if (context.colourSubLabels) {
                    subAnnotationTextColor = context.viewerState.annotations.getColour(subAnnotation.getType()).darker();
                }
                // Sub-label text is drawn only when it fitted untruncated inside.
                if (subLabel.hasText && subLabel.text.equals(subLabel.insideText)) {
                    drawStringAt(subLabel.text, context, (int) Math.round(subLabel.textX), (int) subLabel.textY, subAnnotationTextColor);
                }
            }
        }
    }

    /**
     * Draws text in the size-9 font and leaves that font and colour set on the graphics.
     */
    private static void drawStringAt(String text, RenderContext context, int x, int y, Color color) {
        GeneiousGraphics2D g2 = context.geneiousGraphics;
        java.awt.Font subLabelFont = DisplaySettings.createFont(9);
        g2.setColor(color);
        g2.setFont(subLabelFont);
        g2.drawString(text, x, y);
    }

    public static int getLabelFontSize() {
        return RenderContext.LABEL_FONT_SIZE;
    }

    /**
     * Light grey used for disabled or filtered annotations.
     */
    public static final java.awt.Color DEFAULT_COLOR = new Color(230, 230, 230);

    /**
     * Keeps desiredLength residues at the end a direction leaves in place. 95-120 rightward with 5
     * gives 95-99, and leftward gives 116-120.
     */
    private static SequenceAnnotationInterval shortenedInterval(SequenceAnnotationInterval originalInterval, int desiredLength) {
        final int gapLength = originalInterval.getLength() - desiredLength;
        SequenceAnnotationInterval shortenedInterval = new SequenceAnnotationInterval(originalInterval.getMinimumIndex() + (originalInterval.getDirection().isDirectedLeft() ? gapLength : 0),
                originalInterval.getMaximumIndex() - (originalInterval.getDirection().isDirectedRight() ? gapLength : 0), originalInterval.getDirection());
        assert (shortenedInterval.getLength() == desiredLength);
        return shortenedInterval;
    }

    private static final int MIN_GAP = 3;

    /**
     * When custom colours are in use, colours with all three channels above 200 are darkened until
     * one is not. (240,240,240) becomes (168,168,168).
     */
    public static java.awt.Color adjustForBackground(SequenceViewerContext viewerState, java.awt.Color annotationColour) {
        if (!viewerState.annotations.hasOnlyDefaultColours()  && !viewerState.annotations.getCustomColours().isEmpty()) {
            // Darken very light colours
            while (annotationColour.getRed() > 200 && annotationColour.getBlue() > 200 && annotationColour.getGreen() > 200) {
                annotationColour = annotationColour.darker();
            }
        }
        return annotationColour;
    }

    /**
     * Lowers brightness by the largest of 30 and each channel divided by 6, then forces full
     * opacity. (240,120,60) is passed -40.
     */
    public static Color darkenColor(Color splitterHighlightColor) {
        Color c = ColourAdjuster.adjustBrightness(splitterHighlightColor, -Math.max(Math.max(Math.max(30, splitterHighlightColor.getRed() / 6), splitterHighlightColor.getGreen() / 6), splitterHighlightColor.getBlue() / 6));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 255);
    }

    /**
     * Builds text such as " (a; b)" with each position formatted by commaFormat, or " (unknown cut
     * sites)" when there are none.
     */
    private static String buildCutSiteText(SequenceViewerContext viewerState, SequenceAnnotationWrapper wrapper, SequenceAnnotationInterval interval) {
        String cutSiteString = "";
        List<CutPosition> cutPositions = wrapper.getCutPositions();
        cutSiteString += " (";
        Iterator<CutPosition> iterator = cutPositions.iterator();
        if (iterator.hasNext()) {
            cutSiteString += StringUtilities.commaFormat(cutPositionForDisplay(viewerState, wrapper.getSequenceIndex(), interval, iterator.next()));
            while (iterator.hasNext()) {
                cutSiteString += "; " + StringUtilities.commaFormat(cutPositionForDisplay(viewerState, wrapper.getSequenceIndex(), interval, iterator.next()));
            }
        } else {
            cutSiteString += "unknown cut sites";
        }
        cutSiteString += ")";
        return cutSiteString;
    }

    /**
     * On circular sequences the position wraps into 1..length: 1003 becomes 3 and 0 becomes 1000
     * for length 1000.
     */
    private static int cutPositionForDisplay(SequenceViewerContext viewerState, int sequenceIndex, SequenceAnnotationInterval interval, CutPosition position) {
        int realPosition = cutPositionIndex(interval, position);
        if (viewerState.isCircular(sequenceIndex)) {
            int alignmentWidth = viewerState.sequences.getLength(sequenceIndex);
            if (realPosition > alignmentWidth) {
                realPosition -= alignmentWidth;
            }
            if (realPosition < 1) {
                realPosition += alignmentWidth;
            }
        }
        return realPosition;
    }

    /**
     * Forward intervals count from 'from' using the top offset. Reversed ones count back using the
     * bottom offset, so from 200 with bottom offset 2 gives 199.
     */
    private static int cutPositionIndex(SequenceAnnotationInterval interval, CutPosition position) {
        if (interval.getFrom() <= interval.getTo()) {
            return interval.getFrom() + position.topOffset;
        } else {
            return interval.getFrom() - position.bottomOffset + 1;
        }
    }

    /**
     * Joins name, custom text and qualifier values with "; " in that order. Editing history is
     * formatted by the tooltip helper rather than read raw.
     */
    private static String buildQualifierText( SequenceViewerContext viewerState, SequenceAnnotationWrapper wrapper, LabelSettings trackLabel) {
        List<String> pieces = new ArrayList<String>();
        if (trackLabel.showsName()) {
            pieces.add(wrapper.getName());
        }

        if (trackLabel.showsCustomText()) {
            pieces.add(trackLabel.customText);
        }
        for (String qualifierName : getQualifierNames(viewerState, trackLabel, wrapper)) {
            if (wrapper.hasEditingHistory() && "Editing History".equals(qualifierName)) {
                pieces.add(AnnotationTooltips.getEditingHistoryText(viewerState, wrapper, true));
            } else {
                pieces.add(wrapper.getQualifierValue(qualifierName));
            }
        }
        return StringUtilities.join("; ", pieces);
    }

    /**
     * Qualifiers a generator asks for are added after the configured ones, unless already listed
     * or empty. The list is copied first, so the label settings' own list stays unchanged.
     */
    private static List<String> getQualifierNames(SequenceViewerContext viewerState, LabelSettings trackLabel, SequenceAnnotationWrapper wrapper) {
        List<String> result = trackLabel.getQualifierNames();
        String funcName = wrapper.getGeneratorName();
        if (funcName != null) {
            SequenceAnnotationGenerator function = viewerState.generators.getGenerator(funcName);
            List<String> customQualifiers = function.getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(viewerState.generators.getOptions(function));
            if (!customQualifiers.isEmpty()) {
                result = new ArrayList<String>(result);
                for (String name : customQualifiers) {
                    if (!result.contains(name) && !wrapper.getQualifierValue(name).isEmpty()) {
                        result.add(name);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shared scratch points that layoutLabel passes to getPoint, so each lookup overwrites the
     * previous result stored in the same object.
     */
    private static Point2D.Double startPoint = new Point2D.Double();
    private static Point2D.Double endPoint = new Point2D.Double();
    private static Point2D.Double nextPoint = new Point2D.Double();
    private static Point2D.Double extensionPoint = new Point2D.Double();
}
