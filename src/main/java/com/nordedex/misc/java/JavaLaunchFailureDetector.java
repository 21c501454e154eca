package com.nordedex.misc.java;

import com.nordedex.geneious.publicapi.utilities.Execution;

import javax.annotation.Nullable;

/**
 * Watches the stdout and stderr lines of a launched Java process and remembers the first line that
 * any JavaLaunchFailureType recognises, so a caller can later turn it into an exception with the
 * exit code.
 */
public class JavaLaunchFailureDetector extends Execution.OutputListener {

    private JavaLaunchFailureType failureType;
    private String message;

    @Override
    public void stdoutWritten(String s) {
        recordOutput(s);
    }

    @Override
    public void stderrWritten(String s) {
        recordOutput(s);
    }

    public void recordOutput(String line) {
        // Once a failure is recorded, later output is ignored.
        if(failureType != null) {
            return;
        }
        // The loop does not stop at a match, so if several types recognise one line, the last in
        // declaration order is kept.
        for (JavaLaunchFailureType failureType : JavaLaunchFailureType.values()) {
            if(failureType.recognises(line)) {
                message = line;
                this.failureType = failureType;
            }
        }
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public JavaLaunchFailureException getFailureException(int exitCode) {
        // Returns null when no output line matched any failure type.
        if(failureType != null) {
            return failureType.getAsException(exitCode);
        }
        return null;
    }
}
