/*
 * Flashes the label's background yellow a given number of times on a half-second Swing timer, then
 * leaves it transparent.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GLabel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Label that can flash on and off
 *
 */
public class FlashableLabel extends GLabel {
    public FlashableLabel(String programName) {
        super(programName);
    }

    public FlashableLabel() {
    }

    private int flashesToDo = 0;
    private boolean isFlashing = false;                                                    
    /**
     * Each tick counts down one half-flash: an odd count paints yellow, an even one clears. For
     * startFlashing(2) the count starts at 4, then 3 yellow, 2 clear, 1 yellow, 0 clear and stop.
     */
    private final Timer flashTimer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            flashesToDo --;
            if(flashesToDo <= 0) {
                isFlashing = false;
                flashTimer.stop();
            }
            if((flashesToDo % 2) == 0) {
                setOpaque(false);
                repaint();
            }
            else {
                setOpaque(true);
                setBackground(Color.YELLOW);
                repaint();
            }
        }
    });

    public void startFlashing(int flashes) {
        flashesToDo = flashes * 2;
        if(flashes > 0) {
            isFlashing = true;
            setOpaque(true);
            setBackground(Color.YELLOW);
            repaint();
        }
        flashTimer.start();
    }

    /**
     * Acts only while half-flashes remain, clearing the background and stopping the timer.
     */
    public void stopFlashing() {
        if(flashesToDo > 0) {
            setOpaque(false);
            repaint();
            flashTimer.stop();
            isFlashing = false;
        }
    }

    public boolean isFlashing() {
        return isFlashing;
    }
}
