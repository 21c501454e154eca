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
 * One alignment line of mapview output, tokenized on spaces and tabs.
 */
class MaqRecord {
    String readName;
    int position;
    int insertSize;
    int pairedFlag;
    int indelPosition;
    int indelSize;
    String bases;
    String qualities;
    boolean reverseStrand;
    String referenceName;

    public MaqRecord(int lineNumber, String line) throws DocumentImportException {
        try{
            StringTokenizer tokenizer = new StringTokenizer(line, " \t");
            readName = tokenizer.nextToken();
            referenceName = tokenizer.nextToken();
            // Subtracts 1, so a file value of 100 is stored as 99.
            position = parseIntField(tokenizer.nextToken(), "position", lineNumber, line)-1;
            String sign = tokenizer.nextToken();
            if(!sign.equals("+") && !sign.equals("-")) {
                throw new DocumentImportException("Invalid data. Expected + or - but got '"+sign+"'"+ " on line " + lineNumber  + ": " + line);
            }
            reverseStrand = sign.equals("-");
            insertSize = parseIntField(tokenizer.nextToken(), "insert size", lineNumber, line);
            pairedFlag = parseIntField(tokenizer.nextToken(), "paired flag", lineNumber, line);
            indelPosition = parseIntField(tokenizer.nextToken(), "indelPosition", lineNumber, line);
            indelSize = parseIntField(tokenizer.nextToken(), "indelSize", lineNumber, line);
            // Indel position and size are kept only when the paired flag is 130; any other flag
            // zeroes them.
            if(pairedFlag != 130){
                indelPosition = 0;
                indelSize = 0;
            }
            //skip 6 fields
            for(int i =0; i < 6; i++){
                tokenizer.nextToken();
            }
            bases = tokenizer.nextToken();
            // When absent, qualities stays null.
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

    /**
     * Returns the character code at index; an index past the end throws IllegalArgumentException.
     */
    public int qualityAt(int index){
        if(index >= qualities.length()){
            throw new IllegalArgumentException();
        }
        char quality = qualities.charAt(index);
        if(quality < 0){
            quality = 0;
        }
        return quality;
    }

    /**
     * Field order here must match the stream constructor exactly, or reading back misaligns every
     * later field.
     */
    public void writeTo(GeneiousObjectOutputStream out) throws IOException {
        out.writeUTF(readName);
        out.writeInt(position);
        out.writeInt(insertSize);
        out.writeInt(pairedFlag);
        out.writeInt(indelPosition);
        out.writeInt(indelSize);
        out.writeUTF(bases);
        out.writeUTF(qualities);
        out.writeBoolean(reverseStrand);
        out.writeUTF(referenceName);
    }

     public MaqRecord(GeneiousObjectInputStream in) throws IOException {
        readName = in.readUTF();
        position = in.readInt();
        insertSize = in.readInt();
        pairedFlag = in.readInt();
        indelPosition = in.readInt();
        indelSize = in.readInt();
        bases = in.readUTF();
        qualities = in.readUTF();
        reverseStrand = in.readBoolean();
        referenceName = in.readUTF();
    }

    /**
     * Each string counts 36 plus 2 per character, or 4 when null. A 10-character read name adds
     * 56. Ints add 20 and 4, plus 32 fixed.
     */
    public int estimateSize() {
        int bytes = 0;
        bytes += stringSize(readName);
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
     * The untyped read and write delegate to the typed methods, casting to MaqRecord.
     */
    public static ExternalSort.Serializer<MaqRecord> serializer = new ExternalSort.Serializer<MaqRecord>() {
        public void writeRecord(GeneiousObjectOutputStream out, MaqRecord record) throws IOException {
            record.writeTo(out);
        }

        public MaqRecord readRecord(GeneiousObjectInputStream in) throws IOException {
            return new MaqRecord(in);
        }

        public Object read(GeneiousObjectInputStream in) throws IOException {
            return readRecord(in);
        }

        public void write(GeneiousObjectOutputStream out, Object o) throws IOException {
            writeRecord(out, (MaqRecord)o);
        }
    };

    /**
     * Orders records by read name using String.compareTo.
     */
    public static Comparator<MaqRecord> nameComparator = new Comparator(){
        public int compareRecords(MaqRecord a, MaqRecord b) {
            return a.readName.compareTo(b.readName);
        }

        public int compare(Object a, Object b) {
            return compareRecords((MaqRecord)a, (MaqRecord)b);
        }
    };
}
