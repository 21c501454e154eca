/*
 * Turns a Swing component into something printable, then sends it to a printer or saves it as an
 * image file, after a settings dialog picks layout, format and size. showPrintOrSaveDialog is the
 * entry point: toExtendedPrintable resolves the component into an ExtendedPrintable, the dialog's
 * Printable is wrapped in EdtPrintable, and then runPrintJob or saveToImageFile does the work.
 * Each of those two starts a low-priority worker thread and a max-priority polling thread. The
 * polling thread drives a progress frame and watches for cancel, and the two threads share an
 * AtomicBoolean done flag. Both methods return before the work finishes. drawPageHeaderFooter and
 * getLineHeight are helpers for a title-and-date header and a centred page-number footer.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.imageio.EnumImageFormat;
import com.nordedex.core.imageio.ImageFormat;
import com.nordedex.core.imageio.RasterImageFormat;
import com.nordedex.geneious.common.ErrorReporter;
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
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.TextMetrics;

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
import java.security.PrivilegedActionException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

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

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.PrintUtilities;

import unnamed.DebugLog;

public class PrintHelper {
    /**
     * Draws over the top and bottom strips of the page, each lineHeight tall. The strips are first
     * filled white to hide content beneath. Then the title and date go in the header and the page
     * count in the footer. pageNumber is zero-based, so page 0 of 3 prints "Page 1 of 3.".
     */
    static void drawPageHeaderFooter(Graphics graphics, Dimension pageSize, String headerLHS, int pageNumber, int numberOfPages) {

        Graphics2D g2D = (Graphics2D) graphics;

        String headerRHS = "Page " + (pageNumber+1) + " of " + numberOfPages + ".";
        // Short date style in the platform default locale, formatted afresh on each call.
        String date = DateFormat.getDateInstance(DateFormat.SHORT, SystemUtilities.getDefaultLocale()).format(new Date());


        Font headerFont = new Font("Times New Roman", Font.PLAIN, 12);

        graphics.setFont(headerFont);

        Rectangle2D dateBounds = new TextLayout(date, headerFont, g2D.getFontRenderContext()).getBounds();

        Rectangle2D pageBounds = new TextLayout(headerRHS, headerFont, g2D.getFontRenderContext()).getBounds();

        // Measured with the same render context as the drawn text, so the strip height matches
        // what is drawn.
        int lineHeight = getLineHeight(g2D.getFontRenderContext());

        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, pageSize.width, lineHeight);// header
        graphics.fillRect(0, pageSize.height-lineHeight, pageSize.width, lineHeight);// footer

        graphics.setColor(Color.black);

        // The title is optional; when it is null only the date and page number are drawn.
        if(headerLHS != null) {
        // The available width is the page width minus the date's right extent and a 25-unit gap,
        // so the title stops short of the date. For example, width 500 and a date extent of 60
        // leave 415, while the date itself starts at 439.
        String fitHeaderLHS = TextMetrics.truncateToWidth(
                headerLHS,
                headerFont,
                pageSize.width - (int) (dateBounds.getX() + dateBounds.getWidth()) - 25,
                0,
                g2D);

            // The baseline sits 3 units above the strip's bottom edge, the same as for the date.
            graphics.drawString(fitHeaderLHS, 0, lineHeight - 3);//left side of header
        }

        // Right-aligned: x subtracts the text's right extent plus 1, leaving a 1-unit margin.
        graphics.drawString(date, pageSize.width - (int) (dateBounds.getX() + dateBounds.getWidth()) - 1, lineHeight - 3);//date

        // Centred by halving the space left after the text's right extent. For example, width 500
        // and an extent of 60 give x 220. The baseline is 3 units above the page bottom.
        graphics.drawString(headerRHS, (pageSize.width - (int) (pageBounds.getX() + pageBounds.getWidth())) / 2, pageSize.height - 3);//page number, centred in footer
    }

    /**
     * Line height is the ink height of a fixed sample string in the 12-point header font,
     * truncated to int, plus 2 units of padding. For example, a sample 11.6 units tall gives 11 +
     * 2 = 13. drawPageHeaderFooter uses this one value for both strip heights.
     */
    static int getLineHeight(FontRenderContext frc) {
        String testString = "test String";
        Font headerFont = new Font("Times New Roman", Font.PLAIN, 12);
        Rectangle2D stringBounds = new TextLayout(testString, headerFont, frc).getBounds();
        return (int) (stringBounds.getMaxY() - stringBounds.getMinY()) + 2;
    }

    /**
     * Starts printing on a background thread and returns at once, so failures surface only as
     * dialogs or as exceptions on the print thread. done is set by the print thread when job.print
     * returns or fails, and by the poll thread on cancel; either one ends the poll loop.
     */
    private static void runPrintJob(final AbstractFrame frame, final PrinterJob job, final PrintRequestAttributeSet attributes) {
        //put up cancel box while printing happens as the next step
        final ProgressFrame progressFrame = new ProgressFrame("Printing", "Printing", 1000, true, frame);

        final AtomicBoolean done = new AtomicBoolean(false);

        Runnable printRunnable = new Runnable() {
            public void run() {
                try {
                    job.print(attributes); // this does the actual printing.



                } catch (PrinterException e) {
                    // Cancelling through job.cancel can end job.print with a PrinterException; the
                    // done check keeps that from being shown as an error.
                    if (!done.get()) {
                        done.set(true);
                        progressFrame.setComplete();
                        Dialogs.showMessageDialog("Printing error: " + e.getMessage(), "Error Printing", frame, Dialogs.DialogIcon.ERROR);
                    }
                }
                catch(ArrayIndexOutOfBoundsException aioobe) {
                    // A known failure inside media tray lookup becomes advice for the user; any
                    // other index error is rethrown on this print thread.
                    handlePrinterBug(aioobe);
                }
                finally {
                    // Runs on every exit path, so the poll loop stops and the progress frame
                    // closes even after an error.
                    done.set(true);
                    progressFrame.setComplete();
                }

            }
        };

        final Thread poll = new Thread("Poll to see if print job cancelled") {
            public void run() {
                int i = 0;
                while (!done.get()) {
                    // Progress climbs but never reaches 1. i=0 gives 0, i=25 (about 5 s at 200 ms
                    // per tick) gives 0.5, and i=75 gives 0.75.
                    double ratio = i / (i + 25.0);
                    i++;
                    // setProgress returning true means the user pressed cancel, so the job is
                    // cancelled and the frame closed here.
                    if (progressFrame.setProgress(ratio)) {
                        //the user hit the cancel button
                        done.set(true);
                        job.cancel();
                        progressFrame.setComplete();
                    }
                    ThreadUtilities.sleep(200);
                }
            }
        };
        poll.setPriority(Thread.MAX_PRIORITY);
        poll.start();

        Thread printThread = new Thread(printRunnable, "execute print job");
        printThread.setPriority(2);
        printThread.start();
    }

    /**
     * Scans the stack for a frame in getMediaTrays. That case gets a dialog with workarounds and
     * is swallowed; anything else is wrapped in a RuntimeException and rethrown.
     */
    private static void handlePrinterBug(ArrayIndexOutOfBoundsException e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        for(StackTraceElement element : stackTrace) {
            if(element.getMethodName().contains("getMediaTrays")) {
                Dialogs.showMessageDialog("<html>A java bug has occured (Bug ID:  6549555).  This often occurs with HP printers.  Possible workarounds include:<ul>" +
                        "<li>Try printing your document again</li>" +
                        "<li>Try using the <a href=\"http://h20000.www2.hp.com/bizsupport/TechSupport/ProductList.jsp?locale=en_US&taskId=135&prodTypeId=18972&prodSeriesId=503548\">HP universal Postscript driver</a></li>" +
                        "<li>Try printing to PDF or similar, then printing the PDF document from <a href=\"http://get.adobe.com/reader/\">Adobe Acrobat</a></li></ul>");
                return;
            }
        }
        throw new RuntimeException(e);
    }

    /**
     * Generic fallback that toExtendedPrintable uses for components with no more specific printing
     * path.
     */
    public static Printable createPrintable(JComponent component) {
        return new PrintUtilities(component, true);
    }
    
    /**
     * Every Printable from the settings dialog passes through here before printing or saving,
     * because both of those run on worker threads.
     */
    private static Printable wrapPrintable(final Printable printable) {
        return new EdtPrintable(printable);
    }

    /**
     * Tries, in order: a DocumentViewerWrapper's own ExtendedPrintable, its Printable or its
     * printable component; a JTable inside a scroll pane; a component that is itself Printable; a
     * JEditorPane or JTextArea rendered as a document; and finally the generic component printer.
     * documentName is set only for a DocumentViewerWrapper. It reaches only the adapters built
     * here, not the PrintDocumentRenderer or JTablePrintable results.
     */
    private static ExtendedPrintable toExtendedPrintable(JComponent printableComponent) {
        Printable printable = null;
        final String documentName;
        if (printableComponent instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper wrapper = (DocumentViewerWrapper)printableComponent;
            documentName = wrapper.getDocumentName();
            final ExtendedPrintable extendedPrintRenderer = wrapper.getExtendedPrintable();
            if (extendedPrintRenderer != null) {
                // A supplied ExtendedPrintable with no name of its own is wrapped so it reports
                // the wrapper's document name; one that has a name is returned unchanged.
                return extendedPrintRenderer.getDocumentName() == null ? new ExtendedPrintable.Wrapper(extendedPrintRenderer) {
                    @Override
                    public String getDocumentName() {
                        return documentName;
                    }
                } : extendedPrintRenderer;
            }
            // The wrapper's Printable takes priority over its printable component; the component
            // goes through the checks below only when there is no Printable.
            Printable foundPrintable = wrapper.getPrintable();
            if (foundPrintable != null) {
                printable = foundPrintable;
            }
            else {
                printableComponent = wrapper.getPrintableComponent();
            }
        }
        else {
            documentName = null;
        }
        if (printable == null) {
            // A scroll pane is unwrapped to its viewport view. A JTable view gets table-specific
            // printing, and any other view continues through the checks, so a JTable is recognised
            // only inside a scroll pane.
            if (printableComponent instanceof JScrollPane) {
                printableComponent = (JComponent)((JScrollPane)printableComponent).getViewport().getView();
                if (printableComponent instanceof JTable) {
                    return new JTablePrintable((JTable)printableComponent);
                }
            }

            if (printableComponent instanceof Printable) {
                printable = (Printable)printableComponent;
            }
            else if (printableComponent instanceof JEditorPane) {
                PrintDocumentRenderer renderer = new PrintDocumentRenderer();
                // Scale-to-fit is turned off for both text-based paths.
                renderer.setScaleToFit(false);
                renderer.setContent((JEditorPane)printableComponent);
                return renderer; // ExtendedPrintable already
            }
            else if (printableComponent instanceof JTextArea) {
                JTextArea area = (JTextArea)printableComponent;
                PrintDocumentRenderer renderer = new PrintDocumentRenderer();
                renderer.setScaleToFit(false);
                JEditorPane editorPane = new GEditorPane();
                // The new editor shares the text area's Document, so it prints the area's current
                // content without copying it.
                editorPane.setDocument(area.getDocument());
                renderer.setContent(editorPane);
                return renderer;
            }
            else {
                printable = PrintHelper.createPrintable(printableComponent);
            }
        }
        final Printable finalPrintable = printable;
        // Presents a plain Printable as a one-page ExtendedPrintable with no preferred size (width
        // and height 0).
        return new ExtendedPrintable() {
            @Override
            public String getDocumentName() {
                return documentName;
            }

            @Override
            public int getPagesRequired(Dimension bounds, Options options) {
                return 1;
            }

            @Override
            public int print(Graphics2D g, Dimension pageSize, int page, Options options) throws PrinterException {
                // The imageable area is the whole given page at origin 0,0, so the Printable draws
                // onto the full pageSize with no margins.
                PageFormat pf = new PageFormat();
                Paper p = pf.getPaper();
                p.setImageableArea(0, 0, pageSize.getWidth(), pageSize.getHeight());
                pf.setPaper(p);
                return finalPrintable.print(g, pf, page);
            }

            public int getRequiredWidth(Options options) {
                return 0;
            }

            public int getRequiredHeight(int width, Options options) {
                return 0;
            }
        };
    }

    public static void showPrintOrSaveDialog(AbstractFrame aframe, boolean imageOnly) {
        // Convenience overload that prints or saves the frame's exportable component.
        showPrintOrSaveDialog(aframe.getExportableComponent(), imageOnly);
    }

    /**
     * Shows the settings dialog, then either opens the system print dialog and starts printing,
     * or, when imageOnly is true, asks for a file and saves an image. A null component only shows
     * an information message. Cancelling any of the dialogs returns without further action.
     */
    public static void showPrintOrSaveDialog(Container printableComponent, boolean imageOnly) {
        final PrinterJob printerJob;
        if (!imageOnly) {
            // Only the print path needs a job; in image-only mode printerJob stays null and is
            // never used.
            printerJob = PrinterJob.getPrinterJob();
        } else {
            printerJob = null;
        }
        ImageFormat pngFormat;
        ImageFormat pdfFormat;

        // Create allowable formats
        List<ImageFormat> imageFormats = new ArrayList<ImageFormat>();
        // pngFormat and pdfFormat are kept so the dialog can preselect PDF for a pro license and
        // PNG otherwise.
        imageFormats.add(pngFormat = new RasterImageFormat(".png", "PNG Image", "png"));
        imageFormats.add(new RasterImageFormat(".jpg", "JPG Image", "jpg"));
        imageFormats.add(pdfFormat = new EnumImageFormat(EnumImageFormat.Format.PDF));
        imageFormats.add(new EnumImageFormat(EnumImageFormat.Format.SVG));
        imageFormats.add(new EnumImageFormat(EnumImageFormat.Format.EPS));
        if (printableComponent != null) {
            ExtendedPrintable extendedPrintable = toExtendedPrintable((JComponent)printableComponent);
            // The dialog is parented to the component's top-level JFrame when there is one,
            // otherwise to the main frame.
            Component root = SwingUtilities.getRoot(printableComponent);

            PrintSettingsDialog dialog;
            if (root instanceof JFrame) {
                dialog = new PrintSettingsDialog((JFrame) root, extendedPrintable, imageOnly, imageFormats,
                        License.isProVersion() ? pdfFormat : pngFormat);
            } else {
                dialog = new PrintSettingsDialog(GuiUtilities.getMainFrame(), extendedPrintable, imageOnly, imageFormats,
                        License.isProVersion() ? pdfFormat : pngFormat);
            }
            if (!dialog.isConfirmed()) {//user cancelled
                return;
            }

            Printable printable = wrapPrintable(dialog.getPrintable());


            if (!imageOnly) {
                boolean isLandscape = dialog.isLandscape();

                PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                if (isLandscape) { // set the std paper orientation
                    attributes.add(OrientationRequested.LANDSCAPE);
                } else {
                    attributes.add(OrientationRequested.PORTRAIT);
                }
                String documentName = extendedPrintable.getDocumentName();
                // The job name is a fixed prefix, plus " - " and the document name when there is
                // one.
                attributes.add(new JobName("Geneious Document" + (documentName != null ? " - " + documentName : ""), Locale.ENGLISH)); // add this as job name

                int pageCount = dialog.getPageCount();
                // A page range is added only for multi-page output; for example, 3 pages gives the
                // range 1 to 3.
                if (pageCount > 1) {
                    attributes.add(new PageRanges(1, pageCount));
                }
                printerJob.setPrintable(printable); // activate the printable

                boolean print;

                DebugLog.log("before dialog");
                try {
                    // On Mac the no-argument dialog is used, so the orientation, name and range
                    // attributes are not shown there, though they are still passed to the job
                    // afterwards.
                    if (SystemUtilities.isMac()) {
                        print = printerJob.printDialog(); // open dialog
                    } else {
                        print = printerJob.printDialog(attributes); // open dialog
                    }
                    if (print) {
                        DebugLog.log("before print");

                        // runPrintJob returns once its threads start, so the catches below only
                        // see failures from the dialog call and from starting the job, not from
                        // printing itself.
                        runPrintJob(GuiUtilities.getMainFrame(), printerJob, attributes);

                        DebugLog.log("after print");
                    }

                } catch (NullPointerException npe) { //this is a java bug: http://bugs.sun.com/view_bug.do?bug_id=6633656
                    // A null pointer from the print dialog is reported as a general failure; Linux
                    // users are also given workarounds for a known print-system issue.
                    StringBuffer message = new StringBuffer("There was a problem printing your document.");
                    if (SystemUtilities.isLinux()) {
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
                    Dialogs.showMessageDialog(message.toString(), "Print Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }
                catch(ArrayIndexOutOfBoundsException aioobe) { //bug 6549555
                    handlePrinterBug(aioobe);
                } catch (Exception ex) {
                    // A PrinterException wrapped in a PrivilegedActionException gets a message,
                    // and any other exception is rethrown unchecked.
                    if (ex instanceof PrivilegedActionException && ex.getCause() instanceof PrinterException) {
                        Dialogs.showMessageDialog("There was an error printing your document:\n\n" + ex.getCause().getMessage() +
                                "\n\nThis could be possibly caused by printing to a network printer that has been disconnected.");
                    }
                    else {
                        throw new RuntimeException(ex);
                    }
                }
            } else { // image
                Dimension size = dialog.getImageSize();
                ImageFormat selectedFormat = dialog.getSelectedFormat();
                // The format list is cut down to the format picked in the dialog, so the save
                // prompt offers only that type and fileType indexes into this one-element list.
                List<ImageFormat> toRemove = new ArrayList<ImageFormat>();
                for (ImageFormat imageFormat : imageFormats) {
                    if (!imageFormat.equals(selectedFormat)) {
                        toRemove.add(imageFormat);
                    }
                }
                imageFormats.removeAll(toRemove);
                FileUtils.UserSelectedFiles chosen = FileUtils.promptForSaveFile(imageFormats, false, selectedFormat.getName(), "Save", "Select Save Location", null);
                if (chosen == null) { // user cancelled
                    return;
                }
                int selectedOptionIndex = chosen.fileType();
                // A negative type index means no type was chosen, so nothing is saved.
                if (selectedOptionIndex < 0) {
                    return;
                }
                ImageFormat imageFormat = imageFormats.get(selectedOptionIndex);
                // Only the first chosen file is used.
                File file = chosen.getFiles()[0];
                saveToImageFile(imageFormat, dialog.getOptions(), file, printable, GuiUtilities.getMainFrame(), size);

            }
        } else {
            Dialogs.showMessageDialog("No panel was provided to print.\n\n" +
                    "Make sure a document is being viewed before attempting to print.", "Cannot Print", GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Guards the done flag together with completing the progress frame. This stops the poll thread
     * from calling setProgress on a frame the save thread has just completed, and keeps a cancel
     * and a finish from interleaving.
     */
    private static final Object lock = new Object();

    /**
     * Writes the image on a background thread and returns at once. The image goes to a temp file
     * first and replaces the target only if the user has not cancelled, so a cancelled save leaves
     * any existing file at imageFile in place.
     */
    private static void saveToImageFile(final ImageFormat imageFormat, final Options options, final File imageFile, final Printable printable,
                                        final AbstractFrame frame, final Dimension size) {
        final ProgressFrame progressFrame = new ProgressFrame("Saving", " Saving", 0, true, frame);
        final AtomicBoolean done = new AtomicBoolean(false);
        Runnable saveRunnable = new Runnable() {
            public void run() {
                File imageTmp = null;
                try {
                    imageTmp = File.createTempFile("temporaryImage", null);
                    ComponentUtilities.startBusy();
                    // Cancelling does not interrupt this write; done is checked only after the
                    // write finishes, and the result is then discarded.
                    imageFormat.write(imageTmp, printable, size, options); // this does the actual saving.
                    if (!done.get()) {
                        // The target is deleted first so the rename can succeed. If the rename
                        // still fails, for example across file systems, the temp file is copied
                        // over the target and then deleted.
                        if(imageFile.exists()) {
                            imageFile.delete();
                        }
                        if (!imageTmp.renameTo(imageFile)) {
                            FileUtilities.copyFile(imageTmp, imageFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                            imageTmp.delete();
                        }
                    } else {
                        if(imageTmp != null && imageTmp.exists()) {
                            imageTmp.delete();
                        }
                    }
                    // Setting done and completing the frame under the lock stops the poll thread
                    // at its next check.
                    synchronized (lock) {
                        done.set(true);
                        progressFrame.setComplete();
                    }

                    ComponentUtilities.endBusy();

                } catch (PrinterException e) {
                    if(imageTmp != null && imageTmp.exists()) {
                        imageTmp.delete();
                    }
                    // Read before done is set, so an error is reported only if the user had not
                    // already cancelled.
                    boolean errorReportable = !done.get();
                    synchronized (lock) {
                        progressFrame.setComplete();
                        done.set(true);
                    }

                    ComponentUtilities.endBusy();

                    if (errorReportable) {
                        ErrorReporter.report("Saving image to file failed\n\n", e);
                    }
                } catch (IOException e) {
                    if(imageTmp != null && imageTmp.exists()) {
                        imageTmp.delete();
                    }
                    
                    boolean errorReportable = !done.get();
                    synchronized (lock) {
                        progressFrame.setComplete();
                        done.set(true);
                    }

                    ComponentUtilities.endBusy();

                    if (errorReportable) {
                        Dialogs.showMessageDialog("Printing to file failed.\n Check the destination is not full or write protected.\n\n",
                                "Error saving image", frame, Dialogs.DialogIcon.ERROR);
                    }
                }
            }
        };

        final Thread poll = new Thread("Poll to see if print to image cancelled") {
            public void run() {
                int i = 0;
                // Unlike the loop in runPrintJob, the done check and the cancel check happen
                // together under the lock, and the loop exits by break; the ratio climbs the same
                // way, reaching 0.5 after 25 ticks.
                while (true) {
                    double ratio = i / (i + 25.0);
                    i++;
                    synchronized(lock) {
                        if (done.get()) {
                            break;
                        }
                        if (progressFrame.setProgress(ratio)) {
                            //the user hit the cancel button
                            done.set(true);
                            progressFrame.setComplete();
                            break;
                        }
                    }
                    ThreadUtilities.sleep(200);
                }
            }
        };

        poll.setPriority(Thread.MAX_PRIORITY);
        poll.start();

        Thread saveThread = new Thread(saveRunnable, "execute printing to image");
        saveThread.setPriority(2);
        saveThread.start();

    }
}
