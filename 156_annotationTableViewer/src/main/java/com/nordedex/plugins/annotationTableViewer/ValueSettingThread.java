/*
 * Carries an int to a separate thread whose run passes it to setValue on owner.val$a.
 */
package com.nordedex.plugins.annotationTableViewer;

class ValueSettingThread extends Thread {
    final int value;
    final AnnotationTableComponent$1 owner;

    ValueSettingThread(AnnotationTableComponent$1 owner, int value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        owner.val$a.setValue(value);
    }
}
