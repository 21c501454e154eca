package com.nordedex.plugins.batchRename.renamingthings;

import com.nordedex.geneious.common.d;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.common.z;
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

    // Orders fields by their code, fields without a code first
    private static final Comparator<DocumentField> fieldCodeComparator = new Comparator<DocumentField>() {
        // Fields with a null code sort before all others and compare equal to each other. In the
        // TreeSets below, this means only one null-code field is kept.
        public int compareCodes(DocumentField field1, DocumentField field2) {
            if (field1.getCode() == null) {
                if (field2.getCode() == null) {
                    return 0;
                } else {
                    return -1;
                }
            }
            if (field2.getCode() == null) {
                if (field1.getCode() == null) {
                    return 0;
                } else {
                    return 1;
                }
            }
            return field1.getCode().compareTo(field2.getCode());
        }
        
        public int compare(DocumentField a, DocumentField b) {
            return compareCodes(a, b);
        }
    };

    private static List<DocumentField> editableStringFieldsCache;

    /**
     * Returns the documents that are assignable to the provided class.
     *
     * @param selectedDocuments The documents to filter.
     * @param originatingClass  The document class the returned documents must be assignable to.
     * @return A list of the documents that are assignable to the provided class, in the order of the selected documents.
     * @throws DocumentOperationException If there is a problem retrieving any of the selected documents.
     */
    public static <T> List<T> getDocumentsOfClass(List<AnnotatedPluginDocument> selectedDocuments, Class originatingClass) throws DocumentOperationException {
        List<T> selectedSequences = new ArrayList<T>();
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            // Documents are filtered on their declared class, so the wrapped document is only
            // loaded for matches. The cast to T is unchecked, and the caller must pick a T that
            // matches originatingClass.
            if (originatingClass.isAssignableFrom(doc.getDocumentClass())) {
                selectedSequences.add((T) doc.getDocument());
            }
        }
        return selectedSequences;
    }

    /**
     * Collects the fields and qualifier names found in any, and in all, of the given documents.
     *
     * @param documents     The documents that we are getting qualifiers and field data from
     * @param onlyCheckFirstNDocuments A means of limiting the quantity of sequences we consider.  -1 to consider them all.
     * @return A small structure holding the fields and qualifier names found in any and in all of the documents.
     */
    public static FieldAndQualifierInfo buildFieldAndQualifierInfo(final List<? extends SequenceDocument> documents, int onlyCheckFirstNDocuments) {
        final List<DocumentField> allDocumentFields = new ArrayList<DocumentField>();
        final List<DocumentField> fieldsInFirstDocument = new ArrayList<DocumentField>();
        final List<DocumentField> allDocumentExtendedFields = new ArrayList<DocumentField>();
        final List<DocumentField> fieldsExtendedInFirstDocument = new ArrayList<DocumentField>();
        final List<String> allQualifiersInDocuments = new ArrayList<String>();
        List<String> qualifiersInFirstDocuments = new ArrayList<String>();

        int documentIndex = 0;
        for (SequenceDocument document : documents) {
            // A limit of -1 scans every document. Any other value stops after that many documents,
            // and 0 scans none, which leaves every list empty.
            if (onlyCheckFirstNDocuments != -1 && documentIndex >= onlyCheckFirstNDocuments) {
                break;
            }
            // Documents with no displayable fields are treated as having none. On the first pass
            // this empties the intersection.
            List<DocumentField> allOtherExtendedNameFields = document.getDisplayableFields() == null ? Collections.<DocumentField>emptyList() : document.getDisplayableFields();

            List<DocumentField> extendedNonStringFields = new ArrayList<DocumentField>();
            List<DocumentField> extendedStringFields = new ArrayList<DocumentField>();
            //separate the plain string fields from the others
            for (DocumentField field : allOtherExtendedNameFields) {
                if (DocumentBatchRenameUtilities.isPlainStringField(field)) {
                    extendedStringFields.add(field);
                } else {
                    extendedNonStringFields.add(field);
                }
            }
            //keep track of the the union of fields seen (any field must appear in at least one document)
            allDocumentFields.addAll(extendedStringFields);
            allDocumentExtendedFields.addAll(extendedNonStringFields);


            //keep track of the intersection of fields across documents (each field must appear in all documents)
            if (documentIndex == 0) {
                fieldsInFirstDocument.addAll(extendedStringFields);
                fieldsExtendedInFirstDocument.addAll(extendedNonStringFields);
            }
            {
                //here we remove the extra identical fields in the first document, in othe words only the MUST BE IN ALL DOCUMENTS fields should remain
                List<DocumentField> fieldsToRemoveBecauseTheyAreNotFoundInAllDocuments = new LinkedList<DocumentField>();
                for (DocumentField field : fieldsInFirstDocument) {
                    // A field in the running intersection survives this document only if the
                    // document's displayable fields contain it. Membership is tested against all
                    // displayable fields, string and non-string alike, with the list's equality
                    // check.
                    if (!allOtherExtendedNameFields.contains(field)) {
                        fieldsToRemoveBecauseTheyAreNotFoundInAllDocuments.add(field);
                    }
                }
                fieldsInFirstDocument.removeAll(fieldsToRemoveBecauseTheyAreNotFoundInAllDocuments);
            }

            {
                List<DocumentField> fieldsToRemoveBecauseTheyAreNotFoundInAllDocuments = new LinkedList<DocumentField>();
                for (DocumentField field : fieldsExtendedInFirstDocument) {
                    if (!allOtherExtendedNameFields.contains(field)) {
                        fieldsToRemoveBecauseTheyAreNotFoundInAllDocuments.add(field);
                    }
                }
                fieldsExtendedInFirstDocument.removeAll(fieldsToRemoveBecauseTheyAreNotFoundInAllDocuments);
            }

            // Only annotations that cover the whole sequence contribute qualifiers, so qualifiers
            // on partial features never appear in either set.
            final List<SequenceAnnotationQualifier> qualifiersInThisDocument = getQualifiers(getSequenceAnnotationsOfDocument(document));

            // This is a lazy view over the qualifiers, so names are read from the qualifier
            // objects each time the list is traversed.
            List<String> allQualifierNamesInThisDocument = Lists.transform(qualifiersInThisDocument, new Function<SequenceAnnotationQualifier, String>() {
                @Override
                public String apply(SequenceAnnotationQualifier sequenceAnnotationQualifier) {
                    return sequenceAnnotationQualifier.getName();
                }
            });
            //keep track of the the union of qualifiers seen
            allQualifiersInDocuments.addAll(allQualifierNamesInThisDocument);
            // keep track of the the intersection of qualifiers across annotations in documents
            if (documentIndex == 0) {
                qualifiersInFirstDocuments.addAll(allQualifierNamesInThisDocument);
            }
            {
                //here we remove the extra identical qualifiers in the first document, in othe words only the MUST BE IN ALL DOCUMENTS qualifiers should remain
                List<String> qualifiersToRemoveBecauseTheyAreNotFoundInAllDocuments = new LinkedList<String>();
                for (String qualifierName : qualifiersInFirstDocuments) {
                    if (!allQualifierNamesInThisDocument.contains(qualifierName)) {
                        qualifiersToRemoveBecauseTheyAreNotFoundInAllDocuments.add(qualifierName);
                    }
                }
                qualifiersInFirstDocuments.removeAll(qualifiersToRemoveBecauseTheyAreNotFoundInAllDocuments);
            }
            // Duplicates are removed each pass because one document can hold the same qualifier
            // name on several annotations.
            qualifiersInFirstDocuments = DocumentBatchRenameUtilities.distinctStrings(qualifiersInFirstDocuments);

            documentIndex++;
        }
        // The union and intersection lists gather duplicates across documents. Deduplication by
        // code, or by string, keeps the first occurrence, so order follows the first time each
        // entry was seen.
        return new FieldAndQualifierInfo(
                DocumentBatchRenameUtilities.distinctByCode(allDocumentFields),
                DocumentBatchRenameUtilities.distinctByCode(fieldsInFirstDocument),
                DocumentBatchRenameUtilities.distinctByCode(allDocumentExtendedFields),
                DocumentBatchRenameUtilities.distinctByCode(fieldsExtendedInFirstDocument),
                DocumentBatchRenameUtilities.distinctStrings(allQualifiersInDocuments),
                DocumentBatchRenameUtilities.distinctStrings(qualifiersInFirstDocuments)
        );
    }

    public static class FieldAndQualifierInfo {
        public enum OwnedBy {
            ALL,
            ANY,
        }

        private List<DocumentField> anyFields;
        private List<DocumentField> allFields;
        private List<DocumentField> anyExtendedFields;
        private List<DocumentField> allExtendedFields;
        private List<String> anyQualifiers;
        private List<String> allQualifiers;

        public FieldAndQualifierInfo(List<DocumentField> anyFields, List<DocumentField> allFields, List<DocumentField> anyExtendedFields, List<DocumentField> allExtendedFields, List<String> anyQualifiers, List<String> allQualifiers) {
            this.anyFields = anyFields;
            this.allFields = allFields;
            this.anyExtendedFields = anyExtendedFields;
            this.allExtendedFields = allExtendedFields;
            this.anyQualifiers = anyQualifiers;
            this.allQualifiers = allQualifiers;
        }


        /**
         * Gets the plain string fields of the documents
         *
         * @param ownedBy whether the fields should be present in all, or just any, of the documents
         * @return a copy of the list of the desired fields
         */
        public List<DocumentField> getFields(OwnedBy ownedBy) {
            // A copy is returned so callers cannot change the stored lists.
            return new ArrayList<DocumentField>(ownedBy == OwnedBy.ALL ? allFields : anyFields);
        }


        public List<DocumentField> getExtendedFields(OwnedBy ownedBy) {
            return new ArrayList<DocumentField>(ownedBy == OwnedBy.ALL ? allExtendedFields : anyExtendedFields);
        }

        /**
         * small helper function to combine the two types of fields we use (the plain string fields followed by the other fields)
         *
         * @param ownedBy whether the fields should be present in all, or just any, of the documents
         * @return the list of fields and extended fields combined
         */
        public final List<DocumentField> getCombinedFields(OwnedBy ownedBy) {
            // The combined list puts plain string fields first and then extended fields. It is
            // built from fresh copies, so changing it does not affect this object.
            return new ListFromCombinationOfLists(new List[]{getFields(ownedBy), getExtendedFields(ownedBy)});
        }

        public List<String> getQualifierNamesFor(OwnedBy ownedBy) {
            return new ArrayList<String>(ownedBy == OwnedBy.ALL ? allQualifiers : anyQualifiers);
        }
    }

    private static List<DocumentField> getEditableStringFields() {
        // The editable standard fields are computed once and kept as an unmodifiable list. The
        // check is not synchronized, so concurrent first calls may each build the list.
        if (DocumentBatchRenameUtilities.editableStringFieldsCache == null) {
            List<DocumentField> result = new ArrayList<DocumentField>();
            List<DocumentField> standardDocumentFields = DocumentField.ALL_STANDARD_FIELDS;
            for (DocumentField field : standardDocumentFields) {
                if (DocumentBatchRenameUtilities.isPlainStringField(field) && field.isEditable()) {
                    result.add(field);
                }
            }
            DocumentBatchRenameUtilities.editableStringFieldsCache = Collections.unmodifiableList(result);
        }
        return DocumentBatchRenameUtilities.editableStringFieldsCache;
    }

    public static boolean isPlainStringField(DocumentField field) {
        // A field counts as plain string only if it holds String values, is not enumerated and is
        // not marked never-editable. It can still be non-editable at the moment.
        return !field.isEnumeratedField() && !field.isNeverEditable() && field.getValueType() == String.class;
    }

    public static List<DocumentField> getFieldsForDocuments(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // A TreeSet ordered by code keeps one field per code, so a document field that shares a
        // code with a standard field is dropped in favour of the one already added.
        Set<DocumentField> result = new TreeSet<DocumentField>(fieldCodeComparator);
        List<DocumentField> editableStringFields = DocumentBatchRenameUtilities.getEditableStringFields();
        result.addAll(editableStringFields);
        for (AnnotatedPluginDocument annotatedDocument : selectedDocuments) {
            List<DocumentField> allFields = annotatedDocument.getExtendedDisplayableFields();
            if (allFields == null) {
                continue;
            }
            for (DocumentField field : allFields) {
                if (!DocumentBatchRenameUtilities.isPlainStringField(field)) {
                    continue;
                }
                result.add(field);
            }
        }
        // With no documents selected, or when a.c() is true, every displayable field is offered as
        // well. These fields are added without the plain-string filter.
        if (selectedDocuments.isEmpty() || a.c()) {
            List allFields = DocumentUtilities.getAllDisplayableFields();
            result.addAll(allFields);
        }
        // The set's code order is discarded: the result is sorted by display name, with the name
        // field moved to the front.
        return sortWithNameFirst(result);
    }

    /**
     * Returns the extended displayable fields of the documents that are not plain string fields, sorted with the name field first.
     *
     * @param selectedDocuments the documents to collect the fields from
     * @return the fields that are not plain string fields
     */
    public static List<DocumentField> getExtendedNonStringFields(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        Set<DocumentField> result = new TreeSet<DocumentField>(fieldCodeComparator);
        for (AnnotatedPluginDocument annotatedDocument : selectedDocuments) {
            List<DocumentField> allFields = annotatedDocument.getExtendedDisplayableFields();
            if (allFields == null) {
                continue;
            }
            for (DocumentField field : allFields) {
                if (DocumentBatchRenameUtilities.isPlainStringField(field)) {
                    continue;
                }
                result.add(field);
            }
        }
        return sortWithNameFirst(result);
    }

    public static List<String> getQualifierNames(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        Set<String> result = new TreeSet<String>();
        for (AnnotatedPluginDocument document : selectedDocuments) {
            List<SequenceAnnotationQualifier> qualifiers = getQualifiers(getSequenceAnnotations(document));
            // Qualifier names are collected into a sorted set, which removes duplicates and orders
            // the names by natural string order.
            Collection<String> qualifierStrings = new d(qualifiers,
                    new z<SequenceAnnotationQualifier, String>() {
                        @Override
                        public String a(SequenceAnnotationQualifier input) {
                            return input.getName();
                        }
                    });
            result.addAll(qualifierStrings);
        }
        return new ArrayList<String>(result);
    }

    /**
     * returns the qualifier value for a specified qualifier name
     *
     * @param document     A sequence document
     * @param qualifierKey The qualifier name we want value of
     * @return The value, if it exists, or the empty string if it does not
     */
    public static String getQualifierValue(SequenceDocument document, String qualifierKey) {
        List<SequenceAnnotation> qualifierAnnotations = DocumentBatchRenameUtilities.getSequenceAnnotationsOfDocument(document);
        List<SequenceAnnotationQualifier> qualifiers = getQualifiers(qualifierAnnotations);
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            // This returns the value of the first matching qualifier found across the
            // whole-sequence annotations, in annotation order. An absent qualifier returns an
            // empty string, so a missing qualifier cannot be told apart from one with an empty
            // value.
            if (qualifier.getName().equals(qualifierKey)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    // Prefixes "@" for qualifiers or "$" for fields, doubles every underscore of the name and appends "_" plus the identifier if it is not empty
    public static String encodeUniqueName(String originalName, boolean isQualifier, String uniqueIndentifier) {
        // Names are joined to the identifier with one underscore and every underscore in the name
        // is doubled, so the identifier must not contain an underscore. Otherwise the last single
        // underscore could no longer mark where the identifier starts.
        if (uniqueIndentifier == null || uniqueIndentifier.contains("_")) {
            throw new IllegalArgumentException("unique encoding string cannot be null, and contain an _ character");
        }
        StringBuilder newNameBuilder = new StringBuilder(isQualifier ? "@" : "$");
        char[] originalNameChars = originalName.toCharArray();
        for (char c : originalNameChars) {
            // Doubling each underscore keeps name underscores apart from the single separator. For
            // example, "my_field" with identifier "3" as a field becomes "$my__field_3".
            if (c == '_') {
                newNameBuilder.append('_');
            }
            newNameBuilder.append(c);
        }
        // An empty identifier adds no separator, so the result is just the prefix and the escaped
        // name.
        if (uniqueIndentifier.length() > 0) {
            newNameBuilder.append('_');
            newNameBuilder.append(uniqueIndentifier);
        }
        return newNameBuilder.toString();
    }

    /**
     * This behaves the same as getQualifierValue but takes the wrapper document. A document that
     * is not a sequence has no annotations, so the result is an empty string.
     */
    public static String getQualifierValueFromDocument(AnnotatedPluginDocument document, String qualifierKey) throws DocumentOperationException {
        List<SequenceAnnotation> qualifierAnnotations = DocumentBatchRenameUtilities.getSequenceAnnotations(document);
        List<SequenceAnnotationQualifier> qualifiers = getQualifiers(qualifierAnnotations);
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equals(qualifierKey)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    public static List<SequenceAnnotationQualifier> getQualifiers(List<SequenceAnnotation> qualifierAnnotations) {
        List<SequenceAnnotationQualifier> qualifiers = new LinkedList<SequenceAnnotationQualifier>();
        for (SequenceAnnotation annotation : qualifierAnnotations) {
            List<SequenceAnnotationQualifier> doc = annotation.getQualifiers();
            qualifiers.addAll(doc);
        }
        return qualifiers;
    }

    public static List<SequenceAnnotation> getSequenceAnnotations(AnnotatedPluginDocument document) throws DocumentOperationException {
        // A document that is not a sequence yields an empty list, so callers can iterate without
        // checking the type.
        if (DocumentType.isSequence(document)) {
            return DocumentBatchRenameUtilities.getSequenceAnnotationsOfDocument((SequenceDocument) document.getDocument());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the sequence and track annotations of a sequence document whose merged intervals cover the whole sequence.
     *
     * @param document a Geneious sequence document to retrieve the annotations for
     * @return The annotations covering the whole sequence.
     */
    public static List<SequenceAnnotation> getSequenceAnnotationsOfDocument(SequenceDocument document) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(document)) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if (coversWholeSequence(intervals, document)) {
                result.add(annotation);
            }
        }

        return result;
    }

    private static boolean coversWholeSequence(List<SequenceAnnotationInterval> intervals, SequenceDocument sequence) {
        // Intervals are merged first, so several adjacent or overlapping pieces that together span
        // the sequence count as one covering interval; anything that merges into two or more
        // pieces is rejected.
        intervals = SequenceAnnotationInterval.merge(intervals, true);
        if (intervals.size() != 1) {
            return false;
        }
        SequenceAnnotationInterval interval = intervals.get(0);
        // Circular sequences are checked by length alone, so a single merged interval that wraps
        // around the origin still counts as whole.
        if (sequence.isCircular()) {
            return interval.getLength() == sequence.getSequenceLength();
        } else {
            // A linear sequence only counts as covered when the single merged interval spans
            // exactly the ungapped region: it starts one past the leading gaps (indices are
            // 1-based) and ends at the last index before the trailing gaps. For example, 3 leading
            // gaps and trailing gaps starting at index 20 require an interval of 4..19.
            return interval.getMinimumIndex() == (SequenceUtilities.getLeadingGapsLength(sequence.getCharSequence()) + 1) &&
                    interval.getMaximumIndex() == (SequenceUtilities.getTrailingGapsStartIndex(sequence.getCharSequence()) + 1 - 1);
        }
    }

    public static List<DocumentField> sortWithNameFirst(Collection<DocumentField> strings) {
        final List<DocumentField> result = new ArrayList<DocumentField>(strings);

        Collections.sort(result, new Comparator<DocumentField>() {
            public int compareNames(DocumentField o1, DocumentField o2) {
                // Names are compared ignoring case, and the sort is stable, so fields whose names
                // differ only in case keep their incoming order.
                return o1.getName().compareToIgnoreCase(o2.getName());
            }

            @Override
            public int compare(DocumentField a, DocumentField b) {
                return compareNames(a, b);
            }
        });

        int nameFieldIndex = 0;
        for (DocumentField field : result) {
            // Only the first field whose code matches the name field's code is moved to the front,
            // and the others keep their name order. This comparison fails on a field with a null
            // code.
            if (field.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                List<DocumentField> newResult = new ArrayList<DocumentField>();
                newResult.add(result.get(nameFieldIndex));
                newResult.addAll(result.subList(0, nameFieldIndex));
                newResult.addAll(result.subList(nameFieldIndex + 1, result.size()));
                return newResult;
            }
            nameFieldIndex++;
        }
        return result;
    }

    public static List<DocumentField> distinctByCode(Collection<DocumentField> documentFields) {
        List<DocumentField> result = new ArrayList<DocumentField>();
        for (DocumentField field : documentFields) {
            boolean foundInExisting = false;
            for (DocumentField existingField : result) {
                // This is a quadratic scan that keeps the first field for each code. A null code
                // in the kept list makes this comparison fail.
                if (existingField.getCode().equals(field.getCode())) {
                    foundInExisting = true;
                    break;
                }
            }
            if (!foundInExisting) {
                result.add(field);
            }
        }
        return result;
    }

    public static List<String> distinctStrings(Collection<String> strings) {
        List<String> result = new ArrayList<String>();
        for (String str : strings) {
            if (!result.contains(str)) {
                result.add(str);
            }
        }
        return result;
    }
}
