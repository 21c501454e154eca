/*
 * Draws a virtual gel as a Swing panel: an optional strip of rotated lane names on top, and below
 * it a gel area whose first column holds the ladder bands with size labels and whose later columns
 * hold one lane each. All look settings and the names-strip height come from gelPanelOptions,
 * which every paint and mouse path reads, so getOptions must run before the panel is painted or
 * gets events. Mouse motion drives both dragging the names divider and a tooltip listing the bands
 * under the pointer, which paintGel draws from state the listener stores. Printing reuses
 * paintNames and paintGel per page, splitting the lanes across pages.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

class GelPanel extends JPanel {
    /**
     * Semi-transparent dark red, used for suffixed bands and for the tooltip box when any band it
     * lists is suffixed.
     */
    static final Color ERROR_COLOR = new Color(170, 0, 0, 164);
    private static final int LANE_WIDTH = 40;
    private static final int LANE_SPACING = 20;
    /**
     * Gap between the press point and the divider, captured when a divider drag starts; null
     * whenever no drag is in progress, which mouseMoved checks before resizing.
     */
    Integer namesLocationDelta;
    /**
     * Tooltip state, written together by mouseMoved and read by paintGel; a null location or empty
     * text list means no tooltip is drawn.
     */
    private boolean tooltipIsError;
    private Point tooltipLocation;
    private List<String> tooltipTexts;
    private final LaneBuilder lanes;
    /**
     * Given through setScroller; paintGel reads its viewport to keep the tooltip visible, so it
     * must be set before any tooltip is painted.
     */
    private JScrollPane scroller;

    GelPanel(LaneBuilder lanes) {
        tooltipIsError = false;
        tooltipLocation = null;
        tooltipTexts = Collections.emptyList();
        // -1 marks the label margin as not yet measured; paintNames and drawBand compute it on
        // first paint, once a Graphics exists for font metrics.
        labelOffset = -1;
        this.lanes = lanes;
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int namesHeight = gelPanelOptions.getNamesHeight();
                // A press within 7 pixels above or below the divider starts a drag. With names
                // height 100, a press at y 104 stores delta 4, and a later drag to y 150 sets the
                // height to 154.
                if(gelPanelOptions.showNames() && e.getY() > namesHeight - 7 && e.getY() < namesHeight + 7) {
                    namesLocationDelta = e.getY() - namesHeight;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the delta ends the drag; later motion only updates the cursor and
                // tooltip.
                namesLocationDelta = null;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Delegates so a drag both moves the divider and keeps the tooltip current.
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(isOnNamesDivider((e)) ? new Cursor(Cursor.N_RESIZE_CURSOR) : Cursor.getDefaultCursor());
                if(namesLocationDelta != null) {
                    // Clamped to 0..panel height: dragging above the panel gives 0, below it gives
                    // the panel height.
                    gelPanelOptions.setNamesHeight(Math.min(Math.max(e.getY() + namesLocationDelta, 0), getHeight()));
                    repaint();
                }
                //Tooltip stuff:
                List<Band> viewBands = getBands(e.getX(), e.getY(), getBounds().getSize());
                boolean tooltipIsError = false;
                List<String> tooltipTexts = new ArrayList<String>();
                for(Band renderedViewBand : viewBands) {
                    tooltipIsError |= renderedViewBand.isSuffixed();
                    // Suffixed bands show only their label and turn the whole tooltip red; others
                    // get their size appended, as in "label, 500bp".
                    tooltipTexts.add(renderedViewBand.getLabel() + (renderedViewBand.isSuffixed() ? "" : ", " + renderedViewBand.getIndex() + "bp"));
                }
                GelPanel.this.tooltipIsError = tooltipIsError;
                GelPanel.this.tooltipTexts = tooltipTexts;
                GelPanel.this.tooltipLocation = viewBands.isEmpty() ? null : e.getPoint();
                repaint();
            }

            private boolean isOnNamesDivider(MouseEvent e) {
                int namesHeight = gelPanelOptions.getNamesHeight();
                return gelPanelOptions.showNames() && e.getY() > namesHeight - 7 && e.getY() < namesHeight + 7;
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Keeps the divider inside the panel when it shrinks; growing leaves the height
                // unchanged.
                gelPanelOptions.setNamesHeight(Math.min(gelPanelOptions.getNamesHeight(), getHeight()));
            }
        });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Lanes start at the left edge; the gel area starts right below the names strip, or at the
        // top when names are hidden.
        int firstLane = 0;
        int namesPanelHeight = getNamesPanelHeight();

        if(gelPanelOptions.showNames()) {
            paintNames(graphics, firstLane, 0, getWidth(), gelPanelOptions.getNamesHeight(), 0, lanes.getTotalLaneCount());
        }

        // Lane indices are inclusive, so the last lane is getTotalLaneCount() - 1.
        paintGel(graphics, firstLane, namesPanelHeight, getWidth() - firstLane, getHeight() - namesPanelHeight, 0, lanes.getTotalLaneCount() - 1, getBounds().getSize());
    }

    /**
     * Height reserved above the gel; the stored height is kept while names are hidden, so turning
     * them back on restores it.
     */
    private int getNamesPanelHeight() {
        return gelPanelOptions.showNames() ? gelPanelOptions.getNamesHeight() : 0;
    }


    /**
     * Left margin in pixels reserved for ladder size labels and added to every column's x; -1
     * means remeasure, which the ladder option sets on each ladder change.
     */
    int labelOffset;

    /**
     * paintGel has already translated the graphics down by the names height, so subtracting it
     * gives local coordinates: yt is always 20 and the bottom line lands 40 pixels above the gel
     * area's bottom, the same range drawBand maps band sizes into.
     */
    private void paintTopAndBottomLines(Graphics g, Dimension sizeOfImage) {
        Rectangle gelBounds = getGelBounds(sizeOfImage);
        g.setColor(Color.lightGray);
        int namesHeight = getNamesPanelHeight();
        int yt = gelBounds.y - namesHeight;
        g.drawLine(gelBounds.x + labelOffset + 4, yt, gelBounds.x + gelBounds.width - 4, yt);
        g.drawLine(gelBounds.x + labelOffset + 4, yt + gelBounds.height, gelBounds.x+gelBounds.width -4, yt + gelBounds.height);
    }

    @Override
    public Dimension getPreferredSize() {
        // Room is left for one column per lane plus the ladder column, one extra lane and one
        // spacing. For example, 3 lanes give 4*60 + 20 + 40 = 300 pixels. The preferred height is a fixed
        // 100.
        return new Dimension((lanes.getLaneCount() + lanes.getDigestLaneCount() + 1) * (LANE_WIDTH + LANE_SPACING) + LANE_SPACING + LANE_WIDTH, 100);
    }



    /**
     * Returns the bands of the lane under x whose drawn y lies within 5 pixels of y. Columns are
     * 60 wide and the first is the ladder: x 130 gives (130 - 40) / 60 = 1, minus 1, lane 0; any x
     * below 100, or past the last lane, gives an empty list.
     */
    private List<Band> getBands(int x, int y, Dimension size) {
        Rectangle gelBounds = getGelBounds(size);
        int haloPixels = 5;
        int laneIndex = ((x - LANE_WIDTH) / (LANE_WIDTH + LANE_SPACING)) - 1;
        if(laneIndex < 0 || laneIndex > lanes.getTotalLaneCount() - 1) {
            return Collections.emptyList();
        }
        Lane lane = lanes.getLane(laneIndex);

        List<Band> results = new ArrayList<Band>();
        for(Band band : lane.getBands()) {
            // Uses the same ladder mapping as drawing, but over the gel bounds in panel
            // coordinates, since mouse y is not translated.
            int y2 = (int) gelPanelOptions.getLadder().getCoordinateForSize(band.getIndex(), gelBounds.y, gelBounds.y + gelBounds.height);
            if(y < y2 + haloPixels && y > y2 - haloPixels) {
                results.add(band);
            }
        }
        return results;
    }

    /**
     * Gel rectangle in panel coordinates, starting 20 pixels below the names strip and 60 pixels
     * shorter than the rest; a 400-high panel with 100-high names gives y 120, height 240.
     */
    private Rectangle getGelBounds(Dimension size) {
        int namesHeight = getNamesPanelHeight();
        return new Rectangle(0, namesHeight + LANE_SPACING, (int)size.width, size.height - namesHeight - 3 * LANE_SPACING);
    }

    /**
     * Fills the names strip and draws each lane label rotated into a 40-pixel space using the same
     * 60-pixel column step and labelOffset as the bands. startLane goes in column 1, so a printed
     * page starts again at the left, and endLane is clamped to the last lane.
     */
    private void paintNames(Graphics g, int firstLane, int y, int width, int height, int startLane, int endLane) {
        if(labelOffset < 0) {
            calculateLabelOffset((Graphics2D)g);
        }

        g.setColor(gelPanelOptions.getColorScheme().getBackgroundColor());
        g.fillRect(firstLane, y, width, gelPanelOptions.getNamesHeight());

        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(gelPanelOptions.getColorScheme().getTextColor());
        for(int i = startLane; i <= Math.min(endLane, lanes.getTotalLaneCount() - 1); i++) {
            String name = lanes.getLane(i).getLabel();
            paintVerticalString(((Graphics2D)g), name, new Rectangle(firstLane + (i + 1 - startLane) * (LANE_WIDTH + LANE_SPACING) + labelOffset, y, LANE_WIDTH, height - 10));
        }
    }

    /**
     * Translates the graphics to the gel area's top-left for all drawing and back at the end, so
     * lines and bands use local coordinates while sizeOfImange stays the whole panel or page size.
     */
    private void paintGel(Graphics g, int firstLane, int y, int width, int height, int startLane, int endLane, Dimension sizeOfImange) {
        Graphics2D g2 = (Graphics2D)g;
        g2.translate(firstLane, y);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(gelPanelOptions.getColorScheme().getBackgroundColor());
        g.fillRect(0, 0, width, height);

        paintTopAndBottomLines(g, sizeOfImange);

        for(double bandPosition : gelPanelOptions.getLadder().getPositions()) {
            // Ladder bands go in column 0 with size labels; their strength uses the sequence
            // count, at least 1, so the ladder shows even with no sequences.
            drawBand(((Graphics2D)g), 0, bandPosition, Math.max(lanes.getSequenceCount(), 1), new Dimension(width, height), true, false);
        }

        for(int i = startLane; i <= Math.min(endLane, lanes.getTotalLaneCount() - 1); i++) {
            for(Band renderedBand : lanes.getLane(i).getBands()) {
                // Lane i goes in column i + 1 - startLane, and its band count scales the glow
                // opacity.
                drawBand(((Graphics2D)g), i + 1 - startLane, renderedBand.getIndex(), renderedBand.getCount(), new Dimension(width, height), false, renderedBand.isSuffixed());
            }
        }

        if(!tooltipTexts.isEmpty() && tooltipLocation != null) {
            // Measures each line with TextLayout and stacks them: yPositions holds each line's top
            // inside the block, totalHeight their sum, maxWidth the widest line.
            double totalHeight = 0;
            double maxWidth = 0;
            List<Double> yPositions = new ArrayList<Double>();
            for(int i = 0; i < tooltipTexts.size(); i++) {
                String text = tooltipTexts.get(i);
                java.awt.geom.Rectangle2D rect = new TextLayout(text, g.getFont(), g2.getFontRenderContext()).getBounds();
                yPositions.add(totalHeight);
                totalHeight += rect.getHeight();
                maxWidth = Math.max(maxWidth, rect.getWidth());
            }

            Rectangle viewport = scroller.getViewport().getViewRect();
            // The visible area excludes the names strip, so the tooltip stays inside the visible
            // gel.
            viewport.setSize(viewport.width, viewport.height - gelPanelOptions.getNamesHeight());

            // The box pads the text block by 5 pixels on every side.
            Rectangle2D rect = new Rectangle2D.Double(-5, -5, maxWidth + 10, totalHeight + 10);
            int xOffset = 25;
            int yOffset = 15;
            //move the tooltip to within the viewable area if it was off screen
            int xRect = (int)(rect.getX() + rect.getWidth());
            int rightVisibleEdge = viewport.x + viewport.width;
            if(xOffset + tooltipLocation.x + xRect > rightVisibleEdge) {

                xOffset = rightVisibleEdge - tooltipLocation.x - (xRect);
                yOffset += 15;
            }
            int yRect = (int) (rect.getY() + rect.getHeight());
            // If the box would end past 10 pixels above the visible bottom, the offset is negated
            // so the tooltip opens above the pointer.
            if (yOffset - getNamesPanelHeight() + tooltipLocation.y + yRect > viewport.y + viewport.height - 10) {
                yOffset = -yOffset;
            }
            // tooltipLocation is in panel coordinates while the graphics are translated down by
            // the names height, so that height is subtracted.
            int yOffset2 = yOffset - getNamesPanelHeight() ;
            g.setColor(tooltipIsError ? ERROR_COLOR : new Color(0, 128, 255, 164));

            g.fillRoundRect(tooltipLocation.x + xOffset + (int)rect.getX(), tooltipLocation.y + yOffset2 + (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), ((int)rect.getHeight() / 2), ((int)rect.getHeight() / 2));
            // The first baseline is the first line's height (yPositions.get(1), or totalHeight for
            // one line) minus 2, and each line adds its stacked top; two 10-pixel lines get
            // baselines 8 and 18 below yOffset2.
            int textOffset = (int) (yOffset2 + (yPositions.size() == 1 ? totalHeight : yPositions.get(1)) - 2);
            for(int i = 0; i < tooltipTexts.size(); i++) {
                String text = tooltipTexts.get(i);
                // The text colour contrasts with the scheme's text colour, not with the box fill.
                g.setColor(contrastingColor(gelPanelOptions.getColorScheme().getTextColor()));
                g.drawString(text, tooltipLocation.x + xOffset, tooltipLocation.y + textOffset + (int) (yPositions.get(i).doubleValue()));
            }
        }

        g.translate(-firstLane, -y);
    }

    /**
     * Draws one glowing band in column position, 0 being the ladder. size maps through the ladder
     * to a y from 20 down to 40 above the bottom of sizeOfImage; width, a band count, times
     * intensity, capped at 1, scales opacity. showValue adds the size label at the left and uses a
     * thinner glow.
     */
    private void drawBand(Graphics2D g, int position, double size, int width, Dimension sizeOfImage, boolean showValue, boolean isError) {
        if(labelOffset < 0) {
            calculateLabelOffset(g);
        }

        double y = gelPanelOptions.getLadder().getCoordinateForSize(size, 20, sizeOfImage.height - 40);

        // Columns are 60 pixels apart after the label margin, plus 5; with labelOffset 35, column
        // 1 spans 100 to 140.
        int leftEdge = (LANE_WIDTH + LANE_SPACING) * position + labelOffset + 5;
        int rightEdge = leftEdge + LANE_WIDTH;

        Color mainColor = gelPanelOptions.getColorScheme().getTextColor();
        if(isError){
            mainColor = ERROR_COLOR;
        }
        // The same colour at zero alpha, the faded end of each gradient.
        Color transparentColor = new Color(mainColor.getRed(), mainColor.getGreen(), mainColor.getBlue(), 0);

        if(showValue) {
            g.setColor(mainColor);
            String label = gelPanelOptions.getLadder().formatPosition(size);
            Rectangle2D rect = new TextLayout(label, g.getFont(), g.getFontRenderContext()).getBounds();
            // Ends the label 5 pixels left of the band, with its baseline half the text height
            // below y.
            g.drawString(label, (float) leftEdge - (float) rect.getWidth() - (float) rect.getX() - 5, (float)(y + (rect.getHeight() / 2.0)));
        }

        // Outline: a bar from y-1 to y+1 between the inner points, with each end rising to a point
        // 6 pixels up at the column edge.
        Polygon rowShape = new Polygon(new int[]{leftEdge + 5, leftEdge, leftEdge + 5, rightEdge - 5, rightEdge, rightEdge - 5}, new int[]{(int) y + 1, (int) y - 6, (int) y - 1, (int) y - 1, (int) y - 6, (int) y + 1}, 6);
        int glowDepth = showValue ? 3 : 4;
        // Copies are shifted from -glowDepth to +glowDepth with opacity falling linearly; with
        // glowDepth 4, count 1 and intensity 0.5 the centre copy gets alpha 4 * 63.75 * 0.5 = 127
        // and the outermost copies 0.
        for(int yOffset = -glowDepth; yOffset < glowDepth + 1; yOffset++) {
            Polygon scanlineShape = new Polygon(rowShape.xpoints, rowShape.ypoints, rowShape.npoints);
            scanlineShape.translate(0, yOffset);
            Color colorWithAlpha = new Color(mainColor.getRed(), mainColor.getGreen(), mainColor.getBlue(), (int)((glowDepth - Math.abs(yOffset)) * (255.0 / glowDepth) * Math.min(((float) width) * (float)gelPanelOptions.getIntensity(), 1.0F)));
            g.setColor(colorWithAlpha);
            Shape oldClip = g.getClip();
            // Each copy is filled in two halves, above y with a gradient fading upward over 4
            // pixels and below y with one fading downward. The clip is restored after each fill
            // because clipRect intersects with the current clip, so otherwise the second half
            // would be clipped away.
            g.setPaint(new GradientPaint(leftEdge, (int) (y - 4) + yOffset, transparentColor, leftEdge, (int) y + yOffset, colorWithAlpha));
            g.clipRect(leftEdge - 5, (int) (y -  7) + yOffset, (rightEdge - leftEdge) + 10, 7);
            g.fillPolygon(scanlineShape);
            g.setClip(oldClip);
            g.setPaint(new GradientPaint(leftEdge, (int) y + yOffset,colorWithAlpha, leftEdge, (int) (y + 4) + yOffset, transparentColor));
            g.clipRect(leftEdge - 5, (int)y + yOffset, (rightEdge - leftEdge) + 10, 7);
            g.fillPolygon(scanlineShape);
            g.setClip(oldClip);
        }
    }

    /**
     * Sets labelOffset to the width plus left bearing of the label for the ladder's last position,
     * plus 5. The ladder needs at least one position.
     */
    public void calculateLabelOffset(Graphics2D g) {
        Ladder ladder = gelPanelOptions.getLadder();
        double highestSize = ladder.getPositions()[ladder.getPositions().length - 1];
        String label = ladder.formatPosition(highestSize);
        TextMetrics.TextBounds bounds = TextMetrics.getTextBounds(label, g.getFont(), g);
        labelOffset = ((int)(bounds.width + bounds.leftBearing) + 5);
    }

    /**
     * Truncates the name to the space's height, then rotates the graphics about the text origin,
     * draws and rotates back so later drawing is unaffected. When names go up the text reads
     * upward from the space's bottom; otherwise it runs downward from stringWidth above the names
     * strip's bottom, so it ends there.
     */
    private void paintVerticalString(Graphics2D metrics, String text, Rectangle allocatedSpace) {
        int x, y;
        double angle;
        String truncatedText = TextMetrics.truncateToWidth(text, metrics.getFont(), allocatedSpace.height, 0, metrics);
        int stringWidth = TextMetrics.getStringWidth(truncatedText, metrics.getFont(), metrics);
        int stringHeight = TextMetrics.getStringHeight(truncatedText, metrics.getFont());

        if(gelPanelOptions.isNamesGoUp()) {
            angle = -Math.PI / 2.0;
            x = (allocatedSpace.x + (allocatedSpace.width / 2)) + (stringHeight / 2);
            y = allocatedSpace.y + allocatedSpace.height;
        } else {
            angle = Math.PI / 2.0;
            x = allocatedSpace.x + (allocatedSpace.width / 2);
            y = allocatedSpace.y + gelPanelOptions.getNamesHeight() - stringWidth;
        }
        metrics.rotate(angle, x, y);
        metrics.drawString(truncatedText, x, y);
        metrics.rotate(-angle, x, y);
    }

    /**
     * Prints whole lane columns per page, each page drawing names and gel for its own lane range;
     * the tooltip is emptied during printing and restored afterward.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            public int print(final Graphics2D graphics, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
                List<String> oldTooltip = tooltipTexts;
                tooltipTexts = Collections.emptyList();
                // The names strip is capped at the page height; the gel is drawn only if room is
                // left below it.
                int namesPanelHeight = gelPanelOptions.showNames() ? Math.min(gelPanelOptions.getNamesHeight(), pageSize.height) : 0;
                // Page n covers lanes n*k to n*k + k - 1; at 8 per page, page 1 covers lanes 8 to
                // 15, and the paint methods clamp the end to the last lane.
                int lanesPerPage = pageLaneCount(pageSize);
                int startLane = (pageIndex * lanesPerPage);
                int endLane = ((pageIndex * lanesPerPage) + (lanesPerPage - 1));

                if(gelPanelOptions.showNames()) {
                    paintNames(graphics, 0, 0, pageSize.width, namesPanelHeight, startLane, endLane);
                }
                if(namesPanelHeight < pageSize.height) {
                    paintGel(graphics, 0, namesPanelHeight, pageSize.width, pageSize.height - namesPanelHeight, startLane, endLane, pageSize);
                }

                tooltipTexts = oldTooltip;
                return pageIndex < getPagesRequired(pageSize, options) ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
            }
            public int getPagesRequired(Dimension pageSize, Options options) {
                // Rounds up: 20 lanes at 8 per page need 3 pages.
                return (int) Math.ceil(((double)(lanes.getTotalLaneCount())) / pageLaneCount(pageSize));
            }
            private int pageLaneCount(Dimension pageSize) {
                // Whole columns that fit after the label margin and ladder column: a 600-wide page
                // with labelOffset 35 holds (600 - 35 - 40) / 60 = 8 lanes.
                return ((pageSize.width - labelOffset - LANE_WIDTH) / (LANE_WIDTH + LANE_SPACING));
            }
        };
    }

    void setScroller(JScrollPane scroller) {
        this.scroller = scroller;
    }

    /**
     * Created by getOptions; every paint and mouse path reads this field directly.
     */
    private GelPanelOptions gelPanelOptions = null;
    /**
     * Creates the options on the first call; later calls return the same options.
     */
    public GelPanelOptions getOptions() {
        if (gelPanelOptions == null) {
            gelPanelOptions = new GelPanelOptions(GelPanel.this);
        }
        return gelPanelOptions;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    private static Color contrastingColor(Color color) {
        // Weighted luminance on a 0..255 scale; pure red gives 76.2, so white text.
        double luminance = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
        return luminance > 128 ? Color.BLACK : Color.WHITE;
    }

    public LaneBuilder getLanes() {
        return lanes;
    }

}
