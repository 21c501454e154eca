/*
 * Draws a fixed-height annotation glyph as a wavy ribbon along the annotation span. wavePolygon
 * walks a ten-step pattern along x to trace a centre line, then offsets it up and down to give the
 * ribbon its thickness. A 4-pixel copy in the outline color is filled first. Then the 2-pixel main
 * ribbon gets a gradient shadow or flat fill and is traced in the border color.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.rendering.ShadowPainter;

import java.awt.Polygon;

class WaveGlyphRenderer extends AnnotationGlyph {
    @Override public boolean isFilled() {
        return false;
    }

    @Override
    public int getLength(boolean horizontal, int viewWidth, double zoomFactor, int baseLength, SequenceAnnotationInterval interval) {
        return 10;
    }

    @Override public void draw(DrawContext context) {
        int vleft = context.center - getLengthFor(context) / 2;
        int vright = vleft + getLengthFor(context);

        GeneiousGraphics2D graphics = context.graphics;
        graphics.setColor(context.outlineColor);
        Polygon result = wavePolygon(context.start - 1, context.end + 1, context.center, 4);
        graphics.fillPolygon(result);
        final Polygon main_polygon = wavePolygon(context.start - 2, context.end + 1, context.center, 2);
        if(context.graphics2D != null) {
            ShadowPainter.paintGradientShadow(context.shadeTop, context.fillColor, context.fillColor,
                    main_polygon, context.graphics2D, context.start, vleft + 1, context.end, (vright + vleft) / 2 + 1, false);
        }
        else {
            graphics.setColor(context.fillColor);
            graphics.fillPolygon(main_polygon);
        }
        graphics.setColor(context.borderColor);
        graphics.drawPolygon(main_polygon);

    }

    /**
     * These arrays describe one wave period: x advances 18 pixels over ten steps while y rises 2
     * above the centre and falls 2 below it.
     */
    private static final int[] STEP_X = new int[] {1, 2, 3, 2, 1, 1, 2, 3, 2, 1};
    private static final int[] STEP_Y = new int[] {-1, -2, -2, -1, 0, 1, 2, 2, 1, 0};

    private static Polygon wavePolygon(int left, int right, int center, int thickness) {
        // Each step advances x by at least 1 and the loop stops once x reaches right, so at most
        // right - left + 1 points are stored.
        int[] xs = new int[right - left + 1];
        int[] ys = new int[right - left + 1];
        int index = 0;
        int x = left;
        // Starting at step 9 makes the first move 1 pixel flat before the wave climbs. Example
        // with left 0 and right 5: the points are (0,c), (1,c), (2,c-1), (4,c-2) and (5,c-2), the
        // last clamped from 7.
        int i = 9;
        xs[index] = x;
        ys[index] = center;
        index++;
        while(x < right) {
            x += STEP_X[i];
            if(x > right) {
                x = right;
            }
            xs[index] = x;
            ys[index] = center + STEP_Y[i];
            index++;
            i++;
            if(i >= STEP_X.length) i = 0;
        }

        Polygon polygon = new Polygon();
        for(int j=0; j<index; ++j) {
            // Adds the top edge left to right and then the bottom edge right to left, each shifted
            // by thickness/2 to close the ribbon; thickness 2 gives ±1.
            polygon.addPoint(xs[j], ys[j] - thickness / 2);
        }
        for(int j=index-1; j >= 0; --j) {
            polygon.addPoint(xs[j], ys[j] + thickness / 2);
        }

        return polygon;
    }
}
