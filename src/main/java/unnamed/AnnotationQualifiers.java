/*
 * Turns sequence annotation qualifiers into string variables. Each key is encoded as "anno:"
 * followed by the escaped annotation type, ':', the escaped qualifier name and ':', using the same
 * escape character and terminators that AnnotationKeyParser reads.
 */
package unnamed;

import com.nordedex.geneious.common.StringEscaping;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.IntervalUtilities;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationQualifiers {
    public static Map.Entry<String, String> qualifierEntry(SequenceAnnotation a, SequenceAnnotationQualifier q) {
        String key = encodeKey(a.getType(), q.getName());
        String value = q.getValue();
        return new Pair<String, String>(key, value);
    }
    
    public static String keyOf(AnnotationKey k) {
        return encodeKey(k.annotationType, k.qualifierName);
    }

    public static String encodeKey(String induced, String qualKey) {
        StringEscaping escaping = new StringEscaping(AnnotationKeyParser.ESCAPE_CHAR, AnnotationKeyParser.TERMINATORS, AnnotationKeyParser.TERMINATORS);
        return "anno:" + escaping.escape(induced) + ":" + escaping.escape(qualKey) + ":";
    }

    /**
     * Gathers one value per encoded key across all annotations, keeping first-seen order. When the
     * same key turns up with a different value, the coverage of the annotations decides the
     * result.
     */
    public static Map<String, String> collectQualifiers(SequenceDocument doc) {
        Map<String, QualifiedValue> interim = new LinkedHashMap<String, QualifiedValue>();
        for(SequenceAnnotation ann : doc.getSequenceAnnotations()) {
            // Says whether this annotation's intervals cover the whole sequence. Every qualifier
            // of the annotation shares this flag.
            boolean covering = IntervalUtilities.coversWholeSequence(ann.getIntervals(), doc);
            for(SequenceAnnotationQualifier q : ann.getQualifiers()) {
                Map.Entry<String, String> entry = qualifierEntry(ann, q);
                QualifiedValue old = interim.get(entry.getKey());

                String newVal = entry.getValue();
                boolean isCovering = covering;

                // On a clash, a partial annotation beats one that covers the whole sequence, in
                // either order. For example, a covering gene=A followed by a partial gene=B gives
                // B and covering false. A clash with equal coverage gives "<invalid>".
                if(old != null && !old.value.equals(entry.getValue())) {
                    if(old.covering && !covering) {
                        newVal = entry.getValue();
                    } else if(!old.covering && covering) {
                        newVal = old.value;
                        isCovering = false;
                    } else {
                        newVal = "<invalid>";
                    }
                }
                interim.put(entry.getKey(), new QualifiedValue(newVal, isCovering));
            }
        }

        // Drops the coverage flags and keeps only the values, in the same key order.
        Map<String, String> ret = new LinkedHashMap<String, String>();
        for(Map.Entry<String, QualifiedValue> entry : interim.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().value);
        }

        return ret;
    }


    public static class QualifiedValue {
        public final String value;
        public final boolean covering;

        public QualifiedValue(String value, boolean covering) {
            this.value = value;
            this.covering = covering;
        }
    }
}
