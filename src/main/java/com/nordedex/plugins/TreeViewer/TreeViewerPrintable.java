/*
 * Prints the tree shown in a TreeViewer, either on one page or, for rectilinear layouts when
 * printing rather than saving, spread across a chosen number of pages. getOptions builds the
 * option set, and print and getPagesRequired read the same keys. In multi-page mode, print sizes
 * the tree pane so every tip row has a whole-pixel height, draws the scale bar separately at the
 * foot of each page, and shifts the drawing up by one page's worth of rows per page index.
 * Afterwards it restores the pane's bounds and the scale bar's visibility.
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
import jebl.gui.trees.treeviewer.painters.Painter;
import jebl.gui.trees.treeviewer.painters.ScaleBarPainter;
import jebl.gui.trees.treeviewer.treelayouts.RectilinearTreeLayout;

public class TreeViewerPrintable extends ExtendedPrintable
{
    private TreeViewer treeViewer;

    public TreeViewerPrintable(TreeViewer tview)
    {
        super();
        treeViewer = tview;
    }

    public Options getOptions(boolean isForSavingToFile) {
        Options options = new Options(TreeViewerPrintable.class);
        options.addBooleanOption("printNodes", "Print Node Markers", false);
        options.addBooleanOption("printAllLabels", "Print all labels", true);

        // Adds the multi-page controls only for rectilinear layouts when printing. Otherwise
        // "multiplePages" is absent, and the null checks in print and getPagesRequired fall back
        // to a single page.
        if(treeViewer.getTreePane().getTreeLayout() instanceof RectilinearTreeLayout && !isForSavingToFile) {
            options.beginAlignHorizontally("", false);
            final Options.BooleanOption pagesOption = options.addBooleanOption("multiplePages", "Print to multiple pages", false);
            final Options.IntegerOption pageCountOption = options.addIntegerOption("pageCount", "", 1, 1, Integer.MAX_VALUE);
            // The page count can be edited only while multiple pages is ticked.
            pagesOption.addDependent(pageCountOption, true);
            pagesOption.setDescription("<html>For small numbers of tips, or large numbers of pages, Geneious cannot make <br>" +
                    "the tree fit onto certain numbers of pages without cutting some  tip labels in half <br>" +
                    "on page boundaries.  If this is the case, Geneious will print the tree on less pages <br>" +
                    "than is specified.</html>");
           options.endAlignHorizontally();
        }

        return options;
    }

    public int print(Graphics2D graphics, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
        graphics.clipRect(0,0,pageSize.width, pageSize.height);

        TreePane treePane = treeViewer.getTreePane();

        if (options.getValue("multiplePages") != null && (Boolean) options.getValue("multiplePages")) {
            int pageCount = (Integer) options.getValue("pageCount");
            if (pageIndex >= pageCount) {
                return Printable.NO_SUCH_PAGE;
            }

            ScaleBarPainter scaleBarPainter = treePane.getScaleBarPainter();
            boolean drawScaleBar = scaleBarPainter != null && scaleBarPainter.isVisible();

            int height = pageSize.height;
            int taxaCount = treePane.getTree().getExternalNodes().size();
            // Tips are shared out rounding up. For example, 10 tips over 3 pages gives 4 per page.
            int taxaPerPage = (int)Math.ceil((double)taxaCount / pageCount);

            if (drawScaleBar) {
                // Reserves room at the foot of the page for the scale bar, which is drawn outside
                // the tree.
                height -= scaleBarPainter.getPreferredHeight(graphics, null);
            }

            // For example, a height of 710 with 4 tips per page gives 177-pixel rows, and
            // pageHeight is 708, leaving 2 pixels unused.
            int rowHeightInt = height / taxaPerPage;       // Row height as a whole number of pixels

            int pageHeight = rowHeightInt * taxaPerPage;    // The page height as a whole number of taxa

            Rectangle bounds = treePane.getBounds();
            if (scaleBarPainter != null) {
                // Hidden so drawTree does not draw it inside the tree. It is painted separately
                // below.
                scaleBarPainter.setVisible(false); // Hide scale bar for now, we'll print it separately later
            }

            // The pane becomes tall enough for every tip at the chosen row height, and each page
            // shows one slice of it.
            treePane.setBounds(bounds.x, bounds.y, pageSize.width, rowHeightInt * taxaCount);
            treePane.calibrate(graphics, pageSize.width, rowHeightInt * taxaCount);

            if (drawScaleBar) {
                int heightOfScaleBar = (int)scaleBarPainter.getPreferredHeight(graphics, null);
                Rectangle scaleBarBounds = new Rectangle(0, pageSize.height - heightOfScaleBar, pageSize.width, heightOfScaleBar);
                // Drawn before the translation, so it lands at the same place on every page.
                scaleBarPainter.paint(graphics, treePane, Painter.Justification.CENTER, scaleBarBounds);
            }
            // Clips to whole rows so a partly visible tip from the next page is not printed.
            graphics.clipRect(0,0,pageSize.width, pageHeight);
            // For example, page index 1 with 4 tips per page and 177-pixel rows shifts the drawing
            // up 708 pixels.
            graphics.translate(0, -pageIndex * taxaPerPage * (rowHeightInt));
            treePane.drawTree(graphics, (Boolean) options.getValue("printNodes"), false, !(Boolean) options.getValue("printAllLabels"), true, pageSize.width, height * pageCount, true);

            if (scaleBarPainter != null) {
                scaleBarPainter.setVisible(drawScaleBar); // Now restore the scale bar to its former visibility
            }
            // Restores the on-screen bounds changed for printing.
            treePane.setBounds(bounds);
        } else {
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }

            Rectangle bounds = treePane.getBounds();
            treePane.setBounds(bounds.x, bounds.y, pageSize.width, pageSize.height);
            treePane.drawTree(graphics, (Boolean) options.getValue("printNodes"), false, !(Boolean) options.getValue("printAllLabels"), true, pageSize.width, pageSize.height, true);
            treePane.setBounds(bounds);
        }

        return Printable.PAGE_EXISTS;
    }

    public int getPagesRequired(Dimension pageSize, Options options) {
        if (options.getValue("multiplePages") != null && (Boolean) options.getValue("multiplePages")) {
            Integer pageCount = (Integer) options.getValue("pageCount");
            int treeSize = treeViewer.getTreePane().getTree().getExternalNodes().size();
            int taxaPerPage = (int)Math.ceil((double)treeSize / pageCount);

            // Can be fewer than the pages requested. For example, 10 tips over 6 pages gives 2
            // tips per page, so only 5 pages are needed.
            int pageCountRequired = (int)Math.ceil((double)treeSize / taxaPerPage);

            return pageCountRequired;
        } else {
            return 1;
        }
    }

}
