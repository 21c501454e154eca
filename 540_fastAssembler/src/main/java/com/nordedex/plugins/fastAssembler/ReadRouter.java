/*
 * Sends each read the assembler classifies as used or unused to the matching callback output,
 * either immediately or after assembly. When streaming (keepConsensus true), routeUsed and
 * routeUnused resolve the handle and pass it straight to the callback. Otherwise each requested
 * output gets a ReadSpool that records only the read's source index and which half was chosen.
 * finish then replays the unused spool and the used spool by reading the input again, and close
 * deletes the spool files. finish must follow all routing calls, since replay closes the spool's
 * writer.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Routes reads to the used and unused read outputs of the assembler callback. When streaming, reads are passed
 * through to the callback as they are routed.
 * <p/>
 * Otherwise, decisions are stored in an intermediate file. Then in {@link #finish(jebl.util.ProgressListener)}, the
 * input is read a second time and the reads, or the selected halves of them, are added to the callback.
 */
public class ReadRouter {

    /**
     * A handle which encodes the ordering of reads as routed by this class.
     */
    public static class ReadHandle {
        private final AssemblerInput.Read read;

        /**
         * Index in the source document of the read. This is used to reevaluate routing a second time to add a read
         * to the used/unused callback.
         */
        private final int index;

        // when neither useRead nor useMate is set, the whole read is routed
        private final boolean useRead;

        /**
         * useRead and useMate are never both true; selectRead and selectMate each set exactly one
         * of them.
         */
        private final boolean useMate;

        /**
         * sourceIndex must be the read's position in input order, because replay matches records
         * to reads by counting them in that order.
         */
        public ReadHandle(AssemblerInput.Read read, long sourceIndex) {
            this(read, sourceIndex, false, false);
        }
        private ReadHandle(AssemblerInput.Read read, long sourceIndex, boolean useRead, boolean useMate) {
            this.read = read;
            this.index = (int) sourceIndex;
            this.useRead = useRead;
            this.useMate = useMate;
        }
        
        /**
         * Only a whole-read handle can be narrowed; calling this on a handle that already selects
         * a half throws IllegalStateException. The original handle is left unchanged.
         */
        public ReadHandle selectRead() {
            if (useRead || useMate) {
                throw new IllegalStateException();
            }
            return new ReadHandle(read, index, true, false);
        }

        public ReadHandle selectMate() {
            if (useRead || useMate) {
                throw new IllegalStateException();
            }
            return new ReadHandle(read, index, false, true);
        }

        public AssemblerInput.Read getRead() {
            return read;
        }
        /**
         * Builds the read handed to the callback: the whole pair, or a new single read holding
         * just the chosen half, with its referenced document kept only when keepReferences is
         * true.
         */
        private AssemblerInput.Read resolve(boolean keepReferences) {
            if (!useRead && !useMate) {
                return read;
            } else if (useRead) {
                return new AssemblerInput.Read(read.getRead(), keepReferences ? read.getReadReferencedDocument() : null);
            } else if (useMate) {
                return new AssemblerInput.Read(read.getMate(), keepReferences ? read.getMateReferencedDocument() : null);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Holds a list of reads in a file as they are routed by a {@link com.nordedex.plugins.fastAssembler.ReadRouter}.
     */
    private class ReadSpool {
        private GeneiousObjectOutputStream writer;
        private File file;
        /**
         * count is the number of records written; maxIndex is the largest index seen and sizes the
         * bit sets on replay.
         */
        private int count = 0;
        private int maxIndex;

        private ReadSpool() throws DocumentOperationException {
            try {
                file = FileUtilities.createTempFile("reads", ".dat", true);
                writer = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)), 100);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        /**
         * Each record is an int index followed by the useRead and useMate flags; replay reads back
         * exactly count records in the same layout.
         */
        public void write(ReadHandle handle) throws DocumentOperationException {
            if (handle.index > maxIndex) {
                maxIndex = handle.index;
            }
            try {
                writer.writeInt(handle.index);
                writer.writeBoolean(handle.useRead);
                writer.writeBoolean(handle.useMate);
                ++count;
            } catch(IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        public void replay(boolean used, ProgressListener listener) throws DocumentOperationException {
            try {
                // The writer is closed first so buffered records reach the file before it is
                // reopened for reading.
                writer.close();
                writer = null;
                GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
                BitSet useReads = new BitSet(maxIndex + 1);
                BitSet useMates = new BitSet(maxIndex + 1);
                for(long i = 0; i < count; ++i) {
                    int index = in.readInt();
                    boolean useRead = in.readBoolean();
                    boolean useMate = in.readBoolean();
                    // A read-half record sets only the read bit, a mate-half record only the mate
                    // bit, and a whole-read record sets both. If a pair's two halves were routed
                    // separately to the same spool, both bits end up set and the whole pair is
                    // added.
                    if (useRead) {
                        useReads.set(index, true);
                    } else if (useMate) {
                        useMates.set(index, true);
                    } else {
                        // added as a single read
                        useReads.set(index, true);
                        useMates.set(index, true);
                    }
                }
                in.close();
                // The spool file is no longer needed once its records are in the bit sets.
                delete();
                // The reads are read again from the start; i counts pairs in input order and must
                // line up with the indexes written by write.
                final AssemblerInput.Reads reads = input.getReads();
                int i = 0;
                long total = input.getNumberOfReadSequences();
                while (reads.hasNext()) {
                    if ((i & 0x400) == 0) {
                        // A true result from setProgress means the run was cancelled, which is
                        // reported as DocumentOperationException.Canceled.
                        if (listener.setProgress(i, total)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    AssemblerInput.Read read = reads.getNextReadPair();
                    boolean wantRead = useReads.get(i);
                    boolean wantMate = useMates.get(i);
                    if (wantRead || wantMate) {
                        // With both bits set the original pair is passed unchanged; with one bit
                        // set, a new single read is built from that half.
                        if (!wantMate) {
                            read = new AssemblerInput.Read(read.getRead(), keepReferences ? read.getReadReferencedDocument() : null);
                        } else if (!wantRead) {
                            read = new AssemblerInput.Read(read.getMate(), keepReferences ? read.getMateReferencedDocument() : null);
                        }
                        if (used) {
                            callback.addUsedRead(read, ProgressListener.EMPTY);
                        } else {
                            callback.addUnusedRead(read, ProgressListener.EMPTY);
                        }
                    }
                    ++i;
                }
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        public void delete() throws DocumentOperationException {
            try {
                if (writer != null) {
                    writer.close();
                }
                writer = null;
                file.delete();
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    private final boolean keepReferences;
    private final AssemblerInput input;
    private boolean streaming;
    private Assembler.Callback callback;
    private ReadSpool usedSpool;
    private ReadSpool unusedSpool;

    public ReadRouter(AssemblerInput input, Assembler.Callback callback, boolean keepConsensus, boolean keepReferences, boolean usedReadsOutput, boolean unusedReadsOutput) throws DocumentOperationException {
        this.input = input;
        this.callback = callback;
        this.streaming = keepConsensus;
        this.keepReferences = keepReferences;

        // Spools are created only when not streaming and the output is requested; a read routed to
        // an output without a spool is dropped.
        if (!keepConsensus) {
            if (usedReadsOutput) {
                usedSpool = new ReadSpool();
            }
            if (unusedReadsOutput) {
                unusedSpool = new ReadSpool();
            }
        }
    }

    public void routeUnused(ReadHandle read) throws DocumentOperationException {
        if (streaming) {
            callback.addUnusedRead(read.resolve(keepReferences), ProgressListener.EMPTY);
        } else if (unusedSpool != null) {
            unusedSpool.write(read);
        }
    }

    public void routeUsed(ReadHandle read) throws DocumentOperationException {
        if (streaming) {
            callback.addUsedRead(read.resolve(keepReferences), ProgressListener.EMPTY);
        } else if (usedSpool != null) {
            usedSpool.write(read);
        }
    }

    public void finish(ProgressListener progress) throws DocumentOperationException {
        // In streaming mode every read has already reached the callback, so there is nothing to
        // replay.
        if (streaming) {
            return;
        }
        // Progress is split into two subtasks, unused reads first and then used reads; the second
        // subtask begins even when there is no unused spool.
        CompositeProgressListener listener = new CompositeProgressListener(progress, 2);
        if (unusedSpool != null) {
            unusedSpool.replay(false, listener);
        }
        listener.beginNextSubtask();
        if (usedSpool != null) {
            usedSpool.replay(true, listener);
        }
        close();
    }

    /**
     * Deletes any spool files and forgets them, so a second call, or a call after finish, does
     * nothing.
     */
    public void close() throws DocumentOperationException {
        if (usedSpool != null) {
            usedSpool.delete();
        }
        if (unusedSpool != null) {
            unusedSpool.delete();
        }
        usedSpool = null;
        unusedSpool = null;
    }
}
