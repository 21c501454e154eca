/*
 * Relays progress from a background initialization to the owning component's progress bar and
 * label, and answers cancellation checks from the owner's shared cancel flag. Progress updates are
 * throttled, and every Swing change is posted to the event dispatch thread with invokeLater. The
 * label shows the progress as a percentage, followed by the current message when there is one.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class ComponentProgressListener extends ProgressListener {
    /**
     * Time in milliseconds of the last progress update that was passed on; it starts at 0 so the
     * first call always gets through.
     */
    private long lastUpdate =0;

    private double progress;

    private String message;
    final String initialMessage;
    final InitializeOnFirstPaintComponent owner;

    ComponentProgressListener(InitializeOnFirstPaintComponent owner, String initialMessage) {
        this.owner = owner;
        this.initialMessage = initialMessage;
        this.message = this.initialMessage;
    }

    private void updateLabel() {
        // With progress 0.456 and message "Reading", the label becomes "45.6% - Reading"; an empty
        // message gives just "45.6%".
        final String messagePart = message.length() > 0 ? " - " + message : "";
        owner.label.setText(String.format("%1.1f%%%s", progress*100, messagePart));
    }

    protected void _setProgress(final double progress) {
        final long now = System.currentTimeMillis();
        // Calls that come within 100 ms of the last accepted one are dropped, so the bar changes
        // at most about ten times a second.
        if(now > lastUpdate+100) {
            lastUpdate = now;
            this.progress = progress;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The owner sets the bar's maximum to 1000, so progress 0.456 becomes the bar
                    // value 456.
                    final int progressInt = (int) (progress * 1000);
                    owner.progressBar.setIndeterminate(false);
                    owner.progressBar.setValue(progressInt);
                    updateLabel();
                }
            });
        }
    }

    protected void _setIndeterminateProgress() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                owner.progressBar.setIndeterminate(true);
            }
        });
    }

    protected void _setMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ComponentProgressListener.this.message = message;
                updateLabel();
            }
        });
    }

    public boolean isCanceled() {
        // Reads the owner's atomic flag, so the background thread sees a cancel made from the
        // Cancel button.
        return owner.cancelled.get();
    }
}
