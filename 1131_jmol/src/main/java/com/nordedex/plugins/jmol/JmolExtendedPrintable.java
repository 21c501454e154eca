/*
 * Prints or exports the current Jmol scene as a single page. The viewer's label font and hover
 * setting are changed before rendering and set back afterwards, and the background is optionally
 * switched to white. The page is drawn at four times the page resolution and scaled down. When the
 * visible region option is on, the print and layout heights keep the on-screen clip rectangle's
 * aspect ratio.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PrinterException;

import org.jmol.api.JmolViewer;

/**
 * Both the viewer and the clip rectangle are supplied by the caller, and print changes the
 * viewer's own settings while it renders.
 */
class JmolExtendedPrintable extends ExtendedPrintable{
    private final JmolViewer viewer;
    /**
     * On-screen region whose width-to-height ratio decides the printed shape; its width and height
     * are used as divisors.
     */
    private final Rectangle clipRect;

    JmolExtendedPrintable(JmolViewer viewer, Rectangle rectClip) {
        this.viewer = viewer;
        clipRect = rectClip;
    }

    /**
     * Steps run in a fixed order: read the options, adjust the viewer, scale the graphics, fit the
     * draw area, render, then reset the viewer settings.
     */
    public int print(Graphics2D graphics, Dimension pageDimensions, int pageIndex, Options options) throws PrinterException {
        // Only page index 0 is drawn; any later index returns 1, which the printing API treats as
        // no such page.
        if(pageIndex > 0) {
            return 1;
        }
        // The casts unbox the values, so these keys must be present in the options built by
        // getOptions or the unboxing fails.
        boolean clearBackground = (Boolean)options.getValue("clearBackground");

        boolean printVisibleRegion = (Boolean)options.getValue("printVisibleRegion");

        // The background is only changed when requested, and it is set to black again after
        // rendering.
        if(clearBackground) {
            viewer.setColorBackground("white");
        }

        // Label font is enlarged for printing and set back to 12 after rendering, with hover
        // turned back on.
        viewer.evalString("font label 48");
        viewer.evalString("hover off");

        pageDimensions = new Dimension(4 * pageDimensions.width, 4 * pageDimensions.height); //increasing draw resolution by 4 and then scaling 0.25 down for the graphics
                                                                                             //makes the image look crisper
        graphics.scale(0.25, 0.25);
        // Without the visible region option, the whole enlarged page is the draw area and no
        // offset is applied.
        Dimension drawArea = pageDimensions;
        if(printVisibleRegion) {
            double pageRatio = (double)pageDimensions.width/pageDimensions.height;
            double clipRatio = (double)clipRect.width / clipRect.height;
            int xOffset = 0;
            int yOffset = 0;

            // The clip is fitted inside the page and centred. For a 400x600 page, enlarged to
            // 1600x2400 (ratio 0.67), and a 300x150 clip (ratio 2), the else branch gives a draw
            // height of 1600/300*150 = 800 and a yOffset of (2400-800)/2 = 800.
            if(clipRatio < pageRatio) {
                int drawWidth = (int)((double)pageDimensions.height / clipRect.height * clipRect.width);
                drawArea = new Dimension(drawWidth, pageDimensions.height);
                xOffset = (pageDimensions.width - drawArea.width)/2;
            }
            else {
                int drawHeight = (int)((double)pageDimensions.width / clipRect.width * clipRect.height);
                drawArea = new Dimension(pageDimensions.width, drawHeight);
                yOffset = (pageDimensions.height - drawArea.height)/2;
            }
            graphics.translate(xOffset, yOffset);
        }

        // A NullPointerException from rendering gets one retry after a one-second pause; a second
        // failure propagates to the caller.
        try {
            viewer.renderScreenImage(graphics, drawArea, new Rectangle(drawArea));
        }
        catch (NullPointerException e) {
            ThreadUtilities.sleep(1000);
            viewer.renderScreenImage(graphics, drawArea, new Rectangle(drawArea)); //make another attempt
        }

        if(clearBackground) {
            viewer.setColorBackground("black");
        }

        viewer.evalString("font label 12");
        viewer.evalString("hover on");
        return PAGE_EXISTS;
    }

    public int getPagesRequired(Dimension size, Options options) {
        return 1;
    }

    /**
     * Option keys added here must match the keys read in print and in the height methods. The info
     * label is only added when the output is saved to a file.
     */
    public Options getOptions(boolean forSavingToFile) {
        Options options = new Options(this.getClass());
        if(forSavingToFile) {
            Options.LabelOption labelOption = new Options.LabelOption("infoLabel", "If you are saving to JPG or PNG, you may get better results by setting the resolution to 400%");
            labelOption.setIcon(IconUtilities.getIcons("info16.png", "info24.png", "info32.png", "info48.png", "info64.png").getIcon16());
            options.addCustomOption(labelOption);
        }
        options.addBooleanOption("printVisibleRegion", "Print exactly the visible region", true);
        options.addBooleanOption("clearBackground", "Print with a white background", true);
        return options;
    }

    /**
     * With the visible region option on, height follows the clip's aspect ratio: width 500 with a
     * 300x150 clip gives 150*500/300 = 250.
     */
    @Override
    public int getMaximumHeight(int width, Options options) {
        Boolean printVisibleRegion = (Boolean)options.getValue("printVisibleRegion");
        if(printVisibleRegion) {
            int result = (int)(clipRect.getHeight() * width / clipRect.getWidth());
            return result;
        }
        return super.getMaximumHeight(width, options);
    }

    @Override
    public int getMinimumHeight(int width, Options options) {
        Boolean printVisibleRegion = (Boolean)options.getValue("printVisibleRegion");
        if(printVisibleRegion) {
            return getMaximumHeight(width, options);
        }
        return super.getMinimumHeight(width, options);
    }
}
