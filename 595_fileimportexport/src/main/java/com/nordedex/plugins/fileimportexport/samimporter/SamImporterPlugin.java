/*
 * Registers the SAM/BAM support with the host plugin framework: one SamImporter and two anonymous
 * BamExporter subclasses, one writing SAM and one writing BAM. Both exporters create their writers
 * from a single static htsjdk SAMFileWriterFactory.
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
        // The help text is the same as the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * This factory is shared by both exporters and by every export. The index setting made by the
     * BAM exporter stays on it for every writer created afterwards.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
            new BamExporter("SAM", ".sam", false) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions op, SAMFileHeader header, File outputFile) {
                    // The SAM writer is always made with false as the second argument, and this
                    // exporter never changes the factory's index setting.
                    return writerFactory.makeSAMWriter(header, false, outputFile);
                }
            },
            new BamExporter("BAM", ".bam", true) {
                @Override
                public SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header,
                                                  File outputFile) {
                    // The BAI export option both switches index creation on the shared factory and
                    // is passed as the writer's second argument.
                    boolean exportBaiFlag = options.isExportBai();
                    writerFactory.setCreateIndex(exportBaiFlag);
                    return writerFactory.makeBAMWriter(header, exportBaiFlag, outputFile);
                }
                @Override
                public String getUniqueId() {
                    // Only the BAM exporter overrides the unique id; the SAM exporter does not.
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
