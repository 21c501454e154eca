/*
 * Registers this plugin's file support with the host: one SAM/BAM importer and two exporters built
 * as anonymous subclasses of BamExporter that differ only in how they open an htsjdk writer. Both
 * exporters share one static SAMFileWriterFactory, so the BAM exporter's index setting is written
 * into state that the SAM exporter also reads from.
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
        // The help text is the description itself, so changing the description changes both.
        return getDescription();
    }

    /**
     * @return The version of this plugin
     */
    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A single static factory serves every exporter instance, so any setting made on it persists
     * across exports.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // The second argument is htsjdk's presorted flag; passing false leaves
                        // ordering to the writer, following the header's sort order.
                        return writerFactory.makeSAMWriter(header,  false, file);
                    }
                },
                new BamExporter("BAM", ".bam", true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // The index choice is read per export and applied both to the shared
                        // factory and to the writer call, keeping the two consistent.
                        boolean createIndex = options.shouldCreateIndex();
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, file);
                    }

                    @Override
                    public String getUniqueId() {
                        // Only the BAM exporter overrides its unique id; the SAM exporter keeps
                        // whatever BamExporter returns by default.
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
