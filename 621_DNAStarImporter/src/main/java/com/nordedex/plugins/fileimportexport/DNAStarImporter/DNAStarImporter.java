/*
 * Imports a DNAStar file as a single sequence document: the residues come from the one line after
 * the first line reading exactly "^^", and the header lines above that marker supply annotations
 * and, where available, name, description and type. tentativeAutoDetect recognises the format from
 * the opening characters, scanning the file for the marker when it starts with "LOCUS" or "ID".
 * importDocuments opens the file several times: readSequenceLine extracts the sequence,
 * createFormatParser picks a header parser from the first line and the extension, and that parser
 * (or GenBankFlatThroughXmlImporter for "LOCUS" headers) reads the header. createSequenceDocument
 * then combines parsed data and sequence, and the result goes to the callback, wrapped with a
 * "Comment" note when the header held unparsed text.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.fileimportexport.IdFormatParser;
import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.ParsedSequenceData;
import com.nordedex.fileimportexport.SequenceDocumentFactory;
import com.nordedex.fileimportexport.SequenceFeatureParser;
import com.nordedex.fileimportexport.genbank.GenbankFeatureParser;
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
     * A line equal to this marker ends the header; the line after it is taken as the whole
     * sequence.
     */
    private static final String SEQUENCE_END_MARKER = "^^";

    @Override
    public String getFileTypeDescription() {
        return "DNAStar sequences";
    }

    @Override
    public String getUniqueId() {
        return "dnastar";
    }

    /**
     * Decides from the opening characters, reading the whole file only for "LOCUS" or "ID" starts;
     * read failures reject the file, and any other start returns MAYBE.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewChars) {
        if(firstFewChars.startsWith("^^:")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        // A GenBank-style header counts as DNAStar only if some later line is exactly the marker.
        if(firstFewChars.startsWith("LOCUS")) {
            BufferedReader reader = null;
            try {
                reader = new LineReader(new FileReader(file));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.equals(SEQUENCE_END_MARKER)) {
                        return AutoDetectStatus.ACCEPT_FILE;
                    }
                }
                return AutoDetectStatus.REJECT_FILE;
            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            } finally {
                GeneralUtilities.attemptClose(reader);
            }
        }
        // For "ID" headers the marker must be the very line after the first line starting with
        // "SQ"; e.g. "SQ ..." then "^^" accepts, while "SQ ..." then "ACGT" rejects.
        if(firstFewChars.startsWith("ID")) {
            BufferedReader reader = null;
            try {
                reader = new LineReader(new FileReader(file));
                String line = "";
                // line starts as "" rather than null so the loop body runs and reads the first
                // line.
                while (line != null && !line.startsWith("SQ")) {
                    line = reader.readLine();
                }
                if (line == null) {
                    return AutoDetectStatus.REJECT_FILE;
                }

                line = reader.readLine();

                if (line != null && isSeparatorLine(line)) {
                    return AutoDetectStatus.ACCEPT_FILE;
                }

                return AutoDetectStatus.REJECT_FILE;

            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            } finally {
                GeneralUtilities.attemptClose(reader);
            }
        }
        return AutoDetectStatus.MAYBE;
    }

    /**
     * The sequence is read before the parser is built, so its length is known to FeatureFileParser
     * and the GenBank importer, and an empty or marker-free file fails here before any parsing.
     */
    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        String sequence = readSequenceLine(file);
        FileReader fileReader = new FileReader(file);

        try {
            SequenceFeatureParser parser = createFormatParser(file, sequence.length());
            DefaultSequenceDocument sequenceDocument;
            if (parser != null) {
                // fileReader is fresh and starts at the first line; this reader reports end of
                // input at the marker, so the parser only sees header lines and never the
                // sequence.
                ParsedSequenceData parsedData = parser.parse(new LineReader(fileReader) {
                    @Override
                    public String readLine() throws IOException {
                        final String line = super.readLine();
                        return line != null && !isSeparatorLine(line) ? line : null;
                    }
                });
                sequenceDocument = createSequenceDocument(sequence, parsedData, getSequenceName(parsedData, file));

                // When the feature-file header held text that yielded no annotations, the document
                // is wrapped, given a "Comment" note and added here; the return skips the plain
                // add below, so only one document is ever added.
                if (parsedData instanceof FeatureFileParser.ResultWithComment) {
                    String comment = ((FeatureFileParser.ResultWithComment)parsedData).comment;
                    if (comment != null) {
                        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                        try {
                            DocumentNote note = NoteUtilities.getOneFieldNote("Comment", comment);
                            NoteUtilities.addNotesToDocument(annotatedPluginDocument, Collections.singletonList(note));
                        } catch (DocumentOperationException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                        importCallback.addDocument(annotatedPluginDocument);
                        return;
                    }
                }
            }
            else {
                // GenBank headers go through GenBankFlatThroughXmlImporter, whose single document
                // is caught by the callback; only its metadata and annotations are kept, while the
                // residues still come from readSequenceLine.
                ExpectsOneOnlyDocHolderCallback callback = new ExpectsOneOnlyDocHolderCallback();

                GenBankFlatThroughXmlImporter importer = new GenBankFlatThroughXmlImporter(false);
                importer.importFile(file, callback,progressListener, null, sequence.length(),false);
                ParsedSequenceData parsedData;
                // An annotated document is checked first; if neither kind was added, the import
                // fails with IllegalStateException.
                if (callback.annotatedDocument != null) {
                    parsedData = resultFromAnnotatedDocument(callback.annotatedDocument);
                } else if (callback.pluginDocument != null) {
                    parsedData = resultFromSequenceDocument((SequenceDocument)callback.pluginDocument);
                } else {
                    throw new IllegalStateException("No document was added from the GenBankFlatThroughXml importer");
                }

                sequenceDocument = createSequenceDocument(sequence,parsedData,getSequenceName(parsedData, file));
            }
            importCallback.addDocument(sequenceDocument);
        } finally {
            fileReader.close();
        }
    }

    /**
     * An empty parsed name falls back to the file name cut at its first dot, e.g. "clone.v2.seq"
     * gives "clone"; a name without a dot is used whole.
     */
    private static String getSequenceName(ParsedSequenceData parsedData, File file) {
        String name;
        if (parsedData.getName().equals("")) {
            // Fall back to the file name without its extension
            String fileName = file.getName();
            name = fileName.substring(0, fileName.contains(".") ? fileName.indexOf(".") : fileName.length());
        } else {
            name = parsedData.getName();
        }
        return name;
    }

    /**
     * The derived name is passed as the id while the parsed name, which may be empty, is passed as
     * the name; IllegalArgumentException from the factory becomes a DocumentImportException.
     */
    private static DefaultSequenceDocument createSequenceDocument(String sequence, ParsedSequenceData parsedData, String id) throws DocumentImportException {
        try {
            DefaultSequenceDocument sequenceDocument = SequenceDocumentFactory.createDocument(parsedData.getName(), id, parsedData.getSequenceType(), parsedData.getDescription(), parsedData.getAnnotations(), sequence);
            sequenceDocument.setCircular(parsedData.isCircular());
            return sequenceDocument;
        }
        catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Copies name, description (null becomes ""), annotations and circularity from the imported
     * document; the type is nucleotide when the document class is a NucleotideSequenceDocument,
     * otherwise amino acid, and the creation date is the current time.
     */
    private static ParsedSequenceData resultFromAnnotatedDocument(AnnotatedPluginDocument annotatedDocument) throws DocumentImportException {
        String description = (String)annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        SequenceDocument document;
        try {
            document = (SequenceDocument) annotatedDocument.getDocument();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException("Failed to create DNAStar imported doc due to failure retrieving imported doc", e);
        }
        return new ParsedSequenceData(annotatedDocument.getName(), description == null ? "" : description, new Date(),
                NucleotideSequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass()) ?
                        SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                document.getSequenceAnnotations(), document.isCircular());
    }

    /**
     * Same mapping as resultFromAnnotatedDocument, but the type is decided by an instanceof check
     * on the document itself.
     */
    private static ParsedSequenceData resultFromSequenceDocument(SequenceDocument sequenceDocument) throws DocumentImportException {
        return new ParsedSequenceData(sequenceDocument.getName(), sequenceDocument.getDescription() == null ? "" : sequenceDocument.getDescription(), new Date(),
                sequenceDocument instanceof NucleotideSequenceDocument ?
                        SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                sequenceDocument.getSequenceAnnotations(), sequenceDocument.isCircular());
    }

    /**
     * Checked in order: "LOCUS" returns null to select the GenBank path, "ID" the Id-format
     * parser, a "seq" extension the feature-file parser, and anything else a parser that yields no
     * annotations. importDocuments calls readSequenceLine first, which rejects an empty file, so
     * firstLine is not null here.
     */
    private SequenceFeatureParser createFormatParser(File file, int sequenceLength) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String firstLine = reader.readLine();
            if (firstLine.startsWith("LOCUS")) {
                return null;
            }
            if (firstLine.startsWith("ID")) {
                return new IdFormatParser();
            }
            if (FileUtilities.getFileNameExtension(file).equals("seq")) {
                return new FeatureFileParser(sequenceLength);
            }
            return new EmptyFeatureParser();
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Skips every line up to and including the first marker line and returns the next line as the
     * sequence, so a sequence spread over several lines is cut to its first line; a missing marker
     * or missing following line throws DocumentImportException.
     */
    private String readSequenceLine(File file) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        String sequence;
        try {
            BufferedReader br = new LineReader(fileReader);

            String line = br.readLine();
            if(line == null) {
                throw new DocumentImportException("No data in file "+file.getName());
            }
            try {
                while((line != null) && !isSeparatorLine(line)) {
                    line = br.readLine();
                }
            } catch (OutOfMemoryError e) {
                throw new DocumentImportException("out of memory", e);
            }
            if(line == null) {
                throw new DocumentImportException("Never found the sequence!");
            }
            line = br.readLine();

            if(line == null) {
                throw new DocumentImportException("Never found the sequence");
            }
            /* Sometimes the line begins with a line break character */
            if(line.startsWith("\n") || line.startsWith("\r")) {
                line = line.substring(1);
            }
            // A trailing period ends the sequence and is dropped, e.g. "ACGT." becomes "ACGT".
            if(line.endsWith(".")) {
                line = line.substring(0, line.length()-1);
            }
            sequence = line;
        }
        finally {
            fileReader.close();
        }
        return sequence;
    }

    private boolean isSeparatorLine(String firstline) {
        return firstline.equals(SEQUENCE_END_MARKER);
    }

    @Override
    public String[] getPermissibleExtensions() {
        // Extensions offered for this importer; createFormatParser only uses FeatureFileParser
        // when the extension is "seq".
        return new String[] {".seq", ".pro"};
    }

    /**
     * Parses the header of a feature file: lines after a "FEATURES Location/Qualifiers" line are
     * handed to the GenBank feature parser, while lines before it are tried as "name: start-end"
     * entries and kept as a comment if none parse.
     */
    private static class FeatureFileParser implements SequenceFeatureParser {

        /**
         * Passed on to GenbankFeatureParser with the feature block.
         */
        private int sequenceLength;

        public FeatureFileParser(int sequenceLength) {
            this.sequenceLength = sequenceLength;
        }

        @Override
        public ParsedSequenceData parse(BufferedReader reader) throws DocumentImportException, IOException {
            // Stays null until a FEATURES header is met, which is what stops further lines being
            // collected as possible annotations.
            List<SequenceAnnotation> annotations = null;
            List<String> possibleAnnotations = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                String[] split = trimmed.split("\\s+");
                if (split.length == 2 && split[0].equals("FEATURES") && split[1].equals("Location/Qualifiers")) {
                    annotations = new ArrayList<SequenceAnnotation>();
                    annotations.addAll(readFeatureBlock(reader, sequenceLength));
                }
                else {
                    // Only lines before the first FEATURES header are collected; lines after the
                    // feature block are ignored.
                    if (annotations == null) {
                        possibleAnnotations.add(line);
                    }
                }
            }

            String comment = null;
            // The collected lines are either all used for annotations or, if not one parses, all
            // joined with newlines into the comment; e.g. "made by hand" alone gives no
            // annotations and becomes the comment.
            if (!possibleAnnotations.isEmpty()) {
                List<SequenceAnnotation> list = parseFeatureAnnotations(possibleAnnotations);
                if (!list.isEmpty()) {
                    if (annotations == null) {
                        annotations = list;
                    }
                    else {
                        annotations.addAll(list);
                    }
                }
                else {
                    comment = StringUtilities.join("\n", possibleAnnotations);
                }
            }
            // Name, description and type are left empty or null here; importDocuments supplies the
            // name from the file name when it is empty.
            return new ResultWithComment("", "", new Date(), null, annotations == null ? Collections.<SequenceAnnotation>emptyList() : annotations, false, comment);
        }

        /**
         * Carries the unparsed header text, or null, to importDocuments, which turns it into a
         * "Comment" note.
         */
        private static class ResultWithComment extends ParsedSequenceData {
            private final String comment;

            public ResultWithComment(String name, String description, Date created, SequenceType type, List<SequenceAnnotation> annotations, boolean circular, String comment) {
                super(name, description, created, type, annotations, circular);
                this.comment = comment;
            }
        }

        /**
         * Each line may hold several entries; e.g. "CDS: 10-50 promoter: 1-9" gives "CDS" 10-50,
         * then s becomes "promoter: 1-9", giving "promoter" 1-9, and the search then finds no
         * further colon. Entries whose location does not parse are dropped.
         */
        private static List<SequenceAnnotation> parseFeatureAnnotations(List<String> lines) {
            List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
            for (String s : lines) {
                int startIndex = 0;
                while (true) {
                    // The search starts one past startIndex, so a colon at index 0 never begins an
                    // entry.
                    int colonIndex = s.indexOf(":", startIndex + 1);
                    if (colonIndex != -1) {
                        if (colonIndex < s.length() - 1) {
                            SequenceAnnotation annotation = new SequenceAnnotation(s.substring(0, colonIndex), "misc_feature");
                            String location = s.substring(colonIndex + 1).trim();
                            int endSpaceIndex = location.indexOf(" ");
                            // With no space or no later colon the whole rest is the location and
                            // the scan resumes after this colon; e.g. "CDS: 10-50 extra" keeps
                            // "10-50 extra", which fails to parse and adds nothing.
                            if (endSpaceIndex == -1 || location.indexOf(":", endSpaceIndex) == -1) {
                                startIndex = colonIndex;
                            }
                            else {
                                // Another feature follows on the same line; continue with the rest of it
                                startIndex = 0;
                                s = location.substring(endSpaceIndex).trim();
                                location = location.substring(0, endSpaceIndex);
                            }
                            SequenceAnnotationInterval interval = parseInterval(location);
                            if (interval != null) {
                                annotation.addInterval(interval);
                                list.add(annotation);
                            }
                        }
                        else {
                            // A colon at the very end of the line gives no location; the scan
                            // moves past it.
                            startIndex = colonIndex;
                        }
                    }
                    else {
                        break;
                    }
                }

            }

            return list;
        }

        /**
         * Accepts "start-end" with integer parts, e.g. "10-50"; text without a dash or with
         * non-numeric parts returns null.
         */
        private static SequenceAnnotationInterval parseInterval(String s) {
            if (s.contains("-")) {
                String[] split = s.split("-");
                try {
                    int start = Integer.parseInt(split[0]);
                    int end = Integer.parseInt(split[1]);
                    return new SequenceAnnotationInterval(start, end);
                }
                catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;

        }

        /**
         * Collects the indented lines that follow the FEATURES header and hands them to
         * GenbankFeatureParser; the line that stops the loop has already been read, so parse never
         * sees it.
         */
        private List<SequenceAnnotation> readFeatureBlock(BufferedReader reader, int sequenceLength) throws IOException, DocumentImportException {
            StringBuilder featuresString = new StringBuilder();
            String line = reader.readLine();
            // The block ends at the first line not starting with a space, at a line containing
            // "^^", or at end of input.
            while (line != null && line.startsWith(" ") && !line.contains("^^")) {
                featuresString.append(line).append("\n");
                line = reader.readLine();
            }
            return GenbankFeatureParser.parseFeatures(new BufferedReader(new StringReader(featuresString.toString())), sequenceLength);
        }
    }

    /**
     * Captures the single document produced by GenBankFlatThroughXmlImporter; returning null means
     * no annotated wrapper is handed back to the importer.
     */
    public class ExpectsOneOnlyDocHolderCallback extends ImportCallback {
        public PluginDocument pluginDocument = null;
        public AnnotatedPluginDocument annotatedDocument = null;

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            checkNotAlreadyAdded();
            pluginDocument = document;
            return null;
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            checkNotAlreadyAdded();
            annotatedDocument = document;
            return null;
        }

        /**
         * A second add of either kind throws IllegalStateException naming the kind already held.
         */
        private void checkNotAlreadyAdded() {
            final String docClassName = pluginDocument != null ? "A PluginDocument" : annotatedDocument != null ? "An AnnotatedPluginDocument" : null;
            if(docClassName != null) {
                throw new IllegalStateException(docClassName+" was already added.");
            }
        }
    }

    /**
     * Ignores the reader and returns empty data with no annotations, so the document carries only
     * the sequence and the file-derived name.
     */
    private static class EmptyFeatureParser implements SequenceFeatureParser {
        @Override
        public ParsedSequenceData parse(BufferedReader reader) throws DocumentImportException, IOException {
            return new ParsedSequenceData("", "", new Date(), null, new ArrayList<SequenceAnnotation>(), false);
        }
    }
}
