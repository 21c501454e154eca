/*
 * Flattens a sequence document's annotations into an ordered map with one text value per key. Each
 * key is built by encodeKey from the annotation type plus either a qualifier name or 'Name'.
 * getAnnotationMap passes each annotation's name and every qualifier through mergeEntry, which
 * settles clashes on one key using a completeness flag per entry, then returns the values without
 * the flags. encodeKey builds its StringEscaping from the same escape and terminator characters
 * that AnnotationKeyParser reads.
 */
package com.nordedex.plugins.batchRename.annotation;

import com.nordedex.geneious.common.StringEscaping;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationUtilities {

    public static Map.Entry<String, String> qualifierEntry(SequenceAnnotation annotation, SequenceAnnotationQualifier qualifier) {
        String key = encodeKey(annotation.getType(), qualifier.getName());
        String entryValue = qualifier.getValue();
        return new Pair<String, String>(key, entryValue);
    }

    /**
     * An annotation's own name is stored under this qualifier name, so a qualifier literally named
     * 'Name' on the same type lands on the same key and merges with it.
     */
    public static final String NAME_QUALIFIER = "Name";

    private static Map.Entry<String, String> nameEntry(SequenceAnnotation annotation) {
        String key = encodeKey(annotation.getType(), NAME_QUALIFIER);
        String entryValue = annotation.getName();
        return new Pair<String, String>(key, entryValue);
    }

    public static String toKeyString(AnnotationKey key) {
        return encodeKey(key.type, key.name);
    }

    public static String encodeKey(String type, String name) {
        StringEscaping escaping = new StringEscaping(AnnotationKeyParser.SEPARATOR, AnnotationKeyParser.TERMINATORS, AnnotationKeyParser.TERMINATORS);
        return "anno:" + escaping.a(type) + ":" + escaping.a(name) + ":";
    }

    public static class MappedValue {
        public final String value;
        public final boolean complete;
        public MappedValue(String value, boolean complete) {
            this.value = value;
            this.complete = complete;
        }
    }

    /**
     * The LinkedHashMap keeps keys in first-insertion order; a later put on an existing key
     * replaces the value but keeps its position.
     */
    public static Map<String, String> getAnnotationMap(SequenceDocument sequenceDocument) {
        LinkedHashMap<String, MappedValue> map = new LinkedHashMap<String, MappedValue>();
        for (SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            boolean complete = SequenceAnnotationIntervalUtilities.a(annotation.getIntervals(), sequenceDocument);
            mergeEntry(map, nameEntry(annotation), complete);
            List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
            for (SequenceAnnotationQualifier qualifier : qualifiers) {
                mergeEntry(map, qualifierEntry(annotation, qualifier), complete);
            }
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, MappedValue> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().value);
        }
        return result;
    }

    /**
     * When a key already holds a different value: a new incomplete value over an old complete one
     * is stored as incomplete; a new complete value over an old incomplete one keeps the old value
     * as incomplete; equal flags store '<invalid>'. For example, complete 'a' then complete 'b'
     * gives '<invalid>', and a later incomplete 'c' then replaces it with 'c'. An equal value just
     * takes the new flag.
     */
    private static void mergeEntry(LinkedHashMap<String, MappedValue> map, Map.Entry<String, String> newEntry, boolean complete) {
        String value = newEntry.getValue();
        MappedValue oldValue = map.get(newEntry.getKey());
        if(oldValue != null && !oldValue.value.equals(newEntry.getValue())) {
            if(oldValue.complete && !complete) {
                complete = false;
            }
            else if (!oldValue.complete && complete) { //keep the old value, but mark the entry as not complete
                value = oldValue.value;
                complete = false;
            }
            else {
                value = (String) AnnotationKey.INVALID_VALUE;
            }
        }
        map.put(newEntry.getKey(), new MappedValue(value, complete));
    }
}
