package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the quality lines of a FASTQ record and decodes them to phred scores with a {@link QualityEncoding}.
 */
public class QualityDecoder {
    private final QualityEncoding encoding;

    public QualityDecoder(QualityEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * @return one phred score per quality character
     * @throws DocumentImportException if a character is not valid in this encoding
     */
    public byte[] decode(String name, CharSequence quality) throws DocumentImportException {
        byte[] result = new byte[quality.length()];
        char min = encoding.getMinimumCharacter();
        for (int i = 0; i < result.length; i++) {
            char c = quality.charAt(i);
            if (c < min || c > '~') {
                throw new DocumentImportException("Invalid quality character '" + c + "' in sequence " + name);
            }
            result[i] = (byte) Math.max(0, encoding.toPhred(c));
        }
        return result;
    }

    /**
     * Like {@link #decode} but for a record that has sequence, so the quality must not be empty.
     */
    public byte[] decodeNonEmpty(String name, CharSequence quality) throws DocumentImportException {
        if (quality.length() == 0) {
            throw new DocumentImportException("Sequence " + name + " has no quality values");
        }
        return decode(name, quality);
    }

    /**
     * Reads quality lines until they hold as many characters as the sequence.
     * @throws DocumentImportException at the end of the file before that
     */
    public static CharSequence readQualityLine(String name, BufferedReader reader, int sequenceLength) throws IOException, DocumentImportException {
        StringBuilder quality = new StringBuilder(sequenceLength);
        do {
            String line = reader.readLine();
            if (line == null) {
                throw new DocumentImportException("Unexpected end of file reading the qualities of " + name);
            }
            quality.append(line.trim());
        } while (quality.length() < sequenceLength);
        if (quality.length() > sequenceLength) {
            throw new DocumentImportException("Sequence " + name + " has " + quality.length() + " quality values but " + sequenceLength + " bases");
        }
        return quality;
    }

    /**
     * @return the character code of each quality character
     */
    public static int[] getQualityValues(CharSequence qualities) {
        int[] values = new int[qualities.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = qualities.charAt(i);
        }
        return values;
    }

    /** Decodes with the Sanger encoding, used when no encoding was chosen. */
    public static class DefaultDecoder extends QualityDecoder {
        public DefaultDecoder() {
            super(new QualityEncoding.Sanger());
        }
    }

    /** Used by the pass that only collects names: qualities are not decoded. */
    public static class FirstPassDecoder extends QualityDecoder {
        public FirstPassDecoder() {
            super(new QualityEncoding.Sanger());
        }

        @Override
        public byte[] decode(String name, CharSequence quality) {
            return new byte[0];
        }

        @Override
        public byte[] decodeNonEmpty(String name, CharSequence quality) {
            return new byte[0];
        }
    }
}
