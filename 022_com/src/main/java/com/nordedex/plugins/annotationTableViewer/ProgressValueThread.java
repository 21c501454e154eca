/*
 * Thread that, when run, sets the parent's progress bar to the value fixed at construction, so
 * each update carries its own value.
 */
package com.nordedex.plugins.annotationTableViewer;

class ProgressValueThread extends Thread {
    final int progressValue;
    final AnnotationTableComponent$2 parent;

    ProgressValueThread(AnnotationTableComponent$2 parent, String name, int value) {
        this.parent = parent;
        this.progressValue = value;
        super(name);
    }

    @Override
    public void run() {
        this.parent.progressBar.setValue(this.progressValue);
    }
}
