package com.nordedex.iseek.application.cli.nucleus;

import com.nordedex.iseek.application.cli.GeneiousCli;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs a command line batch file given with the second batch option. The file lists its tasks as
 * JSON in the same form as the first batch format, and each task writes its failure to its own
 * exception file.
 */
public class NucleusTaskRunner {
    private NucleusTaskRunner() {
    }

    /**
     * Runs every task of the batch file in turn.
     */
    public static void run(File batchFile) throws IOException {
        if (!batchFile.isFile()) {
            throw new FileNotFoundException("Batch file " + batchFile + " not found");
        }
        GeneiousCli.runBatchFile(batchFile, null);
    }
}
