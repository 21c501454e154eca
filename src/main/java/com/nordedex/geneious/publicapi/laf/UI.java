package com.nordedex.geneious.publicapi.laf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * The colours and fonts the program's own components use, derived from the current Swing look and
 * feel so that they suit light and dark themes alike.
 */
public final class UI {

    private UI() {
    }

    private static Color color(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? new Color(color.getRGB(), true) : fallback;
    }

    private static Font font(String key) {
        Font font = UIManager.getFont(key);
        return font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }

    /**
     * @return a colour fraction of the way from a to b
     */
    private static Color mix(Color a, Color b, double fraction) {
        return new Color(
                (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * fraction),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * fraction),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * fraction));
    }

    /**
     * Colours used throughout the program.
     */
    public static final class General {

        private General() {
        }

        public static Color getTextColor() {
            return color("Label.foreground", Color.BLACK);
        }

        /**
         * @return the colour of less important text, between the text and background colours
         */
        public static Color getTextSecondaryColor() {
            return mix(getTextColor(), getPanelContentBackgroundColor(), 0.45);
        }

        /**
         * @return the background of panels holding content such as tables and documents
         */
        public static Color getPanelContentBackgroundColor() {
            return color("Table.background", Color.WHITE);
        }

        /**
         * @return the background of ordinary panels, such as the service tree
         */
        public static Color getPanelLightColor() {
            return color("Panel.background", new Color(238, 238, 238));
        }

        /**
         * @return a background slightly darker than {@link #getPanelLightColor()}, e.g. for toolbars
         */
        public static Color getPanelDarkColor() {
            return mix(getPanelLightColor(), getTextColor(), 0.08);
        }

        /**
         * @return the colour of borders separating the main parts of a window
         */
        public static Color getBorderDarkColor() {
            return mix(getPanelLightColor(), getTextColor(), 0.3);
        }

        /**
         * @return the colour of borders within a part of a window
         */
        public static Color getBorderLightColor() {
            return mix(getPanelLightColor(), getTextColor(), 0.15);
        }

        /**
         * @return the colour that marks the focused or current item, e.g. a label under the mouse
         */
        public static Color getAccentColor() {
            return color("textHighlight", new Color(38, 117, 191));
        }

        /**
         * @return the background of information notes (e.g. "this report is out of date")
         */
        public static Color getInfoBackground() {
            return isDarkTheme() ? new Color(38, 52, 70) : new Color(230, 241, 252);
        }

        /**
         * @return the border colour of information notes, a little darker than {@link #getInfoBackground()}
         */
        public static Color getInfoBorder() {
            return mix(getInfoBackground(), getTextColor(), 0.25);
        }

        /**
         * @return the colour of hyperlinks in text
         */
        public static Color getTextHyperlinkColor() {
            return isDarkTheme() ? new Color(110, 165, 255) : new Color(0, 0, 200);
        }

        public static Color getCellSelectionBackgroundColor() {
            return color("Table.selectionBackground", new Color(184, 207, 229));
        }

        /**
         * @return the blue used to draw nucleotide sequence data, e.g. in graphs
         */
        public static Color getStandardDnaBlue() {
            return isDarkTheme() ? new Color(100, 150, 255) : new Color(0, 0, 200);
        }
    }

    /**
     * @return true when the current look and feel has a dark content background
     */
    public static boolean isDarkTheme() {
        Color background = General.getPanelContentBackgroundColor();
        return (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000 < 128;
    }

    /**
     * A colour given for the light theme that takes a dark-theme counterpart (given, or the light
     * colour inverted) when the look and feel is dark at the time it is made.
     */
    public static class ThemeInvertedColor extends Color {

        public static final ThemeInvertedColor THEMED_BLACK = new ThemeInvertedColor(Color.BLACK);
        public static final ThemeInvertedColor THEMED_WHITE = new ThemeInvertedColor(Color.WHITE);
        public static final ThemeInvertedColor THEMED_GRAY = new ThemeInvertedColor(Color.GRAY);
        public static final ThemeInvertedColor THEMED_LIGHT_GRAY = new ThemeInvertedColor(Color.LIGHT_GRAY);

        public ThemeInvertedColor(Color lightColor, Color darkColor) {
            super((isDarkTheme() ? darkColor : lightColor).getRGB(), true);
        }

        public ThemeInvertedColor(Color lightColor) {
            this(lightColor, new Color(255 - lightColor.getRed(), 255 - lightColor.getGreen(),
                    255 - lightColor.getBlue(), lightColor.getAlpha()));
        }

        public ThemeInvertedColor(int r, int g, int b) {
            this(new Color(r, g, b));
        }

        public ThemeInvertedColor(int r, int g, int b, int a) {
            this(new Color(r, g, b, a));
        }
    }

    /**
     * Colours, fonts and sizes of particular parts of the main window.
     */
    public static final class Misc {

        private Misc() {
        }

        public static Font getStatusBarFont() {
            Font font = font("Label.font");
            return font.deriveFont(font.getSize2D() - 1);
        }

        /**
         * @return the height in pixels of the status bar, fitting a line of {@link #getStatusBarFont()}
         */
        public static int getStatusBarHeight() {
            return getStatusBarFont().getSize() + 8;
        }

        public static Font getMainToolbarFont() {
            Font font = font("Button.font");
            return font.deriveFont(font.getSize2D() - 1);
        }

        /**
         * @return the font of the top-level services in the service tree
         */
        public static Font getServiceTreeRootServiceLabelFont() {
            Font font = font("Tree.font");
            return font.deriveFont(Font.BOLD, font.getSize2D() + 1);
        }

        /**
         * @return the background of the bar that offers features the current licence doesn't include
         */
        public static Color getFeatureRestrictedBackgroundColor() {
            return mix(General.getPanelDarkColor(), new Color(255, 200, 0), 0.35);
        }
    }
}
