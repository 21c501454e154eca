/*
 * CLI task that is simply run, reporting to the progress listener it is given.
 */
package com.nordedex.iseek.application.cli;

import jebl.util.ProgressListener;

public interface ProgressTask extends CliMarker {

    void run(ProgressListener progressListener);
}
