/*
 * Reads one primer record's entries up to its terminator key and builds a nucleotide document from
 * them. While reading, handleEntry gathers the name, residues, dates and notes. It also keeps a
 * Primer/Probe/Neither classification current from the name, description, comments and keywords.
 * After reading, a Neither record becomes a plain nucleotide sequence. A primer or probe becomes
 * an oligo document, annotated by a primer characteristic generator when one is available, and a
 * comment note from a sibling comment file is added to the notes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AuthorNoteBuilder;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * State machine for parsing selected keys in a primer document
 *
 */
class PrimerRecordParser extends ArchiveRecord {
    private String name = null;
    private String description = null;
    private String residues = null;
    /**
     * Null notes from NoteParser or loadCommentNote are passed straight into this
     * NullIgnoringList.
     */
    private final List<DocumentNote> notes = new NullIgnoringList<DocumentNote>();
    private final BufferedReader reader;
    private final File file;
    private final int terminatorKey;
    /**
     * Holds a 251 value until the next 253 entry pairs with it to form a note.
     */
    private String pendingQualifier = null;
    /**
     * Defaults to the time of parsing; a 236 entry replaces it.
     */
    private Date createdDate = new Date();
    private Date modifiedDate = null;
    private Type type = Type.Neither;
    /**
     * Set once a 17 entry has classified the record; after that, mergeType stops changing the
     * type.
     */
    private boolean typeFromKeywords = false;

    PrimerRecordParser(BufferedReader reader, File file, int terminatorKey) {
        super(reader);
        this.reader = reader;
        this.file = file;
        this.terminatorKey = terminatorKey;
    }

    @Override
    protected void handleEntry(int key, String value) throws DocumentImportException, IOException {
        if(key == 12){
            name = value;
            type = mergeType(name, type);
        }else if(key == 14){
            description = value;
            type = mergeType(description, type);
        }else if(key == 255){
            notes.add(new NoteParser(reader).buildNote(AuthorNoteBuilder.AuthorLineKind.SEQUENCE_NOTES)); // Sequence notes
        }else if(key == 256){
            notes.add(new NoteParser(reader).buildNote(AuthorNoteBuilder.AuthorLineKind.DEPOSIT_INFO)); // Addgene deposit info
        }else if(key == 13){
            if(value != null) {
                // All whitespace, including line breaks, is stripped. A null value leaves any
                // earlier residues in place.
                residues = value.replaceAll("\\s+", "");
            }
        }else if(key == 248){ // Comment
            notes.add(toCommentNote(value));
            type = mergeType(value, type);
        }else if(key == 251){ // Note / Qualifier start
            pendingQualifier = value;
        }else if(key == 253){ // Note / Qualifier value
            if(pendingQualifier != null) {
                // A 253 entry with no pending qualifier is dropped. A 251 entry followed by
                // another 251 keeps only the second value.
                notes.add(VectorNtiUtils.createNote(pendingQualifier, value));
                pendingQualifier = null;
            }
        }else if(key == 17) {
            if(value != null) {
                // Keywords are pipe-separated in the file and shown comma-separated, so "a|b"
                // becomes "a, b".
                notes.add(VectorNtiUtils.createNote("Keywords", value.replace("|", ", ")));
                // Overrides any type from earlier entries, and a later 17 entry overrides it
                // again.
                type = classifyText(value);
                typeFromKeywords = true;
            }
        }else if(key == 236) {
            createdDate = VectorNtiUtils.parseDate(value);
        }else if(key == 237) {
            modifiedDate = VectorNtiUtils.parseDate(value);
        }

    }

    private enum Type {
        Primer,
        Probe,
        Neither
    }

    private static Type classifyText(String value) {
        if(value == null) {
            return Type.Neither;
        }
        String lower = value.toLowerCase();
        // Probe is checked first, so text containing both words, such as "primer probe",
        // classifies as Probe.
        if(lower.contains("probe")) {
            return Type.Probe;
        }
        if(lower.contains("primer")) {
            return Type.Primer;
        }

        return Type.Neither;
    }


    private Type mergeType(String value, Type current) {
        if(typeFromKeywords) { // Keywords are authoritative
            return current;
        }

        Type newType = classifyText(value);

        // Probe outranks Primer, which outranks Neither. A name classed as Primer followed by a
        // description classed as Probe gives Probe, and the reverse order also gives Probe.
        if(newType == Type.Probe || current == Type.Probe) {
            return Type.Probe;
        }
        else if(newType == Type.Primer || current == Type.Primer) {
            return Type.Primer;
        }
        else {
            return Type.Neither;
        }
    }

    private NucleotideSequenceDocument createSequence() throws DocumentImportException {
        if(createdDate == null) {
            // Handles a null created date left by a 236 entry: the modified date is used, or the
            // current time if that is also null.
            createdDate = modifiedDate == null ? new Date() : modifiedDate;
        }
        try {
            if(type == Type.Neither) {
                return new DefaultNucleotideSequence(name, description, residues, createdDate);
            }
            else{
                OligoSequenceDocument document = new OligoSequenceDocument(name, description, residues, createdDate);
                applyOligoAnnotation(document, type);
                return document;
            }
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static void applyOligoAnnotation(OligoSequenceDocument oligo, Type type) {
        if(type == Type.Neither) {
            return;
        }

        SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.PrimerCharacteristicAnnotationGenerator");
        // Without the generator, the oligo is kept without annotations.
        if (generator == null) {
            return;
        }

        AnnotatedPluginDocument[] annotatedPluginDocuments = new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(oligo)};

        // A DocumentOperationException from the generator is swallowed, leaving the oligo without
        // annotations.
        try {
            Options options = generator.getOptions(annotatedPluginDocuments, null);
            // Primer maps to "_LEFT" and Probe to "_INTERNAL_OLIGO"; Neither returned earlier.
            options.setValue("oligoType", type == Type.Primer ? "_LEFT" : "_INTERNAL_OLIGO");
            // The oligo is passed as the second array element with a null first element. The range
            // spans the whole oligo, and the first list of the result is applied.
            List<SequenceAnnotation> annotations = generator.generateAnnotations(new AnnotatedPluginDocument[]{
                    null,
                    annotatedPluginDocuments[0]
            }, new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, oligo.getSequenceLength()), ProgressListener.EMPTY, options).get(0);
            oligo.setAnnotations(annotations);
        } catch (DocumentOperationException ignored) {
            // Failed. Give up for now
        }
    }

    @Override
    protected AnnotatedPluginDocument parseDocument() throws DocumentImportException, IOException {
        // Consumes every entry of the record before the document is built from the collected
        // fields.
        readUntil(terminatorKey);
        return buildDocument();
    }

    AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException {
        NucleotideSequenceDocument document = createSequence();
        // Added after the record's own notes. It is null when the file name has no dot or the
        // comment file is absent.
        notes.add(loadCommentNote(file));
        // Primer documents get no feature annotations or fields here; any oligo annotations were
        // already set on the document itself.
        return VectorNtiUtils.createAnnotatedDocument(document, modifiedDate, Collections.<SequenceAnnotation>emptyList(), notes, Collections.<DocumentField, String>emptyMap());
    }
}
