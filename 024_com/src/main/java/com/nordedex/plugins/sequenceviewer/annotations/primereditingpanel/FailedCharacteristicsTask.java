/*
 * Represents a characteristics task that has already failed: it carries a fixed error message and
 * length, calculate does nothing, and both results are always null.
 */
package com.nordedex.plugins.sequenceviewer.annotations.primereditingpanel;

import jebl.util.ProgressListener;

class FailedCharacteristicsTask extends CharacteristicsTask {
    private final String message;
    private final int length;

    FailedCharacteristicsTask(String message, int length) {
        this.message = message;
        this.length = length;
    }

    @Override
    String getErrorMessage() {
        return message;
    }

    @Override
    QualifierResult getBindingResult() {
        return null;
    }

    @Override
    QualifierResult getTargetResult() {
        return null;
    }

    /**
     * Nothing to compute, because the message was set at construction.
     */
    @Override
    void calculate() {

    }

    @Override
    void setProgressListener(ProgressListener progressListener) {
    }

    @Override
    int getLength() {
        return length;
    }
}
