/*
 * Holds colour constants, read from the look-and-feel's UI.General when the class loads, and small
 * styling helpers for global search components. Several constants repeat the same source colour
 * under other names.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Colours and styling helpers for the global search components.
 */
final class SearchStyles {
  private SearchStyles() {}

  public static final Color panelBackground = UI.General.getPanelContentBackgroundColor();
  public static final Color panelLight = UI.General.getPanelLightColor();
  public static final Color selectionBackground = UI.General.getCellSelectionBackgroundColor();
  /**
   * A fixed colour that does not come from the look-and-feel.
   */
  public static final Color errorRed = new Color(0xC91B1B);

  public static final Color textColor = UI.General.getTextColor();
  public static final Color textSecondary = UI.General.getTextSecondaryColor();
  public static final Color subtleText = UI.General.getTextSecondaryColor();
  public static final Color hintText = subtleText;
  public static final Color borderDark = UI.General.getBorderDarkColor();
  public static final Color borderLight = UI.General.getBorderLightColor();

  public static final Color panelLightAlt = UI.General.getPanelLightColor();
  public static final Color borderLightAlt = UI.General.getBorderLightColor();
  public static final Color textColorAlt = textColor;

  /**
   * Each call takes one point off the current size, so repeated calls shrink the font further, for
   * example 12 to 11 to 10.
   */
  public static void shrinkFont(JComponent component) {
    Font newFont = component.getFont();
    newFont = newFont.deriveFont(newFont.getSize() - 1F);
    component.setFont(newFont);
  }

  /**
   * Calling this twice shrinks the font twice.
   */
  public static void styleSecondaryText(JComponent component) {
    shrinkFont(component);
    component.setForeground(textSecondary);
  }

  public static void styleOpaquePanel(JPanel panel) {
    panel.setOpaque(true);
    panel.setBackground(panelBackground);
  }
}
