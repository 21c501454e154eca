/*
 * Collects sequence letters from GCG sequence lines: the first ten characters of each line are
 * skipped and the remaining whitespace-separated blocks are joined. getSequence then removes the
 * text enclosed by pairs of '<' or '>' delimiters.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;

public class SequenceLineReader extends AbstractGcgReader {
    private StringBuilder sequence = new StringBuilder();
    SequenceLineReader(BufferedReader reader) {
        super(reader);
    }

    protected void processLine(String line) {
        // Lines shorter than ten characters are dropped; "       1  ACGTACGTAC GTACG" gives
        // "ACGTACGTACGTACG".
        int sequenceStart = 10;
        if(line.length() >= sequenceStart) {
            String rest = line.substring(sequenceStart).trim();
            String[] pieces = rest.split("\\s+");
            for (String piece : pieces) {
                sequence.append(piece);
            }
        }
    }

    /**
     * Never stops early, so reading runs to end of input.
     */
    protected boolean isFinished() {
        return false;
    }

    String getSequence() {
        return cleanSequence(sequence.toString());
    }

    /* drops the text enclosed by each pair of delimiters */
    public static String cleanSequence(String sequence) {
        StringBuilder cleanSequence = new StringBuilder();
        int index = -1;
        List<Character> controlCharacters = Arrays.asList('>', '<');
        int delimiter = findNextDelimiter(controlCharacters, sequence, index);
        // Text before each opening delimiter is kept and the span up to the next delimiter is
        // skipped; "AC>xx<GT" yields "AC" in the loop and "GT" after it, giving "ACGT".
        while(delimiter != -1) {
            String piece = sequence.substring(index+1, delimiter);
            piece = piece.trim();
            cleanSequence.append(piece);

            index = findNextDelimiter(controlCharacters, sequence, delimiter);
            delimiter = findNextDelimiter(controlCharacters, sequence, index);
        }
        cleanSequence.append(sequence.substring(index+1).trim());
        return cleanSequence.toString();
    }

    /**
     * Returns the smallest position after from that holds either character, or -1 if there is
     * none; length serves as the none-found sentinel.
     */
    private static int findNextDelimiter(List<Character> controlCharacters, String sequence, int from) {
        int length = sequence.length();
        int nextIndex = length;
        for (Character controlCharacter : controlCharacters) {
            int index = sequence.indexOf(controlCharacter, from + 1);
            if(index != -1) {
                nextIndex = Math.min(index, nextIndex);
            }
        }

        return nextIndex == length ? -1 : nextIndex;
    }
}
