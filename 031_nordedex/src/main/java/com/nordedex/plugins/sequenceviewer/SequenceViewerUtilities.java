/*
 * Font measuring and text fitting helpers for the sequence viewer. Each measurement uses a
 * FontRenderContext with an identity transform, antialiasing and fractional metrics, so results do
 * not depend on a screen device. Padding and truncation are both built on getStringWidth, which
 * truncates the measured width to an int. Sequence extraction upper-cases the result.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

public final class SequenceViewerUtilities {

    /**
     * Pads the strings with trailing spaces so that they all render to about the same width in the given font.
     * Without a font, the strings are padded to the same number of characters.
     */
    public static void padStringsToWidth(Font font, String[] strings) {
        // With a null font there is no way to measure pixels, so padding falls back to character
        // counts.
        if (font == null) { // we have no info. let's use the next best approximation we could get then
            padStringsToLength(strings);
            return;
        }
        // find the width of the widest string
        int domRW = 0;
        // Half a space width is the tolerance. A padded string may exceed the widest string by at
        // most sRW / 2, using integer division.
        int sRW = getStringWidth(" ", font);
        for (String string : strings) {
            int thisRW = getStringWidth(string, font);
            domRW = Math.max(domRW, thisRW);
        }
        int index = 0;
        for (String string : strings) {
            // Keeps the longest padding whose width stays within domRW + sRW / 2. For example,
            // with widest 100 and a space of 4, spaces are added while the result is at most 102.
            // The widest string itself gets no padding, since adding one space makes it 104.
            while (true) {
                String paddedString = string + " ";
                if (getStringWidth(paddedString, font) > domRW + sRW / 2) {
                    // The array is updated in place, and index tracks the position because the
                    // loop is a for-each.
                    strings[index++] = string; // got it, append to fixed output and switch to next string
                    break;
                }
                string = paddedString;
            }
        }
    }

    /**
     * Every string gets trailing spaces up to the longest string's length, so "AB" and "ABCD" both
     * end up four characters long.
     */
    private static void padStringsToLength(String[] strings) {
        int dominantLength = 0;
        for (String string : strings) {
            int thisLength = string.length();
            dominantLength = Math.max(dominantLength, thisLength);
        }
        int index = 0;
        StringBuilder dominantString = new StringBuilder();
        for (String string : strings) {
            int thisLength = string.length();
            dominantString.setLength(0); // just reuse that thing
            dominantString.append(string);
            for (int i = 0; i < dominantLength - thisLength; i++) {
                dominantString.append(" ");
            }
            strings[index++] = dominantString.toString();
        }
    }


    public static int getStringWidth(String string, Font font) {
        return (int) measureStringWidth(string, font);        
    }

    public static double measureStringWidth(String string, Font font) {
        // Fractional width of the logical bounds, not truncated.
        return font.getStringBounds(string, new FontRenderContext(new AffineTransform(), true, true)).getWidth();
    }
    
    public static int getStringHeight(String string, Font font) {
        return (int) font.getStringBounds(string, new FontRenderContext(new AffineTransform(), true, true)).getHeight();
    }

    public static double getReferenceWidth(Font font) {
        return font.getStringBounds("A", new FontRenderContext(new AffineTransform(), true, true)).getWidth();
    }

    public static double getReferenceHeight(Font font) {
        // Uses the glyph outline of "Q", giving visual height, unlike getStringHeight, which uses
        // logical bounds.
        return font.createGlyphVector(new FontRenderContext(new AffineTransform(), true, true), "Q").getOutline().getBounds2D().getHeight();
    }
    
    public static String extractSequenceString(SequenceDocument document,SequenceAnnotationWrapper annotationWrapper) {
          return SequenceExtractionUtilities.extractIntervals(document, null, 0, true, annotationWrapper.getIntervals(), false, true).getSequenceString().toUpperCase();
    }


    // vertical offset for centering glyphs of the font (computed in integer arithmetic)
    public static double getCenteringOffset(Graphics2D graphics, Font font) {
        FontMetrics fontMetrics = graphics.getFontMetrics(font);
        int descent = fontMetrics.getDescent();
        // The difference is halved in integer arithmetic before widening. For example, ascent 13
        // and descent 4 give 4, not 4.5.
        return ((fontMetrics.getAscent() - descent) / 2);
    }

    public static String truncateWithEllipsis(String String, Font font, int maxWidth, int minNumberOfCharactersToKeep) {
        int width = SequenceViewerUtilities.getStringWidth(String, font);
        if (width <= maxWidth) {
            return String;
        }

        // Work out how many characters to include using a less accurate algorithm
        while (String.length() > minNumberOfCharactersToKeep
                && SequenceViewerUtilities.getStringWidth(String + "...", font)> maxWidth) {

            // Coarse step: if more than six characters above the minimum remain and cutting five
            // still does not fit, six are cut at once. Otherwise one character is removed per
            // pass.
            if(String.length() > minNumberOfCharactersToKeep + 6 &&
                    SequenceViewerUtilities.getStringWidth(String.substring(0, String.length()-5) + "...", font)> maxWidth){
                String = String.substring(0, String.length()-6);
            }else{
                String = String.substring(0, String.length()-1);
            }
        }
        // Tries three, then two, then one dot, and then the bare prefix. An empty string results
        // only if the kept prefix alone is wider than maxWidth.
        if(SequenceViewerUtilities.getStringWidth(String + "...", font) <= maxWidth){
            return String + "...";
        }
        if(SequenceViewerUtilities.getStringWidth(String + "..", font) <= maxWidth){
            return String + "..";
        }
        if(SequenceViewerUtilities.getStringWidth(String + ".", font) <= maxWidth){
            return String + ".";
        }
        if(SequenceViewerUtilities.getStringWidth(String, font) <= maxWidth){
            return String;
        }
        return "";
    }
}
