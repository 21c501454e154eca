/*
 * Measures the inked height or width of one character in a given font. It draws the character in
 * black on a white off-screen image, then finds the bounding box of every pixel that is not white.
 * The two public methods differ only in which dimension they ask measureGlyph to return. If no
 * pixel is inked, the code throws, except on one platform and runtime combination where it queues
 * a warning dialog once and returns a fixed 16.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ColumnAligner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

class GlyphMetrics {

    /**
     * Returns the number of pixel rows from the topmost to the bottommost inked pixel, ends
     * included.
     */
    public static int getGlyphHeight(final char c, Font f, boolean isAntialiased) {
        return measureGlyph(c, f, isAntialiased, true);
    }

    /**
     * Returns the number of pixel columns from the leftmost to the rightmost inked pixel, ends
     * included.
     */
    public static int getGlyphWidth(final char c, Font f, boolean isAntialiased) {
        return measureGlyph(c, f, isAntialiased, false);
    }

    private static int measureGlyph(final char c, Font f, boolean isAntialiased, boolean returnHeightIn) {
        Color foregroundColor = Color.BLACK;
        Color backgroundColor = Color.WHITE;
        int glyphWidth = (int) (5.0 + ColumnAligner.getMaxCharWidth(f));
        int glyphHeight = (int) (5.0 + ColumnAligner.getMaxCharHeight(f));
        BufferedImage image = new BufferedImage(glyphWidth, glyphHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = (Graphics2D) image.getGraphics();
        if (isAntialiased) {
            ig.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        ig.setFont(f);
        ig.setColor(backgroundColor);
        // A new ARGB image starts fully transparent, and transparent pixels do not equal white's
        // RGB. Filling with the background first leaves only pixels the glyph touches different
        // from it.
        ig.fillRect(0,0,glyphWidth,glyphHeight);
        ig.setColor(foregroundColor);
        double size = ColumnAligner.getBaselineOffset(ig, f);
        // The baseline sits at the vertical middle of the image plus the font's baseline offset,
        // and the character is drawn from x 0.
        int baseLine = (int) (glyphHeight/2 + size);

        ig.drawString("" + c, 0, baseLine);
        ig.dispose();
        int background = backgroundColor.getRGB();
        int foreground = foregroundColor.getRGB();
        if (background==foreground) {
            throw new RuntimeException("background and foreground should not be identical");
        }
        int top=glyphHeight;
        int bottom=0;
        int left=glyphWidth;
        int right=0;

        boolean found = false;

        // bounding box of all pixels that differ from the background
        for (int x = 0; x < glyphWidth; x++) {
            for (int y=0; y<glyphHeight; y++) {
                // With antialiasing on, grey edge pixels also differ from white and widen the box.
                // Example: ink in rows 3 through 12 gives top 3 and bottom 12, so the height is 12
                // - 3 + 1 = 10.
                if (image.getRGB(x,y)!=background) {
                    right = Math.max(right, x);
                    left = Math.min(left, x);
                    bottom = Math.max(bottom, y);
                    top = Math.min(top, y);
                    found = true;
                }
            }
        }

        // Nothing is inked for a character that draws no pixels, such as a space, or when the font
        // renders nothing.
        if (!found) {
            // Outside the platform and runtime combination checked here, finding no ink is an
            // exception; on that combination the code warns and carries on.
            if (!(SystemUtilities.isMac() && SystemUtilities.isJava6OrLater())) {
                throw new IllegalStateException("getRenderedCharacterHeightOrWidth("+f+","+isAntialiased+","+returnHeightIn+" c="+c+" width="+glyphWidth+" height="+glyphHeight+")");
            }
            final String warningMessage1 = "Something appears to be wrong with the system monospaced font and Geneious is unlikely to render text correctly and will probably crash soon. If you have been experiencing problems with fonts in other programs too, and if you are using Mac OS 10.6, try disabling the fonts: Courier, Courier CE, and Courier TU. This is known to have fixed the issue previously.";
            // The static flag limits the dialog to one per class load, and invokeLater posts it to
            // the Swing event thread rather than showing it from inside the measuring call.
            if (!monospaceWarningShown) {
                monospaceWarningShown = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog(warningMessage1);
                    }
                });
            }
            // Fixed fallback of 16 pixels, used for either dimension.
            return 8*2;
        }

        if (returnHeightIn) return bottom-top + 1;
        else return right-left+1;
    }

    /**
     * Set once the warning dialog has been queued and never reset.
     */
    private static boolean monospaceWarningShown =false;

}
