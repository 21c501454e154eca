/*
 * Draws a scaled-down picture of the whole dotplot and lets the user scroll the main dotplot view
 * by pressing or dragging in it. The panel repaints whenever the scroll pane's viewport changes or
 * the tile manager notifies its observers. Each paint draws the background, then the tiles from
 * getPreviousTiles with their lines under a translucent overlay, then the loaded tiles on top,
 * then the alignment highlight lines, and finally a rectangle marking the part of the view that is
 * visible. Its size follows the aspect ratio of the scrolled view and is clamped to a height
 * range.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.emboss.dotplot.colorscheme.ColorScheme;
import com.nordedex.plugins.emboss.dotplot.data.DotplotDocuments;
import com.nordedex.plugins.emboss.dotplot.data.DotplotTileManager;
import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MinimapPanel extends JPanel {
    private ColorScheme colorScheme;
    private final JScrollPane dotplotScrollPane;
    private final DotplotTileManager tileManager;
    private final DotplotDocuments dotplotDocuments;
    private final ExpandableOptions expandableOptions;

    // lines whose length on screen is not above this are not drawn in the minimap
    private static final float MIN_LINE_LENGTH_TO_BE_DRAWN = 1.41F;

    /**
     * Bounds in pixels for the height returned by getPreferredSize.
     */
    private static final int MAX_HEIGHT = 300;
    private static final int MIN_HEIGHT = 20;

    public MinimapPanel(ColorScheme initialColorScheme, JScrollPane dotplotScrollPane, final DotplotTileManager tileManager, DotplotDocuments dotplotDocuments, ExpandableOptions expandableOptions) {
        this.expandableOptions = expandableOptions;
        colorScheme = initialColorScheme;
        this.dotplotDocuments = dotplotDocuments;

        this.dotplotScrollPane = dotplotScrollPane;
        // Repainting on every viewport change keeps the view rectangle in step with scrolling,
        // including scrolling that this panel starts.
        dotplotScrollPane.getViewport().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {MinimapPanel.this.repaint();}
        });
        this.tileManager = tileManager;
        // Tile manager notifications trigger a repaint so newly loaded tiles and lines appear
        // without user action.
        tileManager.addObserver(new Observer() {
            public void update(Observable o, Object arg) {MinimapPanel.this.repaint();}
        });

        // Both a press and each drag event recenter the view, so dragging pans continuously.
        addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {}
            public void mousePressed(MouseEvent e) {centerDotplotScrollPaneAtCoordinates(e.getPoint());}
            public void mouseReleased(MouseEvent e) {}
            public void mouseExited(MouseEvent e) {}
            public void mouseEntered(MouseEvent e) {}
        });

        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                centerDotplotScrollPaneAtCoordinates(e.getPoint());
            }
            public void mouseMoved(MouseEvent e) {}
        });
    }

    /**
     * Maps the point to view coordinates by its share of the panel size, then moves the viewport
     * so that point sits at its center, clamped to the view. Example: panel 200 wide, view 2000
     * wide, viewport 400 wide; a press at x=50 maps to 500, so newX is 300; a press at x=190 maps
     * to 1900, newX 1700 overruns 2000 and becomes 1600.
     */
    private void centerDotplotScrollPaneAtCoordinates(Point pointInMinmapCoordinates) {
        int width = getWidth();
        int height = getHeight();

        JViewport viewport = dotplotScrollPane.getViewport();
        float theoreticalWidth = viewport.getViewSize().width;
        float theoreticalHeight = viewport.getViewSize().height;
        Rectangle viewportRect = viewport.getViewRect();
        int offsetInViewCoordsX = (int) (pointInMinmapCoordinates.x * theoreticalWidth / width);
        int offsetInViewCoordsY = (int) (pointInMinmapCoordinates.y * theoreticalHeight / height);
        int newX = offsetInViewCoordsX - (viewportRect.width / 2);
        int newY = offsetInViewCoordsY - (viewportRect.height / 2);
        // The far-edge clamp runs before the zero clamp, so a viewport wider than the view ends up
        // at 0.
        if (newX + viewportRect.width > theoreticalWidth) {
            newX = (int) theoreticalWidth - viewportRect.width;
        }
        if (newX < 0) {
            newX = 0;
        }
        if (newY + viewportRect.height > theoreticalHeight) {
            newY = (int) theoreticalHeight - viewportRect.height;
        }
        if (newY < 0) {
            newY = 0;
        }
        viewport.setViewPosition(new Point(newX, newY));
    }


    public void setColorScheme(ColorScheme newColorScheme) {
        colorScheme = newColorScheme;
        repaint();
    }

    /**
     * Width is the space ExpandableOptions reports minus 80, and height follows the view's
     * height-to-width ratio. Example: width 420 and a 1000x500 view give 210; a 500x1000 view
     * gives 840, so height becomes 300 and width 150; a ratio of 0.01 gives 4, raised to 20 with
     * the width left as is.
     */
    public Dimension getPreferredSize() {
        Dimension dimensions = dotplotScrollPane.getViewport().getViewSize();

        int width = expandableOptions.getMaxWidthAvailableForComponents() - 80;
        double heightToWidthRatio = dimensions.getHeight() / dimensions.getWidth();
        int size = (int) (width * heightToWidthRatio);
        if (size > MAX_HEIGHT) {
            size = MAX_HEIGHT;
            width = (int) (size / heightToWidthRatio);
        }
        if (size < MIN_HEIGHT) {
            size = MIN_HEIGHT;
        }
        return new Dimension(width, size);
    }

    /**
     * Minimum and maximum both equal the preferred size, so layouts keep the panel at exactly that
     * size.
     */
    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        Long t = Logs.start();
        Graphics2D g2 = (Graphics2D) g;
        int panelWidth = getWidth();
        int panelHeight = getHeight();
        // Dotplot space is one unit per residue, with the first sequence along x and the second
        // along y, and tiles and lines are given in these units.
        float theoreticalWidth = dotplotDocuments.getFirstCharSequence().length();
        float theoreticalHeight = dotplotDocuments.getSecondCharSequence().length();
        g2.setColor(colorScheme.getBackgroundColor());
        // The extra pixel covers the right and bottom edges.
        g2.fillRect(0, 0, panelWidth + 1, panelHeight + 1);

        double scaleX = panelWidth / theoreticalWidth;
        double scaleY = panelHeight / theoreticalHeight;
        g2.scale(scaleX, scaleY);
        // Antialiasing is turned on only when one residue row is taller than a pixel.
        if (scaleY > 1) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        // Tiles without lines that lie inside a tile with lines are skipped. The remaining ones are drawn
        // first and darkened by the overlay, then the tiles with lines are drawn on top of it.
        Map<Rectangle, List<Line>> tilesWithLines = tileManager.getLoadedTiles();
        Map<Rectangle, List<Line>> tilesWithoutLines = tileManager.getPreviousTiles();
        Iterator<Rectangle> rectangles = tilesWithoutLines.keySet().iterator();
        // Removal goes through the iterator because the key set is changed while it is walked.
        while(rectangles.hasNext())  {
            Rectangle tileAreaWithoutLines = rectangles.next();
            for (Rectangle tileAreaWithLines : tilesWithLines.keySet()) {
                if(tileAreaWithLines.contains(tileAreaWithoutLines)) {
                    rectangles.remove();
                }
            }
        }

        for (Map.Entry<Rectangle, List<Line>> entry : tilesWithoutLines.entrySet()) {
            Rectangle tile = entry.getKey();
            // Line coordinates are relative to their tile, so the origin moves to the tile corner
            // before drawing them.
            g2.translate(tile.x, tile.y);
            g2.setColor(colorScheme.getTileColor());
            g2.fillRect(0, 0, tile.width + 1, tile.height + 1);
            for (Line line : entry.getValue()) {
                // length times scaleX is roughly the line's length in pixels. Example: with scaleX
                // 0.01, a line of length 100 gives 1.0 and is skipped, while length 200 gives 2.0
                // and is drawn.
                if(line.length * scaleX > MIN_LINE_LENGTH_TO_BE_DRAWN) {
                    g2.setColor(colorScheme.getLineColor(line));
                    g2.drawLine(line.startX, line.startY, line.endX, line.endY);
                }
            }
            // Undoing the translation keeps the next tile's offset measured from the dotplot
            // origin.
            g2.translate(-tile.x, -tile.y);
        }

        // The scale is undone so the overlay covers the panel in pixels, then restored for the
        // next tiles.
        g2.scale(1 / scaleX, 1 / scaleY);
        g2.setColor(colorScheme.getOverlayColor());
        g2.fillRect(0, 0, panelWidth + 1, panelHeight + 1);
        g2.scale(scaleX, scaleY);

        // Loaded tiles are painted after the overlay, so they are not dimmed.
        for (Map.Entry<Rectangle, List<Line>> entry : tilesWithLines.entrySet()) {
            Rectangle tile = entry.getKey();
            g2.translate(tile.x, tile.y);
            g2.setColor(colorScheme.getTileColor());
            g2.fillRect(0, 0, tile.width + 1, tile.height + 1);
            for (Line line : entry.getValue()) {
                if(line.length * scaleX > MIN_LINE_LENGTH_TO_BE_DRAWN) {
                    g2.setColor(colorScheme.getLineColor(line));
                    g2.drawLine(line.startX, line.startY, line.endX, line.endY);
                }
            }
            g2.translate(-tile.x, -tile.y);
        }

        // Alignment lines use dotplot coordinates with no tile offset and no length filter.
        List<Line> pairwiseAlignmentLines = tileManager.getPairwiseAlignmentLines();
        g2.setColor(colorScheme.getHighlightColor());
        for (Line line : pairwiseAlignmentLines) {
            g2.drawLine(line.startX, line.startY, line.endX, line.endY);
        }

        // The visible rectangle is mapped by proportion into panel pixels. Example: view 2000
        // wide, view rect x 500 and width 400, panel 200 wide give x 50 and width 40; at least 2
        // pixels keeps a tiny view visible.
        g2.scale(1 / scaleX, 1 / scaleY);
        JViewport viewport = dotplotScrollPane.getViewport();
        float viewportTheoreticalWidth = viewport.getViewSize().width;
        float viewportTheoreticalHeight = viewport.getViewSize().height;
        Rectangle viewportRect = viewport.getViewRect();
        int viewRectX = (int) (viewportRect.x / viewportTheoreticalWidth * panelWidth);
        int viewRectY = (int) (viewportRect.y / viewportTheoreticalHeight * panelHeight);
        int viewRectWidth = Math.max(2, (int) (viewportRect.width / viewportTheoreticalWidth * panelWidth));
        int viewRectHeight = Math.max(2, (int) (viewportRect.height / viewportTheoreticalHeight * panelHeight));
        g2.setColor(new UI.ThemeInvertedColor(92, 98, 116));
        g2.setStroke(new BasicStroke(2));
        // XOR against the tile color keeps the outline visible over any content; setPaintMode
        // restores normal drawing afterwards.
        g2.setXORMode(colorScheme.getTileColor());
        g2.drawRect(viewRectX, viewRectY, viewRectWidth, viewRectHeight);
        g2.setPaintMode();
        Logs.duration(t, 200, "drawing dotplot minimap");
    }
}
