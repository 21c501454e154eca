/*
 * Registers the SAM and BAM exporters and the SAM importer with Geneious, along with the plugin's
 * name, description, version and API-range metadata. The two exporters are anonymous BamExporter
 * subclasses that differ in format name, extension, compression flag and how they obtain a writer
 * from one static samtools SAMFileWriterFactory.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.plugins.fileimportexport.bamexporter.BamExportOptions;
import com.nordedex.plugins.fileimportexport.bamexporter.BamExporter;

import java.io.File;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;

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
        // Help text is the same as the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }


    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Shared by both exporters and by every export call, so any setting changed on it, such as
     * index creation, carries over to later writers.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BamExporter(
                        "SAM",
                        ".sam",
                        false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        return writerFactory.makeSAMWriter(header, false, file);
                    }
                },
                new BamExporter(
                        "BAM",
                        ".bam",
                        true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        boolean createIndex = options.isCreateIndex();
                        // Set on the shared factory from the user's option right before each BAM
                        // writer is made, since the factory keeps whatever value was set last.
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, file);
                    }

                    @Override
                    public String getUniqueId() {
                        // Fixed id for the BAM exporter; the SAM exporter keeps whatever id
                        // BamExporter gives by default.
                        return "GeneiousBamExporter";
                    }
                },
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new SamImporter(),
        };
    }
}
