/*
 * Keeps one row of an alignment as a gapped sequence copy that can stay linked, by URN, revision,
 * list index and orientation, to the sequence document it came from. Every getter first calls
 * rebuildCacheIfNecessary, which compares the source's current revision with seenRevision. When
 * the source has changed, it rebuilds the gapped copy by placing the source's residues into the
 * existing gap layout, but only if the ungapped residues match forward, or as a reverse
 * complement, with identity above 0.9. Edits made through update and setName go into the cached
 * copy and, where allowed, back into the source; otherwise the link is dropped after the source's
 * fields are copied in. State round-trips through XML elements or through a binary stream headed
 * by a version-and-flags byte.
 */
package com.nordedex.geneious.publicapi.implementations;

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
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * @noinspection BooleanMethodIsAlwaysInverted
 */
abstract class AlignmentSequence implements SequenceDocument {

    /**
     * Source revision at the last check. A missing source counts as -1 and a present one as a
     * value of 0 or more, so -2 never matches: the first read always runs the check, and writers
     * reset to -2 to force a new one.
     */
    private int seenRevision = -2;
    /**
     * Set only inside rebuildCacheIfNecessary. hasDiscardedReference returns its negation, and
     * getUsableReferencedDocument uses it to decide whether field lookups may go to the source.
     */
    private boolean referenceUsable;

    /**
     * True when this row holds the reverse complement of the source sequence. Names passed to or
     * from the source then go through getReversedSequenceName.
     */
    private boolean referencedDocumentReversed;
    /**
     * Position in the source list's amino-acid or nucleotide sequences when the source is a
     * sequence list. It reads as -1 when absent from XML or the stream, and findReferencedSequence
     * ignores values out of range.
     */
    private int referencedDocumentIndex;

    /**
     * Source revision that cachedSequence was last copied from. When it differs from the source's
     * current revision, rebuildCacheIfNecessary re-derives the copy.
     */
    private int referencedDocumentRevisionNumber;
    /**
     * Gapped sequence that every getter reads. rebuildCacheIfNecessary replaces it after
     * re-deriving it from the source.
     */
    private DefaultSequenceDocument cachedSequence;
    private URN referencedDocumentUrn;
    /**
     * Weak, so this row does not keep the source document in memory; once cleared, the document is
     * looked up again by URN.
     */
    private WeakReference<AnnotatedPluginDocument> referencedDocumentRef;
    /**
     * Set after a failed URN lookup so later calls return null at once; only setReferencedDocument
     * clears it.
     */
    private boolean referencedDocumentMissing;

    public AlignmentSequence(DefaultSequenceDocument seq, URN referencedDocumentUrn, int referencedDocumentRevisionNumber, boolean referencedDocumentReversed, int referencedDocumentIndex) {
        initialize(seq, referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex);
    }

    public AlignmentSequence(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    /**
     * Leaves seenRevision at -2 and referenceUsable at false, so the first getter call runs the
     * full check against the source.
     */
    private void initialize(DefaultSequenceDocument seq, URN referencedDocumentUrn, int referencedDocumentRevisionNumber, boolean referencedDocumentReversed, int referencedDocumentIndex) {
        this.referencedDocumentRevisionNumber=referencedDocumentRevisionNumber;
        this.referencedDocumentReversed=referencedDocumentReversed;
        this.cachedSequence = seq;
        this.referencedDocumentUrn = referencedDocumentUrn;
        this.referencedDocumentIndex = referencedDocumentIndex;
    }

    /**
     * Brings cachedSequence and referenceUsable up to date with the source. The first pass does no
     * lookup. If the source exists and its revision differs from the stored one, the pass records
     * the index in fake, leaves the lock to call findReferencedSequence, and checks again. A
     * changed referencedDocumentIndex causes another lookup. Ends by reusing the copy, re-deriving
     * it, or leaving the link unusable.
     */
    protected void rebuildCacheIfNecessary() {
        AnnotatedPluginDocument referencedDocument = getReferencedDocument();
        SequenceDocument referenced = null;

        boolean foundReferenced = false;
        // the referenced sequence is looked up outside the lock, then the state is checked again
        int fake = Integer.MIN_VALUE;
        while(true) {
            if(fake!=Integer.MIN_VALUE) {
                referenced = findReferencedSequence(referencedDocument, fake);
                foundReferenced = true;
            }
            synchronized(this) {
                int currentRevisionNumber;
                // An absent source gives -1, which still differs from the initial -2, so the state
                // below is set once even with no source.
                if(referencedDocument != null) {
                    currentRevisionNumber = referencedDocument.getRevisionNumber();
                    assert currentRevisionNumber >= 0;
                }
                else {
                    currentRevisionNumber = -1;
                }
                // Nothing has happened since the last check, so referenceUsable and the cached
                // copy keep their values.
                if(currentRevisionNumber == seenRevision) {
                    return;
                }
                boolean documentRevisionChanged = referencedDocumentRevisionNumber != currentRevisionNumber;
                // A lookup is needed: the revision moved, there is a source to read, and no lookup
                // has yet been done for the current index.
                if(documentRevisionChanged && referencedDocument!=null && (!foundReferenced || fake!=referencedDocumentIndex)) {
                    fake = referencedDocumentIndex;
                    continue;
                }
                // Recorded before the outcome is decided, so later calls return early even when
                // the copy is not re-derived.
                this.seenRevision = currentRevisionNumber;
                /* We attempt to reuse if:
                 * a) We are referencing the same document revision.
                 * Note that there is an inherent assumption that a document revision cannot change in its sequences without the revision number changing.*/
                referenceUsable = false;
                // Same revision as the copy, so the sequences are taken as unchanged and the link
                // stays usable with no comparison.
                if(!documentRevisionChanged) {
                    referenceUsable = true;
                    return;
                }
                // Orientation is decided afresh from the comparison below; every path that does
                // not match leaves it false.
                referencedDocumentReversed = false;
                if(referencedDocument != null) {
                    // No sequence of the right kind was found. The link counts as usable only when
                    // the source is itself an alignment; otherwise it stays unusable.
                    if(referenced == null) {
                        if(DocumentType.isAlignment(referencedDocument.getDocumentOrNull())) {
                            referenceUsable = true;
                        }
                    }
                    else {
                        SequenceCharSequence referencedUnGapped = referenced.getCharSequence();
                        // Gaps are removed from this row so both sides are compared residue by
                        // residue.
                        SequenceCharSequence thisUnGapped = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(cachedSequence.getCharSequence()));
                        // Lengths that differ leave the link unusable and the cached copy
                        // untouched.
                        if(referencedUnGapped.length() == thisUnGapped.length()) {
                            double matchAsForwards=  calculateIdentity(referencedUnGapped, thisUnGapped);
                            double matchAsReverse = 0;
                            // Only nucleotide rows try the reverse complement; for amino acids
                            // matchAsReverse stays 0, so the forward orientation is chosen.
                            if(getSequenceType()==SequenceType.NUCLEOTIDE) {
                                matchAsReverse =  calculateIdentity(SequenceCharSequence.valueOf(SequenceUtilities.reverseComplement(referencedUnGapped)), thisUnGapped);
                            }
                            double match = Math.max(matchAsForwards,matchAsReverse);
                            // Example: 100 residues with 95 equal forward give 0.95 and pass; if
                            // the reverse complement gives 0.98, the reversed orientation wins.
                            // Exactly 90 of 100 gives 0.9 and fails.
                            if(match > 0.9) {
                                if(matchAsReverse>matchAsForwards) {
                                    referenceUsable =true;
                                    referencedDocumentReversed=true;
                                }
                                else {
                                    referenceUsable = true;
                                }
                                SequenceDocument referenceToUse = referenced;
                                if(referencedDocumentReversed) {
                                    referenceToUse = SequenceExtractionUtilities.reverseComplement(referenced);
                                }
                                // The oriented source residues are laid into this row's current
                                // gap columns, and the stored revision moves forward. On a failed
                                // match the stored revision stays old, so the next revision change
                                // compares again.
                                cachedSequence = (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceToUse, insertGapsLike(referenceToUse.getCharSequence(), cachedSequence.getCharSequence()));
                                this.referencedDocumentRevisionNumber = currentRevisionNumber;
                            }
                        }
                    }
                }
                return;
            }
        }
    }


    /**
     * Walks the positions after the leading gaps in gapped. Each gap column gets '-', and each
     * residue column takes the next residue of ungapped; the same terminal gaps are then wrapped
     * back on. Example: gapped "--AC-G-" and ungapped "acg" give "--ac-g-". Residues left over in
     * ungapped raise IllegalArgumentException.
     */
    private static SequenceCharSequence insertGapsLike(SequenceCharSequence ungapped, SequenceCharSequence gapped) {
        byte[] bytes = new byte[gapped.getInternalSequenceLength()];
        int i=0;
        int leadingGaps = gapped.getLeadingGapsLength();
        for (int a=0; a<bytes.length; a++) {
           if(gapped.isGap(leadingGaps++)) {
               bytes[a]='-';
           }
            else {
               bytes[a]=(byte)ungapped.charAt(i++);
           }
        }
        if(i!=ungapped.length()) {
            throw new IllegalArgumentException("Ungapped length ="+gapped.getUngappedLength()+ " but expected "+ungapped.length());
        }

        ByteBackedCharSequence gapPopulated = new ByteBackedCharSequence(bytes);
        return SequenceBuilder.createCompactCharSequence(SequenceCharSequence.withTerminalGaps(gapped.getLeadingGapsLength(), gapPopulated, gapped.getTrailingGapsLength()));
    }

    /**
     * Decides whether reverse-complement matches are tried when the source is compared or updated.
     */
    protected abstract SequenceType getSequenceType();

    /**
     * @return identity
     * @require a.length()==b.length()
     */
    private static double calculateIdentity(SequenceCharSequence a, SequenceCharSequence b) {
        int len = a.length();
        assert len == b.length();
        int matches = 0;
        for(int i = 0;i<len;i++) {
            if(Character.toLowerCase(a.charAt(i))==Character.toLowerCase(b.charAt(i))) {
                matches++;
            }
        }
        return matches / (double)len;
    }

    public AlignmentSequence() {
    }

    /**
     * Like the other getters, this rebuilds first so the value reflects any new revision of the
     * source.
     */
    public String getName() {
        rebuildCacheIfNecessary();
        return cachedSequence.getName();
    }

    public String getDescription() {
        rebuildCacheIfNecessary();
        return cachedSequence.getDescription();
    }

    public final String getSequenceString() {
        rebuildCacheIfNecessary();
        return cachedSequence.getSequenceString();
    }

    public SequenceCharSequence getCharSequence() {
        rebuildCacheIfNecessary();
        return cachedSequence.getCharSequence();
    }

    /**
     * Goes through getCharSequence, so it also triggers the rebuild check.
     */
    public final int getSequenceLength() {
        return getCharSequence().length();
    }


    public List<SequenceAnnotation> getSequenceAnnotations() {
        rebuildCacheIfNecessary();
        return cachedSequence.getSequenceAnnotations();
    }

    /**
     * Tells whether b holds a in reverse-complement orientation. Both are lowercased first. When
     * the better identity is above 0.9, the higher of forward and reverse decides. Otherwise the
     * result is true only if b does not contain a but does contain a's reverse complement.
     * Example: a "aacg" against b "cgtt" scores forward 0 and reverse 1.0, so true.
     * calculateIdentity expects equal lengths.
     */
    static boolean isReversedMatch(SequenceCharSequence a, SequenceCharSequence b) {
        a = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(a);
        b = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(b);
        double matchAsForwards=  calculateIdentity(a, b);
        double matchAsReverse =  calculateIdentity((SequenceCharSequence) SequenceUtilities.reverseComplement(a), b);
        double match = Math.max(matchAsForwards,matchAsReverse);
        if(match > 0.9) {
            return matchAsReverse > matchAsForwards;
        }
        else if(b.indexOf(a) < 0 && b.indexOf((SequenceCharSequence) CharSequenceUtilities.asLowerCase(SequenceUtilities.reverseComplement(a))) >= 0) {
            return true;
        }
        return false;
    }


    /**
     * Applies an edit to this row and tries to carry it into the source. The new residues,
     * annotations and graph go into cachedSequence first; with a usable link, the ungapped,
     * suitably oriented copy is then written to the source sequence. A source that cannot take the
     * change has its fields copied in, and the link is dropped.
     */
    protected synchronized void update(SequenceCharSequence seq, List<SequenceAnnotation> newAnnotations, NucleotideGraph graph, boolean updateUnderlyingReferencedDocument) {
        rebuildCacheIfNecessary();
        SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(seq, newAnnotations);
        // The graph without its gap columns is the one sent to the source; cachedSequence receives
        // the gapped graph as given.
        NucleotideGraph nucGraph = graph == null ? null : removeGapsFromGraph(seq, graph);
        boolean changedOrientationOnAssumption=false;

        // Only nucleotide edits that change the residues are checked. When the ungapped lengths
        // are equal and the edit is a reversed match of the old residues, the caller is taken to
        // have reverse-complemented the row, and the name gets the reversed form.
        if(getSequenceType()==SequenceType.NUCLEOTIDE && !seq.equals(cachedSequence.getCharSequence())) {
            SequenceCharSequence originalTrimmed = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(cachedSequence.getCharSequence()));
            SequenceCharSequence updateTrimmed = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(seq));
            changedOrientationOnAssumption= updateTrimmed.length()==originalTrimmed.length() && isReversedMatch(updateTrimmed, originalTrimmed);
        }
        // Passing true lets an editable cached copy accept the edit whatever the caller asked for
        // the source.
        writeChanges(cachedSequence, seq, newAnnotations, graph, true);
        if(changedOrientationOnAssumption) {
            cachedSequence.setName(SequenceExtractionUtilities.getReversedSequenceName(cachedSequence.getName()));
        }

        // Without a usable link there is no source to write to, so the link is cleared, with its
        // fields copied in first.
        if(hasDiscardedReference()) {
            discardReference();
        }
            /*
            There are two cases here.  During an alignment, we attempt to put sequence changes back into the origin document.
            However if the origin is no longer available, then we update this one.
             */
        else {
            AnnotatedPluginDocument referencedDocument = getReferencedDocument();
            if (referencedDocument != null) {
                SequenceDocument sequenceCopyForReference = SequenceExtractionUtilities.removeGaps(cachedSequence);
                // The source orientation flips only when this edit reversed the row. Example: a
                // row stored reversed (true) and then reverse-complemented (true) is written to
                // the source forward (false).
                boolean newReferencedOrientationReversed = isReferencedDocumentReversed() != changedOrientationOnAssumption;
                if(newReferencedOrientationReversed) {
                    sequenceCopyForReference = SequenceExtractionUtilities.reverseComplement(sequenceCopyForReference);
                    nucGraph = nucGraph == null ? null : (NucleotideGraph) sequenceCopyForReference;
                }
                SequenceDocument existingReferenced = findReferencedSequence(referencedDocument, referencedDocumentIndex);
                // CantChange when no matching sequence is found, when the caller forbade writing
                // to the source, or when the source is not editable.
                ChangesMade changed = existingReferenced == null ? ChangesMade.CantChange : writeChanges(existingReferenced, sequenceCopyForReference.getCharSequence(), sequenceCopyForReference.getSequenceAnnotations(), nucGraph, updateUnderlyingReferencedDocument);
                // After saving, the stored revision equals the source's new revision, so the next
                // rebuild sees no change and keeps the link usable.
                if (changed == ChangesMade.Changed) {
                    referencedDocument.saveDocument();
                    referencedDocumentRevisionNumber = referencedDocument.getRevisionNumber();
                    referencedDocumentReversed = newReferencedOrientationReversed;
                    copyNameFrom(referencedDocument);
                } else if (changed == ChangesMade.CantChange) {
                    copyNameFrom(referencedDocument);
                    if(existingReferenced!=null)
                    discardReference();
                }
                else if(changed==ChangesMade.NoChanges) {
                    referencedDocumentReversed = newReferencedOrientationReversed;
                }
            }
        }
        // Forces the next getter to check the source again after this edit.
        seenRevision = -2;
    }

    /**
     * Only a single-sequence source supplies a name; for list sources the cached name is left
     * unchanged.
     */
    private void copyNameFrom(AnnotatedPluginDocument referencedDocument) {
        if(DocumentType.isSequence(referencedDocument)) {
            String newName = referencedDocument.getName();
            if(this.referencedDocumentReversed) {
                newName = SequenceExtractionUtilities.getReversedSequenceName(newName);
            }
            cachedSequence.setName(newName);
        }
    }

    /**
     * Picks the sequence this row refers to. For a list source, the typed sub-list chosen by this
     * row's kind is indexed; an out-of-range index leaves the list document itself to be tested.
     * The result must then match this row's kind: graph rows need a graph source, nucleotide rows
     * a nucleotide source, amino-acid rows an amino-acid source. The first branch that applies
     * decides, and any mismatch gives null.
     */
    private SequenceDocument findReferencedSequence(AnnotatedPluginDocument referencedDocument, int fakeIndex) {
        PluginDocument referencePluginDocument = referencedDocument.getDocumentOrNull();
        if (DocumentType.isSequenceList(referencePluginDocument)) {
            SequenceListDocument sl = (SequenceListDocument) referencePluginDocument;
            List seqs;
            if (this instanceof AminoAcidSequenceDocument) {
                seqs = sl.getAminoAcidSequences();
            } else {
                seqs = sl.getNucleotideSequences();
            }
            if(fakeIndex>=0 && fakeIndex< seqs.size()) {
                referencePluginDocument = (PluginDocument)seqs.get(fakeIndex);
            }
        }
        SequenceDocument referenced = null;
        if (DocumentType.isSequence(referencePluginDocument)) {
            referenced = (SequenceDocument) referencePluginDocument;
            if (this instanceof NucleotideGraphSequenceDocument) {
                if (!(referenced instanceof NucleotideGraphSequenceDocument)) {
                    referenced = null;
                }
            }
            else if (this instanceof NucleotideSequenceDocument) {
                if (!(referenced instanceof NucleotideSequenceDocument)) {
                    referenced = null;
                }
            }
            else if (this instanceof AminoAcidSequenceDocument) {
                if (!(referenced instanceof AminoAcidSequenceDocument)) {
                    referenced = null;
                }
            }
            else {
                referenced = null;
            }
        }
        return referenced;
    }


    /**
     * Returns null when there is no URN or an earlier lookup failed. A live weak reference whose
     * URN still matches is reused; otherwise the document is looked up by URN and either cached
     * weakly or marked missing.
     */
    private AnnotatedPluginDocument getReferencedDocument() {
        if(referencedDocumentUrn==null) {
            return null;
        }
        if(referencedDocumentMissing) {
            return null;
        }
        AnnotatedPluginDocument referenced = referencedDocumentRef != null ? referencedDocumentRef.get() : null;
        if(referenced == null || !referencedDocumentUrn.equals(referenced.getURN())) {
            referenced = DocumentUtilities.getDocumentByURN(referencedDocumentUrn);
            if(referenced != null) {
                referencedDocumentRef = new WeakReference<AnnotatedPluginDocument>(referenced);
            }
            else {
                /* If the reference document has has been deleted then we dont want to constantly
                * try again.
                * */
                referencedDocumentMissing=true;
            }
        }
        return referenced;
    }

    /**
     * Field lookups reach the source only when the last rebuild found the link usable.
     */
    private AnnotatedPluginDocument getUsableReferencedDocument() {
        return referenceUsable ? getReferencedDocument() : null;
    }




    /**
     * Renames this row and, where possible, the source. The cached name changes at once. A
     * reversed link gets the reversed form of the name, and if the source already carries it, the
     * method returns before seenRevision is reset. Otherwise the source is renamed when the caller
     * allows it, and in every other case the link is dropped unless the source is an alignment.
     */
    public synchronized void setName(String name, boolean updateUnderlyingReferencedDocument) {
        rebuildCacheIfNecessary();
        cachedSequence.setName(name);
        if(hasDiscardedReference()) {
            discardReference();
        }
        else {
            AnnotatedPluginDocument referencedDocument = getReferencedDocument();
            if (referencedDocument != null) {
                if (isReferencedDocumentReversed()) {
                    name = SequenceExtractionUtilities.getReversedSequenceName(name);
                }
                if (referencedDocument.getName().equals(name)) {
                    return;
                }
                boolean eitherReversedOrChanged = false;
                // A single-sequence source is renamed and saved directly; for a list source only
                // the indexed sequence is renamed, if Renamable, and the whole list document is
                // saved.
                if (updateUnderlyingReferencedDocument) {
                    if (DocumentType.isSequence(referencedDocument)) {
                        referencedDocument.setName(name);
                        referencedDocument.save();
                        eitherReversedOrChanged =true;
                    }
                    else if (DocumentType.isSequenceList(referencedDocument)) {
                        SequenceDocument referenced = findReferencedSequence(referencedDocument, referencedDocumentIndex);
                        if(referenced instanceof Renamable) {
                            ((Renamable)referenced).setName(name);
                            referencedDocument.saveDocument();
                            eitherReversedOrChanged =true;
                        }
                    }
                }
                // Alignment sources keep the link even though their name was not written; any
                // other source that could not be renamed is unlinked.
                if (!eitherReversedOrChanged && !DocumentType.isAlignment(referencedDocument.getDocumentOrNull())) {
                    discardReference();
                }
            }
            else {
                // The URN no longer resolves to a document, so the link is cleared.
                discardReference();
            }
        }
        seenRevision = -2;
    }

    public int getReferencedDocumentIndexInSequenceListDocument() {
        return referencedDocumentIndex;
    }


    /**
     * Result of writeChanges: NoChanges means the content is already equal, CantChange means it
     * differs but cannot be written, and Changed means it was written.
     */
    enum ChangesMade {
        NoChanges, CantChange, Changed
    }

    /**
     * Equal when both are the same instance, or when lengths, quality and position flags, and
     * every present value match. All four chromatogram channels are compared point by point, then
     * per-residue qualities and chromatogram positions. Because the flags were compared first,
     * testing only graph's flags in the loops covers both graphs.
     */
    private static boolean graphsEqual(NucleotideGraph graph, NucleotideGraph newGraph) {
        if(graph==newGraph) {
            return true;
        }
        if(graph.getChromatogramLength() != newGraph.getChromatogramLength() || graph.getSequenceLength() != newGraph.getSequenceLength()) {
            return false;
        }
        if(graph.hasSequenceQualities() != newGraph.hasSequenceQualities() || graph.hasChromatogramPositionsForResidues() != newGraph.hasChromatogramPositionsForResidues()) {
            return false;
        }
        int chroLength = graph.getChromatogramLength();
        for (int channel = 0; channel < 4; channel++) {
            if (graph.hasChromatogramValues(channel) != newGraph.hasChromatogramValues(channel)) {
                return false;
            }
            if (graph.hasChromatogramValues(channel)) {
                for (int i = 0; i < chroLength; i++) {
                    if (graph.getChromatogramValue(channel, i) != newGraph.getChromatogramValue(channel, i)) {
                        return false;
                    }
                }
            }
        }
        int seqLength = graph.getSequenceLength();
        if(graph.hasSequenceQualities() || graph.hasChromatogramPositionsForResidues()) {
            for (int i=0; i<seqLength; i++) {
                if(graph.hasSequenceQualities() && graph.getSequenceQuality(i) != newGraph.getSequenceQuality(i)) {
                    return false;
                }
                if(graph.hasChromatogramPositionsForResidues() && graph.getChromatogramPositionForResidue(i) != newGraph.getChromatogramPositionForResidue(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A graph must be given exactly when original is a graph document; either mismatch throws
     * IllegalArgumentException. Content counts as equal when the graphs match, the residues are
     * equal ignoring case, and the annotation sets match. Example: "ACGT" against "acgt" with the
     * same annotations returns NoChanges with nothing written.
     */
    private ChangesMade writeChanges(SequenceDocument original, SequenceCharSequence seq, List<SequenceAnnotation> newAnnotations, NucleotideGraph graph, boolean updateUnderlyingReferencedDocument) {
        boolean graphChange = false;
        if(original instanceof NucleotideGraphSequenceDocument) {
            if(graph==null) {
                throw new IllegalArgumentException("Graph must not be null when updating a NucleotideGraphSequenceDocument: "+original.getClass());
            }
            graphChange = !graphsEqual((NucleotideGraphSequenceDocument) original, graph);
        }
        else if(graph!=null) {
            throw new IllegalArgumentException("Trying to set a graph on a non-graph sequence: "+original.getClass());
        }
        if(!graphChange && CharSequenceUtilities.equalsIgnoreCase(original.getCharSequence(), seq) && annotationsEqual(original.getSequenceAnnotations(), newAnnotations)) {
            return ChangesMade.NoChanges;
        }
        else {
            if(!updateUnderlyingReferencedDocument) {
                return ChangesMade.CantChange;
            }
            // With a graph, the target must accept graphs too; a plain editable sequence is not
            // enough.
            if(!(graph != null ? original instanceof EditableNucleotideGraphSequenceDocument : original instanceof EditableSequenceDocument))
                return ChangesMade.CantChange;
            EditableSequenceDocument reference = (EditableSequenceDocument) original;
            if(reference instanceof EditableNucleotideGraphSequenceDocument) {
                ((EditableNucleotideGraphSequenceDocument)reference).setSequenceAndAnnotationsAndGraph(seq, newAnnotations, graph);
            }
            else {
                assert !(reference instanceof NucleotideGraphSequenceDocument);
                reference.setSequenceAndAnnotations(seq, newAnnotations);
            }
        }
        return ChangesMade.Changed;
    }

    /**
     * Compared as sets, so order and repeats do not matter. Example: [x, x, y] equals [y, x].
     */
    private static boolean annotationsEqual(List<SequenceAnnotation> originalAnnotations, List<SequenceAnnotation> newAnnotations) {
        Set<SequenceAnnotation> originalSet = toAnnotationSet(originalAnnotations);
        Set<SequenceAnnotation> newSet = toAnnotationSet(newAnnotations);
        return
        originalSet.equals(newSet);
    }

    /**
     * Builds the set used by annotationsEqual. "extracted region" annotations are copied with
     * blank names, so a renamed region alone is not a change, and the caller's annotation objects
     * stay unmodified.
     */
    private static Set<SequenceAnnotation> toAnnotationSet(List<SequenceAnnotation> originalAnnotations) {
        Set<SequenceAnnotation> originalSet = new HashSet<SequenceAnnotation>();
        for (SequenceAnnotation ann : originalAnnotations) {
            if("extracted region".equals(ann.getType())) {
                ann = new SequenceAnnotation(ann);
                // names of extracted regions are ignored when comparing
                ann.setName("");
            }
            originalSet.add(ann);
        }
        return originalSet;
    }

    /**
     * With a usable link, fields come from the source: the indexed sequence for a list source
     * (falling back to the cache if none is found), otherwise the annotated document itself.
     * Without one, the cached copy's fields are used.
     */
    public List<DocumentField> getDisplayableFields() {
        rebuildCacheIfNecessary();
        AnnotatedPluginDocument doc = getUsableReferencedDocument();
        if(doc!=null) {
            if(DocumentType.isSequenceList(doc)) {
                SequenceDocument fromSeq = findReferencedSequence(doc, referencedDocumentIndex);
                if(fromSeq!=null) {
                    return fromSeq.getDisplayableFields();
                }
            }
            else {
                return doc.getDisplayableFields();
            }
        }
        return cachedSequence.getDisplayableFields();
    }

    /**
     * Same routing as getDisplayableFields, except that a list source is recognised by whether its
     * document class is assignable to SequenceListDocument.
     */
    public Object getFieldValue(String key) {
        rebuildCacheIfNecessary();
        AnnotatedPluginDocument doc = getUsableReferencedDocument();
        if(doc != null) {
            if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceDocument fromSeq = findReferencedSequence(doc, referencedDocumentIndex);
                if(fromSeq!=null) {
                    return fromSeq.getFieldValue(key);
                }
            }
            else {
                return doc.getFieldValue(key);
            }
        }
        return cachedSequence.getFieldValue(key);
    }

    public boolean isCircular() {
        return false;
    }

    /**
     * Always null: the row has no URN of its own; only the source's URN is stored, in
     * referencedDocumentUrn.
     */
    public URN getURN() {
        return null;
    }

     public Date getCreationDate() {
        rebuildCacheIfNecessary();
        return cachedSequence.getCreationDate();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * Rebuilds first so the saved copy is current. The root holds the gapped copy as
     * "gappedSequence", the source URN as "urn" when present, and the reference fields; fromXML
     * reads the same names.
     */
    public Element toXML() {
        rebuildCacheIfNecessary();
        Element root = new Element("XMLSerialisableRootElement");

        root.addContent(XMLSerializer.classToXML("gappedSequence", cachedSequence));
        if(referencedDocumentUrn!=null) {
            root.addContent(referencedDocumentUrn.toXML("urn"));
        }
        addReferenceFields(root);
        return root;
    }


    /**
     * To allow for storing several bits of extra info, we store a byte at the beginning which describes what extra info there is.
     */
    private static final int CONTAINS_ALIGNMENT_REFERENCE =          1<< 7;

    /**
     * Binary layout: one byte with the version (1) in its low four bits and
     * CONTAINS_ALIGNMENT_REFERENCE as a flag. When linked, it is followed by the URN as UTF, the
     * revision and index as ints, and the orientation as one byte; the gapped copy comes last.
     * Example: a linked row writes 1 | 128 = 129.
     */
    public void writeObject(GeneiousObjectOutputStream stream, ProgressListener progress) throws IOException {
        int versionAndFlags = 1;

        boolean hasReference = referencedDocumentUrn!=null;
        if(hasReference) {
            versionAndFlags |= CONTAINS_ALIGNMENT_REFERENCE;
        }
        stream.writeByte(versionAndFlags);
        if(hasReference) {
            stream.writeUTF(referencedDocumentUrn.toString());
            stream.writeInt(referencedDocumentRevisionNumber);
            stream.writeInt(referencedDocumentIndex);
            stream.writeByte(referencedDocumentReversed ? 1 : 0);
        }

        cachedSequence.writeObject(stream, progress);
    }


    public DefaultSequenceDocument getSequenceStoredInAlignmentDocument() {
        return cachedSequence;
    }

    public static AlignmentSequence readObject(GeneiousObjectInputStream stream) throws IOException, XMLSerializationException {
        // readByte is signed, so 129 comes back as -127. Then -127 & 15 = 1 and -127 & 128 = 128,
        // so the version and the flag both decode correctly.
        int versionAndFlags = stream.readByte();
        int version = versionAndFlags & ((1 << 4) - 1);
        if(version > 1) {
            throw new RuntimeException("Core Geneious should have prevented access to future version document "+version);
        }

        boolean hasReference = (versionAndFlags & CONTAINS_ALIGNMENT_REFERENCE)!=0;
        URN referencedDocumentUrn=null;
        // Defaults for unlinked rows, matching the -1 values the XML readers use for missing
        // fields.
        int referencedDocumentRevisionNumber=-1;
        int referencedDocumentIndex=-1;
        boolean referencedDocumentReversed = false;
        if(hasReference) {
            String strurn = stream.readUTF();
            try {
            referencedDocumentUrn = new URN(strurn);
            }catch(MalformedURNException ex) {
                throw new XMLSerializationException("Invalid URN when reading "+strurn);
            }
            referencedDocumentRevisionNumber= stream.readInt();
            referencedDocumentIndex= stream.readInt();
            referencedDocumentReversed = stream.readByte() == 1;
        }

        // Version 0 stored a gapped sequence followed by the ungapped document. The gapped
        // residues are checked against the document's residues by repairGappedSequence, and the
        // document is then laid into the resulting gaps.
        if(version==0) {
            final SequenceCharSequence originalSeq = SequenceCharSequence.readObject(stream);
            DefaultSequenceDocument guessedDocument = DefaultSequenceDocument.readObject(stream);
            return DefaultAlignmentDocument.wrapAlignmentSequence((DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(guessedDocument, repairGappedSequence(guessedDocument, originalSeq)), referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex);
        }
        else {
            DefaultSequenceDocument seq = DefaultSequenceDocument.readObject(stream);
            return DefaultAlignmentDocument.wrapAlignmentSequence(seq, referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex);
        }
    }

    /**
     * Walks the span between the terminal gaps, keeping each '-' and replacing each residue with
     * the next residue of the stored ungapped document, while counting case-insensitive
     * mismatches. With no mismatches the input is returned as it was; otherwise the rebuilt string
     * is used only if it passes the check below, and if not a RuntimeException is thrown.
     */
    private static SequenceCharSequence repairGappedSequence(DefaultSequenceDocument oldGuessedOriginal, SequenceCharSequence originalGappedWorkspaceBug) {
        SequenceCharSequence guessedOriginalSeq = oldGuessedOriginal.getCharSequence();
        int start = originalGappedWorkspaceBug.getLeadingGapsLength();
        int end = originalGappedWorkspaceBug.getTrailingGapsStartIndex();
        int index=0;
        StringBuilder sb = new StringBuilder(end - start);
        int mismatches = 0;
        for (int i=start; i<end; i++) {
            char c = originalGappedWorkspaceBug.charAt(i);
            if(c == '-') {
                sb.append('-');
            }
            else {
                char newChar = guessedOriginalSeq.charAt(index++);
                sb.append(newChar);
                if(newChar != c && Character.toLowerCase(newChar) != Character.toLowerCase(c)) {
                    mismatches++;
                }
            }
        }
        String string = sb.toString();
        if(mismatches ==0) {
            return originalGappedWorkspaceBug;
        }
        else {
            String string1 = "corrupted document from earlier version. Sequence "+oldGuessedOriginal.getName()+" had gapped sequence=\n" + originalGappedWorkspaceBug +
                       "\n" +
                        "And ungapped=\n"+oldGuessedOriginal.getSequenceString()+"\n" +
                        "And gappedSequenceTrimmed=\n"+SequenceUtilities.removeGaps(originalGappedWorkspaceBug);
            int seqLen = oldGuessedOriginal.getSequenceLength();
            // Example: for an ungapped length of 20, all 20 residues must have been used and at
            // most 20/2+5 = 15 may differ.
            if(index == seqLen && mismatches <= seqLen/2+5) {
                // repairable only if all residues were consumed and at most about half of them differ
                GeneralUtilities.println("WARNING: "+"Repairing "+string1);
                return SequenceCharSequence.withTerminalGaps(start, string, originalGappedWorkspaceBug.getTrailingGapsLength());
            }
            else {
                throw new RuntimeException("Corrupted document from earlier version. Can't repair "+string1);
            }

        }
        
    }


    /**
     * The revision is always written, even -1. The index is written only when it is 0 or more, and
     * the orientation attribute only when it is true. The static readers below turn missing
     * entries back into -1 or false.
     */
    public void addReferenceFields(Element element) {
        element.addContent(new Element("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom").setText(""+referencedDocumentRevisionNumber));
        if(referencedDocumentIndex>=0) {
            element.addContent(new Element("sequenceIndexInReferencedSequenceListDocument").setText(""+referencedDocumentIndex));
        }
        if(referencedDocumentReversed) {
            element.setAttribute("isReferencingOriginalSequenceReversed", "true");
        }
    }

    /**
     * Any value of the attribute counts as reversed; only its absence means forward.
     */
    public static boolean getIsReferencingOriginalSequenceReversed(Element child) {
        return child.getAttribute("isReferencingOriginalSequenceReversed") != null;

    }


    /**
     * A missing element or text that is not a number gives -1.
     */
    public static int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(Element element) {
        Element el = element.getChild("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom");
        int referencedDocumentRevisionNumber=-1;
        if(el!=null) {
            try {
                referencedDocumentRevisionNumber = Integer.parseInt(el.getText());
            }catch (NumberFormatException ex) {
                referencedDocumentRevisionNumber = -1;
            }
        }
        return referencedDocumentRevisionNumber;
    }

    /**
     * Same rule as for the revision: a missing element or text that is not a number gives -1.
     */
    public static int getSequenceIndexInReferencedSequenceListDocument(Element element) {
        Element el = element.getChild("sequenceIndexInReferencedSequenceListDocument");
        int referencedDocumentRevisionNumber=-1;
        if(el!=null) {
             try {
                 referencedDocumentRevisionNumber = Integer.parseInt(el.getText());
            }catch (NumberFormatException ex) {
                 referencedDocumentRevisionNumber = -1;
             }
        }
        return referencedDocumentRevisionNumber;
    }

    /**
     * Reads either the current "gappedSequence" form or an older one. The older form has an
     * ungapped "sequence" element plus the gapped layout, taken from the text of "alignment" or
     * else from the "alignmentSequence" element, and gaps are inserted into the sequence by that
     * layout. Missing elements throw XMLSerializationException. The reference fields then go
     * through initialize.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        DefaultSequenceDocument reconstructible;
        Element originalElement = e.getChild("gappedSequence");
        if(originalElement!=null) {
            reconstructible = XMLSerializer.classFromXML(originalElement,  DefaultSequenceDocument.class);
        }
        else {
            Element ungappedElement = e.getChild("sequence");
            if(ungappedElement == null) {
                throw new XMLSerializationException("can't find sequence element");
            }
            CharSequence alignment = e.getChildText("alignment");
            if(alignment==null) {
                Element alignmentElement = e.getChild("alignmentSequence");
                if(alignmentElement==null) {
                    throw new XMLSerializationException("can't find alignment element");
                }
                alignment = SequenceCharSequence.fromXml(alignmentElement);
            }
            DefaultSequenceDocument ungapped = XMLSerializer.classFromXML(ungappedElement, DefaultSequenceDocument.class);

            reconstructible = (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(ungapped, alignment);
        }
        Element child = e.getChild("urn");
        if(child != null) {
            try {
                referencedDocumentUrn = URN.fromXML(child);
            }catch(MalformedURNException ex) {
                throw new XMLSerializationException(ex);
            }
        }
        else {
            referencedDocumentUrn=null;
        }
        initialize(reconstructible, referencedDocumentUrn, getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(e), getIsReferencingOriginalSequenceReversed(e), getSequenceIndexInReferencedSequenceListDocument(e));
    }

    public boolean hasDiscardedReference() {
        // referenceUsable can be out of date until the source is checked, so the check runs first.
        rebuildCacheIfNecessary();
        return !referenceUsable;
    }

     public URN getReferencedDocumentUrn() {
        return referencedDocumentUrn;
    }

    /**
     * Changes only the URN. The missing flag, the stored revision and seenRevision stay as they
     * are, and a cached weak reference whose URN no longer matches is replaced on the next lookup.
     */
    public void setReferencedDocumentUrn(URN referencedDocument) {
        this.referencedDocumentUrn = referencedDocument;
    }

    public boolean isReferencedDocumentReversed() {
        rebuildCacheIfNecessary();
        return referencedDocumentReversed;
    }

    /**
     * The parameter named graph is the gapped residue sequence, and gapped is the graph indexed by
     * its columns. The ungapped length is the span between terminal gaps minus its '-' count;
     * example: "-AC-G" has span 1 to 5, "AC-G", one gap, so 3. Per-residue positions and qualities
     * keep only the non-gap columns, and chromatogram traces are carried over unchanged.
     */
    private static NucleotideGraph removeGapsFromGraph(SequenceCharSequence graph, NucleotideGraph gapped) {
        int s = graph.getLeadingGapsLength();
        int e = graph.getTrailingGapsStartIndex();

        int ungappedLen = (e - s) - CharSequenceUtilities.count('-', graph.subSequence(s, e));

        int[] chromatogramPositionForResidues;
        if(!gapped.hasChromatogramPositionsForResidues()) {
            chromatogramPositionForResidues = null;
        }
        else {
            int b=0;
            chromatogramPositionForResidues = new int[ungappedLen];
            for (int a=s; a<e; a++) {
                if(graph.charAt(a) != '-') {
                    chromatogramPositionForResidues[b++] = gapped.getChromatogramPositionForResidue(a);
                }
            }
        }
        int[] sequenceQualities;
        if(!gapped.hasSequenceQualities()) {
            sequenceQualities = null;
        }
        else {
            int b=0;
            sequenceQualities = new int[ungappedLen];
            for (int a=s; a<e; a++) {
                if(graph.charAt(a) != '-') {
                    sequenceQualities[b++] = gapped.getSequenceQuality(a);
                }
            }
        }
        return DefaultNucleotideGraph.createNucleotideGraph(DefaultNucleotideGraph.getChromatogramValues(gapped), chromatogramPositionForResidues, sequenceQualities, ungappedLen, gapped.getChromatogramLength());
    }

    /**
     * Defensively copies
     */
    public static DefaultSequenceDocument removeGaps(SequenceDocument gapped) {
        // Residues, annotations and, for graph documents, the graph are each stripped of gap
        // columns before a new document of the same kind is built.
        SequenceCharSequence seq = gapped.getCharSequence();
        CharSequence s = SequenceUtilities.removeGaps(seq);
        List<SequenceAnnotation> newAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(seq, gapped.getSequenceAnnotations());
        NucleotideGraph graph = null;
        if(gapped instanceof NucleotideGraphSequenceDocument) {
            graph = removeGapsFromGraph(seq, (NucleotideGraphSequenceDocument)gapped);
        }
        return createDocumentCopy(gapped, s, newAnnotations, graph, new Date());
    }
    /**
     * Defensively copies
     */
    private static DefaultSequenceDocument createDocumentCopy(SequenceDocument old, CharSequence seq, List<SequenceAnnotation> list, NucleotideGraph graph, Date date) {
        // The concrete class follows the old document's kind: graph, then nucleotide, otherwise
        // amino acid. The name and creation date are kept, the description is blank, and each
        // annotation is copied so the new document shares none with the old.
        Date creationDate = old.getCreationDate();
        DefaultSequenceDocument toReturn;
        String name = old.getName();
        if(old instanceof NucleotideGraphSequenceDocument) {
            toReturn = new DefaultNucleotideGraphSequence(name,"", seq, creationDate, DefaultNucleotideGraph.createNucleotideGraph(graph));
        }
        else if(old instanceof NucleotideSequenceDocument) {
            toReturn = new DefaultNucleotideSequence(name, "", seq, creationDate);
        }
        else {
            toReturn = new DefaultAminoAcidSequence(name,  "",seq, creationDate);
        }
        for (SequenceAnnotation annotation : list) {
            toReturn.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        return toReturn;
    }

    public int getSeenRevision() {
        return seenRevision;
    }

    public int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom() {
        return referencedDocumentRevisionNumber;
    }


    /**
     * Fields are copied while the link can still be read; the URN is then cleared with index 0 and
     * revision -1, and the next rebuild sees no source.
     */
    private void discardReference() {
        copyFieldsFromReference();
        setReferencedDocument(null, 0, -1);

    }

    /**
     * Runs only when the link is usable and a matching sequence is found. A single-sequence source
     * supplies the annotated document's fields, and a list source those of the indexed sequence.
     * Fields the cache lacks are added, every value is overwritten, and the description is taken
     * from the source sequence.
     */
    private void copyFieldsFromReference() {
        AnnotatedPluginDocument doc = getUsableReferencedDocument();
        if(doc!=null) {
            SequenceDocument seqDocFromRef = findReferencedSequence(doc, referencedDocumentIndex);
            if(seqDocFromRef != null) {
                // Fields the cache already shows, so each field is added only once.
                Set<DocumentField> keysInRef = new HashSet<DocumentField>(cachedSequence.getDisplayableFields());
                if(DocumentType.isSequence(doc)) {
                    for (DocumentField field : doc.getDisplayableFields()) {
                        if (!keysInRef.contains(field)) {
                            cachedSequence.addDisplayableField(field);
                        }
                        Object value = doc.getFieldValue(field.getCode());
                        cachedSequence.setFieldValue(field.getCode(), value);
                    }
                }
                else {
                    List<DocumentField> seqDocFields = seqDocFromRef.getDisplayableFields();
                    if (seqDocFields != null) {
                        for (DocumentField field : seqDocFields) {
                            if (!keysInRef.contains(field)) {
                                cachedSequence.addDisplayableField(field);
                            }
                            Object value = seqDocFromRef.getFieldValue(field.getCode());
                            cachedSequence.setFieldValue(field.getCode(), value);
                        }
                    }
                }
                cachedSequence.setDescription(seqDocFromRef.getDescription());
            }
        }
    }

    /**
     * Points the row at a new source, or at none when given null. The missing flag is cleared and
     * seenRevision reset, so the next getter looks the document up and compares revisions again;
     * the orientation is left as it is. Always returns true.
     */
    public boolean setReferencedDocument(AnnotatedPluginDocument referencedDocument, int positionOfSequenceReferenced, int wasGrabbedFromAtThisDocumentRevisionNumber) {
        this.referencedDocumentMissing = false;
        this.referencedDocumentUrn = referencedDocument != null ? referencedDocument.getURN() : null;
        this.referencedDocumentRevisionNumber = wasGrabbedFromAtThisDocumentRevisionNumber;
        this.referencedDocumentIndex = positionOfSequenceReferenced;
        this.seenRevision = -2;
        return true;
    }
}
