/*
 * Animates an icon with a Swing timer that moves a frame index on and repaints every component the
 * icon was drawn on. paintIcon records those components in a weakly keyed set and draws the frame
 * the index points to. The timer runs only between startAnimation and stopAnimation.
 */
package com.nordedex.components;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An icon that cycles through a sequence of images. Components the icon was painted on are
 * repainted on each frame while the animation runs.
 */
public class AnimatedIcon implements Icon {
    private final Image[] frames;
    private final Timer timer;
    private int currentFrame = 0;
    /**
     * Weak keys let a component that is no longer referenced elsewhere leave the set. The set is
     * not synchronized itself, so each access locks on it.
     */
    private final Set<Component> paintedOn = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());

    public AnimatedIcon(Image[] frames, int delayMillis) {
        this(frames, delayMillis, false);
    }

    public AnimatedIcon(Image[] frames, int delayMillis, boolean startNow) {
        this.frames = frames;
        // A Swing timer fires on the event dispatch thread, so frame changes and repaints happen
        // there.
        timer = new Timer(delayMillis, e -> nextFrame());
        if (startNow) {
            startAnimation();
        }
    }

    private void nextFrame() {
        // Wraps around: with 4 frames, index 3 goes back to 0.
        currentFrame = (currentFrame + 1) % frames.length;
        Component[] components;
        synchronized (paintedOn) {
            // The set is copied under the lock so repaint calls run without holding it.
            components = paintedOn.toArray(new Component[0]);
        }
        for (Component c : components) {
            c.repaint();
        }
    }

    public void startAnimation() {
        timer.start();
    }

    public void stopAnimation() {
        timer.stop();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (c != null) {
            synchronized (paintedOn) {
                paintedOn.add(c);
            }
        }
        g.drawImage(frames[currentFrame], x, y, c);
    }

    public int getIconWidth() {
        return frames.length == 0 ? 0 : frames[0].getWidth(null);
    }

    public int getIconHeight() {
        return frames.length == 0 ? 0 : frames[0].getHeight(null);
    }
}
