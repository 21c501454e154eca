/*
 * Collects two name lists from records, one with pair-aware names and one with the raw read names,
 * and lets the settings decide which list is used.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;

import net.sf.samtools.SAMRecord;

public class SamFileReader {

    private final ImmutableSequence.Builder firstNames = new ImmutableSequence.Builder();
    private final ImmutableSequence.Builder secondNames = new ImmutableSequence.Builder();

    public void addRecord(SAMRecord record) throws DocumentImportException {
        PairNaming.NamePair names;
        names = ReadImporter.getPairNaming(record);
        String readName = record.getReadName();
        firstNames.addName(names.nameForRecord(record, true));
        secondNames.addName(readName);
    }

    /**
     * The pair-aware names are chosen only for interleaved reads that are not multi-segment.
     */
    public ImmutableSequence.Builder selectBuilder(SamRecordProcessor settings) {
        return !settings.isMultiSegment() && settings.hasInterleavedReads() ? firstNames : secondNames;
    }
}
