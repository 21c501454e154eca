/*
 * Abstract base for schemes that take every background from another scheme, a behaviour subclasses
 * cannot change. The description is the subclass's base name followed by the wrapped scheme's
 * description in parentheses.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

abstract class WrappingColorScheme extends ColorScheme{

    protected final ColorScheme wrapped;

    public WrappingColorScheme(ColorScheme wrapped) {
        this.wrapped = wrapped;
    }

    public final Color getBackgroundColor(char c) {
        return wrapped.getBackgroundColor(c);
    }

    public abstract String getBaseName();

    @Override
    final String getDescription() {
        return getBaseName() + " (" + wrapped.getDescription() + ")";
    }

}
