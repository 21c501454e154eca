/*
 * Centred label showing a status message, with an animated activity icon while work is in
 * progress. Status comes from registered providers or from explicit setStatus calls, and an
 * explicit status mutes providers until clearStatus. Each change writes the shared fields under a
 * lock on statusUpdater and queues it through CallSoon, which redraws the label.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JLabel;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;

/**
 * Displays a status message, with an animated icon while work is in progress.
 */
public class StatusPanel extends GPanel {
    /**
     * Turns on antialiasing before the label paints its text.
     */
    final JLabel label = new JLabel() {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            super.paintComponent(g);
        }
    };

    /**
     * Read by StatusUpdater on the UI thread and written under the statusUpdater lock.
     */
    String statusText = "";
    boolean isWorking = false;


    final AnimatedIcon workingIcon;

    public StatusPanel() {

        // Loads twelve frames, activity_large1.gif to activity_large12.gif, for the animation.
        Image[] images = new Image[12];
        for (int i = 0; i < images.length; i++) {
            images[i] = IconUtilities.getImage("activity_large" + (i + 1) + ".gif");
        }
        workingIcon = new AnimatedIcon(images, 60);

        setLayout(new GridBagLayout());
        label.setIconTextGap(GuiUtilities.getScaledValue(20));
        add(label);
    }

    public void addStatusProvider(final StatusProvider statusProvider) {
        // A null provider only blanks the text; isWorking and the icon keep their current state.
        if (statusProvider == null) {
            label.setText("");
            return;
        }

        statusProvider.addStatusListener(new StatusListener() {
            public void statusChanged(int i, String s) {
                synchronized (statusUpdater) {
                    // Provider updates are dropped while an explicit status from setStatus is
                    // shown.
                    if (ignoreStatusProvider) {
                        return;
                    }
                    statusText = s;
                    // status 1 means the provider is working
                    isWorking = i == 1;

                    CallSoon.add(statusUpdater, 200, false);
                }
            }
        });
    }

    public void setStatus(boolean working, String text) {
        synchronized (statusUpdater) {
            // Providers stay muted until clearStatus runs.
            ignoreStatusProvider = true;
            statusText = text;
            isWorking = working;
            CallSoon.add(statusUpdater, 200, true);
        }
    }

    public void clearStatus() {
        synchronized (statusUpdater) {
            statusText = "";
            isWorking = false;
            CallSoon.add(statusUpdater, 200, true);
            // Unmutes providers after the blank status is queued.
            ignoreStatusProvider = false;
        }
    }

    /**
     * Clear status only if em not ignoring a status provider
     */
    public void clearStatusProviderStatus() {
        // Lets a provider's status be cleared without wiping an explicit status.
        synchronized (statusUpdater) {
            if (!ignoreStatusProvider) {
                statusText = "";
                isWorking = false;
                CallSoon.add(statusUpdater, 200, true);

            }

        }

    }

    /**
     * Instance initialisers run before the constructor body, so this lock exists before any method
     * synchronises on it.
     */
    private final Runnable statusUpdater = new StatusUpdater(this);


    private boolean ignoreStatusProvider = false;

    /**
     * Returns the raw text, not the HTML shown in the label.
     */
    public String getStatus() {
        return statusText;
    }

}
