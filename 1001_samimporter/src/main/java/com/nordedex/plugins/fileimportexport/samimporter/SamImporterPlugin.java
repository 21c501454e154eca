/*
 * Registers a SAM/BAM plugin that contributes one importer and two exporters, SAM and BAM, each an
 * anonymous BamExporter subclass that supplies its own writer. Both exporters share one static
 * htsjdk writer factory, and the BAM exporter changes that factory's index setting on every call.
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
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The SAM and BAM exporters share this factory, so a setting changed on it stays in place for
     * later writers.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // Passing false as presorted makes htsjdk sort records to the header's
                        // sort order as they are written.
                        return writerFactory.makeSAMWriter(header, false, file);
                    }
                },
                new BamExporter("BAM", ".bam", true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        boolean createIndex = options.isCreateIndex();
                        // The index flag is set again on every call, so the factory reflects this
                        // export's options and not those of an earlier export.
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, file);
                    }

                    // Only the BAM exporter overrides its unique id here.
                    public String getUniqueId() {
                        return "GeneiousBamExporter";
                    }
                }
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new SamImporter()
        };
    }
}
