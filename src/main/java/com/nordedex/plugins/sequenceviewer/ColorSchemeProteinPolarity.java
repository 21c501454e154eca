/*
 * Protein scheme that groups amino acids into polar, acidic, basic and hydrophobic classes.
 * backgroundColor gives each class one dark color, and foregroundColor gives white text to exactly
 * those letters so the text stays readable on the dark fill.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public final class ColorSchemeProteinPolarity extends ColorScheme {
  /**
   * The class colors come from the base palette, so they are the darkened green, red, blue and
   * yellow.
   */
  private Color polarColor = darkGreen;
  private Color acidicColor = darkRed;
  private Color basicColor = darkBlue;
  private Color hydrophobicColor = darkYellow;

  @Override
  public Color backgroundColor(char ch){
    // U (selenocysteine) is counted as polar along with C, N, Q, S, T and Y.
    if(ch=='C'|| ch == 'N' || ch == 'Q' || ch=='S' || ch == 'T' || ch =='U' || ch == 'Y') {
      return polarColor;
    }
      // aspartate and glutamate
    else if(ch=='D' || ch=='E') {
      return acidicColor;
    }
      // histidine, lysine && arginine
    else if(ch=='H' || ch=='K' || ch=='R') {
      return basicColor;
    }
      // non-polar
    else if(ch=='A' || ch=='F' || ch=='G' || ch=='I' || ch == 'L' || ch=='M' || ch=='P' || ch=='V' || ch=='W') {
      return hydrophobicColor;
    } else {
      // Letters in no class, such as X and gaps, get no background.
      return null;
    }
  }

  @Override
  public Color foregroundColor(char ch){
    if(ch=='.') return Color.lightGray;
    // polar
    else if(ch=='C'|| ch == 'N' || ch == 'Q' || ch=='S' || ch == 'T' || ch =='U' || ch == 'Y') {
      return Color.WHITE;
    }
      // aspartate and glutamate
    else if(ch=='D' || ch=='E') {
      return Color.WHITE;
    }
      // histidine, lysine && arginine
    else if(ch=='H' || ch=='K' || ch=='R') {
      return Color.WHITE;
    }
      // non-polar
    else if(ch=='A' || ch=='F' || ch=='G' || ch=='I' || ch == 'L' || ch=='M' || ch=='P' || ch=='V' || ch=='W') {
      return Color.WHITE;
    } else {
      // Unclassified characters keep black text, matching their missing background.
      return Color.BLACK;
    }
  }

  @Override
  public String getSchemeName() {
    return "Polarity";
  }

  @Override
  public String getShortName() {
    return getSchemeName();
  }

}
