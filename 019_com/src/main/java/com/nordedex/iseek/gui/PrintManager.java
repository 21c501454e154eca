/*
 * Prints or exports as an image whatever component a frame exposes. printOrExport turns the
 * component into an ExtendedPrintable through getExtendedPrintable, shows a PrintPreview and wraps
 * the preview's printable so every print call runs on the event dispatch thread. Printing then
 * builds job attributes, shows the print dialog and hands the job to printWithProgress; exporting
 * filters the formats, asks for a target file and calls saveToImageFile. Each background path runs
 * the work on a low-priority thread while a maximum-priority thread polls a ProgressFrame every
 * 200 ms for cancellation. The two threads coordinate only through a shared AtomicBoolean, guarded
 * by saveLock when saving.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.imageio.ImageFormat;
import com.nordedex.core.imageio.RasterImageFormat;
import com.nordedex.core.imageio.VectorImageFormat;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.PrintUtilities;

public class PrintManager {

    /**
     * Draws a header and footer on a page.
     *
     * @param g           the graphics context
     * @param pageSize    the page size
     * @param header      the header
     * @param currentPage the current page number - starting at zero.
     * @param pagesNeeded the pages needed to print the document.
     */
    static void drawHeaderFooter(Graphics g, Dimension pageSize, String header, int currentPage, int pagesNeeded) {
        // Both strips are first painted white so that page content drawn beneath them cannot show
        // through the header or footer text.
        Graphics2D g2 = (Graphics2D) g;

        // currentPage is zero-based, so page 0 of 3 prints as "Page 1 of 3.".
        String pageString = "Page " + (currentPage + 1) + " of " + pagesNeeded + '.';
        String dateString = DateFormat.getDateInstance(DateFormat.SHORT, SystemUtilities.getDefaultLocale()).format(new Date());
        Font f = new Font("Times New Roman", Font.PLAIN, 12);
        g.setFont(f);
        Rectangle2D dateBounds = new TextLayout(dateString, f, g2.getFontRenderContext()).getBounds();
        Rectangle2D pageStringBound = new TextLayout(pageString, f, g2.getFontRenderContext()).getBounds();
        // The header and footer strips are each one line tall, and the text baselines sit 3 pixels
        // above each strip's bottom edge.
        int lineHeight = getLineHeight(g2.getFontRenderContext());
        g.setColor(Color.white);
        g.fillRect(0, 0, pageSize.width, lineHeight);
        g.fillRect(0, pageSize.height - lineHeight, pageSize.width, lineHeight);
        g.setColor(Color.black);
        if (header != null)
            g.drawString(StringDimensionUtilities.trimToWidth(header, f, pageSize.width - (int) (dateBounds.getX() + dateBounds.getWidth()) - 25, 0, g2), 0, lineHeight - 3);
        // The date is right-aligned with a 1-pixel margin, and the page string is centred in the
        // bottom strip.
        g.drawString(dateString, pageSize.width - (int) (dateBounds.getX() + dateBounds.getWidth()) - 1, lineHeight - 3);
        g.drawString(pageString, (pageSize.width - (int) (pageStringBound.getX() + pageStringBound.getWidth())) / 2, pageSize.height - 3);
    }

    /**
     * Measures a sample string in the same 12-point plain font under the given render context and
     * adds 2 pixels of padding, so the strip height follows the output device.
     */
    static int getLineHeight(FontRenderContext fontRenderContext)
    {
        String string = "test String";
        Font f = new Font("Times New Roman", Font.PLAIN, 12);
        Rectangle2D bounds = new TextLayout(string, f, fontRenderContext).getBounds();
        return ((int) (bounds.getMaxY() - bounds.getMinY())) + 2;
    }

    /**
     * Returns at once after starting two threads: one runs the blocking print call, and the other
     * polls the progress dialog for a cancel request.
     */
    private static void printWithProgress(final AbstractFrame frame, final PrinterJob printerJob, final PrintRequestAttributeSet attributes) {
        // show progress dialog
        final ProgressFrame progressFrame = new ProgressFrame("Printing","Printing",0,true,frame);


        // Set by whichever thread finishes first; it stops the poll loop and tells the print
        // thread whether a failure followed a user cancel.
        final AtomicBoolean done = new AtomicBoolean(false);

        // start printing
        Runnable runable = new Runnable()
        {
            public void run()
            {
                try
                {
                    printerJob.print(attributes);
                } catch (PrinterException e)
                {
                    // A PrinterException raised after the poller has already cancelled the job is
                    // not reported, since done is set before cancel() is called.
                    if(!done.get()) {
                        Dialogs.showMessageDialog("Printing error: "+e, "Error Printing", frame, Dialogs.DialogIcon.ERROR);
                    }
                } finally
                {
                    // Runs on success and on failure alike, so the poll thread exits within one
                    // 200 ms sleep.
                    done.set(true);
                    progressFrame.setComplete();
                }

            }
        };

        // start a thread to update progress
       Thread t = new Thread("Poll to see if print job cancelled")
       {
           public void run()
           {
                int i=0;
                while (!done.get()) {
                    // p = i/(i+25) rises towards 1 but never reaches it, because the job's real
                    // progress is not known. After 25 polls, about 5 seconds, it shows 0.5.
                    double p = (double)i/(double)(i+25);
                    i++;
                    // A true return from setProgress is taken as the user's cancel request, which
                    // stops the job and closes the dialog.
                    if (progressFrame.setProgress(p))
                    {
                        done.set(true);
                        printerJob.cancel();
                        progressFrame.setComplete();
                    }
                    ThreadUtilities.sleep(200);
                }
           }
       };
        // The poller gets the highest priority and the printing thread a low one, so cancel
        // requests are still seen while printing keeps the CPU busy.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        Thread printingThread = new Thread(runable,"execute print job");
        printingThread.setPriority(2);
        printingThread.start();
    }

    public static Printable createPrintable(JComponent jComponent) {
        return new PrintUtilities(jComponent, true);
    }

    /**
     * Runs the wrapped print synchronously through ThreadUtilities.invokeNowOrWait and passes back
     * its result, or its PrinterException, through atomics, so the exception is rethrown on the
     * caller's thread.
     */
    private static Printable wrapForEdt(final Printable printable) {
        return new Printable(){
            public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
                final AtomicInteger result = new AtomicInteger(0);
                final AtomicReference<PrinterException> exception = new AtomicReference<PrinterException>(null);
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        try {
                            result.set(printable.print(graphics, pageFormat, pageIndex));
                        } catch(PrinterException e) {
                            exception.set(e);
                        }
                    }
                });
                if(exception.get() != null) {
                    throw exception.get();
                }
                return result.get();
            }
        };
    }

    /**
     * Picks a printable in this order: the viewer wrapper's own ExtendedPrintable, its plain
     * Printable, or its printable component. A component is then unwrapped from a scroll pane, a
     * table is converted to HTML, and editor panes and text areas go through
     * PrintDocumentRenderer. Anything else uses a generic component printable.
     */
    private static ExtendedPrintable getExtendedPrintable(JComponent component) {
        final String documentName;
        Printable printable = null;
        if (component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper wrapper = (DocumentViewerWrapper) component;
            documentName = wrapper.getDocumentName();
            ExtendedPrintable p = wrapper.getExtendedPrintable();
            if (p != null) {
                // A wrapper's printable that carries no name takes the viewer's document name, so
                // the print job can still be titled.
                if (p.getDocumentName() == null) {
                    p = new ExtendedPrintable.Wrapper(p) {
                        @Override
                        public String getDocumentName() {
                            return documentName;
                        }
                    };
                }
                return p;
            }
            printable = wrapper.getPrintable();

            // When the wrapper offers a Printable, the component checks below are skipped and that
            // printable goes straight to the adapter at the end.
            if (printable == null) {
                component = wrapper.getPrintableComponent();
            }
        } else {
            documentName = null;
        }

        if (printable == null) {
            if (component instanceof JScrollPane) {
                // Scroll panes are printed by their viewport content, not by the visible portion.
                component = (JComponent) ((JScrollPane) component).getViewport().getView();      // get viewport view
                if (component instanceof JTable) {
                    // A table is rebuilt as an HTML table, with a header row taken from the column
                    // model and one row per table row. Printing then goes through the editor-pane
                    // path below and can span pages.
                    JEditorPane editorPane = new GEditorPane("text/html", "");

                    JTable table = (JTable) component;
                    StringBuilder buf = new StringBuilder("<html><head><style type=\"text/css\">body {font-family : arial; font-size:10pt}" +
                            "table { border-width:1px;border-style:solid;border-color:#000000;border-collapse:collapse }" +
                            "</style> </head><body><table>");

                    TableColumnModel model = table.getColumnModel();
                    buf.append("<tr>");
                    for (int i = 0; i < model.getColumnCount(); i++) {
                        buf.append("<th>");
                        buf.append("<b>").append(model.getColumn(i).getHeaderValue()).append("</b>");
                        buf.append("</th>");
                    }
                    buf.append("</tr>");
                    for (int row = 0; row < table.getRowCount(); row++) {
                        buf.append("<tr>");
                        for (int i = 0; i < model.getColumnCount(); i++) {
                            // Cell values are appended as objects, so a null cell appears as the
                            // text "null".
                            buf.append("<td>").append(table.getValueAt(row, i)).append("</td>");
                        }
                        buf.append("</tr>");
                    }

                    buf.append("</table></body></html>");
                    editorPane.setText(buf.toString());
                    component = editorPane;
                }


            }

            if (component instanceof Printable)
            {
                printable = (Printable) component;
            } else if (component instanceof JEditorPane) {

                PrintDocumentRenderer r = new PrintDocumentRenderer();
                // Fit-to-width is off, so wide content is clipped at the page edge, not scaled
                // down.
                r.setFitToWidth(false);
                r.loadComponent((JEditorPane) component);

                return r;

            } else if (component instanceof JTextArea) {
                JTextArea component1 = (JTextArea) component;


                PrintDocumentRenderer r = new PrintDocumentRenderer();
                r.setFitToWidth(false);

                // The text area's document goes into an editor pane, which loadComponent then
                // copies as text with that pane's content type.
                JEditorPane p = new GEditorPane();
                p.setDocument(component1.getDocument());
                r.loadComponent(p);
                return r;
            }
            else
            {
                // create printable
                printable = createPrintable(component);
            }
        }

         // printable has to be an extended printable in order to return correct dimension

        final Printable finalPrintable = printable;
        // Adapts a plain Printable. It always reports one page and no required size, and turns the
        // drawing area into a margin-free PageFormat.
        return new ExtendedPrintable() {
            public String getDocumentName()
            {
                return documentName;
            }

            public int getPagesRequired(Dimension dimension, Options options) {
                return 1;
            }

            public int print(Graphics2D g, Dimension graphicsSpace, int pageIndex, Options options) throws PrinterException {
                PageFormat pageFormat = new PageFormat();
                Paper paper = pageFormat.getPaper();
                paper.setImageableArea(0, 0, graphicsSpace.getWidth(), graphicsSpace.getHeight());
                pageFormat.setPaper(paper);

                return finalPrintable.print(g, pageFormat, pageIndex);
            }

            public int getRequiredWidth(Options options) {
                return 0;
            }

            public int getRequiredHeight(int componentWidth, Options options) {
                return 0;  // free
            }
        };
    }
    public static void printOrExportFrame(AbstractFrame frame, boolean exporting) {
        printOrExport(frame.getExportableComponent(), exporting);
    }

    /**
     * printJob exists only when printing; the export branch never uses it.
     */
    public static void printOrExport(Container frameContentContainer, final boolean exportingImage) {
        PrinterJob printJob;
        if (!exportingImage)
            printJob = PrinterJob.getPrinterJob();
        else
            printJob = null;

        List<ImageFormat> imageFormats = new ArrayList<ImageFormat>();

        RasterImageFormat pngFormat = new RasterImageFormat(".png", "PNG Image", "png");
        imageFormats.add(pngFormat);
        imageFormats.add(new RasterImageFormat(".jpg", "JPG Image", "jpg"));

        VectorImageFormat pdfFormat = new VectorImageFormat(VectorImageFormat.Format.PDF);
        imageFormats.add(pdfFormat);
        imageFormats.add(new VectorImageFormat(VectorImageFormat.Format.SVG));

        // check to see if there is a JComponent we can print
        if (frameContentContainer != null) {

            final ExtendedPrintable printable = getExtendedPrintable((JComponent) frameContentContainer);

            PrintPreview printPreview;
            Component root = SwingUtilities.getRoot(frameContentContainer);
            if (root instanceof JFrame) {
                // The default preview format is PDF when License.isProVersion() is true, and PNG
                // otherwise. The preview is parented to the component's own frame when it has one.
                printPreview = new PrintPreview((JFrame) root, printable, exportingImage, imageFormats, License.isProVersion() ? pdfFormat : pngFormat);
            } else {
                printPreview = new PrintPreview(GuiUtilities.getMainFrame(), printable, exportingImage, imageFormats, License.isProVersion() ? pdfFormat : pngFormat);
            }
            // false means the user dismissed the preview.
            if (!printPreview.showDialog())
                return;

            // ensures edt
            Printable jrinting = wrapForEdt(printPreview.getPrintable());

            if (!exportingImage) {
                boolean b = printPreview.isLandscape();
                PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                if (b) {
                    attributes.add(OrientationRequested.LANDSCAPE);
                } else
                    attributes.add(OrientationRequested.PORTRAIT);

                String documentName = printable.getDocumentName();

                attributes.add(new JobName("Geneious Document" + (documentName != null ? " - " + documentName : ""), Locale.ENGLISH));
                int pagesRequired = printPreview.getPagesRequired();
                // A page range is added only for multi-page output; a single page needs none.
                if (pagesRequired > 1)
                    attributes.add(new PageRanges(1, pagesRequired));

                printJob.setPrintable(jrinting);

                Logs.fine("before dialog");


                try {
                    boolean doIt = false;

                    // On macOS the dialog is shown without the attributes, so the preview's
                    // orientation and page range are not passed to it there. Elsewhere the dialog
                    // receives them and may change them.
                    if (SystemUtilities.isMac()) {
                        doIt = printJob.printDialog();
                    } else
                        doIt = printJob.printDialog(attributes);

                    if (doIt) {
                        Logs.fine("before print");

                        printWithProgress(GuiUtilities.getMainFrame(), printJob, attributes);

                        Logs.fine("after print");

                    }
                } catch (NullPointerException e) {
                    StringBuffer message = new StringBuffer("There was a problem printing your document.");
                    // Linux users also get workaround guidance involving the system print service.
                    if(SystemUtilities.isLinux()) {
                        message.append(" This is probably due to this bug:");
                        message.append("<p><a href=\"http://bugs.sun.com/view_bug.do?bug_id=6633656\">");
                        message.append("http://bugs.sun.com/view_bug.do?bug_id=6633656</a></p>");
                        message.append("<br>Workarounds:<ol>");
                        message.append("<li>Roll back CUPS on your computer to a pre 1.3 version</li>");
                        message.append("<li>Use a different print manager such as LPD</li>");
                        message.append("<li><a href=\"https://bugs.launchpad.net/ubuntu/+source/sun-java6/+bug/156191/comments/18\">");
                        message.append("Manually set the resolution for your printer</a></li></ol>");
                        message.append("Don't forget to vote this bug up on bugs.sun.com.");
                    }
                    Dialogs.showMessageDialog(message.toString(),"Print Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }
            } else {
                Dimension size = printPreview.getPixelDimension();

                String defaultFormat = printPreview.getSelectedFormat().getDefaultExtension();

                List<ImageFormat> toRemove = new ArrayList<ImageFormat>();
                // Pro-only formats are dropped for non-pro licences. On macOS only the format
                // chosen in the preview is offered.
                for (ImageFormat format : imageFormats) {
                    if (!License.isProVersion() && format.isProOnly()) {
                        toRemove.add(format);
                    } else if (SystemUtilities.isMac() && !format.getDefaultExtension().equals(defaultFormat)) {
                        toRemove.add(format);
                    }
                }
                imageFormats.removeAll(toRemove);

                FileUtils.UserSelectedFiles selectedFile = FileUtils.promptForSaveFile(imageFormats, false, defaultFormat, "Save", "Select Save Location", null);
                if (selectedFile == null)
                    return;
                // type indexes the filtered list, which is why the same list is passed to the
                // prompt and used for the lookup; a negative index means no format was chosen.
                int type = selectedFile.fileType();
                if (type < 0)
                    return;

                File file = selectedFile.getFiles()[0];

                saveToImageFile(imageFormats.get(type), file, jrinting, GuiUtilities.getMainFrame(), size);
            }
        } else {
            Dialogs.showMessageDialog("No panel was provided to print.\n\nMake sure a document is being viewed before attempting to print.",
                    "Cannot Print", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Serialises the poller's check-and-update against the worker's finish or failure, so the
     * progress dialog is never updated after completion. It also ensures only one side claims the
     * cancelled-or-done flag.
     */
    private static final Object saveLock = new Object();
    private static void saveToImageFile(final ImageFormat format, final File file, final Printable printable, AbstractFrame frame, final Dimension pixelDimension) {
        // show progress dialog
        final ProgressFrame progressFrame = new ProgressFrame("Saving"," Saving",0,true,frame);

        final AtomicBoolean cancelledOrDone = new AtomicBoolean(false);

        // start printing
        Runnable runable = new Runnable()
        {
            public void run()
            {
                File temporaryImageFile = null;
                try {
                    // Writing to a temporary file first means a cancelled or failed save never
                    // overwrites an existing target.
                    temporaryImageFile = File.createTempFile("temporaryImage", null);
                    GuiUtils.setBusy();
                    format.writeImage(temporaryImageFile, printable, pixelDimension);
                    // Cancellation is noticed only after writeImage returns, and the finished
                    // temporary file is then discarded.
                    if(!cancelledOrDone.get()) {
                        if(file.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                        // Fallback: if renameTo fails, the file is copied over the target and the
                        // temporary file is removed.
                        if(!temporaryImageFile.renameTo(file)) {
                            // renaming can fail across drives, so fall back to copying
                            FileUtilities.copyFile(temporaryImageFile, file, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                            //noinspection ResultOfMethodCallIgnored
                            temporaryImageFile.delete();
                        }
                    } else {
                        if(temporaryImageFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            temporaryImageFile.delete();
                        }
                    }
                    synchronized (saveLock) {
                        cancelledOrDone.set(true);
                        progressFrame.setComplete();
                    }
                    GuiUtils.clearBusy();
                } catch (PrinterException e) {
                    if (temporaryImageFile != null && temporaryImageFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        temporaryImageFile.delete();
                    }
                    boolean cancelled;
                    synchronized (saveLock) {
                        progressFrame.setComplete();
                        // getAndSet both claims completion and reveals whether the user had
                        // already cancelled, in which case no error is shown.
                        cancelled = cancelledOrDone.getAndSet(true);
                    }
                    GuiUtils.clearBusy();
                    if (!cancelled) {
                        ErrorUtilities.displayExceptionMessage("Saving image to file failed\n\n", e);
                    }
                } catch (IOException e) {
                    if (temporaryImageFile != null && temporaryImageFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        temporaryImageFile.delete();
                    }
                    boolean cancelled;
                    synchronized (saveLock) {
                        progressFrame.setComplete();
                        cancelled = cancelledOrDone.getAndSet(true);
                    }
                    GuiUtils.clearBusy();
                    // An IOException here can come from creating the temporary file, writing it or
                    // copying it to the target.
                    if (!cancelled) {// probably disk full, read only media, network not available
                        Dialogs.showMessageDialog("Printing to file failed.\n Check the destination is not full or write protected.\n\n","Error saving image",frame, Dialogs.DialogIcon.ERROR);
                    }
                }
            }
        };



        // start a thread to poll if the user cancelled the saving
        Thread t = new Thread("Poll to see if print to image cancelled")
        {
            public void run()
            {
                int i=0;
                // Exits only once the flag is set, whether by the worker finishing or failing, or
                // by this thread on cancel. Progress follows the same i/(i+25) curve as printing.
                while (true) {

                    double p = (double)i/(double)(i+25);
                    i++;
                    synchronized (saveLock) {
                        if(cancelledOrDone.get()) {
                            return;
                        }
                        if (progressFrame.setProgress(p))
                        {
                            // Cancelling only marks the flag and closes the dialog; the running
                            // write is not interrupted.
                            cancelledOrDone.set(true);
                            progressFrame.setComplete();
                        }
                    }
                    ThreadUtilities.sleep(200);
                }
            }
        };
        // The same priority split as printing keeps cancel polling responsive while the image is
        // being written.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        Thread t2 = new Thread(runable,"execute printing to image");
        t2.setPriority(2);
        t2.start();
    }
}
