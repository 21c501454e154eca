/*
 * Keeps one row of an alignment as a local gapped copy, optionally linked by URN to a referenced
 * sequence document or to one entry of a referenced sequence list. Every read first calls
 * rebuildCacheIfNecessary, which compares the referenced document's live revision with the last
 * one seen and, when it moved, either syncs only annotations, name and description or re-derives
 * the local copy. That happens when the ungapped residues still match, forward or as a reverse
 * complement, above a similarity threshold. Edits made through update and setName are written back
 * to the referenced document when it can be edited; otherwise the link is dropped after its fields
 * and tracks are copied locally. The state can be written to and read from XML or a binary stream
 * with a versioned header byte.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply the sequence kind through getSequenceType; rebuildCacheIfNecessary, update and
 * setName change the reference fields while holding this object's monitor, and any getter may
 * trigger a rebuild first.
 */
@SuppressWarnings({"unchecked"})
abstract class AlignmentSequence
        implements SequenceDocument, SequenceGapInformation.Provider, SequenceTrack.Manager.Provider {
    
    // The gapped copy that all getters return after a rebuild; rebuildCacheIfNecessary can replace
    // it with a new instance, so a caller should not keep a reference to it across calls and
    // expect later syncs to show up there.
    private DefaultSequenceDocument sequenceDocument;

    // Null means there is no link at all; discardReference sets it to null.
    private URN referencedDocumentUrn; // referenced may be null if binding was broken from the referenced but our local copy exists
    // Held weakly so the link does not keep the referenced document loaded; it is looked up again
    // by URN when cleared or when its URN no longer matches.
    private WeakReference<AnnotatedPluginDocument> cachedReferencedDocument;
    // Revision of the referenced document observed at the last rebuild check, or -1 when the
    // referenced document was absent; equality with the live revision makes
    // rebuildCacheIfNecessary return at once.
    private int seenRevision = NO_REVISION_SEEN;
    // Revision counters of the referenced document's residues and annotations when the local copy
    // was last synced, or -1 when unknown; a matching residue counter lets a rebuild skip the full
    // similarity comparison.
    private int cachedCharSequenceRevision = -1;
    private int cachedAnnotationsRevision = -1;
    // Result of the last rebuild; false is what hasDiscardedReference reports, and it makes
    // getValidReferencedDocument return null.
    private boolean referenceValid;
    // True when the local copy is the reverse complement of the referenced sequence, so names and
    // tracks must be reversed when moved between the two.
    private boolean referencedDocumentReversed;
    // Lets getTrackManager(true) answer null without loading the referenced document when it had
    // no track manager.
    private boolean referencedDocumentHasTracks;
    // Position in the nucleotide or amino acid list of a referenced sequence list, or -1 when a
    // single sequence is referenced.
    private int referencedDocumentIndex;
    // Chosen to differ from -1 (referenced document absent) and from every real revision (asserted
    // to be non-negative), so assigning it forces the next rebuild to do its full check.
    private static final int NO_REVISION_SEEN = -2;
    // Revision the local copy was last copied from; a rebuild compares it to the live revision to
    // decide whether anything needs checking.
    private int referencedDocumentRevisionNumber;

    // Fraction of equal positions, compared strictly: a 100-residue pair with exactly 90 matches
    // (0.9) is not accepted, one with 91 is.
    private static final double MIN_SIMILARITY = 0.9;

    // While set, getReferencedDocument returns null without a lookup; setReferencedDocument clears
    // it.
    private boolean referenceMissing; // don't compute this twice. must reset when referencedDocument changes

    // 0 = gapped sequence stored separately from the ungapped document
    // 1 = gapped document stored directly

    // 2 = added charSequenceRevision and annotationsRevision

    // 3 = added referencedDocumentHasTracks
    private static final int FORMAT_VERSION = 3;
    // The header byte keeps the format version in its low four bits and uses URN_FLAG to mark that
    // a reference block follows.
    private static final int VERSION_MASK = 0xF;
    private static final int URN_FLAG = 0x80;

    /**
     * All the data needed to create a sequence with a reference
     */
    @SuppressWarnings("WeakerAccess")
    public static class CreationData {
        /**
         * URN of the referenced document, or null when the sequence has no link.
         */
        URN urn;
        int referencedRevisionNumber;
        boolean referencedReversed;
        int referencedIndex;
        public int charSequenceRevision;
        public int annotationsRevision;
        /**
         * Only read by the two-argument constructor to decide whether gap information is built
         * eagerly; it is not stored in XML and stays false when built from XML.
         */
        private boolean needsGapInformation;
        private boolean referencedHasTracks;

        /**
         * Plain value holder; the constructor stores the arguments unchanged.
         */
        public CreationData(URN urn, int referencedRevisionNumber, boolean referencedReversed, int referencedIndex,
                            int charSequenceRevision, int annotationsRevision, boolean needsGapInformation,
                            boolean referencedHasTracks) {
            this.urn = urn;
            this.referencedRevisionNumber = referencedRevisionNumber;
            this.referencedReversed = referencedReversed;
            this.referencedIndex = referencedIndex;
            this.charSequenceRevision = charSequenceRevision;
            this.annotationsRevision = annotationsRevision;
            this.needsGapInformation = needsGapInformation;
            this.referencedHasTracks = referencedHasTracks;
        }

        /**
         * Takes the URN from an optional "urn" child element, leaving it null when that child is
         * absent.
         */
        public CreationData(Element rootElement) throws XMLSerializationException {
            this(parseUrn(rootElement), rootElement);
        }

        /**
         * A malformed URN surfaces as XMLSerializationException so XML callers handle a single
         * exception type.
         */
        private static URN parseUrn(Element rootElement) throws XMLSerializationException {
            Element urnElement = rootElement.getChild("urn");
            if(urnElement != null) {
                try {
                    return URN.fromXML(urnElement);
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException(e);
                }
            }
            return null;
        }

        /**
         * Missing elements and attributes come back as -1 or false, matching a sequence without a
         * link.
         */
        public CreationData(URN urn, Element rootElement) throws XMLSerializationException {
            this.urn = urn;
            this.referencedRevisionNumber = getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(rootElement);
            this.referencedReversed = getIsReferencingOriginalSequenceReversed(rootElement);
            this.referencedIndex = getSequenceIndexInReferencedSequenceListDocument(rootElement);
            // A present but non-numeric attribute makes getIntAttribute throw
            // NumberFormatException rather than fall back to -1.
            this.charSequenceRevision = getIntAttribute(rootElement, "charSequenceRevision");
            this.annotationsRevision = getIntAttribute(rootElement, "annotationsRevision");
            // Only the attribute's presence counts, not its value.
            this.referencedHasTracks = rootElement.getAttributeValue("referencedDocumentHasTracks") != null;
        }
    }

    // Builds the whole state from XML; seenRevision keeps its initial NO_REVISION_SEEN, so the
    // first read checks the referenced document.
    public AlignmentSequence(Element rootElement) throws XMLSerializationException {
        fromXML(rootElement);
    }

    /**
     *
     *
     * @param gappedSequenceDocument the gapped sequence. The gap information will be stored in this
     * @param creationData the reference data
     */
    public AlignmentSequence(DefaultSequenceDocument gappedSequenceDocument, CreationData creationData) {
        // Takes ownership of the given document as the local gapped copy.
        applyCreationData(gappedSequenceDocument, creationData);
        // Sequences of at least 1,000,000 internal residues build their gap information here, so
        // the first caller that needs it does not pay that cost; the returned value is discarded
        // on purpose.
        if(creationData.needsGapInformation && gappedSequenceDocument.getCharSequence().getInternalSequenceLength() >= 1000000) {
            // compute the gap information up front for long sequences
            gappedSequenceDocument.getSequenceGapInformation();
        }
    }

    // Copies every reference field but leaves seenRevision untouched, so whatever rebuild state
    // exists stays in force.
    private void applyCreationData(DefaultSequenceDocument gappedSequenceDocument, CreationData creationData) {
        this.sequenceDocument = gappedSequenceDocument;
        this.referencedDocumentRevisionNumber = creationData.referencedRevisionNumber;
        this.referencedDocumentReversed = creationData.referencedReversed;
        this.referencedDocumentUrn = creationData.urn;
        this.referencedDocumentIndex = creationData.referencedIndex;

        this.cachedCharSequenceRevision = creationData.charSequenceRevision;
        this.cachedAnnotationsRevision = creationData.annotationsRevision;
        this.referencedDocumentHasTracks = creationData.referencedHasTracks;
    }

    /**
     * Resynchronises the local copy with the referenced document if the referenced document's revision has changed
     * since it was last checked.
     */
    protected void rebuildCacheIfNecessary() {
        // Looked up before taking the lock, because the lookup may load the document; it is null
        // when there is no URN or the document is missing.
        AnnotatedPluginDocument referencedAnnotatedDocument = getReferencedDocument();

        // Integer.MIN_VALUE marks that the referenced sequence has not yet been fetched on this
        // call.
        SequenceDocument referencedSequence = null;
        boolean gotFirstSequence = false;
        int localReferencedIndex = Integer.MIN_VALUE;

        // The loop lets the lock-held check decide whether the referenced sequence is needed,
        // release the lock to fetch it, and then repeat the check with fresh field values; it runs
        // again if referencedDocumentIndex changed while unlocked.
        while (true) {
            if (localReferencedIndex != Integer.MIN_VALUE) {
                // Fetched without requiring editability, because syncing only reads from it.
                referencedSequence = getReferencedSequence(referencedAnnotatedDocument, localReferencedIndex, false);
                gotFirstSequence = true;
            }

            synchronized (this) {

                int referencedRevisionNumber;
                // -1 stands for an absent referenced document, so that case is also compared
                // against seenRevision and recorded.
                if (referencedAnnotatedDocument != null) {
                    referencedRevisionNumber = referencedAnnotatedDocument.getRevisionNumber();
                    assert referencedRevisionNumber >= 0;
                } else {
                    referencedRevisionNumber = -1;
                }
                // Example: seenRevision 5 and live revision 5 return here and leave referenceValid
                // as it was.
                if (referencedRevisionNumber == seenRevision) {
                    return; // nothing has changed since last revision
                }

                 // see if our revision number has changed

                boolean referenceRevisionChanged = referencedDocumentRevisionNumber != referencedRevisionNumber;

                // A changed revision with a present document needs the referenced sequence; it is
                // fetched unless it was already fetched for the index that is current now.
                if (referenceRevisionChanged && referencedAnnotatedDocument != null && (!gotFirstSequence || (localReferencedIndex != referencedDocumentIndex))) {
                    // fetch the referenced sequence outside the lock, then check again
                    localReferencedIndex = referencedDocumentIndex;
                    continue;
                }

                // Recorded before the outcome is known, so later calls return early even when the
                // reference turns out invalid.
                seenRevision = referencedRevisionNumber;
                referenceValid = false; // assume false and set to true when we are sure.
                // An unchanged revision covers both an up-to-date link and the case with no
                // document, where -1 equals a stored -1.
                if (!referenceRevisionChanged) {
                    referenceValid = true; // we were okay before and we are still okay.
                    return;
                }

                // The old orientation decides whether the fast path may be used; the flag is reset
                // and set again only if the reverse complement matches better below.
                boolean wasReversed = referencedDocumentReversed;
                referencedDocumentReversed = false;
                if (referencedAnnotatedDocument != null) {
                    // Without a matching sequence the link stays valid only when the referenced
                    // document is an alignment; any other kind leaves it invalid.
                    if (referencedSequence == null) {
                        if (DocumentType.isAlignment(referencedAnnotatedDocument.getDocumentOrNull())) {
                            referenceValid = true;
                        }
                    } else {
                        // Refreshed here so getTrackManager(true) answers correctly without
                        // loading the document again.
                        referencedDocumentHasTracks = SequenceTrack.getTrackManager(referencedSequence) != null;

                        SequenceCharSequence referencedCharSequence = referencedSequence.getCharSequence();
                        DefaultSequenceDocument referencedDefaultDocument =
                                referencedSequence instanceof DefaultSequenceDocument
                                        ? (DefaultSequenceDocument)referencedSequence
                                        : null;

                        // Fast path: when the referenced residues carry the cached revision
                        // counter, the local copy's residues and gaps stay and only the
                        // annotations and text are brought across.
                        if (!wasReversed && referencedDefaultDocument != null && referencedDefaultDocument.getCharSequenceRevisionNumber() == cachedCharSequenceRevision) {
                            // the sequence contents are unchanged, so only sync annotations, description and name
                            if (referencedDefaultDocument.getAnnotationsRevisionNumber() != cachedAnnotationsRevision) {
                                // Referenced annotations use ungapped coordinates, so they are
                                // moved into this row's gapped coordinates before being stored.
                                List<SequenceAnnotation> annotations = referencedDefaultDocument.getSequenceAnnotations();
                                annotations = adjustAnnotationsForGaps(sequenceDocument, annotations);
                                sequenceDocument.setAnnotations(annotations);
                                cachedAnnotationsRevision = referencedDefaultDocument.getAnnotationsRevisionNumber();
                            }
                            // Description and name are copied on every revision change, even when
                            // the annotations are unchanged.
                            sequenceDocument.setDescription(referencedSequence.getDescription());
                            sequenceDocument.setName(referencedSequence.getName());
                            referenceValid = true;
                            return;
                        }

                        // The local copy with its gaps removed is compared residue by residue with
                        // the referenced residues.
                        SequenceCharSequence ungappedCharSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(sequenceDocument.getCharSequence()));
                        // A different ungapped length leaves referenceValid false and keeps the
                        // local copy and stored revision as they were.
                        if (referencedCharSequence.length() == ungappedCharSequence.length()) {
                            // Example: 100 residues with 95 equal gives 0.95, above the 0.9
                            // threshold; amino acid rows keep the reverse score at 0 and are only
                            // matched forward.
                            double similarity = similarity(referencedCharSequence, ungappedCharSequence);
                            double similarityReverseComplement = 0.0;
                            if (getSequenceType() == SequenceType.NUCLEOTIDE) {
                                similarityReverseComplement = similarity(SequenceCharSequence.valueOf(SequenceUtilities.reverseComplement(referencedCharSequence)), ungappedCharSequence);
                            }
                            if (Math.max(similarity, similarityReverseComplement) > MIN_SIMILARITY) {
                                // A tie favours the forward orientation, since only a strictly
                                // higher reverse score flips it.
                                if (similarityReverseComplement > similarity) {
                                    // use the reversed sequence as the reference
                                    referenceValid = true;
                                    referencedDocumentReversed = true;
                                } else {
                                    referenceValid = true;
                                }
                                // The local copy is rebuilt from the referenced sequence (reverse
                                // complemented if needed), with the current gap layout applied, so
                                // residues, annotations and name come from the reference while the
                                // alignment columns stay put.
                                SequenceDocument copyToOverwrite = referencedSequence;
                                if (referencedDocumentReversed) {
                                    copyToOverwrite = SequenceExtractionUtilities.reverseComplement(copyToOverwrite);
                                }
                                sequenceDocument = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(
                                        copyToOverwrite,
                                        insertGapsLike(copyToOverwrite.getCharSequence(), sequenceDocument.getCharSequence()));
                                // Storing the new revision as the sync point makes the next check
                                // with the same revision return early as valid.
                                referencedDocumentRevisionNumber = referencedRevisionNumber;
                                // The counters are only known for DefaultSequenceDocument; other
                                // kinds keep the old values, which later disables the fast path.
                                if (referencedDefaultDocument != null) {
                                    cachedCharSequenceRevision = referencedDefaultDocument.getCharSequenceRevisionNumber();
                                    cachedAnnotationsRevision = referencedDefaultDocument.getAnnotationsRevisionNumber();
                                }
                            }
                        }

                    }
                }
                // Reached both after a successful resync and when no match was found; in the
                // latter case referenceValid stays false until the referenced revision changes
                // again.
                return;
            }
        }
    }

    // Maps ungapped annotation coordinates into gapped ones using this row's gap information; an
    // empty list is returned as is without building that information.
    private static List<SequenceAnnotation> adjustAnnotationsForGaps(DefaultSequenceDocument sequenceDocument, List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            return annotations;
        }

        SequenceGapInformation gapInformation = sequenceDocument.getSequenceGapInformation();
        return gapInformation.adjustAnnotationsForGapInsertion(annotations);
    }

    // Places the residues of charSequence into the gap layout of seqWithGapsOnly. Example: layout
    // "--A-CG-" (2 leading gaps, internal "A-CG", 1 trailing gap) and residues "TTG" give internal
    // "T-TG" and result "--T-TG-".
    private static SequenceCharSequence insertGapsLike(SequenceCharSequence charSequence, SequenceCharSequence seqWithGapsOnly) {
        byte[] element = new byte[seqWithGapsOnly.getInternalSequenceLength()];
        int internalIndex = 0;
        // Gap tests use full coordinates, so the index starts after the leading gaps while element
        // is filled from 0.
        int seqWithGapsIndex = seqWithGapsOnly.getLeadingGapsLength();
        for (int i = 0; i < element.length; i++) {
            if (seqWithGapsOnly.isGap(seqWithGapsIndex++)) {
                element[i] = '-';
            } else {
                element[i] = (byte)charSequence.charAt(internalIndex++);
            }
        }
        // Every residue must be used exactly once; extra residues in charSequence are rejected
        // here.
        if (internalIndex != charSequence.length()) {
            throw new IllegalArgumentException("Ungapped length ="+seqWithGapsOnly.getUngappedLength()+" but expected "+charSequence.length());
        }
        ByteBackedCharSequence newSequence = new ByteBackedCharSequence(element);
        SequenceCharSequence res = SequenceCharSequence.withTerminalGaps(seqWithGapsOnly.getLeadingGapsLength(), newSequence, seqWithGapsOnly.getTrailingGapsLength());
        // The result is converted to the compact representation before being returned.
        return SequenceBuilder.createCompactCharSequence(res);
    }

    // Decides whether reverse complement matching is tried: only NUCLEOTIDE rows are matched both
    // ways.
    protected abstract SequenceType getSequenceType();

    // Case-insensitive fraction of equal positions; both inputs must have the same length. For
    // length 0 the result is NaN, and since NaN > 0.9 is false, empty sequences never count as a
    // match.
    private static double similarity(SequenceCharSequence a, SequenceCharSequence b) {
        final int length = a.length();
        assert (length == b.length());
        int numSame = 0;
        for (int i = 0; i < length; i++) {
            char ai = a.charAt(i);
            char bi = b.charAt(i);
            if (Character.toLowerCase(ai) == Character.toLowerCase(bi)) {
                numSame++;
            }
        }
        return numSame / (double)length;
    }

    // Leaves every field at its default, so sequenceDocument is null until fromXML or another
    // setter fills it.
    public AlignmentSequence() {
    }

    // Each getter of this kind refreshes from the referenced document first, then reads the local
    // copy.
    public String getName() {
        rebuildCacheIfNecessary();
        return sequenceDocument.getName();
    }

    public String getDescription() {
        rebuildCacheIfNecessary();
        return sequenceDocument.getDescription();
    }

    public final String getSequenceString() {
        rebuildCacheIfNecessary();
        return sequenceDocument.getSequenceString();
    }

    public SequenceCharSequence getCharSequence() {
        rebuildCacheIfNecessary();
        return sequenceDocument.getCharSequence();
    }

    // Length is taken from the gapped local copy after a refresh, so it counts gap columns.
    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        rebuildCacheIfNecessary();
        return sequenceDocument.getSequenceAnnotations();
    }

    // Decides whether the first sequence is the reverse complement of the second. Both are
    // lower-cased first, and the caller must pass equal lengths because similarity requires them.
    static boolean isReversedMatch(SequenceCharSequence ungappedCharSequence, SequenceCharSequence ungappedOldCharSequence) {
        ungappedCharSequence = (SequenceCharSequence)CharSequenceUtilities.asLowerCase(ungappedCharSequence);
        ungappedOldCharSequence = (SequenceCharSequence)CharSequenceUtilities.asLowerCase(ungappedOldCharSequence);
        double forwardMatch = similarity(ungappedCharSequence, ungappedOldCharSequence);
        double reverseMatch = similarity(
                (SequenceCharSequence)SequenceUtilities.reverseComplement(ungappedCharSequence),
                ungappedOldCharSequence);
        // Above the threshold the better-scoring orientation wins, with ties going to forward;
        // otherwise the result falls back to plain containment of either orientation.
        if (Math.max(forwardMatch, reverseMatch) > MIN_SIMILARITY) {
            return reverseMatch > forwardMatch;
        } else {
            // Forward containment is checked first, so a sequence found both ways counts as not
            // reversed.
            if (ungappedOldCharSequence.indexOf(ungappedCharSequence) >= 0) {
                return false;
            }
            if (ungappedOldCharSequence.indexOf(
                    (SequenceCharSequence)CharSequenceUtilities.asLowerCase(
                            SequenceUtilities.reverseComplement(ungappedCharSequence)))
                    >= 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Applies a new gapped sequence, annotations and graph to this sequence and, where possible, to the referenced sequence.
     */
    protected synchronized void update(SequenceCharSequence charSequence, List<SequenceAnnotation> annotations,
                                       NucleotideGraph graph, boolean updateReference, DefaultAlignmentDocument document, boolean alreadySaving) {
        // Refreshed first so referenceValid, orientation and the local copy reflect the referenced
        // document before the edit is applied.
        rebuildCacheIfNecessary();
        // The graph is reduced to the ungapped residues because the referenced sequence stores no
        // gaps.
        NucleotideGraph subsetGraph = graph == null ? null : subsetGraph(charSequence, graph);
        AnnotatedPluginDocument referencedAnnotatedDocument;

        boolean reversedChange = false;

        // Compared by identity: passing the current instance back means only annotations or the
        // graph are being changed.
        boolean localSequenceChanged = charSequence != sequenceDocument.getCharSequence();
        // For nucleotide rows, an edit that keeps the ungapped length and matches as a reverse
        // complement is treated as a reversal of the row.
        if (localSequenceChanged && getSequenceType() == SequenceType.NUCLEOTIDE) {
            if (!charSequence.equals(sequenceDocument.getCharSequence())) {
                SequenceCharSequence ungappedCharSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(sequenceDocument.getCharSequence()));
                SequenceCharSequence ungappedOldCharSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(charSequence));
                reversedChange = ungappedOldCharSequence.length() == ungappedCharSequence.length() && isReversedMatch(ungappedOldCharSequence, ungappedCharSequence);
            }
        }
        // The local copy is always updated; applyChanges throws here if a graph is missing for a
        // graph row or supplied for a plain one.
        applyChanges(sequenceDocument, charSequence, annotations, graph, true);
        // A reversal renames the row using the reversed-name convention.
        if (reversedChange) {
            sequenceDocument.setName(SequenceExtractionUtilities.getReversedSequenceName(sequenceDocument.getName()));
        }
        // A link already judged invalid is dropped, after its fields and tracks are copied in.
        if (hasDiscardedReference()) {
            discardReference();
        } else {
            referencedAnnotatedDocument = getReferencedDocument();
            // If the referenced doc is missing we cannot change it
            if (referencedAnnotatedDocument != null) {
                // Orientation relative to the reference after this edit. Example: previously
                // reversed (true) plus an edit that reverses (true) gives false, so the new
                // ungapped copy is written forward.
                boolean reverseChange = referencedDocumentReversed != reversedChange;

                // Built only when there is new content or a new orientation to write: the local
                // copy with gaps removed and its annotations mapped to ungapped coordinates.
                SequenceDocument newDocument = localSequenceChanged || reverseChange ? SequenceExtractionUtilities.removeGaps(sequenceDocument) : null;
                if (reverseChange) {
                    newDocument = SequenceExtractionUtilities.reverseComplement(newDocument);
                    // With a reversal, the graph to write comes from the reverse-complemented
                    // document, and only when a graph was supplied.
                    if (subsetGraph != null) {
                        subsetGraph = (NucleotideGraph) newDocument;
                    }
                }

                // Requires editability, so a non-editable sequence list yields null and results in
                // CantChange below.
                SequenceDocument referencedSequence = getReferencedSequence(referencedAnnotatedDocument, referencedDocumentIndex, true);

                // With no residue change, the referenced residues are passed back so that only
                // annotations and graph can differ.
                SequenceCharSequence referencedSequenceString = localSequenceChanged || reverseChange ? newDocument.getCharSequence() : referencedSequence != null ? referencedSequence.getCharSequence() : null;
                // Annotations to write come from the new ungapped copy, or otherwise from the
                // local annotations mapped back to ungapped coordinates.
                List<SequenceAnnotation> referencedAnnotations = Collections.emptyList();
                if (newDocument != null) {
                    referencedAnnotations = newDocument.getSequenceAnnotations();
                } else {
                    List<SequenceAnnotation> sequenceAnnotations = sequenceDocument.getSequenceAnnotations();
                    if (!sequenceAnnotations.isEmpty()) {
                        referencedAnnotations = sequenceDocument.getSequenceGapInformation().adjustAnnotationsForGapRemoval(sequenceAnnotations);
                    }
                }
                // A null referenced sequence is reported as CantChange, like a read-only one.
                ChangesMade changes = referencedSequence == null ? ChangesMade.CantChange : applyChanges(referencedSequence, referencedSequenceString, referencedAnnotations, subsetGraph, updateReference);
                if(changes == ChangesMade.Changed) {
                    // A sequence list replacement returns the expected revision; otherwise the
                    // referenced document is saved here and its actual revision read back.
                    int newRevisionNumber = saveReplacedSequence(referencedAnnotatedDocument, referencedDocumentIndex, referencedSequence, alreadySaving, document);
                    if (newRevisionNumber < 0) { // not a sequence list replacement
                        referencedAnnotatedDocument.saveDocument();
                        newRevisionNumber = referencedAnnotatedDocument.getRevisionNumber();
                    }
                    // The new sync point and counters make the next rebuild see an unchanged
                    // revision and keep the link valid.
                    referencedDocumentRevisionNumber = newRevisionNumber;
                    referencedDocumentReversed = reverseChange;
                    if (referencedSequence instanceof DefaultSequenceDocument) {
                        DefaultSequenceDocument referencedDocument = (DefaultSequenceDocument) referencedSequence;
                        cachedCharSequenceRevision = referencedDocument.getCharSequenceRevisionNumber();
                        cachedAnnotationsRevision = referencedDocument.getAnnotationsRevisionNumber();
                    }
                    syncName(referencedAnnotatedDocument);
                } else if(changes == ChangesMade.CantChange) {
                    syncName(referencedAnnotatedDocument);
                    if(getReferencedSequence(referencedAnnotatedDocument, referencedDocumentIndex, false) != null) {
                        discardReference();
                    }
                } else if(changes == ChangesMade.NoChanges) {
                    // Nothing had to be written, but the orientation may have flipped, so it is
                    // recorded.
                    referencedDocumentReversed = reverseChange;
                }
            }
        }
        // Applying the edit left the link's state in need of a full check.
        seenRevision = NO_REVISION_SEEN; // force the cache to be rebuilt
    }

    // Only a directly referenced single sequence supplies its name; names in a sequence list are
    // left alone.
    private void syncName(AnnotatedPluginDocument referenced) {
        if(DocumentType.isSequence(referenced)) {
            String name = referenced.getName();
            if(referencedDocumentReversed) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
            }
            sequenceDocument.setName(name);
        }
    }

    // Can return null if the sequence is not editable and @param mustSupportEditing is true
    private SequenceDocument getReferencedSequence(AnnotatedPluginDocument referenced, int referencedIndex, boolean mustSupportEditing) {
        // May be null when the document is not loaded, which then yields null through the type
        // checks below.
        PluginDocument referencedDocument = referenced.getDocumentOrNull();
        if (DocumentType.isSequenceList(referencedDocument)) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument)referencedDocument;
            List<? extends SequenceDocument> sequences;
            // The list half is chosen by this row's kind, so referencedIndex counts within the
            // nucleotide or amino acid list only.
            if (this instanceof AminoAcidSequenceDocument) {
                sequences = sequenceListDocument.getAminoAcidSequences();
            } else {
                sequences = sequenceListDocument.getNucleotideSequences();
            }
            // An index outside the list leaves the list itself in place for the type check that
            // follows.
            if (referencedIndex >= 0 && referencedIndex < sequences.size()) {
                referencedDocument = sequences.get(referencedIndex);
            }
            // Checked after the selection, so a non-editable list yields null only when editing is
            // required.
            if (mustSupportEditing && !(sequenceListDocument instanceof ExtendedEditableSequenceListDocument)) {
                return null;
            }
        }
        if (DocumentType.isSequence(referencedDocument)) {
            final SequenceDocument referencedSequence = (SequenceDocument)referencedDocument;
            // The referenced sequence must be of the same kind as this row; the graph kind is
            // tested first, so a graph row needs a graph reference.
            if (this instanceof NucleotideGraphSequenceDocument) {
                if (referencedSequence instanceof NucleotideGraphSequenceDocument) {
                    return referencedSequence;
                } else {
                    return null;
                }
            } else if (this instanceof NucleotideSequenceDocument) {
                if (referencedSequence instanceof NucleotideSequenceDocument) {
                    return referencedSequence;
                } else {
                    return null;
                }
            } else if (this instanceof AminoAcidSequenceDocument) {
                if (referencedSequence instanceof AminoAcidSequenceDocument) {
                    return referencedSequence;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * @return the expected new revision number of the referenced document, or -1 if it still has to be saved.
     */
    private int saveReplacedSequence(AnnotatedPluginDocument referencedAnnotatedDocument, int referencedIndex, SequenceDocument referencedDocument, boolean alreadySaving, DefaultAlignmentDocument document) {
        if (referencedIndex >= 0) {
            if (DocumentType.isSequenceList(referencedAnnotatedDocument)) {
                final PluginDocument referencedSequenceDocument = referencedAnnotatedDocument.getDocumentOrNull();
                if (referencedSequenceDocument instanceof ExtendedEditableSequenceListDocument) {
                    ExtendedEditableSequenceListDocument sequenceListDoc = (ExtendedEditableSequenceListDocument)referencedSequenceDocument;
                    // The replace method is chosen by the entry's kind; anything that is not
                    // nucleotide is cast as amino acid.
                    if (referencedDocument instanceof NucleotideSequenceDocument) {
                        sequenceListDoc.replaceNucleotideSequence(referencedIndex, (NucleotideSequenceDocument)referencedDocument);
                    } else {
                        sequenceListDoc.replaceAminoAcidSequence(referencedIndex, (AminoAcidSequenceDocument)referencedDocument);
                    }
                }
                if (!alreadySaving) {
                    document.copyReplacedDocument(referencedAnnotatedDocument, referencedSequenceDocument);
                    return referencedAnnotatedDocument.getRevisionNumber() + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the referenced document regardless of the reference validity.  The referenced document may be null
     */
    private AnnotatedPluginDocument getReferencedDocument() {
        // Both null outcomes skip the lookup: no link, or a lookup that already failed.
        if(referencedDocumentUrn == null) {
            return null;
        }
        if (referenceMissing) {
            return null;
        }
        // Example: a cleared weak reference, or a cached document whose URN differs, triggers a
        // new lookup; a failed lookup sets referenceMissing so later calls return null at once.
        AnnotatedPluginDocument cache = null == cachedReferencedDocument ? null : cachedReferencedDocument.get();
        if (null == cache || !referencedDocumentUrn.equals(cache.getURN())) {
            cache = DocumentUtilities.getDocumentByURN(referencedDocumentUrn);
            if(cache != null) {
                cachedReferencedDocument = new WeakReference<>(cache);
            } else {
                referenceMissing = true;
            }
        }
        return cache;
    }

    /**
     * Returns the referenced document iff the reference is valid
     */
    private AnnotatedPluginDocument getValidReferencedDocument() {
        return referenceValid
                ? getReferencedDocument()
                : null;
    }

    // Renames the local row and, when asked and possible, the referenced sequence or list entry.
    // Saving happens after the lock is released.
    public void setName(String name, boolean setAllNames, DefaultAlignmentDocument document, boolean alreadySaved) {
        AnnotatedPluginDocument referencedListDocument = null;
        AnnotatedPluginDocument renamedReferencedDocument = null;
        synchronized (this) {
            rebuildCacheIfNecessary();
            // The local name always changes, even when the referenced document is not renamed.
            sequenceDocument.setName(name);
            if (hasDiscardedReference()) {
                discardReference();
            } else {
                AnnotatedPluginDocument referenced = getReferencedDocument();
                if (referenced != null) {
                    // A reversed link stores the reversed form of the name in the referenced
                    // document.
                    if (isReferencedDocumentReversed()) {
                        name = SequenceExtractionUtilities.getReversedSequenceName(name);
                    }
                    // An equal name needs no change; the local rename stands and the link is kept
                    // without forcing a rebuild.
                    if (referenced.getName().equals(name)) {
                        return;
                    }

                    boolean handled = false;
                    // Without setAllNames nothing is renamed in the referenced document, so the
                    // link is dropped below unless it points at an alignment.
                    if (setAllNames) {
                        if (DocumentType.isSequence(referenced)) {
                            referenced.setName(name);
                            renamedReferencedDocument = referenced;
                            handled = true;
                        } else if (DocumentType.isSequenceList(referenced)) {
                            SequenceDocument referencedSequence = getReferencedSequence(referenced, referencedDocumentIndex, true);
                            if (referencedSequence instanceof Renamable) {
                                ((Renamable)referencedSequence).setName(name);
                                int newRevisionNumber = saveReplacedSequence(referenced, referencedDocumentIndex, referencedSequence, alreadySaved, document);
                                if (newRevisionNumber < 0) {
                                    referencedListDocument = referenced; // not a sequence list replacement
                                }
                                handled = true;
                            }
                        }
                    }
                    // Alignment references keep their link even when not renamed; any other
                    // unhandled reference is dropped so the names can differ.
                    if (!handled && !DocumentType.isAlignment(referenced.getDocumentOrNull())) {
                        discardReference();
                    }
                } else {
                    discardReference();
                }
            }

            seenRevision = NO_REVISION_SEEN; // force the cache to be rebuilt
        }
        // Saves run outside the synchronized block, after the state changes are complete.
        if (referencedListDocument != null) {
            referencedListDocument.saveDocument();
        }
        if (renamedReferencedDocument != null) {
            renamedReferencedDocument.save();
        }
    }

    public int getReferencedDocumentIndexInSequenceListDocument() {
        return referencedDocumentIndex;
    }


    // Delegates to the local copy, so the choice follows what that copy holds.
    public boolean isBestSerializedToXmlRatherThanBinaryFormat() {
        return sequenceDocument.isBestSerializedToXmlRatherThanBinaryFormat();
    }


    // Outcome of applyChanges: nothing differed, a difference could not be written, or it was
    // written.
    static enum ChangesMade {
        NoChanges,
        CantChange,
        Changed,
    }

    // Compares lengths and flags first, then the four chromatogram channels indexed 0 to 3, then
    // per-residue qualities and positions; the second loop reads only what g1 has, because the
    // flags already match.
    private static boolean graphsEqual(NucleotideGraph g1, NucleotideGraph g2) {
        if (g1 == g2) {
            return true;
        }
        if (g1.getChromatogramLength() != g2.getChromatogramLength() ||
                g1.getSequenceLength() != g2.getSequenceLength() ||
                g1.hasSequenceQualities() != g2.hasSequenceQualities() ||
                g1.hasChromatogramPositionsForResidues() != g2.hasChromatogramPositionsForResidues()) {
            return false;
        }
        final int chromatogramLength = g1.getChromatogramLength();
        for (int jit = 0; jit < 4; jit++) {
            if ((g1.hasChromatogramValues(jit) != g2.hasChromatogramValues(jit))) {
                return false;
            }
            if (g1.hasChromatogramValues(jit)) {
                for (int i = 0; i < chromatogramLength; i++) {
                    if (g1.getChromatogramValue(jit, i) != g2.getChromatogramValue(jit, i)) {
                        return false;
                    }
                }
            }
        }

        final int sequenceLength = g1.getSequenceLength();
        if (g1.hasSequenceQualities() || g1.hasChromatogramPositionsForResidues()) {
            for (int i = 0; i < sequenceLength; i++) {
                if (g1.hasSequenceQualities() && (g1.getSequenceQuality(i) != g2.getSequenceQuality(i))) {
                    return false;
                }
                if (g1.hasChromatogramPositionsForResidues() && g1.getChromatogramPositionForResidue(i) != g2.getChromatogramPositionForResidue(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Only used for error messages: an internal sequence of 1000 characters or more is cut to its
    // first 1000 characters plus "...".
    private static String abbreviateSequence(SequenceCharSequence charSequence) {
        CharSequence seqString = charSequence.getInternalCharSequence();
        int maxLength = 1000;
        if (seqString.length() < maxLength) {
            return seqString.toString();
        }
        return seqString.subSequence(0, maxLength).toString()+"...";
    }

    // Order matters: graph presence is validated, then equality (case-insensitive residues,
    // annotation sets, graph) gives NoChanges, then updateReference false or a read-only target
    // gives CantChange, and only then is the document written.
    private ChangesMade applyChanges(SequenceDocument sequenceDocumentToChange, SequenceCharSequence charSequence,
                                     List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean updateReference) {
        boolean graphChanged = false;
        if (sequenceDocumentToChange instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument documentToChange = (NucleotideGraphSequenceDocument)sequenceDocumentToChange;
            if (graph == null) {
                // A graph document must get a graph; the message carries the lengths and both
                // sequences to diagnose the mismatch.
                throw new IllegalArgumentException("Graph must not be null when updating a NucleotideGraphSequenceDocument: "+sequenceDocumentToChange.getClass()+
                        " hasQuality="+documentToChange.hasSequenceQualities()+" hasChromatogramPositionsForResidues="+documentToChange.hasChromatogramPositionsForResidues()+
                        " newLength="+charSequence.length()+"/"+charSequence.getInternalSequenceLength()+" originalLength="+documentToChange.getCharSequence().length()+"/"+documentToChange.getCharSequence().getInternalSequenceLength()+
                        " getChromatogramLength="+documentToChange.getChromatogramLength()+" originalSeq="+abbreviateSequence(documentToChange.getCharSequence())+" newSeq="+abbreviateSequence(charSequence));
            }
            graphChanged = !graphsEqual(documentToChange, graph);
        } else if (graph != null) {
            throw new IllegalArgumentException("Trying to set a graph on a non-graph sequence: "+sequenceDocumentToChange.getClass());
        }
        if (!graphChanged && CharSequenceUtilities.equalsIgnoreCase(sequenceDocumentToChange.getCharSequence(), charSequence) &&
                annotationsEqual(sequenceDocumentToChange.getSequenceAnnotations(), annotations)) {
            return ChangesMade.NoChanges;
        }
        // Reached only when something differs, so NoChanges is still reported when updateReference
        // is false.
        if (!updateReference) {
            return ChangesMade.CantChange;
        }

        // With a graph the target must also accept graphs; a plain editable sequence does not.
        boolean wasReadOnly =
                !(sequenceDocumentToChange instanceof EditableSequenceDocument);
        if (graph != null) {
            wasReadOnly = !(sequenceDocumentToChange instanceof EditableNucleotideGraphSequenceDocument);
        }
        if (wasReadOnly) {
            return ChangesMade.CantChange;
        }

        EditableSequenceDocument referencedEdit = (EditableSequenceDocument) sequenceDocumentToChange;
        if (referencedEdit instanceof EditableNucleotideGraphSequenceDocument) {
            EditableNucleotideGraphSequenceDocument editableNucleotide = (EditableNucleotideGraphSequenceDocument) referencedEdit;
            editableNucleotide.setSequenceAndAnnotationsAndGraph(charSequence, annotations, graph);
        } else {
            assert !(referencedEdit instanceof NucleotideGraphSequenceDocument);
            referencedEdit.setSequenceAndAnnotations(charSequence, annotations);
        }

        return ChangesMade.Changed;
    }

    // Order is ignored and duplicates collapse. Example: [a, a, b] and [a, b, b] have the same
    // size and the same set {a, b}, so they count as equal.
    private static boolean annotationsEqual(List<SequenceAnnotation> first, List<SequenceAnnotation> second) {
        return first.size() == second.size() && annotationSet(first).equals(annotationSet(second));
    }

    // Names of "extracted region" annotations are ignored when comparing
    private static Set<SequenceAnnotation> annotationSet(List<SequenceAnnotation> annotations) {
        Set<SequenceAnnotation> asSet = new HashSet<SequenceAnnotation>();
        for(SequenceAnnotation ann : annotations) {
            if("extracted region".equals(ann.getType())) {
                // A copy is renamed so the caller's annotation keeps its name.
                ann = new SequenceAnnotation(ann);
                ann.setName("");
            }
            asSet.add(ann);
        }
        return asSet;
    }

    // A valid link takes its fields from the referenced document, or from the list entry for a
    // sequence list; otherwise, or when the entry cannot be read, the local copy's fields are
    // used.
    public List<DocumentField> getDisplayableFields() {
        rebuildCacheIfNecessary();
        AnnotatedPluginDocument referenced = getValidReferencedDocument();
        if (referenced != null) {
            if (!DocumentType.isSequenceList(referenced)) {
                return referenced.getDisplayableFields();
            } else {
                SequenceDocument seqDoc = getReferencedSequence(referenced, referencedDocumentIndex, false);
                if (seqDoc != null) {
                    return seqDoc.getDisplayableFields();
                }
            }
        }
        return sequenceDocument.getDisplayableFields();
    }

    public Object getFieldValue(String fieldCode) {
        rebuildCacheIfNecessary();
        AnnotatedPluginDocument referenced = getValidReferencedDocument();
        if (referenced != null) {
            // Detects a list by the document class, without loading the document the way
            // isSequenceList may.
            if (!SequenceListDocument.class.isAssignableFrom(referenced.getDocumentClass())) {
                return referenced.getFieldValue(fieldCode);
            } else {
                SequenceDocument seqDoc = getReferencedSequence(referenced, referencedDocumentIndex, false);
                if (seqDoc != null) {
                    return seqDoc.getFieldValue(fieldCode);
                }
            }
        }
        return sequenceDocument.getFieldValue(fieldCode);
    }

    public boolean isCircular() {
        return false;
    }

    // The row has no URN of its own; references use the URN of the referenced document.
    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        rebuildCacheIfNecessary();
        return sequenceDocument.getCreationDate();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    // Writes the gapped copy under "gappedSequence", then the optional "urn", then the reference
    // fields. fromXML reads this layout back, with CreationData taking the URN and fields from the
    // same root.
    public Element toXML() {
        // Refreshed first so the stored copy holds the latest synced content.
        rebuildCacheIfNecessary();
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(XMLSerializer.classToXML("gappedSequence", sequenceDocument));
        if (referencedDocumentUrn != null) {
            rootElement.addContent(referencedDocumentUrn.toXML("urn"));
        }
        addReferenceFields(rootElement);
        return rootElement;
    }

    // Binary layout: header byte, then, only with a URN, the URN string, revision, index,
    // orientation byte, two counters and track flag, then the local copy. readObject expects
    // exactly this order.
    public void writeObject(GeneiousObjectOutputStream goos, ProgressListener progress) throws IOException {

        int versionToWrite = FORMAT_VERSION;
        boolean hasUrn = referencedDocumentUrn != null;
        if(hasUrn) {
            // Example: version 3 with a URN writes 0x83.
            versionToWrite |= URN_FLAG;
        }

        goos.writeByte(versionToWrite);
        
        if(hasUrn) {
            goos.writeUTF(referencedDocumentUrn.toString());
            goos.writeInt(referencedDocumentRevisionNumber);
            goos.writeInt(referencedDocumentIndex);
            goos.writeByte(referencedDocumentReversed ? 1 : 0);
            goos.writeInt(cachedCharSequenceRevision);
            goos.writeInt(cachedAnnotationsRevision);
            goos.writeBoolean(referencedDocumentHasTracks);
        }
        sequenceDocument.writeObject(goos, progress);
    }

    public DefaultSequenceDocument getSequenceStoredInAlignmentDocument() {
        return sequenceDocument;
    }

    // Reads the layout written by writeObject and builds the concrete row through
    // DefaultAlignmentDocument.create.
    public static AlignmentSequence readObject(GeneiousObjectInputStream gois) throws IOException, XMLSerializationException {
        // readByte is signed: 0x83 reads as -125, yet -125 & VERSION_MASK is 3 and -125 & URN_FLAG
        // is non-zero, so both parts decode correctly.
        int versionAndFlags = gois.readByte();
        int version = versionAndFlags & VERSION_MASK;
        if (version > FORMAT_VERSION) {
            throw new RuntimeException("Core Geneious should have prevented access to future version document "+version);
        }
        boolean hasUrn = (versionAndFlags & URN_FLAG) != 0;
        URN referencedDocumentUrn = null;
        // Defaults match a row without a link, and remain for older versions that lack some
        // fields.
        int referencedDocumentRevisionNumber = -1;
        int referencedDocumentIndex = -1;
        boolean referencedDocumentReversed = false;
        int cachedCharSequenceRevision = -1;
        int cachedAnnotationsRevision = -1;
        boolean referencedDocumentHasTracks = false;
        if(hasUrn) {
            String urnStr = gois.readUTF();
            try {
                referencedDocumentUrn = new URN(urnStr);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Invalid URN when reading " +urnStr);
            }
            referencedDocumentRevisionNumber = gois.readInt();
            referencedDocumentIndex = gois.readInt();
            referencedDocumentReversed = gois.readByte() == 1;
            // The counters exist from version 2 and the track flag from version 3; older data
            // keeps -1 and false.
            if (version >= 2) {
                cachedCharSequenceRevision = gois.readInt();
                cachedAnnotationsRevision = gois.readInt();
            }
            if (version >= 3) {
                referencedDocumentHasTracks = gois.readBoolean();
            }
        }
        DefaultSequenceDocument sequenceDocument;
        // Version 0 stored the gapped layout and the ungapped document separately; they are merged
        // here after repairing the layout against the residues.
        if (version == 0) {
            // version 0 stored the gapped sequence followed by the ungapped document
            SequenceCharSequence gappedCharSequence = SequenceCharSequence.readObject(gois);
            DefaultSequenceDocument adjustedSequenceDoc = DefaultSequenceDocument.readObject(gois);

            adjustedSequenceDoc = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(adjustedSequenceDoc, repairGappedSequence(adjustedSequenceDoc, gappedCharSequence));
            sequenceDocument = adjustedSequenceDoc;
        } else { // version >= 1
            sequenceDocument = DefaultSequenceDocument.readObject(gois);
        }
        // Gap information is not built eagerly for rows read from a stream.
        CreationData creationData = new CreationData(referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex, cachedCharSequenceRevision, cachedAnnotationsRevision, false, referencedDocumentHasTracks);
        return DefaultAlignmentDocument.create(sequenceDocument, creationData);
    }

    // Rebuilds the gapped layout using the residues of the ungapped document, counting
    // case-insensitive mismatches. Without mismatches the stored layout is returned unchanged;
    // moderate damage is repaired with a warning; heavy damage throws.
    private static SequenceCharSequence repairGappedSequence(DefaultSequenceDocument adjustedSequenceDoc, SequenceCharSequence gappedCharSequence) {
        SequenceCharSequence ungappedSequence = adjustedSequenceDoc.getCharSequence();
        int firstNongappyIndex = gappedCharSequence.getLeadingGapsLength();
        int nonGappyEndIndex = gappedCharSequence.getTrailingGapsStartIndex();
        int gappedIndex = 0;
        StringBuilder repaired = new StringBuilder(nonGappyEndIndex-firstNongappyIndex);
        int differentChars = 0;
        // Only the region between the terminal gaps is walked; the terminal gap counts are
        // reattached at the end.
        for (int i=firstNongappyIndex; i<nonGappyEndIndex; i++) {
            char gappedChar =   gappedCharSequence.charAt(i);
            if (gappedChar == '-') {
                repaired.append('-');
            } else {
                char ungappedChar = ungappedSequence.charAt(gappedIndex++);
                repaired.append(ungappedChar);
                if (ungappedChar != gappedChar && Character.toLowerCase(ungappedChar)!=Character.toLowerCase(gappedChar)) {
                    differentChars++;
                }
            }
        }
        if (differentChars == 0) {
            return gappedCharSequence; //  fine.  Use it as is
        }

        String message = "corrupted document from earlier version. Sequence "+adjustedSequenceDoc.getName()+" had gapped " +
                "sequence=\n"+gappedCharSequence+"\n" +
                "And ungapped=\n"+adjustedSequenceDoc.getSequenceString()+"\n"+
                "And gappedSequenceTrimmed=\n"+SequenceUtilities.removeGaps(gappedCharSequence);

        int ungappedLength = adjustedSequenceDoc.getSequenceLength();
        // Irreparable when the residue count differs or mismatches exceed half the ungapped length
        // plus 5. Example: 100 residues allow 55 mismatches, and 56 throws.
        if (gappedIndex != ungappedLength || differentChars > ungappedLength/2+5) {
            throw new RuntimeException("Corrupted document from earlier version. Can't repair "+message);
        }

        GeneralUtilities.println("WARNING: Repairing " + message);
        return SequenceCharSequence.withTerminalGaps(firstNongappyIndex, repaired.toString(), gappedCharSequence.getTrailingGapsLength());
    }


    // The revision element is always written; the index only when non-negative, and each attribute
    // only when it differs from its default, so readers treat a missing item as the default.
    public void addReferenceFields(Element rootElement) {
        rootElement.addContent(new Element("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom").setText("" + referencedDocumentRevisionNumber));
        if (referencedDocumentIndex >= 0) {
            rootElement.addContent(new Element("sequenceIndexInReferencedSequenceListDocument").setText("" + referencedDocumentIndex));
        }
        if(referencedDocumentReversed) {
            rootElement.setAttribute("isReferencingOriginalSequenceReversed", "true");
        }

        if (cachedCharSequenceRevision > -1) {
            rootElement.setAttribute("charSequenceRevision", ""+cachedCharSequenceRevision);
        }
        if (cachedAnnotationsRevision > -1) {
            rootElement.setAttribute("annotationsRevision", ""+cachedAnnotationsRevision);
        }

        if (referencedDocumentHasTracks) {
            rootElement.setAttribute("referencedDocumentHasTracks", "true");
        }
    }

    // Presence alone marks reversal; the attribute's value is not read.
    public static boolean getIsReferencingOriginalSequenceReversed(Element rootElement) {
        return rootElement.getAttribute("isReferencingOriginalSequenceReversed") != null;
    }

    // Returns -1 both when the element is missing and when its text is not an integer.
    public static int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(Element rootElement) {
        Element revisionNumberElement = rootElement.getChild("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom");
        if (revisionNumberElement != null) {
            try {
                return Integer.parseInt(revisionNumberElement.getText());
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // Same fallback as the revision reader: -1 for missing or non-numeric text.
    public static int getSequenceIndexInReferencedSequenceListDocument(Element rootElement) {
        Element sequenceIndexElement = rootElement.getChild("sequenceIndexInReferencedSequenceListDocument");
        if (sequenceIndexElement != null) {
            try {
                return Integer.parseInt(sequenceIndexElement.getText());
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // Accepts the current layout with a "gappedSequence" child, or an older one with a separate
    // "sequence" and a gap layout given as "alignment" text or an "alignmentSequence" element.
    public void fromXML(Element element) throws XMLSerializationException {
        
        Element gappedSequenceDocumentElement = element.getChild("gappedSequence");

        DefaultSequenceDocument adjustedSequenceDoc;
        if (gappedSequenceDocumentElement != null) {
            adjustedSequenceDoc = XMLSerializer.classFromXML(gappedSequenceDocumentElement, DefaultSequenceDocument.class);
        }
        else {
            // older format with a separate sequence and alignment

            Element sequenceDocumentElement = element.getChild("sequence");
            if (sequenceDocumentElement == null) {
                throw new XMLSerializationException("can't find sequence element");
            }

            // Text under "alignment" takes precedence; "alignmentSequence" is parsed only when
            // that text is absent.
            CharSequence gappedCharSequence = element.getChildText("alignment");
            if(gappedCharSequence == null) {
                Element alignmentSequenceElement = element.getChild("alignmentSequence");
                if (alignmentSequenceElement == null) {
                    throw new XMLSerializationException("can't find alignment element");
                }
                gappedCharSequence = SequenceCharSequence.fromXml(alignmentSequenceElement);
            }
            DefaultSequenceDocument sequenceDocument = XMLSerializer.classFromXML(sequenceDocumentElement, DefaultSequenceDocument.class);
            adjustedSequenceDoc = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(sequenceDocument, gappedCharSequence);
        }

        // Reference data come from the same root element, so a missing URN child leaves the row
        // without a link.
        applyCreationData(adjustedSequenceDoc, new CreationData(element));
    }

    // Missing gives -1; non-numeric text throws NumberFormatException.
    private static int getIntAttribute(Element element, String attribute) {
        String value = element.getAttributeValue(attribute);
        if (value != null) {
            return Integer.parseInt(value);
        }
        return -1;
    }

    // Refreshes first. Example: after discardReference the URN is null and the stored revision -1,
    // so the rebuild sees -1 equal to -1 and marks the row valid, and this then returns false.
    public boolean hasDiscardedReference() {
        rebuildCacheIfNecessary();
        return !referenceValid;
    }

    public URN getReferencedDocumentUrn() {
        return referencedDocumentUrn;
    }

    // Changes only the URN; caches, referenceMissing and seenRevision keep their values.
    public void setReferencedDocumentUrn(URN urn) {
        referencedDocumentUrn = urn;
    }

    /**
     * Whether the document referenced is reversed relative to this sequence
     */
    public boolean isReferencedDocumentReversed() {
        rebuildCacheIfNecessary();
        return referencedDocumentReversed;
    }

    // Drops the gap columns from per-residue graph data, keeping the chromatogram values whole.
    // Example: "-A-C-" has 1 leading gap, trailing gaps from index 4 and middle "A-C" with one
    // gap, giving 2 residues; positions and qualities are read at the gapped indices 1 and 3.
    private static NucleotideGraph subsetGraph(SequenceCharSequence sequence, NucleotideGraph graph) {
        int oldSequenceLength = sequence.getLeadingGapsLength();
        int oldTrailingGapIndex = sequence.getTrailingGapsStartIndex();
        int newSeqLen = oldTrailingGapIndex-oldSequenceLength - CharSequenceUtilities.count('-', sequence.subSequence(oldSequenceLength, oldTrailingGapIndex));

        int[] newGraphPositions;
        if (!graph.hasChromatogramPositionsForResidues()) {
            newGraphPositions = null;
        } else {
            int newI = 0;
            newGraphPositions = new int[newSeqLen];
            for (int oldI = oldSequenceLength; oldI < oldTrailingGapIndex; oldI++) {
                if (sequence.charAt(oldI) != '-') {
                    newGraphPositions[newI++] = graph.getChromatogramPositionForResidue(oldI);
                }
            }
        }

        int[] newSequenceQualities;
        if (!graph.hasSequenceQualities()) {
            newSequenceQualities = null;
        } else {
            int newI = 0;
            newSequenceQualities = new int[newSeqLen];
            for (int oldI = oldSequenceLength; oldI < oldTrailingGapIndex; oldI++) {
                if (sequence.charAt(oldI) != '-') {
                    newSequenceQualities[newI++] = graph.getSequenceQuality(oldI);
                }
            }
        }
        return DefaultNucleotideGraph.createNucleotideGraph(DefaultNucleotideGraph.getChromatogramValues(graph), newGraphPositions, newSequenceQualities, newSeqLen, graph.getChromatogramLength());
    }

    // Returns a new ungapped copy with annotations mapped to ungapped coordinates and, for graph
    // documents, a reduced graph.
    public static DefaultSequenceDocument removeGaps(SequenceDocument document) {
        SequenceCharSequence origSequence = document.getCharSequence();

        CharSequence newSequence = SequenceUtilities.removeGaps(origSequence);
        List<SequenceAnnotation> newAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(origSequence, document.getSequenceAnnotations());
        NucleotideGraph newGraph = null;
        if (document instanceof NucleotideGraphSequenceDocument) {
            newGraph = subsetGraph(origSequence, (NucleotideGraphSequenceDocument)document);
        }
        return copyDocument(document, newSequence, newAnnotations, newGraph, new Date());
    }

    // The copy's class follows the source kind, with graph checked before nucleotide; the
    // description is left empty, the creation date comes from the source, and annotations are
    // copied one by one.
    private static DefaultSequenceDocument copyDocument(SequenceDocument document, CharSequence seqString, List<SequenceAnnotation> newAnnotations, NucleotideGraph graph, Date date) {
        Date creationDate = document.getCreationDate();
        String name = document.getName();
        DefaultSequenceDocument result;
        if (document instanceof NucleotideGraphSequenceDocument) {
            graph = DefaultNucleotideGraph.createNucleotideGraph(graph);
            result = new DefaultNucleotideGraphSequence(name, "", seqString, creationDate, graph);
        } else if (document instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence(name, "", seqString, creationDate);
        } else {
            result = new DefaultAminoAcidSequence(name, "", seqString, creationDate);
        }
        for (SequenceAnnotation annotation : newAnnotations) {
            result.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        return result;
    }

    // Index 0 and revision -1 describe a row without a link; setReferencedDocument copies fields
    // and tracks in first.
    private void discardReference() {
        setReferencedDocument(null, 0, -1);
    }

    // Runs only while the link is valid and the sequence can be read, so an invalid link drops
    // without copying anything.
    private void copyReferenceFields() {
        AnnotatedPluginDocument referenced = getValidReferencedDocument();
        if (referenced != null) {
            SequenceDocument seqDoc = getReferencedSequence(referenced, referencedDocumentIndex, false);
            if (seqDoc != null) {
                copyDisplayableFields(referenced, seqDoc);
                copyTracks(seqDoc);
            }
        }
    }

    /**
     * Copy the fields and values from a attached AnnotatedPluginDocument or a PluginDocument to this document.
     * Any displayable values that <b>do not </b> have a mapping in this document will be added to this document.
     */
    private void copyDisplayableFields(AnnotatedPluginDocument referencedAnnotatedDocument, SequenceDocument referencedSequence) {
        // Fields already present are not added again, but their values are still overwritten from
        // the reference.
        Set<DocumentField> existingDisplayableFields = new HashSet<DocumentField>(sequenceDocument.getDisplayableFields());
        // A single sequence supplies fields from its annotated document; a list entry supplies its
        // own.
        if (DocumentType.isSequence(referencedAnnotatedDocument)) {
            for (DocumentField field : referencedAnnotatedDocument.getDisplayableFields()) {
                if (!existingDisplayableFields.contains(field)) {
                    sequenceDocument.addDisplayableField(field);
                }
                Object value = referencedAnnotatedDocument.getFieldValue(field.getCode());
                sequenceDocument.setFieldValue(field.getCode(), value);
            }
        } else {
            List<DocumentField> displayableFields = referencedSequence.getDisplayableFields();
            if (displayableFields != null) {
                for (DocumentField field : displayableFields) {
                    if (!existingDisplayableFields.contains(field)) {
                        sequenceDocument.addDisplayableField(field);
                    }
                    Object value = referencedSequence.getFieldValue(field.getCode());
                    sequenceDocument.setFieldValue(field.getCode(), value);
                }
            }
        }
        // The description is always taken from the referenced sequence, including for list
        // entries.
        sequenceDocument.setDescription(referencedSequence.getDescription());
    }

    // Copies the referenced sequence's tracks, with gaps inserted, into this sequence's own track manager
    private void copyTracks(SequenceDocument referencedSequence) {
        // Nothing is copied when the reference has no track manager or no tracks.
        SequenceTrack.Manager referencedTrackManager = SequenceTrack.getTrackManager(referencedSequence);
        if (referencedTrackManager != null) {
            List<SequenceTrack> referencedTracks = referencedTrackManager.getTracks();
            if (!referencedTracks.isEmpty()) {
                // A gap-inserting view with no document list or listener, so its tracks line up
                // with this row's columns in the stored orientation.
                referencedTrackManager = referencedTrackManager.createGapInsertingManager(null, sequenceDocument.getSequenceGapInformation(), referencedDocumentReversed, null);
                referencedTracks = referencedTrackManager.getTracks();
                // getTrackManager(false) on the local copy, so the local manager is available to
                // receive the copies.
                SequenceTrack.Manager ourTrackManager = sequenceDocument.getTrackManager(false);
                for (SequenceTrack referencedTrack : referencedTracks) {
                    ourTrackManager.addTrack(referencedTrack.createCopy());
                }
            }
        }
    }

    /**
     * @param potentialNewRef a new reference document to use (potentialNewRef is allowed to be null).
     * @return always true
     */
    public boolean setReferencedDocument(AnnotatedPluginDocument potentialNewRef, int referencedIndex, int referencedDocRevisionNumber) {
        // When an existing link is replaced by none, fields and tracks are copied first so the row
        // keeps them.
        if (potentialNewRef == null && referencedDocumentUrn != null) {
            copyReferenceFields();
        }
        // Every cache is reset, so stale counters and a stale track view cannot outlive the change
        // of link.
        referenceMissing = false;
        referencedDocumentUrn = potentialNewRef != null ? potentialNewRef.getURN() : null;
        referencedDocumentRevisionNumber = referencedDocRevisionNumber;
        cachedCharSequenceRevision = -1;
        trackManager = null;
        cachedAnnotationsRevision = -1;
        referencedDocumentHasTracks = false;
        referencedDocumentIndex = referencedIndex;
        // The counters and track flag are filled only when the caller's revision equals the live
        // revision, since only then does the local copy correspond to the reference.
        if (referencedDocRevisionNumber >= 0 && potentialNewRef != null && potentialNewRef.getRevisionNumber() == referencedDocRevisionNumber) {
            SequenceDocument referencedDoc = getReferencedSequence(potentialNewRef, referencedIndex, false);
            // set caches so future queries of sequenceDocument are fast.
            if (referencedDoc instanceof DefaultSequenceDocument) {
                DefaultSequenceDocument defaultDoc = (DefaultSequenceDocument)referencedDoc;
                if (referencedDocRevisionNumber == potentialNewRef.getRevisionNumber()) {
                    cachedCharSequenceRevision = defaultDoc.getCharSequenceRevisionNumber();
                    cachedAnnotationsRevision = defaultDoc.getAnnotationsRevisionNumber();
                }
            }
            referencedDocumentHasTracks = SequenceTrack.getTrackManager(referencedDoc) != null;
        }
        // Forces the next read to check the new link.
        seenRevision = NO_REVISION_SEEN;
        return true;
    }

    public int getSeenRevision() {
        return seenRevision;
    }

    public int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom() {
        return this.referencedDocumentRevisionNumber;
    }

    // Cached gap-inserting view over the referenced tracks; setReferencedDocument clears it.
    private SequenceTrack.Manager trackManager = null;

    /** Returns a gap inserting view of the referenced sequence's track manager while the reference is valid,
     * otherwise this sequence's own track manager.
     *
     * @param failIfMissing if true, null is returned when there are no tracks
     * @return The track manager of this sequence, or null if none exists
     */
    public SequenceTrack.Manager getTrackManager(boolean failIfMissing) {
        // While the link is valid the referenced tracks are shown through a cached gap-inserting
        // view; otherwise the local tracks are used.
        if (referencedDocumentUrn != null && !hasDiscardedReference()) {
            if (trackManager != null) {
                return trackManager;
            }
            // With failIfMissing, the cached track flag answers without loading the referenced
            // document.
            if(failIfMissing && !referencedDocumentHasTracks) {
                return null;
            }
            AnnotatedPluginDocument annDocument = getReferencedDocument();
            if (annDocument != null) {
                PluginDocument pluginDocument = annDocument.getDocumentOrNull();
                SequenceDocument referencedSequence = getReferencedSequence(annDocument, referencedDocumentIndex, false);
                if (referencedSequence instanceof SequenceTrack.Manager.Provider) {
                    SequenceTrack.Manager.Provider referencedProvider = (SequenceTrack.Manager.Provider)referencedSequence;
                    SequenceTrack.Manager referencedTrackManager = referencedProvider.getTrackManager(failIfMissing);
                    // Without failIfMissing a referenced provider must supply a manager.
                    if(!failIfMissing && referencedTrackManager == null) {
                        throw new IllegalStateException("no track manager for " + referencedSequence.getClass());
                    }
                    if (referencedTrackManager != null) {
                        // The listener saves the referenced document only while its own view is
                        // still the cached one, so listeners of replaced views do nothing.
                        final AtomicReference<SequenceTrack.Manager> savedReference = new AtomicReference<SequenceTrack.Manager>();
                        SimpleListener saveListener = new SimpleListener() {
                            public void objectChanged() {
                                if (savedReference.get() == AlignmentSequence.this.trackManager) {
                                    annDocument.saveDocument();
                                }
                            }
                        };
                        // The view gets the referenced document, the sequence and this row as its
                        // document list, this row's gap information and orientation.
                        trackManager = referencedTrackManager.createGapInsertingManager(new PluginDocumentList(pluginDocument, referencedSequence, this), sequenceDocument.getSequenceGapInformation(), referencedDocumentReversed, saveListener);
                        savedReference.set(trackManager);
                        return trackManager;
                    }
                }
            }
            // With failIfMissing nothing changes; otherwise a reference that cannot supply tracks
            // is dropped before the local manager is used.
            if(failIfMissing) {
                return null;
            } else {
                discardReference();
            }
        }
        return sequenceDocument.getTrackManager(failIfMissing);
    }

    // Groups several documents into one, which the gap-inserting track manager receives in
    // getTrackManager.
    @SuppressWarnings("unchecked")
    private static class PluginDocumentList extends AbstractPluginDocument {
        @SuppressWarnings("unchecked")
        private List<PluginDocument> documents = new ArrayList<PluginDocument>();

        private PluginDocumentList(PluginDocument ...docs) {
            Collections.addAll(documents, docs);
        }

        /**
         * Joins the member names with ", ".
         */
        public String getName() {
            List<String> names = new ArrayList<String>();
            for (PluginDocument document : documents) {
                names.add(document.getName());
            }
            return StringUtilities.join(", ", names);
        }

        public String getDescription() {
            return "";
        }

        public String toHTML() {
            return "x";
        }

    }

    // Delegates to the local copy when it exists; without one it builds gap information from
    // getCharSequence only when create is true.
    public SequenceGapInformation getSequenceGapInformation(boolean create) {
        return sequenceDocument != null ? sequenceDocument.getSequenceGapInformation(create) : (create ? new SequenceGapInformation(getCharSequence()) : null);
    }

    // Package-level access to the local copy without triggering a refresh.
    DefaultSequenceDocument getSequenceDocumentInternal() {
        return sequenceDocument;
    }
}
