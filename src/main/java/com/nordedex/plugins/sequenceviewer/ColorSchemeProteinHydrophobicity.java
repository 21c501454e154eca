/*
 * Protein scheme that turns the value ProteinProperties.a returns for a letter into a background
 * color, with text chosen to contrast.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ProteinProperties;

import java.awt.Color;

public final class ColorSchemeProteinHydrophobicity extends ColorScheme {
  // maps hydrophobicity to background color red (1.0) -> blue (0.0)
  private boolean alternateScale;
  public ColorSchemeProteinHydrophobicity(boolean alternateScale){
    this.alternateScale = alternateScale;
  }
  @Override
  public Color backgroundColor(char ch) {
    // Characters for which this returns null get no background and black text.
    Double hydrophobicity = ProteinProperties.a(ch);
    if(hydrophobicity == null) {
      return null;
    } else {
      double h = hydrophobicity;
      // The alternate scale blends around gray; h of 0.5 gives (195,135,195), while the default
      // scale gives (127,0,128).
      if(alternateScale) return new Color(135 + (int)(h * 120), 135, 255 - (int)(h * 120));

      // h must lie in 0..1, since the Color constructor rejects components outside 0..255.
      return new Color((int)(h * 255), 0, 255 - (int)(h * 255));
    }
  }

  @Override
  public Color foregroundColor(char ch) {
    if(ch == '.') {
      return Color.lightGray;
    } else if(ProteinProperties.a(ch) == null) {
      return Color.BLACK;
    } else if(ch == '-' || ch == '?') {
      return Color.BLACK;
    } else {
      return Color.WHITE;
    }
  }

  @Override
  public String getSchemeName() {
    return "Hydrophobicity";
  }

  @Override
  public String getShortName() {
    return getSchemeName();
  }

}
