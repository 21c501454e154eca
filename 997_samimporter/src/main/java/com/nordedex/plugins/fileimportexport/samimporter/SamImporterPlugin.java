/*
 * Registers one SAM/BAM importer and two file exporters with the host application. The exporters
 * are anonymous BamExporter subclasses that differ only in how they build the htsjdk writer from
 * one shared, static SAMFileWriterFactory. The SAM exporter asks for a text writer, and the BAM
 * exporter first copies the user's index option onto the factory.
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Shared by both exporters and every export. The BAM exporter changes its index setting, so
     * that setting stays on the factory for any writer it makes afterwards.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
            new BamExporter("SAM", ".sam", false) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions searchableOptions, SAMFileHeader header, File file) {
                    return writerFactory.makeSAMWriter(header, false, file);
                }
            },
            new BamExporter("BAM", ".bam", true) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                    boolean index = options.shouldCreateIndex();
                    // Must run before makeBAMWriter, because the factory reads its index setting
                    // when it builds the writer.
                    writerFactory.setCreateIndex(index);
                    return writerFactory.makeBAMWriter(header, index, file);

                }

                // Only the BAM exporter overrides the identifier; the SAM exporter keeps whatever
                // BamExporter supplies.
                @Override
                public String getUniqueId() {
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
