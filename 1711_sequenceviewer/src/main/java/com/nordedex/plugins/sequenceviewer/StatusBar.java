/*
 * Manages a viewer's footer: a left panel with a loading throbber listing active background
 * messages, and a flashing label for the current status message. Messages pushed onto a stack
 * replace the label only after the stack has been open for more than a second. A status message
 * shown meanwhile is recorded and restored once the stack empties. showMessage must run on the
 * event thread; setMessageLater posts through the viewer's event queue.
 */
package com.nordedex.plugins.sequenceviewer;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The status bar in a SequenceViewer.
 * Shows transient status messages.
 */
public class StatusBar {
    SequenceViewerManager viewer;

    public StatusBar(SequenceViewerManager viewer) {
        this.viewer = viewer;
        // Called while the stack is still empty, so it starts the timer at construction time.
        startStackTimer();

        messageLabel = new FlashableLabel(" ");
        messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        messageLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only Ctrl-clicks reach the FPS monitor; plain clicks are ignored.
                if((event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    viewer.fpsMonitor.handleClick(event);
                }
            }
        });
        JLabel loadingThrobber = GuiUtilities.getAnimatedLoadingThrobber(16);

        textLabel = new GLabel("");
        textLabel.setSmall(true);
        panel = new JPanel(new BorderLayout());
        panel.add(loadingThrobber, BorderLayout.WEST);
        panel.add(textLabel, BorderLayout.CENTER);
        panel.setVisible(false);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                messageLabel.setFont(messageLabel.getFont().deriveFont(12.0f));
            }
        });
    }

    private void refreshLabel() {
        // Messages are joined with single spaces and padded, and the panel hides once the set is
        // empty.
        textLabel.setText(" " + StringUtilities.join(" ", activeMessages) + "  ");
        panel.setVisible(!activeMessages.isEmpty());  
    }

    public void addMessage(String message) {
        // The set ignores duplicates, so one removeMessage clears a message added twice.
        activeMessages.add(message);
        refreshLabel();
    }

    public void removeMessage(String message) {
        activeMessages.remove(message);
        refreshLabel();
    }

    public void setMessageIfReady(String message) {
        // Before the viewer panel is initialized the message is dropped, not deferred.
        if(viewer.viewerPanel.isInitialized()) {
            showMessage(message, false);
        }
    }

    public void setMessageLater(final String message, final boolean flash) {
        viewer.eventQueue.invokeSoon(new Runnable() {
            public void run() {
                // Post a second event so the message is shown right after
                // whatever event is currently being processed
                viewer.eventQueue.invokeSoon(new Runnable() {
                    public void run() {
                        showMessage(message, flash);
                    }
                });
            }
        });
    }

    private String defaultMessage = StatusMessages.DEFAULT_MESSAGE;
    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }
    private String currentMessage = "";
    public void showMessage(String _message, boolean flashOk) {
        Utils.checkEventThread();
        String message = _message;
        boolean doFlash = flashOk;

        // While the FPS monitor is enabled, the custom message, or a fixed hint when none is set,
        // replaces every message and never flashes.
        if(viewer.fpsMonitor.isEnabled()) {
            message = customMessage;
            if(message == null) {
                message = "Enabling FPS (ctrl-click on status bar to disable again)";
            }
            doFlash = false;
        }


        // A non-flashing message never interrupts a flash: showMessage("x", false) during a flash
        // leaves the label and currentMessage unchanged.
        if(!doFlash && messageLabel.isFlashing()) {
            return;
        }

        // An empty message shows the default message, which never flashes.
        if(message.equals("")) {
            message = defaultMessage;
            doFlash = false;
        }
        // Recorded before the stack check, so updateStackDisplay can restore it when the last
        // stack message is popped.
        currentMessage = message;
        if(messageLabel != null) {
            if(!isShowingStackMessage()) {
                messageLabel.setText(message);
            }
            if(doFlash) {
                messageLabel.startFlashing(3);
            } else {
                messageLabel.stopFlashing();
            }
        }
    }

    private List<String> messageStack = new ArrayList<String>();
    private long stackStartTime = 0;
    public void startStackTimer() {
        // Has no effect while messages are stacked, so nested operations share the first start
        // time.
        if(messageStack.isEmpty()) {
            stackStartTime = SystemUtilities.milliTime();
        }
    }
    public void clearStackTimer() {
        stackStartTime = 0;
    }
    private boolean isStackExpired() {
        return SystemUtilities.milliTime() > stackStartTime + 1000;
    }
    public void pushStackMessage(String message) {
        messageStack.add(message);
        updateStackDisplay(false);
    }
    public void popStackMessage() {
        // Must follow a matching push; popping an empty stack throws.
        messageStack.remove(messageStack.size() - 1);
        updateStackDisplay(messageStack.isEmpty());
    }

    private void updateStackDisplay(boolean forceRepaint) {
        // Within the first second the label keeps its text; only the pop that empties the stack
        // still repaints the canvas.
        if(!isStackExpired()) {
            if(forceRepaint) {
                viewer.canvas.repaintNow();
            }
            return;
        }
        if(isRepaintNeeded() || forceRepaint) {
            viewer.canvas.repaintNow();
        }

        if(messageStack.isEmpty()) {
            messageLabel.setText(currentMessage);
        } else {
            // For example, pushing "Loading" then "Parsing" shows "Loading: Parsing ..." as HTML.
            messageLabel.setText("<html>" + StringUtilities.join(": ", messageStack) + " ...</html>");
        }
        if(isRepaintNeeded()) {
            // Paints synchronously, so the new text appears before the current event finishes.
            messageLabel.paintImmediately(messageLabel.getBounds());
        }
    }

    private boolean isRepaintNeeded() {
        // Repaints are skipped while the viewport is adjusting, or before the panel has painted
        // since its bounds last changed.
        return !viewer.viewport.isAdjusting() && viewer.viewerPanel.hasPaintedSinceBoundsChanged();
    }

    public void stopFlashing() {
        messageLabel.stopFlashing();
    }

    public void setCustomMessage(String customMessage) {
        // Re-shows the current message; the custom text is used only while the FPS monitor is
        // enabled.
        this.customMessage = customMessage;
        setMessageIfReady("");
    }

    public JComponent createFooterPanel() {
        setMessageIfReady("");
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(panel, BorderLayout.WEST);
        footerPanel.add(messageLabel, BorderLayout.CENTER);
        Dimension d = footerPanel.getMinimumSize();
        // A zero minimum width lets the label shrink, while it keeps the footer's minimum height.
        messageLabel.setMinimumSize(new Dimension(0, d.height));
        GuiUtilities.decorateAsDocumentViewerFooterPanel(footerPanel);
        return footerPanel;
    }

    public boolean isShowingStackMessage() {
        // True only when messages are stacked and the one-second delay has passed; showMessage
        // then leaves the label text alone.
        return !messageStack.isEmpty() && isStackExpired();
    }

    private FlashableLabel messageLabel;
    private String customMessage;
    private Set<String> activeMessages = new LinkedHashSet<String>();
    private JPanel panel;
    private GLabel textLabel;
}
