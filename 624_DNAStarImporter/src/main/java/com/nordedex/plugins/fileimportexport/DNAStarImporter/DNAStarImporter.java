/*
 * Imports DNAStar sequence files, which hold a header, then a line that is exactly "^^", then the
 * sequence on the next line. Import reads the file three times. The first pass takes the sequence
 * line after the marker. The second picks a header parser from the first line and the extension.
 * The third feeds that parser only the header lines, since its stream stops at the marker. A first
 * line starting LOCUS instead hands the whole file to the GenBank parser; otherwise annotations,
 * name and type are joined with the sequence into one document.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.fileimportexport.FeatureReader;
import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.SequenceDocumentFactory;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.fileimportexport.genbank.GenBankParser;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Importer for DNAStar sequence files
 *
 */
class DNAStarImporter extends DocumentFileImporter {

    /**
     * Line that separates the header from the sequence
     */
    private static final String END_MARKER = "^^";

    @Override
    public String getFileTypeDescription() {
        return "DNAStar";
    }

    @Override
    public String getUniqueId() {
        return "dnastar";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File location, String firstFiveBytes) {
        // A file that opens with the marker followed by a colon is taken as DNAStar without
        // reading further.
        if(firstFiveBytes.startsWith("^^:")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        // GenBank-headed files are refused here.
        if(firstFiveBytes.startsWith("LOCUS")) {
            return AutoDetectStatus.REJECT_FILE;
        }

        // An EMBL-style start is accepted only if the line right after the first SQ line is
        // exactly the marker; SQ followed by sequence data is rejected.
        if(firstFiveBytes.startsWith("ID")) {
            try {
                BufferedReader in = new LineReader(new FileReader(location));
                String line = "";
                while(line != null && !line.startsWith("SQ")) {
                    line = in.readLine();
                }

                // No SQ line anywhere means this is not the EMBL-headed form.
                if(line == null) {
                    return AutoDetectStatus.REJECT_FILE;
                }
                line = in.readLine();
                if(isEndMarker(line)) {
                    return AutoDetectStatus.ACCEPT_FILE;
                }
                return AutoDetectStatus.REJECT_FILE;
            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }
        }

        // Anything else is neither claimed nor refused, leaving the decision open.
        return AutoDetectStatus.MAYBE;
    }


    @Override
    public void importDocuments(final File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // This returns the sequence text itself, and throws for an empty file or one without a
        // marker before any parser is chosen, so chooseReader runs only after a first line was
        // seen.
        String sequence = readSequenceName(file);

        FileReader reader = new FileReader(file);
        try {
            FeatureReader featureReader = chooseReader(file, sequence.length());
            if(featureReader == null) {
                // GenBank-headed files are imported whole by the GenBank parser with the sequence
                // length passed along, and this method adds no document itself.
                GenBankParser.importFile(file, callback, progressListener, null, sequence.length());
            } else {
                // The wrapper ends the stream at a line equal to the marker, so header parsers see
                // only header lines and never the sequence.
                SequenceInfo annotated = featureReader.parse(new LineReader(reader) {
                    @Override
                    public String readLine() throws IOException {
                        String line = super.readLine();
                        if(line == null || isEndMarker(line)) {
                            return null;
                        }
                        return line;
                    }
                });
                String name;
                // When the parsed name is empty, the file name up to its first dot is used:
                // "pUC19.v2.seq" gives "pUC19", and a name with no dot is used whole.
                if(annotated.getName().equals("")) {
                    name = file.getName();
                    name = name.substring(0,  name.contains(".") ? name.indexOf(".") : name.length());
                } else {
                    name = annotated.getName();
                }
                DefaultSequenceDocument document = createDocument(sequence, annotated, name);
                // Only the feature-table reader produces this subtype; header text that held no
                // annotations becomes a one-field Comment note, and the wrapped document is added
                // in place of the plain one.
                if(annotated instanceof FeatureTableReader.CommentedResult) {
                    String comment = ((FeatureTableReader.CommentedResult) annotated).comment;
                    if(comment != null) {
                        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(document);
                        DocumentNote commentNote;
                        try {
                            commentNote = NoteUtilities.getOneFieldNote("Comment", comment);
                        } catch (DocumentOperationException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                        NoteUtilities.addNotesToDocument(annotatedDoc, Collections.singletonList(commentNote));
                        callback.addDocument(annotatedDoc);
                        // Returning here keeps the document from being added a second time below.
                        return;
                    }
                }
                callback.addDocument(document);
            }
        } finally {
            // Closes the stream behind the wrapped reader on both the GenBank and the parsing
            // path.
            reader.close();  
        }
    }

    private DefaultSequenceDocument createDocument(String sequence, SequenceInfo annotated, String name) throws DocumentImportException {
        try {
            // The header supplies type, description, annotations and circularity, while the
            // sequence text comes from the line after the marker.
            return SequenceDocumentFactory.createSequenceDocument(annotated.getSequenceType(), name, annotated.getDescription(), annotated.getAnnotations(), annotated.isCircular(), sequence);
        } catch (IllegalArgumentException e) {
            // Argument errors from the factory are reported as an import failure carrying the
            // factory's message.
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Chooses by first line, then extension: LOCUS gives null for the GenBank path, ID gives the
     * EMBL reader, a "seq" extension gives the feature-table reader, and anything else gets a
     * reader that returns no annotations.
     */
    private FeatureReader chooseReader(File file, int sequenceLength) throws IOException {
        FileReader fileReader = new FileReader(file);
        try {
            BufferedReader reader = new BufferedReader(fileReader);
            String firstLine = reader.readLine();
            if(firstLine.startsWith("LOCUS")) {
                return null;
            }
            if(firstLine.startsWith("ID")) {
                return new com.nordedex.fileimportexport.EmblFeatureReader();
            }
            if(FileUtilities.getFileNameExtension(file).equals("seq")) {
                return new FeatureTableReader(sequenceLength);
            }
            return new EmptyFeatureReader();
        } finally {
            // Only the first line is read; closing releases the file before import reopens it.
            fileReader.close();
        }
    }

    /**
     * Returns the single line after the first line that exactly equals the marker, so the sequence
     * must sit on that one line.
     */
    private String readSequenceName(File file) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            BufferedReader bReader = new LineReader(reader);
            String line = bReader.readLine();
            if(line == null) {
                throw new DocumentImportException("No data in file "+file.getName());
            }

            try {
                while(line != null && !isEndMarker(line)) {
                    line = bReader.readLine();
                }
            } catch (OutOfMemoryError e) {
                throw new DocumentImportException("Out of memory", e);
            }
            // Reaching end of file means no marker was found, so there is no sequence.
            if(line == null) {
                throw new DocumentImportException("Never found the sequence!");
            }
            line = bReader.readLine();
            if(line == null) {
                throw new DocumentImportException("Never found the sequence");
            }
            // One leading line-break character and one trailing period are stripped: "\rACGT."
            // becomes "ACGT".
            if(line.startsWith("\n") || line.startsWith("\r")) {
                line = line.substring(1);
            }
            if(line.endsWith(".")) {
                line = line.substring(0, line.length() - 1);
            }
            return line;
        } finally {
            reader.close();
        }
    }

    private boolean isEndMarker(String line) {
        // Exact match only, so a marker with trailing spaces or other text on the line does not
        // count.
        return line.equals(END_MARKER);
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {
                ".seq",
                ".pro"
        };
    }

    /**
     * Used for unknown headers: it reads nothing and returns an empty name, no annotations and a
     * null sequence type, so the name falls back to the file name.
     */
    private static class EmptyFeatureReader implements FeatureReader {

        @Override
        public SequenceInfo parse(BufferedReader reader) throws DocumentImportException, IOException {
            return new SequenceInfo("", "", new Date(), null, new ArrayList<SequenceAnnotation>(), false);
        }
    }

    /**
     * Parses a header of free-form "name: start-end" lines and an optional GenBank-style feature
     * table; sequenceLength is passed on to the GenBank parser.
     */
    private static class FeatureTableReader implements FeatureReader {
        private int sequenceLength;

        public FeatureTableReader(int sequenceLength) {
            this.sequenceLength = sequenceLength;
        }

        public SequenceInfo parse(BufferedReader reader) throws DocumentImportException, IOException {
            List<SequenceAnnotation> annotations = null;
            String line;
            List<String> beforeFeatureTableLines = new ArrayList<String>();
            // Lines before the FEATURES heading are collected; once the table is read, later lines
            // are ignored.
            while((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // The heading must be exactly these two words after trimming and splitting on
                // whitespace.
                if(parts.length == 2 && parts[0].equals("FEATURES") && parts[1].equals("Location/Qualifiers")) {
                    annotations = new ArrayList<SequenceAnnotation>();
                    annotations.addAll(readFeatureTable(reader, sequenceLength));
                } else if(annotations == null) {
                    beforeFeatureTableLines.add(line);
                }
            }
            String comments = null;
            // Collected lines are first tried as name and interval pairs; if even one parses, none
            // of them becomes a comment, otherwise all are joined with newlines as the comment.
            if(!beforeFeatureTableLines.isEmpty()) {
                List<SequenceAnnotation> beforeFeatureTableAnnotations = parseFeatureLines(beforeFeatureTableLines);
                if(!beforeFeatureTableAnnotations.isEmpty()) {
                    if(annotations == null) {
                        annotations = beforeFeatureTableAnnotations;
                    } else {
                        annotations.addAll(beforeFeatureTableAnnotations);
                    }
                } else {
                    comments = StringUtilities.join("\n", beforeFeatureTableLines);
                }
            }
            // Empty name and description make the importer fall back to the file name; a null
            // comment means no note is added.
            return new CommentedResult("", "", new Date(), null, annotations == null ? Collections.<SequenceAnnotation>emptyList() : annotations, false, comments);
        }

        /**
         * Carries header text that yielded no annotations alongside the parsed result.
         */
        private static class CommentedResult extends SequenceInfo {
            private final String comment;
            public CommentedResult(String xmlName, String description, Date lastModified, SequenceType sequenceType, List<SequenceAnnotation> annotationList, boolean isCircular, String comment) {
                super(xmlName, description, lastModified, sequenceType, annotationList, isCircular);
                this.comment = comment;
            }

        }

        /**
         * Each line is scanned for colons from index 1 on; text before a colon names a
         * misc_feature and text after it is its interval, so "Promoter: 10-50" finds the colon at
         * 8, takes "10-50", finds no further colon and yields Promoter over 10 to 50.
         */
        private static List<SequenceAnnotation> parseFeatureLines(List<String> firstLines) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (String line : firstLines) {
                int lastSplitIndex = 0;
                while(true) {
                    int nextSplitIndex = line.indexOf(":", lastSplitIndex + 1);
                    if(nextSplitIndex != -1) {
                        // A colon at the very end of the line has nothing after it, so scanning
                        // moves past it.
                        if(nextSplitIndex < line.length() - 1) {
                            SequenceAnnotation annotation = new SequenceAnnotation(line.substring(0, nextSplitIndex), "misc_feature");
                            String intervalString = line.substring(nextSplitIndex + 1).trim();

                            int spaceIndex = intervalString.indexOf(" ");
                            // If the interval text has a space and the line has a colon from that
                            // index on, only the text before the space is the interval, and the
                            // line is cut at that index so scanning restarts on the rest.
                            if(spaceIndex != -1 && line.indexOf(":", spaceIndex) != -1) {
                                intervalString = intervalString.substring(0, spaceIndex);
                                line = line.substring(spaceIndex).trim();
                                lastSplitIndex = 0;
                            } else {
                                lastSplitIndex = nextSplitIndex;
                            }

                            SequenceAnnotationInterval interval = parseInterval(intervalString);
                            // Annotations whose interval does not parse are dropped without
                            // notice.
                            if(interval != null) {
                                annotation.addInterval(interval);                
                                annotations.add(annotation);
                            }
                        } else {
                            lastSplitIndex = nextSplitIndex;
                        }
                    }
                    else {
                        break;
                    }
                }
            }
            return annotations;
        }

        /**
         * Accepts "start-end" with both sides whole numbers; no dash, or a non-numeric side such
         * as the empty start of "-5", gives null.
         */
        private static SequenceAnnotationInterval parseInterval(String interval) {
            if(interval.contains("-")) {
                String[] startAndEnd = interval.split("-");                
                try {
                    return new SequenceAnnotationInterval(Integer.parseInt(startAndEnd[0]), Integer.parseInt(startAndEnd[1]));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Reads lines from {@link BufferedReader bufferedReader} until we reach a line that does
         * not start with a space or it contains the end marker. The lines are then joined together
         * and passed to {@link GenBankParser} to be parsed.
         *
         * @param bufferedReader the reader to read from
         * @param sequenceLength the length of the sequence
         * @return the list of annotations read
         * @throws IOException if the file cant be read
         * @throws DocumentImportException if the feature table cant be read
         */
        private List<SequenceAnnotation> readFeatureTable(BufferedReader bufferedReader, int sequenceLength) throws IOException, DocumentImportException {
            StringBuilder partialFeatureTable = new StringBuilder();

            // The line that ends the loop is consumed and never reaches the caller; besides the
            // wrapper's stop at an exact marker line, the contains check also stops at a line that
            // merely includes the marker.
            String currentLine = bufferedReader.readLine();
            while(currentLine != null && currentLine.startsWith(" ") && !currentLine.contains(END_MARKER)) {
                partialFeatureTable.append(currentLine).append("\n");
                currentLine = bufferedReader.readLine();
            }

            // The gathered lines are reparsed as a standalone GenBank feature table against the
            // sequence length.
            return GenBankParser.parseFeatureTable(new BufferedReader(new StringReader(partialFeatureTable.toString())), sequenceLength);
        }
    }
}
