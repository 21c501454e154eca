/*
 * Paints annotation intervals, their labels, leader lines and restriction cut markers for one row
 * of the sequence canvas. layoutLabels splits the row's residue range into bins or a single range
 * and hands each to drawRange. drawRange builds rendering intervals for every visible track
 * through addTrackIntervals, addWrapperIntervals, addInterval and addClippedInterval, then
 * measures labels with drawLabel. In the top call it groups and lays out labels that don't fit
 * inside their images and stores their positions in annotationTextPositions; the other call reads
 * those positions back, so the top call must come first for the same keys. Drawing then runs in
 * ordered passes: joins, idle, labelled, focused and active renderings, with images before lines
 * and outside text. Static scratch points are shared by every call.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.privateApi.AnnotationTypeDefault;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.ViewerFontSettings;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasBackgroundRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.RowColours;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionState;
import com.nordedex.plugins.sequenceviewer.annotations.images.AnnotationImage;
import com.nordedex.plugins.sequenceviewer.annotations.images.ImageDefaults;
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

/**
 * Renders annotations, their labels and their cut sites on the sequence canvas.
 */
public class SequenceCanvasAnnotationRenderer {
    /**
     * Sentinel for lastStart in the label grouping loop: canMerge tests start > lastStart + 5,
     * which holds for any realistic start when lastStart is MIN_VALUE, so the first label always
     * opens a new group.
     */
    private static final int UNSET = Integer.MIN_VALUE;

    /**
     * Per-paint bundle of canvas state; the constructor reads preferences, the font height and the
     * UI theme once, so every value stays fixed for the whole paint.
     */
    public static class Parameters {
        /**
         * Dark-theme text luminosity stays within 100..200 and light-theme text within 0..150;
         * drawPart and drawExtractedAnnotations pass these bounds to
         * adjustColorToBeWithinLuminosityRange.
         */
        public static final int DARK_MAX_LUMINOSITY = 200;
        public static final int LIGHT_MAX_LUMINOSITY = 150;
        public static final int DARK_MIN_LUMINOSITY = 100;
        public static final int LIGHT_MIN_LUMINOSITY = 0;

        /**
         * Canvas area being painted: its x plus the left margin is the image left bound, and its
         * maxX caps how far right a label may reach in linear layouts.
         */
        final Rectangle bounds;
        final GeneiousGraphics2D graphics;
        final boolean centerLabels;

        final Graphics2D g2d;
        final boolean highlightSelected;
        /**
         * Used as the lowest left edge for label text in linear layouts, and as the axis a label
         * is steered towards in circular layouts when labels aren't centred.
         */
        final int midY;
        final SequenceViewerContext ctx;
        public final SequenceViewerPainter.PaintParameters paintParameters;
        /**
         * Height of the context font; drawPart rounds it up to get the height of the background
         * box behind outside label text.
         */
        public final double fontFactor;
        public final boolean colourSubLabels;
        public final int maxLuminosity;
        public final int minLuminosity;

        public Parameters(Rectangle bounds, GeneiousGraphics2D graphics, Graphics2D g2d, boolean highlightSelectedAnnotations, int midY, SequenceViewerContext ctx, SequenceViewerPainter.PaintParameters paintParameters) {
            this.bounds = bounds;
            this.graphics = graphics;
            this.g2d = g2d;
            this.highlightSelected = highlightSelectedAnnotations;
            this.midY = midY;
            this.ctx = ctx;
            this.paintParameters = paintParameters;
            fontFactor = FontUtilities.getHeight(ctx.fonts.getFont());
            // Both preferences count as true when they have never been set.
            this.centerLabels = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.CenterAnnotationLabels", true);
            colourSubLabels = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ColourSubAnnotationLabels", true);
            // The theme is read at construction, so a theme change takes effect from the next
            // Parameters object.
            maxLuminosity = GuiUtilities.isDarkThemedUI() ? DARK_MAX_LUMINOSITY : LIGHT_MAX_LUMINOSITY;
            minLuminosity = GuiUtilities.isDarkThemedUI() ? DARK_MIN_LUMINOSITY : LIGHT_MIN_LUMINOSITY;
        }

        private static final int TOP_PAD = 5;
        private static final int FONT_SIZE = 9;
        private static final int PAD_SMALL = 2;
        private static final int PAD_LARGE = 3;
        /**
         * Computed once at class load: 10 plus the rounded height of the 9-point label font, for
         * example a height of 11.6 gives 10 + 12 = 22.
         */
        private static final int DEFAULT_TEXT_HEIGHT = 10 + (int) Math.round(FontUtilities.getHeight(ViewerFontSettings.getLabelFont(Parameters.FONT_SIZE)));
    }

    /**
     * Lays out and paints every annotation of one row; in binned layouts each bin of
     * residuesPerLine residues is handled by its own drawRange call so labels never span two
     * lines.
     */
    public static void layoutLabels(Parameters params, List<Rectangle> occupied, int rowUpClipped, List<CanvasBackgroundRenderer.RowRange> residueRanges,
                                    boolean isTop, Map<SequenceViewerAnnotationRenderingInterval.Key, AnnotationLabel.LabelPosition> annotationTextPositions) {
        // In the TOP region only rows up to index 1 are painted; any higher row returns at once.
        if (params.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP && rowUpClipped > 1) {
            return;
        }
        SequenceViewerContext ctx = params.ctx;
        // Sets the context font on the graphics before any measuring or drawing in drawRange.
        params.graphics.setFont(ctx.fonts.getFont());
        int startRange = ctx.getFirstResidue();
        if (ctx.settings.layoutOptions.binned.get()) {
            // Binned layouts supply exactly one residue range for the row.
            assert residueRanges.size() == 1;
            CanvasBackgroundRenderer.RowRange residueRange = residueRanges.get(0);
            int start = residueRange.start;
            // The bin walk stops at the row's length plus the last-residue offset, or at the range
            // end if that comes first.
            int end = Math.min(ctx.sequences.getLength(rowUpClipped) + ctx.getLastResidueOffset(), residueRange.end);
            int currentBin = start;
            while (currentBin <= end) {
                // Rounds currentBin up to the last residue of its bin, counting bins from the
                // first residue. Example: first residue 0, 60 residues per line, currentBin 75
                // gives 75 - 15 + 59 = 119, so the call covers 75..119 and the next bin starts at
                // 120.
                int endCircularBin = currentBin - (currentBin - startRange) % ctx.fonts.residuesPerLine + ctx.fonts.residuesPerLine - 1;
                // The final bin is cut at the range end.
                endCircularBin = endCircularBin >= end ? end : endCircularBin;
                drawRange(currentBin, endCircularBin, params, occupied, rowUpClipped, residueRanges, isTop, annotationTextPositions);
                currentBin = endCircularBin + 1;
            }
        } else {
            // Unbinned layouts paint the whole row, from the first residue to the row length plus
            // the last-residue offset, in one call.
            drawRange(ctx.getFirstResidue(), ctx.sequences.getLength(rowUpClipped) + ctx.getLastResidueOffset(), params, occupied, rowUpClipped, residueRanges, isTop, annotationTextPositions);
        }
    }

    /**
     * Tells whether the track's pixel band overlaps any occupied rectangle, comparing y only and
     * with inclusive edges. Example: a track at y 100 with pixel height 12 covers 100..112, so an
     * occupied rectangle spanning 110..130 overlaps it. An empty occupied list gives false.
     */
    private static boolean overlapsOccupied(int rowUpClipped, SequenceViewerContext ctx, List<Rectangle> occupied, AnnotationTrackItem trackItem, boolean isTop) {
        SequenceViewerLocations.CanvasPosition position = isTop ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int canvasY = (int) ctx.locations.getLocation(rowUpClipped, 0, position, trackItem.getTrackHandle(), null).getY();
        int canvasMaxY = canvasY + trackItem.getPixelHeight();
        for (Rectangle occ : occupied) {
            if (occ.getMinY() <= canvasMaxY && occ.getMaxY() >= canvasY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every rendering interval of the row range, sizes and places labels, then paints
     * images, lines, label text and stop-codon markers in a fixed pass order.
     */
    private static void drawRange(int startRange, int endRange, Parameters params, List<Rectangle> occupied, int rowUpClipped, List<CanvasBackgroundRenderer.RowRange> residueRanges, boolean isTop, Map<SequenceViewerAnnotationRenderingInterval.Key, AnnotationLabel.LabelPosition> annotationTextPositions) {
        SequenceViewerContext ctx = params.ctx;
        AnnotationFilter filter = ctx.annotationFilter;
        List<SequenceViewerAnnotationRenderingInterval> todraw = new ArrayList<>();
        // Counts annotations in the tracks taken; if it stays 0, drawRange returns before any
        // layout or drawing.
        int size = 0;
        // Pass 0 walks the tracks above the residues and pass 1 the tracks below them.
        for (int pass = 0; pass < 2; pass++) {
            boolean top = pass == 0;
            // For each track, top says whether it sits above the residues; it can differ from the
            // isTop parameter, which marks the call that performs label layout.
            for (AnnotationTrackItem trackItem : top ? filter.getTracksAbove(rowUpClipped) : filter.getTracksBelow(rowUpClipped)) {
                // Tracks with no lanes hold nothing to draw.
                if (trackItem.getLaneCount() == 0) {
                    continue;
                }
                AnnotationHandle handle = trackItem.getTrackHandle();
                SequenceViewerAnnotationTrack sequenceViewerAnnotationTrack = ctx.annotationFilter.getTrack(handle);
                // A track is taken when it is not hidden (a track the filter doesn't know counts
                // as shown) and either occupied regions are ignored or its band overlaps an
                // occupied rectangle.
                if ((sequenceViewerAnnotationTrack == null || !sequenceViewerAnnotationTrack.isHidden()) && (ctx.fonts.ignoresOccupiedRegions() || overlapsOccupied(rowUpClipped, ctx, occupied, trackItem, top))) {
                    // Receives top as its isTop, so the renderings record whether their track is
                    // above or below the residues.
                    addTrackIntervals(trackItem, startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, top, occupied);
                    size += trackItem.getAnnotationCount();
                }
            }
        }
        if (size == 0) {
            return;
        }
        // Images are lightened unless the output is flat and lightenImages is off.
        boolean lightenImage = !params.paintParameters.isFlat || params.paintParameters.lightenImages;
        // First full layout of every rendering: drawLabel with preDraw false stores the image
        // bounds, label box and chosen text on each rendering; its return value is not needed
        // here.
        for (SequenceViewerAnnotationRenderingInterval anr : todraw) {
            drawLabel(anr, params, occupied, null, false);
        }

        SequenceViewerAnnotationTextLayouter layouter;

        // Wrapped coordinates, as on a circle, need a different label layouter from linear ones.
        if (ctx.transformer.wrapsCoordinates()) {
            layouter = new WrappedLayouter();
        } else {
            layouter = new LinearLayouter();
        }
        List<SequenceViewerAnnotationRenderingInterval> needingSpace = new ArrayList<>();
        // Gathers the renderings whose text must go outside the image and clears the flag; it is
        // tested again after positions are assigned to decide which labels get stored and
        // registered.
        for (SequenceViewerAnnotationRenderingInterval render : todraw) {
            if (render.labelOutside) {
                needingSpace.add(render);
                render.labelOutside = false;
            }
        }
        // Only the isTop call lays out outside labels; the other call reuses the positions stored
        // here, through annotationTextPositions.
        if (isTop) {
            long start = Logs.start();
            // Orders narrow labels by left edge of the label box, then by annotation type, then by
            // anchor y, so neighbours that canMerge compares end up next to each other.
            Comparator<SequenceViewerAnnotationRenderingInterval> sorter = new Comparator<SequenceViewerAnnotationRenderingInterval>() {
                @Override
                public int compare(SequenceViewerAnnotationRenderingInterval o1, SequenceViewerAnnotationRenderingInterval o2) {
                    int delta = o1.labelBox.getStart() - o2.labelBox.getStart();
                    if (delta != 0) {
                        return delta;
                    }
                    delta = o1.wrapper.getType().compareTo(o2.wrapper.getType());
                    if (delta != 0) {
                        return delta;
                    }
                    return o1.labelBox.anchorY - o2.labelBox.anchorY;
                }
            };
            List<SequenceViewerAnnotationRenderingInterval> needingMeasure = new ArrayList<>();
            Map<AnnotationLabel, List<SequenceViewerAnnotationRenderingInterval>> groups = new LinkedHashMap<>();
            for (SequenceViewerAnnotationRenderingInterval li : needingSpace) {
                // Labels whose box is at least 5 pixels wide get a group of their own; narrower
                // ones are sorted and merged with close neighbours so many tiny sites don't each
                // take a line.
                if (li.labelBox.getWidth() < 5) {
                    needingMeasure.add(li);
                    continue;
                }
                AnnotationLabel currentLabel = new AnnotationLabel(li.labelBox, li.labelText, li.wrapper.getType(), li.labelWidth, li.aboveSequence, li.wrapper);
                groups.put(currentLabel, Collections.singletonList(li));
            }
            GeneralUtilities.sort(needingMeasure, sorter);
            // Pass 0 groups labels above the sequence and pass 1 labels below it, so a group never
            // mixes both sides.
            for (int i = 0; i < 2; i++) {
                int lastStart = UNSET;
                boolean firstPass = i == 0;
                List<SequenceViewerAnnotationRenderingInterval> group = new ArrayList<>();
                // a starts as the first narrow label whatever its side; because lastStart is
                // UNSET, the first label taken fails canMerge and replaces a anyway.
                SequenceViewerAnnotationRenderingInterval a = needingMeasure.size() > 0 ? needingMeasure.iterator().next() : null;
                for (SequenceViewerAnnotationRenderingInterval b : needingMeasure) {
                    if (firstPass && !b.aboveSequence) {
                        continue;
                    }
                    if (!firstPass && b.aboveSequence) {
                        continue;
                    }
                    int start1 = b.labelBox.getStart();
                    // A label that can't join closes the current group and opens a new one with
                    // itself as anchor. lastStart is reset only here, so a group spans at most 5
                    // from its first label's start. Example: same-type labels starting at 100, 103
                    // and 106 put 100 and 103 together, and 106 opens a new group because 106 >
                    // 105.
                    if (!canMerge(lastStart, start1, a, b)) {
                        if (!group.isEmpty()) {
                            groups.put(groupLabel(params, group), group);
                            group = new ArrayList<>();
                        }
                        lastStart = start1;
                        a = b;
                    }
                    group.add(b);
                }
                if (!group.isEmpty()) {
                    groups.put(groupLabel(params, group), group);
                }
            }

            // The LinkedHashMap keeps insertion order: wide labels first, then groups above the
            // sequence, then groups below it.
            List<AnnotationLabel> toLayout = new ArrayList<>();
            toLayout.addAll(groups.keySet());
            // The layouter gives each label a position, or leaves it null when the label isn't
            // placed.
            layouter.layout(startRange, endRange, params, toLayout);

            // Width of one space, measured as the difference between "A A" and "AA" in the same
            // font.
            int spaceWidth = FontUtilities.stringWidth("A A", ctx.fonts.getFont(), params.g2d) - FontUtilities.stringWidth("AA", ctx.fonts.getFont(), params.g2d);
            for (AnnotationLabel group : toLayout) {
                List<SequenceViewerAnnotationRenderingInterval> renders = groups.get(group);
                // Unplaced groups leave their renderings without a label position.
                if (group.getPosition() == null) {
                    continue;
                }
                AnnotationLabel.LabelPosition position = group.getPosition();
                // Characters of the joined group text that are still shown once the layouter has
                // hidden some.
                int remainingChars = group.getText().length() - position.hiddenCharacters;
                String sofar = "";
                // Hands the group's text back to its members: each is placed after the width of
                // the text before it, written as "a, b, ", plus one space width.
                for (int i = 0; i < renders.size() && remainingChars > 0; i++) {
                    int addedX = position.x + FontUtilities.stringWidth(sofar, ctx.fonts.getFont(), params.g2d);
                    if (i > 0) {
                        addedX += spaceWidth;
                    }
                    SequenceViewerAnnotationRenderingInterval render = renders.get(i);
                    int length = render.labelText.length();
                    // Leading characters of this member that are skipped when fewer characters
                    // remain than it has. Example: group "EcoRI, BamHI" (12 characters) with 3
                    // hidden leaves 9; EcoRI starts at 0 and leaves 9 - 7 = 2; BamHI then gets
                    // startChar 5 - 2 = 3.
                    int startChar = remainingChars >= length ? 0 : length - remainingChars;
                    // The extra 2 accounts for the ", " separator that follows each member in the
                    // joined text.
                    remainingChars -= (length + 2);
                    boolean moreAfterThis = i < renders.size() - 1;
                    // A non-last member that starts at its first character but uses up all
                    // remaining characters gets startChar 1 instead.
                    if (length >= 1 && moreAfterThis && remainingChars <= 0 && startChar == 0) {
                        startChar = 1;
                    }
                    // Every member shares the group's y, leader-line end and anchor x, and gets
                    // its own x and startChar.
                    render.setLabelPosition(new AnnotationLabel.LabelPosition(addedX, position.y, position.lineX, position.lineY, position.anchorX, startChar, moreAfterThis));
                    sofar += render.labelText + ", ";
                }
            }
            // Logs the layout time when it passes the threshold of 100 given to Logs.duration.
            Logs.duration(start, 100, "Layout " + todraw.size() + " annotation texts outside of image");
            if (!params.paintParameters.isFlat) {
                // Size of the map before the loop, or -1 when there is no map; only used in the
                // exception text.
                int atpSizeBeforeLoop = annotationTextPositions != null ? annotationTextPositions.size() : -1;
                for (SequenceViewerAnnotationRenderingInterval render : todraw) {
                    // Each key may be stored once per paint; a key that is already present is
                    // treated as an error, and the exception message carries the alignment and
                    // sequence lengths needed to trace why.
                    if (annotationTextPositions.get(render.getKey()) != null) {
                        SequenceCharSequence seq = ctx.sequences.getSequence(render.wrapper.getSequenceIndex());
                        Set<SequenceViewerAnnotationRenderingInterval.Key> identifiers = new LinkedHashSet<>();
                        for (SequenceViewerAnnotationRenderingInterval anr : todraw) {
                            identifiers.add(anr.getKey());
                        }
                        throw new IllegalStateException("Already done " + render.getKey() + " when doing for alignment=" + ctx.isAlignment() + " #sequences=" + ctx.getSequenceCount() + " maxLength=" + ctx.maxSequenceLength + " seqLen=" + seq.length() + "/" + seq.getInternalSequenceLength() + " getLeadingGapsLength=" + seq.getLeadingGapsLength() + " maxLength=" + ctx.getMaximumLength() + " circular alignment length=" + ctx.getFullCircularAlignmentLength() + "/" + ctx.getCircularAlignmentLength() + " renderingIntervals=" + todraw.size() + " identifiersSize=" + identifiers.size() + " annotationTextPositionsSizePriorToLoop=" + atpSizeBeforeLoop);
                    }
                    if (render.labelOutside) {
                        // Stored so the later call for the other region can reuse this position.
                        annotationTextPositions.put(render.getKey(), render.labelPosition);
                    }
                }
            }
        } else {
            // Non-top call: renderings take the position stored by the top call, but only those
            // that have label text.
            for (SequenceViewerAnnotationRenderingInterval render : todraw) {
                AnnotationLabel.LabelPosition position = annotationTextPositions.get(render.getKey());
                if (position != null && render.labelText != null) {
                    render.setLabelPosition(position);
                }
            }
        }
        // Outside labels are registered as clickable label regions for this paint region, except
        // in flat output.
        if (!params.paintParameters.isFlat) {
            Font f = ctx.fonts.getFont();
            int halfHeight = (int) Math.ceil(ctx.fonts.getLabelHeight() / 2d);
            int hpad = Parameters.PAD_SMALL;
            int vpad = Parameters.PAD_LARGE;
            List<SequenceViewerLocations.Placement> labels = new ArrayList<>();
            for (SequenceViewerAnnotationRenderingInterval render : todraw) {
                if (render.labelOutside) {
                    // When the rendering has an extension, the label location uses only the
                    // residues outside the extension.
                    int start = render.extensionWidth > 0 ? Math.max(render.start, render.innerInterval.getMinimumIndex() - 1) : render.start;
                    int end = render.extensionWidth > 0 ? Math.min(render.end, render.innerInterval.getMaximumIndex() - 1) : render.end;
                    int medianLocation = (start + end) / 2;
                    SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(rowUpClipped, medianLocation, render.wrapper.getHandle(), -1);
                    int width = FontUtilities.stringWidth(render.getLabelText(), f, params.g2d);
                    // Box around the label text: 3 pixels wider on each side and 2 pixels plus
                    // half the label height above and below the label y. Example: text 40 pixels
                    // wide and label height 11 give halfHeight 6 and a 46 by 16 rectangle.
                    Rectangle bounds = new Rectangle(render.labelPosition.x - vpad, render.labelPosition.y - halfHeight - hpad, width + vpad * 2, halfHeight * 2 + hpad * 2);
                    labels.add(new SequenceViewerLocations.Placement(bounds, location));
                }
            }
            ctx.locations.setLabelRegions(params.paintParameters.region, labels);
        }

        // Set only in the TOP region, where drawing is further limited below.
        boolean isBelow = params.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP;
        boolean lowEnough = ctx.fonts.isLowEnough(rowUpClipped);
        // Pass -1 draws joining gaps, 0 idle unlabelled, 1 idle labelled, 2 focused but not
        // active, 3 active, so later passes paint over earlier ones. Within each pass all images
        // come first, then all leader lines, then all outside text.
        for (int pass = -1; pass < 4; pass++) {
            for (SequenceViewerAnnotationRenderingInterval render : todraw) {
                // In the TOP region, with a row index of 0 or more, an image is drawn only for
                // lanes at or below 0 once the row is low enough, when the top region is visible,
                // or for a selected or highlighted CRISPR.
                if (shouldDraw(ctx, render, pass) && (!isBelow || rowUpClipped < 0 || ((lowEnough && render.lane <= 0) || ctx.fonts.isTopRegionVisible() || isCrispr(render)))) {
                    if (render.isImageVisible()) {
                        drawAnnotation(render, params, lightenImage, null);
                    }
                    // In the TOP region, inside text and extracted sub-annotations need the top
                    // region to be visible or a negative row index.
                    if (!isBelow || rowUpClipped < 0 || ctx.fonts.isTopRegionVisible()) {
                        drawPart(render, params, DrawWhat.TextInsideImage);
                        // Extracted sub-annotations appear only when there is an extension and
                        // residues are visible; the g2d font is saved and restored around them.
                        if (render.extensionLength > 0 && params.ctx.fonts.isShowingResidues()) {
                            Font oldFont = params.g2d.getFont();
                            drawExtractedAnnotations(render, params, occupied);
                            params.g2d.setFont(oldFont);
                        }
                    }
                }
            }
            for (SequenceViewerAnnotationRenderingInterval render : todraw) {
                if (shouldDraw(ctx, render, pass)) {
                    drawPart(render, params, DrawWhat.Lines);
                }
            }
            for (SequenceViewerAnnotationRenderingInterval render : todraw) {
                if (shouldDraw(ctx, render, pass)) {
                    drawPart(render, params, DrawWhat.TextOutsideImage);
                }
            }
        }

        for (SequenceViewerAnnotationRenderingInterval render : todraw) {
            // After every pass, a start marker is drawn for each part that lies before an invalid
            // stop codon, one residue before the codon index.
            if (render.invalidStopCodonState == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON) {
                int rowUp = ctx.stopCodons.getInvalidStopCodonIndex(render.wrapper) - 1;
                drawStartMarker(params.graphics, ctx, render.wrapper, rowUp, render);
            }
        }
    }

    // Adjacent labels of the same type can be grouped to avoid spurious vertical layout
    private static boolean canMerge(int lastStart, int start, SequenceViewerAnnotationRenderingInterval a, SequenceViewerAnnotationRenderingInterval b) {
        // Two narrow labels merge only if the second starts within 5 of the group's first start,
        // both share type, sequence and track, they aren't both cut sites, and their text
        // baselines match.
        if (start > lastStart + 5) {
            return false;
        }
        if (!a.wrapper.getType().equals(b.wrapper.getType())) {
            return false;
        }
        if (a.wrapper.getSequenceIndex() != b.wrapper.getSequenceIndex()) {
            return false;
        }
        if (a.wrapper.getTrackIndex() != b.wrapper.getTrackIndex()) {
            return false;
        }
        if (b.wrapper.isCutSite() && a.wrapper.isCutSite()) {
            return false;
        }
        if (a.textBaseline != b.textBaseline) {
            return false;
        }
        return true;
    }

    /**
     * Groups annotations by link name and lane; the field named start holds the lane. equals and
     * hashCode use both fields.
     */
    private static class LabelKey {
        final String text;
        final int start;

        private LabelKey(String text, int start) {
            this.text = text;
            this.start = start;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LabelKey labelKey = (LabelKey) o;

            if (start != labelKey.start) return false;
            if (!text.equals(labelKey.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = text.hashCode();
            result = 31 * result + start;
            return result;
        }
    }

    /**
     * For each annotation of the track, in track order, this adds the joining intervals between
     * its displayed parts, adds the parts themselves, and lets placeLabels keep one label among
     * them. It then joins annotations that share a link name in the same lane.
     */
    private static void addTrackIntervals(AnnotationTrackItem trackItem, int startRange, int endRange, Parameters params,
                                          int rowUpClipped, List<CanvasBackgroundRenderer.RowRange> residueRanges,
                                          SequenceViewerContext ctx, List<SequenceViewerAnnotationRenderingInterval> todraw,
                                          boolean isTop, List<Rectangle> occupied) {

        Map<LabelKey, List<SequenceAnnotationWrapper>> groups = null;
        for (int i = 0; i < trackItem.getAnnotationCount(); i++) {
            int index = trackItem.getAnnotationIndex(i);
            int lane = trackItem.getLane(index);
            SequenceAnnotationWrapper wrapperUp = trackItem.getAnnotation(index);

            // annotations sharing a link name in the same lane get joined up below
            String name = wrapperUp.getLinkName();
            // A null or empty link name means the annotation is not grouped.
            LabelKey key = (name == null || name.length() <= 0) ? null : new LabelKey(name, lane);
            if (key != null) {
                if (groups == null) {
                    groups = new LinkedHashMap<>();
                }
                List<SequenceAnnotationWrapper> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(key, group);
                }
                group.add(wrapperUp);
            }

            // placeLabels looks only at the renderings added for this annotation, from this index
            // onwards.
            int sizeTodrawBefore = todraw.size();

            int numberOfIntervals = wrapperUp.getDisplayedIntervalCount();
            // When some intervals are not displayed, no joining gaps are drawn between the parts
            // that are.
            boolean added = wrapperUp.getDisplayedIntervalCount() != wrapperUp.getNumberOfIntervals();
            if (!added && numberOfIntervals > 1) {
                boolean cyclic = ctx.isCircular(rowUpClipped);
                boolean cyclicOrigin = cyclic && AnnotationTrackItem.spansOrigin(wrapperUp);
                boolean originIsTail = cyclicOrigin && AnnotationTrackItem.originIsTail(wrapperUp);

                // Each consecutive pair of displayed intervals gets a joining gap only when the
                // two are at least one residue apart.
                for (int j = 1; j < numberOfIntervals; ++j) {
                    SequenceAnnotationInterval next = wrapperUp.getDisplayedInterval(j);
                    SequenceAnnotationInterval previous = wrapperUp.getDisplayedInterval(j - 1);
                    SequenceAnnotationInterval gap = null;
                    if (cyclic) {
                        if (!cyclicOrigin) {
                            // On a circular row, an annotation that doesn't span the origin gets
                            // no joining gaps at all.
                            break;
                        }
                        if (originIsTail) {
                            // Moves next forward by whole sequence lengths until it starts at or
                            // after previous. Example: length 1000, previous 900..990 and next
                            // 10..50 become 1010..1050, giving a left-to-right gap of 991..1009.
                            while (next.getMinimumIndex() < previous.getMinimumIndex()) {
                                next = next.offsetBy(ctx.sequences.getLength(rowUpClipped));
                            }
                            if (previous.getMaximumIndex() < next.getMinimumIndex() - 1) {
                                gap = new SequenceAnnotationInterval(previous.getMaximumIndex() + 1, next.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        } else {
                            // Otherwise next moves back by whole lengths until it ends at or
                            // before previous, and the gap runs right to left between them.
                            while (next.getMaximumIndex() > previous.getMaximumIndex()) {
                                next = next.offsetBy(-ctx.sequences.getLength(rowUpClipped));
                            }
                            if (next.getMaximumIndex() < previous.getMinimumIndex() - 1) {
                                gap = new SequenceAnnotationInterval(next.getMaximumIndex() + 1, previous.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }
                    } else {
                        // Linear rows: whichever interval comes first bounds the gap, and the
                        // gap's direction follows the order of the parts. Touching parts such as
                        // 10..20 and 21..30 give no gap.
                        if (previous.getMaximumIndex() < next.getMinimumIndex() - 1) {
                            gap = new SequenceAnnotationInterval(previous.getMaximumIndex() + 1, next.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                        } else if (next.getMaximumIndex() < previous.getMinimumIndex() - 1) {
                            gap = new SequenceAnnotationInterval(next.getMaximumIndex() + 1, previous.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                        }
                    }
                    if (gap != null) {
                        // The gap is added as a joining interval with the index of the later part,
                        // no extension and no stop-codon state.
                        addInterval(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, wrapperUp, j, gap, lane, true, null, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
                    }
                }
            }
            // The annotation's own parts are added after its gaps, so in todraw the gaps come
            // before the parts.
            addWrapperIntervals(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, lane, wrapperUp, numberOfIntervals);
            placeLabels(todraw, sizeTodrawBefore, todraw.size(), residueRanges, ctx.sequences.getCircularLength(wrapperUp.getSequenceIndex()), params, occupied);
        }

        if (groups != null) {
            for (Map.Entry<LabelKey, List<SequenceAnnotationWrapper>> entry : groups.entrySet()) {
                List<SequenceAnnotationWrapper> group = entry.getValue();
                int lane = entry.getKey().start;

                // On circular rows, a group of three linked annotations is cut down to its primary
                // ones when exactly two are primary.
                if (ctx.isCircular(rowUpClipped) && group.size() == 3) {
                    List<SequenceAnnotationWrapper> primary = new ArrayList<>();
                    for (SequenceAnnotationWrapper a : group) {
                        if (a.isPrimary()) {
                            primary.add(a);
                        }
                    }
                    if (primary.size() == 2) {
                        group = primary;
                    }
                }
                // Two linked arrowed annotations on a circular row are joined from the end of one
                // to the start of the other, possibly across the origin. They are swapped when the
                // first points left and the second right.
                if (ctx.isCircular(rowUpClipped) && group.size() == 2 && group.get(0).hasArrow() && group.get(1).hasArrow()) {
                    SequenceAnnotationWrapper crick = group.get(0);
                    SequenceAnnotationWrapper watson = group.get(1);
                    if (crick.getOverallDirection().isDirectedLeft() && watson.getOverallDirection().isDirectedRight()) {
                        SequenceAnnotationWrapper temp = crick;
                        crick = watson;
                        watson = temp;
                    }
                    int left = crick.getLastIndex() + 1;
                    int right = watson.getFirstIndex() - 1;
                    // Moves the right end forward by whole sequence lengths until it is not before
                    // the left end. Example: length 5000, crick last index 4900 and watson first
                    // index 100 give left 4901 and right 99, then 5099.
                    while (right < left) {
                        right += ctx.sequences.getLength(rowUpClipped);
                    }
                    addInterval(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, crick, 1,
                            new SequenceAnnotationInterval(left, right, SequenceAnnotationInterval.Direction.none), lane, true, null, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
                    // The pairwise joining below is skipped for these two.
                    continue;
                }
                // Other groups are sorted by position and each pair of neighbours is joined by an
                // undirected gap when they are at least one residue apart.
                Collections.sort(group, SequenceAnnotationWrapper.POSITION_ORDER);

                for (int i = 1; i < group.size(); i++) {
                    SequenceAnnotationWrapper from = group.get(i - 1);
                    SequenceAnnotationWrapper to = group.get(i);
                    SequenceAnnotationInterval gap = null;

                    if (from.getLastIndex() < to.getFirstIndex() - 1) {
                        gap = new SequenceAnnotationInterval(from.getLastIndex() + 1, to.getFirstIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    } else if (to.getLastIndex() < from.getFirstIndex() - 1) {
                        gap = new SequenceAnnotationInterval(to.getLastIndex() + 1, from.getFirstIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    if (gap != null) {
                        addInterval(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, to, i, gap, lane, true, null, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
                    }
                }
            }
        }
    }

    /**
     * Adds a rendering for every displayed interval, widened by the extension on its starting
     * side. The first interval that holds an invalid stop codon is split around the codon.
     */
    private static void addWrapperIntervals(int startRange, int endRange, Parameters params, int rowUpClipped,
                                            List<CanvasBackgroundRenderer.RowRange> residueRanges, SequenceViewerContext ctx,
                                            List<SequenceViewerAnnotationRenderingInterval> todraw, boolean isTop, int lane,
                                            SequenceAnnotationWrapper wrapperUp, int numberOfIntervals) {
        // Only values above 0 count as a stop codon index here.
        int stopCodonIndex = ctx.stopCodons.getInvalidStopCodonIndex(wrapperUp);
        boolean alreadySplit = false;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval intervalUp = wrapperUp.getDisplayedInterval(i);
            if (wrapperUp.hasExtension()) {
                // A right-directed interval grows at its minimum end and a left-directed one at
                // its maximum end, by the extension length.
                intervalUp = new SequenceAnnotationInterval(intervalUp.getMinimumIndex() - (intervalUp.getDirection().isDirectedRight() ? wrapperUp.getExtension().length() : 0),
                        intervalUp.getMaximumIndex() + (intervalUp.getDirection().isDirectedLeft() ? wrapperUp.getExtension().length() : 0),
                        intervalUp.getDirection());
            }
            String extensionUp = wrapperUp.getIntervalExtension(i);

            // Only the first interval that contains the codon is split; each later interval is
            // marked as after the codon instead.
            boolean hasBadCodon = !alreadySplit && stopCodonIndex > 0 && intervalUp.contains(stopCodonIndex);
            if (hasBadCodon) {
                SequenceAnnotationInterval.Direction dir = intervalUp.getDirection();
                // Width of the marker in columns, rounded, and at least 1 for nucleotides.
                // Example: font size 12 gives a marker size of 18 and a radius of 9; with columns
                // 9 pixels wide that is 1 column, with 3-pixel columns it is 3.
                int oneCodon = Math.max((int) Math.round(markerRadius(ctx) / ctx.fonts.columnWidth), ctx.isAminoAcid() ? 0 : 1);

                SequenceAnnotationInterval partUp, partDown, badCodon;
                if (dir == SequenceAnnotationInterval.Direction.rightToLeft) {
                    // Right-to-left: the split point moves by one marker width towards the
                    // interval's to end, without passing it. partUp runs from the split point back
                    // to from, and partDown from to up to one before the split point.
                    stopCodonIndex = Math.max(stopCodonIndex - oneCodon, intervalUp.getTo());
                    partUp = new SequenceAnnotationInterval(stopCodonIndex, intervalUp.getFrom(), dir, stopCodonIndex == intervalUp.getTo() && intervalUp.isTruncatedAtMinimumIndex(), intervalUp.isTruncatedAtMaximumIndex());
                    partDown = new SequenceAnnotationInterval(intervalUp.getTo(), stopCodonIndex - 1, dir, intervalUp.isTruncatedAtMinimumIndex(), stopCodonIndex == intervalUp.getTo() && intervalUp.isTruncatedAtMaximumIndex());
                    badCodon = intervalUp;
                } else {
                    // Left-to-right: the split point moves forward by one marker width, without
                    // passing to. partUp is from..split and partDown is split+1..to.
                    stopCodonIndex = Math.min(stopCodonIndex + oneCodon, intervalUp.getTo());
                    partUp = new SequenceAnnotationInterval(intervalUp.getFrom(), stopCodonIndex, dir, intervalUp.isTruncatedAtMinimumIndex(), stopCodonIndex == intervalUp.getTo() && intervalUp.isTruncatedAtMaximumIndex());
                    partDown = new SequenceAnnotationInterval(stopCodonIndex + 1, intervalUp.getTo(), dir, intervalUp.isTruncatedAtMinimumIndex(), stopCodonIndex == intervalUp.getTo() && intervalUp.isTruncatedAtMaximumIndex());
                    badCodon = intervalUp;
                }
                // The split makes three renderings: the whole interval with its label hidden, the
                // downstream part with its image hidden so its label can still show, and below,
                // the upstream part marked BEFORE_INVALID_CODON, which gets the stop marker.
                addInterval(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, wrapperUp, i, badCodon, lane, false, extensionUp, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_TEXT);
                addInterval(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, wrapperUp, i, partDown, lane, false, extensionUp, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_IMAGE);
                intervalUp = partUp;
            }
            SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState invalidStopCodonState;
            if (hasBadCodon) {
                invalidStopCodonState = SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON;
            } else if (alreadySplit) {
                invalidStopCodonState = SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON;
            } else {
                invalidStopCodonState = SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON;
            }
            addInterval(startRange, endRange, params, rowUpClipped, residueRanges, ctx, todraw, isTop, wrapperUp, i, intervalUp, lane, false, extensionUp, invalidStopCodonState);
            if (hasBadCodon) {
                // Set after the add, so only intervals after this one are marked
                // AFTER_INVALID_CODON.
                alreadySplit = true;
            }
        }
    }

    /**
     * Keeps at most one visible label among the renderings in todraw from start to end, and hides
     * the others. A rendering with no residue overlap loses its label. A rendering whose full
     * label fits replaces one that doesn't, and replaces a faded best; between fitting ones the
     * longer interval wins. A non-fitting one replaces a non-fitting best only with more
     * overlapping residues.
     */
    private static void placeLabels(List<SequenceViewerAnnotationRenderingInterval> todraw, int start, int end, List<CanvasBackgroundRenderer.RowRange> residueRanges, int circularLength, Parameters params, List<Rectangle> occupied) {
        // Work out which annotation was biggest, and only draw that one
        SequenceViewerAnnotationRenderingInterval biggestOne = null;
        int biggestBase = -1;
        boolean canDrawBiggest = false;
        for (int i = start; i < end; i++) {
            SequenceViewerAnnotationRenderingInterval current = todraw.get(i);
            if (!current.isLabelVisible()) {
                continue;
            }
            int base = residueOverlap(residueRanges, current.interval, circularLength);
            if (base < 0) {
                current.setLabelVisible(false);
                continue;
            }
            // Trial layout with preDraw true: nothing is stored on the rendering, only whether the
            // whole label fits inside.
            boolean canDrawCurrent = drawLabel(current, params, occupied, null, true);
            boolean more = false;
            if (biggestOne == null) {
                more = true;
            } else if (canDrawCurrent) {
                // biggestNT is 1 only when the best so far is faded and the current one is not,
                // which lets the current one win at once.
                int biggestNT = biggestOne.isFaded() && !current.isFaded() ? 1 : 0;
                // currentNT is 0 only when the best so far is not faded and the current one is,
                // which stops a faded rendering winning on length alone.
                int currentNT = !biggestOne.isFaded() && current.isFaded() ? 0 : 1;
                if (!canDrawBiggest || biggestNT != 0 || (currentNT != 0 && current.interval.getLength() > biggestOne.interval.getLength())) {
                    more = true;
                }
            } else {
                // Example: a first part that doesn't fit with 10 overlapping residues, then a
                // second that fits, leaves only the second visible; a second that doesn't fit wins
                // only with more than 10 overlapping residues.
                if (!canDrawBiggest && base > biggestBase) {
                    more = true;
                }
            }
            if (more) {
                if (biggestOne != null) {
                    biggestOne.setLabelVisible(false);
                }
                biggestOne = current;
                biggestBase = base;
                canDrawBiggest = canDrawCurrent;
            } else {
                current.setLabelVisible(false);
            }
        }
    }

    /**
     * Returns how many residues of the interval fall in the visible residue range, or -1 for none.
     * Two ranges describe a row that wraps past the origin and are merged into one. Example:
     * ranges 0..99 and 950..999 give 950..1098, compared as 951..1099 after the +1 shift.
     */
    private static int residueOverlap(List<CanvasBackgroundRenderer.RowRange> residueRanges, SequenceAnnotationInterval intervalDown, int circularLength) {
        assert residueRanges != null && !residueRanges.isEmpty() && residueRanges.size() <= 2 : "Unexpected residue ranges";
        CanvasBackgroundRenderer.RowRange toFit;
        if (residueRanges.size() == 2) {
            toFit = new CanvasBackgroundRenderer.RowRange(residueRanges.get(1).start, residueRanges.get(1).end + residueRanges.get(0).end);
        } else {
            toFit = residueRanges.get(0);
        }
        return overlapWithShifts(new SequenceAnnotationInterval(toFit.start + 1, toFit.end + 1), intervalDown, circularLength);
    }

    /**
     * Best overlap of the interval with the range and with the range moved by up to 3 whole
     * circular lengths either way; a circular length of 0 or less tests only the unmoved range.
     */
    private static int overlapWithShifts(SequenceAnnotationInterval init, SequenceAnnotationInterval intervalDown, int circularLength) {
        int overlap = overlapLength(init, intervalDown);
        if (circularLength > 0) {
            for (int i = -3; i <= 3; i++) {
                overlap = Math.max(overlap, overlapLength(init.offsetBy(circularLength * i), intervalDown));
            }
        }
        return overlap;
    }

    /**
     * Residue count shared by the two intervals, or -1 when they don't intersect.
     */
    private static int overlapLength(SequenceAnnotationInterval init, SequenceAnnotationInterval intervalDown) {
        Interval overlap = init.asInterval().getIntersectionWith(intervalDown.asInterval());
        return overlap != null ? overlap.getLength() : -1;
    }

    /**
     * Joins the members' texts with ", " and measures the result in the context font. The box,
     * type, side and wrapper of the first member stand for the whole group.
     */
    private static AnnotationLabel groupLabel(Parameters params, List<SequenceViewerAnnotationRenderingInterval> group) {
        StringBuilder builder = new StringBuilder();
        for (SequenceViewerAnnotationRenderingInterval rendering : group) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(rendering.labelText);
        }
        String text = builder.toString();
        if (group.size() > 1) {
        }
        SequenceViewerAnnotationRenderingInterval first = group.get(0);
        int width = FontUtilities.stringWidth(text, params.ctx.fonts.getFont(), params.g2d);
        return new AnnotationLabel(first.labelBox, text, first.wrapper.getType(), width, first.aboveSequence, first.wrapper);
    }

    /**
     * Annotations are drawn in several passes so that focused and active annotations end up on top.
     */
    private static boolean shouldDraw(SequenceViewerContext ctx, SequenceViewerAnnotationRenderingInterval rendering, int pass) {
        // A joining gap is drawn only in pass -1. Otherwise pass 0 takes unlabelled renderings
        // that are neither active nor focused, pass 1 labelled ones of the same kind, pass 2
        // focused ones that aren't active, and pass 3, or any other pass, active ones.
        boolean label = isLabelled(rendering);
        boolean active = ctx.selection.isActive(rendering.wrapper);
        boolean focus = ctx.selection.isFocused(rendering.wrapper);

        if (pass == -1) {
            return rendering.isJoiningGap;
        }
        if (rendering.isJoiningGap) {
            return false;
        }
        if (pass == 0) {
            if (label) {
                return false;
            }
            return !active && !focus;
        } else if (pass == 1) {
            if (!label) {
                return false;
            }
            return !active && !focus;
        } else if (pass == 2) {
            return focus && !active;
        }
        return active;
    }

    /**
     * Restriction and potential restriction sites, and CRISPR annotations that are selected or
     * highlighted, get cut-site markers and cut positions in their text; joining gaps never do.
     */
    private static boolean isLabelled(SequenceViewerAnnotationRenderingInterval rendering) {
        return !rendering.isJoiningGap && ("restriction site".equals(rendering.wrapper.getType()) || "potential restriction site".equals(rendering.wrapper.getType()) || isCrispr(rendering));
    }

    /**
     * CRISPR annotations count only while selected or highlighted.
     */
    private static boolean isCrispr(SequenceViewerAnnotationRenderingInterval rendering) {
        return rendering.wrapper.getType().equals("CRISPR") && (rendering.wrapper.isSelected() || rendering.highlighted);
    }

    /**
     * Triangle with its tip at p, rounded to whole pixels. With up true the base lies size pixels
     * above the tip in screen coordinates. Example: p (10, 20), size 4 and up give (6, 16), (10,
     * 20), (14, 16).
     */
    private static Polygon arrowPolygon(Point2D p, boolean up, int size) {
        int x = (int) Math.round(p.getX());
        int y = (int) Math.round(p.getY());
        int dy = up ? 1 : -1;
        Polygon out = new Polygon();
        out.addPoint(x - size, y - dy * size);
        out.addPoint(x, y);
        out.addPoint(x + size, y - dy * size);
        return out;
    }

    /**
     * Paints a cut marker as a 2-pixel outline when outline is not null, then the fill, then a
     * 1-pixel edge in target; the stroke is left at 1 pixel.
     */
    private static void drawCutMarker(GeneiousGraphics2D g, Point2D p, Color outline, Color target, Color fill, boolean up, int size) {
        Polygon arrow = arrowPolygon(p, up, size);
        if (outline != null) {
            g.setColor(outline);
            g.setStroke(new BasicStroke(2));
            g.drawPolygon(arrow);
        }
        g.setColor(fill);
        g.fillPolygon(arrow);
        g.setColor(target);
        g.setStroke(new BasicStroke(1));
        g.drawPolygon(arrow);
    }

    /**
     * Draws the cut site markers of an annotation.
     *
     * @param intervalDown the interval containing the cut sites
     * @param intervalUp   if not null, only cut sites inside this interval are drawn
     * @param colorDown    the outline colour of the markers, may be null
     * @param colorUp      the edge colour of the markers
     * @param background   the fill colour of the markers
     * @param minimumY     the y position to draw at, or Integer.MIN_VALUE to use the residue positions
     */
    private static void drawCutSites(Parameters params, SequenceAnnotationWrapper wrapper, SequenceAnnotationInterval intervalDown, SequenceAnnotationInterval intervalUp, Color colorDown, Color colorUp, Color background, int extension, int minimumY) {
        // Draws a pair of markers for each cut position: one above the top strand pointing at the
        // cut, and one at the bottom strand, which is the reverse complement row when that row is
        // shown.
        SequenceViewerContext ctx = params.ctx;
        int seqLength = params.ctx.sequences.getCircularLength(wrapper.getSequenceIndex());
        List<CutPosition> offsets = wrapper.getCutPositions();
        // Half a column moves the marker from a residue centre to the boundary between residues,
        // where the cut lies.
        double midx = ctx.fonts.columnWidth / 2.0; //the middle of the band
        // With an explicit y the marker spacing uses half the 9-point label font height, otherwise
        // half the residue row height.
        int typicalHeight = minimumY != Integer.MIN_VALUE ? (ctx.fonts.getFontHeight(Parameters.FONT_SIZE) / 2) : (ctx.fonts.residueRowHeight / 2);
        GeneiousGraphics2D g = params.graphics;
        Point2D.Double point = new Point2D.Double();
        Point2D.Double pointDown = new Point2D.Double();
        // When residues aren't shown, markers are smaller, sit closer, and the bottom one is drawn
        // only while the reverse complement is shown.
        boolean lowEnough = !ctx.fonts.isShowingResidues();
        for (CutPosition offset : offsets) {
            int upPos = offset.getTopCutIndex(intervalDown);
            int downPos = offset.getBottomCutIndex(intervalDown);
            if (intervalUp != null) {
                // With a limiting interval, a cut is skipped unless both its top and bottom
                // positions, made 1-based by the +1, lie in that interval, wrapping around the
                // circular length.
                if (!(intervalUp.containsOnPotentiallyCircularSequence(upPos + 1, seqLength)
                        && intervalUp.containsOnPotentiallyCircularSequence(downPos + 1, seqLength))) {
                    continue;
                }
            }

            //Draw the up cut sites
            ctx.locations.locateResidue(wrapper.getSequenceIndex(), upPos, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, null, null, true, point);
            // Example: residues shown and an extension of 6 give size 5 + 3 = 8 and, with no
            // explicit y, offsetUp 8 - 2 = 6.
            int size = (lowEnough ? 4 : 5) + extension / 2;
            int offsetUp = lowEnough ? 1 : (size - (minimumY != Integer.MIN_VALUE ? 3 : 2));
            point.setLocation(point.getX() - midx, (minimumY != Integer.MIN_VALUE ? (minimumY - typicalHeight - 1) : point.getY()) + offsetUp);
            drawCutMarker(g, point, colorDown, colorUp, background, true, size);
            if (lowEnough && !(Boolean) ctx.settings.strands.showReverseComplement.getValue()) {
                continue;
            }
            //Draw the down cut sites
            ctx.locations.locateResidue(wrapper.getSequenceIndex(), downPos, (Boolean) ctx.settings.strands.showReverseComplement.getValue() ? SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceViewerLocations.CanvasPosition.RESIDUES, null, null, true, pointDown);
            double toAdd = minimumY == Integer.MIN_VALUE ? pointDown.getY() : minimumY;
            pointDown.setLocation(pointDown.getX() - midx, toAdd + typicalHeight - offsetUp + 1.0);
            drawCutMarker(g, pointDown, (minimumY != Integer.MIN_VALUE) ? null : colorDown, colorUp, background, false, size);
        }
    }

    /**
     * Adds the interval clipped to the range. On circular alignments and on circular rows whose
     * interval crosses the origin in a non-wrapping view, it adds copies moved by 1 to 3 whole
     * lengths either way, so parts past the origin show at the other end.
     */
    private static void addInterval(int startRange, int endRange, Parameters params, int rowUpClipped, List<CanvasBackgroundRenderer.RowRange> residueRanges, SequenceViewerContext ctx,
                                    List<SequenceViewerAnnotationRenderingInterval> todraw, boolean isTop, SequenceAnnotationWrapper wrapperUp, int i, SequenceAnnotationInterval intervalUp, int lane, boolean isNucleotideInsertGap, String extensionUp, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState invalidStopCodonState) {
        addClippedInterval(todraw, startRange, endRange, params, wrapperUp, i, intervalUp, residueRanges, lane, isTop, isNucleotideInsertGap, extensionUp, invalidStopCodonState);

        int offset = 0;
        if (ctx.isAlignment()) {
            // In alignments, a row whose trailing gaps start beyond the circular alignment length,
            // or that extends past the origin, is repeated at that length; row -1 is repeated
            // whenever such a length exists.
            if (rowUpClipped >= 0 && ctx.getCircularAlignmentLength() > 0 && (ctx.sequences.getSequence(rowUpClipped).getTrailingGapsStartIndex() > ctx.getCircularAlignmentLength() || ctx.extendsPastOrigin(rowUpClipped))) {
                offset = ctx.getCircularAlignmentLength();
            }
            if (rowUpClipped == -1 && ctx.getCircularAlignmentLength() > 0) {
                offset = ctx.getCircularAlignmentLength();
            }
        } else {
            if (ctx.isCircular(rowUpClipped)) {
                int length = ctx.sequences.getLength(rowUpClipped);
                // Example: length 1000 and interval 990..1010 exceed the length, so copies at
                // -10..10, 1990..2010 and so on are also clipped and added.
                boolean needsExtraDraw = intervalUp.getMaximumIndex() > length || intervalUp.getMinimumIndex() <= 0;
                if (needsExtraDraw && !ctx.transformer.wrapsCoordinates()) {
                    offset = length;
                }
            }
        }
        if (offset > 0) {
            long radius = 3;
            for (long xShift = -radius; xShift <= radius; xShift++) {
                if (xShift != 0) {
                    long shiftedLeftMin = intervalUp.getMinimumIndex() + xShift * offset;
                    long shiftedLeftMax = intervalUp.getMaximumIndex() + xShift * offset;
                    // Long arithmetic lets shifts that would overflow int be skipped rather than
                    // wrap around.
                    if (shiftedLeftMin < Integer.MIN_VALUE || shiftedLeftMax > Integer.MAX_VALUE) {
                        continue;
                    }
                    addClippedInterval(todraw, startRange, endRange, params, wrapperUp, i, new SequenceAnnotationInterval((int) shiftedLeftMin, (int) shiftedLeftMax, intervalUp.getDirection(), intervalUp.isTruncatedAtMinimumIndex(), intervalUp.isTruncatedAtMaximumIndex()), residueRanges, lane, isTop, isNucleotideInsertGap, extensionUp, invalidStopCodonState);
                }
            }
        }
    }

    /**
     * Turns the 1-based interval into 0-based visible indexes, clips it to what this row shows,
     * and adds a rendering for each visible piece.
     */
    private static void addClippedInterval(List<SequenceViewerAnnotationRenderingInterval> todraw, int startRange, int endRange, Parameters params, SequenceAnnotationWrapper wrapperUp, int intervalIndex, SequenceAnnotationInterval intervalUp, List<CanvasBackgroundRenderer.RowRange> residueRanges, int lane, boolean isTop, boolean isNucleotideInsertGap, String extensionUp, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState invalidStopCodonState) {
        SequenceViewerContext ctx = params.ctx;

        int visibleMin = intervalUp.getMinimumIndex() - 1;
        int visibleMax = intervalUp.getMaximumIndex() - 1;
        int rowLength = ctx.sequences.getLength(wrapperUp.getSequenceIndex());
        // Wrapping view: two residue ranges mean the visible arc crosses the origin and are joined
        // into one range that starts before 0. The range is then tried unmoved and moved by one
        // and two row lengths. Example: row length 1000 and ranges 0..49 and 900..999 give
        // -100..49; interval 949..1019 misses it but hits 900..1049, so one piece 949..1019 is
        // added.
        if (ctx.transformer.wrapsCoordinates()) {
            int rangeSize = 3;
            int rangeStart;
            int rangeEnd;
            if (residueRanges.size() > 1) {
                rangeStart = residueRanges.get(1).start - rowLength;
                rangeEnd = residueRanges.get(0).end;
            } else {
                CanvasBackgroundRenderer.RowRange r = residueRanges.get(0);
                rangeStart = r.start;
                rangeEnd = r.end;
                // When the whole row is visible, the range is unbounded and tried once.
                if (rangeStart == 0 && rangeEnd == rowLength - 1) {
                    rangeStart = Integer.MIN_VALUE;
                    rangeEnd = Integer.MAX_VALUE;
                    rangeSize = 1; //No need to wrap around to ends as the full range is drawn on both ends
                }
            }
            for (int i = 0; i < rangeSize; i++) {
                if (visibleMax >= rangeStart && visibleMin <= rangeEnd) {
                    int rangeStart2;
                    int rangeEnd2;
                    // Intervals that lie between bases are kept whole rather than clipped.
                    if (intervalUp.isBetweenBases()) {
                        rangeStart2 = visibleMin;
                        rangeEnd2 = visibleMax;
                    } else {
                        rangeStart2 = Math.max(rangeStart, visibleMin);
                        rangeEnd2 = Math.min(rangeEnd, visibleMax);
                    }
                    addRenderingInterval(todraw, params, wrapperUp, intervalIndex, intervalUp, lane, isTop, isNucleotideInsertGap, ctx, rangeStart2, rangeEnd2, extensionUp, startRange, endRange, invalidStopCodonState);
                }
                rangeStart += rowLength;
                rangeEnd += rowLength;
            }
            return;
        }
        // Kept before clamping to test below whether this range started after residue 0.
        final int ORIGINAL_START_RANGE = startRange;
        // For a visible sequence row, alignments clamp the range to the part between leading and
        // trailing gaps, unless the row runs past the circular alignment length; plain sequences
        // clamp it to the first and last residue.
        if (wrapperUp.getSequenceIndex() >= 0 && !ctx.hiddenSeqs.contains(wrapperUp.getSequenceIndex())) {
            SequenceCharSequence sequence = ctx.sequences.getSequence(wrapperUp.getSequenceIndex());
            if (ctx.isAlignment()) {
                if (ctx.getCircularAlignmentLength() <= 0 || sequence.getTrailingGapsStartIndex() <= ctx.getCircularAlignmentLength()) {
                    if (startRange < sequence.getLeadingGapsLength()) {
                        startRange = sequence.getLeadingGapsLength();
                    }
                    if (endRange >= sequence.getTrailingGapsStartIndex()) {
                        endRange = sequence.getTrailingGapsStartIndex() - 1;
                    }
                }
            } else {
                startRange = Math.max(startRange, ctx.getFirstResidue());
                endRange = Math.min(endRange, ctx.getLastResidue());
            }
        }

        // Non-wrapping views expect exactly one residue range and throw otherwise.
        if (residueRanges.size() != 1) {
            throw new RuntimeException(" there should be a single clip region");
        }
        CanvasBackgroundRenderer.RowRange coarseRange = residueRanges.get(0);
        int clipStart = Math.max(coarseRange.start, startRange);
        int clipEnd = Math.min(coarseRange.end, endRange);
        int rangeStart = Math.max(clipStart, visibleMin);
        int rangeEnd = Math.min(clipEnd, visibleMax);
        // A between-bases interval, whose min is one past its max, is drawn only when the point
        // lies inside the clip. When the range started after 0 and the point sits on its first
        // index, it is left to the previous range, whose end equals visibleMax, so the point is
        // drawn once.
        if (visibleMin == visibleMax + 1) {
            if (clipStart > visibleMin || clipEnd < visibleMax) {
                return;
            }
            if (ORIGINAL_START_RANGE > 0 && clipStart == visibleMin) {
                return;
            }
        } else if (rangeEnd < rangeStart) {
            // No shared residues, so there is nothing to draw.
            return;
        }
        addRenderingInterval(todraw, params, wrapperUp, intervalIndex, intervalUp, lane, isTop, isNucleotideInsertGap, ctx, rangeStart, rangeEnd, extensionUp, clipStart, clipEnd, invalidStopCodonState);
    }

    /**
     * Builds one rendering and appends it to todraw. It is greyed out when the annotation is
     * disabled or excluded by the rules, and highlighted or active only when selection
     * highlighting is on. Extension data is passed only for parts that aren't joining gaps.
     */
    private static void addRenderingInterval(List<SequenceViewerAnnotationRenderingInterval> todraw, Parameters params, SequenceAnnotationWrapper wrapperUp, int intervalIndex, SequenceAnnotationInterval intervalUp, int lane, boolean isTop, boolean isNucleotideInsertGap, SequenceViewerContext ctx, int rangeStart2, int rangeEnd2, String extensionUp, int startRange, int endRange, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState invalidStopCodonState) {
        boolean greyedOut = false;
        if (!wrapperUp.isEnabled() || ctx.annotationRules.isExcluded(wrapperUp, false, false)) {
            greyedOut = true;
        }
        boolean highlight = false;
        boolean active = false;
        if (params.highlightSelected) {
            int sequenceIndex = wrapperUp.getSequenceIndex();
            AnnotationHandle handle = ctx.selection.getSelectedHandle(sequenceIndex);
            // Highlighted when this annotation is the one selected on its sequence or is related
            // to it.
            if (wrapperUp.getHandle().equals(handle) || (ctx.selection.isRelated(handle, wrapperUp.getHandle()))) {
                highlight = true;
            }
            if (wrapperUp.isSelected()) {
                active = true;
            }
        }
        int extensionLeftUp = !isNucleotideInsertGap && wrapperUp.hasExtension() ? wrapperUp.getExtension().length() : 0;
        SequenceAnnotationInterval left = !isNucleotideInsertGap && wrapperUp.hasExtension() ? wrapperUp.getInterval(0) : null;
        SequenceViewerAnnotationRenderingInterval rendering = new SequenceViewerAnnotationRenderingInterval(ctx, wrapperUp, intervalIndex, intervalUp, left, extensionLeftUp, rangeStart2, rangeEnd2, lane, greyedOut, active, highlight, isTop, isNucleotideInsertGap, extensionUp);
        rendering.invalidStopCodonState = invalidStopCodonState;
        // The two halves of a stop-codon split hide either their label or their image, as chosen
        // in addWrapperIntervals.
        if (invalidStopCodonState == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_TEXT) {
            rendering.setLabelVisible(false);
        } else if (invalidStopCodonState == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_IMAGE) {
            rendering.setImageVisible(false);
        }
        todraw.add(rendering);
    }

    /**
     * Paints one rendering's image, or its join for a gap, then the extension's residue letters,
     * then cut markers for labelled types. A non-null parent marks an extracted sub-annotation,
     * drawn 5 pixels high and never in block mode.
     */
    private static void drawAnnotation(SequenceViewerAnnotationRenderingInterval rendering, Parameters params, boolean lightenImage, SequenceAnnotationWrapper parent) {
        SequenceAnnotationWrapper wrapperUp = rendering.wrapper;
        SequenceAnnotationInterval downInterval = rendering.interval;
        SequenceViewerContext ctx = params.ctx;
        Color tc = annotationColor(wrapperUp, ctx, rendering.overrideType, rendering.isFaded());
        AnnotationImage annotationImage = wrapperUp.getImage();
        int leftBound = params.bounds.x + ctx.fonts.getLeftMargin();
        boolean sub = parent != null;
        int height = sub ? 5 : ctx.settings.annotationSizes.height.get();
        boolean blocks = ctx.settings.labels.isBlockMode() && wrapperUp.showsLabel() && !sub;

        // Genes, when gene linking is enabled and no other type overrides them, are drawn at half
        // height but at least 7 and never as blocks; for example 20 becomes 10 and 10 becomes 7.
        if (GeneLinker.isEnabled() && "gene".equals(wrapperUp.getType()) && (rendering.overrideType == null || rendering.overrideType.equals(wrapperUp.getType()))) {
            height = Math.max(7, height / 2);
            blocks = false;
        }
        if (wrapperUp.isCompact()) {
            // Compact annotations take two thirds of the height but no less than the option's
            // minimum; for example 18 becomes 12.
            height = Math.max(((Integer) ctx.settings.annotationSizes.height.option.getMinimum()).intValue(), height * 2 / 3);
        }

        if (wrapperUp.isWiggle() && wrapperUp.getTrackIndex() != -1) {
            ctx.annotationFilter.getTrack(wrapperUp.getHandle());
            // The wiggle height is the image height scaled by a qualifier value; a value that
            // isn't a number makes parseDouble throw.
            double normalizedHeight = Double.parseDouble(wrapperUp.getQualifierValue(".hidden_wiggle height scaled"));
            height = (int) Math.round(annotationImage.getImageHeight(false, 0, 0.0, 0, null, 0) * normalizedHeight);
        }
        // Rounded down to an even number so half can be added on each side; for example 5 becomes
        // 4, the image grows 2 pixels left and right and its height grows by 4.
        final int extensionExtraHeight = (extensionHeight(rendering, wrapperUp, ctx) / 2) * 2;
        AnnotationImage.ImageParams imageParams = new AnnotationImage.ImageParams(params.graphics, rendering.left - extensionExtraHeight / 2, rendering.right + extensionExtraHeight / 2, rendering.extensionWidth, rendering.middleY, rendering.partDirection, downInterval, ctx.fonts.columnWidth, rendering.leftContinuation, rendering.rightContinuation, tc, rendering.selected, rendering.highlighted, wrapperUp.isDimmed(), lightenImage,
                blocks, ctx.fonts.getResidueHeight(), ctx.fonts.getImageStyle(), ctx.fonts.isShowingResidues(), wrapperUp.isDimmed(), rendering.aboveSequence, ctx.settings.labels.getLabelStyle(), leftBound, leftBound + params.bounds.width, height + extensionExtraHeight, params.paintParameters.isFlat,
                wrapperUp.hasExtension() ? wrapperUp.getQualifierValue("Extension") : null, params.paintParameters.pixelScale);
        if (rendering.isJoiningGap) {
            annotationImage.drawJoin(imageParams);
        } else {
            annotationImage.draw(imageParams);
            if (rendering.extensionWidth > 0 && params.ctx.fonts.isShowingResidues()) {
                drawResidueLetters(rendering, params, wrapperUp, wrapperUp.getExtension());
            }
        }

        if (isLabelled(rendering)) {
            int yDown;
            SequenceAnnotationInterval intervalUp;
            // Sub-annotation markers sit at the parent's cut-site height and are limited to the
            // parent's extension residues, widened by one at the maximum end.
            if (sub) {
                yDown = cutSitesHeight(parent, ctx, rendering, params, rendering.middleY);
                String insertGaps = parent.getExtension();
                if (insertGaps == null) {
                    intervalUp = null;
                } else {
                    SequenceAnnotationInterval last = lastResidues(parent.getOriginalInterval(0), insertGaps.length());
                    intervalUp = new SequenceAnnotationInterval(last.getMinimumIndex(), last.getMaximumIndex() + 1, last.getDirection());
                }
            } else {
                yDown = Integer.MIN_VALUE;
                intervalUp = null;
            }

            Color label;
            boolean isCRISPR = wrapperUp.getType().equals("CRISPR");
            // CRISPR markers use fixed CRISPR colours, and a different fill while highlighted;
            // others take the image's border and outline colours. Sub-annotations draw no outline.
            if (isCRISPR) {
                label = CanvasBackgroundRenderer.CRISPR_OUTLINE;
            } else {
                label = imageParams.getBorderColor();
            }

            Color up;
            if (sub) {
                up = null;
            } else if (isCRISPR) {
                if (rendering.highlighted) {
                    up = CanvasBackgroundRenderer.CRISPR_HIGHLIGHTED;
                } else {
                    up = CanvasBackgroundRenderer.CRISPR_FILL;
                }
            } else {
                up = imageParams.getOutlineColor();
            }
            drawCutSites(params, wrapperUp, downInterval, intervalUp, up, label, tc, extensionExtraHeight, yDown);
        }
    }

    /**
     * Draws a small centred glyph at the invalid stop codon, inside the rendering's horizontal
     * span; the span variable here is named sequenceRowY.
     */
    private static void drawStartMarker(GeneiousGraphics2D g, SequenceViewerContext ctx, SequenceAnnotationWrapper wrapper, int row, SequenceViewerAnnotationRenderingInterval anr) {
        float width = markerRadius(ctx);
        int markerRow = row;
        int sequenceRowY = anr.right - anr.left;
        // Renderings narrower than two marker radii get no marker.
        if (sequenceRowY < width * 2)
            return; // not enough room for the marker
        // When gapped positions are not shown, the row index is mapped with toGappedIndex before
        // it is located on the canvas.
        if (!ctx.settings.layoutOptions.showsGappedPositions())
            markerRow = ctx.sequences.toGappedIndex(wrapper.getSequenceIndex(), row);
        Point2D endPoint = ctx.locations.getLocation(wrapper.getSequenceIndex(), markerRow, SequenceViewerLocations.CanvasPosition.ANNOTATION, wrapper.getHandle(), null);
        int markerX = (int) endPoint.getX();
        int base = (int) endPoint.getY();
        int markerY = base - 1;

        // Only draw if it fits
        if (markerX < anr.left || markerX > anr.right)
            return;
        // A marker that lies inside the span but too near an edge is moved inwards by its radius
        // so it stays within the rendering.
        int roundRadius = (int) width;

        if (markerX > anr.right - roundRadius)
            markerX = anr.right - roundRadius;
        else if (markerX < anr.left + roundRadius)
            markerX = anr.left + roundRadius;

        Font oldFont = g.getFont();
        g.setFont(ctx.fonts.getFont().deriveFont(markerSize(ctx)));
        g.setColor(Color.black);
        g.drawStringCentred("\u2217", markerX, markerY);
        g.setFont(oldFont);
    }

    /**
     * Half the marker size, truncated; a 12-point font gives a size of 18 and a radius of 9.
     */
    private static int markerRadius(SequenceViewerContext ctx) {
        return (int) (markerSize(ctx) / 2);
    }

    /**
     * The marker glyph is drawn at one and a half times the context font size.
     */
    private static float markerSize(SequenceViewerContext ctx) {
        return (float) (ctx.fonts.getFont().getSize() * 1.5);
    }

    /**
     * y at which a sub-annotation's cut markers are drawn, taken on the upstrand side of the
     * parent.
     */
    private static int cutSitesHeight(SequenceAnnotationWrapper wrapperDown, SequenceViewerContext ctx, SequenceViewerAnnotationRenderingInterval anr, Parameters arg, int baseString) {
        return labelOffsetAbove(wrapperDown, ctx, anr, arg, baseString, true);
    }

    /**
     * y of a sub-annotation, taken on the other side of the parent, 5 pixels further out.
     */
    private static int labelOffsetBelow(SequenceAnnotationWrapper wrapperUp, SequenceViewerContext ctx, SequenceViewerAnnotationRenderingInterval anr, Parameters arg, int baseString) {
        return labelOffsetAbove(wrapperUp, ctx, anr, arg, baseString, false);
    }

    /**
     * Offset from baseString by half of (parent image height + 5), rounded, plus 2; the
     * non-upstrand case adds 5 more. Example: image height 15 gives 10 + 2 = 12, or 17 without
     * upstrand; the sign flips to point away from the sequence for the side the rendering is on.
     */
    private static int labelOffsetAbove(SequenceAnnotationWrapper wrapper, SequenceViewerContext ctx, SequenceViewerAnnotationRenderingInterval anr, Parameters arg, int baseString, boolean upstrand) {
        boolean translate = ctx.settings.labels.getTextLocation().allowsInsideText();
        int annotationHeight = (int) Math.round((wrapper.getImage().getImageHeight(translate, ctx.fonts.getResidueHeight(), ctx.fonts.columnWidth, ctx.fonts.getImageStyle(), wrapper.getInterval(0), ctx.settings.annotationSizes.height.get()) + 5) / 2.0);
        annotationHeight += 2;
        if (!upstrand) {
            annotationHeight += 5;
            if (anr.aboveSequence) {
                annotationHeight *= -1;
            }
        } else if (!anr.aboveSequence) {
            annotationHeight *= -1;
        }
        return baseString + annotationHeight;
    }

    /**
     * Extra pixels of height: the highlight extension when the rendering is selected or shares its
     * label with the hovered annotation, raised to the track extension when the annotation's track
     * is focused.
     */
    private static int extensionHeight(SequenceViewerAnnotationRenderingInterval annotationRenderingUp, SequenceAnnotationWrapper wrapperUp, SequenceViewerContext ctx) {
        int out = annotationRenderingUp.selected || (hasSharedLabel(wrapperUp, ctx)) ? ctx.selection.getHighlightExtension() : 0;
        int oddOut = ctx.selection.getTrackExtension();
        if (oddOut > 0) {
            if (ctx.annotationFilter.focusedTracks != null && ctx.annotationFilter.focusedTracks.getHandles().contains(wrapperUp.getHandle())) {
                out = Math.max(out, oddOut);
            }
        }
        return out;
    }

    /**
     * True only when the hovered annotation has the same non-null shared label.
     */
    private static boolean hasSharedLabel(SequenceAnnotationWrapper wrapperUp, SequenceViewerContext ctx) {
        String label = wrapperUp.getSharedLabel();
        if (label != null) {
            SequenceAnnotationWrapper input = ctx.selection.getHoveredAnnotation();
            if (input != null && label.equals(input.getSharedLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance between two positions on a circle of the given length, allowing one wrap either
     * way. Example: 10 and 990 with length 1000 give min(980, 20, 1980) = 20.
     */
    private static int minDistance(int left, int right, int length) {
        return Math.min(Math.abs(left - right), Math.min(Math.abs(left + length - right), Math.abs(left - length - right)));
    }

    /**
     * True when y, or y moved one period either way, lies in min..max inclusive.
     */
    private static boolean rangeContains(int min, int max, int y, int period) {
        return (y >= min && y <= max) || (y + period >= min && y + period <= max) || (y - period >= min && y - period <= max);
    }

    /**
     * Lays out the image bounds and the label of an annotation rendering.
     *
     * @param anr      the rendering to lay out
     * @param occupied regions already in use
     * @param parent   the annotation this rendering was extracted from, or null
     * @param preDraw  whether we are in the prelayout phase, in which case nothing is stored on the rendering
     * @return whether the full label fits inside the annotation
     */
    private static boolean drawLabel(SequenceViewerAnnotationRenderingInterval anr, Parameters params, List<Rectangle> occupied, SequenceAnnotationWrapper parent, boolean preDraw) {
        // Works out the pixel span, arrow ends, continuation flags and extension width of the
        // rendering, then the label text and where it sits inside the image. The result is stored
        // on the rendering unless preDraw is set.
        SequenceAnnotationWrapper wrapper = anr.wrapper;
        int dropBreakLeft = anr.start;
        int dropBreakRight = anr.end;
        int attachRow = wrapper.getSequenceIndex();
        AnnotationHandle handle = wrapper.getHandle();
        SequenceAnnotationInterval downInterval = anr.interval;
        SequenceViewerContext ctx = params.ctx;
        GeneiousGraphics2D g = params.graphics;
        // During trial layout, a span under 3 pixels cannot fit a label; for example one residue
        // at 2 pixels per residue gives 2.
        if (preDraw && Math.max(1, dropBreakRight - dropBreakLeft) * ctx.fonts.pixelsPerResidue < 3) {
            return false;
        }
        int period = ctx.sequences.getLength(attachRow);
        SequenceViewerGraphicsTransformer transformer = ctx.transformer;
        SequenceViewerLocations.CanvasPosition canvasPosition = SequenceViewerLocations.CanvasPosition.ANNOTATION;
        // In wrapped coordinates the span is capped at one full period.
        if (transformer.wrapsCoordinates() && dropBreakRight >= IndexMath.safeAdd(dropBreakLeft, period)) {
            dropBreakRight = (dropBreakLeft + period - 1);
        }

        Point2D leftPoint = ctx.locations.getLocation(attachRow, dropBreakLeft, canvasPosition, handle, LEFT_ANCHOR);
        Point2D rightPoint = ctx.locations.getLocation(attachRow, dropBreakRight, canvasPosition, handle, RIGHT_ANCHOR);

        // w is half a column, or half a 9-point character for sub-annotations; it turns residue
        // centres into pixel edges.
        double w = parent == null ? ctx.fonts.columnWidth / 2.0 : ctx.fonts.getCharWidth(9) / 2;
        int minimumGap = anr.isJoiningGap ? 1 : 2;
        if (dropBreakRight < ctx.sequences.getLength(attachRow) - 1) {
            Point2D leftDown = ctx.locations.getLocation(attachRow, dropBreakRight + 1, canvasPosition, handle, LEFT_NEXT);
            // When the next residue sits on the same line right against this span and residues are
            // wider than 2 pixels, the right edge moves in one pixel so neighbouring parts don't
            // share a pixel column; this happens only while the span stays wider than the minimum
            // gap.
            if (ctx.fonts.pixelsPerResidue > 2 && leftDown.getY() == rightPoint.getY() && leftDown.getX() >= rightPoint.getX() && Math.round((leftDown.getX() - w)) == Math.round((rightPoint.getX() + w))) {
                if (rightPoint.getX() > leftPoint.getX() && (Math.round(leftPoint.getX() - w) + minimumGap < Math.round(rightPoint.getX() + w))) {
                    rightPoint.setLocation(rightPoint.getX() - 1, rightPoint.getY());
                }
            }
        }

        // A between-bases rendering collapses to a single point w to the right of the right
        // anchor.
        boolean singleton = dropBreakLeft == dropBreakRight + 1;
        if (singleton) {
            leftPoint = new Point2D.Double(rightPoint.getX() + w, rightPoint.getY());
            rightPoint = leftPoint;
        }

        // An arrowhead is drawn only on the part that holds the real start of a left-pointing
        // interval or the real end of a right-pointing one, and never on sub-annotations.
        boolean startsHere = downInterval.getMinimumIndex() - 1 == dropBreakLeft && downInterval.getDirection().isDirectedLeft() && parent == null;
        boolean endsHere = downInterval.getMaximumIndex() - 1 == dropBreakRight && downInterval.getDirection().isDirectedRight() && parent == null;
        // Continuation flags say whether, and in which direction, the interval carries on beyond
        // this part's edges.
        int backDownLeft = 0;
        if (downInterval.getTo() - 1 < dropBreakLeft) {
            backDownLeft = -1;
        }
        if (downInterval.getFrom() - 1 < dropBreakLeft) {
            backDownLeft = 1;
        }
        // A truncated end never gets an arrowhead; its flag follows the interval's direction
        // instead.
        if (downInterval.isTruncatedAtMinimumIndex()) {
            backDownLeft = downInterval.getDirection().isDirectedLeft() ? -1 : +1;
            startsHere = false;
        }
        int backDownRight = 0;
        if (downInterval.getTo() - 1 > dropBreakRight) {
            backDownRight = 1;
        }
        if (downInterval.getFrom() - 1 > dropBreakRight) {
            backDownRight = -1;
        }
        if (downInterval.isTruncatedAtMaximumIndex()) {
            backDownRight = downInterval.getDirection().isDirectedLeft() ? -1 : +1;
            endsHere = false;
        }
        SequenceAnnotationInterval.Direction partDirection = SequenceAnnotationInterval.Direction.valueOf(startsHere, endsHere);

        int left = (int) Math.round(leftPoint.getX() - w);
        int right = (int) Math.round(rightPoint.getX() + w);

        boolean entirelyExtension = false;
        int cutSitesLength;

        // cutSitesLength is the pixel width of the extension residues within this part: 0 when the
        // part lies beyond the extension, the whole width when the part is all extension, and
        // otherwise measured from the part's edge to the extension's far edge.
        if (anr.extensionLength > 0) {
            SequenceAnnotationInterval extension = lastResidues(downInterval, anr.extensionLength);
            if (downInterval.getDirection().isDirectedRight() && dropBreakLeft > extension.getMaximumIndex() - 1
                    || downInterval.getDirection().isDirectedLeft() && dropBreakRight < extension.getMinimumIndex() - 1) {
                cutSitesLength = 0;
            } else if (dropBreakLeft >= extension.getMinimumIndex() - 1 && dropBreakRight <= extension.getMaximumIndex() - 1) {
                cutSitesLength = right - left + 1;
                entirelyExtension = true;
            } else if (downInterval.getDirection().isDirectedRight()) {
                Point2D rightPrec = ctx.locations.getLocation(attachRow, extension.getMaximumIndex() - 1, canvasPosition, handle, RIGHT_NEXT);
                cutSitesLength = (int) (rightPrec.getX() + w - left) + 1;
            } else {
                Point2D leftNext = ctx.locations.getLocation(attachRow, extension.getMinimumIndex() - 1, canvasPosition, handle, RIGHT_NEXT);
                cutSitesLength = (int) (right - (leftNext.getX() - w)) + 1;
            }
        } else {
            cutSitesLength = 0;
        }

        assert cutSitesLength >= 0 : "Extension width is negative, send this document to Morgan";

        // A single residue is shrunk evenly to the floor of the column width, but not below the
        // minimum gap, and that width becomes the new minimum. Example: 100..112 with 9.6-pixel
        // columns shrinks to 102..111.
        if (dropBreakLeft == dropBreakRight && !anr.isJoiningGap) {
            int minLength = (int) Math.floor(ctx.fonts.columnWidth);
            if (minLength < minimumGap) {
                minLength = minimumGap;
            }
            while (right - left > minLength) {
                left++;
                if (right - left > minLength) {
                    right--;
                }
            }
            minimumGap = minLength;
        }
        // A too-narrow span first grows on its arrow side, then on alternate sides until it
        // reaches the minimum gap. Example: a right-pointing span of width 0 with a minimum of 2
        // grows right twice.
        if (right - left < minimumGap) {
            if (downInterval.getDirection().isDirectedRight()) {
                right++;
            } else if (downInterval.getDirection().isDirectedLeft()) {
                left--;
            }
        }
        while (right - left < minimumGap) {
            if (downInterval.getDirection().isDirectedRight()) {
                right++;
                if (right - left < minimumGap) {
                    left--;
                }
            } else {
                left--;
                if (right - left < minimumGap) {
                    right++;
                }
            }
        }
        // An all-extension part is measured again after the resizing above.
        if (entirelyExtension) {
            cutSitesLength = right - left + 1;
        }

        // The y centre comes from the left anchor; sub-annotations are moved to the outer side of
        // their parent.
        int middleDown = (int) Math.round(leftPoint.getY());
        if (parent != null) {
            middleDown = labelOffsetBelow(parent, ctx, anr, params, middleDown);
        }

        int annotationPadding = parent == null ? ctx.settings.annotationSizes.height.get() : 5;
        int annotationHeight = wrapper.getImage().getImageHeight(false, ctx.fonts.getResidueHeight(), ctx.fonts.columnWidth, ctx.fonts.getImageStyle(), downInterval, annotationPadding);
        int upper = middleDown - annotationHeight / 2;
        int lower = middleDown + annotationHeight / 2;

        // In circular layouts, a span whose label area starts more than 25 pixels left of the
        // clip's left edge and reaches past it has its left edge moved to 25 pixels before that
        // edge, provided occupied has a single rectangle with positive x.
        if (transformer.isCircularLayout()) {
            int midx = ((SequenceViewerGeneiousGraphicsImplementation) g).getClipLeft(lower, lower);
            int nleft = left;
            if (cutSitesLength > 0 && !entirelyExtension && downInterval.getDirection().isDirectedRight()) {
                nleft += cutSitesLength;
            }
            int nright = right;
            if (cutSitesLength > 0 && !entirelyExtension && downInterval.getDirection().isDirectedLeft()) {
                nright -= cutSitesLength - 1;
            }
            if (nleft < midx - 25 && nright > midx && occupied.size() < 2 && occupied.get(0).x > 0 && midx > 0) {
                left = midx - 25;
            }
        }
        // Label area of the span without its extension pixels.
        int nleft = left;
        int nright = right;
        if (cutSitesLength > 0) {
            if (downInterval.getDirection().isDirectedRight()) {
                nleft += cutSitesLength;
            } else {
                nright -= cutSitesLength;
            }
        }

        // The y used for visibility and anchoring is the image centre, or its outer edge when the
        // image doesn't draw labels at its centre.
        int mauveBlock = middleDown;
        if (!wrapper.getImage().drawsLabelAtCentre()) {
            mauveBlock = anr.aboveSequence ? upper : lower;
        }
        // Visible horizontal range at that y; these two variables hold a left and a right pixel,
        // whatever their names.
        int dy = transformer.getVisibleLeft(mauveBlock, mauveBlock, params.bounds);
        int bottom = transformer.getVisibleRight(mauveBlock, mauveBlock, params.bounds);
        int circleSize = ctx.fonts.getCircumference();
        boolean visible = anr.isLabelVisible();

        // labels are not drawn over an annotation made entirely of its extension
        if (cutSitesLength > 0 && entirelyExtension) {
            // Labels never show on a part made entirely of extension.
            visible = false;
        }

        // In wrapped coordinates the visible range is tried unmoved and moved by one circumference
        // either way, and the copy that overlaps the label area most is kept; no overlap hides the
        // label. Example: circumference 1000, visible 950..1050 and label area 10..60 pick the
        // copy at -50..50.
        if (transformer.wrapsCoordinates()) {
            if (dy != Integer.MIN_VALUE && bottom != Integer.MAX_VALUE) {
                int bestOverlap = 0;
                int maxSize = -2;
                for (int i = -1; i <= 1; i++) {
                    int up = dy + i * circleSize;
                    int down = bottom + i * circleSize;
                    if (!(left > down || right < up)) {
                        int nup = Math.max(up, nleft);
                        int ndown = Math.min(down, nright) - nup;
                        if (ndown > bestOverlap) {
                            maxSize = i;
                            bestOverlap = ndown;
                        }
                    }
                }
                if (maxSize > -2) {
                    dy += maxSize * circleSize;
                    bottom += maxSize * circleSize;
                } else {
                    visible = false;
                }
            }
        } else {
            // In linear views the visible range moves right by the left margin, 5 pixels more at
            // its left edge and 1 less at its right.
            int space = ctx.fonts.getLeftMargin();
            if (space > 0) {
                dy += space + 5;
                bottom += space - 1;
            }
        }

        if (nright < dy || nleft > bottom) {
            visible = false;
        }

        // Visible label box: a box under 20 pixels collapses to its middle, otherwise it loses 10
        // pixels per side, and the out bounds lie 3 pixels outside it. Example: 100..110 becomes
        // 105..105 and 100..200 becomes 110..190.
        int visibleLeft = Math.max(dy, nleft);
        int visibleRight = Math.min(bottom, nright);
        int outMin = visibleLeft - 3;
        int outMax = visibleRight + 3;
        if (visibleRight - visibleLeft < 20) {
            visibleLeft += (visibleRight - visibleLeft) / 2;
            visibleRight = visibleLeft;
        } else {
            visibleRight -= 10;
            visibleLeft = visibleLeft + 10;
        }

        if (!preDraw) {
            anr.setBounds(left, right, cutSitesLength, middleDown, partDirection, backDownLeft, backDownRight, new AnnotationLabel.LabelBox(visibleLeft, visibleRight, outMin, outMax, mauveBlock));
        }

        // With an extension, the label may use only the inner interval and the pixels outside the
        // extension; when nothing is left, there is no label.
        if (wrapper.hasExtension()) {
            if (right - left == cutSitesLength) {
                // no area left in which to draw a label
                return false;
            }
            downInterval = anr.innerInterval;
            dropBreakLeft = Math.max(dropBreakLeft, downInterval.getMinimumIndex() - 1);
            dropBreakRight = Math.min(dropBreakRight, downInterval.getMaximumIndex() - 1);
            if (downInterval.getDirection().isDirectedRight()) {
                left += cutSitesLength;
            } else {
                right -= cutSitesLength;
            }
        }
        AnnotationTextLocation location = ctx.settings.labels.getTextLocation();
        // Bounds are already stored at this point, so a rendering with labels turned off is still
        // laid out.
        if (location == AnnotationTextLocation.NONE) {
            return false;
        }
        // Disabled top-level annotations never get an outside label; AUTOMATIC falls back to
        // INSIDE for them.
        if (!wrapper.isEnabled() && parent == null) {
            if (location == AnnotationTextLocation.OUTSIDE) {
                return false;
            }
            if (location == AnnotationTextLocation.AUTOMATIC) {
                location = AnnotationTextLocation.INSIDE;
            }
        }
        String text = annotationLabelText(ctx, wrapper, ctx.annotationFilter.getTypeSettings(wrapper.getType()));
        // Labelled types append their cut positions when that setting is on; an annotation
        // excluded under the stricter rule check also gets a trailing "*".
        if (isLabelled(anr) && (Boolean) ctx.settings.restrictionSites.showCutPositions.getValue() && parent == null) {
            text += cutSiteText(ctx, wrapper, downInterval);
            if (ctx.annotationRules.isExcluded(wrapper, true, true)) {
                text += "*";
            }
        }

        boolean fitsBrackets = visible;
        if (fitsBrackets && wrapper.showsLabel() && text.length() > 0) {
            // The text may use the whole interval, not just this part, as 0-based pixel anchors;
            // the truncation flags start out as the interval's own.
            int txtDropBreakLeft = downInterval.getMinimumIndex() - 1;
            int txtDropBreakRight = downInterval.getMaximumIndex() - 1;
            boolean txtStartsHere = downInterval.isTruncatedAtMinimumIndex();
            boolean txtEndsHere = downInterval.isTruncatedAtMaximumIndex();

            if (transformer.wrapsCoordinates() && txtDropBreakRight >= txtDropBreakLeft + period) {
                txtDropBreakRight = txtDropBreakLeft + period - 1;
            }

            // In linear views on a real sequence row, the text extent is clamped to the row's
            // leading and trailing gap boundaries.
            if (!ctx.transformer.wrapsCoordinates() && wrapper.getSequenceIndex() >= 0) {
                SequenceCharSequence seq = ctx.sequences.getSequence(wrapper.getSequenceIndex());
                if (txtDropBreakLeft < seq.getLeadingGapsLength() + 1) {
                    txtDropBreakLeft = seq.getLeadingGapsLength() + 1;
                }
                if (txtDropBreakRight > seq.getTrailingGapsStartIndex()) {
                    txtDropBreakRight = seq.getTrailingGapsStartIndex();
                }
            }

            // In binned layouts the text stays within the bin of this part's first residue, and a
            // clamped edge is flagged. Example: 60 residues per line and a first residue at 75
            // give the bin 60..119.
            if (ctx.settings.layoutOptions.binned.get()) {
                int binStart = dropBreakLeft - dropBreakLeft % ctx.fonts.residuesPerLine;
                int binEnd = binStart + ctx.fonts.residuesPerLine - 1;
                if (txtDropBreakLeft < binStart) {
                    txtDropBreakLeft = binStart;
                    txtStartsHere = true;
                }
                if (txtDropBreakRight > binEnd) {
                    txtDropBreakRight = binEnd;
                    txtEndsHere = true;
                }
            }

            // The arrow side gets double padding when the annotation has an arrow. Example:
            // padding 4 on a left-pointing arrow gives 4 + 8 = 12 on the left and 4 on the right.
            int padding = parent == null ? ctx.fonts.getLabelPadding() : 3;
            int arrowPadding = wrapper.hasArrow() ? padding * 2 : padding;
            int paddingTxt1 = padding + (downInterval.getDirection().isDirectedLeft() ? arrowPadding : 0);
            int paddingTxt2 = padding + (downInterval.getDirection().isDirectedRight() ? arrowPadding : 0);

            Point2D txtLeftPoint = ctx.locations.getLocation(attachRow, txtDropBreakLeft, canvasPosition, handle, LEFT_ANCHOR);
            // The text extent is never narrower than the part's own span, with 1 pixel added on
            // each side.
            int txtLeft = Math.min(left, (int) Math.round(txtLeftPoint.getX() - w)) - 1;
            Point2D txtRightPoint = ctx.locations.getLocation(attachRow, txtDropBreakRight, canvasPosition, handle, RIGHT_ANCHOR);
            int txtRight = Math.max(right, (int) Math.round(txtRightPoint.getX() + w)) + 1;

            // For a between-bases point the text extent lies between the two anchors and is
            // widened to at least 4 pixels, alternating left and right.
            if (singleton) {
                txtLeft = (int) Math.round(txtRightPoint.getX());
                txtRight = (int) Math.round(txtLeftPoint.getX());
                while (txtRight - txtLeft < 4) {
                    txtLeft--;
                    if (txtRight - txtLeft < 4) {
                        txtRight++;
                    }
                }
            }

            // One character on a single residue, or up to 3 characters over exactly as many
            // residues, keeps a constant size relative to the residues; parts before an invalid
            // stop codon never do.
            boolean isConstantlySized = (singleton || downInterval.getLength() == 1) && text.length() == 1
                    && anr.invalidStopCodonState != SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON;
            if (text.length() <= 3 && downInterval.getLength() == text.length() && anr.invalidStopCodonState != SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON) {
                //Labels are the same length as the annotation
                isConstantlySized = true;
            }
            // Constant sizing also needs a zoom scale of at least 1 and a text extent that stays
            // within the visible range; it then uses 1-pixel padding.
            boolean allowOverflow = (txtLeft < dy - 2 || txtRight > bottom);
            boolean constantlySized = isConstantlySized && ctx.zoom.scale >= 1 && !allowOverflow;
            if (constantlySized) {
                paddingTxt1 = 1;
                paddingTxt2 = 1;
            }
            // Inner edges are taken before the stop-marker padding, so only the text bounds give
            // room for the marker.
            int innerLeft = txtLeft + paddingTxt1;
            int innerRight = txtRight - paddingTxt2;
            if (anr.invalidStopCodonState == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON) {
                // Parts before an invalid stop codon reserve one and a half columns for the marker
                // on the downstream side: the left side for right-to-left intervals, otherwise the
                // right side.
                int stopMarkerSize = (int) (1.5 * ctx.fonts.columnWidth);
                if (anr.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                    paddingTxt1 += stopMarkerSize;
                } else {
                    paddingTxt2 += stopMarkerSize;
                }
            }
            int innerPadding1 = paddingTxt1;
            int innerPadding2 = paddingTxt2;
            Font f;
            if (parent == null) {
                f = ctx.fonts.getFont();
            } else {
                f = ViewerFontSettings.getLabelFont(9);
            }
            double minLeft;
            // Linear layouts put the lowest left at midY and stop the text at the bounds' right
            // edge plus 1 and the left margin, with 3-pixel padding there.
            if (!transformer.isCircularLayout()) {
                minLeft = params.midY;
                double maxRight = params.bounds.getMaxX() + 1.0 + ctx.fonts.getLeftMargin();
                if (txtRight > maxRight) {
                    txtRight = (int) Math.ceil(maxRight);
                    paddingTxt2 = 3;
                }
            } else {
                // align the label with the axis
                int txtW = FontUtilities.stringWidth(text, f, params.g2d);
                int leftDown;
                // Centred labels sit in the middle of the text extent and are clamped so they fit
                // between the visible left and right edges with their padding.
                if (params.centerLabels) {
                    minLeft = dy;
                    leftDown = (txtLeft + txtRight - txtW) / 2 - paddingTxt1;
                    if (leftDown > bottom - txtW - paddingTxt1 - paddingTxt2) {
                        leftDown = bottom - txtW - paddingTxt1 - paddingTxt2;
                    }
                    if (leftDown < dy) {
                        leftDown = dy;
                    }
                } else {
                    // Otherwise the label is steered towards the nearer of two axis points half a
                    // circumference apart, using circular distances. A text extent that crosses
                    // one point chooses that side, and one that crosses both flips the choice.
                    // Unless the clip covers the whole circle, the label stays at the first point.
                    int middle = params.midY;
                    int middleBelow = params.midY + circleSize / 2;
                    int scoreAbove = Math.min(minDistance(txtLeft, middle, circleSize), minDistance(txtRight, middle, circleSize));
                    boolean below = Math.min(minDistance(txtLeft, middleBelow, circleSize), minDistance(txtRight, middleBelow, circleSize)) < scoreAbove;
                    boolean crossesBelow = rangeContains(txtLeft, txtRight, middleBelow, circleSize);
                    boolean crossesAbove = rangeContains(txtLeft, txtRight, middle, circleSize);
                    if (crossesAbove && crossesBelow) {
                        below = !below;
                    } else if (crossesBelow) {
                        below = true;
                    } else if (crossesAbove) {
                        below = false;
                    }
                    minLeft = ((SequenceViewerGeneiousGraphicsImplementation) g).getClipLeft(upper, lower);
                    int right2 = ((SequenceViewerGeneiousGraphicsImplementation) g).getClipRight(upper, lower);
                    if (minLeft > 0.0 || right2 < circleSize) {
                        below = false;
                    }
                    int target = below ? middleBelow : middle;
                    int mid = (txtLeft + txtRight) / 2;
                    // The target moves by a whole circumference until it lies within half a
                    // circumference of the text extent's centre.
                    if (target < mid - circleSize / 2) {
                        target += circleSize;
                    }
                    if (target > mid + (circleSize / 2)) {
                        target -= circleSize;
                    }
                    if (!below) {
                        if (minLeft < target - circleSize / 2) {
                            minLeft += (double) circleSize;
                        }
                        if (minLeft > target + (circleSize / 2)) {
                            minLeft -= (double) circleSize;
                        }
                    }
                    // Spare width beyond the text and padding is trimmed evenly, by up to 10
                    // pixels per side. Example: 14 spare pixels trim 7 per side, and 30 trim 10.
                    int extra = txtRight - txtLeft - txtW - paddingTxt1 - paddingTxt2 - 1;
                    if (extra > 0) {
                        int pad = 10;
                        if (extra < pad * 2) {
                            txtLeft += extra / 2;
                            txtRight -= extra / 2;
                        } else {
                            txtLeft += pad;
                            txtRight -= pad;
                        }
                    }
                    leftDown = target - txtW / 2;
                }
                // The text's left edge is kept where the whole text and its padding still fit
                // inside the extent.
                if (leftDown > txtRight - txtW - paddingTxt1 - paddingTxt2) {
                    leftDown = txtRight - txtW - paddingTxt1 - paddingTxt2;
                }
                if (leftDown < txtLeft) {
                    leftDown = txtLeft;
                }
                txtLeft = leftDown;

                if (txtRight > bottom) {
                    txtRight = bottom;
                }
            }
            // Text that would start left of the lowest allowed left is pushed to it, with 3-pixel
            // padding there.
            if (txtLeft < minLeft) {
                txtLeft = (int) minLeft;
                paddingTxt1 = 3;
            }

            // In non-circular layouts, a top-level label whose extent reaches past the inner
            // edges, or whose edge is flagged, reserves defaultSize + 8 pixels on that side.
            int strikeThroughPadding = ImageDefaults.defaultSize() + 8;
            boolean isStack = ctx.transformer.isCircularLayout();
            if (!isStack && parent == null) {
                if (txtLeft > innerLeft || txtStartsHere) {
                    paddingTxt1 += strikeThroughPadding;
                }
                if (txtRight < innerRight || txtEndsHere) {
                    paddingTxt2 += strikeThroughPadding;
                }
            }
            int txtLength = txtRight - txtLeft - paddingTxt1 - paddingTxt2;
            // Text can go inside for sub-annotations, or for images that support internal labels
            // when no type override applies.
            boolean drawImage = parent != null || (wrapper.getImage().supportsInternalLabels() && anr.overrideType == null);
            // The text is handled when it has more than 1 pixel of room, when the location isn't
            // INSIDE, or when no image holds it.
            if (txtLength > 1 || location != AnnotationTextLocation.INSIDE || !drawImage) {
                int labelbaseline = middleDown;
                boolean showExtendable;
                // Texts over 1000 characters are cut to 997 characters plus "...".
                if (text.length() > 1000) {
                    text = text.substring(0, 997) + "...";
                }
                // Top-level text stays whole when constant-sized, when the location allows no
                // inside text, or when no image holds it; otherwise it is truncated to the
                // available width.
                String minimized = parent == null && (constantlySized || !location.allowsInsideText() || !drawImage) ? text : FontUtilities.truncate(text, f, txtLength, 1, params.g2d);
                String shown = minimized;
                // Text is shown inside when an image holds it and the location is INSIDE, or when
                // the location falls back to outside and the whole text fits. Otherwise the full
                // text is kept for drawing outside.
                showExtendable = drawImage && (location == AnnotationTextLocation.INSIDE || (location.fallsBackToOutside() && shown.equals(text)));
                if (!showExtendable || parent != null) {
                    shown = text;
                }
                int labelbaseline2;
                // Top-level text sits on the font baseline at the image centre. Sub-annotation
                // text sits 5.5 pixels above, or 5.5 plus ascent minus descent below.
                if (parent == null) {
                    labelbaseline2 = labelbaseline + ctx.fonts.getBaseline(f);
                } else {
                    double dpad = 2.5 + 3.0;
                    double labelHeight;
                    if (anr.aboveSequence) {
                        labelHeight = (dpad * -1.0);
                    } else {
                        FontMetrics fontMetrics = params.g2d.getFontMetrics(f);
                        labelHeight = dpad + (fontMetrics.getAscent() - fontMetrics.getDescent());
                    }
                    labelbaseline2 = labelbaseline + ((int) labelHeight);
                }

                if (showExtendable && parent == null) {
                    int yphen = ctx.settings.annotationSizes.fontSize.get();
                    // In circular layouts, inside text at font sizes 9, 11, 12 and 14 or more
                    // moves up one pixel.
                    if ((isStack && (yphen == 9 || yphen == 11 || yphen == 12 || yphen >= 14))) {
                        labelbaseline2 = labelbaseline2 - 1;
                    }
                }
                int labelwidth = (int) Math.round(FontUtilities.measure(shown, f, params.g2d).width);
                double minimizedWidth = FontUtilities.measure(minimized, f, params.g2d).width;
                double txtI = txtLeft + paddingTxt1;
                // Constant-sized text is centred in its extent with the per-text offset, then
                // moved 3 pixels away from the arrowhead side.
                if (isConstantlySized) {
                    txtI = txtLeft + (txtRight - txtLeft - minimizedWidth - 2.0) / 2.0 + ctx.settings.annotationSizes.getTextOffset(shown, g.getRealGraphics().getFontRenderContext());
                    if (anr.interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                        txtI -= 3;
                    } else if (anr.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        txtI += 3;
                    }
                } else if (!isStack) {
                    // Linear layouts centre the text between the padded inner edges, but never
                    // past the right limit and never left of the padded start.
                    int leftZoomInvariant1 = (int) Math.round(innerLeft + innerPadding1 + (innerRight - innerPadding2 - (innerLeft + innerPadding1) - minimizedWidth) / 2.0);
                    if (leftZoomInvariant1 > txtRight - paddingTxt2 - minimizedWidth) {
                        txtI = txtRight - paddingTxt2 - minimizedWidth;
                    } else if (leftZoomInvariant1 > txtI) {
                        txtI = leftZoomInvariant1;
                    }
                }
                if (!preDraw) {
                    anr.setText(!showExtendable, txtI, labelbaseline2, shown, minimized, labelwidth);
                }
                // True only when the whole label is shown inside the image.
                return showExtendable && shown.equals(text);
            }
        }
        return false;
    }

    /**
     * Keeps extension residues from the interval: the lowest ones for a right-pointing interval
     * and the highest ones for a left-pointing one. Example: 10..29 with 5 gives 10..14 when
     * pointing right and 25..29 when pointing left. The assertion checks the result has exactly
     * that many residues.
     */
    private static SequenceAnnotationInterval lastResidues(SequenceAnnotationInterval intervalDown, int extension) {
        int shift = intervalDown.getLength() - extension;
        SequenceAnnotationInterval m = new SequenceAnnotationInterval(
                intervalDown.getMinimumIndex() + (intervalDown.getDirection().isDirectedLeft() ? shift : 0),
                intervalDown.getMaximumIndex() - (intervalDown.getDirection().isDirectedRight() ? shift : 0),
                intervalDown.getDirection());
        assert m.getLength() == extension;
        return m;
    }

    /**
     * Builds the suffix " (a; b; ...)" from the cut positions, each comma-formatted, or " (unknown
     * cut sites)" when there are none; for example " (1,234; 1,238)".
     */
    private static String cutSiteText(SequenceViewerContext ctx, SequenceAnnotationWrapper toDraw, SequenceAnnotationInterval down) {
        String htmlOut = "";
        List<CutPosition> offsets = toDraw.getCutPositions();

        htmlOut += " (";
        Iterator<CutPosition> it = offsets.iterator();
        if (it.hasNext()) {
            int offset = cutSiteNumber(ctx, toDraw.getSequenceIndex(), down, it.next());
            htmlOut += StringUtilities.commaFormat(offset);
            while (it.hasNext()) {
                offset = cutSiteNumber(ctx, toDraw.getSequenceIndex(), down, it.next());
                htmlOut += "; " + StringUtilities.commaFormat(offset);
            }
        } else {
            htmlOut += "unknown cut sites";
        }
        htmlOut += ")";
        return htmlOut;
    }

    /**
     * On circular rows the position is brought back into 1..length once in each direction; for
     * example with length 5000, 5003 becomes 3 and 0 becomes 5000.
     */
    private static int cutSiteNumber(SequenceViewerContext ctx, int attachRow, SequenceAnnotationInterval parentInterval, CutPosition offset) {
        int position = cutOffset(parentInterval, offset);
        if (ctx.isCircular(attachRow)) {
            int length = ctx.sequences.getLength(attachRow);
            if (position > length) {
                position -= length;
            }
            if (position < 1) {
                position += length;
            }
        }
        return position;
    }

    /**
     * Forward intervals count topOffset from their from end; reverse ones count bottomOffset back
     * from it. Example: from 100 with topOffset 5 gives 105; a reverse interval from 200 with
     * bottomOffset 5 gives 196.
     */
    private static int cutOffset(SequenceAnnotationInterval parentInterval, CutPosition offset) {
        if (parentInterval.getFrom() <= parentInterval.getTo()) {
            return parentInterval.getFrom() + offset.topOffset;
        } else {
            return parentInterval.getFrom() - offset.bottomOffset + 1;
        }
    }

    /**
     * Joins the parts with "; ": the display name, the type name and each visible qualifier value,
     * each only as the type's settings ask.
     */
    private static String annotationLabelText(SequenceViewerContext ctx, SequenceAnnotationWrapper annotation, AnnotationType typeDisplay) {
        List<String> source = new ArrayList<String>();
        if (typeDisplay.showsName()) {
            source.add(annotation.getDisplayName());
        }
        if (typeDisplay.showsTypeName()) {
            source.add(typeDisplay.typeName);
        }

        List<String> visibleQualifiers = visibleQualifiers(ctx, typeDisplay, annotation);
        for (String key : visibleQualifiers) {
            // The Editing History qualifier shows a translated text rather than its raw value.
            if (annotation.hasEditingHistory() && "Editing History".equals(key)) {
                source.add(AnnotationTooltips.translateAnnotation(ctx, annotation, true));
            } else {
                source.add(annotation.getQualifierValue(key));
            }
        }
        return StringUtilities.join("; ", source);
    }

    /**
     * Starts from the qualifiers the type shows. For generated annotations, the generator's extra
     * qualifiers are appended when they aren't listed yet and have a non-empty value; the list is
     * copied first so the type's own list stays unchanged.
     */
    private static List<String> visibleQualifiers(SequenceViewerContext ctx, AnnotationType typeDisplay, SequenceAnnotationWrapper toDraw) {
        List<String> visibleQualifiers = typeDisplay.getQualifiersToShow();
        String generatorId = toDraw.getGeneratorId();
        if (generatorId != null) {
            SequenceAnnotationGenerator annotationGenerator = ctx.generators.getGenerator(generatorId);
            List<String> qual = annotationGenerator.getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(ctx.generators.getGeneratorOptions(annotationGenerator));
            if (!qual.isEmpty()) {
                visibleQualifiers = new ArrayList<String>(visibleQualifiers);
                for (String s : qual) {
                    if (!visibleQualifiers.contains(s)) {
                        if (!toDraw.getQualifierValue(s).isEmpty()) {
                            visibleQualifiers.add(s);
                        }
                    }
                }
            }
        }
        return visibleQualifiers;
    }

    /**
     * The three layers drawPart paints, in the order drawRange calls them within each pass.
     */
    enum DrawWhat {TextInsideImage, Lines, TextOutsideImage}

    /**
     * Passed to getResidueCentre by drawResidueLetters; being static, it is shared by every call.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();

    /**
     * Paints one layer of one rendering. Outside labels draw their leader line in the Lines layer
     * and their text with a background box in the TextOutsideImage layer. Inside labels draw only
     * in the TextInsideImage layer, and only when the location and image allow inside text.
     */
    private static void drawPart(SequenceViewerAnnotationRenderingInterval rendering, Parameters params, DrawWhat draw) {
        SequenceAnnotationWrapper wrapper = rendering.wrapper;
        SelectionState selectionState = params.ctx.selection;
        boolean lightenLines = false;
        if (rendering.hasLabel) {
            if (rendering.labelOutside) {
                if (draw == DrawWhat.TextInsideImage) {
                    return;
                }
                Color color = annotationColor(rendering.wrapper, params.ctx, null, rendering.isFaded());
                // In circular layouts with a selection, an annotation that isn't selected is
                // lightened unless one of its intervals meets a selected region on its sequence.
                // Filtered annotations are always lightened, and 10 or more regions skip the test.
                if (selectionState.hasSelection() && params.ctx.transformer.isCircularLayout()) {
                    lightenLines = !wrapper.isSelected();
                    List<SelectedRegion> selections = selectionState.getSelection().getRegions();
                    if (selections.size() < 10) {
                        for (SelectedRegion selection : selections) {
                            if (selection.getSequences().contains(wrapper.getSequenceIndex())) {
                                SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(selection.getResidues());
                                int repeat = params.ctx.sequences.getCircularLength(wrapper.getSequenceIndex());
                                int size = wrapper.getNumberOfIntervals();
                                for (int i = 0; i < size; i++) {
                                    SequenceAnnotationInterval interval = wrapper.getInterval(i);
                                    if (wrapper.isFiltered()) {
                                        lightenLines = true;
                                    } else if (repeat >= 0) {
                                        if (interval.intersectsWithInCircularSequence(annotationInterval, repeat)) {
                                            lightenLines = false;
                                        }
                                    } else {
                                        if (interval.intersectsWith(annotationInterval)) {
                                            lightenLines = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Graphics2D g2d = params.g2d;
                g2d.setColor(color.darker());
                // Despite its name, this holds the y of the label text.
                int textMidX = rendering.labelPosition.y;
                int textX = rendering.labelPosition.x;
                // The leader line starts at the label box's anchor, moved 2 pixels away from the
                // sequence when the image doesn't draw its label at its centre.
                int textStart = rendering.labelBox.anchorY;
                if (!wrapper.getImage().drawsLabelAtCentre()) {
                    textStart += rendering.aboveSequence ? -2 : 2;
                }
                Point target = new Point(rendering.labelPosition.anchorX, textStart);
                target = params.ctx.transformer.toCanvasPoint((Point2D) target);
                if (draw == DrawWhat.Lines) {
                    // A 3-pixel line in the themed white goes under the 1-pixel coloured line
                    // drawn later, giving the leader line a halo.
                    g2d.setStroke(new BasicStroke(3));
                    g2d.setColor(UI.ThemeInvertedColor.THEMED_WHITE);
                    g2d.drawLine(target.x, target.y, rendering.labelPosition.lineX, rendering.labelPosition.lineY);
                    g2d.setStroke(new BasicStroke(1));
                }
                Font oldFont = null;
                // Highlighted, selected and emphasised annotations get bold text.
                boolean hasShadow = rendering.highlighted || rendering.selected || wrapper.isEmphasised();

                if (hasShadow) {
                    g2d.setStroke(new BasicStroke(2));
                }
                Color textColor;
                // The text colour is the annotation colour, brightened on dark themes or darkened
                // on light ones, and kept within the luminosity range; greyed, lightened and
                // dimmed states then change it.
                if (params.maxLuminosity <= 0) {
                    textColor = GuiUtilities.isDarkThemedUI() ? Color.gray : Color.black;
                } else {
                    textColor = ColorUtilities.adjustColorToBeWithinLuminosityRange(GuiUtilities.isDarkThemedUI() ? color.brighter() : color.darker(), params.minLuminosity, params.maxLuminosity);
                }
                if (rendering.greyedOut) {
                    textColor = UI.General.getTextSecondaryColor();
                } else if (lightenLines) {
                    textColor = ColorBlender.lighten(textColor);
                } else if (wrapper.isDimmed()) {
                    textColor = ColorBlender.lighten(textColor);
                }
                if (draw == DrawWhat.Lines) {
                    g2d.setColor(textColor);
                    g2d.drawLine(target.x, target.y, rendering.labelPosition.lineX, rendering.labelPosition.lineY);
                } else {
                    Color background = UI.ThemeInvertedColor.THEMED_WHITE;
                    SequenceViewerContext ctx = params.ctx;
                    // In linear layouts the box behind the text matches what lies under it: the
                    // header colour above the residues when there are several sequences, themed
                    // white below them, and the residue colour over them. An annotation's own
                    // background colour overrides this.
                    if (!ctx.transformer.isCircularLayout()) {
                        if (textMidX < ctx.fonts.getResiduesTop()) {
                            if (ctx.getSequenceCount() > 1) {
                                background = RowColours.HEADER_BACKGROUND;
                            } else {
                                background = UI.ThemeInvertedColor.THEMED_WHITE;
                            }
                        } else {
                            if (textMidX > ctx.fonts.getResiduesTop() + ctx.transformer.getResiduesHeight()) {
                                background = UI.ThemeInvertedColor.THEMED_WHITE;
                            } else {
                                background = params.ctx.trackManager.residueColours.getBackground(params.paintParameters.residueColouring, rendering.wrapper.getSequenceIndex(), rendering.start, params.paintParameters.backgroundMode);
                            }
                        }
                    }
                    if (wrapper.getBackgroundColor() != null) {
                        background = wrapper.getBackgroundColor();
                    }
                    g2d.setColor(background);
                    int radius = (int) Math.ceil(params.fontFactor);
                    String txt = rendering.getLabelText();
                    int length = FontUtilities.stringWidth(txt, g2d.getFont(), g2d);
                    // Bold text is wider: when the leader line falls within the text, the text
                    // moves left by half the extra width; when the line is right of the text, by
                    // the whole extra width. It never moves left of the bounds.
                    if (hasShadow) {
                        oldFont = g2d.getFont();
                        g2d.setFont(ctx.fonts.getBoldFont());
                        double width1 = FontUtilities.preciseStringWidth(txt, oldFont, g2d);
                        double width = FontUtilities.preciseStringWidth(txt, g2d.getFont(), g2d);
                        int diff = (int) (width - width1);
                        if (rendering.labelPosition.lineX >= textX && rendering.labelPosition.lineX <= textX + rendering.labelWidth) {
                            textX = textX - diff / 2;
                        } else if (rendering.labelPosition.lineX > textX) {
                            textX = textX - diff;
                        }
                        if (textX < params.bounds.getMinX()) {
                            textX = ((int) params.bounds.getMinX());
                        }
                        length = (int) width;
                    }
                    // The box starts 1 pixel left of the text, is 3 pixels wider, and is
                    // fontFactor rounded up in height, centred on the text's y.
                    g2d.fillRect(textX - 1, textMidX - radius / 2, length + 3, radius);
                    g2d.setColor(textColor);
                    FontUtilities.drawText(g2d, txt, textX, (int) (textMidX + FontUtilities.getBaselineOffset(g2d, g2d.getFont())));
                }
                g2d.setStroke(new BasicStroke(1));
                if (oldFont != null) {
                    g2d.setFont(oldFont);
                }
            } else {
                if (!(params.ctx.settings.labels.getTextLocation().allowsInsideText() && wrapper.getImage().supportsInternalLabels()))
                    return;
                if (draw != DrawWhat.TextInsideImage)
                    return;

                if (rendering.displayedText.length() > 0) {
                    Color col = com.nordedex.utilities.ColorHelper.toDisplayColor(annotationColor(rendering.wrapper, params.ctx, rendering.overrideType, rendering.isFaded()));
                    if (lightenLines)
                        col = ColorBlender.lighten(col);
                    // Greyed-out text inside images uses a fixed grey.
                    if (rendering.greyedOut)
                        col = new Color(170, 170, 170);

                    GeneiousGraphics2D f = params.graphics;
                    f.setColor(col);

                    // A single character on flat output is drawn as glyph outlines, moved to the
                    // text position with a sub-pixel nudge, and the transform is restored after
                    // each glyph.
                    if (rendering.displayedText.length() == 1 && f.getGraphicsIfFlat() != null) {
                        boolean flipRT = params.paintParameters.shiftPixels;

                        List<Shape> characterShapes = FontUtilities.getGlyphShapes(f.getRealGraphics().getFontRenderContext(), f.getFont(), rendering.displayedText.charAt(0));
                        for (Shape theChar : characterShapes) {
                            AffineTransform oldAt = f.getGraphicsIfFlat().getTransform();
                            double xcoored = rendering.textX;
                            double ycooord = rendering.textBaseline - (int) FontUtilities.getBaselineOffset(f.getRealGraphics(), f.getFont());
                            if (flipRT) {
                                ycooord -= 0.5;
                                xcoored -= 0.25;
                            } else {
                                ycooord -= 0.25;
                            }
                            f.getGraphicsIfFlat().translate(xcoored, ycooord);
                            f.getGraphicsIfFlat().fill(theChar);
                            f.getGraphicsIfFlat().setTransform(oldAt);
                        }
                    } else {
                        AffineTransform originalTansform = null;
                        // With shiftPixels on flat output, longer text moves by -0.25 and -0.5
                        // pixels, and the transform is restored afterwards.
                        if (params.paintParameters.shiftPixels && f.getGraphicsIfFlat() != null) {
                            originalTansform = f.getRealGraphics().getTransform();
                            f.getRealGraphics().translate(-0.25, -0.5);
                        }
                        f.drawString(rendering.displayedText, (int) rendering.textX, rendering.textBaseline);
                        if (originalTansform != null) {
                            f.getRealGraphics().setTransform(originalTansform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the residues of an annotation's extension as letters.
     */
    private static void drawResidueLetters(SequenceViewerAnnotationRenderingInterval anr, Parameters params, SequenceAnnotationWrapper wrapper, String ins) {
        // Draws each extension residue of this part as one letter centred on its residue, in
        // themed grey, 5 pixels outwards from the image centre.
        ViewerFontSettings fonts = params.ctx.fonts;
        int period = params.ctx.sequences.getLength(wrapper.getSequenceIndex());
        Font old = params.g2d.getFont();
        //Just a bit smaller than the main font.
        Font font = fonts.getFontOfSize(Math.min(fonts.residueFontSize - 2, fonts.getFont().getSize()));

        params.ctx.settings.annotationSizes.height.get();
        int topBlockY = anr.middleY + (5 * (anr.aboveSequence ? -1 : 1));
        int y = topBlockY + (int) Math.round(fonts.getFontHeight(font.getSize()) / 2d);

        GeneiousGraphics2D g = params.graphics;
        g.setFont(font);
        g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);

        SequenceAnnotationInterval last = lastResidues(anr.interval, anr.extensionLength);
        String shifted;
        // For left-pointing intervals the extension text is reversed so letters follow increasing
        // residue index.
        if (anr.interval.getDirection().isDirectedRight()) {
            shifted = ins;
        } else {
            StringBuilder builder = new StringBuilder(ins);
            builder.reverse();
            shifted = builder.toString();
        }
        // Picks the extension letters that fall in this part. Example: extension 10..14 and a part
        // whose 0-based start is 11 and end 20 give letters 2 up to, but not including, 5.
        int min = Math.max(last.getMinimumIndex(), anr.start + 1) - last.getMinimumIndex();
        int max = Math.min(last.getMaximumIndex(), anr.end + 1) - last.getMinimumIndex() + 1;  // endIndex is exclusive
        String used = shifted.substring(min, max);

        // 0-based index of the first letter drawn, wrapped back by one period in circular layouts
        // once it passes the row length.
        int location = Math.max(last.getMinimumIndex() - 1, anr.start);
        Color textColor = new Color(74, 74, 74);
        for (int i = 0; i < used.length(); i++) {
            String b = used.substring(i, i + 1);
            if (location >= period && params.ctx.transformer.isCircularLayout()) {
                location -= period;
            }
            FontUtilities.Metrics metrics = FontUtilities.measure(b, font, params.g2d);
            double x = params.ctx.locations.getResidueCentre(wrapper.getSequenceIndex(), location++, scratchPoint).getX();
            x -= metrics.width / 2.0;
            g.setColor(textColor);
            g.drawString(b, (int) x, y);
        }
        params.g2d.setFont(old);
    }

    /**
     * Disabled or excluded annotations use the fixed DEFAULT_COLOR. Otherwise the type colour, an
     * override type or a reverse primer colour applies, unless a custom track provider or a
     * qualifier colour replaces it. CRISPR inner parts are lightened, twice on light themes. Every
     * result except a wiggle track colour is darkened for shaded backgrounds.
     */
    public static Color annotationColor(SequenceAnnotationWrapper annotation, SequenceViewerContext ctx, String overrideType, boolean innerCRISPR) {
        if (!annotation.isEnabled() || ctx.annotationRules.isExcluded(annotation, false, false)) {
            return DEFAULT_COLOR;
        }
        Color typeColor;
        if ("primer_bind".equalsIgnoreCase(annotation.getType()) && annotation.getNumberOfIntervals() > 0
                && annotation.getInterval(0).getDirection().isDirectedLeft()) {
            typeColor = ctx.annotationFilter.getColour(overrideType != null ? overrideType : "primer_bind_reverse");
        } else {
            typeColor = ctx.annotationFilter.getColour(overrideType != null ? overrideType : annotation.getType());
        }
        if (annotation.isOnCustomTrack()) {
            SequenceViewerAnnotationTrack track = ctx.annotationFilter.getTrack(annotation.getHandle());
            if (track.getColourProvider() != null) {
                Color color = track.getColourProvider().colourFor(annotation, typeColor);
                if (color != null) {
                    return adjustForBackground(ctx, color);
                }
            } else if (annotation.isWiggle()) {
                // Wiggle tracks without a colour provider store their colour as an integer
                // property; a value that isn't a number makes parseInt throw.
                return new Color(Integer.parseInt(track.getProperty(".hidden_wiggle colour")));
            }
        }

        Color clue = AnnotationColorEditor.getAnnotationColorFromQualifiers(annotation);
        if (clue == null) {
            clue = typeColor;
        }
        Color out = clue;
        if (innerCRISPR) {
            out = ColorBlender.lighten(out);
            if (!GuiUtilities.isDarkThemedUI()) {
                out = ColorBlender.lighten(out);
            }
        }

        return adjustForBackground(ctx, out);
    }

    /**
     * Reads the annotations of the extension sequence. The sequence is reverse-complemented when
     * the annotation points left, then each annotation is shifted so its index 1 lands on the
     * first extension residue of this part. Example: an extension starting at 10 gives a shift of
     * 9. Only single-interval annotations of types shown by default are kept.
     */
    private static List<SequenceAnnotation> extractedAnnotations(SequenceViewerAnnotationRenderingInterval anr) {
        SequenceAnnotationWrapper wrapper = anr.wrapper;
        DefaultNucleotideSequence extension = com.nordedex.plugins.primerDesign.extension.PrimerDesignExtensions.getExtensionSequence(wrapper.getSequenceAnnotation());
        if (extension == null || extension.getSequenceAnnotations().isEmpty()) {
            return Collections.emptyList();
        }
        if (wrapper.getOverallDirection().isDirectedLeft()) {
            extension = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(extension);
        }
        SequenceAnnotationInterval last = lastResidues(anr.interval, extension.getSequenceLength());
        int shift = last.getMinimumIndex() - 1;

        List<SequenceAnnotation> out = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : extension.getSequenceAnnotations()) {
            if (annotation.getNumberOfIntervals() != 1) {
                continue;
            }
            AnnotationTypeDefault special = AnnotationTypeDefault.forTypeString(annotation.getType());
            if (special != null && !special.defaultVisible) {
                continue;
            }
            out.add(new SequenceAnnotation(annotation, shift));
        }
        return out;
    }


    /**
     * Draws the annotations held in the extension as small sub-annotations on the extension side
     * of the part. On circular rows this is repeated one sequence length either way. An annotation
     * that overlaps one already drawn is skipped.
     */
    private static void drawExtractedAnnotations(SequenceViewerAnnotationRenderingInterval anr, Parameters arg, List<Rectangle> occupied) {
        SequenceAnnotationWrapper wrapperUp = anr.wrapper;
        List<SequenceAnnotation> insertions = extractedAnnotations(anr);
        if (insertions.isEmpty()) {
            return;
        }

        for (int shift = -1; shift <= 1; shift++) {
            if (!arg.ctx.isCircular(wrapperUp.getSequenceIndex()) && shift != 0) {
                continue;
            }
            int start = anr.start;
            int end = anr.end;
            if (anr.interval.getDirection().isDirectedRight()) {
                // Right-pointing parts stop one residue before the inner interval, on the 0-based
                // scale; left-pointing parts start at the inner interval's maximum index.
                end = Math.min(end, anr.innerInterval.getMinimumIndex() + shift * arg.ctx.sequences.getLength(wrapperUp.getSequenceIndex()) - 2);
            } else {
                start = Math.max(start, anr.innerInterval.getMaximumIndex() + shift * arg.ctx.sequences.getLength(wrapperUp.getSequenceIndex()));
            }
            List<SequenceAnnotationInterval> uniqueLocations = new LinkedList<SequenceAnnotationInterval>();
            SequenceViewerContext ctx = arg.ctx;
            for (SequenceAnnotation insertion : insertions) {
                if (insertion.getNumberOfIntervals() != 1) {
                    continue;
                }
                int rangeStart = insertion.getInterval().getMinimumIndex() - 1;
                int rangeEnd = rangeStart + insertion.getInterval().getLength() - 1;
                int axisStart = Math.max(rangeStart, start);
                int axisEnd = Math.min(rangeEnd, end);
                if (axisStart > axisEnd) {
                    continue;
                }
                if (uniqueLocations.stream().anyMatch(e -> e.intersectsWith(insertion.getInterval()))) {
                    continue;
                }
                uniqueLocations.add(insertion.getInterval());
                SequenceAnnotationWrapper extraWrapper = new SequenceAnnotationWrapper(insertion, wrapperUp.getTrackIndex(), wrapperUp.getSource(), wrapperUp.getSequenceIndex(), wrapperUp.getGeneratorId(), ctx.annotationFilter.getTypeSettings(insertion.getType()));
                SequenceViewerAnnotationRenderingInterval rendering = new SequenceViewerAnnotationRenderingInterval(ctx, extraWrapper, 0, insertion.getInterval(), insertion.getInterval(), 0, axisStart, axisEnd, anr.lane, anr.greyedOut, false, false, anr.aboveSequence, false, null);
                // Lays out the sub-annotation with the enclosing annotation as parent and stores
                // the result, so its image and text follow.
                drawLabel(rendering, arg, occupied, wrapperUp, false);
                if (rendering.isImageVisible()) {
                    drawAnnotation(rendering, arg, false, wrapperUp);
                }
                // Sub-label text is the type colour darkened when coloured sub-labels are on,
                // otherwise themed black, and is kept within the luminosity range.
                Color textColor = ColorUtilities.adjustColorToBeWithinLuminosityRange(arg.colourSubLabels ? ctx.annotationFilter.getColour(insertion.getType()).darker() : UI.ThemeInvertedColor.THEMED_BLACK, arg.minLuminosity, arg.maxLuminosity);
                // Text is drawn only when the whole label fits as shown.
                if (rendering.hasLabel && rendering.labelText.equals(rendering.displayedText)) {
                    drawLabelText(rendering.labelText, arg, (int) Math.round(rendering.textX), rendering.textBaseline, textColor);
                }
            }
        }
    }

    /**
     * Draws label text in the 9-point label font, leaving that font and colour set on the
     * graphics.
     */
    private static void drawLabelText(String label, Parameters arg, int x, int y, Color color) {
        GeneiousGraphics2D g = arg.graphics;
        Font font = ViewerFontSettings.getLabelFont(Parameters.FONT_SIZE);
        g.setColor(color);
        g.setFont(font);
        g.drawString(label, x, y);
    }


    /**
     * Height reserved for a label row: 10 plus the rounded 9-point label font height.
     */
    public static int defaultHeight() {
        return Parameters.DEFAULT_TEXT_HEIGHT;
    }

    /**
     * Light grey used for disabled or excluded annotations.
     */
    public final static Color DEFAULT_COLOR = new Color(230, 230, 230);

    private static final int LABEL_GAP = 3;

    /**
     * On shaded track backgrounds, colours whose three channels are all above 200 are darkened
     * with Color.darker until one drops to 200 or below; for example 240, 240, 240 becomes 168,
     * 168, 168.
     */
    public static Color adjustForBackground(SequenceViewerContext ctx, Color color) {
        if (ctx.annotationFilter.isPlainBackground() || ctx.annotationFilter.getShadedTracks().isEmpty()) {
            return color;
        }
        while (color.getRed() > 200 && color.getBlue() > 200 && color.getGreen() > 200) {
            color = color.darker();
        }
        return color;
    }

    /**
     * Blends by minus the largest of 30 and each channel divided by 6, then makes the colour
     * opaque; for example 240, 120, 60 uses minus 40.
     */
    public static Color darkenForDisplay(Color color) {
        Color colorNotBroken = ColorBlender.blend(color, -1 * Math.max(Math.max(Math.max(30, color.getRed() / 6), color.getGreen() / 6), color.getBlue() / 6));
        return new Color(colorNotBroken.getRed(), colorNotBroken.getGreen(), colorNotBroken.getBlue(), 255);
    }

    // reused points to avoid allocations while laying out labels
    private static Point2D.Double LEFT_ANCHOR = new Point2D.Double();
    /**
     * Like LEFT_ANCHOR, these are passed to getLocation in drawLabel; being static, they are
     * shared by every call.
     */
    private static Point2D.Double RIGHT_ANCHOR = new Point2D.Double();
    private static Point2D.Double LEFT_NEXT = new Point2D.Double();
    private static Point2D.Double RIGHT_NEXT = new Point2D.Double();
}
