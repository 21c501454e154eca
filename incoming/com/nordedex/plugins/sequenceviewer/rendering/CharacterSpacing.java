package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * Spacing added around residue characters.
 */
public final class CharacterSpacing {
    private CharacterSpacing() {
    }

    /** @return the extra vertical space below characters of this point size: a tenth, at least 1 */
    public static int getExtraSpacing(int pointSize) {
        return Math.max(1, pointSize / 10);
    }
}
