/*
 * Gathers the document fields and annotation qualifier names that a batch rename can offer, and
 * looks up qualifier values on documents. getFieldAndQualifierInfo splits each document's
 * displayable fields with isTextField into renamable and non-renamable ones. It tracks a union
 * ('any') and an intersection ('all') across the documents and returns them in a
 * FieldAndQualifierInfo. getFieldsForDocuments instead merges fields into a set ordered by code
 * and returns them by name, with the name field first. The qualifier names, values and any/all
 * lists reach annotations only through getCompleteAnnotations.
 */
package com.nordedex.plugins.batchRename.renamingthings;

import com.nordedex.geneious.common.a;
import com.nordedex.geneious.common.i;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DocumentBatchRenameUtilities {
    /**
     * Orders fields by code, with null codes first and two null codes equal; TreeSet uses it, so
     * fields with the same code count as one entry.
     */
    private static final Comparator<DocumentField> FIELD_CODE_COMPARATOR = new Comparator<DocumentField>() {
        @Override
        public int compare(DocumentField o1, DocumentField o2) {
            if (o1.getCode() == null) {
                return o2.getCode() == null ? 0 : -1;
            } else {
                if (o2.getCode() == null) {
                    return o1.getCode() == null ? 0 : 1;
                } else {
                    return o1.getCode().compareTo(o2.getCode());
                }
            }
        }
    };

    /**
     * The cast to T is unchecked, so the caller must pick a T that matches clazz, or a
     * ClassCastException appears where elements are used. getDocument is called only for documents
     * whose class is clazz or a subtype.
     */
    public static <T> List<T> getDocumentsOfClass(List<AnnotatedPluginDocument> documents, Class clazz) throws DocumentOperationException {
        List<T> sequenceDocuments = new ArrayList<T>();
        for (AnnotatedPluginDocument document : documents) {
            if (clazz.isAssignableFrom(document.getDocumentClass())) {
                sequenceDocuments.add((T)document.getDocument());
            }
        }
        return sequenceDocuments;
    }

    /**
     * Holds the lists built by getFieldAndQualifierInfo as given. Each list getter returns a new
     * ArrayList, so callers may change the result without altering this holder.
     */
    public static class FieldAndQualifierInfo {
        /**
         * ALL selects what every scanned document has, ANY what at least one has; the getters
         * treat any value other than ALL, null included, as ANY.
         */
        public static enum OwnedBy {
            ALL, ANY
        }

        public FieldAndQualifierInfo(List<DocumentField> renamableFieldsAnyHave, List<DocumentField> renamableFieldsAllHave, List<DocumentField> nonRenamableFieldsAnyHave, List<DocumentField> nonRenamableFieldsAllHave, List<String> qualifiersAnyHave, List<String> qualifiersAllHave) {
            this.renamableFieldsAnyHave = renamableFieldsAnyHave;
            this.renamableFieldsAllHave = renamableFieldsAllHave;
            this.nonRenamableFieldsAnyHave = nonRenamableFieldsAnyHave;
            this.nonRenamableFieldsAllHave = nonRenamableFieldsAllHave;
            this.qualifiersAnyHave = qualifiersAnyHave;
            this.qualifiersAllHave = qualifiersAllHave;
        }

        private List<DocumentField> renamableFieldsAnyHave;
        private List<DocumentField> renamableFieldsAllHave;
        private List<DocumentField> nonRenamableFieldsAnyHave;
        private List<DocumentField> nonRenamableFieldsAllHave;
        private List<String> qualifiersAnyHave;
        private List<String> qualifiersAllHave;



        public List<DocumentField> getRenamableFields(OwnedBy ownedBy) {
            List<DocumentField> list = ownedBy == OwnedBy.ALL ? renamableFieldsAllHave : renamableFieldsAnyHave;
            return new ArrayList<DocumentField>(list);
        }

        public List<DocumentField> getNonRenamableFields(OwnedBy ownedBy) {
            List<DocumentField> list = ownedBy == OwnedBy.ALL ? nonRenamableFieldsAllHave : nonRenamableFieldsAnyHave;
            return new ArrayList<DocumentField>(list);
        }

        /**
         * Renamable fields come first, then non-renamable ones, both as fresh copies joined by
         * ListFromCombinationOfLists.
         */
        public final List<DocumentField> getAllFields(OwnedBy ownedBy) {
            List[] lists = {getRenamableFields(ownedBy), getNonRenamableFields(ownedBy)};
            return new ListFromCombinationOfLists<DocumentField>(lists);
        }

        public List<String> getQualifiers(OwnedBy ownedBy) {
            List<String> list = ownedBy == OwnedBy.ALL ? qualifiersAllHave : qualifiersAnyHave;
            return new ArrayList<String>(list);
        }
    }

    /**
     * A limit of -1 scans every document; otherwise only the first limit documents count, so a
     * limit of 0 leaves all six lists empty. For example, documents with text fields {A, B} and
     * {A} give A and B in renamableFieldsAnyHave but only A in renamableFieldsAllHave.
     */
    public static FieldAndQualifierInfo getFieldAndQualifierInfo(List<? extends SequenceDocument> allDocuments, int limit) {
        List<DocumentField> renamableFieldAnyHave = new ArrayList<DocumentField>();
        List<DocumentField> renamableFieldAllHave = new ArrayList<DocumentField>();
        List<DocumentField> nonRenamableFieldAnyHave = new ArrayList<DocumentField>();
        List<DocumentField> nonRenamableFieldAllHave = new ArrayList<DocumentField>();
        List<String> qualifiersAnyHave = new ArrayList<String>();
        List<String> qualifiersAllHave = new ArrayList<String>();
        int count = 0;
        for (SequenceDocument d : allDocuments) {
            if(limit != -1 && count >= limit) {
                break;
            }

            // A null field list counts as empty, and from this document on it empties both 'all'
            // field lists.
            List<DocumentField> displayableFields = d.getDisplayableFields() == null ? Collections.<DocumentField>emptyList() : d.getDisplayableFields();

            List<DocumentField> documentRenamableFields = new ArrayList<DocumentField>();
            List<DocumentField> documentNonRenamableFields = new ArrayList<DocumentField>();

            for (DocumentField f : displayableFields) {
                if (isTextField(f)) {
                    documentRenamableFields.add(f);
                } else {
                    documentNonRenamableFields.add(f);
                }
            }

            renamableFieldAnyHave.addAll(documentRenamableFields);
            nonRenamableFieldAnyHave.addAll(documentNonRenamableFields);

            if (count==0) {   // populate the "have all these fields" lists with the ones from the first document.
                renamableFieldAllHave.addAll(documentRenamableFields);
                nonRenamableFieldAllHave.addAll(documentNonRenamableFields);
            }

            // Items to drop are gathered first and removed after the loop, because removing while
            // iterating would throw ConcurrentModificationException. Membership uses equals, not
            // code, and on the first document nothing is dropped.
            List<DocumentField> allRenamableFieldsToRemove = new LinkedList<DocumentField>();
            for (DocumentField f : renamableFieldAllHave) {
                if (!displayableFields.contains(f)) {
                    allRenamableFieldsToRemove.add(f);
                }
            }
            renamableFieldAllHave.removeAll(allRenamableFieldsToRemove);

            List<DocumentField> allNonRenamableFieldsToRemove = new LinkedList<DocumentField>();
            for (DocumentField f : nonRenamableFieldAllHave) {
                if (!displayableFields.contains(f)) {
                    allNonRenamableFieldsToRemove.add(f);
                }
            }
            nonRenamableFieldAllHave.removeAll(allNonRenamableFieldsToRemove);

            // Lists.transform gives a lazy view, so each contains call below maps the qualifiers
            // to names again; only qualifiers of complete annotations are counted.
            List<String> annotations = Lists.transform(getQualifiers(getCompleteAnnotations(d)), new Function<SequenceAnnotationQualifier, String>() {
                public String apply(SequenceAnnotationQualifier q) {
                    return q.getName();
                }
            });
            qualifiersAnyHave.addAll(annotations);
            if (count == 0) {   // populate the "have all these qualifiers" list with the ones from the first document.
                qualifiersAllHave.addAll(annotations);
            }
            List<String> toRemoveAnnotations = new LinkedList<String>();
            for(String name : qualifiersAllHave) {
                if(!annotations.contains(name)) {
                    toRemoveAnnotations.add(name);
                }
            }
            qualifiersAllHave.removeAll(toRemoveAnnotations);
            // Collapses repeated names, such as two annotations in the first document that share a
            // qualifier name; the 'any' lists are deduplicated only at the return.
            qualifiersAllHave = distinctStrings(qualifiersAllHave);
            count++;
        }
        // distinctByCode keeps the first field seen for each code, so the field lists hold one
        // entry per code, in the order the documents were scanned.
        return new FieldAndQualifierInfo(distinctByCode(renamableFieldAnyHave), distinctByCode(renamableFieldAllHave), distinctByCode(nonRenamableFieldAnyHave), distinctByCode(nonRenamableFieldAllHave), distinctStrings(qualifiersAnyHave), distinctStrings(qualifiersAllHave));
    }

    /**
     * Filled on the first call to getEditableStandardFields and then reused as an unmodifiable
     * list.
     */
    private static List<DocumentField> EDITABLE_STANDARD_FIELDS;
    private static List<DocumentField> getEditableStandardFields() {
        if(EDITABLE_STANDARD_FIELDS == null) {
            List<DocumentField> result = new ArrayList<DocumentField>();
            for(DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
                if(isTextField(field) && field.isEditable()) {
                    result.add(field);
                }
            }
            EDITABLE_STANDARD_FIELDS = Collections.unmodifiableList(result);
        }
        return EDITABLE_STANDARD_FIELDS;
    }

    /**
     * A field counts as renamable text only when it holds String values, is not enumerated and is
     * not marked never-editable.
     */
    public static boolean isTextField(DocumentField field) {
        return !field.isEnumeratedField() && !field.isNeverEditable() && field.getValueType() == String.class;
    }

    /**
     * The TreeSet keeps one field per code, and the first field added with a code stays, so
     * editable standard fields win over document fields with the same code. Documents with a null
     * field list add nothing, and textFieldsOnly filters only the document and global fields.
     */
    public static List<DocumentField> getFieldsForDocuments(List<AnnotatedPluginDocument> selectedDocuments, boolean textFieldsOnly) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(FIELD_CODE_COMPARATOR);
        fields.addAll(getEditableStandardFields());

        for(AnnotatedPluginDocument doc : selectedDocuments) {
            List<DocumentField> documentFields = doc.getExtendedDisplayableFields();
            if(documentFields != null) {
                for(DocumentField field : documentFields) {
                    if(!isFieldExcluded(field, textFieldsOnly)) {
                        fields.add(field);
                    }
                }
            }
        }

        // with no documents selected, or when p.m() holds, also offer every displayable field
        if(selectedDocuments.isEmpty() || p.m()) {
            for(DocumentField field : DocumentUtilities.getAllDisplayableFields()) {
                if(!isFieldExcluded(field, textFieldsOnly)) {
                    fields.add(field);
                }
            }
        }

        return sortWithNameFirst(fields);
    }

    /**
     * True only when textFieldsOnly is set and the field fails isTextField; with textFieldsOnly
     * false, nothing is excluded.
     */
    private static boolean isFieldExcluded(DocumentField field, boolean textFieldsOnly) {
        return textFieldsOnly && !isTextField(field);
    }

    /**
     * The TreeSet holds each qualifier name once, in natural String order, across all documents;
     * non-sequence documents add nothing because getAnnotations returns an empty list for them.
     */
    public static List<String> getQualifierNames(List<AnnotatedPluginDocument> allSelectedDocuments) throws DocumentOperationException {
        Set<String> qualifierNames = new TreeSet<String>();

        for(AnnotatedPluginDocument document : allSelectedDocuments){
            List<SequenceAnnotation> annotations = getAnnotations(document);
            // Built from the flattened qualifiers and this anonymous i, whose method returns each
            // qualifier's name.
            a<SequenceAnnotationQualifier,String> annotationNames =
                    new a<SequenceAnnotationQualifier, String>(getQualifiers(annotations), new i<SequenceAnnotationQualifier, String>() {
                        @Override
                        public String a(SequenceAnnotationQualifier sequenceAnnotationQualifier) {
                            return sequenceAnnotationQualifier.getName();
                        }
                    });
            qualifierNames.addAll(annotationNames);
        }
        return new ArrayList<String>(qualifierNames);
    }

    /**
     * Returns the value of the first qualifier, in annotation order, whose name equals name
     * exactly, searching only complete annotations. With no match it returns an empty string,
     * which looks the same as a qualifier whose value is empty.
     */
    public static String getQualifierValue(SequenceDocument sequenceDocument, String name) {
        for (SequenceAnnotationQualifier qualifier : getQualifiers(getCompleteAnnotations(sequenceDocument))) {
            if (qualifier.getName().equals(name)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Creates a unique encoding that starts with an @ character (if useAt = true) or a $ character, with an optional unique string at the end
     * @param obfuscationRule the string of characters we wish to make unique
     * @param useAt if yes, we use the at character prefix, otherwise the $ character
     * @param uniqueString a unique string that should be attached at the end.  This must not be null or contain any _ characters, otherwise decoding is going to be extra fun.
     * @return the new encoding
     */
    public static String encodeUniqueName(String obfuscationRule, boolean useAt, String uniqueString) {
        // The check runs before any output is built, so a null uniqueString or one containing '_'
        // always throws IllegalArgumentException.
        if(uniqueString == null || uniqueString.contains("_")) {
            throw new IllegalArgumentException("unique encoding string cannot be null, and contain an _ character");
        }
        StringBuilder builder = new StringBuilder(useAt ? "@" : "$");
        // Each '_' in the first argument is doubled, which keeps the single '_' before
        // uniqueString distinct. For example, 'a_b' with useAt true and 'x' gives '@a__b_x', and
        // with an empty uniqueString it gives '@a__b'.
        for(char c : obfuscationRule.toCharArray()) {
            if(c == '_') {
                builder.append('_');
            }
            builder.append(c);
        }
        if(uniqueString.length() > 0) {
            builder.append('_').append(uniqueString);
        }
        return builder.toString();
    }

    /**
     * Same lookup as the SequenceDocument overload but for any document, giving an empty string
     * for non-sequence documents; a DocumentOperationException from getAnnotations passes through.
     */
    public static String getQualifierValue(AnnotatedPluginDocument annotatedPluginDocument, String name) throws DocumentOperationException {
        for (SequenceAnnotationQualifier qualifier : getQualifiers(getAnnotations(annotatedPluginDocument))) {
            if (qualifier.getName().equals(name)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Flattens qualifiers in annotation order and keeps duplicates; callers deduplicate where they
     * need to.
     */
    public static List<SequenceAnnotationQualifier> getQualifiers(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationQualifier> qualifiers = new LinkedList<SequenceAnnotationQualifier>();
        for(SequenceAnnotation annotation : annotations) {
            qualifiers.addAll(annotation.getQualifiers());
        }
        return qualifiers;
    }

    public static List<SequenceAnnotation> getAnnotations(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        // If it is a sequence doc, grab the annotations
        if (DocumentType.isSequence(annotatedPluginDocument)) {
            SequenceDocument seq = (SequenceDocument) annotatedPluginDocument.getDocument();
            return getCompleteAnnotations(seq);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Takes track annotations as well as the sequence's own, through
     * SequenceUtilities.getSequenceAndTrackAnnotations, and keeps only those that
     * coversWholeSequence accepts.
     */
    public static List<SequenceAnnotation> getCompleteAnnotations(SequenceDocument sequenceDocument) {
        List<SequenceAnnotation> completeAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            if (coversWholeSequence(annotation.getIntervals(), sequenceDocument)) {
                completeAnnotations.add(annotation);
            }
        }
        return completeAnnotations;
    }

    /**
     * The intervals must merge into exactly one, so an annotation split into separate pieces never
     * counts as covering the whole sequence.
     */
    private static boolean coversWholeSequence(List<SequenceAnnotationInterval> intervals, SequenceDocument sequenceDocument) {
        List<SequenceAnnotationInterval> merged = SequenceAnnotationInterval.merge(intervals, true);
        if (merged.size() != 1) {
            return false;
        }
        SequenceAnnotationInterval interval = merged.get(0);
        // Circular: only the merged length must equal the sequence length, wherever the interval
        // starts. Linear: with 2 leading gaps the minimum index must be 3, and with
        // getTrailingGapsStartIndex returning 10 the maximum index must be 10, since the +1 -1
        // cancels.
        if (sequenceDocument.isCircular()) {
            return interval.getLength() == sequenceDocument.getSequenceLength();
        } else
            return interval.getMinimumIndex() == SequenceUtilities.getLeadingGapsLength(sequenceDocument.getCharSequence()) + 1 &&
                    interval.getMaximumIndex() == SequenceUtilities.getTrailingGapsStartIndex(sequenceDocument.getCharSequence()) + 1 -1;
    }
    /**
     * Sorts a collection of DocumentFields by name, but puts name first
     * @param fieldsToSort a collection to sort
     * @return a version of fieldsToSort that has been sorted
     */
    public static List<DocumentField> sortWithNameFirst(Collection<DocumentField> fieldsToSort) {
        List<DocumentField> fields = new ArrayList<DocumentField>(fieldsToSort);
        // Sorts by name ignoring case; Collections.sort is stable, so names that differ only in
        // case keep their input order.
        Collections.sort(fields, new Comparator<DocumentField>() {
            @Override
            public int compare(DocumentField o1, DocumentField o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        //move name to first
        int i = 0;
        // Only the first field whose code equals the name field's code moves to the front, and the
        // others keep their sorted order, so Description, Name, Notes becomes Name, Description,
        // Notes; break ends the loop right after the swap.
        for (DocumentField field : fields) {
            if (field.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                List<DocumentField> newFields = new ArrayList<DocumentField>();
                newFields.add(fields.get(i));
                newFields.addAll(fields.subList(0, i));
                newFields.addAll(fields.subList(i + 1, fields.size()));
                fields = newFields;
                break;
            }
            i++;
        }
        return fields;
    }

    /**
     * Keeps the first field for each code in input order, checking each field against every kept
     * one, so the cost grows with the square of the input size.
     */
    public static List<DocumentField> distinctByCode(Collection<DocumentField> fields) {
        List<DocumentField> temp = new ArrayList<DocumentField>();
        for (DocumentField field : fields) {
            boolean getsAdded = true;
            for (DocumentField other : temp) {
                if (other.getCode().equals(field.getCode())) {
                    getsAdded = false;
                    break;
                }
            }
            if (getsAdded) {
                temp.add(field);
            }
        }
        return temp;
    }

    /**
     * Keeps the first occurrence of each string by equals, preserving order.
     */
    public static List<String> distinctStrings(Collection<String> strings) {
        List<String> temp = new ArrayList<String>();
        for (String string : strings) {
            if (!temp.contains(string)) {
                temp.add(string);
            }
        }
        return temp;
    }

}
