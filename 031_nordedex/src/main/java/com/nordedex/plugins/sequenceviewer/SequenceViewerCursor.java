/*
 * Blinks an edit cursor on the canvas. A Swing timer fires every 500 ms, toggles the cursor, and
 * repaints a strip around the cursor column and the column before it, covering the selected rows.
 * The repaint bounds are built in model coordinates and mapped through the view transform. The
 * timer starts in the constructor and runs until stopBlinking is called.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.Timer;

/**
 * Draws a blinky column edit cursor at the selection
 */
public class SequenceViewerCursor{

    private SequenceViewerManager manager;
    private Timer blinkTimer;
    private SequenceViewerSelection selection;

    public SequenceViewerCursor(SequenceViewerManager manager) {
        this.manager = manager;
        this.selection = manager.selection;
        assert this.selection != null;
        this.blinkTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A tick does nothing while the editor is read-only or there is no cursor column
                // (negative).
                if(!manager.editor.isEditable()) {
                    return;
                }
                int blinkColumn = selection.getCursorColumn();
                if(blinkColumn<0)
                    return;
                manager.canvas.toggleCursor();
                repaintCursorColumn(selection.getFromRow(), selection.getToRow(), blinkColumn);
                int fromRow = selection.getFromRow();
                // The column left of the cursor is repainted too. At column 0 this wraps to the
                // last residue of the first selected row, if that row has residues.
                blinkColumn--;
                if(blinkColumn<0 && manager.hasResidues(fromRow))
                    blinkColumn = manager.residues.getLength(fromRow)-1;
                repaintCursorColumn(selection.getFromRow(), selection.getToRow(), blinkColumn);
            }
        });
        this.blinkTimer.start();
    }

     private void repaintCursorColumn(int fromRow, int toRow, int fromBase) {
        Point2D viewCellTop = manager.geometry.getCellLocation(fromRow, fromBase, null);
        int x = (int)viewCellTop.getX();
        int y = (int)viewCellTop.getY();
        int y2 = (int)manager.geometry.getCellLocation(toRow, fromBase, null).getY();

        // The half width is the char width plus 5 px, so a char width of 8 gives 13 and a 26 px
        // wide strip centred on the cell's x.
        int cursorHalfWidth = (int)manager.metrics.charWidth + 5;

        // The strip reaches 20 px above the first row's cell and 20 px below the last row's cell.
        final int pad = 20;
        manager.canvas.repaint(getCursorBounds(x - cursorHalfWidth, //x, y
                                             y - pad,
                                             cursorHalfWidth*2,
                                             y2 - y + pad*2));
    }

    /** Bounding rectangle of the four transformed corners of the given rectangle.
     */
    private Rectangle getCursorBounds(int x1, int y1, int w, int h) {
        // Mapping all four corners and taking the min and max keeps the rectangle covering the
        // strip even if the transform flips or swaps axes.
        Point p1 = manager.transform.toView( new Point(x1,y1) );
        Point p2 = manager.transform.toView( new Point(x1,y1 + h) );
        Point p3 = manager.transform.toView( new Point(x1 + w,y1) );
        Point p4 = manager.transform.toView( new Point(x1 + w,y1 + h) );
        int x = Math.min(Math.min(p1.x, p2.x), Math.min(p3.x, p4.x));
        int width = Math.max(Math.max(p1.x, p2.x), Math.max(p3.x, p4.x)) - x;
        int y = Math.min(Math.min(p1.y, p2.y), Math.min(p3.y, p4.y));
        int height = Math.max(Math.max(p1.y, p2.y), Math.max(p3.y, p4.y)) - y;
        return new Rectangle(x, y, width, height);
    }

    public void stopBlinking() {
        blinkTimer.stop();
    }

}
