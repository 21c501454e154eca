/*
 * Draws every character except dots in one color given at construction, with no background.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeFixed extends ColorScheme {
  private Color fixedColor;
  private String label;

  /**
   * The label passed here becomes the scheme name.
   */
  public ColorSchemeFixed(final Color fixedColor, final String label){
    this.fixedColor = fixedColor;
    this.label = label;
  }

  @Override
  public Color foregroundColor(char ch) {
    if(ch=='.') {
      return Color.lightGray;
    } else {
      return fixedColor;
    }
  }

  @Override
  public Color backgroundColor(char ch) {
    return null;
  }

  @Override
  public String getSchemeName() {
    return label;
  }
}
