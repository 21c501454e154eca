/*
 * Finds the component to output and sends it down one of two paths. A document viewer is swapped
 * for its printable component, then a scroll pane for its view. Both paths draw through the
 * ExtendedPrintable made by ComponentPrintableFactory. Image export draws page 0 once, at the
 * component's full size, onto a white image. Printing draws each page the printer job asks for,
 * sized to the page's printable area.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.virion.jam.framework.AbstractFrame;

/**
 * Prints what a window or a document viewer shows, or saves it as a PNG image.
 */
public class PrintSupport {
    private PrintSupport() {
    }

    /**
     * Prints, or saves as an image, the frame's exportable component.
     */
    public static void showPrintOrExportDialog(AbstractFrame frame, boolean exportToFile) {
        showPrintOrExportDialog(frame.getExportableComponent(), exportToFile);
    }

    /**
     * Asks for a printer (or, when exportToFile, for a PNG file) and prints (or saves) the
     * component. For a document viewer its printable component is used, and for a scroll pane the
     * whole of its view.
     */
    public static void showPrintOrExportDialog(Container container, boolean exportToFile) {
        // Null when what remains after unwrapping is not a JComponent; the user gets a message
        // instead of an empty output.
        JComponent component = getPrintableComponent(container);
        if (component == null) {
            Dialogs.showMessageDialog("There is nothing to " + (exportToFile ? "export" : "print") + " here.");
            return;
        }
        if (exportToFile) {
            exportImage(component);
        } else {
            print(component);
        }
    }

    private static JComponent getPrintableComponent(Container container) {
        Component component = container;
        // The viewer is unwrapped before the scroll pane, so a viewer whose printable component is
        // a scroll pane still yields the scroll pane's whole view.
        if (component instanceof DocumentViewerWrapper) {
            component = ((DocumentViewerWrapper) component).getPrintableComponent();
        }
        if (component instanceof JScrollPane) {
            component = ((JScrollPane) component).getViewport().getView();
        }
        return component instanceof JComponent ? (JComponent) component : null;
    }

    private static void exportImage(JComponent component) {
        File file = FileUtilities.getUserSelectedSaveFile("Export Image", "image.png", ".png", "PNG Image");
        // A null file means the user cancelled the save dialog.
        if (file == null) {
            return;
        }
        Dimension size = ComponentPrintableFactory.getComponentSize(component);
        // BufferedImage rejects a zero width or height, so a 0 x 300 component gives a 1 x 300
        // image rather than an exception.
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // TYPE_INT_RGB has no alpha, so without this fill any area the printable leaves
            // unpainted would come out black.
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ComponentPrintableFactory.createPrintable(component).print(g, new Dimension(image.getWidth(), image.getHeight()), 0, null);
            ImageIO.write(image, "png", file);
        } catch (IOException | PrinterException e) {
            Dialogs.showMessageDialog("Failed to save the image: " + e.getMessage(), "Export Failed");
        } finally {
            // Disposed in finally so the graphics are released even when printing or writing
            // fails.
            g.dispose();
        }
    }

    private static void print(JComponent component) {
        final ExtendedPrintable printable = ComponentPrintableFactory.createPrintable(component);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            public int print(java.awt.Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // A copy is translated and disposed, so the printer's own graphics object keeps
                // its original origin.
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                    Dimension sheet = new Dimension((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
                    // Returning the printable's page result lets the printer job learn when the
                    // pages run out.
                    return printable.print(g, sheet, pageIndex, null);
                } finally {
                    g.dispose();
                }
            }
        });
        // printDialog returns false when the user cancels, and then nothing is printed.
        if (!job.printDialog()) {
            return;
        }
        try {
            job.print();
        } catch (PrinterException e) {
            Dialogs.showMessageDialog("Failed to print: " + e.getMessage(), "Print Failed");
        }
    }
}
