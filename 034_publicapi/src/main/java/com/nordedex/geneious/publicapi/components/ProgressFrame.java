package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * A dialog for reporting progress of long running operations.  This class can be configured in various ways before being used.
 * <br>
 * E.g.<br>
 * The dialog is only shown if a delay has elapsed. If the operation completed before the time has elapsed, the dialog
 * never makes it on to the screen.<br>
 * The dialog can be set to disable a parent window
 * <br>
 * It has been made responsive to subsequent updates. Since showing a progress dialog can be time consuming it only updates
 * its UI every 500 milliseconds.
 *
 */
public final class ProgressFrame extends ProgressListener {
    private static final Logger logger = Logger.getLogger(ProgressFrame.class.getName());

    private JProgressBar progress;
    private boolean cancelled = false;
    private String title;
    private boolean setStartTime = false;
    private long startTime, delay;
    private static Image geneiousIcon = IconUtilities.getImage("geneious_32.png");
    private boolean complete = false;

    private boolean isIndeterminate = false;

    private Icons icons;

    private String cancelButtonLabel = "Cancel";

    private Visibility visibility = Visibility.NoPlansToBecomeVisibleYet;
    private long lastUpdate = 0;
    private double fractionCompleted;
    private boolean updatePending = false;
    private String message;
    private static final int UPDATE_INTERVAL = 500;
    private InternalProgressWindow window;
    private ImagePanel imagePanel;
    private Image image;
    private JPanel buttonPanel;

    private Timer updateTimer = new Timer(UPDATE_INTERVAL, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateProgressNow();
        }
    });
    private final Object lock = new Object();
    private DialogTextPane messageLabel;
    private Window parentWindow;

    // accuracy to display in progress bar title. Want enough accuracy to see that progress is moving, but not too many
    // decimal places so it's not too noisy
    private int accuracy = 0;
    private double lastPercentage = 0;

    private int autoMinimizeDelay = -1;
    private long timeMadeVisible = -1;

    private static final double AUTO_MINIMIZE_THRESHOLD = 0.4;

    private static class FeedbackAction {
        String label;
        SimpleListener listener;
        JButton button;

        public FeedbackAction(String label, SimpleListener listener, JButton button) {
            this.label = label;
            this.listener = listener;
            this.button = button;
        }
    }

    private List<FeedbackAction> feedbackActions = new ArrayList<FeedbackAction>();

    /**
     * Create a {@link com.nordedex.geneious.publicapi.components.ProgressFrame} with a specified delay before appearing.
     * @param title Message to appear in title bar
     * @param message Message to appear in body
     * @param delay The delay in milliseconds before the progress frame appears
     * @param startDelayImmediately If true, the frame will wait 'delay' milliseconds before being shown.  If false, it
     * will wait 'delay' milliseconds after the first progress update.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ProgressFrame(String title, String message, long delay, boolean startDelayImmediately) {
        this(title, message, delay, startDelayImmediately, null);
    }
    /**
     * Creates a progress frame that will disable a parent window.  If you are using this in Geneious plugin code, you
     * probably want to use the {@link #ProgressFrame(String, String, long, boolean)} constructor and rather than
     * causing Geneious to block for the duration, make your plugin be background.
     *
     * @param title Message to appear in title bar
     * @param message Message to appear in body
     * @param delay The delay in milliseconds before the progress frame appears
     * @param startDelayImmediately If true, the frame will wait 'delay' milliseconds before being shown.  If false, it
     * will wait 'delay' milliseconds after the first progress update.
     * @param parentWindowToDisable A parentWindow to disable until the progress is complete or it is cancelled (will block
     * the event dispatch thread).
     */
    public ProgressFrame(String title, String message, long delay, boolean startDelayImmediately, Window parentWindowToDisable) {
        this.parentWindow = parentWindowToDisable;
        this.title = title;
        this.delay = delay;
        this.message = message;
        if (startDelayImmediately) {
            // Calling setProgress here starts the delay clock at construction time.
            setProgress(0.0);
        } else {
            // we just set fractionCompleted. We don't want the progress to start being registered as attached until
            // the client actually calls setProgress()
            fractionCompleted = 0.0;
        }
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    /**
     * This throws for the dialog variant and throws NullPointerException before the window exists,
     * since window is created lazily on the EDT.
     */
    public Frame getFrame() {
        if (window.internal instanceof Frame) {
            return (Frame) window.internal;
        } else {
            throw new IllegalStateException("This ProgressFrame does not have a frame.  This method is deprecated.  " +
                    "Use getWindow() instead.");
        }
    }

    public Window getWindow() {
        return window == null ? null : window.internal;
    }

    /**
     * Cancelling also completes the task, which hides the window and re-enables any parent.
     */
    public void cancel() {
        cancelled = true;
        setComplete();
    }

    /**
     * The window type follows the parent. With no parent it is a standalone JFrame, otherwise it
     * is a modal JDialog owned by the parent.
     */
    private void createWindow() {
        if(parentWindow == null) {
            window = new InternalProgressFrame(title);
        } else if(parentWindow instanceof Dialog) {
            window = new InternalProgressDialog((Dialog)parentWindow, title);
        } else if(parentWindow instanceof Frame) {
            window = new InternalProgressDialog((Frame)parentWindow, title);
        } else {
            throw new IllegalStateException("Parent window is neither null, Dialog or Frame");
        }
    }

    /**
     * The flag is stored even before the bar exists, so the InternalProgressWindow constructor can
     * apply it.
     */
    private void setIndeterminate(final boolean b) {
        if (progress != null && isIndeterminate != b) {
            Runnable runnable = new Runnable() {
                public void run() {
                    progress.setIndeterminate(b);
                }
            };
            ThreadUtilities.invokeNowOrLater(runnable);
        }
        isIndeterminate = b;
    }

    /**
     * Out-of-range fractions are only logged and are still passed on.
     */
    protected void _setProgress(final double fractionCompleted) {
        if (MachineAccuracy.same(fractionCompleted, 1.0)) {
            logger.fine("progress frame completed");
        } else if (fractionCompleted < 0 || fractionCompleted > 1.0) {
            logger.warning("invalid fraction completed for progress frame: " + fractionCompleted);
        }
        setIndeterminate(false);

        setProgressAndMessage(fractionCompleted, message);
    }

    protected void _setIndeterminateProgress() {
        setIndeterminate(true);
        updateProgressNow();
    }

    protected void _setMessage(final String message) {
        setProgressAndMessage(fractionCompleted, message);
        updateNowOrWhenUpdateIntervalHasElapsed();
    }

    @Override
    public boolean isCanceled() {
        return cancelled;
    }

    /**
     * Callers reach this only from the NoPlansToBecomeVisibleYet state or from the delay timer.
     * Setting BeingMadeVisible before queuing stops a second progress call from queuing another
     * window.
     */
    private void makeVisible() {
        // set status to BeingMadeVisible so that in case the client gets update before it actually makes it visible in the
        // event dispatch thread, it is not kicked off twice
        visibility = Visibility.BeingMadeVisible;
        SwingUtilities.invokeLater (new Runnable() {
            public void run() {
                // setComplete may have run while this was queued. Returning here keeps a finished
                // task from ever flashing a window.
                if(complete) {
                    return;
                }
                logger.fine("before making visible");
                createWindow();
                // This is queued before setVisible, so for a modal dialog, whose setVisible blocks
                // until it closes, the state still becomes Visible and updates start while it is
                // open.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        logger.fine("after making visible");
                        visibility = Visibility.Visible;
                        updateProgressNow();
                    }
                });
                // For an InternalProgressDialog this call blocks the event dispatch thread's
                // caller until the dialog is closed, because the dialog is modal.
                window.internal.setVisible(true);
                window.internal.toFront();
                timeMadeVisible = System.currentTimeMillis();
                // This applies only if setAutoMinimize ran before the window appeared. If it ran
                // later, setAutoMinimize starts its own thread using timeMadeVisible.
                if (autoMinimizeDelay != -1) {
                    new Thread("minimize progress frame") {
                        public void run() {
                            ThreadUtilities.sleep(autoMinimizeDelay);
                            autoMinimizeNow();
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Progress beyond 40% means the task is close enough to finishing that the window is left
     * alone.
     */
    private void autoMinimizeNow() {
        if (fractionCompleted > AUTO_MINIMIZE_THRESHOLD) {
            // have gone past threshold, so don't minimize
            return;
        }
        Runnable autoMinimizeRunnable = new Runnable() {
            public void run() {
                if (!window.internal.isVisible()) {
                    return;
                }
                ((Frame) getWindow()).setExtendedState(JFrame.ICONIFIED);
            }
        };
        SwingUtilities.invokeLater(autoMinimizeRunnable);
    }

    private void makeVisibleWhenDelayHasElapsed() {
        visibility = Visibility.WillBecomeVisibleWhenDelayHasElapsed;
        logger.fine("Time until visible: " + timeUntilDelayElapses());
        // The timer delay is derived from the start time, so with a delay of 2000 and the first
        // progress 500 ms after start, the timer waits 1500 ms.
        Timer makeVisibleTimer = new Timer(timeUntilDelayElapses(), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                logger.fine("updateTimer now");
                // A later state change, such as an immediate makeVisible, means this firing must
                // not show the window a second time.
                if(Visibility.WillBecomeVisibleWhenDelayHasElapsed == visibility){
                    makeVisible();
                }
            }
        });

        makeVisibleTimer.setRepeats(false);
        makeVisibleTimer.start();
    }

    /**
     * This throttles to one repaint per 500 ms. Calls inside the interval start the repeating
     * updateTimer once, and updateProgressNow stops it again.
     */
    private void updateNowOrWhenUpdateIntervalHasElapsed() {
        long now = System.currentTimeMillis();
        if(now > lastUpdate + UPDATE_INTERVAL) {
            updateProgressNow();
        } else if(!updatePending){
            updatePending = true;
            updateTimer.start();
        }
    }

    /**
     * The start time is registered when progress is first set, not at construction time.
     *
     * @return how long in milliseconds until the delay after the start time elapses
     */
    private int timeUntilDelayElapses() {
        assert setStartTime;
        return (int)((startTime + delay) - System.currentTimeMillis());
    }

    /**
     * The return value is the cancelled flag, so a progress call can report cancellation to its
     * caller.
     */
    private boolean setProgressAndMessage(final double fractionCompleted, String message) {
        // The start time is taken only on the first call. This is what lets
        // startDelayImmediately=false begin the delay at the first progress update.
        if(!setStartTime) {
            startTime = System.currentTimeMillis();
        }
        setStartTime = true;

        // A fraction equal to 1 within machine accuracy completes the task, and no message or
        // visibility change happens.
        if (MachineAccuracy.same(fractionCompleted, 1.0)) {
            setComplete();
            return isCanceled();
        }

        // This only asserts. Repeating the same fraction after completion, or updating after a
        // cancel, is tolerated.
        if(complete && !cancelled && fractionCompleted < 1 && !MachineAccuracy.same(fractionCompleted, this.fractionCompleted)) {
            assert false : "Error in setProgressAndMessage(" + fractionCompleted + "," + message + "): This task has already been completed. You may not call setProgress() after calling setProgress(1.0) or after calling setComplete()";
        }

        this.message = message;

        synchronized (lock) {
            this.fractionCompleted = fractionCompleted;
        }

        // Only the first call with state NoPlansToBecomeVisibleYet schedules showing. While
        // waiting or being shown, the new values are stored and picked up later.
        if(Visibility.NoPlansToBecomeVisibleYet == visibility) {
            if (timeUntilDelayElapses() > 0){
                makeVisibleWhenDelayHasElapsed();
            } else {
                makeVisible();
            }
        } else if(!(Visibility.WillBecomeVisibleWhenDelayHasElapsed == visibility || Visibility.BeingMadeVisible == visibility)) {
            // this means we are visible
            updateNowOrWhenUpdateIntervalHasElapsed();
        }

        return isCanceled();
    }

    private void invokeNowOrLater(Runnable runnable){
        if(EventQueue.isDispatchThread()){
            logger.fine("in dispatch thread");
            runnable.run();
        }else {
            logger.fine("invoking later");
            EventQueue.invokeLater(runnable);
            logger.fine("after invoking later");
        }
    }

    private void updateProgressNow(){
        // Updates arriving before the window is Visible are dropped. The nested invokeLater in
        // makeVisible calls this again once Visible is set, so the latest fraction and message are
        // still shown.
        if (!visibility.equals(Visibility.Visible)) {
            return;
        }

        final double currentFractionCompleted;
        final String fraction;

        // This runs on the Swing timer, on the client thread and on the EDT. The lock pairs the
        // read of fractionCompleted with the reset of the pending-update state.
        synchronized (lock) {
            logger.fine("updating progress");
            updatePending = false;
            updateTimer.stop();
            currentFractionCompleted = fractionCompleted;
            lastUpdate = System.currentTimeMillis();
        }


        // The bar's range is 0 to 10000, so the fraction is scaled by 10000 to keep two decimal
        // places of a percent, e.g. 0.4567 becomes 4567 (45.67%).
        final int value = (int)(currentFractionCompleted * 10000);
        final double percentage = currentFractionCompleted * 100;

        // Accuracy adapts to the step between two consecutive updates. A step under 0.2% adds a
        // decimal, and a step over 0.5% drops back to whole percents. For example, going from
        // 10.0% to 10.05% gives a step of 0.05, which selects 1 decimal. The first update, where
        // lastPercentage is 0, never changes accuracy.
        if (lastPercentage > 0 && percentage - lastPercentage > 0.0001) {
            // percentage has changed, update our accuracy
            // we want a maximum of three digits of accuracy, to allow for slow tasks where there may only be a few updates
            if (accuracy <= 0 && percentage - lastPercentage < 0.2) {
                accuracy = 1;
            }
            if (accuracy <= 1 && percentage - lastPercentage < 0.02) {
                accuracy = 2;
            }
            if (accuracy <= 2 && percentage - lastPercentage < 0.002) {
                accuracy = 3;
            }
            // but not too many digits of precision either, so we don't have to update very often to see progress
            if (accuracy > 0 && percentage - lastPercentage > 0.5) {
                accuracy = 0;
            }
            if (accuracy > 1 && percentage - lastPercentage > 0.05) {
                accuracy = 1;
            }
            if (accuracy > 2 && percentage - lastPercentage > 0.005) {
                accuracy = 2;
            }
        }
        lastPercentage = percentage;

        if (isIndeterminate) {
            fraction = "";
        } else {
            // The format is built at run time, so accuracy 2 gives "%1.2f%% - ", which renders
            // 45.67 as "45.67% - " in front of the title.
            fraction = String.format("%1." + accuracy + "f%% - ", percentage);
        }

        invokeNowOrLater(new Runnable() {
            public void run() {
                progress.setValue(value);

                messageLabel.setText(message);

                int widthRequired = (int)Math.ceil(messageLabel.getPreferredSize().getWidth());
                int heightRequired = (int)Math.ceil(messageLabel.getPreferredSize().getHeight());

                int dx = widthRequired - messageLabel.getWidth();
                int dy = heightRequired - messageLabel.getHeight();

                // The label only ever grows, never shrinks, and its width is capped at 800 pixels.
                // Height is not capped, so long messages wrap onto more lines and make the window
                // taller.
                if(dx > 0 || dy > 0) {
                    Dimension currentSize = messageLabel.getSize();
                    int newWidth = (int)Math.ceil(currentSize.getWidth() + dx);
                    int newHeight = (int)Math.ceil(currentSize.getHeight() + dy);
                    if (newWidth > 800) {
                        newWidth = 800;
                    }
                    messageLabel.setPreferredSize(new Dimension(newWidth, newHeight));
                    window.internal.pack();
                }

                window.setTitle(fraction + title);
            }
        });
        logger.fine("finished updating progress");
    }

    /**
     * If you are doing the work required to complete this progress listener in a worker thread
     * (e.g. through BackgroundTaskRunner or a SwingWorker) then you may want to use this method to sync up with the
     * event dispatch thread
     */
    public void setComplete(){
        // The guard on complete makes repeated calls harmless. All of the state it touches is
        // changed on the EDT.
        invokeNowOrLater(new Runnable(){
            public void run() {
                if(complete) {
                    return;
                }
                complete = true;
                if (parentWindow != null) {
                    parentWindow.setEnabled(true);
                }
                updateTimer.stop();

                if (window != null) {
                    // On Mac, an iconified frame is restored to normal before it is hidden.
                    if (SystemUtilities.isMac() && window.internal instanceof Frame) {

                        Frame frame = (Frame)window.internal;

                        if(frame.getExtendedState() == JFrame.ICONIFIED){
                            frame.setExtendedState(JFrame.NORMAL);
                        }
                    }
                    window.internal.setVisible(false);
                }
            }
        });
    }

    @Override
    protected void _setImage(final Image image) {
        this.image = image;
        if (imagePanel != null) {
            imagePanel.setImage(image);
        }
    }

    @Override
    public void addFeedbackAction(final String label, final SimpleListener listener) {
        // Buttons are created on the EDT. Actions added before the window exists are kept in
        // feedbackActions and added when the window is built.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JButton button = new JButton(label);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        listener.objectChanged();
                    }
                });

                FeedbackAction action = new FeedbackAction(label, listener, button);
                feedbackActions.add(action);
                if(window != null) {
                    buttonPanel.add(action.button);
                    window.internal.pack();
                }
            }
        });
    }

    @Override
    public void removeFeedbackAction(final String label) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (FeedbackAction feedbackAction : feedbackActions) {
                    if (feedbackAction.label.equals(label)) {
                        // Removing during the for-each is safe only because the loop returns at
                        // once. Only the first action with this label is removed.
                        feedbackActions.remove(feedbackAction);
                        if(window != null) {
                            buttonPanel.remove(feedbackAction.button);
                            window.internal.pack();
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Auto minimize the progress frame after the given delay in milliseconds.
     *
     * The frame will only be minimized if the progress is still below the minimum threshold.
     *
     * @param delayInMilliseconds The delay in milliseconds after which the progress frame should be automatically
     * minimized.
     * @throws IllegalStateException if this ProgressFrame is disabling a parent window
     */
    public void setAutoMinimize(int delayInMilliseconds) {
        if (parentWindow != null) {
            throw new IllegalStateException("Can only auto minimize if not disabling a parent frame");
        }
        this.autoMinimizeDelay = delayInMilliseconds;
        if (timeMadeVisible != -1) {
            // progress frame is already visible, so we need to minimize later on if it is still in its early stages
            final long delayRemaining = autoMinimizeDelay - (System.currentTimeMillis() - timeMadeVisible);
            new Thread("auto minimize after delay") {
                public void run() {
                    if (delayRemaining > 0) {
                        ThreadUtilities.sleep(delayRemaining);
                    }
                    autoMinimizeNow();
                }
            }.start();
        }
    }

    public void setCancelButtonLabel(String label) {
        cancelButtonLabel = label;
        if (window != null) {
            window.setCancelButtonLabel(label);
        }
    }

    private abstract class InternalProgressWindow<T extends Window> {
        protected final T internal;
        final JButton button;

        protected abstract Container getContentPane();

        protected abstract void setTitle(String title);

        public InternalProgressWindow(final T internal){
            this.internal = internal;
            // The bar is created per window but stored in the outer field that updateProgressNow
            // and setIndeterminate use.
            progress = new JProgressBar(0, 10000);
            progress.setIndeterminate(isIndeterminate);
            Container contentPane = getContentPane();
            contentPane.setLayout(new GridBagLayout());

            // Now add the components layed out according to the GridBagLayout which is
            // essential if we are going to change the size of the component
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 0;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = 1;
            c.gridheight = 2;
            imagePanel = new ImagePanel(image);
            // A resize of the image panel re-packs the window so a newly set image fits.
            imagePanel.addComponentListener(new ComponentAdapter(){
                @Override
                public void componentResized(ComponentEvent e) {
                    internal.pack();
                }
            });
            contentPane.add(imagePanel,c);

            c.gridheight = 1;

            c.insets = new Insets(10, 16, 8, 12);
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            messageLabel = new DialogTextPane(null, 400, 20, 800,800, true, message);
            contentPane.add(messageLabel, c);

            c.gridwidth = 1;
            c.insets = new Insets(0, 16, 12, 12);
            c.weighty = 0;

            contentPane.add(progress, c);

            buttonPanel = new JPanel();
            button = new JButton(cancelButtonLabel);
            buttonPanel.add(button);
            for (FeedbackAction feedbackAction : feedbackActions) {
                buttonPanel.add(feedbackAction.button);
            }

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 0;
            c.insets = new Insets(0, 0, 12, 12);

            contentPane.add(buttonPanel, c);

            internal.pack();
            internal.setLocationRelativeTo(GuiUtilities.getMainFrame());
            // When another dialog takes focus, a close listener is attached to it so this window
            // comes back to the front after that dialog closes.
            internal.addWindowFocusListener(progressFocusListener);

            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // cancel() hides the window through setComplete, and dispose releases it.
                    cancel();
                    internal.dispose();
                }
            });
        }

        private final WindowListener dialogCloseListener = new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                internal.toFront();
            }
        };

        private final WindowFocusListener progressFocusListener = new WindowFocusListener(){
            public void windowGainedFocus(WindowEvent e) {}

            public void windowLostFocus(WindowEvent e) {
                if(e.getOppositeWindow() instanceof Dialog) {
                    Dialog oppositeDialog = (Dialog)e.getOppositeWindow();
                    oppositeDialog.addWindowListener(dialogCloseListener);
                }
            }
        };

        public void setCancelButtonLabel(String label) {
            button.setText(label);
        }
    }

    private class InternalProgressFrame extends InternalProgressWindow<JFrame>{
        @Override
        protected Container getContentPane() {
            return internal.getContentPane();
        }

        @Override
        protected void setTitle(String title) {
            internal.setTitle(title);
        }

        InternalProgressFrame(String title) {
            super(new JFrame(title));
            if(icons != null) {
                Icon icon16 = icons.getIcon16();
                // The 16-pixel icon is painted into an ARGB image because setIconImage needs an
                // Image, not an Icon.
                BufferedImage image = new BufferedImage(icon16.getIconWidth(), icon16.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics g = image.getGraphics();
                icon16.paintIcon(null, g, 0, 0);
                g.dispose();
                internal.setIconImage(image);
            } else {
                internal.setIconImage(geneiousIcon);
            }

            internal.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
    }

    private class InternalProgressDialog extends InternalProgressWindow<JDialog>{
        private Container contentPane;

        InternalProgressDialog(Frame owner, String title) {
            super(new JDialog(owner, title));
            internal.setModal(true);

        }

        InternalProgressDialog(Dialog owner, String title){
            super(new JDialog(owner, title));
            internal.setModal(true);
        }

        @Override
        protected synchronized Container getContentPane() {
            if(contentPane == null){
                contentPane = new JPanel();
                internal.add(contentPane);
            }
            return contentPane;
        }

        @Override
         protected void setTitle(String title) {
             internal.setTitle(title);
         }
    }

    private enum Visibility{
        /** Constructor just put stuff into fields. Nothing really happening at the moment */
        NoPlansToBecomeVisibleYet,
        /** A timer is waiting for the delay to elapse before making the window visible */
        WillBecomeVisibleWhenDelayHasElapsed,
        /** we are heading to the event dispatch thread to have ourselves made visible. From now on we should ignore further call to makeVisible */
        BeingMadeVisible,
        /** The progress window is now visible */
        Visible;
    }

}
