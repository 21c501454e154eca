package com.nordedex.components;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * A button that runs a task on its own thread. While the task runs the button offers to pause it,
 * which interrupts the thread; afterwards it offers to resume, which runs the task again.
 */
public class PausableRunButton extends JButton {
    private final String runText;
    private final String pauseText;
    private final String resumeText;
    private final Runnable task;
    private Thread thread;
    private boolean paused;

    public PausableRunButton(String runText, String pauseText, String resumeText, Runnable task) {
        super(runText);
        this.runText = runText;
        this.pauseText = pauseText;
        this.resumeText = resumeText;
        this.task = task;
        addActionListener(e -> {
            if (isRunning()) {
                paused = true;
                interrupt();
            } else {
                start();
            }
        });
    }

    private synchronized void start() {
        paused = false;
        setText(pauseText);
        thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                SwingUtilities.invokeLater(() -> setText(paused ? resumeText : runText));
            }
        }, "PausableRunButton");
        thread.start();
    }

    public synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
