/*
 * Gathers the colours used by the validation results views into static constants. All of them are
 * computed once, at class initialization. The theme-dependent choices are fixed from then on: the
 * UI.General lookups and the dark-theme checks for dividerColor and borderColor. The getters
 * return the shared Color instances.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;

class ValidationColors {
    private static final Color evenRowBackground = UI.General.getRowBackgroundColor(0);
    private static final Color warningBorderColor = UI.General.getWarningBorder();
    private static final Color warningBackgroundColor = UI.General.getWarningBackground();
    /**
     * The valid green and invalid red are plain RGB colours that are not wrapped in
     * UI.ThemeInvertedColor, unlike the cream and shade colours.
     */
    private static final Color validGreen = new Color(76, 176, 81);
    private static final Color invalidRed = new Color(222, 89, 101);
    private static final Color lightCream = new UI.ThemeInvertedColor(new Color(247, 241, 227));
    private static final Color hyperlinkColor = UI.General.getTextHyperlinkColor();
    /**
     * The shades are black at rising alpha levels: faint 0.08, light 0.12 and medium 0.28. The
     * medium shade is used for the dashed outlines, so it must stay visibly stronger than the row
     * dividers.
     */
    private static final Color faintShade = new UI.ThemeInvertedColor(new Color(0f, 0f, 0f, .08f));
    private static final Color mediumShade = new UI.ThemeInvertedColor(new Color(0f, 0f, 0f, .28f));
    private static final Color textColor = UI.General.getTextColor();
    private static final Color lightShade = new UI.ThemeInvertedColor(new Color(0f, 0f, 0f, .12f));
    private static final Color grayColor = new UI.ThemeInvertedColor(Color.decode("#777777"));
    private static final Color panelDarkColor = UI.General.getPanelDarkColor();
    private static final Color panelLightColor = UI.General.getPanelLightColor();
    private static final Color oddRowBackground = UI.General.getRowBackgroundColor(1);
    private static final Color dividerColor = GuiUtilities.isDarkThemedUI() ? Color.BLACK : Color.GRAY;
    /**
     * Static fields initialize in declaration order. borderColor reads textColor through its
     * getter, so textColor must stay declared above this line; otherwise the getter would return
     * null here.
     */
    private static final Color borderColor = GuiUtilities.isDarkThemedUI() ? Color.BLACK : ValidationColors.getTextColor();


    static Color getEvenRowBackground() {
        return evenRowBackground;
    }

    static Color getWarningBorderColor() {
        return warningBorderColor;
    }

    static Color getWarningBackgroundColor() {
        return warningBackgroundColor;
    }

    static Color getValidGreen() {
        return validGreen;
    }

    static Color getInvalidRed() {
        return invalidRed;
    }

    static Color getLightCream() {
        return lightCream;
    }

    static Color getHyperlinkColor() {
        return hyperlinkColor;
    }

    static Color getFaintShade() {
        return faintShade;
    }

    static Color getTextColor() {
        return textColor;
    }

    static Color getLightShade() {
        return lightShade;
    }

    static Color getGrayColor() {
        return grayColor;
    }

    public static Color getPanelDarkColor() {
        return panelDarkColor;
    }

    public static Color getMediumShade() {
        return mediumShade;
    }

    public static Color getPanelLightColor() {
        return panelLightColor;
    }

    public static Color getOddRowBackground() {
        return oddRowBackground;
    }

    public static Color getDividerColor() {
        return dividerColor;
    }

    public static Color getBorderColor() {
        return borderColor;
    }
}
