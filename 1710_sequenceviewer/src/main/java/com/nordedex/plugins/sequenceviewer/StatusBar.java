/*
 * Footer status bar for the viewer. It has a text label, a set of activity messages shown next to
 * a spinner, and a stack of busy messages. Busy messages replace the label text, but only after
 * they have lasted more than one second since the busy timer started. The label's normal text is
 * kept in currentText, so popping the last busy message restores it. A mode that shows frames per
 * second, toggled by ctrl-click, overrides the normal text with a custom message.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.FlashableLabel;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatusBar {

    SequenceViewerContext context;

    private FlashableLabel label;

    private String customMessage;

    /**
     * A LinkedHashSet keeps the messages in insertion order and drops duplicates, so adding the
     * same message twice shows it once.
     */
    private Set<String> messages = new LinkedHashSet<String>();
    private JPanel activityPanel;
    private GLabel statusText;

    public StatusBar(final SequenceViewerContext context) {
        this.context = context;

        // Starts the busy timer at construction, while no busy messages exist, so busySince begins
        // at the creation time.
        startBusyTimer();

        label = new FlashableLabel(" ");
        label.setHorizontalAlignment(SwingConstants.LEFT);

        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    context.fpsDisplay.toggle(e);
                }
            }
        });

        final JComponent component = AnimatedIcon.getActivityIcon().createComponent();
        statusText = new GLabel("");
        statusText.setSmall(true);

        activityPanel = new JPanel(new BorderLayout());
        activityPanel.add(component, BorderLayout.WEST);
        activityPanel.add(statusText, BorderLayout.CENTER);
        activityPanel.setVisible(false);
    }

    private void updateStatusText() {
        // Example: messages "A" and "B" give the text " A B  "; the panel hides again when the set
        // becomes empty.
        statusText.setText(" " + StringUtilities.join(" ", messages) + "  ");
        activityPanel.setVisible(!messages.isEmpty());
    }

    public void addMessage(String message) {
        messages.add(message);
        updateStatusText();
    }

    public void removeMessage(String message) {
        messages.remove(message);
        updateStatusText();
    }

    /**
     * Ignored until the main panel is initialized, so early calls are dropped rather than queued.
     */
    public void updateStatus(final String text) {
        if(context.mainPanel.isInitialized()) {
            setStatus(text, false);
        }
    }


    public void setStatusAsync(String text, boolean flashing) {
        context.eventQueue.invokeLater(new StatusUpdateRunnable(this, text, flashing));
    }

    private String defaultStatus = SequenceKeyHandler.zoomHint;

    public void setDefaultStatus(String defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    private String currentText = "";

    /**
     * Must run on the event thread. A non-flashing text is dropped while the label is flashing, so
     * a flashing message stays until its flashing ends.
     */
    public void setStatus(String text, boolean flashing) {

        Utils.assertOnEventThread();

        if (context.fpsDisplay.isEnabled()) {
            // In FPS mode the caller's text is replaced by the custom message or a fixed hint, and
            // never flashes.
            text = customMessage;
            if (text == null) text = "Enabling FPS (ctrl-click on status bar to disable again)";
            flashing = false;
        }

        if(!flashing) {
            if(label.isFlashing()) {
                return;
            }
        }


        // An empty text means "show the default", which is the zoom hint unless setDefaultStatus
        // changed it; the default never flashes.
        if(text.equals("")) {
            text = defaultStatus;
            flashing = false;
        }

        // The text is stored even while busy, so refreshStatus can show it once the busy messages
        // are gone.
        currentText = text;

        if(label != null) {
            // While busy, the busy text keeps the label, but flashing still starts or stops.
            if (!isBusy()) {
                label.setText(text);
            }

            if(flashing) {
                label.startFlashing(3);
            } else {
                label.stopFlashing();
            }
        }

    }

    private List<String> busyMessages = new ArrayList();
    private long busySince = 0;

    /**
     * Resets the start time only when no busy messages are pending, so nested busy periods keep
     * the first start time.
     */
    public void startBusyTimer() {
        if (busyMessages.isEmpty()) {
            busySince = SystemUtilities.currentTimeMillis();
        }
    }

    public void stopBusyTimer() {
        // A zero start time makes isBusyLongEnough true at once, so busy messages show right away.
        busySince = 0;
    }

    private boolean isBusyLongEnough() {
        // Example: busySince 5000 is not long enough at time 5800, but it is at time 6001.
        return SystemUtilities.currentTimeMillis() > busySince + 1000;
    }

    public void pushBusyMessage(String text) {
        busyMessages.add(text);
        refreshStatus(false);
    }

    public void popBusyMessage() {
        // Precondition: each pop must match an earlier push; popping an empty stack throws
        // IndexOutOfBoundsException.
        busyMessages.remove(busyMessages.size() - 1);
        refreshStatus(busyMessages.isEmpty());
    }

    private void refreshStatus(boolean forceRepaint) {
        // In the first second the label is left alone; the canvas refreshes only when forced,
        // which happens when the last busy message is popped.
        if (!isBusyLongEnough()) {
            if (forceRepaint) {
                context.canvas.refresh();
            }
            return;
        }
        if (isRepaintNeeded() || forceRepaint) {
            context.canvas.refresh();
        }

        if (busyMessages.isEmpty()) {
            label.setText(currentText);
        } else {
            // Nested messages are joined with ": ", e.g. "Saving" then "Sequences" shows "Saving:
            // Sequences ...".
            label.setText("<html>" + StringUtilities.join(": ", busyMessages) + " ...</html>");
        }

        if (isRepaintNeeded()) {
            // Paints the label at once instead of waiting for the event queue, because a long busy
            // task may be blocking painting.
            label.paintImmediately(label.getBounds());
        }
    }

    private boolean isRepaintNeeded() {
        // A repaint is needed only when the painter is not mid-paint and the main panel has
        // painted since its bounds last changed.
        return !context.painter.isPainting() && context.mainPanel.hasPaintedSinceBoundsChanged();
    }

    public void stopFlashing() {
        label.stopFlashing();
    }

    public void setCustomMessage(String msg) {
        this.customMessage = msg;
        updateStatus("");
    }

    public JComponent getFooterPanel() {
        updateStatus("");

        JPanel status = new JPanel(new BorderLayout());
        status.add(activityPanel, BorderLayout.WEST);
        status.add(label, BorderLayout.CENTER);

        Dimension preferredSize = status.getMinimumSize();
        // A zero minimum width with the panel's minimum height lets the label shrink sideways
        // without the footer losing height.
        label.setMinimumSize(new Dimension(0, preferredSize.height));

        GuiUtilities.decorateAsDocumentViewerFooterPanel(status);

        return status;
    }

    public boolean isBusy() {
        // True only when busy messages are pending and the busy time is over one second, matching
        // when refreshStatus shows them.
        return !busyMessages.isEmpty() && isBusyLongEnough();
    }
}
