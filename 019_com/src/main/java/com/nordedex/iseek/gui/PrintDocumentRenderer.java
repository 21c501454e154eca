/*
 * Renders a Swing text document, plain or HTML, onto printer or export graphics one page at a
 * time. loadComponent copies the source component's content into a private editor pane. Each
 * printPage call then lays that pane out at the printable width with unbounded height, and shrinks
 * it when fit-to-width is on and the content is wider than the page. It walks the root view tree
 * so that only leaf views lying in the current page's vertical strip are painted. currentPage,
 * pageOffset and pageHeight are rebuilt from scratch on every call, and getRequiredHeight and
 * getPagesRequired repeat the same layout to size the output in advance.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ThreadCheckingRepaintManager;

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

public class PrintDocumentRenderer extends ExtendedPrintable implements Printable {

    /**
     * -1 means no page has been stepped over yet; printPage resets these three fields on entry, so
     * pages can be requested in any order.
     */
    protected int currentPage = -1;
    protected JEditorPane editorPane;
    protected double pageHeight = 0f;
    protected double pageOffset = 0f;
    protected boolean fitToWidth = true;
    protected PageFormat pageFormat = new PageFormat();
    protected PrinterJob printerJob = PrinterJob.getPrinterJob();

    /**
     * Runs printPage between ThreadCheckingRepaintManager.startTemporaryDisable and
     * finishTemporaryDisable, because layout and painting of the editor pane happen inside it.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        ThreadCheckingRepaintManager.startTemporaryDisable();
        int r = printPage(g, pageFormat, pageIndex);
        ThreadCheckingRepaintManager.finishTemporaryDisable();
        return r;
    }

    public int printPage(Graphics g, PageFormat pageFormat, int pageIndex) {
        pageOffset = 0f;
        pageHeight = 0f;
        currentPage = -1;
        double scaleFactor = 1.0f;
        Graphics2D g2 = (Graphics2D) g;

        // A fixed width with Integer.MAX_VALUE height makes the pane wrap to the page width and
        // grow to its full content height, which getPreferredSize reports below.
        editorPane.setSize((int) pageFormat.getImageableWidth(), Integer.MAX_VALUE);
        editorPane.validate();

        View v = editorPane.getUI().getRootView(editorPane);

        // Only ever shrinks. For example, a minimum width of 800 on an imageable width of 600
        // gives scale 0.75.
        if (fitToWidth && editorPane.getMinimumSize().getWidth() > pageFormat.getImageableWidth()) {
            scaleFactor = pageFormat.getImageableWidth() / editorPane.getMinimumSize().getWidth();
            g2.scale(scaleFactor, scaleFactor);
        }


        // The page rectangle is converted to unscaled document units. At scale 0.75 an imageable
        // height of 600 becomes 800 units per page.
        Rectangle rect = new Rectangle((int) (pageFormat.getImageableX() / scaleFactor),
                (int) (pageFormat.getImageableY() / scaleFactor),
                (int) (pageFormat.getImageableWidth() / scaleFactor),
                (int) (pageFormat.getImageableHeight() / scaleFactor));
        g2.clipRect(rect.x, rect.y, rect.width, rect.height);


        // Steps currentPage from -1 up to pageIndex, so pageOffset ends at pageIndex times the
        // page height. With height 700 and pageIndex 2 the offsets go 0, 700, 1400, and pageHeight
        // holds one full page for paintView.
        while (pageIndex > currentPage) {
            currentPage++;
            pageOffset += pageHeight;
            pageHeight = rect.getHeight();
        }

        g2.translate(rect.getX(), rect.getY());

        // The root view is allocated from y = -pageOffset, so content belonging to earlier pages
        // sits above the clip and this page's content begins at the top.
        boolean rc = paintView(g2, new Rectangle(0, (int) -pageOffset,
                (int) editorPane.getMinimumSize().getWidth(),
                (int) editorPane.getPreferredSize().getHeight()), v, rect);
        // rc is true when some leaf ends at or below the page top, meaning content remains on or
        // after this page; otherwise the state is reset and NO_SUCH_PAGE ends the job.
        if (rc) {
            return PAGE_EXISTS;
        } else {
            pageOffset = 0f;
            pageHeight = 0f;
            currentPage = -1;
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Recurses through child allocations and decides at each leaf whether it belongs to this page.
     * The return value is true if any leaf reaches the clip top or lies below it.
     */
    protected boolean paintView(Graphics2D g2, Shape allocation, View view, Rectangle clip) {
        boolean rc = false;


        if (view.getViewCount() > 0) { // this just checks each subview, much easier.
            // paint the children of this view
            for (int i = 0; i < view.getViewCount(); i++) {
                Shape childallocation = view.getChildAllocation(i, allocation);

                // Children without an allocation are skipped and do not count towards rc.
                if (childallocation != null) {
                    if (paintView(g2, childallocation, view.getView(i), clip)) {
                        rc = true;
                    }
                }
            }

        } else {
            // verify view is inside the clip
            if (allocation.getBounds().getMaxY() >= clip.getY()) {
                // A leaf counts as existing content even when it is not painted on this page, so
                // later pages are still requested.
                rc = true;

                // every pixel on the page belongs to a view, even blank ones
                if (allocation.getBounds().getHeight() > clip.getHeight() && allocation.intersects(clip)) {
                    view.paint(g2, allocation);
                } else {
                    if (allocation.getBounds().getY() >= clip.getY()) {
                        // Only leaves lying wholly within the page vertically are painted, so text
                        // lines are not split across pages.
                        if (allocation.getBounds().getMaxY() <= clip.getMaxY()) {
                            view.paint(g2, allocation);
                        } else if (allocation.getBounds().getY() < pageHeight) // we are at page end and something hasn't been drawn - so this is the end of page
                        {
                            // Records the top of the first leaf cut off by the page bottom. The
                            // value is reset on the next call.
                            pageHeight = allocation.getBounds().getY();
                        }
                    }
                }
            }
        }
        return rc;
    }

    protected void setContentType(String contentType) {
        editorPane.setContentType(contentType);
    }

    /**
     * Copies the source so that printing lays out its own pane and never resizes the on-screen
     * component.
     */
    public void loadComponent(JTextComponent source) {
        editorPane = new GEditorPane();

        String contentType = "text/plain";

        if (source instanceof JEditorPane) {
            JEditorPane ec = (JEditorPane) source;
            // The copy keeps the source's content type and current text.
            JEditorPane ec2 = new GEditorPane(ec.getContentType(), ec.getText());

            if (source.getDocument() instanceof HTMLDocument) {
                HTMLDocument doc = (HTMLDocument) source.getDocument();
                StyleSheet css1 = new StyleSheet();
                // The new style sheet pulls in the source's rules, and copying the base URL lets
                // relative references resolve as they do on screen.
                css1.addStyleSheet(doc.getStyleSheet());

                URL url = doc.getBase();

                HTMLDocument doc2 = new HTMLDocument(css1);
                doc2.setBase(url);
                ec2.setDocument(doc2);

                // The text is set after the document is attached, so it is parsed into doc2 with
                // the copied styles.
                ec2.setText(source.getText());
                // the document is not linked to the kit properly and hence ignores the font settings,
                // so an identical component is created (doesn't work if only the document is changed) and its
                // document is then assigned - now the kit works properly.  This might fail if someone extends the
                // JEditorPane and adds extra stuff to the kit
            }


            contentType = ec.getContentType();


            setContent(contentType, ec2.getDocument());

        } else {
            // Other text components are treated as plain text, and their own Document instance is
            // handed to the pane.
            setContent(contentType, source.getDocument());
        }
    }

    /**
     * The content type must be set first, because JEditorPane installs a fresh default document
     * when its editor kit changes, which would discard a document set earlier.
     */
    protected void setContent(String contentType, Document doc) {
        setContentType(contentType);
        editorPane.setDocument(doc);
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
    }

    /**
     * Turns a pixel area into a PageFormat with no margins: the imageable area starts at 0,0 and
     * covers the whole size.
     */
    private PageFormat pageFormatFor(Dimension componentSize) {
        PageFormat pageFormat = new PageFormat();
        Paper paper = pageFormat.getPaper();
        paper.setImageableArea(0, 0, componentSize.getWidth(), componentSize.getHeight());
        pageFormat.setPaper(paper);

        return pageFormat;
    }

    @Override
    public int print(Graphics2D g, Dimension graphicsSpace, int pageIndex, Options options) throws PrinterException {
        return print(g, pageFormatFor(graphicsSpace), pageIndex);
    }

    public int getRequiredWidth(Options options) {
        return 0;  // free!
    }

    /**
     * Repeats printPage's layout and scaling. For example, a minimum width of 800 at
     * componentWidth 600 gives scale 0.75, and a preferred height of 2000 becomes 1500.
     */
    public int getRequiredHeight(int componentWidth, Options options) {
        double scaleFactor = 1.0f;

        editorPane.setSize(componentWidth, Integer.MAX_VALUE);
        editorPane.validate();

        if (fitToWidth && editorPane.getMinimumSize().getWidth() > componentWidth) {
            scaleFactor = componentWidth / editorPane.getMinimumSize().getWidth();
        }

        return (int) Math.ceil(editorPane.getPreferredSize().getHeight() * scaleFactor);
    }

    /**
     * Uses the same layout and scale as printPage, but only the content height and the per-page
     * height take part in the result.
     */
    @Override
    public int getPagesRequired(Dimension dimension, Options options) {
        PageFormat pageFormat = pageFormatFor(dimension);
        double scaleFactor = 1.0f;

        editorPane.setSize((int) pageFormat.getImageableWidth(), Integer.MAX_VALUE);
        editorPane.validate();

        if (fitToWidth && editorPane.getMinimumSize().getWidth() > pageFormat.getImageableWidth()) {
            scaleFactor = pageFormat.getImageableWidth() / editorPane.getMinimumSize().getWidth();
        }


        Rectangle rect = new Rectangle((int) (pageFormat.getImageableX() / scaleFactor),
                (int) (pageFormat.getImageableY() / scaleFactor),
                (int) (pageFormat.getImageableWidth() / scaleFactor),
                (int) (pageFormat.getImageableHeight() / scaleFactor));
        Rectangle rect2 = new Rectangle(0, (int) -pageOffset,
                (int) editorPane.getMinimumSize().getWidth(),
                (int) editorPane.getPreferredSize().getHeight());
        // Rounds up, so a partial last page counts. A height of 2000 over pages of 700 gives 3.
        return (int) Math.ceil((double) rect2.height / rect.height);
    }
}
