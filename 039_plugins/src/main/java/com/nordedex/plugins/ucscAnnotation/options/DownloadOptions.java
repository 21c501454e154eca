/*
 * Runs a subclass's download on a background thread while reporting through a shared progress
 * option. startDownload spawns a thread that calls runDownload. runDownload first cancels any
 * earlier run, then wraps the progress option's listener in a cancellable wrapper, stores it as
 * the current listener and hands it to download. A DownloadException is shown with its title;
 * otherwise progress is completed, and onDownloadFinished runs in every case.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ucscAnnotation.options.progressoption.ProgressOption;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public abstract class DownloadOptions extends Options {
    private CancelableProgressListener currentListener = null;
    private final ProgressOption progressOption;
    private String trackName;


    DownloadOptions(String trackName) {
        this.trackName = trackName;
        progressOption = new ProgressOption(trackName + "Progress", "", "");
    }

    protected ProgressOption getProgressOption() {
        return progressOption;
    }

    /**
     * Disables these options later on the event thread and flags the current run as cancelled; the
     * running download only stops if it checks isCanceled on its listener.
     */
    void cancelDownload() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setEnabled(false);
            }
        });
        if(currentListener != null) {
            currentListener.cancel();
        }
    }

    public void startDownload() {
        new Thread("Downloading " + trackName + " list from the Broad Institute"){
            @Override
            public void run() {
                runDownload();
            }
        }.start();
    }

    public void onDownloadFinished() {
    }

    /**
     * May be called form a non-EDT thread.
     */
    protected abstract void download(ProgressListener listener) throws DownloadException;

    /**
     * Should be in a different thread form both the EventDispatch Thread and the DownloadThread.
     */
    private void runDownload() {
        // Cancels the previous run's listener before a new one replaces it, so an older run still
        // in progress sees isCanceled turn true once a newer run starts.
        cancelDownload();
        try {
            progressOption.startIndeterminate();
            ProgressListener listener = progressOption.getProgressListener();
            currentListener = new CancelableProgressListener(listener);
            download(currentListener);
        } catch(DownloadException e) {
            progressOption.showError(e.title, e);
            return;
        }finally {
            // Skipped after an error so the shown error message is not replaced by a completed
            // bar; this finally block still runs after the return in the catch.
            if(progressOption.getErrorMessage() == null) {
                progressOption.completeProgress();
            }
            onDownloadFinished();
        }
    }

    protected static class CancelableProgressListener extends ProgressListener {
        private ProgressListener delegate;

        CancelableProgressListener(ProgressListener listener) {
            this.delegate = listener;
        }
        /**
         * Volatile because cancel can be called from a thread other than the one polling
         * isCanceled.
         */
        private volatile boolean cancelled = false;
        /**
         * True if either this run was cancelled through cancel or the wrapped listener reports
         * cancellation.
         */
        public boolean isCanceled() {
            return cancelled || delegate.isCanceled();
        }

        void cancel() {
            cancelled = true;
        }


        protected void _setProgress(double d) {
            delegate.setProgress(d);
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String s) {
            delegate.setMessage(s);
        }
    }

    public static class DownloadException extends DocumentOperationException {
        final String title;

        public DownloadException(String title, String s) {
            super(s);
            this.title = title;
        }

        public DownloadException(String s, Throwable e) {
           super(s, e);
           // Default title used when wrapping another exception; runDownload shows this title
           // together with the error.
           this.title = "Download Failed";
        }
    }
}
