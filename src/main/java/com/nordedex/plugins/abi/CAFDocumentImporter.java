package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports CAF assembly files.
 */
public class CAFDocumentImporter extends DocumentFileImporter {

    /**
     * These tags begin new records; isRecordStart uses them to end the current record's body.
     */
    private static final String BASE_QUALITY_TAG = "BaseQuality";
    private static final String SEQUENCE_TAG = "Sequence";
    private static final String DNA_TAG = "DNA";

    public String[] getPermissibleExtensions() {
        return new String[] { ".caf" };
    }

    public String getFileTypeDescription() {
        return "CAF Assembly files";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstLine) {
        // A file that starts with a Sequence record is accepted at once; any other first line
        // stays possible.
        if(firstLine.startsWith("Sequence")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE; 
        }
        return DocumentFileImporter.AutoDetectStatus.MAYBE ;
    }

    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> selectedfiles){
        // The first .caf file in the selection is used, and the rest are treated as companion
        // trace files.
        for(File selectedFile : selectedfiles){
            if(selectedFile.getName().toLowerCase().endsWith(".caf")){
                return selectedFile;
            }
        }
        return super.getPrimaryFileForMultipleFileImporter(selectedfiles);
    }

    @Override
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> selectedFiles, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException
    {

        // Copied so the selection passed in is never changed.
        List<File> allFiles = new ArrayList<File>(selectedFiles);
        int numberOfCafFiles = 0;
        for (File file : allFiles) {
            if(file.getName().toLowerCase().endsWith(".caf")) {
                numberOfCafFiles++;
            }
        }
        // One progress subtask for each CAF file, so the number of beginSubtask calls has to match
        // this count.
        CompositeProgressListener compositeProgressListener =
                new CompositeProgressListener(progressListener, numberOfCafFiles);
        // The importer starts with all files; each CAF file is removed as it is imported, so only
        // the unused files are left at the end.
        AbiContigImporter importer = new AbiContigImporter(allFiles);

        for(File file : allFiles) {
            if(file.getName().toLowerCase().endsWith(".caf")) {
                compositeProgressListener.beginSubtask();
                importer.removeFile(file);
                importFromFile(file, callback, compositeProgressListener, importer);
            }
        }
        return importer.getUnusedFiles();
    }

    public void importDocuments(
            File file, ImportCallback callback, ProgressListener progressListener
    ) throws IOException, DocumentImportException
    {
        // A single-file import has no companion trace files to match reads against.
        AbiContigImporter importer = new AbiContigImporter(Collections.emptyList());
        importFromFile(file, callback, progressListener, importer);
    }

    /**
     * Import contig files
     * @param file file to import from
     * @param callback callback interface for adding docs to database
     * @param progressListener interface for reporting import progress
     * @param importer the alignment importer to be used to rebuild the aligned reads
     * @return list of files in the file list alongside the current file that are unread.
     * @throws IOException
     * @throws DocumentImportException
     */
    private List<File> importFromFile(
            File file, ImportCallback callback, ProgressListener progressListener, AbiContigImporter importer
    ) throws IOException, DocumentImportException
    {
        return importFromReader(new InputStreamReader(new ProgressInputStream(progressListener, file)), callback, importer);
    }

    /**
     * Imports the Contig File to sequence alignment Documents (contigs)
     * @param r Contig File in reader format
     * @param importer the alignment importer to be used to rebuild the aligned reads
     * @param callback for adding documents to database
     * @return list of unused reads in the callback
     * @throws IOException
     * @throws DocumentImportException
     */
    List<File> importFromReader(Reader r, ImportCallback callback, AbiContigImporter importer) throws IOException, DocumentImportException{
        // Bases and qualities for each read name; DNA and BaseQuality records can appear in either
        // order.
        Map<String, TraceBuffer> seqsToTraces = new HashMap<String, TraceBuffer>();
        // Linked so contigs are built in the order they appear in the file.
        Set<AnnotationRecord> annotationInfo = new LinkedHashSet<AnnotationRecord>();
        java.io.LineNumberReader reader = null;
        try {
            String line;
            reader = new java.io.LineNumberReader(r);
            // Comments are stripped first, so a line that held only a comment counts as blank and
            // is skipped.
            while ((line = stripComment(reader.readLine())) != null) {
                if (line.length() == 0) continue;
                if (line.startsWith(SEQUENCE_TAG)) { // Basic Sequence Information
                    String name = readRecordName(line);
                    if (name == null) throw new DocumentImportException("Found a sequence record with no name at line " + reader.getLineNumber());
                    AnnotationRecord annotationRecord = new AnnotationRecord(name);
                    // let's read the information for this contig.
                    String value;
                    // The loop ends at end of input or when the next line starts another record.
                    while ( (value = readNextRecordLine(reader)) != null) { // Process each line of the contig.  A contig contains Is_ lines and Assembled from information
                        if (value.startsWith("Is_")) {   // Description of the contig
                            annotationRecord.setDescription(value.substring(3));
                            continue;
                        }
                        if(value.startsWith("Assembled_from")) { // Information about where the read is placed in the contig
                            String seqName = extractValue(" ", value);
                            if (seqName == null) throw new DocumentImportException("Error reading read name at line " + reader.getLineNumber());

                            // Removes the read name and an optional leading quote, leaving the
                            // four positions.
                            String tmp = value.substring(value.indexOf(seqName) + seqName.length()).trim();
                            if(tmp.startsWith("\"")) {
                                tmp = tmp.substring(1).trim();
                            }
                            // Splits on a single space, so more than one space between numbers
                            // gives empty parts and the count check fails.
                            String[] valueParts = tmp.split(" ");
                            if(valueParts.length == 4) {
                                int start1, end1, start2, end2;
                                try {
                                    start1 = Integer.parseInt(valueParts[0]);
                                    end1 = Integer.parseInt(valueParts[1]);
                                    start2 = Integer.parseInt(valueParts[2]);
                                    end2 = Integer.parseInt(valueParts[3]);
                                }
                                catch(NumberFormatException ex) {
                                    throw new DocumentImportException("Assembled_from for " + annotationRecord.name + " invalid at line " + reader.getLineNumber()
                                           + " (position elements '" + tmp + "' failed to parse to integers)");
                                }
                                // Reversed read example: 50 10 1 41 gives offset 50+1-1=50, length
                                // 41-1+1=41, leading trim 0.
                                if(start1 > end1) { // reversed sequences
                                    annotationRecord.addInterval(new AnnotationRecord.AnnotationInterval(seqName, start1 + start2 - 1, end2 - start2 + 1, true, start2 - 1, null));
                                }
                                else {   // forward sequences
                                    // Forward read example: 10 50 1 41 gives offset 10-1=9, length
                                    // 41, leading trim 0.
                                    annotationRecord.addInterval(new AnnotationRecord.AnnotationInterval(seqName, start1 - start2, end2 - start2 + 1, false, start2 - 1, null));
                                }
                            }
                            else {
                                throw new DocumentImportException("Assembled_from for " + annotationRecord.name + " invalid at line " + reader.getLineNumber()
                                           + " (wrong number of position elements: found " + valueParts.length + ", expected 4)");
                            }
                            continue;
                        }
                        // Lines without quoted text are skipped

                        // Any other line is an additional properties like  Note "NZ(U6335)"

                        // Extract the String
                        String quotedText = extractQuotedText(value);
                        if(quotedText != null) {
                            // An empty quoted value can't be found by indexOf, so the position of
                            // the quote pair is used; otherwise this is the index just after the
                            // opening quote.
                            int firstDoubleQuote = quotedText.equals("") ? value.indexOf("\"\"") : value.indexOf(quotedText);
                            // The key is everything before the space and the opening quote. For
                            // example, Note "NZ" gives index 6, and substring(0,4) is "Note".
                            if(firstDoubleQuote > 2) {
                                annotationRecord.putProperty(value.substring(0, firstDoubleQuote-2), quotedText);
                            }
                            else {
                                throw new DocumentImportException("Encountered an invalid attribute line: " + value);
                            }
                        }
                    }
                    annotationInfo.add(annotationRecord);
                }
                else if (line.startsWith(DNA_TAG)) { // Are we a DNA bases (read)?  DNA : name
                    String name = readRecordName(line);
                    if (name == null) throw new DocumentImportException("Could not read the name from DNA section");
                    TraceBuffer traceBuffer = new TraceBuffer();
                    // A later DNA record with the same name replaces the earlier buffer.
                    seqsToTraces.put(name, traceBuffer);
                    String nextLine;
                    while ( (nextLine = readNextRecordLine(reader)) != null) { // Process the bases.  A strip of nucleotide symbols
                        traceBuffer.append(nextLine);
                    }
                }
                else if (line.startsWith(BASE_QUALITY_TAG)) { // BaseQuality : name  These are the qualities as an integer for each of the above bases
                    String name = readRecordName(line);
                    if (name == null) throw new DocumentImportException("Could not read the name from BaseQuality section");
                    // Qualities can come before the bases, so a missing buffer is created here and
                    // the bases can be added later.
                    TraceBuffer traceBuffer = seqsToTraces.get(name);
                    if (traceBuffer == null) {
                        traceBuffer = new TraceBuffer();
                        seqsToTraces.put(name, traceBuffer);
                    }
                    String nextLine;
                    while ( (nextLine = readNextRecordLine(reader)) != null) {
                        String[] valueArray = nextLine.split(" ");
                        for (String value : valueArray) {
                            try {
                                // Empty parts from repeated spaces are skipped.
                                if (value.length() > 0) traceBuffer.addValue(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                throw new DocumentImportException("Error reading quality values at line " + reader.getLineNumber() + " ('" + value + "' is not a number)");
                            }
                        }
                    }
                }
                else { // Ignore other sections.  e.g. sequencing vector
                    continue;
                }
            }
            // Make annotatedplugindocument from the info found in the contig.
            for (AnnotationRecord ai : annotationInfo) {
                // Every Sequence record needs bases, and contigs need them too; a record with no
                // DNA section ends the whole import.
                ai.setTrace(findBases(seqsToTraces, ai.name));
            }
            for (AnnotationRecord annotationRecord : annotationInfo) { // Use the annotation record with unique name to layout the Alignment
                // First set the owner objects
                Set<AnnotationRecord.AnnotationInterval> intervals = annotationRecord.getIntervals();
                // Only records with Assembled_from lines are contigs; plain read records don't
                // produce a document.
                if(intervals != null && intervals.size() > 0) {
                    for(AnnotationRecord.AnnotationInterval interval : intervals) {
                        // Links each interval to the record of the read it places, matched by
                        // name.
                        for(AnnotationRecord record2 : annotationInfo) {
                            if(record2.name.equals(interval.getName())) {
                                interval.setOwner(record2);
                            }
                        }
                    }
                    callback.addDocument(importer.buildAlignment(annotationRecord));
                   }
            }

        }
        finally {
            if (reader != null) reader.close();
        }

        return importer.getUnusedFiles();
    }

    private static String readNextRecordLine(BufferedReader r) throws IOException {
        // reads the next non-blank line in the file and returns null at the end of the input OR
        // if the line begins with one of the record tags

        r.mark(1 << 20); String nextLine = r.readLine(); // marked so a line starting the next record can be pushed back
        // Blank lines inside a record are skipped and never end it.
        while ("".equals(nextLine)) {
            r.mark(1 << 20); nextLine = r.readLine();
        }

        /*
        * Check if NULL or is a new section
        */

        if (nextLine == null) {
            return null; // no more lines
        } else if (isRecordStart(nextLine)) {
            /*
            * Is a new record
            * Reset to before the
            * line was read.
            */
            r.reset();
            return null; // return null to signal the loop to stop
        } else {
            // Comments are stripped here as well, so the caller only gets the content of the line.
            return stripComment(nextLine);
        }
    }

    /**
     * @return true if the string s starts a new record (e.g. DNA, Sequence, BaseQuality).
     **/
    private static boolean isRecordStart(String s) {
        String[] tags = new String[] { DNA_TAG, BASE_QUALITY_TAG, SEQUENCE_TAG };
        for (String tag : tags) {
            if (s.startsWith(tag)) return true;
        }
        return false;
    }

    private static TraceBuffer findBases(Map<String, TraceBuffer> seqsToTraces, String seqName) throws DocumentImportException {
        for (Map.Entry<String, TraceBuffer> e : seqsToTraces.entrySet()) {
            if (e.getKey().equals(seqName)) {
                return e.getValue();
            }
        }
        throw new DocumentImportException("No bases for " + seqName);
    }
    
    // Remove comment from the line
    private static String stripComment(String nextLine) {
        if(nextLine == null) {
            return null;
        }
        String lineWithoutComment;
        int i = nextLine.indexOf("//");
        if (i >= 0) {
            lineWithoutComment = nextLine.substring(0, i).trim();
        } else {
            lineWithoutComment = nextLine.trim();
        }
        return lineWithoutComment;
    }

    /**
     * Reads the name from a line formatted as NAME : VALUE
     *
     * @param line the line to read the value from
     * @return the Value that was read
     * @throws DocumentImportException If no NAME : VALUE was found
     */
    private static String readRecordName(String line) throws DocumentImportException {
        // Example: "DNA : read1" gives "read1".
        return extractValue(":", line);
    }

    /**
     * Reads the value from a line formatted as NAME separator VALUE
     *
     * @param separator the separator between the NAME and VALUE
     * @param line the line to read the value from
     * @return the Value that was read
     * @throws DocumentImportException If no NAME separator value was found
     */
    private static String extractValue(String separator, String line) throws DocumentImportException {
        int sepIndex = line.indexOf(separator);
        if (sepIndex == -1) throw new DocumentImportException("No " + separator + " in line " + line);
        // Takes one character past the start of the separator, so the separator must be a single
        // character.
        String value = line.substring(sepIndex + 1).trim();
        // A quoted value keeps its inner spaces; an unclosed quote keeps the whole rest of the
        // line, quote included.
        if(value.startsWith("\"")) {
            int endQuote = value.indexOf("\"", 1);
            if(endQuote != -1) {
                value = value.substring(1, endQuote);
            }
        }
        else {
            // An unquoted value ends at the first space.
            int space = value.indexOf(" ");
            if(space == -1) {
                space = value.length();
            }
            value = value.substring(0, space);
        }
        return value;
    }
        /**
         * Extracts the part of the line <em>that's</em> inside quotes.
         * @param line The line to search for quoted text
         * @return The quoted text or null if there is no quoted text in the line.
         */
        private static String extractQuotedText(String line) {
            int firstQuote = line.indexOf("\"");
            if(firstQuote < 0) {
                return null;
            }

            firstQuote++;

            int endQuote = line.indexOf("\"", firstQuote);
            if(endQuote < 0) {
                return null;
            }
            // The first quoted span only; any later quotes on the line are ignored.
            return line.substring(firstQuote, endQuote);
        }
    

    /**
     * Rebuilds a contig read from a CAF file as an alignment of its consensus and reads, and keeps
     * track of the files given alongside the CAF files that have not been used.
     */
    static class AbiContigImporter {
        private final List<File> unusedFiles;

        AbiContigImporter(List<File> files) {
            this.unusedFiles = new ArrayList<File>(files);
        }

        void removeFile(File file) {
            unusedFiles.remove(file);
        }

        List<File> getUnusedFiles() {
            return unusedFiles;
        }

        /**
         * The contig's own bases become the consensus row; each read placed by an interval becomes a
         * row padded with gaps to its position (reversed reads are reverse complemented). CAF pads
         * ('*') become gaps.
         */
        PluginDocument buildAlignment(AnnotationRecord contig) throws DocumentImportException {
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            List<CharSequence> rows = new ArrayList<CharSequence>();
            String consensus = toGapped(contig.getTrace().getText());
            sequences.add(new DefaultNucleotideSequence(contig.name, consensus.replace("-", "")));
            rows.add(consensus);
            int length = consensus.length();
            for (AnnotationRecord.AnnotationInterval interval : contig.getIntervals()) {
                AnnotationRecord read = interval.getOwner();
                if (read == null || read.getTrace() == null) {
                    throw new DocumentImportException("Contig " + contig.name + " refers to read " + interval.getName() + " which has no bases");
                }
                String bases = toGapped(read.getTrace().getText());
                int leadingGaps = interval.getStart();
                if (interval.locked) {
                    bases = SequenceUtilities.reverseComplement(bases).toString();
                    leadingGaps = interval.getStart() - bases.length();
                }
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < leadingGaps; i++) {
                    row.append('-');
                }
                row.append(leadingGaps < 0 ? bases.substring(Math.min(-leadingGaps, bases.length())) : bases);
                length = Math.max(length, row.length());
                sequences.add(new DefaultNucleotideSequence(read.name, bases.replace("-", "")));
                rows.add(row);
            }
            CharSequence[] results = new CharSequence[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder row = new StringBuilder(rows.get(i));
                while (row.length() < length) {
                    row.append('-');
                }
                results[i] = row;
            }
            DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(sequences.toArray(new SequenceDocument[0]), results, null, null, contig.name, ProgressListener.EMPTY);
            alignment.setContig(true);
            return alignment;
        }

        private static String toGapped(String cafBases) {
            return cafBases.replace('*', '-');
        }
    }
}
