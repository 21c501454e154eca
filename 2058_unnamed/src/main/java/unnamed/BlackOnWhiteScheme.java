package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.DotPlotLine;

import java.awt.Color;

/**
 * Keeps the inherited white background.
 */
public class BlackOnWhiteScheme extends BaseColorScheme{
    @Override
    public String toString() {
        return "Black on White";
    }

    /**
     * Every line is black, whatever its diagonal type.
     */
    @Override
    public Color getLineColor(DotPlotLine line) {
        return Color.black;
    }

}
