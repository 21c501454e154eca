package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * A component that does slow work only once it is first painted: it shows a title and a progress
 * bar while {@link #initialize(ProgressListener)} runs on a background thread, then replaces them
 * with the component from {@link #createComponent()}.
 */
public abstract class InitializeOnFirstPaintComponent extends JPanel {
    private final JLabel label;
    private final JProgressBar progressBar = new JProgressBar(0, 1000);
    private volatile boolean canceled;
    private boolean started;

    private final ProgressListener progressListener = new ProgressListener() {
        @Override
        protected void _setProgress(double fractionCompleted) {
            final int value = (int) Math.round(fractionCompleted * 1000);
            SwingUtilities.invokeLater(() -> progressBar.setValue(value));
        }

        @Override
        protected void _setMessage(final String message) {
        }

        @Override
        protected void _setIndeterminateProgress() {
            SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(true));
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    };

    /**
     * @param title shown above the progress bar while initializing
     */
    public InitializeOnFirstPaintComponent(String title) {
        super(new BorderLayout());
        label = new JLabel(title, SwingConstants.CENTER);
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(label, BorderLayout.NORTH);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        JPanel centred = new JPanel();
        centred.add(progressPanel);
        add(centred, BorderLayout.CENTER);
    }

    /**
     * Does the slow work; runs on a background thread.
     */
    public abstract void initialize(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Called on the Swing thread after {@link #initialize} finished without being canceled.
     *
     * @return the component to show in place of the progress display
     */
    public abstract JComponent createComponent();

    /**
     * Stops the initialization (at its next progress check) and shows that it was canceled.
     */
    public void cancel() {
        canceled = true;
        SwingUtilities.invokeLater(() -> showMessage("Canceled"));
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(this::runInitialize, "InitializeOnFirstPaintComponent");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    private void runInitialize() {
        try {
            initialize(progressListener);
        } catch (DocumentOperationException e) {
            if (!canceled) {
                final String message = e.getMessage();
                SwingUtilities.invokeLater(() -> showMessage(message));
            }
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (canceled) {
                return;
            }
            JComponent component = createComponent();
            removeAll();
            if (component != null) {
                add(component, BorderLayout.CENTER);
            }
            revalidate();
            repaint();
        });
    }

    private void showMessage(String message) {
        removeAll();
        add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
