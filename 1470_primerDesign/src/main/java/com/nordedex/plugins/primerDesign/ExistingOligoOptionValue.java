/*
 * Represents an existing oligo document as a selectable option value, keeping the document and the
 * annotation that bounds the oligo. The description shows the binding length, plus Tm and GC when
 * those are available. Instances come only from create, which requires an OligoSequenceDocument
 * and rejects zero-length primers. getSequence computes the binding sequence lazily and caches it;
 * for annotations, extractSequence maps 1-based, possibly reversed and wrapping coordinates onto
 * the document sequence.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.PrimerUtilities;

import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.Utils;

public class ExistingOligoOptionValue extends Options.OptionValue {

    private final OligoDocument sourceDocument;
    private final SequenceAnnotation annotation;
    /**
     * Null until the first getSequence call and never cleared afterwards, so later changes to the
     * document are not reflected.
     */
    private CharSequence cachedSequence;

    private ExistingOligoOptionValue(String name, String description, OligoDocument document,
                                     SequenceAnnotation annotation) {
        // The name is passed twice, so it serves as both the option's name and its label.
        super(name, name, description);
        this.sourceDocument = document;
        this.annotation = annotation;
    }

    /**
     * Returns the sequence of the oligo as it appears when bound to a target
     *
     * @return The oligo sequence
     */
    public CharSequence getSequence() {
        if(cachedSequence == null) {
        // Source priority: an OligoSequenceDocument's binding sequence first, then the
        // annotation's region, then the whole document sequence.
        if(sourceDocument.getDocument() instanceof OligoSequenceDocument) {
            cachedSequence = ((OligoSequenceDocument) sourceDocument.getDocument()).getBindingSequence();
        }
        else if(annotation != null) {
                cachedSequence = extractSequence(sourceDocument, annotation);
        }
        else {
                cachedSequence = sourceDocument.getSequence();
        }
        }
        return cachedSequence;
    }

    /**
     * @return The document the oligo represented by this OptionValue comes from
     */
    public OligoDocument getSourceDocument() {
        return sourceDocument;
    }

    /**
     * @return The annotation on the source document that defines the bounds of the oligo represented by this OptionValue
     */
    public SequenceAnnotation getAnnotation() {
        return annotation;
    }

    public boolean isProbe() {
        if(sourceDocument.getDocument() instanceof OligoSequenceDocument) {
            return ((OligoSequenceDocument) sourceDocument.getDocument()).getOligoType() == OligoSequenceDocument.OligoType.PROBE;
        }
        // For other document types, the annotated document's oligo-type field is compared with
        // PROBE's string form.
        Object oligoType = sourceDocument.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
        return OligoSequenceDocument.OligoType.PROBE.toString().equals(oligoType);
    }

    /**
     * Create a new ExistingOligoOptionValue
     *
     * @param labelBase The string used as a prefix for the label
     * @param document The document to create the OptionValue from
     * @return The newly created ExistingOligoOptionValue
     */
    public static ExistingOligoOptionValue create(String labelBase, OligoDocument document) throws DocumentOperationException {
        if(document.getDocument() instanceof OligoSequenceDocument) {
            OligoSequenceDocument sequenceDocument = (OligoSequenceDocument)document.getDocument();
            
            SequenceAnnotation primerAnnotation = sequenceDocument.getPrimerAnnotation();
            int length = sequenceDocument.getBindingSequence().length();
            // A zero-length binding sequence is rejected with EmptyPrimerException before any
            // label is built.
            if(length == 0) {
                throw new EmptyPrimerException(document.getAnnotatedDocument());
            }
            Object tm = null;
            Object gc = null;
            // Annotation qualifiers are read first; the document's own fields fill in only what
            // they lack, and only when the document class is an OligoSequenceDocument.
            if (primerAnnotation != null) {
                tm = primerAnnotation.getQualifierValue(OligoSequenceDocument.TM_FIELD.getName());
                gc = primerAnnotation.getQualifierValue("%GC");
            }
            AnnotatedPluginDocument annotatedDocument = document.getAnnotatedDocument();
            if(OligoSequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                if(tm == null) {
                    tm = annotatedDocument.getFieldValue(OligoSequenceDocument.TM_FIELD.getCode());
                }
                if(gc == null) {
                    gc = document.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.PERCENT_GC_FIELD.getCode());
                }
            }
            StringBuilder sb = new StringBuilder();
            // Example: a 20-base binding sequence with Tm 58.1 and GC 50 gives "20bp, Tm: 58.1,
            // GC: 50"; a missing value simply omits its part.
            sb.append(length).append("bp");
            if (tm != null) {
                sb.append(", Tm: ").append(tm);
            }
            if (gc != null) {
                sb.append(", GC: ").append(gc);
            }
            return new ExistingOligoOptionValue(labelBase, sb.toString(), document, primerAnnotation);
        }
        throw new IllegalArgumentException("Document must be an instance of OligoSequenceDocument");
    }

    private static String extractSequence(OligoDocument primerDoc, SequenceAnnotation oligoAnnotation) {
        int docLength = primerDoc.getSequenceLength();
        // Only the first interval is used, with from/to treated as 1-based inclusive positions, as
        // the later subSequence(regionStart - 1, regionEnd) shows.
        int regionStart = oligoAnnotation.getIntervals().get(0).getFrom();
		int regionEnd = oligoAnnotation.getIntervals().get(0).getTo();
        boolean isReversed;
        // A from greater than to marks a reverse-strand oligo; the ends are swapped so start <=
        // end, and the result is reverse-complemented at the end.
        if(regionStart > regionEnd) {
            isReversed = true;
            int temp = regionStart;
            regionStart = regionEnd;
            regionEnd = temp;
        } else {
            isReversed = false;
        }
		// Both ends shift by whole document lengths until the start lies within 1..docLength,
		// which keeps the span length unchanged; the end may still pass docLength.
		while(regionStart < 1) {
            regionStart += docLength;
            regionEnd += docLength;
        }
        while(regionStart > docLength) {
            regionStart -= docLength;
            regionEnd -= docLength;
		}

        // A non-empty binding-sequence qualifier is returned as is, which skips both the
        // coordinate extraction and the reverse complement.
        String bindingSequence = oligoAnnotation.getQualifierValue(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER);
        if(!"".equals(bindingSequence)) {
            return bindingSequence;
        }


        CharSequence sequence = primerDoc.getSequence();
        String result;
        if(regionEnd > docLength) {
            // Wrap-around case: with docLength 100, start 95 and end 110, this joins positions
            // 95..100 with 1..10, giving 16 characters.
            List<CharSequence> parts = Arrays.asList(sequence.subSequence(regionStart - 1, docLength), sequence.subSequence(0, regionEnd - docLength));
            result = CharSequenceUtilities.concatenate(parts).toString();
        } else {
            result = sequence.subSequence(regionStart - 1, regionEnd).toString();
        }

        if(isReversed) {
            // Reverse-strand oligos are reported as their reverse complement, so the result reads
            // 5' to 3' as bound.
            return Utils.reverseComplement(result);
        }

        return result;
    }

    /**
     * A DocumentOperationException whose message names the offending primer document.
     */
    public static class EmptyPrimerException extends DocumentOperationException {

        public EmptyPrimerException(AnnotatedPluginDocument emptyPrimerDoc) {
            super(getMessageString(emptyPrimerDoc));
        }

        private static String getMessageString(AnnotatedPluginDocument emptyPrimerDoc) {
            // Constructing this exception for a non-oligo document throws IllegalArgumentException
            // instead.
            if(!OligoSequenceDocument.class.isAssignableFrom(emptyPrimerDoc.getDocumentClass())) {
                throw new IllegalArgumentException("Cannot call this on a non-OligoSequenceDocument");
            }
            return "The primer document \"" + emptyPrimerDoc.getName() + "\" contains a zero-length primer. Such primers are not valid.";
        }
    }
}
