/*
 * Builds one consensus per reference of an assembly job and turns each consensus into the read
 * mappers for the next iteration. The constructor aligns every read of a mapper to its reference,
 * builds a consensus, and pairs it with the gapped reference in a ConsensusMapping. When there is
 * one mapper the mapping stays in singleResult; otherwise mappings are written to a temp file in
 * contig order. indexAndStore must run afterwards: it reads the mappings back in that order,
 * records each ungapped consensus, and derives gap maps for the new mappers. It also hashes all
 * mappings so an unchanged consensus after two iterations marks the job converged. The static
 * normalizeGaps helpers tidy a pairwise alignment held in two byte arrays in place.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.a.a;
import com.nordedex.geneious.common.a.e;
import com.nordedex.geneious.common.a.f;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Delivers the result of iterative consensus building for a group of sequences.
 */
public class IterativeConsensus {
    /**
     * When true, mapping construction and indexing log the intermediate gapped sequences through
     * Logs.info.
     */
    static boolean verbose = false;

    static boolean traceEnabled = false;

    /**
     * Holds a reference and its consensus as two equal-length gapped sequences, plus the circular
     * flag and an origin that counts reference bases before the rotation column (0 when no
     * rotation happened).
     */
    private static class ConsensusMapping {
        final SequenceCharSequence reference;
        final SequenceCharSequence consensus;
        final boolean circular;
        final int origin;

        /**
         * Throws IllegalArgumentException when the two inputs differ in length; afterwards both
         * stored sequences always have the same length because every step edits both arrays
         * together.
         */
        private ConsensusMapping(SequenceCharSequence gappedReference, SequenceCharSequence gappedConsensus, boolean circular) throws DocumentOperationException {
            int length = gappedReference.length();
            if(gappedConsensus.length() != length)
                throw new IllegalArgumentException();
            // Counting the columns that are gaps in both sequences first lets the arrays be
            // allocated at their exact final size in one step.
            int gapGapCount = 0;
            for(int i=0; i<length; ++i) {
                if(gappedConsensus.charAt(i) == '-' && gappedReference.charAt(i) == '-')
                    ++gapGapCount;
            }
            byte[] cons;
            byte[] ref;
            // An OutOfMemoryError for very long alignments is rethrown as
            // DocumentOperationException so it surfaces as an operation failure.
            try {
                cons = new byte[length - gapGapCount];
                ref = new byte[length - gapGapCount];
            }
            catch(OutOfMemoryError e) {
                throw new DocumentOperationException(e);
            }
            int outLength = 0;
            for(int i=0; i<length; ++i) {
                char c = gappedConsensus.charAt(i);
                char r = gappedReference.charAt(i);
                if(c == '-' && r == '-')
                    continue;
                cons[outLength] = (byte)c;
                ref[outLength] = (byte)r;
                ++outLength;
            }
            // The copy loop must have written exactly the number of columns counted above.
            if(outLength != cons.length)
                throw new IllegalStateException();
            // normalizeGaps edits both arrays in place and returns the used length; the arrays are
            // trimmed only when it shrank, for example from 100 to 97 columns.
            int normalizedLength = normalizeGaps(ref, cons, ref.length);
            if (normalizedLength != ref.length) {
                cons = Arrays.copyOf(cons, normalizedLength);
                ref = Arrays.copyOf(ref, normalizedLength);
            }
            int origin = 0;
            // Only circular mappings with a gap in the first or last column of either sequence are
            // rotated; linear mappings keep their terminal gaps.
            if(circular && ref.length > 0 && cons.length > 0&& (cons[0] == '-' || ref[0] == '-' || cons[normalizedLength-1] == '-' || ref[normalizedLength-1] == '-')) {
                if(verbose)
                    Logs.info("*** Leading or trailing gaps in circular mapping");

                boolean found = false;
                // origin counts reference bases in columns 0..i-1. Example: cons "GAC", ref "-AC":
                // at i=1 ref[0] is a gap and the check fails; at i=2 origin becomes 1 and all four
                // chars are bases, so both rotate by 2 to cons "CGA", ref "C-A" with origin 1.
                for(int i=1; i<normalizedLength; ++i) { // Find new origin
                    if(ref[i-1] != '-')
                        ++origin;
                    if(cons[i] != '-' && ref[i] != '-' && cons[i-1] != '-' && ref[i-1] != '-') {
                        if(verbose) {
                            Logs.info("Found new origin at "+i+" for "+ origin);
                        }
                        found = true;
                        if(verbose)
                            Logs.info("cons was: "+SequenceCharSequence.valueOf(new ByteBackedCharSequence(cons)));
                        if(verbose)
                            Logs.info("ref  was: "+SequenceCharSequence.valueOf(new ByteBackedCharSequence(ref)));
                        cons = rotate(cons, i);
                        ref = rotate(ref, i);
                        break;
                    }
                }
                // Reached when no two adjacent columns are gap-free in both sequences; the
                // exception message carries both sequences.
                if(!found)
                    throw new IllegalStateException("Failed to find new origin for '"+SequenceCharSequence.valueOf(new ByteBackedCharSequence(cons))+"' and '"+SequenceCharSequence.valueOf(new ByteBackedCharSequence(ref))+"'");
            }
            this.origin = origin;
            consensus = SequenceCharSequence.valueOf(new ByteBackedCharSequence(cons));
            reference = SequenceCharSequence.valueOf(new ByteBackedCharSequence(ref));
            this.circular = circular;
            if(verbose) {
                Logs.info("gappedRef1="+gappedReference);
                Logs.info("gappedCon1="+gappedConsensus);
                Logs.info("gappedRef2=" + reference);
                Logs.info("gappedCon2=" + consensus);
            }
        }

        /**
         * Field order must match the stream constructor below: reference, consensus, circular
         * flag, then origin.
         */
        public void writeTo(GeneiousObjectOutputStream out) throws IOException {
            reference.writeObject(out, ProgressListener.EMPTY);
            consensus.writeObject(out, ProgressListener.EMPTY);
            out.writeBoolean(circular);
            out.writeInt(origin);
        }

        /**
         * Reads the fields in the order writeTo writes them; an XMLSerializationException is
         * wrapped in an IOException.
         */
        public ConsensusMapping(GeneiousObjectInputStream in) throws IOException {
            try {
                reference = SequenceCharSequence.readObject(in) ;
                consensus = SequenceCharSequence.readObject(in);
                circular = in.readBoolean();
                origin = in.readInt();
            } catch (XMLSerializationException e) {
                throw new IOException(e);
            }
        }

        public CharSequence getUngappedConsensus() {
            return SequenceUtilities.removeGaps(consensus);
        }

        /**
         *
         * @param consensusSide true to build the map for the consensus side, false for the reference.
         * @return the gaps of the chosen side of this mapping.
         */
        public a buildGapMap(boolean consensusSide) {
            // Walks the columns, skipping columns that are gaps on both sides. currentIdx counts
            // bases of the chosen side and gapLength counts the current run of gaps on that side.
            // When a base follows a run, map.a gets (bases before the run, run length). Example:
            // consensus side with cons "AC--G" and ref "ACTTG" gives map.a(2, 2).
            a.a_2 map = new a.a_2();
            int currentIdx = 0;
            int gapLength = 0;
            for(int i = 0; i< reference.length(); ++i) {
                boolean refGap = reference.isGap(i);
                boolean consGap = consensus.isGap(i);
                if(refGap && consGap)
                    continue;
                if(consensusSide ? !consGap : !refGap) {
                    if(gapLength > 0) {
                        map.a(currentIdx, gapLength);
                        gapLength = 0;
                    }
                    ++currentIdx;
                }
                else {
                    ++gapLength;
                }
            }
            // For linear mappings and for the reference side, indexAndStore adds the trailing run
            // through countTerminalGaps instead.
            if(gapLength > 0) {
                // Trailing gaps are only added for the consensus side of circular mappings
                if(consensusSide && circular)
                    map.a(currentIdx, gapLength);
            }
            return map.a();
        }

        /**
         * Scans from the last column backwards, skipping columns that are gaps on both sides, and
         * counts gap columns on the chosen side until that side's first base. Example: cons
         * "AC--", ref "ACTT" gives 2 for the consensus side and 0 for the reference side. It
         * returns 0 for empty sequences.
         */
        public int countTerminalGaps(boolean consensusSide) {
            int gaps = 0;
            for(int i=reference.length()-1; i>=0; --i) {
                boolean refGap = reference.isGap(i);
                boolean consGap = consensus.isGap(i);
                if(refGap && consGap)
                    continue;
                if(consensusSide ? !consGap : !refGap)
                    break;
                ++gaps;
            }
            return gaps;
        }
    }

    /**
     * Returns a new array that starts at newOrigin and wraps the earlier bytes to the end, so
     * [A,B,C,D] rotated by 1 becomes [B,C,D,A]; newOrigin must lie in 0..length.
     */
    private static byte[] rotate(byte[] array, int newOrigin) throws DocumentOperationException {
        try {
            byte[] newArray = new byte[array.length];
            System.arraycopy(array, newOrigin, newArray, 0, array.length - newOrigin);
            System.arraycopy(array, 0, newArray, array.length-newOrigin, newOrigin);
            return newArray;
        }
        catch(OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * singleResult is used only when there is exactly one read mapper; otherwise tempFile holds
     * the serialized mappings. resultCount is how many mappings the constructor produced and how
     * many indexAndStore reads back.
     */
    private ConsensusMapping singleResult;
    private File tempFile;
    private int resultCount = 0;

    /**
     * Handles mappers strictly in contig order, with two progress subtasks each (2n in all).
     * Cancellation is checked before each mapper and again after its reference is fetched.
     */
    public IterativeConsensus(final AssemblyJob job, ProgressListener progressListener) throws DocumentOperationException {
        // Quality generation is fixed off and passed through to ConsensusBuilder.build.
        final boolean generateQuality = false;
        boolean smallAssembly = isSmallAssembly(job);
        final int n=job.readMappers.length;
        CompositeProgressListener consensusListener = new CompositeProgressListener(progressListener, n*2);
        GeneiousObjectOutputStream out = null;
        try {
            // Results only go to a temp file when there is more than one reference
            if(job.readMappers.length > 1) {
                tempFile = FileUtilities.createTempFile("iterativeAssemblyTempResults", ".dat", true);
                out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
            }
            for(int contigNumber = 0; contigNumber < n; ++contigNumber) {
                // Build contig for this mapper
                final ReadMapper readMapper = job.readMappers[contigNumber];
                if(consensusListener.isCanceled())
                    throw new DocumentOperationException.Canceled();

                String logPrefix;
                final ConsensusMapping consensusMapping;

                // Only mappers with reads get a real consensus; a mapper with no reads gets its
                // reference paired with itself, so its consensus equals the reference.
                if(readMapper.sequenceCount > 0) {
                    if(readMapper.referenceBuilder != null)
                        readMapper.referenceBuilder.a();
                    logPrefix = n>1? String.format("Generating consensus %,d of %,d", contigNumber+1, n) : "Generating consensus";
                    consensusListener.beginSubtask("");
                    job.log(logPrefix+". ");
                    readMapper.consensusBuilder.a();

                    SequenceDocument referenceSeq = job.referenceSource.getReferenceSequence(contigNumber, consensusListener);
                    readMapper.checkReferenceUnchanged(referenceSeq);

                    if(consensusListener.isCanceled())
                        throw new DocumentOperationException.Canceled();

                    consensusListener.beginSubtask("");
                    job.log(logPrefix + ". ");
                    SequenceCharSequence gappedReference = readMapper.normalizeGaps(referenceSeq.getCharSequence()).f();
                    // endIndex stays 0 for linear mappers. For circular ones it is where the
                    // trailing gaps start, and the reference is cut there; for example a
                    // 1000-column reference whose trailing gaps start at 990 is cut to 990
                    // columns, and 990 goes to buildConsensus.
                    int endIndex = 0;
                    if (readMapper.circular) {
                        endIndex = gappedReference.getTrailingGapsStartIndex();
                        if(gappedReference.length() > endIndex) // Trim trailing gaps from circular references before building the consensus
                            gappedReference = gappedReference.subSequence(0, endIndex);
                    }
                    SequenceCharSequence consensus = buildConsensus(job, readMapper, endIndex, consensusListener, generateQuality, smallAssembly, gappedReference, null, logPrefix + " ");
                    // The consensus must have the same gapped length as the possibly trimmed
                    // reference, otherwise the mapping constructor throws
                    // IllegalArgumentException.
                    consensusMapping = new ConsensusMapping(gappedReference, consensus, readMapper.circular);
                }
                else {
                    consensusListener.beginSubtask("");
                    SequenceDocument referenceSeq = job.referenceSource.getReferenceSequence(contigNumber, consensusListener);
                    if(consensusListener.isCanceled())
                        throw new DocumentOperationException.Canceled();
                    consensusListener.beginSubtask("");
                    SequenceCharSequence ref = referenceSeq.getCharSequence();
                    consensusMapping = new ConsensusMapping(ref, ref, readMapper.circular);
                }
                // With several mappers each mapping is appended to the stream in contig order,
                // which is the order indexAndStore reads them back.
                if(out != null)
                    consensusMapping.writeTo(out);
                else
                    singleResult = consensusMapping;
                ++resultCount;
            }
            // Closing flushes the buffered stream so the whole file is readable by indexAndStore.
            if(out != null)
                out.close();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * True when the settings size is at most 15, or when iterationCount <= 0 with passCount >= 3,
     * or iterationCount <= 1 with passCount >= 5. Example: size 20, iteration 1, pass 4 gives
     * false. The result is passed to ConsensusBuilder.build.
     */
    public static boolean isSmallAssembly(AssemblyJob job) {
        if(job.settings.getSize() <= 15)
            return true;
        return (job.iterationCount <= 0 && job.passCount >= 3) || (job.iterationCount <= 1 && job.passCount >=5);
    }

    private static SequenceCharSequence mergeConsensusCharacters(SequenceCharSequence ref, SequenceCharSequence con) {
        if(ref.length() != con.length())
            throw new IllegalArgumentException();
        int length = ref.getInternalSequenceLength();
        StringBuilder sequenceChars = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char refChar = ref.charAt(i);
            if(refChar != '-') {
                char consChar = con.charAt(i);
                if (consChar != '-' && consChar != refChar) {
                    sequenceChars.append(consChar);
                } else {
                    sequenceChars.append(refChar);
                }
            }
            else {
                sequenceChars.append(refChar);
            }
        }
        SequenceCharSequence result = SequenceBuilder.createCompactCharSequence(sequenceChars.toString(), false);
        result = SequenceCharSequence.withTerminalGaps(ref.getLeadingGapsLength(), result, ref.getTrailingGapsLength());
        if(result.length() != ref.length())
            throw new IllegalStateException();
        return result;
    }

    /**
     * Depends on the state left by the constructor (resultCount, tempFile, singleResult). Per
     * contig it records the ungapped consensus in job.output, builds a new ReadMapper from the
     * mapping's gap maps, and feeds the mapping to a hasher. It then replaces the job's mappers
     * unless the consensus converged, and finally finishes the output.
     */
    public void indexAndStore(final AssemblyJob job, ProgressListener progressListener) throws DocumentOperationException {
        // The first half of the progress covers per-contig indexing and the second half covers
        // job.output.finish.
        CompositeProgressListener publishListener=new CompositeProgressListener(progressListener, 2);
        CompositeProgressListener consensusListener=new CompositeProgressListener(publishListener, resultCount);
        GeneiousObjectInputStream in = null;
        ReadMapper[] newMappers = new ReadMapper[resultCount];
        try {
            if(this.tempFile != null)
                in=GeneiousObjectInputStream.newInstance(new BufferedInputStream(new FileInputStream(this.tempFile)));

            // Hash the new consensus sequences to see whether they changed since the last iteration
            SequenceHasher newHasher = new SequenceHasher();
            for(int contigNumber=0; contigNumber<resultCount; ++contigNumber) {
                // When a temp file exists, each call to the stream constructor reads the next
                // mapping, so the loop must follow the write order.
                ConsensusMapping consensusMapping = in != null? new ConsensusMapping(in) : singleResult;
                String logPrefix = resultCount == 1? "Indexing consensus. " : String.format("Indexing consensus %,d of %,d. ", contigNumber+1, resultCount);
                consensusListener.beginSubtask("");
                job.log(logPrefix);

                // Record the consensus in the output
                CharSequence ungappedConsensus = consensusMapping.getUngappedConsensus();
                // Consensus and reference of every mapping go into one hasher in contig order, so
                // the digest compared below covers all contigs together.
                newHasher.add(consensusMapping.consensus);
                newHasher.add(consensusMapping.reference);
                ReadMapper oldMapper = job.readMappers[contigNumber];
                boolean circular = oldMapper.circular;
                job.output.record(ungappedConsensus, circular, null);

                if(consensusListener.isCanceled())
                    throw new DocumentOperationException.Canceled();

                // Set up new ReadMapper based on consensus and changes in reference
                ReadMapper newMapper = new ReadMapper(contigNumber, ungappedConsensus.length(), circular, consensusMapping.origin);
                newMapper.realReferenceLength = oldMapper.realReferenceLength;
                newMapper.referenceBuilder = new e(oldMapper.realReferenceLength, false);
                newMapper.referenceBuilder.a(oldMapper.circular);
                newMappers[contigNumber] = newMapper;

                // The consensus-side and reference-side gap maps are built from the same mapping
                // and feed the two builders below.
                newMapper.consensusGaps = consensusMapping.buildGapMap(true);
                newMapper.referenceSequenceGaps = consensusMapping.buildGapMap(false);

                if(verbose) {
                    Logs.info("consensusGaps=" + newMapper.consensusGaps);
                    Logs.info("consensusMappingReferenceSequenceGaps=" + newMapper.referenceSequenceGaps);
                }

                // A gap at position 0 of a linear mapper goes through the two-argument form with
                // its length first; every other gap goes through the three-argument form with its
                // position.
                a consensusGaps = newMapper.getAdjustedConsensusGaps();
                for(int gapIndex=0; gapIndex<consensusGaps.d(); ++gapIndex) {
                    int pos = consensusGaps.j(gapIndex);
                    int length = consensusGaps.k(gapIndex);
                    if(pos == 0 && !newMapper.circular) { // Leading gaps
                        newMapper.consensusBuilder.a(length, 0);
                    }
                    else {
                        newMapper.consensusBuilder.a(pos, length, -1);
                    }
                }
                // Circular consensus trailing gaps are already included in the map by buildGapMap,
                // so only linear mappers add them here.
                if(!newMapper.circular) { // Add trailing gaps
                    newMapper.consensusBuilder.a(0, consensusMapping.countTerminalGaps(true));
                }

                a refGaps = newMapper.referenceSequenceGaps;
                for(int gapIndex=0; gapIndex<refGaps.d(); ++gapIndex) {
                    int pos = refGaps.j(gapIndex);
                    int length = refGaps.k(gapIndex);
                    if(pos == 0 && !newMapper.circular) // Leading gaps
                        newMapper.referenceBuilder.a(length, 0);
                    else
                        newMapper.referenceBuilder.a(pos, length, -1);
                }
                // buildGapMap never includes reference-side trailing gaps, so they are added here
                // for both linear and circular mappers.
                newMapper.referenceBuilder.a(0, consensusMapping.countTerminalGaps(false));
            }
            byte[] newConsensusHash = newHasher.digest();
            // Replace the read mappers unless the consensus has converged
            job.converged = job.previousHash!=null && Arrays.equals(newConsensusHash, job.previousHash) && job.iterationCount >= 2;
            // Convergence needs a previous hash, an identical digest and iterationCount of at
            // least 2, so a match on iteration 1 still replaces the mappers. When converged, the
            // old mappers are kept and newMappers are dropped; otherwise each old mapper is
            // disposed before being replaced.
            if(!job.converged) {
                for(int contigNumer=0; contigNumer<resultCount; ++contigNumer) {
                    if(job.readMappers[contigNumer] != null)
                        job.readMappers[contigNumer].dispose();
                    job.readMappers[contigNumer] = newMappers[contigNumer];
                }
            }
            // The digest is stored whether or not the mappers were replaced, for comparison on the
            // next iteration.
            job.previousHash = newConsensusHash;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        finally {
            // Runs even after cancellation or failure, so the stream is closed and the temp file
            // removed in every case.
            if(in!=null)
                GeneralUtilities.attemptClose(in);
            if(this.tempFile != null)
                this.tempFile.delete();
        }

        publishListener.beginNextSubtask("");
        // Save contig to output
        job.log("Indexing consensus. ");
        String titlePrefix = job.getTitlePrefix() + "Indexing consensus";
        String titleSuffix = job.getTitleSuffix();
        // The separator is added only when there is a suffix, so an empty suffix stays empty.
        if(titleSuffix.length() > 0)
            titleSuffix = ". "+titleSuffix;
        job.output.finish(publishListener, titlePrefix, titleSuffix);
    }

    /**
     * Aligns every read of the mapper to the reference and builds the consensus from their contributions.
     */
    private SequenceCharSequence buildConsensus(AssemblyJob job, final ReadMapper readMapper, final int endIndex, ProgressListener progressListener, boolean generateQuality, final boolean smallAssembly, SequenceCharSequence template, final com.nordedex.blast.d.a hitRecorder, String logPrefix) throws DocumentOperationException {
        final int sequenceCount = readMapper.sequenceCount;
        // t counts down so the log and progress are updated about once per 1000 reads. The logged
        // count is rounded down to a multiple of 1000: the first update comes at i=1000, the next
        // at i=2001, logged as 2,000.
        int t=1000;
        // A one-element array lets the worker code create the ConsensusBuilder lazily. It is sized
        // from the first aligned read's gapped length, and every later read must have that same
        // length or an IllegalStateException is thrown.
        final ConsensusBuilder[] consensusHolder = new ConsensusBuilder[1];
        // Worker threads are capped at 16. process runs the alignment for each entry, and
        // finishedProcessing adds the resulting contribution to the builder.
        MultiThreadedProcessingSystem<ReadEntry> alignerSystem=
            new MultiThreadedProcessingSystem<ReadEntry>("IterativeConsensus.",2000, 100, Math.min(16, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors())) {
                public void process(ReadEntry entry) throws DocumentOperationException {
                    f gappedSequence = FastReferenceSequenceAssembly.align(readMapper, entry);
                    if(consensusHolder[0]==null)
                        consensusHolder[0]=new ConsensusBuilder(gappedSequence.c(), endIndex, hitRecorder != null);
                    if(hitRecorder != null) {
                        // The hit recorder is shared by all worker threads, so the gap marking is
                        // synchronized on it.
                        synchronized(hitRecorder) {
                            markGapEnds(hitRecorder, gappedSequence, entry.startIndex, entry.endIndex);
                        }
                    }
                    if(consensusHolder[0].getGappedLength() != gappedSequence.c())
                        throw new IllegalStateException("consensus.getGappedLength()="+consensusHolder[0].getGappedLength()+" but gappedSequence.length()="+gappedSequence.c());
                    // The filter applies only on iteration 0 with more than two passes and only to
                    // reads that are not full length. For a 200-long read the limit is 200*16/100
                    // = 32, so 33 events skip it and leave its contribution null.
                    int unexplainedEvents = entry.overhang + entry.gapsBefore.d() + entry.gapsAfter.d();
                    if(job.iterationCount == 0 && job.passCount > 2 && !entry.isFullLength() && unexplainedEvents > entry.getLength()*16/100)// Skip partial matches whose overhang and gaps add up to more than 16% of their length
                        return;
                    entry.contribution = new ConsensusBuilder.Contribution(hitRecorder != null, endIndex, gappedSequence, entry.startIndex, entry.endIndex, job.iterationCount < 2, entry.overhang);
                }

                public void finishedProcessing(ReadEntry entry) throws DocumentOperationException {
                    // Reads skipped by the filter have no contribution and add nothing to the
                    // consensus.
                    if(entry.contribution != null)
                        consensusHolder[0].addContribution(entry.contribution);
                }
            };
        // Reads are pulled one at a time from the mapper and queued for the workers. The reader is
        // closed only after all sequenceCount entries are taken, and waitForCompletion ensures
        // every contribution is added before build runs.
        for(int i=0; i<sequenceCount; ++i) {
            if(t--<=0) {
                job.log(logPrefix+String.format("of %,d sequences. ", i-i%1000));
                progressListener.setProgressOrThrow(i, sequenceCount);
                t=1000;
            }

            ReadEntry readEntry=readMapper.readNextEntry();
            alignerSystem.add(readEntry);
        }
        readMapper.closeReader();
        alignerSystem.waitForCompletion();
        return consensusHolder[0].build(generateQuality, smallAssembly, template);
    }

    /**
     * Records the positions of long gaps and of the read's ends in the given gapped alignment.
     */
    private void markGapEnds(com.nordedex.blast.d.a hitRecorder, f gappedSequence, int unusualNPrefixLength, int unusualNSuffixLength) {
        if(hitRecorder == null)
            return;
        // pos accumulates the lengths of earlier gaps, so each gap's start is gapPos plus those
        // lengths plus gappedSequence.a(). Example with a()=100, gaps (5,12) then (20,15): the
        // first reports 105..117 and the second 132..147.
        int pos = 0;
        final a gaps = gappedSequence.d;
        for(int gapNumber = 0; gapNumber < gaps.d(); ++gapNumber) {
            int gapPos = gaps.j(gapNumber);
            int gapLength = gaps.k(gapNumber);
            // Only gaps longer than 10 are passed to the recorder; shorter ones still add to pos.
            if(gapLength > 10) {
                int start = gappedSequence.a() + pos + gapPos; // Offset by template start
                int end = start+gapLength;
                hitRecorder.a(start, end, false);
            }
            pos += gapLength;
        }
        // The two length parameters receive the entry's startIndex and endIndex from the caller.
        // Each is acted on only when it is at least 10.
        int minTerminalLength = 10;
        if(unusualNPrefixLength >= minTerminalLength) {
            int length = unusualNPrefixLength;
            int templateIndex = gappedSequence.a();
            // Walks forward from gappedSequence.a(), counting only non-gap characters, until the
            // prefix length is used up; the index just past the last counted base is reported.
            while(length > 0) {
                char c = gappedSequence.a(templateIndex);
                if(c != '-')
                    --length;
                ++templateIndex;
            }
            int mappedStart = templateIndex;
            hitRecorder.a(mappedStart, true);
        }
        if(unusualNSuffixLength >= minTerminalLength) {
            int length2 = unusualNSuffixLength;
            int templateIndex = gappedSequence.b();
            // Walks backward from gappedSequence.b() in the same way, and reports the index of the
            // last counted base.
            while(length2 > 0) {
                --templateIndex;
                char c = gappedSequence.a(templateIndex);
                if(c != '-')
                    --length2;
            }
            int mappedEnd = templateIndex;
            hitRecorder.a(mappedEnd, false);
        }
    }

    /**
     * Counts the references which have at least one sequence mapped to them.
     */
    private static int countMappedReferences(AssemblyJob job) {
        int count = 0;
        for(ReadMapper mapper : job.readMappers) {
            if(mapper.sequenceCount > 0)
                ++count;
        }
        return count;
    }

    /**
     * Repeatedly removes gap-only columns, merges nearby opposing gaps and shifts gaps until the alignment no longer changes.
     * @return the new length of both arrays
     */
    static int normalizeGaps(byte[] first, byte[] second, int length) {
        int previousLength = -1;
        // Repeats until a full round leaves the length unchanged; a round that only shifts gaps
        // without shortening ends the loop after its extra cleanup.
        while(previousLength != length) {
            previousLength = length;
            // Gap-only columns are removed before merging, because mergeOpposingGapsOneWay throws
            // when a column is a gap in both arrays.
            length = mergeOpposingGaps(first, second, removeGapColumns(first, second, length));
            if(shiftGaps(first, second, length))
                length = mergeOpposingGaps(first, second, removeGapColumns(first, second, length));
        }
        return length;
    }

    static int removeGapColumns(byte[] first, byte[] second, int length) {
        // Compacts both arrays in place; out never passes in, so no unread byte is overwritten.
        // Example: "A--C" over "A-GC" drops column 1 to give "A-C" over "AGC" and returns 3.
        int gap = '-';
        int in = 0;
        int out = 0;
        while(in < length) {
            for(; in < length && first[in] == gap && second[in] == gap; ++in) {}
            if(in < length) {
                first[out] = first[in];
                second[out] = second[in];
                ++in;
                ++out;
            }
        }
        return out;
    }

    static int mergeOpposingGaps(byte[] first, byte[] second, int length) {
        // Runs first with the first array's gaps before the second's, then with the roles swapped
        // on the already shortened length.
        return mergeOpposingGapsOneWay(second, first, mergeOpposingGapsOneWay(first, second, length));
    }

    /**
     * Removes a gap in the first array together with a following nearby gap in the second array when that doesn't add too many mismatches.
     */
    private static int mergeOpposingGapsOneWay(byte[] first, byte[] second, int length) {
        int gap = '-';
        // The removal lists are filled in ascending order and are applied only after the scan, so
        // positions refer to the unmodified arrays.
        IntList.Array firstRemovals = new IntList.Array(0);
        IntList.Array secondRemovals = new IntList.Array(0);
        int firstGapStart = -1;
        int firstGapLength = 0;
        boolean inFirstGap = false;
        int secondGapStart = -1;
        int secondGapLength = 0;
        boolean inSecondGap = false;
        // i runs up to length inclusive so a gap run in the second array that reaches the end is
        // still closed and evaluated.
        for(int i=0; i<=length; ++i) {
            if(i < length && second[i] == gap) {
                if(!inSecondGap) {
                    inSecondGap = true;
                    secondGapStart = i;
                    secondGapLength = 1;
                }
                else {
                    ++secondGapLength;
                }
            }
            else {
                // A second-array gap that ends is evaluated against the most recent first-array
                // gap before it. If that first gap were still open, a column would be a gap in
                // both arrays.
                boolean secondGapEnded = inSecondGap;
                inSecondGap = false;
                if(secondGapEnded && firstGapStart >= 0) {
                    if(inFirstGap)
                        throw new IllegalStateException();
                    // A pair is terminal when the second gap reaches the end or the first gap
                    // starts at column 0; terminal pairs get a tighter mismatch allowance.
                    boolean terminal = i == length || firstGapStart == 0;
                    // distance is the number of columns between the end of the first gap and the
                    // start of the second, and overlap is how many gap columns can be removed from
                    // each.
                    int distance = secondGapStart - (firstGapStart + firstGapLength);
                    int overlap = Math.min(secondGapLength, firstGapLength);
                    if(distance <= Math.max(10, overlap*2)) {
                        int mismatchesBetween = countMismatches(first, second, firstGapStart + firstGapLength, firstGapStart + firstGapLength, distance);
                        // Merging is accepted when comparing the first array's bases after its gap
                        // against the second array from the gap's start gives no more than
                        // overlap, plus overlap again if not terminal, plus the mismatches already
                        // between the gaps. Example: "AC-GT" over "ACG-T" gives 0 mismatches, so
                        // columns 2 and 3 are removed and "ACGT" over "ACGT" results.
                        if(countMismatches(first, second, firstGapStart + firstGapLength, firstGapStart, distance + overlap) <= overlap + (terminal ? 0 : overlap) + mismatchesBetween) {
                            for(int j=0; j<overlap; ++j) {
                                firstRemovals.add(firstGapStart + firstGapLength - overlap + j);
                                secondRemovals.add(secondGapStart + j);
                            }
                        }
                    }
                    // Each first-array gap is used for at most one second-array gap, whether or
                    // not a merge happened.
                    firstGapStart = -1;
                }
            }
            if(i < length && first[i] == gap) {
                if(!inFirstGap) {
                    inFirstGap = true;
                    firstGapStart = i;
                    firstGapLength = 1;
                }
                else {
                    ++firstGapLength;
                }
            }
            else {
                inFirstGap = false;
            }
        }
        // Both lists always have the same size, so both arrays shrink by the same amount and stay
        // aligned.
        int removed = secondRemovals.size();
        if(removed > 0) {
            removePositions(first, firstRemovals, length);
            removePositions(second, secondRemovals, length);
        }
        return length - removed;
    }

    private static int countMismatches(byte[] first, byte[] second, int firstStart, int secondStart, int count) {
        int mismatches = 0;
        // The caller must keep both ranges within the arrays; this only counts unequal bytes.
        for(int i=0; i<count; ++i) {
            if(first[firstStart++] != second[secondStart++])
                ++mismatches;
        }
        return mismatches;
    }

    /**
     * Removes the given gap positions (in ascending order) from the array, compacting it in place.
     */
    private static void removePositions(byte[] sequence, IntList.Array positions, int length) {
        int gap = '-';
        // positions must be ascending and each must hold a gap, otherwise IllegalStateException;
        // bytes past the new length are left as they were.
        int in = 0;
        int next = 0;
        int newLength = length - positions.size();
        for(int out=0; out<newLength; ++out) {
            // Skips every listed position that matches the current read index before the next byte
            // is copied.
            for(; next < positions.size() && positions.get(next) == in; ++in, ++next) {
                if(sequence[in] != gap)
                    throw new IllegalStateException();
            }
            sequence[out] = sequence[in++];
        }
    }

    static boolean shiftGaps(byte[] first, byte[] second, int length) {
        // Moves the first array's gaps, then the second's, leftwards, then both rightwards; each
        // pass sees the previous passes' changes, and the result is true if any pass moved a gap.
        boolean changed = false;
        if(shiftGapsInDirection(first, second, length, -1))
            changed = true;
        if(shiftGapsInDirection(second, first, length, -1))
            changed = true;
        if(shiftGapsInDirection(first, second, length, 1))
            changed = true;
        if(shiftGapsInDirection(second, first, length, 1))
            changed = true;
        return changed;
    }

    /**
     * Moves gaps of the sequence along the given direction where that makes more bases match the other sequence.
     * @return true if any gap was moved
     */
    static boolean shiftGapsInDirection(byte[] sequence, byte[] other, int length, int direction) {
        // Moves a gap along the scan direction past bases that then match the other sequence.
        // Example with direction 1: "T-AC" against "TACC" becomes "TA-C", because A moves into the
        // gap where it matches.
        boolean changed = false;
        int gap = '-';
        int gapStart = -1;
        int shiftedCount = 0;
        int extraGaps = 0;
        int score = 0;
        int maxDistance = 50;
        // Scans from the start for direction 1 and from the end for direction -1. gapStart is the
        // first gap met in scan direction, and shiftedCount counts the bases seen after it.
        for(int i = direction == 1 ? 0 : length-1; i >= 0 && i < length; i += direction) {
            int moveEnd = -1;
            if(sequence[i] != gap) {
                if(gapStart >= 0) {
                    // target is the column the current base would occupy if the gap moved past all
                    // counted bases; score loses 1 when a base already matches in place and gains
                    // 1 when it would match at target.
                    int target = gapStart + shiftedCount*direction;
                    if(gapStart > 0 && gapStart < length-1) {
                        if(sequence[i] == other[i])
                            --score;
                        if(other[target] == sequence[i])
                            ++score;
                        // A gap in the first or last column is never moved (gapStart resets to
                        // -1). A move needs the base to mismatch now, match at target, lie within
                        // 50 plus twice the shifted count, and have a positive score.
                        boolean improves = sequence[i] != other[i] && other[target] == sequence[i] && Math.abs(gapStart - i) <= maxDistance + shiftedCount*2 && score >= 1;
                        ++shiftedCount;
                        if(improves)
                            moveEnd = i;
                    }
                    else {
                        gapStart = -1;
                    }
                }
            }
            else {
                // Reaching another gap after counted bases moves them up to the previous column if
                // the score is not negative, abandons the run if it is, and counts the gap as
                // skipped if it lies too far away.
                if(gapStart > 0 && shiftedCount > 0) {
                    if(Math.abs(gapStart - i) <= maxDistance + shiftedCount*2) {
                        if(score >= 0)
                            moveEnd = i - direction;
                        else
                            gapStart = -1;
                    }
                    else {
                        ++extraGaps;
                    }
                }
                // A new run starts here when none is active or the previous one was abandoned.
                if(gapStart == -1) {
                    gapStart = i;
                    shiftedCount = 0;
                    extraGaps = 0;
                    score = 0;
                }
            }
            if(moveEnd >= 0) {
                changed = true;
                // from is the first of the counted bases. Each is copied into the gap slot and
                // replaced with a gap, and source gaps counted in extraGaps are stepped over; an
                // unexpected gap throws IllegalStateException.
                int from = moveEnd + direction*(-(shiftedCount + extraGaps) + 1);
                int to = gapStart;
                for(int j=0; j<shiftedCount; ++j) {
                    if(sequence[from] == '-') {
                        if(extraGaps <= 0)
                            throw new IllegalStateException();
                        --extraGaps;
                        from += direction;
                        --j;
                    }
                    else {
                        sequence[to] = sequence[from];
                        sequence[from] = (byte)gap;
                        from += direction;
                        to += direction;
                    }
                }
                // The gap continues from its new position, just past the bases that moved into its
                // old place.
                gapStart += direction*shiftedCount + extraGaps;
                shiftedCount = 0;
                extraGaps = 0;
                score = 0;
            }
        }
        return changed;
    }

}
