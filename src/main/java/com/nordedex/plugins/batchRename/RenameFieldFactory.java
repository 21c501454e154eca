/*
 * Builds the list of field choices offered for both name parts from the documents passed in. The
 * fixed entries come first, followed by sorted, de-duplicated displayable fields, note fields and
 * whole-sequence annotation qualifiers. Displayable and note fields are included only where some
 * document has a value. The none entry is inserted last at index 0, which moves the fixed entries
 * to indexes 1 to 3 that BatchRenameOptions relies on for its defaults.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.DocumentNotes;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Extracts fields from documents and creates a list of all the fields present in any of them
 */
class RenameFieldFactory {

    /**
     * Qualifiers with these names are never offered as choices.
     */
    private static final List<String> IGNORED_QUALIFIERS = Arrays.asList("organism", "mol_type", "NCBI Feature Key", "translation");

    static List<RenameField> createRenameFields(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<RenameField> options = new ArrayList<RenameField>();
        options.add(new RenameField("name", "Name", RenameField.Type.name));
        options.add(new RenameField("description", "Description", RenameField.Type.displayableField));
        options.add(new RenameField("created", "Date Created", RenameField.Type.created));
        options.addAll(getDisplayableFieldOptions(documents));
        options.addAll(getNoteFieldOptions(documents));
        options.addAll(getSourceQualifierOptions(documents));

        // Inserted after everything else so that it lands at index 0, giving none, Name,
        // Description and Date Created as the first four entries.
        options.add(0, new RenameField(BatchRenameOptions.NONE, BatchRenameOptions.NONE, RenameField.Type.none));

        return options;
    }

    private static List<RenameField> getDisplayableFieldOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // A TreeSet ordered by RenameField.compareTo sorts the entries by name and keeps one per
        // field code; when documents share a code, the first document's label is the one kept.
        Set<RenameField> displayableOptions = new TreeSet<RenameField>();
        for(AnnotatedPluginDocument apd : documents) {
            List<DocumentField> fields = apd.getDisplayableFields();
            for(DocumentField documentField : fields) {
                // A field with no value on this document is skipped here, so it is offered if any
                // document has a value.
                if(apd.getFieldValue(documentField.getCode()) == null) {
                    continue;
                }
                displayableOptions.add(new RenameField(documentField.getCode(), documentField.getName(), RenameField.Type.displayableField));
            }
        }
        return new ArrayList<RenameField>(displayableOptions);
    }

    private static List<RenameField> getNoteFieldOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        Set<RenameField> noteOptions = new TreeSet<RenameField>();

        for(AnnotatedPluginDocument apd : documents) {
            DocumentNotes notes = apd.getDocumentNotes(false);
            List<? extends DocumentNote> myNotes = notes.getAllNotes();
            for(DocumentNote documentNote : myNotes) {
                for(DocumentNoteField documentNoteField : documentNote.getFields()) {
                    if(documentNote.getFieldValue(documentNoteField.getCode()) == null) {
                        continue;
                    }
                    // The set sorts and de-duplicates by the note field code, while the label
                    // joins note type and field name; for example, a field Strain on a note
                    // Isolate shows as Isolate: Strain.
                    RenameField field = new RenameField(documentNoteField.getCode(), documentNote.getName() + ": " + documentNoteField.getName(), RenameField.Type.noteField);
                    // Stores the note type and field names that RenameField later matches when
                    // reading a value.
                    field.setNoteTypeName(documentNote.getName(), documentNoteField.getName());
                    noteOptions.add(field);
                }
            }
        }
        return new ArrayList<RenameField>(noteOptions);
    }

    private static List<RenameField> getSourceQualifierOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        Set<RenameField> sourceDescriptionOptions = new TreeSet<RenameField>();

        for(AnnotatedPluginDocument apd : documents) {
            // Only annotations with a single interval covering the whole sequence are scanned, so
            // non-sequence documents add nothing.
            for(SequenceAnnotation annotation : RenameField.getSourceAnnotations(apd)) {
                for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                    if(IGNORED_QUALIFIERS.contains(qualifier.getName())) {
                        continue;
                    }
                    // The same text serves as name and label, so qualifiers are de-duplicated by
                    // qualifier name across all documents.
                    String name = "Qualifier: " + qualifier.getName();
                    RenameField field = new RenameField(name, name, RenameField.Type.sourceAnnotation);
                    field.setSourceAnnotationQualifier(qualifier.getName());
                    sourceDescriptionOptions.add(field);
                }
            }
        }
        return new ArrayList<RenameField>(sourceDescriptionOptions);
    }

}
