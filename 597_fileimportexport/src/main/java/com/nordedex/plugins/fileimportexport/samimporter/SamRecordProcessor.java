/*
 * Base for every pass over a SAM/BAM file. process opens the file, turns parsing errors into
 * DocumentImportException, and treats an I/O error after cancellation as a normal end.
 * processReader visits records in file order, checks cancellation before each one, skips those the
 * filter rejects and hands the rest to processRecord. getPairNaming derives the names of both
 * reads of a pair from a single record.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;

import java.io.File;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.util.RuntimeIOException;

public abstract class SamRecordProcessor {

    protected SubtaskProgress progress;
    protected RecordFilter filter;


    public SamRecordProcessor(RecordFilter filter, SubtaskProgress progress) {
        this.progress = progress;
        this.filter = filter;
    }

    abstract void processRecord(SAMRecord record) throws DocumentImportException;

    void process(File file) throws DocumentImportException {
        try {
            // A RuntimeIOException after cancellation ends the pass without an error.
            processReader(openReader(file));
        } catch(IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (SAMFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (RuntimeIOException e) {
            if(!progress.isCanceled()) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
    }

    protected void processReader(SAMFileReader reader) throws DocumentImportException {
        for(SAMRecord record : reader) {
            // Cancellation is checked before every record, including ones the filter will reject.
            if(progress.checkCanceled()) {
                throw new DocumentImportException.Canceled();
            }
            if(!filter.accept(record)) {
                continue;
            }
            processRecord(record);
        }
    }

    /**
     * Returns the first record in file order and does not apply the filter.
     */
    SAMRecord readFirstRecord(File file) throws DocumentOperationException {
        return openReader(file).iterator().next();
    }

    /**
     * The name SAM records carry when they have no reference.
     */
    static String UNKNOWN_REFERENCE = "*";

    static SAMFileReader openReader(File file) {
        return new SAMFileReader(file);
    }

    /**
     * Gets the naming information from a record.
     * A paired read whose name contains "%26" is split there into the names of both reads.
     *
     * @param record The SAMRecord
     * @return The naming information of this record.
     */
    protected PairNaming.ReadNames getPairNaming(SAMRecord record) {
        String name = record.getReadName();
        // The "%26" split applies only to paired reads; unpaired names are kept whole.
        int index = name.indexOf("%26");
        if(!record.getReadPairedFlag()) {
            return new PairNaming.ReadNames(name, null);
        }
        if(index != -1) {
            return new PairNaming.ReadNames(name.substring(0, index), name.substring(index + "%26".length()));
        }
        if(!record.getFirstOfPairFlag() && !record.getSecondOfPairFlag()) {
            // Neither pair flag set: both mates get the same unknown suffix.
            return new PairNaming.ReadNames(name + PairNaming.UNKNOWN_SUFFIX, name + PairNaming.UNKNOWN_SUFFIX);
        }
        // Both names are derived the same way whichever mate this record is. For example, paired
        // "readA" gives readA plus FIRST_SUFFIX and readA plus SECOND_SUFFIX.
        return new PairNaming.ReadNames(name + PairNaming.FIRST_SUFFIX, name + PairNaming.SECOND_SUFFIX);
    }
}
