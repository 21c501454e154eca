/*
 * Reads an oligo record's fields and builds either a plain nucleotide sequence or an oligo
 * document annotated as a primer or probe. readField lets the base RecordImporter handle every
 * field first, then keeps the whitespace-free value of key 13 and refines a Primer/Probe/Neither
 * guess from the values behind keys 12, 14 and 248 and from the keywords under key 17. Once
 * keywords are read, their verdict is final. toAnnotatedDocument uses that verdict to pick the
 * document type and attaches the collected notes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Imports an oligo from an archive.
 */
class OligoDocumentImporter extends RecordImporter {

    private static final int FIRST_KEY = 12;
    private static final int NAME_KEY = 13;
    private static final int LAST_KEY = 14;
    private static final int KEYWORDS_KEY = 17;

    private String sequenceName = null;
    private Type oligoType = Type.Neither;
    private boolean keywordsRead = false;

    OligoDocumentImporter(BufferedReader reader, File importFile, int id) {
        super(reader, importFile, id, FIRST_KEY, LAST_KEY);
    }

    @Override
    protected void readField(int key, String value) throws DocumentImportException, IOException {
        super.readField(key, value);
        if(key == FIRST_KEY) {
            // Merges from the base class's current name, and at key 14 from its current
            // description, both read after super.readField has handled the field.
            oligoType = mergeOligoType(getName(), oligoType);
        }
        else if(key == LAST_KEY) {
            oligoType = mergeOligoType(getDescription(), oligoType);
        }
        else if(key == NAME_KEY && value != null) {
            // All whitespace is removed, so "ACG T\nA" becomes "ACGTA".
            sequenceName = value.replaceAll("\\s+", "");
        }
        else if(key == 248) {
            oligoType = mergeOligoType(value, oligoType);
        }
        else if(key == KEYWORDS_KEY && value != null) {
            // "cloning|PCR primer" becomes the note "cloning, PCR primer" and sets the type to
            // Primer outright, replacing any earlier merged guess, even with Neither when no
            // keyword matches.
            addNote(createNote("Keywords", value.replace("|", ", ")));
            oligoType = parseOligoType(value);
            // From here on, mergeOligoType leaves the type unchanged for keys 12, 14 and 248.
            keywordsRead = true;
        }
    }

    private enum Type {
        Primer,
        Probe,
        Neither
    }

    /**
     * A case-insensitive substring test; probe is checked first, so "primer probe" yields Probe,
     * and null yields Neither.
     */
    private static Type parseOligoType(String val) {
        if(val == null) {
            return Type.Neither;
        }
        String lowerCaseValue = val.toLowerCase();
        if (lowerCaseValue.contains("probe")) {
            return Type.Probe;
        }
        else if(lowerCaseValue.contains("primer")) {
            return Type.Primer;
        }
        return Type.Neither;
    }

    /**
     * Once the KEYWORDS field has been read its value is kept.  Until then we merge the two infos together.  If the
     * different sources have different information and don't agree then as long as there is _some_ information we
     * will use that.
     *
     * @param val The value read from a field
     * @param current The value we have already read
     * @return The new value we should use
     */
    private Type mergeOligoType(String val, Type current) {
        if(keywordsRead) {
            return current;
        }
        Type newValue = parseOligoType(val);
        // Probe outranks Primer, which outranks Neither: current Primer with value "TaqMan probe"
        // gives Probe, and current Probe with value "primer" stays Probe.
        if((newValue == Type.Probe || current == Type.Probe)) {
            return Type.Probe;
        }
        else if(newValue == Type.Primer || current == Type.Primer) {
            return Type.Primer;
        }
        return Type.Neither;
    }

    private NucleotideSequenceDocument createSequenceDocument() throws DocumentImportException {
        try {
            if(oligoType == Type.Neither) {
                return new DefaultNucleotideSequence(getName(), getDescription(), sequenceName,
                        ((FieldReader)this).getDateCreated());
            }
            else {
                OligoSequenceDocument oligo = new OligoSequenceDocument(getName(),
                        getDescription(), sequenceName,  ((FieldReader)this).getDateCreated());
                // Only sequences with fewer than 100 possible expansions get primer or probe
                // annotations; the oligo document is returned either way.
                if(countAmbiguity(oligo.getSequenceString()) < 100) {
                    annotateOligoType(oligo, oligoType);
                }
                return oligo;
            }
        } catch (Throwable e) {
            // Any failure, including errors from the document constructors, is rethrown as an
            // import error with the cause attached.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Multiplies the canonical state counts of the characters: "ACGN" gives 1·1·1·4 = 4, "NNNN"
     * gives 256, and an empty sequence gives 1.
     */
    private static int countAmbiguity(String sequence) {
        int number = 1;
        for(char c : sequence.toCharArray()) {
            State state = Nucleotides.getState(c);
            number *= state.getCanonicalStates().size();
        }
        return number;
    }

    private static void annotateOligoType(OligoSequenceDocument document, Type oligoType) {
        if(oligoType == Type.Neither) {
            return;
        }
        // If no generator is registered under that class name, the document is returned without
        // annotations.
        SequenceAnnotationGenerator annotator  = PluginUtilities.getSequenceAnnotationGenerator(
                "com.nordedex.plugins.primerDesign.PrimerCharacteristicAnnotationGenerator");
        if(annotator != null) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
            AnnotatedPluginDocument[] inputDocuments = {annotatedDocument};
            // A DocumentOperationException from the generator is swallowed, leaving the document
            // without annotations rather than failing the import.
            try {
                Options options = annotator.getOptions(inputDocuments, null);
                // Primer maps to the option value "_LEFT" and Probe to "_INTERNAL_OLIGO".
                options.setValue("oligoType", oligoType == Type.Primer ? "_LEFT" : "_INTERNAL_OLIGO");
                // The selection runs from index 0 to length − 1, covering the whole sequence.
                document.setAnnotations(annotator.generateAnnotations(new AnnotatedPluginDocument[]{null,
                        annotatedDocument}, new SequenceAnnotationGenerator.SelectionRange(0, 0,
                            0, document.getSequenceLength() -1), ProgressListener.EMPTY, options).get(0));
            } catch (DocumentOperationException ignored) {

            }
        }
    }
    
    @Override
    protected AnnotatedPluginDocument toAnnotatedDocument() throws DocumentImportException, IOException{
        // Sequence annotations and extra fields are passed as empty; only the notes, such as the
        // Keywords note, are attached.
        return VectorNtiUtilities.createAnnotatedDocument(createSequenceDocument(), ((FieldReader)this).getDateModified(),
                Collections.<SequenceAnnotation>emptyList(), getNotes(),
                Collections.<DocumentField, String>emptyMap());
    }
}
