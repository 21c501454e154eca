/*
 * Registers the SAM/BAM support: one importer, SamImporter, and two exporters built as anonymous
 * BamExporter subclasses that differ in how createWriter opens the output file. Both exporters
 * share one static SAMFileWriterFactory.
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

    /**
     *
     * @return the name of the plugin.
     */
    public String getName() {
        return "SAM/BAM importer/exporter";
    }

    /**
     *
     * @return the description of the plugin.
     */
    public String getDescription() {
        return "Provides support for importing and exporting SAM and BAM sequence alignment/map files";
    }

    /**
     * Return the help text associated with this plugin.
     * @return the plugin description
     */
    public String getHelp() {
        // The help text is the same as the description.
        return getDescription();
    }

    /**
     *
     * @return the version of the plugin.
     */
    public String getVersion() {
        return "5.5.4";
    }

    /**
     *
     * @return the minimum Geneious API Version this plugin requires.
    */
    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     *
     * @return the maximum Geneious API Version this plugin supports.
    */
    public int getMaximumApiVersion() {
        return 4;          
    }

    /**
     * Shared by every exporter instance, so a setting changed on it carries over to later writers.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    public DocumentFileExporter[] getDocumentFileExporters() {
        return  new DocumentFileExporter[] {
                new BamExporter("SAM", ".sam", false) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // SAM output never asks for an index, whatever the options say.
                        boolean createIndex = false;
                        return writerFactory.makeSAMWriter(header, createIndex, file);
                    }
                },
                new BamExporter("BAM", ".bam", true) {
                    @Override
                    public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                        // The BAI option sets the factory's create-index flag just before the
                        // writer is made. Each BAM export therefore uses its own choice rather
                        // than one left by an earlier export, and the same value is also passed to
                        // makeBAMWriter.
                        boolean createIndex = options.isExportBai();
                        writerFactory.setCreateIndex(createIndex);
                        return writerFactory.makeBAMWriter(header, createIndex, file);
                    }

                    // Only the BAM exporter overrides its unique id.
                    public String getUniqueId() {
                        return "GeneiousBamExporter";
                    }
                }
        };
    }

    /**
     * SamImporter is the one importer offered.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return  new DocumentFileImporter[] {
                new SamImporter()
        };
    }
}
