/*
 * Runs an option's download on its own thread and reports it through a progress option.
 * startDownload starts a thread that first cancels any earlier download. It then calls the
 * subclass's download with a listener that wraps the progress option's listener. A
 * DownloadException is shown with its title, and progress is finished whether download returns or
 * throws. Cancelling sets a flag on the previous listener, which the earlier download sees through
 * isCanceled.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ucscAnnotation.options.progressoption.ProgressOption;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public abstract class DownloadOptions extends Options {

    /**
     * Listener of the latest download; it is replaced on each run, so only that download can be
     * cancelled here.
     */
    private DownloadProgressListener activeListener = null;
    private final ProgressOption progressOption;
    private String optionName;

    DownloadOptions(String optionName) {
        this.optionName = optionName;
        this.progressOption = new ProgressOption(optionName +"Progress", "", "");
    }

    protected ProgressOption getProgressOption() {
        return progressOption;
    }

    void cancelDownload() {
        // Disabling is queued for the UI thread rather than done here, since this is called from
        // the download thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setEnabled(false);
            }
        });
        if(activeListener != null) {
            activeListener.cancel();
        }
    }

    public void startDownload() {
        new Thread("Downloading "+optionName+" list from the Broad Institute") {
            @Override
            public void run() {
                runDownload();
            }
        }.start();
    }

    protected abstract void download(ProgressListener listener) throws DownloadException;

    private void runDownload()  {
        cancelDownload();
        try {
            progressOption.startIndeterminate();
            ProgressListener delegate = progressOption.getProgressListener();
            activeListener = new DownloadProgressListener(delegate);
            download(activeListener);
        } catch (DownloadException e) {
            // The exception's title becomes the error heading, and its message is the text.
            progressOption.showError(e.title, e);
        } finally {
            // In the finally block, so progress is finished after errors as well.
            progressOption.finishProgress();
        }
    }


    protected static class DownloadProgressListener extends ProgressListener {

        private ProgressListener delegate;

        DownloadProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        /**
         * Volatile because cancel is called from a later download's thread while this download's
         * thread reads the flag.
         */
        private volatile boolean canceled = false;
        @Override
        public boolean isCanceled() {
            // Also true when cancellation comes through the wrapped progress listener.
            return canceled || delegate.isCanceled();
        }

        void cancel() {
            canceled = true;
        }

        protected void _setProgress(double v) {
            delegate.setProgress(v);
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

        public DownloadException(String title, String message) {
            super(message);
            this.title = title;
        }

        /**
         * Used for wrapped failures; the title then defaults to Download Failed.
         */
        public DownloadException(String s, Throwable throwable) {
            super(s, throwable);
            this.title = "Download Failed";
        }
    }
}
