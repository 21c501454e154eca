/*
 * Renders a dotplot of two sequences as a scrollable Swing panel, where each sequence position
 * spans zoom pixels. Each paint asks the tile manager to queue tiles for the visible area. It then
 * draws the previously loaded (stale) tiles, fills an overlay colour, and draws the freshly loaded
 * tiles on top. Last come the pairwise alignment polyline, the selection rectangle and the mouse
 * crosshair. A flag shared across paints records that line drawing ran past a half-second budget;
 * once set, later paints skip tile lines and show a message until setZoom or
 * notifyRenderingOptionsChanged clears it.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.common.b.b;
import com.nordedex.plugins.emboss.dotplot.colorscheme.ColorScheme;
import com.nordedex.plugins.emboss.dotplot.data.DotplotDocuments;
import com.nordedex.plugins.emboss.dotplot.data.Line;
import com.nordedex.plugins.emboss.dotplot.data.DotplotTileManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Draws lines in a nice orderly fashion.
 */
public class DotplotRenderer extends JPanel implements Scrollable {

    private static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, 11);
    private static final Font BOLD_FONT = new Font(Font.DIALOG, Font.BOLD, 12);

    /**
     * Budget in nanoseconds, checked against System.nanoTime elapsed since paintComponent began;
     * 500,000,000 ns is half a second.
     */
    private static final int MAX_ALLOWED_PAINT_TIME = 500000000;    //half a second
    /**
     * Persists between paints: while true, both tile loops break at once and the warning text is
     * drawn; only notifyRenderingOptionsChanged, also called from setZoom, resets it.
     */
    private boolean tooSlowToDrawLines = false;

    /**
     * Pixels per sequence position; for example zoom 2 with a 1000-residue first sequence gives a
     * preferred width of 2000.
     */
    private double zoom;
    private DotplotTileManager tileManager;

    /**
     * This and the two selection points are in sequence coordinates, not pixels; paintComponent
     * maps them to the screen through g.scale(zoom, zoom).
     */
    private Point mousePositionInSequenceCoordinates;
    private Point selectionStartPointInSequenceCoordinates;
    private Point selectionEndPointInSequenceCoordinates;

    private ColorScheme colorScheme;

    /**
     * When non-null, paintComponent uses this rectangle instead of getVisibleRect() as the pixel
     * area to fill and draw.
     */
    private Rectangle visibleRectOverride;
    private final DotplotDocuments dotplotDocuments;


    public DotplotRenderer(double zoom, ColorScheme colorScheme, DotplotTileManager tileManager, DotplotDocuments dotplotDocuments) {
        this.zoom = zoom;
        this.colorScheme = colorScheme;
        this.dotplotDocuments = dotplotDocuments;
        this.tileManager = tileManager;
        // Any notification from the tile manager, such as newly loaded tiles, triggers a repaint
        // of this panel.
        tileManager.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                repaint();
            }
        });
    }

    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        repaint();
    }

    /**
     * Changing zoom changes how many lines are visible, so the slow flag is cleared; revalidate is
     * needed because getPreferredSize depends on zoom.
     */
    public void setZoom(double zoom) {
        this.zoom = zoom;
        notifyRenderingOptionsChanged();
        revalidate();
        repaint();
    }

    /**
     * None of the point setters repaint, so the caller must request a repaint to show the change.
     */
    public void setMousePositionInSequenceCoordinates(Point mousePositionInSequenceCoordinates) {
        this.mousePositionInSequenceCoordinates = mousePositionInSequenceCoordinates;
    }

    public void setSelectionStartPointInSequenceCoordinates(Point selectionStartPointInSequenceCoordinates) {
        this.selectionStartPointInSequenceCoordinates = selectionStartPointInSequenceCoordinates;
    }

    public void setSelectionEndPointInSequenceCoordinates(Point selectionEndPointInSequenceCoordinates) {
        this.selectionEndPointInSequenceCoordinates = selectionEndPointInSequenceCoordinates;
    }

    public Point getSelectionStartPointInSequenceCoordinates() {
        return selectionStartPointInSequenceCoordinates;
    }

    public Point getSelectionEndPointInSequenceCoordinates() {
        return selectionEndPointInSequenceCoordinates;
    }

    public void setVisibleRectOverride(Rectangle visibleRect) {
        this.visibleRectOverride = visibleRect;
    }

    public void notifyRenderingOptionsChanged() {
        // Clearing the flag lets the next paint try drawing tile lines again within the time
        // budget.
        tooSlowToDrawLines = false;
        b.b("set tooSlowToDrawLines = false");
        repaint();
    }

    protected void paintComponent(Graphics g1) {
        Long timer = b.a();
        long start = System.nanoTime();
        Graphics2D g = (Graphics2D)g1;
        // Above zoom 1 lines are antialiased with a 0.707 stroke in sequence units, which the
        // later scale turns into 0.707*zoom pixels; otherwise a stroke of 1/zoom becomes one pixel
        // after scaling, e.g. zoom 0.25 gives stroke 4.
        if(zoom > 1) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke((float)0.707, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        }else {
            g.setStroke(new BasicStroke((float)(1/zoom)));
        }

        Rectangle visibleRect = visibleRectOverride != null ? visibleRectOverride : getVisibleRect();

        g.setColor(colorScheme.getBackgroundColor());
        // Filled before g.scale, so these are pixel coordinates.
        g.fillRect(visibleRect.x, visibleRect.y, visibleRect.width + 1, visibleRect.height + 1);

        // From here on, drawing coordinates are sequence positions until the scale is undone.
        g.scale(zoom, zoom);

        //visible area in sequence coordinates
        Rectangle rect = new Rectangle((int)(visibleRect.x / zoom), (int)(visibleRect.y / zoom), (int)(visibleRect.width / zoom), (int)(visibleRect.height / zoom) );
        
        // rect is the visible pixel area divided by zoom and truncated; e.g. pixel x 150 at zoom 2
        // gives sequence x 75.
        tileManager.queueTiles(rect);

        // The 2-unit margin on each side keeps tiles and line ends that fall just outside the
        // truncated rect.
        Rectangle allowedUpdateRegion = new Rectangle(rect.x - 2, rect.y - 2, rect.width + 4, rect.height + 4); //filtering tile lines against this (margin for including line ends).
        Map<Rectangle, List<Line>> freshLines = tileManager.getLoadedTiles();
        Map<Rectangle, List<Line>> dirtyTiles = tileManager.getPreviousTiles();
        //remove all fresh tiles that do not intersect the visible area
        for(Iterator<Rectangle> tileIterator = freshLines.keySet().iterator(); tileIterator.hasNext();) {
            // Removing through the key set iterator removes the entry from the map itself, so
            // later loops see only tiles touching the region.
            if(!tileIterator.next().intersects(allowedUpdateRegion)) {
                tileIterator.remove();
            }
        }

        //remove all dirty tiles that do not intersect the visible area, + dirty tiles that are contained in fresh tiles
        for(Iterator<Rectangle> tileIterator = dirtyTiles.keySet().iterator(); tileIterator.hasNext();) {
            // A stale tile survives only if it touches the region and no fresh tile fully contains
            // it.
            Rectangle dirtyTileRect = tileIterator.next();
            if(!dirtyTileRect.intersects(allowedUpdateRegion)) {
                tileIterator.remove();
            }else {
                //there may also be dirty tiles that are completely covered by fresh tiles - no point rendering them
                for(Rectangle freshTileRect : freshLines.keySet()) {
                    if(freshTileRect.contains(dirtyTileRect)) {
                        tileIterator.remove();
                    }
                }
            }
        }

        
        // Stale tiles are drawn first so fresh tiles painted afterwards cover them; the budget is
        // checked before each tile.
        for(Map.Entry<Rectangle, List<Line>> currentTileInfo : dirtyTiles.entrySet()) {
            if(tooSlowToDrawLines) {
                break;
            }

            if(System.nanoTime() - start > MAX_ALLOWED_PAINT_TIME) {
                tooSlowToDrawLines = true;
                b.c("set tooSlowToDrawLines = true from staleTiles");
                break;
            }
            
            Rectangle currentTileRect = currentTileInfo.getKey();
            assert currentTileRect.intersects(allowedUpdateRegion);

            // Line coordinates are relative to the tile origin, so the graphics origin moves to
            // the tile and is moved back after its lines are drawn.
            g.translate(currentTileRect.x, currentTileRect.y);

            //set background
            g.setColor(colorScheme.getTileColor());
            g.fillRect(0, 0, currentTileRect.width + 1, currentTileRect.height + 1);  //make 1px off screen for safety

            for(Line l : currentTileInfo.getValue()) {
                // The visibility test needs absolute coordinates, hence the tile origin is added
                // to each end.
                if(allowedUpdateRegion.intersectsLine(l.startX+currentTileRect.x, l.startY+currentTileRect.y, l.endX+currentTileRect.x, l.endY+currentTileRect.y)) {
                    boolean lineCoveredByFreshTile = false;
                    for(Rectangle freshTileRect : freshLines.keySet()) {
                        // A stale line is skipped only when both of its ends lie inside the same
                        // fresh tile.
                        if(freshTileRect.contains(l.startX+currentTileRect.x, l.startY+currentTileRect.y) && freshTileRect.contains(l.endX+currentTileRect.x, l.endY+currentTileRect.y)) {
                            lineCoveredByFreshTile = true;
                        }
                    }
                    if(!lineCoveredByFreshTile) {
                        Line2D.Float line = new Line2D.Float(l.startX+0.5f, l.startY+0.5f, l.endX+0.5f, l.endY+0.5f);   //shift by 0.5 to get an antialiased line that fills the pixel
                        g.setColor(colorScheme.getLineColor(l));
                        g.draw(line);
                    }
                }
            }
            g.translate(-currentTileRect.x, -currentTileRect.y);
        }

        //scale back to draw in screen coordinates
        g.scale(1.0/zoom, 1.0/zoom);
        // Drawn in pixel space over the whole visible area after the stale tiles and before the
        // fresh ones, so stale content ends up under the overlay colour.
        g.setColor(colorScheme.getOverlayColor());
        g.fillRect(visibleRect.x, visibleRect.y, visibleRect.width + 1, visibleRect.height + 1);  //make 1px off screen for safety
        g.scale(zoom, zoom);        

        // Uses the same start time as the stale loop, so time spent on stale tiles counts against
        // this loop's budget too.
        for(Map.Entry<Rectangle, List<Line>> currentTileInfo : freshLines.entrySet()) {
            if(tooSlowToDrawLines) {
                break;
            }

            if(System.nanoTime() - start > MAX_ALLOWED_PAINT_TIME) {
                tooSlowToDrawLines = true;
                b.c("set tooSlowToDrawLines = true from fresh tiles");
                break;
            }

            Rectangle currentTileRect = currentTileInfo.getKey();
            assert currentTileRect.intersects(allowedUpdateRegion);

            g.translate(currentTileRect.x, currentTileRect.y);

            //set background
            g.setColor(colorScheme.getTileColor());
            g.fillRect(0, 0, currentTileRect.width + 1, currentTileRect.height + 1);  //make 1px off screen for safety

            for(Line l : currentTileInfo.getValue()) {
                if(allowedUpdateRegion.intersectsLine(l.startX+currentTileRect.x, l.startY+currentTileRect.y, l.endX+currentTileRect.x, l.endY+currentTileRect.y)) {
                    Line2D.Float line = new Line2D.Float(l.startX+0.5f, l.startY+0.5f, l.endX+0.5f, l.endY+0.5f);   //shift by 0.5 to get an antialiased line that fills the pixel
                    g.setColor(colorScheme.getLineColor(l));
                    g.draw(line);
                }
            }
            g.translate(-currentTileRect.x, -currentTileRect.y);
        }

        // The flag may come from this paint or an earlier one; the background fill in pixel space
        // hides any partly drawn lines before the message is written.
        if(tooSlowToDrawLines) {
            g.scale(1.0/zoom, 1.0/zoom);
            Color backgroundColor = colorScheme.getBackgroundColor();
            g.setColor(backgroundColor);
            g.fillRect(visibleRect.x, visibleRect.y, visibleRect.width + 1, visibleRect.height + 1);  //make 1px off screen for safety
            //set text color to black or white depending on backgrounds luminance
            if ((backgroundColor.getRed() + backgroundColor.getGreen() + backgroundColor.getBlue()) / 3 <= 128) {
                g.setColor(Color.white);
            }else{
                g.setColor(Color.black);
            }
            FontRenderContext context = g.getFontRenderContext();
            String text = "Too many lines visible";
            g.setFont(BOLD_FONT);
            TextLayout layout = new TextLayout(text, BOLD_FONT, context);
            Rectangle2D bounds = layout.getBounds();
            // The bold line is centred horizontally, with its baseline placed its text height plus
            // 2 pixels above the vertical centre; the second line sits the same distance below.
            g.drawString(text, (int)(visibleRect.x + visibleRect.width/2 - (int)(bounds.getWidth()/2)), (int)(visibleRect.y + visibleRect.height/2 - (int)(bounds.getHeight()) - 2));

            String text2 = "Try zooming in, or altering settings to generate fewer lines";
            g.setFont(FONT);
            layout = new TextLayout(text2, FONT, context);
            bounds = layout.getBounds();
            g.drawString(text2, (int)(visibleRect.x + visibleRect.width/2 - (int)(bounds.getWidth()/2)), (int)(visibleRect.y + visibleRect.height/2 + (int)(bounds.getHeight()) + 2));
            
            g.scale(zoom, zoom);
        }

        // The alignment is drawn even when the slow flag is set, as one polyline.
        List<Line> diagonal = tileManager.getPairwiseAlignmentLines();

        ArrayList<Integer> x = new ArrayList<Integer>();
        ArrayList<Integer> y = new ArrayList<Integer>();

        Line lastLine = null;
        // Each visible segment contributes its start point, and the last visible one also adds its
        // end, so the visible segments are joined end to start into one path.
        for(Line line : diagonal) {
            if(allowedUpdateRegion.intersectsLine(line.startX, line.startY, line.endX, line.endY)) {
                // Points are stored relative to rect's origin and the later translate by rect.x,
                // rect.y adds it back, so they land at their sequence positions.
                x.add(line.startX - rect.x);
                y.add(line.startY - rect.y);
                lastLine = line;
            }
        }
        // With no visible segment both arrays stay empty and drawPolyline draws nothing.
        if(lastLine != null) {
            x.add(lastLine.endX - rect.x);
            y.add(lastLine.endY - rect.y);
        }
        assert x.size() == y.size();
        int[] xInts = new int[x.size()];
        int[] yInts = new int[y.size()];
        for(int i=0; i<x.size(); i++) {
            xInts[i] = x.get(i).intValue();
            yInts[i] = y.get(i).intValue();
        }
        g.translate(rect.x, rect.y);
        g.setColor(colorScheme.getHighlightColor());
        // Width 2 in sequence units becomes 2*zoom pixels; the stroke is reset to 1 afterwards.
        g.setStroke(new BasicStroke(2));
        g.drawPolyline(xInts, yInts, xInts.length);
        g.setStroke(new BasicStroke(1));
        g.translate(-rect.x, -rect.y);

        if(selectionStartPointInSequenceCoordinates != null && selectionEndPointInSequenceCoordinates != null) {
            g.setColor(colorScheme.getMutedColor());

            // The corners are normalised so either drag direction works, and +1 makes the end
            // position inclusive: start (5,5) and end (3,7) give x1 3, y1 5, width 3, height 3.
            int x1 = Math.min(selectionStartPointInSequenceCoordinates.x, selectionEndPointInSequenceCoordinates.x);
            int y1 = Math.min(selectionStartPointInSequenceCoordinates.y, selectionEndPointInSequenceCoordinates.y);
            int width = Math.abs(selectionStartPointInSequenceCoordinates.x - selectionEndPointInSequenceCoordinates.x) + 1;
            int height = Math.abs(selectionStartPointInSequenceCoordinates.y - selectionEndPointInSequenceCoordinates.y) + 1;
            g.translate(rect.x, rect.y);
            g.fillRect(x1-rect.x, y1-rect.y, width, height);
            g.translate(-rect.x, -rect.y);
        }

        //draw mouse lines
        if(mousePositionInSequenceCoordinates != null) {
            g.setColor(colorScheme.getAccentColor());

            //draw line at constant x value
            g.translate(rect.x, rect.y);
            // Each crosshair line spans the visible rect plus one unit and is offset by 0.5 to sit
            // in the middle of the position.
            g.draw(new Line2D.Float(mousePositionInSequenceCoordinates.x - rect.x +0.5f, 0, mousePositionInSequenceCoordinates.x - rect.x +0.5f, rect.height + 1));
            //draw line at constant y value
            g.draw(new Line2D.Float(0, mousePositionInSequenceCoordinates.y - rect.y +0.5f, rect.width + 1, mousePositionInSequenceCoordinates.y - rect.y +0.5f));
            g.translate(-rect.x, -rect.y);
        }


        b.a(timer, 200L, "drawing dotplot");
    }

    public Dimension getPreferredScrollableViewportSize() {
        // Each dimension is capped at 100000 pixels.
        return new Dimension(Math.min(100000, getPreferredSize().width), Math.min(100000, getPreferredSize().height));
    }

    public Dimension getPreferredSize() {
        // Width comes from the first sequence's length and height from the second's, each
        // multiplied by zoom and truncated.
        int width = (int)(dotplotDocuments.getFirstCharSequence().length() * zoom);
        int height = (int)(dotplotDocuments.getSecondCharSequence().length() * zoom);
        return new Dimension(width, height);
    }

    /**
     * Scrolls up to 20 pixels, cut down so the view stops at the panel edge; e.g. visibleRect.x of
     * 12 scrolling left returns 12, and the final max keeps the result from going negative.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        int maxScroll = 20;
        if(orientation == SwingConstants.HORIZONTAL) {
            if(direction < 0) {
                if(visibleRect.x - maxScroll < 0) {
                    maxScroll = visibleRect.x;
                }
            }else {
                int width = getWidth();
                if(visibleRect.x + visibleRect.width + maxScroll > width) {
                    maxScroll = width - visibleRect.x - visibleRect.width;
                }
            }
        }else {
            if(direction < 0) {
                if(visibleRect.y - maxScroll < 0) {
                    maxScroll = visibleRect.y;
                }
            }else {
                int height = getHeight();
                if(visibleRect.y + visibleRect.height + maxScroll > height) {
                    maxScroll = height - visibleRect.y - visibleRect.height;
                }
            }
        }
        return Math.max(maxScroll, 0);
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A fixed 100 pixels whatever the orientation, direction or visible size.
        return 100;
    }

    public boolean getScrollableTracksViewportWidth() {
        // Returning false keeps the panel at its preferred size so the viewport scrolls rather
        // than stretching it.
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
