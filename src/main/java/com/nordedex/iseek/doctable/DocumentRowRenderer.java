/*
 * Styles a document table cell from the document in its row, choosing font weight and text colour
 * from its read, lock and colour state. prepareRenderer gives unselected rows a light grey base
 * colour before the superclass renders, and styleCell uses that base colour as its fallback.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.ColouredCellRenderer;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

public abstract class DocumentRowRenderer extends ColouredCellRenderer {
    // Unread documents are shown in bold, locked ones in grey, otherwise the document's own colour is used
    protected void styleCell(JTable table, boolean isSelected, boolean hasFocus, Component c, int row, Color rowColour) {
        DocumentTable documentTable = (DocumentTable) table;
        // Both casts require the table to be a DocumentTable and each row's document an
        // AnnotatedDocumentImplementation, or a ClassCastException is thrown.
        AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation) documentTable.getDocument(row);
        if(doc.isUnread()) {
            Font boldFont = c.getFont().deriveFont(Font.BOLD);
            c.setFont(boldFont);
        }

        Color docColor = doc.getColor();
        // When focused, selected rows without a document colour fall back to rowColour and
        // unselected ones to black; when unfocused, rowColour is the fallback for both.
        if(hasFocus) {
            if(doc.hasLocks()) {
                c.setForeground(Color.gray);
            }
            else if(isSelected) {
                    c.setForeground(docColor != null ? contrastColor(docColor) : rowColour);
            }
            else {
                c.setForeground( docColor != null ? docColor : Color.black);
            }
        }
        else {
            if(doc.hasLocks()) {
                c.setForeground(Color.gray);
            }
            else {
                c.setForeground(docColor != null ? docColor : rowColour);
            }
        }
    }

    @Override
    protected void prepareRenderer(JTable table, boolean isSelected, boolean hasFocus, Component c, int row, Color rowColour) {
        if(!isSelected) {
            // Selected rows keep the colour passed in; all other rows get the same fixed grey.
            rowColour = new Color(220, 220, 220);
        }
        super.prepareRenderer(table, isSelected, hasFocus, c, row, rowColour);
    }

    private static Color contrastColor(Color rowColour) {
        // Only red and green are averaged. Example: (20,30,200) gives 25, below 30, so white is
        // returned; (100,100,0) gives 100, so the colour is blended with white using weight 220,
        // otherwise 180 at 128 or above, as blendColours applies it.
        int avg = (rowColour.getRed() + rowColour.getGreen()) / 2;
        if(avg < 30) return Color.WHITE;
        int proportion = 180;
        if(avg < 128) proportion = 220;
        return blendColours(rowColour, Color.WHITE, proportion);
    }
}
