/*
 * Prints the current Jmol view as a single page. print briefly changes the live viewer's
 * background, label font and hover setting, renders, then resets them, so the on-screen view is
 * affected while printing runs. Rendering uses an image four times the page size drawn into a
 * graphics context scaled down by the same factor. With printVisibleRegion on, the render is
 * letterboxed to the clip rectangle's aspect ratio, and the two height methods pin the page height
 * to that ratio. The option keys read here must match those created in getOptions.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.jmol.api.JmolViewer;

class JmolExtendedPrintable extends ExtendedPrintable {
    private final JmolViewer viewer;
    /**
     * Only the width and height of this rectangle are used, to give the visible region's aspect
     * ratio.
     */
    private final Rectangle clipRect;

    JmolExtendedPrintable(JmolViewer viewer, Rectangle rectClip) {
        this.viewer = viewer;
        clipRect = rectClip;
    }

    @Override
    public int print(Graphics2D graphics, Dimension size, int pageIndex, Options options) throws PrinterException {
        // Only page 0 exists, matching getPagesRequired.
        if (pageIndex > 0)
            return Printable.NO_SUCH_PAGE;

        // Unboxing assumes both keys are present, as they are in getOptions; a missing value would
        // throw NullPointerException here.
        boolean clearBackground = (Boolean) options.getValue("clearBackground");
        boolean printVisibleRegion = (Boolean) options.getValue("printVisibleRegion");

        // The background is set back to black after rendering, not to whatever it was before.
        if (clearBackground) {
            viewer.setColorBackground("white");

        }

        // With both factors at 4 the down-scale is 4.0 / 4 = 1.0, so the label font becomes
        // (int)(1.0 * 48) = 48 on the enlarged render, which the 1/4 graphics scale draws at 12,
        // the size restored at the end.
        final int scaleFactor = 4;
        final double downScaleFactor = 4.0 / scaleFactor;

        viewer.evalString("font label " + (int) (downScaleFactor * 48));
        viewer.evalString("hover off");

        // render at a higher resolution and scale the graphics down to match
        Dimension imageSize = new Dimension(scaleFactor * size.width, scaleFactor * size.height);
        // For a 400 x 300 page this renders a 1600 x 1200 image and shrinks it back to 400 x 300
        // when drawn.
        graphics.scale(1.0/scaleFactor, 1.0/scaleFactor);

        Dimension actualRenderedSize = imageSize;
        // Trace: image 1600 x 1200 (ratio 1.33) and clip 800 x 400 (ratio 2.0) take the else
        // branch, giving 1600 x (1600 / 800 * 400) = 1600 x 800 and dy = (1200 - 800) / 2 = 200,
        // so the view is centred vertically.
        if (printVisibleRegion) {
            double aspectRatio = ((double)imageSize.width) / imageSize.height;
            double clipAspectRatio = ((double)clipRect.width) / clipRect.height;
            int dx = 0;
            int dy = 0;
            // A clip narrower than the page fills the full height and is centred horizontally
            // instead.
            if (clipAspectRatio < aspectRatio) {
                actualRenderedSize = new Dimension((int)(imageSize.height/clipRect.getHeight()*clipRect.getWidth()), imageSize.height);
                dx = (imageSize.width - actualRenderedSize.width)/2;
            } else {
                actualRenderedSize = new Dimension(imageSize.width, (int)(imageSize.width/clipRect.getWidth()*clipRect.getHeight()));
                dy = (imageSize.height - actualRenderedSize.height)/2;
            }
            // The translate comes after the scale, so dx and dy are in the enlarged image's units.
            graphics.translate(dx, dy);
        }

        // After a NullPointerException the render is retried once after one second; a second
        // failure escapes, and the background, font and hover resets below are then skipped.
        try {
                viewer.renderScreenImage(graphics, actualRenderedSize, new Rectangle(actualRenderedSize));
        } catch (NullPointerException e) {
            // wait a moment and try rendering once more
            ThreadUtilities.sleep(1000);
            viewer.renderScreenImage(graphics, actualRenderedSize, new Rectangle(actualRenderedSize));
        }

        if (clearBackground) {
            viewer.setColorBackground("black");

        }
        // Font 12 and hover on are restored unconditionally, whatever they were before printing.
        viewer.evalString("font label " + 12);
        viewer.evalString("hover on");

        return Printable.PAGE_EXISTS;
    }

    public int getPagesRequired(Dimension usableSize, Options options) {
        return 1;
    }

    /**
     * When saving, an information label is added first; the two boolean options default to true
     * and their keys are the ones read back in print and the height methods.
     */
    public Options getOptions(boolean saving) {
        Options options = new Options(this.getClass());
        if(saving) {
            Options.LabelOption labelOption = new Options.LabelOption("infoLabel", "If you are saving to JPG or PNG, you may get better results by setting the resolution to 400%");

            //noinspection ConstantConditions
            labelOption.setIcon(IconUtilities.getIcons("info16.png").getOriginalIcon());
            options.addCustomOption(labelOption);
        }
        options.addBooleanOption("printVisibleRegion", "Print exactly the visible region", true);
        options.addBooleanOption("clearBackground", "Print with a white background", true);
        return options;
    }


    @Override
    public int getMaximumHeight(int pageWidth, Options options) {
        // Height is the clip's height scaled to the page width, e.g. clip 800 x 400 with pageWidth
        // 500 gives (int)(400 * 500 / 800) = 250.
        if ((Boolean)options.getValue("printVisibleRegion")) {
            return (int)(clipRect.getHeight()*pageWidth/clipRect.getWidth());
        }
        return super.getMaximumHeight(pageWidth, options);
    }

    @Override
    public int getMinimumHeight(int pageWidth, Options options) {
        // Minimum equals maximum here, so the page height is fixed to the visible region's aspect
        // ratio.
        if ((Boolean)options.getValue("printVisibleRegion")) {
            return getMaximumHeight(pageWidth, options);
        }
        return super.getMinimumHeight(pageWidth, options);
    }
}
