package com.nordedex.geneious.privateApi.emboss;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the FASTA an EMBOSS program writes to standard output (e.g. with -filter), and keeps the warnings and errors
 * it writes.
 */
public class FastaFileOutputListener extends EmbossApplicationRunner.OutputListener {
    private final List<CharSequence> sequences = new ArrayList<CharSequence>();
    private final List<String> names = new ArrayList<String>();
    private final StringBuilder errors = new StringBuilder();
    private StringBuilder current;

    @Override
    public synchronized void stdoutWritten(String text) {
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith(">")) {
                names.add(line.substring(1).trim());
                current = new StringBuilder();
                sequences.add(current);
            } else if (!line.isEmpty() && current != null) {
                current.append(line);
            }
        }
    }

    @Override
    public synchronized void a(String line) {
        errors.append(line).append('\n');
    }

    /** @return the warnings and errors the program wrote, one a line; empty if none */
    public synchronized String getErrors() {
        return errors.toString();
    }

    /** @return the residues of each FASTA record written, in order */
    @SuppressWarnings("rawtypes")
    public synchronized List getOutputSequences() {
        return new ArrayList<CharSequence>(sequences);
    }

    /** @return the name line (without '>') of each FASTA record written, in order */
    public synchronized List<String> getOutputNames() {
        return new ArrayList<String>(names);
    }
}
