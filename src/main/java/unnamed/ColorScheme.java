/*
 * Lists the colour roles a renderer can ask for: six fixed colours and one colour computed for
 * each line.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public interface ColorScheme {
    public Color getNeutralColor();

    public Color getBackgroundColor();

    public Color getHighlightColor();

    public Color getLineColor(Line line);

    public Color getPrimaryColor();
    public Color getSecondaryColor();
    public Color getMidColor();
}
