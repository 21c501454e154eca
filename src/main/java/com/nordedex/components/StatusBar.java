/*
 * Status bar with a main message, a detail message, a divider shown only when both are non-empty,
 * a padlock label and an animation label for busy or error state. Status comes from two sources: a
 * StatusProvider's listener and setBusy. updateStatus merges them by priority and posts the icon
 * change through Utils.invokeNowOrLater. Detail text from the listener is throttled to one update
 * per 200 ms. Text held back meanwhile goes to pendingText and is shown when the animation label
 * fires an action event.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;

public class StatusBar extends JPanel {

    private static final Icon errorIcon = GuiUtils.getIcons("error16.png").getOriginalIcon();
    private static final Icon padlockIcon = GuiUtils.getIcons("padlock13.png").getOriginalIcon();

    /**
     * The provider currently observed; setStatusProvider detaches statusListener from it before
     * replacing it.
     */
    private StatusProvider statusProvider = null;

    private final StatusListener statusListener;
    /**
     * True only while the listener is being registered, so calls to statusChanged made during
     * addStatusListener are ignored.
     */
    private boolean disableStatusUpdate = false;

    private final ActionListener timerListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            flushPendingText();
        }
    };

    private final JLabel padlockLabel = new GLabel();
    private final AnimatedLabel animation = new AnimatedLabel(2);
    private final JLabel label1 = new GLabel();
    private final JLabel label2 = new GLabel();
    /**
     * Time in milliseconds when the listener last applied detail text; drives the 200 ms throttle.
     */
    private long lastUpdate;
    /**
     * Status now shown by the animation label, after merging; used to skip redundant updates.
     */
    private int status;
    /**
     * Last status reported through the listener; setStatus is the last one from setBusy. Both are
     * kept so either source can raise or clear its own part.
     */
    private int listenerStatus;
    private int setStatus;
    /**
     * Newest detail text held back by the throttle; null when nothing is waiting.
     */
    private String pendingText;

    private ToolbarDivider divider;

    public StatusBar() {
        setLayout(new BorderLayout(5,0));

        GPanel westPanel = new GPanel(new GridLayout(1,2));

        animation.setBorder(new EmptyBorder(0, 5, 0, 0));
        animation.addActionListener(timerListener);
        animation.setFont(animation.getFont().deriveFont(11.f));

        padlockLabel.setIcon(padlockIcon);
        padlockLabel.setToolTipText("<html>The documents in this source cannot be modified.<br>" +
                "Drag them to your local documents if you wish to edit them.</html>");
        padlockLabel.setBorder(new EmptyBorder(0,5,0,0));
        padlockLabel.setVisible(false);
        westPanel.add(padlockLabel);
        westPanel.add(animation);

        Box box = new Box(BoxLayout.X_AXIS);
        box.setOpaque(false);

        label1.setAlignmentX(2.f);
        label1.setFont(label1.getFont().deriveFont(11.f));

        label2.setAlignmentX(2.f);
        label2.setFont(label2.getFont().deriveFont(11.f));

        divider = new ToolbarDivider();
        divider.setVisible(false);

        box.add(label1);
        box.add(divider);
        box.add(label2);

        add(westPanel, BorderLayout.WEST);
        add(box, BorderLayout.CENTER);

        statusListener = new StatusListener() {
            public void statusChanged(int type, String description) {
                if (disableStatusUpdate) return;

                boolean apply = false;

                // Text is applied at once if over 200 ms have passed or the status type changed.
                // Otherwise only the latest description is kept, so earlier held-back text is
                // dropped.
                if (System.currentTimeMillis()-lastUpdate > 200) {
                    apply = true;
                }

                if (type != listenerStatus) {
                    updateStatus(type, true);
                    apply = true;
                }

                if (apply) {
                    setDetailText(description);
                    lastUpdate = System.currentTimeMillis();
                    pendingText = null;
                } else {
                    pendingText = description;
                }
            }
        };
    }

    /**
     * Stores the status under its source, then picks the highest priority present in either
     * source. For example, listener 2 plus setBusy(true) gives 1, and setBusy(false) afterwards
     * gives 2. If neither source holds 1, 2 or 3, the status just passed in is used.
     */
    private void updateStatus(int status, boolean fromListener) {
        if (fromListener) {
            listenerStatus = status;
        } else {
            setStatus = status;
        }

        // the final status is determined by status reported both by the
        // status provider as well as the set call; busy (1) wins over 2, which wins over 3
        int finalStatus = status;

        if (listenerStatus == 1 ||
                setStatus == 1) {
            finalStatus = 1;
        } else if (listenerStatus == 2 ||
                setStatus == 2) {
            finalStatus = 2;
        } else if (listenerStatus == 3 ||
                setStatus == 3) {
            finalStatus = 3;
        }

        if (finalStatus == this.status) {
            // already set
            return;
        }

        this.status = finalStatus;

        // finalStatus is reassigned above, so the anonymous Runnable cannot capture it; this final
        // copy is what it reads.
        final int finalStatus2 = finalStatus;
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                // Statuses 2 and 3 look the same; any value outside 0 to 3 updates this.status but
                // changes nothing on screen.
                switch(finalStatus2) {
                    case 0: // clear
                        animation.setIcon(null);
                        animation.stop();
                        break;
                    case 1: // busy
                        animation.setIcon(null);
                        animation.start2();
                        break;
                    case 2:
                    case 3:
                        animation.stop();
                        animation.setIcon(errorIcon);
                        break;
                }
            }
        });


    }

    /**
     * Called from the animation's action events; a null pendingText leaves the label unchanged.
     */
    private void flushPendingText() {
        if (pendingText != null) {
            setDetailText(pendingText);
        }
        pendingText = null;
    }

    /**
     * Null or empty text becomes "". The label change and the divider check run together in one
     * Runnable, so the divider follows the new detail text.
     */
    private void setDetailText(String text) {
        if (text == null || text.length() == 0) {
            text = "";
        }
        final String detail = text;
        if (label2 != null) Utils.invokeNowOrLater(new Runnable(){public void run(){
            label2.setText(detail);
            updateDividerVisibility();
        }});
     }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The width comes from the layout, but the height is always 16 pixels.
        size.height = 16;
        return size;
    }

    /**
     * sets object to listen to status updates
     *
     * @param statusProvider the object listening for client updates
     */
    public void setStatusProvider(StatusProvider statusProvider) {
        // The old provider is detached first, so switching providers never leaves the listener on
        // two of them.
        if (this.statusProvider != null) {
            // remove listener
            this.statusProvider.removeStatusListener(statusListener);
        }
        this.statusProvider = statusProvider;
        if (this.statusProvider != null) {
            // set listener
            this.disableStatusUpdate = true;
            this.statusProvider.addStatusListener(statusListener);
            this.disableStatusUpdate = false;
        } else {
            // With no provider, the detail text is cleared and the listener's share of the status
            // drops to 0; a status set by setBusy still applies.
            setDetailText("");
            updateStatus(0, true);
        }
    }

    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        paintStatusBarBackground(this, graphics);
    }

    /**
     * Shades a component like the status bar: overlays 5% black so it looks slightly darker than
     * its background. Call after the component's own background is painted.
     */
    public static void paintStatusBarBackground(Component component, Graphics graphics) {
        graphics.setColor(new Color(0.0f, 0.0f, 0.0f, 0.05f));
        graphics.fillRect(0, 0, component.getWidth(), component.getHeight());
    }

    /**
     * The font of the status bar's text labels (11 point).
     */
    public static Font getLabelFont() {
        return new GLabel().getFont().deriveFont(11.f);
    }

    /**
     * Shows a message in the detail part of the bar (after the divider); null or "" clears it.
     */
    public void setExtraMessage(String message) {
        setDetailText(message);
    }

    /**
     * Sets the main message to the document counts, e.g. "3 of 10 documents shown, 2 selected".
     */
    public void setDocumentCounts(int selected, int shown, int total) {
        // shown == total gives the short form, e.g. 1, 1, 1 gives "1 document, 1 selected". When
        // they differ the plural is always used, so 0, 1, 5 gives "1 of 5 documents shown".
        String text = shown == total ? total + (total == 1 ? " document" : " documents")
                : shown + " of " + total + " documents shown";
        if (selected > 0) {
            text += ", " + selected + " selected";
        }
        setMessage(text);
    }

    /**
     * Causes the busy animation to be displayed if busy, and clears the busy status set by this method otherwise.
     *
     * @param busy whether the status bar should be busy or not.
     * @see #setStatusProvider(StatusProvider)
     * @see #setMessage(String)
     */
    public void setBusy(boolean busy) {
        // Only the setBusy share changes, so setBusy(false) cannot clear a busy or error status
        // reported by the provider.
        updateStatus(busy? 1 : 0, false);
    }

    /**
     * Sets the main status message.
     * @param message the message, or null for none
     */
    public void setMessage(String message) {
        if (message == null) {
            message = "";
        }
        label1.setText(message);
        updateDividerVisibility();
    }

    private void updateDividerVisibility(){
        String text1 = label1.getText();
        String text2= label2.getText();
        // The divider separates label1 and label2, so it shows only when both hold text.
        divider.setVisible(!text1.equals("") && !text2.equals(""));
    }

    public void setPadlockVisible(boolean show){
        padlockLabel.setVisible(show);
    }
}
