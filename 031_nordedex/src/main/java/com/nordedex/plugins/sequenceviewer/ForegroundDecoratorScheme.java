/*
 * Wraps another color scheme: each character's color comes unchanged from the wrapped scheme, and
 * the name joins the subclass's own scheme name with the wrapped scheme's name in parentheses.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

public abstract class ForegroundDecoratorScheme extends ColorScheme {
   
   private ColorScheme baseScheme;
   
   public ForegroundDecoratorScheme(ColorScheme baseScheme) {
      this.baseScheme = baseScheme; 
   }

   @Override
   public final Color getColor(char c) {
      return baseScheme.getColor(c);
   }

   @Override
   public final String getName() {
      return getSchemeName() + " (" + baseScheme.getName() + ")";
   }

   public abstract String getSchemeName();
}
