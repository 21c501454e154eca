/*
 * Supplies the default colours for each role: fixed neutral, background, highlight, primary and
 * secondary colours, and a line colour chosen by whether the line lies on the principal diagonal.
 * Subclasses override single getters; getMidColor reads getBackgroundColor through dynamic
 * dispatch, so a subclass that changes only the background also shifts the mid colour.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class BaseColorScheme implements ColorScheme{

    @Override
    public String toString() {
        // Subclasses that do not override this show their simple class name as the label.
        return getClass().getSimpleName();
    }

    @Override
    public Color getNeutralColor() {
        return Color.gray;
    }

    @Override
    public Color getBackgroundColor() {
        return Color.white;
    }

    @Override
    public Color getHighlightColor() {
        return new Color(128, 128, 128, 128);
    }

    @Override
    public Color getLineColor(Line line) {
        if(line.diagonalType == Line.DiagonalType.PRINCIPAL_DIAGONAL) {
            return Color.blue;
        }
        return Color.green;
    }

    @Override
    public Color getPrimaryColor() {
        return new Color(64, 192, 192, 128);
    }

    @Override
    public Color getSecondaryColor() {
        return new Color(128, 144, 160, 128);
    }

    @Override
    public Color getMidColor() {
        // pulls each channel of the base colour down by half its distance from the background
        Color mid = new Color(177, 193, 221, 128);
        // Going through the overridable getter matters: on white (255) red becomes 177 - 78/2 =
        // 138, green 162 and blue 204, while on a black background the result is 89, 97, 111.
        Color background = getBackgroundColor();
        return new Color(mid.getRed() - (Math.abs(background.getRed() - mid.getRed())/2),
                mid.getGreen() - (Math.abs(background.getGreen() - mid.getGreen())/2),
                mid.getBlue() - (Math.abs(background.getBlue() - mid.getBlue())/2),
                128);
    }
}
