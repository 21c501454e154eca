/*
 * Turns an existing oligo source into a selectable option value. The description gives the binding
 * length, and Tm and GC content when they are found. `create` accepts only sources whose
 * nucleotide document is an `OligoSequenceDocument` with a non-empty binding sequence. It reads Tm
 * and GC from the primer annotation's qualifiers first, then from the annotated document's fields.
 * `getBindingSequence2` works out the bound sequence on its first call and caches it. When the
 * source is not an oligo document, it cuts the annotated region out of the reference sequence,
 * wrapping past the end and reverse-complementing reverse-strand annotations.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.QualifierKeys;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Utils;

/**
 * Option value for Document Options that allows the selection of an existing primer or probe of a list of candidates.
 */
public class ExistingOligoOptionValue extends Options.OptionValue{
    /**
     * Lazily filled cache for `getBindingSequence2`; it stays null until the first call, and later
     * calls return the same object.
     */
    private CharSequence boundSequence;
    private final DesignSource document;
    private final SequenceAnnotation annotation;


    /**
     * Private, so instances in this file come only from `create`; the label is passed as both the
     * first and second argument to the superclass constructor.
     */
    private ExistingOligoOptionValue(String label, String description, DesignSource originalDocument, SequenceAnnotation originalAnnotation) {
        super(label, label, description);
        this.document = originalDocument;
        this.annotation = originalAnnotation;
    }


    /**
     * Picks the bound sequence in order: the oligo document's own binding sequence, then the
     * region under the annotation, then the whole sequence of the source; the chosen value is
     * cached.
     */
    public CharSequence getBindingSequence2() {
        if (boundSequence == null) {
            if(document.getNucleotideDocument() instanceof OligoSequenceDocument) {
                boundSequence = ((OligoSequenceDocument)document.getNucleotideDocument()).getBindingSequence();
            }else if (annotation != null) {
                // Used only when the nucleotide document is not an oligo document but an
                // annotation was supplied, so the sequence comes from the annotation's location.
                boundSequence = extractSequence(document, annotation);
            } else {
                boundSequence = document.getCharSequence();
            }
        }
        return boundSequence;
    }

    public DesignSource getDocument() {
        return document;
    }

    public SequenceAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * An oligo document answers directly through its oligo type; otherwise the annotated
     * document's oligo-type field must equal the PROBE constant's string form.
     */
    public boolean isProbe() {
        if (document.getNucleotideDocument() instanceof OligoSequenceDocument) {
            return ((OligoSequenceDocument)document.getNucleotideDocument()).getOligoType() == OligoSequenceDocument.OligoType.PROBE;
        }
        else {
            Object oligoTypeField = document.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
            // The equals call is made on the constant's string, so a null or non-string field
            // value gives false rather than an exception.
            return OligoSequenceDocument.OligoType.PROBE.toString().equals(oligoTypeField);
        }
    }

    /**
     * @param optionName The name of the option
     * @param optionValue The document to be referenced. Its sequence document must be an OligoSequenceDocument
     * @return an option value describing the oligo's length, Tm and GC content
     */
    public static ExistingOligoOptionValue create(String optionName, DesignSource optionValue) throws DocumentOperationException {
        if(!(optionValue.getNucleotideDocument() instanceof OligoSequenceDocument)) {
            throw new IllegalArgumentException("Document must be an instance of OligoSequenceDocument");
        }
        OligoSequenceDocument oligo = (OligoSequenceDocument) optionValue.getNucleotideDocument();

        SequenceAnnotation annotation = oligo.getPrimerAnnotation();
        // Uses the binding sequence length, not the full document length, for both the empty check
        // and the "bp" figure in the description.
        int length = oligo.getBindingSequence().length();

        if(length == 0) {    // deleted zero-length primers cannot be used.
            // The exception is thrown before any option value is built, so callers never see an
            // option for a zero-length primer.
            throw new EmptyPrimerException(optionValue.getAnnotatedDocument());
        }

        Object tm = null;
        Object gcPercent = null;
        if(annotation != null) {
            tm = annotation.getQualifierValue(OligoSequenceDocument.TM_FIELD.getName());
            gcPercent = annotation.getQualifierValue("%GC");
        }

        AnnotatedPluginDocument annotatedDocument = optionValue.getAnnotatedDocument();
        // Document fields are consulted only when the annotated document's class is an oligo
        // document, and only to fill a Tm or GC value the annotation did not supply.
        if(OligoSequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            if(tm == null) {
                tm = annotatedDocument.getFieldValue(OligoSequenceDocument.TM_FIELD.getCode());
            }
            if(gcPercent == null) {
                gcPercent = optionValue.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.PERCENT_GC_FIELD.getCode());
            }
        }

        // For example, a 20-base oligo with Tm 60 and GC 50 gives "20bp, Tm: 60, GC: 50"; missing
        // values simply drop their part.
        String optionDescription = length + "bp";
        if(tm != null) {
            optionDescription += ", Tm: " + tm;
        }
        if (gcPercent != null) {
            optionDescription += ", GC: " + gcPercent;
        }
        return new ExistingOligoOptionValue(optionName, optionDescription, optionValue, annotation);
    }

    /**
     * Returns the residues under the first interval of the annotation, using 1-based inclusive
     * coordinates and treating the reference as circular when the interval runs past its end.
     */
    private static String extractSequence(DesignSource documentInformation, SequenceAnnotation annotation) {
        int documentLength = documentInformation.getSequenceLength();

        boolean isComplement = false;
        // Only the annotation's first interval is read; any further intervals do not affect the
        // result.
        int from = annotation.getIntervals().get(0).getFrom();
        int to = annotation.getIntervals().get(0).getTo();
        // A start greater than the end marks a reverse-strand annotation; the bounds are swapped
        // so slicing runs forward, and the result is reverse-complemented at the end.
        if(from > to) {
            isComplement = true;
            int temp = from;
            from = to;
            to = temp;
        }
        // Shifts both ends by whole sequence lengths until the start lies in 1..documentLength,
        // keeping the span's length unchanged; the end may still exceed documentLength.
        while(from < 1) {
            from += documentLength;
            to += documentLength;
        }
        while(from > documentLength) {
            from -= documentLength;
            to -= documentLength;
        }

        String oligoSequence = annotation.getQualifierValue(QualifierKeys.SEQUENCE);
        // Any qualifier value other than the empty string is returned as stored, with no slicing
        // and no reverse complement applied.
        if(!"".equals(oligoSequence)) {
            return oligoSequence;
        }
        CharSequence referenceSequence = documentInformation.getCharSequence();
        // For example, with a length of 100, from 95 and to 105, this joins residues 95–100
        // (indices 94..99) with residues 1–5 (indices 0..4), giving 11 bases.
        if(to > documentLength) {
            List<CharSequence> sequences = new ArrayList<>();
            sequences.add(referenceSequence.subSequence(from - 1, documentLength));
            sequences.add(referenceSequence.subSequence(0, to - documentLength));
            oligoSequence = CharSequenceUtilities.concatenate(sequences).toString();
        } else {
            oligoSequence = referenceSequence.subSequence(from - 1, to).toString();
        }
        if(isComplement) {
            oligoSequence = Utils.reverseComplement(oligoSequence);
        }
        return oligoSequence;
    }

    /**
     * Thrown when a <qqq>Primer</qqq> document that has a deleted primer sequence is used by the plugin.
     */
    public static class EmptyPrimerException extends DocumentOperationException {

        /**
         * Constructs the exception for the given primer document.
         *
         * @param emptyPrimerDoc the oligo document whose primer has zero length
         */
        public EmptyPrimerException(AnnotatedPluginDocument emptyPrimerDoc) {
            // The message is built by a static helper because it must be computed before the
            // superclass constructor runs; a non-oligo document makes construction itself throw
            // `IllegalArgumentException`.
            super(getMessageString(emptyPrimerDoc));
        }

        private static String getMessageString(AnnotatedPluginDocument emptyPrimerDoc) {
            if(!OligoSequenceDocument.class.isAssignableFrom(emptyPrimerDoc.getDocumentClass())) {
                throw new IllegalArgumentException("Cannot call this on a non-OligoSequenceDocument");
            }
            return "The primer document \"" + emptyPrimerDoc.getName() + "\" contains a zero-length primer. Such primers are not valid.";
        }
    }
}
