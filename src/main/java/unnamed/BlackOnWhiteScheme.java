/*
 * Keeps the base palette and white background but draws every line black, whatever its diagonal
 * type or length.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class BlackOnWhiteScheme extends BaseColorScheme{
    @Override
    public String toString() {
        return "Black on White";
    }

    @Override
    public Color getLineColor(Line line) {
        return Color.black;
    }

}
