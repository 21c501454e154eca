/*
 * Turns each accepted SAM record into an AlignedRead and passes it to an AlignmentListener. parse
 * first lets a ContigGapCollector read the input to build the contig builders. It then hands those
 * builders to the listener's startReferences, and only after that parses records through accept.
 * Paired records go to addAlignment with their read group info and mate order; unpaired ones go to
 * addSequence.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Map;

/**
 * Handles the creating of {@link AlignedRead}s out of the input lines, and passes them to an
 * {@link AlignmentListener}
 */
class SequenceRecordHandler extends SamRecordParser {
    /**
     * Read group info keyed by read group id, looked up for paired records.
     */
    private Map<String, ReadGroupInfo> refSequences;
    private AlignmentListener listener;
    private ImmutableSequence.Builder sequenceBuilder;
    /**
     * When set, every created read name is also registered with sequenceBuilder.
     */
    private boolean keepNames;
    /**
     * Passed to the listener's startReferences as anyIndirect.
     */
    private boolean paired;
    private ContigGapCollector tracker;

    SequenceRecordHandler(Map<String, ReadGroupInfo> refSequences, AlignmentListener handler, ImmutableSequence.Builder builder, boolean keepNames,
                          RecordFilter nullFilter, ImportProgress progress, boolean paired) {
        super(nullFilter, progress);
        this.refSequences = refSequences;
        this.listener = handler;
        this.sequenceBuilder = builder;
        this.keepNames = keepNames;
        this.paired = paired;
        // Shares this handler's filter, so the contig builders cover only the records this handler
        // accepts.
        this.tracker = new ContigGapCollector(nullFilter, progress);
    }

    @Override
    void accept(SamRecord record) throws DocumentImportException {
        SamFlags flags = new SamFlags(record.flags);
        Cigar cigar = record.cigar == null ? null : new Cigar(record.cigar);
        ImmutableSequence sequence = createSequence(record.qname, record.seq, record.qual, flags);
        // forward is true unless the reverse flag is set.
        AlignedRead read = createRecord(sequence, cigar, record.pos, !flags.isReverse);
        if (flags.isPaired) {
            // A read group id that is not in the map gives null read group info.
            ReadGroupInfo reference = refSequences.get(record.readGroup.readGroupId);
            listener.addAlignment(record.rname, reference, flags.isFirst, read);
        } else {
            listener.addSequence(record.rname, read);
        }
    }

    private AlignedRead createRecord(ImmutableSequence sequence, Cigar cigar, Integer pos, boolean forward) {
        // Without a CIGAR the read carries no placement, even if the record has a position.
        return cigar == null ? new AlignedRead(sequence, null) :
                new AlignedRead(sequence, new AlignedRead.Placement(cigar, pos, forward));
    }

    private ImmutableSequence createSequence(String originalName, CharSequence forward, String qual, SamFlags flags) {
        // A record whose sequence was "*" yields no sequence.
        if (forward == null) {
            return null;
        }
        // Paired reads get " 1" or " 2" by mate, so "r7" becomes "r7 1" and its mate "r7 2";
        // unpaired names are kept.
        String name = originalName + (flags.isPaired ? flags.isFirst ? " 1" : " 2" : "");
        if (keepNames) {
            sequenceBuilder.addName(name);
        }
        // Without qualities a plain nucleotide sequence is made; otherwise one that carries
        // quality scores.
        return qual == null
                    ? sequenceBuilder.createNucleotideSequence(name, forward)
                    : sequenceBuilder.createNucleotideGraphSequence(name, forward, phredScores(qual));
    }

    /**
     * Decodes Phred+33 qualities as each character's code minus 33 ('!'), so 'I' gives 40 and '+'
     * gives 10; anything below '!' is clamped to 0.
     */
    private static int[] phredScores(String qualNucleotides) {
        int[] scores = new int[qualNucleotides.length()];
        for (int i = 0; i < qualNucleotides.length(); i++) {
            scores[i] = qualNucleotides.charAt(i) - '!';
            if (scores[i] < 0) {
                scores[i] = 0;
            }
        }
        return scores;
    }

    @Override
    void parse(SamLineReader reader) throws DocumentImportException {
        // The collector must see the records before any are parsed, since listeners such as
        // ReferenceSink need their importers before the first read arrives.
        tracker.collect(reader);
        listener.startReferences(tracker.toReferenceMap(), paired);
        super.parse(reader);
    }
}
