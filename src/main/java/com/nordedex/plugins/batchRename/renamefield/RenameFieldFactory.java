/*
 * Collects the rename fields offered for a selection of documents: fixed ones for name,
 * description and creation date, followed by fields found on the documents' rename targets
 * (document fields, note fields and source annotation qualifiers). Each helper gathers into a
 * TreeSet, which orders by getName() and keeps one field per name, then returns it as a list. Each
 * group therefore comes out sorted and de-duplicated across documents. getRenameFields offers
 * everything readable, while getCommonRenameFields narrows the choice to the name or to
 * String-valued fields.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.plugins.batchRename.RenameTarget;
import com.nordedex.plugins.batchRename.RenameTargetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A way to get a list of available rename fields for a set of documents
 */
public class RenameFieldFactory {
    /**
     * Qualifiers whose names match these exactly, case included, are not offered as rename fields.
     */
    private static final List<String> ignoredQualifierNames = Arrays.asList("organism", "mol_type", "NCBI Feature Key", "translation");

    /**
     * Gets a list of rename fields found on the given documents
     * @param documents the documents to get the renamable fields for
     * @param settableOnly passed on when creating the rename targets for the documents
     * @return the rename fields
     * @throws DocumentOperationException if could not convert some object into a SequenceDocument
     */
    public static List<RenameField> getRenameFields(AnnotatedPluginDocument[] documents, boolean settableOnly) throws DocumentOperationException {
        List<RenameField> fields = new ArrayList<RenameField>();
        List<RenameTarget> renameTargets = new NullIgnoringList(RenameTargetFactory.createRenameTargets(settableOnly, documents, true));

        fields.add(new NameRenameField("name", "Name"));
        fields.add(new DescriptionRenameField());
        fields.add(new CreatedRenameField("created", "Date Created"));
        // No codes are ignored and settableOnly is false here, so any field with a non-null value
        // on some target is offered, whatever its type.
        fields.addAll(getFieldRenameFields(renameTargets, false));
        fields.addAll(getNoteRenameFields(renameTargets, false));
        fields.addAll(getSourceAnnotationRenameFields(renameTargets));
        // Inserted last at index 0, so the empty choice heads the list ahead of the fixed and
        // found fields.
        fields.add(0, new EmptyRenameField());

        return fields;
    }

    /**
     * Gets a list of rename fields that can be set on the documents.  If settableOnly is true only the name field
     * is returned.
     * @param documents the documents to get the settable fields for
     * @param settableOnly whether to return only the name field
     * @return the rename fields
     * @throws DocumentOperationException if the rename targets could not be created
     */
    public static List<RenameField> getCommonRenameFields(AnnotatedPluginDocument[] documents, boolean settableOnly) throws DocumentOperationException {
        List<RenameField> fields = new ArrayList<RenameField>();
        List<RenameTarget> renameTargets = new NullIgnoringList(RenameTargetFactory.createRenameTargets(settableOnly, documents, true));

        fields.add(new NameRenameField("name", "Name"));
        // When settableOnly is set, only the name is offered and no document fields are scanned.
        if(settableOnly) {
            return fields;
        }
        fields.add(new DescriptionRenameField());
        // Name and description are skipped because they were added above. Passing true keeps only
        // String-typed fields and notes and flags non-editable fields to warn; it also makes the
        // helper throw if any target is a SequenceDocument.
        fields.addAll(getFieldRenameFields(renameTargets, true, DocumentField.NAME_FIELD.getCode(), DocumentField.DESCRIPTION_FIELD.getCode()));
        fields.addAll(getNoteRenameFields(renameTargets, true));

        return fields;
    }

    /**
     * Scans each target's displayable fields and keeps those with a non-null value on that
     * document. When settableOnly is set, only String-typed fields are kept, and those that are
     * not editable are flagged to warn.
     */
    private static List<RenameField> getFieldRenameFields(List<RenameTarget> renameTargets, boolean settableOnly, String... codesToIgnore) {
        // The varargs array is copied before sorting so that an array passed in by the caller is
        // not reordered; the binarySearch below needs the sort.
        String[] codesToIgnoreCopy = new String[codesToIgnore.length];
        System.arraycopy(codesToIgnore, 0, codesToIgnoreCopy, 0, codesToIgnore.length);
        codesToIgnore = codesToIgnoreCopy;
        Arrays.sort(codesToIgnore);
        Set<RenameField> fields = new TreeSet<RenameField>();
            for(RenameTarget renameTarget : renameTargets) {
                Object obj = renameTarget.getTarget();
                if(obj instanceof AnnotatedPluginDocument) {
                    AnnotatedPluginDocument doc = (AnnotatedPluginDocument)obj;
                    for(DocumentField field : doc.getExtendedDisplayableFields()) {
                        // binarySearch returns a negative value when the code is absent; with no
                        // codes given the array is empty and every field passes.
                        if(Arrays.binarySearch(codesToIgnore, field.getCode()) < 0) {
                            if(doc.getFieldValue(field.getCode()) != null && (!settableOnly || field.getValueType() == String.class)) {
                                fields.add(new FieldRenameField(field.getCode(), field.getName(), settableOnly && !field.isEditable()));
                            }
                        }
                    }
                } else {
                    // Any target that is not an annotated document is treated as a
                    // SequenceDocument. The assert checks this only when assertions are enabled;
                    // otherwise a target of another type fails at the cast.
                    if(settableOnly) {
                        throw new IllegalStateException("Should not be getting settable fields for a SequenceDocument");
                    }
                    assert obj instanceof SequenceDocument;
                    SequenceDocument doc = (SequenceDocument)obj;
                    // Displayable fields may be null, in which case this document adds nothing.
                    if(doc.getDisplayableFields() != null) {
                        for(DocumentField field : doc.getDisplayableFields()) {
                            if(doc.getFieldValue(field.getCode()) != null) {
                                fields.add(new FieldRenameField(field.getCode(), field.getName()));
                            }
                        }
                    }
                }
            }

        return new ArrayList<RenameField>(fields);
    }

    /**
     * Gathers note fields with a non-null value from annotated documents, keeping only
     * String-typed fields when settableOnly is set; other targets add nothing.
     */
    private static List<RenameField> getNoteRenameFields(List<RenameTarget> renameTargets, boolean settableOnly) {
        Set<RenameField> fields = new TreeSet<RenameField>();

            for(RenameTarget renameTarget : renameTargets) {
                Object obj = renameTarget.getTarget();
                if(obj instanceof AnnotatedPluginDocument) {
                    AnnotatedPluginDocument doc = (AnnotatedPluginDocument)obj;
                    for(DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
                        for(DocumentNoteField field : note.getFields()) {
                            if(note.getFieldValue(field.getCode()) != null) {
                                if(!settableOnly || field.getValueType() == String.class) {
                                    fields.add(new NoteRenameField(field, note));
                                }
                            }
                        }
                    }
                } else {
                    assert obj instanceof SequenceDocument;
                }
            }

        return new ArrayList<RenameField>(fields);
    }

    /**
     * Collects qualifiers from the whole-length annotations of each sequence target. For annotated
     * documents it loads the sequence with getDocument, which can throw
     * DocumentOperationException.
     */
    private static List<RenameField> getSourceAnnotationRenameFields(List<RenameTarget> renameTargets) throws DocumentOperationException {
        Set<RenameField> fields = new TreeSet<RenameField>();

        for(RenameTarget renameTarget : renameTargets) {
            SequenceDocument doc = null;

            Object obj = renameTarget.getTarget();
            if(obj instanceof SequenceDocument) {
                doc = (SequenceDocument)obj;
            } else {
                assert obj instanceof AnnotatedPluginDocument;

                // Annotated documents that are not sequences leave doc null and are skipped.
                if(DocumentType.isSequence((AnnotatedPluginDocument)obj)) {
                    AnnotatedPluginDocument apd = (AnnotatedPluginDocument)obj;
                    doc = (SequenceDocument)apd.getDocument();
                }
            }

            if(doc != null) {
                for(SequenceAnnotation sourceAnnotation : SourceAnnotationRenameField.getAnnotations(doc)) {
                    for (SequenceAnnotationQualifier qualifier : sourceAnnotation.getQualifiers()) {
                        if (!ignoredQualifierNames.contains(qualifier.getName())) {
                            // Code and label are both "Qualifier: " plus the qualifier name, so a
                            // qualifier found on several documents yields one field; for example,
                            // a strain qualifier present on two sequences is listed once.
                            String name = "Qualifier: " + qualifier.getName();
                            fields.add(new SourceAnnotationRenameField(name, name, qualifier.getName()));
                        }
                    }
                }
            }
        }

        return new ArrayList<RenameField>(fields);
    }
}
