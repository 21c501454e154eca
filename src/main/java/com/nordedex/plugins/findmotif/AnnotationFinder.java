/*
 * Searches each sequence document for a motif and turns every hit into its own annotation.
 * findAnnotations first compiles the motif into a forward regex pattern, plus a reverse-complement
 * pattern for nucleotides. It then passes both patterns, per document, to a StrandSearch, which
 * supplies one IntervalSearch per strand. Their intervals are wrapped as annotations that carry
 * the configured name and type. The result is a list of annotation lists, parallel to the document
 * list given to the constructor.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;

/**
 * Holds the documents to search and the name and type stamped on every annotation it creates; one
 * finder serves one run over a fixed document list.
 */
class AnnotationFinder {
    private final List<SequenceDocument> documents;
    private final String annotationType;
    private final String annotationName;

    AnnotationFinder(List<SequenceDocument> documents, String annotationType, String annotationName) {
        this.documents = documents;
        this.annotationType = annotationType;
        this.annotationName = annotationName;
    }

    List<List<SequenceAnnotation>> findAnnotations(String motifPattern, Boolean interpretAmbiguities, SequenceType type) throws DocumentOperationException {
        // With no documents, the motif is never compiled, so even an invalid pattern raises no
        // error here.
        if(documents.isEmpty()) {
            return Collections.emptyList();
        }
        Pattern forwardPattern = SequenceUtilities.getForwardRegexPatternForSequence(motifPattern, type, interpretAmbiguities);
        // A null pattern from the compiler means the motif contains characters outside the
        // alphabet of the sequence type, so the user gets the list of allowed codes instead of a
        // search.
        if (forwardPattern == null) {
            throw new DocumentOperationException(illegalSymbolsMessage(motifPattern, type));
        }
        // The reverse pattern is null for amino acid motifs, and the searches treat a null pattern
        // as "no reverse hits".
        return annotateStrands(forwardPattern, reverseComplementPattern(motifPattern, interpretAmbiguities, type));
    }

    // Only nucleotide motifs have a reverse strand to search.
    private Pattern reverseComplementPattern(String motifPattern, Boolean interpretAmbiguities, SequenceType type) {
        // The motif is reverse-complemented as plain text first and then compiled like a forward
        // motif, so ambiguity handling is the same on both strands.
        return type == SequenceType.NUCLEOTIDE ?
                SequenceUtilities.getForwardRegexPatternForSequence(Utils.reverseComplementWithGaps(motifPattern), type, interpretAmbiguities):
                null;
    }

    private static String illegalSymbolsMessage(String motifPattern, SequenceType stype) {
        List<String> validSymbols = validSymbols(stype);
        return "The motif '" + motifPattern + "' contains illegal " + stype.getName() + " symbols. " +
                "Valid symbols are: " + StringUtilities.join("", validSymbols);
    }

    /**
     * Collects the code of every state of the sequence type, in the order the type lists them; the
     * message joins them with no separator.
     */
    private static List<String> validSymbols(SequenceType stype) {
        List<String> validSymbols = new ArrayList<String>(stype.getStateCount());
        for (State state : stype.getStates()) {
            validSymbols.add(state.getCode());
        }
        return validSymbols;
    }

    /**
     * Adds one entry per document, even when it has no hits, so position i of the result always
     * belongs to document i of the list.
     */
    private List<List<SequenceAnnotation>> annotateStrands(Pattern forward, Pattern reverse) {
        List<List<SequenceAnnotation>> annotationLists = new ArrayList<List<SequenceAnnotation>>();
        for (SequenceDocument document : documents) {
            annotationLists.add(annotateDocument(forward, reverse, document));
        }
        return annotationLists;
    }

    /**
     * Each interval becomes a separate single-interval annotation, so a motif found five times
     * yields five annotations rather than one annotation with five intervals.
     */
    private List<SequenceAnnotation> annotateDocument(Pattern forward, Pattern reverse, SequenceDocument document) {
        List<SequenceAnnotationInterval> intervals = findIntervals(forward, reverse, document.getCharSequence());
        List<SequenceAnnotation> documentAnnotations = new ArrayList<SequenceAnnotation>();
        if (intervals.size() > 0) {
            for (SequenceAnnotationInterval interval : intervals) {
                SequenceAnnotation annotation = new SequenceAnnotation(annotationName, annotationType);
                annotation.addInterval(interval);
                documentAnnotations.add(annotation);
            }
        }
        return documentAnnotations;
    }


    /**
     * Forward-strand hits come first, then reverse-strand hits, each group in order of position,
     * so the combined list is not sorted by position overall.
     */
    List<SequenceAnnotationInterval> findIntervals(Pattern forward, Pattern reverse, CharSequence sequence) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        StrandSearch strandSearch = new StrandSearch(forward, reverse, sequence);
        result.addAll(strandSearch.forwardSearch().findIntervals());
        result.addAll(strandSearch.reverseSearch().findIntervals());
        return result;
    }
}
