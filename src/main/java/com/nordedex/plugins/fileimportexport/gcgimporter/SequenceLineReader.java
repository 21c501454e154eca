/*
 * Collects residues from GCG sequence lines by dropping the first ten columns and joining the
 * remaining whitespace-separated blocks, then removes tag-enclosed stretches when the sequence is
 * requested.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the residues off the sequence lines, skipping the leading position column
 */
public class SequenceLineReader extends LineReader {

    /**
     * Columns before this index hold the position number, e.g. "       1  acgtacgtac gtacg" yields
     * "acgtacgtacgtacg"; shorter lines are skipped entirely.
     */
    private static final int POSITION_START = 10;

    private StringBuilder sequence = new StringBuilder();

    SequenceLineReader(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void processLine(String line) {
        if(line.length() >= POSITION_START) {
            String[] sequencePieces = line.substring(POSITION_START).trim().split("\\s+");
            for(String seq : sequencePieces) {
                sequence.append(seq);
            }
        }
    }

    @Override
    protected boolean isEndOfRecord() {
        // Never ends early, so readAll consumes the reader to end of stream.
        return false;
    }

    String getSequence() {
        return stripTags(sequence.toString());
    }

    /**
     * @param line the sequence line with possible tags
     * @return the sequence line with tags removed
     */

    public static String stripTags(String line) {
        // Keeps the text before the first tag, drops everything from that tag through the next
        // one, and keeps alternating like that; e.g. "ac<gg>tt" gives "actt".
        StringBuilder other = new StringBuilder();
        int start = -1;
        List<Character> tags = Arrays.asList('>', '<');
        int end = findNextTag(tags, line, start);
        while(end != -1) {
            other.append(line.substring(start + 1, end).trim());
            start = findNextTag(tags, line, end);
            end = findNextTag(tags, line, start);
        }
        other.append(line.substring(start + 1).trim());
        return other.toString();
    }

    /**
     * Returns the smallest index after begin that holds either tag, or -1; the string length
     * serves as the not-found marker while comparing.
     */
    private static int findNextTag(List<Character> tags, String value, int begin) {
        int first = value.length();
        for(Character tag : tags) {
            int index = value.indexOf(tag, begin + 1);
            if(index != -1) {
                first = Math.min(index, first);
            }
        }
        if(first == value.length()) {
            return -1;
        }
        return first;
    }
}
