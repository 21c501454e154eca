/*
 * Exports alignment documents to a SAM-family file, and the subclass supplies the concrete writer
 * through createWriter. export runs three phases on one shared SAMFileHeader. First,
 * ReferenceExporter adds a sequence record per alignment and may write FASTA files. Next,
 * ReadGroupStats adds each document's read groups. Finally, DocumentBamWriter writes each
 * document's records through the writer built from that header. The per-document read-group maps
 * are kept in document order so the write phase can pair document j with its own groups.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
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
import net.sf.samtools.util.RuntimeIOException;

public abstract class BamExporter extends DocumentFileExporter {

    private final String fileTypeName;
    private final String defaultExtension;
    private final boolean supportsIndex;

    public BamExporter(String fileTypeName, String defaultExtension, boolean supportsIndex) {
        this.fileTypeName = fileTypeName;
        this.defaultExtension = defaultExtension;
        this.supportsIndex = supportsIndex;
    }


    public String getFileTypeDescription() {
        return fileTypeName + " sequence alignment/map files";
    }

    public String getDefaultExtension() {
        return defaultExtension;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true),
        };
    }

    /**
     * Both option getters allow null, so a selection without any alignment yields null options
     * here.
     */
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
        return BamExportOptions.create(fileTypeName, documents, supportsIndex, true);
    }

    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return BamExportOptions.create(fileTypeName, documents, supportsIndex, true);
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progress, Options fileExportOptions) throws IOException {
        // The weights give reference export and read-group compiling 0.1 each and record writing
        // 0.9.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[]{0.1, 0.1, 0.9});
        BamExportOptions options = (BamExportOptions)fileExportOptions;
        // Options can be null when the getters returned null. The fallback is built with allowNull
        // false, so it is never null, and it has no BAI option.
        if(options == null) {
            options = BamExportOptions.create(fileTypeName, documents, false, false);
        }
        // Raises any load error from the options scan before any file is written.
        options.throwIfExportFailed();

        compositeProgress.beginSubtask("Exporting reference sequences");
        SAMFileHeader sequenceHeader = new SAMFileHeader();
        // A BAM index needs coordinate-sorted records, so the header declares that order when BAI
        // export is chosen.
        if (options.isExportBai()) {
            sequenceHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        }
        ReferenceExporter referenceExporter = new ReferenceExporter(options, sequenceHeader, file);
        int alignmentCount = options.getAlignmentCount();
        int i = 0;
        for(AnnotatedPluginDocument document : documents) {
            // Only alignments return true, so progress runs over alignmentCount: 1/3, 2/3, 3/3 for
            // three alignments mixed with other documents.
            if(referenceExporter.addDocument(document)) {
                compositeProgress.setProgress(++i / (double)alignmentCount);
            }
        }

        compositeProgress.beginSubtask("Compiling read groups");
        List<Map<Integer, ReadGroupStats>> allReadGroups = new ArrayList<Map<Integer, ReadGroupStats>>();
        // Gives one equal subtask to each document, including documents that are not alignments.
        CompositeProgressListener readGroupCompiling = new CompositeProgressListener(compositeProgress, documents.length);
        for(AnnotatedPluginDocument document : documents) {
            readGroupCompiling.beginSubtask();
            try {
                Map<Integer, ReadGroupStats> readGroups = ReadGroupStats.collectReadGroups(document, readGroupCompiling);
                for (Map.Entry<Integer, ReadGroupStats> readGroupEntry : readGroups.entrySet()) {
                    sequenceHeader.addReadGroup(readGroupEntry.getValue().getReadGroupRecord());
                }
                // Every document adds one map, so index j of allReadGroups always matches
                // documents[j] in the write loop.
                allReadGroups.add(readGroups);
            } catch (DocumentOperationException e) {
                IOException ioException = new IOException(e.getMessage());
                ioException.initCause(e);
                throw ioException;
            }
        }

        compositeProgress.beginSubtask("Exporting " + fileTypeName + " file");
        SAMFileWriter factory = null;
        try {
            // By this point the header must hold every reference and read group, because the
            // writer is created from it.
            factory = createWriter(options, sequenceHeader, file);
        } catch (RuntimeIOException e) {
            // rethrowAsIOException always throws, so factory is non-null after this block.
            rethrowAsIOException(e);
        }
        // Progress for the write phase is scaled from the total sequence count computed in the
        // options constructor.
        final int progressMax = options.getSequenceCount();
        try {
            DocumentBamWriter writer = new DocumentBamWriter(options, factory, sequenceHeader);
            com.nordedex.geneious.plugins.d subListener = new com.nordedex.geneious.plugins.d(compositeProgress, progressMax * 3);
                for(int j=0; j<documents.length; j++) {
                    writer.writeDocument(documents[j], allReadGroups.get(j), subListener);
                }
        }
        finally {
            // The writer is closed even when writing a document fails.
            factory.close();
        }
    }
    
    /**
     * An IOException cause is rethrown as it is; any other cause is wrapped in a new IOException
     * with the message and chained as its cause.
     */
    private void rethrowAsIOException(RuntimeIOException e) throws IOException {
        if(e.getCause() instanceof IOException) {
            throw (IOException)e.getCause();
        }
        IOException ioException = new IOException(e.getMessage());
        ioException.initCause(e);
        throw ioException;
    }

    /**
     * Creates the writer that the alignment records are written to.
     *
     * @param options
     * @param sequenceHeader
     * @param outputFile
     * @return the SAMFileWriter for the output file
     */
    public abstract SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader sequenceHeader, File outputFile);
}
