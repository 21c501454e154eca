/*
 * Shows a square distance matrix as a scrollable grid of cells, with two header panels that list
 * taxon names and are meant to sit beside the grid. Cell width and height are worked out lazily
 * during paint and cached in width, height, totalWidth and totalHeight. A width of 0 means the
 * sizes are not known yet: mouse handlers and header painters return early, and the next paint
 * measures again. Moving the mouse updates mousePoint for hover highlighting; clicks and drags
 * update selectedPoint, with rowSelected and columnSelected marking a whole row or column. A
 * selected cell is sent to an outgoing message handler as a sequence selection, and
 * setSelectedSequences maps incoming selections back to a cell, or holds them until a matrix
 * arrives.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.av;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;

import org.virion.jam.util.SimpleListenerManager;

public class DistanceMatrixPanel extends JPanel implements Scrollable {

    private static final int X_PAD = 10;
    /**
     * Vertical padding in pixels, added above and below the text in each cell and to the text
     * baseline.
     */
    private static final int Y_PAD = 2;
    /**
     * Hover highlight for a row, column or cell; the darker colour below marks the selection.
     */
    private static final Color DARKER_COLOR = new Color(205, 211, 254);
    private static final Color DARKER_DARKER_COLOR = new Color(173, 179, 254);
    static final Color NAMES_PANEL_COLOR = Color.white;
    /**
     * Added as a child in the constructor; the column header also uses it as a stamp to paint the
     * hovered column's full name.
     */
    private JLabel nameRenderer = new JLabel();
    private Font labelFont;
    /**
     * Cell size in pixels. Zero means not measured yet; paint sets it, and setDp and setPercentage
     * reset it to zero.
     */
    private int width;
    private int height;
    /**
     * Grid size in pixels: the cell size times the taxon count.
     */
    private int totalHeight;
    private int totalWidth;
    /**
     * Hovered cell as (column, row) indices, not pixels; null once the mouse leaves.
     */
    private Point mousePoint;
    /**
     * These two flags are set when the hover comes from the column header or the row header. Only
     * that column's or row's band is then highlighted, not a single cell.
     */
    private boolean mouseOverColumn = false;
    private boolean mouseOverRow = false;
    /**
     * Selected cell as (column, row) indices. With rowSelected only y is used, and with
     * columnSelected only x.
     */
    private Point selectedPoint;
    private boolean rowSelected = false;
    private boolean columnSelected = false;
    private DistanceMatrix matrix;
    /**
     * Fired at the start of every paint of the grid.
     */
    final SimpleListenerManager paintListeners = new SimpleListenerManager();
    /**
     * When not null, this matrix fixes the taxon order used for labels and indices; distances are
     * still read from matrix.
     */
    private final DistanceMatrix originalMatrix;
    private final List<SequenceDocument> sequences;
    /**
     * Decimal places used for non-integer distances.
     */
    private int dp = 3;
    private boolean heatMap = false;
    private boolean numbers = true;
    /**
     * Range for heat map shading. It is cleared whenever a new matrix is set, and while the heat
     * map is on and the maximum is null, paint shows only nullMatrixMessage.
     */
    private Double maxDistance = null;
    private Double minDistance = null;
    private DocumentViewerMessageHandler outgoingMessageHandler = null;
    private String nullMatrixMessage = "Calculating...";
    private boolean isPercentage;
    private boolean isSimilarity;
    private boolean isInteger;
    private boolean isPrinting;
    /**
     * A selection that arrived before any matrix was set; setMatrix applies it and then clears it.
     */
    private Set<SequenceSelection.SequenceIndex> pendingSelection = null;

    /**
     * Both getters return 0 until the first paint has measured the cells.
     */
    public int getCellWidth() {
        return width;
    }

    public int getCellHeight() {
        return height;
    }

    /**
     * Row and column counts are the same because the matrix is square; both need a matrix to be
     * set.
     */
    public int getRowCount() {
        return matrix.getSize();
    }

    public int getColCount() {
        return matrix.getSize();
    }

    public DistanceMatrixPanel(DistanceMatrix originalMatrix, List<SequenceDocument> sequences) {
        // The constructor sets no matrix. Until setMatrix is called, paint shows nullMatrixMessage
        // and every mouse handler returns early.
        this.setFocusable(true);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.originalMatrix = originalMatrix;
        this.sequences = sequences;

        labelFont = nameRenderer.getFont();
        // On macOS the label font is one point smaller; every header label and cell text uses this
        // font.
        if(SystemUtilities.isMac()) {
            labelFont = labelFont.deriveFont(labelFont.getSize()-1f);
        }
        nameRenderer.setFont(labelFont);
        nameRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        nameRenderer.setBorder(new EmptyBorder(0, 3, 0,3));
        this.add(nameRenderer);
        this.setOpaque(true);

        this.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                // A width of 0 would divide by zero in the pixel-to-index conversion below.
                if(matrix == null || width == 0) {
                    return;
                }
                requestFocusInWindow();

                mouseOverRow = false;
                mouseOverColumn = false;
                // Pixels become cell indices: with a cell width of 80, x = 170 is column 2.
                mousePoint = new Point(e.getX() / width, e.getY() / height);
                columnSelected = false;
                rowSelected = false;

                // Dragging selects a single cell. setSelectedPoint clamps points outside the grid
                // to its edge.
                setSelectedPoint(new Point(e.getX() / width, e.getY() / height));

            }

            public void mouseMoved(MouseEvent e) {
                if(matrix == null || width == 0) {
                    return;
                }
                mouseOverRow = false;
                mouseOverColumn = false;
                Point newPoint = new Point(e.getX() / width, e.getY() / height);
                // Repaints only when the hovered cell changes, which avoids a repaint on every
                // pixel of movement.
                if(!newPoint.equals(mousePoint) || mouseOverRow || mouseOverColumn) {
                    mousePoint = newPoint;
                    repaintAll();
                }
            }
        });

        this.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                mousePoint = null;
                repaintAll();
            }

            public void mouseClicked(MouseEvent e) {
                if(matrix == null || width == 0) {
                    return;
                }
                requestFocusInWindow();

                columnSelected = false;
                rowSelected = false;
                setSelectedPoint(new Point(e.getX() / width, e.getY() / height));
            }
        });

        // The header panels are field initialisers, so they already exist when the constructor
        // body runs.
        rowHeaderPanel.setOpaque(true);
        rowHeaderPanel.setBackground(NAMES_PANEL_COLOR);

        columnHeaderPanel.setOpaque(true);
        columnHeaderPanel.setBackground(NAMES_PANEL_COLOR);

        // Escape clears the selection. Going through setSelectedPoint means an empty selection is
        // also sent to the outgoing handler.
        getActionMap().put("escapeDeselect", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setSelectedPoint(null);
            }
        });
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeDeselect");
    }

    /**
     * Returns the taxon order that all row and column indices refer to. It comes from
     * originalMatrix when there is one, otherwise from matrix, and it throws if no matrix is set.
     */
    private List<Taxon> getSortedTaxa() {
        if(matrix == null) throw new IllegalStateException("Shouldn't be calling this when no matrix");
        if(originalMatrix != null) {
            return originalMatrix.getTaxa();
        }
        return matrix.getTaxa();
    }

    public DistanceMatrix getMatrix() {
        return matrix;
    }

    /**
     * Setting the same instance again does nothing. Otherwise the method clears the shading
     * limits, rebuilds one row label and one column label per taxon, applies any pending selection
     * and revalidates. It does not reset width.
     */
    void setMatrix(DistanceMatrix matrix) {
        if(matrix == this.matrix) {
            return;
        }
        this.matrix = matrix;
        this.maxDistance = null;
        this.minDistance = null;

        rowHeaderPanel.removeAll();
        columnHeaderPanel.removeAll();

        if(matrix != null) {

            // One listener is shared by every header label. It tells row from column by checking
            // which header panel is the label's parent.
            MouseAdapter mouseListener = new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent e) {
                    mousePoint = null;
                    repaintAll();
                }

                public void mouseClicked(MouseEvent e) {
                    if(DistanceMatrixPanel.this.matrix == null || width == 0) {
                        return;
                    }
                    requestFocusInWindow();

                    // A click on a row name selects the whole row; a click on a column name
                    // selects the whole column.
                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        rowSelected = true;
                        columnSelected = false;
                    } else {
                        rowSelected = false;
                        columnSelected = true;
                    }

                    setSelectedPoint(getPointForHeader(e));
                }
            };

            MouseMotionListener mouseMotionListener = new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    if(DistanceMatrixPanel.this.matrix == null || width == 0) {
                        return;
                    }
                    requestFocusInWindow();

                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        rowSelected = true;
                        columnSelected = false;
                    } else {
                        rowSelected = false;
                        columnSelected = true;
                    }

                    setSelectedPoint(getPointForHeader(e));
                }

                public void mouseMoved(MouseEvent e) {
                    if(DistanceMatrixPanel.this.matrix == null || width == 0) {
                        return;
                    }
                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        mouseOverRow = true;
                        mouseOverColumn = false;
                    } else {
                        mouseOverRow = false;
                        mouseOverColumn = true;
                    }
                    Point newPoint = getPointForHeader(e);
                    if(!newPoint.equals(mousePoint) || !(mouseOverRow && mouseOverColumn)) {
                        mousePoint = newPoint;
                        repaintAll();
                    }
                }
            };
            // One grid row per taxon, so the labels share the header's height evenly.
            rowHeaderPanel.setLayout(new GridLayout(matrix.getSize(), 1, 0, 0));

            final List<Taxon> taxa = getSortedTaxa();
            for(Taxon taxon : taxa) {
                JLabel label = new JLabel(taxon.getName());
                label.setToolTipText(label.getText());
                label.setFont(labelFont);
                label.setBorder(new EmptyBorder(0, 3, 0, 5));
                label.addMouseMotionListener(mouseMotionListener);
                label.addMouseListener(mouseListener);
                rowHeaderPanel.add(label);
            }

            columnHeaderPanel.setLayout(new GridLayout(1, matrix.getSize(), 0, 0));

            for(Taxon taxon : taxa) {
                JLabel label = new JLabel(taxon.getName());
                label.setToolTipText(label.getText());
                label.setFont(labelFont);
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setBorder(new EmptyBorder(0, 3, 0, 3));

                label.addMouseMotionListener(mouseMotionListener);
                label.addMouseListener(mouseListener);
                columnHeaderPanel.add(label);
            }

            // Applied only after the labels exist, because setSelectedSequences needs the matrix
            // and the taxa.
            if(pendingSelection != null) {
                setSelectedSequences(pendingSelection);
                pendingSelection = null;
            }


        }
        fullRevalidate();
    }


    private void repaintAll() {
        repaint();
        rowHeaderPanel.repaint();
        columnHeaderPanel.repaint();
    }

    /**
     * Adds the label's offset inside its header to the event point, then divides by the cell size.
     * For example, a click at x = 5 in a column label placed at x = 160, with cells 80 wide, gives
     * column 2. For a column label, y stays below one cell height, so the row index is 0.
     */
    private Point getPointForHeader(MouseEvent e) {
        Point location = new Point(e.getPoint());
        location.translate(e.getComponent().getBounds().x, e.getComponent().getBounds().y);
        location = new Point(location.x / width, location.y / height);
        return location;
    }

    /**
     * Preferred sizes of the grid and of both headers depend on the cell sizes, so all three are
     * revalidated.
     */
    private void fullRevalidate() {
        repaint();
        columnHeaderPanel.revalidate();
        rowHeaderPanel.revalidate();
        revalidate();
    }


    public void setNullMatrixMessage(String nullMatrixMessage) {
        this.nullMatrixMessage = nullMatrixMessage;
        repaint();
    }

    /**
     * Paints the hover and selection bands behind the row names, using the row index y. The extra
     * pixel of height covers the grid line.
     */
    private final JPanel rowHeaderPanel = new JPanel() {

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if(matrix == null || width == 0) {
                return;
            }
            // When the hover comes from the column header, only the column is highlighted, so no
            // row band is drawn here.
            if(mousePoint != null && !mouseOverColumn) {
                g.setColor(DARKER_COLOR);
                int y = (int) mousePoint.getY();
                if(y < matrix.getSize()) {
                    g.fillRect(0, y * height, getWidth(), height+1);
                }
            }
            if(selectedPoint != null && !columnSelected) {
                g.setColor(DARKER_DARKER_COLOR);
                int y = (int) selectedPoint.getY();
                if(y < matrix.getSize()) {
                    g.fillRect(0, y * height, getWidth(), height+1);
                }
            }

        }


        @Override
        public Dimension getPreferredSize() {
            if(matrix == null || width == 0) {
                return new Dimension(1, 1);
            }
            // Width is capped at 150 pixels; height matches the grid so rows line up when scrolled
            // together.
            return new Dimension(Math.min(150, super.getPreferredSize().width), totalHeight+1);
        }
    };

    private JPanel columnHeaderPanel = new JPanel() {

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if(matrix == null || width == 0) {
                return;
            }
            // The selection band is painted before the child labels, so the labels draw over it.
            if(selectedPoint != null && !rowSelected) {
                g.setColor(DARKER_DARKER_COLOR);
                int x = (int) selectedPoint.getX();
                if(x < matrix.getSize()) {
                    g.fillRect(x * width, 0, width+1, height);
                }
            }
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);

            if(matrix == null || width == 0) {
                return;
            }
            if(mousePoint != null && !mouseOverRow) {
                g.setColor(DARKER_COLOR);
                int x = (int) mousePoint.getX();
                // The mouse can be past the last column, which gives an index with no taxon.
                if(x < 0 || x >= getSortedTaxa().size()) {
                    return;
                }
                if(x < matrix.getSize()) {
                    g.fillRect(x * width, 0, width+1, height);
                    g.setColor(DARKER_COLOR);
                    if(selectedPoint != null && !rowSelected && (int) selectedPoint.getX() == x) {
                        g.setColor(DARKER_DARKER_COLOR);
                    }

                    g.setFont(labelFont);
                    String label = getSortedTaxa().get(x).getName();

                    JLabel comp = (JLabel) this.getComponent(x);

                    nameRenderer.setText(label);
                    // If the label is wide enough, the renderer takes the label's size. Otherwise
                    // the renderer is widened to its preferred width so the full name shows.
                    if(comp.getSize().width >= comp.getPreferredSize().width) {
                        nameRenderer.setSize(comp.getSize());
                    } else {
                        nameRenderer.setSize(nameRenderer.getPreferredSize().width, comp.getSize().height);
                    }
                    // The background fill is as wide as the renderer, so a widened name covers the
                    // labels beside it.
                    g.fillRect(x * width, 0, nameRenderer.getWidth(), this.getHeight());
                    g.setColor(Color.black);
                    // Moves the origin to the label's position so the renderer paints in place,
                    // then moves it back.
                    g.translate(comp.getLocation().x, comp.getLocation().y);
                    nameRenderer.paint(g);
                    g.translate(-comp.getLocation().x, -comp.getLocation().y);
                }
            }
        }

        @Override
        public Dimension getPreferredSize() {
            if(matrix == null || width == 0) {
                return new Dimension(1, 1);
            }
            // The column header is one cell high.
            return new Dimension(totalWidth+1, height);
        }
    };

    /**
     * Paints the whole grid: background, hover and selection bands, border and grid lines, and
     * then the cells that fall inside the clip area.
     */
    public void paint(Graphics g) {

        paintListeners.fire();
        g.setColor(Color.white);

        g.fillRect(0, 0, getWidth(), getHeight());

        // With no matrix, or with the heat map on before limits are known, only the message is
        // drawn.
        if(this.matrix == null || (heatMap && maxDistance == null)) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.black);
            g.setFont(labelFont);
            g.drawString(nullMatrixMessage, 20, 40);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            return;
        }

        final List<Taxon> taxa = getSortedTaxa();

        g.setFont(labelFont);

        // Cell size is measured once from a sample formatted value: the integer part of
        // maxDistance (888 when unknown) plus 1/3. For example, with dp 3 and no maximum the
        // sample is "888.333". Width is the av.a value for that string plus 20, but at least 60
        // when there are more than 20 taxa and 80 otherwise.
        if(width == 0) {
            String s = formatDistance((maxDistance == null ? 888 : maxDistance.intValue()) + (double) 1/3);
            width = Math.max(av.a(s, labelFont, (Graphics2D)g)+20, taxa.size() > 20 ? 60 : 80);
            height = av.b(s, labelFont) + 2 * Y_PAD;
            totalHeight = height * taxa.size();
            totalWidth = width * taxa.size();
            // The new sizes change the preferred sizes of this panel and both headers.
            fullRevalidate();
        }

        // A header hover draws a full row or column band across the grid; a grid hover draws both
        // bands. Highlights are left out when printing.
        if(mousePoint != null && !isPrinting) {
            g.setColor(DARKER_COLOR);
            int clickX = (int) mousePoint.getX();
            int clickY = (int) mousePoint.getY();
            if(!mouseOverColumn) {
                g.fillRect(0, clickY * height, totalWidth, height);
            }
            if(!mouseOverRow) {
                g.fillRect(clickX * width, 0, width, totalHeight);
            }

        }

        if(selectedPoint != null && !isPrinting) {
            g.setColor(DARKER_DARKER_COLOR);
            // A selected row starts at column 0 and spans totalWidth; a selected column starts at
            // row 0 and spans totalHeight.
            int x = rowSelected ? 0 : (int) selectedPoint.getX();
            int y = columnSelected ? 0 : (int) selectedPoint.getY();
            g.fillRect(x * width, y * height, rowSelected ? totalWidth : width, columnSelected ? totalHeight : height);
        }

        g.setColor(Color.gray);
        g.drawLine(0, 0, 0, totalHeight);
        g.drawLine(0, 0, totalWidth, 0);

        boolean first = true;

        // Only cells near the clip are drawn. The clip grows by height*5 sideways and width*5 up
        // and down, and a negative start is clamped to 0. For example, clip x 200 and width 300
        // with height 20 gives x 100 and width 500, which with cells 80 wide means columns 1 to 7.
        Rectangle clip = new Rectangle(g.getClipBounds());
        clip.grow(height*5,width*5);
        int firstXIndex = Math.max(0,clip.x)/ width;
        int lastXIndex = (Math.max(0,clip.x)+clip.width)/ width;
        int firstYIndex = Math.max(0,clip.y)/height;
        int lastYIndex = (Math.max(0, clip.y)+clip.height)/height;

        for(int y = firstYIndex; y <= lastYIndex && y < taxa.size(); y++) {
            Taxon os = taxa.get(y); // taxon for this row

            // Baseline is the middle of the row, plus the av.a value for the font, plus Y_PAD.
            int textBaseLine = y * height + height / 2 + (int) av.a(((Graphics2D)g), labelFont) + Y_PAD;

            for(int x = firstXIndex; x <= lastXIndex && x < taxa.size(); x++) {
                Taxon ot = taxa.get(x);
                // Vertical grid lines are drawn only while the first visible row is processed, one
                // at the right edge of each visible column, for the full height.
                if(first) {
                    g.setColor(Color.gray);
                    g.drawLine(x * width + width, 0, x * width + width, totalHeight);
                }

                // Diagonal cells (the same taxon instance for row and column) are drawn only in
                // heat map mode, as a black box with a grey cross.
                if(os != ot || heatMap) {
                    double d = matrix.getDistance(y, x);
                    // Stays 255 when there is no heat map, so the number text below is black.
                    int rgb = 255;

                    // A single-cell hover or selection counts only when it did not come from a
                    // header.
                    boolean mouseOver = mousePoint != null && !isPrinting && mousePoint.getX() == x && mousePoint.getY() == y && !mouseOverColumn && !mouseOverRow;

                    boolean selected = selectedPoint != null && !isPrinting && selectedPoint.getX() == x && selectedPoint.getY() == y && !columnSelected && !rowSelected;

                    if(heatMap) {
                        if(os == ot) {
                            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g.setColor(Color.black);
                            g.fillRect(x * width+1, y * height+1, width - 1, height-1);
                            g.setColor(Color.gray);
                            g.drawLine(x * width, y * height, (x+1) * width, (y+1) * height);
                            g.drawLine((x+1) * width, y * height, x * width, (y+1) * height);
                            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

                        } else {
                            // Scales the distance into 0..1 between the limits; similarity
                            // reverses the scale. For example, min 0, max 0.5 and d 0.1 give a
                            // shade of 0.2, which is rgb 51, a dark grey.
                            double shade = (isSimilarity ? maxDistance-d : d-minDistance) / (maxDistance-minDistance);
                            rgb = (int) (255 * shade);
                            rgb = Math.min(255, rgb);

                            g.setColor(new Color(rgb, rgb, rgb));
                            g.fillRect(x * width+1, y * height+1, width - 1, height-1);
                        }

                        if (mouseOver) {
                            g.setColor(DARKER_COLOR);
                            g.fillRect(x * width+1, y * height+1, width - 1, height - 1);
                        }
                        if(selected) {
                            g.setColor(DARKER_DARKER_COLOR);
                            g.fillRect(x * width+1, y * height+1, width - 1, height - 1);
                        }

                    }

                    // Off-diagonal numbers are drawn when numbers is on. A hovered or selected
                    // cell shows its number even when numbers is off.
                    if(os != ot && (numbers || selected || mouseOver)) {
                        if (mouseOver || selected) {
                            g.setColor(new Color(30, 50, 110));
                        } else {
                            // Text on shades darker than 90 is white so it stays readable.
                            g.setColor(rgb < 90 ? Color.white : Color.black);
                        }

                        g.setFont(labelFont);
                        String text = formatDistance(d);
                        int textWidth = av.a(text, labelFont, (Graphics2D)g);
                        // Centres the text within the cell.
                        int textOffset = (width - textWidth) / 2;
                        int textStart = x * width + textOffset;
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.drawString(text, textStart, textBaseLine);
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    }
                }
            }
            // Set to false after the first row so the vertical grid lines are not drawn again.
            first = false;

            g.setColor(Color.gray);
            g.drawLine(0, y * height + height, totalWidth, y * height + height);
        }
    }

    /**
     * Zero is always shown as "0". Integer mode truncates and groups digits, so 12345.7 becomes
     * "12,345". Otherwise the value gets dp decimals, except that exactly 100 in percentage mode
     * gets none, so it shows as "100%" and 12.5 with dp 3 shows as "12.500%".
     */
    private String formatDistance(double d) {
        String s;
        if(d == 0) {
            s= "0";
        } else if(isInteger) {
            s = String.format("%,d", (long) d);
        } else {
            s = String.format("%." + ((isPercentage && d == 100) ? 0 : dp) + "f", d);
        }

        if(isPercentage) {
            s += "%";
        }
        return s;
    }

    public Dimension getPreferredSize() {
        if(matrix == null || width == 0) {
            // Before measurement there is room for the message line.
            return new Dimension(300, 50);
        }
        return new Dimension(totalWidth+1, totalHeight+1);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One scroll unit moves by one cell; a block scroll moves a fixed 50 pixels.
        return orientation == SwingConstants.VERTICAL ? height : width;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 50;
    }

    /**
     * Returning false for both axes keeps the grid at its own size so the viewport scrolls instead
     * of stretching it.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * The two headers are returned so a caller can place them beside the grid.
     */
    public JComponent getRowHeaderPanel() {
        return rowHeaderPanel;
    }

    public JComponent getColumnHeaderPanel() {
        return columnHeaderPanel;
    }

    public void setDp(int dp) {
        ae.a();
        if(dp == this.dp) {
            return;
        }
        // The decimal places change the sample width, so the cell size is measured again on the
        // next paint.
        width = 0;
        this.dp = dp;
        repaint();
    }

    public void setHeatMap(boolean heatMap) {
        ae.a();
        if(this.heatMap == heatMap) {
            return;
        }
        this.heatMap = heatMap;
        fullRevalidate();
    }

    /**
     * Sets the range used for heat map shading. Setting a non-null maximum is what lets paint stop
     * showing the message while the heat map is on.
     */
    public void setDistanceLimits(Double maxDistance, Double minDistance) {
        ae.a();
        this.maxDistance = maxDistance;
        this.minDistance = minDistance;
        fullRevalidate();
    }

    public void setSelectedPoint(Point selectedPoint) {
        ae.a();
        // Clamps the point in place, changing the caller's Point. For example, with 5 taxa, (7,
        // -1) becomes (4, 0).
        if(selectedPoint != null) {
            if(selectedPoint.x >= matrix.getSize()) {
                selectedPoint.x = matrix.getSize()-1;
            }
            if(selectedPoint.y >= matrix.getSize()) {
                selectedPoint.y = matrix.getSize()-1;
            }
            if(selectedPoint.y < 0) {
                selectedPoint.y = 0;
            }
            if(selectedPoint.x < 0) {
                selectedPoint.x = 0;
            }
        }
        this.selectedPoint = selectedPoint;

        if(sequences != null && outgoingMessageHandler != null) {
            if(selectedPoint != null) {
                // Column x names the first sequence unless a whole row is selected, and row y
                // names the second unless a whole column is selected.
                String selectionName1 = rowSelected  ? null : getSortedTaxa().get((int)this.selectedPoint.getX()).getName();
                String selectionName2 = columnSelected ? null : getSortedTaxa().get((int)this.selectedPoint.getY()).getName();
                // A diagonal cell gives the same name twice, so only one sequence is selected.
                if(selectionName1 != null && selectionName1.equals(selectionName2)) {
                    selectionName2 = null;
                }

                List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
                int numSequences = sequences.size();
                // Sequences are matched by name. Each name is cleared after its first match, so
                // only the first sequence with that name is used, and the loop stops once both
                // names are found.
                for(int i = 0; i < numSequences; i++) {
                    SequenceDocument seq = sequences.get(i);
                    if(seq.getName().equals(selectionName1)) {
                        intervals.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(i, SequenceUtilities.getSequenceType(seq), SequenceSelection.SequenceDocumentType.Alignment), 0, seq.getSequenceLength()));
                        selectionName1 = null;
                    }
                    if(seq.getName().equals(selectionName2)) {
                        intervals.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(i, SequenceUtilities.getSequenceType(seq), SequenceSelection.SequenceDocumentType.Alignment), 0, seq.getSequenceLength()));
                        selectionName2 = null;
                    }
                    if(selectionName1 == null && selectionName2 == null) {
                        break;
                    }
                }

                outgoingMessageHandler.setSequenceSelection(new SequenceSelection(intervals), "Distances");
            } else {
                // A cleared selection is sent out as an empty selection.
                outgoingMessageHandler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), "Distances");
            }
        }
        repaintAll();
    }

    /**
     * Maps incoming sequence indices to a cell. It assigns selectedPoint directly instead of
     * calling setSelectedPoint, so nothing is sent back out to the message handler.
     */
    public void setSelectedSequences(Set<SequenceSelection.SequenceIndex> value) {
        if(matrix == null) {
            pendingSelection = value;
            return;
        }
        for(SequenceSelection.SequenceIndex seq : value) {
            if(seq.getSequenceIndex() < 0) {
                // a negative index does not refer to a sequence here, so just clear the selection
                selectedPoint = null;
                repaintAll();
                return;
            }
        }
        List<SequenceSelection.SequenceIndex> selectedIndices = new ArrayList<SequenceSelection.SequenceIndex>(value);
        if(value.isEmpty()) {
            selectedPoint = null;
        } else if(value.size() == 1) {
            // A single sequence selects its whole row; x is 0 because only y is used.
            rowSelected = true;
            columnSelected = false;
            String name = sequences.get(selectedIndices.get(0).getSequenceIndex()).getName();
            selectedPoint = new Point(0, getSortedTaxa().indexOf(Taxon.getTaxon(name)));
        } else if(value.size() == 2) {
            rowSelected = false;
            columnSelected = false;

            String name0 = sequences.get(selectedIndices.get(0).getSequenceIndex()).getName();
            String name1 = sequences.get(selectedIndices.get(1).getSequenceIndex()).getName();
            // Two sequences give a cell: the column comes from the second and the row from the
            // first, in the set's iteration order.
            selectedPoint = new Point(getSortedTaxa().indexOf(Taxon.getTaxon(name1)), getSortedTaxa().indexOf(Taxon.getTaxon(name0)));
        } else {
            // More than two sequences cannot be shown as one cell.
            throw new IllegalArgumentException("");
        }

        repaintAll();
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
    }

    /**
     * While printing is true, hover and selection highlights are left out.
     */
    public void setPrinting(boolean printing) {
        isPrinting = printing;
    }

    public void setPercentage(boolean isPercentage) {
        ae.a();
        this.isPercentage = isPercentage;
        // The "%" suffix changes the sample width, so the cell size is measured again on the next
        // paint.
        this.width = 0;
    }

    public void setSimilarity(boolean similarity) {
        ae.a();
        // With similarity on, heat map shading is reversed, so higher values come out darker.
        this.isSimilarity = similarity;
    }

    public void setNumbers(boolean numbers) {
        ae.a();
        this.numbers = numbers;
    }

    public void setInteger(boolean isInteger) {
        // Integer mode makes formatDistance drop decimals and group digits.
        this.isInteger = isInteger;
    }
}
