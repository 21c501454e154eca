/*
 * Reuses the fluoro line and overlay colours with a black background; the mid colour stays yellow
 * because FluoroScheme ignores the background.
 */
package unnamed;

import java.awt.Color;

public class FluoroOnBlackScheme extends FluoroScheme{

    @Override
    public String toString() {
        return super.toString() + " on Black";
    }

    @Override
    public Color getBackgroundColor() {
        return Color.black;
    }
}
