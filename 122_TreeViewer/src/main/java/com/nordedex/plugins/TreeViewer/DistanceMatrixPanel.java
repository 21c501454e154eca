/*
 * Draws a square grid of pairwise distances between taxa, plus separate row and column header
 * panels of taxon labels meant to sit around it in a scroll pane. Cell size is worked out lazily
 * inside paint whenever width is 0, and setters that change how numbers look zero width to force
 * that measurement again. Mouse moves, drags and clicks on the grid or the headers update a
 * hovered cell and a selected cell, row or column in cell coordinates. setSelectedPoint turns the
 * selection into a sequence selection for the outgoing message handler, and setSelectedSequences
 * does the reverse, holding the request until a matrix exists. Heat map mode shades cells between
 * the limits from setDistanceLimits and shows the message text until a maximum is known.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.bz;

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

/**
 * Implementing Scrollable makes a scroll pane step by one cell per unit scroll and 50 pixels per
 * block, and never stretch the grid to fill the viewport.
 */
public class DistanceMatrixPanel extends JPanel implements Scrollable {
    /**
     * Padding added on each side of the sample value when the cell width is computed in paint;
     * Y_PAD does the same for height and also shifts the text baseline.
     */
    private static final int X_PAD = 10;
    private static final int Y_PAD = 2;
    private static final Color SELECTION_BACKGROUND;
    private static final Color HOVER_BACKGROUND;
    /**
     * width and height are the size of one cell in pixels, and the totals are that size times the
     * taxon count, e.g. 12 taxa at 80x18 give 960x216. A width of 0 means "not measured yet";
     * every handler returns early then because width and height are used as divisors.
     */
    private int width, height, totalHeight, totalWidth;
    /**
     * The matrix on screen, or null while there is nothing to show, in which case paint draws
     * nullMatrixMessage; the count getters below dereference it and so need it set.
     */
    private DistanceMatrix matrix;

    public int getCellWidth() {
        return width;
    }

    public int getCellHeight() {
        return height;
    }

    /**
     * Rows and columns are both the matrix size because the grid is square.
     */
    public int getRowCount() {
        return matrix.getSize();
    }

    public int getColCount() {
        return matrix.getSize();
    }



    public DistanceMatrix getMatrix() {
        return matrix;
    }

    static {
        SELECTION_BACKGROUND = UI.General.getCellSelectionBackgroundColor();
        HOVER_BACKGROUND = new UI.ThemeInvertedColor(Color.lightGray, new Color(95, 117, 140));
    }

    /**
     * Spare labels used to redraw the hovered or selected header label on top of its highlight
     * band, with a foreground chosen to contrast with that band.
     */
    private JLabel columnNameRenderer = new JLabel();
    private JLabel rowNameRenderer = new JLabel();

    private Font labelFont;
    /**
     * Hovered cell in cell coordinates (x is the column, y the row), not pixels; null once the
     * pointer has left the grid or a header.
     */
    private Point mousePoint;

    /**
     * Set when the hover comes from a header, so the whole column or row is highlighted instead of
     * one cell.
     */
    private boolean mouseOverColumn = false;
    private boolean mouseOverRow = false;

    /**
     * Selected cell in cell coordinates; with rowSelected only y counts and the whole row is
     * selected, with columnSelected only x counts and the whole column is.
     */
    private Point selectedPoint;
    private boolean rowSelected = false;
    private boolean columnSelected = false;

    /**
     * Fired at the start of every paint of the grid, before anything is drawn.
     */
    final SimpleListenerManager paintListeners = new SimpleListenerManager();

    private final DistanceMatrix originalMatrix;
    /**
     * Searched by name to turn grid cells into sequence indices and back; when null, selections
     * are not sent anywhere.
     */
    private final List<SequenceDocument> sequences;

    /**
     * Number of digits after the decimal point used by formatDistance for non-integer values.
     */
    private int dp = 3;
    private boolean heatMap = false;
    private boolean numbers = true;

    /**
     * Range used for heat map shading; both are null until setDistanceLimits supplies them, and
     * setMatrix clears them again.
     */
    private Double maxDistance = null;
    private Double minDistance = null;

    private DocumentViewerMessageHandler outgoingMessageHandler = null;

    /**
     * Text drawn at the top left of the grid while there is no matrix, or while the heat map has
     * no maximum yet.
     */
    private String nullMatrixMessage = "Calculating...";

    private boolean isPercentage, isSimilarity, isInteger;
    private boolean isPrinting;

    /**
     * A selection that arrived before any matrix was set; setMatrix applies it and clears it.
     */
    private Set<SequenceSelection.SequenceIndex> pendingSelection = null;

    public DistanceMatrixPanel(DistanceMatrix originalMatrix, List<SequenceDocument> sequences) {
        // Focus is needed for the Escape binding below, which only fires WHEN_FOCUSED; the click
        // and drag handlers request it.
        setFocusable(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.originalMatrix = originalMatrix;
        this.sequences = sequences;

        // The font of a default JLabel is reused for grid text, header labels and the spare
        // renderers, so all text matches.
        labelFont = columnNameRenderer.getFont();
        columnNameRenderer.setFont(labelFont);
        columnNameRenderer.setHorizontalAlignment(JLabel.CENTER);
        columnNameRenderer.setBorder(new EmptyBorder(0,3,0,3));
        add(columnNameRenderer);


        rowNameRenderer.setBorder(new EmptyBorder(0,3,0,5));
        rowNameRenderer.setFont(labelFont);
        add(rowNameRenderer);

        setOpaque(true);
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                if(matrix == null || width == 0) return;
                requestFocusInWindow();
                mouseOverRow = false;
                mouseOverColumn = false;

                // Integer division turns pixels into a cell, e.g. x = 170 with a width of 80 gives
                // column 2.
                mousePoint =  new Point(e.getX()/width, e.getY()/height);
                columnSelected = false;
                rowSelected = false;

                // Dragging moves a single-cell selection; setSelectedPoint clamps the point
                // because the drag may go past the grid edge.
                setSelectedPoint(new Point(e.getX()/width, e.getY()/height));
            }
            public void mouseMoved(MouseEvent e) {
                if(matrix == null || width == 0) return;
                mouseOverRow = false;
                mouseOverColumn = false;

                Point oldMousePoint = mousePoint;
                Point newMousePoint = new Point(e.getX()/width, e.getY()/height);

                // Repaints only when the pointer enters a different cell, not on every pixel of
                // motion.
                if(!newMousePoint.equals(oldMousePoint) || mouseOverRow || mouseOverColumn) {
                    mousePoint = newMousePoint;
                    repaintAll();
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            // Leaving the grid clears the hover in all three panels.
            public void mouseExited(MouseEvent e) {
                mousePoint = null;
                repaintAll();    
            }

            public void mouseClicked(MouseEvent e) {
                if(matrix == null || width == 0) return;
                requestFocusInWindow();

                columnSelected = false;
                rowSelected = false;
                setSelectedPoint(new Point(e.getX()/width, e.getY()/height));
            }
        });

        rowHeaderPanel.setOpaque(true);
        columnHeaderPanel.setOpaque(true);

        // Escape clears the selection, which also sends an empty selection to the message handler
        // when one is set.
        getActionMap().put("escapeDeselect", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedPoint(null);
            }
        });
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeDeselect");
    }

    /**
     * Returns at once for the same instance; otherwise resets the heat map limits, rebuilds the
     * header labels from the new taxa, applies any pending selection and lays everything out
     * again.
     */
    void setMatrix(DistanceMatrix matrix) {
        if(matrix == this.matrix) return;
        this.matrix = matrix;
        maxDistance = null;
        minDistance = null;

        rowHeaderPanel.removeAll();
        columnHeaderPanel.removeAll();

        if(matrix != null) {
            // One listener pair is shared by every header label; the label's parent tells whether
            // the event came from the row header or the column header.
            final MouseAdapter headerMouseListener = new MouseAdapter() {
                public void mouseExited(MouseEvent e) {
                    mousePoint = null;
                    repaintAll();
                }

                public void mouseClicked(MouseEvent e) {
                    if(DistanceMatrixPanel.this.matrix == null || width == 0) return;
                    requestFocusInWindow();

                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        rowSelected = true;
                        columnSelected = false;
                    }
                    else {
                        rowSelected = false;
                        columnSelected = true;
                    }
                    // Clicking a header selects the whole row or column under the pointer.
                    setSelectedPoint(getPointForHeader(e));
                }
            };
            final MouseMotionListener headerMotionListener = new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    if(DistanceMatrixPanel.this.matrix == null || width == 0) return;
                    requestFocusInWindow();

                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        rowSelected = true;
                        columnSelected = false;
                    }
                    else {
                        rowSelected = false;
                        columnSelected = true;
                    }
                    setSelectedPoint(getPointForHeader(e));
                }

                // Hovering a header moves a full row or column highlight; the flags set here stop
                // paint from also drawing a single-cell hover.
                public void mouseMoved(MouseEvent e) {
                    if(DistanceMatrixPanel.this.matrix == null || width == 0) return;
                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        mouseOverRow = true;
                        mouseOverColumn = false;
                    }
                    else {
                        mouseOverRow = false;
                        mouseOverColumn = true;
                    }

                    Point newMousePointt = getPointForHeader(e);
                    if(!newMousePointt.equals(mousePoint) || !mouseOverRow || !mouseOverColumn) {
                        mousePoint = newMousePointt;
                        repaintAll();
                    }
                }
            };

            // One label per taxon in matrix order, so child index y is row y; renderRowLabel
            // relies on this when it calls getComponent(y).
            rowHeaderPanel.setLayout(new GridLayout(matrix.getSize(),1,0,0));
            for(Taxon taxon : matrix.getTaxa()) {
                JLabel label = new JLabel(taxon.getName());
                // The tooltip repeats the name, which helps when the label is narrower than its
                // text.
                label.setToolTipText(label.getText());

                label.setFont(labelFont);
                label.setBorder(new EmptyBorder(0,3,0,5));

                label.addMouseMotionListener(headerMotionListener);
                label.addMouseListener(headerMouseListener);
                rowHeaderPanel.add(label);
            }
            // Columns are built the same way, one child per taxon in matrix order, so paint can
            // fetch column x with getComponent(x).
            columnHeaderPanel.setLayout(new GridLayout(1,matrix.getSize(),0,0));
            for(Taxon taxon : matrix.getTaxa()) {
                JLabel label = new JLabel(taxon.getName());
                label.setToolTipText(label.getText());

                label.setFont(labelFont);
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setBorder(new EmptyBorder(0,3,0,3));

                label.addMouseMotionListener(headerMotionListener);
                label.addMouseListener(headerMouseListener);
                columnHeaderPanel.add(label);
            }

            // Taxa can be looked up by name only now, so a selection that came early is applied
            // here, then dropped so a later matrix does not reuse it.
            if(pendingSelection != null) {
                setSelectedSequences(pendingSelection);
                pendingSelection = null;
            }
        }
        fullRevalidate();
    }

    /**
     * Hover and selection are drawn in all three panels, so all three must repaint together.
     */
    private void repaintAll() {
        repaint();
        rowHeaderPanel.repaint();
        columnHeaderPanel.repaint();
    }

    /**
     * Shifts the label-local point by the label's position to get header-panel coordinates, then
     * divides by the cell size; e.g. a row label at y = 36 with a mouse at local y 5 and height 18
     * gives 41/18 = row 2.
     */
    private Point getPointForHeader(MouseEvent e) {
        Point point = new Point(e.getPoint());
        point.translate(e.getComponent().getBounds().x, e.getComponent().getBounds().y);
        point = new Point(point.x/width, point.y/height);
        return point;
    }

    /**
     * The header panels are revalidated too because their preferred sizes depend on the cell size
     * and the matrix.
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
      * Lets the labels paint first, then overlays the hover band and the selection band and
      * redraws the affected label on top; a hover from the column header is ignored here.
      */
     private final JPanel rowHeaderPanel = new JPanel() {
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if(matrix == null || width == 0) return;
            if(mousePoint != null && !mouseOverColumn) {
                g.setColor(HOVER_BACKGROUND);
                int y = (int)mousePoint.getY();
                // Guards against a hovered or selected row past the last taxon.
                if(y < matrix.getSize()) {
                    g.fillRect(0, y*height,getWidth(),height+1);
                    renderRowLabel(g, y);
                }
            }

            if(selectedPoint != null && !columnSelected) {
                g.setColor(SELECTION_BACKGROUND);
                int y = (int)selectedPoint.getY();
                if(y < matrix.getSize()) {
                    g.fillRect(0, y*height, getWidth(),height+1);
                    renderRowLabel(g, y);
                }
            }
        }

        // y must be a valid row index; a negative value is logged and trips the assertion when
        // assertions are on. The current graphics colour is the band colour, and the text colour
        // is chosen to contrast with it.
        private void renderRowLabel(Graphics g, int y) {
            if(y < 0) {
                Logs.warning("Detected negative y value. Row label rendering will fail.\nwidth=%s, height=%s, mousepoint=%s, mouseOverColumn=%b, mouseOverRow=%b", width, height, mousePoint, mouseOverColumn, mouseOverRow);
                assert false;
            }
            String rowName = matrix.getTaxa().get(y).getName();
            JLabel rowComponent = (JLabel)getComponent(y);

            rowNameRenderer.setForeground(ColorUtilities.distinctColor(g.getColor()));
            rowNameRenderer.setText(rowName);
            // If the real label has been squeezed below its preferred height, the renderer keeps
            // its preferred height so the text is not cut.
            if(rowComponent.getSize().height >= rowComponent.getPreferredSize().height) {
                rowNameRenderer.setSize(rowComponent.getSize());
            }
            else {
                rowNameRenderer.setSize(rowComponent.getSize().width, rowNameRenderer.getPreferredSize().height);
            }
            g.fillRect(0, y*height, getWidth(), rowNameRenderer.getHeight());
            // Moves the origin to the real label so the renderer paints exactly over it, then
            // moves it back for later drawing.
            g.translate(rowComponent.getLocation().x, rowComponent.getLocation().y);
            rowNameRenderer.paint(g);
            g.translate(-rowComponent.getLocation().x, -rowComponent.getLocation().y);
        }

        public Dimension getPreferredSize() {
            if(matrix == null || width == 0) return new Dimension(1,1);
            // Header width is capped at 150 pixels; height is the grid height plus one for the
            // last border line.
            return new Dimension(Math.min(150, super.getPreferredSize().width),totalHeight+1);
        }
    };

     /**
      * Selection is drawn in paintComponent, beneath the labels, while hover is drawn in paint
      * after the children, so the hovered label is redrawn above its band.
      */
     private JPanel columnHeaderPanel = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if(matrix == null || width == 0) return;
            if(selectedPoint != null && !rowSelected) {
                g.setColor(SELECTION_BACKGROUND);
                int x = (int)selectedPoint.getX();
                if(x < matrix.getSize()) {
                    g.fillRect(x*width, 0, width+1,height);
                }
            }
        }

        public void paint(Graphics g) {
            super.paint(g);
            if(matrix == null || width == 0) return;
            if(mousePoint != null && !mouseOverRow) {
                g.setColor(HOVER_BACKGROUND);
                int x = (int)mousePoint.getX();
                if(x < 0 || x >= matrix.getTaxa().size()) return;
                if(x < matrix.getSize()) {
                    g.fillRect(x*width, 0, width+1, height);

                    g.setColor(HOVER_BACKGROUND);
                    // If the hovered column is also the selected one, the label background uses
                    // the selection colour so the selection stays visible.
                    if(selectedPoint != null && !rowSelected && (int)selectedPoint.getX() == x) {
                        g.setColor(SELECTION_BACKGROUND);
                    }

                    g.setFont(labelFont);
                    String colName = matrix.getTaxa().get(x).getName();

                    JLabel colComponent = (JLabel)getComponent(x);
                    columnNameRenderer.setForeground(ColorUtilities.distinctColor(g.getColor()));
                    columnNameRenderer.setText(colName);
                    // When the label is narrower than its text, the renderer takes its preferred
                    // width, and the fill below uses that width so the background covers the
                    // overflow.
                    if(colComponent.getSize().width >= colComponent.getPreferredSize().width) {
                        columnNameRenderer.setSize(colComponent.getSize());
                    }
                    else {
                        columnNameRenderer.setSize(columnNameRenderer.getPreferredSize().width,colComponent.getSize().height);
                    }

                    g.fillRect(x*width, 0, columnNameRenderer.getWidth(),getHeight());
                    g.setColor(Color.black);

                    g.translate(colComponent.getLocation().x, colComponent.getLocation().y);
                    columnNameRenderer.paint(g);
                    g.translate(-colComponent.getLocation().x, -colComponent.getLocation().y);
                }
            }
        }

        public Dimension getPreferredSize() {
            if(matrix == null || width == 0) return new Dimension(1,1);
            return new Dimension(totalWidth+1,height);
        }
    };


    /**
     * Draws in layers: background, then the message or early exit, lazy measuring, hover,
     * selection, grid lines, then the cells in the visible range.
     */
    public void paint(Graphics g) {
       paintListeners.fire();
       g.setColor(UI.ThemeInvertedColor.THEMED_WHITE);
       g.fillRect(0,0,getWidth(),getHeight());

       // The heat map cannot shade without a maximum, so the message stays until setDistanceLimits
       // provides one.
       if(matrix == null || (heatMap && this.maxDistance == null)) {
           ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
           g.setColor(UI.General.getTextColor());
           g.setFont(labelFont);
           g.drawString(nullMatrixMessage, 20, 40);
           ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
           return;
       }
       List<Taxon> taxa = matrix.getTaxa();

       g.setFont(labelFont);

        // Measures with a sample value: the integer part of maxDistance, or 888 without one, plus
        // 1/3 so the string shows every decimal place, e.g. 12.7 with dp 3 gives "12.333". Width
        // is bz.a's result plus 2*X_PAD, but at least 60 with more than 20 taxa and 80 otherwise.
        if(width == 0) {
            double maxDistance = (this.maxDistance == null ? 888 : this.maxDistance.intValue()) + 1/3.0;
            String maxDistanceString = formatDistance(maxDistance);
            width = Math.max(bz.a(maxDistanceString, labelFont, (Graphics2D)g)+2*X_PAD, taxa.size() > 20 ? 60 : 80);
            height = bz.a(maxDistanceString, labelFont)+2*Y_PAD;
            totalHeight = height*taxa.size();
            totalWidth = width*taxa.size();
            // Preferred sizes depend on the new cell size, so all three panels are laid out again.
            fullRevalidate();
        }

       // Hover and selection are left out while printing.
       if (mousePoint != null && !isPrinting) {
           g.setColor(HOVER_BACKGROUND);
           int hoverX = (int)mousePoint.getX();
           int hoverY = (int)mousePoint.getY();
           if(!mouseOverColumn && !mouseOverRow) {
               g.fillRect(hoverX*width,hoverY*height,width,height);
           }
           else if(mouseOverColumn) {
               g.setColor(HOVER_BACKGROUND);
               g.fillRect(hoverX*width,0,width,totalHeight);
           }
           else if(mouseOverRow) {
               g.setColor(HOVER_BACKGROUND);
               g.fillRect(0,hoverY*height,totalWidth,height);
           }
       }

       if(selectedPoint != null && !isPrinting) {
           g.setColor(SELECTION_BACKGROUND);
           int selectedX = rowSelected ? 0 : (int)selectedPoint.getX();
           int selectedY = columnSelected ? 0 : (int)selectedPoint.getY();
           g.fillRect(selectedX*width, selectedY*height, rowSelected ? totalWidth : width, columnSelected ? totalHeight : height);
       }

       g.setColor(Color.gray);
       g.drawLine(0,0,0,totalHeight);
       g.drawLine(0,0,totalWidth,0);

       // Only cells inside the clip, grown by a margin, are drawn, e.g. clip x 400 width 300 with
       // 80x18 cells grows by 90 to x 310 width 480, giving columns 310/80 = 3 to 790/80 = 9.
       Rectangle clip = new Rectangle(g.getClipBounds());
       clip.grow(5*height, 5*width);
       int startColIndex = Math.max(0, clip.x)/width;
       int endColIndex = (Math.max(0, clip.x)+clip.width)/width;

       int startRowIndex = Math.max(0, clip.y)/height;
       int endRowIndex = (Math.max(0, clip.y)+clip.height)/height;

       // Vertical grid lines are drawn once, during the first visible row, at full grid height.
       boolean bFirstRow = true;
       for(int rowIndex = startRowIndex;rowIndex <= endRowIndex && rowIndex < taxa.size();rowIndex++) {
            Taxon rowTaxon = taxa.get(rowIndex);

            // Baseline for this row's text: the middle of the cell shifted by bz.a's value and
            // Y_PAD.
            int y = rowIndex*height + height/2 + (int)bz.a((Graphics2D)g, labelFont) + Y_PAD;


            for(int colIndex = startColIndex;colIndex <= endColIndex && colIndex < taxa.size();colIndex++) {
                Taxon colTaxon = taxa.get(colIndex);
                if(bFirstRow) {
                    g.setColor(Color.gray);
                    g.drawLine(colIndex*width + width,0,colIndex*width + width,totalHeight);
                }

                // The diagonal is left blank in plain mode; in heat map mode it is filled black
                // and crossed.
                if(rowTaxon != colTaxon || heatMap) {
                    double distance =  matrix.getDistance(rowIndex, colIndex);
                    int shade = 255;

                    // Per-cell hover and selection apply only to single-cell states, not to
                    // whole-row or whole-column ones.
                    boolean squareHovered = mousePoint != null && !isPrinting && mousePoint.getX() == colIndex && mousePoint.getY() == rowIndex && !mouseOverColumn && !mouseOverRow;
                    boolean squareSelected = selectedPoint != null && !isPrinting && selectedPoint.getX() == colIndex && selectedPoint.getY() == rowIndex && !columnSelected && !rowSelected;

                    if(heatMap) {
                        if(rowTaxon == colTaxon) {
                            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g.setColor(Color.black);
                            g.fillRect(colIndex*width+1, rowIndex*height+1, width-1, height-1);

                            g.setColor(Color.gray);
                            g.drawLine(colIndex*width, rowIndex*height, (colIndex+1)*width,(rowIndex+1)*height);
                            g.drawLine((colIndex+1)*width,rowIndex*height,colIndex*width, (rowIndex+1)*height);
                            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                        }
                        else {
                            // Maps the distance linearly onto 0..255 between the limits, capped at
                            // 255; e.g. min 0, max 10, distance 2.5 gives 63, or 191 in similarity
                            // mode where the scale is reversed.
                            shade = (int)((isSimilarity ? maxDistance - distance : distance - minDistance)/(maxDistance - minDistance)*255);
                            shade = Math.min(255, shade);
                            
                            g.setColor(new Color(shade, shade, shade));
                            g.fillRect(colIndex*width+1, rowIndex*height+1, width-1,height-1);
                        }

                        if(squareHovered) {
                            g.setColor(HOVER_BACKGROUND);
                            g.fillRect(colIndex*width+1, rowIndex*height+1, width-1, height-1);
                        }

                        if(squareSelected) {
                            g.setColor(SELECTION_BACKGROUND);
                            g.fillRect(colIndex*width+1, rowIndex*height+1, width-1,height-1);
                        }
                    }

                    // Values are drawn off the diagonal when numbers are on, and always for the
                    // hovered or selected cell.
                    if(rowTaxon != colTaxon && (numbers || squareSelected || squareHovered)) {
                        Color textColor;
                        if(squareSelected) {
                            textColor = ColorUtilities.distinctColor(SELECTION_BACKGROUND);
                        }
                        else if(squareHovered) {
                            textColor = ColorUtilities.distinctColor(HOVER_BACKGROUND);
                        }
                        else if(heatMap){
                            // On heat map cells darker than 90 the text is white so it stays
                            // readable.
                            textColor = shade < 90 ? Color.WHITE : Color.BLACK;
                        }
                        else {
                            textColor = UI.ThemeInvertedColor.THEMED_BLACK;
                        }
                        g.setColor(textColor);
                        
                        g.setFont(labelFont);
                        String dist = formatDistance(distance);
                        // Centres the text by offsetting half of the cell width minus bz.a's value
                        // for the string.
                        int distX = colIndex*width + (width-bz.a(dist, labelFont, (Graphics2D)g))/2;
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.drawString(dist, distX, y);
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    }
               }
            }
            // A horizontal line is drawn under every visible row, across the full grid width.
            bFirstRow = false;
            g.setColor(Color.gray);
            g.drawLine(0,rowIndex*height+height,totalWidth,rowIndex*height+height);
       }
    }

    /**
     * Zero is always "0". Integer mode truncates and groups thousands, e.g. 12345.9 gives
     * "12,345"; otherwise dp decimals are used, except that exactly 100 in percentage mode has
     * none, giving "100%". Percentage mode appends "%".
     */
    private String formatDistance(double distance) {
        String dist;
        if(distance == 0.0) {
            dist = "0";
        }
        else {
            if(isInteger) {
                dist = String.format("%,d", (long)distance);
            }
            else {
                dist = String.format("%."+((isPercentage && distance == 100.0) ? 0 : dp)+"f", distance);
            }
        }
        if(isPercentage) {
            dist += "%";
        }
        return dist;
    }

    /**
     * Before measuring, a fixed 300x50 size leaves room for the message text.
     */
    public Dimension getPreferredSize() {
        if(matrix != null && width != 0) {
            return new Dimension(totalWidth+1,totalHeight+1);
        }
        else {
            return new Dimension(300, 50);  
        }
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * One unit scroll moves by exactly one row or one column.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? height : width;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 50;
    }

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
     * Zeroing width makes the next paint measure the cells again with the new decimal count.
     */
    public void setDp(int dp) {
        Utils.j();
        if(dp == this.dp) return;
        this.width = 0;
        this.dp = dp;
        repaint();
    }

    /**
     * Toggling the heat map lays the panels out again; no other state is reset.
     */
    public void setHeatMap(boolean heatMap) {
        Utils.j();
        if(this.heatMap == heatMap) return;
        this.heatMap = heatMap;
        fullRevalidate();
    }

    /**
     * A null maximum keeps heat map mode showing the message text.
     */
    public void setDistanceLimits(Double maxDistance, Double minDistance) {
        Utils.j();
        this.maxDistance = maxDistance;
        this.minDistance = minDistance;
        fullRevalidate();
    }
    /**
     * Clamps a point into the grid, so a non-null point needs a matrix. It then tells the handler
     * which sequences match the selected taxa, each selected over its full length under the source
     * "Distances"; a whole-row or whole-column selection gives one name, and a null point sends an
     * empty selection.
     */
    public void setSelectedPoint(Point selectedPoint) {
        Utils.j();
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
                String nameOfRow = rowSelected ? null : matrix.getTaxa().get(this.selectedPoint.x).getName();
                String nameOfColumn = columnSelected ? null : matrix.getTaxa().get(this.selectedPoint.y).getName();
                // On the diagonal both names are the same, so only one sequence is selected.
                if(nameOfRow != null && nameOfRow.equals(nameOfColumn))  {
                    nameOfColumn = null;
                }

                List<SequenceSelection.SelectionInterval> selections = new ArrayList<SequenceSelection.SelectionInterval>();

                int numSequences = sequences.size();
                for(int i = 0; i < numSequences; i++) {
                    SequenceDocument sequence = sequences.get(i);
                    // The first sequence with a matching name wins; nulling the name stops later
                    // duplicates from being added and ends the scan once both are found.
                    if(sequence.getName().equals(nameOfRow)) {
                        selections.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(i, SequenceUtilities.getSequenceType(sequence), SequenceSelection.SequenceDocumentType.Alignment), 0, sequence.getSequenceLength()));
                        nameOfRow = null;
                    }
                    if(sequence.getName().equals(nameOfColumn)) {
                        selections.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(i, SequenceUtilities.getSequenceType(sequence), SequenceSelection.SequenceDocumentType.Alignment), 0, sequence.getSequenceLength()));
                        nameOfColumn = null;
                    }
                    if(nameOfRow == null && nameOfColumn == null) {
                        break;
                    }
                }
                outgoingMessageHandler.setSequenceSelection(new SequenceSelection(selections), "Distances");
            }
            else {
                outgoingMessageHandler.setSequenceSelection(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), "Distances");
            }
        }
        repaintAll();
    }

    /**
     * The reverse of setSelectedPoint: without a matrix the set is kept for setMatrix. A negative
     * index clears the selection; no indices clears it, one selects that sequence's row, two
     * select one cell, and more throw. The handler is not notified from here.
     */
    public void setSelectedSequences(Set<SequenceSelection.SequenceIndex> sequenceIndices) {
        if(matrix == null) {
            this.pendingSelection = sequenceIndices;
            return;
        }
        for (SequenceSelection.SequenceIndex index : sequenceIndices) {
            if (index.getSequenceIndex() < 0) {
                selectedPoint = null;
                repaintAll();
                return;
            }
        }
        // Copied for positional access; the set's iteration order decides which sequence becomes
        // the row and which the column.
        List<SequenceSelection.SequenceIndex> selectedList = new ArrayList<SequenceSelection.SequenceIndex>(sequenceIndices);
        if(sequenceIndices.isEmpty()) {
            this.selectedPoint = null;
        }
        else if(sequenceIndices.size() == 1) {
            rowSelected = true;
            columnSelected = false;
            String name = sequences.get(selectedList.get(0).getSequenceIndex()).getName();
            // Taxa are found by name, so a name that is not in the matrix makes indexOf return -1.
            this.selectedPoint = new Point(0, matrix.getTaxa().indexOf(Taxon.getTaxon(name)));
        }
        else if(sequenceIndices.size() == 2) {
            rowSelected = false;
            columnSelected = false;
            String nameOfRow = sequences.get(selectedList.get(0).getSequenceIndex()).getName();
            String nameOfColumn = sequences.get(selectedList.get(1).getSequenceIndex()).getName();
            this.selectedPoint = new Point(matrix.getTaxa().indexOf(Taxon.getTaxon(nameOfColumn)), matrix.getTaxa().indexOf(Taxon.getTaxon(nameOfRow)));
        }
        else {
            throw new IllegalArgumentException("");
        }
        repaintAll();
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
    }

    /**
     * While printing, paint leaves out hover and selection highlights.
     */
    public void setPrinting(boolean printing) {
        isPrinting = printing;
    }

    /**
     * Percentages add a "%" to every value, so width is zeroed to measure again; nothing is
     * repainted here.
     */
    public void setPercentage(boolean isPrecentage) {
        Utils.j();
        this.isPercentage = isPrecentage;
        this.width = 0;
    }

    public void setSimilarity(boolean isSimilarity) {
        Utils.j();
        this.isSimilarity = isSimilarity;
    }

    public void setNumbers(boolean numbers) {
        Utils.j();
        this.numbers = numbers;
    }

    /**
     * Switches formatDistance to whole numbers with thousands grouping; the cell width is not
     * measured again.
     */
    public void setInteger(boolean isDecimal) {
        this.isInteger = isDecimal;
    }
}
