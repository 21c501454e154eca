/*
 * Shows a popup window that reports a long task's progress, but only if the task is still running
 * once a delay has passed since its first progress or message call. Calls from the worker thread
 * go through setProgressAndMessage2. It records the start time and stores the fraction under
 * progressLock. It then steps the Visibility state forward: a one-shot Swing timer or an immediate
 * makeVisible builds the window on the event thread, and after that repaints are throttled to one
 * per 250 ms through scheduleUpdate and updateDisplay. Reaching 1.0, by setComplete or cancel,
 * closes the window once and re-enables any parent window. Title, progress, message, image and
 * feedback-action changes are also passed on to added listeners.
 */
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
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

import jebl.util.SimpleListener;

/**
 * A dialog that allows the user to keep track of how much a long-running task has completed
 */
public final class ProgressFrame extends ProgressListener {
    private static final Logger log = Logger.getLogger(ProgressFrame.class.getName());
    /**
     * Created by the InternalProgressWindow constructor, so it is null until the window exists;
     * its range is 0 to 10000.
     */
    private JProgressBar progressBar;
    /**
     * Set by cancel() and never cleared.
     */
    private boolean canceled = false;
    private String title;
    private boolean started = false;
    /**
     * Taken on the first call to setProgressAndMessage2; the popup delay is measured from here.
     */
    private long startTime;
    private long delayMillis;
    /**
     * Frame icon used when no Icons have been set.
     */
    private static Image icon = IconUtilities.getImage("geneious_32.png");
    /**
     * Set on the event thread by closeWindow; it stops a second close and stops a window from
     * being shown after the task has ended.
     */
    private boolean completed = false;
    private boolean indeterminate = false;
    /**
     * Read only when the frame is built, so Icons set after the window appears have no effect.
     */
    private Icons icons;
    private String cancelButtonLabel = "Cancel";

    /**
     * States are only ever moved forward in this order, by setProgressAndMessage2,
     * scheduleMakeVisible, makeVisible and the task it queues.
     */
    private enum Visibility {
        NoPlansToBecomeVisibleYet,
        WillBecomeVisibleWhenDelayHasElapsed,
        BeingMadeVisible,
        Visible
    }

    private Visibility visibility = Visibility.NoPlansToBecomeVisibleYet; // Sometimes nothing will ever happen, so we don't need to pop up a window

    /// to throttle updates
    private long lastUpdateTime = 0L;
    /**
     * Last reported fraction; written and read under progressLock.
     */
    private double progress;
    /**
     * True while updateTimer is pending, so scheduleUpdate does not restart it on every call.
     */
    private boolean updateScheduled = false;
    private String message;
    /**
     * Minimum gap between repaints, and also the period of updateTimer.
     */
    private final int updateIntervalMillis = 250;
    private InternalProgressWindow window;
    private ImagePanel imagePanel;
    private Image image;
    private JPanel feedbackPanel;
    /**
     * Repeating Swing timer started by scheduleUpdate; updateDisplay stops it each time it gets
     * past its visibility check, so a pending repaint happens once.
     */
    private Timer updateTimer = new Timer(updateIntervalMillis, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateDisplay();
        }
    }) {
        // Gives the timer a recognisable name when it is printed.
        @Override
        public String toString() {
            return "ProgressFrameUpdateTimer";
        }
    };
    /**
     * Guards the progress value shared between the worker thread and updateDisplay.
     */
    private final Object progressLock = new Object();

    private DialogTextPane messagePane;
    private Window parentWindow;
    /**
     * Decimals shown in the title percentage, 0 to 5, adjusted in updateDisplay to the size of
     * each step.
     */
    private int decimalPlaces = 0;
    private double lastPercent = 0;
    /**
     * -1 means no auto-minimize; otherwise milliseconds after showing.
     */
    private int autoMinimizeDelay = -1;
    /**
     * -1 until makeVisible has shown the window.
     */
    private long visibleSince = -1;
    /**
     * Guarded by its own monitor; notification always iterates over a copy from getListenersCopy.
     */
    private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    /**
     * Changed only by tasks on the event thread; the window constructor adds a button for each
     * entry present when it runs.
     */
    private List<FeedbackAction> feedbackActions = new ArrayList<FeedbackAction>();

    /**
     * Creates a new progress dialog
     *
     * @param title       the title of the popup window
     * @param message     the initial message to display
     * @param delayMillis the amount of time to wait for the operation to finish before deciding to pop up the window
     * @param showImmediately whether to report zero progress right away, which starts the delay.
     */
    public ProgressFrame(String title, final String message, long delayMillis, boolean showImmediately) {
        this(title, message, delayMillis, showImmediately, null);
    }

    /**
     * Creates a progress dialog that pops up if the operation takes longer than a second.
     */
    public ProgressFrame(String title, final String message) {
        this(title, message, 1000, true, null);
    }

    /**
     * Creates a progress dialog that pops up after a second and disables parentWindow until it completes.
     */
    public ProgressFrame(String title, final String message, Window parentWindow) {
        this(title, message, 1000, true, parentWindow);
    }

    /**
     * Disables the parent at once, before any window exists, and only closeWindow enables it
     * again, so the caller must complete or cancel this progress. With showImmediately,
     * setProgress(0.0) starts the delay clock now; otherwise only the fraction is zeroed and the
     * clock starts on the first later call that reaches setProgressAndMessage2.
     */
    public ProgressFrame(String title, final String message, long delayMillis, boolean showImmediately, Window parentWindow) {
        this.parentWindow = parentWindow;
        if (this.parentWindow != null) {
            this.parentWindow.setEnabled(false);
        }
        this.title = title;
        this.delayMillis = delayMillis;
        this.message = message;

        if (showImmediately) {
            setProgress(0.0);
        } else {
            progress = 0.0;
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        updateDisplay();
        for (ProgressListener listener : getListenersCopy()) {
            listener.setTitle(title);
        }
    }

    /**
     * @param icons The Icons to show in this ProgressFrame
     */
    public void setIcons(Icons icons) {
        // Takes effect only if set before the frame is built.
        this.icons = icons;
    }

    /**
     * @deprecated Very dependent on implementation.  Might be a Dialog.  Use getWindow() instead
     */
    public Frame getFrame() {
        // Works only when the window is a JFrame, that is, when no parent window was given; the
        // modal dialog case throws.
        if (window.internal instanceof Frame) {
            return (Frame)window.internal;
        }
        throw new IllegalStateException("This ProgressFrame does not have a frame.  This method is deprecated.  Use getWindow() instead.");
    }

    /**
     * Null until the delay has elapsed and the window has been built on the event thread.
     */
    public Window getWindow() {
        if(window == null) {
            return null;
        }
        return window.internal;
    }

    /**
     * The flag is set before setComplete so isCanceled is already true when the window closes.
     */
    public void cancel() {
        canceled = true;
        setComplete();
    }

    /**
     * Volatile because it is written by callers and read on the event thread.
     */
    private volatile boolean cancelable = true;

    /**
     * Whether the user may cancel: with false the window shows no cancel button. Default is true.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        // Local copy so the queued task acts on the window present now; a window built later reads
        // the field in its constructor instead.
        final InternalProgressWindow<?> shown = window;
        if (shown != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    shown.cancelButton.setVisible(ProgressFrame.this.cancelable);
                }
            });
        }
    }


    /**
     * Wraps either a JFrame or a JDialog and builds the shared layout. The image spans two rows on
     * the left, with the message pane and progress bar to its right and the button panel beside
     * the bar. The constructor also assigns the outer fields progressBar, imagePanel, messagePane
     * and feedbackPanel.
     */
    private abstract class InternalProgressWindow<T extends Window>  {
        protected final T internal;
        final JButton cancelButton;

        /**
         * Called from the superclass constructor before subclass field initializers have run,
         * which is why the dialog subclass creates its panel lazily.
         */
        protected abstract Container getContentPane();

        protected abstract void setTitle(String title);

        public InternalProgressWindow(T internal) {
            this.internal = internal;
            // 10000 steps let progress * 10000 show hundredths of a percent.
            progressBar = new JProgressBar(0, 10000);
            progressBar.setIndeterminate(indeterminate);
            Container contentPane = getContentPane();
            contentPane.setLayout(new GridBagLayout());

            GridBagConstraints contraints = new GridBagConstraints();
            contraints.insets = new Insets(0, 0, 0, 0);
            contraints.weightx = 0;
            contraints.weighty = 1;
            contraints.anchor = GridBagConstraints.WEST;
            contraints.fill = GridBagConstraints.HORIZONTAL;
            contraints.gridwidth = 1;
            // Height 2 makes the image cover both the message row and the bar row.
            contraints.gridheight = 2;

            imagePanel = new ImagePanel(image);
            // Repacks when the image panel changes size, so a newly set image fits.
            imagePanel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    internal.pack();
                }
            });
            contentPane.add(imagePanel, contraints);

            contraints.gridheight = 1;
            contraints.insets = new Insets(10, 16, 8, 12);
            contraints.weightx = 1;
            contraints.gridwidth = GridBagConstraints.REMAINDER;
            messagePane = new DialogTextPane(null, 400, 20, 800, 800, true, message);

            contentPane.add(messagePane, contraints);

            contraints.gridwidth = 1;
            contraints.insets = new Insets(0, 16, 12, 12);
            contraints.weighty = 0;
            contentPane.add(progressBar, contraints);

            feedbackPanel = new JPanel();
            cancelButton = new JButton(cancelButtonLabel);
            // Uses the value current at build time; later changes go through setCancelable.
            cancelButton.setVisible(cancelable);
            feedbackPanel.add(cancelButton);
            // Buttons for actions added before the window existed; later ones are added by
            // addFeedbackAction.
            for (FeedbackAction action : feedbackActions) {
                feedbackPanel.add(action.button);
            }
            contraints.gridwidth = GridBagConstraints.REMAINDER;
            contraints.weightx = 0;
            contraints.insets = new Insets(0, 0, 12, 12);
            contentPane.add(feedbackPanel, contraints);

            internal.pack();
            internal.setLocationRelativeTo(GuiUtilities.getMainFrame());

            final Window window = internal;
            window.addWindowFocusListener(focusListener);

            // This shadows the task's startTime field: it times how long the window has been open.
            final long startTime = System.currentTimeMillis();

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A confirmation is asked only after 1000 * 60 * 5 = 300000 ms (five minutes)
                    // of the window being open. A yes answer or a null result goes on to cancel;
                    // any other answer keeps the task running.
                    if (System.currentTimeMillis() > startTime + 1000 * 60 * 5) {
                        String message = "<html><b>Are you sure you want to cancel this operation?</b></html>";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Cancel " + title + "?", cancelButton, Dialogs.DialogIcon.QUESTION);
                        options.setDefaultButton(Dialogs.NO);
                        Object choice = Dialogs.showDialogWithDontShowAgain(options, message, "confirmCancelOperation", "Don't ask again");
                        if (choice != null && choice != Dialogs.YES) {
                            return;
                        }
                    }


                    // cancel() leads to closeWindow, which disposes again; its completed check
                    // keeps the second close harmless.
                    cancel();
                    window.dispose();
                }
            });

            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window by hand counts as cancelling, unless the task has already
                    // finished.
                    if (!completed) {
                        cancel();
                    }
                }
            });
        }

        /**
         * Sets the label on the cancel button
         * @param cancelButtonLabel text to display on the cancel button
         */
        public void setCancelButtonLabel(String cancelButtonLabel) {
            // Applies to the button on an existing window; the outer method keeps the label for a
            // window built later.
            cancelButton.setText(cancelButtonLabel);
        }


        /**
         * Brings the progress window back to the front when a dialog that took focus from it
         * closes.
         */
        private final WindowListener closeListener = new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                internal.toFront();
            }
        };

        private final WindowFocusListener focusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            // Hooks closeListener onto any Dialog that takes focus away from this window.
            public void windowLostFocus(WindowEvent e) {
                if (e.getOppositeWindow() instanceof Dialog) {
                    ((Dialog)e.getOppositeWindow()).addWindowListener(closeListener);
                }
            }
        };
    }

    /**
     * Used when there is no parent window: a non-modal top-level frame.
     */
    private class InternalProgressFrame extends InternalProgressWindow<JFrame> {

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

            // Create and set the icon
            if(icons != null) {
                // setIconImage needs an Image, so the 16-pixel Icon is painted into an ARGB buffer
                // of its own size.
                Icon icon16 = icons.getIcon16();
                BufferedImage icon16Image = new BufferedImage(
                        icon16.getIconWidth(), icon16.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics graphics = icon16Image.getGraphics();
                icon16.paintIcon(null, graphics, 0, 0);
                graphics.dispose();
                internal.setIconImage(icon16Image);
            }
            else {
                internal.setIconImage(icon);
            }
            // Closing disposes the frame; the window listener cancels the task
            internal.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
    }

    /**
     * Used when a parent window is given: a modal dialog owned by that parent.
     */
    private class InternalProgressDialog extends InternalProgressWindow<JDialog> {
        private Container contentPane;

        InternalProgressDialog(Frame parent, String title) {
            super(new JDialog(parent, title));
            // Modality is set before the dialog is shown; setVisible(true) on it then blocks until
            // it is hidden.
            internal.setModal(true);
        }

        InternalProgressDialog(Dialog parent, String title) {
            super(new JDialog(parent, title));
            internal.setModal(true);
        }

        @Override
        protected synchronized Container getContentPane() {
            if (contentPane == null) {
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

    /**
     * Runs on the event thread from makeVisible; any other Window type, such as a plain JWindow,
     * is rejected.
     */
    private void createWindow() {
        if(parentWindow == null) {
            window = new InternalProgressFrame(title);
        }
        else if(parentWindow instanceof Dialog) {
            window = new InternalProgressDialog((Dialog)parentWindow, title);
        }
        else if(parentWindow instanceof Frame){
            window = new InternalProgressDialog((Frame)parentWindow, title);
        }
        else {
            throw new IllegalStateException("Parent window is neither null, Dialog or Frame");
        }
    }

    /**
     * Sets whether progress is indeterminate.
     *
     * @param indeterminate true to make progress indeterminate, i.e. displays a bar bouncing back and forth.
     */
    private void setBarIndeterminate(boolean indeterminate) {
        // Pushes the change to the bar only when a bar exists and the value differs; the field is
        // always updated so a bar built later starts in the right mode.
        if (progressBar != null && this.indeterminate != indeterminate) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    progressBar.setIndeterminate(indeterminate);
                }
            });
        }
        this.indeterminate = indeterminate;
    }


    protected void _setProgress(double progress) {

        // Values outside 0 to 1 are only logged here and still passed on; setProgressAndMessage2
        // asserts on them when assertions are enabled.
        if (MachineAccuracy.same(progress, 1.0)) {
            log.fine("progress frame completed");
        } else if (progress < 0 || progress > 1) {
            log.warning("invalid fraction completed for progress frame: " + progress);
        }

        // Any numeric progress switches the bar back out of indeterminate mode.
        setBarIndeterminate(false);
        setProgressAndMessage2(progress, message);

        for (ProgressListener listener : getListenersCopy()) {
            listener.setProgress(progress);
        }
    }


    /**
     * Does not touch the fraction or the start clock, so indeterminate calls alone never start the
     * popup delay, and updateDisplay does nothing until the window is visible.
     */
    protected void _setIndeterminateProgress() {
        setBarIndeterminate(true);

        updateDisplay();

        for (ProgressListener listener : getListenersCopy()) {
            listener.setIndeterminateProgress();
        }        
    }


    protected void _setMessage(String message) {
        // Reuses the current fraction so a message change goes through the same start-clock and
        // visibility logic as a progress change.
        setProgressAndMessage2(progress, message);
        scheduleUpdate();
        for (ProgressListener listener : getListenersCopy()) {
            listener.setMessage(message);
        }
    }

    /**
     * Checks if this progress has been canceled by the user
     *
     * @return true if this progress has been canceled, otherwise false
     */
    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets BeingMadeVisible at once so that later progress calls and the delay timer do not start
     * a second show.
     */
    private void makeVisible() {
        visibility = Visibility.BeingMadeVisible;
        final Runnable makeVisibleTask = new Runnable() {
            public void run() {
                // The task may have completed between scheduling and this run; then no window is
                // ever built.
                if (completed) {
                    return;
                }

                log.fine("before making visible");

                // This is here as code quite sensitive to size is run in the constructors.  We make sure we run createWindow here
                // to ensure any "onscreen" initializing is run on the event thread as opposed to our worker thread.
                createWindow();

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // invoked later so that it runs after the call to setVisible below
                        log.fine("after making visible");
                        visibility = Visibility.Visible;
                        // a timer handles making the dialog visible, so updates scheduled
                        // before that happens do nothing.  We make sure to update display
                        // once we are visible.
                        updateDisplay();
                    }
                });

                // For the modal dialog this call blocks until the dialog is hidden while events
                // keep running, which is why the Visible state is set by the task queued above.
                window.internal.setVisible(true);
                window.internal.toFront();

                visibleSince = System.currentTimeMillis();
                // If auto-minimize was requested before showing, a background thread waits the
                // delay and then calls minimize.
                if (autoMinimizeDelay != -1) {
                    new Thread("minimize progress frame") {
                        @Override
                        public void run() {
                            ThreadUtilities.sleep(autoMinimizeDelay);
                            minimize();
                        }
                    }.start();
                }
            }
        };

        // holds the task below so the waiting thread can queue it again
        final AtomicReference<Runnable> showWhenNoModalDialog = new AtomicReference<Runnable>();
        // If a modal dialog is open, a background thread polls every 100 ms until none is, waits
        // another 500 ms, then queues this same runnable again. That rerun checks once more, so a
        // second modal dialog opening meanwhile delays the window again.
        Runnable waitForModalDialog = new Runnable() {
            public void run() {
                if (Dialogs.getCurrentModalDialog() != null) {
                    new Thread("Waiting to show progress frame when modal dialog is done") {
                        @Override
                        public void run() {
                            while (Dialogs.getCurrentModalDialog() != null) {
                                ThreadUtilities.sleep(100L);
                            }
                            ThreadUtilities.sleep(500L);
                            SwingUtilities.invokeLater(showWhenNoModalDialog.get());
                        }
                    }.start();
                } else {
                    makeVisibleTask.run();
                }
            }
        };
        showWhenNoModalDialog.set(waitForModalDialog);
        SwingUtilities.invokeLater(waitForModalDialog);
    }

    private void minimize() {
        // Not minimized once more than 40% of the task is done.
        if (progress > 0.4) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The window may already have been hidden by closeWindow. The cast to Frame holds
                // because setAutoMinimize refuses to run when a parent window was given.
                if (!window.internal.isVisible()) {
                    return;
                }
                ((Frame)getWindow()).setExtendedState(Frame.ICONIFIED);
            }
        });

    }

    /**
     * One-shot timer for the rest of the delay. For example, with a 1000 ms delay and the first
     * call at start time, it fires about 1000 ms later. It shows the window only if the state is
     * still waiting.
     */
    private void scheduleMakeVisible() {
        visibility = Visibility.WillBecomeVisibleWhenDelayHasElapsed;
        log.fine("Time until visible: " + getRemainingDelay());
        Timer timer = new Timer(getRemainingDelay(), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.fine("updateTimer now");
                if (Visibility.WillBecomeVisibleWhenDelayHasElapsed == visibility) {
                    makeVisible();
                }
            }
        }) {
            @Override
            public String toString() {
                return "ProgressFrameMakeVisibleWhenDelayHasElapsedTimer";
            }
        };
        timer.setRepeats(false);
        timer.start();
    }

    private void scheduleUpdate() {
        // Repaints at once if more than 250 ms have passed since the last repaint; otherwise it
        // starts the timer once. For example, with the last repaint at 1000 and a call at 1100,
        // the repaint comes from the timer about 250 ms later.
        if (System.currentTimeMillis() > lastUpdateTime + updateIntervalMillis) {
            updateDisplay();
        } else if (!updateScheduled) {
            updateScheduled = true;
            updateTimer.start();
        }
    }

    private int getRemainingDelay() {
        assert started;
        // Becomes zero or negative once the delay has passed, which setProgressAndMessage2 uses to
        // show the window at once.
        return (int)((startTime + delayMillis) - System.currentTimeMillis());
    }


    /**
     * Sets the progress to the given fraction with a particular message.
     *
     * @param progress the fraction complete (0-1)
     * @param message     message to add to dialog
     * @return true if the progress is canceled
     */

    private boolean setProgressAndMessage2(double progress, String message) {
        // Only the first call sets the clock.
        if (!started) {
            startTime = System.currentTimeMillis();
        }
        started = true;
        this.message = message;
        // Completion closes the window without storing the fraction or changing visibility. A task
        // that ends within the delay therefore never shows a window: when the timer fires, the
        // queued task sees completed and returns.
        if (MachineAccuracy.same(progress, 1)) {
            closeWindow();
            return isCanceled();
        }

        // After completion a call is accepted only if the task was cancelled, progress is at least
        // 1, or the value is unchanged.
        assert !completed || canceled || !(progress < 1) || MachineAccuracy.same(progress, this.progress) :
                "Error in setProgressAndMessage(" + progress + "," + message + "): This task has already been completed. " +
                        "You may not call setProgress() after calling setProgress(1.0) or after calling setComplete()";
        assert !(progress < 0) && !(progress > 1) : "Progress shouldn't be less than 0 or greater than 1. Got " + progress;

        synchronized (progressLock) {
            // Progress must never decrease; it is checked and stored under the same lock that
            // updateDisplay reads it with.
            assert !(progress < this.progress) : "progress shouldn't go backwards: Went from " + this.progress + " to " + progress;
            this.progress = progress;


        }

        // The first call either schedules the delayed show or, if the delay has already passed,
        // shows at once. While waiting or being shown, updates are dropped because updateDisplay
        // runs when the window becomes Visible. Once visible, repaints go through the throttle.
        if (Visibility.NoPlansToBecomeVisibleYet == visibility) {
            if (getRemainingDelay() > 0) {
                scheduleMakeVisible();
            } else {
                makeVisible();
            }
        } else if (Visibility.WillBecomeVisibleWhenDelayHasElapsed == visibility || Visibility.BeingMadeVisible == visibility) {
            // do nothing
        } else {
            // visible
            scheduleUpdate();
        }


        return isCanceled();
    }


    /**
     * Makes it so that the calling code does't need to worry about what thread they are running on.  We run it on
     * the dispatch thread.
     *
     * @param runnable piece of code to run
     */
    private void runOnEventThread(Runnable runnable) {
        // Runs inline on the dispatch thread, so callers on it see the change at once; from other
        // threads it is queued.
        if (EventQueue.isDispatchThread()) {
            log.fine("in dispatch thread");
            runnable.run();
        } else {
            log.fine("invoking later");
            EventQueue.invokeLater(runnable);
            log.fine("after invoking later");
        }
    }

    private void updateDisplay() {
        // Nothing is drawn until makeVisible's queued task sets Visible; that task then calls this
        // method itself.
        if (!visibility.equals(Visibility.Visible)) {
            return;
        }

        final double progress;
        // Takes a snapshot of the fraction and clears the pending-update flag under the lock; the
        // figures are computed on the calling thread and applied on the event thread.
        synchronized (progressLock) {
            log.fine("updating progress");
            updateScheduled = false;
            updateTimer.stop();
            progress = this.progress;
            lastUpdateTime = System.currentTimeMillis();
        }

        // For example, 0.12345 gives bar value 1234 and 12.345 percent.
        final int scaled = (int)(progress * 10000);
        final double percent = progress * 100;

        double difference = percent - lastPercent;
        // More decimals are added when steps get small and dropped when they get large, with gaps
        // between the thresholds. For example, at 0 decimals a step from 10 to 10.1 (0.1 < 0.2)
        // moves to 1 decimal. A later step of 1.0 (> 0.5) returns to 0. Steps between 0.2 and 0.5
        // leave the count as it is, and the else-if chain adds at most one decimal per update.
        if(difference > 0) {
            if(decimalPlaces <= 0 && difference < 0.2) {
                decimalPlaces = 1;
            }
            else if(decimalPlaces <= 1 && difference < 0.02) {
                decimalPlaces = 2;
            }
            else if(decimalPlaces <= 2 && difference < 0.002) {
                decimalPlaces = 3;
            }
            else if(decimalPlaces <= 3 && difference < 0.0002) {
                decimalPlaces = 4;
            }
            else if(decimalPlaces <= 4 && difference < 0.00002) {
                decimalPlaces = 5;
            }

            // hysteresis so the number of decimal points doesn't flap
            if(decimalPlaces > 0 && difference > 0.5) {
                decimalPlaces = 0;
            }
            if(decimalPlaces > 1 && difference > 0.05) {
                decimalPlaces = 1;
            }
            if(decimalPlaces > 2 && difference > 0.005) {
                decimalPlaces = 2;
            }
            if(decimalPlaces > 3 && difference > 0.0005) {
                decimalPlaces = 3;
            }
            if(decimalPlaces > 4 && difference > 0.00005) {
                decimalPlaces = 4;
            }

        }
        // Truncated rather than rounded, so the shown value never runs ahead of the real progress;
        // for example, 99.96 at 1 decimal shows 99.9.
        final double truncatedPercent = truncate(percent, decimalPlaces);
        lastPercent = percent;

        // For example, 12.3 at 1 decimal gives "12.3% - " before the title; in indeterminate mode
        // the prefix is empty.
        final String percentProgress = indeterminate ? "" : String.format("%1." + decimalPlaces + "f%% - ",truncatedPercent);

        runOnEventThread(new Runnable() {
            public void run() {
                progressBar.setValue(scaled);
                messagePane.setText(message);
                // Grows the message pane to its preferred size, capped at 800 wide, and repacks;
                // the pane is never shrunk here.
                int widthDiff = (int)Math.ceil(messagePane.getPreferredSize().getWidth()) - messagePane.getWidth();
                int heightDiff = (int)Math.ceil(messagePane.getPreferredSize().getHeight()) - messagePane.getHeight();
                if (widthDiff > 0 || heightDiff > 0) {
                    Dimension size = messagePane.getSize();
                    int width = (int)Math.ceil(size.getWidth() + widthDiff);
                    int height = (int)Math.ceil(size.getHeight() + heightDiff);
                    if(width > 800) {
                        width = 800;
                    }
                    messagePane.setPreferredSize(new Dimension(width, height));
                    window.internal.pack();
                }
                window.setTitle(percentProgress + title);
            }
        });
        log.fine("finished updating progress");
    }

    /**
     * Scales by ten per decimal, floors, then scales back: 12.3456 with 2 decimals gives 1234.56,
     * then 1234, then 12.34.
     */
    private static double truncate(double progress, int decimalPlaces) {
        for(int i = 0; i < decimalPlaces; i++) {
            progress *= 10;
        }
        progress = Math.floor(progress);
        for(int i = 0; i < decimalPlaces; i++) {
            progress /= 10;
        }
        return progress;
    }

    public void setComplete() {
        // Reaches setProgressAndMessage2 with 1.0, which closes the window.
        setProgress(1.0);
    }

    private void closeWindow() {
        // The completed flag makes this run only once even when both cancel and the window's own
        // dispose reach it. It re-enables the parent, stops pending repaints, restores a minimized
        // frame on a Mac, and then hides and disposes the window.
        runOnEventThread(new Runnable() {
            public void run() {
                if (completed) {
                    return;
                }
                completed = true;
                if (ProgressFrame.this.parentWindow != null) {
                    ProgressFrame.this.parentWindow.setEnabled(true);
                }
                updateTimer.stop();
                if (window != null) {
                    if (SystemUtilities.isMac() && window.internal instanceof Frame) {
                    	Frame frame  = (Frame)window.internal; 
                        if (frame.getExtendedState() == Frame.ICONIFIED) {
                            frame.setExtendedState(Frame.NORMAL);
                        }
                    }
                    window.internal.setVisible(false);
                    window.internal.dispose();
                }
            }
        });
    }

    /**
     * A snapshot lets listeners be added or removed during notification; when there are none it
     * returns a shared empty list and copies nothing.
     */
    private List<ProgressListener> getListenersCopy() {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                return Collections.emptyList();
            }
            return new ArrayList<ProgressListener>(listeners);
        }
    }

    public void addProgressListener(ProgressListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    protected void _setImage(Image image) {
        this.image = image;
        if (imagePanel != null) {
            imagePanel.setImage(image);
        }

        for (ProgressListener listener : getListenersCopy()) {
            listener.setImage(image);
        }
    }

    @Override
    public void addFeedbackAction(String label, SimpleListener feedbackActionListener) {
        // An action with an empty tooltip.
        addFeedbackAction(label, "", feedbackActionListener);
    }

    @Override
    public void addFeedbackAction(final String label, final String toolTip, final SimpleListener feedbackActionListener) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                final JButton button = new JButton(label);
                button.setToolTipText(toolTip);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        feedbackActionListener.objectChanged();
                    }
                });

                FeedbackAction action = new FeedbackAction(label, feedbackActionListener, button);
                feedbackActions.add(action);
                if (window != null) {
                    feedbackPanel.add(action.button);
                    window.internal.pack();
                }
            }
        });

        for (ProgressListener listener : getListenersCopy()) {
            listener.addFeedbackAction(label, toolTip, feedbackActionListener);
        }
    }

    @Override
    public void removeFeedbackAction(final String label) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Removes only the first action whose label matches. The break is needed because
                // the for-each loop would fail on its next step after the list has been changed.
                for (FeedbackAction action : feedbackActions) {
                    if (action.label.equals(label)) {
                        feedbackActions.remove(action);
                        if (window != null) {
                            feedbackPanel.remove(action.button);
                            window.internal.pack();
                        }
                        break;
                    }
                }
            }
        });

        for (ProgressListener listener : getListenersCopy()) {
            listener.removeFeedbackAction(label);
        }
    }

    /**
     * Refused with a parent window because minimize treats the window as a Frame. If the window is
     * already showing, the delay counts from when it appeared. For example, with a 5000 ms delay
     * and the window shown 2000 ms ago, the thread sleeps 3000 ms; if the time has already passed,
     * it minimizes at once. Before showing, makeVisible starts the timer instead.
     */
    public void setAutoMinimize(final int delay) {
        if (parentWindow != null) throw new IllegalStateException("Can only auto minimize if not disabling a parent frame");
        this.autoMinimizeDelay = delay;
        if (visibleSince != -1) {
            final long remaining = autoMinimizeDelay - (System.currentTimeMillis() - visibleSince);
            new Thread("auto minimize after delay") {
                @Override
                public void run() {
                    if (remaining > 0) {
                        ThreadUtilities.sleep(remaining);
                    }
                    minimize();
                }
            }.start();
        }
    }

    /**
     * Holds a feedback button; label is the key that removeFeedbackAction matches on.
     */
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

    /**
     * Stored for a window built later; an existing window's button is relabelled on the event
     * thread.
     */
    public void setCancelButtonLabel(final String label){
        this.cancelButtonLabel = label;
        if(window != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    window.setCancelButtonLabel(label);
                }
            });
        }
    }
}
