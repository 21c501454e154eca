/*
 * Turns a sequence element's text into a compact SequenceCharSequence. Text starting with "File: "
 * instead names a file: the number after it is a character count and the rest is a path, and that
 * many characters are read from the file. setSequence stores an already built sequence directly,
 * and reset clears it between records.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Handles sequence elements.
 * <p/>
 * A sequence has a special handler because we also support sequences contained in a separate file.
 */
class SequenceElementHandler extends ValueHandler {
    private SequenceCharSequence sequence;

    SequenceElementHandler(String prefix) {
        super(prefix, "sequence");
    }

    @Override
    void setValue(String value) {
        CharSequence charSequence;
        if (!value.startsWith("File: ")) {
            charSequence = value;
        } else {
            String prefix = "File: ";
            // For "File: 1200 data/seq.txt" the separator is the first space after index 6, so the
            // length is 1200 and the path is data/seq.txt; a path containing spaces stays whole
            // because only that first space splits.
            int separator = value.indexOf(" ", prefix.length());
            int length = Integer.parseInt(value.substring(prefix.length(), separator));
            File f = new File(value.substring(separator + 1));
            charSequence = readFile(length, f);
        }

        sequence = SequenceBuilder.createCompactCharSequence(charSequence);
    }

    private static CharSequence readFile(int length, File f) {
        byte[] res;
        try {
            // If the buffer cannot be allocated, the residues become '?' repeated to the stated
            // length.
            res = new byte[length];
        } catch (OutOfMemoryError e2) {
            return repeatedPlaceholder(length);
        }
        FileReader reader = null;
        int index = 0;
        try {
            reader = new FileReader(f);
            int i;
            // Reads at most length characters; a shorter file leaves the rest of the buffer as
            // zero bytes, and each char is cut down to its low byte.
            while (index < res.length && (i = reader.read()) != -1) {
                res[index++] = (byte) i;
            }
        } catch (IOException e) {
            // A read error also falls back to '?' placeholders of the stated length.
            return repeatedPlaceholder(length);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignore) {
            }
        }
        return new ByteBackedCharSequence(res);
    }

    private static CharSequence repeatedPlaceholder(int length) {
        return CharSequenceUtilities.repeatedCharSequence("?", length);
    }

    @Override
    void reset() {
        sequence = null;
    }

    SequenceCharSequence getSequence() {
        return sequence;
    }

    void setSequence(SequenceCharSequence sequence) {
        this.sequence = sequence;
    }
}
