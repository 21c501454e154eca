/*
 * Base for color schemes that wrap another scheme. The name is the wrapped scheme's name plus a
 * suffix, and residue colors always come from the wrapped scheme. Subclasses cannot override this.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

abstract class ForegroundDecoratorScheme extends ColorScheme {

    protected final ColorScheme backgroundScheme;

    public ForegroundDecoratorScheme(ColorScheme backgroundScheme, String name, String description) {
        super(backgroundScheme.getName() + name, description);
        this.backgroundScheme = backgroundScheme;
    }

    @Override
    public final Color getResidueColor(char residue) {
        return backgroundScheme.getResidueColor(residue);
    }
}
