/*
 * Paints the header of each annotation track beside a sequence (coloured qualifier swatches, a
 * truncated label and a popup-menu button) and handles mouse input on those headers.
 * paintAnnotations paints every track laid out above a sequence, then every track below it. While
 * a track is being dragged, that track is replaced by a half-transparent snapshot held in
 * DragState. mousePressed and mouseMoved set selectedLocation when the pointer is over a popup
 * button. mouseDragged creates the DragState on its first call and reorders tracks on later calls,
 * and mouseReleased commits a reorder as an edit, opens the track menu, or selects the sequence;
 * selectedLocation, dragState and popupPressed are the state shared between painting and these
 * handlers.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.Location;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.editing.MoveTracks;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.TextMetrics;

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

public class AnnotationInteractionHandler {
    
    /**
     * One static button is shared by all instances and is only painted into the graphics as a
     * stamp, so paintTrack must set every property it depends on before each paint.
     */
    private static JButton popupButton = new GButton();
    
    /**
     * Track whose popup button is under the pointer or was pressed. It is set by the mouse
     * handlers, cleared on release, and read by paintTrack to draw that button with a border and
     * fill.
     */
    private Location selectedLocation;
    /**
     * Non-null from the first mouseDragged call that starts on a track until mouseReleased.
     */
    private DragState dragState;

    /**
     * True between press and release; together with the selected track it makes the button paint
     * as pressed.
     */
    boolean popupPressed = false;
    private SequenceViewerManager context;

    /**
     * popupRadius is half of popupSize; it centres the 16 px button in a row and caps the width of
     * each colour swatch.
     */
    private static final int popupLeftInset = 5;
    private static final int popupSize = 16;
    private static final int popupRadius = 8;
    private static final int spacing = 3;

    /**
     * Last drawOffset passed to paintTrack, reused when mouseDragged repaints the header into the
     * drag snapshot.
     */
    private int drawOffset = 0;

    public AnnotationInteractionHandler(SequenceViewerManager context) {
        this.context = context;
    }

    /**
     * Does nothing when the annotations toggle is off or the sequence has no track list.
     */
    public void paintAnnotations(int sequenceIndex, int selectionIndex, GeneiousGraphics2D painter, boolean printing, int drawOffset, double xOffset) {
        if(!((Boolean)context.controls.annotationsToggle.setting.getValue()))return;
        if(context.annotations.getTrackList(sequenceIndex) == null) return;

        for (SequenceAnnotationLayout layout : context.annotations.getLayoutsAbove(sequenceIndex)) {
            paintTrack(layout, sequenceIndex, selectionIndex, painter, printing, true, drawOffset, xOffset);
        }
        for (SequenceAnnotationLayout layout : context.annotations.getLayoutsBelow(sequenceIndex)) {
            paintTrack(layout, sequenceIndex, selectionIndex, painter, printing, false, drawOffset, xOffset);
        }

    }

    /**
     * Shifts g by xOffset and must undo that shift on every exit after it, which is why each early
     * return first translates back by -xOffset. Any other graphics implementation returns before
     * the shift.
     */
    private void paintTrack(SequenceAnnotationLayout layout, int sequenceIndex, int selectionIndex, GeneiousGraphics2D painter, boolean printing, boolean above, int drawOffset, double xOffset ) {
        this.drawOffset = drawOffset;

        Utils.checkThread();
        AnnotationPosition annotationPos = layout.getTrack();
        if (!(painter instanceof SequenceViewerGeneiousGraphicsImplementation))
            return;

        Graphics2D g = ((SequenceViewerGeneiousGraphicsImplementation)painter).getGraphicsIfFlat();
        g.translate(xOffset, 0.0);
        // The track being dragged is drawn as the snapshot instead of its live header, except when
        // printing.
        if(!printing && dragState != null && annotationPos.getSequenceIndex() == dragState.location.getSequenceIndex() && annotationPos.getTrackIndex() == dragState.location.getTrackIndex()) {
            dragState.draw(g, context.canvas);

            g.translate(-xOffset, 0.0);
            return;
        }

        SequenceViewerAnnotationTrack track = context.annotations.getTrack(annotationPos);
         
        if(track == null || !track.isVisible() || track.getHeight() == 0) 
        {
            g.translate(-xOffset, 0.0);
            return;
        }
        if(annotationPos.getTrackIndex() < 0) {
            g.translate(-xOffset, 0.0);
            return;
        }
                
        SequenceViewerLocations.CanvasPosition position = (above ?
        		SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : 
        		SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES);
        // y is the top of the track row in canvas coordinates; the label is centred on textY, half
        // a row lower.
        int y = (int) context.locations.getPositionForAnnotation(sequenceIndex, selectionIndex, position, annotationPos, null).getY();

        int textY = y + track.getRowHeight()/2;

        // Swatch width is popupRadius unless that many swatches would not fit. Example: column
        // width 200, drawOffset 0: 200-16-10 = 174; 3 colourers give min(8, 174/3-1 = 57) = 8,
        // while 30 colourers give min(8, 5-1) = 4.
        int maxColourerWidth = context.layout.getColumnWidth() + drawOffset - popupSize - 10;
        int colorerWidth = context.annotations.getColorers().size() > 0 ? Math.min(popupRadius, (maxColourerWidth / context.annotations.getColorers().size()) - 1): popupRadius;

        for(int i = 0; i < context.annotations.getColorers().size(); i++)
        {
            painter.setColor(AnnotationColorer.hashToColor(track.getValue(context.annotations.getColorers().get(i).getQualifier())));
            // Swatches run right to left from the column's right edge, each colorerWidth wide with
            // a 1 px gap; with width 8 the first starts at 200-9 = 191.
            painter.fillRect(context.layout.getColumnWidth() + drawOffset - ((i + 1)*(colorerWidth + 1)), 
                    y + 1, colorerWidth, track.getRowHeight()-1);
        }     
        painter.setColor(Color.black);
        // A track for which the annotation timer is active gets a dark green label instead of
        // black.
        if(context.annotationTimer.isActive(track))
        	painter.setColor(Color.GREEN.darker().darker());
        g.setFont(context.layout.getFont());

        // A track counts as selected only when track index, residue number and sequence number all
        // match the hovered or pressed location.
        boolean selected = selectedLocation != null && selectedLocation.annotation.getTrackIndex() == annotationPos.getTrackIndex() &&
            selectedLocation.residueNumber == selectionIndex &&
            selectedLocation.sequenceNumber == sequenceIndex;
        double height = TextMetrics.getBaselineOffset(g, painter.getFont());

        // Label room is the space between the button and the swatches, reserving popupRadius+1 per
        // colourer. Example: width 200, drawOffset 0, 2 colourers, tree width 0: 200-(16+18)-10 =
        // 156 px.
        int width = context.layout.getColumnWidth() + drawOffset - (popupSize + (context.annotations.getColorers().size() * (popupRadius + 1)))-10 - context.sequenceTree.getWidth();
         
        // The label starts 10 px past the button (plus the tree width), and its baseline sits a
        // font baseline offset below textY.
        painter.drawString(TextMetrics.truncateToWidth(track.getLabel(), context.layout.getFont(), width, 0, g), popupSize + 10 + context.sequenceTree.getWidth(), (int)(textY + height));
        if (!printing){              
            // Border and fill are drawn only for the selected track, and the pressed look only
            // while popupPressed is also true.
            Rectangle bounds = popupBounds(track);
            popupButton.setOpaque(false);
            popupButton.setBackground(new Color(0,0,0,0));
            popupButton.setIcon(IconUtilities.getIcons("popup_16_center.png").getIcon16());
            popupButton.setText("");
            popupButton.setSize(new Dimension((int)bounds.getWidth(), (int)bounds.getHeight()));
            popupButton.setSelected(selected && popupPressed);
            popupButton.setBorderPainted(selected);
            popupButton.setContentAreaFilled(selected);

            // popupBounds gives y relative to the row top, so the row's y is added before painting
            // and the whole shift is reversed afterwards.
            g.translate(bounds.getX(), y + bounds.getY());
            popupButton.paint(g);
            g.translate(-bounds.getX(), -(y + bounds.getY()));
        }

        g.translate(-xOffset, 0.0);			// Undo the x offset
    }
    
    /**
     * Bounds relative to the row top: x is popupLeftInset past the tree width, and y = rowHeight/2
     * - popupRadius centres the 16 px square. A 20 px row gives y = 2.
     */
    private Rectangle popupBounds(SequenceViewerAnnotationTrack track) 
    {
        int y = track.getRowHeight()/2;
        return new Rectangle(popupLeftInset  + context.sequenceTree.getWidth(), y - popupRadius, popupSize, popupSize);        
    }

    /**
     * Records whether the press hit a popup button; popupPressed is set in either case.
     */
    public void mousePressed(MouseEvent e, Location location) {
        AnnotationPosition take = findTrackLocation(e.getPoint(), location);
        if(take != null){
            selectedLocation = new Location(location.sequenceNumber, location.residueNumber, take, 0);
        } else {
            selectedLocation = null;
        }
        popupPressed = true;
    }

    /**
     * Returns a new position for the pointer's track when the point lies inside that track's popup
     * button, otherwise null.
     */
    private AnnotationPosition findTrackLocation(Point p, Location location)
    {
        AnnotationPosition lastLocation = new AnnotationPosition(location.sequenceNumber, location.track, Integer.MIN_VALUE);

        if(isPointInRectangle(p, location, popupBounds(context.annotations.getTrack(lastLocation)))) 
        {
            return lastLocation;
        }
        return null;
    }

    /**
     * Converts the canvas point to row-relative coordinates by subtracting the row top from y,
     * leaving x unchanged, so bounds must use canvas x and row-relative y.
     */
    private boolean isPointInRectangle(Point p, Location location, Rectangle bounds){
    	AnnotationPosition lastLocation = new AnnotationPosition(location.sequenceNumber, location.track, Integer.MIN_VALUE);
    	
    	SequenceViewerAnnotationTrack track = context.annotations.getTrack(lastLocation);
    	int layoutY = (int)context.locations.getPositionForAnnotation(location.sequenceNumber, 
    			location.residueNumber, context.annotations.getTrackList(location.sequenceNumber).getCanvasPosition(track), 
    			lastLocation, null).getY();
    	
        int x = p.x;
        int y = p.y;
        y -= layoutY;
        Point lPoint = new Point(x,y);
        return bounds.contains(lPoint);
    }
    
    /**
     * Returns null when the point is not over any track, which DragState.create and mouseDragged
     * rely on.
     */
    private static AnnotationPosition locationAt(SequenceViewerManager context, Point p) {
        Location lastLocation = context.locations.getLocation(p, false, true);
        if(lastLocation.track < 0) return null;
        return new AnnotationPosition(lastLocation.sequenceNumber, lastLocation.track,Integer.MIN_VALUE);
    }

    /**
     * Handles three cases in order: finishing a drag, releasing over a popup button, or a plain
     * click that selects the sequence.
     */
    public void mouseReleased(Location location, MouseEvent e) {
        popupPressed = false;
        if(dragState != null)
        {
            context.annotations.getTrack(dragState.location).setHighlighted(false);
            AnnotationTrackList trackList = context.annotations.getTrackList(location.sequenceNumber);

            List<SequenceViewerAnnotationTrack> tracksAbove = trackList.getTracksAbove();
            List<SequenceViewerAnnotationTrack> tracksBelow = trackList.getTracksBelow();
            int row = trackList.getRow();

            // During the drag the live track list was reordered directly; this compares it with
            // the order and row captured when the drag began.
            if(!dragState.tracksBelow.equals(tracksBelow) || !dragState.tracksAbove.equals(tracksAbove) || dragState.row != row)
            {
                //revert to the original state
                trackList.setTracks(dragState.tracksAbove, dragState.tracksBelow, dragState.row);

                // The edit is built from the post-drag order captured before the revert, so the
                // new order reaches the track list through context.editing rather than through the
                // direct moves.
                MoveTracks edit = new MoveTracks(location.sequenceNumber, toTrackLocations(tracksAbove), toTrackLocations(tracksBelow), row);
                context.editing.apply(edit); // This will make the edit.
            }
            dragState = null;
        } else if(selectedLocation != null) {
            // A new menu is built on each release, listing actions for the track named by the
            // selected location.
            JPopupMenu annotationPopup = new JPopupMenu();
            annotationPopup.setInvoker(context.canvas);
            annotationPopup.setLightWeightPopupEnabled(true);

            String name = context.annotations.getTrack(selectedLocation.annotation).getAnnotation().getName();

            AnnotationTrackMenus.buildTrackMenu(annotationPopup, context, name, location.sequenceNumber, true);

            annotationPopup.setLocation(SequenceCanvasMouseController.getPointerLocation());
            annotationPopup.setVisible(true);
        }  else {
            context.selectionManager.selectAt(location.sequenceNumber);
        }
        // Cleared on every release so the next paint shows no button as selected.
        selectedLocation = null;
        context.repaintCanvas();
    }

    /**
     * Keeps the list order, which MoveTracks receives as the new track order.
     */
    private static List<AnnotationPosition> toTrackLocations(List<SequenceViewerAnnotationTrack> list){
        List<AnnotationPosition> copy = new ArrayList<AnnotationPosition>();
        for(SequenceViewerAnnotationTrack s : list) {
            copy.add(s.getPosition());
        }
        return copy;
    }

    /**
     * Locations are taken from `from` and the snapshot follows `to`. If create returns null
     * because the drag began off a track, lastLocation is also null, so the method returns below
     * and the next call tries again.
     */
    public void mouseDragged(Location location, Point from, Point to) {
        AnnotationPosition lastLocation = locationAt(context, from);
        if(dragState == null)
        {
            dragState = DragState.create(context, location, from, to, this.drawOffset);
        } else {
            dragState.setPosition(to);
            Location drag = context.locations.getLocation(from, false, true);
            int originalSeq = dragState.location.getSequenceIndex();
            AnnotationTrackList trackList = context.annotations.getTrackList(originalSeq);
            boolean onHeader = from.getY() <= context.layout.getHeaderHeight();
            
            // Over another track of the same sequence: the dragged track moves before or after it
            // according to their current order, then layouts are recomputed.
            if(lastLocation != null && lastLocation.getTrackIndex() != dragState.location.getTrackIndex() && lastLocation.getSequenceIndex() == dragState.location.getSequenceIndex())
            {
                boolean before = trackList.isBefore(context.annotations.getTrack(lastLocation), context.annotations.getTrack(dragState.location));
                context.annotations.getTrackList(drag.sequenceNumber).moveTrack(context.annotations.getTrack(dragState.location), before, onHeader);
                refreshLayout();

            } else if(drag.track < 0)
            {
                // Off any track: before is true when the pointer is above the original sequence
                // (same sequence with yOffset below -5, or an earlier sequence). It stays non-null
                // only for upward moves of a track above or downward moves of a track below, or
                // when a track list exists.
                Boolean before = (drag.sequenceNumber == originalSeq && drag.yOffset < -5 ) || drag.sequenceNumber < originalSeq;
                if(trackList == null)
                {
                    before = null;
                } else if(!before && trackList.isAbove(dragState.location))
                {
                    before = null;
                } else if(before && !trackList.isAbove(dragState.location))
                {
                    before = null;
                }
                context.annotations.getTrackList(location.sequenceNumber).moveTrack(context.annotations.getTrack(dragState.location), before, onHeader);
                refreshLayout();
            }
        }
        // The rest only updates which button is shown as selected and needs a track under the
        // pointer.
        if(lastLocation == null) return;

        SequenceViewerAnnotationTrack aLocation = context.annotations.getTrack(lastLocation);
        // While dragging, selectedLocation follows whether the pointer is still over the dragged
        // track.
        if(selectedLocation == null)
        {
            if(aLocation != null && dragState.location != null && aLocation.getLayout().getTrack().getTrackIndex() == dragState.location.getTrackIndex())
            {
                selectedLocation = new Location(dragState.location.getSequenceIndex(), 0, dragState.location, 0);
            }
        } else {
            if(aLocation == null || aLocation.getLayout().getTrack().getTrackIndex() != selectedLocation.annotation.getTrackIndex()) 
            {
                selectedLocation = null;
            }
        }
          
        context.repaintCanvas();
    }

    /**
     * Layouts are invalidated before refresh so the new track order is laid out again, and a
     * repaint is then requested.
     */
    private void refreshLayout(){
        context.annotations.invalidate();
        context.annotations.refresh();
        context.repainter.requestRepaint(true);
    }

    /**
     * The positions are compared by reference, and findTrackLocation returns a new object on each
     * hit. The event is therefore consumed whenever the pointer is over a button or has just left
     * one.
     */
    public void mouseMoved(MouseEvent e, Location location) {
        AnnotationPosition oldLocation = selectedLocation != null ? selectedLocation.annotation : null;
        AnnotationPosition newLocation = findTrackLocation(e.getPoint(), location);
        
        if(newLocation != null){
            selectedLocation = new Location(location.sequenceNumber, location.residueNumber, newLocation, 0);
        }else{
            selectedLocation = null;
        }
        if(oldLocation != newLocation) e.consume();

        AnnotationPosition lastLocation = new AnnotationPosition(location.sequenceNumber, location.track, Integer.MIN_VALUE);
        SequenceViewerAnnotationTrack aLocation = context.annotations.getTrack(lastLocation);

        // The tooltip is shown only over a track's header and not over its button. The description
        // comes first, then every visible qualifier other than Description.
        if(aLocation != null && selectedLocation == null){
            StringBuilder annotationInfo = new StringBuilder();
            boolean displayed = false;
            String description = aLocation.getValue("Description");
            if(description != null){
                description = stripHtmlTags(description);
                annotationInfo.append(description);
            }
            for(SequenceAnnotationQualifier q : aLocation.getAnnotation().getQualifiers()){
                if(!q.isHidden() && !q.getName().equals("Description")){
                    if(annotationInfo.length() > 0){
                        annotationInfo.append("<br>");
                        // A blank line separates the description from the first qualifier; later
                        // qualifiers get a single break. Example: "X<br><br><b>A:</b>
                        // 1<br><b>B:</b> 2".
                        if(!displayed) annotationInfo.append("<br>");
                    }
                    displayed = true;
                    String value = q.getDisplayedValue(true);
                    annotationInfo.append("<b>").append(q.getName()).append(":</b> ").append(stripHtmlTags(value));
                }
            }
            if(annotationInfo.length() > 0){
                context.selectionManager.showTooltip("<html>" + annotationInfo.append("</html>"));
            }
            // Each swatch is hit-tested right to left from the column width in steps of
            // popupRadius+1, with y relative to the row. A hit replaces the general tooltip with
            // that qualifier's value.
            for(int i = 0; i < context.annotations.getColorers().size(); i++) {
                AnnotationColorer annotationColorer = context.annotations.getColorers().get(i);
                String value = aLocation.getValue(annotationColorer.getQualifier());
                // An empty value is shown as an italic placeholder.
                if(value.length() == 0) value += "<i>No Value...</i>";

                Rectangle bounds = new Rectangle(context.layout.getColumnWidth() -((i + 1) * (popupRadius + 1)), 1,popupRadius, aLocation.getRowHeight()-1);
                if(isPointInRectangle(e.getPoint(), location, bounds)){
                    context.selectionManager.showTooltip("<html><b>" + annotationColorer.getQualifier() + "</b>: " + value + "</html>");
                }
            }
        } else {
            // Clears the tooltip when the pointer is over a button or over no track.
            context.selectionManager.showTooltip( (String) null);
        }
    }

    /**
     * Trims the text and removes one leading "<html>" and one trailing "</html>" regardless of
     * case, so the value can sit inside the combined html tooltip. "<HTML>a</HTML>" becomes "a",
     * and inner tags are kept.
     */
    private String stripHtmlTags(String description) {
        description = description.trim();
        String htmlOpenTag = "<html>";
        String htmlCloseTag = "</html>";
        if(description.toLowerCase().startsWith(htmlOpenTag)){
            description = description.substring(htmlOpenTag.length());
        }
        if(description.toLowerCase().endsWith(htmlCloseTag)){
            description = description.substring(0, description.length() - htmlCloseTag.length());
        }
        return description;
    }

    /**
     * Width a header needs: button, 10 px gap, label text, and popupRadius+1 per colourer. A 50 px
     * label with 2 colourers gives 16+10+50+18 = 94.
     */
    public int labelWidth(SequenceViewerAnnotationTrack track, Font font) {
        return stringWidth(track.getLabel(), font);
    }    

    private int stringWidth(String string, Font font){
        return popupSize + 10 + context.canvas.textWidth(string, font) + (context.annotations.getColorers().size() * (popupRadius + 1));
    }

    /**
     * The button height plus popupRadius/2 per colourer, evaluated left to right in integers: 3
     * colourers give 16+24/2 = 28.
     */
    public int preferredHeight(SequenceViewerAnnotationTrack track, Font font) 
    {        
        return popupSize + (context.annotations.getColorers().size())*popupRadius/2;
    }
    
    
    /**
     * Snapshot for one drag: the dragged track, its translucent image, the current pointer, and
     * the track order and row at drag start, which mouseReleased compares against and restores.
     */
    private static class DragState {
        final AnnotationPosition location;
        final Image image;
        final Point offset;
        Point position;
        final List<SequenceViewerAnnotationTrack> tracksAbove;
        final List<SequenceViewerAnnotationTrack> tracksBelow;
        final int row;

        private DragState(AnnotationPosition location, Image image, Point offset, Point position, List<SequenceViewerAnnotationTrack> tracksAbove, List<SequenceViewerAnnotationTrack> tracksBelow, int row) {
            this.location = location;
            this.image = image;
            this.offset = offset;
            this.position = position;
            this.tracksAbove = tracksAbove;
            this.tracksBelow = tracksBelow;
            this.row = row;
        }

        /**
         * Returns null when `from` is not over a track, leaving dragState null for the caller.
         */
        public static DragState create(SequenceViewerManager context, Location location, Point from, Point to, int drawOffset)
        {
            AnnotationPosition lastLocation = locationAt(context, from);
            if(lastLocation == null) return null;
            
            AnnotationPosition oldPos = locationAt(context, from);
            
            AnnotationTrackList layout = context.annotations.getTrackList(lastLocation.getSequenceIndex());
            SequenceViewerAnnotationTrack aLocation = context.annotations.getTrack(lastLocation);
            Point2D layoutPos = context.locations.getPositionForAnnotation(lastLocation.getSequenceIndex(), location.residueNumber, layout.getCanvasPosition(aLocation), lastLocation, null);
            
            // The offset cancels the starting pointer and adds the row top, so draw first places
            // the image at x 0 on the row's own y and then moves it by the pointer's travel.
            Point offset = new Point((int) -to.x, (int)-to.y + (int)layoutPos.getY());

            // Canvas x of the centre residue minus half the viewport width, i.e. the scrolled left
            // edge used to align the canvas painting below.
            double centerOffset = context.locations.getPositionForAnnotation(lastLocation.getSequenceIndex(), context.getCenterLocation().residueNumber, SequenceViewerLocations.CanvasPosition.RESIDUES, (AnnotationPosition)null, (Point2D.Double)null).getX() - ((context.panel.getScroll().getViewportBorderBounds().width)/2);

            AnnotationTrackList trackList = context.annotations.getTrackList(location.sequenceNumber);
            List<SequenceViewerAnnotationTrack> tracksAbove = trackList.getTracksAbove();
            List<SequenceViewerAnnotationTrack> tracksBelow = trackList.getTracksBelow();
            int row = trackList.getRow();

            int width = context.panel.getWidth() - context.controls.getPanel().getWidth();

            // The image is as wide as the panel minus the controls and one pixel taller than the
            // track, and the clip limits painting to it.
            BufferedImage buffer = new BufferedImage(width,
                    aLocation.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = buffer.createGraphics();
            g.setClip(0, 0, width, aLocation.getHeight() + 2);
            g.setFont(context.layout.getFont());

            // The row top is moved to image y 0 before all headers of the sequence are painted.
            // dragState is still null during this call, so the dragged track is painted normally.
            g.translate(0, -(int)layoutPos.getY());
            context.painterState.annotationHandler.paintAnnotations(location.sequenceNumber, location.residueNumber,new SequenceViewerGeneiousGraphicsImplementation(g), false, drawOffset, 0.0);
            
            // With an offset row on the reference sequence, a track above it is painted from the
            // top component instead of the canvas, without the header shift.
            boolean aligningEdits = context.layout.isOffsetRow() && location.sequenceNumber == context.referenceSequence.getSequenceIndex();
            boolean aboveReference = aligningEdits && layout.isAbove(oldPos, true);

            g.translate(context.layout.getColumnWidth() * 2 - centerOffset, context.layout.isCentered() || aboveReference ? 0 : context.layout.getHeaderHeight());
            if (aboveReference) {
                context.panel.getTopComponent().paint(g);
            }
            else {
                context.canvas.paint(g);
            }

            // Marks the track in the live view; mouseReleased clears the mark.
            aLocation.setHighlighted(true);
            return new DragState(oldPos, buffer, offset, to, tracksAbove, tracksBelow, row);
        }
        public void setPosition(Point position) {
            this.position = position;
        }
        
        /**
         * Draws the image at half opacity with SRC_ATOP, then restores the previous composite so
         * later painting is unaffected.
         */
        public void draw(Graphics2D g, ImageObserver observer)
        {
            Composite com = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
            final int tx = position.x + offset.x;
            final int ty = position.y + offset.y;
            g.drawImage(image, tx, ty, observer);
            g.setComposite(com);
        }
    }
}
