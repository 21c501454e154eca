/*
 * Reads one sequence record's entries up to a terminator key and builds an annotated sequence
 * document from them. handleEntry fills the package-visible fields. Features and author blocks are
 * parsed by nested parsers that read from the same reader, so their entries never reach this
 * handleEntry. parseDocument then creates the sequence, taking residues from 209 entries or else
 * from a sibling sequence file, and adds comment notes. loadCommentNote also uses this class, only
 * to collect commentText from a comment file.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteBuilder;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiField;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

/**
 * State machine for parsing selected keys in a sequence document
 *
 */
class SequenceRecordParser extends ArchiveRecord {
    private final BufferedReader reader;
    String sequenceName = null;
    String description = null;
    private final File file;
    private final int terminatorKey;
    /**
     * Stays null until a 209 entry arrives; that decides between inline residues and the sibling
     * sequence file.
     */
    StringBuilder sequenceLines = null;
    StringBuilder commentText = new StringBuilder();
    SequenceType sequenceType = null;
    /**
     * Stays -1 until a 33 entry arrives, so features read before one get -1 as their frame.
     */
    int sequenceLength = -1;
    /**
     * Defaults to the time of parsing; a 236 entry replaces it.
     */
    Date createdDate = new Date();
    Date modifiedDate = null;
    boolean circular = false;
    /**
     * Null notes from nested parsers or loadCommentNote are passed straight into this
     * NullIgnoringList.
     */
    final List<DocumentNote> notes = new NullIgnoringList<DocumentNote>();
    final Map<DocumentField, String> fields = new HashMap<DocumentField, String>();
    final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    /**
     * Collects 1009 entries; the text becomes a note only when a 1010 entry is read afterwards.
     */
    final StringBuilder referencesText = new StringBuilder();

    private String pendingQualifier = null;

    SequenceRecordParser(BufferedReader reader, File file, int terminatorKey) {
        super(reader);
        this.reader = reader;
        this.file = file;
        this.terminatorKey = terminatorKey;
    }

    @Override
    protected AnnotatedPluginDocument parseDocument() throws DocumentImportException, IOException {
        readUntil(terminatorKey);
        DefaultSequenceDocument sequence = createSequenceDocument(file);
        sequence.setCircular(circular);
        // Comment lines from 248 entries are added first, then the note from the sibling comment
        // file.
        if(commentText.length() > 0) {
            notes.add(toCommentNote(commentText.toString()));
        }
        notes.add(loadCommentNote(file));

        return VectorNtiUtils.createAnnotatedDocument(sequence, modifiedDate, annotations, notes, fields);
    }

    private DefaultSequenceDocument createSequenceDocument(File file) throws DocumentImportException {
        if(createdDate == null) {
            // Handles a null created date left by a 236 entry: the modified date is used, or the
            // current time if that is also null.
            createdDate = modifiedDate == null ? new Date() : modifiedDate;
        }

        try {
            return SequenceUtilities.createSequenceDocument(sequenceType, sequenceName, description, readSequenceText(file), createdDate);
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private CharSequence readSequenceText(File file) throws IOException, DocumentImportException {
        if(sequenceLines == null) {
            // The sibling path uses the text before the first dot: a file "vec.a.gb" maps to
            // Seq/vec.seq in the same folder, and a name with no dot gives null.
            File sequenceFile = resolveSiblingFile(file, "Seq", "seq");

            if(sequenceFile == null || !sequenceFile.exists()) {
                return "";
            }

            // Whitespace and line breaks in the file are removed.
            return FileUtilities.getTextFromFile(sequenceFile).replaceAll("\\s+", "");
        }
        return sequenceLines;
    }

    private static String replacePipes(String value) throws DocumentImportException {
        if(value == null) {
            // A 42, 43 or 1018 entry with no value aborts the import.
            throw new DocumentImportException("null string");
        }

        return value.replace("|", ";");
    }

    @Override
    protected void handleEntry(int key, String value) throws DocumentImportException, IOException {
        if(key == 25){
            sequenceName = value;
        }else if(key == 34){
            description = value;
        }else if(key == 29){
            sequenceType = parseSequenceType(value);
        }else if(key == 27){
            circular = !VectorNtiUtils.parseFlag(value); // The value of this key seems to be backwards compared with what we need
        }else if(key == 33){
            sequenceLength = VectorNtiUtils.parseIndex(value);
        }else if(key == 255){
            notes.add(new NoteParser(reader).buildNote(AuthorNoteBuilder.AuthorLineKind.SEQUENCE_NOTES)); // Sequence notes
        }else if(key == 256){
            notes.add(new NoteParser(reader).buildNote(AuthorNoteBuilder.AuthorLineKind.DEPOSIT_INFO)); // Addgene deposit info
        }else if(key == 43){
            // Pipes become semicolons, so "a|b" is stored as "a;b".
            fields.put(VectorNtiField.KEY_43.getDocumentField(), replacePipes(value));
        }else if(key == 42){
            fields.put(VectorNtiField.KEY_42.getDocumentField(), replacePipes(value));
        }else if(key == 236) {
            createdDate = VectorNtiUtils.parseDate(value);
        }else if(key == 237) {
            modifiedDate = VectorNtiUtils.parseDate(value);
        }else if(key == 1007){ // Organism Common Name
            fields.put(DocumentField.createStringField("Common Name", "The common name of the organism", "commonName"), value);
        }else if(key == 1010){ // Organism
            fields.put(DocumentField.ORGANISM_FIELD, value);
            // Only references read before this entry are added. The buffer is never cleared, so a
            // second 1010 entry adds another note with all the text collected so far.
            if(referencesText.length() > 0) {
                notes.add(VectorNtiUtils.createNote("References", referencesText.toString()));
            }
        }else if(key == 1018){ // Taxonomy info
            fields.put(DocumentField.TAXONOMY_FIELD, replacePipes(value));
        }else if(key == 1015){ // Organism
            // Shares the organism field with 1010, so whichever of the two entries comes later
            // wins.
            fields.put(DocumentField.ORGANISM_FIELD, value);

        }else if(key == 45){ // Start of feature
            // The constructor consumes the feature's entries up to key 50, with the sequence
            // length passed as its frame.
            FeatureParser featureParser = new FeatureParser(reader, sequenceLength);
            SequenceAnnotation annotation = featureParser.buildAnnotation();
            if(annotation != null) {
                annotations.add(annotation);
            }else{
                // A feature with no type keeps only its qualifiers, as a note; if it has no
                // qualifiers either, null is passed.
                notes.add(featureParser.buildNote());
            }
        }else if(key == 209){ // Sequences
            if(value != null) {
                if(sequenceLines == null) {
                    sequenceLines = new StringBuilder();
                }
                // Lines are joined with whitespace removed, so "acg t" followed by "gga" gives
                // "acgtgga".
                sequenceLines.append(value.replaceAll("\\s+", ""));
            }
        }else if(key == 1009){ //Reference
            // Entries are concatenated with no separator, and pipes inside one entry become line
            // breaks.
            referencesText.append(value.replace("|", "\n"));
        }else if(key == 248){ // Sequence Comment
            if(value != null) {
                // Comment lines are trimmed and joined with newlines.
                if(commentText.length() > 0) {
                    commentText.append("\n");
                }
                commentText.append(value.trim());
            }
        }else if(key == 251){ // Note / Qualifier start
            pendingQualifier = value;
        }else if(key == 253){ // Note / Qualifier value
            if(pendingQualifier != null) {
                notes.add(VectorNtiUtils.createNote(pendingQualifier, value));
                pendingQualifier = null;
            }
        }
    }

    private SequenceType parseSequenceType(String value) throws DocumentImportException {
        // Only "0" and "2" are known; any other value, including null, aborts the import.
        if("0".equals(value)){
            return SequenceType.NUCLEOTIDE;
        } else if("2".equals(value)){
            return SequenceType.AMINO_ACID;
        }
        throw new DocumentImportException("Unknown sequence type: " + value);
    }
}
