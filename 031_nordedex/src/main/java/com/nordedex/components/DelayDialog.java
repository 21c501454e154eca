/*
 * Shows a modal, undecorated dialog holding an animated label and a message while a task runs on a
 * background thread, but only if the task is still running after a delay. The task-taking
 * constructor builds the layout, starts the task thread, and then polls on the calling thread
 * every 100 ms until the task finishes or 1500 ms pass. The task thread marks completion and
 * queues a hide under the same lock that the caller uses to check completion and queue a show. The
 * overridden setVisible keeps a running count of show and hide requests. Hiding triggers a
 * listener that stops the animation and disposes the dialog.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * <p> A dialog that appears while the provided task is yet to complete.  The dialog is only shown
 * after a short delay so that quick task can be invoked simply. </p>
 */
public class DelayDialog extends JDialog {
    /**
     * Started and stopped by setVisible as the show count crosses zero, and stopped again by the
     * hide listener.
     */
    private AnimatedLabel animation;
    /**
     * Written by the task thread and read by the polling loop on the calling thread.
     */
    private AtomicBoolean finishedTask = new AtomicBoolean(false);
    /**
     * A show is queued only if the task has not finished when this lock is held, so any hide the
     * task queues afterwards lands behind that show in the event queue.
     */
    private final Object lock = new Object();
    private int timeBeforeVisible;
    /**
     * Net count of setVisible(true) minus setVisible(false) calls; the dialog is visible only
     * while the count is above zero, so true, true, false leaves 1 and it stays shown.
     */
    private int visibleState = 0;
    private AtomicBoolean delaying = new AtomicBoolean(false);

    public DelayDialog(Frame owner, String message) {
        super(owner, true);
        buildLayout(message);
    }

    public DelayDialog(Dialog owner, String message) {
        super(owner, true);
        buildLayout(message);
    }

    /**
     * Blocks the caller for up to 1500 ms before returning.
     */
    public DelayDialog(Dialog owner, final Runnable task, String blockingMessage) throws HeadlessException {
        super(owner, true);
        showWithDelay(task, blockingMessage, 1500);
    }

    private void showWithDelay(final Runnable task, String blockingMessage, int timeBeforeVisible) {
        buildLayout(blockingMessage);
        this.timeBeforeVisible = timeBeforeVisible;
        Utils.assertIsDispatchThread();
        new Thread(new Runnable() {
            public void run() {
                task.run();
                synchronized (lock) {
                    finishedTask.set(true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setVisible(false);
                        }
                    });
                }
            }
        }).start();

        long startTime = System.currentTimeMillis();
        // A task taking about 300 ms ends this loop after roughly 300 to 400 ms, and the dialog is
        // never shown.
        while(!finishedTask.get() && System.currentTimeMillis() - startTime < timeBeforeVisible) {
            Utils.sleep(100);
        }
        synchronized (lock) {
            if(!finishedTask.get()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setVisible(true);
                    }
                });
            }
        }
    }

    private void buildLayout(String blockingMessage)    {
        // Must run before the dialog becomes displayable, which pack() below makes it; Swing
        // rejects setUndecorated on a displayable dialog.
        setUndecorated(true);  

        getContentPane().setLayout(new BorderLayout(0,0));

        GPanel contentPane = new GPanel(new BorderLayout(10,0));
        contentPane.setBorder(new CompoundBorder(new LineBorder(Color.black), new EmptyBorder(15,15,15,15)));
       
        animation = new AnimatedLabel(SwingConstants.CENTER);
        animation.setHorizontalTextPosition(SwingConstants.RIGHT);
        contentPane.add(animation, BorderLayout.WEST);


        JTextPane textPane = new JTextPane();
        textPane.setText(blockingMessage);
        textPane.setOpaque(false);
        textPane.setEditable(false);
        // Adds 20 pixels to the text pane's preferred width and keeps its preferred height.
        textPane.setPreferredSize(new Dimension((int)textPane.getPreferredSize().getWidth() + 20, (int)textPane.getPreferredSize().getHeight()));
        contentPane.add(textPane, BorderLayout.CENTER);

        getContentPane().add(contentPane, BorderLayout.CENTER);

        // Each hide releases the dialog's window resources as well as stopping the animation.
        addComponentListener(new ComponentAdapter(){
            public void componentHidden(ComponentEvent e) {
                Logs.logFine("delay dialog hidden");
                animation.stop();
                dispose();
            }
        });
        pack();
        // Placed after pack() so the dialog's final size is known when it is centred on its owner.
        setLocationRelativeTo(getOwner());
    }

    @Override
    public void setVisible(boolean visible) {
        visibleState += visible ? 1 : -1;
        if(visibleState > 0) {
            animation.start();
        }else {
            animation.stop();
        }

        super.setVisible(visibleState > 0);
        // Only a hide request clears this flag, whatever the resulting count.
        if(!visible) {
            delaying.set(false);
        }
    }
}
