/*
 * Parses one space- or tab-separated line into alignment fields and rejects malformed lines with
 * the line number and text. The record can also be written to and rebuilt from an object stream,
 * gives a memory estimate, and supplies a read-name comparator; all three are needed by the
 * external sort in the importer.
 */
package com.nordedex.plugins.maqImportExport;

import com.nordedex.geneious.publicapi.documents.sequence.ExternalSort;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Represents a single line of a .aln or .map.txt file
 */
class AlignmentRecord {
    String readName;
    /**
     * 0-based position
     */
    int position;
    int insertSize;
    int flags;
    int indelPosition;
    int indelSize;
    /**
     * bases of this mapped read
     */
    String bases;
    String qualities;
    boolean reverse;
    /**
     * Name of contig to which this read was mapped
     */
    String contigName;

    /**
     * Expected column order: read name, contig, 1-based position, strand, insert size, flags,
     * indel position, indel size, six skipped columns, bases, and optional qualities. Runs of
     * separators count as one, and a missing column raises a DocumentImportException.
     */
    public AlignmentRecord(int lineNumber, String data) throws DocumentImportException {
        try {
            StringTokenizer tokenizer = new StringTokenizer(data, " \t");

            readName = tokenizer.nextToken();
            contigName = tokenizer.nextToken();
            String positionString = tokenizer.nextToken();
            // Converts the file's 1-based position to 0-based, so "1" becomes 0.
            position = parseNumber(positionString, "position", lineNumber, data) - 1;
            String strandSign = tokenizer.nextToken();
            if(!strandSign.equals("+") && !strandSign.equals("-")) {
                throw new DocumentImportException("Invalid data. Expected + or - but got '" + strandSign + "' on line " + lineNumber + ": " + data);
            }
            reverse = strandSign.equals("-");

            insertSize = parseNumber(tokenizer.nextToken(), "insert size", lineNumber, data);
            flags = parseNumber(tokenizer.nextToken(), "paired flag", lineNumber, data);
            indelPosition = parseNumber(tokenizer.nextToken(), "indelPosition", lineNumber, data);
            indelSize = parseNumber(tokenizer.nextToken(), "indelSize", lineNumber, data);
            // Zeroing these values means the importer's indel handling sees nothing for reads with
            // any other flag.
            if (flags != 130) {
                // Indel fields are only used for reads with flag 130
                indelPosition = 0;
                indelSize = 0;
            }
            // 6 ignored columns
            for(int i = 0; i < 6; i++) {
                tokenizer.nextToken();
            }
            // Bases are the fifteenth token. When a sixteenth is absent, qualities stays null, and
            // the importer then builds a sequence without qualities.
            bases = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                qualities = tokenizer.nextToken();
            }
            // Ignore the rest
        } catch (NoSuchElementException e) {
            throw new DocumentImportException("Invalid data on line " + lineNumber + ": " + data);
        }
    }

    private static int parseNumber(String number, String termName, int lineNumber, String data) throws DocumentImportException {
        try {
            return Integer.parseInt(number);
        } catch(NumberFormatException e) {
            throw new DocumentImportException("Invalid data. Expected " + termName + " but got '" + number + "' on line " + lineNumber + ": " + data);
        }
    }

    /**
     * @param i index of base
     * @return quality character value of that base
     */
    public int qualityAt(int i) {
        if (i >= qualities.length()) {
            throw new IllegalArgumentException();
        }
        // Returns the raw character code, so 'I' gives 73.
        return (int)qualities.charAt(i);
    }

    /**
     * The field order here must match the stream constructor exactly, or sorted records are read
     * back shifted.
     */
    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        out.writeUTF(readName);
        out.writeInt(position);
        out.writeInt(insertSize);
        out.writeInt(flags);
        out.writeInt(indelPosition);
        out.writeInt(indelSize);
        out.writeUTF(bases);
        out.writeUTF(qualities);
        out.writeBoolean(reverse);
        out.writeUTF(contigName);
    }

    public AlignmentRecord(GeneiousObjectInputStream in) throws IOException {
        readName = in.readUTF();
        position = in.readInt();
        insertSize = in.readInt();
        flags = in.readInt();
        indelPosition = in.readInt();
        indelSize = in.readInt();
        bases = in.readUTF();
        qualities = in.readUTF();
        reverse = in.readBoolean();
        contigName = in.readUTF();
    }

    /**
     * Each string costs 36 bytes plus 2 per character, or 4 if null; the ints, boolean and object
     * overhead add 56. A 2-character name therefore costs 40.
     */
    public int estimateSize() {
        int size = 0;
        // 2 bytes per char plus overhead
        size += stringSize(readName);
        size += stringSize(bases);
        size += stringSize(qualities);
        size += stringSize(contigName);
        size += 5 * 4;
        size += 4;
        size += 32;
        return size;
    }

    private static int stringSize(String s) {
        return s != null ? s.length() * 2 + 18 * 2 : 4;
    }

    /**
     * Both method pairs do the same work: they delegate to writeTo and to the stream constructor.
     */
    public static ExternalSort.Serializer<AlignmentRecord> SERIALIZER = new ExternalSort.Serializer<AlignmentRecord>() {
        public void writeRecord(GeneiousObjectOutputStream out, AlignmentRecord rec) throws IOException {
            rec.writeTo(out);
        }

        public AlignmentRecord readRecord(GeneiousObjectInputStream in) throws IOException {
            return new AlignmentRecord(in);
        }

        public AlignmentRecord read(GeneiousObjectInputStream in) throws IOException {
            return readRecord(in);
        }

        public void write(GeneiousObjectOutputStream out, AlignmentRecord rec) throws IOException {
            writeRecord(out, rec);
        }
    };

    public static Comparator<AlignmentRecord> READ_NAME_ORDER = new Comparator<AlignmentRecord>() {
        // Compares names lexicographically by UTF-16 unit, so "r7/1" sorts before "r7/2".
        public int compare(AlignmentRecord c1, AlignmentRecord c2) {
            return c1.readName.compareTo(c2.readName);
        }
    };
}
