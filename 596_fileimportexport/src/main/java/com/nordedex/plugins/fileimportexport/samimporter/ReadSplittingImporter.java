/*
 * Does a pre-pass that copies a BAM file's reads into temporary BAM files. Reference names are
 * grouped into chunks that share one writer each, and one extra writer, keyed by
 * UNMAPPED_REFERENCE, takes the unmapped reads. parseReads streams each accepted record straight
 * to its chunk's writer instead of calling handleRecord. closeWriters closes only the writers that
 * received a record. The temporary files are created in the constructor, so every chunk has a file
 * even if no record reaches it.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.ImportPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

/**
 * An importer that does a pre-pass on the bam file to sort the records into several BAM files,
 * each holding the reads of a group of reference sequences, plus one for the unmapped reads.
 */
public class ReadSplittingImporter extends ReadImporter {
    Map<String,LazyBamWriter> writersByReference = new LinkedHashMap<String, LazyBamWriter>();
    List<LazyBamWriter> writers = new ArrayList<LazyBamWriter>();
    final int chunkSize;

    public ReadSplittingImporter(List<String> referenceNames, ImportPlugin plugin) throws IOException {
        super(new ImportOptions.ReferenceFilter(referenceNames, true), plugin, Collections.emptyMap());


        // Keeps the number of reference files at about 100 or fewer. Example: 250 names give a
        // chunk size of 250/100+1 = 3, so 84 files plus the unmapped one; 99 names give one name
        // per file.
        chunkSize = referenceNames.size() / 100 + 1;
        // Shares the in-memory record budget between the names in a chunk: with a chunk size of 3,
        // each writer holds 166666 records.
        SAMFileWriterFactory writerFactory = new SAMFileWriterFactory().setMaxRecordsInRam(500000/chunkSize);
        for (int i1 = 0; i1 < referenceNames.size(); i1 += chunkSize) {
            List<String> chunk = referenceNames.subList(i1, Math.min(i1 + chunkSize, referenceNames.size()));
            LazyBamWriter writer = new LazyBamWriter(writerFactory, FileUtilities.createTempFile("reads", ".bam", true));
            for (int i = 0; i < chunk.size(); i++) {
                String referenceName = chunk.get(i);
                writersByReference.put(referenceName, writer);
            }
            writers.add(writer);
        }
        LazyBamWriter writer = new LazyBamWriter(writerFactory, FileUtilities.createTempFile("unmappedReads", ".bam", true));
        writers.add(writer);
        writersByReference.put(UNMAPPED_REFERENCE, writer);

    }

    @Override
    protected void parseReads(SAMFileReader bamReader) throws DocumentImportException {
        // The output is declared unsorted, and every mapped name is added to the shared header's
        // dictionary. This lets each temporary file's header list every name it may receive.
        header.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        for (String referenceName : writersByReference.keySet()) {
            if (header.getSequenceDictionary().getSequence(referenceName) == null) {
                header.addSequence(new SAMSequenceRecord(referenceName));
            }
        }
		Iterator<SAMRecord> iterator = bamReader .iterator();
		while (iterator.hasNext()) {
			SAMRecord record = nextRecord(iterator);
            if (!recordFilter.accepts(record)) continue;
            // Only accepted records are re-pointed at the modified header, which each writer is
            // created with.
            record.setHeader(header);
			if (cancelChecker.isCanceled()) {
				throw new DocumentImportException.Canceled();
			}
			LazyBamWriter writer = writersByReference.get(record.getReferenceName());
			writer.write(header, record);
		}
    }

    @Override
    public void handleRecord(SAMRecord record, boolean paired) throws DocumentImportException {
        throw new IllegalStateException("Shouldn't be called. We handle the elements directly in parseReads instead of calling super.parseReads");
    }

    @Override
    public void closeWriters() {
        for (LazyBamWriter writer : writers) {
            // A null writer means no record ever reached that chunk, so there is nothing to close.
            if (writer.writer != null) {
                writer.writer.close();
            }
        }
    }

    /**
     * Defers creating the BAM writer until the first record arrives. That record's header is used,
     * and all later records are appended through the same writer.
     */
    static class LazyBamWriter {
		private final SAMFileWriterFactory writerFactory;
		final File file;
		private SAMFileWriter writer;

		public LazyBamWriter(SAMFileWriterFactory writerFactory, File file) {
			this.writerFactory = writerFactory;
			this.file = file;
		}

		void write(SAMFileHeader header, SAMRecord record) throws DocumentImportException {
            try {
                if (writer == null) {
                    // Opened as not presorted, with compression level 1, favouring speed for these
                    // temporary files.
                    writer = writerFactory.makeBAMWriter(header, false, file, 1);
                }
                writer.addAlignment(record);
            } catch (RuntimeException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
		}
		
	}


}
