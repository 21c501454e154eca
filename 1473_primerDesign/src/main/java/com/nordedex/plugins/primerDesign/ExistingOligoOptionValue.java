/*
 * Builds option values that offer an existing primer or probe sequence as a choice, each with a
 * short description of its length, melting temperature and GC content. create is the entry point:
 * it finds or checks the binding annotation, takes the length and the Tm and GC text from
 * annotation qualifiers or document fields, and returns null when the annotation is unusable.
 * getSequence works out the binding sequence lazily, trying first an oligo document's own binding
 * sequence, then the annotation's region via getBindingSequence2, and otherwise the whole
 * sequence.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.C;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.Utils;

class ExistingOligoOptionValue extends Options.OptionValue {


    /**
     * Cached binding sequence; it stays null until getSequence first runs.
     */
    private CharSequence sequence;
    private SequenceSource source;
    private final SequenceAnnotation annotation;

    private ExistingOligoOptionValue(String name, String description, SequenceSource source, SequenceAnnotation annotation) {
        super(name, name, description);
        this.source = source;
        this.annotation = annotation;
    }

    /**
     * Resolves the sequence on the first call and caches it. The three cases follow those in
     * create: an oligo document wins over any annotation, and the whole sequence is used only when
     * no annotation was kept.
     */
    public CharSequence getSequence() {
        if (sequence == null) {
            if(source.getSequenceDocument() instanceof OligoSequenceDocument) {
                sequence = ((OligoSequenceDocument)source.getSequenceDocument()).getBindingSequence();
            }
            else if(annotation != null) {
                sequence = getBindingSequence2(source, annotation);
            }
            else {
                sequence = source.getCharSequence();
            }
        }
        return sequence;
    }

    public SequenceSource getSource() {
        return source;
    }

    /**
     * An oligo document reports its type directly. Otherwise the annotated document's oligo type
     * field is compared with the string form of PROBE, so a missing field gives false.
     */
    public boolean isProbe() {
        if(source.getSequenceDocument() instanceof OligoSequenceDocument) {
            return ((OligoSequenceDocument)source.getSequenceDocument()).getOligoType() == OligoSequenceDocument.OligoType.PROBE;
        }
        //noinspection unchecked
        Object type = source.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
        return OligoSequenceDocument.OligoType.PROBE.toString().equals(type);
    }

    /**
     *
     * @param name Name of the option
     * @param source the source for the option
     * @param annotation the {@link SequenceAnnotation} that defines the binding region.  Optional.
     * @return an ExistingOligoOptionValue, or null if the SequenceAnnotation is not valid
     */
    static ExistingOligoOptionValue create(String name, SequenceSource source, SequenceAnnotation annotation) {
        // The length is the oligo's binding sequence length; failing that, the first interval
        // length of a given or found annotation; failing that, the whole sequence length. For
        // example, a 20 bp primer_bind annotation on a 500 bp sequence gives 20.
        int length;
        if(source.getSequenceDocument() instanceof OligoSequenceDocument) {
            length = ((OligoSequenceDocument)source.getSequenceDocument()).getBindingSequence().length();
        }
        else {
            if(annotation == null) {
                annotation = findAnnotation(source);
            }
            if(annotation != null) {
                // An annotation that fails the checks, whether supplied or found, makes the whole
                // option unavailable instead of falling back to the full sequence.
                if(!isValidAnnotation(source, annotation)) {
                    return null;
                }
                length = annotation.getIntervals().get(0).getLength();
            }
            else {
                length = source.getSequenceLength();
            }
        }
        // Annotation qualifiers take precedence. Document fields are read only when the document
        // is an oligo document and the matching qualifier was missing.
        Object tm = null;
        Object gc = null;
        if(annotation != null) {
            tm = annotation.getQualifierValue(OligoSequenceDocument.TM_FIELD.getName());
            gc = annotation.getQualifierValue(OligoSequenceDocument.PERCENT_GC_FIELD.getName());
        }
        AnnotatedPluginDocument annotatedDocument = source.getAnnotatedDocument();
        if(OligoSequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            if(tm == null) {
                tm = annotatedDocument.getFieldValue(OligoSequenceDocument.TM_FIELD.getCode());
            }
            if(gc == null) {
                gc = source.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.PERCENT_GC_FIELD.getCode());
            }
        }
        // For example, length 20 with Tm 58.2 and GC 50 gives "20bp, Tm: 58.2, GC: 50"; a missing
        // value is left out of the text.
        String description = length+"bp";
        if(tm != null) {
            description += ", Tm: "+tm;
        }
        if(gc != null) {
            description += ", GC: "+gc;
        }
        return new ExistingOligoOptionValue(name, description, source, annotation);
    }

    /**
     * Picks the binding annotation only when the choice is unambiguous. A sole primer_bind,
     * primer_bind_reverse or DNA probe bind annotation is returned whatever its extent. When there
     * are several, only those whose first interval spans the whole sequence from 1 to its length
     * count. If two such candidates differ in type or direction the result is null; otherwise the
     * last one is kept. No candidates gives null.
     */
    private static SequenceAnnotation findAnnotation(SequenceSource source) {
        SequenceAnnotation bestMatch = null;
        List<SequenceAnnotation> potentialMatches = new ArrayList<SequenceAnnotation>();
        potentialMatches.addAll(SequenceUtilities.getAnnotationsOfType(source.getAnnotations(), "primer_bind"));
        potentialMatches.addAll(SequenceUtilities.getAnnotationsOfType(source.getAnnotations(), "primer_bind_reverse"));
        potentialMatches.addAll(SequenceUtilities.getAnnotationsOfType(source.getAnnotations(), "DNA probe bind"));
        if(potentialMatches.size() == 1) {
            return potentialMatches.get(0);
        }
        for(SequenceAnnotation annotation : potentialMatches) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            if(interval.getLength() == source.getSequenceLength()
                    && interval.getMinimumIndex() == 1
                    && interval.getMaximumIndex() == source.getSequenceLength()) {
                if(bestMatch != null) {
                    if(!bestMatch.getType().equals(annotation.getType()) || interval.getDirection() != bestMatch.getIntervals().get(0).getDirection()) {
                        return null;
                    }
                }
                bestMatch = annotation;
            }
        }
        return bestMatch;
    }

    /**
     * Returns the annotation's binding sequence in the annotation's own orientation. A reversed
     * interval (from > to) is swapped and marked as reversed, then both ends are shifted by whole
     * sequence lengths until from lies in 1..length. For example, from -5 to 5 on a 100 bp
     * sequence becomes 95 to 105.
     */
    static String getBindingSequence2(SequenceSource source, SequenceAnnotation annotation) {
        int sourceLength = source.getSequenceLength();
        int from = annotation.getIntervals().get(0).getFrom();
        int to = annotation.getIntervals().get(0).getTo();
        boolean reverse = false;
        if(from > to) {
            int temp = from;
            from = to;
            to = temp;
            reverse = true;
        }
            
        while(from < 1) {
            from += sourceLength;
            to += sourceLength;
        }
        while(from > sourceLength) {
            from -= sourceLength;
            to -= sourceLength;
        }
        // A non-empty value of this qualifier is returned as stored, which skips both extraction
        // and reverse complementing.
        String binding = annotation.getQualifierValue(C.h);
        if(!"".equals(binding)) {
            return binding;
        }
        CharSequence sequence = source.getCharSequence();
        String result;
        // A region that runs past the end wraps to the start: 95 to 105 on a 100 bp sequence joins
        // bases 95-100 with bases 1-5, giving 11 bases.
        if(to > sourceLength) {
            result = CharSequenceUtilities.concatenate(Arrays.asList(sequence.subSequence(from-1, sourceLength), sequence.subSequence(0, to-sourceLength))).toString();
        }
        else {
            result = sequence.subSequence(from-1, to).toString();
        }
        // Reverse-strand annotations are returned as the reverse complement of the forward text.
        if(reverse) {
            return Utils.reverseComplement(result);
        }
        return result;
    }

    /**
     * Accepts an annotation only when the sequence is non-empty, the type is one of the three
     * binding types, there is at least one interval and all intervals equal the first, and, on a
     * linear sequence, that interval lies inside 1..length. On a circular sequence the interval
     * may extend past the ends.
     */
    private static boolean isValidAnnotation(SequenceSource source, SequenceAnnotation annotation) {
        if(source.getSequenceLength() == 0) {
            return false;
        }
        boolean isTypeCorrect = annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse") ||
                annotation.getType().equals("DNA probe bind");
        SequenceAnnotationInterval intervalOut = null;
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

        if(!isTypeCorrect || intervals.isEmpty()) {
            return false;
        }
        if(!(intervals.size() < 1)) {
            for(SequenceAnnotationInterval interval : intervals) {
                if (intervalOut == null) {
                    intervalOut = interval;
                    continue;
                }

                if (!intervalOut.equals(interval)) {
                    return false;   //If there is more than 1 binding region then this is not an oligo annotation.
                }
            }
        }
        if(!source.getSequenceDocument().isCircular() && (intervalOut.getMinimumIndex() < 1 || intervalOut.getMaximumIndex() > source.getSequenceLength())) {
            return false;
        }
        return true;
    }

}
