/*
 * Draws a square distance matrix as a grid of cells, one row and one column per taxon, with row
 * and column header panels of taxon names that a scroll pane can host. The first paint after width
 * is reset to zero measures the cell size. The header panels, the scrollable sizes and the
 * mouse-to-cell arithmetic all read that measured size. Hovering and clicking on the grid or on
 * the headers update shared hover and selection state and repaint all three panels. A selection is
 * also sent out as a sequence selection when a message handler and a sequence list are present,
 * and a selection that arrives before a matrix exists is held until setMatrix applies it. Optional
 * heat-map shading scales each distance between the limits given through setDistanceLimits.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ae;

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
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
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

/**
 * A component that displays a DistanceMatrix
 */
public class DistanceMatrixPanel extends JPanel implements Scrollable {

    /**
     * Horizontal padding added on each side of the widest sample value when measuring the cell
     * width; the next value is added to the text height.
     */
    private static final int X_PAD = 10;
    private static final int Y_PAD = 4;
    /**
     * Fill for the hovered row, column or cell; the next colour marks the selection and is drawn
     * over it.
     */
    private static final Color DARKER_COLOR = new Color(205, 211, 254);
    private static final Color DARKER_DARKER_COLOR = new Color(173, 179, 254);
    static final Color NAMES_PANEL_COLOR = Color.white;
    /**
     * Both labels act as stamps: their text is set and they are painted straight into another
     * graphics context, once per cell or once for the hovered column name.
     */
    private JLabel valueRenderer = new JLabel();
    private JLabel nameRenderer = new JLabel();

    private Font labelFont;

    /**
     * Cell size in pixels. A width of 0 means not yet measured, and paint then measures it; every
     * handler that divides by width returns early while it is 0.
     */
    private int width;
    private int height;
    /**
     * Size of the whole grid, cell size times taxon count, recomputed together with width and
     * height.
     */
    private int totalHeight;
    private int totalWidth;

    /**
     * Hovered cell as (column, row) in cell units, or null once the pointer has left; the two
     * flags mark the pointer as being over the column or the row header, which limits shading to
     * one axis.
     */
    private Point mousePoint;
    private boolean mouseOverColumn = false;
    private boolean mouseOverRow = false;

    /**
     * Selected cell as (column, row); rowSelected means the whole row at y is selected,
     * columnSelected the whole column at x.
     */
    private Point selectedPoint;
    private boolean rowSelected = false;
    private boolean columnSelected = false;
    private DistanceMatrix matrix;
    /**
     * Fired at the start of each paint of the grid.
     */
    final SimpleListenerManager paintListeners = new SimpleListenerManager();

    /**
     * When not null, its taxa fix the display order of rows and columns, while distances are still
     * read from matrix.
     */
    private final DistanceMatrix originalMatrix;
    /**
     * Matched by name against taxa to turn a grid selection into an outgoing sequence selection;
     * when null, nothing is sent.
     */
    private final List<SequenceDocument> sequences;
    /**
     * Decimal places shown for each value; changing it resets the cell width so the new text width
     * is measured again.
     */
    private int dp = 3;
    private boolean heatMap = false;
    private boolean numbers = true;
    private boolean isInteger = false;
    /**
     * Heat-map scaling limits; both are null until setDistanceLimits, and while the heat map is on
     * with no maximum the grid shows only the message text.
     */
    private Double maxDistance = null;
    private Double minDistance = null;
    private DocumentViewerMessageHandler outgoingMessageHandler = null;
    private String nullMatrixMessage = "Calculating...";
    private boolean isPercentage;
    private boolean isSimilarity;
    private boolean isPrinting;

    /**
     * If this panel is given a selection before a matrix is available (e.g. if the user has made a loading of the matrix and the
     * matrix has yet to be built), then we will set the pending selection after the matrix is built using this field.  Set
     * to null to signify that there is no pending selection.
     */
    private Set<SequenceSelection.SequenceIndex> pendingSelection = null;

    public int getCellWidth() {
        return width;
    }

    public int getCellHeight() {
        return height;
    }

    /**
     * Row and column counts both equal the matrix size and throw if no matrix is set.
     */
    public int getRowCount() {
        return matrix.getSize();
    }

    public int getColCount() {
        return matrix.getSize();
    }

    /**
     * On Mac the label font is one point smaller; both stamps get the same font so measured widths
     * match what is drawn.
     */
    public DistanceMatrixPanel(DistanceMatrix originalMatrix, List<SequenceDocument> sequences) {
        setFocusable(true);

        this.originalMatrix = originalMatrix;
        this.sequences = sequences;


        labelFont = valueRenderer.getFont();
        if (SystemUtilities.isMac())
            labelFont = labelFont.deriveFont(labelFont.getSize() - 1.0f);

        valueRenderer.setFont(labelFont);
        nameRenderer.setFont(labelFont);
        nameRenderer.setHorizontalAlignment(JLabel.CENTER);
        nameRenderer.setBorder(new EmptyBorder(0, 3, 0, 3));

        add(valueRenderer);
        add(nameRenderer);
        
        setOpaque(true);

        // Dragging over the grid moves both hover and a single-cell selection to the cell under
        // the pointer, clearing any whole row or column selection.
        addMouseMotionListener(new MouseMotionListener() {

            public void mouseDragged(MouseEvent e) {
                if (matrix == null) return;
                if (width == 0) return;
                // Focus is taken so the Escape binding below, registered for WHEN_FOCUSED, can
                // clear the selection.
                requestFocusInWindow();

                mouseOverRow = false;
                mouseOverColumn = false;

                // Integer division turns pixels into cell units; with 80-pixel cells, x=250 gives
                // column 3.
                mousePoint = new Point(e.getX() / width, e.getY() / height);
                columnSelected = false;
                rowSelected = false;
                setSelectedPoint(new Point(e.getX() / width, e.getY() / height));
            }

            public void mouseMoved(MouseEvent e) {
                if (matrix == null) return;
                if (width == 0) return;
                mouseOverRow = false;
                mouseOverColumn = false;

                Point newPoint = new Point(e.getX() / width, e.getY() / height);
                //This check ensures we don't have TONS of repaint events when simply
                //moving the mouse around within a cell.
                if (!newPoint.equals(mousePoint) || mouseOverRow || mouseOverColumn) {
                    mousePoint = newPoint;
                    repaintAll();
                }
            }
        });

        addMouseListener(new MouseAdapter() {

            // Clearing the hover point removes the hover bands from all three panels.
            public void mouseExited(MouseEvent e) {
                mousePoint = null;
                repaintAll();
            }

            // A click selects one cell; setSelectedPoint clamps it into the grid.
            public void mouseClicked(MouseEvent e) {
                if (matrix == null) return;
                if (width == 0) return;
                requestFocusInWindow();

                columnSelected = false;
                rowSelected = false;
                setSelectedPoint(new Point(e.getX() / width, e.getY() / height));
            }
        });

        // Header panels share the names background and are handed out through getRowHeaderPanel
        // and getColumnHeaderPanel.
        rowHeaderPanel.setOpaque(true);
        rowHeaderPanel.setBackground(NAMES_PANEL_COLOR);

        columnHeaderPanel.setOpaque(true);
        columnHeaderPanel.setBackground(NAMES_PANEL_COLOR);

        //build escape key action
        AbstractAction escapeDeselectAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setSelectedPoint(null);
            }
        };

        getActionMap().put("escapeDeselect", escapeDeselectAction);

        // The binding works only while this panel has focus, which the mouse handlers request.
        int c = JComponent.WHEN_FOCUSED;
        getInputMap(c).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),  "escapeDeselect" );

    }

    /**
     * Throws when no matrix is set, so callers test matrix first; header labels, cell loops and
     * selection mapping all index this list, so they agree on order.
     */
    private List<Taxon> getSortedTaxa() {
        if (matrix == null) throw new IllegalStateException("Shouldn't be calling this when no matrix");
        if (originalMatrix != null) return originalMatrix.getTaxa();

        return matrix.getTaxa();
    }

    public DistanceMatrix getMatrix() {
        return matrix;
    }

    /**
     * The same instance does nothing. A new matrix clears the heat-map limits, which must then be
     * given again, rebuilds one header label per taxon, and applies any pending selection once the
     * labels exist.
     */
    void setMatrix(DistanceMatrix matrix) {
        if (matrix == this.matrix) return;
        this.matrix = matrix;
        maxDistance = null;
        minDistance = null;
        rowHeaderPanel.removeAll();
        columnHeaderPanel.removeAll();

        if (matrix != null) {

            // Shared by all header labels; the label's parent tells whether the event came from
            // the row header or the column header.
            MouseListener taxonMouseListener = new MouseAdapter() {
                public void mouseExited(MouseEvent e) {
                    mousePoint = null;
                    repaintAll();
                }

                public void mouseClicked(MouseEvent e) {
                    if (DistanceMatrixPanel.this.matrix == null) return;
                    if (width == 0) return;
                    requestFocusInWindow();

                    // Clicking a row name selects that whole row; clicking a column name selects
                    // the whole column.
                    if (e.getComponent().getParent() == rowHeaderPanel) { //row header
                        rowSelected = true;
                        columnSelected = false;
                    } else {
                        rowSelected = false;
                        columnSelected = true;
                    }
                    setSelectedPoint(getPointForHeader(e));
                }
            };

            MouseMotionListener taxonMouseMotionListener = new MouseMotionListener() {

                public void mouseDragged(MouseEvent e) {
                    if (DistanceMatrixPanel.this.matrix == null) return;
                    if (width == 0) return;
                    requestFocusInWindow();

                    if (e.getComponent().getParent() == rowHeaderPanel) { //row header
                        rowSelected = true;
                        columnSelected = false;
                    } else {
                        rowSelected = false;
                        columnSelected = true;
                    }
                    setSelectedPoint(getPointForHeader(e));
                }

                public void mouseMoved(MouseEvent e) {
                    if (DistanceMatrixPanel.this.matrix == null) return;
                    if (width == 0) return;

                    // Marking which header is hovered stops the grid and the other header from
                    // drawing the crossing band.
                    if (e.getComponent().getParent() == rowHeaderPanel) { //row header
                        mouseOverRow = true;
                        mouseOverColumn = false;
                    } else {
                        mouseOverRow = false;
                        mouseOverColumn = true;
                    }

                    Point newPoint = getPointForHeader(e);
                    if (!newPoint.equals(mousePoint) || mouseOverRow || mouseOverColumn) {
                        mousePoint = newPoint;
                        repaintAll();
                    }
                }
            };


            // One grid slot per taxon, so each label lines up with a row of cells.
            rowHeaderPanel.setLayout(new GridLayout(matrix.getSize(), 1, 0, 0));
            for (Taxon taxon : getSortedTaxa()) {
                JLabel l = new JLabel(taxon.getName());
                l.setToolTipText(l.getText());
                l.setFont(labelFont);
                l.setBorder(new EmptyBorder(0, 3, 0, 5));
                l.addMouseMotionListener(taxonMouseMotionListener);
                l.addMouseListener(taxonMouseListener);
                rowHeaderPanel.add(l);
            }

            columnHeaderPanel.setLayout(new GridLayout(1, matrix.getSize(), 0, 0));
            for (Taxon taxon : getSortedTaxa()) {
                JLabel l = new JLabel(taxon.getName());
                l.setToolTipText(l.getText());
                l.setFont(labelFont);
                l.setHorizontalAlignment(SwingConstants.CENTER);
                l.setBorder(new EmptyBorder(0, 3, 0, 3));
                l.addMouseMotionListener(taxonMouseMotionListener);
                l.addMouseListener(taxonMouseListener);
                columnHeaderPanel.add(l);
            }
            // A selection given while no matrix existed is applied now, since mapping it needs the
            // sorted taxa.
            if (pendingSelection != null) {
                setSelectedSequences(pendingSelection);
                pendingSelection = null;
            }
        }
        fullRevalidate();
    }

    /**
     * Hover and selection shading spans the grid and both headers, so all three repaint together.
     */
    private void repaintAll() {
        repaint();
        rowHeaderPanel.repaint();
        columnHeaderPanel.repaint();
    }

    /**
     * Event points are relative to the label, so adding the label's offset gives a point in header
     * coordinates before dividing by cell size; with 20-pixel rows, y=5 in a label placed at y=60
     * gives row 3.
     */
    private Point getPointForHeader(MouseEvent e) {
        Point pt = new Point(e.getPoint());
        pt.translate(e.getComponent().getBounds().x, e.getComponent().getBounds().y);
        return new Point(pt.x / width, pt.y / height);
    }

    /**
     * Header sizes depend on the cell size, so both headers revalidate along with this panel.
     */
    private void fullRevalidate() {
        repaint();
        columnHeaderPanel.revalidate();
        rowHeaderPanel.revalidate();
        revalidate();
    }

    public void setNullMatrixMessage(String s) {
        nullMatrixMessage = s;
        repaint();
    }

    /**
     * Row header: paints name labels over a background shaded for the hovered and selected rows.
     */
    private final JPanel rowHeaderPanel = new JPanel() {

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            //shade
            if (matrix == null) return;
            if (width == 0) return;

            // The hovered row is shaded unless the pointer is on the column header; the selected
            // row is shaded unless a column is selected.
            if (mousePoint != null && !mouseOverColumn) {
                g.setColor(DARKER_COLOR);

                int row = (int) mousePoint.getY();
                // A row index beyond the matrix size is skipped, since the pointer can be below
                // the last row.
                if (row < matrix.getSize())
                    g.fillRect(0, row * height, getWidth(), height + 1);
            }

            if (selectedPoint != null && !columnSelected) {
                g.setColor(DARKER_DARKER_COLOR);

                int row = (int) selectedPoint.getY();
                if (row < matrix.getSize())
                    g.fillRect(0, row * height, getWidth(), height + 1);
            }

        }

        public Dimension getPreferredSize() {
            if (matrix == null || width == 0) return new Dimension(1, 1);
            // Width is capped at 150 pixels so long names do not widen the header; height matches
            // the grid plus one pixel for its bottom line.
            return new Dimension(Math.min(150, super.getPreferredSize().width), totalHeight + 1);
        }

    };

    /**
     * Column header: shades the selected column beneath the labels and, in paint, overlays the
     * hovered column's full name.
     */
    private JPanel columnHeaderPanel = new JPanel() {

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);




            if (matrix == null) return;
            if (width == 0) return;

            if (selectedPoint != null && !rowSelected) {
                g.setColor(DARKER_DARKER_COLOR);

                int column = (int) selectedPoint.getX();
                if (column < matrix.getSize())
                    g.fillRect(column * width, 0, width + 1, height);
            }


        }

        // Overriding paint rather than paintComponent draws after the child labels, so the hovered
        // name sits on top of them and of the neighbouring columns.
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (matrix == null) return;
            if (width == 0) return;

            if (mousePoint != null && !mouseOverRow) {


                g.setColor(DARKER_COLOR);

                int column = (int) mousePoint.getX();
                if (column < matrix.getSize()) {
                    g.fillRect(column * width, 0, width + 1, height);

                    //This bit needs to be   BELOW the fillRect above so the string is painted overtop the shaded background.
                    //Otherwise the text would get distorted and/or cut short on Windows because in order to get proper
                    //anti-aliasing for ClearType ™ the background colour has to be set correctly.
                    g.setColor(DARKER_COLOR);
                    int selectedColumn = -1;
                    if (selectedPoint != null && !rowSelected) {
                        selectedColumn = (int) selectedPoint.getX();

                    }

                    if (selectedColumn == column)
                        g.setColor(DARKER_DARKER_COLOR);

                    g.setFont(labelFont);

                    String name = getSortedTaxa().get(column).getName();
                    // Header label at that column; its position and size decide where the overlaid
                    // name goes.
                    JLabel renderer = (JLabel)getComponent(column);

                    nameRenderer.setText(name);
                    // A label narrower than its text would show a clipped name, so the stamp takes
                    // its full preferred width instead and may spill over the next columns; a
                    // 120-pixel name over an 80-pixel column is stamped 120 pixels wide.
                    if (renderer.getSize().width >= renderer.getPreferredSize().width) {
                        nameRenderer.setSize(renderer.getSize());
                    } else {
                        nameRenderer.setSize(nameRenderer.getPreferredSize().width, renderer.getSize().height);
                    }

                    // The background behind the stamp is filled first, in the selection shade if
                    // the hovered column is also selected.
                    g.fillRect(column * width, 0, nameRenderer.getWidth(), getHeight());

                    g.setColor(Color.black);

                    // Translating the graphics lets the stamp paint at the label's position; the
                    // offset is then undone for later drawing.
                    g.translate(renderer.getLocation().x, renderer.getLocation().y);
                    nameRenderer.paint(g);
                    g.translate(-renderer.getLocation().x, -renderer.getLocation().y);
                }
            }
        }

        public Dimension getPreferredSize() {
            if (matrix == null || width == 0) return new Dimension(1, 1);
            return new Dimension(totalWidth + 1, height);
        }

    };

    /**
     * Drawing order is white fill, hover bands, selection, grid lines, then each visible cell's
     * heat colour and value, so later steps cover earlier ones.
     */
    public void paint(Graphics g) {
        paintListeners.fire();
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Without a matrix, or with a heat map but no maximum to scale against, only the message
        // text is shown.
        if (matrix == null || (heatMap && maxDistance == null)) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.black);
            g.setFont(labelFont);

            g.drawString(nullMatrixMessage, 20, 40);

            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            
            return;
        }
        final List<Taxon> taxa = getSortedTaxa();
        g.setFont(labelFont);

        // Measures the cell from a sample value of 8s as wide as the largest expected value. With
        // dp 3 and maxDistance 12.4 the sample is "12.888". Width is its width plus 20 of padding
        // but at least 60 (more than 20 taxa) or 80, and height is the text height plus 4.
        if (width == 0) {
            String s;
            if (isPercentage) {
                s = "88.8%";
            } else {
                String wholeDigits = maxDistance == null ? "888" : "" + maxDistance.intValue();
                s = wholeDigits + "." + CharSequenceUtilities.repeatedCharSequence("8", dp);
            }
            valueRenderer.setText(s);
            width = Math.max(valueRenderer.getPreferredSize().width + X_PAD*2, taxa.size() > 20 ? 60 : 80) ;
            height = valueRenderer.getPreferredSize().height + Y_PAD;
            totalHeight = height * taxa.size();
            totalWidth = width * taxa.size();
            // The cell size has changed, so the headers and scroll extents update.
            fullRevalidate();
        }

        
        //shade
        if (mousePoint != null && !isPrinting) {
            g.setColor(DARKER_COLOR);

            int column = (int) mousePoint.getX();
            int row = (int) mousePoint.getY();

            if (!mouseOverColumn)
                g.fillRect(0, row * height, totalWidth, height);

            if (!mouseOverRow)
                g.fillRect(column * width, 0, width, totalHeight);
        }

        if (selectedPoint != null && !isPrinting) {
            g.setColor(DARKER_DARKER_COLOR);

            // A whole-row selection spans from column 0 across totalWidth, a whole-column
            // selection from row 0 down totalHeight, and otherwise one cell is shaded.
            int column = rowSelected ? 0 : (int) selectedPoint.getX();
            int row = columnSelected ? 0 : (int) selectedPoint.getY();

            g.fillRect(column * width, row * height, rowSelected ? totalWidth : width, columnSelected ? totalHeight : height);
        }

        g.setColor(Color.gray);
        g.drawLine(0, 0, 0, totalHeight);
        g.drawLine(0, 0, totalWidth, 0);

        // Only cells near the clip area are drawn: the clip is enlarged by several cells, then
        // turned into a range of cell indexes; a grown clip starting at x=400 and 800 wide, with
        // 80-pixel cells, covers columns 5 to 15.
        Rectangle r = new Rectangle(g.getClipBounds());

        r.grow(height*5, width*5);
        int x1 = Math.max(0, r.x)/width;
        int x2 = (Math.max(0, r.x)+r.width)/width;
        int y1 = Math.max(0, r.y)/height;
        int y2 = (Math.max(0, r.y)+r.height)/height;


        // Vertical grid lines are drawn once, during the first visible row, each at the right edge
        // of a column and running the full height.
        boolean firstRow = true;
        for (int y=y1; y<=y2 && y < taxa.size(); y++) {

            Taxon tRow = taxa.get(y);
            int downAmount = y * height + 2;

            for (int x=x1; x<=x2 && x < taxa.size(); x++) {
                Taxon tCol = taxa.get(x);

                //grid lines
                if (firstRow) {
                    g.setColor(Color.gray);
                    g.drawLine(x*width+width, 0, x*width+width, totalHeight);

                }

                // Diagonal cells are left empty unless the heat map is on.
                if (tRow == tCol && !heatMap)
                    continue;

                double dist = matrix.getDistance(tRow, tCol);

                // r2 is the cell's grey level and also picks the text colour; without a heat map
                // it stays 255, giving black text.
                int r2 = 255;
                if (heatMap) {
                    // In heat-map mode the diagonal is a black cell with a grey cross.
                    if (tRow == tCol) {
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                        g.setColor(Color.black);
                        g.fillRect(x*width+1, y*height+1, width-1, height-1);
                        g.setColor(Color.gray);
                        g.drawLine(x*width, y*height, x*width+width, y*height+height);
                        g.drawLine(x*width+width, y*height, x*width, y*height+height);
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                    } else {
                        // Distances map linearly onto 0 to 255, or from the top down in similarity
                        // mode. With limits 0 and 10, a distance of 4 gives 102, or 153 for
                        // similarity; values above the maximum are held at 255.
                        r2 = Math.min(255, (int) ((isSimilarity ? (maxDistance - dist) : (dist - minDistance)) / (maxDistance - minDistance) * 255));
                        g.setColor(new Color(r2, r2, r2));
                        g.fillRect(x*width+1, y*height+1, width-1, height-1);
                    }
                    // The heat fill covers the bands drawn earlier, so the hovered and selected
                    // cells are shaded again here, unless a header is hovered or a whole row or
                    // column is selected.
                    if (mousePoint != null && !isPrinting && mousePoint.getX() == x && mousePoint.getY() == y && !mouseOverColumn && !mouseOverRow) {
                        g.setColor(DARKER_COLOR);
                        g.fillRect(x*width+1, y*height+1, width-1, height-1);
                    }
                    if (selectedPoint != null && !isPrinting && selectedPoint.getX() == x && selectedPoint.getY() == y && !columnSelected && !rowSelected) {
                        g.setColor(DARKER_DARKER_COLOR);
                        g.fillRect(x*width+1, y*height+1, width-1, height-1);
                    }
                }

                if (tRow == tCol)
                    continue;


                if (numbers) {
                    // No decimals for integer matrices or for a percentage of exactly 100,
                    // otherwise dp; with dp 3 a percentage of 42.5 prints "42.500%" and 100 prints
                    // "100%".
                    String s = String.format("%."+(isInteger || isPercentage && dist==100 ? 0 : dp)+"f", dist);
                    if (isPercentage)
                        s += "%";

                    // Text is white on dark cells with a grey level under 70, black otherwise.
                    valueRenderer.setForeground(r2 < 70 ? Color.white : Color.black);

                    valueRenderer.setText(s);

                    // The value is centred horizontally in its cell using the renderer's current
                    // width; downAmount places it 2 pixels below the row top.
                    int val = x*width + (width-valueRenderer.getWidth())/2;
                    g.translate(val, downAmount);

                    valueRenderer.paint(g);

                    //reverse the translation for the next round
                    g.translate(-val, -downAmount);
                }
            }

            firstRow = false;
            //grid lines
            g.setColor(Color.gray);
            // Horizontal line under each drawn row.
            g.drawLine(0, y*height+height, totalWidth, y*height+height);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Placeholder size until a matrix is set and the cells are measured.
        if (matrix == null || width == 0) return new Dimension(300, 50);
        return new Dimension(totalWidth + 1, totalHeight + 1);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Scrolling by one unit moves one cell row or column.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL) return height;
        return width;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 50;
    }

    /**
     * The grid keeps its own size rather than stretching to the viewport, so a scroll pane shows
     * scroll bars when the grid is larger.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public JComponent getRowHeaderPanel() {
        return rowHeaderPanel;
    }

    public JComponent getColumnHeaderPanel() {
        return columnHeaderPanel;
    }

    /**
     * Changing decimals resets the cell width so the next paint measures it again.
     */
    public void setDp(int dp) {
        ae.a();
        if (dp == this.dp) return;
        width = 0;
        this.dp = dp;
        repaint();
    }

    public void setHeatMap(boolean heatmap) {
        ae.a();
        if (this.heatMap == heatmap) return;
        this.heatMap = heatmap;
        fullRevalidate();
    }





    /**
     * The limits drive heat-map grey levels; a null maximum keeps the heat map hidden behind the
     * message.
     */
    public void setDistanceLimits(Double maxDistance, Double minDistance) {
        ae.a();
        this.maxDistance = maxDistance;
        this.minDistance = minDistance;


        fullRevalidate();
    }



    /**
     * Clamps the point into the grid in place, so the caller's Point is changed; in a 5-taxon
     * matrix (7, -1) becomes (4, 0). Any non-null point needs a matrix.
     */
    public void setSelectedPoint(Point selectedPoint) {
        ae.a();
        if (selectedPoint != null) {
            if (selectedPoint.x >= matrix.getSize()) selectedPoint.x = matrix.getSize() - 1;
            if (selectedPoint.y >= matrix.getSize()) selectedPoint.y = matrix.getSize() - 1;
            if (selectedPoint.y < 0) selectedPoint.y = 0;
            if (selectedPoint.x < 0) selectedPoint.x = 0;
        }

        this.selectedPoint = selectedPoint;

        // The outgoing selection takes the column taxon unless a row is selected, and the row
        // taxon unless a column is selected; a diagonal cell yields one name. Each name matches
        // the first sequence with that name, over its whole length, and the scan stops once both
        // are found.
        if (sequences != null && outgoingMessageHandler != null) {
            if(selectedPoint != null) {
               String name1 = rowSelected ? null : getSortedTaxa().get(this.selectedPoint.x).getName();
               String name2 = columnSelected ? null : getSortedTaxa().get(this.selectedPoint.y).getName();
               if(name1 != null && name1.equals(name2)) {
                   name2 = null;
               }
               List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
               int count = sequences.size();
               for(int i = 0; i < count; i++) {
                   SequenceDocument seq = sequences.get(i);
                   if(seq.getName().equals(name1)) {
                       intervals.add(new SequenceSelection.SelectionInterval(
                               new SequenceSelection.SequenceIndex(
                                       i,
                                       SequenceUtilities.getSequenceType(seq),
                                       SequenceSelection.SequenceDocumentType.Alignment
                               ),
                               0,
                               seq.getSequenceLength()));
                       name1 = null;
                   }
                   if(seq.getName().equals(name2)) {
                       intervals.add(new SequenceSelection.SelectionInterval(
                               new SequenceSelection.SequenceIndex(
                                       i,
                                       SequenceUtilities.getSequenceType(seq),
                                       SequenceSelection.SequenceDocumentType.Alignment
                               ),
                               0,
                               seq.getSequenceLength()));
                       name2 = null;
                   }
                   if(name1 == null && name2 == null) {
                       break;
                   }
               }

               outgoingMessageHandler.setSequenceSelection(new SequenceSelection(intervals), "Distances");
           } else {
               // Clearing the selection sends an empty sequence selection.
               outgoingMessageHandler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), "Distances");
           }
        }

        repaintAll();
    }

    /**
     * Maps incoming sequence indexes back onto the grid: one sequence selects its row, and two
     * select the cell in the first one's row and the second one's column. With no matrix yet, the
     * set is stored for setMatrix.
     */
    public void setSelectedSequences(Set<SequenceSelection.SequenceIndex> selection) {
        if(matrix == null) {
            this.pendingSelection = selection;
            return;
        }
        for (SequenceSelection.SequenceIndex sequenceIndex : selection) {
            // Any negative index clears the selection and stops here.
            if (sequenceIndex.getSequenceIndex() < 0) {
                selectedPoint = null;
                repaint();
                return;
            }
        }
        List<SequenceSelection.SequenceIndex> list = new ArrayList<SequenceSelection.SequenceIndex>(selection);
        if(selection == null || selection.isEmpty()) {
            selectedPoint = null;
        } else if(selection.size() == 1) {
            rowSelected = true;
            columnSelected = false;
            String name = sequences.get(list.get(0).getSequenceIndex()).getName();
            selectedPoint = new Point(0, getSortedTaxa().indexOf(Taxon.getTaxon(name)));
        } else if(selection.size() == 2) {
            rowSelected = false;
            columnSelected = false;
            String name1 = sequences.get(list.get(0).getSequenceIndex()).getName();
            String name2 = sequences.get(list.get(1).getSequenceIndex()).getName();
            selectedPoint = new Point(getSortedTaxa().indexOf(Taxon.getTaxon(name2)), getSortedTaxa().indexOf(Taxon.getTaxon(name1)));

        } else {
            throw new IllegalArgumentException("");
        }

        repaint();
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
    }

    /**
     * While printing, paint leaves out hover and selection shading.
     */
    public void setPrinting(boolean printing) {
        this.isPrinting = printing;
    }

    /**
     * Percentage values use a fixed sample width, so the cell width is reset and measured again.
     */
    public void setPercentage(boolean percentage) {
        ae.a();
        isPercentage = percentage;
        width = 0;
    }

    /**
     * Similarity inverts the heat-map scale, so larger values are drawn darker.
     */
    public void setSimilarity(boolean similarity) {
        ae.a();
        isSimilarity = similarity;
    }

    /**
     * @param integer whether every value is a whole number, printed without decimals
     */
    public void setInteger(boolean integer) {
        // Clearing width makes the next paint measure cells again for the changed number of
        // decimals.
        ae.a();
        isInteger = integer;
        width = 0;
    }

    /**
     * With values turned off, only the heat-map colours and grid lines are drawn.
     */
    public void setNumbers(boolean numbers) {
        ae.a();
        this.numbers = numbers;
    }

}
