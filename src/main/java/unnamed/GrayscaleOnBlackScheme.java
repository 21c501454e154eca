/*
 * Lines brighten from dark gray toward white as they grow longer, drawn on the black background
 * inherited from ClassicOnBlackScheme.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class GrayscaleOnBlackScheme extends ClassicOnBlackScheme {

    @Override
    public String toString() {
        return "Grayscale on Black";
    }

    @Override
    public Color getLineColor(Line line) {
        // The 0.1 floor keeps length-1 lines visible against black, and a length of 91 reaches
        // full white (0.1 + 90/100).
        float intensity = Math.max(Math.min(0.1f + (line.length - 1.0f)/100, 1), 0);
        return new Color(
                intensity,
                intensity,
                intensity
        );
    }
}
