/*
 * Routes reads chosen during assembly to the callback as used or unused, either immediately or by
 * spooling them to temporary files and replaying them in finish. A spooled entry stores only the
 * read pair's index and whether the read, the mate or the whole pair was chosen. Replay rebuilds
 * that choice as bit sets and walks the input reads again in order, so each index must be the
 * pair's position in that order. Unused reads are replayed before used ones, and dispose removes
 * the temporary files.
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

@SuppressWarnings({"FieldCanBeLocal"})
public class ReadStager {
  private final AssemblerInput input;
  private Assembler.Callback callback;
  private boolean direct;

  private final boolean useReferencedDocuments;

  private ReadSpool usedSpool;
  private ReadSpool unusedSpool;

  // A plain selection stands for the whole pair; asRead and asMate derive a single-sequence
  // selection and may only be called on a plain one.
  public static class ReadSelection {
    private final AssemblerInput.Read read;
    private final int index;

    private final boolean asRead;
    private final boolean asMate;

    /**
     * The index is narrowed to int, which the spool format and the replay bit sets both rely on.
     */
    public ReadSelection(AssemblerInput.Read read, long index) {
      this(read, index, false, false);
    }
    private ReadSelection(AssemblerInput.Read read, long index, boolean asRead, boolean asMate) {
      this.read = read;
      this.index = (int)index;
      this.asRead = asRead;
      this.asMate = asMate;
    }
    public ReadSelection asRead() {
      if (asRead || asMate) throw new IllegalStateException();
      return new ReadSelection(read, index, true, false);
    }
    public ReadSelection asMate() {
      if (asRead || asMate) throw new IllegalStateException();
      return new ReadSelection(read, index, false, true);
    }
    public AssemblerInput.Read getRead() {
      return read;
    }
    /**
     * Builds the one-sequence Read on demand and attaches the referenced document only when that
     * is requested.
     */
    private AssemblerInput.Read select(boolean useReferencedDocument) {
      if (!asRead && !asMate)
        return read;

      if (asRead) {
        return new AssemblerInput.Read(read.getRead(), useReferencedDocument ? read.getReadReferencedDocument() : null);
      } else if (asMate) {
        return new AssemblerInput.Read(read.getMate(), useReferencedDocument ? read.getMateReferencedDocument() : null);
      } else {
        throw new IllegalStateException();
      }
    }
  }

  // In direct mode no spools are created; otherwise a spool exists only for each kind marked
  // available, and reads of the other kind are dropped by addUsed or addUnused.
  public ReadStager(AssemblerInput input, Assembler.Callback callback, boolean direct, boolean useReferencedDocuments, boolean usedAvailable, boolean unusedAvailable) throws DocumentOperationException {
    this.input = input;
    this.callback = callback;
    this.direct = direct;
    this.useReferencedDocuments = useReferencedDocuments;
    if (!direct) {
      if (usedAvailable)
        this.usedSpool = new ReadSpool();
      if (unusedAvailable)
        this.unusedSpool = new ReadSpool();
    }
  }

  // Each record is an int index followed by the asRead and asMate booleans, and count records how
  // many to read back.
  private class ReadSpool {
    private GeneiousObjectOutputStream writer;
    private File file;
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
    public void write(ReadSelection selection) throws DocumentOperationException {
      if (selection.index > maxIndex)
        maxIndex = selection.index;

      try {
        writer.writeInt(selection.index);
        writer.writeBoolean(selection.asRead);
        writer.writeBoolean(selection.asMate);
        ++count;
      } catch (IOException e) {
        throw new DocumentOperationException(e);
      }
    }
    /**
     * Closes the writer first so that the buffered records reach the file before it is read back.
     */
    public void replay(boolean useForConsensus, ProgressListener progress) throws DocumentOperationException {
      try {
        writer.close();
        writer = null;

        int index;
        GeneiousObjectInputStream reader = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        // maxIndex starts at 0, so sizing by maxIndex+1 covers every index written.
        BitSet read = new BitSet(maxIndex+1);
        BitSet mate = new BitSet(maxIndex+1);
        for (long i = 0; i < count; ++i) {
          index = reader.readInt();
          boolean asRead = reader.readBoolean();
          boolean asMate = reader.readBoolean();
          // A plain selection sets both bits; separate read and mate selections for the same index
          // also set both, so that pair is passed once as a whole.
          if (asRead)
            read.set(index, true);
          else if (asMate)
            mate.set(index, true);
          else {
            read.set(index, true);
            mate.set(index, true);
          }
        }
        reader.close();
        // The file can be deleted before the input walk because the bit sets now hold everything
        // it contained.
        delete();

        AssemblerInput.Reads reads;
        index = 0;
        reads = input.getReads();
        final long totalReads = input.getNumberOfReadSequences();
        // index counts read pairs in iteration order and matches the index stored in each
        // ReadSelection.
        while (reads.hasNext()) {
          if ((index & 0x400) == 0 && progress.setProgress(index, totalReads))
            throw new DocumentOperationException.Canceled();
          AssemblerInput.Read pair = reads.getNextReadPair();
          boolean useRead = read.get(index);
          boolean useMate = mate.get(index);
          // When only one bit is set, the pair is narrowed to that sequence, mirroring
          // ReadSelection.select.
          if (useRead || useMate) {
            if (!useMate) {
              pair = new AssemblerInput.Read(pair.getRead(), useReferencedDocuments ? pair.getReadReferencedDocument() : null);
            } else if (!useRead) {
              pair = new AssemblerInput.Read(pair.getMate(), useReferencedDocuments ? pair.getMateReferencedDocument() : null);
            }
            if (useForConsensus)
              callback.addUsedRead(pair, ProgressListener.EMPTY);
            else
              callback.addUnusedRead(pair, ProgressListener.EMPTY);
          }
          ++index;
        }
      } catch (IOException e) {
        throw new DocumentOperationException(e);
      }
    }
    public void delete() throws DocumentOperationException {
      try {
        if (writer != null)
          writer.close();
        writer = null;
        file.delete();
      } catch (IOException e) {
        throw new DocumentOperationException(e);
      }
    }
  }

  public void addUnused(ReadSelection read) throws DocumentOperationException {
    if (direct)
      callback.addUnusedRead(read.select(useReferencedDocuments), ProgressListener.EMPTY);
    else if (unusedSpool != null)
      unusedSpool.write(read);
  }

  public void addUsed(ReadSelection read) throws DocumentOperationException {
    if (direct)
      callback.addUsedRead(read.select(useReferencedDocuments), ProgressListener.EMPTY);
    else if (usedSpool != null)
      usedSpool.write(read);
  }

  // Spooled output reaches the callback only here; each replay gets half of the progress, with
  // unused reads first, and the spool files are deleted afterwards.
  public void finish(ProgressListener progress) throws DocumentOperationException {
    if (direct)
      return;

    CompositeProgressListener spoolProgress = new CompositeProgressListener(progress, 2);
    if (unusedSpool != null)
      unusedSpool.replay(false, spoolProgress);
    spoolProgress.beginNextSubtask();
    if (usedSpool != null)
      usedSpool.replay(true, spoolProgress);
    dispose();
  }

  // Deletes any remaining spool files without replaying them, and nulls the spools so later adds
  // and finish skip them.
  public void dispose() throws DocumentOperationException {
    if (usedSpool != null)
      usedSpool.delete();
    if (unusedSpool != null)
      unusedSpool.delete();
    usedSpool = null;
    unusedSpool = null;
  }
}
