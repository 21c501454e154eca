/*
 * Draws trace data as colored polylines. Row 0 of the values gives the x positions, and each later
 * row is one trace, drawn in the color at its index. Zoom multiplies the x positions and the
 * preferred width, while SCALE multiplies sample heights. Both are set from outside and trigger a
 * repaint.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class MicrosatGraphPanel extends JPanel {

    private int[][] values;
    double SCALE = .05;
    /**
     * There are five colors, so data with more than five traces would run past this array.
     */
    static final Color[] colors = new Color[] {
        new Color(0, 0, 255, 192),
        new Color(0, 128, 0, 192),
        new Color(192, 192, 0, 224),
        new Color(192, 0, 0, 192),
        new Color(220, 90, 0, 192)
    };

    private double zoom = 1.0;

    public MicrosatGraphPanel(int[][] values) {
        this.values = values;
        // Scale animation thread; it is created but never started
        new Thread() {
            public void run() {
                double k = 0;
                while(true) {
                    SCALE = Math.sin(k);
                    k+=0.01;
                    while(k > Math.PI * 2) {
                        k-= Math.PI * 2;
                    }
                    repaint();
                    ThreadUtilities.sleep(30);
                }
            }
        };
    }

    public void paintComponent(Graphics g) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle clip = g.getClipBounds();

        // Each trace gets a point buffer of width+100 entries; pos counts how many points are
        // actually filled.
        int[][] xPoints = new int[values.length-1][getWidth()+100];
        int[][] yPoints = new int[values.length-1][getWidth()+100];

        int pos=0;

        // loc advances by 1/zoom and is truncated to an index, so zoom 2 visits each sample twice
        // and zoom 0.5 visits every other sample. Only points within 15 pixels of the clip are
        // kept.
        double loc = 1;
        while(loc < values[0].length) {
            int xx = (int)(values[0][(int)loc] * zoom);
            if(xx >= clip.x-15 && xx <= clip.x+clip.width+15 && pos < xPoints[0].length) {
                for(int i=1; i< values.length; i++) {
                    xPoints[i-1][pos] = xx;
                    // Y is measured up from the bottom, with height/8 reserved as a margin. For
                    // example, height 300, sample 2000 and SCALE 0.05 give (int)(300-100)-37 =
                    // 163.
                    yPoints[i-1][pos] = (int)(getHeight()-(values[i][(int)loc-1] * SCALE))-getHeight()/8;
                }
                pos++;
            }
            loc += 1.0/zoom;
        }

        for(int i=0; i<values.length-1; i++) {
            g.setColor(colors[i]);
            g.drawPolyline(xPoints[i], yPoints[i], pos);
        }



    }


    public Dimension getPreferredSize() {
        // Width is the sample count times zoom, so 6000 samples at zoom 2 give 12000 pixels.
        // Height is fixed at 300.
        return new Dimension((int)(values[0].length * zoom), 300);
    }



    public void setZoom(double zoom) {
        this.zoom = zoom;
        // revalidate lets the enclosing scroll pane pick up the new preferred width.
        revalidate();
        repaint();
    }

    public int getLength() {
        return values[0].length;
    }

    public void setScale(double s) {
        this.SCALE = s;
        repaint();
    }

    public double getZoom() {
        return zoom;
    }
}
