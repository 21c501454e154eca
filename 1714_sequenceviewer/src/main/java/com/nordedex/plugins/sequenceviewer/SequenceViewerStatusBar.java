/*
 * Runs the viewer's status bar: a flashing label for status text plus a hidden spinner panel
 * listing background messages. setStatus sets the text on the event thread, substituting the
 * default text for empty input and an FPS message while the FPS display is on. A stack of
 * operation names, pushed and popped around work, replaces the text only after a second has passed
 * since timing began, so short operations never show. currentText remembers the last status so it
 * comes back when the operations end.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.FlashableLabel;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Controls which message is shown in the status bar of the SequenceViewer
 *
 */
public class SequenceViewerStatusBar {


    SequenceViewerContext viewer;

    /* Actually displays the status information */
    private FlashableLabel statusLabel;

    /* Messages shown next to the activity icon */
    private Set<String> messages = new LinkedHashSet<String>();
    /**
     * Shown instead of any status while the FPS display is enabled.
     */
    private String overrideText;

    /* Displays all the messages above. This will be shown to the left of the status label, and only shown if there is at
     * least one message to show.
     */
    private JPanel panel;
    private GLabel messageLabel;

    public SequenceViewerStatusBar(final SequenceViewerContext viewer)  {
        this.viewer = viewer;
        // Starts the one-second clock, so operations pushed right after construction are not shown
        // at once.
        beginTiming();
        statusLabel = new FlashableLabel(" ");
        statusLabel.setSmall(true);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int modifiers = e.getModifiersEx();
                // A ctrl-click on the label is passed to the FPS display handler.
                if ((modifiers & MouseEvent.CTRL_DOWN_MASK) != 0) {
                    viewer.fpsDisplay.handleClick(e);
                }


            }
        });

        JComponent spinner = AnimatedIcon.getActivityIcon().createComponent();

        messageLabel = new GLabel("");
        messageLabel.setSmall(true);

        panel = new JPanel(new BorderLayout());
        panel.add(spinner, BorderLayout.WEST);
        panel.add(messageLabel, BorderLayout.CENTER);
        // Hidden until at least one message is added.
        panel.setVisible(false);
    }

    private void updateLabel() {
        // The set keeps insertion order and ignores duplicates, so one removeMessage clears a
        // message however often it was added.
        messageLabel.setText(" " + StringUtilities.join(" ", messages) + "  ");
        panel.setVisible(!messages.isEmpty());
    }


    public void addMessage(String message) {
        messages.add(message);
        updateLabel();
    }

    public void removeMessage(String message) {
        messages.remove(message);
        updateLabel();
    }

    public void removeMessageSafely(final String message) {
        // Before the viewer panel is initialized the call does nothing; otherwise it sets the
        // status to the given text without blinking, so an empty string shows the default text.
        if(!viewer.viewerPanel.isInitialized()) {
            return;
        }
        setStatus(message, false);
    }

    public void setStatusLater(final String text, final boolean flash) {
        // Queued twice, so the status is set only after a second pass through the queue
        viewer.workQueue.submit(new Runnable() {
            @Override
            public void run() {
                viewer.workQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        setStatus(text, flash);
                    }
                });
            }
        });
    }

    /**
     * Used whenever setStatus receives an empty string.
     */
    private String defaultText = StatusText.defaultStatus;
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * Last status text, kept even while an operation hides it, so refreshLabel can restore it.
     */
    private String currentText = "";

    /**
     * Sets the text of the status label.
     *
     *
     * @param definitionText Either a string representing the current location, an operation being performed, or an
     *         annotation under the mouse pointer
     * @param blink        Whether to "blink" the label to draw attention.
     */
    public void setStatus(String definitionText, boolean blink) {
        Utils.assertEventThread();

        if (viewer.fpsDisplay.isEnabled()) {
            definitionText = overrideText == null ? "Enabling FPS (ctrl-click on status bar to disable again)" : overrideText;
            blink = false;
        }
        // A non-blinking update never cuts a flashing message short; it is dropped until flashing
        // stops.
        if (!blink && statusLabel.isFlashing()) {
            return;
        }

        if (definitionText.equals("")) {
            definitionText = defaultText;
            // Do not flash when setting default text
            blink = false;
        }
        // Recorded before the operation check, so this text appears once the operations end.
        currentText = definitionText;

        if (this.statusLabel != null) {
            if(!isShowingOperation()) {
                statusLabel.setText(definitionText);
            }
            if (blink) {
                statusLabel.startFlashing(3);
            } else {
                statusLabel.stopFlashing();
            }
        }
    }

    /**
     * Names of nested running operations, innermost last, shown joined with ": ".
     */
    private List<String> operations = new ArrayList<String>();

    /**
     * Zero after resetTiming, which makes isTimeExpired true at once, so operations show
     * immediately.
     */
    private long startTime = 0;
    public void beginTiming() {
        // Only the outermost of nested operations restarts the clock.
        if(operations.isEmpty()) {
            startTime = SystemUtilities.currentTimeMillis();
        }
    }
    public void resetTiming() {
        startTime = 0;
    }
    private boolean isTimeExpired() {
        // True more than 1000 ms after startTime; e.g. timing begun at t and checked at t+1001
        // lets operations show.
        return SystemUtilities.currentTimeMillis() > startTime + 1000;
    }

    public void pushOperation(String statusMessage) {
        operations.add(statusMessage);
        refreshLabel(false);
    }

    public void popOperation() {
        // Needs a matching pushOperation; removes the most recently pushed name and clears the
        // display when none remain.
        operations.remove(operations.size() - 1);
        refreshLabel(operations.isEmpty());
    }

    private void refreshLabel(boolean clear) {
        // Within the first second the label is left alone, though popping the last operation still
        // refreshes the canvas.
        if(!isTimeExpired()) {
            if(clear) {
                viewer.sequenceCanvas.refresh();
            }
            return;
        }
        if(shouldRepaint() || clear) {
            viewer.sequenceCanvas.refresh();
        }
        if(operations.isEmpty()) {
            statusLabel.setText(currentText);
        }
        else {
            // HTML text renders the joined names; e.g. operations Loading and Parsing show as
            // "Loading: Parsing ...".
            statusLabel.setText("<html>" + StringUtilities.join(": ", operations) + " ...</html>");
        }
        if(shouldRepaint()) {
            // paintImmediately paints synchronously instead of waiting for the repaint queue, so
            // the text appears even while the event thread stays busy.
            statusLabel.paintImmediately(statusLabel.getBounds());
        }
    }

    private boolean shouldRepaint() {
        // Repainting is skipped while scrolling or before the panel has painted after a bounds
        // change.
        return !viewer.scrollState.isScrolling() && viewer.viewerPanel.hasPaintedSinceBoundsChanged();
    }

    public void stopFlashing() {
        statusLabel.stopFlashing();
    }

    public void setOverrideText(String text) {
        overrideText = text;
        // Reapplies the status so the new override takes effect when the FPS display is on.
        removeMessageSafely("");
    }

    public JComponent createPanel() {
        removeMessageSafely("");
        JPanel statusBarPanel = new JPanel(new BorderLayout());
        statusBarPanel.add(panel, BorderLayout.WEST);
        statusBarPanel.add(statusLabel, BorderLayout.CENTER);

        Dimension panelMinimumSize = statusBarPanel.getMinimumSize();
        // A zero minimum width lets the label shrink before the message panel does; its height
        // keeps the panel's minimum.
        statusLabel.setMinimumSize(new Dimension(0, panelMinimumSize.height));

        return statusBarPanel;
    }

    public boolean isShowingOperation() {
        // True only when operations exist and the one-second delay has passed, the same condition
        // under which refreshLabel shows them.
        return !operations.isEmpty() && isTimeExpired();
    }
}
