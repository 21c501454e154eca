/*
 * Draws an annotation as a wavy band along its centre line. It uses the same shadow,
 * gradient-or-flat fill and outline steps as the arrow renderer, with polygons from
 * buildWavePolygon. The wave follows a fixed 10-step cycle read from STEP_X and STEP_Y. Each step
 * moves x forward and sets y as an offset from the centre line. The band is closed by walking the
 * same points back with the opposite vertical offset.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;

import java.awt.Polygon;

/**
 * Renders annotations as a zig-zag wave.
 */
class ZigZagRenderer extends AnnotationRenderer {

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getLayoutOffset(boolean isTranslated, int frame, double residueWidth, int annotationHeight, SequenceAnnotationInterval currentInterval) {
        // A fixed height of 10 pixels, used here only to place the gradient.
        return 10;
    }

    @Override
    public void drawAnnotation(RenderContext renderContext) {
        int halfLayoutOffset = getLayoutOffsetFor(renderContext) / 2;
        int top = renderContext.y - halfLayoutOffset;
        int bottom = top + getLayoutOffsetFor(renderContext);
        GeneiousGraphics2D g = renderContext.graphics;

        g.setColor(renderContext.secondaryColor);
        // The shadow uses thickness 4, so it reaches 2 pixels either side of the wave, while the
        // main shape reaches 1. This leaves a one-pixel rim.
        g.fillPolygon(buildWavePolygon(renderContext.startX - 1, renderContext.endX + 1, renderContext.y, 4));

        Polygon baseArrow =buildWavePolygon(renderContext.startX - 2, renderContext.endX + 1, renderContext.y, 2);

        if(renderContext.graphics2D != null) {
            PaintUtils.paintGradientShape(renderContext.lighterColor, renderContext.baseColor, renderContext.baseColor, baseArrow, renderContext.graphics2D, renderContext.startX, top + 1, renderContext.endX, (top + bottom) / 2  + 1, false);
        }
        else {
            g.setColor(renderContext.baseColor);
            g.fillPolygon(baseArrow);
        }

        g.setColor(renderContext.primaryColor);
        g.drawPolygon(baseArrow);
    }

    /**
     * One cycle moves 18 pixels along x. The y values are offsets from the centre line, not
     * running totals, so the wave peaks 2 pixels above and below it.
     */
    private static final int[] STEP_X = new int[] {1,2,3,2,1,1,2,3,2,1};
    private static final int[] STEP_Y = new int[] {-1,-2,-2,-1,0,1,2,2,1,0};

    private static Polygon buildWavePolygon(int startX, int endX, int y, int thickness) {
        // Each step moves at least one pixel, so endX - startX + 1 slots hold every point. This
        // needs endX >= startX; a negative size would make array creation throw.
        int[] pointsX = new int[endX-startX+1];
        int[] pointsY = new int[endX-startX+1];

        int numPoints;
        int currentX = startX;
        int currentY = y;
        {
            int index = 0;
            // Starting at step 9 (dx 1, dy 0) keeps the first step on the centre line before the
            // next cycle rises.
            int stepIndex = 9;
            pointsX[index] = currentX;
            pointsY[index] = currentY;
            index++;
            while(currentX < endX) {
                currentX += STEP_X[stepIndex];
                // The last step is clamped so the wave ends exactly at endX.
                if(currentX > endX) {
                    currentX = endX;
                }
                pointsX[index] = currentX;
                pointsY[index] = currentY + STEP_Y[stepIndex];

                index++;
                stepIndex++;
                if(stepIndex >= STEP_X.length) {
                    stepIndex = 0;
                }
            }
            numPoints = index;
        }

        Polygon polygon = new Polygon();
        for(int i = 0; i < numPoints; i++) {
            // Top edge, offset upward by half the thickness (1 pixel for thickness 2).
            polygon.addPoint(pointsX[i], pointsY[i] -  thickness / 2);
        }
        // The bottom edge is added in reverse, so the outline returns along the wave without
        // crossing itself.
        for(int i = numPoints - 1; i >= 0; i--) {
            polygon.addPoint(pointsX[i], pointsY[i] + thickness / 2);
        }
        return polygon;
    }
}
