/*
 * Registers the SAM/BAM support with the host plugin framework: one SamImporter and two anonymous
 * BamExporter subclasses, one for text SAM and one for binary BAM. Both exporters share one static
 * SAMFileWriterFactory and override only how the writer is created. The BAM exporter sets the
 * index flag on that shared factory each time it creates a writer.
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
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * Unlike the minimum, the maximum is given only as the major version number, as an int.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    private static SAMFileWriterFactory factory = new SAMFileWriterFactory();

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new BamExporter("SAM", ".sam", false) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                    // With presorted false, the samtools factory sorts records itself when the
                    // header declares a sort order.
                    return factory.makeSAMWriter(header, false, file);
                }
            },
            new BamExporter("BAM", ".bam", true) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File file) {
                    boolean createIndex = options.isCreateIndex();
                    // The flag is set on the factory before the writer is made, and also passed as
                    // the second argument.
                    factory.setCreateIndex(createIndex);
                    return factory.makeBAMWriter(header, createIndex, file);
                }

                // Only the BAM exporter overrides its id; the SAM exporter keeps BamExporter's
                // default.
                @Override
                public String getUniqueId() {
                    return "GeneiousBamExporter";
                }
            }
        };
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a new importer instance.
        return new DocumentFileImporter[] { new SamImporter() };
    }
}
