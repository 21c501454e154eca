/*
 * Declares the SAM/BAM plugin's name, description, version and API range, and supplies two
 * exporters and one importer. Both exporters subclass BamExporter and differ only in the htsjdk
 * writer they create. Both draw writers from one shared static factory, and the BAM exporter
 * changes that factory's index setting on each export.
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

public class SamImporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "SAM/BAM importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides support for importing and exporting SAM and BAM sequence alignment/map files";
    }

    @Override
    public String getHelp() {
        // Help text is the description itself.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Shared across both exporters and all exports, so the index flag set by the last BAM export
     * stays on the factory.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // Passes presorted as false, so htsjdk sorts records to the header's sort
                        // order before writing.
                        return writerFactory.makeSAMWriter(header, false, file);
                    }
                },
                new BamExporter("BAM", ".bam", true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // Read on every export, so each BAM file follows its own options.
                        boolean createIndex = options.isCreateIndex();
                        writerFactory.setCreateIndex(createIndex);
                        // The same flag is also passed as makeBAMWriter's presorted argument.
                        return writerFactory.makeBAMWriter(header, createIndex, file);
                    }

                    @Override
                    public String getUniqueId() {
                        // Only the BAM exporter overrides its id; the SAM exporter keeps the id
                        // that BamExporter gives it.
                        return "GeneiousBamExporter";
                    }
                }
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new SamImporter()
        };
    }
}
