/*
 * Presents one row of an alignment as a SequenceDocument. It keeps a gapped alignment string and a
 * gapless private copy of the residues, and it can also hold the URN of another document that the
 * row was copied from. Each reading getter first calls rebuildCacheIfNecessary. When the
 * referenced document's revision number has changed, that method rebuilds the cached name,
 * description, date, gapped residues and annotations, either from the private copy or from the
 * referenced sequence (reverse-complemented if needed) while that sequence still matches closely
 * enough. update and setName write edits into the private copy, push them to the referenced
 * document when allowed, and drop the reference when they can't. Both then reset
 * seenRevisionNumber to UNSEEN so the next read rebuilds. toXML and fromXML persist the copy, the
 * alignment, the URN and the reference fields, and static helpers strip gaps from sequences and
 * chromatogram graphs.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Base class for a sequence held in an alignment, optionally referencing the document it was copied from.
 *
 */
abstract class AlignmentSequence implements SequenceDocument {
    /**
     * Gapless residues for this row. create requires them to equal the alignment with its gaps
     * removed, ignoring case. Every fallback path in rebuildCacheIfNecessary builds the cache from
     * this copy.
     */
    private DefaultSequenceDocument sequenceStoredInAlignmentDocument;
    /**
     * Null means there is no reference, and getReferencedDocument then returns null without any
     * lookup.
     */
    private URN referencedDocumentUrn;
    /**
     * A cache of the referenced document. It is a weak reference to avoid keeping documents that
     * are no longer used from being garbage collected.
     */
    private WeakReference<AnnotatedPluginDocument> referencedDocument;

    /**
     * Revision of the referenced document seen at the last rebuild, or -1 when no document was
     * found. UNSEEN (-2) equals neither of those, so setting it forces the next getter to rebuild.
     */
    private int seenRevisionNumber = UNSEEN;

    /**
     * The row as shown in the alignment, with '-' marking gaps.
     */
    protected SequenceCharSequence alignmentSequence;
    /**
     * Derived from alignmentSequence by removing gaps. create and update keep it in step, and it
     * is what referenced sequences are compared against.
     */
    private SequenceCharSequence alignmentWithoutGaps;

//    cache has two jobs: to allow us to be fast, but also to hold modified values until we save.
    private SequenceCharSequence cachedSequence = null;
    /**
     * Annotations placed on the gapped row, rebuilt together with cachedSequence by
     * buildCacheFrom.
     */
    private List<SequenceAnnotation> cacheAnnotations;
    /**
     * True if an these sequence came from a referenced document and the referenced document is
     * still up to date.
     * If false, then we do not know what the referenced document is.
     */
    private boolean isReferencingOriginalSequence;

    /**
     * if isReferencingOriginalSequence is true, then this is true if the
     * referenced document's sequence is the reverse complement of the sequence data
     * stored in this alignment.
     */
    private boolean isReferencingOriginalSequenceReversed;

    /**
     * if this alignment is based on a sequence in a SequenceListDocument,
     * this is the index in the SequenceListDocument where the sequence was originally seen
     */
    private int sequenceIndexInReferencedSequenceListDocument;

    /**
     * Sentinel kept apart from -1 (no document) and from any real revision, which the code asserts
     * to be non-negative.
     */
    private static final int UNSEEN = -2;
    /**
     * When this equals the referenced document's current revision, the private copy is taken to
     * match that document and is used without comparing residues. setReferencedDocument sets it to
     * -1, and update sets it to the new revision after a successful save.
     */
    private int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom;

    /**
     * @param alignmentSequence The sequence of the alignment, complete with gaps.
     * @param referencedDocumentUrn this is the original document
     * @param referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom the revision number
     * of the referenced document that was originally imported from.
     *
     * This is so that we know if we need to check whether the sequence is still the same as
     * the original sequence.  (meaning it doesn't have to if these are the same).
     * @param sequenceIndexInReferencedSequenceListDocument the index of the AlignmentSequence in the referenced 
     * sequence list document
     */
    public AlignmentSequence(DefaultSequenceDocument sequenceStoredInAlignmentDocument,
                      CharSequence alignmentSequence,
                      URN referencedDocumentUrn,
                      int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                      boolean isReferencingDocumentReversed,
                      int sequenceIndexInReferencedSequenceListDocument
    ) {
        // Shares create with fromXML, so both construction routes run the same consistency check.
        create(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn,
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed, sequenceIndexInReferencedSequenceListDocument);
    }

    /**
     * Creates a sequence without a referenced document, and sets up
     * the data structure so that rebuildCacheIfNecessary will always update it the first time around.
     */
    public AlignmentSequence(DefaultSequenceDocument sequenceStoredInAlignmentDocument, CharSequence alignmentCharSequence) {
        // Passing UNSEEN as the copied-from revision keeps the fast path off. Without a URN the
        // current revision is -1, which never equals -2, so the first rebuild uses the stored copy
        // and leaves isReferencingOriginalSequence false.
        this(sequenceStoredInAlignmentDocument, alignmentCharSequence, null, UNSEEN, false, 0);
    }

    /**
     * All state comes from fromXML, which finishes by calling create.
     */
    public AlignmentSequence(Element e) throws XMLSerializationException {
        fromXML(e);
    }

    /**
     * Fields are assigned before the check at the end, so a failing check throws from an object
     * that is already partly filled.
     */
    private void create(DefaultSequenceDocument sequence,
                        CharSequence alignmentCharSequence,
                        URN referencedDocumentUrn,
                        int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                        boolean referencingDocumentReversed,
                        int sequenceIndexInReferencedSequenceListDocument) {
        this.referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom;
        isReferencingOriginalSequenceReversed = referencingDocumentReversed;
        this.sequenceStoredInAlignmentDocument = sequence;

        this.alignmentSequence = SequenceCharSequence.valueOf(alignmentCharSequence);
        // Gaps are stripped once here rather than on every comparison; rebuildCacheIfNecessary and
        // buildCharSequenceCache rely on this value.
        alignmentWithoutGaps = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(alignmentSequence));

        this.referencedDocumentUrn = referencedDocumentUrn;
        this.sequenceIndexInReferencedSequenceListDocument = sequenceIndexInReferencedSequenceListDocument;

        // The comparison ignores case. For example, alignment "--AC-gT" strips to "ACgT", which
        // matches a stored "acgt". Any other difference prints the three strings and throws
        // IllegalArgumentException.
        if (!(CharSequenceUtilities.equalsIgnoreCase(alignmentWithoutGaps, sequence.getCharSequence()))) {
            System.out.println("alignment =" + alignmentSequence);
            System.out.println("sequence =" + sequence.getSequenceString());
            System.out.println("alignmentWithoutGaps =" + alignmentWithoutGaps);
            throw new IllegalArgumentException("sequence stored in the alignment and the alignment with the gaps removed are not identical");
        }
    }

    /**
     * The cache source is chosen in this order: an unchanged revision returns at once; a revision
     * equal to the copied-from revision uses the private copy and keeps the reference; otherwise
     * the referenced sequence is compared residue by residue. The document is fetched before the
     * lock is taken, and all cache fields are written under it.
     */
    protected void rebuildCacheIfNecessary() {
        final AnnotatedPluginDocument document = getReferencedDocument();
        synchronized (this) {
            final int currentRevisionNumber;
            if (document != null) {
                currentRevisionNumber = document.getRevisionNumber();
                assert currentRevisionNumber >= 0;
            }
            else {
                currentRevisionNumber = -1;
            }
            // Most getter calls end here. update, setName and setReferencedDocument set
            // seenRevisionNumber to UNSEEN to force the full path.
            if (currentRevisionNumber == seenRevisionNumber) {
                return;
            }
            seenRevisionNumber = currentRevisionNumber;
            // Cleared first so that every fallback below leaves the reference marked as not valid;
            // only the matching branches set it back to true.
            isReferencingOriginalSequence = false;
//        first, try and do this by simply checking if our sequence has changed (likely to be faster)
            if (referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom == currentRevisionNumber) {
                isReferencingOriginalSequence = true;
                buildCacheFrom(sequenceStoredInAlignmentDocument);
                return; //we have reviewed our private copy
            }
//      if that's not the case, we need to work a bit harder and
//        have a look at the document that this sequence is derived from, as it may have been altered (or updated) externally
            isReferencingOriginalSequenceReversed = false;
            if (document != null) {
                final SequenceDocument sequenceDocument = getSequenceFromReferencedDocument(document, sequenceIndexInReferencedSequenceListDocument);
                if (sequenceDocument == null) {
                    buildCacheFrom(sequenceStoredInAlignmentDocument);
                }
                else {
                    final SequenceCharSequence sequence = sequenceDocument.getCharSequence();

                    // Only equal lengths can be compared position by position. A referenced
                    // sequence that gained or lost residues makes the cache use the private copy,
                    // and the reference stays not valid.
                    if (sequence.length() == alignmentWithoutGaps.length()) {
                        // Worked example: with 100 residues, 92 matches gives 0.92, which is above
                        // 0.9 and keeps the reference. Exactly 90 matches gives 0.9, which is not
                        // greater, so the stored copy is used.
                        double forwardFractionIdentical = fractionIdentical(sequence, alignmentWithoutGaps);
                        double reverseFractionIdentical = 0.0;
                        // Only nucleotides have a reverse complement. For amino acids the reverse
                        // score stays 0.0, so the forward orientation always wins.
                        if (getSequenceType() == SequenceType.NUCLEOTIDE) {
                            CharSequence reverseComplement = SequenceUtilities.reverseComplement(sequence);
                            reverseFractionIdentical = fractionIdentical(
                                    SequenceCharSequence.valueOf(reverseComplement),
                                    alignmentWithoutGaps);
                        }

                        double maxFractionIdentical = Math.max(forwardFractionIdentical, reverseFractionIdentical);
                        if (maxFractionIdentical > FRACTION_IDENTICAL_IN_ORDER_TO_MAINTAIN_REFERENCE) {
                            // A tie goes to the forward orientation, because reverse must score
                            // strictly higher.
                            if (reverseFractionIdentical > forwardFractionIdentical) {
                                isReferencingOriginalSequence = true;
                                isReferencingOriginalSequenceReversed = true;
                                // The cache is built from the reverse complement so that its
                                // residues line up with the orientation kept in the alignment.
                                buildCacheFrom(SequenceExtractionUtilities.reverseComplement(sequenceDocument));
                            }
                            else {
                                isReferencingOriginalSequence = true;
                                buildCacheFrom(sequenceDocument);
                            }
                        }
                        else {
                            buildCacheFrom(sequenceStoredInAlignmentDocument);
                        }
                    }
                    else {
                        buildCacheFrom(sequenceStoredInAlignmentDocument);
                    }
                }
            }
            else {
//            we no longer know what the underlying document is...
                buildCacheFrom(sequenceStoredInAlignmentDocument);
            }
        }
    }

    protected abstract SequenceType getSequenceType();

    /**
     * Fraction of positions whose characters are equal after lowercasing; lengths must match
     * (asserted). For zero length, 0/0.0 is NaN. Math.max then returns NaN, which fails the
     * threshold test, so an empty sequence falls back to the stored copy.
     */
    private static double fractionIdentical(SequenceCharSequence s, SequenceCharSequence s2) {
        final int length = s.length();
        assert length == s2.length();
        int sameCount = 0;
        for (int i=0;i<length;i++) {
            if (Character.toLowerCase(s.charAt(i)) == Character.toLowerCase(s2.charAt(i))) {
                sameCount++;
            }
        }
        return(sameCount/(double)length);
    }

    /**
     * Every cached value is taken from the same source document, so name, residues and annotations
     * never mix the private copy with the referenced one.
     */
    protected void buildCacheFrom(SequenceDocument sequenceDocument) {
        buildCharSequenceCache(sequenceDocument);
        buildAnnotationCache(sequenceDocument);
        cacheName = sequenceDocument.getName();
        cacheDescription = sequenceDocument.getDescription();
        cachedCreationDate = sequenceDocument.getCreationDate();
    }

    /**
     * Leaves all fields at their defaults. Nothing here sets the alignment or the stored copy, so
     * fromXML must fill them before any getter runs.
     */
    public AlignmentSequence() {
    }

    //we need to fetch this from the underlying document, as it can be updated.
    private String cacheName;

    /**
     * Refreshes the cache before reading, so a rename of the referenced document shows up here
     * while the reference is valid.
     */
    public String getName() {
        rebuildCacheIfNecessary();
        return cacheName;
    }

    //we need to fetch this from the underlying document, as it can be updated.
    private String cacheDescription;

    public String getDescription() {
        rebuildCacheIfNecessary();
        return cacheDescription;
    }

    /**
     * Comes from the cached gapped sequence, so the string and getSequenceLength both include gap
     * characters.
     */
    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence() {
        rebuildCacheIfNecessary();
        return cachedSequence;
    }

    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * If the source residues equal the gapless alignment exactly, case included, the existing
     * gapped row is reused. Otherwise the source residues are threaded into the same gap pattern.
     * Example: alignment "--AC-G--" with source "acg" loops over the inner "AC-G" to give "ac-g",
     * then withTerminalGaps restores two leading and two trailing gaps, giving "--ac-g--".
     */
    private void buildCharSequenceCache(SequenceDocument sequenceDocument) {
        SequenceCharSequence result;
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        if (CharSequenceUtilities.equals(alignmentWithoutGaps, sequence)) {
            result = alignmentSequence;
        }
        else {
            assert (sequence.length() == alignmentWithoutGaps.length());
//    make recalculatedSequence including gaps and stuff
//      does - will be gap - take next or stay the same.
            StringBuilder internalSequenceBuilder = new StringBuilder();
            int index = 0;
            // index advances only at non-gap columns, so the source must have exactly as many
            // residues as the row, as the assert above requires.
            for (int alignmentIndex = alignmentSequence.getLeadingGapsLength(); alignmentIndex < alignmentSequence.getTrailingGapsStartIndex(); alignmentIndex++) {
                char c = alignmentSequence.charAt(alignmentIndex);
                if (c == '-') {
                    internalSequenceBuilder.append(c);
                }
                else {
                    internalSequenceBuilder.append(sequence.charAt(index++));
                }
            }
            result = SequenceCharSequence.withTerminalGaps(alignmentSequence.getLeadingGapsLength(),
                    internalSequenceBuilder.toString(), alignmentSequence.getTrailingGapsLength());
        }
        cachedSequence = result;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        rebuildCacheIfNecessary();
        return cacheAnnotations;
    }

    /**
     * The assert requires the source to have the row's gapless length before its annotation
     * positions are passed, together with the gapped row, to adjustAnnotationsForGaps.
     */
    private void buildAnnotationCache(SequenceDocument sequenceDocument) {
        assert (sequenceDocument.getSequenceLength() == alignmentWithoutGaps.length());
        cacheAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(alignmentSequence, sequenceDocument.getSequenceAnnotations());
    }

    /**
     * Strict threshold: an identity score must be greater than 0.9 to keep a reference or to pick
     * an orientation.
     */
    private static final double FRACTION_IDENTICAL_IN_ORDER_TO_MAINTAIN_REFERENCE = .9;

    /**
     * Tells whether newString reads as the reverse complement of oldString. Both strings are
     * lowercased first, and fractionIdentical needs them to have equal lengths. Example: old
     * "aacg" and new "cgtt" give a reverse-complement score of 1.0 against a forward score of 0,
     * so the result is true. When neither score passes 0.9, the result is true only if the old
     * string contains the reverse complement but not the forward string.
     */
    static boolean isCloserToReverse(SequenceCharSequence newString, SequenceCharSequence oldString) {
        newString = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(newString);
        oldString = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(oldString);
        double forwardFractionIdentical = fractionIdentical(newString, oldString);
        final SequenceCharSequence reversedNewString = (SequenceCharSequence) SequenceUtilities.reverseComplement(newString);
        double reverseFractionIdentical = fractionIdentical(reversedNewString, oldString);
        if (Math.max(forwardFractionIdentical, reverseFractionIdentical) > FRACTION_IDENTICAL_IN_ORDER_TO_MAINTAIN_REFERENCE) {
            return reverseFractionIdentical > forwardFractionIdentical;
        }

        // handle an odd case where the reverse complement of the new string is contained within the old one
        if (oldString.indexOf(newString) < 0) {
            // Lowercased so that the containment search uses the same case as oldString, which was
            // lowercased above.
            final SequenceCharSequence reversedNewStringAsLowerCase = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(reversedNewString);
            if (oldString.indexOf(reversedNewStringAsLowerCase) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param newGraph null if no graph
     */
    protected synchronized void update(SequenceCharSequence newSequence,
                                       List<SequenceAnnotation> newAnnotations,
                                       NucleotideGraph newGraph,
                                       boolean allowModifyingOriginals) {
        // Order of work: refresh the caches, strip gaps from the new annotations and graph using
        // the new gapped row, replace the row, write to the stored copy, then push to the
        // referenced document. The caches are not rebuilt here; resetting seenRevisionNumber at
        // the end makes the next getter rebuild them.
        rebuildCacheIfNecessary();
        final List<SequenceAnnotation> gaplessNewAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(newSequence, newAnnotations);
        NucleotideGraph gaplessNewGraph = newGraph == null ? null : removeGaps(newSequence, newGraph);
        // The old gapless residues are kept so that a reverse-complement edit of the same length
        // can be detected.
        final SequenceCharSequence oldAlignmentSequenceWithoutGaps = alignmentWithoutGaps;
        alignmentSequence = newSequence;

        alignmentWithoutGaps = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(newSequence));
        // Orientation flips are checked only when the gapless length is unchanged and the row is
        // nucleotide. Otherwise the edit counts as forward.
        boolean isReverseOfPreviousValues = alignmentWithoutGaps.length() == oldAlignmentSequenceWithoutGaps.length() &&
                getSequenceType() == SequenceType.NUCLEOTIDE &&
                isCloserToReverse(alignmentWithoutGaps, oldAlignmentSequenceWithoutGaps);
        // The stored copy always accepts the change, since allowChanging is true. applyChangesTo
        // still throws if a graph is supplied for a non-graph copy, or missing for a graph copy.
        applyChangesTo(sequenceStoredInAlignmentDocument, SequenceCharSequence.valueOf(alignmentWithoutGaps), gaplessNewAnnotations, gaplessNewGraph, true);
        if (isReverseOfPreviousValues) {
            // A flipped edit gives the stored copy the reversed form of its name, through
            // getReversedSequenceName.
            sequenceStoredInAlignmentDocument.setName(SequenceExtractionUtilities.getReversedSequenceName(sequenceStoredInAlignmentDocument.getName()));
        }
        if (hasDiscardedReference()) {
            discardReference(); //this might be redundant
        }
        else {
            SequenceDocument changesToApply = sequenceStoredInAlignmentDocument;
            // XOR of the two orientations. A reference that was reversed, combined with an edit
            // that flips the row, gives false, so the referenced document receives the changes
            // forward.
            boolean reverse = isReferencedDocumentReversed() != isReverseOfPreviousValues;
            if (reverse) {
                changesToApply = SequenceExtractionUtilities.reverseComplement(changesToApply);
                if (gaplessNewGraph != null) {
                    gaplessNewGraph = (NucleotideGraph)changesToApply;
                }
            }

            final AnnotatedPluginDocument document = getReferencedDocument();
            if (document != null) {
                final SequenceDocument referencedSequence = getSequenceFromReferencedDocument(document, sequenceIndexInReferencedSequenceListDocument);

                // When no sequence of the matching kind can be found in the referenced document,
                // the result counts as CantChange, so the reference is dropped below.
                final ChangesMade changesMade = referencedSequence == null
                        ? ChangesMade.CantChange
                        : applyChangesTo(referencedSequence,
                        changesToApply.getCharSequence(),
                        changesToApply.getSequenceAnnotations(),
                        gaplessNewGraph, allowModifyingOriginals);

                // After the save, the new revision is recorded as the copied-from revision. The
                // next rebuild then takes the fast path through the private copy instead of
                // comparing residues.
                if (changesMade == ChangesMade.Changed) {
                    document.saveDocument();
                    referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = document.getRevisionNumber();
                    isReferencingOriginalSequenceReversed = reverse;
                    fetchNameFromReferencedDocument(document);
                }
                else if (changesMade == ChangesMade.CantChange) {
                    fetchNameFromReferencedDocument(document);
                    discardReference();
                }
                else if (changesMade == ChangesMade.NoChanges) {
                    isReferencingOriginalSequenceReversed = reverse;
                }
            }
            //we have no referencedDocument so we can leave.
        }
        // Forces the next getter to rebuild against the current state of the referenced document.
        seenRevisionNumber = UNSEEN;
    }

    /**
     * Acts only when the document's class is a SequenceDocument. A reversed reference gets the
     * reversed form of the name. Both the stored copy and cacheName are set, so getName reflects
     * the change before any rebuild.
     */
    private void fetchNameFromReferencedDocument(AnnotatedPluginDocument document) {
        if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            String newName = document.getName();
            if (isReferencingOriginalSequenceReversed) {
                newName = SequenceExtractionUtilities.getReversedSequenceName(newName);
            }
            sequenceStoredInAlignmentDocument.setName(newName);
            cacheName = newName;
        }
    }

    /**
     * For a list document, the entry at the given index comes from the amino acid or the
     * nucleotide list, depending on this row's type. An index out of range leaves the list
     * document itself to the type checks below. The result is non-null only when the source is the
     * same kind of sequence as this row.
     */
    private SequenceDocument getSequenceFromReferencedDocument(AnnotatedPluginDocument annotatedPluginDocument, int sequenceIndexInListDocument) {
        PluginDocument pluginDocument = annotatedPluginDocument.getDocumentOrNull();
        if (pluginDocument instanceof SequenceListDocument) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
            List<? extends SequenceDocument> sequences;
            if (this instanceof AminoAcidSequenceDocument) {
                sequences = sequenceListDocument.getAminoAcidSequences();
            } else {
                sequences = sequenceListDocument.getNucleotideSequences();
            }
            if(sequenceIndexInListDocument >= 0 && sequenceIndexInListDocument < sequences.size()) {
                pluginDocument = sequences.get(sequenceIndexInListDocument);
            }
        }

        if (pluginDocument instanceof SequenceDocument) {
            SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
            // The graph check runs first, so a row that is a graph document needs a graph source
            // even if it is also some other kind of sequence document.
            if (this instanceof NucleotideGraphSequenceDocument) {
                if (sequenceDocument instanceof NucleotideGraphSequenceDocument) {
                    return sequenceDocument;
                }
            }
            else if (this instanceof NucleotideSequenceDocument) {
                if (sequenceDocument instanceof NucleotideSequenceDocument) {
                    return sequenceDocument;
                }
            }
            else if (this instanceof AminoAcidSequenceDocument) {
                if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                    return sequenceDocument;
                }
            }
        }
        return null;
    }

    /**
     * Sticky flag: once a URN lookup fails, later calls return null without searching again. Only
     * setReferencedDocument clears it.
     */
    private boolean failedToFindReferencedDocument;
    private Date cachedCreationDate;

    /**
     * Gets the document this section of the alignment is referencing.  This does not validate what the document is.
     *
     * @return The referenced document
     */
    private AnnotatedPluginDocument getReferencedDocument() {

        if (referencedDocumentUrn == null) {
            return null;
        }

        if (failedToFindReferencedDocument) {
            return null;
        }

        // The weakly held document is reused only while it is still reachable and still has the
        // same URN. Otherwise the document is looked up again by URN and cached anew.
        AnnotatedPluginDocument ref = referencedDocument != null ? referencedDocument.get() : null;
        if(ref == null || !referencedDocumentUrn.equals(ref.getURN())) {
            ref = DocumentUtilities.getDocumentByURN(referencedDocumentUrn);
            if(ref != null) {
                referencedDocument = new WeakReference<AnnotatedPluginDocument>(ref);
            } else {
                failedToFindReferencedDocument = true;
            }
        }

        return ref;
    }

    /**
     * Gets the document this section of the alignment is referencing.  This does not validate what the document is.
     * If a valid reference cannot be found, null will be returned.
     *
     * @return The referenced document
     */
    private AnnotatedPluginDocument getReferencedDocumentIfValid() {
        // Returns null unless the last rebuild confirmed the reference. This method does not
        // rebuild by itself, so its answer reflects the last rebuild.
        return isReferencingOriginalSequence ? getReferencedDocument() : null;
    }

    /**
     *
     * @param allowModifyingOriginals When true the original document is renamed, reversing the name if applicable; otherwise the reference is discarded.
     */
    public synchronized void setName(String newName, boolean allowModifyingOriginals) {
        // The stored copy is always renamed. The referenced document is renamed too, in reversed
        // form if its orientation is reversed, but only when modifying originals is allowed;
        // otherwise the reference is dropped.
        rebuildCacheIfNecessary();
        sequenceStoredInAlignmentDocument.setName(newName);
        if (hasDiscardedReference()) {
            discardReference(); //this might be redundant
        }
        else {
            final AnnotatedPluginDocument document = getReferencedDocument();
            if (document != null) {
                if (isReferencedDocumentReversed()) {
                    newName = SequenceExtractionUtilities.getReversedSequenceName(newName);
                }
                // Returning here skips the reset of seenRevisionNumber at the end, because the
                // referenced document needs no change.
                if (document.getName().equals(newName)) {
                    return; //no need to update.
                }
                if(allowModifyingOriginals) {
                    document.setName(newName);
                    // Saving the document changes its revision, so the next rebuild compares
                    // residues against it again.
                    document.save();
                }
                else {
                    discardReference();
                }
            }
            else {
                discardReference(); //this might be redundant
            }
        }
        // Marks the cache stale so that the next getter re-examines the referenced document.
        seenRevisionNumber = UNSEEN; // we want to re-examine it next time around
    }

    /**
     * Get the index in the SequenceListDocument of this sequence
     * @return The index of this sequence in the referenced SequenceListDocument
     */
    public int getReferencedDocumentIndexInSequenceListDocument() {
        return sequenceIndexInReferencedSequenceListDocument;
    }

    /**
     * Fields come from the referenced document only while the reference is valid; otherwise the
     * list is empty.
     */
    public List<DocumentField> getDisplayableFields() {
        final AnnotatedPluginDocument document = getReferencedDocumentIfValid();
        if (document != null) {
            return document.getDisplayableFields();
        }
        return Collections.emptyList();
    }

    /**
     * Returns null both for an unknown field and for a row whose reference is not valid.
     */
    public Object getFieldValue(String fieldCodeName) {
        final AnnotatedPluginDocument document = getReferencedDocumentIfValid();
        if (document != null) {
            return document.getFieldValue(fieldCodeName);
        }
        return null;
    }

    public boolean isCircular() {
    	      return false;
    	  }

    /**
     * Rows have no URN of their own. getReferencedDocumentUrn gives the URN of the source document
     * instead.
     */
    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        // The creation date comes from whichever document the cache was last built from.
        rebuildCacheIfNecessary();
        return cachedCreationDate;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }


    /**
     * Result of applyChangesTo. NoChanges means residues (ignoring case), annotation sets and
     * graph already match. Changed means the edit was written. CantChange means they differ but
     * writing was not allowed or the target is not editable.
     */
    enum ChangesMade {
        NoChanges,
        CantChange,
        Changed
    }

    /**
     * Compares graph data value by value: lengths and flags first, then the four chromatogram
     * channels across the whole chromatogram. Qualities and residue positions are compared per
     * residue only when graphA has them; the flag check above has already made both graphs agree
     * on this.
     */
    private static boolean equals(NucleotideGraph graphA, NucleotideGraph graphB) {
        if(graphA==graphB) {
            return true;
        }

        if(graphA.getChromatogramLength() != graphB.getChromatogramLength() ||
                graphA.getSequenceLength() != graphB.getSequenceLength() ||
                graphA.hasSequenceQualities() != graphB.hasSequenceQualities() ||
                graphA.hasChromatogramPositionsForResidues() != graphB.hasChromatogramPositionsForResidues()) {
            return false;
        }
        int graphLength = graphA.getChromatogramLength();
        for(int i = 0; i < 4; i++) {
            if(graphA.hasChromatogramValues(i) != graphB.hasChromatogramValues(i)) {
                return false;
            }
            if(graphA.hasChromatogramValues(i)) {
                for(int j = 0; j < graphLength; j++) {
                    if(graphA.getChromatogramValue(i, j) != graphB.getChromatogramValue(i, j)) {
                        return false;
                    }
                }
            }
        }
        int sequenceLength = graphA.getSequenceLength();
        if(graphA.hasSequenceQualities() || graphA.hasChromatogramPositionsForResidues()) {
            for(int i = 0; i < sequenceLength; i++) {
                if(graphA.hasSequenceQualities() && graphA.getSequenceQuality(i) != graphB.getSequenceQuality(i)) {
                    return false;
                }
                if(graphA.hasChromatogramPositionsForResidues()
                        && graphA.getChromatogramPositionForResidue(i) != graphB.getChromatogramPositionForResidue(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only graph documents may receive a graph, and they must receive one. The graph comparison
     * adds to the residue and annotation comparison when deciding whether anything changed.
     */
    private ChangesMade applyChangesTo(SequenceDocument sequence, SequenceCharSequence newGappedString, List<SequenceAnnotation> annotations, NucleotideGraph newGraph, boolean allowChanging) {
        boolean nucleotideGraphSequenceChanged = false;
        if (sequence instanceof NucleotideGraphSequenceDocument) {
            if(newGraph == null) {
                throw new IllegalArgumentException("Graph must not be null when updating a NucleotideGraphSequenceDocument: " + sequence.getClass());
            }
            NucleotideGraphSequenceDocument original = (NucleotideGraphSequenceDocument) sequence;
            nucleotideGraphSequenceChanged = !equals(original, newGraph);
        }else if(newGraph != null) {
            throw new IllegalArgumentException("Trying to set a graph on a non-graph sequence: " + sequence.getClass());
        }
        // Annotations are compared as sets, so order and repeated entries make no difference.
        // Residues are compared ignoring case.
        if(nucleotideGraphSequenceChanged || !CharSequenceUtilities.equalsIgnoreCase(sequence.getCharSequence(), newGappedString) || !new HashSet<SequenceAnnotation>(sequence.getSequenceAnnotations()).equals(new HashSet<SequenceAnnotation>(annotations))) {
            if(allowChanging) {
                boolean canModifyOriginal = sequence instanceof EditableSequenceDocument;
                // When a graph is supplied, the target must be an editable graph document; being
                // an editable sequence document is not enough.
                if(newGraph != null) {
                    canModifyOriginal = (sequence instanceof EditableNucleotideGraphSequenceDocument);
                }
                if(canModifyOriginal) {
                    EditableSequenceDocument editableSequence = (EditableSequenceDocument)sequence;
                    if(editableSequence instanceof EditableNucleotideGraphSequenceDocument) {
                        EditableNucleotideGraphSequenceDocument graphSequenceDocument = (EditableNucleotideGraphSequenceDocument)editableSequence;
                        graphSequenceDocument.setSequenceAndAnnotationsAndGraph(newGappedString, annotations, newGraph);
                    }else {
                        assert !(editableSequence instanceof NucleotideGraphSequenceDocument);
                        editableSequence.setSequenceAndAnnotations(newGappedString, annotations);
                    }
                    return ChangesMade.Changed;
                }
                else {
                    return ChangesMade.CantChange;
                }
            }
            else {
                return ChangesMade.CantChange;
            }
        }
        else {
            return ChangesMade.NoChanges;
        }
    }

    /**
     * Writes the element layout that fromXML reads back: a "sequence" child with the stored copy,
     * an "alignmentSequence" child, an optional "urn", and the reference fields.
     */
    public Element toXML() {
        Element result = new Element("XMLSerialisableRootElement");
        result.addContent(XMLSerializer.classToXML("sequence", sequenceStoredInAlignmentDocument));
        result.addContent(alignmentSequence.toXML().setName("alignmentSequence"));
        if (referencedDocumentUrn != null) {
            result.addContent(referencedDocumentUrn.toXML("urn"));
        }
        addReferenceFields(result);
        return result;
    }

    /**
     * The index is written only when it is non-negative, and the reversal attribute only when it
     * is true. Readers treat an absent index as -1 and an absent attribute as false.
     */
    public void addReferenceFields(Element element) {
        element.addContent(new Element("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom").setText("" + referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom));
        if (sequenceIndexInReferencedSequenceListDocument >= 0) {
            element.addContent(new Element("sequenceIndexInReferencedSequenceListDocument").setText("" + sequenceIndexInReferencedSequenceListDocument));
        }
        if (isReferencingOriginalSequenceReversed) {
            element.setAttribute("isReferencingOriginalSequenceReversed", "true");
        }
    }

    public static boolean getIsReferencingOriginalSequenceReversed(Element element) {
        return element.getAttribute("isReferencingOriginalSequenceReversed") != null;
    }

    /**
     * A missing child or text that can't be parsed both give -1, which matches no real revision.
     */
    public static int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(Element element) {
        Element referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFromElement = element.getChild("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom");
        if (referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFromElement != null) {
            try {
                return Integer.parseInt(referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFromElement.getText());
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Gives -1 for a missing or unparsable index. getSequenceFromReferencedDocument then ignores
     * the index and uses the document directly.
     */
    public static int getSequenceIndexInReferencedSequenceListDocument(Element element) {
        Element child = element.getChild("sequenceIndexInReferencedSequenceListDocument");
        if (child != null) {
            try {
                return Integer.parseInt(child.getText());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Prefers a plain-text "alignment" child and falls back to the "alignmentSequence" element
     * that toXML writes. A missing sequence element, or a missing alignment in both forms, throws
     * XMLSerializationException.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element sequenceElement = element.getChild("sequence");
        if (sequenceElement == null) {
            throw new XMLSerializationException("can't find sequence element");
        }
        CharSequence alignment = element.getChildText("alignment");
        if (alignment == null) {
            Element child = element.getChild("alignmentSequence");
            if (child == null) {
                throw new XMLSerializationException("can't find alignment element");
            }
            alignment = new SequenceCharSequence(child);
        }

        DefaultSequenceDocument sequence = XMLSerializer.classFromXML(sequenceElement, DefaultSequenceDocument.class);
        Element urnElement = element.getChild("urn");

        if (urnElement != null) {
            try {
                referencedDocumentUrn = URN.fromXML(urnElement);
            }
            catch (MalformedURNException e) {
                // A malformed URN is wrapped so that callers see only XMLSerializationException.
                throw new XMLSerializationException(e);
            }
        }
        else {
            referencedDocumentUrn = null;
        }
        // Goes through create, so a stored copy that doesn't match the alignment throws here just
        // as it does for direct construction.
        create(sequence, alignment, referencedDocumentUrn, getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(element),
                getIsReferencingOriginalSequenceReversed(element),
                getSequenceIndexInReferencedSequenceListDocument(element));
    }

    /**
     * Rebuilds first, so the answer reflects the referenced document's current revision.
     */
    public boolean hasDiscardedReference() {
        rebuildCacheIfNecessary();
        return !isReferencingOriginalSequence;
    }

    /**
     * Gets the URN of the document this section of the alignment is referencing.
     *
     * @return The URN of the referenced document.
     */
    public URN getReferencedDocumentUrn() {
        return referencedDocumentUrn;
    }

    public boolean isReferencedDocumentReversed() {
        rebuildCacheIfNecessary();
        return isReferencingOriginalSequenceReversed;
    }

    /**
     * Returns the stored copy itself, which update and setName keep modifying.
     */
    public SequenceDocument getStoredSequence() {
        return sequenceStoredInAlignmentDocument;
    }

    /**
     * Builds a graph for the gapless residues. Residue positions and qualities are kept only for
     * non-gap columns between the terminal gaps, while chromatogram values and length are passed
     * through unchanged. Example: for "-A-C-", begin is 1 and end is 4; the span "A-C" holds one
     * gap, so the length is 4-1-1=2, and the entries at indices 1 and 3 are kept.
     */
    private static NucleotideGraph removeGaps(SequenceCharSequence charSequence, NucleotideGraph graph) {
        int begin = charSequence.getLeadingGapsLength();
        int end = charSequence.getTrailingGapsStartIndex();
        int gaplessSequenceLength = (end - begin - CharSequenceUtilities.count('-', charSequence.subSequence(begin, end)));

        int[] gaplessGraphSitePositions;
        if(!graph.hasChromatogramPositionsForResidues()) {
            gaplessGraphSitePositions = null;
        }else {
            int gaplessIndex = 0;
            gaplessGraphSitePositions = new int[gaplessSequenceLength];
            for(int i = begin; i < end; i++) {
                if(charSequence.charAt(i) != '-') {
                    gaplessGraphSitePositions[gaplessIndex++] = graph.getChromatogramPositionForResidue(i);
                }
            }
        }

        int[] gaplessGraphQualities;
        if(!graph.hasSequenceQualities()) {
            gaplessGraphQualities = null;
        }else {
            int gaplessIndex = 0;
            gaplessGraphQualities = new int[gaplessSequenceLength];
            for(int i = begin; i < end; i++) {
                if(charSequence.charAt(i) != '-') {
                    gaplessGraphQualities[gaplessIndex++] = graph.getSequenceQuality(i);
                }
            }
        }

        int[][]values = DefaultNucleotideGraph.getChromatogramValues(graph);
        return DefaultNucleotideGraph.createNucleotideGraph(
                values,
                gaplessGraphSitePositions,
                gaplessGraphQualities,
                gaplessSequenceLength,
                graph.getChromatogramLength());
    }

    /**
     * Produces a new gapless sequence document. Annotations are shifted for the removed gaps, and
     * a graph is stripped the same way when the original has one.
     */
    public static DefaultSequenceDocument removeGaps(SequenceDocument originalSequence) {
        SequenceCharSequence charSequence = originalSequence.getCharSequence();
        CharSequence gaplessSequence = SequenceUtilities.removeGaps(charSequence);
        List<SequenceAnnotation> gaplessAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(charSequence, originalSequence.getSequenceAnnotations());

        NucleotideGraph gaplessGraph = null;
        if (originalSequence instanceof NucleotideGraphSequenceDocument) {
            gaplessGraph = removeGaps(charSequence, (NucleotideGraphSequenceDocument) originalSequence);
        }

        Date creationDate = new Date();
        return createSequenceCopy(originalSequence, gaplessSequence, gaplessAnnotations, gaplessGraph, creationDate);
    }

    /**
     * The concrete class follows the original's type, with the graph type checked first; anything
     * that is neither graph nor nucleotide becomes an amino acid sequence. Name and creation date
     * come from the original, the description is empty, and each annotation is copied through its
     * copy constructor.
     */
    private static DefaultSequenceDocument createSequenceCopy(SequenceDocument original, CharSequence residues, List<SequenceAnnotation> annotations, NucleotideGraph gaplessGraph, Date creationDate) {
        creationDate = original.getCreationDate();
        String name = original.getName();
        DefaultSequenceDocument result;
        if (original instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(gaplessGraph);
            result = new DefaultNucleotideGraphSequence(name, "", residues, creationDate, graph);
        }
        else if (original instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence(name, "", residues, creationDate);
        }
        else {
            result = new DefaultAminoAcidSequence(name, "", residues, creationDate);
        }

        for (SequenceAnnotation annotation : annotations) {
            result.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        return result;
    }

    /**
     * Clearing the URN makes getReferencedDocument return null, so the next rebuild uses the
     * stored copy and marks the reference not valid.
     */
    private void discardReference() {
        setReferencedDocument(null, 0);
    }

    /**
     * Resets all reference state. The failure flag is cleared so the new URN is looked up, and the
     * copied-from revision becomes -1 so the fast path can't match until a save records one.
     * UNSEEN forces a rebuild that decides validity and orientation. It always returns true.
     */
    public boolean setReferencedDocument(AnnotatedPluginDocument document, int sequenceIndexInReferencedSequenceListDocument) {
        failedToFindReferencedDocument = false;
        referencedDocumentUrn = document != null ? document.getURN() : null;
        referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = -1;
        this.sequenceIndexInReferencedSequenceListDocument = sequenceIndexInReferencedSequenceListDocument;
        seenRevisionNumber = UNSEEN;
        return true;
    }

    /**
     * Gives UNSEEN (-2) until a rebuild runs, and -1 when the last rebuild found no referenced
     * document.
     */
    public int getSeenRevision() {
        return seenRevisionNumber;
    }

    public int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom() {
        return referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom;
    }
}
