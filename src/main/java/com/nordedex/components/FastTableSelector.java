package com.nordedex.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * A row header for a table with a check box per row showing whether the row is selected, and a
 * check box in the corner that selects all rows or none. Clicking a box adds or removes its row
 * from the selection without touching the others; dragging applies the same change to every row
 * passed over. Subclasses say when the table is empty, whether rows may be checked now, and which
 * changes should repaint the boxes.
 */
public abstract class FastTableSelector extends JComponent {
    private static final Color LINE_COLOR = new Color(200, 200, 200);
    private static final int WIDTH = 22;

    private final JTable table;
    private final JCheckBox renderer = new JCheckBox();
    private final JCheckBox selectAllBox = new JCheckBox();
    private boolean listening = false;
    private boolean dragSelects;
    private int lastDraggedRow = -1;

    /**
     * Puts the selector in the row header of the scroll pane that shows the table, and the select
     * all box in its upper left corner.
     */
    public FastTableSelector(final JTable table, JScrollPane scrollPane) {
        this.table = table;
        renderer.setOpaque(false);
        renderer.setBorder(null);
        setOpaque(true);
        setBackground(Color.white);

        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || !isEnabled() || tableIsEmpty()) {
                    return;
                }
                int row = table.rowAtPoint(new Point(0, e.getY()));
                if (row < 0 || !mayCheck()) {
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
                if (row < 0 || row == lastDraggedRow || lastDraggedRow < 0) {
                    return;
                }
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

        selectAllBox.setFocusable(false);
        selectAllBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (tableIsEmpty() || !mayCheck()) {
                    updateSelectAllBox();
                    return;
                }
                if (table.getSelectedRowCount() < table.getRowCount()) {
                    table.selectAll();
                } else {
                    table.clearSelection();
                }
                updateSelectAllBox();
            }
        });

        scrollPane.setRowHeaderView(this);
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, selectAllBox);
    }

    /**
     * Starts listening for changes once the selector is shown, so that subclasses can rely on
     * their own fields in {@link #addListener(SimpleListener)}.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (!listening) {
            listening = true;
            addListener(new SimpleListener() {
                public void objectChanged() {
                    updateSelectAllBox();
                    revalidate();
                    repaint();
                }
            });
        }
        updateSelectAllBox();
    }

    /**
     * @return true if the table has no rows to check
     */
    protected abstract boolean tableIsEmpty();

    /**
     * @return true if the selection may be changed now
     */
    protected abstract boolean mayCheck();

    /**
     * @return the background when the selector is disabled
     */
    protected abstract Color getDisabledColor();

    /**
     * Registers the listener to be told when the rows or their selection change.
     */
    protected abstract void addListener(SimpleListener listener);

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        selectAllBox.setEnabled(enabled);
        repaint();
    }

    private void apply(int row) {
        if (dragSelects) {
            table.addRowSelectionInterval(row, row);
        } else {
            table.removeRowSelectionInterval(row, row);
        }
    }

    private void updateSelectAllBox() {
        boolean empty = tableIsEmpty();
        selectAllBox.setSelected(!empty && table.getSelectedRowCount() > 0);
        selectAllBox.setEnabled(isEnabled() && !empty);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(WIDTH, table.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(isEnabled() ? getBackground() : getDisabledColor());
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        if (!tableIsEmpty()) {
            int firstRow = Math.max(0, table.rowAtPoint(new Point(0, clip.y)));
            int lastRow = table.rowAtPoint(new Point(0, clip.y + clip.height));
            if (lastRow < 0) {
                lastRow = table.getRowCount() - 1;
            }
            renderer.setEnabled(isEnabled());
            for (int row = firstRow; row <= lastRow && row < table.getRowCount(); row++) {
                Rectangle cell = table.getCellRect(row, 0, true);
                renderer.setSelected(table.isRowSelected(row));
                Dimension size = renderer.getPreferredSize();
                int x = (getWidth() - 1 - size.width) / 2;
                int y = cell.y + (cell.height - size.height) / 2;
                renderer.setBounds(0, 0, size.width, size.height);
                Graphics cellGraphics = g.create(x, y, size.width, size.height);
                renderer.paint(cellGraphics);
                cellGraphics.dispose();
            }
        }
        g.setColor(LINE_COLOR);
        g.drawLine(getWidth() - 1, clip.y, getWidth() - 1, clip.y + clip.height);
    }
}
