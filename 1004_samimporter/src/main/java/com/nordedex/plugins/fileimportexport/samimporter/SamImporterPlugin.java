/*
 * Registers the SAM/BAM plugin with the host, offering one importer and two exporters built on
 * BamExporter that differ only in file label, extension, a boolean flag and how they open the
 * output writer. Both exporters share one static htsjdk SAMFileWriterFactory, and the BAM exporter
 * changes its index setting on each call.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.fileimportexport.bamexporter.BamExportOptions;
import com.nordedex.plugins.fileimportexport.bamexporter.BamExporter;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;

import java.io.File;

/**
 * SAM/BAM file import/export plugin
 *
 */
public class SamImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "SAM/BAM importer/exporter";
    }

    public String getDescription() {
        return "Provides support for importing and exporting SAM and BAM sequence alignment/map files";
    }

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Shared by both exporters, so any setting placed on it, such as the index flag, stays in
     * effect for later writers.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File destinationFile) {
                        // Passing false for presorted tells htsjdk the records may arrive out of
                        // order, so the writer sorts them to the header's sort order.
                        return writerFactory.makeSAMWriter(header, false, destinationFile);
                    }
                },
                new BamExporter("BAM", ".bam", true) {

                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File destinationFile) {
                        boolean createIndex = options.isCreateIndex();
                        // The index choice is applied to the shared factory before the writer is
                        // made, so each export follows its own options.
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, destinationFile);
                    }

                    @Override
                    public String getUniqueId() {
                        // Only the BAM exporter overrides the unique id; the SAM exporter keeps
                        // whatever BamExporter supplies.
                        return "GeneiousBamExporter";
                    }
                }
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new SamImporter() };
    }

}
