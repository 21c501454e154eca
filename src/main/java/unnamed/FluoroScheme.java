/*
 * Bright palette with cyan principal-diagonal lines, magenta for other lines, and half-transparent
 * pure blue and yellow as the primary and secondary colours.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class FluoroScheme extends BaseColorScheme{
    @Override
    public String toString() {
        return "Fluoro";
    }

    @Override
    public Color getLineColor(Line line) {
        if(line.diagonalType == Line.DiagonalType.PRINCIPAL_DIAGONAL) {
            return Color.cyan;
        }
        return Color.magenta;
    }

    @Override
    public Color getPrimaryColor() {
        return new Color(0, 0, 255, 128);
    }

    @Override
    public Color getSecondaryColor() {
        return new Color(255, 255, 0, 128);
    }

    @Override
    public Color getMidColor() {
        // Uses the secondary yellow rather than the base class's blend with the background, so a
        // changed background leaves this colour unchanged.
        return getSecondaryColor();
    }
}
