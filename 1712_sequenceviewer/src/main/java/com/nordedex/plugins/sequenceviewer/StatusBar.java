/*
 * Maintains the viewer's status line. It has a flashable status label, and a panel with a spinner
 * and lasting messages that is visible only while messages exist. setStatus writes the current
 * status, falls back to a default for empty text, and is overridden by the FPS message while FPS
 * display is on. Busy messages form a stack. Once the busy timer has run for more than a second,
 * updateStatus shows the busy messages in place of the status and may repaint at once.
 * createStatusComponent joins both parts for the caller.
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
    SequenceViewerManager context;

    public StatusBar(SequenceViewerManager context) {
        this.context = context;
        // The timer starts here, so busy messages pushed soon after construction stay hidden for
        // the first second.
        startBusyTimer();
        statusLabel = new FlashableLabel(" ");
        statusLabel.setSmall(true);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // A ctrl-click on the status label is passed to the FPS toggle.
        statusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                //check that the control key is held down
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    context.fpsToggle.handleClick(e);
                }
            }
        });
        JComponent spinner = AnimatedIcon.getActivityIcon().createComponent();
        messageLabel = new GLabel("");
        messageLabel.setSmall(true);
        statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(spinner, BorderLayout.WEST);
        statusPanel.add(messageLabel, BorderLayout.CENTER);
        statusPanel.setVisible(false);
    }

    private JPanel statusPanel;
    private FlashableLabel statusLabel;
    private GLabel messageLabel;
    /**
     * Kept in insertion order with no duplicates, so a message added twice shows once and a single
     * remove clears it.
     */
    private Set<String> messages = new LinkedHashSet<String>();

    private void refreshMessageLabel() {
        messageLabel.setText(" " + StringUtilities.join(" ", messages) + "  ");
        statusPanel.setVisible(messages.size() > 0);
    }

    public void addMessage(String message) {
        messages.add(message);
        refreshMessageLabel();
    }

    public void removeMessage(String message) {
        messages.remove(message);
        refreshMessageLabel();
    }

    public void showMessage(String message) {
        if(context.panel.isInitialized()) {
            setStatus(message, false);
        }
    }

    public void postStatus(final String status, final boolean flash) {
        context.backgroundRunner.execute(new Runnable() {
            @Override
            public void run() {
                context.backgroundRunner.execute(new Runnable() {
                    public void run() {
                        setStatus(status, flash);
                    }
                });
            }
        });
    }

    private String defaultStatus = ZoomHelp.zoomHelpText;
    public void setDefaultStatus(String defaultStatus) {
        this.defaultStatus = defaultStatus;
    }
    private String currentStatus = "";
    public void setStatus(String status, boolean flash) {
        Utils.checkThread();

        if(context.fpsToggle.isFpsEnabled()) {
            status = fpsMessage;
            if (status == null) {
                status = "Enabling FPS (ctrl-click on status bar to disable again)";
            }
            flash = false;
        }
        // A non-flashing status never interrupts a flashing one; it is dropped, not queued.
        if (!flash && statusLabel.isFlashing()) {
            return;
        }
        // An empty status means show the default, which never flashes.
        if (status.equals("")) {
            status = defaultStatus;
            flash = false;
        }
        currentStatus = status;
        if (statusLabel != null) {
            // While a busy message is showing, the text is only stored in currentStatus.
            // updateStatus shows it once no busy messages are left.
            if (!isBusyMessageShowing()) {
                statusLabel.setText(status);
            }
            if (flash) {
                statusLabel.startFlashing(3);
            }
            else {
                statusLabel.stopFlashing();
            }
        }

    }

    private List<String> busyMessages = new ArrayList<String>();
    private long busySince = 0;
    public void startBusyTimer() {
        // Only the first busy period restarts the clock; if messages are already pushed, the start
        // time is kept.
        if (busyMessages.isEmpty()) {
            busySince = SystemUtilities.currentTimeMillis();
        }
    }

    public void resetBusyTimer() {
        // Zero makes the one-second check pass at once, so busy messages show immediately.
        busySince = 0;
    }

    private boolean isBusyTimeElapsed() {
        // Example: with the timer started at 5000 ms, busy messages show from 5001 ms on.
        return SystemUtilities.currentTimeMillis() > busySince + 1000; // one second
    }

    /**
     * Pushes the busy message (e.g. "Calculating layout") onto the status bar. It is only shown once the
     * busy timer has elapsed.
     *
     * @param message the message such as "Calculating layout"
     */
    public void pushBusyMessage(String message) {
        busyMessages.add(message);
        updateStatus(false);
    }

    public void popBusyMessage() {
        // Calls must pair with pushBusyMessage; the last pushed message is removed.
        busyMessages.remove(busyMessages.size() - 1);
        // When the stack becomes empty, the cursor is refreshed even if the busy time has not yet
        // elapsed.
        updateStatus(busyMessages.isEmpty());
    }

    private void updateStatus(boolean immediate) {
        if (!isBusyTimeElapsed()) {
            if(immediate) {
                context.cursor.refreshCursor();
            }
            return;
        }
        if (canRepaintStatus() || immediate) {
            context.cursor.refreshCursor();
        }
        if (busyMessages.isEmpty()) {
            statusLabel.setText(currentStatus);
        }
        else {
            statusLabel.setText("<html>" + StringUtilities.join(": ", busyMessages) + " ...</html>");
        }
        // The immediate repaint is skipped while the painter is busy or the panel has not painted
        // since its bounds changed.
        if (canRepaintStatus()) {
            statusLabel.paintImmediately(statusLabel.getBounds());
        }
    }

    private boolean canRepaintStatus() {
        return !context.painterState.isBusy() && context.panel.hasPaintedSinceBoundsChanged();
    }

    public void stopFlashing() {
        statusLabel.stopFlashing();
    }

    private String fpsMessage;
    public void setFpsMessage(String fpsMessage) {
        this.fpsMessage = fpsMessage;
        showMessage("");
    }

    public JComponent createStatusComponent() {
        showMessage("");
        // This local panel shadows the field. The message panel goes on the west side and the
        // status label takes the rest.
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(this.statusPanel, BorderLayout.WEST);
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        Dimension dims = statusPanel.getMinimumSize();
        // A zero minimum width lets the label shrink while keeping the row height.
        statusLabel.setMinimumSize(new Dimension(0, dims.height));
        return statusPanel;
    }

    public boolean isBusyMessageShowing() {
        return !busyMessages.isEmpty() && isBusyTimeElapsed();
    }
}
