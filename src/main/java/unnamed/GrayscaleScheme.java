/*
 * Inverse of the black-background grayscale: lines darken as they grow longer, drawn on the
 * inherited white background.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class GrayscaleScheme extends ClassicScheme{

    @Override
    public String toString() {
        return "Grayscale";
    }

    @Override
    public Color getLineColor(Line line) {
        // One minus intensity means a length-1 line is a light 0.9 gray, and lines of length 91 or
        // more are black.
        float intensity =  Math.max(Math.min(0.1f + (line.length - 1.0f)/100, 1), 0);
        return new Color(
                1 - intensity,
                1 - intensity,
                1 - intensity
        );
    }
}
