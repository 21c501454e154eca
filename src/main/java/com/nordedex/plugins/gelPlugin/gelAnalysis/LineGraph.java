/*
 * Draws an integer series as a scaled polyline and marks local peaks in red. The constructor
 * stores the array, finds its largest value for vertical scaling, and computes the peak indices
 * once. paintComponent then reads those fields on each repaint, and getMaxima exposes the same
 * list.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class LineGraph extends JPanel {

    private int[] points;

    private List<Integer> maxima;

    private int maxValue;
    /**
     * Half-width of the neighbourhood checked around each candidate index.
     */
    private static int MAXIMA_WINDOW_SIZE = 4;

    public LineGraph(int[] points) {
        this.points = points;
        maxValue = getMaxValue(points);
        calculateMaxima();
    }

    public List<Integer> getMaxima() {
        return maxima;
    }

    private void calculateMaxima() {
        maxima = new ArrayList<Integer>();
        // Indices within the window of either end are skipped, so a series of length 8 or less
        // yields no maxima.
        for (int i=MAXIMA_WINDOW_SIZE; i < points.length - MAXIMA_WINDOW_SIZE; i++) {
            int energy = 0;
            int secondLargest = 0;
            // With a half-width of 4, candidate i is compared against points i-4 through i+3.
            for (int j = i-MAXIMA_WINDOW_SIZE; j < i+MAXIMA_WINDOW_SIZE; j++) {
                // Summed squared differences from the centre; for example, one neighbour lying 7
                // below the centre adds 49, which exceeds the threshold of 40.
                energy += (points[j]-points[i]) * (points[j]-points[i]);
                if (j != i)
                    secondLargest = Math.max(secondLargest, points[j]);
            }
            // Using >= lets adjacent points of a flat-topped peak each be recorded.
            if (points[i] >= secondLargest && energy > 10*MAXIMA_WINDOW_SIZE)
                maxima.add(i);
        }
    }

    private static int getMaxValue(int[] points) {
        // Starting at 0 means an empty or all-negative array gives 0.
        int max = 0;
        for (int i : points) {
            max = Math.max(max, i);
        }
        return max;
    }

    @Override
    public void paintComponent(Graphics g) {
        int width = getWidth(), height = getHeight();
        double xScale = width / (double)points.length;
        double yScale = height / (double)maxValue;
        for (int j=1; j < points.length; j++) {
            g.setColor(Color.black);
            // Y is flipped because screen coordinates grow downward, so a point equal to maxValue
            // is drawn at the top edge.
            g.drawLine((int)(xScale*(j-1)), height-(int)(yScale*points[j-1]), (int)(xScale*j), height-(int)(yScale*points[j]));
            if (maxima != null && maxima.contains(j)) {
                g.setColor(Color.red);
                // A 3x3 square centred on the peak's vertex.
                g.fillRect((int)(xScale*j)-1, height-(int)(yScale*points[j])-1, 3, 3);
            }
        }
    }
}
