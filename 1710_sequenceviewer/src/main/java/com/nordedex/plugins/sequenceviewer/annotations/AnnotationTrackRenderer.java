/*
 * Draws the header strip of each annotation track row beside a sequence and handles the mouse on
 * it. paintTracks walks the lanes above and then below a sequence. For each track it draws colour
 * swatches (one per colorer qualifier), the track name, and a popup icon stamped with a shared
 * button. The mouse methods share hoverLocation, hoverActive and dragPreview. mousePressed marks
 * an icon as pressed, mouseDragged builds a translucent image of the dragged row and reorders
 * tracks as it goes, and mouseReleased records a finished move, opens the track menu or selects
 * the sequence, while mouseMoved keeps hover state and tooltips current.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.PointerUtils;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.CanvasPosition;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.Location;
import com.nordedex.plugins.sequenceviewer.editing.MoveTracksAction;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.utilities.TextMeasurement;
import com.nordedex.utilities.Utils;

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

public class AnnotationTrackRenderer {
    /**
     * One button instance is shared by every renderer and is not added to any container here;
     * paintTrack reconfigures it for each track and paints it as a stamp for the popup icon.
     */
    private static JButton popupButton = new GButton();

    /**
     * Track whose popup icon is under the pointer or was pressed; null when the pointer is off
     * every icon.
     */
    private Location hoverLocation;
    /**
     * Non-null only while a track header is being dragged; holds the snapshot taken when the drag
     * began.
     */
    private AnnotationDragPreview dragPreview;
    private SequenceViewerContext viewer;
    /**
     * True between mousePressed and mouseReleased; together with a matching hoverLocation it makes
     * the icon paint as pressed.
     */
    boolean hoverActive = false;

    private static final int ICON_LEFT_MARGIN = 5;
    private static final int ICON_SIZE = 16;
    /**
     * Upper limit in pixels on each colour swatch column; one pixel of gap follows each column.
     */
    private static final int MAX_COLUMN_WIDTH = 8;
    private static final int TEXT_PADDING = 3;
    /**
     * Width given to the last paintTrack call; mouseDragged hands it to the drag preview so the
     * snapshot is painted at the same width.
     */
    private int canvasWidth = 0;

    public AnnotationTrackRenderer(SequenceViewerContext v) {
        this.viewer = v;
    }

    /**
     * Does nothing when track headers are switched off or the sequence has no track set; otherwise
     * lanes above the residues are drawn before lanes below, each with its matching isForward
     * flag.
     */
    public void paintTracks(int seqIndex, int residueIndex, GeneiousGraphics2D graphics, boolean isPrinting, int canvasWidth, double scrollPosition) {
        if (!viewer.controlPanel.annotationOptions.showTrackHeaders.getValue()) {
            return;
        }
        if (viewer.trackManager.getTrackSet(seqIndex) == null)
            return;

        List<AnnotationLane> rows = viewer.trackManager.getLanesAbove(seqIndex);
        for (AnnotationLane lane : rows) {
            paintTrack(lane, seqIndex, residueIndex, graphics, isPrinting, true, canvasWidth, scrollPosition);
        }

        List<AnnotationLane> reverseRows = viewer.trackManager.getLanesBelow(seqIndex);
        for (AnnotationLane lane : reverseRows) {
            paintTrack(lane, seqIndex, residueIndex, graphics, isPrinting, false, canvasWidth, scrollPosition);
        }
    }

    /**
     * Drawing happens only for the flat graphics implementation. Every exit below undoes the
     * scroll translation, so the Graphics2D is handed back with its original transform.
     */
    private void paintTrack(AnnotationLane lane, int seqIndex, int residueIndex, GeneiousGraphics2D graphics, boolean isPrinting, boolean isForward, int canvasWidth, double scrollPosition) {
        this.canvasWidth = canvasWidth;

        Utils.checkThread();
        AnnotationLocation annotationLocation = lane.getLocation();
        if(graphics instanceof SequenceViewerGeneiousGraphicsImplementation) {
            Graphics2D g2 = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getGraphicsIfFlat();
            g2.translate(scrollPosition, 0);

            // While dragging, the dragged lane's slot shows the translucent preview image instead
            // of its header; printing ignores the preview.
            if(!isPrinting && (dragPreview != null)) {
                if(annotationLocation.getSequenceIndex() == dragPreview.location.getSequenceIndex() && annotationLocation.getRow() == dragPreview.location.getRow()) {
                    dragPreview.draw(g2, viewer.canvas);
                    g2.translate(-scrollPosition, 0);
                    return;
                }
            }

            SequenceViewerAnnotationTrack track = viewer.trackManager.findTrackById(annotationLocation);
            if(track == null) {
                g2.translate(-scrollPosition, 0);
                return;
            }
            // Hidden, zero-height and negative-row tracks draw nothing.
            if(!track.isVisible() || track.getHeight() == 0) {
                g2.translate(-scrollPosition, 0);
                return;
            }
            if (annotationLocation.getRow() < 0) {
                g2.translate(-scrollPosition, 0);
                return;
            }

            CanvasPosition position;
            if(isForward) {
                position = CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES;
            }
            else {
                position = CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
            }

            // y is the top of this track's row and cy its vertical centre, which places the name's
            // baseline.
            Point2D location = viewer.locationMapper.getCanvasPoint(seqIndex, residueIndex, position, annotationLocation, null);
            int y = (int)location.getY();
            int cy = y + track.getRowHeight() / 2;

            int residueWidth = viewer.settings.getHeaderWidth();
            int compareColumnsWidth = viewer.trackManager.getColorers().size();

            // Swatch width: xStart is the header's right edge less the icon and a 10 pixel margin,
            // split evenly among colorers less one pixel, capped at 8. E.g. header 100, canvas
            // 200, three colorers: xStart 274, 274 / 3 - 1 = 90, so colWidth is 8.
            int xStart = residueWidth + canvasWidth - ICON_SIZE - 10;
            int colWidth;
            if (compareColumnsWidth > 0) {
                colWidth = Math.min(MAX_COLUMN_WIDTH, xStart / compareColumnsWidth - 1);
            } else {
                colWidth = MAX_COLUMN_WIDTH;
            }
            for (int i = 0; i < viewer.trackManager.getColorers().size(); i++) {
                AnnotationColorer colorer = viewer.trackManager.getColorers().get(i);
                graphics.setColor(AnnotationColorer.getColor(track.getQualifierValue(colorer.getQualifierName())));
                // Columns fill leftward from the header's right edge, column i starting (i + 1) *
                // (colWidth + 1) left of it. With colWidth 8 and right edge 300, the first covers
                // 291 to 298 and the second 282 to 289. Each colour comes from this track's value
                // of that colorer's qualifier.
                graphics.fillRect(residueWidth + canvasWidth - (i + 1) * (colWidth + 1), y + 1, colWidth, track.getRowHeight() - 1);
            }

            graphics.setColor(Color.black);
            // Highlighted tracks get their name in dark green instead of black.
            if(viewer.trackHighlighter.isHighlighted(track)) {
                graphics.setColor(Color.GREEN.darker().darker());
            }

            g2.setFont(viewer.settings.getAnnotationFont());
            
            // The icon counts as hovered only when sequence, residue index and row all match the
            // stored hoverLocation.
            boolean isHovered = hoverLocation != null && hoverLocation.annotationLocation.getRow() == annotationLocation.getRow() && hoverLocation.residueIndex == residueIndex && hoverLocation.sequenceIndex == seqIndex;

            final double fontHeight = TextMeasurement.getBaselineOffset(g2, graphics.getFont());

            // Room for the name is the header width minus the swatch columns at their 8 pixel
            // maximum, the icon, a 10 pixel margin and the name indent. The truncated name starts
            // after margin, icon and margin past the indent, with its baseline offset below the
            // row centre.
            int maxWidth = canvasWidth + residueWidth - (compareColumnsWidth * (MAX_COLUMN_WIDTH + 1) + ICON_SIZE) - 10 - viewer.nameIndent.getWidth();
            graphics.drawString(TextMeasurement.truncate(track.getDisplayName(), viewer.settings.getAnnotationFont(), maxWidth, 0, g2), ICON_LEFT_MARGIN + ICON_SIZE + ICON_LEFT_MARGIN + viewer.nameIndent.getWidth(), (int)(cy + fontHeight));

            // The icon is drawn only on screen. The shared button looks pressed only while hovered
            // with the mouse down, shows border and background only while hovered, and is painted
            // into the icon rectangle by translating there and back.
            if(!isPrinting) {
                Rectangle r = iconBounds(track);
                popupButton.setOpaque(false);
                popupButton.setBackground(new Color(0, 0, 0, 0));
                popupButton.setIcon(IconUtilities.getIcons("popup_16_center.png").getIcon16());
                popupButton.setText("");
                popupButton.setSize(new Dimension(r.width, r.height));
                popupButton.setSelected(isHovered && hoverActive);
                popupButton.setBorderPainted(isHovered);
                popupButton.setContentAreaFilled(isHovered);
                g2.translate(r.getX(), y + r.getY());
                popupButton.paint(g2);
                g2.translate(-r.getX(), -y - r.getY());
            }
            g2.translate(-scrollPosition, 0);
        }
    }

    /**
     * Icon rectangle relative to the track row's top-left corner, after the left margin and name
     * indent and centred vertically; a row height of 24 gives y = 12 - 8 = 4.
     */
    private Rectangle iconBounds(SequenceViewerAnnotationTrack track) {
        return new Rectangle(ICON_LEFT_MARGIN + viewer.nameIndent.getWidth(), track.getRowHeight() / 2 - ICON_SIZE / 2, ICON_SIZE, ICON_SIZE);
    }

    /**
     * A press on an icon remembers that track and marks the button pressed; a press elsewhere
     * clears the hover, which mouseReleased reads to choose between the popup menu and selecting
     * the sequence.
     */
    public void mousePressed(MouseEvent e, Location location) {
        AnnotationLocation annotationLocation = findLocation(e.getPoint(), location);
        if(annotationLocation!=null) {
            hoverLocation = new Location(location.sequenceIndex, location.residueIndex, annotationLocation, 0);
        } else {
            hoverLocation = null;
        }
        hoverActive = true;
    }

    /**
     * Returns the row's track location when the point falls inside that track's popup icon, else
     * null; Integer.MIN_VALUE fills the third part of the location, as in every track lookup by
     * sequence and row in this class.
     */
    private AnnotationLocation findLocation(Point point, Location canvasLocation) {
        AnnotationLocation testLocation = new AnnotationLocation(canvasLocation.sequenceIndex, canvasLocation.annotationRow, Integer.MIN_VALUE);
        if(containsPoint(point, canvasLocation, iconBounds(viewer.trackManager.findTrackById(testLocation)))) {
            return testLocation;
        } else {
            return null;
        }
    }

    /**
     * Shifts the point's y to be relative to the top of the track's row, leaving x unchanged, and
     * tests it against a row-relative rectangle such as iconBounds. The row top comes from
     * locationMapper with the canvas position the track set gives for this track.
     */
    private boolean containsPoint(Point point, Location canvasLocation, Rectangle icon) {
        AnnotationLocation testLocation = new AnnotationLocation(canvasLocation.sequenceIndex, canvasLocation.annotationRow, Integer.MIN_VALUE);
        SequenceViewerAnnotationTrack track = viewer.trackManager.findTrackById(testLocation);
        Point2D relativeCanvasPosition = viewer.locationMapper.getCanvasPoint(canvasLocation.sequenceIndex, canvasLocation.residueIndex, viewer.trackManager.getTrackSet(canvasLocation.sequenceIndex).getCanvasPosition(track), testLocation, null);
        int y = (int) relativeCanvasPosition.getY();

        Point pt = new Point(point.x, point.y - y);
        return icon.contains(pt);
    }

    /**
     * Maps a canvas point to the track row under it; null when the point is not on a track row,
     * which shows as a negative annotationRow.
     */
    private static AnnotationLocation locationAt(SequenceViewerContext viewer, Point startPoint) {
        Location start = viewer.locationMapper.getLocation(startPoint, false, true);
        if(start.annotationRow < 0) {
            return null;
        }
        return new AnnotationLocation(start.sequenceIndex, start.annotationRow, Integer.MIN_VALUE);
    }

    /**
     * Ends a press or a drag; in every case it clears the pressed flag and the hover and repaints.
     */
    public void mouseReleased(Location target, MouseEvent event) {
        hoverActive = false;
        if(dragPreview != null) {
            // return the dragged track to its non dragging state
            viewer.trackManager.findTrackById(dragPreview.location).setDragging(false);

            AnnotationTrackSet tracks = viewer.trackManager.getTrackSet(target.sequenceIndex);
            List<SequenceViewerAnnotationTrack> currentAboveTracks = tracks.getAboveTracks();
            List<SequenceViewerAnnotationTrack> currentBelowTracks = tracks.getBelowTracks();
            int currentLayoutHeight = tracks.getVisibleCount();

            // The lists captured at drag start are compared with the current ones. If the order,
            // sides or visible count changed, the track set is put back to the captured state and
            // the current arrangement goes to the action history as a MoveTracksAction. If nothing
            // changed, no action is recorded.
            if(!dragPreview.newTracks.equals(currentBelowTracks) || !dragPreview.oldTracks.equals(currentAboveTracks) || dragPreview.layoutHeight != currentLayoutHeight) {
                tracks.setTrackLists(dragPreview.oldTracks, dragPreview.newTracks, dragPreview.layoutHeight);
                MoveTracksAction moveAction = new MoveTracksAction(target.sequenceIndex, toLocations(currentAboveTracks), toLocations(currentBelowTracks), currentLayoutHeight);
                viewer.actionHistory.addAction(moveAction);
            }
            dragPreview = null;
        } else {
            // Without a drag, a release after pressing an icon opens that track's action menu at
            // the pointer; a release anywhere else selects the sequence.
            if(hoverLocation != null) {
                JPopupMenu popupMenu = new JPopupMenu();
                popupMenu.setInvoker(viewer.canvas);
                popupMenu.setLightWeightPopupEnabled(true);

                SequenceViewerAnnotationTrack track = viewer.trackManager.findTrackById(hoverLocation.annotationLocation);
                SequenceViewerAnnotationTrackActions.populateTrackMenu(popupMenu, viewer, track.getAnnotation().getName(), target.sequenceIndex, true);
                popupMenu.setLocation(PointerUtils.getPointerLocation());
                popupMenu.setVisible(true);
            } else {
                viewer.interaction.selectSequence(target.sequenceIndex);
            }
        }
        hoverLocation = null;
        viewer.repaintCanvas();
    }

    /**
     * Collects each track's location into a new list in the same order.
     */
    private static List<AnnotationLocation> toLocations(List<SequenceViewerAnnotationTrack> tracks) {
        List<AnnotationLocation> locations = new ArrayList<AnnotationLocation>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            locations.add(track.getLocation());
        }
        return locations;
    }

    /**
     * Called for each drag step. testPoint and the target location are both looked up from
     * startPoint; the first call creates the preview and later calls move the image and reorder
     * tracks.
     */
    public void mouseDragged(Location start, Point startPoint, Point pt) {
        AnnotationLocation testPoint = locationAt(viewer, startPoint);

        if(dragPreview == null) {
            // create returns null when startPoint is not on a track row; dragPreview then stays
            // null and the next drag event tries again.
            dragPreview = AnnotationDragPreview.create(viewer, start, startPoint, pt, canvasWidth);
        }
        else {
            dragPreview.setCurrentPoint(pt);

            Location end = viewer.locationMapper.getLocation(startPoint, false, true);
            int startSequenceIndex = dragPreview.location.getSequenceIndex();
            AnnotationTrackSet tracks = viewer.trackManager.getTrackSet(startSequenceIndex);
            // isAbove records whether startPoint lies within the top area height.
            boolean isAbove = startPoint.getY() <= viewer.settings.getTopAreaHeight();
            // isInList means startPoint is on another row of the dragged track's sequence;
            // moveTrack then receives whether that row's track is above the dragged one.
            boolean isInList = testPoint != null && testPoint.getRow() != dragPreview.location.getRow() && testPoint.getSequenceIndex() == dragPreview.location.getSequenceIndex();

            if(isInList) {
                boolean below = tracks.isTrackAbove(viewer.trackManager.findTrackById(testPoint), viewer.trackManager.findTrackById(dragPreview.location));
                viewer.trackManager.getTrackSet(end.sequenceIndex).moveTrack(viewer.trackManager.findTrackById(dragPreview.location), below, isAbove);
                refreshViewer();
            }
            else if(end.annotationRow < 0) { //we are outside on the residues
                // Over the residues: && binds before ||, so the flag is true on the same sequence
                // with yOffset under -5, or on an earlier sequence. It becomes null unless it
                // would move the track to the other side: false for a track already below, true
                // for one not below, and a missing track set all give null.
                Boolean insertedTracks = end.sequenceIndex == startSequenceIndex && end.yOffset < -5 || end.sequenceIndex < startSequenceIndex;
                if(tracks == null)
                {
                    insertedTracks = null;
                } else if (!insertedTracks && tracks.isBelowTrack(dragPreview.location)) {
                    insertedTracks = null;
                } else if (insertedTracks && !tracks.isBelowTrack(dragPreview.location)) {
                    insertedTracks = null;
                }
                viewer.trackManager.getTrackSet(start.sequenceIndex).moveTrack(viewer.trackManager.findTrackById(dragPreview.location), insertedTracks, isAbove);
                refreshViewer();
            }
        }

        // During a drag the hover follows the track under startPoint.
        if(testPoint == null) {
            return;
        }

        SequenceViewerAnnotationTrack annotationTrack = viewer.trackManager.findTrackById(testPoint);

        // Hover is set to the dragged track when the row under startPoint is its row, and cleared
        // once that row differs.
        if(hoverLocation == null) {
            if(annotationTrack != null
               && dragPreview.location!=null
               && annotationTrack.getLane().getLocation().getRow() == dragPreview.location.getRow()) {

                hoverLocation = new Location(dragPreview.location.getSequenceIndex(), 0, dragPreview.location, 0);
            }
        } else {
            if(annotationTrack == null || !(annotationTrack.getLane().getLocation().getRow() == hoverLocation.annotationLocation.getRow())) {
                hoverLocation = null;
            }
        }
        viewer.repaintCanvas();
    }

    /**
     * After each move the track lists are rebuilt, then laid out, then the canvas size is updated,
     * in this order.
     */
    private void refreshViewer() {
        viewer.trackManager.rebuildTracks();
        viewer.trackManager.updateLayout();
        viewer.sizeUpdater.update(true);
    }

    /**
     * Updates the hover from the icon under the pointer, then sets or clears the tooltip.
     */
    public void mouseMoved(MouseEvent event, Location location) {
        AnnotationLocation originalHoverLocation = null;
        if (hoverLocation != null) {
            originalHoverLocation = hoverLocation.annotationLocation;
        }

        AnnotationLocation annotationLocation = findLocation(event.getPoint(), location);
        if(annotationLocation == null) {
            hoverLocation = null;
        } else {
            hoverLocation = new Location(location.sequenceIndex, location.residueIndex, annotationLocation, 0);
        }
        // The comparison is by reference and findLocation builds a new object each time. So the
        // event is consumed whenever the pointer is on an icon or has just left one, and passes on
        // only while it stays off icons.
        if (originalHoverLocation != annotationLocation) {
            event.consume();
        }


        AnnotationLocation testLocation = new AnnotationLocation(location.sequenceIndex, location.annotationRow, Integer.MIN_VALUE);
        SequenceViewerAnnotationTrack track = viewer.trackManager.findTrackById(testLocation);

        // A tooltip appears only on a track row away from its icon; on the icon or off any track
        // it is cleared.
        if(track != null && hoverLocation == null) {
            StringBuilder toolTipTextBuilder = new StringBuilder();
            String description = track.getQualifierValue("Description");
            if (description != null) {
                toolTipTextBuilder.append(stripHtmlTags(description));
            }

            // Description comes first, then each visible qualifier other than Description. A blank
            // line separates the description from the first qualifier: with A and B,
            // "d<br><br><b>A:</b> a<br><b>B:</b> b". Without a description the first qualifier has
            // no break before it.
            boolean addBreak = false;
            for(SequenceAnnotationQualifier qualifier : track.getAnnotation().getQualifiers()) {
                if (!qualifier.isHidden() && !qualifier.getName().equals("Description")) {
                    if (toolTipTextBuilder.length() > 0) {
                        toolTipTextBuilder.append("<br>");
                        if (!addBreak) {
                            toolTipTextBuilder.append("<br>");
                        }
                    }
                    addBreak = true;
                    toolTipTextBuilder.append("<b>").append(qualifier.getName()).append(":</b> ").append(stripHtmlTags(qualifier.getDisplayedValue(true)));
                }
            }

            if(toolTipTextBuilder.length() > 0) {
                viewer.interaction.setToolTipText("<html>" + toolTipTextBuilder.append("</html>"));
            }

            // A point over a colour column replaces the tooltip with that column's qualifier name
            // and value, shown in italics as No Value when empty; these rectangles are
            // row-relative, stepping left from the header width by 9 pixels at the full 8 pixel
            // width.
            for (int i = 0; i < viewer.trackManager.getColorers().size(); i++) {
                AnnotationColorer colorer = viewer.trackManager.getColorers().get(i);
                String value = track.getQualifierValue(colorer.getQualifierName());
                if (value.length() == 0) {
                    value = "<i>No Value...</i>";
                }
                Rectangle rect = new Rectangle(viewer.settings.getHeaderWidth() - (i + 1) * (MAX_COLUMN_WIDTH + 1), 1, MAX_COLUMN_WIDTH, track.getRowHeight() - 1);
                if (containsPoint(event.getPoint(), location, rect)) {
                    viewer.interaction.setToolTipText("<html><b>" + colorer.getQualifierName() + "</b>: " + value + "</html>");
                }
            }
        } else {
            viewer.interaction.setToolTipText((String) null);
        }
    }

    /**
     * After trimming, removes one leading <html> and one trailing </html>, matched
     * case-insensitively, so values can sit inside the tooltip's single html wrapper; "
     * <HTML>x</HTML> " gives "x".
     */
    private String stripHtmlTags(String text) {
        text = text.trim();
        String startTag = "<html>";
        String endTag = "</html>";
        if (text.toLowerCase().startsWith(startTag)) {
            text = text.substring(startTag.length());
        }
        if (text.toLowerCase().endsWith(endTag)) {
            text = text.substring(0, text.length() - endTag.length());
        }
        return text;
    }

    /**
     * Width a track header needs for its margins, icon, name and all colour columns.
     */
    public int getLabelWidth(SequenceViewerAnnotationTrack track, Font font) {
        return measureText(track.getDisplayName(), font);
    }

    /**
     * Depends only on the number of colorers: 16 plus 4 per colorer, so three colorers give 28.
     */
    public int getTrackHeight(SequenceViewerAnnotationTrack track, Font font) {
        return ICON_SIZE + viewer.trackManager.getColorers().size() * 4;
    }

    /**
     * E.g. a name 60 pixels wide with two colorers needs 5 + 16 + 5 + 60 + 2 * 9 = 104.
     */
    private int measureText(String text, Font font) {
        int residueWidth = viewer.canvas.textWidth(text, font);
        return ICON_LEFT_MARGIN + ICON_SIZE + ICON_LEFT_MARGIN + residueWidth + viewer.trackManager.getColorers().size() * (MAX_COLUMN_WIDTH + 1);
    }

    /**
     * Snapshot of one drag: the dragged track's location, a picture of its header row, the offset
     * that keeps the picture under the pointer, the latest pointer position, and the track lists
     * and visible count from before the drag, which mouseReleased compares and restores.
     */
    private static class AnnotationDragPreview {
        final AnnotationLocation location;
        final Image image;
        final Point origin;
        Point currentPoint;
        final List<SequenceViewerAnnotationTrack> oldTracks;
        final List<SequenceViewerAnnotationTrack> newTracks;
        final int layoutHeight;

        private AnnotationDragPreview(AnnotationLocation location, Image image, Point origin, Point currentPoint, List<SequenceViewerAnnotationTrack> oldTracks, List<SequenceViewerAnnotationTrack> newTracks, int layoutHeight) {
            this.location = location;
            this.image = image;
            this.origin = origin;
            this.currentPoint = currentPoint;
            this.oldTracks = oldTracks;
            this.newTracks = newTracks;
            this.layoutHeight = layoutHeight;
        }

        public static AnnotationDragPreview create(SequenceViewerContext viewer, Location location, Point startPoint, Point pt, int canvasWidth) {
            // Only a start point on a track row yields a preview.
            AnnotationLocation sourceAnnotation = locationAt(viewer, startPoint);
            if(sourceAnnotation == null) {
                return null;
            }

            AnnotationLocation testPoint = locationAt(viewer, startPoint);

            AnnotationTrackSet tracks = viewer.trackManager.getTrackSet(sourceAnnotation.getSequenceIndex());

            SequenceViewerAnnotationTrack track = viewer.trackManager.findTrackById(sourceAnnotation);
            Point2D ptFrom = viewer.locationMapper.getCanvasPoint(sourceAnnotation.getSequenceIndex(), location.residueIndex, tracks.getCanvasPosition(track), sourceAnnotation, null);
            // origin puts the image at x 0 on the row's top at the first pointer position. With pt
            // (40, 130) and row top 120, origin is (-40, -10), and a later pointer at (40, 150)
            // puts the image at y 140.
            Point origin = new Point(- pt.x, - pt.y + (int)ptFrom.getY());

            // Approximate left edge of the visible canvas: the x of the view's current residue
            // less half the viewport width.
            double scroll = viewer.locationMapper.getCanvasPoint(sourceAnnotation.getSequenceIndex(), viewer.getViewLocation().residueIndex, CanvasPosition.RESIDUES, (AnnotationLocation)null, null).getX() - viewer.scrollPanel.getScroll().getViewportBorderBounds().width / 2;

            AnnotationTrackSet fromTracks = viewer.trackManager.getTrackSet(location.sequenceIndex);
            List<SequenceViewerAnnotationTrack> aboveTracks = fromTracks.getAboveTracks();
            List<SequenceViewerAnnotationTrack> belowTracks = fromTracks.getBelowTracks();
            int layoutHeight = fromTracks.getVisibleCount();
            //We do this so that the image doesn't go underneath the control panel
            int width = viewer.scrollPanel.getWidth() - viewer.controlPanel.getPanel().getWidth();

            // The image is one pixel taller than the track; shifting up by the row top and
            // clipping keeps only the dragged row when every header of the sequence is painted
            // into it.
            BufferedImage image = new BufferedImage(width, track.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            g2.setClip(0, 0, width, track.getHeight() + 2);

            g2.setFont(viewer.settings.getAnnotationFont());

            g2.translate(0, -(int)ptFrom.getY());
            viewer.painters.trackRenderer.paintTracks(location.sequenceIndex, location.residueIndex, new SequenceViewerGeneiousGraphicsImplementation(g2), false, canvasWidth, 0);
            // Compare view requires compare mode, this sequence being the compare reference, and
            // the track being shown; the top component is then painted instead of the canvas, with
            // no top-area offset.
            boolean isCompareView = viewer.settings.isCompareMode() && location.sequenceIndex == viewer.compareReference.getSequenceIndex() && tracks.isTrackShown(testPoint, true);
            // The row's canvas content is shifted right by twice the header width less the scroll,
            // and down by the top area height unless it is hidden or in compare view.
            g2.translate(2 * viewer.settings.getHeaderWidth() - scroll, viewer.settings.isTopAreaHidden() || isCompareView ? 0 : viewer.settings.getTopAreaHeight());

            // Printing options are set only for this paint and reset to null right after it.
            viewer.canvas.setPrintingOptions(new SequenceViewerPrintingOptions(viewer, true, false));
            if (isCompareView) {
                viewer.scrollPanel.getTopComponent().paint(g2);
            }
            else
            {
                viewer.canvas.paint(g2);
            }
            viewer.canvas.setPrintingOptions(null);

            // we just need to hide it and cause a refresh later to show it again
            track.setDragging(true);
            // The preview's location is testPoint, found from startPoint the same way as
            // sourceAnnotation.
            return new AnnotationDragPreview(testPoint, image, origin, pt, aboveTracks, belowTracks, layoutHeight);
        }

        public void setCurrentPoint(Point currentPoint) {
            this.currentPoint = currentPoint;
        }

        /**
         * Draws the image at half opacity with SRC_ATOP, offset by origin from the current
         * pointer, then restores the previous composite for later drawing.
         */
        public void draw(Graphics2D graphics, ImageObserver observer) {
            Composite c = graphics.getComposite();
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
            int x = currentPoint.x + origin.x;
            int y = currentPoint.y + origin.y;
            graphics.drawImage(image, x, y, observer);
            graphics.setComposite(c);
        }
    }
}
