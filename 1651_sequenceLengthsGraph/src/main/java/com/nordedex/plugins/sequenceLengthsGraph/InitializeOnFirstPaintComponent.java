package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.utilities.A;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import jebl.util.ProgressListener;

/**
 * Extended by components that must do some initializing work in a background thread and
 * return this as a new component that will replace this one.
 * This component at least does not paint itself until it is on screen.
 * <p/>
 * Executes its initialization the first time this component is painted.

 */
public abstract class InitializeOnFirstPaintComponent extends JPanel {

    /**
     * Guards the one-time start of initialization; paint runs on the event thread, so this flag is
     * only read and written there.
     */
    private boolean doneFirstPaint = false;
    /**
     * Shared with the initializing thread through the progress listener's isCanceled, so it must
     * be atomic.
     */
    AtomicBoolean cancelled = new AtomicBoolean();
    JPanel initializingComponent;
    final JProgressBar progressBar;
    ProgressListener progressListener;
    GLabel label;
    /**
     * Set on the event thread once initialize() has returned, so the delayed placeholder is not
     * added after the real component.
     */
    boolean finishedInitializing = false;
    private JPanel progressAndCancelPanel;

    public InitializeOnFirstPaintComponent(final String title) {
        super(new BorderLayout());

        JPanel centredPanel = new JPanel(new BorderLayout());

        label = new GLabel(title);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        centredPanel.add(label, BorderLayout.NORTH);

        progressBar = new JProgressBar();
        // Progress fractions from 0 to 1 are scaled to this range, e.g. 0.25 becomes 250.
        progressBar.setMaximum(1000);

        GButton cancelButton = new GButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });

        progressAndCancelPanel = new JPanel(new BorderLayout());

        progressAndCancelPanel.add(progressBar, BorderLayout.CENTER);
        progressBar.setSize(400, 20);
        progressBar.setMaximumSize(new Dimension(400, 20));

        progressAndCancelPanel.add(cancelButton, BorderLayout.EAST);

        centredPanel.add(progressAndCancelPanel, BorderLayout.CENTER);
        progressListener = new ComponentProgressListener(this, title);

        initializingComponent = new JPanel();
        initializingComponent.add(centredPanel);
    }

    /**
     * Initialize. Override to do stuff here.
     *
     * @param progress - report progress to this
     * @return true if initialization was successful
     */
    public abstract boolean initialize(ProgressListener progress);


    /**
     * This method will be called on the AWT Event Dispatch Thread after initialize() completes.
     * If initialize() returns false, createComponent() will not be called. The returned component
     * is not shown if it is null or this component has been canceled.
     *
     * @return a component create after initialization
     */
    public abstract JComponent createComponent();

    /**
     * Idempotent: a second call returns early, so the label and panel are changed once.
     */
    final void doCancel() {
        if (cancelled.get()) {
            return;
        }
        cancelled.set(true);
        label.setText("Canceled");
        progressAndCancelPanel.setVisible(false);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (doneFirstPaint) {
            return;
        }
        doneFirstPaint = true;
        // The progress panel is added only if initialization is still running after the delay, so
        // short initializations never flash it.
        A.a(new Runnable() {
            public void run() {
                if (!finishedInitializing) {
                    add(initializingComponent, BorderLayout.CENTER);
                    invalidate();
                    revalidate();
                    doLayout();
                }
            }
        }, 250, false);
        // Started after the first paint, so work begins only once the component is actually on
        // screen.
        Thread initThread = new InitializingThread(this, "InitializeOnFirstPaintComponent");
        // Runs below normal priority so the event thread stays responsive.
        initThread.setPriority(Thread.NORM_PRIORITY - 1);
        initThread.start();
    }

    /**
     * Has no effect once initialization has finished and the result has replaced the progress
     * panel.
     */
    public void cancel() {
        if (!finishedInitializing) {
            doCancel();
        }
    }
}
