/*
 * Prints the tree shown by a TreeViewer as one page by drawing its TreePane straight into the
 * print graphics. getOptions offers two booleans that print reads: node markers, off by default,
 * and all labels, on by default. getRequiredWidth and getRequiredHeight report the pane's
 * on-screen size, with the height scaled to keep its aspect ratio.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import jebl.gui.trees.treeviewer.TreePane;
import jebl.gui.trees.treeviewer.TreeViewer;

public class TreeViewerPrintable extends ExtendedPrintable {

    private TreeViewer viewer;

    public TreeViewerPrintable(TreeViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public Options getOptions(boolean forDialog) {
        Options options = new Options(TreeViewerPrintable.class);
        options.addBooleanOption("printNodes", "Print Node Markers", false);
        options.addBooleanOption("printAllLabels", "Print all labels", true);
        return options;
    }

    @Override
    public int print(Graphics2D g, Dimension dim, int pageIndex, Options options) throws PrinterException {
        // Everything is drawn on page 0, matching getPagesRequired returning 1.
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        g.clipRect(0, 0, dim.width, dim.height);
        final TreePane treePane = viewer.getTreePane();
        final Rectangle bounds = treePane.getBounds();
        // While drawing, the pane temporarily takes the page's size; the saved bounds are put back
        // afterwards so the displayed pane keeps its own size.
        treePane.setBounds(bounds.x, bounds.y, dim.width, dim.height);
        // The printAllLabels value is passed to drawTree negated.
        treePane.drawTree(g, (Boolean) options.getValue("printNodes"), false, !(Boolean) options.getValue("printAllLabels"), true, dim.width, dim.height);
        treePane.setBounds(bounds);
        return Printable.PAGE_EXISTS;
    }

    @Override
    public int getPagesRequired(Dimension pageSize, Options options) {
        return 1;
    }

    @Override
    public int getRequiredWidth(Options options) {
        return viewer.getTreePane().getBounds().width;
    }

    @Override
    public int getRequiredHeight(int width, Options options) {
        final Rectangle bounds = viewer.getTreePane().getBounds();
        // Height scales with the requested width; for example, an 800x600 pane at width 400 gives
        // 400/800*600 = 300.
        return (int)(((double)width / (double)bounds.width) * (double)bounds.height);
    }
}
