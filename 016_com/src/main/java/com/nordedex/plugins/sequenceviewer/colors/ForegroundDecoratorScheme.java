/*
 * Base for schemes that reuse another scheme's backgrounds: background lookups always go to the
 * wrapped scheme and cannot be overridden, and the name is that scheme's name plus nameSuffix.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

abstract class ForegroundDecoratorScheme extends ColorScheme {
    protected final ColorScheme backgroundScheme;
    public ForegroundDecoratorScheme(ColorScheme scheme, String nameSuffix, String description) {
        super(scheme.getName()+nameSuffix, description);
        this.backgroundScheme = scheme;
    }

    @Override
    public final Color lookupBackgroundColor(char residue) {
        return backgroundScheme.lookupBackgroundColor(residue);
    }
}
