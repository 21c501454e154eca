/*
 * Paints the labels to the left of the sequence viewer's rows and answers hit tests on them. paint
 * picks which row indices to draw for the current layout. paintRow walks each row's lines to find
 * each label's position, text and colour. drawLabel then shortens or annotates the text, draws it
 * with any reference icon, and has the graph track paint its scale bar. getGoToReferenceHit and
 * getSequenceRowAt use the same canvas locations to tell whether a point falls on the icon or in
 * the name column, and paintSequenceInfo draws and measures a centred name and length block.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceGraphTrack;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLayout;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Draws the name labels shown to the left of sequence rows and graph tracks.
 */
public class NameLabelRenderer {

    public static final Icons goToReferenceIcons = IconUtilities.getIcons("goToReferenceBlue.png");
    private static final Image goToReferenceImage = IconUtilities.getImage("goToReferenceBlue.png");
    private static final Image goToReferenceRollImage = IconUtilities.getImage("goToReferenceBlue_roll.png");
    private static final Image goToReferencePressImage = IconUtilities.getImage("goToReferenceBlue_press.png");

    private SequenceViewer2 viewer;
    private SequenceViewerLayout options;

    public NameLabelRenderer(SequenceViewer2 viewer) {
        this.viewer = viewer;
        this.options = viewer.layout;
    }

    public void paint(RenderTarget.RenderContext context, Graphics2D g, boolean calculating, double dx, List<SequenceViewerRenderer.RangeRow> rows, boolean isResizing, boolean showRuler, boolean showResidues, boolean showTranslations, SequenceViewerRenderer.ResidueRange largeSelection, SequenceViewerRenderer.ResidueRange visibleRange) {
        // Graph track rows are numbered after the sequences: with 3 sequences and 2 tracks they
        // are rows 3 and 4.
        int firstGraph = viewer.getSequenceCount();
        int lastGraph = firstGraph + viewer.graphTracks.getTracks().size();

        if(context.region == RenderTarget.RenderContext.Region.TOP_LEFT) {
            paintRow(0, largeSelection.minimum, largeSelection.maximum, g, dx, calculating, context.antialiased, context.implementation, visibleRange);
        }
        // Row -1 is drawn here only when no reference index is set and the view is resizing or
        // showing the ruler; the unwrapped loop below skips it.
        if(viewer.getReferenceIndex() == -1 && (isResizing || showRuler)) {
            paintRow(-1, largeSelection.minimum, largeSelection.maximum, g, dx, calculating, context.antialiased, context.implementation, visibleRange);
        }
        if(showResidues || showTranslations) {
            if(viewer.layout.isWrapped()) {
                // In wrapped mode with reduced spacing, only the translation row gets a label, and
                // only when one exists.
                if(viewer.layout.isReducedSpacing()) {
                    if (viewer.translationMap.hasTranslationRow()) {
                        paintRow(viewer.translationMap.getTranslationRow(), largeSelection.minimum, largeSelection.maximum, g, dx, calculating, context.antialiased, context.implementation, visibleRange);
                    }
                } else {
                    for(int i = 0, end = viewer.residueMap.getCount(); i < end; i++) {
                        // Rows the residue map cannot place in the visible range come back
                        // negative and are skipped.
                        int rowIndex = getTranslatedIndex(visibleRange, i);
                        if(rowIndex >= 0) {
                            paintRow(rowIndex, largeSelection.minimum, largeSelection.maximum, g, dx, calculating, context.antialiased, context.implementation, visibleRange);
                        }
                    }
                }
            } else {
                for (SequenceViewerRenderer.RangeRow row1 : rows) {
                    int row = row1.rowIndex;

                    // Ignore rows that are collapsed
                    if(viewer.layout.getRowWidth(row) == 0 || row == -1) {
                        continue;
                    }

                    paintRow(row, largeSelection.minimum, largeSelection.maximum, g, dx, calculating, context.antialiased, context.implementation, visibleRange);
                }
            }
        }
        // Graph track rows are painted whatever the residue and translation flags say.
        for(int i = firstGraph; i < lastGraph; i++) {
            paintRow(i, largeSelection.minimum, largeSelection.maximum, g, dx, calculating, context.antialiased, context.implementation, visibleRange);
        }
    }
    
    private void paintRow(int row, int rowSelectionStart, int rowSelectionEnd, Graphics2D g, double dx, boolean calculating, boolean antialiased, GeneiousGraphics2D g_2, SequenceViewerRenderer.ResidueRange visibleRange) {
        if(!viewer.renderer.isReady()) {
            return;
        }

        boolean isPerSequence = viewer.settings.isShowingNames();
        g.setFont(options.getSequenceFont());

        // -1 marks a sequence row; any other value is an index into the viewer's graph tracks.
        int graphTrackIndex = row < viewer.getSequenceCount() ? -1 : row - viewer.getSequenceCount();

        int residue = rowSelectionStart;

        // Rounds down to the start of the line: with 60 characters per line, 130 becomes 120.
        residue -= residue % options.charactersPerLine;

        Point2D.Double reusablePoint1 = new Point2D.Double();
        Point2D.Double reusablePoint2 = new Point2D.Double();
        Point2D.Double reusablePoint3 = new Point2D.Double();

        Point2D locationOfNameLabel = null;

        // In non-compact mode, a sequence row with graph tracks gets no label of its own. With
        // more than one sequence, its name moves onto the first graph label drawn; with a single
        // sequence only the track names appear.
        boolean isShowEnabledAsDisabled = false;
        boolean isMultipleShowGraphTracks = false;
        if(graphTrackIndex == -1 && !viewer.settings.compact && viewer.graphTracks.getTracksFor(row).size() > 0) {
            isShowEnabledAsDisabled = true;
            if(viewer.getSequenceCount() > 1) {
                isMultipleShowGraphTracks = true;
            }
        }

        while(residue <= rowSelectionEnd) {
            // without a name on every line only the first pass is drawn
            residue -= residue % options.charactersPerLine;
            if(!isPerSequence) {
                residue = 0;
            }
            String name = null;
            Color color = Color.BLACK;
            SequenceGraphTrack track = null;
            boolean isShowTrack = false;
            Image imageLabel = null;
            Point2D location;
            if(graphTrackIndex == -1) {
                name = viewer.renderer.getSequenceName(row, true);
                location = viewer.canvas.locate(row, residue, CanvasLayout.CanvasPosition.NAMES, reusablePoint1);

                locationOfNameLabel = location;
                // The reference icon is fetched only when not antialiased, so antialiased passes
                // draw no icon.
                if(!antialiased) {
                    imageLabel = getReferenceIcon(row);
                }

                if (row == -1) {
                    if (!viewer.sequenceInfo.isAnnotated()) {
                        isShowTrack = true;
                    }
                } else {
                    boolean selected = true;
                    // A name on every line is greyed according to whether that line's residues are
                    // selected; a single name checks the whole visible range.
                    if(isPerSequence) {
                        if(!viewer.selection.isSelected(row, residue, residue + (options.charactersPerLine - 1))) {
                            selected = false;
                        }
                    } else {
                        if(!viewer.selection.isSelected(row, visibleRange.minimum, visibleRange.maximum)) {
                            selected = false;
                        }
                    }
                    if(!selected) {
                        color = Color.GRAY;
                    }
                }
            } else {
                location = viewer.canvas.locate(viewer.getSequenceCount(), residue, CanvasLayout.CanvasPosition.GRAPH, graphTrackIndex, reusablePoint2);
                track = viewer.graphTracks.getTracks().get(graphTrackIndex);

                // Returning here ends the whole row, not just this line.
                if(!isLabelRoom(track, location, null)) {
                    return;
                }

                name = track.getName();

                if(!track.isCalculated()) {
                    isShowTrack = true;
                }
            }

            if(!isShowEnabledAsDisabled) {
                drawLabel(location, dx, g, g_2, name, color, isShowTrack, track, calculating, antialiased, imageLabel);
            }

            if(graphTrackIndex == -1) {
                boolean hasGraphTracks = viewer.graphTracks.hasTracks(row);
                if(hasGraphTracks) {
                    List<SequenceGraphTrack> tracks = viewer.graphTracks.getTracksFor(row);
                    // Tracks above the residues are labelled before tracks below them; i stays the
                    // track's index in the row's list, which locate uses to place it.
                    for(SequenceGraph.Location graphLocation : new SequenceGraph.Location[] {SequenceGraph.Location.ABOVE_RESIDUES, SequenceGraph.Location.BELOW_RESIDUES}) {
                        for(int i = 0; i < tracks.size(); i++) {
                            SequenceGraphTrack subPanel = tracks.get(i);
                            if(subPanel.getGraph().getDefaultLocation() == graphLocation) {
                                location = viewer.canvas.locate(row, residue, CanvasLayout.CanvasPosition.GRAPH, i, reusablePoint2);
                                // A graph label is drawn when its track is tall enough and far
                                // enough from the name label, or when it is the label taking the
                                // sequence name.
                                if(isMultipleShowGraphTracks || isLabelRoom(subPanel, location, locationOfNameLabel)) {
                                    String label = subPanel.getName();
                                    Color color2 = Color.GRAY;
                                    isShowTrack = !subPanel.isCalculated();
                                    if(isMultipleShowGraphTracks) {
                                        // Cleared once used and not reset per line, so only the
                                        // first graph label drawn in this call takes the sequence
                                        // name and colour.
                                        isMultipleShowGraphTracks = false;
                                        label = name;
                                        color2 = color;
                                    }

                                    drawLabel(location, dx, g, g_2, label, color2, isShowTrack, subPanel, calculating, antialiased, null);
                                }
                            }
                        }
                    }
                }

                // The complement and frame labels keep location's x and replace its y; they appear
                // only when a residue line is taller than the name width.
                if(viewer.layout.isTranslationActive() && hasRoomForExtraLabels()) {
                    double y = viewer.canvas.locate(row, residue, CanvasLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, reusablePoint3).getY();
                    location.setLocation(location.getX(), y);
                    drawLabel(location, dx, g, g_2, " Complement", Color.GRAY, isShowTrack, null, calculating, antialiased, null);
                }

                for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()){
                    if(viewer.layout.isFrameShown(frame) && hasRoomForExtraLabels()) {
                        double y = viewer.canvas.locate(row, residue, CanvasLayout.CanvasPosition.TRANSLATION_RESIDUES, frame, reusablePoint3).getY();
                        location.setLocation(location.getX(), y);
                        drawLabel(location, dx, g, g_2, " " + frame.getNameDisplayedToLeftOfResidues(), Color.GRAY, isShowTrack, null, calculating, antialiased, null);
                    }
                }
            }

            // A single name per sequence is drawn once, at residue 0.
            if(!isPerSequence) {
                break;
            }

            residue += options.charactersPerLine;
        }
    }

    private boolean isLabelRoom(SequenceGraphTrack subPanel, Point2D location, Point2D locationOfNameLabel) {
        // Needs nameWidth + 2 of track height and, when a name label is given, that much vertical
        // gap to it: with a name width of 12, a track at y 110 under a name at y 100 fails,
        // because a gap of 10 is under 14.
        int heightRequired = viewer.renderer.getNameWidth() + 2;
        return subPanel.getHeight() >= heightRequired && (locationOfNameLabel == null || Math.abs(location.getY() - locationOfNameLabel.getY()) >= heightRequired);
    }

    private boolean hasRoomForExtraLabels() {
        // The comparison is strict, so equal sizes leave no room.
        return viewer.layout.residueHeight > viewer.renderer.getNameWidth();
    }

    public boolean hasSequenceAt(int row) {
        // Rejects -1 and graph rows as well as rows out of range.
        if(row < 0 || row >= viewer.getSequenceCount()) {
            return false;
        }
        if(this.viewer.getSequence(row) == null) {
            return false;
        }
        return true;
    }

    private Image getReferenceIcon(int row) {
        if(hasSequenceAt(row)) {
            boolean rolloverIcon = viewer.referenceSelection.getRollover() == row;
            boolean pressedIcon = viewer.referenceSelection.getPressed() == row;

            // Pressed while still hovered shows the pressed image; hovering or pressing alone
            // shows the rollover image.
            if(pressedIcon && rolloverIcon) {
                return goToReferencePressImage;
            } else if(rolloverIcon || pressedIcon) {
                return goToReferenceRollImage;
            } else {
                return goToReferenceImage;
            }
        }

        // With no sequence there is no icon, so drawLabel reserves no slot for one.
        return null;
    }

    /**
     * Arguments bind by position: paintRow passes its isShowTrack flag as calculating, its
     * calculating flag as ignoreTruncation, and its antialiased flag as isShowTrack.
     */
    private void drawLabel(Point2D location, double dx, Graphics2D g, GeneiousGraphics2D g2, String name, Color color, boolean calculating, SequenceGraphTrack track, boolean ignoreTruncation, boolean isShowTrack, Image imageLabel) {
        int imageWidth = 0;
        int widthAllowedForString = 0;
        if(track != null) {
            // The text is fitted to the track's scale bar width; without a track the allowance
            // starts at 0.
            widthAllowedForString = track.getGraph().getScaleBarWidth();
        }
        if(imageLabel != null) {
            // Waits for the icon to load so drawImage below has its pixels; the icon's 18-pixel
            // slot widens the allowance and pushes the text right.
            IconUtilities.waitForImageToLoad(imageLabel);
            imageWidth = 9 * 2;
            widthAllowedForString += imageWidth;
            dx += imageWidth;
        }
        // The disabled-track suffix takes precedence over the calculating suffix, and neither
        // suffixed name is truncated.
        if(track != null && track.isDisabled()) {
            name += " (disabled since sequence has been modified)";
        } else {
            if(calculating) {
                name += " (calculating ...)";
            } else if(!ignoreTruncation) {
                name = viewer.renderer.fitText(name, widthAllowedForString);
            }
        }

        int off = options.getBaselineOffset();
        int y = (int)location.getY();
        int baseline = y + off;
        // With leftOffset 10, a margin width of 5 and dx 0, the text starts at 19; with an icon it
        // starts at 37, and the icon is drawn at 19.
        int x = (int)(4 + options.leftOffset + (dx + viewer.margins.getWidth()));
        Rectangle nameBounds = viewer.renderer.getNameBounds();
        final Rectangle nameLabelRect = new Rectangle(nameBounds);
        // The name box is centred vertically on the label's y, so the scale bar can sit just to
        // its right.
        nameLabelRect.translate((int)x, y - nameBounds.height/2);
        if(track != null) {
            // A true ignoreTruncation also adds the renderer's spacing before the scale bar.
            track.paintScaleBar(g, g2, x + nameLabelRect.width + (ignoreTruncation ? viewer.renderer.getSpacing() : 0), (int)location.getY(), isShowTrack);
        }
        g2.setColor(color);
        g2.drawString(name, x, baseline);
        if (imageLabel != null) {
            // y - 7 centres the icon on the label line; getGoToReferenceHit tests the same 7-pixel
            // half height.
            g.drawImage(imageLabel, x - imageWidth, y - 7, viewer.component);
        }
    }

    private CanvasLayout.ResidueLocation getHitInfo(Point point) {
        CanvasLayout.ResidueLocation hit = viewer.canvas.hitTest(point, false, true, false);

        // In wrapped mode, the hit's row is mapped through the residue map into the first visible
        // range; a result that is not a translation row becomes -2, meaning no label there.
        if(viewer.layout.isWrapped()) {
            List<SequenceViewerRenderer.ResidueRange> visibleRanges = viewer.selection.getRanges();
            int sequenceRow = hit.sequence;
            if(sequenceRow >= 0 && visibleRanges != null && visibleRanges.size() > 0) {
                int translatedRow = getTranslatedIndex(visibleRanges.get(0), viewer.residueMap.getRowFor(sequenceRow));
                if(translatedRow >= 0 && isTranslationRow(translatedRow)) {
                    hit.sequence = translatedRow;
                } else {
                    hit.sequence = -2;
                }
            }
        }
        return hit;
    }

    public int getGoToReferenceHit(Point point) {
        int result;
        if(!viewer.renderer.isReady()) {
            return -2;
        }
        CanvasLayout.ResidueLocation hit = getHitInfo(point);
        if(hit.sequence == -2) {
            result = -2;
        } else {
            int sequenceRow = hit.sequence;
            if(!hasSequenceAt(sequenceRow)) {
                result = -2;
            } else {
                double x = point.getX();
                double y = point.getY();
                Point2D nameIconCentre = viewer.canvas.locate(sequenceRow, hit.residue, CanvasLayout.CanvasPosition.NAMES, null);
                double startX = nameIconCentre.getX();
                double startY = nameIconCentre.getY();
                // The hit box runs 17 pixels right of the names location and 7 above and below it,
                // matching the icon's slot.
                if(x >= startX && x <= startX + 17 && y >= startY - 7 && y <= startY + 7) {
                    result = sequenceRow;
                } else {
                    result = -2;
                }
            }
        }
        return result;
    }

    public int getSequenceRowAt(Point point, boolean relaxed) {
        int result;

        if(!viewer.renderer.isReady()) {
            return -2;
        } else if(getGoToReferenceHit(point) >= -1) {
            return -2;
        }

        CanvasLayout.ResidueLocation hit = getHitInfo(point);
        if(hit.sequence == -2) {
            result = -2;
        } else if(point.getX() >= (viewer.component.getVisibleRect().getX() + options.leftOffset + options.getLeftEdge() - 10)) {
            result = -2;
        } else if((point.getX() < (options.leftOffset + viewer.margins.getWidth()))) {
            result = -2;
        } else {
            int sequenceRow = hit.sequence;

            if(!relaxed) {
                // Strict mode rejects points lower than the hovered row's height below its top,
                // such as gaps between rows.
                Point2D topOfHoveredSequence = viewer.canvas.locate(sequenceRow, hit.residue, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
                int height = viewer.layout.getRowWidth(sequenceRow);
                if(point.getY() > topOfHoveredSequence.getY() + height) {
                    result = -2;
                } else {
                    result = sequenceRow;
                }
            } else {
                // Relaxed mode maps a negative row to row 0.
                if(sequenceRow < 0) {
                    result = 0;
                } else {
                    result = sequenceRow;
                }
            }
        }
        return result;
    }

    private Point getLabelPosition(RenderTarget.RenderContext context, boolean considerWidth) {
        if (!viewer.layout.isSequenceInfoVisible() || !viewer.settings.isShowingSequenceInfo()) {
            return null;
        }
        AffineTransform transform = context.transform;
        Font font = options.getSequenceFont();
        int selectionPadding = 5;
        double maxSelectionY = context.visibleBounds.getMaxY();

        int selectionCentreX;
        int selectionMinY = (int)((CanvasMetrics)viewer.metrics).getTop();
        if(transform != null) {
            // With considerWidth, the metrics' centre and vertical bounds go through the
            // transform's scale and translation; otherwise they stay in metric coordinates, which
            // paintSequenceInfo uses for the bounds it returns.
            if(considerWidth) {
                selectionCentreX = (int)((CanvasMetrics)viewer.metrics).getLeft() + (int)((CanvasMetrics)viewer.metrics).getWidth() / 2;
                selectionCentreX = (int)(transform.getScaleX() * selectionCentreX + transform.getTranslateX());
                selectionMinY = (int)(transform.getScaleY() * selectionMinY + transform.getTranslateY());
                maxSelectionY = (int)(transform.getScaleY() * maxSelectionY + transform.getTranslateY());
            } else {
                selectionCentreX = (int)((CanvasMetrics)viewer.metrics).getCentreX();
                selectionMinY = (int)((CanvasMetrics)viewer.metrics).getTop();
            }

        } else {
            // Without a transform, the label centres on the visible part of the component.
            selectionCentreX = (int)viewer.component.getVisibleRect().getCenterX();
        }
        // Keeps one text line plus 5 pixels of padding above the bottom: with a bottom at 200 and
        // 12-pixel characters, the top is at most 183.
        selectionMinY = Math.min(selectionMinY, (int)(maxSelectionY - StringDimensionUtilities.getFontCharacterHeight(font) - selectionPadding));

        return new Point(selectionCentreX, selectionMinY);
    }

    public Rectangle paintSequenceInfo(RenderTarget.RenderContext context, boolean actuallyPaint) {
        Point point = getLabelPosition(context, true);
        if(point == null) {
            return null;
        }

        Graphics2D g = context.graphics;
        AffineTransform transform = context.transform;
        Color textColour;
        if(transform != null) {
            textColour = Color.black;
            try {
                // Undoes the context transform so text is drawn at device size; the transform is
                // reapplied after painting. A transform that cannot be inverted ends in a
                // RuntimeException.
                g.transform(transform.createInverse());
            } catch (NoninvertibleTransformException e) {
                throw new RuntimeException(e);
            }
        } else {
            textColour = new Color(64, 64, 64);
        }

        Font font = options.getSequenceFont();
        // Both lines are trimmed to the full metrics width less 10.
        int maxTextWidth = (int)((CanvasMetrics)viewer.metrics).getHalfWidth() * 2 - 10;

        String name = viewer.renderer.getSequenceName(0, false);
        // Digits are grouped and the unit appended, so 12345 becomes "12,345 bp".
        String length = String.format("%,d", viewer.sequence.getLength(0)) + " bp";
        name = StringDimensionUtilities.trimToWidth(name, font, maxTextWidth, 0, g);
        length = StringDimensionUtilities.trimToWidth(length, font, maxTextWidth, 0, g);

        int textHeight = StringDimensionUtilities.textHeight(name, font);
        int width = Math.max(StringDimensionUtilities.textWidth(name, font), StringDimensionUtilities.textWidth(length, font));

        if (actuallyPaint) {
            g.setColor(textColour);
            g.setFont(font);
            // The name sits just above point.y and the length just below it, each centred on
            // point.x.
            drawCenteredString(g, point.x, point.y - 1 - textHeight / 2, name);
            drawCenteredString(g, point.x, point.y + 1 + textHeight / 2, length);
        }

        if(transform != null) {
            g.transform(transform);
        }
        // The bounds are measured in metric coordinates, so pixel sizes are divided by the
        // transform's scale: 100 pixels at scale 2 become 50.
        point = getLabelPosition(context, false);
        if(transform != null) {
            width /= transform.getScaleX();
            textHeight /= transform.getScaleY();
        }
        // Covers both text lines and the 2-pixel gap between them.
        return new Rectangle(point.x - width / 2, point.y - textHeight, width, textHeight * 2 + 2);
    }

    public Rectangle getSequenceInfoBounds(RenderTarget.RenderContext context) {
        // Runs the same layout as painting but draws nothing.
        return paintSequenceInfo(context, false);
    }

    private static void drawCenteredString(Graphics2D g, int xCentre, int y, String label) {
        Font font = g.getFont();
        int x = xCentre - StringDimensionUtilities.textWidth(label, font) / 2;
        // Moves y from the text's vertical centre to its baseline.
        y += StringDimensionUtilities.getFontBaseOffsetFromCentre(g, font);
        g.drawString(label, x, y);
    }

    public int getTranslatedIndex(SequenceViewerRenderer.ResidueRange range, int row) {
        // The range's maximum is inclusive, so maximum + 1 is passed as the upper bound.
        return viewer.residueMap.findIndex(row, range.minimum, range.maximum + 1);
    }

    public boolean isTranslationRow(int row) {
        assert(viewer.layout.isWrapped());

        List<SequenceViewerRenderer.ResidueRange> visibleRanges = viewer.selection.getRanges();
        if(visibleRanges.isEmpty()) {
            return false;
        }

        int sequenceRow = viewer.residueMap.getRowFor(row);
        // Row -1 and rows marked by the translation map count; without reduced spacing, so does a
        // row that maps back to itself through the first visible range.
        return row == -1 ||
                viewer.translationMap.isTranslationRow(row) ||
                (!viewer.layout.isReducedSpacing() && getTranslatedIndex(visibleRanges.get(0), sequenceRow) == row);
    }
}
