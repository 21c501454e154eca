/*
 * Parses one FASTQ record per call from a BufferedReader: the '@' header, sequence lines up to a
 * line starting with '+', that '+' line, and then quality lines. QualityDecoder reads the quality
 * lines to match the sequence length. A clean end of input returns null, and broken structure
 * raises DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.QualityDecoder;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A single record in a FASTQ file.
 */
public class FastqRecord {
    public final String name;
    public final CharSequence sequence;
    public final CharSequence quality;

    public FastqRecord(String name, CharSequence sequence, CharSequence quality) {
        this.name = name;
        this.sequence = sequence;
        this.quality = quality;
    }

    public static FastqRecord readRecord(BufferedReader reader) throws DocumentImportException, IOException {
        String name = readHeader(reader);
        if(name == null) {
            return null;
        }
        //remove " length=..." from the header line
        int i = name.indexOf(" length=");
        if (i > 0) {
            name = name.substring(0, i);
        }
        CharSequence sequence = readSequenceLines(reader);
        // readSequenceLines reset the reader, so the '+' line is read here and any text after '+'
        // is ignored. Reaching end of file at this point throws "Unexpected end of file".
        readPrefixedLine(reader.readLine(), "+");
        // The sequence length tells QualityDecoder how many quality characters to collect, which
        // may span several lines.
        CharSequence quality = QualityDecoder.readQualityLines(name, reader, sequence.length());
        return new FastqRecord(name, sequence, quality);
    }
    /**
     * Skips blank lines until a header appears. Returns null only when input ends, and a non-blank
     * line without '@' throws.
     */
    private static String readHeader(BufferedReader reader) throws IOException, DocumentImportException {
        String line;
        String name;
        do {
            line = reader.readLine();
            if(line == null) {
                return null;
            }
            name = readPrefixedLine(line, "@");
        } while(name == null); //empty first line means that there were extra new line characters at the start/end of the file.
        return FastaImporter.normalizeName(name);
        
    }

    /**
     * prefix is one character, so substring(1) removes exactly that prefix. null throws, while an
     * empty line returns null so callers can skip it.
     */
    private static String readPrefixedLine(String line, String prefix) throws IOException, DocumentImportException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if("".equals(line)) {
            return null;
        }
        if(!line.startsWith(prefix)) {
            throw new DocumentImportException("Line should have started with " + prefix + ": " + line);
        }
        return line.substring(1);
    }

    private static CharSequence readSequenceLines(BufferedReader reader) throws IOException {
        StringBuilder sequence = new StringBuilder();
        try {
            while (true) {
                // The mark is set before each line so the reset below unreads whichever line ended
                // the loop, usually the '+' separator. That line must fit within the
                // 999999-character mark limit for reset to work.
                reader.mark(999999);
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                if(line.startsWith("+")) {
                    break;
                }
                // Multi-line sequences are joined without separators, and blank lines add nothing.
                sequence.append(line);
            }
            reader.reset();
        } catch(OutOfMemoryError e) {
            // A sequence too large for memory becomes an IOException, with the error as its cause,
            // so callers treat it like a read failure.
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
        return sequence;
    }
}
