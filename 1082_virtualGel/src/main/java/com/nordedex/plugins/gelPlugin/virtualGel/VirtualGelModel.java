/*
 * Builds the lanes and bands of a virtual gel from Geneious documents. addDocument sorts each
 * document by type: fragment documents, sequence lists, single nucleotide sequences and
 * alignments. Non-digestible single sequences gather in one shared lane tracked by
 * currentLaneIndex, and other inputs get lanes of their own. Digestible sequences are only queued,
 * so computeDigests must run afterwards to pass them through the restriction digest operation and
 * fill digestLanes. getLane then addresses the plain lanes first and the digest lanes after them.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.FragmentDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

/**
 * Model containing lanes and bands of a gel image.
 */
class VirtualGelModel {

    // Contains the digest operation plugin. Can be null if the restriction analysis plugin is not available.
    private DocumentOperation digestOperation = PluginUtilities.getDocumentOperation(
            "com.nordedex.plugins.restrictionAnalysis.DigestOperation");

    // When set, the digest of each enzyme is shown in a lane of its own
    private boolean digestEnabled = false;

    /**
     * Plain (non-digest) lanes; these take the lowest indices in getLane and getTotalLaneCount.
     */
    private List<GelLane> lanes = new ArrayList<GelLane>();

    // These are the lanes created by an in-silico digestion
    private List<GelLane> digestLanes = null;

    // Sequences that are configured to be digested will go in here
    private List<AnnotatedPluginDocument> pendingDocuments;

    // Counts the number of bands added to the (non-digest) lanes
    private int sequenceCount = 0;

    /**
     * Position in lanes of the shared lane that collects single sequences; stays -1 until
     * addSequenceLane creates that lane.
     */
    int currentLaneIndex = -1;

    void addLane(GelLane lane) {
        lanes.add(lane);
    }

    int getLaneCount() {
        return lanes.size();
    }

    List<GelLane> getLanes() {
        return lanes;
    }

    int getDigestLaneCount() {
        return digestLanes != null ? digestLanes.size() : 0;
    }

    int getTotalLaneCount() {
        return lanes.size() + (digestLanes == null ? 0 : digestLanes.size());
    }

    /**
     * Indices below lanes.size() address plain lanes and the rest address digestLanes. With 3
     * plain lanes and 2 digest lanes, index 4 returns digestLanes.get(1). Any index past the plain
     * lanes needs computeDigests to have run, because digestLanes is null until then.
     */
    GelLane getLane(int index) {
        if (index < lanes.size()) return lanes.get(index);
        return digestLanes.get(index - lanes.size());
    }

    int getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Calculates sizes of sequences in a sequence alignment and creates a lane that contains the sequences
     * as virtual bands
     */
    private void addAlignmentLane(String laneName, SequenceAlignmentDocument document) {
        // The lane is built before the null check, but nothing is added when the document is null.
        GelLane lane = new GelLane(laneName, null, 1);
        if (document == null) return;
        boolean isRealign = document.isContig();
        // Only contigs and phylogeny documents produce a lane; any other alignment adds nothing.
        if (isRealign || document instanceof PhylogenyDocument) {
            // Loop through all the sequences in the contig document
            for (int i = 0; i < document.getNumberOfSequences(); i++) {
                // The contig reference sequence is left out, so only the aligned reads become
                // bands.
                if (i == document.getContigReferenceSequenceIndex()) continue;
                SequenceDocument sequence = document.getSequence(i);
                if (sequence instanceof NucleotideSequenceDocument) {
                    SequenceCharSequence charSequence = sequence.getCharSequence();
                    // Count the number of characters in the sequence, but don't count the gaps
                    int numGaps = charSequence.count('-');
                    int numberOfCharactersInSequence = charSequence.length() - numGaps;
                    GelBand band = new GelBand(sequence, numberOfCharactersInSequence);
                    sequenceCount++;
                    lane.addBand(band);
                }
            }
            addLane(lane);
        }
    }

    /**
     * Creates a lane that contains the sequence as a virtual band
     */
    private void addSequenceLane(NucleotideSequenceDocument document, boolean createNewLane) {
        GelLane lane;
        // All single sequences after the first go into the same shared lane.
        if (currentLaneIndex >= 0) {
            lane = lanes.get(currentLaneIndex);
            if (createNewLane) {
                // The count includes the band about to be added, so a lane holding 2 bands is
                // renamed "3 sequences". Sequences taken from a list pass false and leave the name
                // unchanged.
                lane.setName(lane.getBandCount() + 1 + " sequences");
            }
        } else {
            // The first shared lane is named after the sequence that creates it.
            lane = new GelLane(document.getName(), null, 1);
        }
        int sequenceLength = document.getSequenceLength();
        GelBand band = new GelBand(document, sequenceLength);
        sequenceCount++;
        lane.addBand(band);
        if (currentLaneIndex < 0) {
            // The index is read before the add, so it equals the new lane's position in lanes.
            currentLaneIndex = lanes.size();
            addLane(lane);
        }
    }

    /**
     * Creates a lane that contains the contents of the sequence list as virtual bands
     */
    private void addSequenceListLane(String laneName, SequenceListDocument document) {
        // Every nucleotide sequence of the list becomes a band in this one lane.
        GelLane lane = new GelLane(laneName, null, 1);
        List<NucleotideSequenceDocument> nucleotideSequences =
                document.getNucleotideSequences();
        for (NucleotideSequenceDocument seqDoc : nucleotideSequences) {
            int sequenceLength = seqDoc.getSequenceLength();
            GelBand band = new GelBand(seqDoc, sequenceLength);
            sequenceCount++;
            lane.addBand(band);
        }
        lanes.add(lane);
    }

    void setDigestEnabled(boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    private void addPendingDocument(AnnotatedPluginDocument document) {
        // Created on first use, because hasPendingDocuments treats a null list as "nothing
        // queued".
        if (pendingDocuments == null) pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
        pendingDocuments.add(document);
    }

    boolean isSingleDocumentDigest() {
        // True only when per-enzyme digests are on and exactly one document is queued.
        return digestEnabled && pendingDocuments != null && pendingDocuments.size() == 1;
    }

    boolean hasPendingDocuments() {
        return pendingDocuments != null;
    }

    /**
     * Rebuilds digestLanes from scratch from pendingDocuments on every call. The pending list
     * itself is kept.
     */
    void computeDigests() {

        if (pendingDocuments == null) return;

        digestLanes = new ArrayList<GelLane>();

        // Loop through all the sequences configured to be digested
        for (final AnnotatedPluginDocument document : pendingDocuments) {
            // Run the digest operation
            try {
                final AtomicReference<Options> optionsRef = getDigestOptions(document);
                // If no options could be obtained, or fewer than two are offered, the method
                // returns at once. Remaining pending documents are then skipped, and prepareBands
                // is not run on lanes already added.
                if (optionsRef.get() == null || optionsRef.get().getOptions().size() < 2) return;
                // Digest enabled means that the digested sequences will each be contained in individual lanes.
                // Otherwise, the digested sequences will be displayed in the same lane
                if (digestEnabled) {
                    // Get the enzyme annotations from the source sequence
                    NucleotideSequenceDocument nsd = (NucleotideSequenceDocument) document.getDocument();
                    // The set removes duplicate enzyme names, so an enzyme with several cut sites
                    // still gets a single lane.
                    Set<String> enzymeSet = new HashSet<String>();

                    List<SequenceAnnotation> enzymeAnnotations = VirtualGelDocumentViewer.getEnzymeAnnotations(nsd);

                    // Distinguish the enzymes in the sequence in a set
                    for (SequenceAnnotation enzymeAnnotation : enzymeAnnotations) {
                        enzymeSet.add(enzymeAnnotation.getName());
                    }

                    // Create a new nucleotide sequence (containing one enzyme)
                    // for each enzyme for each sequence
                    for (String enzymeName : enzymeSet) {
                        // Collects every cut-site annotation belonging to the current enzyme.
                        List<SequenceAnnotation> sequenceAnnotationList = new ArrayList<SequenceAnnotation>();
                        for (SequenceAnnotation enzymeAnnotation : enzymeAnnotations) {
                            if (enzymeAnnotation.getName().equals(enzymeName)) {
                                sequenceAnnotationList.add(enzymeAnnotation);
                            }
                        }

                        // Create the sequence fragment document
                        DefaultNucleotideSequence sf = new DefaultNucleotideSequence(nsd, new Date());

                        // Keep the topology of the source sequence
                        sf.setCircular(nsd.isCircular());
                        // The copy carries only this enzyme's annotations, so the digest operation
                        // cuts with that one enzyme.
                        sf.setAnnotations(sequenceAnnotationList);

                        // Create an AnnotatedPluginDocument from the newly created document
                        // required for DigestOperation
                        AnnotatedPluginDocument annotatedFragment =
                                DocumentUtilities.createAnnotatedPluginDocument(sf);

                        // Digest the document
                        try {
                            // Run a digestion for one enzyme
                            GelLane digestLane = performDigest(annotatedFragment, getDigestOptions(annotatedFragment),
                                    enzymeName + (pendingDocuments.size() <= 1 ? "" : "  (" + document.getName() + ")"));
                            // Band names are prefixed with the enzyme, and the lane name carries
                            // the document name only when more than one document is pending.
                            for (Band band : digestLane.getBands()) {
                                band.setName(enzymeName + " digestion of " + band.getName());
                            }
                            digestLanes.add(digestLane);
                        } catch (DocumentOperationException e) {
                            e.printStackTrace();
                            // When one enzyme's digest fails, its lane shows the whole undigested
                            // sequence at its stored length with a message. The loop then moves on
                            // to the next enzyme.
                            GelLane errorLane = new GelLane(document.getName(),
                                    Arrays.asList(new GelBand((NucleotideSequenceDocument)
                                            document.getDocumentOrCrash(), (Integer) document.getFieldValue(
                                            DocumentField.SEQUENCE_LENGTH))), 1);
                            digestLanes.add(errorLane);
                            errorLane.setMessage("Cut sites are overlapping. Digest not supported");
                        }
                    }
                } else {
                    // Without per-enzyme digests, each document yields one lane holding all
                    // fragments cut with its default options.
                    digestLanes.add(performDigest(document, optionsRef, null));
                }
            } catch (DocumentOperationException e) {
                e.printStackTrace();
                // Same fallback as the per-enzyme case: a single band of the full sequence length
                // plus a message.
                GelLane errorLane = new GelLane(document.getName(),
                        Arrays.asList(new GelBand((NucleotideSequenceDocument)
                                document.getDocumentOrCrash(),
                                (Integer) document.getFieldValue(
                                        DocumentField.SEQUENCE_LENGTH))), 1);
                digestLanes.add(errorLane);
                errorLane.setMessage("Cut sites are overlapping. Digest not supported");
            }
        }

        // Bands are prepared only after every digest lane exists, once per lane.
        for (GelLane lane : digestLanes) {
            lane.prepareBands();
        }
    }

    /**
     * invokeNowOrWait blocks until the runnable has finished, so the reference is already set, or
     * left empty on failure, when it is returned. Callers only queue documents when
     * digestOperation is non-null.
     */
    private AtomicReference<Options> getDigestOptions(final AnnotatedPluginDocument doc) {
        final AtomicReference<Options> optionsRef = new AtomicReference<Options>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                try {
                    Options options =
                            digestOperation.getOptions(new AnnotatedPluginDocument[]{doc});
                    // Resetting to defaults makes every digest use the operation's default
                    // settings instead of any earlier choice.
                    options.restoreDefaults();
                    optionsRef.set(options);
                } catch (DocumentOperationException e) {
                    // Leave the reference empty; callers check for null
                }
            }
        });
        return optionsRef;
    }

    private GelLane performDigest(AnnotatedPluginDocument document, AtomicReference<Options> optionsRef, String enzymeName) throws
            DocumentOperationException {
        // The operation's output documents become bands. A nucleotide sequence gives one band, a
        // sequence list gives one band per nucleotide sequence, and other result types are
        // ignored.
        List<AnnotatedPluginDocument> suspectedSequences =
                digestOperation.performOperation(new AnnotatedPluginDocument[]{document},
                        ProgressListener.EMPTY, optionsRef.get());
        // With no enzyme name, as in the combined case, the lane and its bands fall back to the
        // document name and a null band name.
        GelLane digestLane = new GelLane(enzymeName == null ? document.getName() : enzymeName, null, 1);
        for (AnnotatedPluginDocument suspectedSequence : suspectedSequences) {
            if (NucleotideSequenceDocument.class.isAssignableFrom(suspectedSequence.getDocumentClass())) {
                digestLane.addBand(new GelBand((NucleotideSequenceDocument) suspectedSequence.getDocument(),
                        enzymeName, ((NucleotideSequenceDocument) suspectedSequence.getDocument()).getSequenceLength()));
            } else if (SequenceListDocument.class.isAssignableFrom(suspectedSequence.getDocumentClass())) {
                for (NucleotideSequenceDocument nsd : ((SequenceListDocument) suspectedSequence.getDocument()).getNucleotideSequences()) {
                    digestLane.addBand(new GelBand(nsd, enzymeName, nsd.getSequenceLength()));
                }
            }
        }
        return digestLane;
    }

    void addDocument(AnnotatedPluginDocument doc) {
        // Fragment bands carry only a length and no sequence. This check is not chained with the
        // type checks below, so a document matching both is handled by both.
        if (FragmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            FragmentDocument plexDoc =
                    (FragmentDocument) doc.getDocumentOrCrash();
            List<FragmentDocument.Fragment> fragments = plexDoc.getFragments();
            GelLane lane = new GelLane(doc.getName(), null, 1);
            for (FragmentDocument.Fragment fragment : fragments) {
                GelBand band = new GelBand(null, fragment.getLength());
                sequenceCount++;
                lane.addBand(band);
            }
            addLane(lane);
        }
        if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {

            SequenceListDocument sequenceListDocument = (SequenceListDocument) doc.getDocumentOrCrash();
            // A list holding any digestible sequence is split up: digestible members are queued,
            // and the others join the shared lane without renaming it.
            if (hasGelSequence(sequenceListDocument)) {
                for (NucleotideSequenceDocument sequence : sequenceListDocument.getNucleotideSequences()) {
                    // Digestible sequences still become plain bands when the digest operation is
                    // unavailable.
                    if (VirtualGelDocumentViewer.isDigestible(sequence) && digestOperation != null) {
                        addPendingDocument(DocumentUtilities.createAnnotatedPluginDocument(sequence));
                    } else {
                        addSequenceLane(sequence, false);
                    }
                }
            } else {
                // Lists with nothing to digest keep all their sequences together in a lane named
                // after the list.
                addSequenceListLane(doc.getName(), sequenceListDocument);
            }
        } else if (NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            NucleotideSequenceDocument sequence =
                    (NucleotideSequenceDocument) doc.getDocumentOrCrash();
            // A single digestible sequence is queued as the original document rather than as a
            // copy.
            if (VirtualGelDocumentViewer.isDigestible(sequence) && digestOperation != null) {
                addPendingDocument(doc);
            } else {
                // Passing true renames the shared lane by its band count once it holds more than
                // one sequence.
                addSequenceLane(sequence, true);
            }
        } else if (SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            SequenceAlignmentDocument sequenceListDocument =
                    (SequenceAlignmentDocument) doc.getDocumentOrCrash();
            addAlignmentLane(doc.getName(), sequenceListDocument);
        }
    }

    /*
     * Checks if the SequenceListDocument contains a sequence that can be digested.
     * If this is the case, every sequence of the list is handled on its own instead of
     * being put into a single lane.
     */
    private boolean hasGelSequence(SequenceListDocument sequenceListDocument) {
        // Checks digestibility only; whether the digest operation exists is decided later, per
        // sequence, in addDocument.
        for (NucleotideSequenceDocument sequence : sequenceListDocument.getNucleotideSequences()) {
            if (VirtualGelDocumentViewer.isDigestible(sequence)) {
                return true;
            }
        }
        return false;
    }
}
