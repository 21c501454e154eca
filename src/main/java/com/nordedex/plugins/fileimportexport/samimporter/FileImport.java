package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.util.RuntimeIOException;

/**
 * The first pass over one SAM/BAM file: reads the header for the reference sections, counts the
 * records, and registers every read name with the shared sequence builder.
 */
class FileImport {
    private final ImmutableSequence.Builder sequenceBuilder;
    private final ProgressListener progress;
    private final Map<String, SectionInfo> sections = new LinkedHashMap<String, SectionInfo>();
    private final Map<String, Integer> referenceLengths = new LinkedHashMap<String, Integer>();
    private int recordCount = 0;
    private boolean sortedByCoordinate = false;
    /** Records that are unmapped or map to a reference the header does not name. */
    int skippedCount = 0;

    FileImport(ImmutableSequence.Builder sequenceBuilder, ProgressListener progress) {
        this.sequenceBuilder = sequenceBuilder;
        this.progress = progress;
    }

    /**
     * Reads the whole file once.
     *
     * @throws IOException if the file cannot be read or is not SAM/BAM
     * @throws DocumentImportException.Canceled if the user cancels
     */
    void scan(File file) throws IOException, DocumentImportException {
        SAMFileReader reader = new SAMFileReader(file);
        try {
            SAMFileHeader header = reader.getFileHeader();
            sortedByCoordinate = header.getSortOrder() == SAMFileHeader.SortOrder.coordinate;
            for (SAMSequenceRecord sequence : header.getSequenceDictionary().getSequences()) {
                sections.put(sequence.getSequenceName(), new SectionInfo(sequence.getSequenceName(), sequence.getSequenceLength()));
                referenceLengths.put(sequence.getSequenceName(), sequence.getSequenceLength());
            }
            progress.setMessage("Scanning " + file.getName());
            for (SAMRecord record : reader) {
                recordCount++;
                SectionInfo section = record.getReadUnmappedFlag() ? null : sections.get(record.getReferenceName());
                if (section == null) {
                    skippedCount++;
                } else {
                    section.recordCount++;
                    sequenceBuilder.addName(record.getReadName());
                }
                if ((recordCount & 0xff) == 0 && progress.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }
            }
        } catch (SAMFormatException e) {
            throw new IOException(file.getName() + " is not a valid SAM/BAM file: " + e.getMessage(), e);
        } catch (RuntimeIOException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            reader.close();
        }
    }

    /** The reference names of the header, in header order. */
    Collection<String> getReferenceNames() {
        return new ArrayList<String>(sections.keySet());
    }

    /** The reference sections keyed by reference name, in header order. */
    Map<String, SectionInfo> getSectionInfos() {
        return sections;
    }

    /** Reference lengths from the header keyed by reference name. */
    Map<String, Integer> getSequences() {
        return referenceLengths;
    }

    int getRecordCount() {
        return recordCount;
    }

    /**
     * True when the records are sorted by coordinate, so each reference's contig can be made as
     * soon as its reference arrives; otherwise all references are gathered and the contigs are made
     * on finish.
     */
    boolean hasSeparateReferences() {
        return sortedByCoordinate;
    }
}
