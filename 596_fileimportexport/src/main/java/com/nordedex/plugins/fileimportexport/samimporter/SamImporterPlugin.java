/*
 * Registers the SAM/BAM importer together with two exporters, one writing SAM and one writing BAM,
 * which share a single samtools writer factory. Each exporter only supplies the writer; everything
 * else is inherited from BamExporter.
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
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * Only the major API version is given as the upper bound.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * One factory is shared by both exporters, so the index setting made for a BAM export stays on
     * it until the next BAM export changes it.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // The false argument marks the records as not presorted.
                        return writerFactory.makeSAMWriter(header, false, file);
                    }
                },
                new BamExporter("BAM", ".bam", true) {

                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        boolean createIndex = options.isExportBai();
                        // The index choice comes from the export options and is set on the shared
                        // factory before the writer is created.
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, file);
                    }

                    @Override
                    public String getUniqueId() {
                        // The BAM exporter reports its own fixed unique id; the SAM exporter keeps
                        // the one it inherits.
                        return "GeneiousBamExporter";
                    }
                }

        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new SamImporter()};
    }
}
