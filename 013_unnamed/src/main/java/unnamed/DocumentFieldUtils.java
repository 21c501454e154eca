/*
 * Collects document fields and annotation qualifier names from sequences or documents and turns
 * them into rename options whose keys can later be decoded back to a field code or qualifier name.
 * The field collectors merge the displayable fields of every input into a TreeSet ordered by field
 * code. Some keep only String-valued fields or only non-String fields, and all of them finish with
 * sortNameFirst. Qualifier lookups go through getSequenceAnnotations, which keeps only
 * whole-sequence annotations, and then getQualifiers, which flattens their qualifiers. encodeKey
 * and decodeKey work as a pair: a key built by encodeKey gives the original name back from
 * decodeKey, whatever the unique suffix.
 */
package unnamed;

import com.nordedex.geneious.common.d;
import com.nordedex.geneious.common.z;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DocumentFieldUtils {

    /**
     * Orders fields by code with null codes first. Because the TreeSets here use it, two fields
     * with equal codes count as one, and the set keeps whichever was added first, since
     * TreeSet.add does not replace. Example: codes null, "b", "a" come out as null, "a", "b".
     */
    private static final Comparator<DocumentField> fieldCodeComparator = new Comparator<DocumentField>() {
                    public int compare(DocumentField field1, DocumentField field2) {
                        if(field1.getCode() == null) {
                            return field2.getCode() == null ? 0 : -1;
                        }
                        else {
                            return field2.getCode() == null ? 1 : field1.getCode().compareTo(field2.getCode());
                        }
                    }
                };

    /**
     * Unions the displayable fields of all sequences and skips a sequence whose list is null; an
     * empty input list gives an empty result.
     */
    public static List<DocumentField> getAllSequenceFields(List<? extends SequenceDocument> sequences) throws DocumentOperationException            {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(fieldCodeComparator);
        for(SequenceDocument seq : sequences) {
            List<DocumentField> fieldsFromSeqDoc = seq.getDisplayableFields();
            if(fieldsFromSeqDoc == null) {
                continue;
            }
            fields.addAll(fieldsFromSeqDoc);
        }

        return sortNameFirst(new ArrayList<DocumentField>(fields));
    }
    
    /**
     * Same merge as getAllSequenceFields, but reads the extended displayable fields of each
     * AnnotatedPluginDocument.
     */
    public static List<DocumentField> getAllDocumentFields(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(fieldCodeComparator);
        for(AnnotatedPluginDocument doc : documents) {
            List<DocumentField> docFields = doc.getExtendedDisplayableFields();
            if(docFields == null) {
                continue;
            }
            fields.addAll(docFields);
        }

        return sortNameFirst(new ArrayList<DocumentField>(fields));
    }

    /**
     * Keeps only fields whose value type is String.class; every other value type is taken by
     * getNonTextSequenceFields instead, so the two methods split the merged fields by that one
     * test.
     */
    public static List<DocumentField> getTextSequenceFields(List<? extends SequenceDocument> sequences) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(fieldCodeComparator);
        for(SequenceDocument seq : sequences) {
            List<DocumentField> displayables = seq.getDisplayableFields();
            if(displayables == null) {
                continue;
            }
            for(DocumentField field : displayables) {
                if(field.getValueType() == String.class) {
                    fields.add(field);
                }
            }
        }
        return sortNameFirst(new ArrayList<DocumentField>(fields));
    }

    public static List<DocumentField> getNonTextSequenceFields(List<? extends SequenceDocument> sequences) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(fieldCodeComparator);
        for(SequenceDocument seq : sequences) {
            List<DocumentField> displayables = seq.getDisplayableFields();
            if(displayables == null) {
                continue;
            }
            for(DocumentField field : displayables) {
                if(field.getValueType() != String.class) {
                    fields.add(field);
                }
            }
        }
        return sortNameFirst(new ArrayList<DocumentField>(fields));
    }

    /**
     * Document-level counterpart of getTextSequenceFields, reading the extended displayable
     * fields.
     */
    public static List<DocumentField> getTextDocumentFields(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(fieldCodeComparator);
        for(AnnotatedPluginDocument doc : documents) {
            List<DocumentField> displayables = doc.getExtendedDisplayableFields();
            if(displayables == null) {
                continue;
            }
            for(DocumentField field : displayables) {
                if(field.getValueType() == String.class) {
                    fields.add(field);
                }
            }
        }
        return sortNameFirst(new ArrayList<DocumentField>(fields));
    }

    /**
     * Document-level counterpart of getNonTextSequenceFields; documents with a null field list are
     * skipped.
     */
    public static List<DocumentField> getNonTextDocumentFields(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(fieldCodeComparator);
        for(AnnotatedPluginDocument doc : documents) {
            List<DocumentField> displayables = doc.getExtendedDisplayableFields();
            if(displayables == null) {
                continue;
            }
            for(DocumentField field : displayables) {
                if(field.getValueType() != String.class) {
                    fields.add(field);
                }
            }
        }
        return sortNameFirst(new ArrayList<DocumentField>(fields));
    }

    /**
     * Gathers the names of qualifiers on the whole-sequence annotations of every sequence. The
     * TreeSet makes the result alphabetical and free of repeats, e.g. names "gene", "note", "gene"
     * from two sequences give ["gene", "note"].
     */
    public static List<String> getSequenceQualifierNames(List<? extends SequenceDocument> sequences) throws DocumentOperationException {
        Set<String> qualifierNames = new TreeSet<String>();
        for(SequenceDocument seq : sequences) {
            qualifierNames.addAll(new d<SequenceAnnotationQualifier, String>(getQualifiers(getSequenceAnnotations(seq)), new z<SequenceAnnotationQualifier, String>() {
                // The anonymous callback reads only the qualifier's name; its value is ignored
                // here.
                public String a(SequenceAnnotationQualifier qualifier) {
                    return qualifier.getName();
                }
            }));
        }
        return new ArrayList<String>(qualifierNames);
    }

    /**
     * Non-sequence documents contribute no names, because getSequenceAnnotations returns an empty
     * list for them.
     */
    public static List<String> getDocumentQualifierNames(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        Set<String> qualifierNames = new TreeSet<String>();
        for(AnnotatedPluginDocument doc : documents) {
            qualifierNames.addAll(new d<SequenceAnnotationQualifier, String>(getQualifiers(getSequenceAnnotations(doc)), new z<SequenceAnnotationQualifier, String>() {
                public String a(SequenceAnnotationQualifier qualifier) {
                    return qualifier.getName();
                }
            }));
        }
        return new ArrayList<String>(qualifierNames);
    }

    /**
     * Builds one option per field, in input order. The option code is "fieldOption" plus the field
     * code, and the key comes from encodeKey with isQualifier false, so it starts with "$".
     */
    public static List<PropertyOption<DocumentOperationException>> createFieldOptions(List<DocumentField> fields, ValueGetter<DocumentOperationException> getter, String uniqueEncodingString) throws DocumentOperationException {
        List<PropertyOption<DocumentOperationException>> optionsList = new ArrayList<PropertyOption<DocumentOperationException>>();
        for(DocumentField field : fields) {
            optionsList.add(new PropertyOption<DocumentOperationException>("fieldOption" + field.getCode(), field.getName(),
                    field.getDescription(), getter, encodeKey(field.getCode(), false, uniqueEncodingString)));
        }
        return optionsList;
    }

    /**
     * Qualifier options get an empty description and a key starting with "@"; a null suffix, or
     * one containing an underscore, throws from encodeKey.
     */
    public static List<PropertyOption<DocumentOperationException>> createQualifierOptions(List<String> qualifierNames, ValueGetter<DocumentOperationException> getter, String uniqueEncodingString) throws DocumentOperationException {
        List<PropertyOption<DocumentOperationException>> optionsList = new ArrayList<PropertyOption<DocumentOperationException>>();
        for(String qualifier : qualifierNames) {
            optionsList.add(new PropertyOption<DocumentOperationException>("qualifierOption"+qualifier, qualifier, "",
                    getter, encodeKey(qualifier, true, uniqueEncodingString)));
        }
        return optionsList;
    }

    /**
     * Returns the value of the first qualifier named qualifierName among the whole-sequence
     * annotations, in annotation order. A missing qualifier and an empty value both come back as
     * "".
     */
    public static String getQualifierValue(SequenceDocument seq, String qualifierName) throws DocumentOperationException {
        for(SequenceAnnotationQualifier qualifier : getQualifiers(getSequenceAnnotations(seq))) {
            if(qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Recovers the name from a key made by encodeKey. It drops the leading marker, turns each
     * doubled underscore back into one, and stops at the first single underscore, which discards
     * the unique suffix. Example: "$my__code_SLD" gives "my_code". The marker is only checked and
     * not reported, so "@" keys and "$" keys decode the same way.
     */
    public static String decodeKey(String key) {
        // An empty key, or one without a marker, is rejected here.
        if(!key.startsWith("@") && !key.startsWith("$")) {
            throw new IllegalArgumentException("Not a valid key, " + key + " didn't begin with @ or $");
        }
        StringBuffer sb = new StringBuffer();
        index:
        for(int i = 1; i < key.length(); i++) {
            char c = key.charAt(i);
            // An underscore at the last position has no partner, so it falls to the
            // single-underscore branch and ends the scan.
            if(c == '_' && i != (key.length() -1) && key.charAt(i+1) == '_') {
                sb.append(c);
                // Skips the second underscore of the pair; the loop's own increment then moves to
                // the next character.
                i++;
            }
            else if(c == '_') {
                break index;
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Encodes a DocumentField code or qualifier name into a key that can be passed to a ValueGetter
     * @param name The code of the {@link com.nordedex.geneious.publicapi.documents.DocumentField} or the qualifier name
     * @param isQualifier Whether the field represents a qualifier
     * @param stringUniqueToRenameAction A string that should be unique within a single Rename Document action.
     *                                 It should not contain the _ character
     * @return An encoded key that can be passed to a ValueGetter
     */
    public static String encodeKey(String name, boolean isQualifier, String stringUniqueToRenameAction) {
        if(stringUniqueToRenameAction == null || stringUniqueToRenameAction.contains("_")) {
            throw new IllegalArgumentException("unique encoding string cannot be null, and contain an _ character");
        }
        StringBuffer result = new StringBuffer(isQualifier ? "@" : "$");
        // Doubling every underscore in the name keeps it apart from the single separator
        // underscore, e.g. "my_code" becomes "my__code".
        for(char c : name.toCharArray()) {
            if(c == '_') {
                result.append('_');
            }
            result.append(c);
        }

        // With an empty suffix no separator is written, so "name" encodes to "$name" and decodeKey
        // simply reads to the end.
        if(stringUniqueToRenameAction.length() > 0) {
            result.append('_');
            result.append(stringUniqueToRenameAction);
        }
        return result.toString();
    }

    /**
     * Document variant of the lookup above; for a non-sequence document it always returns ""
     * because there are no annotations to search.
     */
    public static String getQualifierValue(AnnotatedPluginDocument doc, String qualifierName) throws DocumentOperationException {
        for(SequenceAnnotationQualifier qualifier : getQualifiers(getSequenceAnnotations(doc))) {
            if(qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Flattens the qualifiers of all annotations into one list, keeping annotation order and
     * repeats.
     */
    public static List<SequenceAnnotationQualifier> getQualifiers(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationQualifier> qualifiers = new LinkedList<SequenceAnnotationQualifier>();
        for(SequenceAnnotation annotation : annotations) {
            qualifiers.addAll(annotation.getQualifiers());
        }
        return qualifiers;
    }

    /**
     * Only documents that DocumentType.isSequence accepts are unwrapped and cast to
     * SequenceDocument; anything else gives an empty immutable list.
     */
    public static List<SequenceAnnotation> getSequenceAnnotations(AnnotatedPluginDocument document) throws DocumentOperationException {
        if(DocumentType.isSequence(document)) {
            return getSequenceAnnotations((SequenceDocument)(document.getDocument()));
        }
        return Collections.emptyList();
    }

    public static List<SequenceAnnotation> getSequenceAnnotations(SequenceDocument seq) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        // Only annotations with a single interval spanning the whole sequence
        for(SequenceAnnotation annotation : (Iterable<SequenceAnnotation>)SequenceUtilities.getSequenceAndTrackAnnotations(seq)) {
            // Example: in a 500-residue sequence, an annotation with one interval of length 500 is
            // kept, while one of length 499 or one with two intervals is skipped.
            if(annotation.getIntervals().size()==1 && ((SequenceAnnotationInterval) annotation.getIntervals().get(0)).getLength()==seq.getSequenceLength()) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * Moves the field whose code equals the standard name field's code to index 0 by swapping it
     * with whatever was there, and leaves every other position as it was. The list is changed in
     * place and returned. Example: [a, name, c] becomes [name, a, c]; with no name field the list
     * is unchanged.
     */
    public static <T extends List<DocumentField>> T sortNameFirst(T fields) {
        int index = 0;
        for(DocumentField field : fields) {
            if(field.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                DocumentField first = fields.get(0);
                // The callers in this class pass an ArrayList, whose set is not a structural
                // change, so swapping during the for-each is allowed; the break then ends
                // iteration at once.
                fields.set(0, field);
                fields.set(index, first);
                break;
            }
            index++;
        }
        return fields;
    }
}
