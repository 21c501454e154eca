package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * Used to calculate sizes of characters/glyphs when rendered as text onto a bitmap.
 * <p/>
 * The approach used is fairly primitive: render the character onto a bitmap filled with a background colour
 * and look for any pixels that differ from it. If none are found, assume that the font is not valid.
 */
class GlyphSizeCalculator {

    public static int getRenderedHeight(char c, Font f, boolean antialiased) {
        return measureGlyphExtent(c, f, antialiased, true);
    }

    public static int getRenderedWidth(char c, Font f, boolean antialiased) {
        return measureGlyphExtent(c, f, antialiased, false);
    }

    /**
     * The image is the font's character cell plus 5 pixels each way, filled white, with c drawn in
     * black. The result is the inclusive span between the first and last rows, or columns, that
     * hold a pixel differing from the fill. For example, rows 4 through 13 give 10.
     */
    private static int measureGlyphExtent(char c, Font f, boolean isAntialiased, boolean returnHeight) {
        final Color bgColor = Color.BLACK;
        final Color fgColor = Color.WHITE;
        // The padding lets parts of the glyph beyond the reported metrics still land inside the
        // image.
        int width = (int) (TextMetrics.getCharWidth(f) + 5.0);
        int height = (int) (TextMetrics.getCharHeight(f) + 5.0);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        if (isAntialiased) {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        graphics.setFont(f);
        graphics.setColor(fgColor);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(bgColor);

        // calculate the baseline
        double analythicBaselineY = TextMetrics.getBaselineOffset(graphics, f);
        // draw the character from the vertical middle of the image, shifted by the baseline
        graphics.drawString(String.valueOf(c), 0, (int) (height / 2 + analythicBaselineY));

        graphics.dispose();

        // Pixels are compared against the fill colour, which is fgColor here. The drawing colour
        // is not used for the comparison.
        int bgColorARGB = fgColor.getRGB();
        if (bgColorARGB == bgColor.getRGB()) {
            throw new RuntimeException("background and foreground should not be identical");
        }
        int maxYLineWithNonBackground = height; // smallest row with a pixel different from the fill colour
        int maxYLineWith = 0; // largest row with a pixel different from the fill colour
        int maxXLineWithNonBackground = width; // smallest column with a pixel different from the fill colour
        int maxXLineWith = 0; // largest column with a pixel different from the fill colour
        boolean firstUglyOccurance = true;
        // Scans every pixel, so the cost grows with width times height for each character
        // measured.
        for (int currentX = 0; currentX < width; currentX++) {
            for (int currentY = 0; currentY < height; currentY++) {
                // todo use image data buffer / 4 components per pixel
                if (image.getRGB(currentX, currentY) != bgColorARGB) {
                    maxXLineWith = Math.max(maxXLineWith, currentX);
                    maxXLineWithNonBackground = Math.min(maxXLineWithNonBackground, currentX);
                    maxYLineWith = Math.max(maxYLineWith, currentY);
                    maxYLineWithNonBackground = Math.min(maxYLineWithNonBackground, currentY);
                    firstUglyOccurance = false;
                }
            }
        }
        // No pixel differed from the fill. On a Mac with Java 6 or later, a message dialog is
        // queued on the event thread and a fixed size is returned. Anywhere else this throws.
        if (firstUglyOccurance) {
            if (SystemUtilities.isMac() && SystemUtilities.isJava6OrLater()) {
                String errorMessage = "Something appears to be wrong with the system monospaced font and Geneious is unlikely to render text correctly and will probably crash soon. If you have been experiencing problems with fonts in other programs too, and if you are using Mac OS 10.6, try disabling the fonts: Courier, Courier CE, and Courier TU. This is known to have fixed the issue previously.";
                // The static flag stops the dialog from being queued again on later calls.
                if (!macWarningShown) {
                    macWarningShown = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showMessageDialog(errorMessage);
                        }
                    });
                }
                // The same fallback value is used for both width and height.
                return 16;   // fallback size
            } else {
                throw new IllegalStateException("getRenderedCharacterHeightOrWidth(" + f + "," + isAntialiased + "," + returnHeight
                        + " c=" + c
                        + " width=" + width
                        + " height=" + height
                        + ")");
            }
        }
        // The +1 is there because both edges are inclusive pixel indices.
        return returnHeight ? maxYLineWith - maxYLineWithNonBackground + 1 : maxXLineWith - maxXLineWithNonBackground + 1;
    }

    private static boolean macWarningShown = false;
}
