package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes a stipple pattern made of steps and the colors to draw for each step.
 */
interface StipplePattern {

    /**
     * Renders as one step of the stipple pattern
     * @param g2 the graphics to render on
     * @param step the step to render
     * @return the delay before the next step should be rendered, or <b>0</b> if that was the last step
     */
    int drawStep(Graphics2D g2, int step);

    /**
     * <p>
     * A stipple pattern that cycles round a series of colors, spending 7 steps on each color.
     * </p><p>
     * For each color it draws a single pixel, then a cross that grows and shrinks again (the largest cross
     * also gets a square outline around the centre), then a single pixel again, followed by one step
     * in which nothing is drawn.
     * </p>
     */
    static class ColorCyclePattern implements StipplePattern {

        /**
         * Number of steps in the pattern
         */
        private final int stepCount;
        private final List<Color> colors;

        public ColorCyclePattern(Color... colors) {
            this.colors = new ArrayList<Color>(Arrays.asList(colors));
            // Each color owns 7 consecutive steps, so 3 colors give steps 0 to 20; a step at or
            // beyond that throws from colors.get.
            this.stepCount = this.colors.size() * 7;
        }

        public ColorCyclePattern(List<Color> colors) {
            this.colors = new ArrayList<Color>(colors);
            this.stepCount = colors.size() * 7;
        }

        @Override
        public int drawStep(Graphics2D g2, int step) {
            int x = 0;
            int y = 0;

            g2.setColor(colors.get(step / 7));

            // Step 6 of each color draws nothing, leaving a blank frame before the next color.
            switch(step % 7) {
                case 0:
                    g2.fillRect(x, y, 1, 1);
                    break;
                case 1:
                    drawCross(g2, x, y, 1);
                    break;
                case 2:
                    drawCross(g2, x, y, 3);
                    // This outline frames the centre pixel, giving the largest frame a box.
                    g2.drawRect(x - 1, y - 1, 2, 2);
                    break;
                case 3:
                    drawCross(g2, x, y, 2);
                    break;
                case 4:
                    drawCross(g2, x, y, 1);
                    break;
                case 5:
                    g2.fillRect(x, y, 1, 1);
                    break;
            }

            // 0 signals that the last step of the pattern has been drawn
            return (step < stepCount - 1) ? 100 : 0;

        }

        /**
         * The arms start beside the centre pixel, so each arm is radius pixels long and the centre
         * is left to the single-pixel steps.
         */
        private static void drawCross(Graphics2D g2, int x, int y, int radius) {
            g2.fillRect(x - radius, y, radius, 1);
            g2.fillRect(x + 1, y, radius, 1);
            g2.fillRect(x, y - radius, 1, radius);
            g2.fillRect(x, y + 1, 1, radius);
        }

    }

}
