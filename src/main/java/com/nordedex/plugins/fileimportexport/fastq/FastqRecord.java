/*
 * Holds one FASTQ record and parses records one at a time from a reader. A record is a name line
 * starting with @, one or more sequence lines joined together, a separator line starting with +,
 * and a quality line that QualityDecoder reads to the sequence's length. Blank lines before a name
 * are skipped, and end of input before a name means there are no more records.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.QualityDecoder;

import java.io.BufferedReader;
import java.io.IOException;

public class FastqRecord {
    public final String name;
    public final CharSequence sequence;
    public final CharSequence quality;

    public FastqRecord(String name, CharSequence sequence, CharSequence quality) {
        this.name = name;
        this.sequence = sequence;
        this.quality = quality;
    }

    public static FastqRecord readRecord(BufferedReader bodyReader) throws DocumentImportException, IOException {
        String name = readName(bodyReader);
        if (name == null) {
            return null;
        } else {
            // Cuts a ' length=' suffix, e.g. 'read1 length=36' becomes 'read1'. A match at index 0
            // is not cut, so the name is never emptied here.
            int lengthIndex = name.indexOf(" length=");
            if (lengthIndex > 0) {
                name = name.substring(0, lengthIndex);
            }

            CharSequence sequence = readSequence(bodyReader);
            String comment = bodyReader.readLine();
            // readSequence leaves the reader just before the separator, so this line must start
            // with +, and end of input here throws.
            readPrefixedLine(comment, "+");
            CharSequence quality = QualityDecoder.readQualityLine(name, bodyReader, sequence.length());
            return new FastqRecord(name, sequence, quality);
        }
    }

    private static String readName(BufferedReader bodyReader) throws IOException, DocumentImportException {
        while(true) {
            String nameLine;
            try {
                nameLine = bodyReader.readLine();
            } catch (OutOfMemoryError error) {
                throw new DocumentImportException("Not enough memory to read sequence name. This is probably because this is not a valid fastq format file.", error);
            }

            if (nameLine == null) {
                return null;
            }

            // A blank line returns null and the loop reads on, while a non-blank line without @
            // throws.
            nameLine = readPrefixedLine(nameLine, "@");
            if (nameLine != null) {
                return FastaImporter.cleanSequenceName(nameLine);
            }
        }
    }

    private static String readPrefixedLine(String line, String prefix) throws IOException, DocumentImportException {
        if (line == null) {
            throw new DocumentImportException("Unexpected end of file");
        } else if ("".equals(line)) {
            return null;
        } else if (!line.startsWith(prefix)) {
            // Messages show at most 80 characters, e.g. a 120-character line appears as its first
            // 80 followed by '...'.
            String chopped = line.length() > 80 ? line.substring(0, 80) + "..." : line;
            throw new DocumentImportException("Line should have started with " + prefix + ": " + chopped);
        } else {
            // Only one character is removed, which matches the single-character prefixes passed
            // here.
            return line.substring(1);
        }
    }

    private static CharSequence readSequence(BufferedReader bodyReader) throws IOException {
        StringBuilder sequence = new StringBuilder();

        try {
            while(true) {
                // Mark so that the separator line can be read again by the caller
                bodyReader.mark(999999);
                String line = bodyReader.readLine();
                // Stops at the first line starting with +, so a sequence split over several lines
                // is joined. End of input also stops the loop, and the caller then fails on the
                // missing separator.
                if (line == null || line.startsWith("+")) {
                    break;
                }

                sequence.append(line);
            }

            bodyReader.reset();
            return sequence;
        } catch (OutOfMemoryError error) {
            IOException oom = new IOException(error.getMessage());
            oom.initCause(error);
            throw oom;
        }
    }
}
