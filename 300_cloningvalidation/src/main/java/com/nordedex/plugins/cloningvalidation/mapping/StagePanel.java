/*
 * Draws a horizontal progress indicator: one filled circle per stage with its label above it,
 * joined by thick lines, with stages up to the current one in the text colour and the rest faded.
 * The stage index starts at 0 and moves through nextStage and previousStage, which repaint on the
 * event thread. Callers check isFirstStage or isFinalStage first, because stepping past either end
 * indexes outside the array.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JPanel;

public class StagePanel extends JPanel {

    public static class Stage {
        public String label;

        public Stage(String label) {
            this.label = label;
        }
    }

    private static final int CIRCLE_RADIUS = 6;
    private static final int LINE_WIDTH = 3;
    private static final int LINE_LENGTH = 120;
    private static final int SPACE_BETWEEN_LINE_AND_CIRCLE = 5;
    private final Stage[] stages;
    private int currentStageIndex;

    public StagePanel(Stage... stages) {

        assert stages.length >= 1;

        this.stages = stages;

        // Sums the circle widths, the joining segments, the wider of the two end labels (each
        // hangs half off its end) and 10. For three stages that is 3*12 + 2*(120+10) = 296 before
        // the labels.
        int preferredWidth = stages.length * CIRCLE_RADIUS * 2 + (stages.length - 1) * (LINE_LENGTH + SPACE_BETWEEN_LINE_AND_CIRCLE * 2) + Math.max(getStringWidth(stages[0].label),getStringWidth(stages[stages.length - 1].label)) + 10;
        // One line of text above a 12-pixel circle, plus 10.
        int preferredHeight = getFontMetrics(getFont()).getHeight() + CIRCLE_RADIUS * 2 + 10;
        setPreferredSize(new Dimension(preferredWidth, preferredHeight));
    }

    private int getStringWidth(String s) {
        return getFontMetrics(getFont()).stringWidth(s);
    }

    public Stage nextStage() {
        currentStageIndex ++;
        Stage current = stages[currentStageIndex];
        ThreadUtilities.invokeNowOrLater(this::repaint);
        return current;
    }

    public Stage previousStage() {
        currentStageIndex --;
        Stage current = stages[currentStageIndex];
        ThreadUtilities.invokeNowOrLater(this::repaint);
        return current;
    }

    public boolean isFirstStage() {
        return currentStageIndex == 0;
    }

    public boolean isFinalStage() {
        return currentStageIndex >= stages.length - 1;
    }

    /**
     * Also true on the final stage because of >=, and always true when there is a single stage at
     * index 0.
     */
    public boolean isPenultimateStage() {
        return currentStageIndex >= stages.length - 2;
    }

    @Override
    protected void paintComponent(Graphics uncastGraphics) {
        super.paintComponent(uncastGraphics);
        Graphics2D graphics = (Graphics2D) uncastGraphics;
        Boolean antialiasing = GuiUtilities.setAntialiasing(graphics, true);

        Color textColor = UI.General.getTextColor();
        // The same colour at alpha 100 out of 255.
        Color inactiveTextColor = new Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), 100);

        int totalWidth = stages.length * CIRCLE_RADIUS * 2 + (stages.length - 1) * (LINE_LENGTH + SPACE_BETWEEN_LINE_AND_CIRCLE * 2);
        int panelWidth = getBounds().width;
        int panelHeight = getBounds().height;

        // Starts half the row width left of centre; each circle is centred on currentX.
        int currentX = panelWidth / 2 - totalWidth / 2;
        // Circles sit three quarters of the way down; labels are drawn one font height above the
        // circle centre.
        int yAxis = panelHeight * 3 / 4;

        Color currentColor = textColor;
        graphics.setColor(currentColor);
        Stroke originalStroke = graphics.getStroke();

        for(int i = 0; i < stages.length; i++) {
            int stringWidth = getStringWidth(stages[i].label);
            int descent = getFontMetrics(getFont()).getHeight();

            graphics.fillOval(currentX - CIRCLE_RADIUS, yAxis - CIRCLE_RADIUS, CIRCLE_RADIUS * 2, CIRCLE_RADIUS * 2);
            graphics.drawString(stages[i].label, currentX - (stringWidth / 2), yAxis - descent);
            // The circle and label for index i are drawn before this switch, so stages 0 to
            // currentStageIndex are in full colour and every later line, circle and label is
            // faded. With currentStageIndex 1 of 3, circles 0 and 1 and the line between them are
            // in full colour, and the rest are faded.
            if (i >= currentStageIndex) {
                graphics.setColor(inactiveTextColor);
            }
            // No line follows the last circle.
            if (i == stages.length - 1) {
                continue;
            }
            int lineStart = currentX + CIRCLE_RADIUS + SPACE_BETWEEN_LINE_AND_CIRCLE;
            int lineFinish = lineStart + LINE_LENGTH;
            graphics.setStroke(new BasicStroke(LINE_WIDTH));
            graphics.drawLine(lineStart, yAxis, lineFinish, yAxis);
            graphics.setStroke(originalStroke);
            currentX = currentX + CIRCLE_RADIUS * 2 + LINE_LENGTH + SPACE_BETWEEN_LINE_AND_CIRCLE * 2;
        }

        GuiUtilities.setAntialiasing(graphics, antialiasing);
    }
}
