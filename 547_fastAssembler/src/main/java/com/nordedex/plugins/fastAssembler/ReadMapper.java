/*
 * Collects the reads for one reference in a temporary file and maps sequences onto either the
 * reference or a gapped consensus built over it. addEntry serializes each read to the file.
 * loadEntries or readNextEntry later close that output and read the entries back, and cleanup
 * closes both streams and deletes the file. While consensusGaps is null, mapSequence uses
 * forwardMapper directly. Once consensusGaps is set, it first reconciles the reference and
 * consensus gap layouts into forwardMapper and reverseMapper, just once, and then maps through
 * mapPosition. getConsensusGaps and mapPosition both treat a consensus gap starting at
 * referenceLength as the trailing gaps of a circular reference.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.Gaps;
import unnamed.MappingResult;
import unnamed.SequenceMapper;

/**
 * this class deals with a single reference sequence and all its corresponding reads, and maps them to reference sequence and consensus.
 */
class ReadMapper {
    int[] positions;

    /**
     * Null until loadEntries fills it with entryCount entries read back from the temporary file.
     */
    List<ReadEntry> entries = null;
    /**
     * Number of entries written by addEntry. loadEntries reads exactly this many back, because the
     * file itself carries no count.
     */
    int entryCount = 0;
    /**
     * forwardMapper is built in the constructor but reverseMapper is not. reverseMapper must
     * therefore be assigned before mapSequence runs with consensusGaps set, because resolution and
     * mapPosition(true, ...) both use it.
     */
    SequenceMapper forwardMapper, reverseMapper;
    private final File tempFile;
    private GeneiousObjectOutputStream outputStream;
    private GeneiousObjectInputStream inputStream;
    public final int referenceLength;
    public int realReferenceLength;
    public final boolean circular;
    /**
     * When this is null, mapSequence maps onto the raw reference; when it is set, mapSequence
     * switches to consensus mapping. For linear references, resolution strips a leading gap at
     * position 0 from this field and from referenceGaps.
     */
    public Gaps consensusGaps;
    public Gaps referenceGaps;
    /**
     * Set once the gap layouts have been reconciled. Resolution trims referenceGaps and
     * consensusGaps and edits both mappers in place, so running it again would apply those changes
     * twice.
     */
    private boolean resolved = false;
    /**
     * In circular mode this holds the negative length of a leading consensus gap, and it is passed
     * to every later consensus-mode mapPosition call.
     */
    private int gappedAdjustment = 0;
    /**
     * Start position for each mapped sequence: the reference's leading gap length minus the
     * consensus's, as fixed during resolution.
     */
    private int refPositionInConsensus = 0;
    /**
     * Appended to each mapped result and used to pad the mappers' ends. Both stay EMPTY when the
     * reference and consensus start and end level.
     */
    Gaps refLeadingGaps = Gaps.EMPTY;
    Gaps consensusLeadingGaps = Gaps.EMPTY;

    /**
     * Gets its result from forwardMapper.mapSequence for a raw reference. In consensus mode it
     * calls mapPosition, starting at refPositionInConsensus, with referenceGaps as the internal
     * gaps and consensusGaps as the gaps to insert.
     */
    public MappingResult mapSequence(SequenceCharSequence sequence) throws DocumentOperationException {
        // reset the mapper
        forwardMapper.reset();

        if(consensusGaps != null) { // mapping the consensus, rather than the raw reference
            // resolve the positions in the consensus that correspond to the reference
            if(! resolved) {
                // remove leading gaps
                int subtractFromRefGapPosition = 0, subtractFromConsensusGapPosition = 0; // for subtraction to ref and consensus gaps respectively
                // For a linear reference, a leading reference gap is removed and its length
                // becomes the start offset. For a circular one the gaps stay and their length only
                // shifts the reverse mapping, e.g. a leading gap of 4 gives
                // subtractFromConsensusGapPosition = -4.
                if(referenceGaps.size() > 0 && referenceGaps.start(0) == 0) {
                    if(!circular) {
                        subtractFromRefGapPosition = referenceGaps.length(0);
                        referenceGaps = referenceGaps.subGaps(1, Integer.MAX_VALUE); // remove leading gaps
                    } else {
                        subtractFromConsensusGapPosition = -referenceGaps.length(0);
                    }
                }
                // A leading consensus gap is handled the same way. In linear mode it lowers the
                // offset, so a reference leading gap of 4 and a consensus leading gap of 1 give an
                // offset of 3.
                if(consensusGaps.size() > 0 && consensusGaps.start(0) == 0) {
                    if(!circular) {
                        subtractFromRefGapPosition -= consensusGaps.length(0);
                        consensusGaps = consensusGaps.subGaps(1, Integer.MAX_VALUE); // remove leading gaps
                    } else {
                        gappedAdjustment = -consensusGaps.length(0);
                    }
                }

                // map the reference over to consensus
                CharSequence refAsConsensus = CharSequenceUtilities.repeatedCharSequence("A", realReferenceLength);
                CharSequence consensusAsRef = CharSequenceUtilities.repeatedCharSequence("A", referenceLength);

                refPositionInConsensus = subtractFromRefGapPosition;

                // if it is circular, double up the length of the destination gaps so that it can accomodate sequences that are near the end and yet need to wrap around to the other side
                if(circular) {
                    // The doubled length lasts only until both mappers are set to a common length
                    // at the end of resolution.
                    forwardMapper.setLength(forwardMapper.length() * 2);
                }

                // Works out where reference positions fall in the consensus (refToConsGaps) and
                // where consensus positions fall in the reference (consToRefGaps). The reverse
                // pass starts at the negated offset.
                Gaps refToConsGaps = Gaps.of(forwardMapper.mapPosition(subtractFromRefGapPosition, gappedAdjustment, referenceGaps, consensusGaps, refAsConsensus, -1).rawGaps());

                Gaps consToRefGaps = Gaps.of(reverseMapper.mapPosition(-subtractFromRefGapPosition, subtractFromConsensusGapPosition, consensusGaps, referenceGaps, consensusAsRef, -1).rawGaps());

                // Gapped end of each sequence: its length plus its total gaps minus what
                // gapsBefore reports from its length onward, e.g. 100 + 5 - 2 = 103. Whichever
                // ends later decides which side gets tail padding.
                int refEndInCons = realReferenceLength + referenceGaps.totalLength() - referenceGaps.gapsBefore(realReferenceLength, Integer.MAX_VALUE);
                int consEndInRef = referenceLength + consensusGaps.totalLength() - consensusGaps.gapsBefore(referenceLength, Integer.MAX_VALUE);
                // If the reference ends later by gapLength, a run of gapLength+1 bases is mapped
                // at the reference's tail, and skip drops the part before it. For example, ends
                // 103 against 101 on a reference of length 100 map 3 bases from position 97 and
                // keep only the gaps past it.
                if(refEndInCons > consEndInRef) {
                    int gapLength = refEndInCons-consEndInRef;
                    CharSequence refAsRef = CharSequenceUtilities.repeatedCharSequence("A", gapLength+1);
                    refLeadingGaps = reverseMapper.mapPosition(realReferenceLength - gapLength - 1, 0, Gaps.EMPTY, refAsRef, -1).gapsResult;
                    refLeadingGaps = refLeadingGaps.skip(realReferenceLength - gapLength - 1);
                } else if (consEndInRef > refEndInCons) {
                    int gapLength = consEndInRef - refEndInCons;
                    CharSequence consAsCons = CharSequenceUtilities.repeatedCharSequence("A", gapLength+1);
                    consensusLeadingGaps = forwardMapper.mapPosition(referenceLength - gapLength - 1, 0, Gaps.EMPTY, consAsCons, -1).gapsResult;
                    consensusLeadingGaps = consensusLeadingGaps.skip(referenceLength - gapLength - 1);
                }
                // The start is padded the same way when one side has more leading gaps. That
                // padding is appended after any tail padding.
                int leadingRefGaps = referenceGaps.gapsBefore(0, 0);
                int leadingConsGaps = consensusGaps.gapsBefore(0, 0);
                if(leadingRefGaps > leadingConsGaps) {
                    CharSequence consAsCons = CharSequenceUtilities.repeatedCharSequence("A", leadingRefGaps - leadingConsGaps + 1);
                    consensusLeadingGaps = consensusLeadingGaps.append(forwardMapper.mapPosition(0, 0, Gaps.EMPTY, consAsCons, -1).gapsResult);
                } else if(leadingConsGaps > leadingRefGaps) {
                    CharSequence refAsRef = CharSequenceUtilities.repeatedCharSequence("A", leadingConsGaps - leadingRefGaps + 1);
                    refLeadingGaps = refLeadingGaps.append(reverseMapper.mapPosition(0, 0, Gaps.EMPTY, refAsRef, -1).gapsResult);
                }

                // delta is the net start offset between the two mappers, and
                // refPositionInConsensus equals the offset at this point. With an offset of 3 and
                // a leading refToCons gap of 5, delta becomes 3 + 5 - 3 = 5; a leading consToRef
                // gap of 2 then gives 5 - (2 + 3) = 0 for a linear reference.
                int delta = subtractFromRefGapPosition;

                // transfer any leading gaps of the reference in the consensus as a delta in the mapper
                if(refToConsGaps.size() > 0 && refToConsGaps.start(0) == 0) {
                    delta += refToConsGaps.length(0) - refPositionInConsensus;
                }

                Gaps refToConsInternalGaps = refToConsGaps.subGaps(1, realReferenceLength - 1); // keep only the internal gaps

                if(consToRefGaps.size() > 0 && consToRefGaps.start(0) == 0) {
                    if(circular) {
                        gappedAdjustment = -consToRefGaps.length(0);
                    } else {
                        delta -= (consToRefGaps.length(0) + refPositionInConsensus);
                    }
                }

                // In circular mode, every gap that reverseMapper already holds is taken off delta.
                if(circular) {
                    delta -= reverseMapper.totalGaps();
                }

                // A negative delta shifts forwardMapper by inserting gaps at 0; otherwise
                // reverseMapper is shifted. A delta of 0 still goes to reverseMapper, with zero
                // length.
                if(delta < 0) {
                    forwardMapper.insertGaps(-delta, 0);
                } else {
                    reverseMapper.insertGaps(delta, 0);
                }

                Gaps consToRefInternalGaps = consToRefGaps.subGaps(1, referenceLength - 1); // keep only the internal gaps
                // The gaps cross over: forwardMapper takes the consensus-to-reference internal
                // gaps, and reverseMapper takes the reference-to-consensus ones.
                forwardMapper.addGaps(consToRefInternalGaps);
                reverseMapper.addGaps(refToConsInternalGaps);

                int forwardPadEnd = 0;
                int reversePadEnd = 0;
                // Circular references pad the mappers directly, while linear ones only count
                // refLeadingGaps toward the common length. reversePadEnd stays 0 in both cases.
                if(circular) {
                    forwardMapper.padEnd(refLeadingGaps.totalLength());
                    reverseMapper.padEnd(consensusLeadingGaps.totalLength());
                } else {
                    forwardPadEnd = refLeadingGaps.totalLength();
                }

                // Both mappers end with the same length, the larger of the two padded lengths.
                int newLength = Math.max(forwardMapper.length() + reversePadEnd, reverseMapper.length() + forwardPadEnd);
                forwardMapper.setLength(newLength);
                reverseMapper.setLength(newLength);
                
                resolved = true;
            }

            // Every consensus-mode call goes through forwardMapper with the offsets fixed during
            // resolution.
            MappingResult result = mapPosition(false, refPositionInConsensus, gappedAdjustment, referenceGaps, consensusGaps, sequence, -1);
            
            // The tail padding is added to each result's gaps, and endOffset is lowered by the
            // same total.
            result.gaps = result.gaps.append(refLeadingGaps);
            result.endOffset -= refLeadingGaps.totalLength();

            return result;
        } else {
            // With no consensus, the sequence is mapped straight onto the reference by the freshly
            // reset forwardMapper.
            return forwardMapper.mapSequence(sequence);
        }
    }

    /**
     * Must be called before loadEntries and readNextEntry, because they close the output stream.
     * Only the count is kept in memory; the entry itself goes to the file.
     */
    public void addEntry(ReadEntry entry) throws DocumentOperationException {
        try {
            entry.write(outputStream);
            entryCount++;
        } catch(IOException ex) {
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Both reference lengths start equal to length. A temporary file named after readSeqNo is
     * opened for writing at once, so addEntry works right away, and any I/O failure is rethrown as
     * a DocumentOperationException.
     */
    ReadMapper(int readSeqNo, int length, boolean circular) throws DocumentOperationException {
        referenceLength = length;
        realReferenceLength = length;
        this.circular = circular;
        try {
            forwardMapper = new SequenceMapper(length, false);
            
            if(this.circular) {
                forwardMapper.setCircular(true);
            }

            tempFile = FileUtilities.createTempFile("readMapper_" + readSeqNo + "_", ".bin", false);

            outputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
        } catch (IOException ex) {
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads all entryCount entries into entries, updating progress and checking for cancel every
     * 1000 entries, starting at 1000. It then deletes the temporary file, so afterwards entries
     * holds the only copy.
     */
    public void loadEntries(ProgressListener progressListener) throws DocumentOperationException {
        try {
            if(outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            inputStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));

            entries = new ArrayList<ReadEntry>(entryCount);

            for(int i=0; i<entryCount; i++) {
                if(i > 0 && i % 1000 == 0) {
                    progressListener.setMessage(String.format("Loaded %,d of %,d", i, entryCount));
                    if(progressListener.setProgress(i, entryCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                entries.add(ReadEntry.read(inputStream));
            }
            inputStream.close();
            tempFile.delete();
        } catch(IOException ex) {
            ex.printStackTrace();
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Streams entries one at a time. The first call closes the output and opens the file from its
     * start. Nothing here checks entryCount, so the caller must stop after that many reads.
     */
    public ReadEntry readNextEntry() throws DocumentOperationException {
        try {
            if(outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if(inputStream == null) {
                inputStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            }
            return ReadEntry.read(inputStream);
        } catch(IOException ioex) {
            throw new DocumentOperationException(ioex);
        }
    }

    /**
     * Closes and clears the input so that a later readNextEntry starts again from the first entry.
     * Does nothing if no input is open.
     */
    public void closeInput() throws DocumentOperationException {
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch(IOException ioex) {
                throw new DocumentOperationException(ioex);
            }
            inputStream = null;
        }
    }

    /**
     * Restarts reading from the first entry. inputStream must already be open, because it is
     * closed without a null check.
     */
    public void reopenInput() throws DocumentOperationException {
        try {
            inputStream.close();
            inputStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
        } catch(IOException ioex) {
            throw new DocumentOperationException(ioex);
        }
    }

    /**
     * Closes whichever streams are still open, clears both, and deletes the temporary file.
     */
    public void cleanup() throws DocumentOperationException {
        try {
            if(outputStream != null) {
                outputStream.close();
            }
            outputStream = null;
            if(inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
            tempFile.delete();
        } catch(IOException ex) {
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Maps through reverseMapper when the first flag is set, otherwise through forwardMapper. For
     * a circular reference whose last consensus gap starts at referenceLength, that gap's length
     * is taken off result.leadingGaps. A result with fewer leading gaps than that throws an
     * IllegalStateException carrying the full mapping state.
     */
    public MappingResult mapPosition(boolean mapToOriginalReferenceSequenceInsteadOfConsensus, int positionInReferenceSequence, int adjustmentToGappedPosition,
                               Gaps internalGaps, Gaps gapsToInsertIntoReferenceSequence, CharSequence sequence, int sequenceNumberOfSequenceRequestingTheGapInsertion
    )
            throws DocumentOperationException
    {
        SequenceMapper mapper = mapToOriginalReferenceSequenceInsteadOfConsensus ? reverseMapper : forwardMapper;
        int mapperLength = mapToOriginalReferenceSequenceInsteadOfConsensus ? realReferenceLength : referenceLength;
        MappingResult result = mapper.mapPosition(positionInReferenceSequence,
                                                  adjustmentToGappedPosition,
                                                  internalGaps,
                                                  gapsToInsertIntoReferenceSequence,
                                                  sequence,
                                                  sequenceNumberOfSequenceRequestingTheGapInsertion);
        if(circular && consensusGaps != null && consensusGaps.size() > 0 && consensusGaps.lastGapStart() == referenceLength) {
            int trailingCircularGaps = consensusGaps.length(consensusGaps.size() - 1);
            if(result.leadingGaps < trailingCircularGaps) {
                throw new IllegalStateException("result.leadingGapsLength=" + result.leadingGaps + " but trailingCircularGaps=" + trailingCircularGaps + " mappedToOriginalReferenceSequenceInsteadOfConsensus=" + mapToOriginalReferenceSequenceInsteadOfConsensus + " positionInReferenceSequence=" + positionInReferenceSequence + " adjustmentToGappedPosition=" + adjustmentToGappedPosition + " this.adjustmentToGappedPosition=" + gappedAdjustment + " originalRefSeqPositionInConsensus=" + refPositionInConsensus + " realReferenceSequenceLength=" + realReferenceLength + " referenceSequenceLength=" + referenceLength + " realReferenceSequenceLength=" + realReferenceLength + " numberOfSequencesInContig=" + entryCount + " sequenceNumberOfSequenceRequestingTheGapInsertion=" + sequenceNumberOfSequenceRequestingTheGapInsertion + " internalUngappedSequence.length=" + sequence.length() + " internalLength=" + result.internalSequence.length() + " consensusMappingConsensusGaps=" + consensusGaps + " consensusMappingReferenceSequenceGaps=" + referenceGaps + " internalGaps=" + internalGaps + " gapsToInsertIntoReferenceSequence=" + gapsToInsertIntoReferenceSequence + " result.gaps=" + result.gaps);
            }
            result.leadingGaps -= trailingCircularGaps;
        }
        return result;
    }

    /**
     * For a circular reference whose last gap starts at referenceLength, that gap's length is
     * added at position 0 and every gap, including the last, is kept. With referenceLength 100,
     * gaps (0,2),(50,1),(100,3) become (0,5),(50,1),(100,3), and (50,1),(100,3) become
     * (0,3),(50,1),(100,3). Otherwise consensusGaps is returned as is.
     */
    public Gaps getConsensusGaps() {
        // for circular references, the trailing gaps at the end of the reference are moved to the start
        if(circular && consensusGaps.size() != 0 && consensusGaps.lastGapStart() == referenceLength) {
            int trailingCircularGaps = consensusGaps.length(consensusGaps.size() - 1);
            Gaps.Builder gapsBuilder = new Gaps.Builder();
            for(int i=0; i<consensusGaps.size(); i++) {
                int start = consensusGaps.start(i);
                int length = consensusGaps.length(i);
                if(i == 0) {
                    if(start == 0) {
                        length += trailingCircularGaps;
                    } else {
                        gapsBuilder.add(0, trailingCircularGaps);
                    }
                }
                gapsBuilder.add(start, length);
            }
            return gapsBuilder.build();
        } else {
            return consensusGaps;
        }
    }
}
