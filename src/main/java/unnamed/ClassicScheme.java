/*
 * Grades line colour by length: principal-diagonal lines shift from blue toward red and other
 * lines from green toward yellow as they grow, reaching full strength at the scale length. Other
 * roles come from BaseColorScheme, and main prints sample colours.
 */
package unnamed;

import com.nordedex.plugins.emboss.dotplot.data.Line;

import java.awt.Color;

public class ClassicScheme extends BaseColorScheme {

    /**
     * Sets where the intensity saturates: a length of 1 or less gives 0, and a length of 101 or
     * more gives 1.
     */
    static final float scale = 100.0f;

    @Override
    public String toString() {
        return "Classic";
    }

    @Override
    public Color getLineColor(Line line) {
        // Clamping keeps the float channels within the 0 to 1 range that Color accepts; a length
        // of 51 gives 0.5, so principal lines get (0.5, 0.25, 0.5) and others get (0.5, 0.625, 0).
        float intensity = Math.max(Math.min((line.length - 1.0f)/scale, 1), 0);
        if(line.diagonalType == Line.DiagonalType.PRINCIPAL_DIAGONAL) {
            return new Color(
                    intensity,
                    0.25f,
                    1 - intensity
            );
        }
        return new Color(
                intensity,
                0.5f + intensity/4.0f,
                0
        );
    }

    /**
     * Prints the colour given to 100 pairs of lines, with the third constructor argument running
     * from 0 to 99 and the other arguments swapped between the two lines of each pair.
     */
    public static void main(String[] args) {
        ColorScheme scheme = new ClassicScheme();
        Color[] colors = new Color[100];
        Color[] otherColors = new Color[colors.length];
        for(int i = 0; i < colors.length; i++) {
            Line firstLine = new Line(-1, 0, i, 1);
            colors[i] = scheme.getLineColor(firstLine);
            System.out.println("Line " + firstLine + ", " + firstLine.diagonalType + ", length " + firstLine.length + "\n" +
            "Has color " + colors[i]);
            Line secondLine = new Line(-1, 1, i, 0);
            otherColors[i] = scheme.getLineColor(secondLine);
            System.out.println("Line " + secondLine + ", " + secondLine.diagonalType + ", length " + secondLine.length + "\n" +
                    "Has color " + otherColors[i]);
        }

        String str = "foo";
    }
}
