/*
 * Imports a DNAStar file whose header section ends at a line that is exactly "^^", with the whole
 * sequence on the next line. importDocuments first reads that sequence line, then picks a header
 * parser from the file's first line and extension and runs it on a fresh reader that reports end
 * of input at the marker. LOCUS headers go instead through GenbankSectionImporter, whose single
 * output document is caught by a holding callback and turned back into import data. The metadata
 * and annotations are then combined with the sequence text into one DefaultSequenceDocument.
 * Header text that yields no feature intervals is attached to that document as a Comment note.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.EmblParser;
import com.nordedex.fileimportexport.genbank.GenbankParser;
import com.nordedex.fileimportexport.LineNormalizingReader;
import com.nordedex.fileimportexport.SequenceImportData;
import com.nordedex.fileimportexport.SequenceParser;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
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

class DNAStarImporter extends DocumentFileImporter {
    /**
     * Compared with equals in isSectionEnd, so a line with anything besides these two characters
     * does not end the header.
     */
    private static final String SECTION_END_MARKER = "^^";
    /**
     * Returns a short description of the file type that the user might see in a drop down on a file dialog
     *
     * @return a short description of the file type
     */
    public String getFileTypeDescription() {
        return "DNAStar sequences";
    }

    /**
     * Returns the human readable file extensions for these files
     *
     * @return a string array containing the suffixes for these files
     */
    public String[] getPermissibleExtensions() {
        return new String[]{".seq",".pro"};
    }

    /**
     * Returns a computer readable identifier for this importer.
     *
     * @return the computer readable id of this importer.
     */
    public String getUniqueId() {
        return "dnastar";
    }

    /**
     * This attempts to detect whether the file at location can be read by this
     * importer. Accepts the file if its contents start with "^^:" or if it contains
     * a line that ends a section.
     *
     * @param location            the file to check
     * @param contentsOfFileStart the start of the file's contents, as a String.
     * @return see {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus} for the set of potential return values.
     */
    public AutoDetectStatus tentativeAutoDetect(File location, String contentsOfFileStart) {
        // Fast path that accepts from the supplied start text alone, without opening the file.
        if(contentsOfFileStart.startsWith("^^:")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        BufferedReader reader = null;
        try {
            // Otherwise the whole file is scanned, and any line equal to the marker is enough to
            // accept; whether a sequence line follows is not checked here.
            reader = new LineNormalizingReader(new FileReader(location));

            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                if(isSectionEnd(nextLine)) {
                    return AutoDetectStatus.ACCEPT_FILE;
                }
            }
        } catch (FileNotFoundException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Actually import the documents in location
     *
     * @param location         a file containing the sequence
     * @param importCallback   receives the imported document
     * @param progressListener progress for the import is reported to this object
     */
    public void importDocuments(File location, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Read first, so an empty file or one with no marker and sequence line fails before any
        // parser runs; the length also goes to the feature parsers as the bound for locations.
        String sequence = readSequenceText(location);

        // A second reader that starts again at the first line; it feeds the header parsers and is
        // closed in the finally block.
        FileReader reader = new FileReader(location);
        SequenceImportData data;
        try {

            SequenceParser parser = chooseParser(location, sequence.length());
            DefaultSequenceDocument sequenceDocument;

            // chooseParser returns null only for a first line starting with LOCUS.
            if (parser == null) {
                //parse genbank section the hard way...

                ExpectsOneOnlyDocHolderCallback docHolderCallback = new ExpectsOneOnlyDocHolderCallback();
                // The importer reads the file itself and hands its result to the callback, which
                // throws IllegalStateException if a second document arrives.
                new GenbankSectionImporter(false).importSection(location, docHolderCallback, progressListener, null, sequence.length(), false);
                // An annotated document is preferred; a plain document is cast to SequenceDocument
                // before its data is copied.
                if(docHolderCallback.annotatedDocument != null) {
                    data = createImportData(docHolderCallback.annotatedDocument);
                } else if(docHolderCallback.pluginDocument != null) {
                    data = createImportData((SequenceDocument)docHolderCallback.pluginDocument);
                } else {
                    throw new DocumentImportException("Failed to import genbank section of DNAStar sequence");
                }
                // Only name, description, type, annotations and circularity come from the Genbank
                // import; the residues are the line read after the marker.
                sequenceDocument = createSequenceDocument(sequence, data, getDocumentName(data, location));
            } else {
                // The override makes the marker line look like end of input, so parsers see only
                // the header: lines "A", "B", "^^", "ACGT" give the parser "A" and "B".
                data = parser.parse(new LineNormalizingReader(reader) {
                    @Override
                    public String readLine() throws IOException {
                        String next = super.readLine();
                        return next != null && !isSectionEnd(next) ? next : null; //Stop reading at the end of the section
                    }
                });
                sequenceDocument = createSequenceDocument(sequence, data, getDocumentName(data, location));

                // Only FeatureTableParser builds a CommentedImportResult, and its comment is set
                // only when the header lines before any FEATURES block gave no intervals.
                if (data instanceof CommentedImportResult && ((CommentedImportResult)data).comment != null) {
                    String comment = ((CommentedImportResult)data).comment;
                    // Wrapped here so the note can be added before the document is passed on; the
                    // return keeps the unwrapped document from being added as well.
                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                    DocumentNote note;
                    try {
                        note = NoteUtilities.getOneFieldNote("Comment", comment);
                    }
                    catch (DocumentOperationException e) {
                        throw new DocumentImportException(e.getMessage(), e);
                    }
                    NoteUtilities.addNotesToDocument(doc, Collections.singletonList(note));
                    importCallback.addDocument(doc);
                    return;
                }

            }
            // Reached for LOCUS, EMBL, empty-section and uncommented feature-table imports.
            importCallback.addDocument(sequenceDocument);
        }
        finally {
            reader.close();
        }
    }

    /**
     * An empty parsed name falls back to the file name up to its first dot, so "pUC19.v2.seq"
     * gives "pUC19"; a name with no dot is used whole.
     */
    private static String getDocumentName(SequenceImportData data, File f) {
        String name;
        if(data.getName().equals("")) {
            String fileName = f.getName();
            name = fileName.substring(0, fileName.contains(".") ? fileName.indexOf(".") : fileName.length());
        } else {
            name = data.getName();
        }
        return name;
    }

    /**
     * Import data that also carries the free-text header lines, joined by newlines, for the
     * Comment note.
     */
    private static class CommentedImportResult extends SequenceImportData {

        private final String comment;

        public CommentedImportResult(String name, String description, Date date, SequenceType type, List<SequenceAnnotation> sequenceAnnotation, boolean circular, String comment) {
            super(name, description, date, type, sequenceAnnotation, circular);
            this.comment = comment;
        }
    }

    /**
     * Any IllegalArgumentException from Utilities.createDocument becomes a DocumentImportException
     * so the import fails with a message; the circular flag is set on the built document
     * afterwards.
     */
    private static DefaultSequenceDocument createSequenceDocument(String sequence, SequenceImportData data, String name) throws DocumentImportException {
        try {
            DefaultSequenceDocument document = Utilities.createDocument(data.getDescription(), name, data.getDate(),
                    data.getSequenceType(), data.getAnnotations(), sequence);
            document.setCircular(data.isCircular());
            return document;
        } catch (IllegalArgumentException ex) {
            throw new DocumentImportException("Could not create sequence: " + ex.getMessage(), ex);
        }
    }

    /**
     * Keeps the one document an import produces and returns null to the importer instead of a
     * wrapped document.
     */
    public class ExpectsOneOnlyDocHolderCallback extends ImportCallback {

        public PluginDocument pluginDocument = null;
        public AnnotatedPluginDocument annotatedDocument = null;

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            ensureNoDocumentAdded();
            this.pluginDocument = document;
            return null;
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            ensureNoDocumentAdded();
            this.annotatedDocument = document;
            return null;
        }

        /**
         * Rejects the call if either field is already set, whichever kind of document came first.
         */
        private void ensureNoDocumentAdded() {
            String added = pluginDocument != null ? "A PluginDocument" : (annotatedDocument != null ? "An AnnotatedPluginDocument" : null);
            if(added != null) {
                throw new IllegalStateException(added + " was already added.");
            }
        }

    }

    /**
     * Copies the document's metadata and annotations into import data. A missing description
     * becomes "", the date is the time of import, and any document class that is not a nucleotide
     * class counts as amino acid.
     */
    private static SequenceImportData createImportData(AnnotatedPluginDocument doc) throws DocumentImportException {
        String description = (String)doc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        SequenceDocument sequenceDocument;
        try {
            sequenceDocument = (SequenceDocument)doc.getDocument();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException("Failed to create DNAStar imported doc due to failure retrieving imported doc", e);
        }
        return new SequenceImportData(
                doc.getName(),
                description == null ? "" : description,
                new Date(),
                NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                sequenceDocument.getSequenceAnnotations(),
                sequenceDocument.isCircular()
        );
    }

    /**
     * Same mapping as the annotated overload, but the type comes from an instanceof test on the
     * document itself.
     */
    private static SequenceImportData createImportData(SequenceDocument doc) throws DocumentImportException {
        String description = doc.getDescription();
        return new SequenceImportData(
                doc.getName(),
                description == null ? "" : description,
                new Date(),
                doc instanceof NucleotideSequenceDocument ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                doc.getSequenceAnnotations(),
                doc.isCircular()
        );
    }

    /**
     * Checks run in order: LOCUS, then ID, then the extension. A ".seq" file starting with "ID"
     * therefore gets the EMBL parser, and a ".pro" file with neither prefix gets
     * EmptySectionParser, which ignores the header.
     */
    private SequenceParser chooseParser(File sequenceFile, int sequenceLength) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(sequenceFile));
            String firstLine = reader.readLine();

            if(firstLine.startsWith("LOCUS")) {
                return null;
            } else if(firstLine.startsWith("ID")) {
                return new EmblParser();
            } else if(FileUtilities.getFileNameExtension(sequenceFile).equals("seq")) {
                return new FeatureTableParser(sequenceLength);
            } else {
                return new EmptySectionParser();
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Returns the single line after the marker; any lines after it are ignored. For "^^" followed
     * by "ACGT.", the result is "ACGT".
     */
    private String readSequenceText(File sequenceFile) throws IOException, DocumentImportException {
        FileReader fr = new FileReader(sequenceFile);

        try {
            BufferedReader reader = new LineNormalizingReader(fr);

            String nextline = reader.readLine();
            if(nextline == null) {
                // Checked before the skip loop, so an empty file gets its own message.
                throw new DocumentImportException("No data in file " + sequenceFile.getName());
            }

            try {
                while (nextline != null && !isSectionEnd(nextline)) { //Skip the description header section
                    nextline = reader.readLine();
                }
            } catch(OutOfMemoryError e) {
                throw new DocumentImportException("out of memory", e);
            }

                //the sequence is on the line after the section end marker

            if(nextline== null) {
                throw new DocumentImportException("Never found the sequence!");
            }

            nextline = reader.readLine();
            if(nextline== null) {
                throw new DocumentImportException("Never found the sequence");
            }

            // Strips at most one leading line-break character.
            if(nextline.startsWith("\n") || nextline.startsWith("\r")) {
                nextline = nextline.substring(1);
            }

            // Strips at most one trailing period: "ACGT.." becomes "ACGT.".
            if(nextline.endsWith(".")) {
                nextline = nextline.substring(0,nextline.length()-1);
            }

            return nextline;
        } finally {
            fr.close();
        }
    }

    private boolean isSectionEnd(String nextLine) {
        return nextLine.equals(SECTION_END_MARKER);
    }

    /**
     * Parses a ".seq" header that may hold a GenBank feature table and/or "name: start-end" lines;
     * sequenceLength is passed to GenbankParser for every table it finds.
     */
    private static class FeatureTableParser implements SequenceParser {

        private int sequenceLength;

        public FeatureTableParser(int sequenceLength) {
            this.sequenceLength = sequenceLength;
        }

        public SequenceImportData parse(BufferedReader reader) throws DocumentImportException, IOException {
            String line;

            List<SequenceAnnotation> genbankAnnotations = null;
            List<String> otherLines = new ArrayList<String>();

            while ((line = reader.readLine()) != null) {
                // The header must be exactly the two tokens, whatever spacing surrounds them.
                String[] split = line.trim().split("\\s+");
                // A GenBank feature table header starts the annotation section
                if (split.length == 2 && split[0].equals("FEATURES") && split[1].equals("Location/Qualifiers")) {
                    genbankAnnotations = new ArrayList<SequenceAnnotation>();
                    genbankAnnotations.addAll(readFeatureTable(reader,sequenceLength));
                } else if(genbankAnnotations == null) {
                    otherLines.add(line);
                }
            }

            String comment = null;
            // If any kept line yields an interval, all of them are treated as feature lines and
            // none become the comment. If none do, the whole text becomes the comment, so "Made by
            // hand" turns into a note.
            if (!otherLines.isEmpty()) {
                List<SequenceAnnotation> featureTableAnnotations = parseFeatureLines(otherLines);
                if (!featureTableAnnotations.isEmpty()) {
                    if (genbankAnnotations == null) {
                        genbankAnnotations = featureTableAnnotations;
                    } else {
                        genbankAnnotations.addAll(featureTableAnnotations);
                    }
                } else {
                    comment = StringUtilities.join("\n", otherLines);
                }
            }

            // The empty name makes getDocumentName fall back to the file name.
            return new CommentedImportResult("", "", new Date(), null, genbankAnnotations == null ? Collections.<SequenceAnnotation>emptyList() : genbankAnnotations, false, comment);
        }

        /**
         * Each colon that is not a line's last character starts a misc_feature candidate, named by
         * the text from the line start to that colon. The candidate is kept only if the text after
         * the colon parses as an interval. "promoter: 10-50" has its colon at 8 and gives
         * "promoter" with interval 10 to 50, and the search then resumes after index 8 and finds
         * no further colon.
         */
        private static List<SequenceAnnotation> parseFeatureLines(List<String> lines) {
            List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
            for (String line : lines) {
                int start = 0;
                int colonIndex;
                // The search starts at start+1, so a colon at position 0 never starts a candidate.
                while ((colonIndex = line.indexOf(":", start+1)) != -1) {
                    // A colon at the end has no interval text after it, so scanning of that line
                    // stops.
                    if (colonIndex >= line.length()-1) {
                        break;
                    }
                    SequenceAnnotation annotation = new SequenceAnnotation(line.substring(0, colonIndex), "misc_feature");
                    String intervalString = line.substring(colonIndex+1).trim();
                    int nextWhitespace = intervalString.indexOf(" ");
                    if (nextWhitespace != -1 && line.indexOf(":", nextWhitespace) != -1) {
                        intervalString = intervalString.substring(0, nextWhitespace);
                        line = line.substring(nextWhitespace).trim();
                        start = 0;
                    } else {
                        start = colonIndex;
                    }
                    SequenceAnnotationInterval interval = parseInterval(intervalString);
                    if (interval != null) {
                        annotation.addInterval(interval);
                        results.add(annotation);
                    }
                }
            }
            return results;
        }

        /**
         * "12-40" gives 12 to 40, and only the first two hyphen-separated parts are read, so
         * "1-2-3" gives 1 to 2. Text without a hyphen, or with a part that is not a number such as
         * "-5", gives null and the candidate is dropped.
         */
        private static SequenceAnnotationInterval parseInterval(String intervalString) {
            if (intervalString.contains("-")) {
                String[] split = intervalString.split("-");
                try {
                    return new SequenceAnnotationInterval(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Buffers the lines after a FEATURES header up to and including the first line that is not
         * indented, then parses the buffer as a GenBank section. The terminating line is consumed
         * here, so the caller's loop never sees it.
         */
        private List<SequenceAnnotation> readFeatureTable(BufferedReader reader, int sequenceLength) throws IOException, DocumentImportException {
            StringBuilder genbankFeatureTable = new StringBuilder();
            String nextLine = reader.readLine();
            while (true) {
                // End of input or a blank line is replaced by the marker, which is not indented,
                // so the buffer always ends with a terminator and the loop exits.
                if (nextLine == null || nextLine.trim().isEmpty()) {
                    nextLine = SECTION_END_MARKER;
                }
                genbankFeatureTable.append(nextLine).append("\n");
                // The feature table ends at the first line that is not indented or that ends the section
                if (!nextLine.startsWith(" ") || nextLine.contains(SECTION_END_MARKER)) {
                    return GenbankParser.parseSection(new BufferedReader(new StringReader(genbankFeatureTable.toString())), sequenceLength);
                }
                nextLine = reader.readLine();
            }
        }
    }

    /**
     * Ignores the reader, so the document gets no annotations and takes its name from the file
     * name.
     */
    private static class EmptySectionParser implements SequenceParser {
        public SequenceImportData parse(BufferedReader reader) throws DocumentImportException, IOException {
            return new SequenceImportData("", "", new Date(), null, new ArrayList<SequenceAnnotation>(), false);
        }
    }
}
