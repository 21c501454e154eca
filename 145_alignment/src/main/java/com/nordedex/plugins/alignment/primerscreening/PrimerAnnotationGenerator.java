/*
 * Finds, for each nucleotide sequence, the best-placed forward and reverse primer matches and
 * turns each into a sequence annotation. generateAnnotations extracts the sequences and hands them
 * to findPrimerAnnotations. That method takes primers from the options or, when none are selected,
 * from a static cache of oligo documents with probes filtered out. Each primer's matcher, built
 * and cached by PrimerAnnotationOptions, runs on the whole sequence and, when trim offsets apply,
 * also on the trimmed region. createPrimerAnnotation then converts the winning forward and reverse
 * matches, giving one inner list per sequence in input order.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.blast.SequenceMatcher;
import com.nordedex.geneious.common.privateapi.Booleans;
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
import com.nordedex.plugins.alignment.trimannotations.TrimOffsets;
import com.nordedex.utilities.AnnotationQualifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Annotates Sequences with their primers
 *
 */
public class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Static, so every generator instance shares it; getPrimerDocuments blocks on it until it has
     * searched the whole database.
     */
    private static DocumentSearchCache<OligoSequenceDocument> primerDocumentCache = DocumentSearchCache.getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);

    public String getHelp() {
        return "Annotates sequences with primers";
    }

    /**
     * Accepts one or more nucleotide sequence documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    public GeneiousActionOptions getActionOptions() {
        // Always throws, so nothing may ask this generator for action options.
        throw new RuntimeException("This generator isn't exposed anywhere so we shouldn't be calling this method!");
    }

    /**
     * The selection range is ignored and no trim offsets are passed, so only the full sequences
     * are searched.
     */
    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotateMe, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // Sequence loading reports to an empty listener, so it shows no progress.
        List<? extends SequenceDocument> sequences = SequenceUtilities.getSequences(annotateMe, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        return findPrimerAnnotations(progressListener, (PrimerAnnotationOptions)_options, sequences, null);
    }

    /**
     * Returns one list per input sequence holding at most one forward annotation followed by at
     * most one reverse annotation. trimOffsets may be null; when set, primers are also matched
     * inside the region left after cutting start bases from the front and end bases from the back.
     */
    public static List<List<SequenceAnnotation>> findPrimerAnnotations(ProgressListener progressListener, PrimerAnnotationOptions _options, List<? extends SequenceDocument> sequences, TrimOffsets trimOffsets) throws DocumentOperationException {
        List<AnnotatedPluginDocument> primers;

        // An empty selection means every non-probe primer document in the database is tried.
        if(_options.getSelectedPrimers().size() > 0) {
            primers = _options.getSelectedPrimers();
        } else {
            primers = getPrimerDocuments(progressListener);
        }

        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();

        // One subtask per sequence, so progress advances evenly by sequence count.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, sequences.size());
        for (SequenceDocument sequenceDocument : sequences) {
            progress.beginSubtask("Searching for primers in " + sequenceDocument.getName());
            int sequenceLength = sequenceDocument.getSequenceLength();
            // best5 tracks the forward (left-to-right) winner and best3 the reverse winner, each
            // with the primer document that produced it.
            SequenceMatcher.Match best5Match = null;
            AnnotatedPluginDocument best5Document = null;
            SequenceMatcher.Match best3Match = null;
            AnnotatedPluginDocument best3Document = null;

            for(AnnotatedPluginDocument primerDoc : primers) {
                // A null matcher marks a primer too short to search (under four bases), so it is
                // skipped.
                SequenceMatcher matcher = _options.getMatcher(primerDoc);
                if(matcher == null) {
                    continue;
                }

                // Each primer gets a pass over the full sequence and, when trimming applies, a
                // pass over the trimmed subsequence; both passes compete for the same best slots.
                for(boolean trimmed : Booleans.BOTH_VALUES) {
                    SequenceCharSequence charSequence = sequenceDocument.getCharSequence();
                    if(trimmed) {
                        // With no offsets, or both zero, the trimmed pass would repeat the
                        // untrimmed one.
                        if(trimOffsets == null || (trimOffsets.end == 0 && trimOffsets.start == 0)) {
                            continue;
                        }
                        // For a 100-base sequence with start 10 and end 5 this is subSequence(10,
                        // 95), covering bases 10 to 94.
                        charSequence = charSequence.subSequence(trimOffsets.start, charSequence.length() - trimOffsets.end);
                    }

                    SequenceMatcher.Match match = matcher.findBestMatch(charSequence);
                    // halfLength is half the full primer length, rounded down; a 21-base primer
                    // gives 10.
                    int rawLength = matcher.getQuery().length();
                    int halfLength = rawLength / 2;
                    int minLen = _options.getMinLength();
                    if(trimmed) {
                        minLen = Math.max(minLen, 5); // Matches within the trimmed region need at least 5 bases
                    }
                    // Matches shorter than minLen are dropped; a match can be shorter than the
                    // primer when only part of the primer aligns.
                    if(match != null && match.targetInterval.getLength() >= minLen) {
                        if(trimmed) {
                            // Trimmed-pass coordinates are shifted back onto the full sequence,
                            // e.g. a match at 0..19 with start 10 becomes 10..29, so both passes
                            // compare in the same frame.
                            match = new SequenceMatcher.Match(match.targetInterval.offsetBy(trimOffsets.start), match.mismatches, match.queryInterval);
                        }
                        // A query interval running leftwards makes this a reverse-primer
                        // candidate; otherwise it is a forward candidate.
                        if(match.queryInterval.isDirectedLeft()) {
                            // A reverse candidate must cover more than half the primer or end past
                            // the sequence midpoint; on a 100-base sequence an 8-base partial
                            // match of a 21-base primer ending at 40 is rejected, ending at 60 it
                            // is kept.
                            if(match.targetInterval.getLength() > halfLength || match.targetInterval.getMaxInclusive() > sequenceLength / 2) {
                                // Among reverse candidates the leftmost start wins, then the
                                // furthest end, then fewer mismatches; a full tie keeps the
                                // earlier candidate.
                                if(best3Match == null
                                        || match.targetInterval.getMin() < best3Match.targetInterval.getMin()
                                        || match.targetInterval.getMin() == best3Match.targetInterval.getMin() && (
                                                match.targetInterval.getMaxInclusive() > best3Match.targetInterval.getMaxInclusive()
                                                || match.targetInterval.getMaxInclusive() == best3Match.targetInterval.getMaxInclusive() && match.mismatches < best3Match.mismatches
                                        )) {
                                    best3Match = match;
                                    best3Document = primerDoc;
                                }
                            }
                        } else {
                            // A forward candidate must cover more than half the primer or start
                            // before the sequence midpoint, mirroring the reverse rule.
                            if(match.targetInterval.getLength() > halfLength || match.targetInterval.getMin() < sequenceLength / 2) {
                                // Among forward candidates the rightmost end wins, then the
                                // earliest start, then fewer mismatches; a full tie keeps the
                                // earlier candidate.
                                if(best5Match == null
                                    || match.targetInterval.getMaxInclusive() > best5Match.targetInterval.getMaxInclusive()
                                    || match.targetInterval.getMaxInclusive() == best5Match.targetInterval.getMaxInclusive() && (
                                        match.targetInterval.getMin() < best5Match.targetInterval.getMin()
                                        || match.targetInterval.getMin() == best5Match.targetInterval.getMin() && match.mismatches < best5Match.mismatches
                                )) {
                                    best5Match = match;
                                    best5Document = primerDoc;
                                }
                            }
                        }
                    }
                }
            }

            List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>();
            if(best5Match != null) {
                list.add(createPrimerAnnotation(best5Match, best5Document, false));
            }
            if(best3Match != null) {
                list.add(createPrimerAnnotation(best3Match, best3Document, true));
            }
            annotations.add(list);
        }
        return annotations;
    }

    /**
     * Builds one primer annotation from a match; right marks a reverse primer and selects the
     * reverse annotation type and overhang orientation.
     */
    private static SequenceAnnotation createPrimerAnnotation(SequenceMatcher.Match match, AnnotatedPluginDocument primerDocument, boolean right) throws DocumentOperationException {
        String sequence;
        // Oligo documents contribute their upper-cased binding sequence; other sequence documents
        // contribute their whole sequence string. The length of this string decides the right
        // overhang below.
        if(OligoSequenceDocument.class.isAssignableFrom(primerDocument.getDocumentClass())) {
            OligoSequenceDocument oligoDoc = (OligoSequenceDocument)primerDocument.getDocument();
            sequence = oligoDoc.getBindingSequence().toString().toUpperCase();
        } else {
            SequenceDocument sequenceDoc = (SequenceDocument)primerDocument.getDocument();
            sequence = sequenceDoc.getSequenceString();
        }

        // Converts the 0-based half-open target interval to 1-based inclusive positions, e.g. min
        // 9 and max exclusive 30 become 10..30.
        int start = match.targetInterval.getMin() + 1;
        int end = match.targetInterval.getMaxExclusive();
        SequenceAnnotationInterval.Direction dir = match.queryInterval.isDirectedLeft() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        // An overhang means the matched part of the primer does not reach that end of the primer
        // sequence.
        boolean leftOverhang = match.queryInterval.getMin() > 0;
        boolean rightOverhang = match.queryInterval.getMaxExclusive() < sequence.length();

        // For a reverse primer the flags are swapped, mapping the primer's ends onto the opposite
        // sides of the sequence.
        if(right) {
            boolean temp = leftOverhang;
            leftOverhang = rightOverhang;
            rightOverhang = temp;
        }

        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, end, dir, leftOverhang, rightOverhang);
        SequenceAnnotation annotation = new SequenceAnnotation(primerDocument.getName(), right ? "primer_bind_reverse" : "primer_bind", interval);
        annotation.setQualifier(AnnotationQualifiers.SEQUENCE, sequence);
        // The mismatch count is stored as text on the annotation.
        annotation.setQualifier("Mismatches", "" + match.mismatches);
        return annotation;
    }

    /**
     * Each call creates fresh options, so their matcher caches start empty.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new PrimerAnnotationOptions();
    }

    /**
     * Returns all primer documents from the shared cache except those whose oligo type is probe.
     */
    private static List<AnnotatedPluginDocument> getPrimerDocuments(ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> primers;
        // Once the cache has covered the whole database its documents are used directly; otherwise
        // this waits for the first update.
        if(primerDocumentCache.hasSearchedEntireDatabase()) {
            primers = primerDocumentCache.getDocuments();
        } else {
            progressListener.setMessage("Getting primer documents");
            progressListener.setIndeterminateProgress();
            final AtomicBoolean loaded = new AtomicBoolean(false);
            // The flag is set on the first documents-updated notification from the cache.
            primerDocumentCache.addDocumentsUpdatedListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    loaded.set(true);
                }
            });
            // Polls every 100 ms until the listener fires or the loop bound runs out.
            for(int i = 0; i < 600 * 100 && !loaded.get(); i++) {
                ThreadUtilities.sleep(100);
            }
            if(!loaded.get()) {
                throw new DocumentOperationException("Primer database still not initialised after 10 minutes");
            }
            primers = primerDocumentCache.getDocuments();

        }

        // Documents with no oligo type are kept, so plain sequence documents in the cache count as
        // primers.
        List<AnnotatedPluginDocument> filteredPrimers = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument document : primers) {
            Object oligoType = document.getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
            if(oligoType == null || !oligoType.equals(OligoSequenceDocument.OligoType.PROBE.toString())) {
                filteredPrimers.add(document);
            }
        }
        return filteredPrimers;
    }
}
