/*
 * Paints a simulated gel with an optional strip of rotated lane names across the top, a ladder
 * column, and then one column per lane. Each band is drawn as a soft, stacked, hooked bar whose
 * height comes from the selected ladder. All display settings come from the GelPanelOptions built
 * by getOptions, and that field starts null, so getOptions must run before the panel paints or
 * receives mouse events. Mouse listeners let the user drag the divider below the names strip and
 * keep tooltip text for bands under the pointer, which paintGel then draws inside the viewport
 * given by setScroller. getExtendedPrintable reuses paintNames and paintGel to print the lanes one
 * page-width at a time.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ColorUtilities;
import com.nordedex.utilities.TextUtilities;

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

/**
 * Paints the gel view
 */
class GelPanel extends JPanel{

    /**
     * Semi-transparent dark red used for error bands, and for the tooltip background when any band
     * under the pointer is an error.
     */
    static final Color ERROR_COLOR = new Color(170, 0, 0, 164);
    /**
     * Offset between the pointer and the names divider at the moment a drag started on it; null
     * while no divider drag is in progress.
     */
    Integer namesLocationDelta;
    private boolean tooltipIsError = false;
    /**
     * Pointer position in panel coordinates for the current tooltip, or null when no band is under
     * the pointer.
     */
    private Point tooltipLocation = null;
    /**
     * One line per band under the pointer, rebuilt on every mouse move and emptied for the
     * duration of a print.
     */
    private List<String> tooltipTexts = Collections.emptyList();
    private final VirtualGelModel lanes;
    private JScrollPane scroller;
    /**
     * Each column takes LANE_WIDTH plus LANE_SPACING, which is 60 pixels. Hit testing, names,
     * bands and page splitting all use this pitch.
     */
    private static final int LANE_WIDTH = 40;
    private static final int LANE_SPACING = 20;
    /**
     * Pixel width reserved left of the ladder for its size labels. -1 means not yet measured;
     * paintNames and drawBand then measure it lazily, and a ladder change resets it to -1.
     */
    int labelOffset = -1;

    GelPanel(VirtualGelModel lanes){
        this.lanes = lanes;

        addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent event) {
                int namesPanelHeight = gelPanelOptions.getNamesPanelHeight();
                // A press within 6 pixels above or below the divider starts a drag. The offset is
                // recorded so the divider moves with the pointer instead of jumping to it.
                if(gelPanelOptions.showNames() && event.getY() > namesPanelHeight - 7 && event.getY() < namesPanelHeight + 7) {
                    namesLocationDelta = event.getY() - namesPanelHeight;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                namesLocationDelta = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter(){
            @Override
            public void mouseDragged(MouseEvent e) {
                // Drags are handled as moves, so the cursor, the divider and the tooltip all
                // update while dragging.
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                GelPanel.this.setCursor(isOnNamesDivider(event) ? new Cursor(Cursor.N_RESIZE_CURSOR) : Cursor.getDefaultCursor());

                if(namesLocationDelta != null) {
                    // The new height is clamped to the range 0 to the panel height. For example, a
                    // delta of 3 with the pointer at y=150 on a 400-pixel panel gives a 153-pixel
                    // strip.
                    gelPanelOptions.setNamesPanelHeight(Math.min(Math.max(event.getY() + namesLocationDelta, 0), getHeight()));
                    repaint();
                }

                List<Band> bands = getBands(event.getX(), event.getY(), getBounds().getSize());
                boolean hasError = false;
                List<String> tooltips = new ArrayList<String>();
                for(Band band : bands) {
                    hasError |= band.isError();
                    // Normal bands show "label, size bp" and error bands show only the label. Any
                    // error band makes the whole tooltip red.
                    tooltips.add(band.getLabel() + (band.isError() ? "" : ", " + band.getSize() + "bp"));
                }
                tooltipIsError = hasError;
                tooltipTexts = tooltips;
                tooltipLocation = bands.isEmpty() ? null : event.getPoint();
                repaint();
            }
            private boolean isOnNamesDivider(MouseEvent event) {
                int namesPanelHeight = gelPanelOptions.getNamesPanelHeight();
                return gelPanelOptions.showNames() && event.getY() > namesPanelHeight - 7 && event.getY() < namesPanelHeight + 7;
            }
        });

        addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e) {
                // Keeps the names strip no taller than the panel after it shrinks.
                gelPanelOptions.setNamesPanelHeight(Math.min(gelPanelOptions.getNamesPanelHeight(), getHeight()));
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        int left = 0;

        // The gel area starts below the names strip, or at 0 when names are hidden.
        int namesPanelHeight = getNamesPanelHeight();

        if(gelPanelOptions.showNames()) {
            paintNames(g, left, 0, getWidth(), gelPanelOptions.getNamesPanelHeight(), 0, lanes.getTotalLaneCount());
        }

        paintGel(g, left, namesPanelHeight,
                getWidth() - left,
                getHeight() - namesPanelHeight,
                0,
                lanes.getTotalLaneCount() - 1,
                getBounds().getSize());
    }

    private int getNamesPanelHeight() {
        return gelPanelOptions.showNames() ? gelPanelOptions.getNamesPanelHeight() : 0;
    }

    private void paintTopAndBottomLines(Graphics g, Dimension d) {
        Rectangle r1 = getGelBounds(d);
        g.setColor(Color.lightGray);

        // paintGel has already translated down by the names height, so that height is subtracted
        // here. This puts the lines at the gel top (y=20) and the gel bottom in translated
        // coordinates.
        int Y = r1.y - getNamesPanelHeight();
        int margin = 4;
        g.drawLine(r1.x + labelOffset + margin, Y, r1.x + r1.width - margin, Y);
        g.drawLine(r1.x + labelOffset + margin, Y + r1.height, r1.x + r1.width - margin, Y + r1.height);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width is one column for the ladder, plus one per lane and per digest lane, plus 60
        // pixels of margin. For example, 3 lanes and no digests give 4*60+20+40 = 300. The height
        // of 100 is only a minimum.
        return new Dimension((1+ lanes.getLaneCount() + lanes.getDigestLaneCount())*(LANE_WIDTH + LANE_SPACING) + LANE_SPACING + LANE_WIDTH, 100);
    }

    private List<Band> getBands(int x, int y, Dimension d) {
        Rectangle gelBounds = getGelBounds(d);
        // Maps x to a data-lane index, subtracting one column for the ladder. For example, x=170
        // gives 130/60 = 2, minus 1, so lane 1. Any x below 100 yields -1 and is rejected.
        int laneIndex = (x - LANE_WIDTH)/(LANE_WIDTH+LANE_SPACING) -1;
        if(laneIndex < 0 || laneIndex > lanes.getTotalLaneCount() - 1) {
            return Collections.emptyList();
        }
        GelLane lane = lanes.getLane(laneIndex);
        List<Band> bandsInArea = new ArrayList<Band>();

        for(Band band : lane.getBands()) {
            // Uses the same ladder mapping as drawBand but in panel coordinates, with the gel top
            // at names height + 20 and the bottom at panel height - 40. A band matches when the
            // pointer is within 4 pixels of it vertically.
            int bandY = (int) gelPanelOptions.getSelectedLadder().getBandPosition(band.getSize(), gelBounds.y, gelBounds.y + gelBounds.height);
            if(y < bandY + 5 && y > bandY - 5) {
                bandsInArea.add(band);
            }
        }
        return bandsInArea;
    }

    private Rectangle getGelBounds(Dimension d){
        // The gel starts 20 pixels below the names strip and leaves 40 pixels free at the bottom.
        // For example, a 400-pixel panel with a 100-pixel strip gives a gel starting at y=120 and
        // 240 pixels high.
        int topYOfGel = getNamesPanelHeight() + 20;
        return new Rectangle(0, topYOfGel, d.width, d.height - topYOfGel - 20*2);
    }

    private void paintNames(Graphics g, int left, int top, int width, int height,  int firstLane, int lastLane) {
        if(labelOffset < 0) {
            calculateLabelOffset((Graphics2D) g);
        }
        g.setColor(gelPanelOptions.getSelectedColorScheme().getBackgroundColor());
        g.fillRect(left, top, width, gelPanelOptions.getNamesPanelHeight());
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(gelPanelOptions.getSelectedColorScheme().getForegroundColor());

        for(int i = firstLane; i <= Math.min(lastLane, lanes.getTotalLaneCount() - 1); i++) {
            // Name i is placed in column i+1 counted from firstLane, after the ladder, and shifted
            // by labelOffset like the bands. It is truncated to the strip height less 10 pixels.
            paintVerticalString((Graphics2D)g, lanes.getLane(i).getName(), new Rectangle(left + (i-firstLane + 1)*(LANE_WIDTH + LANE_SPACING)+labelOffset, top,LANE_WIDTH, height - 10));
        }
    }


    private void paintGel(Graphics g, int left, int top, int width, int height, int firstLane, int lastLane, Dimension panelSize) {
        Graphics2D g2D = (Graphics2D) g;

        // Everything after this translate is relative to the gel area's top-left corner. The
        // reverse translate at the end keeps later painting from being shifted.
        g2D.translate(left, top);
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(gelPanelOptions.getSelectedColorScheme().getBackgroundColor());
        g.fillRect(0, 0, width, height);
        paintTopAndBottomLines(g, panelSize);
        
        for(double size : gelPanelOptions.getSelectedLadder().getBandSizes()) {
            // The ladder is drawn in column 0 with its size labels, at a strength equal to the
            // sequence count (at least 1).
            int numBands = Math.max(lanes.getSequenceCount(), 1);
            drawBand((Graphics2D)g, 0, size, numBands, new Dimension(width, height), true, false);
        }

        for(int i = firstLane; i <= Math.min(lastLane, lanes.getTotalLaneCount() - 1); i++) {
            GelLane lane = lanes.getLane(i);
            for(Band band : lane.getBands()) {
                // Lane i goes in column i + 1 - firstLane, so every printed page starts right
                // after its own ladder column.
                drawBand((Graphics2D)g, i + 1 - firstLane, band.getSize(), band.getStrength(), new Dimension(width, height), false, band.isError());
            }
        }

        if(!tooltipTexts.isEmpty() && tooltipLocation != null) {
            double height1 = 0;
            double width1 = 0;
            List<Double> yOffsets = new ArrayList<Double>();
            // Each line's top offset is the sum of the heights of the lines above it, and the box
            // is as wide as the widest line.
            for (int i = 0; i < tooltipTexts.size(); i++) {
                String tooltipText = tooltipTexts.get(i);
                TextLayout tl = new TextLayout(tooltipText, g.getFont(), g2D.getFontRenderContext());
                final Rectangle2D bounds = tl.getBounds();
                yOffsets.add(height1);
                height1 += bounds.getHeight();
                width1 = Math.max(width1, bounds.getWidth());
            }
            // Requires setScroller to have been called. The visible rectangle is shortened by the
            // names height because the graphics sit below the strip.
            Rectangle viewportRect = scroller.getViewport().getViewRect();
            viewportRect.setSize(viewportRect.width, viewportRect.height - gelPanelOptions.getNamesPanelHeight());

            // Text block plus 5 pixels of padding on every side.
            final Rectangle2D.Double toolTip = new Rectangle2D.Double(-5, -5, width1 + 10, height1 + 10);

            int xOffset = 25;
            int yOffset = 15;

//            clip to right of screen
            int rightOfTooltip = (int) (toolTip.getX() + toolTip.getWidth());
            int rightOfViewRect = viewportRect.x + viewportRect.width;
            // If the box would pass the viewport's right edge, it is pulled left to touch that
            // edge and dropped 15 pixels further. For example, a 90-wide box (right edge 85) at
            // x=420 in a viewport ending at 500 gives xOffset 500-420-85 = -5 and yOffset 30.
            if (xOffset + tooltipLocation.x + rightOfTooltip > rightOfViewRect) {
                xOffset = rightOfViewRect - tooltipLocation.x - rightOfTooltip;
                yOffset += 15;
            }

//            clip to bottom of screen
            double bottomOfTooltip = toolTip.getY() + toolTip.getHeight();
            // If the box would come within 10 pixels of the viewport bottom, yOffset is negated so
            // the box sits above the pointer.
            if (yOffset - getNamesPanelHeight() + tooltipLocation.y + (int) bottomOfTooltip > viewportRect.y + viewportRect.height - 10) {
                yOffset = -yOffset;
            }

            // tooltipLocation is in panel coordinates, so the names height is removed to match the
            // translated graphics.
            int adjustedYPosition = yOffset - getNamesPanelHeight();


            g.setColor(tooltipIsError ? ERROR_COLOR : new Color(0,128,255, 164));
            g.fillRoundRect(
                    tooltipLocation.x + xOffset + (int) toolTip.getX(),
                    tooltipLocation.y + adjustedYPosition + (int) toolTip.getY(),
                    (int) toolTip.getWidth(),
                    (int) toolTip.getHeight(),
                    (int) toolTip.getHeight() / 2,
                    (int) toolTip.getHeight() / 2);

            // This is the first line's height: the whole block when there is one line, otherwise
            // the second line's offset. The first baseline sits 2 pixels above it.
            double elementHeight = yOffsets.size() == 1 ? height1 : yOffsets.get(1);
            int textY = (int) (adjustedYPosition + (elementHeight - 2));
            for (int i = 0; i < tooltipTexts.size(); i++) {
                String tooltipText = tooltipTexts.get(i);
                g.setColor(ColorUtilities.contrastingColor(gelPanelOptions.getSelectedColorScheme().getForegroundColor()));
                g.drawString(tooltipText, tooltipLocation.x + xOffset, tooltipLocation.y + textY + yOffsets.get(i).intValue());
            }
        }

        g2D.translate(-left,-top);
    }

    private void drawBand(Graphics2D g, int laneNumber, double sizeBp, int strength, Dimension totalSize, boolean paintLabel, boolean isError) {
        if(labelOffset < 0) {
            calculateLabelOffset(g);
        }
        // Band height comes from the ladder, mapped between 20 pixels below the gel top and 40
        // above its bottom, matching getGelBounds.
        double bandPixelsFromTop = gelPanelOptions.getSelectedLadder().getBandPosition(sizeBp, 20, totalSize.height - 40);
        // Column left edge: laneNumber * 60, plus the label margin, plus 5 pixels.
        double midX = laneNumber * (LANE_WIDTH + LANE_SPACING) + labelOffset + LANE_SPACING/4;

        double leftX = midX;
        double rightX = leftX + LANE_WIDTH;
        Color baseColor = gelPanelOptions.getSelectedColorScheme().getForegroundColor();
        if(isError) {
            baseColor = ERROR_COLOR;
        }
        // Fully transparent copy of the base color, used as the far end of each gradient.
        Color transparentBaseColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 0);

        if(paintLabel) {
            g.setColor(baseColor);
            String bandLabel = gelPanelOptions.getSelectedLadder().getBandLabel(sizeBp);
            Rectangle2D bounds = new TextLayout(bandLabel, g.getFont(), g.getFontRenderContext()).getBounds();
            // Right-aligns the size label 5 pixels left of the ladder column and roughly centres
            // it on the band.
            g.drawString(bandLabel, (float) leftX - (float)bounds.getWidth() - (float)bounds.getX() - 5, (float) (bandPixelsFromTop + bounds.getHeight()/2));
        }

        // A thin bar across the column whose two ends hook upward by 6 pixels.
        Polygon bandShape = new Polygon(
                new int[] {
                        (int) (leftX + 5), (int) (leftX), (int) (leftX + 5), (int) (rightX - 5), (int) (rightX), (int) (rightX - 5),
                },
                new int[]
                        {
                                (int) bandPixelsFromTop + 1, (int) bandPixelsFromTop - 6, (int) bandPixelsFromTop - 1, (int) bandPixelsFromTop - 1, (int) bandPixelsFromTop - 6, (int) bandPixelsFromTop + 1,
                        },
                6);

        // The ladder is drawn as 7 stacked copies (n=3) and lanes as 9 copies (n=4).
        int n = paintLabel ? 3 : 4;

        for(int i = -n; i < (n + 1); i++) {
            Polygon band = new Polygon(bandShape.xpoints, bandShape.ypoints, bandShape.npoints);
            band.translate(0, i);
            // Alpha falls linearly away from the centre copy. With n=4 and a factor of 1, offsets
            // 0, ±1, ±2, ±3 and ±4 get 255, 191, 127, 63 and 0. The factor is strength times
            // intensity, capped at 1.
            Color drawColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int) (((n - Math.abs(i))*(255.0/n))*Math.min(((float)strength)*((float)gelPanelOptions.getIntensity()), 1)));
            g.setColor(drawColor);
            // Each copy is painted in two halves: the upper half fades in over 4 pixels and the
            // lower half fades out. clipRect narrows the current clip, so the saved clip is
            // restored after each half to stop the clips from accumulating.
            Shape currentClip = g.getClip();
            g.setPaint(new GradientPaint((int)leftX, (int) (bandPixelsFromTop - 4) + i, transparentBaseColor, (int)leftX, (int) bandPixelsFromTop + i, drawColor));
            g.clipRect((int)leftX - 5, (int) (bandPixelsFromTop - 7) + i, (int) (rightX - leftX) + 10, 7);
            g.fillPolygon(band);
            g.setClip(currentClip);
            g.setPaint(new GradientPaint((int)leftX, (int) (bandPixelsFromTop) + i, drawColor, (int)leftX, (int) (bandPixelsFromTop + 4) + i, transparentBaseColor));
            g.clipRect((int)leftX - 5, (int) bandPixelsFromTop + i, (int) (rightX - leftX) + 10, 7);
            g.fillPolygon(band);
            g.setClip(currentClip);
        }
    }

    public void calculateLabelOffset(Graphics2D g) {
        Ladder selectedLadder = gelPanelOptions.getSelectedLadder();
        // Measures only the label for the last band size in the ladder. The offset is its width
        // plus its x bearing plus 5 pixels.
        String test = selectedLadder.getBandLabel((selectedLadder.getBandSizes()[selectedLadder.getBandSizes().length - 1]));
        TextUtilities.TextBounds metrics = TextUtilities.getTextBounds(test, g.getFont(), g);
        labelOffset = (int) (metrics.width + metrics.x) + 5;
    }

    /**  @param rect the bounding box to contain the text */
    private void paintVerticalString(Graphics2D g, String text, Rectangle rect) {
        // Shortens the name to fit the box height.
        text = TextUtilities.truncateToWidth(text, g.getFont(), rect.height, 0, g);

        int width = TextUtilities.getTextWidth(text, g.getFont(), g);
        int height = TextUtilities.getTextHeight(text, g.getFont());
        double theta;
        int x;
        int y;
        // Upward names are rotated -90 degrees about the box bottom and shifted by half the text
        // height to centre them. Otherwise they are rotated +90 degrees starting at names height
        // minus text width, so they end at the bottom of the strip.
        if(gelPanelOptions.namesGoUp()) {
            theta = -Math.PI/2;
            x = rect.x + (rect.width)/2 + (height)/2;
            y = rect.y + rect.height;
        } else {
            theta = Math.PI/2;
            x = rect.x + (rect.width)/2;
            y = rect.y + gelPanelOptions.getNamesPanelHeight() - width;
        }
        g.rotate(theta, x, y);
        g.drawString(text, x, y);
        // Undoes the rotation about the same pivot so later drawing is unaffected.
        g.rotate(-theta, x, y);
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable(){
            public int print(Graphics2D g, Dimension size, int pageIndex, Options options) throws PrinterException {

                // The tooltip is cleared while the page is painted and put back afterwards, so it
                // is not printed.
                List<String> tooltipTexts = GelPanel.this.tooltipTexts;
                GelPanel.this.tooltipTexts = Collections.emptyList();

                // The names strip is clamped to the page height.
                int namesHeight = gelPanelOptions.showNames() ? Math.min(gelPanelOptions.getNamesPanelHeight(), size.height) : 0;
                int lanesPerPage = lanesPerPage(size);
                // Pages hold consecutive runs of lanes. For example, at 7 lanes per page, page 1
                // shows lanes 7 to 13.
                int firstLane = (pageIndex*lanesPerPage);
                int lastLane = (pageIndex*lanesPerPage + (lanesPerPage-1));

                if(gelPanelOptions.showNames()) {
                    paintNames(g, 0, 0, size.width,namesHeight, firstLane, lastLane);
                }

                // The gel is painted only if the names strip leaves room for it.
                if(namesHeight < size.height) {
                    paintGel(g, 0, namesHeight, size.width, size.height - namesHeight, firstLane, lastLane, size);
                }
                
                GelPanel.this.tooltipTexts = tooltipTexts;
                return pageIndex < getPagesRequired(size, options) ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
            }

            public int getPagesRequired(Dimension pageSize, Options options) {
                int lanesPerPage = lanesPerPage(pageSize);
                // Rounds up, so 15 lanes at 7 per page need 3 pages.
                return (int)Math.ceil(((double)lanes.getTotalLaneCount())/lanesPerPage);
            }
            
            private int lanesPerPage(Dimension pageSize){
                // Page width minus the label margin and one lane width, divided by the 60-pixel
                // pitch. For example, 500 pixels with a 35-pixel margin gives 425/60 = 7.
                return (pageSize.width - labelOffset - LANE_WIDTH)/(LANE_SPACING+LANE_WIDTH);
            }
        };
    }

    void setScroller(JScrollPane scroller) {
        // Its view rectangle limits where paintGel places the tooltip.
        this.scroller = scroller;
    }

    private GelPanelOptions gelPanelOptions = null;
    public GelPanelOptions getOptions() {
        // Each call builds a new options object and makes it the one the panel reads from,
        // replacing any earlier one.
        gelPanelOptions = new GelPanelOptions(this);
        return gelPanelOptions;
    }

    public VirtualGelModel getLanes() {
        return lanes;
    }
}
