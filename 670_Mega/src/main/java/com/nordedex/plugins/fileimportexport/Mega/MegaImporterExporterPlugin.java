/*
 * Registers a plugin that supplies one importer and one exporter for MEGA alignment files. The
 * nested exporter takes exactly one alignment document. It first asks that document to write
 * itself in MEGA format through ExportableDocument. If the document is not exportable that way, or
 * reports failure, the exporter writes the same file again with the JEBL MEGAExporter, using the
 * alignment's JEBL view.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import jebl.evolution.io.MEGAExporter;
import jebl.util.ProgressListener;

public class MegaImporterExporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "MEGA importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides MEGA import/export";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new MegaDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new MegaExporter()
        };
    }

    /**
     * The selection signature limits export to a single SequenceAlignmentDocument, which is why
     * export reads documents[0] and casts it without checking the array length or type.
     */
    private static class MegaExporter extends DocumentFileExporter {
        static final int MIN_DOCUMENTS = 1;
        static final int MAX_DOCUMENTS = 1;
        DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS)
        };

        public String getFileTypeDescription() {
            return "MEGA alignment";
        }

        public String getDefaultExtension() {
            return ".meg";
        }

        public String getUniqueId() {
            return "mega";
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return signatures;
        }

        /**
         * The export has two stages. The second stage runs only when the first returns false or
         * cannot be used, and it opens the target file again, so it overwrites whatever the first
         * stage wrote.
         */
        @SuppressWarnings("deprecation")
        public void export(File fileToWriteTo, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
            SequenceAlignmentDocument document = (SequenceAlignmentDocument) documents[0];

            boolean exported = false;
            if (document instanceof ExportableDocument) {
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));
                // The returned flag decides whether the JEBL fallback below runs, and this stream
                // is closed here only when the flag is true.
                exported = ((ExportableDocument)document).export(ExportableDocument.Format.MEGA, outputStream);
                if(exported) {
                    outputStream.close();
                }
            }
            if(!exported) {
                // Fall back to the JEBL exporter.
                Writer writer = new FileWriter(fileToWriteTo);

                // The document's name is passed separately to exportAlignment below and is used as
                // the alignment name.
                MEGAExporter exporter = new MEGAExporter(writer, null);

                // An OutOfMemoryError while building or writing a large alignment is rethrown as
                // an IOException, so callers see an ordinary export failure.
                try {
                    exporter.exportAlignment(document.asJeblAlignment(false), documents[0].getName());
                } catch (OutOfMemoryError ex) {
                    throw new IOException(ex);
                }
                writer.close();
            }
        }
    }

}
