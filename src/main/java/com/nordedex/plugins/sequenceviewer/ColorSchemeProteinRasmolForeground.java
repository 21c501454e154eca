/*
 * Protein scheme that draws each amino-acid letter's text in the same fixed RGB color the
 * background variant uses as fill, with no background.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public class ColorSchemeProteinRasmolForeground extends ColorScheme {

    @Override
    public Color foregroundColor(char ch) {
        // Dots are light gray; each listed letter takes its table color and anything else is
        // black.
        if(ch=='.') {
          return Color.lightGray;
        } else if(ch=='A') {
          // Letters that share a color here (D/E, I/L/V, K/R, N/Q, S/T, C/M, F/Y) share it in the
          // background table too.
          return new Color(200,200,200);       
        } else if (ch=='C') {
          return new Color(230,230,0);
        } else if (ch=='D') {
          return new Color(230,10,10);
        } else if (ch=='E') {
          return new Color(230,10,10);
        } else if (ch=='F') {
          return new Color(50,50,170);
        } else if (ch=='G') {
          // G's near-white (235,235,235) text has little contrast on a light background.
          return new Color(235,235,235);
        } else if (ch=='H') {
          return new Color(130,130,210);
        } else if (ch=='I') {
          return new Color(15,130,15);
        } else if (ch=='K') {
          return new Color(20,90,255);
        } else if (ch=='L') {
          return new Color(15,130,15);
        } else if (ch=='M') {
          return new Color(230,230,0);
        } else if (ch=='N') {
          return new Color(0,220,220);
        } else if (ch=='P') {
          return new Color(220,150,130);
        } else if (ch=='Q') {
          return new Color(0,220,220);
        } else if (ch=='R') {
          return new Color(20,90,255);
        } else if (ch=='S') {
          return new Color(250,150,0);
        } else if (ch=='T') {
          return new Color(250,150,0);
        } else if (ch=='V') {
          return new Color(15,130,15);
        } else if (ch=='W') {
          return new Color(180,90,180);
        } else if (ch=='Y') {
          return new Color(50,50,170);
        } else {
          return Color.black;
        }
    }

  @Override
  public Color backgroundColor(char ch) {
    // No background for any character, so only the text carries the color.
    return null;
  }

  @Override
  public String getSchemeName() {
        return "RasMol foreground";
    }

  @Override
  public String getShortName() {
    // Shares its short name with the background variant.
    return "RasMol";
  }

}
