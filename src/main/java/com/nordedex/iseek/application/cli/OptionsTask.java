/*
 * CLI task driven by an Options object. getOptions may return null. exportOptions writes a given
 * options object to a file, and runWithOptions runs the task with those options while reporting
 * progress.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public interface OptionsTask extends CliMarker {

    @Nullable
    Options getOptions() throws DocumentOperationException;

    void exportOptions(Options options, File outputFile) throws DocumentOperationException, JDOMException, IOException;

    void runWithOptions(Options options, ProgressListener progressListener);

}
