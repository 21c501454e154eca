package com.nordedex.plugins.emboss;

import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the shuffled sequences that shuffleseq writes to standard output in FASTA format.
 */
class ShuffleOutput extends EmbossApplicationRunner.OutputListener {
    private final List<String> results = new ArrayList<String>();
    private final StringBuilder error = new StringBuilder();
    private StringBuilder current;

    @Override
    public void stdoutWritten(String line) {
        if (line.startsWith(">")) {
            current = new StringBuilder();
            results.add("");
        } else if (current != null) {
            current.append(line.trim());
            results.set(results.size() - 1, current.toString());
        }
    }

    @Override
    public void a(String line) {
        if (error.length() > 0) {
            error.append('\n');
        }
        error.append(line);
    }

    /**
     * @return the shuffled sequences, in the order written
     */
    List<String> getResults() {
        return results;
    }

    /**
     * @return the warnings and errors the program wrote, one a line; empty if none
     */
    String getError() {
        return error.toString();
    }
}
