/*
 * Base for options whose contents are fetched in the background. startDownload starts a new thread
 * that runs runDownload. That method cancels any earlier task, queues a disable, starts an
 * indeterminate progress display, wraps that display's listener in a cancelable one, and hands it
 * to the subclass's download. A DownloadException is shown in the progress option under its title.
 * The two threading exceptions are rethrown as RuntimeException. Progress is completed in every
 * case.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ucscAnnotation.options.progressoption.ProgressOption;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public abstract class DownloadOptions extends Options {

    /**
     * The listener of the most recent run. stopDownload cancels it when the next run starts.
     */
    private CancelableProgressListener currentTask = null;
    private final ProgressOption progressOption;
    private String downloadName;

    DownloadOptions(String downloadName) {
        this.downloadName = downloadName;
        // The progress option's name comes from the download name. For example, "track" gives
        // "trackProgress".
        progressOption = new ProgressOption(downloadName + "Progress", "", "");
    }

    protected ProgressOption getProgressOption() {
        return progressOption;
    }

    void stopDownload() {
        // invokeLater only queues the disable on the event thread. It does not wait, so cancelling
        // follows at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setEnabled(false);
            }
        });

        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    public void startDownload() {
        // Each call starts a fresh thread. Overlapping runs are handled by each run cancelling its
        // predecessor first.
        new Thread("Downloading " + downloadName + " list from the Broad Institute") {
            @Override
            public void run() {
                runDownload();
            }
        }.start();
    }

    protected abstract void download(ProgressListener cancelable) throws DownloadException, InterruptedException, InvocationTargetException;

    private void runDownload() {
        stopDownload();

        try {
            progressOption.startIndeterminate();
            ProgressListener progressListener = progressOption.getProgressListener();

            // A fresh wrapper for each run, so cancelling it stops only this run and not the
            // shared progress option.
            currentTask = new CancelableProgressListener(progressListener);

            download(currentTask);
        } catch (DownloadException e) {
            // Uses the exception's title, either a supplied title or "Download Failed".
            progressOption.showError(e.title, e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } finally {
            progressOption.completeProgress();
        }
    }

    /** A progress listener that can be cancelled. */
    protected static class CancelableProgressListener extends ProgressListener {
        private ProgressListener delegate;

        CancelableProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        /**
         * volatile, because cancel is called from a different thread than the one polling
         * isCanceled.
         */
        private volatile boolean canceled = false;

        @Override
        public boolean isCanceled() {
            // Canceled if either this run was superseded or the underlying progress display was
            // canceled.
            return canceled || delegate.isCanceled();
        }

        void cancel() {
            canceled = true;
        }

        /**
         * Progress and messages go straight to the wrapped listener.
         */
        protected void _setProgress(double v) {
            delegate.setProgress(v);
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

    }

    public static class DownloadException extends DocumentOperationException {
        final String title;

        /**
         * Lets the caller supply the dialog title, as the name-mismatch error does.
         */
        public DownloadException(String title, String message) {
           super(message);
            this.title = title;
        }

        /**
         * Wraps an underlying failure under the fixed title "Download Failed".
         */
        public DownloadException(String message, Throwable cause) {
            super(message, cause);
            this.title = "Download Failed";
        }
    }
}
