package com.nordedex.plugins.fileimportexport.gcg;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the residue lines of a GCG sequence body, dropping position numbers and spaces, up to the end of the
 * input or the header of the next record ("!!" or "ID"), which is left unread.
 */
class SequenceDataReader {
    private final String firstLine;
    private final BufferedReader reader;
    private final StringBuilder sequence = new StringBuilder();

    SequenceDataReader(String firstLine, BufferedReader reader) {
        this.firstLine = firstLine;
        this.reader = reader;
    }

    /**
     * @return true if any residues were read
     */
    boolean read() throws IOException {
        String line = firstLine;
        while (line != null) {
            appendResidues(line);
            reader.mark(999);
            line = reader.readLine();
            if (line != null && isRecordStart(line)) {
                reader.reset();
                break;
            }
        }
        return sequence.length() != 0;
    }

    String getSequence() {
        return sequence.toString();
    }

    private static boolean isRecordStart(String line) {
        return line.startsWith("!!") || line.startsWith("ID ") || line.startsWith("ID\t");
    }

    private void appendResidues(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isLetter(c) || c == '-' || c == '*') {
                sequence.append(c);
            } else if (c == '.' || c == '~') {
                // GCG marks gaps with '.' or '~'
                sequence.append('-');
            }
        }
    }
}
