/*
 * Registers one importer and two exporters with the host plugin framework: a SAM exporter and a
 * BAM exporter, each an anonymous BamExporter subclass that differs only in how it opens an htsjdk
 * writer. Both exporters get their writers from one static SAMFileWriterFactory, so settings one
 * exporter applies stay on that factory for later calls.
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

public class SamImporterPlugin extends NordedexGeneiousPlugin{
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
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Shared by both exporters across all calls, so the create-index setting made on the BAM path
     * persists on this instance.
     */
    private static SAMFileWriterFactory samFileWriterFactory = new SAMFileWriterFactory();

    /**
     * @return the DocumentFileExporters supplied by this plugin
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new BamExporter("SAM", ".sam", false) {
            @Override
            public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                // The false argument tells htsjdk the records are not already presorted, so the
                // writer sorts them to the header's sort order.
                return samFileWriterFactory.makeSAMWriter(header, false, file);
            }
        },
                new BamExporter("BAM", ".bam", true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        boolean createIndex = options.d();
                        // Sets the shared factory's index option before the writer is opened; the
                        // same flag is also passed as makeBAMWriter's second argument.
                        samFileWriterFactory.setCreateIndex(createIndex);
                        return samFileWriterFactory.makeBAMWriter(header, createIndex, file);
                    }

                    @Override
                    public String getUniqueId() {
                        // Replaces the inherited id for the BAM exporter only; the SAM exporter
                        // keeps the one from BamExporter.
                        return "GeneiousBamExporter";
                    }
                }};
    }

    /**
     * @return the DocumentFileImporters supplied by this plugin
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new SamImporter()};
    }
}
