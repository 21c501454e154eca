/*
 * Builds read records from whitespace-separated text lines, or from a Geneious object stream, and
 * writes them back so an external sort can spill them to disk and reload them. The text
 * constructor reads tokens in a fixed column order, converting numbers through parseIntField and
 * turning any malformed or missing column into a DocumentImportException that quotes the line.
 * writeTo and the stream constructor must handle the fields in the same order, since the
 * serializer pairs them. estimateSize gives an approximate in-memory footprint, and the two
 * comparators order records by name or by position then name.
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

class MaqRecord {
    String name;
    int start;
    int insertSize;
    int flags;
    int offset;
    int length;
    String bases;
    String qualities;
    boolean reversed;
    String referenceName;

    public MaqRecord(int lineNumber, String line) throws DocumentImportException {
        try{
            StringTokenizer tokenizer = new StringTokenizer(line, " \t");
            name = tokenizer.nextToken();
            referenceName = tokenizer.nextToken();
            // Converts the one-based position column to zero-based, so "100" is stored as start
            // 99.
            start = parseIntField(tokenizer.nextToken(), "position", lineNumber, line)-1;
            String sign = tokenizer.nextToken();
            if(!sign.equals("+") && !sign.equals("-")) {
                throw new DocumentImportException("Invalid data. Expected + or - but got '"+sign+"'"+ " on line " + lineNumber  + ": " + line);
            }
            // The earlier check means only "+" or "-" reach here, so reversed is true exactly for
            // "-".
            reversed = sign.equals("-");
            insertSize = parseIntField(tokenizer.nextToken(), "insert size", lineNumber, line);
            flags = parseIntField(tokenizer.nextToken(), "paired flag", lineNumber, line);
            offset = parseIntField(tokenizer.nextToken(), "indelPosition", lineNumber, line);
            length = parseIntField(tokenizer.nextToken(), "indelSize", lineNumber, line);
            // Indel offset and length are kept only when the flag column equals 130; any other
            // flag, such as 18, zeroes both.
            if(flags != 130){
                offset = 0;
                length = 0;
            }
            //skip 6 fields
            for(int i =0; i < 6; i++){
                tokenizer.nextToken();
            }
            bases = tokenizer.nextToken();
            // Without a quality column, qualities stays null.
            if(tokenizer.hasMoreTokens()) { //the quality field may be absent
                qualities = tokenizer.nextToken();
            }
        }
        catch(NoSuchElementException e){
            throw new DocumentImportException("Invalid data on line " + lineNumber  + ": " + line);
        }
    }

    private static int parseIntField(String s, final String name, int lineNumber, String line) throws DocumentImportException {
        try {
            return Integer.parseInt(s);
        }
        catch(NumberFormatException ex) {
            throw new DocumentImportException("Invalid data. Expected " + name +" but got '"+ s+"'"+ " on line " + lineNumber  + ": " + line);
        }
    }

    public int qualityAt(int index){
        if(index >= qualities.length()){
            throw new IllegalArgumentException();
        }
        char quality = qualities.charAt(index);
        if(quality < 0){
            quality = 0;
        }
        // Returns the character's code as an int, so 'I' gives 73.
        return quality;
    }

    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeInt(start);
        out.writeInt(insertSize);
        out.writeInt(flags);
        out.writeInt(offset);
        out.writeInt(length);
        out.writeUTF(bases);
        // A null qualities string is written as "", so a record read back from the stream has ""
        // rather than null.
        out.writeUTF(qualities == null ? "" : qualities);
        out.writeBoolean(reversed);
        out.writeUTF(referenceName);
    }

     public MaqRecord(GeneiousObjectInputStream in) throws IOException {
        name = in.readUTF();
        start = in.readInt();
        insertSize = in.readInt();
        flags = in.readInt();
        offset = in.readInt();
        length = in.readInt();
        bases = in.readUTF();
        qualities = in.readUTF();
        reversed = in.readBoolean();
        referenceName = in.readUTF();
    }

    /**
     * Sums a per-string cost, 36 bytes plus 2 per character or 4 if null, with 20 bytes for five
     * ints, 4 more, and a fixed 32. A record with name "r1", 10 bases, 10 qualities and reference
     * "chr1" estimates 40+56+56+44+56 = 252 bytes.
     */
    public int estimateSize() {
        int bytes = 0;
        bytes += stringSize(name);
        bytes += stringSize(bases);
        bytes += stringSize(qualities);
        bytes += stringSize(referenceName);

        bytes += (5 * Integer.SIZE)/8;
        bytes += Integer.SIZE/8;
        bytes += 32;

        return bytes;
    }

    private static int stringSize(String s) {
        return s != null ? 36 + 2 * s.length() : 4;
    }

    /**
     * Writes and reads records for the external sort.
     */
    public static ExternalSort.Serializer<MaqRecord> serializer = new ExternalSort.Serializer<MaqRecord>() {
        public MaqRecord read(GeneiousObjectInputStream in) throws IOException {
            return new MaqRecord(in);
        }

        public void write(GeneiousObjectOutputStream out, MaqRecord record) throws IOException {
            record.writeTo(out);
        }
    };

    public static Comparator<MaqRecord> nameComparator = new Comparator<MaqRecord>() {
        public int compare(MaqRecord a, MaqRecord b) {
            // Uses String.compareTo, so ordering is by UTF-16 code unit and is case-sensitive:
            // "R2" sorts before "r1".
            return a.name.compareTo(b.name);
        }
    };

    /**
     * Orders records by position on the reference, then by read name, so mates at the same position stay together.
     */
    public static final Comparator<MaqRecord> POSITION_ORDER = new Comparator<MaqRecord>() {
        public int compare(MaqRecord a, MaqRecord b) {
            // Integer.compare avoids the overflow that subtracting two large starts could cause.
            int byPosition = Integer.compare(a.start, b.start);
            return byPosition != 0 ? byPosition : nameComparator.compare(a, b);
        }
    };
}
