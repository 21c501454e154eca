/*
 * Manages the sequence viewer footer: a message label showing the current status text or transient
 * messages, and a panel with a loading throbber that lists active messages. setStatusText sets the
 * persistent text. pushMessage and popMessage keep a stack of transient messages that replace that
 * text only after the one-second delay begun by startMessageDelay has passed. addMessage and
 * removeMessage drive the throbber panel, which is visible only while its message set is
 * non-empty. createFooterComponent returns both parts in one panel.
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

/**
 * Status bar of the sequence viewer.
 * <p/>
 * We maintain a stack of transient messages, which are only shown once they have been pending for more than 1 second.
 */
public class StatusBar {
    SequenceViewerContext viewer;
    private FlashableLabel messageLabel;
    private String customText;

    /**
     * An insertion-ordered set, so adding a message already present does not repeat it, and one
     * removeMessage call clears it.
     */
    private Set<String> activeMessages = new LinkedHashSet<String>();

    private JPanel footerPanel;
    private GLabel statusLabel;

    public StatusBar(SequenceViewerContext viewer) {
        this.viewer = viewer;

        // Starting the delay here holds back any transient messages pushed during the viewer's
        // first second.
        startMessageDelay();

        messageLabel = new FlashableLabel(" ");

        messageLabel.setHorizontalAlignment(JLabel.LEFT);
        messageLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    viewer.easterEggs.handleClick(e);
                }
            }
        });

        final JLabel throbber = GuiUtilities.getAnimatedLoadingThrobber(16);
        statusLabel = new GLabel("");
        statusLabel.setSmall(true);
        footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(throbber, BorderLayout.WEST);
        footerPanel.add(statusLabel, BorderLayout.CENTER);
        footerPanel.setVisible(false);
    }

    private void refreshLabel() {
        // Example: the messages "A" and "B" give " A B  ".
        String text = " " + StringUtilities.join(" ", activeMessages) + "  ";
        statusLabel.setText(text);
        footerPanel.setVisible(!activeMessages.isEmpty());
    }


    public void addMessage(String message) {
        activeMessages.add(message);
        refreshLabel();

    }
    public void removeMessage(String message) {
        activeMessages.remove(message);
        refreshLabel();
    }

    /** As {@link #setStatusText(String, boolean)}, passing false for flash, only if the canvas exists. */
    public void showStatusText(String text) {
        if (viewer.canvasHost.isInitialized()) {
            setStatusText(text, false);
        }
    }

    public void setStatusTextLater(final String text, final boolean flash) {
        // For callers that are off the event dispatch thread, which setStatusText asserts it runs
        // on.
        viewer.edtRunner.execute(new Runnable() {
            public void run() {
                setStatusText(text, flash);
            }
        });
    }

    private String defaultText = SequenceViewerKeyHandler.zoomHint;

    public void setDefaultText(String defaultText){
        this.defaultText = defaultText;
    }

    private String currentText = "";

    /**
     * Displays text in the status bar on the bottom left of the canvas.  It will not override any transient messages
     * currently displayed via a call to {@link #pushMessage(String)} until that message is removed.
     */
    public void setStatusText(String text, boolean flash) {
        Utils.assertIsEventDispatchThread();
        // While the easter-egg zoom modifier is held, customText (or a fixed fallback) replaces
        // the requested text and never flashes.
        if (viewer.easterEggs.isZoomModifierDown()) {
            text = customText;
            if (text == null) {
                text = "Enabling FPS (ctrl-click on status bar to disable again)";
            }
            flash = false;
        }

        if (!flash && messageLabel.isFlashing()) {
            return; // can only clear out a flashing status bar by forcing flash
        }

        // Empty text falls back to defaultText, initially the zoom hint, and cannot flash.
        if (text.equals("")) {
            text = defaultText;
            flash = false;
        }
        // currentText is kept even while a transient message covers the label, so refresh can
        // restore it once the stack empties.
        currentText = text;
        if (messageLabel != null) {
            if (!isShowingTransientMessage()) {
                messageLabel.setText(text);
            }
            if (flash) {
                messageLabel.startFlashing(3);
            } else {
                messageLabel.stopFlashing();
            }
        }
    }

    private List<String> messageStack = new ArrayList<String>();
    private long messageStartTime = 0;

    /**
     * Restarts the delay only when no transient message is pending, so nested pushes share the
     * first start time.
     */
    public void startMessageDelay() {
        if(messageStack.isEmpty()) {
            messageStartTime = SystemUtilities.currentTimeMillis();
        }
    }

    public void resetMessageDelay() {
        // With a start time of 0 the delay counts as already elapsed, so the next pushed message
        // shows at once.
        messageStartTime = 0;
    }

    private boolean isMessageDelayElapsed() {
        // Example: if the delay started at 5000 ms, a push at 5400 ms leaves the label alone,
        // while a push at 6200 ms shows the message.
        return SystemUtilities.currentTimeMillis() > messageStartTime + 1000;
    }

    public void pushMessage(String message) {
        messageStack.add(message);
        refresh(false);
    }

    public void popMessage() {
        // Each call must pair with an earlier pushMessage, because on an empty stack remove(-1)
        // throws.
        messageStack.remove(messageStack.size()-1);
        refresh(messageStack.isEmpty());
    }

    /**
     * When callerEmptied is true, the cursor is refreshed even if the delay has not elapsed or the
     * canvas is not painting, so the last pop always updates the cursor. Stacked messages are
     * joined, so "Loading" and "Aligning" show as "Loading: Aligning ...".
     */
    private void refresh(boolean callerEmptied) {
        if(isMessageDelayElapsed()) {
            if(isVisibleAndPainted() || callerEmptied) {
                viewer.cursor.refresh();
            }
            if(messageStack.isEmpty()) {
                messageLabel.setText(currentText);
            } else {
                messageLabel.setText("<html>"+StringUtilities.join(": ", messageStack)+" ...</html>");
            }
            if(isVisibleAndPainted()) {
                // paintImmediately redraws the label synchronously instead of queuing a repaint.
                messageLabel.paintImmediately(messageLabel.getBounds());
            }
        } else {
            if(callerEmptied) {
                viewer.cursor.refresh();
            }
        }
    }

    private boolean isVisibleAndPainted() {
        return !viewer.painterController.isIdle() && viewer.canvasHost.hasPaintedSinceBoundsChanged();
    }

    public void stopFlashing() {
        messageLabel.stopFlashing();
    }

    public void setCustomText(String newText) {
        customText = newText;
        showStatusText("");
    }

    public JComponent createFooterComponent() {
        showStatusText("");
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(footerPanel, BorderLayout.WEST);
        panel.add(messageLabel, BorderLayout.CENTER);

        Dimension minimumSize = panel.getMinimumSize();
        // A zero minimum width lets the message label shrink fully in a narrow viewer, while its
        // height stays that of the panel.
        messageLabel.setMinimumSize(new Dimension(0, minimumSize.height));

        GuiUtilities.decorateAsDocumentViewerFooterPanel(panel);
        return panel;
    }

    public boolean isShowingTransientMessage() {
        // A transient message only counts as showing once the delay has passed; before that,
        // setStatusText still updates the label.
        return !messageStack.isEmpty() && isMessageDelayElapsed();
    }
}
