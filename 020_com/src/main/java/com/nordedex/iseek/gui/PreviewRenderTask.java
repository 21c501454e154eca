/*
 * Renders one page of the print or save preview off-screen into a bitmap that PrintSettingsDialog
 * then paints. run() reads and writes the dialog's package-level fields directly: it clears the
 * previous image, works out the content size and page count, draws the chosen page, and hands the
 * result back through previewImage. Each run takes a fresh number from renderGeneration. It
 * discards its result if another run has taken a newer number while it was drawing, so only the
 * latest request replaces the image. When the bitmap would not fit in available memory, or the
 * output size overflowed, it stores a small message image instead and sets previewOverflow.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

class PreviewRenderTask implements Runnable {
    final PrintSettingsDialog dialog;

    PreviewRenderTask(PrintSettingsDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        // Reset before the size is worked out, because getPreviewSize(true) below sets this flag
        // again when the output dimensions exceed the int range.
        dialog.previewOverflow = false;
        // Claiming a new generation marks every render still in progress as stale; they compare
        // their own number against this field before publishing.
        int generation = ++dialog.renderGeneration;
        // With no image, paintPreview draws the "Loading Preview..." text, so the repaint below
        // shows that while this render runs.
        dialog.previewImage = null;
        Runnable painter = new Runnable() {
            public void run() {
                dialog.previewPanel.repaint();
            }
        };
        ThreadUtilities.invokeNowOrLater(painter);
        PageFormat pageFormat = dialog.getPageFormat();
        Dimension size;
        // When saving, getPageFormat builds a page whose imageable area equals the width and
        // height spinners, so this is the user's size in points.
        if (dialog.saving) {
            size = new DimensionWithDoublePrecision(
                    pageFormat.getImageableWidth(),
                    pageFormat.getImageableHeight()
            );
            // Bitmap formats need the real pixel size including resolution, for example 500 by 500
            // at resolution 2 gives 1000 by 1000.
            if (!dialog.saveSelectedFilter().isVectorFormat()) {
                size = dialog.getPreviewSize(true);
            }
        } else {
            // Dividing by the print zoom gives the area the content may fill in its own units, for
            // example a 468-point wide area at zoom 2 leaves 234 units.
            size = new DimensionWithDoublePrecision(
                    pageFormat.getImageableWidth() / dialog.zoomPanel.getZoomLevel(),
                    pageFormat.getImageableHeight() / dialog.zoomPanel.getZoomLevel()
            );
        }
        // Page numbers from the chooser are one-based and printPage takes a zero-based index,
        // hence the minus one.
        int page = 0;
        int pagesRequired = dialog.printable.getPagesRequired(
                dialog.isDocumentNameIncluded() ? dialog.reduceForHeader(size) : size,
                dialog.options
        );
        // The chooser exists only when printing; a save always previews page 0.
        if (dialog.pageChooser != null) {
            dialog.pageChooser.setMaximumPage(pagesRequired);
            page = dialog.pageChooser.getPage() - 1;
        }

        double zoom = dialog.previewZoom.getZoomLevel();
        double extraZoom = 1;
        // sizeZoom is created only for printing, so a save keeps an extra zoom of 1.
        if (dialog.sizeZoom != null) {
            extraZoom = dialog.sizeZoom.getZoomLevel();
        }

        final long availMem = SystemUtilities.getAvailableMemory();
        // Each TYPE_INT_RGB pixel takes 4 bytes, so 1000 by 1000 needs 4,000,000 bytes; the long
        // casts keep the product from overflowing int.
        if (4L * (long) size.width * (long) size.height <= availMem && !dialog.previewOverflow) {
            BufferedImage printImage;
            Graphics2D g2d;
            // The image is made at full output resolution, while size drops back to the user's
            // unscaled size so the content is laid out in those units and the scale enlarges it.
            // For example, 500 by 500 at resolution 2 gives a 1000 by 1000 image with content laid
            // out at 500 by 500.
            if (dialog.isScaledByResolution()) {
                double resolution = dialog.resolutionZoom.getZoomLevel();
                printImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
                g2d = printImage.createGraphics();
                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, size.width, size.height);
                g2d.clipRect(0, 0, size.width, size.height);
                g2d.scale(resolution, resolution);
                size = dialog.getPreviewSize(false);
            } else {
                int imageableWidth = (int) (pageFormat.getImageableWidth() * zoom * extraZoom);
                int imageableHeight = (int) (pageFormat.getImageableHeight() * zoom * extraZoom);
                // A zoom small enough to truncate a side to 0 would make the BufferedImage
                // constructor throw, so a 1 by 1 placeholder is stored instead.
                if (imageableWidth <= 0 || imageableHeight <= 0) {
                    dialog.previewImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                    return;
                }
                printImage = new BufferedImage(imageableWidth, imageableHeight, BufferedImage.TYPE_INT_RGB);
                g2d = printImage.createGraphics();
                g2d.setColor(Color.white);
                g2d.fillRect(0, 0, imageableWidth, imageableHeight);

                // Scaled by the preview zoom only; applyTransform below adds the size zoom and
                // print zoom, and the clip is the whole page in page units.
                g2d.scale(zoom, zoom);
                g2d.clipRect(0, 0, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());
            }
            // Magnification only, with no centring translation, because the image already covers
            // just the imageable area.
            dialog.applyTransform(pageFormat, g2d, false, true);
            try {
                // Locking on the shared printable serializes renders, so two tasks never draw
                // through it at once.
                synchronized (dialog.printable) {
                    // Checked before the possibly slow print, to skip the work when a newer render
                    // has already started.
                    if (generation != dialog.renderGeneration) {
                        return;
                    }
                    dialog.printPage(size, page, pagesRequired, g2d);

                    // Checked again after printing, because a newer render may have started during
                    // printPage and its image must not be replaced by this older one.
                    if (generation != dialog.renderGeneration) {
                        return;
                    }
                    dialog.previewImage = printImage;
                    ThreadUtilities.invokeNowOrLater(painter);
                }
            } catch (PrinterException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from the try, including the stale-generation returns, so the
                // graphics context is always released.
                g2d.dispose();
            }
        } else {
            // Fallback when the bitmap is too large: a fixed 320 by 240 message image. Setting
            // previewOverflow makes paintPreview size the page to this image.
            BufferedImage errorImage = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = errorImage.createGraphics();
            g2.setColor(Color.white);
            g2.fillRect(0, 0, 320, 240);
            g2.setColor(Color.black);
            g2.drawString("Not enough memory!", 5, 25);
            g2.drawString("Try zooming out before printing.", 5, 45);
            dialog.previewImage = errorImage;
            dialog.previewOverflow = true;
        }
    }
}
