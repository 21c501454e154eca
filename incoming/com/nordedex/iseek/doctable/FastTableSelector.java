/*
 * Draws a column of check boxes level with the document table's rows, each one showing whether its
 * row is selected, and turns presses and drags on them into row-by-row selection changes. A press
 * picks the direction (select or deselect) for the whole gesture, and drags apply that direction
 * to each row passed over. The fields dragSelects and lastDraggedRow carry the gesture from press
 * to drag to release. The column repaints when the selection changes and lays out again when the
 * table model changes.
 */
package com.nordedex.iseek.doctable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The row header of the document table: a check box per row that shows whether the row is
 * selected. Clicking a box adds or removes that row from the selection without touching the
 * others; dragging applies the same change to every row passed over.
 */
class FastTableSelector extends JComponent {
    /** The colour of the line between the selector and the table. */
    static final Color LINE_COLOR = new Color(200, 200, 200);
    /**
     * Preferred width in pixels; the last pixel column holds the dividing line.
     */
    private static final int WIDTH = 22;

    private final DocumentTable table;
    /**
     * One check box is reused to paint every row and is never added to the component tree.
     */
    private final JCheckBox renderer = new JCheckBox();
    /**
     * Chosen on press: true when the pressed row was unselected, so the whole drag selects; false
     * makes it deselect.
     */
    private boolean dragSelects;
    /**
     * -1 means no gesture has started; only a left press sets it, and a release clears it.
     */
    private int lastDraggedRow = -1;

    FastTableSelector(DocumentTable table) {
        this.table = table;
        renderer.setOpaque(false);
        renderer.setBorder(null);
        setOpaque(true);
        setBackground(Color.white);
        table.getSelectionModel().addListSelectionListener(e -> repaint());
        table.getModel().addTableModelListener(e -> {
            // Revalidates because the number of rows sets the preferred height.
            revalidate();
            repaint();
        });
        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                // The event's y is used as a table y, which relies on the selector lining up
                // vertically with the table's rows.
                int row = table.rowAtPoint(new Point(0, e.getY()));
                if (row < 0) {
                    return;
                }
                dragSelects = !table.isRowSelected(row);
                lastDraggedRow = row;
                apply(row);
                table.requestFocusInWindow();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int row = table.rowAtPoint(new Point(0, e.getY()));
                // A drag after a right-button press is ignored, because lastDraggedRow is still
                // -1.
                if (row < 0 || row == lastDraggedRow || lastDraggedRow < 0) {
                    return;
                }
                // Fills in every row between the previous and the current one, so a fast drag that
                // skips rows still changes them; for example from row 3 to row 7 it applies to
                // rows 3 to 7.
                int from = Math.min(row, lastDraggedRow);
                int to = Math.max(row, lastDraggedRow);
                for (int r = from; r <= to; r++) {
                    apply(r);
                }
                lastDraggedRow = row;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                lastDraggedRow = -1;
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    private void apply(int row) {
        if (dragSelects) {
            table.addRowSelectionInterval(row, row);
        } else {
            table.removeRowSelectionInterval(row, row);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(WIDTH, table.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle clip = g.getClipBounds();
        int firstRow = Math.max(0, table.rowAtPoint(new Point(0, clip.y)));
        int lastRow = table.rowAtPoint(new Point(0, clip.y + clip.height));
        if (lastRow < 0) {
            lastRow = table.getRowCount() - 1;
        }
        for (int row = firstRow; row <= lastRow && row < table.getRowCount(); row++) {
            Rectangle cell = table.getCellRect(row, 0, true);
            renderer.setSelected(table.isRowSelected(row));
            Dimension size = renderer.getPreferredSize();
            // Centres the box in the width left of the line; for a box 13 pixels wide in a width
            // of 22, x = (21 - 13) / 2 = 4.
            int x = (getWidth() - 1 - size.width) / 2;
            int y = cell.y + (cell.height - size.height) / 2;
            renderer.setBounds(0, 0, size.width, size.height);
            // The translated copy lets the renderer paint at its own origin, and it is disposed
            // right after.
            Graphics cellGraphics = g.create(x, y, size.width, size.height);
            renderer.paint(cellGraphics);
            cellGraphics.dispose();
        }
        g.setColor(LINE_COLOR);
        g.drawLine(getWidth() - 1, clip.y, getWidth() - 1, clip.y + clip.height);
    }
}
