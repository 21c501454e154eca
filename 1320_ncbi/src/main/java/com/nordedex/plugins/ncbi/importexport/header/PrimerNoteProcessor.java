/*
 * Rewrites the sequence hint stored in a primer_bind annotation's note into qualifiers the
 * exporter can write. processPrimers selects the primer_bind annotations, and for each one only
 * the last qualifier named note (in any case) is read. That note is split into ';'-separated
 * key:value pairs, and every pair whose key is "sequence" goes to applyPrimerSequence. That method
 * sets the binding-sequence qualifier from the tail of the note that matches the interval length,
 * and puts any leading surplus bases in an Extension qualifier, changing the annotation in place.
 */
package com.nordedex.plugins.ncbi.importexport.header;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.AnnotationQualifiers;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the sequence information that is included in the last <code>"note"</code> qualifier of
 * <code>"primer_bind"</code> annotations to an explicit binding sequence qualifier, and puts any
 * additional bases that are outside of the binding region into a new <code>"Extension"</code> qualifier.
 */
public final class PrimerNoteProcessor {
    private PrimerNoteProcessor() {}

    public static void processPrimers(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> primerAnnotations = SequenceUtilities.getAnnotationsOfType(annotations, "primer_bind");
        primerAnnotations.forEach(PrimerNoteProcessor::processNotes);
    }

    private static void processNotes(SequenceAnnotation primer) {
        List<SequenceAnnotationQualifier> notes = primer.getQualifiers().stream()
                .filter(q -> q.getName().equalsIgnoreCase("note"))
                .collect(Collectors.toList());

        if (notes.size() > 0) {
            processSequenceNote(notes.get(notes.size() - 1), primer);
        }
    }

    private static void processSequenceNote(SequenceAnnotationQualifier note, SequenceAnnotation primer) {
        String[] notes = note.getValue().split(";");

        for (String singleNote : notes) {
            // Entries with no colon or with more than one colon are ignored. The key is not
            // trimmed, so "sequence:ACG" matches while "sequence :ACG" does not; "sequence:"
            // splits to one part and is also skipped.
            String[] divided = singleNote.trim().split(":");

            if (divided.length == 2) {
                String key = divided[0];
                String value = divided[1];

                if (key.equalsIgnoreCase("sequence")) {
                    applyPrimerSequence(primer, value);
                }
            }
        }
    }

    private static void applyPrimerSequence(SequenceAnnotation primer, String sequenceNote) {
        List<SequenceAnnotationInterval> intervals = primer.getIntervals();
        // Only single-interval primers are handled; an annotation with more intervals throws
        // instead of being processed.
        if (intervals.size() > 1) {
            throw new IllegalStateException("Primers should not contain multiple intervals!");
        }
        String noteIsoformatted = sequenceNote.trim().toUpperCase();

        // A blank sequence value leaves the annotation unchanged.
        if (noteIsoformatted.length() == 0)
            return;

        int primerLen = intervals.get(0).getLength();
        // For a 10-base note AAGGCTTACG and a 7-base interval, difference is 3, so binding is
        // GCTTACG and Extension is AAG. Equal lengths give difference 0, the whole note as binding
        // and no Extension.
        int difference = Math.abs(noteIsoformatted.length() - primerLen);
        if (primerLen == 0) {
            // can't create the qualifier with zero valued range
            return;
        }
        String binding = noteIsoformatted.substring(difference);

        primer.setQualifier(AnnotationQualifiers.PRIMER_BINDING_SEQUENCE, binding);
        if (noteIsoformatted.length() > primerLen) {
            primer.setQualifier("Extension", noteIsoformatted.substring(0, difference));
        }
    }
}
