/*
 * Paints the annotation-track labels and colour columns beside each sequence row in the viewer,
 * and turns mouse input over those labels into hover status, a popup menu and drag-to-reorder of
 * tracks. paintAnnotations walks the above and below items of a sequence and hands each to
 * paintTrack, which draws the colour columns, the label or expanded qualifier list, and a shared
 * popup button. Mouse handlers share hoverLocation, pressed and dragState with painting: a press
 * records the hovered button, drags build an AnnotationDrag and move tracks between sets, and
 * release either commits the move as an undoable edit or opens the menu. Painting must happen
 * before a drag starts, because the drag reuses the canvasWidth last stored by paintTrack.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SelectionAnnotationState;
import com.nordedex.plugins.sequenceviewer.editing.MoveTracks;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.FontUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class AnnotationTrackPainter {
    /**
     * One button shared by every painter; paintTrack reconfigures it on each call and stamps it
     * into the graphics with paint(g2), so its state reflects only the track most recently
     * painted.
     */
    private static javax.swing.JButton popupButton = new GButton();
    /**
     * Track whose popup button the mouse is over or was pressed on; set by press, move and drag
     * handlers, cleared on release, and read by paintTrack to decide whether the button shows a
     * border.
     */
    private SequenceViewerLocations.Location hoverLocation;
    /**
     * Non-null only between the first drag event that finds a track under the drag start and the
     * following release.
     */
    private AnnotationDrag dragState;

    /**
     * True from a press to the next release; together with hoverLocation it makes the painted
     * popup button appear selected.
     */
    boolean pressed = false;
    private SequenceViewerContext context;

    private static final int TRACK_LEFT_MARGIN = 5;
    private static final int ICON_SIZE = 16;
    private static final int MAX_COLUMN_WIDTH = 8;
    private static final int QUALIFIER_INDENT = 3;
    private static final int LABEL_GAP = 4;
    private static final int ROW_SPACING = 6;
    private static final int BUTTON_GAP = 4;
    /**
     * Last width passed to paintTrack, kept so that onMouseDragged can give the same width to
     * AnnotationDrag.create; stays 0 if nothing has been painted yet.
     */
    private int canvasWidth = 0;

    public AnnotationTrackPainter(SequenceViewerContext context) {
        this.context = context;
    }

    /**
     * Paints the annotation tracks into the row.
     *
     * @param sequenceIndex sequence index
     * @param row row to paint
     * @param graphics surface to paint into
     * @param preview if true, tracks are painted normally even while dragging and the popup button is omitted
     * @param canvasWidth the width available for painting annotations
     * @param xOffset where we start painting
     */
    public void paintAnnotations(int sequenceIndex, int row, GeneiousGraphics2D graphics, boolean preview, int canvasWidth, double xOffset) {
        // Nothing is drawn while the show-annotations option is off, or when the sequence has no
        // track set.
        if (!(Boolean) context.settings.options.showAnnotationsOption.getValue()) {
            return;
        }

        if (context.viewerManager.getTrackSet(sequenceIndex) == null) {
            return;
        }

        // Tracks above the residues are painted first, then those below; the isAbove flag selects
        // which layouter position the locator uses for the track's top.
        for (AnnotationTrackItem item : context.viewerManager.getAboveItems(sequenceIndex)) {
            paintTrack(item, sequenceIndex, row, graphics, preview, true, canvasWidth, xOffset);
        }
        for (AnnotationTrackItem item : context.viewerManager.getBelowItems(sequenceIndex)) {
            paintTrack(item, sequenceIndex, row, graphics, preview, false, canvasWidth, xOffset);
        }
    }

    private void paintTrack(AnnotationTrackItem item, int sequenceIndex, int row, GeneiousGraphics2D graphics, boolean preview, boolean isAbove, int canvasWidth, double xOffset) {
        // Stored before any early return, so even a skipped track updates the width later used for
        // drags.
        this.canvasWidth = canvasWidth;
        Utils.checkSwingThread();

        AnnotationHandle position = item.getHandle();

        if (!(graphics instanceof SequenceViewerGeneiousGraphicsImplementation)) {
            return;
        }
        // Everything after this point is drawn shifted right by xOffset; every return below undoes
        // the translate first, and any new exit path must do the same or later painting on this
        // graphics is misplaced.
        Graphics2D g2 = ((SequenceViewerGeneiousGraphicsImplementation) graphics).getGraphicsIfFlat();
        g2.translate(xOffset, 0);

        // the dragged track is drawn as a translucent image instead
        if (!preview && dragState != null && position.getSequenceIndex() == dragState.position.getSequenceIndex() && position.getIndex() == dragState.position.getIndex()) {
            dragState.paint2(g2, context.canvas);
            g2.translate(-xOffset, 0);
            return;
        }

        SequenceViewerAnnotationTrack track = context.viewerManager.getTrack(position);

        // Tracks that are missing, not expandable or have zero display height are skipped, as are
        // negative indices.
        if (track == null || !track.isExpandable() || track.getDisplayHeight() == 0) {
            g2.translate(-xOffset, 0);
            return;
        }

        if (position.getIndex() < 0) {
            g2.translate(-xOffset, 0);
            return;
        }

        SequenceViewerLocations.CanvasPosition canvasPosition = isAbove ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int top = (int) context.locator.positionOf(sequenceIndex, row, canvasPosition, position, null).getY();
        int center = top + track.getRowHeight() / 2;

        // Column width is capped at MAX_COLUMN_WIDTH and shrinks only when space is short; e.g.
        // right edge 200 and canvasWidth 100 give 274, and with 3 colorers 274/3 - 1 = 90, so the
        // width stays 8 and columns start at 291, 282, 273.
        int columnsRightMargin = context.metrics.getRightEdge() + canvasWidth - ICON_SIZE - 10;
        int numColors = context.viewerManager.getColorers().size();
        int columnWidth = numColors > 0 ? Math.min(MAX_COLUMN_WIDTH, columnsRightMargin/numColors - 1) : MAX_COLUMN_WIDTH;
        for (int i = 0; i < context.viewerManager.getColorers().size(); i++) {
            AnnotationColorer colorer = (AnnotationColorer) context.viewerManager.getColorers().get(i);
            // Each colour column shows the track's value for that colorer's key, drawn from the
            // right edge leftwards, one pixel apart.
            graphics.setColor(AnnotationColorer.getColor(track.getValue(colorer.getKey())));
            graphics.fillRect(context.metrics.getRightEdge() + canvasWidth - (i + 1) * (columnWidth+1), top + 1, columnWidth, track.getRowHeight() - 1);
        }

        if (context.selection.isSelected(track)) {
            graphics.setColor(Color.GREEN.darker().darker());
        } else {
            graphics.setColor(UI.General.getTextColor());
        }
        g2.setFont(context.metrics.getFont());

        // The button is highlighted only when the hover matches this track index, row and
        // sequence, so the same track in other rows stays plain.
        boolean showingPopup = hoverLocation != null && hoverLocation.handle.getIndex() == position.getIndex() && hoverLocation.row == row && hoverLocation.sequenceIndex == sequenceIndex;

        double topOffset = FontUtilities.getTextTopOffset(g2, graphics.getFont());

        int actualRightEdge = context.metrics.getRightEdge() + canvasWidth;
        // Label space removes the icon, 9 pixels per colour column, a 10-pixel gap and the left
        // margin from the right edge, so long names are truncated before they reach the colour
        // columns.
        int maxLabelWidth = actualRightEdge - (ICON_SIZE + ((numColors) * 9)) - 10 - context.margins.getLeftMargin();
        String string = FontUtilities.truncateText(track.getName(), context.metrics.getFont(), maxLabelWidth, 0, g2);

        // Label x is 5 + 16 + 5 = 26 pixels plus the left margin, just right of the popup icon;
        // getQualifierBounds uses the same value.
        int left = TRACK_LEFT_MARGIN + ICON_SIZE + 5 + context.margins.getLeftMargin();
        if(hasQualifiers(track) && track.isExpanded()) {
            paintQualifiers(track, string, graphics, g2, topOffset, left, top, canvasWidth);
        } else {
            graphics.drawString(string, left, (int)(center + topOffset));
        }

        // Preview paints skip the button, so images captured for drags, and other preview output,
        // carry no control chrome.
        if (!preview) {
            Rectangle buttonBounds = getButtonBounds(track);
            popupButton.setOpaque(false);
            popupButton.setBackground(new Color(0, 0, 0, 0));
            popupButton.setIcon(IconUtilities.getIcons("popup_16_center.png").getIcon16());
            popupButton.setText("");
            popupButton.setSize(new Dimension(buttonBounds.width, buttonBounds.height));
            popupButton.setSelected(showingPopup && pressed);
            popupButton.setBorderPainted(showingPopup);
            popupButton.setContentAreaFilled(showingPopup);
            // The button is painted at the origin of its own bounds, so the graphics are moved to
            // the button's spot in the track and then moved back by the same amounts.
            g2.translate(buttonBounds.getX(), top + buttonBounds.getY());
            popupButton.paint(g2);
            g2.translate(-buttonBounds.getX(), -top - buttonBounds.getY());
        }
        
        g2.translate(-xOffset, 0);
    }

    private boolean hasQualifiers(SequenceViewerAnnotationTrack track) {
        return track.isExpandable() && !track.getQualifiers().isEmpty();
    }

    private Rectangle getButtonBounds(SequenceViewerAnnotationTrack track) {
        // Collapsed tracks centre the button vertically in the track row; expanded tracks with
        // qualifiers pin it beside the first text line, e.g. a track row height of 20 gives a
        // button top of 10 - 8 = 2.
        int centerY = hasQualifiers(track) && track.isExpanded() ? getButtonCenterY() : track.getRowHeight() / 2;
        return new Rectangle(TRACK_LEFT_MARGIN + context.margins.getLeftMargin(), centerY - ICON_SIZE / 2, ICON_SIZE, ICON_SIZE);
    }

    private int getButtonCenterY() {
        // Vertical centre of the first line of an expanded track: 4 pixels of top padding plus
        // half the metrics row height.
        return 4 + context.metrics.getRowHeight() / 2;
    }

    private Rectangle getQualifierBounds() {
        // Bounds, relative to the track top, of the title line of an expanded track, starting at
        // the label x and ending at the metrics right edge; onMouseMoved uses it to decide whether
        // to show a status message.
        int left = TRACK_LEFT_MARGIN + ICON_SIZE + 5 + context.margins.getLeftMargin();
        int rowHeight = context.metrics.getRowHeight();
        return new Rectangle(left, getButtonCenterY() - rowHeight / 2, context.metrics.getRightEdge() - left, rowHeight);
    }

    /**
     * Height is 4 pixels of padding on each side of one row, plus the qualifier rows when
     * expanded; e.g. rowHeight 14 with 3 qualifiers gives 14 + 4 + (6 + 42 + 8) + 4 = 78.
     */
    int getTrackHeight(SequenceViewerAnnotationTrack track) {
        int rowHeight = context.metrics.getRowHeight();
        int height = rowHeight;
        height += 4;
        if(track.isExpanded()) {
            int qualifierCount = track.getQualifiers().size();
            if(qualifierCount > 0) {
                height += ROW_SPACING + qualifierCount * rowHeight + ((qualifierCount - 1) * LABEL_GAP);
            }
        }
        return height + 4;
    }

    private void paintQualifiers(SequenceViewerAnnotationTrack track, String string, GeneiousGraphics2D graphics, Graphics2D g2, double topOffset, int left, int top, int canvasWidth) {
        int baseY;
        int rowHeight = context.metrics.getRowHeight();
        // Qualifier text may run to the right edge of the canvas minus 5; a negative width is
        // clamped to 0 so truncation never gets a negative limit.
        int maxWidth = context.metrics.getRightEdge() + canvasWidth - 5 - left;
        maxWidth = Math.max(0, maxWidth);

        Font font = context.metrics.getFont();
        Font boldFont = font.deriveFont(Font.BOLD);
        double boldTop = FontUtilities.getTextTopOffset(g2, boldFont);

        g2.setFont(font);
        // The title is drawn on the same centre line as the popup button, then qualifier rows
        // follow after ROW_SPACING, each rowHeight + LABEL_GAP below the last, matching
        // getTrackHeight.
        baseY = top + getButtonCenterY();
        graphics.drawString(string, left, (int)(baseY + topOffset));
        baseY += rowHeight + ROW_SPACING;
        for (SequenceAnnotationQualifier qualifier : track.getQualifiers()) {
            String name = qualifier.getName();
            String displayedName = FontUtilities.truncateText(name + ": ", boldFont, maxWidth, 0, g2);
            g2.setFont(boldFont);
            graphics.drawString(displayedName, left, (int)(baseY + boldTop));
            // Truncation changes the string only when it does not fit, so equality means the bold
            // name fits in full and there is room to start the value.
            if(displayedName.equals(name + ": ")) {
                //we only draw the actual value if we could display the name
                int valueLeft = context.canvas.textWidth(name + ": ", boldFont) + left + 5;
                g2.setFont(font);
                graphics.drawString(FontUtilities.truncateText(qualifier.getValue(), font, Math.max(0, context.metrics.getRightEdge() + canvasWidth - 5 - valueLeft), 0, g2), valueLeft, (int)(baseY + topOffset));
            }
            baseY += rowHeight + LABEL_GAP;
        }
    }

    public void onMousePressed(MouseEvent e, SequenceViewerLocations.Location location) {
        // A press counts as a popup press only when it falls inside the button bounds of the track
        // under the location; otherwise any earlier hover is dropped.
        AnnotationHandle position = findPositionAt(e.getPoint(), location);
        if (position != null) {
            hoverLocation = new SequenceViewerLocations.Location(location.sequenceIndex, location.row, position, 0);
        } else {
            hoverLocation = null;
        }

        pressed = true;
    }

    private AnnotationHandle findPositionAt(Point p, SequenceViewerLocations.Location location) {
        // Handle built from the location's sequence index and residue, with Integer.MIN_VALUE as
        // its last argument, and used to look up the track under the point.
        AnnotationHandle handle = new AnnotationHandle(location.sequenceIndex, location.residue, Integer.MIN_VALUE);
        Rectangle bounds = getButtonBounds(context.viewerManager.getTrack(handle));
        return isPointInRectangle(p, location, bounds) ? handle : null;
    }

    private boolean isPointInRectangle(Point p, SequenceViewerLocations.Location location, Rectangle bounds) {
        AnnotationHandle handle = new AnnotationHandle(location.sequenceIndex, location.residue, Integer.MIN_VALUE);

        // Converts the point to coordinates relative to the track's top by subtracting the
        // locator's y for that track; x is compared unchanged, so the bounds must use canvas x
        // coordinates.
        Point2D position = context.locator.positionOf(location.sequenceIndex, location.row,
                context.viewerManager.getTrackSet(location.sequenceIndex).getTrackPosition(context.viewerManager.getTrack(handle)), handle, null);
        
        return bounds.contains(new Point(p.x, p.y - (int)position.getY()));
    }

    private static AnnotationHandle findPositionInCanvas(SequenceViewerContext context, Point p) {
        SequenceViewerLocations.Location l = context.locator.locate(p, false, true);
        // A negative residue means the point is outside every track, so callers get null and treat
        // the drag or hover as being off the canvas.
        return l.residue < 0 ? null : new AnnotationHandle(l.sequenceIndex, l.residue, Integer.MIN_VALUE);
    }

    public void onMouseReleased(SequenceViewerLocations.Location location, MouseEvent e) {
        pressed = false;
        if (dragState != null) {
            // The dragged track stops being drawn as an image before the lists are compared.
            context.viewerManager.getTrack(dragState.position).setDragging(false);

            AnnotationTrackSet trackSet = context.viewerManager.getTrackSet(location.sequenceIndex);
            List<SequenceViewerAnnotationTrack> tracksAboveResidues = trackSet.getAboveTracks();
            List<SequenceViewerAnnotationTrack> tracksBelowResidues = trackSet.getBelowTracks();
            int rowCount = trackSet.getVisibleCount();
            
            // The set's current above and below lists and visible count are compared with those
            // captured when the drag began; on any difference the set is put back to the captured
            // lists and a MoveTracks edit holding the current positions is added to the undo
            // manager.
            if(!dragState.previousTracks.equals(tracksBelowResidues) || !dragState.tracks.equals(tracksAboveResidues) || dragState.rowCount != rowCount) {
                trackSet.setTrackLists(dragState.tracks, dragState.previousTracks, dragState.rowCount);

                MoveTracks edit = new MoveTracks(location.sequenceIndex, getTrackPositions(tracksAboveResidues), getTrackPositions(tracksBelowResidues), rowCount);
                context.undoManager.addEdit(edit);
            }
            
            dragState = null;
        } else if (hoverLocation != null) {
            // A release with no drag but a recorded hover opens the track's action menu at the
            // location supplied by SelectionAnnotationState.
            JPopupMenu menu = new JPopupMenu();
            menu.setInvoker(context.canvas);
            menu.setLightWeightPopupEnabled(true);
            SequenceViewerAnnotationTrack track = context.viewerManager.getTrack(hoverLocation.handle);
            SequenceViewerAnnotationTrackActions.addActions(
                    menu,
                    context,
                    track.getAnnotation().getName(),
                    location.sequenceIndex,
                    true
            );
            menu.setLocation(SelectionAnnotationState.getMenuLocation());
            menu.setVisible(true);
        } else {
            context.statusBar.clearStatus(location.sequenceIndex);
        }
        // Every release path clears the hover, so the button loses its highlight on the refresh
        // that follows.
        hoverLocation = null;

        context.refresh();
    }

    /**
     * Turns tracks into their handles in the same order, as MoveTracks needs.
     */
    private static List<AnnotationHandle> getTrackPositions(List<SequenceViewerAnnotationTrack> tracks) {
        List<AnnotationHandle> list = new ArrayList<AnnotationHandle>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            list.add(track.getHandle());
        }
        return list;
    }

    public void onMouseDragged(SequenceViewerLocations.Location location, Point dragStart, Point p) {
        // The track under the drag start decides both whether a drag can begin and which track the
        // drag is over on later events.
        AnnotationHandle canvasPosition = findPositionInCanvas(context, dragStart);

        if (dragState == null) {
            // create returns null when the drag start is not over a track, so dragState stays null
            // and the next drag event tries again.
            dragState = AnnotationDrag.create(context, location, dragStart, p, canvasWidth);
        } else {
            dragState.setCurrentPoint(p);
            SequenceViewerLocations.Location l = context.locator.locate(dragStart, false, true);
            int originalSequence =dragState.position.getSequenceIndex();
            AnnotationTrackSet trackSet = context.viewerManager.getTrackSet(originalSequence);
            // Points at or above the metrics top offset mean the drag began in the top area, which
            // moveTrack receives as moveAbove.
            boolean moveAbove = dragStart.getY() <= context.metrics.getTopOffset();

            //if we drag on top of another track, add the dragged track to the new track
            boolean isOverlapping = canvasPosition != null && canvasPosition.getIndex() != dragState.position.getIndex() && canvasPosition.getSequenceIndex() == dragState.position.getSequenceIndex();
            
            // Over a different track of the same sequence, the dragged track is moved next to it,
            // on the side isAboveTrack reports, and the layout is rebuilt at once so the next
            // event sees the new order.
            if(isOverlapping) {
                boolean above = trackSet.isAboveTrack(context.viewerManager.getTrack(canvasPosition), context.viewerManager.getTrack(dragState.position));

                context.viewerManager.getTrackSet(l.sequenceIndex).moveTrack(context.viewerManager.getTrack(dragState.position), above, moveAbove);

                refreshTracks();
            } else {
                //if we drag out of the canvas, add the dragged track to the viewports drop spot
                if(l.residue < 0) {
                    // Off the canvas, the drop counts as above when it is left of the track margin
                    // on the same sequence or over an earlier sequence.
                    Boolean above = (l.sequenceIndex == originalSequence && l.offsetX < -TRACK_LEFT_MARGIN) || (l.sequenceIndex < originalSequence);

                    // A non-null side is passed to moveTrack only when it differs from the side
                    // the track is on now; otherwise, or when the set is missing, null is passed.
                    if(trackSet == null || (!above && trackSet.isBelowTrack(dragState.position)) || (above && !trackSet.isBelowTrack(dragState.position))) {
                        above = null;
                    }

                    context.viewerManager.getTrackSet(location.sequenceIndex).moveTrack(context.viewerManager.getTrack(dragState.position), above, moveAbove);

                    refreshTracks();
                }
            }
       }

        if(canvasPosition == null) return;


        SequenceViewerAnnotationTrack track = context.viewerManager.getTrack(canvasPosition);
        // During a drag the hover follows the dragged track: it is set when the start point lies
        // on the dragged track and cleared once the track there no longer matches the hovered
        // index.
        if(hoverLocation == null) {
            if(track != null && dragState.position != null && track.getSequenceLocation().getHandle().getIndex() == dragState.position.getIndex()) {
                hoverLocation = new SequenceViewerLocations.Location(dragState.position.getSequenceIndex(), 0, dragState.position, 0);
            }
        } else {
            if(track == null || track.getSequenceLocation().getHandle().getIndex() != hoverLocation.handle.getIndex()) {
                hoverLocation = null;
            }
        }

        context.refresh();
    }

    private void refreshTracks() {
        // Layout is rebuilt before invalidating and repainting so that painting uses the new track
        // order.
        context.viewerManager.rebuildLayout();
        context.viewerManager.invalidate();
        context.refresher.requestRepaint(true);
    }

    public void onMouseMoved(MouseEvent e, SequenceViewerLocations.Location location) {
        AnnotationHandle previousPosition = hoverLocation != null ? hoverLocation.handle : null;
        AnnotationHandle handle = findPositionAt(e.getPoint(), location);
        if (handle != null) {
            hoverLocation = new SequenceViewerLocations.Location(location.sequenceIndex, location.row, handle, 0);
        } else {
            hoverLocation = null;
        }
        // Handles are compared by reference and findPositionAt builds a new handle on every hit,
        // so the event is consumed on any button hit and whenever a hover ends.
        if (previousPosition != handle) {
            e.consume();
        }

        AnnotationHandle pos = new AnnotationHandle(location.sequenceIndex, location.residue, Integer.MIN_VALUE);
        SequenceViewerAnnotationTrack track = context.viewerManager.getTrack(pos);
        if (track != null && hoverLocation == null) {
            // An expanded track gives a status message only while the pointer is on its title
            // line; elsewhere the status is cleared.
            if (hasQualifiers(track) && track.isExpanded() && !isPointInRectangle(e.getPoint(), location, getQualifierBounds())) {
                context.statusBar.setStatus((String) null);
            } else {
                // Description comes first, then each visible qualifier other than Description; the
                // first qualifier after other text is preceded by two breaks and later ones by
                // one, e.g. "Gene X<br><br><b>a:</b> 1<br><b>b:</b> 2".
                StringBuilder builder = new StringBuilder();
                String description = track.getValue("Description");
                if(description != null) {
                    builder.append(stripHtmlTags(description));
                }
                boolean setSomeStatus = false;
                for (SequenceAnnotationQualifier qualifier : track.getAnnotation().getQualifiers()) {
                    if(qualifier.isHidden()) {
                        continue;
                    }
                    if(!qualifier.getName().equals("Description")) {
                        if (builder.length() > 0) {
                            builder.append("<br>");
                            if (!setSomeStatus) builder.append("<br>");
                        }
                        setSomeStatus = true;
                        builder.append("<b>").append(qualifier.getName()).append(":</b> ").append(stripHtmlTags(qualifier.getDisplayedValue(true)));
                    }
                }
                if (builder.length() > 0) {
                    // The whole message is wrapped in html tags, which is why stripHtmlTags
                    // removes the same tags from each embedded value first.
                    context.statusBar.setStatus("<html>" + builder.append("</html>"));
                }
            }

            for (int i = 0; i < context.viewerManager.getColorers().size(); i++) {
                AnnotationColorer colorer = (AnnotationColorer) context.viewerManager.getColorers().get(i);

                String value = track.getValue(colorer.getKey());
                // Empty colorer values are shown as an italic placeholder rather than an empty
                // string.
                if (value.length() == 0) value = "<i>No Value...</i>";

                // Hover hit areas are 8-pixel columns stepping 9 pixels left from the metrics
                // right edge, checked after the description message so a hit replaces it.
                Rectangle bounds = new Rectangle(context.metrics.getRightEdge() - (i + 1) * 9, 1, 8, track.getRowHeight() - 1);
                if (isPointInRectangle(e.getPoint(), location, bounds)) {
                    context.statusBar.setStatus("<html><b>" + colorer.getKey() + "</b>: " + value + "</html>");
                }
            }
        } else {
            context.statusBar.setStatus((String) null);
        }
    }

    private String stripHtmlTags(String string) {
        // Tags are matched case-insensitively and removed by length, so " <HTML>abc</HTML> "
        // becomes "abc"; tags inside the text are left as they are.
        String toReturn = string.trim();
        String startTag = "<html>";
        String endTag = "</html>";
        if(toReturn.toLowerCase().startsWith(startTag)) {
            toReturn = toReturn.substring(startTag.length());
        }
        if(toReturn.toLowerCase().endsWith(endTag)) {
            toReturn = toReturn.substring(0, toReturn.length() - endTag.length());
        }
        return toReturn;
    }
    
    public int getPreferredWidth(SequenceViewerAnnotationTrack track, Font font) {
        // Collapsed width is icon area plus the name plus 9 pixels per colorer; an expanded track
        // widens to its longest qualifier line, with both name and value measured in bold.
        int labelWidth = getLabelWidth(track.getName(), font);
        if(track.isExpanded()) {
            int colorGroupWidth = context.viewerManager.getColorers().size() * 9;
            for (SequenceAnnotationQualifier qualifier : track.getQualifiers()) {
                String displayedName = qualifier.getName() + ": ";
                labelWidth = Math.max(labelWidth, TRACK_LEFT_MARGIN + ICON_SIZE + 5 + context.canvas.textWidth(displayedName, font.deriveFont(Font.BOLD)) + 5 + context.canvas.textWidth(qualifier.getValue(), font.deriveFont(Font.BOLD)) + 5
                + colorGroupWidth);
            }
        }
        return labelWidth;
    }

    public int getPreferredHeight(SequenceViewerAnnotationTrack track, Font font) {
        // Depends only on the colorer count, e.g. 3 colorers give 16 + 12 = 28; the track and font
        // arguments are not read.
        return ICON_SIZE + context.viewerManager.getColorers().size() * 4;
    }

    private int getLabelWidth(String name, Font font) {
        return TRACK_LEFT_MARGIN + ICON_SIZE + 5 + context.canvas.textWidth(name, font) + context.viewerManager.getColorers().size() * 9;
    }


    /**
     * Snapshot taken when a drag starts: the image of the dragged track, the offset for drawing it
     * under the mouse, and the above and below track lists and visible count used to compare and
     * restore on release.
     */
    private static class AnnotationDrag {
        final AnnotationHandle position;
        final Image image;
        final Point origin;
        Point currentPoint;
        /**
         * Holds the above-residue tracks; previousTracks holds the below-residue tracks.
         */
        final List<SequenceViewerAnnotationTrack> tracks;
        final List<SequenceViewerAnnotationTrack> previousTracks;
        final int rowCount;

        private AnnotationDrag(AnnotationHandle position, Image image, Point origin, Point currentPoint, List<SequenceViewerAnnotationTrack> tracksAboveResidues, List<SequenceViewerAnnotationTrack> tracksBelowResidues, int rowCount) {
            this.position = position;
            this.image = image;
            this.origin = origin;
            this.currentPoint = currentPoint;
            this.tracks = tracksAboveResidues;
            this.previousTracks = tracksBelowResidues;
            this.rowCount = rowCount;
        }

        public static AnnotationDrag create(SequenceViewerContext context, SequenceViewerLocations.Location location, Point dragStart, Point p, int canvasWidth) {
            AnnotationHandle canvasPosition = findPositionInCanvas(context, dragStart);

            if (canvasPosition == null) return null;
            AnnotationHandle position = findPositionInCanvas(context, dragStart);

            AnnotationTrackSet trackSet = context.viewerManager.getTrackSet(canvasPosition.getSequenceIndex());
            SequenceViewerAnnotationTrack theDraggedTrack = context.viewerManager.getTrack(canvasPosition);
            Point2D pos = context.locator.positionOf(canvasPosition.getSequenceIndex(), location.row,
                    trackSet.getTrackPosition(theDraggedTrack), canvasPosition, null);
            // Origin cancels the first mouse point and adds the track's top, so the image first
            // appears where the track was and then moves by exactly the mouse's movement.
            Point origin = new Point(-p.x, -p.y + (int)pos.getY());

            // Horizontal position of the residues at the caret row, minus half the viewport width;
            // it sets how far the canvas is shifted when painted into the image.
            double yOffset = context.locator.positionOf(canvasPosition.getSequenceIndex(), context.getCaretLocation().row, SequenceViewerLocations.CanvasPosition.RESIDUES, (AnnotationHandle)null, (Point2D.Double)null).getX() - context.scrollPane.getScroll().getViewportBorderBounds().width / 2;
            AnnotationTrackSet trackSet2 = context.viewerManager.getTrackSet(location.sequenceIndex);

            List<SequenceViewerAnnotationTrack> tracksAboveResidues = trackSet2.getAboveTracks();
            List<SequenceViewerAnnotationTrack> tracksBelowResidues = trackSet2.getBelowTracks();
            int rowCount = trackSet2.getVisibleCount();

            // Image width is the scroll pane width minus the settings panel, and its height covers
            // one track; transparent pixels (ARGB) let paint2 blend it over the canvas.
            BufferedImage image = new BufferedImage(context.scrollPane.getWidth() - context.settings.getPanel().getWidth(), theDraggedTrack.getDisplayHeight() + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setClip(0, 0, context.scrollPane.getWidth() - context.settings.getPanel().getWidth(), theDraggedTrack.getDisplayHeight() + 2);
            graphics.setFont(context.metrics.getFont());

            // Shifting up by the track's top puts the dragged track at the image's top; dragState
            // is still null here, so paintTrack draws this track normally rather than as a drag
            // image.
            graphics.translate(0, -(int)pos.getY());
            context.renderer.annotationPainter.paintAnnotations(location.sequenceIndex, location.row, new SequenceViewerGeneiousGraphicsImplementation(graphics), false, canvasWidth, 0);

            // When the metrics are locked, the drag is on the caret's sequence and the track is
            // shown in the top set, the scroll pane's top component is painted instead of the
            // canvas and no top offset is applied.
            boolean topComponentDrag = context.metrics.isLocked() && location.sequenceIndex == context.caret.getSequenceIndex() && trackSet.isTrackShown(position, true);
            graphics.translate(2*context.metrics.getRightEdge() - yOffset, !context.metrics.isDetached() && !topComponentDrag ? context.metrics.getTopOffset() : 0);
            // Printing options are set only while the canvas paints into the image and are reset
            // to null right after.
            context.canvas.setPrintingOptions(new SequenceViewerPrintingOptions(context, true, false));
            if(topComponentDrag) {
                context.scrollPane.getTopComponent().paint(graphics);
            } else {
                context.canvas.paint(graphics);
            }
            context.canvas.setPrintingOptions(null);

            // Marked as dragging only after the image is captured, so the capture shows the track
            // normally.
            theDraggedTrack.setDragging(true);

            return new AnnotationDrag(position, image, origin, p, tracksAboveResidues, tracksBelowResidues, rowCount);
        }

        public void setCurrentPoint(Point p) {
            this.currentPoint = p;
        }

        public void paint2(Graphics2D g2, ImageObserver observer) {
            Composite oldComposite = g2.getComposite();
            // Drawn at half opacity with SRC_ATOP, and the old composite is restored so later
            // painting is not blended.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
            int x = currentPoint.x + origin.x;
            int y = currentPoint.y + origin.y;
            g2.drawImage(image, x, y, observer);
            g2.setComposite(oldComposite);
        }
    }
}
