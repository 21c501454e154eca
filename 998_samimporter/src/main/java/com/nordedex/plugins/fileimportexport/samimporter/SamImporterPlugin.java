/*
 * Registers SAM and BAM support with the host: one importer and two exporters built on the shared
 * BamExporter base, each overriding only how its output writer is created. The SAM exporter always
 * asks for an unsorted text writer, while the BAM exporter first copies the index choice from its
 * export options onto the factory. Both exporters draw writers from one static factory, so
 * settings changed on it carry over between exports.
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

/**
 * Provides support for importing and exporting SAM and BAM files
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Static and shared by every exporter instance; the index flag set by the BAM exporter stays
     * on it for any writer made later.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {

                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File outputFile) {
                        // The false argument marks the records as not presorted.
                        return writerFactory.makeSAMWriter(header,false,outputFile);
                    }
                },

                new BamExporter("BAM", ".bam", true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File outputFile) {
                        boolean createIndex = options.isCreateIndex();
                        // The flag must be set on the factory before makeBAMWriter is called,
                        // because the factory applies it while building the writer.
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, outputFile);
                    }

                    @Override
                    public String getUniqueId() {
                        // Only the BAM exporter overrides its unique id.
                        return "GeneiousBamExporter";
                    }
                }
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new SamImporter is created on each call.
        return new DocumentFileImporter[] {new SamImporter()};
    }

}
