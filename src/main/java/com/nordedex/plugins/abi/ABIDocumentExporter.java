/*
 * Writes a single nucleotide graph sequence document out as an ABIF binary file, or copies the
 * bytes of the ABI file it was imported from. getOptions decides whether the user is offered a
 * choice between those two paths, and export reads that choice, treating absent options as a
 * request for a new file. writeFile builds a list of DirectoryEntry records for traces, base
 * calls, peak positions and qualities, and gives each out-of-line block a byte offset after a
 * 128-byte header. It then writes the header, the data blocks and finally the 28-byte directory
 * records that point back into the data, with all values big-endian through DataOutputStream.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

public class ABIDocumentExporter extends DocumentFileExporter {
    public String getFileTypeDescription() {
        return "ABI sequencing files";
    }

    public String getDefaultExtension() {
        return ".ab1";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1)};
    }

    /**
     * Returns null when the document cannot be loaded, or when it has a trace but no original .ab1
     * source; export then falls back to writing a new file. With no trace and no source it returns
     * only a warning label.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        String doesNotConformWarning = "As your sequence has no trace, the file generated will not conform to the ABI standard.<br>" +
                    "However, you may be able to import it into some programs.";

        Options options = new Options(ABIDocumentExporter.class);
        final NucleotideGraphSequenceDocument firstDoc = (NucleotideGraphSequenceDocument) documents[0].getDocumentOrNull();
        if (firstDoc == null) return null;

        // A trace counts as present if any of the channels 0..3 has values; it only decides which
        // warnings are shown.
        boolean hasTrace = false;
        for(int i = 0; i < 4; i++) {
            if(firstDoc.hasChromatogramValues(i)) {
                hasTrace = true;
            }
        }

        // The call is only a probe: an IOException means no original .ab1 data can be recovered,
        // so the radio choice is not offered.
        try {
            ChromatographPlugin.getOriginalDocument(documents[0], ABIPluginDocument.class, ".ab1");
        } catch (IOException e) {
            if(!hasTrace) {
                options.addLabel("<html>" + doesNotConformWarning + "</html>");
                return options;
            } else {
                return null;
            }
        }

        // Each label becomes a dependent of one radio value below, so only the message for the
        // selected method is shown.
        Options.Option originalSourceMessage = options.addLabel("<html>Will not include edits made to the sequence in Geneious.</html>", false, true);
        Options.Option newFileMessage = options.addLabel("<html>Will include edits, but will not include sequencer metadata." + (hasTrace ? "" : "<br>" + doesNotConformWarning) + "</html>", false, true);

        Options.OptionValue originalSource = new Options.OptionValue("originalSource", "Export original source");
        Options.OptionValue newFile = new Options.OptionValue("newFile", "Generate a new ABI file");
        Options.OptionValue[] exportMethodOptions = new Options.OptionValue[]{originalSource, newFile};

        // newFile is the default, and its value string is what export compares against.
        Options.RadioOption exportMethod = options.addRadioOption("exportMethod", "", exportMethodOptions, newFile, Options.Alignment.VERTICAL_ALIGN);

        exportMethod.addDependent(originalSource, originalSourceMessage, true);
        exportMethod.addDependent(newFile, newFileMessage, true);

        return options;
    }

    /**
     * A null options object, options without the exportMethod radio (the label-only case from
     * getOptions), or the value newFile all lead to writeFile; any other value copies the original
     * document's raw data.
     */
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        ABIPluginDocument originalDocument = null;
        // A missing original is not an error here; originalDocument stays null and writeFile
        // substitutes the exported document for it.
        try {
            originalDocument = (ABIPluginDocument) ChromatographPlugin.getOriginalDocument(documents[0], ABIPluginDocument.class, ".ab1");
        } catch (IOException e) {
            //there may not be an original document.
        }
        if(options == null || options.getOption("exportMethod") == null || options.getValueAsString("exportMethod").equals("newFile")) {
            writeFile(file, (NucleotideGraphSequenceDocument) documents[0].getDocumentOrThrow(IOException.class), originalDocument);
        } else {
            originalDocument.exportOriginal(file);
        }
    }

    public String getUniqueId() {
        return "abi";
    }

    /**
     * Entries are collected, sorted, given data offsets, then the inline-only entries are
     * prepended, and the file is written as header, data blocks in list order, then directory.
     * Offsets must be assigned before the inline entries are added so that only out-of-line blocks
     * advance the running offset.
     */
    public void writeFile(File exportTo, NucleotideGraphSequenceDocument document, NucleotideGraphSequenceDocument originalDocument) throws IOException {
        if(originalDocument == null) originalDocument = document; // a new file holds the sequence as both the edited and the called set (index 2)
        DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(exportTo)));

        //This is a big-endian format, so read from left to right.  i.e. ABIF.
        outputStream.write('A');
        outputStream.write('B');
        outputStream.write('I');
        outputStream.write('F');

        //version number.
        outputStream.write(new byte[]{0, 101});

        List<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();

        //Traces of the exported document go to DATA 9-12, the main traces to DATA 1-4.
        List<DirectoryEntry> gelTrace = createTraceEntries(document, 9);
        entries.addAll(gelTrace);
        // Entries are produced only for channels holding values, so an empty list means the
        // exported document has no trace.
        boolean hasGelTrace = gelTrace.size() > 0;

        // hasMainTrace ends up true only when both the DATA 9-12 set and the DATA 1-4 set are
        // non-empty.
        boolean hasMainTrace = hasGelTrace;
        if(originalDocument != null) {
            List<DirectoryEntry> mainTrace = createTraceEntries(originalDocument, 1);
            entries.addAll(mainTrace);
            hasMainTrace &= mainTrace.size() > 0;
        } else {
            List<DirectoryEntry> mainTrace = createTraceEntries(document, 1);
            entries.addAll(mainTrace);
            hasMainTrace &= mainTrace.size() > 0;
        }
        // PBAS 1 holds the exported, possibly edited, sequence and PBAS 2 the original one.
        entries.add(createBasecallEntry(document, 1));
        if(originalDocument != null) {
            entries.add(createBasecallEntry(originalDocument, 2));
        }

        // Peak positions are written only when the exported document has them; PLOC 2 then takes
        // the original document's positions.
        if(document.hasChromatogramPositionsForResidues()) {
            entries.add(createPositionEntry(document, 1));
            if(originalDocument != null) {
                entries.add(createPositionEntry(originalDocument, 2));
            }
        }

        // The two quality sets are checked separately, so PCON 1 and PCON 2 can each be absent.
        if(document.hasSequenceQualities()) {
            entries.add(createQualityEntry(document, 1));
        }
        if(originalDocument != null && originalDocument.hasSequenceQualities()) {
            entries.add(createQualityEntry(originalDocument, 2));
        }

        // With offset 0 and element count 0 these entries have no data block; writeDirectoryEntry
        // stores the short 0 inside the record.
        for(int i = 5; i <= 8; i++) entries.add(new DirectoryEntry("DATA", i, (short)4, (short)2, 0, 0, (short)0)); // no run data; readers count DATA 1..12
        // The numeric compare keeps DATA 2 ahead of DATA 10, and DATA sorts before PBAS, PCON and
        // PLOC.
        entries.sort(java.util.Comparator.comparing(DirectoryEntry::getTag).thenComparingInt(DirectoryEntry::getIndex)); // directory in tag/number order as sequencers write it
        // 128 is the header size: 4 magic bytes, 2 version bytes, the 28-byte tdir record and 94
        // bytes of padding.
        int dataOffset = 128;
        // Entries built with the Integer.MAX_VALUE placeholder get consecutive positions; e.g. a
        // first DATA entry of 8000 points lands at 128 and the next block at 128 + 16000 = 16128.
        // Entries with offset 0 are skipped and keep their value inline.
        for(DirectoryEntry entry : entries) {
            if(entry.hasDataOffset()) {
                entry.setDataOffset(dataOffset);
                dataOffset += entry.getDataLength();
            }
        }

        // The default entries carry offset 0, so adding them now leaves the computed offsets
        // untouched and writeEntryData writes nothing for them.
        entries.addAll(0, defaultEntries());

        //Base order of the trace channels, only written when both trace sets are present.
        if(hasMainTrace) {
            // Four one-byte elements exactly fill the record's inline 4-byte field.
            entries.add(0, new DirectoryEntry("FWO_", 1, (short)2, (short)1, 4, 0, "GATC"));
        }

        // The root entry describes the directory itself: one 28-byte element per entry, located at
        // dataOffset, which after the loop is the first byte past the last data block. Its offset
        // is positive, so writeDirectoryEntry takes the offset branch despite the null data.
        DirectoryEntry tdir = new DirectoryEntry("tdir", 1, (short)1023, (short)28, entries.size(), dataOffset, null);
        //tdir points to the directory entries, which are written after the data.
        writeDirectoryEntry(outputStream, tdir);

        //Zero padding so that the data section starts at byte 128.
        for (int i = 0; i < 47; i++) {
            // 47 shorts are 94 bytes, taking the file from 34 bytes (magic, version, tdir) to 128.
            outputStream.writeShort(0);
        }

        //Then write all the data, which will be pointed to by the directory entries.
        for (DirectoryEntry entry : entries) {
            // Blocks come out in the same order used to assign offsets; entries without an offset
            // write nothing, so the prepended entries shift nothing.
            writeEntryData(outputStream, entry);
        }

        //finally write the actual directory entries at the end
        for (DirectoryEntry entry : entries) {
            writeDirectoryEntry(outputStream, entry);
        }

        // Closing also flushes the buffered bytes to the file.
        outputStream.close();
    }

    /**
     * Builds PCON with one byte-wide element per residue; writeEntryData writes only the low 8
     * bits of each char, so a quality of 300 would be stored as 44.
     */
    private DirectoryEntry createQualityEntry(NucleotideGraphSequenceDocument doc, int version) {
        char[] qualityList = new char[doc.getSequenceLength()];
        for (int i = 0; i < doc.getSequenceLength(); i++) {
            qualityList[i] = (char)doc.getSequenceQuality(i);
        }
        // Integer.MAX_VALUE is a positive placeholder so hasDataOffset reports true until
        // writeFile assigns the real offset.
        return new DirectoryEntry("PCON", version, (short)2, (short)1, doc.getSequenceLength(), Integer.MAX_VALUE, qualityList);
    }

    /**
     * Peak positions are narrowed to 16 bits to fit two-byte elements; values above 32767 wrap in
     * the cast.
     */
    private DirectoryEntry createPositionEntry(NucleotideGraphSequenceDocument doc, int version) {
        short[] positionList = new short[doc.getSequenceLength()];
        for (int i = 0; i < doc.getSequenceLength(); i++) {
            positionList[i] = (short)doc.getChromatogramPositionForResidue(i);
        }
        return new DirectoryEntry("PLOC", version, (short)4, (short)2, doc.getSequenceLength(), Integer.MAX_VALUE, positionList);
    }

    /**
     * Creates up to four DATA entries numbered version to version + 3, one per channel slot that
     * has values, each with chromatogram-length two-byte elements. Slot i is filled from document
     * channel dataMap[i]; e.g. with version 9, slot 0 becomes DATA 9 and is read from channel 2.
     */
    private List<DirectoryEntry> createTraceEntries(NucleotideGraphSequenceDocument doc, int version) {
        int[] dataMap = new int[]{2, 0, 3, 1};
        int numberOfVariables = doc.getChromatogramLength();
        List<DirectoryEntry> dataEntries = new ArrayList<DirectoryEntry>();
        for(int i = 0; i < 4; i++) {
            if(doc.hasChromatogramValues(i)) {
                short[] dataVariables = new short[numberOfVariables];
                for (int j = 0; j < numberOfVariables; j++) {
                    dataVariables[j] = (short)doc.getChromatogramValue(dataMap[i], j);
                }
                dataEntries.add(new DirectoryEntry("DATA", i + version, (short)4, (short)2, numberOfVariables, Integer.MAX_VALUE, dataVariables));
            }
        }
        return dataEntries;
    }

    /**
     * Copies the sequence characters into PBAS, each written as one byte.
     */
    private DirectoryEntry createBasecallEntry(NucleotideGraphSequenceDocument doc, int version) {
        char[] baseCalls = new char[doc.getSequenceLength()];
        for (int i = 0; i < doc.getSequenceLength(); i++) {
            baseCalls[i] = doc.getCharSequence().charAt(i);
        }
        return new DirectoryEntry("PBAS", version, (short)2, (short)1, baseCalls.length, Integer.MAX_VALUE, baseCalls);
    }

    /**
     * Writes one 28-byte record: tag, number, type, element size, element count, data length, a
     * 4-byte field and a zero 4-byte handle. The 4-byte field is the data offset when there is
     * one, otherwise the value itself: a Short followed by two zero bytes, or up to four string
     * characters padded with zeros, so APrV's "1" becomes '1' 0 0 0.
     */
    public static void writeDirectoryEntry(DataOutputStream outputStream, DirectoryEntry directoryEntry) throws IOException {
            // DataOutputStream counts every byte written, so the difference afterwards gives the
            // record length.
            int headerLength = outputStream.size();
            writeRawString(outputStream, directoryEntry.getTag());
            outputStream.writeInt(directoryEntry.getIndex());
            outputStream.writeShort(directoryEntry.getDataType());
            outputStream.writeShort(directoryEntry.getElementSize());
            outputStream.writeInt(directoryEntry.getElementCount());
            outputStream.writeInt(directoryEntry.getDataLength());
            if(directoryEntry.hasDataOffset()) {
                outputStream.writeInt(directoryEntry.getDataOffset());
            } else if(directoryEntry.getData() instanceof Short) {
                outputStream.writeShort((Short)directoryEntry.getData());
                outputStream.writeShort(0);
            } else if(directoryEntry.getData() instanceof String) {
                String data = directoryEntry.getData().toString();
                for (int i = 0; i < data.length(); i++) {
                    outputStream.write(data.charAt(i));
                }
                for (int i = 0; i < 4 - data.length(); i++) {
                    outputStream.write(0);
                }
            } else {
                throw new IllegalArgumentException(directoryEntry.getData().getClass().getName() + " is not a supported data type");
            }
            outputStream.writeInt(0);
            headerLength = outputStream.size() - headerLength;
            // A tag that is not exactly four characters, or an inline string longer than four,
            // changes the length and is caught here.
            if(headerLength != 28) throw new RuntimeException("Error writing " + directoryEntry.getTag() + directoryEntry.getIndex() + ".  Directory entries are exactly 28 bytes, but we wrote " + headerLength);
    }

    /**
     * Shorts are written as two big-endian bytes, chars as one byte each, and strings as C or
     * Pascal strings chosen by the entry's data type.
     */
    public static void writeEntryData(DataOutputStream outputStream, DirectoryEntry entry) throws IOException {
        Object dataObject = entry.getData();
        // Entries whose value lives inside the directory record have nothing to write here.
        if (dataObject == null || !entry.hasDataOffset()) {
            return;
        }
        if(dataObject instanceof short[]) {
            for(short data : (short[])dataObject) {
                outputStream.writeShort(data);
            }
        } else if(dataObject instanceof char[]){
            for(char data : (char[])dataObject) {
                outputStream.write(data);
            }
        } else if(dataObject instanceof String) {
            if(entry.getDataType() == CSTRING_TYPE) {
                writeCString(outputStream, dataObject.toString());
            } else if(entry.getDataType() == PSTRING_TYPE) {
                writePascalString(outputStream, dataObject.toString());
            } else {
                throw new IllegalStateException("Error writing " + entry.getTag() + entry.getIndex() + ". Directory Entries with string data must have a data type of either PSTRING or CSTRING");
            }
        } else if(dataObject != null) {
            throw new UnsupportedOperationException("Error writing " + entry.getTag() + entry.getIndex() + dataObject.getClass().getName() + " is not a supported data object type");
        } else {
            throw new IllegalStateException("Error writing " + entry.getTag() + entry.getIndex() + ". Directory entries which have a data offset must have data.");
        }
    }

    /**
     * Each char is written as its low byte, so tags must be single-byte characters.
     */
    public static void writeRawString(OutputStream os, String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            os.write(s.charAt(i));
        }
    }

    /**
     * Writes a one-byte length prefix and then the string's bytes in the platform default charset,
     * with no terminator.
     */
    public static void writePascalString(OutputStream os, String s) throws IOException {
        if(s.length() > 256) throw new IllegalArgumentException("pStrings cannot be more than 256 characters");

        os.write((byte)s.length());
        os.write(s.getBytes());
    }

    /**
     * Writes the string's bytes in the platform default charset followed by one zero byte.
     */
    public static void writeCString(OutputStream os, String s) throws IOException {
        os.write(s.getBytes());
        os.write(0);
    }

    /**
     * Writes a 4-byte date: the year as two bytes, then month and day as one byte each. Calendar
     * months start at 0, hence the +1, so March is stored as 3.
     */
    public static void writeDate(DataOutputStream outputStream, Date dateToWrite) throws IOException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateToWrite);
        outputStream.writeShort(calendar.get(Calendar.YEAR));
        outputStream.writeByte(calendar.get(Calendar.MONTH) + 1);
        outputStream.writeByte(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Writes hour, minute, second and a zero hundredths byte, taken from the Date in the default
     * time zone.
     */
    public static void writeTime(DataOutputStream outputStream, Date dateToWrite) throws IOException {
        outputStream.writeByte(dateToWrite.getHours());
        outputStream.writeByte(dateToWrite.getMinutes());
        outputStream.writeByte(dateToWrite.getSeconds());
        outputStream.writeByte(0); //hundredth
    }

    /**
     * Data-type codes that writeEntryData checks to choose Pascal-string or C-string encoding for
     * String data.
     */
    private static final short PSTRING_TYPE = 18;

    private static final short CSTRING_TYPE = 19;

    /**
     * All four entries have offset 0, so their values stay inside their directory records; APrV
     * stores "1" plus its terminator as two one-byte elements.
     */
    public List<DirectoryEntry> defaultEntries() {
        return Arrays.asList(
            new DirectoryEntry("AEPt", 1, (short)4, (short)2, 1, 0, (short) 13293),
            new DirectoryEntry("AEPt", 2, (short)4, (short)2, 1, 0, (short) 13293),
            new DirectoryEntry("APXV", 1, (short)13, (short)1, 2, 0, (short) 12800),
            new DirectoryEntry("APrV", 1, (short)19,(short)1, 2, 0, "1")
        );
    }

    /**
     * One directory record. A positive dataOffset marks data written as a separate block; zero
     * means the value fits in the record's 4-byte field and is written there.
     */
    static class DirectoryEntry {
        private String tag;
        private int index;
        private short dataType;
        private short elementSize;
        private int elementCount;
        private int dataOffset;
        private Object data;

        DirectoryEntry(String entryName, int entryIndex, short entryDataType, short size, int numberOfElements, int dataOffset, Object data){
            this.tag = entryName;
            this.index = entryIndex;
            this.dataType = entryDataType;
            this.elementSize = size;
            this.elementCount = numberOfElements;
            this.dataOffset = dataOffset;
            this.data = data;
        }

        public String getTag() {
            return tag;
        }

        public int getIndex() {
            return index;
        }

        public short getDataType() {
            return dataType;
        }

        public short getElementSize() {
            return elementSize;
        }

        public int getElementCount() {
            return elementCount;
        }

        /**
         * Byte length of the data block, e.g. 8000 two-byte trace points give 16000; the DATA 5-8
         * entries with no elements give 0.
         */
        private int getDataLength() {
            return elementSize * elementCount;
        }

        private int getDataOffset() {
            return dataOffset;
        }

        private void setDataOffset(int offset) {
            this.dataOffset = offset;
        }

        public Object getData() {
            return data;
        }

        public boolean hasDataOffset() {
            return dataOffset > 0;
        }
    }
}
