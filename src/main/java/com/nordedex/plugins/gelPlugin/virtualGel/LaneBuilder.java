/*
 * Turns the selected documents into lanes for the gel. addDocument gives fragment documents, lists
 * without restriction sites, and contig or phylogeny alignments a lane of their own. Loose
 * sequences share one combined lane. A sequence with restriction sites is queued as pending when
 * the digest operation exists. buildDigestLanes later digests every pending document into a
 * separate list, and getLane numbers the main lanes first and the digest lanes after them.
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
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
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

class LaneBuilder {

    /**
     * Looked up by id among registered operations. When it is null, addDocument adds sequences
     * whole instead of queuing digests.
     */
    private DocumentOperation digestOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.restrictionAnalysis.DigestOperation");
    private boolean digestBySingleEnzyme = false;
    private List<AnnotatedPluginDocument> pendingDocuments;
    private int sequenceCount = 0;
    private List<Lane> lanes = new ArrayList<Lane>();
    /**
     * Stays null until buildDigestLanes runs with pending documents; the count methods treat null
     * as zero digest lanes.
     */
    private List<Lane> digestLanes = null;
    /**
     * Position in lanes of the shared lane for loose sequences, or -1 until the first such
     * sequence arrives.
     */
    int combinedLaneIndex = -1;

    void addLane(Lane lane) {
        lanes.add(lane);
    }

    int getLaneCount() {
        return lanes.size();
    }

    List<Lane> getLanes() {
        return lanes;
    }

    int getDigestLaneCount() {
        return digestLanes != null ? digestLanes.size() : 0;
    }

    int getTotalLaneCount() {
        return lanes.size() + (digestLanes == null ? 0 : digestLanes.size());
    }

    /**
     * Indices past the main lanes fall through to the digest lanes: with 3 main lanes, index 4
     * returns digest lane 1. Such an index requires buildDigestLanes to have run first.
     */
    Lane getLane(int index) {
        if(index < lanes.size()) {
            return lanes.get(index);
        }
        return digestLanes.get(index - lanes.size());
    }

    int getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Skips the contig reference sequence and any non-nucleotide member. A null alignment, or one
     * that is neither a contig nor a phylogeny, adds no lane.
     */
    private void addAlignment(String name, SequenceAlignmentDocument doc) {
        Lane lane = new Lane(name, null, 1);
        if(doc != null && (doc.isContig() || doc instanceof PhylogenyDocument)) {
            for(int i = 0; i < doc.getNumberOfSequences(); i++) {
                if(i != doc.getContigReferenceSequenceIndex()) {
                    SequenceDocument seq = doc.getSequence(i);
                    if (seq instanceof NucleotideSequenceDocument) {
                        SequenceCharSequence chars = seq.getCharSequence();
                        // Band length ignores gaps: a row reading AC-GT has 5 characters and one
                        // gap, so its length is 4.
                        int len = chars.length() - chars.count('-');
                        GelLane gelLane = new GelLane(seq, len);
                        sequenceCount++;
                        lane.addLane(gelLane);
                    }
                }
            }
            addLane(lane);
        }
    }

    /**
     * The first loose sequence creates the combined lane, named after itself, and records its
     * index; later sequences are appended to that lane.
     */
    private void addSequence(NucleotideSequenceDocument sequence, boolean countSequences) {
        Lane combinedLane;
        if (combinedLaneIndex >= 0) {
            combinedLane = lanes.get(combinedLaneIndex);
            if (countSequences) {
                // The count is taken before the new entry is added, so the second sequence gives 1
                // + 1 and the label "2 sequences". The integer addition happens before the text is
                // joined. Sequences from lists pass false and leave the label alone.
                combinedLane.setLabel(combinedLane.getLaneCount() + 1 + " sequences");
            }
        }
        else {
            combinedLane = new Lane(sequence.getName(), null, 1);
        }
        GelLane lane = new GelLane(sequence, sequence.getSequenceLength());
        sequenceCount++;
        combinedLane.addLane(lane);

        // Add lane for combined sequences, if it doesn't already exist
        if (combinedLaneIndex < 0) {
            combinedLaneIndex = lanes.size();
            addLane(combinedLane);
        }

    }

    private void addSequenceList(String listName, SequenceListDocument seqs) {
        Lane lane = new Lane(listName, null, 1);
        List<NucleotideSequenceDocument> sequences = seqs.getNucleotideSequences();
        for(NucleotideSequenceDocument sequence : sequences) {
            GelLane gelLane = new GelLane(sequence, sequence.getSequenceLength());
            sequenceCount++;
            lane.addLane(gelLane);
        }
        lanes.add(lane);
    }

    void setDigestBySingleEnzyme(boolean digest) {
        this.digestBySingleEnzyme = digest;
    }
    
    private void addPendingDocument(AnnotatedPluginDocument document) {
        if(pendingDocuments == null) {
            pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        pendingDocuments.add(document);
    }

    /**
     * True only when single-enzyme mode is on and exactly one document is waiting to be digested.
     */
    boolean isSingleDigest() {
        return digestBySingleEnzyme && (pendingDocuments != null && pendingDocuments.size() == 1);
    }

    boolean hasPendingDocuments() {
        return pendingDocuments != null;
    }

    /**
     * Creates digestLanes afresh from every pending document, so repeated calls rebuild all digest
     * lanes instead of appending to them.
     */
    void buildDigestLanes() {
        if(pendingDocuments == null) {
            return;
        }

        digestLanes = new ArrayList<Lane>();

        for(AnnotatedPluginDocument doc : pendingDocuments) {
            try {
                AtomicReference<Options> digestOptions = getDigestOptions(doc);
                // If the options cannot be obtained or have fewer than two entries, building stops
                // here. Later pending documents get no lane, and the band rebuild at the end is
                // skipped.
                if(digestOptions.get() == null || digestOptions.get().getOptions().size() < 2) {
                    return;
                }
                if(digestBySingleEnzyme) {
                    // Each distinct enzyme name gets its own digest lane. For example, a sequence
                    // with three EcoRI sites and one BamHI site yields two lanes, the first built
                    // from the three EcoRI sites only.
                    NucleotideSequenceDocument seq = (NucleotideSequenceDocument)doc.getDocument();
                    Set<String> enzymeNames = new HashSet<String>();
                    List<SequenceAnnotation> restrictionSites = VirtualGelDocumentViewer.getRestrictionSites(seq);
                    for(SequenceAnnotation annotation : restrictionSites) {
                        enzymeNames.add(annotation.getName());
                    }

                    for(String enzymeName : enzymeNames) {
                        List<SequenceAnnotation> currentRestrictionSites = new ArrayList<SequenceAnnotation>();
                        for(SequenceAnnotation annotation : restrictionSites) {
                            if(annotation.getName().equals(enzymeName)) {
                                currentRestrictionSites.add(annotation);
                            }
                        }

                        // The copy keeps the source sequence's circularity but carries only this
                        // enzyme's sites, so each digest reflects one enzyme alone.
                        DefaultSequenceDocument sequence = new DefaultNucleotideSequence(seq, new Date());
                        ((DefaultSequenceDocument)sequence).setCircular(seq.isCircular());
                        ((DefaultSequenceDocument)sequence).setAnnotations(currentRestrictionSites);
                        AnnotatedPluginDocument digestDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);

                        try {
                            // The lane is named after the enzyme. The document name is added in
                            // brackets only when several documents are pending, so their lanes
                            // stay distinguishable.
                            Lane lane = performDigest(digestDoc, getDigestOptions(digestDoc), enzymeName + (pendingDocuments.size() > 1 ? "  (" +doc.getName()+")" : ""));
                            for(Band band : lane.getBands()) {
                                band.setLabel(enzymeName+" digestion of "+band.getLabel());
                            }
                            digestLanes.add(lane);
                        } catch (DocumentOperationException e) {
                            e.printStackTrace();
                            // If this enzyme's digest throws, the lane shows the uncut sequence at
                            // its stored length instead, and the remaining enzymes are still
                            // tried.
                            Lane basicLane = new Lane(doc.getName(), Arrays.asList(new GelLane((NucleotideSequenceDocument)doc.getDocumentOrCrash(), (Integer)doc.getFieldValue(DocumentField.SEQUENCE_LENGTH))), 1);
                            digestLanes.add(basicLane);
                            // The suffix is set after the lane is built, so it reaches the band
                            // label only through the rebuild loop at the end of this method.
                            basicLane.setSuffix("Cut sites are overlapping. Digest not supported");
                        }
                    }
                } else {
                    // Outside single-enzyme mode, all sites on the document are digested together
                    // into one lane named after the document.
                    digestLanes.add(performDigest(doc, digestOptions, null));
                }
            } catch(DocumentOperationException e) {
                e.printStackTrace();
                // If the document fails as a whole, it gets the same uncut fallback lane.
                Lane basicLane = new Lane(doc.getName(), Arrays.asList(new GelLane((NucleotideSequenceDocument)doc.getDocumentOrCrash(), (Integer)doc.getFieldValue(DocumentField.SEQUENCE_LENGTH))), 1);
                digestLanes.add(basicLane);
                basicLane.setSuffix("Cut sites are overlapping. Digest not supported");
            }
        }
        // Needed because the digest lanes were filled through addLane, which does not refresh
        // bands.
        for(Lane lane : digestLanes) {
            lane.rebuildBands();
        }
    }

    /**
     * Fetches the digest options through ThreadUtilities.invokeNowOrWait and resets them to
     * defaults, so every digest uses default settings. The AtomicReference carries the result out
     * of the Runnable. It stays empty if the operation throws, which buildDigestLanes treats as no
     * digest.
     */
    private AtomicReference<Options> getDigestOptions(final AnnotatedPluginDocument document) {
        final AtomicReference<Options> digestOptions = new AtomicReference<Options>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    Options options = digestOperation.getOptions(new AnnotatedPluginDocument[]{document});
                    options.restoreDefaults();

                    digestOptions.set(options);
                } catch (DocumentOperationException e) {
                    // the reference stays empty, so no digest is done
                }
            }
        });
        return digestOptions;
    }

    private Lane performDigest(AnnotatedPluginDocument document, AtomicReference<Options> options, String nameSuffix) throws DocumentOperationException {
        // Runs the digest without progress reporting. A sequence result gives one entry and a
        // sequence list gives one entry per member; other result types are ignored. The lane is
        // named nameSuffix when one is given, otherwise after the document.
        List<AnnotatedPluginDocument> result = digestOperation.performOperation(new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, options.get());
        Lane lane = new Lane(nameSuffix == null ? document.getName() : nameSuffix, null, 1);
        for(AnnotatedPluginDocument doc : result) {
            if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                lane.addLane(new GelLane((NucleotideSequenceDocument)doc.getDocument(), nameSuffix, ((NucleotideSequenceDocument)doc.getDocument()).getSequenceLength()));
            } else if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceListDocument seqlist = (SequenceListDocument)doc.getDocument();
                List<NucleotideSequenceDocument> list = seqlist.getNucleotideSequences();
                for(NucleotideSequenceDocument seq : list) {
                    lane.addLane(new GelLane(seq, nameSuffix, seq.getSequenceLength()));
                }
            }
        }
        return lane;
    }

    /**
     * Tested separately from the chain below. Each fragment becomes an entry with no sequence,
     * only its length.
     */
    void addDocument(AnnotatedPluginDocument doc) {
        if(FragmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            List<FragmentDocument.Fragment> fragments = ((FragmentDocument)doc.getDocumentOrCrash()).getFragments();
            Lane lane = new Lane(doc.getName(), null, 1);
            for(FragmentDocument.Fragment fragment : fragments) {
                GelLane gelLane = new GelLane(null, fragment.getLength());
                sequenceCount++;
                lane.addLane(gelLane);
            }
            addLane(lane);
        }
        if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            SequenceListDocument seqList = (SequenceListDocument)doc.getDocumentOrCrash();
            // A list with any restriction site is split up. Sequences with sites are queued, and
            // the rest join the combined lane without relabelling it.
            if(containsRestrictionSites(seqList)) {
                List<NucleotideSequenceDocument> seqs = seqList.getNucleotideSequences();
                for(NucleotideSequenceDocument seq : seqs) {
                    // Each queued sequence is wrapped in a document of its own so it can be
                    // digested on its own.
                    if(VirtualGelDocumentViewer.hasRestrictionSites(seq) && digestOperation != null) {
                        //we need to do a digest
                        //but lazy load it
                        addPendingDocument(DocumentUtilities.createAnnotatedPluginDocument(seq));
                    } else {
                        addSequence(seq, false);
                    }
                }
            } else {
                addSequenceList(doc.getName(), seqList);
            }
        } else if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            NucleotideSequenceDocument seq = (NucleotideSequenceDocument)doc.getDocumentOrCrash();            
            if(VirtualGelDocumentViewer.hasRestrictionSites(seq) && digestOperation != null) {
                addPendingDocument(doc);
            } else {
                // A sequence without sites, or any sequence when no digest operation exists, joins
                // the combined lane and updates its count label.
                addSequence(seq, true);
            }
        } else if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            addAlignment(doc.getName(), (SequenceAlignmentDocument)doc.getDocumentOrCrash());
        }
    }

    private boolean containsRestrictionSites(SequenceListDocument seqList) {
        List<NucleotideSequenceDocument> seqs = seqList.getNucleotideSequences();
        for(NucleotideSequenceDocument seq : seqs) {
            if(VirtualGelDocumentViewer.hasRestrictionSites(seq)) {
                return true;
            }
        }
        return false;
    }
}
