package com.nordedex.plugins.ncbi.blast.server.stubs;

/**
 * Progress of a job on the server (such as adding a BLAST database).
 */
public class CurrentProgress {
    private String message;
    private String title;
    private boolean indeterminate;
    private double progress;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    /** @return the fraction done, 0 to 1 */
    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
