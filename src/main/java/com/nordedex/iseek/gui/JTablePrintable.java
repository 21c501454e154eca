/*
 * Prints a JTable as pages of a given image size, drawing the header at the top of each page and a
 * slice of whole rows below it. print and getPagesRequired use the same rows-per-page calculation,
 * so a page index is valid exactly when it is below the page count. All height queries report the
 * full header plus rows height, and the width is the table's preferred width.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * A Printable class for printing tables 
 *
 */
public class JTablePrintable extends ExtendedPrintable {

    private JTable table;
    private JTableHeader tableHeader;

    /**
     * @param table
     *            - the JTable to be printed
     */
    public JTablePrintable(JTable table) {
        this.table = table;
        this.tableHeader = table.getTableHeader();
    }

    /**
     * Example: image height 500, header 20 and row height 16 give 30 rows per page; page 2 shifts
     * drawing by 20 - 30*16*2 = -940, so rows 60 to 89 fall inside the clip below the header.
     */
    public int print(java.awt.Graphics2D g, Dimension imageSize, int pageIndex, Options options) throws PrinterException {
        int numberOfPages = getPagesRequired(imageSize, options);
        if (pageIndex >= numberOfPages) {
            // The page number is out of range.
            return Printable.NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D) g;
        int rowHeight = table.getRowHeight();

        // Wrap the table to the image
        table.setBounds(0,0,imageSize.width,table.getPreferredSize().height);
        table.validate();

        int headerHeight = 0;
        if(tableHeader != null) {
            headerHeight = tableHeader.getPreferredSize().height;
            tableHeader.setBounds(new Rectangle(0,0,imageSize.width,headerHeight));
            tableHeader.validate();
            // The header is painted at the page top before the clip and translation apply.
            tableHeader.print(g2);
        }
        int rowsPerPage = (imageSize.height-headerHeight) / rowHeight;

        table.setBounds(0,0,imageSize.width,table.getPreferredSize().height);
        table.validate();
        // The clip covers only whole rows, so no partial row from the next page is drawn.
        g.clipRect(0, headerHeight, imageSize.width, rowsPerPage*rowHeight);

        g2.translate(0, headerHeight - rowsPerPage*table.getRowHeight()*pageIndex);

        table.print(g);

        // tell the caller that this page is part
        // of the printed document
        return Printable.PAGE_EXISTS;
    }

    /**
     * Pages are rows divided by rows per page, rounded up: 95 rows at 30 per page need 4 pages.
     */
    public int getPagesRequired(Dimension imageSize, Options options) {
        int rowHeight = table.getRowHeight();
        int headerHeight = tableHeader == null ? 0 : tableHeader.getPreferredSize().height;

        int totalNumberOfLines = table.getRowCount();

        int rowsPerPage = (imageSize.height - headerHeight)/rowHeight;
        return (int)Math.ceil((double)totalNumberOfLines/(double)rowsPerPage);
    }

    private int getContentHeight(int width, Options options) {
        int headerHeight = 0;
        if(tableHeader != null) {
            headerHeight = tableHeader.getPreferredSize().height;
        }
        return table.getPreferredSize().height + headerHeight;
    }
    public int getDefaultHeight(int width, Options options) {
        return getContentHeight(width, options);
    }

    public int getMaximumHeight(int width, Options options) {
        return getContentHeight(width, options);
    }

    public int getMinimumHeight(int width, Options options) {
        return getContentHeight(width, options);
    }

    public int getDefaultWidth(Options options) {
        return table.getPreferredSize().width;
    }
}
