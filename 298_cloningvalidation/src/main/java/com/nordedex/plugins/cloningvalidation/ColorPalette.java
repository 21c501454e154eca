/*
 * Supplies the plugin's UI colors as static finals read once when the class loads, either from
 * look-and-feel queries, fixed RGB values or UI.ThemeInvertedColor wrappers, and exposes each
 * through a static getter. ColorCycler hands out hex color strings cycling through six chart
 * colors in three shades. toRgbaString formats a color as a CSS-style rgba string.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ColorPalette {
    /**
     * Row indexes 0 and 1 give the two alternating row background colors; the second is
     * rowBackgroundAlt below.
     */
    private static final Color rowBackground = UI.General.getRowBackgroundColor(0);
    private static final Color warningBorder = UI.General.getWarningBorder();
    private static final Color warningBackground = UI.General.getWarningBackground();
    private static final Color successColor = new Color(76,176,81);
    private static final Color errorColor = new Color(222,89,101);
    private static final Color creamColor = new UI.ThemeInvertedColor(new Color(247,241,227));
    private static final Color hyperlinkColor = UI.General.getTextHyperlinkColor();
    private static final Color borderDarkColor = UI.General.getBorderDarkColor();
    private static final Color shadowColor = new UI.ThemeInvertedColor(new Color(0f,0f,0f,0.28f));
    private static final Color textColor = UI.General.getTextColor();
    private static final Color lightShadow = new UI.ThemeInvertedColor(new Color(0f,0f,0f,0.12f));
    private static final Color mediumGray = new UI.ThemeInvertedColor(new Color(0x777777));
    private static final Color panelDarkColor = UI.General.getPanelDarkColor();
    private static final Color panelLightColor = UI.General.getPanelLightColor();
    private static final Color rowBackgroundAlt = UI.General.getRowBackgroundColor(1);
    /**
     * Both theme checks run once at class load, so a theme change later in the session does not
     * update fallbackColor or themeTextColor.
     */
    private static final Color fallbackColor = GuiUtilities.isDarkThemedUI() ? Color.BLACK : Color.GRAY;
    /**
     * This reads textColor through getTextColor during static initialization, which works only
     * because textColor is declared above it; moved below, it would still be null here.
     */
    private static final Color themeTextColor = GuiUtilities.isDarkThemedUI() ? Color.BLACK : ColorPalette.getTextColor();
    private static final Color lightPanelBackground = new UI.ThemeInvertedColor(new Color(235,235,245), UI.General.getPanelContentBackgroundColor());
    private static final Color dimOverlay = new UI.ThemeInvertedColor(new Color(.15f,.15f,.15f,.67f));
    private static final Color panelContentBackground = UI.General.getPanelContentBackgroundColor();
    /**
     * The order of these six colors sets the order ColorCycler hands them out in.
     */
    private static final Color[] chartPalette = new Color[] {
            Color.YELLOW,
            Color.CYAN,
            Color.ORANGE,
            Color.RED,
            Color.GREEN,
            Color.MAGENTA,
    };

    /**
     * Each cycler keeps its own position, so separate instances start at yellow independently. It
     * yields 18 distinct values before repeating: six base colors, then the same six darkened
     * once, then darkened twice.
     */
    public static class ColorCycler {
        private int index = 0;
        private int shade = 0;
        private final List<Color> colors = Arrays.stream(chartPalette).map(UI.ThemeInvertedColor::new)
                .collect(Collectors.toList());
        public String nextHex() {

            // The wrap is checked before reading, so index is always in range at the get. For
            // example, the seventh call finds index 6 equal to the size, resets it to 0 and moves
            // to shade 1, returning darkened yellow.
            if(index == colors.size()) {
                index = 0;
                shade++;
                // Only three shades
                if(shade > 2) {
                    shade = 0;
                }
            }
            Color output;
            switch(shade) {
                case 0 -> output = colors.get(index++);
                case 1 -> output = colors.get(index++).darker();
                case 2 -> output = colors.get(index++).darker().darker();
                // Unreachable while the wrap above keeps shade between 0 and 2.
                default -> throw new IllegalStateException("Unexpected value: " + shade);
            }
            // Writes lowercase two-digit hex and drops alpha; for example successColor (76,176,81)
            // becomes "#4cb051".
            return String.format("#%02x%02x%02x",output.getRed(), output.getGreen(), output.getBlue());
        }
    }

    public static Color getPanelContentBackground() {
        return panelContentBackground;
    }

    public static Color getLightPanelBackground() {
        return lightPanelBackground;
    }

    public static Color getRowBackground() {
        return rowBackground;
    }

    public static Color getWarningBorder() {
        return warningBorder;
    }

    public static Color getWarningBackground() {
        return warningBackground;
    }

    public static Color getSuccessColor() {
        return successColor;
    }

    public static Color getErrorColor() {
        return errorColor;
    }

    public static Color getCreamColor() {
        return creamColor;
    }

    public static Color getHyperlinkColor() {
        return hyperlinkColor;
    }

    public static Color getBorderDarkColor() {
        return borderDarkColor;
    }

    public static Color getTextColor() {
        return textColor;
    }

    public static Color getLightShadow() {
        return lightShadow;
    }

    public static Color getMediumGray() {
        return mediumGray;
    }

    public static Color getPanelDarkColor() {
        return panelDarkColor;
    }

    public static Color getPanelLightColor() {
        return panelLightColor;
    }

    public static Color getShadowColor() {
        return shadowColor;
    }

    public static Color getRowBackgroundAlt() {
        return rowBackgroundAlt;
    }

    public static Color getFallbackColor() {
        return fallbackColor;
    }

    public static Color getThemeTextColor() {
        return themeTextColor;
    }

    public static Color getDimOverlay() {
        return dimOverlay;
    }

    /**
     * Alpha from 0 to 255 is divided by 255.0 to give a fraction, which %f prints with six
     * decimals; an opaque successColor gives rgba(76,176,81,1.000000).
     */
    public static String toRgbaString(Color color) {
        return String.format("rgba(%d,%d,%d,%f)", color.getRed(), color.getGreen(),color.getBlue(),color.getAlpha()/255.0f);
    }
}
