/*
 * Keeps the length-graded classic line colours and swaps only the background to black, which also
 * darkens the inherited mid colour.
 */
package unnamed;

import java.awt.Color;

public class ClassicOnBlackScheme extends ClassicScheme{
    @Override
    public String toString() {
        return super.toString() + " on Black";
    }

    @Override
    public Color getBackgroundColor() {
        return Color.black;
    }
}
