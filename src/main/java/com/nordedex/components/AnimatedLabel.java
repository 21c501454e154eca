/*
 * Plays a looping activity animation in a label by cycling twelve icons on a Swing timer. A static
 * block loads the icon sets once per class, and the constructor picks which set an instance uses.
 * start2 shows the first frame at once and then advances one frame every 100 ms; stop resets to
 * frame 0 and blanks the label. Each frame change and each stop calls the registered listeners
 * with a null event.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

public class AnimatedLabel extends JLabel {
    private javax.swing.Timer timer = null;
    private List listeners = new ArrayList();
    private int current = 0;
    /**
     * Shows the frame at current and then advances it, wrapping at the array length: with twelve
     * icons, current 11 shows the last frame and becomes 0.
     */
    public java.awt.event.ActionListener listener = new java.awt.event.ActionListener() {

        public void actionPerformed(java.awt.event.ActionEvent e) {
            setIcon(animationIcons[current]);
            current++;
            if (current >= animationIcons.length) {
                current = 0;
            }
            fireActionListeners();
        }

    };

    private Icon[] animationIcons = null;

    private static Icon[] originalIcons = null;
    private static Icon[] scaledIcons = null;

    static {
        // If any lookup throws, the whole original set becomes null and start2 then does nothing
        // for labels using it.
        try {
            originalIcons = new Icon[12];
            originalIcons[0] = GuiUtils.getIcons("activity1.png").getOriginalIcon();
            originalIcons[1] = GuiUtils.getIcons("activity2.png").getOriginalIcon();
            originalIcons[2] = GuiUtils.getIcons("activity3.png").getOriginalIcon();
            originalIcons[3] = GuiUtils.getIcons("activity4.png").getOriginalIcon();

            originalIcons[4] = GuiUtils.getIcons("activity5.png").getOriginalIcon();
            originalIcons[5] = GuiUtils.getIcons("activity6.png").getOriginalIcon();
            originalIcons[6] = GuiUtils.getIcons("activity7.png").getOriginalIcon();
            originalIcons[7] = GuiUtils.getIcons("activity8.png").getOriginalIcon();

            originalIcons[8] = GuiUtils.getIcons("activity9.png").getOriginalIcon();
            originalIcons[9] = GuiUtils.getIcons("activity10.png").getOriginalIcon();
            originalIcons[10] = GuiUtils.getIcons("activity11.png").getOriginalIcon();
            originalIcons[11] = GuiUtils.getIcons("activity12.png").getOriginalIcon();
        } catch (Exception e) {
            originalIcons = null;
        }

        // The scaled set loads separately, so a failure here leaves the original set usable.
        try {
            scaledIcons = new Icon[12];
            scaledIcons[0] = GuiUtils.getIcons("activity1.png").getIcon(13);
            scaledIcons[1] = GuiUtils.getIcons("activity2.png").getIcon(13);
            scaledIcons[2] = GuiUtils.getIcons("activity3.png").getIcon(13);
            scaledIcons[3] = GuiUtils.getIcons("activity4.png").getIcon(13);

            scaledIcons[4] = GuiUtils.getIcons("activity5.png").getIcon(13);
            scaledIcons[5] = GuiUtils.getIcons("activity6.png").getIcon(13);
            scaledIcons[6] = GuiUtils.getIcons("activity7.png").getIcon(13);
            scaledIcons[7] = GuiUtils.getIcons("activity8.png").getIcon(13);

            scaledIcons[8] = GuiUtils.getIcons("activity9.png").getIcon(13);
            scaledIcons[9] = GuiUtils.getIcons("activity10.png").getIcon(13);
            scaledIcons[10] = GuiUtils.getIcons("activity11.png").getIcon(13);
            scaledIcons[11] = GuiUtils.getIcons("activity12.png").getIcon(13);
        } catch (Exception e) {
            scaledIcons = null;
        }
    }


    /**
     * Creates a new AnimatedLabel
     *
     * @param iconSize 2 selects the scaled icons, anything else the original icons
     */
    public AnimatedLabel(int iconSize) {
        setIconSet(iconSize);
    }

    private void setIconSet(int iconSize) {
        setOpaque(false);

        setOpaque(false);

        switch (iconSize) {

            case 0:
                animationIcons = originalIcons;
                break;
            case 2:
                animationIcons = scaledIcons;
                break;
            default:
                animationIcons = originalIcons;
        }
    }

    /**
     * Adds a listener that is notified on each animation frame and when the animation stops
     */
    public void addActionListener(java.awt.event.ActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Notifies all added listeners
     */
    private void fireActionListeners() {
        // Listeners receive null instead of an ActionEvent, so they must not read the event.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((java.awt.event.ActionListener) it.next()).actionPerformed(null);
        }
    }

    public void start2() {
        // Returns early when a timer is already running, so repeated calls do not stack timers;
        // this check runs before the deferred setup.
        if (timer != null && timer.isRunning()) {
            return;
        }
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                if (animationIcons == null) {
                    return;
                }
                // Showing the first frame directly avoids a blank 100 ms before the timer's first
                // tick.
                listener.actionPerformed(null);
                timer = new javax.swing.Timer(100, listener);
                // Coalescing merges ticks queued while the event thread is busy, so frames are
                // skipped rather than replayed in a burst.
                timer.setCoalesce(true);
                timer.start();
            }
        });

    }

    public void stop() {
        Utils.assertIsDispatchThread();
        // Resetting current even when no timer exists makes the next start begin at the first
        // frame.
        current = 0;
        if (timer == null) {
            // When the animation was never started, listeners are not notified and the icon is
            // left as it is.
            return;
        }
        timer.stop();
        setIcon(null);
        fireActionListeners();
    }

}
