/*
 * Runs a SAM or BAM export in three progress stages. RecordCounter first goes over the documents,
 * then read groups are collected into the shared header, and finally every document is written
 * through AlignmentWriter. Subclasses supply the format name and extension, plus createWriter,
 * which receives the header built here. The header's sort order and read groups are set before
 * createWriter is called, and records are only added after that.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.util.RuntimeIOException;

/**
 * Exports to SAM or BAM files.
 */
public abstract class BamExporter extends DocumentFileExporter {


    private final String formatName;
    private final String extension;
    private final boolean exportBai;

    /**
     * sortable decides whether the options offer a .bai index file.
     */
    public BamExporter(String formatName, String extension, boolean sortable) {
        this.formatName = formatName;
        this.extension = extension;
        this.exportBai = sortable;
    }

    public String getFileTypeDescription() {
        return formatName + " sequence alignment/map files";
    }

    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getDefaultExtension() {
        return extension;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    @Override
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
        return BamExportOptions.create(formatName, documents, exportBai, /*exportingAsOne*/ true);
    }

    /**
     * Single and batch export use the same options, which are null when none of the documents is
     * an alignment.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
       return BamExportOptions.create(formatName, documents, exportBai, /*exportingAsOne*/ true);
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options o) throws IOException {
        if (!License.isProVersion()) {
            NordedexGeneiousPlugin.showProOnlyMessage("SAM/BAM export");
            return;
        }
        // Weights 0.1, 0.1 and 0.9 go to counting, read groups and writing, in that order.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {0.1, 0.1, 0.9});

        BamExportOptions options = (BamExportOptions) o;
        // Null options come from a selection with no alignment. They are rebuilt with
        // exportingAsOne false so that create cannot return null again, and without the index
        // option.
        if(options == null) {
            options = BamExportOptions.create(formatName, documents, /*includeIndex*/ false, /*exportingAsOne*/false);
        }
        options.throwIfError();

        progress.beginSubtask();
        SAMFileHeader header = new SAMFileHeader();

        // A BAM index needs coordinate-sorted output, so the header declares that sort order.
        if(options.getExportBai()) {
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        }
        RecordCounter counter = new RecordCounter(options, header, file);
        int alignments = options.getAlignmentCount();
        int i = 0;
        for (AnnotatedPluginDocument document : documents) {
            // Progress advances for each document where count returns true, as a fraction of the
            // alignment count.
            if(counter.count(document)) {
                i++;
                progress.setProgress((double)i / alignments);
            }
        }

        // Gather the read group information for each document
        progress.beginSubtask();

        List<Map<Integer, ReadGroupInfo>> metaData = new ArrayList<Map<Integer, ReadGroupInfo>>();
        for (AnnotatedPluginDocument document : documents) {
            try {
                Map<Integer, ReadGroupInfo> readGroups = ReadGroupInfo.getReadGroups(document);
                for (Map.Entry<Integer,ReadGroupInfo> entry : readGroups.entrySet()) {
                    // Entries keyed -1 are left out of the header, but they stay in the map passed
                    // to the writer.
                    if(entry.getKey() != -1) {
                        SAMReadGroupRecord record = entry.getValue().getRecord();
                        header.addReadGroup(record);
                    }
                }
                // metaData keeps document order, so metaData.get(j) below matches documents[j].
                metaData.add(readGroups);
            } catch (DocumentOperationException e) {
                IOException newException = new IOException(e.getMessage());
                newException.initCause(e);
                throw newException;
            }
        }

        progress.beginSubtask();

        SAMFileWriter writer = null;
        try {
            writer = createWriter(options, header, file);
        } catch(RuntimeIOException runtime) {
            // rethrowAsIOException always throws, so writer is set whenever execution continues
            // past here.
            rethrowAsIOException(runtime);
        }

        int probableRecordCount = options.getSequenceCount();
        try {
            AlignmentWriter alignmentWriter = new AlignmentWriter(options, writer, header);
            // Three steps per sequence: AlignmentWriter's span pass and sort pass for alignments,
            // plus its write loop.
            SubtaskProgress subtaskProgress = new SubtaskProgress(progress, probableRecordCount * 3);
            for (int j = 0; j < documents.length; j++) {
                alignmentWriter.writeDocument(
                        documents[j],
                        metaData.get(j),
                        subtaskProgress
                );
            }
        } finally {
            // Closes the writer even when writing a document fails.
            writer.close();
        }
    }

    /**
     * An IOException cause is rethrown as it is; anything else is wrapped, keeping the runtime
     * exception as its cause.
     */
    private void rethrowAsIOException(RuntimeIOException runtime) throws IOException {
        if(runtime.getCause() instanceof IOException) {
            throw (IOException) runtime.getCause();
        }
        IOException newException = new IOException(runtime.getMessage());
        newException.initCause(runtime);
        throw newException;
    }

    public abstract SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file);
}
