package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Shows a progress dialog if a given task does not finish within a certain time.
 * This means the dialog will be displayed if the task takes longer than a given
 * time but will stay hidden if it finishes quickly.
 */
public class DelayDialog extends JDialog {

    private AnimatedLabel animation;
    /**
     * Set by the worker thread when the task ends, even if it throws, and polled by the dispatch
     * thread during the initial delay.
     */
    AtomicBoolean finishedTask = new AtomicBoolean(false);
   

    /**
     * @param message Message to be shown to the user.
     */
     public DelayDialog(Frame owner, final String message) {
        super(owner, true);
        initGui(message);
    }

    /**
     * @param message Message to be shown to the user.
     */
     public DelayDialog(Dialog owner, final String message) {
        super(owner, true);
        initGui(message);
    }

    public DelayDialog(Dialog owner, Runnable task, String message, boolean endAfterTask) throws HeadlessException {
        super(owner, true);
        executeBackgroundTask(task, message, endAfterTask);
    }

    public DelayDialog(Frame owner, Runnable task, String message, boolean endAfterTask) throws HeadlessException {
        super(owner, true);
        executeBackgroundTask(task, message, endAfterTask);
    }

    /**
     * Execute a task using the main frame as an owner if ownerComponent is null.
     *
     * @param ownerComponent The owner of the progress dialog. Can be null if you can't get hold of it. The main frame will be used in this case.
     * @param task The task to execute.
     * @param message The message for the progress dialog.
     * @param endAfterTask if true the dialog is shown immediately, otherwise later on the dispatch thread
     */
    public static void executeTask(JComponent ownerComponent, final Runnable task, String message, boolean endAfterTask) {
        if(!SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        // With a null owner component the main frame is used. Any owner that is not a Frame is
        // cast to Dialog, so it must be one of the two.
        Container topLevelOwner = ownerComponent != null ? ownerComponent.getTopLevelAncestor() : GuiUtilities.getMainFrame();
        if(topLevelOwner instanceof Frame) {
            new DelayDialog((Frame)topLevelOwner, task, message, endAfterTask);
        }
        else {
            new DelayDialog((Dialog)topLevelOwner, task, message, endAfterTask);
        }
    }

    /**
     * Sets the cursor of the root pane if the given container is a {@link javax.swing.JDialog} or {@link javax.swing.JFrame}.
     * @param comp The frame or dialog
     * @return The {@link Cursor} that the frame or dialog previously had, or null.
     */
    private static Cursor setCursor(Container comp, Cursor cursor) {
        // Windows other than JFrame and JDialog are left unchanged, and the method returns null.
        JRootPane window = null;
        if(comp instanceof JFrame) {
            window = ((JFrame)comp).getRootPane();
        }
        else if(comp instanceof JDialog) {
            window = ((JDialog)comp).getRootPane();
        }
        if(window != null) {
            Cursor oldCursor = window.getCursor();
            window.setCursor(cursor);
            return oldCursor;
        }
        return null;
    }


    /**
     * Uses the active window as an owner for the progress dialog.
     * If not called on the dispatch thread, the task is run directly.
     *
     * @param message The message for the progress dialog.
     * @param task The task to execute.
     */
    public static void executeTask(String message, final Runnable task) {
        // Off the dispatch thread no dialog is shown and the task runs synchronously on the
        // calling thread.
        if(SwingUtilities.isEventDispatchThread()) {
            Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
            if(activeWindow instanceof JFrame) {
                new DelayDialog((Frame)activeWindow, task, message, true);
            }
            else if(activeWindow instanceof Dialog) {
                new DelayDialog((Dialog)activeWindow, task, message, true);
            }
            else {
                // When no active window is a JFrame or Dialog, the dialog has no owner.
                new DelayDialog((Frame)null, task, message, true);
            }
        }
        else {
            task.run();
        }
    }

    private static final int DEFAULT_TIME_BEFORE_VISIBLE = 500;

    final Object lock = new Object();

    /**
     * Must run on the dispatch thread. The task runs on a new thread while this thread waits up to
     * 500 ms. The dialog is shown only if the task is still running after that wait.
     */
    private void executeBackgroundTask(final Runnable task, String message, final boolean endAfterTask) {
        initGui(message);
        // Set under the lock only when the delay expires before the task ends. It tells the worker
        // thread that a show is coming, so the worker must later hide the dialog.
        final AtomicBoolean visibleAndFinishesBeforeInitialDelay = new AtomicBoolean(false);
        Utils.assertIsDispatchThread();
        new Thread("Background task: " + message) {
            @Override
            public void run() {
                try {
                    task.run();
                }
                finally {
                    boolean hide;
                    // Setting the finished flag and reading the show decision under one lock makes
                    // the two threads agree on one outcome. Either the dialog is never shown, or
                    // it is shown and then hidden by the worker.
                    synchronized (lock) {
                        finishedTask.set(true);
                        hide = visibleAndFinishesBeforeInitialDelay.get();
                    }
                    if(hide) {
                        // The show may still be queued, or may not have started yet. Hiding before
                        // it becomes visible would leave a modal dialog open for good, so the
                        // worker polls every 50 ms.
                        while(!isVisible()) {
                            ThreadUtilities.sleep(50);
                        }
                        // The hide is posted to the dispatch thread. When the show ran directly,
                        // that thread is blocked inside the modal setVisible(true), and the
                        // secondary loop still handles this event.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setVisible(false);
                            }
                        });
                    }
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        // Polls every 50 ms. A task that ends within 500 ms never shows the dialog. Interrupts are
        // swallowed and the wait continues.
        while(!finishedTask.get() && System.currentTimeMillis() - start < DEFAULT_TIME_BEFORE_VISIBLE) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                //ignore
            }
        }
        synchronized (lock) {
            if(!finishedTask.get()) {
                visibleAndFinishesBeforeInitialDelay.set(true);
            }
        }

        if(visibleAndFinishesBeforeInitialDelay.get())  {
            Runnable showRunnable = new Runnable() {
                public void run() {
                    // The owner's wait cursor is set only while setVisible(true) runs. The modal
                    // call blocks until the dialog is hidden, and then the previous cursor is
                    // restored.
                    Cursor oldCursor = setCursor(getParent(), Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    setVisible(true);
                    setCursor(getParent(), oldCursor);
                }
            };
            // When true, the modal show blocks the caller until the task has finished. Otherwise
            // the caller returns at once and the dialog is shown later.
            if(endAfterTask) {
                showRunnable.run();
            }
            else {
                SwingUtilities.invokeLater(showRunnable);
            }
        }
    }

    private void initGui(final String message) {
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setUndecorated(true);
        getContentPane().setLayout(new BorderLayout(0, 0));

        GPanel background = new GPanel(new BorderLayout(10, 0));
        background.setBorder(new CompoundBorder(new LineBorder(Color.black), new EmptyBorder(15, 15, 15, 15)));

        animation = new AnimatedLabel(0);
        animation.setHorizontalTextPosition(SwingConstants.RIGHT);
        background.add(animation, BorderLayout.WEST);

        JTextPane label = new JTextPane();
        label.setText(message);
        label.setOpaque(false);
        label.setEditable(false);
        // Adds 20 pixels to the width the text pane reports for the message.
        label.setPreferredSize(new Dimension((int)label.getPreferredSize().getWidth() + 20, (int)label.getPreferredSize().getHeight()));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        background.add(label, BorderLayout.CENTER);

        getContentPane().add(background, BorderLayout.CENTER);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                Logs.fine("delay dialog hidden");
                animation.stop();
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * A count of show and hide requests; the dialog is visible while it is positive.
     */
    private int visibleState = 0;

    @Override
    public void setVisible(boolean visible) {
        // Counter rather than a flag: each show adds 1 and each hide subtracts 1. Two shows
        // followed by one hide leave the count at 1, so the dialog stays visible.
        visibleState += (visible ? 1 : -1);
        //Only start animation if we are still visible
        if(visibleState > 0) {
            animation.start2();
        }
        else {
            animation.stop();
        }
        super.setVisible(visibleState > 0);
    }

    /**
     * Same as {@link #executeTask(JComponent, Runnable, String, boolean)} with endAfterTask true:
     * the dialog shows while the task runs.
     */
    public static void executeTask(JComponent ownerComponent, String message, Runnable task) {
        executeTask(ownerComponent, task, message, true);
    }

    /**
     * Runs a task that returns a result, as {@link #executeTask(JComponent, Runnable, String, boolean)}.
     * The dialog shows no progress, so the task gets {@link jebl.util.ProgressListener#EMPTY}.
     *
     * @return the task's result when endAfterTask is true (the task has then finished), otherwise the
     * result if the task has already finished, or null
     */
    public static <T> T executeTask(JComponent ownerComponent, String message, final com.nordedex.geneious.publicapi.components.RunnableWithProgress<T> task, boolean endAfterTask) {
        final java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<T>();
        executeTask(ownerComponent, new Runnable() {
            public void run() {
                result.set(task.run(jebl.util.ProgressListener.EMPTY));
            }
        }, message, endAfterTask);
        return result.get();
    }

    /**
     * A task with progress that may fail with a {@link com.nordedex.geneious.publicapi.plugin.DocumentOperationException}.
     */
    public interface ThrowingTask<T> {
        T run(jebl.util.ProgressListener progressListener) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
    }

    /**
     * As {@link #executeTask(JComponent, String, com.nordedex.geneious.publicapi.components.RunnableWithProgress, boolean)},
     * but a DocumentOperationException thrown by the task is thrown again from here once the task has ended.
     */
    public static <T> T executeTaskOrThrow(JComponent ownerComponent, String message, final ThrowingTask<T> task, boolean endAfterTask) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException {
        final java.util.concurrent.atomic.AtomicReference<com.nordedex.geneious.publicapi.plugin.DocumentOperationException> failure = new java.util.concurrent.atomic.AtomicReference<com.nordedex.geneious.publicapi.plugin.DocumentOperationException>();
        T result = executeTask(ownerComponent, message, new com.nordedex.geneious.publicapi.components.RunnableWithProgress<T>() {
            public T run(jebl.util.ProgressListener progressListener) {
                try {
                    return task.run(progressListener);
                } catch (com.nordedex.geneious.publicapi.plugin.DocumentOperationException e) {
                    failure.set(e);
                    return null;
                }
            }
        }, endAfterTask);
        if (failure.get() != null) {
            throw failure.get();
        }
        return result;
    }
}
