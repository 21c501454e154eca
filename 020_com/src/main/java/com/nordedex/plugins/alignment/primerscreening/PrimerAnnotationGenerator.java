/*
 * Finds, for each nucleotide sequence, the best forward and the best reverse primer match and
 * turns them into annotations. generateAnnotations extracts the nucleotide sequences and passes
 * them to findPrimerAnnotations. That method takes its primers from the options or, when none are
 * chosen, from a static cache of oligo documents that loadPrimerDocuments fills, leaving out
 * probes. Each primer is searched in the whole sequence and, when length-based trims are given,
 * also in the trimmed region. Qualifying matches compete for one forward slot and one reverse
 * slot, and createAnnotation turns each winner into a primer_bind or primer_bind_reverse
 * annotation.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.alignment.trimannotations.s;
import com.nordedex.utilities.C;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.an;

/**
 * Class which is responsible for generating primer annotations.
 */
public class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {

    @Override
    public String getHelp() {
        return "Annotates sequences with primers";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents; Integer.MAX_VALUE leaves the upper
        // count unbounded.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Always throws, so any caller that tries to build an action from this generator fails at
        // once.
        throw new RuntimeException("This generator isn't exposed anywhere so we shouldn't be calling this method!");
    }

    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents,
                                                              SelectionRange selectionRange, ProgressListener progressListener,
                                                              Options options) throws DocumentOperationException {
        // ProgressListener.EMPTY means sequence extraction reports no progress; the caller's
        // listener is kept for the primer search.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // The cast assumes the options came from getOptions; any other Options subclass throws
        // ClassCastException here.
        PrimerAnnotationOptions primerOptions = (PrimerAnnotationOptions) options;
        // Passing null trims means each sequence is searched only as a whole.
        return findPrimerAnnotations(progressListener, primerOptions, sequences, null);
    }

    /**
     * Returns one annotation list per input sequence, in input order, each holding at most one
     * forward and at most one reverse annotation; a sequence with no qualifying match gets an
     * empty list. lengthBasedTrims may be null.
     */
    public static List<List<SequenceAnnotation>> findPrimerAnnotations(ProgressListener progressListener, PrimerAnnotationOptions primerOptions, List<SequenceDocument> sequences, s lengthBasedTrims) throws DocumentOperationException {
        // An empty primer selection falls back to every non-probe oligo in the database, which may
        // block until the cache has been filled.
        List<AnnotatedPluginDocument> primerDocs = primerOptions.getPrimerDocuments().size() > 0 ? primerOptions.getPrimerDocuments() : loadPrimerDocuments(progressListener);

        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();

        // One subtask per sequence, so progress advances evenly by sequence count.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, sequences.size());
        for (SequenceDocument sequence : sequences) {
            compositeProgress.beginSubtask("Searching for primers in " + sequence.getName());
            int sequenceLength = sequence.getSequenceLength();

            // Best forward and best reverse matches so far, each paired with the primer document
            // it came from; these are reset for every sequence.
            an.a forward = null;
            AnnotatedPluginDocument forwardDoc = null;
            an.a reverse = null;
            AnnotatedPluginDocument reverseDoc = null;

            for (AnnotatedPluginDocument primerDoc : primerDocs) {
                String primer = ((SequenceDocument) primerDoc.getDocument()).getSequenceString();

                an finder = new an(primer, primerOptions.getMaxMismatches(), true, true, false, true);

                // A pass with a false flag searches the full sequence. A pass with a true flag
                // searches the trimmed region, and it is skipped when no trims were given or both
                // trim amounts are zero.
                for(boolean useTrimmedRegion : a.a) {
                    SequenceCharSequence searchSeq = sequence.getCharSequence();
                    boolean isTrimmed = false;
                    if(useTrimmedRegion) {
                        if(lengthBasedTrims == null || (lengthBasedTrims.b == 0 && lengthBasedTrims.a == 0)) {
                            continue;
                        }
                        isTrimmed = true;
                        // Cuts lengthBasedTrims.a bases from the start and lengthBasedTrims.b from
                        // the end; for example, a 500-base sequence with a=20 and b=30 is searched
                        // over positions 20 to 469.
                        searchSeq = searchSeq.subSequence(lengthBasedTrims.a, searchSeq.length() - lengthBasedTrims.b);
                    }
                    an.a result = finder.a(searchSeq);
                    // Integer division: a 21-base primer gives 10, so a match must span at least
                    // 11 bases unless its position passes the half-sequence test below.
                    int minimumOverlap = primer.length() / 2;
                    // Matches in the trimmed region need at least 5 bases whatever the option
                    // says, so a minLength of 1 becomes 5 there.
                    int minimumMatchLength = isTrimmed ? Math.max(primerOptions.getMinLength(), 5) : primerOptions.getMinLength();
                    if (result != null && result.a_2.getLength() >= minimumMatchLength) {
                        if(isTrimmed) {
                            // Shift the match back into the coordinates of the untrimmed sequence
                            result = new an.a(result.a_2.offsetBy(lengthBasedTrims.a), result.a,
                                    result.b);
                        }
                        // A match whose b is directed left is treated as reverse. It is kept only
                        // if it is longer than minimumOverlap or ends past the sequence midpoint.
                        // A forward match instead needs that length or a start before the
                        // midpoint.
                        if (result.b.isDirectedLeft()) {
                            // Reverse complement primer
                            if (result.a_2.getLength() > minimumOverlap || result.a_2.getMaxInclusive() > sequenceLength / 2) {
                                // Among reverse matches the leftmost start wins, then the later
                                // end, then the smaller a; on a full tie the first primer found is
                                // kept. For example, a match at 250..270 beats one at 260..280.
                                if (reverse == null) {
                                    reverse = result;
                                    reverseDoc = primerDoc;
                                } else if(result.a_2.getMin() < reverse.a_2.getMin() ||
                                        (result.a_2.getMin() == reverse.a_2.getMin() &&
                                                (result.a_2.getMaxInclusive() > reverse.a_2.getMaxInclusive() ||
                                                        ((result.a_2.getMaxInclusive() == reverse.a_2.getMaxInclusive() && result.a < reverse.a))))) {
                                    reverse = result;
                                    reverseDoc = primerDoc;
                                }
                            }
                        } else {
                            // Forward primer
                            if (result.a_2.getLength() > minimumOverlap || result.a_2.getMin() < sequenceLength / 2) {
                                // Among forward matches the later end wins, then the earlier
                                // start, then the smaller a; on a full tie the earlier primer is
                                // kept. So the forward match reaching furthest right is chosen.
                                if (forward == null) {
                                    forward = result;
                                    forwardDoc = primerDoc;
                                } else if(result.a_2.getMaxInclusive() > forward.a_2.getMaxInclusive() ||
                                        (result.a_2.getMaxInclusive() == forward.a_2.getMaxInclusive() &&
                                                (result.a_2.getMin() < forward.a_2.getMin() ||
                                                        (result.a_2.getMin() == forward.a_2.getMin() && result.a < forward.a)))) {
                                    forward = result;
                                    forwardDoc = primerDoc;
                                }
                            }
                        }
                    }
                }
            }

            // Forward is added before reverse, so a lone reverse annotation sits at index 0.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            if (forward != null) {
                annotations.add(createAnnotation(forward, forwardDoc, false));
            }
            if (reverse != null) {
                annotations.add(createAnnotation(reverse, reverseDoc, true));
            }
            results.add(annotations);
        }
        return results;
    }

    /**
     * Builds the annotation for one match; isReverse swaps the 5' and 3' end flags and selects the
     * primer_bind_reverse type.
     */
    private static SequenceAnnotation createAnnotation(an.a match, AnnotatedPluginDocument primerDoc, boolean isReverse) throws DocumentOperationException {
        String bindingSequence;
        // Oligo documents supply their binding sequence in upper case, and other sequence
        // documents use their full sequence string. The length of this string decides the end flag
        // below.
        if (OligoSequenceDocument.class.isAssignableFrom(primerDoc.getDocumentClass())) {
            OligoSequenceDocument oligoSequenceDocument = (OligoSequenceDocument) primerDoc.getDocument();

            bindingSequence = oligoSequenceDocument.getBindingSequence().toString().toUpperCase();
        } else {
            bindingSequence = ((SequenceDocument)primerDoc.getDocument()).getSequenceString();
        }

        // Adding 1 to the min and using the exclusive max turns zero-based half-open bounds into
        // one-based inclusive ones; for example, min 0 with max-exclusive 20 becomes 1 to 20.
        int from = match.a_2.getMin() + 1;
        int to = match.a_2.getMaxExclusive();

        SequenceAnnotationInterval.Direction direction = match.b.isDirectedLeft() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        // Start flag is true when match.b begins after 0, and end flag when match.b ends before
        // the binding sequence length.
        boolean isStart5Prime = match.b.getMin() > 0;
        boolean isEnd3Prime = match.b.getMaxExclusive() < bindingSequence.length();

        // Swaps the start and end flags through a temporary for reverse matches.
        if(isReverse) {
            boolean isEnd5Prime = isEnd3Prime;
            isEnd3Prime = isStart5Prime;
            isStart5Prime = isEnd5Prime;
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(from, to, direction, isStart5Prime, isEnd3Prime);
        SequenceAnnotation annotation = new SequenceAnnotation(primerDoc.getName(), isReverse ? "primer_bind_reverse" : "primer_bind", new SequenceAnnotationInterval[]{interval});
        annotation.setQualifier(C.h, bindingSequence);
        // Stored as text; for example, an a of 2 becomes "2".
        annotation.setQualifier("Mismatches", "" + match.a);
        return annotation;

    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new PrimerAnnotationOptions();
    }

    /**
     * Shared static cache, so after the whole database has been searched once, later calls skip
     * the wait below.
     */
    private static DocumentSearchCache<OligoSequenceDocument> primerCache = DocumentSearchCache.getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);
    private static List<AnnotatedPluginDocument> loadPrimerDocuments(ProgressListener displayUserMessagesPL) throws DocumentOperationException {
        List<AnnotatedPluginDocument> allOligos;
        // While the cache is incomplete, this polls up to 60000 times at 100 ms intervals for the
        // first documents-updated event.
        if(!primerCache.hasSearchedEntireDatabase()) {
            displayUserMessagesPL.setMessage("Getting primer documents");
            displayUserMessagesPL.setIndeterminateProgress();

            // Written by the listener and read by the polling loop, hence an AtomicBoolean; any
            // single update counts as populated.
            final AtomicBoolean populated = new AtomicBoolean(false);
            primerCache.addDocumentsUpdatedListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    populated.set(true);
                }
            });

            for(int i = 0; i < 60000; i++) {
                if(populated.get()) {
                    break;
                }
                ThreadUtilities.sleep(100);
            }
            // Throws if no update arrived before the loop ran out.
            if(populated.get()) {
                allOligos = primerCache.getDocuments();
            } else {
                throw new DocumentOperationException("Primer database still not initialised after 10 minutes");
            }
        } else {
            allOligos = primerCache.getDocuments();
        }

        List<AnnotatedPluginDocument> primerDocs = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument annotatedPluginDocument : allOligos) {
            // Drops documents whose oligo type equals the string form of PROBE; a document with no
            // type value is kept as a primer.
            Object oligoType = annotatedPluginDocument.getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
            if(oligoType != null && oligoType.equals(OligoSequenceDocument.OligoType.PROBE.toString())) {
                continue;
            }
            primerDocs.add(annotatedPluginDocument);
        }
        return primerDocs;
    }
}
