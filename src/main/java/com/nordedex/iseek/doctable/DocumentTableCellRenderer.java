package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Base renderer for document table cells: subclasses build the component, this class applies font,
 * unread bolding and row colours so every column looks alike.
 */
public abstract class DocumentTableCellRenderer implements TableCellRenderer {
    // light blue background used for every other row
    public static final Color STRIPE_COLOR = new Color(237, 243, 254);
    public static final Color WHITE_COLOR = Color.WHITE;
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (table == null) {
            // A throwaway table stands in so font and colour lookups work; the cast to
            // DocumentTable below still needs a real DocumentTable.
            table = new JTable();
        }

        JComponent c = createCellComponent(table, value, isSelected, hasFocus, row, column);

        c.setFont(table.getFont());

        // Row is passed straight to getDocument, so it must be an index that DocumentTable
        // understands for the current row.
        AnnotatedDocument doc = (AnnotatedDocument) ((DocumentTable)table).getDocument(row);
        if (doc.isUnread()) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }

        // need to muck with the colours of the components...
        if (isSelected) {
            if (table.hasFocus()) {
                c.setBackground(table.getSelectionBackground());
                c.setForeground(table.getSelectionForeground());
            } else {
                // light grey selection when the table does not have focus
                c.setBackground(new Color(220,220,220));
                c.setForeground(Color.black);
            }
            if (doc.isMarkedForDeletion()) {
                c.setForeground(Color.gray);
            }

        } else {
            // Even rows get the stripe, so the first row (row 0) is blue and rows alternate from
            // there.
            if (row % 2 == 0) {
                c.setBackground(STRIPE_COLOR);
            } else {
                c.setBackground(WHITE_COLOR);
            }

            if (doc.isMarkedForDeletion()) {
                c.setForeground(Color.gray);
            } else {
                // Foreground is reset on every call because renderer components may be reused and
                // could still carry grey from a deleted row.
                c.setForeground(table.getForeground());
            }
        }

        return c;
    }

    ///this is the method sub-classes must implement;
    ///most of the functionality of the setting colours etc is already implemented.
    protected abstract JComponent createCellComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException;
}
