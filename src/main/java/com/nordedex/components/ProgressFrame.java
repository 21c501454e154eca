/*
 * Shows a long task's progress in a window that appears only after a delay, and can be driven from
 * any thread. Each progress report goes through setProgressAndMessage2, which records the start
 * time on the first call, stores the progress under a lock and moves through the Visibility
 * states. Depending on the state it schedules a one-shot timer, shows the frame at once, or passes
 * redraws to updateDisplay, which runs at most about once per 500 ms. Swing work is sent to the
 * event thread. Reaching 1.0, calling complete, or the user closing or cancelling the window all
 * re-enable any parent frame and hide the window, and cancelling also sets the flag that progress
 * calls return.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

/**
 * Displays a progress bar in a window even if it is called from a background thread.
 *
 * @see ProgressListener
 */
public class ProgressFrame extends ProgressListener {

    /**
     * States move forward from NoPlansToBecomeVisibleYet through
     * WillBecomeVisibleWhenDelayHasElapsed and BeingMadeVisible to Visible; a progress of 0
     * reported while waiting for the delay returns to the first state.
     */
    public enum Visibility {
        NoPlansToBecomeVisibleYet,
        WillBecomeVisibleWhenDelayHasElapsed,
        BeingMadeVisible, // showing the frame has already been queued; keeps it from being queued again
        Visible
    }
    private boolean canceled = false;
    private boolean started = false;
    private boolean completed = false;
    private boolean indeterminate = false;

    private Visibility visibility = Visibility.NoPlansToBecomeVisibleYet;
    /**
     * Time of the last redraw; updateOrSchedule compares it with the current time to allow an
     * immediate redraw only when more than 500 ms have passed.
     */
    private long lastUpdateTime = 0;

    private double progress;
    private String message;
    public String title;
    /**
     * Set on the first progress report; the window is due to appear delay milliseconds after it.
     */
    public long startTime;
    public long delay;

    public Frame frame;
    public JProgressBar progressBar;
    private JLabel messageLabel;
    private static Image icon = GuiUtils.getImage("geneious_32.png");
    private AbstractFrame parentFrame;  // Optional

    /**
     * True while the throttle timer is running, so a burst of quick updates starts the timer only
     * once; updateDisplay clears it.
     */
    private boolean updatePending = false;

    /**
     * This Swing timer repeats every 500 ms and redraws after a throttled update; updateDisplay
     * stops it each time it redraws, and complete stops it for good.
     */
    private Timer timer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            ProgressFrame.updateDisplay(ProgressFrame.this);
        }
    });

    /**
     * Guards the progress value and the throttle fields, because a worker thread writes progress
     * while updateDisplay reads it.
     */
    private final Object lock = new Object();
    private int maximum;
    private int currentAmount;

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * setMaximum must be called first with a nonzero value, because the running total is divided
     * by it: after adding 25 and then 25 against a maximum of 200, this reports 0.25.
     */
    public boolean incrementProgress(int updateBy){
      currentAmount += updateBy;
      return setProgress((double)currentAmount/(double)maximum);
    }

    /**
     * Percentage at the previous redraw, and how many decimals the percentage shows; the decimals
     * only ever grow, up to 3.
     */
    private double lastPercent = 0.0;
    private int decimalPlaces = 0;

    private class InternalProgressFrame extends JFrame {

        /**
         * Attached to a dialog that took focus from this window, so that when the dialog closes
         * the progress window comes back to the front.
         */
        private final WindowListener dialogCloseListener = new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                toFront();
            }
        };

        /**
         * While the parent frame is disabled, focus that comes from a window outside that parent
         * either waits for a dialog to close or sends the parent to the front.
         */
        private final WindowFocusListener progressFocusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if (parentFrame != null && e.getOppositeWindow() != null) {
                    if (GuiUtils.getWindowForComponent(e.getOppositeWindow()) != parentFrame) {
                        if (e.getOppositeWindow() instanceof Dialog) {
                            e.getOppositeWindow().addWindowListener(dialogCloseListener);
                        } else {
                            parentFrame.toFront();
                        }
                    }
                }
            }

            public void windowLostFocus(WindowEvent e) {

            }
        };

        public InternalProgressFrame(final String title) {
            super(title);

            // A range of 0 to 10000 lets the bar resolve hundredths of a percent.
            progressBar = new JProgressBar(0, 10000);
            progressBar.setIndeterminate(isIndeterminate(ProgressFrame.this));
            setIconImage(getIcon());

            Container c = getContentPane();
            c.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(10, 16, 8, 12);
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            setMessageLabel(ProgressFrame.this, new JLabel(getMessage(ProgressFrame.this)));

            // A fixed width of 300 keeps the window from resizing as the message text changes;
            // only the height follows the font.
            getMessageLabel(ProgressFrame.this).setPreferredSize(new Dimension(300, (int) getMessageLabel(ProgressFrame.this).getPreferredSize().getHeight()));
            getMessageLabel(ProgressFrame.this).setHorizontalTextPosition(SwingConstants.LEFT);

            c.add(getMessageLabel(ProgressFrame.this), gbc);

            // Second row: the bar stretches horizontally and the Cancel button, with no horizontal
            // weight, stays at its natural width beside it.
            gbc.gridwidth = 1;
            gbc.insets = new Insets(0, 16, 12, 12);
            gbc.weighty = 0.0;

            c.add(progressBar, gbc);

            JButton cancelButton = new JButton("Cancel");
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0, 0, 12, 12);
            c.add(cancelButton, gbc);

            pack();
            setLocationRelativeTo(null);

            // Cancel and the window's close box both end in dispose, which marks the task
            // canceled.
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            addWindowFocusListener(progressFocusListener);
        }

        /**
         * Sets canceled before completing, so the worker's next progress call returns true; once
         * canceled, later progress reports below 1 do not throw.
         */
        @Override
        public void dispose() {
            setCanceled(ProgressFrame.this, true);
            ProgressFrame.this.complete();
            super.dispose();
        }
    }

    /**
     * If the bar does not exist yet, only the field is updated, and the bar picks up the flag when
     * the window is built.
     */
    private void setIndeterminate(final boolean indeterminate) {
        if (progressBar != null && this.indeterminate != indeterminate) {
            Utils.invokeNowOrLater(new Runnable() {
                public void run() {
                    progressBar.setIndeterminate(indeterminate);
                }
            });
        }
        this.indeterminate = indeterminate;
    }

    /**
     * Creates a progress frame.
     * @param title the title of the frame
     * @param message the message informing the user what the progress is about.
     * @param delay the delay in milliseconds before the frame will make itself visible.
     * @param visibleNow if the delay countdown should start as soon as this is constructed.
    */
    public ProgressFrame(String title, String message, long delay, boolean visibleNow) {
        this(title, message, delay, visibleNow, null);
    }

    /**
     * The parent stays disabled until complete runs, so the user cannot interact with it while the
     * task is running.
     */
    public ProgressFrame(String title, String message, long delay, boolean visibleNow, AbstractFrame parentFrame) {
        this.parentFrame = parentFrame;
        if (parentFrame != null) {
            parentFrame.setEnabled(false);
        }
        this.title = title;
        this.delay = delay;
        this.message = message;
        // Reporting 0 straight away starts the delay countdown now; otherwise only the field is
        // set and nothing is scheduled until the first progress report.
        if(visibleNow) {
            setProgress(0.0);
        } else {
            progress = 0.0;
        }
    }

    public void _setProgress(double progress) {
        setIndeterminate(false);
        setProgressAndMessage2(progress, message);
    }

    public void _setIndeterminateProgress() {
        setIndeterminate(true);
        updateDisplay();
    }

    /**
     * Keeps the current progress and then redraws directly, so a new message shows at once instead
     * of waiting for the throttle.
     */
    public void _setMessage(String message) {
        setProgressAndMessage2(progress, message);
        updateDisplay();
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The state is set synchronously, before the event-thread work runs, so further progress
     * reports neither queue a second show nor try to redraw a frame that does not exist yet.
     */
    private void showFrame() {
        visibility = Visibility.BeingMadeVisible;
        runOnEventThread(new Runnable() {
            public void run() {
                // The task may have finished while this was queued, in which case no window is
                // built.
                if (isComplete(ProgressFrame.this)) return;
                Logs.logFine("before making visible");
                createFrame();
                frame.setVisible(true);
                frame.toFront();

                Logs.logFine("after making visible");
                setVisibility(ProgressFrame.this, Visibility.Visible);
                updateDisplay();
            }
        });
    }

    private void createFrame() {
        frame = new InternalProgressFrame(title);
    }

    /**
     * The Swing timer fires once on the event thread after the remaining delay, e.g. 1500 ms when
     * delay is 2000 and 500 ms have already passed.
     */
    private void scheduleShow() {
        visibility = Visibility.WillBecomeVisibleWhenDelayHasElapsed;

        Logs.logFine("Time until visible: " + getTimeUntilVisible());

        Timer updateTimer = new Timer(getTimeUntilVisible(), new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                Logs.logFine("updateTimer now");
                // The progress may have been reset in the meantime, so we check
                // that we're actually still supposed to become visible.
                if(Visibility.WillBecomeVisibleWhenDelayHasElapsed == getVisibility(ProgressFrame.this)) {
                    showFrame();
                }
            }
        });
        updateTimer.setRepeats(false);
        updateTimer.start();

    }

    /**
     * Redraws now if more than 500 ms have passed since the last redraw; otherwise it relies on
     * the timer to redraw later with whatever progress is latest by then.
     */
    private void updateOrSchedule() {
        long currentTime = System.currentTimeMillis();
        Logs.logFine("difference =" + (currentTime - lastUpdateTime)+ " pending =" + updatePending);

        if(currentTime > lastUpdateTime + 500) {
            updateDisplay();
        } else if(!updatePending) {
            updatePending = true;
            timer.start();
        }
    }

    /**
     * Start time plus delay minus now, cast to int; it becomes zero or negative once the delay has
     * passed.
     */
    private int getTimeUntilVisible() {
        assert started;
        return (int) (startTime + delay - System.currentTimeMillis());
    }

    /**
     * Returns whether the task was canceled, so the caller can stop work. A progress equal to 1.0,
     * compared with a tolerance, completes the task instead of being stored.
     */
    public boolean setProgressAndMessage2(double progress, String message) {
        if (!started) {
            startTime = System.currentTimeMillis();
        }
        started = true;

        if (MachineAccuracy.same(progress, 1.0)) {
            complete();
            return isCanceled();
        } else if (completed && !canceled && progress < 1.0 && !MachineAccuracy.same(progress, this.progress)) {
            // This throws only for a completed, not-canceled task that reports a different value
            // below 1.
            throw new IllegalStateException("Error in setProgressAndMessage(" + progress + "," + message + "): This task has already been completed. You may not call setProgress() after calling setProgress(1.0) or after calling setComplete()");
        }

        this.message = message;

        synchronized (lock) {
            this.progress = progress;
        }

        if(MachineAccuracy.same(progress, 0.0) && visibility.equals(Visibility.WillBecomeVisibleWhenDelayHasElapsed)) {
            // A reset while waiting for the delay: drop back to being invisible.
            visibility = Visibility.NoPlansToBecomeVisibleYet;
        } else if(Visibility.NoPlansToBecomeVisibleYet == visibility) {
            // A first report that arrives after the delay has already run out shows the window
            // immediately.
            if ((getTimeUntilVisible() > 0)) {
                scheduleShow();
            } else {
                showFrame();
            }
        } else {
            // While the window is waiting for its delay or is being made visible, no redraw is
            // done here; showFrame ends with a redraw that picks up the latest values.
            if(Visibility.WillBecomeVisibleWhenDelayHasElapsed != visibility && Visibility.BeingMadeVisible != visibility) {
                    updateOrSchedule();
            }
        }

        return isCanceled();
    }

    /**
     * Runs the code inline on the event thread, so calls made from Swing callbacks take effect at
     * once; calls from other threads are queued.
     */
    private void runOnEventThread(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            Logs.logFine("in dispatch thread");
            runnable.run();
        } else {
            Logs.logFine("invoking later");
            EventQueue.invokeLater(runnable);
            Logs.logFine("after invoking later");
        }
    }

    // Bring the progress frame up to date with the most recent call to setProgress...
    private void updateDisplay() {
        final double progress;

        if(!visibility.equals(Visibility.Visible)) {
            return;    // if we're set to become visible there's no point doing this stuff.     
        }

        synchronized (lock) {
            Logs.logFine("updating progress");
            updatePending = false;
            this.timer.stop();
            progress = this.progress;
            lastUpdateTime = System.currentTimeMillis();
        }
        
        // Scales progress to the bar's 0–10000 range: 0.4567 becomes 4567.
        final int value = (int) (progress * 10000);

        double percent = progress*100;
        // Small steps add decimals. Going from 10.00% to 10.14% is a step of 0.14, which is below
        // 0.2 and so gives one decimal, "10.1% - ". A step below 0.02 gives two decimals and one
        // below 0.002 gives three. The first redraw and any decrease leave the count as it is.
        if (lastPercent > 0 && percent - lastPercent > 0.0001) {
            // Percentage changed
            if (decimalPlaces <= 0 && percent - lastPercent < 0.2) {
                decimalPlaces = 1;
            }
            if (decimalPlaces <= 1 && percent - lastPercent < 0.02) {
                decimalPlaces = 2;
            }
            if (decimalPlaces <= 2 && percent - lastPercent < 0.002) {
                decimalPlaces = 3;
            }
        }
        lastPercent = percent;

        // An indeterminate bar shows no percentage, so the prefix is empty.
        final String prefix = indeterminate ? "" : String.format("%1." + decimalPlaces + "f%% - ", percent);

        runOnEventThread(new Runnable() {
            public void run() {
                Logs.logFine("aforesaid value");
                progressBar.setValue(value);
                getMessageLabel(ProgressFrame.this).setText(prefix+getMessage(ProgressFrame.this));
                Logs.logFine("aforesaid title");
                frame.setTitle(prefix + title);
                Logs.logFine("after set title");
            }
        });
        Logs.logFine("finished updating progress");
    }

    /**
     * Runs on the event thread and does nothing after the first time, so reaching 1.0, an explicit
     * call and a cancel can all reach it safely.
     */
    public void complete() {
        runOnEventThread(new Runnable() {
            public void run() {
                if (isComplete(ProgressFrame.this)) {
                    return;
                }
                setComplete2(ProgressFrame.this, true);
                if (getParentFrame(ProgressFrame.this) != null) {
                    getParentFrame(ProgressFrame.this).setEnabled(true);
                }
                getTimer(ProgressFrame.this).stop();
                if (frame != null) {
                    frame.setVisible(false);
                }
            }
        });
    }


    /**
     * Static helpers that read or write a field of the given instance; the inner and anonymous
     * classes above use them.
     */
    public static void updateDisplay(ProgressFrame progressFrame) {
        progressFrame.updateDisplay();
    }

    public static boolean isIndeterminate(ProgressFrame progressFrame) {
        return progressFrame.indeterminate;
    }

    public static Image getIcon() {
        return icon;
    }

    public static JLabel setMessageLabel(ProgressFrame progressFrame, JLabel jLabel) {
        progressFrame.messageLabel = jLabel;
        return jLabel;
    }

    public static String getMessage(ProgressFrame progressFrame) {
        return progressFrame.message;
    }

    public static JLabel getMessageLabel(ProgressFrame progressFrame) {
        return progressFrame.messageLabel;
    }

    public static boolean setCanceled(ProgressFrame progressFrame, boolean canceled) {
        progressFrame.canceled = canceled;
        return canceled;
    }

    public static boolean isComplete(ProgressFrame progressFrame) {
        return progressFrame.completed;
    }

    public static void createFrame(ProgressFrame progressFrame) {
        progressFrame.createFrame();
    }

    public static Visibility setVisibility(ProgressFrame progressFrame, Visibility visible) {
        progressFrame.visibility = visible;
        return visible;
    }

    public static Visibility getVisibility(ProgressFrame progressFrame) {
        return progressFrame.visibility;
    }

    public static void showFrame(ProgressFrame progressFrame) {
        progressFrame.showFrame();
    }

    public static boolean setComplete2(ProgressFrame progressFrame, boolean completed) {
        progressFrame.completed = completed;
        return completed;
    }

    public static AbstractFrame getParentFrame(ProgressFrame progressFrame) {
        return progressFrame.parentFrame;
    }

    public static Timer getTimer(ProgressFrame progressFrame) {
        return progressFrame.timer;
    }



}
