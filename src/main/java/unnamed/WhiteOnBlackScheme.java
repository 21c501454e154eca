/*
 * Draws every line white on a black background; it extends BaseColorScheme directly, so its mid
 * colour is the base blend computed against black.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class WhiteOnBlackScheme extends BaseColorScheme{

    @Override
    public String toString() {
        return "White on Black";
    }

    @Override
    public Color getLineColor(Line line) {
        return Color.white;
    }

    @Override
    public Color getBackgroundColor() {
        return Color.black;
    }
}
