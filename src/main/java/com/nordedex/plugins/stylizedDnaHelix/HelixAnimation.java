/*
 * Draws a horizontal two-strand helix as two mirrored sine curves around the vertical middle, with
 * grey rungs joining them. A Swing timer advances the shared phase and repaints, so start and stop
 * just control that timer, and paintComponent redraws the waves shifted by the current phase.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A horizontal stylized DNA double helix that turns once started.
 */
public class HelixAnimation extends JComponent {
    private static final Color STRAND_A = new Color(40, 90, 190);
    private static final Color STRAND_B = new Color(200, 60, 60);
    private static final Color RUNG = new Color(150, 150, 150);
    private final Timer timer;
    private double phase = 0;

    /**
     * @param framesPerSecond how often the helix is redrawn while turning
     */
    public HelixAnimation(int width, int height, int framesPerSecond) {
        setPreferredSize(new Dimension(width, height));
        setOpaque(false);
        // Sets the delay in milliseconds, e.g. 30 fps gives 1000 / 30 = 33 ms; Math.max turns zero
        // or negative rates into 1 fps (1000 ms) and avoids dividing by zero.
        timer = new Timer(1000 / Math.max(1, framesPerSecond), e -> {
            // Shifting by 0.1 radians per tick means one full turn takes about 63 ticks (2π /
            // 0.1).
            phase += 0.1;
            repaint();
        });
    }

    /** Starts turning the helix. */
    public void start() {
        timer.start();
    }

    /** Stops turning the helix. */
    public void stop() {
        timer.stop();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so the hint and strokes set here don't leak to the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth();
        double mid = getHeight() / 2.0;
        double amplitude = getHeight() * 0.4;
        // Fits three turns across the width, but never less than 40 pixels per turn; e.g. width
        // 300 gives 100.
        double wavelength = Math.max(40, width / 3.0);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(RUNG);
        for (int x = 0; x < width; x += 8) {
            double angle = 2 * Math.PI * x / wavelength + phase;
            g2.drawLine(x, (int) (mid + amplitude * Math.sin(angle)), x, (int) (mid - amplitude * Math.sin(angle)));
        }
        g2.setStroke(new BasicStroke(3f));
        int previousA = 0;
        int previousB = 0;
        for (int x = 0; x < width; x++) {
            double angle = 2 * Math.PI * x / wavelength + phase;
            int a = (int) (mid + amplitude * Math.sin(angle));
            int b = (int) (mid - amplitude * Math.sin(angle));
            // There is no previous point at x = 0, so each segment starts from x - 1.
            if (x > 0) {
                g2.setColor(STRAND_A);
                g2.drawLine(x - 1, previousA, x, a);
                g2.setColor(STRAND_B);
                g2.drawLine(x - 1, previousB, x, b);
            }
            previousA = a;
            previousB = b;
        }
        g2.dispose();
    }
}
