/*
 * Exports the selected sequence documents as a GFF text file, in the Pro version only. The host
 * gets a GffExportOptions panel from getOptions and then calls export, which opens the target file
 * and passes the writing to a GffExportWriter obtained from an overridable factory method.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jebl.util.ProgressListener;

public class GFFFileExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "Sanger GFF Files";
    }

    public String getDefaultExtension() {
        return ".gff";
    }

    @Override
    public String getUniqueId() {
        return "gff";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return new GffExportOptions();
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Without a Pro licence nothing is written: NordedexGeneiousPlugin.a is called with the
        // feature name and the call returns normally.
        if(!License.isProVersion()) {
            NordedexGeneiousPlugin.a("GFF export");
            return;
        }
        // The cast to GffExportOptions below needs a real options object, so null is reported as
        // an IOException before the file is opened.
        if (options == null) {
            throw new IOException("Could not load documents");
        }
        PrintWriter writer = null;
        // The finally block closes the writer even if writeGff throws, so the file handle is
        // released and whatever was already written stays in the file.
        try {
            //noinspection IOResourceOpenedButNotSafelyClosed
            writer = new PrintWriter(new FileWriter(file));
            GffExportWriter gffExportWriter = createGffExportWriter();
            gffExportWriter.writeGff(file, writer, annotatedDocuments, (GffExportOptions)options);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Called once per export; a subclass can override it to supply its own writer.
     */
    protected GffExportWriter createGffExportWriter() {
        return new GffExportWriter();
    }
}
