package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.PrintingState;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Sets content and prints the content of a JEditorPane into designated number
 * of pages.
 *
 */
@SuppressWarnings("ALL")
public class PrintDocumentRenderer extends ExtendedPrintable implements Printable {

    /**
     * index of page of content being painted
     */
    protected int pageIndex;

    /**
     * JEditorPane containing content for printing
     */
    protected JEditorPane editorPane;

    /**
     * distance from the top of the current page to the next page break
     */
    protected double pageBreakY;

    /**
     * top of page in y dimension
     */
    protected double pageTop;

    /**
     * Determines whether page contents are scaled to fit
     */
    protected boolean scaleToFit;

    /**
     * page format
     */
    protected PageFormat pageFormat;

    /**
     * printer job
     */
    protected PrinterJob printerJob;

    /**
     * Constructs renderer
     */
    public PrintDocumentRenderer() {
        super();
        pageIndex = -1;
        pageBreakY = 0;
        pageTop = 0;
        scaleToFit = true;
        pageFormat = new PageFormat();
        printerJob = PrinterJob.getPrinterJob();
    }

    /**
     * Prints the given page
     * @param graphics  page as a graphics object to paint upon
     * @param pageFormat    format for each page
     * @param pageIndex index of page to print
     * @return  PAGE_EXISTS if the page has content, otherwise NO_SUCH_PAGE
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // begin and end bracket each page. end is not in a finally block, so an exception while
        // painting skips it.
        PrintingState.begin();
        int result = printPage(graphics, pageFormat, pageIndex);
        PrintingState.end();
        return result;
    }

    /**
     * Print details of page to graphics object
     * @param graphics  page as a graphics object to paint upon
     * @param pageFormat    format for each page
     * @param pageIndex index of page
     * @return  PAGE_EXISTS if the page has content, otherwise NO_SUCH_PAGE
     */
    public int printPage(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // All paging state is reset for every call, and the page is found again by walking forward
        // from page 0. This lets pages be requested in any order, at the cost of a walk that grows
        // with the index.
        pageTop = 0.0;
        pageBreakY = 0.0;
        this.pageIndex = -1;

        double scale = 1;
        Graphics2D g2d = (Graphics2D)graphics;
        // The pane is laid out at the printable width with unlimited height, so its preferred
        // height is the full content height.
        editorPane.setSize((int)pageFormat.getImageableWidth(), Integer.MAX_VALUE);
        editorPane.validate();
        View rv = editorPane.getUI().getRootView(editorPane);

        if ((scaleToFit) && (editorPane.getMinimumSize().getWidth() > pageFormat.getImageableWidth())) {
            // Content wider than the page is scaled down to fit. For example, a minimum width of
            // 800 on a 400 wide page gives a scale of 0.5. The page rectangle is then divided by
            // the scale so that it stays in unscaled content coordinates.
            scale = pageFormat.getImageableWidth()/editorPane.getMinimumSize().getWidth();
            g2d.scale(scale, scale);
        }

        Rectangle r = new Rectangle((int)(pageFormat.getImageableX()/scale),
        (int)(pageFormat.getImageableY()/scale),
        (int)(pageFormat.getImageableWidth()/scale),
        (int)(pageFormat.getImageableHeight()/scale));

        g2d.clipRect(r.x, r.y, r.width, r.height);
        // Each step moves the page top down by the previous break. pageBreakY starts at the full
        // page height, and paintView may lower it to the top of a leaf view that would be cut. The
        // breaks found before a page are therefore plain full heights, not the shortened ones.
        while (pageIndex > this.pageIndex) {
            this.pageIndex++;
            pageTop += pageBreakY;
            pageBreakY = r.getHeight();
        }
        g2d.translate(r.getX(), r.getY());
        // Shifting the content up by pageTop brings this page's slice to the top of the clip area.
        Rectangle allocation = new Rectangle(0, (int)-pageTop,
        (int)editorPane.getMinimumSize().getWidth(), (int)editorPane.getPreferredSize().getHeight());
        boolean pageExists = paintView(g2d, allocation, rv, r);
        if (pageExists) {
            return PAGE_EXISTS;
        } else {
            // Past the end, the state is reset so that a later print run starts fresh.
            this.pageTop = 0.0;
            this.pageBreakY = 0.0;
            this.pageIndex = -1;
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Paints the view
     * @param g print details as a graphics object
     * @param allocation    the allocation to render to
     * @param view    view to paint
     * @param rectangle the bounds of the paint
     * @return  true if the page exists, otherwise false
     */
    protected boolean paintView(Graphics2D g, Shape allocation, View view, Rectangle rectangle) {
        boolean pageExists = false;
        if (view.getViewCount() > 0) {
            for (int i=0; i < view.getViewCount(); i++) {
                Shape childAllocation = view.getChildAllocation(i, allocation);
                if (childAllocation != null) {
                    if (paintView(g, childAllocation, view.getView(i), rectangle))
                        pageExists = true;
                }
            }
        } else {
            // A leaf view that ends at or below the page top means content still remains, so the
            // page exists. A leaf is drawn if it fits fully inside the page. A leaf taller than a
            // page is drawn clipped wherever it overlaps. A leaf that starts on the page but runs
            // past its bottom is not drawn, and it pulls pageBreakY up to its top so it begins the
            // next page.
            if (allocation.getBounds().getMaxY() >= rectangle.getY()) {
                pageExists = true;
                if ((allocation.getBounds().getHeight() > rectangle.getHeight()) &&
                (allocation.intersects(rectangle))) {
                    view.paint(g, allocation);
                } else {
                    if (allocation.getBounds().getY() >= rectangle.getY()) {
                        if (allocation.getBounds().getMaxY() <= rectangle.getMaxY()) {
                            view.paint(g, allocation);
                        } else {
                            if (allocation.getBounds().getY() < pageBreakY)
                                pageBreakY = allocation.getBounds().getY();
                        }
                    }
                }
            }
        }
        return pageExists;
    }

    /**
     * Sets the content type of the document to be printed
     * @param type supplied type of content
     */
    protected void setContentType(String type) {
        editorPane.setContentType(type);
    }

    /**
     * Create fundamental editor pane for visual representation of data to be printed
     * @param textComponent text component containing content
     */
    public void setContent(JTextComponent textComponent) {

        editorPane = new GEditorPane();

        // Components that are not editor panes are printed as plain text, sharing their document.
        String type = "text/plain";

        if (textComponent instanceof JEditorPane) {
            JEditorPane editor = (JEditorPane)textComponent;
            // The content is rebuilt into a new document so printing does not change the on-screen
            // one. For HTML, the style sheet is linked and the base URL is copied, so styles and
            // relative links still resolve.
            JEditorPane ed = new GEditorPane(editor.getContentType(),editor.getText());
            if (textComponent.getDocument() instanceof HTMLDocument) {
                HTMLDocument hdoc = (HTMLDocument)textComponent.getDocument();
                StyleSheet styles = new StyleSheet();
                styles.addStyleSheet(hdoc.getStyleSheet());
                URL base = hdoc.getBase();
                HTMLDocument doc = new HTMLDocument(styles);
                doc.setBase(base);
                ed.setDocument(doc);
                ed.setText(textComponent.getText());
            }
            setDocumentContent(editor.getContentType(), ed.getDocument());
        } else {
            setDocumentContent(type, textComponent.getDocument());
        }

    }

    /**
     * Sets the content of the document to be printed
     * @param type supplied type of content
     * @param document  to store content in
     */
    protected void setDocumentContent(String type, Document document) {
        setContentType(type);
        editorPane.setDocument(document);
    }

    /**
     * Determines whether the contents are scaled to fit
     * @param scaleToFit true if contents are to be scaled to fit
     */
    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    private PageFormat createPageFormat(Dimension pageSize) {
        PageFormat result = new PageFormat();
        Paper paper = result.getPaper();
        // The whole page is imageable with no margins, so the imageable width and height equal the
        // page size.
        paper.setImageableArea(0,0, pageSize.getWidth(), pageSize.getHeight());
        result.setPaper(paper);
        return result;
    }

    /**
     * Render the content for a single page.
     * @param g The graphics to render onto.
     * @param pageSize The size of the page to render the contents to.
     * @param pageIndex The index for the page content to be rendered. 0 is the first page, etc
     * @param options Options that are applicable to this printable
     * @return PAGE_EXISTS if printing occurred, NO_SUCH_PAGE if the index was not valid
     */
    @Override
    public int print(Graphics2D g, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
        return print(g, createPageFormat(pageSize), pageIndex);
    }

    public int getRequiredWidth(Options options) {
        // 0 places no demand on the width.
        return 0;
    }

    public int getRequiredHeight(int width, Options options) {
        double scale = 1;
        editorPane.setSize((int)width, Integer.MAX_VALUE);
        editorPane.validate();
        if ((scaleToFit) && (editorPane.getMinimumSize().getWidth() > width)) {
            scale = width/editorPane.getMinimumSize().getWidth();
        }
        // The content height is scaled by the same fit scale used when painting, and rounded up.
        return (int)Math.ceil(editorPane.getPreferredSize().getHeight()*scale);
    }

    @Override
    public int getPagesRequired(Dimension pageSize, Options options) {
        PageFormat pageFormat = createPageFormat(pageSize);

        double scale = 1;
        editorPane.setSize((int)pageFormat.getImageableWidth(), Integer.MAX_VALUE);
        editorPane.validate();
        if ((scaleToFit) && (editorPane.getMinimumSize().getWidth() > pageFormat.getImageableWidth())) {
            scale = pageFormat.getImageableWidth()/editorPane.getMinimumSize().getWidth();
        }

        Rectangle r = new Rectangle((int)(pageFormat.getImageableX()/scale),
        (int)(pageFormat.getImageableY()/scale),
        (int)(pageFormat.getImageableWidth()/scale),
        (int)(pageFormat.getImageableHeight()/scale));

        // With pageTop at its default of 0, this is the full content height. The page count is
        // that height divided by the unscaled page height, rounded up. For example, 2500 over 1000
        // gives 3 pages. This ignores the shorter pages caused by moving a view to the next page.
        Rectangle allocation = new Rectangle(0, (int)-pageTop,
        (int)editorPane.getMinimumSize().getWidth(), (int)editorPane.getPreferredSize().getHeight());
        return (int)Math.ceil(allocation.height / (double)r.height);
    }
}
