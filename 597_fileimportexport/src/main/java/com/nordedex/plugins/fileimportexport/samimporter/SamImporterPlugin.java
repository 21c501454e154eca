/*
 * Registers the SAM/BAM plugin with the host, supplying one importer and two exporters, SAM and
 * BAM, which differ only in the writer they create. Both exporters get their writers from one
 * static samtools writer factory, so a setting one export makes on it carries over to later
 * exports.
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Shared by both exporters below. Each BAM export changes its create-index flag and never
     * resets it.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
               new BamExporter("SAM", ".sam", false) {
                   @Override
                   public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                       // The false argument marks the records as not presorted, so the samtools
                       // writer is left to handle their ordering itself.
                       return writerFactory.makeSAMWriter(header, false, file);
                   }
               },
            new BamExporter("BAM", ".bam", true) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                    // The user's choice of a .bai index is set on the shared factory before
                    // makeBAMWriter is called, because the factory's create-index flag decides
                    // whether an index is written next to the BAM file.
                    boolean makeIndex = options.getExportBai();
                    writerFactory.setCreateIndex(makeIndex);
                    return writerFactory.makeBAMWriter(header, makeIndex, file);
                }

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
