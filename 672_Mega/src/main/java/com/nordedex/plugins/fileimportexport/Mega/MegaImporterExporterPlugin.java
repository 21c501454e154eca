/*
 * Registers one importer and one exporter for the MEGA format with the host plugin system. The
 * exporter accepts exactly one alignment document. It first asks the document to write itself as
 * MEGA when the document implements ExportableDocument. If the document does not implement it, or
 * reports that it did not write, the alignment is converted to a jebl alignment and written with
 * jebl's MEGAExporter under the document's name.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import jebl.evolution.io.MEGAExporter;
import jebl.util.ProgressListener;

/**
 * Provides import and export functionality for MEGA alignment files
 */
public class MegaImporterExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "MEGA importer/exporter";
    }

    public String getDescription() {
        return "Provides MEGA import/export";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new MegaDocumentImporter() };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new DocumentFileExporter() {


          // Selection must hold exactly one SequenceAlignmentDocument, so export can read
          // pluginDocuments[0] and cast it without checking the array length or type.
          static final int MIN_DOCUMENTS = 1;
          static final int MAX_DOCUMENTS = 1;

          DocumentSelectionSignature[] selectionSignatures = {
              new DocumentSelectionSignature(SequenceAlignmentDocument.class, MIN_DOCUMENTS, MAX_DOCUMENTS),
          };

          public String getFileTypeDescription() {
              return "MEGA";
          }

          public String getDefaultExtension() {
              return ".meg";
          }

          // Uses the same "mega" id and ".meg" extension as the importer, so both directions refer
          // to one format.
          public String getUniqueId() {
              return "mega";
          }

          public DocumentSelectionSignature[] getSelectionSignatures() {
              return selectionSignatures;
          }

          public void export(File file, PluginDocument[] pluginDocuments,
                             ProgressListener progressListener, Options options)
                  throws IOException {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocuments[0];

            boolean exported = false;
            // A document that can serialize itself as MEGA gets the first attempt, and the boolean
            // it returns decides whether the fallback below runs.
            if(alignment instanceof ExportableDocument) {
                OutputStream outputStream = new FileOutputStream(file);
                exported = ((ExportableDocument) alignment).export(ExportableDocument.Format.MEGA, outputStream);
                if(exported) {
                    outputStream.close();
                }
            }
            // Fallback path: FileWriter opens the file again and truncates it, so nothing left by
            // a declined first attempt remains in the output.
            if(!exported) {
                Writer fileWriter = new FileWriter(file);
                MEGAExporter exporter = new MEGAExporter(fileWriter, null);
                try{
                    // asJeblAlignment(false) supplies the alignment in jebl's form, and the
                    // document's name is passed to the exporter along with it.
                    exporter.exportAlignment(alignment.asJeblAlignment(false), pluginDocuments[0].getName());
                }
                catch(OutOfMemoryError ex) {
                    throw new IOException(ex);
                }

              fileWriter.close();
            }
          }
        }};
    }


}
