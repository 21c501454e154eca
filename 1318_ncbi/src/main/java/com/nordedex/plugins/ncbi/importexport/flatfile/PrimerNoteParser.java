/*
 * Finds "sequence:" entries in the note qualifiers of primer_bind annotations and writes them back
 * onto the annotation as primer qualifiers. Annotations flow from processPrimerAnnotations through
 * the last note qualifier, which is split into "key:value" pairs, and into applySequence, which
 * measures the note sequence against the annotation's single interval.
 */
package com.nordedex.plugins.ncbi.importexport.flatfile;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.PrimerQualifiers;

import java.util.List;
import java.util.stream.Collectors;

public final class PrimerNoteParser {

    private PrimerNoteParser() {
    }

    public static void processPrimerAnnotations(List<SequenceAnnotation> annotations) {
        SequenceUtilities.getAnnotationsOfType(annotations, "primer_bind").forEach(PrimerNoteParser::parseSequenceNote);
    }

    private static void parseSequenceNote(SequenceAnnotation annotation) {
        List<SequenceAnnotationQualifier> notes = annotation.getQualifiers().stream().filter(q -> q.getName().equalsIgnoreCase("note")).collect(Collectors.toList());
        if (notes.size() > 0) {
            // only the last note qualifier is used
            parseNoteQualifier(notes.get(notes.size() - 1), annotation);
        }
    }

    private static void parseNoteQualifier(SequenceAnnotationQualifier qualifier, SequenceAnnotation annotation){
        String noteValue = qualifier.getValue();
        String[] pairs = noteValue.split(";");
        for (String pair : pairs) {
            String[] splitPair = pair.trim().split(":");
            // A pair with no colon, or with more than one, is skipped, so a value containing ':'
            // is never applied.
            if (splitPair.length != 2) continue;
            String key = splitPair[0];
            String value = splitPair[1];

            if (key.equalsIgnoreCase("sequence")) {
                applySequence(annotation, value);
            }
        }
    }

    private static void applySequence(SequenceAnnotation annotation, String noteSequence) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // Only multiple intervals throw here; an annotation with no intervals fails at get(0)
        // below.
        if (intervals.size() > 1) {
            throw new IllegalStateException("Primers should not contain multiple intervals!");
        }
        String trimmedUpper = noteSequence.trim().toUpperCase();
        if (trimmedUpper.length() == 0) return;
        int intervalLength = intervals.get(0).getLength();
        int difference = Math.abs(trimmedUpper.length() - intervalLength);

        if (intervalLength == 0) return;

        // Example: note "aacgtacgt" over a 4-base interval gives difference 5, so the sequence is
        // "ACGT" and the Extension is "AACGT". A note shorter than the interval, 3 against 5,
        // still drops its first 2 characters and sets no Extension.
        String bindingSequence = trimmedUpper.substring(difference);
        annotation.setQualifier(PrimerQualifiers.SEQUENCE, bindingSequence);
        if (trimmedUpper.length() > intervalLength) {
            annotation.setQualifier("Extension", trimmedUpper.substring(0, difference));
        }
    }
}
