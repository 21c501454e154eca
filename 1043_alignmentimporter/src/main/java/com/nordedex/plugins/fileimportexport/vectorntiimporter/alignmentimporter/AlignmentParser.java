package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.AlignmentFields;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;

/**
 * Static helpers that parse one sequence record of an alignment project.
 */
class AlignmentParser {
    /**
     * Holds a sequence's taxon label in the project tree. The importer matches tree taxa against
     * it to rename them to sequence keys.
     */
    static final DocumentField TAXON_FIELD = DocumentField.createStringField("tree taxon", "", "taxon");

    private AlignmentParser() { /* static only */
    }

    /**
     * Reads one sequence record: header, annotations and residues, organism, taxonomy, named
     * fields and tree taxon. Returns a single-entry map keyed by the header name. type is the type
     * fixed by earlier sequences, or null for the first one.
     */
    static Map<String, AnnotatedPluginDocument> parseSequences(BufferedReader reader, SequenceType type) throws IOException, DocumentImportException {

        // skip the two lines before the sequence header
        VectorNtiUtilities.skipLines(reader, 2);

        DocumentHeader header = new DocumentHeader(reader);
        String name = header.getName();
        String description = header.getDescription();
        List<DocumentNote> notes = header.getNotes();
        type = resolveSequenceType(header.getSequenceType(), type);

        AnnotatedSequence annotatedSequence = new AnnotatedSequence(reader);
        List<SequenceAnnotation> annotations = annotatedSequence.getAnnotations();
        // Despite the getter's name, this is the residue string.
        String sequenceString = annotatedSequence.getName();
        VectorNtiUtilities.skipLines(reader, 8);
        Map<DocumentField, String> fields = new HashMap<DocumentField, String>();
        String organism = readOrganism(reader);
        if(organism != null) {
            fields.put(DocumentField.ORGANISM_FIELD, organism);
        }

        VectorNtiUtilities.skipLines(reader, 4);
        String taxonomy = readTaxonomy(reader);
        if(taxonomy != null) {
            fields.put(DocumentField.TAXONOMY_FIELD, taxonomy);
        }

        VectorNtiUtilities.skipLines(reader, 8);
        Map<DocumentField, String> namedFields = readNamedFields(reader);
        fields.putAll(namedFields);

        VectorNtiUtilities.skipLines(reader, 4);

        // The taxon row must be read before the skip below, which steps past the end of the
        // record.
        String taxonInfo = readOptionalValue(reader);

        VectorNtiUtilities.skipLines(reader, 1);

        if(taxonInfo != null) {
            fields.put(TAXON_FIELD, taxonInfo);
        }

        Date modified = header.getModifiedDate();
        Date created = header.getCreatedDate();
        DefaultSequenceDocument sequenceDocument;
        try {
            // Any exception or error thrown while building the sequence is rethrown as an import
            // error.
            sequenceDocument = SequenceUtilities.createSequenceDocument(type, name, description, sequenceString, created);
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return Collections.singletonMap(name, VectorNtiUtilities.createAnnotatedDocument(sequenceDocument, modified, annotations, notes, fields));
    }

    /**
     * Attempts to read an optional string value
     * @param reader reader positioned at the optional value row
     * @return the value, or null if no value was found
     * @throws DocumentImportException if the reader was not following expected format
     * @throws IOException if there was a problem with the underlying io
     */
    private static String readOptionalValue(BufferedReader reader) throws DocumentImportException, IOException {
        FieldReader optionalFields = new FieldReader(reader);
        // Only a row of exactly two fields holds a value. Any other shape counts as absent.
        if(optionalFields.getFieldCount() != 2) {
            return null;
        }
        return optionalFields.getString(1);
    }

    /**
     * Attempts to read an organism string
     * @param reader reader positioned at the organism row
     * @return the organism string, or null if no organism was found
     * @throws DocumentImportException if the reader was not following expected format
     * @throws IOException if there was a problem with the underlying io
     */
    private static String readOrganism(BufferedReader reader) throws DocumentImportException, IOException {
        FieldReader organismRow2 = new FieldReader(reader);
        int numberOfNames = organismRow2.getInt(2);
        // An organism is kept only when exactly one name is listed. Zero or several names give
        // null.
        String organism =  numberOfNames == 1 ? organismRow2.getString(3) : null;
        VectorNtiUtilities.skipLines(reader, 1);
        return organism;
    }

    /**
     * Attempts to read a taxonomy string
     * @param reader reader positioned at the taxonomy row
     * @return the taxonomy string, or null if no taxonomy was found
     * @throws DocumentImportException if the reader was not following expected format
     * @throws IOException if there was a problem with the underlying io
     */
    private static String readTaxonomy(BufferedReader reader) throws DocumentImportException, IOException {
        FieldReader taxonomyRow = new FieldReader(reader);
        String taxonomy;
        int taxonomyLines = taxonomyRow.getInt(2);
        // Example: a count of 3 with fields "A", "B", "C" at indexes 3 to 5 gives "A;B;C". A count
        // of 0 gives null.
        if(taxonomyLines != 0) {
            StringBuilder b = new StringBuilder(taxonomyRow.getString(3));
            for(int i=1;i<taxonomyLines;i++) {
                b.append(";");
                b.append(taxonomyRow.getString(3+i));
            }
            taxonomy = b.toString();
        }
        else {
            taxonomy = null;
        }

        VectorNtiUtilities.skipLines(reader, 1);
        return taxonomy;
    }

    /**
     * Attempts to read named fields
     * @param reader reader positioned at the named fields row
     * @return map from field to value.  May be empty
     * @throws DocumentImportException if the reader was not following expected format
     * @throws IOException if there was a problem with the underlying io
     */
    private static Map<DocumentField, String> readNamedFields(BufferedReader reader) throws DocumentImportException, IOException {
        Map<DocumentField, String> fields = new HashMap<DocumentField, String>();
        FieldReader namedFields = new FieldReader(reader);

        // Only a count of exactly 2 is handled. Any other count yields an empty map.
        if(namedFields.getInt(2) == 2) {
            // The regex matches the two-character text "\v" (backslash, then v). For example,
            // "X\vY" splits into "X" and "Y". The taxonomy entry is taken only when there are
            // exactly two parts and the first equals the upper-cased field code.
            String[] fieldBits = namedFields.getString(3).split("\\\\v");
            if (fieldBits.length == 2 && fieldBits[0].equals(AlignmentFields.TaxonomyField.getCode().toUpperCase())) {
                fields.put(AlignmentFields.TaxonomyField.getField(), fieldBits[1]);
            }

            if (namedFields.getString(4).equals(AlignmentFields.QualifierField.getCode().toUpperCase())) {
                fields.put(AlignmentFields.QualifierField.getField(), namedFields.getString(5));
            }
        }

        VectorNtiUtilities.skipLines(reader, 1);
        return fields;
    }

    /**
     * A type given in the header wins, but it must equal the earlier type when one exists. With no
     * header type, the earlier type is used. With neither, tests fail outright and interactive
     * runs ask the user.
     */
    private static SequenceType resolveSequenceType(SequenceType typeFromHeader, SequenceType previousType) throws DocumentImportException {
        if(typeFromHeader == null) {
            if(previousType == null) {
                if(TestGeneious.isRunningTest()) {
                    throw new DocumentImportException("Couldn't work out sequence type");
                }
                final AtomicReference<SequenceType> selectedType = new AtomicReference<SequenceType>();
                try {
                    // invokeAndWait blocks the import thread until the dialog closes. It throws an
                    // Error if called on the event dispatch thread itself.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            JPanel panel = new JPanel();
                            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
                            panel.add(new GLabel("What sort of alignment is this?", false));
                            ButtonGroup group = new ButtonGroup();
                            JRadioButton nucleotideButton = new JRadioButton("Nucleotide alignment", true);
                            group.add(nucleotideButton);
                            panel.add(nucleotideButton);
                            JRadioButton proteinButton = new JRadioButton("Protein alignment", false);
                            group.add(proteinButton);
                            panel.add(proteinButton);


                            Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] { Dialogs.OK }, "Select alignment type"), panel);
                            // Only OK is offered, so the radio state is always read, and
                            // nucleotide stays selected unless the user changes it.
                            selectedType.set(nucleotideButton.isSelected() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID);
                        }
                    });
                } catch (InterruptedException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
                return selectedType.get();
            }
            return previousType;
        }
        else if(previousType != null) {
            if(typeFromHeader != previousType) {
                throw new DocumentImportException("Not all sequences had the same type");
            }
        }
        return typeFromHeader;
    }
}
