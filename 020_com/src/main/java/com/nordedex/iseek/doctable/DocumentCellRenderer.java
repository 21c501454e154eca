/*
 * Paints the cells of the document table. A subclass builds each cell component, and this class
 * then sets its font and colours from the document in that row. Unread documents get bold text and
 * summary-only documents get grey text. A document's own colour tints the text, and unselected
 * rows alternate between two background colours. The static colour helpers derive a lighter text
 * colour from a row colour when the row sits on the focused selection background.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Parent class for all cell renderers used for the document table
 * Provides means of colouring results etc
 *
 */
public abstract class DocumentCellRenderer implements TableCellRenderer {

    /**
     * Background for even-numbered rows (0, 2, 4 …); odd rows use plainRowColor.
     */
    public static final Color alternateRowColor = new Color(237, 243, 254);
    public static final Color plainRowColor = Color.WHITE;
     
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // the table may be null
        if (table==null) 
            table = new JTable();

        // The subclass must return a non-null component, because its font and colours are set
        // right after this call.
        JComponent component = createRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The table font is reapplied on each call, so a bold font left from an unread row does
        // not carry over into the next cell painted with a reused component.
        component.setFont(table.getFont());
        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation)((DocumentTable)table).getDocument(row);
        if (document.isUnread())
            component.setFont(component.getFont().deriveFont(Font.BOLD));

        // This may be null, in which case the table's own foreground or black is used instead.
        Color rowColour = document.getColor();
        if (isSelected)
        {
            // A focused selection uses the table's selection background, so a row colour is
            // lightened through contrastingColor to stay distinct from it.
            if (table.hasFocus()) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(rowColour!=null?contrastingColor(rowColour):table.getSelectionForeground());
            }
            else {
                //faint grey background
                component.setBackground(new Color(220, 220, 220));
                component.setForeground(rowColour!=null?rowColour:Color.black);
            }
            // Grey for summary-only documents takes priority over any row colour, both when
            // selected and when unselected.
            if(document.isSummaryOnly()) {
                component.setForeground(Color.gray);
            }
        }
        else {
            //have background colours banded
            if (row%2==0) {
                component.setBackground(alternateRowColor);
            }
            else {
                component.setBackground(plainRowColor);
            }
            if(document.isSummaryOnly()) {
                component.setForeground(Color.gray);
            }
            else {
                component.setForeground(rowColour!=null?rowColour:table.getForeground());
            }

        }

        return component;
    }

    /**
     * Only red and green are averaged, and blue is ignored. An average below 30 gives pure white;
     * otherwise the colour is blended toward white with weight 220 if the average is under 128, or
     * 180 if not. For example, (100, 60, 0) averages 80, so weight 220 gives (232, 227, 219).
     */
    public static Color contrastingColor(Color c) {
        int average = (c.getRed() + c.getGreen()) / 2;

        //Very dark colours become white
        if (average < 30) {
            return Color.WHITE;
        }

        //Darker colours are blended further towards white
        int blueness = average < 128 ? 220 : 180;
        return blendColors(c, Color.WHITE, blueness);
    }

    /**
     *
     * @param c2percent - [0-255] where 0 is all c1   255 is all c2
     */
    public static Color blendColors(Color c1, Color c2, int c2percent) {
        int newRed;
        int newGreen;
        int newBlue;

        // The weights sum to 255 but the division is by 256, so each channel stays within 0–254,
        // which Color accepts. With c2percent 255 and white as c2, each channel comes out as 254.
        newRed = (c1.getRed() * (255 - c2percent) + c2percent * c2.getRed()) / 256;
        newGreen = (c1.getGreen() * (255-c2percent) + c2percent * c2.getGreen()) / 256;
        newBlue = (c1.getBlue() * (255 - c2percent) + c2percent * c2.getBlue()) / 256;

        return new Color(newRed,newGreen,newBlue);
    }

    /**
     * This is called once per cell by getTableCellRendererComponent, which then overrides the
     * component's font, background and foreground.
     */
    protected abstract JComponent createRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException;
}
