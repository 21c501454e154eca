/*
 * Imports a DNAStar sequence file whose header section ends at a line reading exactly "^^", with
 * the whole sequence on the single line after it. importFile first pulls out that sequence line,
 * then picks a header parser from the file's first line or extension. A LOCUS header goes through
 * SeqProGenBankImporter and a one-document holder callback, an ID header through EmblParser, a
 * ".seq" file through SeqProFeatureParser, and anything else through EmptyParser. The chosen
 * parser reads through a reader that reports end of input at the marker. buildDocument then joins
 * the parsed name, description, annotations and topology with the sequence text, and a comment
 * from the feature parser becomes a note on an annotated document.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SeqAndProImporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.EmblParser;
import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.genbank.GenBankParser;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.fileimportexport.SequenceInfoParser;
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

/**
 * Imports DNAStar Pro files.  These are sequence files with sections similar to genbank files but the sequence is
 * stored differently and there is support for a comment on the document.
 */
public class SeqProImporter {
    /**
     * Shared by autoDetect and isEndMarker; a line must equal it exactly, with no surrounding
     * spaces.
     */
    private static final String SEQPRO_MARKER = "^^";

    public SeqProImporter() {
    }

    /**
     * A first line starting with "^^:" is accepted without opening the file. Otherwise every line
     * is scanned for the bare marker, and a missing file or a read failure counts as a rejection
     * rather than an error.
     */
    public DocumentFileImporter.AutoDetectStatus autoDetect(File file, String firstLine) {
        if (firstLine.startsWith("^^:")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }

        BufferedReader reader = null;
        try {
            reader = new LineReader(new FileReader(file));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.equals(SEQPRO_MARKER)) {
                    return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
                }
            }
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (FileNotFoundException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } finally {
            // Runs on every return path, so the reader is closed whether or not the marker was
            // found.
            GeneralUtilities.attemptClose(reader);
        }
    }

    public void importFile(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Read first so that a file with no marker or no sequence line fails before any parser
        // runs, and so that the sequence length is known when features are parsed.
        String sequenceText = readSequenceText(file);

        // Only the non-GenBank branch reads through this reader, because the GenBank importer is
        // handed the file itself; the finally block still closes this reader in both branches.
        FileReader reader = new FileReader(file);
        try {
            SequenceInfoParser parser = createParser(file, sequenceText.length());
            if (parser == null) {
                // The holder is an inner class, so it is created through this instance.
                ExpectsOneOnlyDocHolderCallback delegateCallback = this.new ExpectsOneOnlyDocHolderCallback();
                SeqProGenBankImporter importer = new SeqProGenBankImporter(false);
                importer.importDocuments(file, delegateCallback, progress, null, sequenceText.length(), false);
                SequenceInfo imported;
                // An annotated document takes precedence over a plain one; the holder throws if
                // the importer tries to hand over a second document of either kind.
                if (delegateCallback.annotatedDocument != null) {
                    imported = infoFromAnnotated(delegateCallback.annotatedDocument);
                } else if (delegateCallback.pluginDocument != null) {
                    imported = infoFromDocument((SequenceDocument) delegateCallback.pluginDocument);
                } else {
                    throw new DocumentImportException("Failed to import genbank section of DNAStar sequence");
                }
                // The residues come from the text after the marker; only name, description, type,
                // annotations and circularity are taken from the GenBank import.
                DefaultSequenceDocument doc = buildDocument(sequenceText, imported, nameFor(imported, file));
                callback.addDocument(doc);
            } else {
                // Returning null at the marker makes the parser see end of input there, so the
                // sequence line never reaches it; a real end of file is passed through the same
                // way.
                SequenceInfo infoFromParser = parser.parse(new LineReader(reader) {
                    @Override
                    public String readLine() throws IOException {
                        //do not want to pass the sequence to the parser
                        String line = super.readLine();
                        if (line == null || isEndMarker(line)) {
                            return null;
                        }
                        return line;
                    }
                });
                String finalName = nameFor(infoFromParser, file);
                DefaultSequenceDocument doc = buildDocument(sequenceText, infoFromParser, finalName);
                // Only SeqProFeatureParser produces CommentedInfo, so EMBL and empty results go
                // straight to the plain add at the end.
                if (infoFromParser instanceof SeqProFeatureParser.CommentedInfo) {
                    String comment = ((SeqProFeatureParser.CommentedInfo) infoFromParser).comment;
                    if (comment != null) {
                        // A note needs an annotated document, so the plain one is wrapped before
                        // the comment is attached.
                        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
                        DocumentNote commentNote;
                        try {
                            commentNote = NoteUtilities.getOneFieldNote("Comment", comment);
                        } catch (DocumentOperationException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                        NoteUtilities.addNotesToDocument(annotatedDoc, Collections.singletonList(commentNote));
                        callback.addDocument(annotatedDoc);
                        // Returning here keeps the plain document from being added a second time;
                        // the finally block still closes the reader.
                        return;
                    }
                }
                callback.addDocument(doc);
            }

        } finally {
            reader.close();
        }
    }

    /**
     * Skips lines until the exact marker and returns the next line as the sequence. Three cases
     * fail with DocumentImportException: an empty file, no marker, and a marker on the last line.
     * One leading "\n" or "\r" and one trailing "." are removed, so "\nACGT." becomes "ACGT".
     */
    private String readSequenceText(File file) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            BufferedReader linesReader = new LineReader(reader);
            String line = linesReader.readLine();
            if (line == null) {
                throw new DocumentImportException("No data in file " + file.getName());
            }
            try {
                while (line != null && !isEndMarker(line)) {
                    line = linesReader.readLine();
                }

            } catch (OutOfMemoryError oom) {
                // The memory error is turned into an import failure so callers handle it like any
                // other unreadable file.
                throw new DocumentImportException("out of memory", oom);
            }
            if (line == null) {
                throw new DocumentImportException("Never found the sequence!");
            }
            line = linesReader.readLine();
            if (line == null) {
                throw new DocumentImportException("Never found the sequence");
            }
            // Only one character is removed, so a line beginning with "\r\n" would keep its "\n".
            if (line.startsWith("\n") || line.startsWith("\r")) {
                line = line.substring(1);
            }
            // Just one final dot is dropped: "ACGT.." becomes "ACGT.".
            if (line.endsWith(".")) {
                line = line.substring(0, line.length() - 1);
            }
            return line;
        } finally {
            reader.close();
        }
    }

    /**
     * Exact comparison without trimming, unlike the trimmed check in SeqProGenBankImporter, so "^^
     * " does not end the header here.
     */
    private boolean isEndMarker(String line) {
        return line.equals(SEQPRO_MARKER);
    }

    /**
     * Decides from the first line alone. A LOCUS line returns null, which importFile takes as the
     * signal to use the GenBank route, and an ID line wins over the file extension.
     * readSequenceText has already rejected an empty file, so a first line is present when
     * importFile calls this.
     */
    private SequenceInfoParser createParser(File file, int sequenceLength) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String checkLine = reader.readLine();
            if (checkLine.startsWith("LOCUS")) {
                return null;
            } else if (checkLine.startsWith("ID")) {
                return new EmblParser();
            } else if (FileUtilities.getFileNameExtension(file).equals("seq")) {
                // The sequence length is kept for parsing any GenBank-style feature block.
                return new SeqProFeatureParser(sequenceLength);
            }
            // Blank info lets nameFor fall back to the file name.
            return new EmptyParser();
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Builds parser-style info from a plain imported document: a null description becomes "", the
     * date is the import time, and any non-nucleotide document is treated as amino acid.
     */
    private static SequenceInfo infoFromDocument(SequenceDocument doc) throws DocumentImportException {
        return new SequenceInfo(doc.getName(),
                doc.getDescription() == null ? "" : doc.getDescription(), new Date(),
                (doc instanceof NucleotideSequenceDocument) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                doc.getSequenceAnnotations(), doc.isCircular());
    }

    /**
     * An empty parsed name falls back to the file name cut at its first dot, so "clone.v2.seq"
     * gives "clone", and a name with no dot stays whole.
     */
    private static String nameFor(SequenceInfo infoFromParser, File file) {
        if (infoFromParser.getName().equals("")) {
            String name = file.getName();
            int idx = name.contains(".") ? name.indexOf(".") : name.length();
            return name.substring(0, idx);
        } else {
            return infoFromParser.getName();
        }
    }

    /**
     * The sequence text, not the parser, supplies the residues; an IllegalArgumentException from
     * document creation becomes an import failure carrying its message.
     */
    private static DefaultSequenceDocument buildDocument(String sequenceText, SequenceInfo infoFromParser, String finalName) throws DocumentImportException {
        try {
            DefaultSequenceDocument doc = Utilities.createSequenceDocument(infoFromParser.getSequenceType(), finalName, infoFromParser.getDescription(),
                    infoFromParser.getDate(), infoFromParser.getAnnotations(), sequenceText);
            doc.setCircular(infoFromParser.isCircular());
            return doc;
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Works like infoFromDocument, but the type is judged from the document class while
     * annotations and circularity come from the loaded underlying document; failing to load it
     * aborts the import.
     */
    private static SequenceInfo infoFromAnnotated(AnnotatedPluginDocument doc) throws DocumentImportException {
        String description = (String) doc.getFieldValue(DocumentField.DESCRIPTION_FIELD);
        SequenceDocument seqDoc;
        try {
            seqDoc = (SequenceDocument) doc.getDocument();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException("Failed to create DNAStar imported doc due to failure retrieving imported doc", e);
        }
        return new SequenceInfo(doc.getName(),
                description == null ? "" : description, new Date(),
                (NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                seqDoc.getSequenceAnnotations(), seqDoc.isCircular());
    }

    /**
     * Captures exactly one document from a nested import so importFile can inspect it. A second
     * addDocument call of either kind throws IllegalStateException, and both overloads return null
     * to the importer.
     */
    public class ExpectsOneOnlyDocHolderCallback extends DocumentFileImporter.ImportCallback {

        /**
         * At most one of this and annotatedDocument is ever non-null.
         */
        public PluginDocument pluginDocument = null;

        public AnnotatedPluginDocument annotatedDocument = null;

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument plainDocument) {
            checkNotAlreadyAdded();
            this.pluginDocument = plainDocument;
            return null;
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
            checkNotAlreadyAdded();
            this.annotatedDocument = annotatedPluginDocument;
            return null;
        }

        /**
         * Checks both fields, so a plain add after an annotated one also fails.
         */
        private void checkNotAlreadyAdded() {
            String existing = null;
            if (pluginDocument != null) {
                existing = "A PluginDocument";
            } else if (annotatedDocument != null) {
                existing = "An AnnotatedPluginDocument";
            }
            if (existing != null) {
                throw new IllegalStateException(existing + " was already added.");
            }
        }
    }


    /**
     * Ignores the reader and returns info with empty name and description, no annotations, a
     * linear topology and a null sequence type.
     */
    private static class EmptyParser implements SequenceInfoParser {


        @Override
        public SequenceInfo parse(BufferedReader reader) throws DocumentImportException, IOException {
            return new SequenceInfo("", "", new Date(), null, new ArrayList<SequenceAnnotation>(), false);
        }
    }


    /**
     * Reads the header of a ".seq" file that is neither GenBank nor EMBL, producing annotations
     * and possibly a comment.
     */
    private static class SeqProFeatureParser implements SequenceInfoParser {
        /**
         * Passed to the GenBank feature parser for each FEATURES block.
         */
        private int sequenceLength;

        public SeqProFeatureParser(int sequenceLength) {
            this.sequenceLength = sequenceLength;
        }

        /**
         * Carries the header text kept as a comment; it stays null when those lines became
         * annotations or there were none.
         */
        private static class CommentedInfo extends SequenceInfo {
            private final String comment;

            public CommentedInfo(String name, String description, Date date, SequenceType seqType,
                                 List<SequenceAnnotation> annotations, boolean isCircular, String comment) {
                super(name, description, date, seqType, annotations, isCircular);
                this.comment = comment;
            }
        }


        //reads features from a "FEATURES Location/Qualifiers" block; other lines are parsed as
        //"name:start-end" locations, or kept as a comment if none of them can be parsed
        @Override
        public SequenceInfo parse(BufferedReader reader) throws DocumentImportException, IOException {
            String line = null;
            List<SequenceAnnotation> annotations = null;
            // Lines seen before any FEATURES block are held here; once a feature block has been
            // read, later lines are no longer collected.
            List<String> todo = new ArrayList<String>();
            while ((line = reader.readLine()) != null) {
                // Splitting on whitespace means "FEATURES   Location/Qualifiers" with any spacing
                // gives exactly two tokens.
                String[] elements = line.trim().split("\\s+");

                if (elements.length == 2) {
                    if (elements[0].equals("FEATURES") && elements[1].equals("Location/Qualifiers")) {
                        annotations = new ArrayList<SequenceAnnotation>();
                        annotations.addAll(readFeatureBlock(reader, sequenceLength));
                    } else if (annotations == null) {
                        todo.add(line); //treat as comment if appears that we have no features
                    }
                } else {
                    if (annotations == null) {
                        todo.add(line); //treat as comment if appears that we have no features
                    }
                }
            }
            String comment = null;

            // The held lines are tried as locations first; only if none yields an annotation are
            // they joined with newlines into the comment. For example "exon1:10-50" becomes an
            // annotation, while "Cloned from library" becomes the comment.
            if (!todo.isEmpty()) {
                List<SequenceAnnotation> parsedAnnotations = parseLocations(todo);

                if (!parsedAnnotations.isEmpty()) {
                    if (annotations == null) {
                        annotations = parsedAnnotations;
                    } else {
                        annotations.addAll(parsedAnnotations);
                    }
                } else {
                    comment = StringUtilities.join("\n", todo);
                }
            }
            // With no features and no parsed locations the info still carries a non-null empty
            // list.
            if (annotations == null) {
                annotations = Collections.emptyList();
            }
            // Name and description are left empty so nameFor uses the file name.
            return new CommentedInfo("", "", new Date(), null,
                    annotations, false, comment);
        }

        /**
         * For each line, text before a colon names a misc_feature annotation and text after it, up
         * to the first space, is read as "start-end". Tracing "exon1:10-50": the colon is at 5,
         * the name is "exon1", the rest "10-50" has no space, and the annotation gets the interval
         * 10 to 50. A colon at index 0 or at the end of the line is skipped, and annotations whose
         * interval does not parse are dropped.
         */
        private static List<SequenceAnnotation> parseLocations(List<String> todo) {
            List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
            for (String line : todo) {
                int start = 0;
                int nextOpenBracket;
                // Searching from start + 1 moves past the colon just handled, so each pass finds a
                // later colon.
                while ((nextOpenBracket = line.indexOf(":", start + 1)) != -1) {
                    if (nextOpenBracket < line.length() - 1) {
                        SequenceAnnotation annotation = new SequenceAnnotation(line.substring(0, nextOpenBracket), "misc_feature");
                        String subline = line.substring(nextOpenBracket + 1).trim();
                        int nextSpace = subline.indexOf(" ");
                        if (nextSpace == -1 || line.indexOf(":", nextSpace) == -1) {
                            start = nextOpenBracket;
                        } else {
                            subline = subline.substring(0, nextSpace);
                            line = line.substring(nextSpace).trim();
                            start = 0;
                        }
                        SequenceAnnotationInterval interval = parseInterval(subline);
                        if (interval != null) {
                            annotation.addInterval(interval);
                            results.add(annotation);
                        }
                    } else {
                        start = nextOpenBracket;
                    }
                }
            }
            return results;
        }

        /**
         * Accepts only hyphen ranges: "10-50" gives 10 to 50, while "10..50" or "a-b" give null.
         */
        private static SequenceAnnotationInterval parseInterval(String interval) {
            if (interval.contains("-")) {
                String[] parts = interval.split("-");
                try {
                    return new SequenceAnnotationInterval(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                    // Just return null
                }
            }
            return null;
        }

        /**
         * Gathers the indented lines after the FEATURES header into one text block and hands it to
         * GenBankParser.parseFeatures. A blank line or end of input is replaced by "^^". That
         * line, or the first unindented line, is appended last, so the block always ends with the
         * line that stopped the loop.
         */
        private List<SequenceAnnotation> readFeatureBlock(BufferedReader reader, int sequenceLength) throws IOException, DocumentImportException {
            //this is what we are looking for:
            //FEATURES             Location/Qualifiers
            //     exon            1..50
            //                     /number=1
            //     exon            1..49
            //                     /number=2
            //     exon            28..1946
            //                     /number=4
            StringBuilder builder = new StringBuilder();
            String nextLine = reader.readLine();
            while (true) {
                if (nextLine == null || nextLine.trim().isEmpty()) {
                    nextLine = "^^";
                }
                builder.append(nextLine).append("\n");
                // An indented line containing "^^" also ends the block.
                if (!nextLine.startsWith(" ") || nextLine.contains("^^")) {
                    break;
                }
                nextLine = reader.readLine();
            }
            String featureString = builder.toString();
            return GenBankParser.parseFeatures(new BufferedReader(new StringReader(featureString)), sequenceLength);
        }
    }
}
